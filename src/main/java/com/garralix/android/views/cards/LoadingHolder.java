/*
 * A loading row whose appearance can be delayed. setLoading(true) shows it at once or after the
 * delay, and setLoading(false) hides it and cancels a pending show.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.util.UiHelper;

public class LoadingHolder extends RecyclerView.ViewHolder {
    public static LoadingHolder create(ViewGroup parent, long showDelayMillis) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_loading, parent, false);
        return new LoadingHolder(itemView, showDelayMillis);
    }

    Runnable showDelayed = new Runnable() {
        @Override
        public void run() {
            itemView.setVisibility(View.VISIBLE);
        }
    };

    protected long delayMillis;

    public LoadingHolder(View itemView, long delayMillis) {
        super(itemView);
        UiHelper.setFullSpan(itemView);
        this.delayMillis = delayMillis;
        // With a delay, the row starts hidden and only becomes visible through the posted
        // runnable.
        if(this.delayMillis > 0) {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

    public void setLoading(boolean loading) {
        if (delayMillis > 0) {
            // Any pending show is cancelled first, so repeated calls never stack runnables and a
            // stop cannot be followed by a late show.
            itemView.removeCallbacks(showDelayed);
        }

        if (loading) {
            if(delayMillis > 0) {
                // An already visible row is left as it is instead of being posted again.
                if(itemView.getVisibility() != View.VISIBLE) {
                    itemView.postDelayed(showDelayed, delayMillis);
                }
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
        } else {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

}

/*
 * Forum thread list for private threads. It reuses ForumThreadAdapter with id -1 and an empty
 * string, and requests the private thread list endpoint with a page size of 20. Rows are bound by
 * a holder that turns on showReplies and hides the invisible icon.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;

import org.json.JSONObject;

public class PrivateThreadListAdapter extends ForumThreadAdapter {


    public PrivateThreadListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        super(recyclerView, swipeRefreshLayout, -1L, "");
    }

    @Override
    public ApiCall createRequest() {
        return ApiHelper.get("/api/secure/forum/thread/private/list.json", isRefreshing(),
                "size", "20");
    }

    @Override
    public int getLayoutType() {
        return 4;
    }

    @Override
    public ThreadViewHolder createThreadViewHolder(ViewGroup parent, String threadCategory) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forum_thread, parent, false);
        ThreadViewHolder threadViewHolder = new PrivateThreadViewHolder(v);
        // The category passed in is stored as the holder's label.
        threadViewHolder.label = threadCategory;
        return threadViewHolder;
    }

    public class PrivateThreadViewHolder extends ThreadViewHolder {

        public PrivateThreadViewHolder(View itemView) {
            super(itemView);
            this.showReplies = true;
        }

        @Override
        public void bind(JSONObject jsonObject, int position, PagedListAdapter.OnItemClickListener listener) {
            super.bind(jsonObject, position, listener);
            // Hidden after the base bind so that it stays hidden whatever visibility the base
            // class sets.
            invisibleIcon.setVisibility(View.GONE);
        }
    }
}

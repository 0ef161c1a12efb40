/*
 * Inflates a header row and shows a title in it: create inflates the layout and wraps it in a
 * holder, and bindTitle sets the title text.
 */
package com.garralix.android.views.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;

public class MyCraftsHeaderHolder2 extends RecyclerView.ViewHolder {
    private TextView titleView;

    public static MyCraftsHeaderHolder2 create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_crafts_header, parent, false);
        return new MyCraftsHeaderHolder2(v);
    }

    public MyCraftsHeaderHolder2(View v) {
        super(v);
        titleView = v.findViewById(R.id.text_view_title);
    }

    public void bindTitle(String title, int count) {
        titleView.setText(title);
    }
}

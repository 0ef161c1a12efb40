/*
 * Displays items handed to it, each as a collection user card, without any request or paging.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CollectionUserHolder;

public class SingleItemAdapter extends PagedAdapter {

    public SingleItemAdapter(RecyclerView recyclerView) {
        super(recyclerView, null, false);
        // Paging is off because createRequest returns null.
        setHasMore(false);
    }

    @Override
    public ApiCall createRequest() {

        return null;
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder.
        return CollectionUserHolder.create(parent, 1);
    }


}

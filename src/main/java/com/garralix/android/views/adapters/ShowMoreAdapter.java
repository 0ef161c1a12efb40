/*
 * Shows a paged list of craft item cards fetched from a URL chosen by the caller; loading starts
 * as soon as the adapter is built.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;

public class ShowMoreAdapter extends PagedAdapter {

    String url;
    public ShowMoreAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, String url) {
        super(recyclerView, swipeRefreshLayout, false);
        // url is stored before refresh() is called, because createRequest reads it.
        this.url = url;

        refresh();
    }

    @Override
    public ApiCall createRequest() {
        // The URL is used as given, with no extra query parameters.
        return ApiHelper.getUnsecured(url);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return CraftItemViewHolder.create(parent, getHelper(), "show_more_list");
    }
}

/*
 * Fetches the signed-in user's last-opened collection items and shows each one as a craft item
 * card tagged for the favorites tab. Server results are copied into the last-opened cache on a
 * background executor. When a load ends with no items, outside debug mode, the cached items are
 * shown instead, or the empty view if the cache has none. Every finished load turns paging off, so
 * only one page is ever requested.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.util.cache.LastOpenedCache;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesFeedAdapter extends PagedAdapter
{
    public FavoritesFeedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout)
    {
        super(recyclerView, swipeRefreshLayout, true);
    }

    @Override
    public ApiCall createRequest()
    {
        // Asks for up to 50 items in one call, and onLoadSuccess allows no further page after it.
        return ApiHelper.getUnsecured("/api/secure/collection/item/last-opened.json", "size", 50);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
    {
        return CraftItemViewHolder.create(viewGroup, getHelper(), "my_favorites_tab");
    }

    @Override
    public void onDataParsed(final JSONArray data, boolean isFromCache)
    {
        super.onDataParsed(data, isFromCache);
        // Only results from the server are written to the cache, so items that were read from the
        // cache are not stored again.
        if(!isFromCache)
        {
            // The cache write runs on the shared single executor, off the calling thread. Any
            // exception is logged and swallowed, so a failed cache write never affects the list
            // already shown.
            CraftApplication.singleExecutor.submit(() ->
            {
                try
                {
                    LastOpenedCache.getLastOpenedInstance().putAll(data);
                }
                catch (Exception e)
                {
                    CrashReporter.logException(e);
                }
            });
        }
    }

    @Override
    protected void onLoadSuccess(ApiFailure failure)
    {
        // fall back to the cached last opened items when nothing was loaded
        if(getItems().size() == 0 && !Logger.debugMode)
        {
            // The cache holds what earlier online loads stored in onDataParsed, so an empty or
            // failed load can still show the last opened items.
            ArrayList<JSONObject> lastViewed = LastOpenedCache.getLastOpenedInstance().getItems();
            if(lastViewed != null && lastViewed.size() > 0)
            {
                setItems(lastViewed);
            }
            else
            {
                showEmptyView = true;
            }
        }
        // Paging is switched off after every load, so the list never grows beyond the first
        // response or the cached items.
        hasMore = false;
        updateDecoration();
        notifyDataSetChanged();
        // The listener is optional and still gets the failure passed in, which may be null, even
        // when cached items were substituted.
        if(loadListener != null)
        {
            loadListener.onLoadFinished(failure);
        }
        stopRefreshing();
    }
}

/*
 * Search results list. A non-empty query goes through the paged adapter's refresh, which builds
 * its request from createRequest, while an empty query skips the network and fills the list from
 * the local item cache. Results are filtered so the item whose id equals excludedId is dropped,
 * and a user id is sent only when it is positive. excludedId also shapes the cache query, which
 * passes fallbackId when no positive id is excluded.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsAdapter extends PagedAdapter {
    long excludedId;
    long fallbackId;
    protected String query = "";
    long userId;

    public SearchResultsAdapter(RecyclerView view, long excludedId, long fallbackId, long userId) {
        super(view, null, false);
        this.excludedId = excludedId;
        this.fallbackId = fallbackId;
        this.userId = userId;
    }

    /**
     * Because query starts empty, the first call loads cached items; after a non-empty search it
     * does nothing.
     */
    public void loadIfEmpty() {
        if (TextUtils.isEmpty(this.query)) {
            search("");
        }
    }

    private void fetchPage() {
        long localId = 0L;
        // A positive excludedId sends 0 as the second cache argument; otherwise fallbackId is
        // sent.
        if (this.excludedId <= 0L) {
            localId = this.fallbackId;
        }

        // Without a query, show locally cached items instead of remote results
        setItems(CraftItemCache
                .getInstance()
                .query(this.excludedId,
                        localId));
    }

    public void search(String query) {
        this.query = query;
        if (TextUtils.isEmpty(this.query)) {
            // Advances the adapter's request counter and marks it as the latest, then clears the
            // paging and empty-view flags before filling from the cache.
            this.requestCounter += 1;
            this.latestRequestId = this.requestCounter;
            this.hasMore = false;
            this.showEmptyView = false;
            fetchPage();
            notifyDataSetChanged();
        } else {
            super.refresh();
        }
    }

    @Override
    public boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public ExecutorService getExecutor() {
        return CraftApplication.threadPool;
    }

    @Override
    public ApiCall createRequest() {
        // Parameters alternate between name and value; userId becomes null when not positive, and
        // size is sent as the string 10.
        return ApiHelper.get("/api/search/query.json",
                isLayoutType4(),
                new Object[]{"q",
                        this.query,
                        "userId",
                        this.userId > 0L ? Long.valueOf(this.userId) : null,
                        "external",
                        true,
                        "size",
                        "10"});
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        return CraftItemViewHolder.create(viewGroup, getHelper(), "attachment_list");
    }

    @Override
    public int getEmptyTextResId() {
        return 0;
    }

    @Override
    public boolean isCachingEnabled() {
        return false;
    }

    @Override
    public boolean shouldAddItem(JSONObject item, int position) {
        // optLong returns 0 for a missing id, so when excludedId is 0, items without an id are
        // dropped too.
        return (item != null) && item.optLong("id") != SearchResultsAdapter.this.excludedId;
    }

    @Override
    public JSONArray filterArray(JSONArray inputArray) {
        // Builds a new array that keeps input order, passing each source index as the position.
        JSONArray output = new JSONArray();
        int length = inputArray.length();

        for (int i = 0; i < length; i++) {
            JSONObject item = inputArray.optJSONObject(i);
            if (shouldAddItem(item, i)) {
                output.put(item);
            }
        }
        return output;
    }
}

/*
 * Lists the craft items of one collection. Online, it requests them by the collection's
 * "craftItemRootIds". Offline, it builds the list from the local item cache plus items waiting to
 * sync, with no paging. The localOnly flag records which source filled the list; refresh and an
 * online onRefresh clear it.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CraftItemListAdapter extends PagedAdapter {

    /**
     * True after loadLocalItems has filled the list from local data.
     */
    boolean localOnly;
    /**
     * Holds the collection id given to the constructor; subclasses use it in their requests.
     */
    protected Long folderId;
    protected JSONObject collection;

    public CraftItemListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, Long collectionId, JSONObject collectionObj) {
        super(recyclerView, swipeRefreshLayout, false);
        this.folderId = collectionId;
        this.collection = collectionObj;
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseExploreHolder vh = null;

        // Only view type 2 gets a holder here; other types return null.
        if(viewType == 2) vh = CraftItemViewHolder.create(parent, getHelper(), "collection_item_list");

        return vh;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    /**
     * Pending items whose "rootId" is not among the collection's ids come first, then the cached
     * items for those ids. Example: ids {5, 7} and pending root ids 7 and 9 give pending item 9,
     * then the cached items for 5 and 7. With no ids array, only pending items are shown.
     */
    public void loadLocalItems() {
        localOnly = true;
        getItems().clear();
        // Paging stops, since all local data is added at once.
        setHasMore(false);

        Set<Long> ids = JsonUtils.toLongSet(collection.optJSONArray("craftItemRootIds"));
        List<JSONObject> pendingItems = SessionManager.getInstance().findItemsPendingFolder(collection);

        if(ids != null) {
            if(pendingItems != null) {
                for(JSONObject item : pendingItems) {
                    if(!ids.contains(item.optLong("rootId", 0))) {
                        getItems().add(item);
                    }
                }
            }

            getItems().addAll(CraftItemCache.getInstance().getByRootIds(ids));
        } else if(pendingItems != null) {
            getItems().addAll(pendingItems);
        }

        notifyDataSetChanged();
        // Ends the refresh indicator, as no request is made.
        stopRefreshing();
    }

    @Override
    public void refresh() {
        localOnly = false;
        super.refresh();
    }

    @Override
    public void onRefresh() {
        // With no connection, pull-to-refresh falls back to local data instead of sending a
        // request.
        if(!NetworkUtils.isAnyNetworkConnected(CraftApplication.getInstance())) {
            loadLocalItems();
        } else {
            localOnly = false;
            reload(true);
        }
    }

    @Override
    public ApiCall createRequest() {
        // Sends the root ids as one joined string and asks for the first 20.
        return ApiHelper.getUnsecured("/api/item/get-list.json", "size", "20", "ids", JsonUtils.joinStrings(collection.optJSONArray("craftItemRootIds")), "start", "0");
    }
}

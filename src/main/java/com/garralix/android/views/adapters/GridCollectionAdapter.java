/*
 * Shows a grid of collections. reload does nothing and no request is built, so rows come from
 * replaceItems or the parent's load path. setupView starts with one column; removeScrollListener
 * then switches to the column count from resources and reattaches the adapter, keeping the first
 * fully visible row. A firstLoad flag allows refresh only until the first load finishes or the
 * screen pauses. On that first load, a "last viewed items" header is appended after non-empty
 * data. Header rows of view type 6 use a separate header holder and are bound with their "title".
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.views.DividerDecoration;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.MyCraftsHeaderHolder2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridCollectionAdapter extends CollectionListAdapter {

    private GridLayoutManager gridLayoutManager;
    private int columns;
    private GridSpacingItemDecoration spacingDecoration;
    private List<JSONObject> pendingItems = new ArrayList<>();
    /**
     * Cleared by the first pause, the first successful load or replaceItems; after that, no header
     * is added and refresh is off.
     */
    boolean firstLoad = true;

    public GridCollectionAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        super(recyclerView, swipeRefreshLayout, false);
    }

    @Override
    protected void setupView() {
        // A divider decoration is created and attached with its dividers hidden.
        itemDecoration = new DividerDecoration(getContext(), CraftItemViewHolder.class, AppResources.getDrawable(R.drawable.list_divider_medium), AppResources.getDimensionPixelOffset(R.dimen.divider_height_medium));
        setItemDecoration(itemDecoration);
        itemDecoration.hideDividers();
        getRecyclerView().addItemDecoration(itemDecoration);

        // Starts with one column; removeScrollListener applies the real count later.
        columns = 1;
        gridLayoutManager = new GridLayoutManagerWrapper(getContext(), columns);

        // These fields are assigned before super.setupView() runs, since createLayoutManager and
        // createItemDecoration hand them out.
        spacingDecoration = new GridSpacingItemDecoration(getContext(), 0, AppResources.getDimensionPixelSize(R.dimen.spacing_inset), columns, false);

        super.setupView();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return gridLayoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return spacingDecoration;
    }

    @Override
    public boolean isBookmarkable() {
        return false;
    }

    @Override
    public void reload(boolean initial) {
    }

    @Override
    public int getItemLayout() {
        return R.layout.list_item_collection_row;
    }

    @Override
    public ApiCall createRequest() {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 6 header rows get the second header holder; all other types go to the parent.
        if(viewType == 6) {
            vh = MyCraftsHeaderHolder2.create(viewGroup);
        } else {
            vh = super.onCreateViewHolder(viewGroup, viewType);
        }
        return vh;
    }


    @Override
    public int getLayoutType() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Headers bind only their "title"; craft item holders bind through bindItem with the
        // adapter's listeners; any other holder is left to the parent.
        if(getItemViewType(position) == 6) {
            JSONObject item = getItems().get(position);
            MyCraftsHeaderHolder2 headerHolder = (MyCraftsHeaderHolder2) holder;
            headerHolder.bindTitle(item.optString("title"), 0);
        } else if(holder instanceof CraftItemViewHolder) {
            ((CraftItemViewHolder)holder).bindItem(items.get(position), position, itemClickListener, itemActionListener);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public boolean isRefreshable() {
        return firstLoad;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(firstLoad) {
            firstLoad = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getItems().addAll(pendingItems);
    }

    @Override
    public void onDataParsed(JSONArray dataArray, boolean append) {
        super.onDataParsed(dataArray, append);
        if(firstLoad && dataArray.length() > 0) {
            // The header is appended after the parsed rows, only on the first load and only when
            // the batch is not empty.
            getItems().add(createHeader(StringResources.getString(R.string.last_viewed_items)));
        }
    }

    /**
     * Builds a row with "type" "header" and the given title; if building throws, the error is
     * reported and null is returned.
     */
    private JSONObject createHeader(String title) {
        JSONObject header = null;
        try {
            header = new JSONObject();
            header.put("type", "header");
            header.put("title", title);
        } catch(Exception ex) {
            CrashReporter.logException(ex);
        }
        return header;
    }

    @Override
    public void removeScrollListener() {
        // The position is taken before the span count changes, so the list can return to it.
        int position = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
        rowWidth = -1;
        columns = AppResources.getInteger(R.integer.collections_columns);
        gridLayoutManager.setSpanCount(columns);
        // A new span size lookup is built for the manager after the span count changes.
        gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));
        // Setting the adapter again makes the RecyclerView recreate its views for the new column
        // count, which loses the scroll position; the next line restores it.
        getRecyclerView().setAdapter(this);
        getRecyclerView().scrollToPosition(position);
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    public boolean usesDisplayMode() {
        return false;
    }

    @Override
    public void setItems(List<JSONObject> items) {
        super.setItems(items);
    }

    @Override
    protected void onLoadSuccess(ApiFailure failure) {
        super.onLoadSuccess(failure);

        finishFirstLoad();
    }




    private void finishFirstLoad() {
        if(firstLoad) {
            // On the first successful load, the empty view and paging are switched off, pending
            // items are appended, and the flag is cleared, so this block runs only once.
            showEmptyView = false;
            hasMore = false;

            getItems().addAll(pendingItems);

            notifyDataSetChanged();

            firstLoad = false;
        }
    }

    /**
     * Replaces all rows with the given list, with no paging or empty view, and marks the first
     * load as done, so no later load adds the header.
     */
    public void replaceItems(List<JSONObject> items) {
        getItems().clear();

        showEmptyView = false;
        hasMore = false;

        getItems().addAll(items);

        notifyDataSetChanged();

        firstLoad = false;
    }
}

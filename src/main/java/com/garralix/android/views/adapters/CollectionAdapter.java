/*
 * Shows a horizontal row of collection folders, taken from CollectionFolderCache by folder type,
 * with a create-collection cell fixed at position 0 ahead of them. createRequest returns null, so
 * the base PagedAdapter never starts a network page load; pull-to-refresh instead asks ApiService
 * to refresh collections, and applyJsonUpdate adds a folder to the cache and redraws. Because of
 * the extra first cell, the count is one more than the base count, and each other position is
 * shifted down by one before the base adapter binds it. The locale is passed to the header cell
 * when it binds, and a change of locale rebinds every row.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CollectionHolder;
import com.garralix.android.views.cards.CreateCollectionHolder;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CollectionAdapter extends PagedAdapter {

    /**
     * Read from the response JSON by setJsonData, -1 when the key is absent, and handed to every
     * CollectionHolder that is created.
     */
    protected Long rootId;
    protected Long offlineId;
    /**
     * -1 means not yet computed; the first item holder sets it from the parent width, and it is
     * not recomputed after that.
     */
    protected int itemWidth = -1;
    /**
     * Set in setupView and subtracted from the parent width to get itemWidth.
     */
    protected int horizontalPadding;
    protected JSONObject json;
    /**
     * The empty set is replaced by the set passed to the constructor, which is shared with each
     * CollectionHolder.
     */
    Set<Long> selectedIds = new HashSet<>();
    private float headerHeight, footerHeight, dividerHeight;
    CraftLocale locale;

    private CreateCollectionHolder.CreateCollectionListener headerListener;


    public CollectionAdapter(RecyclerView recyclerView, JSONObject jsonResponse, Set<Long> selectedIds, CraftLocale locale) {
        super(recyclerView);
        this.locale = locale;
        // setJsonData runs before selectedIds is assigned, so rootId and offlineId are ready
        // before any holder can use them.
        setJsonData(jsonResponse);
        this.selectedIds = selectedIds;
    }

    public void setJsonData(JSONObject json) {
        this.json = json;
        offlineId = json.optLong("offlineId", -1);
        rootId = json.optLong("rootId", -1);
    }

    @Override
    protected void setupView() {
        // The header, footer and divider heights are converted from dp to pixels for the current
        // display density.
        headerHeight = DisplayUtils.dpToPx(getContext(), 1);
        footerHeight = DisplayUtils.dpToPx(getContext(), 5);
        dividerHeight = DisplayUtils.dpToPx(getContext(), 4);
        int smallSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_small);
        int largeSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_large);
        AppResources.getDimensionPixelOffset(R.dimen.collection_card_inset);
        // Small and large spacing are each counted on both sides; with 8 px and 16 px this gives
        // 8*2 + 16*2 = 48 px.
        horizontalPadding = smallSpacing * 2 + largeSpacing * 2;
        // The folder items are loaded from the cache before the base adapter's setup runs.
        updateHeaderState();
        super.setupView();
    }

    public void setCreateCollectionListener(CreateCollectionHolder.CreateCollectionListener listener) {
        headerListener = listener;
    }

    public void updateHeaderState() {
        // Replaces the item list with whatever folders the cache holds for getFolderType().
        setItems(CollectionFolderCache.getFoldersByType(getFolderType()));
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseExploreHolder holder = null;
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_collection_item, parent, false);
            if (itemWidth == -1) {
                itemWidth = parent.getWidth() - horizontalPadding;
            }
            int height = parent.getHeight();
            // A parent that has not been laid out yet reports 0 for getHeight, so its measured
            // height is used instead.
            if (height == 0) {
                height = parent.getMeasuredHeight();
            }
            v.getLayoutParams().height = height;
            // Every card is as tall as the list, and its width is 60% of that height, so a 500 px
            // tall list gives 300 px wide cards.
            v.getLayoutParams().width = new Double(height * 0.60f).intValue();
            holder = new CollectionHolder(v, getContext(), selectedIds, itemWidth, rootId, offlineId);
        }
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 7 is the create-collection cell; every other type goes through the base adapter,
        // which calls createItemViewHolder.
        if (viewType == 7) {
            return CreateCollectionHolder.create(parent);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 7) {
            ((CreateCollectionHolder) holder).bind(headerListener, locale);
        } else {
            // Position 0 is the header, so list position 3 binds base item 2.
            super.onBindViewHolder(holder, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        int totalCount = super.getItemCount();
        // With no folders the list still has one row, the create cell; with 3 folders it has 4.
        if (totalCount <= 0) {
            totalCount = 1; // show create collection cell
        } else {
            totalCount++;
        }
        return totalCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets type 7; every later position keeps the base type.
        return position == 0 ? 7 : super.getItemViewType(position);
    }

    @Override
    public int getLayoutType() {
        return 2;
    }

    @Override
    public ApiCall createRequest() {
        // With no request, PagedAdapter.loadData clears hasMore and returns without loading a
        // page.
        return null;
    }

    @Override
    public void onRefresh() {
        ApiService.startRefreshCollections(getContext());
    }

    public void applyJsonUpdate(JSONObject jsonObject) {
        CollectionFolderCache.addFolder(getContext(), jsonObject);
        notifyDataSetChanged();
    }

    public int getFolderType() {
        return 4;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new SpacingItemDecoration(AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half), AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half));
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    public void setLocale(CraftLocale locale) {
        // A null locale or one equal to the current locale changes nothing; a new locale triggers
        // a full rebind, so the header picks it up.
        if (locale == null || locale.equals(this.locale)) {
            return;
        }
        this.locale = locale;
        notifyDataSetChanged();
    }
}

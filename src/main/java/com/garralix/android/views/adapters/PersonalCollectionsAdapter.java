/*
 * Builds the personal collections screen as one grid list: cached collection folders, then a
 * pending-sync header with the items SessionManager holds offline, then a last-updated header
 * followed by pages of craft items from CraftItemCache. onResume appends the folders and the
 * pending section. processItems drops later items that repeat a rootId and hides craft items
 * already in the pending section. onDataParsed adds the last-updated header once, on the first
 * non-empty page. Pull-to-refresh starts both refresh services. reload resets the header and
 * placeholder flags, and mergePendingCollections rebuilds the top sections when the last resume
 * found no folders. GridSpacingDecoration spaces only the folder rows.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.util.cache.JsonObjectCache;
import com.garralix.android.util.cache.PersistentCache;
import com.garralix.android.views.DividerDecoration;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CollectionRowHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.MyCraftsHeaderHolder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalCollectionsAdapter extends PaginatedListAdapter {
    private int listSpacing;
    /**
     * initDimensions always sets this to 1, so the grid has a single column.
     */
    private int columnCount;

    private GridSpacingDecoration gridSpacingDecoration;
    private DividerDecoration dividerDecoration;
    private GridLayoutManager gridLayoutManager;

    /**
     * -1 until the first folder row is created. removeScrollListener resets it so the width is
     * measured again.
     */
    private int headerWidth = -1;
    private int cardPadding;
    private int edgeSpacing;

    /**
     * Folders from the last onResume. GridSpacingDecoration uses its size to tell folder rows
     * apart from the rows after them.
     */
    private List<JSONObject> personalCollections = new ArrayList<>();

    /**
     * Makes sure onDataParsed adds the last-updated header only once per load. reload and onResume
     * clear it.
     */
    boolean headerAdded = false;
    /**
     * True when the last onResume found no cached folders. mergePendingCollections does nothing
     * unless it is set.
     */
    private boolean showingPlaceholder = true;
    /**
     * Set by onRefresh and cleared by reload. loadMoreIfAtEnd only reports it.
     */
    private boolean refreshing = false;
    private List<JSONObject> pendingCollections = new ArrayList<>();

    /**
     * Returned by getFilter. It keeps every cache entry.
     */
    PersistentCache.EntryFilter acceptAllFilter = new PersistentCache.EntryFilter() {
        @Override
        public boolean accept(String key, JSONObject value) {
            return true;
        }
    };

    CraftLocale localizer;
    String myCollectionsTitle;
    String pendingSyncTitle;
    String lastUpdatedTitle;

    public PersonalCollectionsAdapter(CraftLocale localizer, RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshView, OnItemClickListener listener) {
        super(recyclerView, swipeRefreshView, false);
        setItemClickListener(listener);

        this.localizer = localizer;

        // The titles are localized once, here. The pending title also lets mergePendingCollections
        // recognise the old pending header by comparing titles.
        myCollectionsTitle = StringResources.getLocalizedString(localizer, R.string.my_personal_collections);
        pendingSyncTitle = StringResources.getLocalizedString(localizer, R.string.pending_sync);
        lastUpdatedTitle = StringResources.getLocalizedString(localizer, R.string.last_updated);
    }

    public boolean loadMoreIfAtEnd() {
        return refreshing;
    }

    @Override
    public void onRefresh() {
        // Collections and craft items are refreshed together. In this class, only
        // mergePendingCollections stops the spinner, and only while showingPlaceholder is set.
        refreshing = true;
        ApiService.startRefreshCollections(getContext());
        ApiService.startRefreshUserCraftItems(getContext());

        if (getRefreshLayout() != null) {
            getRefreshLayout().setRefreshing(true);
        }
    }

    @Override
    public void reload(boolean clearCache) {
        // All flags go back to their starting state, so the next resume and the first page rebuild
        // both headers. The base reload is always called with false, whatever clearCache is.
        refreshing = false;
        showingPlaceholder = true;
        headerAdded = false;
        pendingCollections.clear();
        super.reload(false);
    }

    /**
     * Acts only when no cached folders were found at the last resume. The old items are set aside,
     * and onResume refills the now-empty list with folders and the pending section. The old items,
     * apart from the old pending section, are then re-appended after them, and the refresh spinner
     * is stopped.
     */
    public void mergePendingCollections() {
        if (showingPlaceholder) {
            // getItems is the live list, so the copy has to be taken before it is cleared.
            List<JSONObject> oldList = new ArrayList<>(getItems());
            getItems().clear();
            // onResume only appends to getItems, so the list has to be empty here for the folders
            // and the pending section to come first.
            onResume();

            Collection<JSONObject> offlineItems = SessionManager.getInstance().getOfflineItemValues();
            for (JSONObject oldItem : oldList) {
                // The fresh onResume output already holds the pending header and the offline
                // items. The old header is matched by type and title, and old offline items by
                // contains on SessionManager's current values.
                boolean isPendingHeader = oldItem != null && "header".equals(oldItem.optString("type"))
                        && pendingSyncTitle.equals(oldItem.optString("title"));
                if (!isPendingHeader && !offlineItems.contains(oldItem)) {
                    getItems().add(oldItem);
                }
            }

            // The empty view is shown only if nothing is left after the merge.
            setShowEmptyView(getItems().size() <= 0);
            notifyDataSetChanged();

            if (getRefreshLayout() != null) {
                getRefreshLayout().setRefreshing(false);
            }
        }
    }

    @Override
    protected void setupView() {
        initDimensions();

        // Dividers are set up for CraftItemViewHolder rows but start out hidden.
        dividerDecoration = new DividerDecoration(getContext(), CraftItemViewHolder.class,
                AppResources.getDrawable(R.drawable.list_divider_medium),
                AppResources.getDimensionPixelOffset(R.dimen.divider_height_medium));

        setItemDecoration(dividerDecoration);
        dividerDecoration.hideDividers();
        getRecyclerView().addItemDecoration(dividerDecoration);

        // createLayoutManager and createItemDecoration just return these fields, so they must be
        // built before either of those is called.
        gridLayoutManager = new GridLayoutManagerWrapper(getContext(), columnCount);
        gridSpacingDecoration = new GridSpacingDecoration(getContext(), listSpacing, columnCount, true);

        super.setupView();
    }

    /**
     * Shared by setupView and removeScrollListener. Values are read again from resources each
     * time.
     */
    private void initDimensions() {
        columnCount = 1;

        listSpacing = AppResources.getDimensionPixelOffset(R.dimen.my_crafts_list_spacing);
        cardPadding = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_three_quarter) * 2;
        edgeSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
    }

    @Override
    public void onResume() {
        // Only appends to getItems and never clears it. mergePendingCollections empties the list
        // before calling this.
        super.onResume();

        headerAdded = false;

        List<JSONObject> list = getItems();
        // Folders of type getCardType, which is 4 here.
        personalCollections = CollectionFolderCache.getFoldersByType(getCardType());

        if (personalCollections.size() > 0) {
            showingPlaceholder = false;
            list.addAll(personalCollections);
            notifyDataSetChanged();
        } else {
            showingPlaceholder = true;
        }

        Collection<JSONObject> offlineItems = SessionManager.getInstance().getOfflineItemValues();
        // Pending items get their own header with headerSpacing 0. Null values from SessionManager
        // are skipped.
        if (offlineItems.size() > 0) {
            list.add(createHeader(pendingSyncTitle, 0));

            for (JSONObject offlineItem : offlineItems) {
                if (offlineItem != null) {
                    list.add(offlineItem);
                }
            }
        }
    }

    @Override
    public List<JSONObject> processItems(List<JSONObject> items) {
        SessionManager sessionManager = SessionManager.getInstance();
        List<JSONObject> result;

        // Both branches keep the first item for each rootId, in input order, and drop the later
        // ones. An item without a rootId counts as 0. For example, rootIds 5, 5, 0, 7 give 5, 0,
        // 7. With offline items present, craft items whose id is pending are also dropped, because
        // the pending section already lists them.
        if (sessionManager.hasOfflineItems()) {
            result = new ArrayList<>();
            Set<Long> rootIds = new LinkedHashSet<>();

            for (JSONObject item : items) {
                boolean isCraftItem = "craft_item".equals(item.optString("type"));
                boolean isItemPending = "craft_item".equals(item.optString("type")) && sessionManager.hasOfflineItemById(item.optLong("id"));

                // pending craft items are listed in their own section
                if (!isCraftItem || !isItemPending) {
                    Long rootId = item.optLong("rootId", 0);
                    if (!rootIds.contains(rootId)) {
                        result.add(item);
                        rootIds.add(rootId);
                    }
                }
            }
        } else {
            result = new ArrayList<>();
            Set<Long> rootIds = new LinkedHashSet<>();

            for (JSONObject item : items) {
                Long rootId = item.optLong("rootId", 0);
                if (!rootIds.contains(rootId)) {
                    result.add(item);
                    rootIds.add(rootId);
                }
            }
        }

        return result;
    }

    @Override
    public void onDataParsed(JSONArray result, boolean hasNextPage) {
        // An empty page adds nothing, not even the header.
        int count = result.length();

        if (count > 0) {
            if (!headerAdded) {
                headerAdded = true;
                // The header shows how many ids the cache holds. For example, 12 ids gives the
                // last-updated title followed by " (12)". Without an id list, only the bare title
                // is shown.
                ArrayList<?> idList = CraftItemCache.getInstance().getIds();
                if (idList != null) {
                    String title = lastUpdatedTitle + " (" + idList.size() + ")";
                    getItems().add(createHeader(title, 0));
                } else {
                    getItems().add(createHeader(lastUpdatedTitle, 0));
                }
            }

            for (int i = 0; i < count; i++) {
                JSONObject craftItem = result.optJSONObject(i);
                // Only items that have a coverMedia object are passed to
                // BitmapUtils.decodeFromJson, and null entries are skipped.
                if (craftItem != null) {
                    JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
                    if (coverMedia != null) {
                        BitmapUtils.decodeFromJson(coverMedia);
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While the empty view shows, or for a position past the items, the base type applies.
        // Otherwise header gives 6, collection_folder gives 4, and any other type, craft items
        // included, gives 2.
        if (getItems() != null && getItems().size() > 0 && position < getItems().size() && !isShowingEmptyView()) {
            JSONObject itemData = getItems().get(position);
            if (itemData != null) {
                String type = itemData.optString("type");
                if ("header".equals(type)) {
                    return 6;
                } else if ("collection_folder".equals(type)) {
                    return 4;
                }

                return 2;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The empty view takes one slot.
        return isShowingEmptyView() ? 1 : super.getItemCount();
    }


    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        BaseExploreHolder holder = null;

        if (viewType == 2) {
            holder = CraftItemViewHolder.createWithOwner(parent, true, getHelper(), "my_crafts");
            holder.itemView.setBackgroundColor(Color.WHITE);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_collection_row, parent, false);

            // Measured once, from the first parent seen. removeScrollListener resets it to -1.
            if (headerWidth == -1) {
                headerWidth = parent.getWidth() - cardPadding;
            }

            holder = new CollectionRowHolder(v, hasFooter(), headerWidth, headerWidth);
        }

        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers are built here, so createItemViewHolder never receives type 6.
        if (viewType == 6) {
            return MyCraftsHeaderHolder2.create(parent);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 6) {
            // Title and headerSpacing come from the JSON built by createHeader.
            JSONObject headerData = getItems().get(position);
            ((MyCraftsHeaderHolder2) viewHolder).bindTitle(headerData.optString("title"), headerData.optInt("headerSpacing"));
        } else if (viewHolder instanceof CraftItemViewHolder) {
            JSONObject item = items.get(position);
            ((CraftItemViewHolder) viewHolder).bindItem(item, position, itemClickListener, itemActionListener);
        } else {
            super.onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final GridLayoutManager layoutManager) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Types 0, 1, 2 and 6 span the whole row. Other types take one column, which is
                // also the whole row while columnCount is 1.
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        return layoutManager.getSpanCount();
                }
                return 1;
            }
        };
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return gridLayoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return gridSpacingDecoration;
    }

    /**
     * Adds top and bottom spacing around folder rows only. Adapter position p maps to folder index
     * p - 1, and indexes at or past personalCollections.size get no offsets. columnGap and
     * horizontalGap are only ever 0 in this class, so the left and right offsets work out to 0.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int outerSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
        private int horizontalGap = 0;
        private int columnGap = 0;
        private boolean equalSpacing;

        public GridSpacingDecoration(Context context, int outerSpacing, int columnCount, boolean equalSpacing) {
            this.equalSpacing = equalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position;
            int column;
            int adapterPosition = parent.getChildAdapterPosition(view);
            // -1 is RecyclerView.NO_POSITION, for a view without an adapter position. Position 0
            // gets no offsets.
            if (adapterPosition != -1 && adapterPosition != 0) {
                position = adapterPosition - 1;
                if (position >= personalCollections.size()) {
                    outRect.set(0, 0, 0, 0);
                } else if (personalCollections.size() == 1 && position == 0) {
                    outRect.set(0, outerSpacing, 0, 0);
                } else {
                    // With 3 columns, folder index 4 falls in column 1.
                    column = position % columnCount;
                    int leftGap = 0;
                    int rightGap = 0;
                    if (column == 0) {
                        leftGap = columnGap;
                    } else if (column == columnCount - 1) {
                        rightGap = columnGap;
                    }
                    if (equalSpacing) {
                        if (isRtlLayout(parent)) {
                            outRect.left = leftGap * (column + 1) / columnCount;
                            outRect.right = rightGap - ((column * rightGap) / columnCount);
                        } else {
                            outRect.left = leftGap - ((column * leftGap) / columnCount);
                            outRect.right = ((column + 1) * rightGap) / columnCount;
                        }

                        // Top spacing only for the first row of columns. With one column, that is
                        // folder index 0 alone.
                        if (position < columnCount) {
                            outRect.top = outerSpacing;
                        }

                        // With 3 folders, indexes 0 and 1 get bottom spacing and index 2 does not,
                        // so there is no gap after the last folder.
                        if (personalCollections.size() > 0 && position < personalCollections.size() - 1) {
                            outRect.bottom = outerSpacing;
                        }
                    } else {
                        int horizontalGap = this.horizontalGap;
                        if (isRtlLayout(parent)) {
                            outRect.left = horizontalGap - (((column + 1) * horizontalGap) / columnCount);
                            outRect.right = (column * horizontalGap) / columnCount;
                        } else {
                            outRect.left = (column * horizontalGap) / columnCount;
                            outRect.right = horizontalGap - (((column + 1) * horizontalGap) / columnCount);
                        }
                        // In this mode only rows after the first row of columns get a top offset.
                        if (position >= columnCount) {
                            outRect.top = horizontalGap;
                        }
                    }
                }
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    private JSONObject createHeader(String title, int headerSpacing) {
        JSONObject header = null;

        // If a put throws, the exception is logged and whatever was built so far is returned.
        try {
            header = new JSONObject();
            header.put("type", "header");
            header.put("title", title);
            header.put("headerSpacing", headerSpacing);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        return header;
    }

    /**
     * Folder type passed to CollectionFolderCache.getFoldersByType in onResume.
     */
    public int getCardType() {
        return 4;
    }

    public boolean hasFooter() {
        return false;
    }

    public boolean isRtlLayout(RecyclerView recyclerView) {
        // RTL applies only when the device is RTL and the list's layout direction is RTL.
        return DeviceUtils.supportsRtl() && recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void removeScrollListener() {
        // Setting the adapter again makes RecyclerView rebuild its holders with the new
        // dimensions. The first fully visible position is saved first and scrolled back to
        // afterwards.
        int position = gridLayoutManager.findFirstCompletelyVisibleItemPosition();

        // Cleared so the next folder row measures its width again from the parent.
        headerWidth = -1;
        initDimensions();

        gridLayoutManager.setSpanCount(columnCount);
        gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));

        getRecyclerView().setAdapter(this);
        getRecyclerView().scrollToPosition(position);
    }

    @Override
    public JsonObjectCache getDataSource() {
        return CraftItemCache.getInstance();
    }

    @Override
    public int getPageSize() {
        // Craft items are loaded from CraftItemCache 12 at a time.
        return 12;
    }

    @Override
    protected PersistentCache.EntryFilter getFilter() {
        return acceptAllFilter;
    }
}

/*
 * Shows collection folders, craft items and headers in a horizontal list that ends with a
 * create-collection cell. Items come from CollectionFolderCache, filtered by the display mode,
 * rather than from a network request. createRequest returns null, and a pull-to-refresh only
 * starts the collection refresh service. getItemCount reserves one slot past the items, and
 * getItemViewType maps that slot, or every position when the list is empty, to type 7.
 * onCreateViewHolder and onBindViewHolder send type 7 to CreateCollectionHolder, and all other
 * types go through getViewTypeFor and createItemViewHolder. When a root collection is given, cards
 * are sized from the parent and show whether each folder is listed under that root.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CollectionHolder;
import com.garralix.android.views.cards.CollectionRowHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.CreateCollectionHolder;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;


import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionListAdapter extends PagedAdapter {
    /**
     * Pixel sizes that setupView fills from dp values for the current display density.
     */
    private float shadowRadius;
    private float cornerRadius;
    private float strokeWidth;

    /**
     * Set only when a non-null collection is passed in. rootId drives the bookmark state in
     * CollectionCardHolder, and both ids are handed to CollectionHolder in display mode 4.
     */
    protected JSONObject rootCollection;
    protected Long rootId;
    protected Long offlineId;
    /**
     * Folder type passed to CollectionFolderCache.getFoldersByType. Mode 0 leaves the current
     * items untouched, and mode 4 selects CollectionHolder cards instead of the inner card holder.
     */
    private int displayMode = 2;
    protected int cardPadding;
    /**
     * -1 means not measured yet. createItemViewHolder sets it to the parent width minus
     * cardPadding.
     */
    protected int rowWidth = -1;

    public CollectionListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshView, boolean isRefreshable) {
        super(recyclerView, swipeRefreshView, isRefreshable);
    }

    /**
     * Non-refreshable variant. The ids are read with optLong, so a missing key gives 0. Items are
     * loaded from the folder cache and refresh is called straight away.
     */
    public CollectionListAdapter(RecyclerView recyclerView, JSONObject rootCollection, int displayMode) {
        super(recyclerView, null, false);
        this.displayMode = displayMode;
        if (rootCollection != null) {
            this.rootCollection = rootCollection;
            this.rootId = rootCollection.optLong("rootId");
            this.offlineId = rootCollection.optLong("offlineId");
        }
        applyDisplayMode();
        refresh();
    }

    /**
     * Unlike the constructor, this leaves offlineId as it was and does not reload items from the
     * cache. A null argument changes nothing.
     */
    public void setCollection(JSONObject rootCollection) {
        if (rootCollection != null) {
            this.rootCollection = rootCollection;
            this.rootId = rootCollection.optLong("rootId");
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 7 is the create-collection cell that getItemViewType assigns to the trailing slot.
        if (viewType == 7) {
            return CreateCollectionHolder.create(parent);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // createCollectionListener stays null until setCreateCollectionListener is called.
        if (viewHolder instanceof CreateCollectionHolder) {
            ((CreateCollectionHolder) viewHolder).bind(createCollectionListener, CraftLocale.getDefault());
        } else {
            super.onBindViewHolder(viewHolder, position);
        }
    }

    /**
     * Handed unchanged to each CreateCollectionHolder when it is bound.
     */
    CreateCollectionHolder.CreateCollectionListener createCollectionListener;
    public void setCreateCollectionListener(CreateCollectionHolder.CreateCollectionListener listener) {
        this.createCollectionListener = listener;
    }

    @Override
    public int getItemCount() {
        // Adds the slot for the create cell. With 3 items the count becomes 4. A base count of 0
        // or less becomes 1, so the create cell still shows on an empty list.
        int itemCount = super.getItemCount();
        if (hasFooter()) {
            if (itemCount <= 0) {
                itemCount = 1;
            } else {
                itemCount++;
            }
        }

        return itemCount;
    }
        
    @Override
    protected void setupView() {
        // Converted with the current context's density, so the pixel values differ between
        // screens.
        shadowRadius = DisplayUtils.dpToPx(getContext(), 4);
        cornerRadius = DisplayUtils.dpToPx(getContext(), 5);
        strokeWidth = DisplayUtils.dpToPx(getContext(), 1);

        // Twice the three-quarter inset. It is subtracted from the parent width when card and row
        // widths are worked out.
        cardPadding = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_three_quarter) * 2;
        
        // Items are put in place before the base setup runs.
        applyDisplayMode();

        super.setupView();
    }

    private void applyDisplayMode() {
        // Subclasses can turn this off through usesDisplayMode. Mode 0 keeps whatever items were
        // set before.
        if (usesDisplayMode() && displayMode != 0) {
            setItems(CollectionFolderCache.getFoldersByType(getDisplayMode()));
        }
    }

    public boolean hasFooter() {
        return true;
    }

    public int getItemLayout() {
        return R.layout.list_item_collection_item;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasFooter()) {
            // With 3 items, position 3 is the create cell. With a null or empty list, every
            // position maps to 7, which matches the single slot that getItemCount reports.
            if ((getItems() != null && getItems().size() > 0 && position == getItems().size()) || (getItems() == null || getItems().size() == 0)) {
                return 7;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeFor(int position) {
        // Items are typed by their type field: craft_item gives 2, header gives 6, and anything
        // else gives 22, a collection card.
        if (getItems() != null && getItems().size() > 0 && position < getItems().size()) {
            JSONObject itemData = getItems().get(position);
            String type = itemData.optString("type");

            if ("craft_item".equals(type)) {
                return 2;
            }

            if ("header".equals(type)) {
                return 6;
            }

            return 22;
        }

        return super.getViewTypeFor(position);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        BaseExploreHolder holder = null;
        // Card layout comes from getItemLayout, which a subclass may switch to the row layout
        // handled just below.
        if (viewType == 22) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(getItemLayout(), parent, false);

            if (getItemLayout() == R.layout.list_item_collection_row) { // CollectionRowHolder
                // The row width is measured once, from the first parent seen, and then reused for
                // every row holder.
                if (rowWidth == -1) {
                    rowWidth = parent.getWidth() - cardPadding;
                }

                holder = new CollectionRowHolder(v, isBookmarkable(), rowWidth, rowWidth);
            } else {
                // Unlike the row path, the width is recomputed for each holder here, but only when
                // a root collection is set or the subclass asks for a fixed width. Otherwise the
                // previous value is kept.
                if (rootCollection != null || hasFixedWidth()) {
                    rowWidth = parent.getWidth() - cardPadding;
                }

                // Inside a collection view each card is as wide as 60% of the parent height. For
                // example, a 1000 px tall parent gives 600 px wide cards.
                if (rootCollection != null) {
                    // collection view
                    float dimension = parent.getHeight() * 0.6f;
                    v.getLayoutParams().width = new Double(dimension).intValue();
                }

                // Mode 4 uses CollectionHolder with the root and offline ids. Every other mode
                // uses the inner card holder.
                if (displayMode == 4) {
                    holder = new CollectionHolder(v, getContext(), null, rowWidth, rootId, offlineId);
                } else {
                    holder = new CollectionCardHolder(v, rowWidth);
                }

            }
        } else if (viewType == 2) {
            holder = CraftItemViewHolder.createWithOwner(parent, false, getHelper(), "my_crafts");
        } else if (viewType == 7) {
            CreateCollectionHolder.create(parent);
        }

        return holder;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Horizontal and not reversed, so items run from the start edge.
        return new LinearLayoutManagerWrapper(getContext(), LinearLayoutManagerWrapper.HORIZONTAL, false);
    }

    public boolean hasFixedWidth() {
        return false;
    }

    @Override
    public ApiCall createRequest() {
        // There is no request: data comes from the folder cache, and refreshes go through
        // ApiService in onRefresh.
        return null;
    }

    @Override
    public void onRefresh() {
        ApiService.startRefreshCollections(getContext());
    }

    public void addCollection(JSONObject newFolderData) {
        insertCollection(newFolderData, true);
    }

    /**
     * When refresh is true, the folder is stored in CollectionFolderCache before the redraw. When
     * it is false, only the redraw happens.
     */
    public void insertCollection(JSONObject newFolderData, boolean refresh) {

        if (refresh) {
            CollectionFolderCache.addFolder(getContext(), newFolderData);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getLayoutType() {
        return 2;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        // Half-inset spacing between items.
        return new SpacingItemDecoration(AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half));
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean isBookmarkable() {
        return true;
    }

    public boolean usesDisplayMode() {
        return true;
    }

    /**
     * Card for one folder: a cover image grid, an avatar column for shared folders, a title, an
     * item count and a bookmark icon. columnWidth sets the size of the cover images.
     */
    public class CollectionCardHolder extends BaseExploreHolder {
        private ImageViewGrid coverGrid;
        private ImageViewVerticalGrid verticalCoverGrid;
        private TextView titleView;
        private TextView subtitleView;
        private View selectedBackground;
        private AppCompatImageView bookmarkIcon;
        private SquareFrameLayout imageContainer;
        private FrameLayout mainLayout;
        private int columnWidth;

        public CollectionCardHolder(View itemView, int columnWidth) {
            super(itemView);

            this.columnWidth = columnWidth;

            coverGrid = (ImageViewGrid) itemView.findViewById(R.id.image_view);
            mainLayout = (FrameLayout) itemView.findViewById(R.id.main_layout);

            verticalCoverGrid = (ImageViewVerticalGrid) itemView.findViewById(R.id.image_view_vertical_grid);
            // 40 dp corner radius, converted to pixels with the adapter's context.
            verticalCoverGrid.setCornerRadius(DisplayUtils.dpToPx(CollectionListAdapter.this.getContext(), 40));

            selectedBackground = itemView.findViewById(R.id.selected_bg_view);
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);
            imageContainer = (SquareFrameLayout) itemView.findViewById(R.id.image_view_container);
            imageContainer.setBackgroundResource(R.color.collection_card_bg_gray);
            imageContainer.measure(0, 0);

            bookmarkIcon = (AppCompatImageView) itemView.findViewById(R.id.icon_text_view_bookmark);
            // Shown or hidden once, when the holder is created, according to the adapter's
            // isBookmarkable.
            bookmarkIcon.setVisibility(isBookmarkable() ? View.VISIBLE : View.GONE);
        }

        /**
         * Swaps the favorite icon and animates the selected background's alpha, passing 1 or 0
         * along with its current alpha and a duration argument of 200.
         */
        private void setBookmarked(boolean bookmarked) {
            if (bookmarked) {
                bookmarkIcon.setImageResource(R.drawable.ic_favorite_on);
                ViewAnimations.animateAlpha(selectedBackground, 200, 1f, selectedBackground.getAlpha(), null);
            } else {
                bookmarkIcon.setImageResource(R.drawable.ic_favorite_off);
                ViewAnimations.animateAlpha(selectedBackground, 200, 0f, selectedBackground.getAlpha(), null);
            }
        }

        @Override
        public void bind(final JSONObject item, final int position, final OnItemClickListener listener) {
            // Cleared first because holders are recycled and may still hold the previous folder's
            // covers.
            coverGrid.clearImages();

            final long id = item.optLong("id", 0);

            // A folder without a positive id is dimmed to 0.6 and ignores clicks unless it carries
            // _placeholder. The alpha is only written when it differs, which avoids redundant view
            // updates.
            if (id > 0) {
                if (itemView.getAlpha() != 1) {
                    itemView.setAlpha(1f);
                }
            } else {
                if (itemView.getAlpha() == 1) {
                    itemView.setAlpha(0.6f);
                }
            }

            JSONArray coverMedias = item.optJSONArray("coverMedias");

            // INVISIBLE rather than GONE keeps the grid's space in the layout, so cards without
            // covers stay the same size.
            if (coverMedias == null || (coverMedias != null && coverMedias.length() <= 0)) {
                coverGrid.setVisibility(View.INVISIBLE);
            } else {
                coverGrid.setVisibility(View.VISIBLE);

                // The default item layout uses a taller cover. For example, a 300 px column gives
                // 300 by round(300 / 0.88) = 341 px. Other layouts get a square cover.
                if (getItemLayout() == R.layout.list_item_collection_item) {
                    coverGrid.setImages(coverMedias, columnWidth, Math.round(columnWidth / 0.88f));
                } else {
                    coverGrid.setImages(coverMedias, columnWidth, columnWidth);
                }
            }

            // Bookmark state is only set inside a root collection, from whether the cache lists
            // this folder's id under rootId.
            if (rootCollection != null) {
                setBookmarked(CollectionFolderCache.containsItemInParent(item.optLong("id"), rootId));
            }

            JSONArray users = item.optJSONArray("accessList");
            // Avatars show only when more than one user is in accessList. They are sized to the
            // avatar grid's own layout params.
            if (users != null && users.length() > 1) {
                verticalCoverGrid.setVisibility(View.VISIBLE);
                verticalCoverGrid.setAvatars(users, verticalCoverGrid.getLayoutParams().width, verticalCoverGrid.getLayoutParams().height);
            } else {
                verticalCoverGrid.setVisibility(View.GONE);
            }

            String title = item.optString("name");
            if (TextUtils.isEmpty(title)) {
                title = StringResources.getString(R.string.untitled);
            }

            titleView.setText(title);

            // Counts the entries in craftItemRootIds. One entry uses the singular string, and a
            // missing array shows the plural string with 0.
            JSONArray itemList = item.optJSONArray("craftItemRootIds");
            if (itemList != null) {
                String nItems;
                if (itemList.length() == 1) {
                    nItems = StringResources.getString(R.string.one_item);
                } else {
                    nItems = StringResources.getString(R.string.n_items, itemList.length());
                }

                subtitleView.setText(nItems);
            } else {
                subtitleView.setText(StringResources.getString(R.string.n_items, 0));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // id and position are captured at bind time, so a click reports the position
                    // the holder was last bound at.
                    if (listener != null && (id > 0 || item.optBoolean("_placeholder"))) {
                        listener.onItemClick(item, position, CollectionCardHolder.this);
                    }
                }
            });
        }
    }

}

/*
 * Feeds a RecyclerView with search results from the search query API, mixes in rows of related
 * queries, and ends with a load-more footer. Each loaded item passes through onItemLoaded, which
 * captures related queries, matched terms and app indexing data. It then passes through
 * onItemBound, which drops results whose positive id was already seen, numbers them, and either
 * shows them or holds them in pendingItems once a result's language is not among the session's
 * languages. The footer holder, its click handlers and the load callbacks share insertIndex,
 * languageMismatch, hasMore2 and footerObject, and refresh resets them before each new load. The
 * layout mode picks the result view type, span count, spacing and page size.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.SmoothScrollGridLayoutManager;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemCardHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.ExploreRowHolder;
import com.garralix.android.views.cards.PictureCardHolder;
import com.garralix.android.views.cards.TwoColumnRowHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches later pages through its own hasMore2 flag and requestMore rather than base auto-paging,
 * since canLoadMore and canAutoLoad both return false.
 */
public class SearchResultsAdapter2 extends PagedAdapter {

    /**
     * List-mode result row, used for any view type without a specific holder; ingredients are
     * shown with the adapter's current matchedTerms, which the latest item carrying matchedTerms
     * replaces.
     */
    public class SearchItemViewHolder extends CraftItemViewHolder {
        public SearchItemViewHolder(View itemView, boolean singleColumnMode, ImageLoader imageLoader) {
            super(itemView, singleColumnMode, imageLoader, "search_results");
            itemView.setBackgroundColor(0xffffffff);
        }

        @Override
        public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
            super.bind(item, position, listener);
        }

        @Override
        public void bindIngredients(JSONObject item) {
            showIngredients(item, matchedTerms);
        }
    }

    /**
     * Holder for items of type footer (view type 11): shows the item's relatedQueries as a nested
     * list and hides itself when there are none.
     */
    public class RelatedQueriesViewHolder extends BaseExploreHolder {
        LanguageFilteredAdapter relatedAdapter;
        RecyclerView recyclerView;

        public RelatedQueriesViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.explore_recycler_view);
        }

        @Override
        public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
            JSONArray relatedQueries = item.optJSONArray("relatedQueries");
            if (JsonUtils.isEmpty(relatedQueries)) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                // The nested adapter and its click listener are built once per holder and reused
                // on later binds; only the items are replaced.
                if (relatedAdapter == null) {
                    relatedAdapter = new LanguageFilteredAdapter(recyclerView, CraftLocale.getDefault());
                    relatedAdapter.setListener(new PagedListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                            String query = item.optString("query");
                            // A click starts a new search for the related query and logs both the
                            // current query and the related one.
                            SearchResultsActivity.startSearch(RelatedQueriesViewHolder.this.itemView.getContext(), query);

                            EventTracker.track("clickRelatedQuery", "query", SearchResultsAdapter2.this.query, "relatedQuery", query);
                            AnalyticsHelper.logEventAsync("Search Related Query",
                                    "Query", SearchResultsAdapter2.this.query,
                                    "Related Query", query
                            );
                        }
                    });
                }
                relatedAdapter.setItems(relatedQueries);
            }
        }
    }

    /**
     * Footer holder driven by the footer item's state: 0 offers more results or shows a spinner
     * while loading, 1 and 2 offer results from other languages, and 1 also shows the no-results
     * text.
     */
    public class LoadMoreViewHolder extends BaseExploreHolder {
        /**
         * Loading state from the previous bind, so the delayed spinner is scheduled only when a
         * bind first enters loading.
         */
        boolean lastLoading;

        /**
         * Hides the button, schedules the spinner 800 ms later, marks more results as expected and
         * fetches the next page.
         */
        View.OnClickListener retryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setIndeterminate(true);
                progressBar.setActivated(true);
                loadMoreButton.setVisibility(View.INVISIBLE);
                // Removing before posting keeps at most one pending spinner callback.
                progressBar.removeCallbacks(showProgressRunnable);
                progressBar.postDelayed(showProgressRunnable, 800);
                hasMore2 = true;
                requestMore();
            }
        };

        /**
         * Stops holding back other-language results and moves every pending item into the list;
         * showingOtherLanguages keeps onItemBound from raising the mismatch again until refresh.
         */
        View.OnClickListener loadOtherLanguagesClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setIndeterminate(true);
                progressBar.setActivated(true);
                loadMoreButton.setVisibility(View.INVISIBLE);
                progressBar.removeCallbacks(showProgressRunnable);
                progressBar.postDelayed(showProgressRunnable, 800);

                languageMismatch = false;
                showingOtherLanguages = true;
                appendPending();
            }
        };

        Runnable showProgressRunnable = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                progressBar.setActivated(true);
            }
        };

        private TextView noResultsText;
        private TextView loadMoreButton;
        private ProgressBar progressBar;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            noResultsText = (TextView) itemView.findViewById(R.id.text_view_no_results);
            loadMoreButton = (TextView) itemView.findViewById(R.id.button_load_more);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_loader);

            // Progress bar stays hidden until loading starts
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
            // hasMore2 alone counts as loading, so while it is true state 0 never shows the
            // button, even if the item says loading is false.
            boolean loading = hasMore2 || item.optBoolean("loading", false);
            int state = item.optInt("state", 0);
            if (state == 0) {
                loadMoreButton.setText(R.string.see_more_projects);

                if (!loading) {
                    loadMoreButton.setVisibility(View.VISIBLE);
                    loadMoreButton.setOnClickListener(retryClick);
                    progressBar.removeCallbacks(showProgressRunnable);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    loadMoreButton.setVisibility(View.INVISIBLE);
                    loadMoreButton.setOnClickListener(null);

                    // Case trace: entering loading with hasMore2 true delays the spinner by 800
                    // ms; loading only because the item says so (hasMore2 false) shows it at once;
                    // staying in loading with hasMore2 true leaves any posted callback as it is.
                    if (!lastLoading && hasMore2) {
                        progressBar.removeCallbacks(showProgressRunnable);
                        progressBar.postDelayed(showProgressRunnable, 800);
                    } else if (!hasMore2) {
                        // show immediately without delay
                        showProgressRunnable.run();
                    }
                }
            } else if (state == 2 || state == 1) {
                // States 1 and 2 replace the load-more action with the other-languages action and
                // hide the spinner.
                loadMoreButton.setVisibility(View.VISIBLE);
                loadMoreButton.setText(R.string.show_results_from_other_languages);
                loadMoreButton.setOnClickListener(loadOtherLanguagesClick);
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (state == 1) {
                noResultsText.setVisibility(View.VISIBLE);
            } else {
                noResultsText.setVisibility(View.GONE);
            }

            lastLoading = loading;
        }
    }

    /**
     * Spacing for the result list that gives zero offsets to anything other than result cards, and
     * in mode 14 explore rows.
     */
    public class SearchItemDecoration extends GridSpacingItemDecoration {
        public SearchItemDecoration(Context context, int spacing1, int spacing2, int columns, boolean singleColumnMode) {
            super(context, spacing1, spacing2, columns, singleColumnMode);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
            } else if (SearchResultsAdapter2.this.getItems() == null || SearchResultsAdapter2.this.getItems().size() == 0
                    || position >= SearchResultsAdapter2.this.getItems().size()) {
                outRect.set(0, 0, 0, 0);
            } else {
                JSONObject item = SearchResultsAdapter2.this.getItems().get(position);
                if (item == null) {
                    outRect.set(0, 0, 0, 0);
                } else if (SearchResultsAdapter2.this.mode == 14) {
                    if ("craft_item".equals(item.optString("type"))) {
                        int pos = item.optInt("_position", -1);
                        applyOffsets(pos != -1 ? pos : position, outRect, view, parent, state);
                    } else if ("exploreRow".equals(item.optString("type")) || "exploreRowList".equals(item.optString("type"))) {
                        // Full-width explore rows get only bottom spacing, equal to edgeSpacing.
                        outRect.set(0, 0, 0, edgeSpacing);
                    } else {
                        outRect.set(0, 0, 0, 0);
                    }
                } else {
                    if ("craft_item".equals(item.optString("type"))) {
                        super.getItemOffsets(outRect, view, parent, state);
                    } else {
                        outRect.set(0, 0, 0, 0);
                    }
                }
            }
        }
    }

    // Item position tracker
    int positionCounter = 0;
    /**
     * Ids of results already shown or held, reset by refresh; only ids above zero are tracked, so
     * items without an id are never treated as duplicates.
     */
    Set<Long> seenIds = new HashSet<>();
    /**
     * Created once by createLayoutManager and updated in place by refreshDecoration when the mode
     * changes.
     */
    SmoothScrollGridLayoutManager layoutManager;

    private String query;
    private GridSpacingItemDecoration searchDecoration;
    private int columns;
    private int spacing;
    private int itemSpacing;
    private int itemInset;
    private int screenWidth;
    private int halfInset;
    private int itemWidth;
    /**
     * Card width for mode 13, computed by the first mode 13 holder and kept afterwards; -1 means
     * not yet computed.
     */
    private int cachedItemWidth = -1;
    private int cachedSpanWidth = -1;
    private int largeSpanCount;
    private int spanCount;
    private int spanPadding;
    private int edgeSpacing;
    private boolean fullSpanMode;
    /**
     * Related queries taken from the first loaded item that carries them; relatedIndex is the next
     * one to insert and relatedCount is their number.
     */
    private JSONArray relatedQueries;
    private int relatedIndex;
    private int relatedCount;
    /**
     * View type for the next related row: 15 is a single query row and 16 a row pairing two
     * queries; refresh sets it to 15.
     */
    private int nextRowType = 16;
    /**
     * Number of list slots per related-row cycle, set only from setupView: 16 in mode 14 and 13 in
     * mode 2.
     */
    int rowSize;
    int[] spanSizes;
    ItemActionListener listener;
    ArrayList<String> matchedTerms;

    // Layout mode of the results, also the view type of craft items
    protected int mode;

    // Results in other languages, held back until the user asks for them
    List<JSONObject> pendingItems = new ArrayList<>();

    /**
     * Position where the next shown item goes; it counts shown results and rows, and once prepend
     * is set it is the actual insert index.
     */
    int insertIndex = 0;
    /**
     * Set after the first onDetach and cleared by refresh; while false, shown results are appended
     * at the list end.
     */
    boolean prepend;
    /**
     * True once a result in a language outside the session's languages is seen; later results and
     * rows then go to pendingItems.
     */
    boolean languageMismatch;
    /**
     * Set when the user asks for other languages; disables the language check until refresh.
     */
    boolean showingOtherLanguages;
    /**
     * Locale captured at construction and passed to the app-indexing query.
     */
    CraftLocale locale;
    /**
     * Last query sent to app indexing, so indexing runs at most once per query; refresh does not
     * clear it.
     */
    String lastQuery;

    /**
     * A saved state is restored in place of loading; without one, the first page is requested
     * through refresh.
     */
    public SearchResultsAdapter2(RecyclerView recyclerView,
                                 SwipeRefreshLayout swipeContainer,
                                 String query,
                                 Bundle savedInstanceState,
                                 ItemActionListener listener) {
        super(recyclerView, swipeContainer, false, true);
        locale = CraftLocale.getDefault();
        this.query = query;
        this.listener = listener;
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            refresh();
        }
    }

    @Override
    protected void setupView() {
        // Reads the saved layout mode without refreshing, which also sets rowSize, before
        // computing spacing that depends on columns.
        columns = AppResources.getInteger(R.integer.home_columns);
        setModeInternal(SessionManager.getInstance().getSearchResultsLayout(), false);
        spacing = AppResources.getDimensionPixelOffset(R.dimen.home_grid_spacing) / 3;
        // With a single column there is no gap between items, so itemSpacing is 0.
        itemSpacing = columns > 1 ? spacing : 0;
        itemInset = AppResources.getDimensionPixelOffset(R.dimen.craft_item_grid_item_inset);
        largeSpanCount = 3;
        halfInset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
        screenWidth = UiHelper.getPhotoWidth(getContext());

        if (spanSizes == null) {
            spanSizes = new int[]{screenWidth, screenWidth};
        }

        // On this first call searchDecoration is null, so refreshDecoration builds it and does not
        // touch layoutManager.
        refreshDecoration();
        recyclerView.addItemDecoration(searchDecoration);

        super.setupView();

        // refreshDecoration above ran while itemDecoration could still be null, so large spacing
        // for mode 14 is applied again after the base setup.
        if (mode == 14 && itemDecoration != null) {
            itemDecoration.useLargeSpacing();
        }
    }

    /**
     * Derives spans and spacing from mode: 13 uses columns spans with spacing, 14 uses three spans
     * with 2 dp padding and full-span mode, and 2 or any other mode uses one span with no spacing.
     * Example: columns 2 in mode 13 gives spanCount 2, spanPadding spacing and edgeSpacing
     * itemSpacing.
     */
    private void updateSpanConfig() {
        spanCount = 1;
        spanPadding = 0;
        edgeSpacing = 0;
        fullSpanMode = false;
        if (mode == 13) {
            spanCount = columns;
            spanPadding = spacing;
            edgeSpacing = itemSpacing;
        } else if (mode == 14) {
            spanCount = largeSpanCount;
            spanPadding = DisplayUtils.dpToPx(getContext(), 2);
            edgeSpacing = spanPadding;
            fullSpanMode = true;
        } else if (mode == 2) {
            spanCount = 1;
            spanPadding = 0;
            edgeSpacing = 0;
        }
    }

    /**
     * Applies the current mode to both decorations and, once searchDecoration exists, to the
     * layout manager, which must already have been created by createLayoutManager.
     */
    private void refreshDecoration() {
        updateSpanConfig();

        if (searchDecoration == null) {
            searchDecoration = new SearchItemDecoration(getContext(), edgeSpacing, spanPadding, spanCount, fullSpanMode);
        } else {
            searchDecoration.setSpanCount(spanCount);
            searchDecoration.setSpacing(edgeSpacing, spanPadding, fullSpanMode);
            layoutManager.setSpanCount(spanCount);
            layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
        }

        // Handle base item decoration
        if (itemDecoration != null) {
            if (mode == 14) {
                itemDecoration.useLargeSpacing();
            } else {
                itemDecoration.useDefaultSpacing();
            }
        }
    }

    /**
     * Builds the grid manager once, with the span count and span lookup for the mode at that time;
     * later mode changes update this same instance.
     */
    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        if (layoutManager == null) {
            updateSpanConfig();
            layoutManager = new SmoothScrollGridLayoutManager(getContext(), spanCount);
            layoutManager.setItemPrefetchEnabled(true);
            layoutManager.setInitialPrefetchItemCount(5);
            layoutManager.setSpanCount(spanCount);
            layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
        }
        return layoutManager;
    }

    @Override
    public ApiCall createRequest() {
        // Mode 14 asks for 24 results per page, other modes for 12.
        String pageSize = mode == 14 ? "24" : "12";
        return ApiHelper.get("/api/search/query.json", isRefreshing(),
                "q", query,
                "external", true, "size", pageSize
        );
    }

    @Override
    public int getLayoutType() {
        return 4;
    }

    /**
     * Maps the types from getViewTypeFor to holders: 11 related queries, 990 load-more footer, 16
     * and 15 related rows, 14 and 23 picture cards, 13 grid cards, and any other type the list
     * row.
     */
    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseExploreHolder vh;

        if (viewType == 11) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_row, parent, false);
            vh = new RelatedQueriesViewHolder(v);
        } else if (viewType == 990) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_results_load_more, parent, false);
            vh = new LoadMoreViewHolder(v);
        } else if (viewType == 16) {
            // Row widths fall back to the screen width the first time and are then reused.
            if (itemWidth == 0) {
                itemWidth = DisplayUtils.getScreenWidth(getContext());
            }
            vh = TwoColumnRowHolder.create(parent, CraftLocale.getDefault(), itemWidth, "search", false);
        } else if (viewType == 15) {
            if (itemWidth == 0) {
                itemWidth = DisplayUtils.getScreenWidth(getContext());
            }
            vh = ExploreRowHolder.create(parent, CraftLocale.getDefault(), itemWidth, true, "search");
        } else if (viewType == 14) {
            vh = PictureCardHolder.create(parent, screenWidth);
        } else if (viewType == 13) {
            // Computed once, from the parent width or from the screen width before the parent is
            // laid out. Example: width 1080, itemSpacing 10, columns 2 and itemInset 16 give (1080
            // - 20 - 32) / 2 = 514 px per card.
            if (cachedItemWidth == -1 && cachedSpanWidth == -1) {
                int w = parent.getWidth();
                if (w == 0) {
                    w = DisplayUtils.getScreenWidth(getContext());
                }
                cachedItemWidth = (w - (itemSpacing * columns) - (itemInset * 2)) / columns;
                cachedSpanWidth = Math.round((float) (cachedItemWidth / FeedAdapter.cardAspectRatio));
            }

            vh = CraftItemCardHolder.create(parent, cachedItemWidth, columns, false, listener);
        } else if (viewType == 23) {
            vh = PictureCardHolder.create(parent, screenWidth);
        } else {
            View v = CraftItemViewHolder.inflateItemView(LayoutInflater.from(parent.getContext()), parent);
            vh = new SearchItemViewHolder(v, false, getHelper());
        }

        return vh;
    }

    @Override
    protected void onLoadSuccess(ApiFailure error) {
        // With more than one item the footer is reset to state 0 and not loading, which also
        // replaces a language state 1 or 2; getFooter creates the footer object if it is missing
        // but does not add it to the list.
        if (getItems().size() > 1) {
            try {
                getFooter().put("loading", false);
                getFooter().put("state", 0);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
            notifyDataSetChanged();
        } else {
            updateDecoration();
            notifyDataSetChanged();
        }

        // Listeners are told after the list is updated, and then the refresh indicator stops.
        if (loadListener != null) {
            loadListener.onLoadFinished(error);
        }

        stopRefreshing();
    }

    @Override
    public int getViewTypeFor(int position) {
        // Results use mode as their view type, so a mode change recreates result holders; related
        // rows carry their own _viewType. Positions past the list and unknown types fall back to
        // the base adapter.
        if (getItems() != null && position < getItems().size()) {
            JSONObject item = getItems().get(position);
            String type = item.optString("type");
            if ("craft_item".equals(type)) {
                return mode;
            } else if ("exploreRowList".equals(type)) {
                return item.optInt("_viewType");
            } else if ("exploreRow".equals(type)) {
                return item.optInt("_viewType");
            } else if ("loaderFooter".equals(type)) {
                return 990;
            } else if ("footer".equals(type)) {
                return 11;
            } else if ("new_card_placeholder".equals(type)) {
                // Placeholders use the picture card type 23 in mode 14, and otherwise the result
                // type.
                return mode == 14 ? 23 : mode;
            }
        }
        return super.getViewTypeFor(position);
    }

    @Override
    public int getEmptyTextResId() {
        return 0;
    }

    @Override
    public void refresh() {
        // Clears all per-query state, including the footer, pending items and related-query
        // progress, before the base refresh loads the first page; hasMore and hasMore2 start true
        // so the first update adds the footer.
        positionCounter = 0;
        seenIds = new HashSet<>();
        this.nextRowType = 15;
        pendingItems.clear();
        insertIndex = 0;
        languageMismatch = false;
        showingOtherLanguages = false;
        prepend = false;
        lastItem = null;
        footerObject = null;
        hasMore = true;
        hasMore2 = true;
        relatedQueries = null;
        this.relatedIndex = 0;
        this.relatedCount = 0;
        super.refresh();
    }

    @Override
    public void reload(boolean forceRefresh) {
        // Clears the helper that list holders receive as their ImageLoader before reloading.
        getHelper().clear();
        super.reload(forceRefresh);
    }

    @Override
    public void onItemLoaded(JSONObject item) {
        // Errors here are logged, and the base handling below still runs.
        try {
            // Related queries are kept from the first item that has them; an empty array leaves
            // relatedCount at 0, so no rows are inserted.
            if (relatedQueries == null) {
                relatedQueries = item.optJSONArray("relatedQueries");
                if (relatedQueries != null && relatedQueries.length() > 0) {
                    relatedCount = relatedQueries.length();
                }
            }
            // Each item carrying matchedTerms replaces the list with the t field of each entry, in
            // order.
            JSONArray matchedTermArray = item.optJSONArray("matchedTerms");
            if (matchedTermArray != null) {
                int len = matchedTermArray.length();
                matchedTerms = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject obj = matchedTermArray.optJSONObject(i);
                    matchedTerms.add(obj.optString("t"));
                }
            }

            // App indexing, once per query
            if (query != null && !query.equals(lastQuery)) {
                // Recorded before the canonical check, so a query whose item lacks canonical data
                // is not indexed later.
                lastQuery = query;

                String canonical = item.optString("canonical", "");
                String canonicalUrl = item.optString("canonicalUrl", "");
                // Only items with a canonical value are indexed, both as a search entry and as a
                // view action.
                if (!TextUtils.isEmpty(canonical)) {
                    JSONObject searchQuery = ItemHelper.createSearchQuery(query, canonical, canonicalUrl, locale);
                    if (searchQuery != null) {
                        AppIndexingService.indexSearchOrCraftItem(searchQuery);
                        AppIndexingService.indexUrlAction(searchQuery, "ViewAction");
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onItemLoaded(item);
    }

    JSONObject lastItem;

    /**
     * Adds one loaded result to the list or to pendingItems, then inserts any related row due at
     * that point; any error is logged and ends the handling of that item.
     */
    @Override
    public void onItemBound(JSONObject item, int position) {
        try {
            String contentLanguage = item.optString("languageTag");
            long id = item.optLong("id", -1);
            // A positive id already in seenIds is a duplicate and returns before the item gets a
            // _position or is stored.
            if (id > 0) {
                if (seenIds.contains(id)) {
                    return;
                }

                seenIds.add(id);
            }

            // The session's languages are read once and kept.
            if (languages == null) {
                languages = SessionManager.getInstance().getLocaleLanguages();
            }

            // The first two letters of languageTag are compared in lower case; for example pt-BR
            // gives pt, which mismatches when the set holds only en. Tags shorter than two
            // characters are never checked.
            if (!languageMismatch && !showingOtherLanguages && !TextUtils.isEmpty(contentLanguage) && contentLanguage.length() >= 2) {
                String language = contentLanguage.substring(0, 2);
                if (!TextUtils.isEmpty(language)
                        && !languages.contains(language.toLowerCase())) {
                    languageMismatch = true;
                    boolean insertFooter = footerObject == null;
                    // A mismatch on the first result sets footer state 1, which shows the
                    // no-results text, and a later one sets state 2; the footer is added to the
                    // list only if it did not exist yet.
                    if (position == 0) {
                        footerObject = getFooter().put("state", 1);
                    } else {
                        footerObject = getFooter().put("state", 2);
                    }

                    if (insertFooter) {
                        getItems().add(footerObject);
                    }

                    notifyDataSetChanged();
                }
            }

            // _position counts results in load order and drives mode 14 card spacing.
            item.put("_position", positionCounter);
            positionCounter++;

            // Once prepend is set, results are inserted at insertIndex
            if (prepend) {
                int size = getItems().size();
                // List.add at an index needs that index to be at most the size, so an empty list
                // resets insertIndex to 0.
                if (size == 0 && insertIndex != 0) {
                    insertIndex = 0;
                }

                // The mismatching result itself is also held, because languageMismatch is already
                // set.
                if (languageMismatch) {
                    pendingItems.add(item);
                } else {
                    getItems().add(insertIndex, item);
                }
            } else {
                if (languageMismatch) {
                    pendingItems.add(item);
                } else {
                    getItems().add(item);
                }
            }

            // Only shown results move the insert position
            if (!languageMismatch) {
                // insertIndex advances before insertExploreRows so that its (size + 1) % rowSize
                // test counts this result; the current insertIndex position is then reported as
                // changed.
                insertIndex++;
                insertExploreRows();
                notifyItemChanged(insertIndex);
            } else {
                // Held items still count toward related-row placement, through pendingItems in
                // insertExploreRows.
                insertExploreRows();
            }
        } catch (Throwable t) {
            CrashReporter.logException(t);
        }
    }

    /**
     * Inserts a related-query row when the count of shown plus held items is one short of a
     * multiple of rowSize, alternating single rows (type 15) and paired rows (type 16). Example
     * with rowSize 16: at size 15, (15 + 1) % 16 == 0, so a row is inserted. Rows follow the same
     * show-or-hold rule as results.
     */
    public void insertExploreRows() {
        try {
            // Stops once every related query is used; when fewer than two remain after
            // relatedIndex a single row is forced, for example with 5 queries and relatedIndex 3,
            // 5 - 1 - 3 = 1 < 2.
            if (relatedIndex > relatedCount - 1) {
                return;
            } else if (relatedCount - 1 - relatedIndex < 2) {
                nextRowType = 15;
            }

            int size = languageMismatch ? insertIndex + pendingItems.size() : insertIndex;
            if (relatedQueries != null && relatedCount > 0 && (size + 1) % rowSize == 0) {
                if (nextRowType == 15) {
                    JSONObject query = this.relatedQueries.optJSONObject(relatedIndex++);
                    if (query != null) {
                        JSONObject row = JsonUtils.copyObject(query);
                        row.put("type", "exploreRow");
                        row.put("_viewType", nextRowType);
                        if (languageMismatch) {
                            pendingItems.add(row);
                        } else {
                            getItems().add(insertIndex, row);
                            insertIndex++;
                        }
                        // Adding 3, the span count of mode 14, to positionCounter leaves later
                        // _position values with the same remainder modulo 3 as without the row.
                        positionCounter += 3;
                    }
                } else if (nextRowType == 16) {
                    JSONObject combinedRow = new JSONObject();
                    JSONArray rowItems = new JSONArray();
                    combinedRow.put("items", rowItems);
                    combinedRow.put("type", "exploreRowList");
                    combinedRow.put("_viewType", nextRowType);
                    int count = 0;
                    // A paired row advances relatedIndex by two even when an entry is missing; it
                    // is added only when at least one query was found.
                    for (int i = 0; i < 2; i++) {
                        JSONObject query = this.relatedQueries.optJSONObject(relatedIndex++);
                        if (query != null) {
                            JSONObject row = JsonUtils.copyObject(query);
                            row.put("type", "exploreRow");
                            rowItems.put(row);
                            count++;
                        }
                    }
                    if (count > 0) {
                        if (languageMismatch) {
                            pendingItems.add(combinedRow);
                        } else {
                            getItems().add(insertIndex, combinedRow);
                            insertIndex++;
                        }
                        positionCounter += 3;
                    }
                }

                // Swap row
                nextRowType = nextRowType == 15 ? 16 : 15;
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    public int getLastIndex() {
        return getItems().size() - 1;
    }

    /**
     * Returns the footer object, creating it in state 0 if missing; an existing footer keeps its
     * state.
     */
    public JSONObject getFooter() {
        return ensureFooter(0);
    }

    /**
     * loaderFooterState applies only when the footer is created, and the object is not added to
     * the list here.
     */
    protected JSONObject ensureFooter(int loaderFooterState) {
        if (footerObject == null) {
            footerObject = new JSONObject();
            try {
                footerObject.put("type", "loaderFooter");
                footerObject.put("title", StringResources.getString(R.string.see_more_projects));
                footerObject.put("state", loaderFooterState);
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
        return footerObject;
    }

    /**
     * The loader footer item shared by the footer holder, the load callbacks and appendPending;
     * null until first needed and again after refresh.
     */
    JSONObject footerObject;
    /**
     * Whether the last onItemUpdated still had hasMore set; onScrolledToEnd and appendPending both
     * check it.
     */
    protected boolean wasLoading = false;
    /**
     * Set false by an update that arrives with hasMore already false; while true the footer counts
     * as loading. refresh and the retry button set it back to true.
     */
    boolean hasMore2 = true;

    @Override
    public void onItemUpdated(JSONObject items) {
        super.onItemUpdated(items);
        // A search that found no craft switches its screen to the no-results state.
        if (seenIds.isEmpty() && loadListener != null) {
            loadListener.onRefreshChanged(true);
        }
        try {
            wasLoading = hasMore;
            if (hasMore) {
                hasMore = false;
                if (footerObject == null) {
                    footerObject = getFooter();
                    getItems().add(footerObject);
                    int index = getItems().size() - 1;
                    notifyItemChanged(index);
                } else {
                    int position = getLastIndex();
                    footerObject.put("loading", false);
                    notifyItemChanged(position);
                }
            } else {
                if (footerObject != null) {
                    // We do not have anymore
                    if (pendingItems.size() != 0 || getFooter().optInt("state", 0) == 1) {
                        // Footer will handle case for this
                    } else {
                        int index = getItems().indexOf(footerObject);
                        if (index != -1) {
                            getItems().remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                }

                hasMore2 = false;
            }
        } catch (Throwable t) {
            CrashReporter.logException(t);
        }
    }

    @Override
    public void onDetach() {
        // refresh sets prepend back to false.
        super.onDetach();

        // Later results are inserted at insertIndex instead of appended
        if (!prepend) {
            prepend = true;
        }
    }

    @Override
    protected long getLoaderHeight() {
        return 800L;
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();

        // Fetches only while more results are expected and the last update had hasMore set; during
        // a running load the scroll listener is reset in place of a second request.
        if (hasMore2 && wasLoading) {
            if (loading) {
                if (scrollListener != null) {
                    scrollListener.reset();
                }
            } else {
                // Update footer
                requestMore();
            }
        }
    }

    /**
     * Inserts held results and rows at insertIndex in their held order, sets the footer back to
     * state 0 and not loading, and removes it from the list when the last update had hasMore
     * false.
     */
    private void appendPending() {
        try {
            Iterator<JSONObject> iterator = pendingItems.iterator();
            while (iterator.hasNext()) {
                JSONObject next = iterator.next();
                getItems().add(insertIndex, next);
                insertIndex++;
            }
            getFooter().put("loading", false);
            getFooter().put("state", 0);
            if (!wasLoading && footerObject != null) {
                getItems().remove(footerObject);
            }
            notifyDataSetChanged();
            pendingItems.clear();
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Marks the footer as loading, clears hasMore and loadMorePending, and then starts a load with
     * both flags false.
     */
    private void requestMore() {
        try {
            if (footerObject != null) {
                footerObject.put("loading", true);
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        hasMore = false;
        loadMorePending = false;
        loadData(false, false);
    }

    /**
     * Base paging is off; more results come only from onScrolledToEnd and the footer buttons,
     * through requestMore.
     */
    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public boolean canAutoLoad() {
        return false;
    }

    @Override
    public boolean isDecorationAllowed() {
        // Returns false only in mode 14, where SearchItemDecoration spaces cards by their
        // _position.
        return mode != 14;
    }

    /**
     * Session languages, loaded lazily by onItemBound.
     */
    Set<String> languages;

    public JSONArray getRelatedQueries() {
        return relatedQueries;
    }

    public void setModeAndRefresh(int mode) {
        setModeInternal(mode, true);
    }

    /**
     * rowSize is set only when refresh is false, for modes 14 and 2, so a change through
     * setModeAndRefresh keeps the earlier value. With refresh and a non-empty list, spans and
     * decorations are updated and all rows rebound with the new result view type, without a new
     * request.
     */
    public void setModeInternal(int mode, boolean refresh) {
        this.mode = mode;
        if (!refresh) {
            if (mode == 14) {
                rowSize = 16;
            } else if (mode == 2) {
                rowSize = 13;
            }
        }

        if (refresh && getItems().size() > 0) {
            refreshDecoration();
            notifyDataSetChanged();
        }
    }


    /**
     * Also saves the mode in the session, where setupView reads it on the next setup.
     */
    public void setModeAndSave(int mode) {
        setModeAndRefresh(mode);
        SessionManager.getInstance().setSearchResultsLayout(mode);
    }
}

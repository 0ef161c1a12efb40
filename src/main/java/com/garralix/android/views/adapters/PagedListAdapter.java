/*
 * Abstract RecyclerView adapter for paged lists of JSONObject rows: it appends one trailing
 * loading row while hasMore is set, or collapses to a single empty-message row while showEmptyView
 * is set. The constructor wires the layout manager, an endless-scroll listener, item decoration
 * and pull-to-refresh, then optionally starts a load. A load runs as reload → loadData, which
 * disables the refresh gesture, tells the LoadStateListener, and submits a PageLoadTask with a
 * rising request id to the shared executor. That task only calls the onPageTaskStarted hook, so
 * subclasses do the fetching there and call onLoadSuccess to restore the UI. restoreState rebuilds
 * items, flags and scroll position from a Bundle.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.views.DividerDecoration;
import com.garralix.android.views.EndlessGridScrollListener;
import com.garralix.android.views.EndlessLinearScrollListener;
import com.garralix.android.views.EndlessScrollListener;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.Resettable;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.LoadingHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base list adapter for api-driven recycler views.
 * <p/>
 * Provides support for endless scrolling, loading state, refresh and empty views.
 */
public abstract class PagedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected List<JSONObject> items = new ArrayList<JSONObject>();
    protected boolean showEmptyView = false;
    protected boolean hasMore = true;
    protected OnItemClickListener itemClickListener;
    protected OnItemActionListener itemActionListener;

    /**
     * latestRequestId is the highest id a PageLoadTask has passed isStale with; requestCounter is
     * incremented once per loadData call, so ids start at 1 and only grow.
     */
    protected int latestRequestId = 0;
    protected int requestCounter = 0;
    /**
     * Bound to the main looper; in this class it is only cleared, by cancelPendingCallbacks.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only when createItemDecoration returns a DividerDecoration, or through
     * setItemDecoration; the show and hide calls below are skipped while it is null.
     */
    protected DividerDecoration itemDecoration;
    /**
     * The endless-scroll listener from setupLayoutManager, held as Resettable so reload can re-arm
     * it.
     */
    protected Resettable scrollListener;

    //when true, reaching the end does not load the next page
    protected boolean autoLoadPaused = false;
    /**
     * Set when the end of the list was reached but no page load was started; cleared when a load
     * starts or auto-loading is disabled.
     */
    protected boolean loadMorePending = false;

    protected LoadStateListener loadListener;
    protected boolean loadInProgress = false;
    ImageLoader helper;
    /**
     * Tracks whether updateDecoration last showed the dividers.
     */
    boolean decorationShown = false;
    /**
     * Computed once from the RecyclerView's context at construction.
     */
    protected final boolean tabletLayout;

    public interface OnItemClickListener {
        void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder);
    }

    public interface OnItemActionListener {
        public void onItemAction(JSONObject item, int type, RecyclerView.ViewHolder holder);
    }

    public interface LoadStateListener {
        /**
         * Called when loading items - the loading bar would be showing
         */
        public void onLoadStarted();

        /**
         * Called when loading items is complete (or had error)
         */
        public void onLoadFinished(ApiFailure error);

        public void onRefreshChanged(boolean forceRefresh);
    }

    /**
     * Create a new adapter
     *
     * @param recyclerView  The RecyclerView which will use this Adapter
     * @param refreshLayout The RefreshLayout that wraps the RecyclerView
     */
    public PagedListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        this(recyclerView, refreshLayout, true);
    }

    /**
     * Create a new adapter
     *
     * @param recyclerView  The RecyclerView which will use this Adapter
     * @param refreshLayout The RefreshLayout that wraps the RecyclerView
     * @param autoRefresh   true to start loading immediately (or false to delay until you call refresh)
     */
    public PagedListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean autoRefresh) {
        this(recyclerView, refreshLayout, autoRefresh, false);
    }

    /**
     * Create a new adapter
     *
     * @param recyclerView  The RecyclerView which will use this Adapter
     * @param refreshLayout The RefreshLayout that wraps the RecyclerView
     * @param autoRefresh   true to start loading immediately (or false to delay until you call refresh)
     */
    public PagedListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean autoRefresh, boolean setStableIds) {
        // Assigned before setupView, so overrides called during setup can read it.
        this.tabletLayout = DeviceUtils2.isTablet(recyclerView.getContext());
        setHasStableIds(setStableIds);
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;

        // With no item animator, the full-list notifyDataSetChanged calls redraw rows without
        // change animations.
        this.recyclerView.setItemAnimator(null);

        // setupView calls overridable methods (createLayoutManager, createItemDecoration,
        // setupLayoutManager) from this constructor, so a subclass override runs before the
        // subclass's own field initializers have been applied.
        setupView();

        if (autoRefresh) {
            refresh();
        }
    }

    /**
     * True only when a subclass returns 4 from getLayoutType; the default here is 1.
     */
    public boolean isLayoutType4() {
        return getLayoutType() == 4;
    }

    protected void setupView() {
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(this);
        // Attaches the endless-scroll listener and the layout manager together, so every layout
        // has end-of-list detection when it is one of the three supported types.
        setupLayoutManager(createLayoutManager());
        setupDecoration();

        // A null refresh layout is allowed; all refresh-layout handling in this class checks for
        // it.
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> {
                PagedListAdapter.this.onRefresh();
            });
        }
    }

    protected void setupDecoration() {
        // The default createItemDecoration builds a new object on every call, so the instance cast
        // on the next lines is the one that is stored and added.
        if (createItemDecoration() != null) {
            if (createItemDecoration() instanceof DividerDecoration) {
                itemDecoration = (DividerDecoration) createItemDecoration();
                recyclerView.addItemDecoration(itemDecoration);

                // Dividers start hidden and are shown only by updateDecoration once a load
                // finishes with items.
                itemDecoration.hideDividers();
            } else {
                recyclerView.addItemDecoration(createItemDecoration());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so with stable ids enabled an id follows the row slot
        // rather than the item in it.
        return position;
    }

    public void setLoadListener(LoadStateListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Gets the RecyclerView containing this Adapter
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ExecutorService getExecutor() {
        return CraftApplication.singleExecutor;
    }

    /**
     * forceRefresh only decides whether the refresh spinner is shown; newPage is handed to
     * PageLoadTask as its append flag (reload passes true, onScrolledToEnd passes false).
     */
    protected void loadData(boolean forceRefresh, boolean newPage) {
        if (refreshLayout != null) {
            // The swipe gesture stays disabled until stopRefreshing runs, so a pull cannot start a
            // second load while this one is in progress.
            refreshLayout.setEnabled(false);
            if (forceRefresh) {
                // setRefreshing is posted to the layout's queue rather than called directly, so it
                // can run when called before the layout is laid out.
                refreshLayout.post(() -> {
                    refreshLayout.setRefreshing(true);
                });
            }
        }
        if (loadListener != null) {
            loadListener.onLoadStarted();

        }
        loadInProgress = true;
        // The pre-increment gives this task a larger id than any task submitted before, which
        // PageLoadTask.isStale relies on.
        getExecutor().submit(new PageLoadTask(newPage, ++requestCounter));

    }

    /**
     * Runs on the executor thread from PageLoadTask.run; empty here, so loading only happens where
     * a subclass overrides it.
     */
    public void onPageTaskStarted(PageLoadTask pageLoadTask) {

    }

    protected void onLoadSuccess(ApiFailure error) {
        // With no items, getItemCount then reports a single empty-view row until showEmptyView is cleared.
        loadInProgress = false;
        showEmptyView = !hasItems();
        updateDecoration();
        // The whole list is rebound, which also swaps in or out the loading row and the empty-view
        // row.
        notifyDataSetChanged();
        // If updateDecoration left the dividers off, they are hidden again after the data-set
        // change.
        if (itemDecoration != null && !decorationShown) {
            itemDecoration.hideDividers();
        }
        if (loadListener != null) {
            loadListener.onLoadFinished(error);
        }
        // Called last, so the swipe gesture is re-enabled only after listeners have been told the
        // load finished.
        stopRefreshing();
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void stopRefreshing() {
        if (refreshLayout != null) {
            // Stopping the spinner is posted, but the gesture is enabled at once on the calling
            // thread.
            refreshLayout.post(() -> {
                refreshLayout.setRefreshing(false);
            });
            refreshLayout.setEnabled(true);
        }
    }

    public void onDataParsed(JSONArray data, boolean refresh) {
    }

    /**
     * The default ignores extra and forwards to onDataParsed.
     */
    public void onDataParsedWithExtra(JSONArray data, boolean refresh, JSONObject extra) {
        onDataParsed(data, refresh);
    }

    /**
     * Get the list of items in the adapter
     */
    public List<JSONObject> getItems() {
        return items;
    }

    public void setItems(List<JSONObject> items) {
        // Replaces the list reference without notifying the RecyclerView; the caller must trigger
        // a rebind.
        this.items = items;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        if (!showEmptyView) {
            // With 10 items and hasMore set this reports 11 rows, the last being the loading row;
            // with hasMore cleared it reports 10.
            return hasMore ? items.size() + 1 : items.size();
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            //show the loader while more items may come, or while there are no items and no empty view
            boolean showLoader = (showEmptyView || !items.isEmpty()) && !hasMore ? false : true;
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            // The same loading holder can stay on screen but idle once no more pages are expected.
            loadingHolder.setLoading(showLoader);
        } else if (getItemViewType(position) == 0) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.bindMessage(getEmptyTextResId());
        } else if (holder instanceof BaseExploreHolder) {
            // Any exception while fetching or binding the item is swallowed, leaving the row with
            // whatever it showed before.
            try {
                JSONObject item = items.get(position);
                ((BaseExploreHolder) holder).bind(item, position, itemClickListener);
            } catch (Exception ex) {
            }
        }

    }

    protected long getLoaderHeight() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 0 and 1 are reserved for the empty and loading rows, so getViewTypeFor
        // overrides must not return them.
        if (viewType == 0) return EmptyViewHolder.create(parent);
        if (viewType == 1) return LoadingHolder.create(parent, getLoaderHeight());
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmptyView) {
            return 0; //empty view
        }
        // The last position is the loading row only while hasMore is set; otherwise every position
        // maps to an item type.
        if (hasMore && position == getItemCount() - 1) {
            return 1; //loading row
        }
        return getViewTypeFor(position);
    }

    /**
     * Default type for item rows; subclasses return other values for other layouts.
     */
    public int getViewTypeFor(int position) {
        return 2;
    }

    public abstract BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType);

    public void refresh() {
        // A plain refresh loads without showing the spinner.
        reload(false);
    }

    public void reload(boolean forceRefresh) {
        if (scrollListener != null) {
            // Re-arms the end-of-list detection so the first page's end triggers a load again.
            scrollListener.reset();
        }

        loadData(forceRefresh, true);
    }

    public void onResume() {

    }

    public void updateDecoration() {
        if (itemDecoration != null) {
            // Dividers are shown only when there is at least one item and the subclass allows
            // them; otherwise they are hidden.
            if (hasItems() && isDecorationAllowed()) {
                itemDecoration.showDividers();
                decorationShown = true;
            } else {
                itemDecoration.hideDividers();
                decorationShown = false;
            }
        }
    }


    public void onDetach() {

    }

    public void onPause() {

    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    protected void setupLayoutManager(RecyclerView.LayoutManager layoutManager) {
        RecyclerView.OnScrollListener scrollListener = null;

        // The GridLayoutManager test must come before the LinearLayoutManager one, because
        // GridLayoutManager is a subclass of LinearLayoutManager; StaggeredGridLayoutManager is
        // not, so it has its own branch.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            scrollListener = new EndlessScrollListener(staggeredLayoutManager) {
                @Override
                public void onLoadMore() {
                    onScrolledToEnd();
                }
            };
        } else if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            scrollListener = new EndlessGridScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore() {
                    onScrolledToEnd();
                }
            };
            //set up span size of grids based on view types
            gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            scrollListener = new EndlessLinearScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore() {
                    onScrolledToEnd();
                }
            };
        }

        if (scrollListener != null) {
            // The cast assumes every listener built above implements Resettable; one that did not
            // would throw ClassCastException.
            this.scrollListener = (Resettable) scrollListener;
            recyclerView.addOnScrollListener(scrollListener);
        }

        // Any other layout manager type is still installed, but gets no endless scrolling.
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Reached from each endless-scroll listener when the list is scrolled to its end.
     */
    protected void onScrolledToEnd() {
        if (!canAutoLoad()) { //infinite scroll disabled
            loadMorePending = false;
            return;
        }

        // Loads the next page only if the list already has items, more pages are expected and
        // auto-load is not paused; for example, with 20 items, hasMore set and no pause,
        // loadData(false, false) runs.
        if (items.size() > 0 && hasMore && !autoLoadPaused) {//check if we want to auto load when user scrolls to bottom
            loadMorePending = false;
            loadData(false, false);
        } else {
            // The end was reached while loading was not allowed, so that is recorded in
            // loadMorePending.
            loadMorePending = true;
        }
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        //override me to specify gridlayouts with span sizes
        return new LinearLayoutManagerWrapper(getContext());
    }

    public RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerDecoration(getRecyclerView().getContext());
    }

    public int getEmptyTextResId() {
        return R.string.no_results_found;
    }

    public int getLayoutType() {
        return 1;
    }

    public void onRefresh() {
        refresh();
    }

    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getDefaultSpan() {
        return 1;
    }

    /**
     * Row types listed below take the whole row; with a 3-column grid the loading row (type 1)
     * spans 3 columns, while a default item row (type 2) spans 1.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final GridLayoutManager layoutManager) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getItemViewType(position);
                //these view types take the full row
                switch (viewType) {
                    case 0:
                    case 1:
                    case 6:
                    case 8:
                    case 11:
                    case 15:
                    case 16:
                    case 21:
                    case 24:
                    case 25:
                    case 990:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        };
    }

    public boolean isShowingEmptyView() {
        return showEmptyView;
    }

    public boolean isRefreshable() {
        return false;
    }

    public String getTitle() {
        return "";
    }

    public List<JSONObject> parseItems(JSONArray data) {
        return JsonUtils.toObjectList(data);
    }

    public void setItemDecoration(DividerDecoration decor) {
        this.itemDecoration = decor;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public void setItemActionListener(OnItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void removeScrollListener() {
        // Only a scroll listener that is also a RecyclerView.OnScrollListener can be removed from
        // the view.
        if (scrollListener != null && scrollListener instanceof RecyclerView.OnScrollListener) {
            recyclerView.removeOnScrollListener((RecyclerView.OnScrollListener) scrollListener);
        }
    }

    public boolean canLoadMore() {
        return false;
    }

    public void cancelPendingCallbacks() {
        // A null token removes every pending callback and message on the main-thread handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void onItemBound(JSONObject item, int pos) {
        //override me
    }

    public void onDataReceived(JSONArray data) {
        //override me
    }

    public void onItemUpdated(JSONObject item) {

    }

    public boolean isCachingEnabled() {
        return true;
    }

    public boolean isHeaderEnabled() {
        return true;
    }

    public boolean isLoadingFirstPage() {
        return false;
    }

    public boolean isLoadInProgress() {
        return loadInProgress;
    }

    public void clearItems() {
        // Clears the current list in place, so any other holder of the same list reference sees it
        // emptied too.
        getItems().clear();
        notifyDataSetChanged();
    }

    public boolean canAutoLoad() {
        return true;
    }

    public boolean isDecorationAllowed() {
        return true;
    }

    DataListener dataListener;

    public interface DataListener {
        public void onItemReady(JSONObject item);
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Reads the keys adapterHasMore, adapterShouldShowEmptyView, adapterData and adapterLayout; a
     * null bundle changes nothing.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            hasMore = bundle.getBoolean("adapterHasMore");
            showEmptyView = bundle.getBoolean("adapterShouldShowEmptyView");
            // Items are only restored when the empty view is off; with an empty or missing JSON
            // string the current items are kept.
            if (!showEmptyView) {
                String data = bundle.getString("adapterData", null);
                if (data != null && !TextUtils.isEmpty(data)) {
                    try {
                        JSONArray json = new JSONArray(data);
                        if (json != null && json.length() > 0) {
                            setItems(JsonUtils.toObjectList(json));
                        }
                    } catch (Exception e) {
                        // A parse failure is logged and the current items remain.
                        CrashReporter.logException(e);
                    }
                }
            }

            Parcelable layoutState = bundle.getParcelable("adapterLayout");
            // Relies on the layout manager set in setupView, so restoreState must run after
            // construction.
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
            notifyDataSetChanged();
        }
    }

    public ImageLoader getHelper() {
        // Created on first use and reused afterwards.
        if (helper == null) {
            helper = new ImageLoader(getContext());
        }
        return helper;
    }

    /**
     * Adds without notifying the RecyclerView; for example, with limit 5 and 5 items already held,
     * nothing is added and false is returned.
     */
    public boolean addItemIfRoom(int limit, JSONObject item) {
        boolean added = false;
        if (getItems() != null && getItems().size() < limit) {
            getItems().add(item);
            added = true;
        }

        return added;
    }

    public boolean isTablet() {
        return tabletLayout;
    }

    /**
     * Single-row holder for the empty state; bindMessage shows blank text for resource id 0 and
     * the string resource otherwise.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public static EmptyViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_empty, parent, false);
            return new EmptyViewHolder(view);
        }

        public EmptyViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text_view);
        }

        public void bindMessage(@StringRes int resId) {
            if (resId == 0) {
                textView.setText("");
            } else {
                textView.setText(resId);
            }
        }
    }


    /**
     * Carries the id from loadData; the constructor stores its newPage argument in append.
     */
    public class PageLoadTask implements Runnable {
        int requestId;
        boolean append;

        public PageLoadTask(boolean newPage, int requestCount) {
            this.append = newPage;
            this.requestId = requestCount;

        }


        /**
         * A task is stale when a newer id has already passed this check; otherwise it records its
         * own id as the latest. For example, if task 2 checks first, task 1 checked later is
         * stale, while a repeat check by task 2 is not.
         */
        public boolean isStale() {
            if (requestId < latestRequestId) {
                return true;
            }
            latestRequestId = requestId;
            return false;
        }

        @Override
        public void run() {
            // Only delegates to the adapter hook; all the work belongs to the subclass override.
            onPageTaskStarted(this);
        }
    }

}

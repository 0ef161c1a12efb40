/*
 * Pages through a local JsonObjectCache instead of the network. Each page takes getPageSize keys
 * from the filtered key set, starting at pageOffset, fetches those objects, runs them through
 * processItems and adds them to the list. onPageTaskStarted moves this work to the main thread for
 * tasks that are not stale, and reload resets the offset. After each page the adapter checks
 * whether the last row is visible, either at once or after the next layout, and if it is it asks
 * for more through onScrolledToEnd.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.CollectionUtils;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.cache.JsonObjectCache;
import com.garralix.android.util.cache.PersistentCache;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class PaginatedListAdapter extends PagedListAdapter {
    /**
     * Index of the first key of the next page.
     */
    int pageOffset = 0;
    /**
     * Whether the one-time layout listener has already been registered.
     */
    boolean listenerAttached = false;

    public PaginatedListAdapter(RecyclerView list, SwipeRefreshLayout refreshView, boolean refreshable) {
        super(list, refreshView, refreshable);
    }

    @Override
    public void onPageTaskStarted(final PageLoadTask task) {
        if (!task.isStale()) {
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    loadItems(task.append);
                }
            });
        }
    }


    @Override
    public void reload(boolean hard) {
        pageOffset = 0;
        super.reload(hard);
    }

    /**
     * A true append flag resets the offset to 0 and, for single-span lists, clears the items, so
     * it starts again from the first page. hasMore example: 45 keys with pageSize 20 gives 45 > 0
     * + 20, true, at offset 0, and 45 > 40 + 20, false, at offset 40.
     */
    public void loadItems(boolean append) {
        if (append) pageOffset = 0;
        Set<String> keys = getDataSource().filter(getFilter()).keySet();

        TimingTracker t = new TimingTracker();
        int size = keys.size();
        hasMore = size > pageOffset + getPageSize();
        t.add("size-" + size);

        List<String> indexKeys = CollectionUtils.slice(keys, pageOffset, getPageSize());

        t.add("getIndexKeys-" + pageOffset + "-" + indexKeys.size());
        List<JSONObject> list = getDataSource().getAll(indexKeys.toArray(new String[0]));
        t.add("getList-" + (list == null ? 0 : list.size()));
        // The offset moves forward by a full page even when fewer keys came back.
        pageOffset += getPageSize();
        int listSize = 0;
        if (list != null) {
            list = processItems(list);
            listSize = list.size();
        }
        // When a header is enabled and the page is empty, none of the steps below run, so
        // loadInProgress and the refresh indicator are left as they were.
        if (!isHeaderEnabled() || listSize != 0) {
            if (append && getDefaultSpan() == 1) {
                items.clear();
                onResume();
            }
            if (list != null) {
                // The empty view is shown only when nothing was loaded before and this page is
                // empty too.
                if (items.size() == 0 && listSize == 0) {
                    showEmptyView = true;
                    onDataParsed(JsonUtils.toJsonArray(list), showEmptyView);
                    updateDecoration();
                    notifyDataSetChanged();
                    if (loadListener != null)
                        loadListener.onLoadFinished(null);
                    onDetach();
                } else {
                    showEmptyView = false;
                    if (getDefaultSpan() == 1) {
                        int insertPosition = 0;
                        if (items.size() != 0) {
                            // Worked from the count before addAll: with 20 existing items and
                            // hasMore true, the insert starts at 20 + 1 + 1 = 22.
                            insertPosition = items.size() + 1 + (hasMore ? 1 : 0);
                        }

                        onDataParsed(JsonUtils.toJsonArray(list), showEmptyView);

                        items.addAll(list);
                        updateDecoration();

                        // The first page and refreshable lists redraw fully; other pages notify
                        // only the inserted range.
                        if (insertPosition == 0 || isRefreshable()) {
                            notifyDataSetChanged();
                        } else {
                            notifyItemRangeInserted(insertPosition, listSize);
                        }
                    } else if (getDefaultSpan() == 2) {
                        // Two-span lists replace the items with this single page and stop paging.
                        hasMore = false;
                        items = list;
                        updateDecoration();
                        notifyDataSetChanged();
                    }
                    if (loadListener != null)
                        loadListener.onLoadFinished(null);
                    onDetach();

                }
            }
            t.add("post");

            loadInProgress = false;

            // If user is at the end of list, load more after data is set.
            if (listenerAttached) {
                // Later pages check straight away, since a layout pass has already happened.
                loadMoreIfAtEnd();
            } else {
                listenerAttached = true;

                // Listen to layout to do load more
                getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // The listener removes itself, so it acts on the first layout only.
                        UiHelper.removeLayoutListener(getRecyclerView(), this);

                        loadMoreIfAtEnd();
                    }
                });
            }
            stopRefreshing();
        }
    }

    /**
     * Only LinearLayoutManager, including its subclasses, is checked. For example, with 20 rows
     * and row 19 as the last visible one, onScrolledToEnd is called.
     */
    private void loadMoreIfAtEnd() {
        if (getRecyclerView().getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            if (lm.findLastVisibleItemPosition() == lm.getItemCount() - 1) {
                onScrolledToEnd();
            }
        }
    }

    /**
     * Subclasses return a filter to narrow the cache keys used for paging.
     */
    protected PersistentCache.EntryFilter getFilter() {
        return null;
    }

    /**
     * Hook for filtering or changing a page; the size of the list it returns decides the
     * empty-state and insert handling.
     */
    public List<JSONObject> processItems(List<JSONObject> items) {
        return items;
    }

    public abstract JsonObjectCache getDataSource();

    public abstract int getPageSize();

}

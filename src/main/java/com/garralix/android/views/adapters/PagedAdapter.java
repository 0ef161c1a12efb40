/*
 * Base class for lists that load their items page by page from the API. reload builds the first
 * ApiCall from createRequest, and each page task is then routed by layout type. Types 4, 5 and 6
 * are read synchronously in processRequest, which parses the response stream item by item and
 * posts each UI change to the handler. All other types go through fetchFromNetwork, which enqueues
 * the call, caches first-page responses by URL and applies them in handleSuccess. Both paths
 * replace request with the next page's call and set hasMore. Results from stale tasks are dropped,
 * and cancelPendingCallbacks closes the reader, cancels the request and releases the response.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.garralix.android.common.JsonReader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MainThread;

import java.io.InvalidObjectException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagedAdapter extends PagedListAdapter {

    /**
     * Holds the call for the next page to load; createRequest sets it on reload, and it is swapped
     * for a call built from the page's nextUrl after each page.
     */
    protected ApiCall request;
    /**
     * Remembered by processRequest so cancelPendingCallbacks can release the stream that is
     * currently open.
     */
    protected ApiResponse response;
    /**
     * Non-null only while a stream is being parsed; closeReader resets it to null.
     */
    protected JsonReader jsonReader;
    protected boolean loading = false;
    /**
     * Maps each first-page URL with its parameters to its JSON response, so reloading the same
     * first page is served without a network call.
     */
    LinkedHashMap<String, JSONObject> responseCache = new LinkedHashMap<>();

    public PagedAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean showLoadMore,
                        boolean canRefresh) {

        super(recyclerView, refreshLayout, showLoadMore, canRefresh);
    }

    public PagedAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        this(recyclerView, refreshLayout, true);
    }

    public PagedAdapter(RecyclerView recyclerView) {
        this(recyclerView, (SwipeRefreshLayout) null, true);
    }


    /**
     * The flag passed here fills the base's showLoadMore slot, and canRefresh is always false on
     * this path.
     */
    public PagedAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean canRefresh) {
        this(recyclerView, refreshLayout, canRefresh, false);
    }


    @Override
    protected void loadData(boolean append, boolean loadingMore) {
        // Check to ensure that a valid request exists
        if (request == null) {
            hasMore = false;
            return;
        }
        // When loadingMore is true, the current items are dropped and the list is redrawn before
        // the base load starts.
        if (loadingMore) {
            getItems().clear();
            notifyDataSetChanged();
        }
        super.loadData(append, loadingMore);
    }

    @Override
    public void onPageTaskStarted(final PageLoadTask task) {
        // Types 4, 5 and 6 are streamed and parsed on the task's thread; every other type takes
        // the asynchronous, cached path.
        if (getLayoutType() == 4 || getLayoutType() == 6 || getLayoutType() == 5) {
            processRequest(task);
        } else {
            fetchFromNetwork(task);
        }
    }

    @Override
    public void reload(boolean refresh) {
        if (isCachingEnabled()) {
            // Any in-flight stream and call are stopped first, so a stale page cannot write into
            // the list after the new request replaces it.
            cancelPendingCallbacks();
        }
        request = createRequest();
        super.reload(refresh);
    }

    public void fetchFromNetwork(final PageLoadTask task) {
        // Only first-page loads consult the cache, so later pages always go to the network.
        final JSONObject json = isLoadingFirstPage() ? responseCache.get(request.getRequest().getUrlWithParams()) : null;
        if (json != null) {
            // A cache hit is still applied through a posted Runnable, so handleSuccess runs later
            // on the main thread, just as a network response would.
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSuccess(json, task.append);
                }
            });
        } else {
            request.enqueue(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    JSONObject json = response.getJson();
                    // The response is cached even if the task has since gone stale; only applying
                    // it to the list is skipped.
                    if (isLoadingFirstPage()) {
                        responseCache.put(response.getRequest().getUrlWithParams(), json);
                    }
                    if (!task.isStale()) {
                        handleSuccess(json, task.append);
                    }
                }

                @Override
                public void onError(ApiResponse response) {
                    if (!task.isStale()) {
                        Logger.log("onFailure: " + response.getText());
                        if (response.getFailure() != null) {
                            Logger.log("onFailure: " + response.getFailure().message);
                        }
                        // Failures are reported through onLoadSuccess with the ApiFailure, which
                        // may be null.
                        onLoadSuccess(response.getFailure());
                    }
                }

                @Override
                public void onStart(ApiRequest apiRequest) {
                    stopRefreshing();
                }
            });
        }
    }

    /**
     * Runs the request synchronously, so it must be called off the main thread; every change to
     * the list or its views is posted to the handler.
     */
    public void processRequest(final PageLoadTask task) {
        ApiResponse response = null;
        try {
            // An aborted request produces no callbacks at all; the finally block still releases
            // the response.
            if (request.isAborted()) {
                return;
            }
            final boolean append = task.append;
            response = request.loadResponse();
            // The field lets cancelPendingCallbacks close this stream from another thread.
            this.response = response;
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                // Any status other than 200 or 201 is a failure; when the response carries no
                // failure, one is built from code 555.
                final ApiFailure failure = response.getFailure() != null ? response.getFailure() : ApiFailure.fromCode(555);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadSuccess(failure);
                    }
                });
            } else {
                loading = true;
                jsonReader = new JsonReader(response.getReader());
                // A cancel that arrives while the reader is being created is honoured here, before
                // any item is parsed.
                if (request.isAborted()) {
                    cancelPendingCallbacks();
                    return;
                }
                try {
                    // With span 1 a page load that appends, and with span 2 every page load,
                    // starts again from an empty list; a redraw is posted only if items were
                    // actually removed.
                    if ((append && getDefaultSpan() == 1) || getDefaultSpan() == 2) {
                        int size = items.size();
                        items.clear();
                        onResume();
                        if (size > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!task.isStale()) {
                                        recyclerView.getRecycledViewPool().clear();
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                    response.parseStream(jsonReader, getLayoutType(), new JsonUtils.ParseCallback() {
                        // Starts at the item count after any clearing above and advances only for
                        // accepted items, so three accepted items on an empty list get positions
                        // 0, 1 and 2.
                        private int position = items.size();

                        @Override
                        public void onListStart(String title) {
                            // The list title from the stream is passed to the onError hook, which
                            // does nothing in this class.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PagedAdapter.this.onError(title);
                                }
                            });
                        }

                        @Override
                        public void onArrayParsed(final JSONArray array) {
                            // Staleness is checked both before posting and inside the Runnable,
                            // because the task can go stale while the post waits.
                            if (task.isStale()) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (task.isStale()) {
                                        return;
                                    }

                                    if (loadListener != null) {
                                        // The load finished without a failure.
                                        loadListener.onLoadFinished(null);
                                    }
                                    stopRefreshing();
                                }
                            });
                            // onDataReceived runs on the parsing thread, not through the handler.
                            onDataReceived(array);
                        }

                        @Override
                        public void onExtras(final JSONObject attributes) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onItemLoaded(attributes);
                                }
                            });
                        }


                        @Override
                        public void onItem(final JSONObject item) {
                            if (task.isStale()) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (task.isStale()) {
                                        return;
                                    }
                                    // Dividers are shown once, on the first item that arrives
                                    // while decoration is allowed.
                                    if (!decorationShown && itemDecoration != null && isDecorationAllowed()) {
                                        decorationShown = true;
                                        itemDecoration.showDividers();
                                    }
                                    if (shouldAddItem(item, position)) {
                                        // Items are stored only when canLoadMore is true;
                                        // onItemBound runs for each accepted item either way.
                                        if (canLoadMore()) {
                                            PagedAdapter.this.getItems().add(item);
                                            if (position < PagedAdapter.this.getItems().size()) {
                                                notifyItemChanged(position);
                                            }
                                        }
                                        onItemBound(item, position);
                                        position++;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onComplete(final JSONObject jsonBlob) {
                            if (task.isStale()) {
                                return;
                            }
                            JSONArray resultArray = null;
                            final String nextUrl;
                            // Type 6 reads a bare "result" array and has no next page; type 5
                            // reads "sections" and the other types read "list" from the result
                            // object.
                            if (getLayoutType() == 6) {
                                resultArray = jsonBlob.optJSONArray("result");
                                nextUrl = null;
                            } else {
                                JSONObject result = jsonBlob.optJSONObject("result");
                                String key = "list";
                                if (getLayoutType() == 5) {
                                    key = "sections";
                                }
                                resultArray = result != null ? result.optJSONArray(key) : null;
                                nextUrl = result != null ? result.optString("nextUrl") : null;
                            }
                            final JSONArray jsonArray = resultArray;

                            handler.post(() -> {
                                if (task.isStale()) {
                                    return;
                                }
                                // A non-empty nextUrl becomes the next request, built with
                                // ApiHelper.getUnsecured.
                                if (!TextUtils.isEmpty(nextUrl)) {
                                    request = ApiHelper.getUnsecured(nextUrl);
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }

                                // An unsuccessful response or an empty array ends paging; for an
                                // append load it also shows the empty view, and listeners are
                                // given an empty array.
                                if (!jsonBlob.optBoolean("success", false) || jsonArray == null || jsonArray.length() <= 0) {
                                    hasMore = false;
                                    if (append) {
                                        showEmptyView = true;
                                    }
                                    onDataParsedWithExtra(new JSONArray(), showEmptyView, null);
                                    updateDecoration();
                                    PagedAdapter.this.notifyDataSetChanged();
                                } else {
                                    showEmptyView = false;
                                }
                                loading = false;
                                // A load-more request that came in during this load is run now
                                // that loading is false.
                                if (loadMorePending) {
                                    loadMorePending = false;
                                    onScrolledToEnd();
                                }
                                loadInProgress = false;
                                if (!task.isStale()) {
                                    onDetach();
                                    // Staleness is checked again after onDetach, so onItemUpdated
                                    // is skipped if onDetach made the task stale.
                                    if (task.isStale()) {
                                        return;
                                    }
                                    onItemUpdated(jsonBlob);
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    loadInProgress = false;
                    CrashReporter.logException(e);
                    // A stream that fails to parse ends the load as a failure, as the outer catch
                    // does; a reader that cancelPendingCallbacks closed (and cleared) ends none.
                    if (jsonReader != null) {
                        handler.post(() -> {
                            loading = false;
                            onLoadSuccess(ApiFailure.fromException(e));
                        });
                    }
                } finally {
                    closeReader();
                }
            }
        } catch (final Exception e) {
            loadInProgress = false;
            CrashReporter.logException(e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadSuccess(ApiFailure.fromException(e));
                }
            });
        } finally {
            // Runs on every path, including the early aborted return, so the stream is closed and
            // the request told that it has finished.
            releaseResponse(response);
        }
    }

    /**
     * Hook for subclasses to drop items from the stream; a rejected item does not advance the
     * position.
     */
    public boolean shouldAddItem(JSONObject jsonObject, int position) {
        return true;
    }

    /**
     * Sends extra attributes parsed from the stream to the data listener, if one is set.
     */
    public void onItemLoaded(JSONObject jsonObject) {
        if (dataListener != null) {
            dataListener.onItemReady(jsonObject);
        }

    }

    public void onError(String message) {

    }

    public ApiCall getNextRequest() {
        return null;
    }

    public void handleSuccess(JSONObject jsonResponse, boolean append) {
        // A null response is logged and clears loadInProgress; hasMore and the items are left as
        // they were.
        if (jsonResponse == null) {
            loadInProgress = false;
            CrashReporter.logException(new InvalidObjectException("jsonResponse is null onHandleSuccess"));
            return;
        }
        JSONArray dataArray = null;
        int newItemCount = 0;
        // Types other than 1, 2 and 3 leave dataArray null, so no items change and only the flags
        // at the end are reset.
        if (getLayoutType() == 1) {
            JSONObject result = jsonResponse.optJSONObject("result");

            if (result != null) {
                String nextUrl = result.optString("nextUrl");
                ApiCall nextRequest = getNextRequest();
                // The server's nextUrl takes precedence; getNextRequest is used only when nextUrl
                // is empty.
                if (!TextUtils.isEmpty(nextUrl)) {
                    request = ApiHelper.getUnsecured(nextUrl);
                    hasMore = true;
                } else if (nextRequest != null) {
                    request = nextRequest;
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                dataArray = result.optJSONArray("list");
            }
        } else if (getLayoutType() == 2) {
            dataArray = jsonResponse.optJSONArray("result");
            hasMore = false;
        } else if (getLayoutType() == 3) {
            JSONObject result = jsonResponse.optJSONObject("result");
            // With type 3 the array is read under the key returned by getTitle(); a missing result
            // gives an empty array.
            dataArray = result != null ? result.optJSONArray(getTitle()) : new JSONArray();
            hasMore = false;
        }

        if (dataArray != null) {
            dataArray = filterArray(dataArray);
            newItemCount = dataArray.length();
        }
        // With a header enabled, an empty page changes nothing and the method returns here.
        if (isHeaderEnabled() && newItemCount == 0) {
            return;
        }
        if (append && getDefaultSpan() == 1) {
            items.clear();
            onResume();
        }
        if (dataArray != null) {
            // Handle the special case when there is no data and the initial returned array is empty
            if (items.size() == 0 && newItemCount == 0) {
                showEmptyView = true;
                onDataParsedWithExtra(dataArray, showEmptyView, jsonResponse);
                updateDecoration();
                notifyDataSetChanged();
                if (loadListener != null) {
                    loadListener.onLoadFinished(null);
                }
                onDetach();
            } else {
                showEmptyView = false;
                if (getDefaultSpan() == 1) {
                    // Apply offset from existing items plus more indicator for append
                    int offset = 0;
                    if (items.size() == 0) {
                        // Items are empty so we need to refresh regardless. Ignore append flag here
                        offset = 0;
                    } else {
                        // The existing items, one extra row and one more row if another page
                        // follows; for example 10 items with hasMore true give offset 12.
                        offset = items.size() + 1 + (hasMore ? 1 : 0);
                    }
                    onDataParsedWithExtra(dataArray, showEmptyView, jsonResponse);
                    items.addAll(parseItems(dataArray));
                    updateDecoration();
                    // An empty list, or a refreshable adapter, gets a full redraw; otherwise only
                    // the new range is inserted.
                    if (offset == 0 || isRefreshable()) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemRangeInserted(offset, newItemCount);
                    }
                } else if (getDefaultSpan() == 2) {
                    hasMore = false;
                    // With span 2 the page replaces the whole list, and paging stops.
                    items = JsonUtils.toObjectList(dataArray);
                    updateDecoration();
                    notifyDataSetChanged();
                }
                if (loadListener != null) {
                    loadListener.onLoadFinished(null);
                }
                onDetach();
            }
        }
        loadInProgress = false;
        onPause();
    }

    public void cancelPendingCallbacks() {
        // The reader is closed before the request is cancelled and the response is released.
        closeReader();
        if (request != null) {
            request.cancel();
        }
        super.cancelPendingCallbacks();
        releaseResponse(response);
    }

    public void releaseResponse(ApiResponse response) {
        try {
            if (response != null) {
                // Failures while closing are logged, not thrown, so cancelling can carry on.
                response.closeStream();
            }

            if (request != null) {
                request.onFinished();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    public void closeReader() {
        try {
            if (jsonReader != null) {
                // Close stream on background thread
                final JsonReader reader = jsonReader;
                // The close runs on a new thread, so the calling thread does not wait on it; the
                // field is cleared right away.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reader.close();
                        } catch (Throwable e) {
                            CrashReporter.logException(e);
                        }
                    }
                }).start();
                jsonReader = null;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public abstract ApiCall createRequest();

    public void safeCancel() {
        try {
            // Same as cancelPendingCallbacks, except that any exception is logged instead of
            // thrown.
            cancelPendingCallbacks();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Hook for subclasses to filter a page before it is counted and added; the default returns the
     * array unchanged.
     */
    public JSONArray filterArray(JSONArray dataArray) {
        return dataArray;
    }
}

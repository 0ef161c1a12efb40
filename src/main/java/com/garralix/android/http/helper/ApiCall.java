/*
 * Runs one API request and delivers its result. If the request has a cache key, loadResponse first
 * looks for a cached body file. Otherwise it calls the subclass's doRequest and writes a 200 body
 * to that file. submit runs loadResponse on an executor chosen by the request tag, and can race it
 * against a main-thread timeout timer through a shared AtomicBoolean. enqueue wraps the caller's
 * callback so that JSON failures are detected on the worker and results are posted through
 * dispatcher. execute runs on the calling thread and is the path that stores the response and
 * notifies listeners added with addListener.
 */
package com.garralix.android.http.helper;

import android.os.Handler;
import android.os.Looper;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class ApiCall {

    /**
     * Every request that reaches the network while Logger.DEBUG is set is appended here under the
     * ApiCall class lock. Cache hits are not recorded, and all calls share this one list.
     */
    public static List<ApiRequest> recordedRequests;

    /**
     * Volatile because cancel and the timeout timer set it on other threads while the worker reads
     * it. Once it is true, enqueue does nothing and submit drops a response that arrives later.
     */
    protected volatile boolean aborted = false;
    /**
     * enqueue's wrapper posts every caller callback through this shared dispatcher.
     */
    protected static MainThread dispatcher = new MainThread();
    /**
     * submit posts its timeout runnables here, so the timer fires on the main looper even while
     * the worker thread is blocked.
     */
    protected static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected ApiRequest request;
    /**
     * Created on first use by getFileNameGenerator and then shared by every call for naming cache
     * files.
     */
    static com.danikula.videocache.file.Md5FileNameGenerator cache;
    /**
     * Set by loadResponse only when the request has a cache key; otherwise it stays null.
     */
    File cacheFile = null;
    /**
     * Written only by execute, under the listeners lock. addListener reads it under the same lock
     * to choose between notifying at once and storing the listener.
     */
    ApiResponse response;
    /**
     * Only execute sets this to true. cancel, the timeout timer and the end of execute set it back
     * to false.
     */
    volatile boolean running;
    /**
     * Future of the last submit, which cancel uses to interrupt the worker or keep it from
     * starting.
     */
    Future<?> future;

    public ApiCall(final ApiRequest request) {
        this.request = request;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    /**
     * Only the cache key decides whether the cache is consulted; the skip-cache flags do not. A
     * hit returns status 200 timed by the file read, with no network request and no recording.
     */
    public ApiResponse loadResponse() {

        ApiResponse response;
        long time;
        if (request.cacheKey != null) {
            try {
                cacheFile = cacheFileFor(request.cacheKey, request.path);
                if (cacheFile != null && cacheFile.exists()) {
                    time = System.currentTimeMillis();
                    final byte[] bytes = StorageUtils.readFileBytes(cacheFile);
                    return new ApiResponse(request, 200, System.currentTimeMillis() - time, new ByteArrayInputStream(bytes));
                }
            } catch (Exception e) {
                // A cache read error is only logged, and the call then falls through to the
                // network as if there were no cache file.
                CrashReporter.logException(e);
            }
        }

        // the request didn't hit the cache, so fetch it from the api
        if (Logger.DEBUG) {
            synchronized (ApiCall.class) {
                if (recordedRequests == null) {
                    recordedRequests = new ArrayList<>();
                }
                recordedRequests.add(request);
            }
        }

        response = doRequest();
        request.setSkipCache(true);

        // Cache the response for the next try, if necessary
        if (cacheFile != null && response.getStatusCode() == 200) {
            try {
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                    final byte[] bytes = response.getBytes();
                    final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                    final FileOutputStream out = new FileOutputStream(cacheFile);
                    try {
                        StreamUtils.copyStream(in, out, 1024);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } catch (Exception e) {
                // Deleting the partly written file keeps the next loadResponse from treating a
                // truncated body as a cache hit.
                cacheFile.delete();
                CrashReporter.logException(e);
            }
        }
        return response;
    }

    /**
     * Each cache key gets its own directory, created on demand. The file name is generated from
     * the path alone, so the same key and path always map to the same file even when the query
     * parameters differ.
     */
    public File cacheFileFor(String cacheKey, String urlPath) {
        final File cacheDir = new File(StorageUtils.getApiCachePath(CraftApplication.getInstance(), cacheKey));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return new File(cacheDir, getFileNameGenerator().generate(urlPath));
    }

    public static com.danikula.videocache.file.Md5FileNameGenerator getFileNameGenerator() {
        if (cache == null) {
            cache = new com.danikula.videocache.file.Md5FileNameGenerator();
        }
        return cache;
    }

    /**
     * If the call is already aborted, the callback is never invoked. The wrapper runs its checks
     * on the worker thread and posts each outcome through dispatcher. Because submit reports
     * onStart after the result, the caller receives onStart last.
     */
    public void enqueue(final ApiCallback callback) {
        if (aborted) {
            return;
        }
        submit(new ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                // getJson parses and validates the body, which may already set a failure. The
                // checks below then override it: no JSON at all becomes failure 509, and a body
                // with a "failure" object takes its failure from that object.
                final JSONObject json = response.getJson();
                if (json == null) {
                    response.setFailure(ApiFailure.fromCode(509));
                } else {
                    JSONObject failjson = json.optJSONObject("failure");
                    if (failjson != null) {
                        response.setFailure(ApiFailure.fromJson(failjson));
                    }
                }
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (response.getFailure() != null) {
                            callback.onError(response);
                            // The caller's onError runs before handleResponse, so it sees the
                            // failure before the state reset for code 6667.
                            handleResponse(response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }

            @Override
            public void onError(final ApiResponse response) {
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(response);
                        handleResponse(response);
                    }
                });
            }

            @Override
            public void onStart(final ApiRequest request) {
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart(request);
                    }
                });
            }
        });
    }

    /**
     * Set only by execute, after its response is stored.
     */
    private boolean completed = false;

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Holds listeners waiting for execute's response, guarded by the set's own monitor. Only
     * execute drains it, so a listener added to a call run through submit or enqueue stays stored.
     */
    final HashSet<ApiCallback> listeners = new HashSet<>();

    /**
     * Callbacks added once a response is available are informed
     * synchronously; otherwise they are stored.
     */
    public void addListener(ApiCallback listener) {
        final ApiResponse done;
        synchronized (listeners) {
            done = response;
            if (done == null) {
                listeners.add(listener);
            }
        }
        // The listener is called outside the lock, on the caller's thread. Success or error
        // depends on whether the stored response carries a failure.
        if (done != null) {
            if (done.getFailure() == null) {
                listener.onSuccess(done);
            } else {
                listener.onError(done);
            }
        }
    }

    public void removeListener(ApiCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Performs the network request on a cache miss. It must return a non-null response, because
     * loadResponse, submit and execute read its status and failure.
     */
    protected abstract ApiResponse doRequest();

    public void onFinished() {
    }

    /**
     * Only failure code 6667 has an effect here: it resets the application state. Other failures
     * and successful responses are ignored.
     */
    public void handleResponse(ApiResponse response) {
        final ApiFailure failure = response.getFailure();
        if (failure != null) {
            if (6667 == failure.code) {
                CraftApplication.getInstance().resetState();
            }
        }
    }

    /**
     * Tag-named queues: "longRequest" runs one request at a time, "default" runs up to four at
     * once, and "defaultSingleThread" uses the application's shared executor. The map is filled
     * once in the static block and only read afterwards.
     */
    static final HashMap<String, ExecutorService> executorQueues = new HashMap<>();

    static {
        executorQueues.put("longRequest", Executors.newFixedThreadPool(1));
        executorQueues.put("default", Executors.newFixedThreadPool(4));
        executorQueues.put("defaultSingleThread", CraftApplication.singleExecutor);
    }

    /**
     * The request tag is read when the task is submitted, so setTag must come first. A timeout
     * parameter in the request's params, given as an integer number of milliseconds, arms a
     * main-thread timer that competes with the worker for the settled flag.
     */
    public void submit(final ApiCallback callback) {
        future = getExecutor(getRequest().getTag()).submit(new Runnable() {
            @Override
            public void run() {
                final AtomicBoolean settled = new AtomicBoolean(false);
                final Runnable runnable;
                if (request.getParamMap().containsKey(AccessRoles.TIMEOUT_PARAM)) {
                    int timeoutMillis = Integer.parseInt(request.getParamMap().get(AccessRoles.TIMEOUT_PARAM));
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Losing the flag means the worker has already settled the call, so
                            // the timer does nothing.
                            if (!settled.compareAndSet(false, true)) {
                                return;
                            }
                            // Marking the call aborted and the request cancelled makes a later
                            // worker result be dropped. It also stops getBytes from keeping a body
                            // that is still being read.
                            running = false;
                            aborted = true;
                            request.cancel();
                            ApiFailure failure = ApiFailure.fromMessage(StringResources.getString(R.string.timeout_error_message, new Object[0]));
                            ApiResponse response = new ApiResponse(request, failure);
                            // The timed-out caller gets an error with the localized timeout
                            // message, followed by onStart, as on the worker path.
                            callback.onError(response);
                            callback.onStart(request);
                        }
                    };
                    mainHandler.postDelayed(runnable, timeoutMillis);
                } else {
                    runnable = null;
                }

                try {
                    final ApiResponse response = loadResponse();
                    // Ends the task with no callback if the call was aborted by cancel or the
                    // timer, or if the timer already took the flag.
                    if (aborted || !settled.compareAndSet(false, true)) {
                        return;
                    }

                    // Only one of the timer and this worker settles the call, so a response that
                    // loses the race is never delivered.
                    if (runnable != null) {
                        mainHandler.removeCallbacks(runnable);
                    }

                    if (response.getFailure() != null) {
                        callback.onError(response);
                        handleResponse(response);
                    } else {
                        callback.onSuccess(response);
                    }
                    // onStart is reported after the result, not before the request.
                    callback.onStart(request);

                } catch (Exception e) {
                    ApiFailure failure = ApiFailure.fromCode(510);
                    ApiResponse response = new ApiResponse(request, failure);
                    callback.onError(response);
                    if (runnable != null) {
                        mainHandler.removeCallbacks(runnable);
                    }
                }
            }
        });
    }

    /**
     * Sets the same flags as the timeout but calls no callback. future.cancel(true) interrupts a
     * running worker or keeps a queued one from starting.
     */
    public void cancel() {
        running = false;
        aborted = true;
        request.cancel();
        if (future != null && !future.isDone() && !future.isCancelled()) {
            future.cancel(true);
        }
    }

    /**
     * A null tag means "default". An unknown tag is logged with a stack trace and also falls back
     * to "default", so this never returns null.
     */
    public static ExecutorService getExecutor(String tag) {
        if (tag == null) {
            tag = "default";
        }
        ExecutorService executor = executorQueues.get(tag);
        if (executor == null) {
            Logger.logError("couldn't find queue " + tag, new Exception());
            executor = executorQueues.get("default");
        }
        return executor;
    }

    /**
     * Sets the tag that getExecutor reads at submit time, and returns this call for chaining.
     */
    public ApiCall setTag(String tag) {
        if (request != null) {
            request.setTag(tag);
        }
        return this;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs the call on the calling thread and returns the response with its body still unread, so
     * the caller may stream it. A status other than 200 gets a failure from its code. Listeners
     * added while it runs are told the outcome, on this thread, once it is there.
     */
    public ApiResponse execute() {
        running = true;
        final ApiResponse result = loadResponse();
        // A non-200 status with no failure yet gets one from its code; for example, 404 becomes
        // ApiFailure.fromCode(404). Nothing else in execute parses the body, so this is the only
        // failure set from the status.
        if (result.getFailure() == null && result.getStatusCode() != 200) {
            result.setFailure(ApiFailure.fromCode(result.getStatusCode()));
        }
        final List<ApiCallback> waiting;
        // The response, the running and completed flags and the listener snapshot are all set in
        // one locked block. A concurrent addListener therefore either lands in the snapshot or
        // sees the stored response, so no listener is missed or called twice.
        synchronized (listeners) {
            response = result;
            running = false;
            completed = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        // Listeners are called outside the lock, on the thread that ran execute, in HashSet
        // iteration order.
        for (ApiCallback listener : waiting) {
            if (result.getFailure() == null) {
                listener.onSuccess(result);
            } else {
                listener.onError(result);
            }
        }
        return result;
    }
}

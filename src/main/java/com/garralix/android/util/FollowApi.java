/*
 * Keeps the current user's follows in memory, as sets of ids keyed by subject type, and sends
 * follow and unfollow requests for them. follow and unfollow change the local sets first and then
 * post the request through sendFollowRequest on a single background thread. The reply is handed
 * back on the main thread: a failure undoes the local change, while a success fires a broadcast
 * and an analytics event, and only then does the caller's callback run. The bind methods connect a
 * button to this flow and flip its state before the reply arrives. Every read and write of the map
 * inside this class holds followsLock, and loadFollows swaps in a whole new map.
 */
package com.garralix.android.util;

import android.view.View;
import android.widget.Button;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.fragments.onboarding.FollowSuggestionsFragment;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowApi {

    /**
     * Maps a subject type to its followed ids. loadFollows replaces the whole map, so code that
     * holds an old reference keeps seeing the old contents.
     */
    public static HashMap<String, Set<String>> followedIdsByType = new HashMap<>();

    /**
     * Guards every access to followedIdsByType made in this class, including the reference swap in
     * loadFollows.
     */
    private static final Object followsLock = new Object();

    public interface FollowCallback {
        /**
         * Gets exactly one of the two: result is null when error is set, and error is null on
         * success.
         */
        void onResult(JSONObject result, ApiFailure error);
    }

    public interface SearchResultListener {
        /**
         * Called by the bind methods after a tap. bindFollowButtonWithListener says which state
         * following carries.
         */
        void onFollowChanged(String type, String id, boolean following);
    }

    /**
     * Adds up the set sizes across all types. A type whose set is null adds nothing, so an empty
     * map gives 0.
     */
    public static int countFollowing() {
        int total = 0;
        synchronized (followsLock) {
            for (Map.Entry<String, Set<String>> entry : followedIdsByType.entrySet()) {
                Set<String> set = entry.getValue();
                if (set != null) {
                    total += set.size();
                }
            }
        }
        return total;
    }

    /**
     * Returns 0 when the type has no entry.
     */
    public static int countFollowingOfType(String type) {
        synchronized (followsLock) {
            Set<String> set = followedIdsByType.get(type);
            if (set != null) {
                return set.size();
            }
        }
        return 0;
    }

    public static void clearFollows() {
        synchronized (followsLock) {
            followedIdsByType.clear();
        }
    }

    /**
     * Replaces the local follows with a reply whose keys are types and whose values are arrays of
     * ids. The new map is built without the lock, and only the assignment is locked, so readers
     * see either the old map or the new one, never a half-built one. A null reply leaves the
     * current follows untouched. A type whose value is missing, not an array or empty gets no
     * entry.
     */
    public static void loadFollows(JSONObject followingsResult) {
        if (followingsResult != null) {
            HashMap<String, Set<String>> follows = new HashMap<>();

            // iterate over all keys
            Iterator<String> iter = followingsResult.keys();
            while (iter.hasNext()) {
                String type = iter.next();
                JSONArray list = followingsResult.optJSONArray(type);
                if (list != null && list.length() > 0) {
                    Set<String> ids = JsonUtils.toStringSet(list);
                    follows.put(type, ids);
                }
            }

            synchronized (followsLock) {
                followedIdsByType = follows;
            }
        }
    }

    /**
     * Creates the set for a type on first use. Adding an id that is already present changes
     * nothing.
     */
    private static void addFollowLocal(String type, String id) {
        synchronized (followsLock) {
            Set<String> ids = followedIdsByType.get(type);
            if (ids == null) {
                ids = new HashSet<>();
                followedIdsByType.put(type, ids);
            }
            ids.add(id);
        }
    }

    /**
     * Leaves an empty set behind for a type that had none, so countFollowingOfType still returns 0
     * for it.
     */
    private static void removeFollowLocal(String type, String id) {
        synchronized (followsLock) {
            Set<String> ids = followedIdsByType.get(type);
            if (ids == null) {
                ids = new HashSet<>();
                followedIdsByType.put(type, ids);
            }
            ids.remove(id);
        }
    }

    /**
     * Returns false when the type has no set. Ids compare as strings, so "42" and "042" are
     * different ids.
     */
    public static boolean isFollowing(String type, String id) {
        synchronized (followsLock) {
            Set<String> ids = followedIdsByType.get(type);
            return ids != null && ids.contains(id);
        }
    }

    /**
     * Converts the id to its decimal string, the form the local sets hold. A null id is never
     * followed.
     */
    public static boolean isFollowingId(String type, Long id) {
        if (id != null) {
            return FollowApi.isFollowing(type, id.toString());
        }
        return false;
    }

    public static boolean isUserFollowed(Long userId) {
        return isFollowingId("user", userId);
    }

    /**
     * userId must be non-null, because Long.toString unboxes it.
     */
    public static void followUser(Long userId, String source, FollowCallback callback) {
        follow("user", Long.toString(userId), source, callback);
    }

    public static void unfollowUser(Long userId, String source, FollowCallback callback) {
        unfollow("user", Long.toString(userId), source, callback);
    }

    /**
     * Adds the id locally before the request goes out, so isFollowing answers true at once.
     * callback must not be null, because the wrapped callback calls it without a check.
     */
    public static void follow(final String type, final String id, final String source, final FollowCallback callback) {
        addFollowLocal(type, id);
        sendFollowRequest(type, "/api/secure/graph/follow/create.json", id, new FollowCallback() {
            @Override
            public void onResult(JSONObject result, ApiFailure error) {
                // Undoes the early add so the local sets match the server again.
                if (error != null) {
                    removeFollowLocal(type, id);
                } else {
                    // Listeners are told and analytics are logged only on success.
                    BroadcastManagerHelper.triggerToggleFollow(CraftApplication.getInstance(), type, id, true);

                    // Analytics
                    AnalyticsHelper.logEventAsync("Follow",
                            "Type", type, "Subject Id", id, "From", source
                    );
                }
                // Runs after the rollback or the broadcast, so the caller already sees the settled
                // local state.
                callback.onResult(result, error);
            }
        });
    }

    /**
     * Mirrors follow: the id is removed first and added back if the request fails.
     */
    public static void unfollow(final String type, final String id, final String source, final FollowCallback callback) {
        removeFollowLocal(type, id);
        sendFollowRequest(type, "/api/secure/graph/follow/delete.json", id, new FollowCallback() {
            @Override
            public void onResult(JSONObject result, ApiFailure error) {
                if (error != null) {
                    addFollowLocal(type, id); // unfollow failed --> ROLLBACK
                } else {
                    BroadcastManagerHelper.triggerToggleFollow(CraftApplication.getInstance(), type, id, false);

                    // Analytics
                    AnalyticsHelper.logEventAsync("Unfollow",
                            "Type", type, "Subject Id", id, "From", source
                    );
                }
                callback.onResult(result, error);
            }
        });
    }

    /**
     * Counts the search_query requests that have been sent but not yet answered. sendFollowRequest
     * adds one on send and takes one away on reply.
     */
    public static final AtomicInteger pendingSearchQueries = new AtomicInteger(0);

    /**
     * Created by the first request. It has a single thread, so it runs requests one at a time in
     * the order they were submitted.
     */
    static ExecutorService executor = null;

    /**
     * Posts the type and id to url on the executor and hands the outcome to callback on the main
     * thread through MainThread.handler. A null callback only skips that delivery. For
     * search_query subjects, both a failure and a success count pendingSearchQueries down.
     */
    private static void sendFollowRequest(String type, String url, String id, FollowCallback callback) {
        final boolean isQuery = "search_query".equals(type);

        // Counts the request before submit, so the count also covers the time it waits in the
        // queue.
        if (isQuery) pendingSearchQueries.incrementAndGet();

        if (executor == null) executor = Executors.newSingleThreadExecutor();

        executor.submit(() -> {

            ApiResponse response = ApiHelper.post(url,
                    "subjectType", type,
                    "subjectId", id).execute();


            if (response.getFailure() != null) {
                if (isQuery) {
                    // A result below zero is reset to 0.
                    int left = pendingSearchQueries.decrementAndGet();
                    if (left < 0) pendingSearchQueries.set(0);
                }

                if (callback != null) {

                    // The posted runnable reads the failure from the same response object.
                    MainThread.handler.post(() -> callback.onResult(null, response.getFailure()));
                }
            } else {
                if (isQuery) {
                    int left = pendingSearchQueries.decrementAndGet();
                    if (left < 0) pendingSearchQueries.set(0);
                }
                // The result is read on the worker thread and captured, so the main thread
                // receives the parsed object.
                final JSONObject followModel = response.getResult();
                if (callback != null) {
                    MainThread.handler.post(() -> callback.onResult(followModel, null));
                }
            }

        });

    }

    /**
     * userId must be non-null, because toString is called on it. The source passed on is null.
     */
    public static void bindFollowButton(BaseActivity activity, Button button, Long userId, boolean followed, boolean enabled) {
        bindFollowButtonFor(activity, button, "user", userId.toString(), followed, enabled, null);
    }

    public static void bindFollowButtonFor(BaseActivity activity, Button button, String type, String id, boolean followed, boolean enabled, String source) {
        bindFollowButtonWithListener(activity, button, type, id, followed, enabled, source, null);
    }

    /**
     * Styles button for the given state and sets a click handler that toggles it. After a tap, and
     * once runAfterLogin runs the action, the button is rebound to the opposite state and
     * disabled, and the request is sent. If the request fails, the button is rebound to its old
     * state. It is enabled again when the reply arrives, whatever the outcome. Each rebind
     * replaces the click listener, so the next tap sends the reverse request. If listener is
     * given, it gets onFollowChanged right after the request is sent, with following set to the
     * state from before the tap.
     */
    public static void bindFollowButtonWithListener(BaseActivity activity, Button button, String type, String id, boolean followed, boolean enabled, final String source, SearchResultListener listener) {

        UiHelper.setFollowStateStyled(button, followed, enabled);
        // Followed: a tap unfollows.
        if (followed) {
            final BaseActivity act = activity;
            final Button btn = button;
            final boolean en = enabled;
            final String fsource = source;
            final SearchResultListener handler = listener;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole toggle runs inside runAfterLogin, so nothing changes unless that
                    // runnable is run.
                    activity.runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            // Rebinding with the negated value restyles the button and also
                            // installs the handler for the reverse action.
                            final boolean follow = !followed;
                            bindFollowButtonWithListener(act, btn, type, id, follow, en, fsource, handler);
                            // Stays disabled until the reply, so a second tap cannot start an
                            // overlapping request.
                            btn.setEnabled(false);
                            FollowApi.unfollow(type, id, fsource, new FollowCallback() {
                                @Override
                                public void onResult(JSONObject result, ApiFailure error) {
                                    if (error != null) {
                                        // Restores the state from before the tap. unfollow has
                                        // already rolled back the local sets by this point.
                                        bindFollowButtonWithListener(act, btn, type, id, followed, en, fsource, handler);
                                    }
                                    btn.setEnabled(true);
                                }
                            });

                            if (handler != null) {
                                // Fires before the reply arrives and passes the value from before
                                // the tap.
                                handler.onFollowChanged(type, id, followed);
                            }
                        }
                    });
                }
            });
        } else {
            // Not followed: same flow as above, but a tap calls follow.
            final BaseActivity act = activity;
            final Button btn = button;
            final boolean en = enabled;
            final String fsource = source;
            final SearchResultListener handler = listener;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            final boolean follow = !followed;
                            bindFollowButtonWithListener(act, btn, type, id, follow, en, fsource, handler);
                            btn.setEnabled(false);
                            FollowApi.follow(type, id, fsource, new FollowCallback() {
                                @Override
                                public void onResult(JSONObject result, ApiFailure error) {
                                    if (error != null) {
                                        bindFollowButtonWithListener(act, btn, type, id, followed, en, fsource, handler);
                                    }
                                    btn.setEnabled(true);
                                }
                            });

                            if (handler != null) {
                                handler.onFollowChanged(type, id, followed);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the session's stored pending search-query follows in one create-multi request on
     * CraftApplication.singleExecutor. On success, each query is added to the local sets and
     * logged, the sent queries are removed from the session, and a followings update is broadcast.
     * On failure nothing changes, so the queries stay pending for a later call.
     */
    public static void syncPendingSearchQueries() {
        CraftApplication.singleExecutor.submit(()  -> {

            ArrayList<String> list = SessionManager.getInstance().getPendingFollowQueries();
            if (list != null && list.size() > 0) {
                // Takes a snapshot while holding the list's monitor. The request, the local adds
                // and the removal all use this same copy.
                synchronized (list) {
                    list = new ArrayList<>(list);
                }

                final ApiResponse response = ApiHelper.post("/api/secure/graph/follow/create-multi.json", "subjectType", "search_query", "subjectId", list).execute();
                if (response.getFailure() == null) {
                    for (String query : list) {
                        addFollowLocal("search_query", query);
                        AnalyticsHelper.logEventAsync("Follow",
                                "Type", "search_query",
                                "Subject Id", query,
                                "From", FollowSuggestionsFragment.source
                        );
                    }
                    // Passes the snapshot, which holds exactly the queries that were sent.
                    SessionManager.getInstance().removePendingFollowQueries(list);
                    BroadcastManagerHelper.triggerFollowingsUpdate(CraftApplication.getInstance());
                }
            }

        });
    }
}

/*
 * Collects analytics events into one in-memory search session and uploads it in batches. track
 * appends each event on a single-thread executor while holding the session object's lock, then
 * re-arms a timer so a flush runs 30 seconds after the most recent event. flush posts the whole
 * session as JSON along with a user or device identifier. Once the server accepts it, flush drops
 * exactly the events that were part of that post, so events tracked while the request was in
 * flight stay queued. Queries from "searchStart" events are also kept in a separate list.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    /**
     * Runs track and flush bodies one at a time, in the order they were submitted.
     */
    public final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by getSession. After that only its "events" array changes: track appends to
     * it, and a successful flush replaces it.
     */
    static JSONObject session;
    /**
     * Grows by one {"query": ...} object for each "searchStart" event. Nothing in this class
     * empties it, and the getter returns the live array.
     */
    static JSONArray searchQueries = new JSONArray();

    public static JSONArray getSearchQueries() {
        return searchQueries;
    }

    /**
     * On first use, builds the session with id, created and lastUpdated all taken from the clock,
     * plus an empty "events" array. Later calls return the same object, which also serves as the
     * lock for every session edit.
     */
    public static JSONObject getSession() {
        if(session == null) {
            session = new JSONObject();
            try {
                session.put("id", System.currentTimeMillis());
                session.put("created", System.currentTimeMillis());
                session.put("lastUpdated", System.currentTimeMillis());
                session.put("events", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return session;
    }

    /**
     * The pending flush task, or null once it has run. It is read and written under the class
     * lock.
     */
    static TimerTask flushTask;
    final static Timer timer = new Timer();

    /**
     * Debounces flushing by cancelling any pending task and scheduling a new one 30000 ms out.
     * Events at 0 s, 10 s and 25 s therefore produce a single flush at about 55 s.
     */
    public static synchronized void scheduleFlush() {
        if(flushTask != null) {
            flushTask.cancel();
        }
        flushTask = new TimerTask() {
            @Override
            public void run() {
                flush();
                // Clears the field only if no newer task replaced this one while it ran; otherwise
                // a later scheduleFlush could no longer cancel that newer task.
                synchronized (EventTracker.class) {
                    if (flushTask == this) {
                        flushTask = null;
                    }
                }
            }
        };
        timer.schedule(flushTask, 30000);
    }

    /**
     * Tracks a recommended preview only the first time its rootId appears in
     * SessionManager.selectedItemIds. An item without a rootId counts as 0 and is deduplicated the
     * same way.
     */
    public static void trackRecommended(final JSONObject item) {
        final long rootId = item.optLong("rootId");
        if(!SessionManager.selectedItemIds.contains(rootId)) {
            SessionManager.selectedItemIds.add(rootId);
            track("previewRecommended", "rootId", rootId);
        }
    }

    /**
     * Returns at once. The event is built on the executor with its own timestamp, and its params
     * object is filled by StringUtils.putJsonPairs from methodParams, which callers here pass as
     * alternating key and value.
     */
    public static void track(final String name, final Object... methodParams) {
        executor.execute(() -> {
            synchronized (getSession()) {
                try {
                    final JSONObject event = new JSONObject();
                    event.put("name", name);
                    event.put("created", System.currentTimeMillis());
                    final JSONObject params = new JSONObject();
                    StringUtils.putJsonPairs(params, methodParams);
                    event.put("params", params);
                    getSession().optJSONArray("events").put(event);
                    // Search starts are mirrored into searchQueries with only their "query" param,
                    // or an empty string when none was given.
                    if("searchStart".equals(name)) {
                        //noinspection ConstantConditions
                        final JSONObject searchQuery = new JSONObject();
                        searchQuery.put("query", params.optString("query"));
                        searchQueries.put(searchQuery);
                    }
                } catch (Throwable e) {
                    CrashReporter.logException(e);
                    return;
                } finally {
                    // Runs even after a failure and its early return, so every call re-arms the
                    // flush timer.
                    scheduleFlush();
                }

            }
        });
    }

    public static void flush() {
        executor.execute(() -> {
            synchronized (getSession()) {
                final String userId = SessionManager.getInstance().getUserId();
                final JSONArray sentEvents = getSession().optJSONArray("events");
                // Remembers the exact event objects being sent. JSONObject keeps Object identity
                // equality, so later membership checks match these instances, not events with
                // equal content.
                final Set<Object> sent = new HashSet<>();
                for (int i = 0; i < sentEvents.length(); i++) {
                    sent.add(sentEvents.opt(i));
                }
                // The session is sent as a JSON string. The user field is "u_" plus the logged-in
                // id, or "aid_" plus the device id when no user id is set.
                ApiHelper.post("/api/search/session/track.json",
                        "userId",
                        TextUtils.isEmpty(userId) ? "aid_" + SessionManager.getInstance().getDeviceId(CraftApplication.getInstance()) : "u_" + userId,
                        "clientTime", System.currentTimeMillis(),
                        "searchSession", getSession().toString())
                        .enqueue(new ApiCallback() {
                            @Override
                            public void onStart(ApiRequest request) {

                            }

                            @Override
                            public void onSuccess(ApiResponse response) {
                                try {
                                    // Sent events are cleared only on success, so after a failed post
                                    // they are kept and sent again with the next flush.
                                    synchronized (getSession()) {
                                        final JSONArray events = getSession().optJSONArray("events");
                                        final JSONArray remaining = new JSONArray();
                                        for (int i = 0; i < events.length(); i++) {
                                            // Keeps events appended after the snapshot: if 5 were
                                            // sent and 2 new ones arrived meanwhile, the remaining
                                            // array holds 2.
                                            if (!sent.contains(events.opt(i))) {
                                                remaining.put(events.opt(i));
                                            }
                                        }
                                        getSession().put("events", remaining);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ApiResponse response) {

                            }
                        });
            }
        });
    }
}

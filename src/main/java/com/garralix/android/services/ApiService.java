/*
 * Background service that loads per-user data from the API into local caches. The static start
 * helpers send it an action intent. onStartCommand dispatches on that action to load collection
 * folders, followings or offline craft items, or to queue a media deletion job. Load state lives
 * in static flags shared across service instances. A load sets its flag before the request,
 * success keeps it set, and an error clears it so a later initialize retries.
 */
package com.garralix.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.util.cache.FolderCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService extends Service {

    private static final String ACTION_REFRESH_COLLECTIONS = "ApiService.ACTION_REFRESH_COLLECTIONS";
    private static final String ACTION_REFRESH_USER_GRAPH = "ApiService.ACTION_REFRESH_USER_GRAPH";

    private static final String ACTION_REFRESH_USER_CRAFT_ITEMS = "ApiService.ACTION_REFRESH_USER_CRAFT_ITEMS";

    private static final String ACTION_SAVE = "ApiService.ACTION_SAVE";
    private static final String ACTION_DELETE_MEDIA = "ApiService.ACTION_DELETE_MEDIA";

    /**
     * Extra keys for the intents this service receives.
     */
    private static final String OFFLINE_ID = "ApiService.OFFLINE_ID";
    private static final String CRAFT_ITEM_JSON = "ApiService.CRAFT_ITEM_JSON";
    private static final String MEDIA_ID = "ApiService.MEDIA_ID";

    /**
     * A flag is true once its load has started and has not failed since. INITIALIZE_DATA skips any
     * load whose flag is already set.
     */
    private static boolean foldersLoaded = false;
    private static boolean followingsLoaded = false;
    private static boolean offlineItemsLoaded = false;

    private boolean started = false;
    private static Map<Long, String> idToJsonMap = new HashMap<Long, String>(300);

    public static void startRefreshCollections(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(ACTION_REFRESH_COLLECTIONS);
        context.startService(intent);
    }

    public static void startInitialize(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(INITIALIZE_DATA);
        context.startService(intent);
    }

    /**
     * Nothing is sent for a null context, a null id or an id of -1. -1 is also the default that
     * onStartCommand treats as "no id".
     */
    public static void startDeleteMedia(Context context, Long mediaId) {
        if (context != null && mediaId != null && mediaId != -1) {
            Intent intent = new Intent(context, ApiService.class);
            intent.setAction(ACTION_DELETE_MEDIA);
            intent.putExtra(MEDIA_ID, mediaId);
            context.startService(intent);
        }
    }

    public static void startRefreshUserCraftItems(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(ACTION_REFRESH_USER_CRAFT_ITEMS);
        context.startService(intent);
    }


    private static final String INITIALIZE_DATA = "ApiService.INITIALIZE_DATA";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent. Such a call
        // does no work.
        if (intent != null) {
            if (ACTION_SAVE.equals(intent.getAction())) {
                String data = intent.getStringExtra(CRAFT_ITEM_JSON);
                if (data != null) {
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONObject value = new JSONObject();
                        long offlineId = intent.getLongExtra(OFFLINE_ID, -1L);
                        value.put(OFFLINE_ID, offlineId);
                        value.put("craft", json);
                        value.put("shouldTriggerWillUpdate", intent.getBooleanExtra("shouldTriggerWillUpdate", true));
                    } catch (Exception ignore) {
                    }
                }
            } else if (ACTION_DELETE_MEDIA.equals(intent.getAction())) {
                // The job gets a JSON object of the form {"id": mediaId} and is queued without
                // blocking this call.
                long mediaId = intent.getLongExtra(MEDIA_ID, -1L);
                if (mediaId != -1) {
                    CraftApplication.getInstance().getJobQueue().addJobInBackground(new DeleteMediaJob(new JSONObject(Collections.singletonMap("id", mediaId))));
                }

            } else if (ACTION_REFRESH_COLLECTIONS.equals(intent.getAction())) {
                // Collections always reload. Followings and craft items pass false, so they reload
                // only when their flag is already set. Example: after a failed followings load
                // clears the flag, ACTION_REFRESH_USER_GRAPH does nothing until the next
                // initialize.
                refreshCollections();
            } else if (ACTION_REFRESH_USER_GRAPH.equals(intent.getAction())) {
                refreshFollowings();
            } else if (ACTION_REFRESH_USER_CRAFT_ITEMS.equals(intent.getAction())) {
                refreshUserCraftItems();
            } else if (INITIALIZE_DATA.equals(intent.getAction())) {
                // Runs only when logged in. Each load whose flag is false is forced with
                // refreshing set to true.
                if (SessionManager.getInstance().isLoggedIn()) {
                    if (!foldersLoaded) {
                        loadFolders(true);
                    }
                    if (!followingsLoaded) {
                        loadFollowings(true);
                    }
                    if (!offlineItemsLoaded) {
                        loadOfflineItems(true);
                    }
                    // Reactions load on every initialize, whatever the flags say.
                    ReactionCache.loadReactions(this);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void refreshCollections() {
        loadFolders(true);
    }

    /**
     * The request runs when refreshing is true or the flag is already set. Example:
     * loadFolders(false) with the flag false sends nothing.
     */
    private void loadFolders(final boolean refreshing) {
        if (refreshing || foldersLoaded) {
            foldersLoaded = true;
            ApiCall apiCall = ApiHelper.getUnsecured("/api/secure/collection/folder/list-all-for-user.json", "refreshCache", "true", "status", Integer.toString(3));
            apiCall.getRequest().setTag("longRequest");
            apiCall.submit(new ApiCallback() {
                @Override
                public void onStart(ApiRequest request) {
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    // A null result replaces the folder list with an empty one. FolderCache.putAll
                    // still gets the null array.
                    JSONArray jsonArray = response.getResultArray();
                    if (jsonArray != null) {
                        CollectionFolderCache.replaceFolders(ApiService.this, JsonUtils.toObjectList(jsonArray));

                    } else {
                        CollectionFolderCache.replaceFolders(ApiService.this, new ArrayList<>());
                    }

                    FolderCache.getFolderInstance().putAll(jsonArray);
                    if (!foldersLoaded) {
                        foldersLoaded = true;
                    }
                }

                @Override
                public void onError(ApiResponse errorResponse) {
                    // On error, CollectionFolderCache is rebuilt from FolderCache's items, so it
                    // keeps the last folders that loaded. The flag is cleared so initialize will
                    // retry.
                    CollectionFolderCache.replaceFolders(ApiService.this, FolderCache.getFolderInstance().getItems());
                    if (foldersLoaded) {
                        foldersLoaded = false;
                    }
                }
            });
        }
    }

    private void refreshFollowings() {
        loadFollowings(false);
    }

    /**
     * Uses the same rule as loadFolders: a request is sent only when refreshing is true or the
     * flag is already set.
     */
    private void loadFollowings(boolean refreshing) {
        if (refreshing || followingsLoaded) {
            followingsLoaded = true;
            ApiHelper.getUnsecured("/api/secure/graph/follow/my-followings.json", "type", "search_query,user").submit(new ApiCallback() {
                @Override
                public void onStart(ApiRequest request) {
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    // Follows are loaded before the update broadcast, so listeners read the new
                    // data.
                    FollowApi.loadFollows(response.getResult());
                    if (!followingsLoaded) {
                        followingsLoaded = true;
                    }
                    BroadcastManagerHelper.triggerFollowingsUpdate(ApiService.this);
                }

                @Override
                public void onError(ApiResponse errorResponse) {
                    if (followingsLoaded) {
                        followingsLoaded = false;
                    }
                }
            });
        }
    }

    private void refreshUserCraftItems() {
        loadOfflineItems(false);
    }

    /**
     * Static and not cleared by resetState. The first successful offline-item load with a non-null
     * array runs indexAll once per process.
     */
    static boolean indexingDone = false;

    private void loadOfflineItems(boolean refreshing) {
        if (refreshing || offlineItemsLoaded) {
            offlineItemsLoaded = true;
            ApiCall apiCall = ApiHelper.getUnsecured("/api/secure/item/list-for-offline.json", "refreshCache", "true");
            apiCall.getRequest().setTag("longRequest");
            apiCall.submit(new ApiCallback() {
                @Override
                public void onStart(ApiRequest request) {
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    JSONArray jsonArray = response.getResultArray();
                    if (jsonArray != null) {
                        // Items are cached before indexAll is called, so indexAll sees the new
                        // items.
                        CraftItemCache.getInstance().putAll(jsonArray);
                        if (!indexingDone) {
                            indexingDone = true;
                            AppIndexingService.indexAll();
                        }
                    }
                    if (!offlineItemsLoaded) {
                        offlineItemsLoaded = true;
                    }
                    // The success event fires even when the result array is null.
                    BroadcastManagerHelper.triggerUserCraftItemsSuccess(ApiService.this);
                }

                @Override
                public void onError(ApiResponse errorResponse) {
                    if (offlineItemsLoaded) {
                        offlineItemsLoaded = false;
                    }
                    // Listeners get the failure message, and the cleared flag lets a later
                    // initialize retry.
                    BroadcastManagerHelper.triggerUserCraftItemsError(ApiService.this, errorResponse.getFailure().message);
                }
            });
        }
    }


    /**
     * Clears the flags and the id map. A request already in flight can still set its flag back to
     * true when its success callback runs.
     */
    public static void resetState() {
        foldersLoaded = false;
        followingsLoaded = false;
        offlineItemsLoaded = false;
        idToJsonMap = new HashMap<Long, String>(300);
    }

}

/*
 * Holds the app's signed-in session and many per-user settings in one private SharedPreferences
 * file, reached through a lazily created singleton that needs the CraftApplication instance to
 * exist. Most data follows one pattern: it is read lazily from a preference key into a static
 * in-memory copy, the copy is changed, and it is written back with apply, with commit, or with
 * commit on CraftApplication.singleExecutor from a snapshot. The login state is the stored "user"
 * and "auth_token" JSON plus static caches of both, and clearSession wipes these together with
 * other app caches and external sign-ins. Offline items live in two maps over the same
 * JSONObjects, one keyed by offline id and one by server id, and the two are always changed
 * together.
 */
package com.garralix.android.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.AppConstants;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.views.AvatarItem;
import com.google.firebase.auth.FirebaseAuth;

import io.branch.referral.Branch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * Single instance created by getInstance; its monitor is also the lock for the synchronized
     * methods and for the lazy loaders that lock on getInstance().
     */
    private static SessionManager instance;
    private SharedPreferences preferences;
    /**
     * Static copy of the token string from the stored "auth_token" JSON, filled by getToken and
     * set back to null by clearSession; while it is null, every getToken call rereads preferences.
     */
    public static String authToken;
    public static HashSet<Long> selectedItemIds = new HashSet<>();
    /**
     * In-memory only: ids added by addKnownCraftItemId or rememberSubjectItem, lost when the
     * process ends.
     */
    private static final Set<Long> knownCraftItemIds = new HashSet<>();

    /**
     * Shared user object: getUser hands out this same instance and saveUser updates it in place,
     * so references held elsewhere see later changes.
     */
    JSONObject currentUser;

    // upload media groups keyed by item offline id
    private static final Map<Long, Pair<String, List<AvatarItem>>> uploadMediaGroups = new HashMap<Long, Pair<String, List<AvatarItem>>>();
    /**
     * Offline ids registered through addPendingOfflineId; additions and removals lock on this set
     * itself.
     */
    private static final Set<Long> pendingOfflineIds = new HashSet<>();
    /**
     * Lazy index of offline items by their "offlineId"; null until loadOfflineItems runs, which
     * also fills offlineItemsById, so a null here means both are unloaded.
     */
    private static LinkedHashMap<Long, JSONObject> offlineItemsByOfflineId = null;
    /**
     * Second index over the same JSONObjects, keyed by server "id"; it holds only items that carry
     * an id.
     */
    private static LinkedHashMap<Long, JSONObject> offlineItemsById = null;

    /**
     * Filled only through setBooleanFlag, which getBooleanFlag also calls when it stores a missing
     * flag's default.
     */
    private static HashMap<String, Boolean> boolFlagCache = new HashMap<String, Boolean>();
    /**
     * Memory copy of the "device_id" preference, filled by getDeviceId or setDeviceId.
     */
    static String deviceId = null;
    /**
     * Parsed top searches for the current locale key, kept beside the object-list form below;
     * saveTopSearches sets both and clearTopSearches clears both.
     */
    static JSONArray topSearchesJson = null;
    static ArrayList<JSONObject> topSearches = null;
    /**
     * Parsed "forum_thread_preferences": one JSON object per thread id string, loaded by
     * getForumThreadPreferences.
     */
    static JSONObject forumThreadPreferences;
    /**
     * Computed once by isTestAccount and never reset, not even by clearSession.
     */
    static Boolean cachedIsTestAccount = null;

    /**
     * Keeps a per-id counter in the "jobs_count" JSON array of {"id","c"} objects and returns the
     * new count. Adding to a known id updates "c", and the entry is dropped once it reaches zero
     * or below; an unknown id is appended only for a positive count. Examples: stored c=2 plus
     * count -2 gives 0, removes the entry and returns 0; an unknown id with 3 appends an entry
     * with c=3 and returns 3; an unknown id with -1 stores nothing and returns -1.
     */
    public synchronized int addJobCount(String id, int count) {
        int retval = count;
        try {
            JSONArray jobs = new JSONArray(preferences.getString("jobs_count", "[]"));
            int len = jobs.length();
            boolean contains = false;
            int i = 0;
            // i is declared outside the loop so that, after the break, it still points at the
            // matched entry for the removal below.
            for (i = 0; i < len; i++) {
                JSONObject job = jobs.optJSONObject(i);
                if (id.equals(job.optString("id"))) {
                    contains = true;
                    retval = job.optInt("c", 0);
                    retval += count;
                    job.put("c", retval);
                    break;
                }
            }
            if (contains && retval <= 0) {
                jobs = JsonUtils.removeAt(i, jobs);
            } else if (!contains && count > 0) {
                JSONObject job = new JSONObject();
                job.put("id", id);
                job.put("c", count);
                jobs.put(job);
            }
            // Written with commit, so the update is finished before returning, and written even
            // when nothing changed; on any exception the change is not saved and the value reached
            // so far is returned.
            preferences.edit().putString("jobs_count", jobs.toString()).commit();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return retval;
    }

    /**
     * Fast path without locking; the synchronized block rechecks so only one instance is created.
     * Throws NullPointerException when the application object is not yet available, so it must not
     * be called before CraftApplication exists.
     */
    public static SessionManager getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SessionManager.class) {
            if (instance == null) {
                CraftApplication craftApplication = CraftApplication.getInstance();
                if (craftApplication != null) {
                    instance = new SessionManager(craftApplication);
                } else {
                    throw new NullPointerException("Can't get Session instance - context is null");
                }
            }
        }
        return instance;
    }

    /**
     * In debug builds every creation of the singleton overwrites the saved session with a built-in
     * test login through loadTestUser.
     */
    private SessionManager(Context context) {
        preferences = context.getSharedPreferences("session_preferences", Context.MODE_PRIVATE);

        // debug builds sign in with a test account
        if (Logger.isDebug) {
            loadTestUser();
        }
    }

    /**
     * In debug builds only, stores one of three built-in login responses through saveSession,
     * chosen by device: first the tablet default-orientation check, then other tablets, then every
     * other device. Each string has the shape result.user plus result.authToken, so this runs
     * through the same saving path as a real login; a parse failure is only logged.
     */
    public void loadTestUser() {
        if (Logger.isDebug) {
            if (DeviceUtils2.isTabletDefaultOrientation(CraftApplication.getInstance())) {
                try {
                    String jsonString = "{\"result\":{\"user\":{\"email\":\"testuser2@mail.example\",\"unreadPrivateMessageCount\":0,\"preferedLanguageTag\":\"en-US\",\"followersCount\":0,\"followingCount\":0,\"reactionCount\":0,\"id\":279197,\"name\":\"Test User\",\"username\":\"testuser2\",\"created\":1508372950000,\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@testuser2\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279197,\"roles\":2,\"created\":1508372960946,\"lastUsed\":1508372960946}},\"success\":true}";
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject result = jsonObject.optJSONObject("result");

                    saveSession(result.optJSONObject("user"), result.optJSONObject("authToken"));
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else if (DeviceUtils2.isTablet(CraftApplication.getInstance())) {

                try {
                    String jsonString = "{\"result\":{\"user\":{\"email\":\"testuser1@mail.example\",\"unreadPrivateMessageCount\":0,\"avatarMediaId\":6108263,\"preferedLanguageTag\":\"en-US\",\"followersCount\":0,\"followingCount\":0,\"reactionCount\":0,\"id\":279191,\"name\":\"Test User\",\"username\":\"testuser1\",\"location\":\"\",\"about\":\"\",\"created\":1508372665000,\"avatarUrl\":\"https://img.media.example/m/i/6108263\",\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@testuser1\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279191,\"roles\":2,\"created\":1508372744731,\"lastUsed\":1508372744731}},\"success\":true}";
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject result = jsonObject.optJSONObject("result");

                    saveSession(result.optJSONObject("user"), result.optJSONObject("authToken"));
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else {
                try {
                    String jsonString = "{\"result\":{\"user\":{\"email\":\"screenshots@mail.example\",\"unreadPrivateMessageCount\":0,\"avatarMediaId\":6102685,\"preferedLanguageTag\":\"pt-BR\",\"followersCount\":0,\"followingCount\":4,\"reactionCount\":0,\"id\":279060,\"name\":\"Test User\",\"username\":\"testuser\",\"location\":\"San Francisco\",\"about\":\"\",\"created\":1508361699000,\"avatarUrl\":\"https://img.media.example/m/i/6102685\",\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@testuser\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279060,\"roles\":2,\"created\":1508361960264,\"lastUsed\":1508361960264}},\"success\":true}";
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject result = jsonObject.optJSONObject("result");

                    saveSession(result.optJSONObject("user"), result.optJSONObject("authToken"));
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
    }

    /**
     * Ignores null; the object is stored whole, and getToken later reads its "token" field.
     */
    public void saveAuthToken(JSONObject authToken) {
        if (authToken != null) {
            preferences.edit().putString("auth_token", authToken.toString()).apply();
        }
    }

    public JSONObject getAuthToken() {
        return readJsonObject("auth_token");
    }

    /**
     * Returns the cached static token when set; otherwise reads the stored "auth_token" and caches
     * its "token" field. Returns null when nothing is stored or the stored JSON lacks "token", and
     * in that case nothing is cached, so the next call reads preferences again.
     */
    public String getToken() {
        String tokenStr = null;
        if (authToken != null) {
            tokenStr = authToken;
        } else {
            JSONObject jsonObject = getAuthToken();
            if (jsonObject != null) {
                String token = jsonObject.optString("token", null);
                if (authToken == null) {
                    authToken = token;
                }
                tokenStr = authToken;
            }
        }
        return tokenStr;
    }

    /**
     * Loads "user" from preferences once and returns the shared currentUser. Returns null when no
     * user is stored or the stored JSON does not parse, and then each call retries the read.
     */
    public JSONObject getUser() {
        if (currentUser == null) {
            currentUser = readJsonObject("user");
        }

        JSONObject user = null;

        if (this.currentUser != null) {
            synchronized (this.currentUser) {
                user = this.currentUser;
            }
        }

        return user;
    }

    /**
     * Empty string both when no user is stored and when the user has no "username".
     */
    public String getUsername() {
        return getUser() != null ? getUser().optString("username", "") : "";
    }

    /**
     * Returns "" when no user is stored and "-1" when the user has no "id"; getUserIdValue returns
     * 0 and -1 for those same two cases.
     */
    public String getUserId() {
        return getUser() == null ? "" : String.valueOf(getUser().optLong("id", -1));
    }

    public long getUserIdValue() {
        return getUser() == null ? 0 : getUser().optLong("id", -1);
    }

    /**
     * Compares the current user's id with one fixed id and caches the result in a static field for
     * the rest of the process, so a later login as another user still gets the first answer.
     */
    public boolean isTestAccount() {
        if (cachedIsTestAccount == null) {
            cachedIsTestAccount = 5624 == getUserIdValue();
        }
        return cachedIsTestAccount;
    }

    /**
     * Ignores null and persists asynchronously with apply. When a different user object is already
     * cached, its keys are cleared and the new fields copied into it under its lock, so the cached
     * instance keeps its identity; otherwise the given object becomes the cache.
     */
    public void saveUser(JSONObject user) {
        if (user != null) {
            preferences.edit().putString("user", user.toString()).apply();
            // maintain unique instance of user (the instance itself, changed in place, stays as it is)
            if (currentUser != null && currentUser != user) {
                synchronized (this.currentUser) {
                    JsonUtils.clearKeys(this.currentUser);
                    JsonUtils.copyFields(user, this.currentUser);
                }
            } else {
                currentUser = user;
            }
        }
    }

    /**
     * Serializes on the calling thread so later edits do not change what is written, then commits
     * on the single executor, which keeps writes in call order. forumThreadPreferences must
     * already be loaded, which getForumThreadState ensures through getForumThreadPreferences.
     */
    public void saveForumThreadPreferences() {
        final String forumThreadPreferencesJson = forumThreadPreferences.toString();
        CraftApplication.singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                preferences.edit().putString("forum_thread_preferences", forumThreadPreferencesJson).commit();
            }
        });
    }

    /**
     * A missing key yields an empty object; unparseable JSON is also replaced by an empty object,
     * so the next save overwrites it.
     */
    public JSONObject getForumThreadPreferences() {
        if (forumThreadPreferences == null) {
            try {
                forumThreadPreferences = new JSONObject(preferences.getString("forum_thread_preferences", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                forumThreadPreferences = new JSONObject();
            }
        }
        return forumThreadPreferences;
    }

    /**
     * Looks up the thread's entry by the id's string form. With create true, an empty entry is
     * added to the shared object in memory only, and it reaches preferences only on the next save.
     */
    public JSONObject getForumThreadState(Long threadId, boolean create) {
        JSONObject forumThread = getForumThreadPreferences().optJSONObject(threadId.toString());
        if (create && forumThread == null) {
            forumThread = new JSONObject();
            try {
                getForumThreadPreferences().put(threadId.toString(), forumThread);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return forumThread;
    }

    /**
     * Stores timestamp as "lc" only when it is not older than the stored one. Example: stored 100
     * and timestamp 90 changes nothing; timestamp 120 writes 120 and saves; with no entry the last
     * check is -1, so any timestamp of -1 or more creates the entry.
     */
    public void setForumThreadLastCheck(Long threadId, long timestamp) {
        try {
            long lastCheck = getForumThreadLastCheck(threadId);
            if (lastCheck <= timestamp) {
                JSONObject forumThread = getForumThreadState(threadId, true);
                forumThread.put("lc", timestamp);
                saveForumThreadPreferences();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when the thread has no entry; an entry without "lc" yields 0.
     */
    public long getForumThreadLastCheck(Long threadId) {
        JSONObject forumThread = getForumThreadState(threadId, false);
        return forumThread != null ? forumThread.optLong("lc") : -1;
    }

    public CraftLocale getCurrentLocale() {
        return CraftLocale.getDefault();
    }

    /**
     * Debug builds ignore the stored list and report only the current locale.
     */
    public String getLocaleList() {
        if (Logger.isDebug) {
            return getCurrentLocale().toString();
        } else {
            return preferences.getString("locale_list", null);
        }
    }

    /**
     * Outside debug builds the stored "locale_list" is split on ";" and only tags that
     * CraftLocale.forLanguageTag accepts are kept. The trailing ";" written by setLocales gives no
     * empty item, because String.split drops trailing empty strings. The set keeps insertion
     * order, so a repeated locale stays at its first position.
     */
    public Set<CraftLocale> getLocales() {
        Set<CraftLocale> locales = new LinkedHashSet<>();
        if (Logger.isDebug) {
            locales.add(getCurrentLocale());
        } else {
            String localeList = getLocaleList();
            if (localeList != null) {
                String[] items = localeList.split(";");
                for (String item : items) {
                    CraftLocale locale = CraftLocale.forLanguageTag(item);
                    if (locale != null) {
                        locales.add(locale);
                    }
                }
            }
        }
        return locales;
    }

    /**
     * A null or empty set is ignored, leaving the stored list unchanged; debug builds store only
     * the current locale's tag.
     */
    public void setLocales(Set<CraftLocale> locales) {
        if (locales != null && !locales.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            if (Logger.isDebug) {
                sb.append(getCurrentLocale().getLanguageTag());
            } else {
                for (CraftLocale locale : locales) {
                    if (locale != null) {
                        try {
                            sb.append(locale.toString());
                            sb.append(";");
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                }
            }
            // Resets the derived language set; without this, resolveLocale and normalizeLocaleTag
            // would keep using the old languages.
            localeLanguages = null;
            preferences.edit().putString("locale_list", sb.toString()).apply();
        }
    }

    /**
     * Logged in means a token can be found, cached or stored; the stored user is not checked.
     */
    public boolean isLoggedIn() {
        return getToken() != null;
    }

    /**
     * Writes the user first, then the token; each step ignores null, so a null argument leaves
     * that part as it was.
     */
    public void saveSession(JSONObject user, JSONObject authToken) {
        saveUser(user);
        saveAuthToken(authToken);
    }

    /**
     * Passes loggedOut false, so neither the logout intent nor the logout broadcast is sent;
     * restartHome passes true.
     */
    public boolean logout(Context context) {
        return clearSession(context, false);
    }

    /**
     * Removes token, push token and user synchronously and returns whether that commit succeeded;
     * everything after it is best-effort cleanup. Each group of cleanup calls sits in its own try,
     * so a failing one is logged and the remaining steps still run.
     */
    public boolean clearSession(Context context, boolean loggedOut) {
        boolean committed = preferences.edit().remove("auth_token").remove("push_token").remove("user").commit();

        if (loggedOut) {
            CraftAuthIntentReceiver.sendLogout(context);
            BroadcastManagerHelper.triggerUserLogout(context);
        }

        // Legacy installs get their stored onboarding flag set to false here.
        if(CraftApplication.getInstance().getCraftType().isLegacyInstall()){
            setDidShowOnboarding(false);
        }

        try {
            CollectionFolderCache.resetCaches();
            ReactionCache.clearCache();
            FollowApi.clearFollows();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        try {
            Branch.getInstance().logout();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        try {
            AnalyticsHelper.identifyUser();
            CraftItemCache.getInstance().clear();
            AppStateCache.getInstance().clear();
            ApiService.resetState();
            signOutExternalAccounts();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // Static caches are cleared after preferences, so getToken and getUser now find nothing
        // and the app reports logged out.
        authToken = null;
        currentUser = null;

        // A null context skips this broadcast; the backup call below then fails inside its try and
        // is only logged.
        if (context != null) {
            BroadcastManagerHelper.triggerCollectionsUpdate(context);
        }
        try {
            AppIndexingService.clearIndex();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        try {
            // Tells the backup service the app's data changed, so the removed session gets backed
            // up.
            BackupManager.dataChanged(context.getPackageName());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return committed;
    }

    /**
     * Returns null when the key is missing or its value is not valid JSON, the latter being
     * logged.
     */
    private JSONObject readJsonObject(String name) {
        try {
            String json = preferences.getString(name, null);
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
        return null;
    }

    /**
     * A missing key gives an empty array; null comes back only when the stored value does not
     * parse.
     */
    private JSONArray readJsonArray(String name) {
        try {
            String json = preferences.getString(name, "[]");
            return new JSONArray(json);
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
        return null;
    }

    /**
     * Clears the session as a real logout, then opens HomeActivity after 2000 ms. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one, such as the
     * main thread. The search splash flag and the static community are changed right away, before
     * the delayed start.
     */
    public static void restartHome(final Context context) {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.clearSession(context, true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.start(context, false, false, null);
            }
        }, 2000);
        // search splash flag
        sessionManager.setSearchSplashOpened(true);
        CommunityActivity.community = null;
    }

    /**
     * Null or empty tokens are not stored; hasPushToken reports only key presence, and
     * clearSession removes the key.
     */
    public void savePushToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            preferences.edit().putString("push_token", token).apply();
        }
    }

    public String getPushToken() {
        return preferences.getString("push_token", null);
    }

    public boolean hasPushToken() {
        return preferences.contains("push_token");
    }

    /**
     * The memory copy takes any value, but an empty id is not persisted, so it will be generated
     * again after a restart.
     */
    public void setDeviceId(String id) {
        deviceId = id;
        saveStringPref("device_id", id);
    }

    /**
     * Looks in memory, then in "device_id", and only when both are empty asks DeviceUtils2 and
     * persists the result, so the id stays the same across launches once stored.
     */
    public String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = readString("device_id");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DeviceUtils2.getDeviceId(context);
                setDeviceId(deviceId);
            }
        }
        return deviceId;
    }

    private void saveStringPref(String key, String val) {
        if (!TextUtils.isEmpty(val)) {
            preferences.edit().putString(key, val).apply();
        }
    }

    private String readString(String key) {
        return preferences.getString(key, null);
    }

    public static void addKnownCraftItemId(Long id) {
        knownCraftItemIds.add(id);
    }

    public static boolean isKnownCraftItemId(Long id) {
        return knownCraftItemIds.contains(id);
    }

    /**
     * Records the subject's id when the notification has a subject object of type "craft_item"; a
     * subject without "id" records 0.
     */
    public static void rememberSubjectItem(JSONObject notification) {
        if (notification != null) {
            if (notification.has("subject")) {
                JSONObject subject = notification.optJSONObject("subject");
                if (subject != null) {
                    String type = subject.optString("type");
                    if ("craft_item".equals(type)) {
                        addKnownCraftItemId(subject.optLong("id"));
                    }
                }
            }
        }
    }

    /**
     * In memory only: pairs the album uuid with the media list under the item's offline id,
     * replacing any earlier group for that id.
     */
    public static void putUploadMediaGroup(long itemOfflineId, String albumUuid, List<AvatarItem> mediaItems) {
        uploadMediaGroups.put(itemOfflineId, Pair.create(albumUuid, mediaItems));
    }

    public static Pair<String, List<AvatarItem>> getUploadMediaGroup(long itemOfflineId) {
        return uploadMediaGroups.get(itemOfflineId);
    }

    public static void addPendingOfflineId(long offlineId) {
        synchronized (pendingOfflineIds) {
            pendingOfflineIds.add(offlineId);
        }
    }

    /**
     * Returns true only when the id was present and is now removed; check and removal share one
     * lock, so two callers cannot both get true.
     */
    public static boolean removePendingOfflineId(long offlineId) {
        boolean exists = false;
        synchronized (pendingOfflineIds) {
            if (pendingOfflineIds.contains(offlineId)) {
                pendingOfflineIds.remove(offlineId);
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Writes every item of the offline-id index, in its order, to "offline_items" with apply;
     * synchronized on the instance, the same monitor loadOfflineItems uses.
     */
    private synchronized void saveOfflineItems() {
        Collection<JSONObject> items = getOfflineItemsByOfflineId().values();
        JSONArray arr = JsonUtils.toJsonArray(items);
        preferences.edit().putString("offline_items", arr.toString()).apply();
    }

    /**
     * Deleted items are skipped, and an already stored copy is not removed either. The item goes
     * under its "offlineId" (-1 when missing) and, when it has an id, under that id too. Re-saving
     * an existing offline id replaces the object but keeps its place, since LinkedHashMap keeps
     * insertion order on a repeated put. Every call rewrites the whole list.
     */
    public void saveOfflineItem(JSONObject item) {
        if (!ItemHelper.isDeleted(item)) {
            long itemOfflineId = item.optLong("offlineId", -1);
            synchronized (getOfflineItemsByOfflineId()) {
                getOfflineItemsByOfflineId().put(itemOfflineId, item);
            }

            long itemId = item.optLong("id", -1);
            if (itemId > -1) {
                synchronized (getOfflineItemsById()) {
                    getOfflineItemsById().put(itemId, item);
                }
            }
            saveOfflineItems();
        }
    }

    public void removeOfflineItem(JSONObject item) {
        if (item != null) {
            long itemOfflineId = item.optLong("offlineId", -1);
            removeOfflineItemByOfflineId(itemOfflineId);
        }
    }

    /**
     * Ids of zero or less are ignored; the item is found through the id index and removed from
     * both indexes before saving.
     */
    public void removeOfflineItemById(long itemId) {
        if (itemId > 0) {
            JSONObject item = getOfflineItemById(itemId);
            if (item != null) {
                getOfflineItemsByOfflineId().remove(item.optLong("offlineId"));
                getOfflineItemsById().remove(itemId);
                saveOfflineItems();
            }
        }
    }

    /**
     * Removes the item from both indexes and saves only when the offline id was present.
     */
    public void removeOfflineItemByOfflineId(long offlineId) {
        JSONObject item = getOfflineItemByOfflineId(offlineId);
        if (item != null) {
            getOfflineItemsByOfflineId().remove(offlineId);
            long id = item.optLong("id");
            if (id > 0) {
                getOfflineItemsById().remove(id);
            }
            saveOfflineItems();
        }
    }

    public JSONObject getOfflineItemByOfflineId(long offlineId) {
        return getOfflineItemsByOfflineId().get(offlineId);
    }

    public JSONObject getOfflineItemById(long itemId) {
        return getOfflineItemsById().get(itemId);
    }

    public LinkedHashMap<Long, JSONObject> getOfflineItemsByOfflineId() {
        if (offlineItemsByOfflineId == null) {
            loadOfflineItems();
        }
        return offlineItemsByOfflineId;
    }

    /**
     * Checks the offline-id map rather than this one, because loadOfflineItems assigns both
     * together and the offline-id map is the one that marks the unloaded state.
     */
    public LinkedHashMap<Long, JSONObject> getOfflineItemsById() {
        if (offlineItemsByOfflineId == null) {
            loadOfflineItems();
        }
        return offlineItemsById;
    }

    public Collection<JSONObject> getOfflineItemValues() {
        return getOfflineItemsByOfflineId().values();
    }

    /**
     * Double-checked load under the singleton's monitor. The maps are built in locals and assigned
     * only at the end, so other threads never see a partly filled index. Items without "offlineId"
     * are keyed 0, and only ids above 0 go into the id index. A failure part-way, such as a
     * non-object entry, stops the loop and keeps what was read before it, after logging.
     */
    private void loadOfflineItems() {
        if (offlineItemsByOfflineId == null) {
            synchronized (SessionManager.getInstance()) {
                if (offlineItemsByOfflineId == null) {
                    LinkedHashMap<Long, JSONObject> itemsByOfflineId = new LinkedHashMap<>();
                    LinkedHashMap<Long, JSONObject> itemsById = new LinkedHashMap<>();
                    String offlineItemsStr = preferences.getString("offline_items", "[]");
                    try {
                        JSONArray jsonArray = new JSONArray(offlineItemsStr);
                        int len = jsonArray.length();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                long offlineId = jsonObject.optLong("offlineId");
                                itemsByOfflineId.put(offlineId, jsonObject);
                                long itemId = jsonObject.optLong("id");
                                if (itemId > 0) {
                                    itemsById.put(itemId, jsonObject);
                                }
                            }
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                    offlineItemsByOfflineId = itemsByOfflineId;
                    offlineItemsById = itemsById;
                }
            }
        }
    }

    /**
     * Reads the size without taking the set's lock.
     */
    public static int getPendingOfflineCount() {
        return pendingOfflineIds.size();
    }

    public boolean hasOfflineItemById(long itemId) {
        return getOfflineItemsById().containsKey(itemId);
    }

    public boolean hasOfflineItems() {
        return getOfflineItemsByOfflineId().size() > 0;
    }

    private static Set<String> localeLanguages = null;

    /**
     * Language codes of the user's locales, built once and kept until setLocales resets them; for
     * example pt-BR and pt-PT both give "pt", so the set holds one entry.
     */
    public Set<String> getLocaleLanguages() {
        if (localeLanguages == null) {
            localeLanguages = new HashSet<>();
            for (CraftLocale craftLocale : getLocales()) {
                localeLanguages.add(craftLocale.toLocale().getLanguage());
            }
        }
        return localeLanguages;
    }

    /**
     * Each provider is signed out in its own try, so a failure with one still lets the other run.
     */
    private void signOutExternalAccounts() {
        try {
            // firebase
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        try {
            // facebook
            com.facebook.login.LoginManager.getInstance().logOut();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * This string list and searchHistoryItems below are parallel lists in the same order, newest
     * first; only the strings are persisted, and the display objects are rebuilt from them on
     * load.
     */
    private static List<String> searchHistory;
    private static List<JSONObject> searchHistoryItems;
    private static List<JSONObject> pendingDeleteMediaFiles;
    private static List<JSONObject> offlineCollections;
    private static ArrayList<String> clipboardHistory;

    /**
     * Both lists keep matching indexes: a new query is inserted at the front of each, and a
     * repeated query is moved from its index to the front in each. Example: history [a, b, c] plus
     * " b " trims to "b", found at index 1, giving [b, a, c]. Only the string list is saved,
     * serialized on the calling thread and committed on the single executor.
     */
    public void addSearchQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            if (searchHistory == null) {
                // Loads both lists, since getSearchHistory creates them together.
                getSearchHistory();
            }
            query = query.trim();
            int index = searchHistory.indexOf(query);
            if (index == -1) {
                searchHistory.add(0, query);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("query", query);
                    jsonObject.put("html", query);
                    jsonObject.put("offline", true);
                    searchHistoryItems.add(0, jsonObject);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else {
                searchHistory.remove(index);
                searchHistory.add(0, query);
                JSONObject item = searchHistoryItems.get(index);
                searchHistoryItems.remove(index);
                searchHistoryItems.add(0, item);
            }
            final String searchHistoryJson = JsonUtils.toJsonArray(searchHistory).toString();
            CraftApplication.singleExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putString("search_history", searchHistoryJson).commit();
                }
            });
        }
    }

    public List<JSONObject> getSearchHistoryItems() {
        if (searchHistoryItems == null) {
            getSearchHistory();
        }
        return searchHistoryItems;
    }

    /**
     * Creates both lists on the first call; a missing key gives two empty lists, and a parse
     * failure keeps whatever was read before it. Each item gets "query" and "html" equal to the
     * query and "offline" true.
     */
    public List<String> getSearchHistory() {
        if (searchHistory == null) {
            String searchHistoryJson = preferences.getString("search_history", null);
            searchHistory = new ArrayList<>();
            searchHistoryItems = new ArrayList<>();
            if (searchHistoryJson != null) {
                try {
                    JSONArray jsonArray = new JSONArray(searchHistoryJson);
                    int len = jsonArray.length();
                    String searchQuery = null;
                    for (int i = 0; i < len; i++) {
                        searchQuery = jsonArray.optString(i);
                        if (searchQuery != null) {
                            searchHistory.add(searchQuery);
                            JSONObject item = new JSONObject();
                            item.put("query", searchQuery);
                            item.put("html", searchQuery);
                            item.put("offline", true);
                            searchHistoryItems.add(item);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
        return searchHistory;
    }

    /**
     * Same as the three-argument form with no media item to remove.
     */
    public LinkedHashMap<Long, JSONObject> extractMediaItems(JSONObject craftItem, boolean updateIds) {
        return extractMediaItems(craftItem, updateIds, null);
    }

    /**
     * Collects the item's media objects keyed by "offlineId" (0 when missing, a later duplicate
     * overwriting an earlier one): first coverMedia, then the medias of every direction under
     * verticalDetail.directionGroups.list[].directions[]. resetMediaItem is matched by reference,
     * not by content, and is removed from the item in place instead of being collected. With
     * updateIds true, each direction's "mediaIds" is rebuilt from its media ids.
     */
    public LinkedHashMap<Long, JSONObject> extractMediaItems(JSONObject craftItem, boolean updateIds, JSONObject resetMediaItem) {
        LinkedHashMap<Long, JSONObject> mediaItems = new LinkedHashMap<>();

        if (craftItem == null) {
            CrashReporter.logException(new Exception("Empty craft item"));
        } else {
            JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
            if (coverMedia != null) {
                if (coverMedia == resetMediaItem) {
                    try {
                        // the reset media item is dropped as cover media
                        craftItem.put("coverMedia", null);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                } else {
                    long offlineId = coverMedia.optLong("offlineId");
                    mediaItems.put(offlineId, coverMedia);
                }
            }

            JSONObject verticalDetail = craftItem.optJSONObject("verticalDetail");
            if (verticalDetail != null) {
                JSONObject directionGroups = verticalDetail.optJSONObject("directionGroups");
                if (directionGroups != null) {
                    JSONArray list = directionGroups.optJSONArray("list");
                    if (list != null) {
                        int len = list.length();
                        JSONObject group;
                        for (int g = 0; g < len; g++) {
                            group = list.optJSONObject(g);
                            if (group != null) {
                                JSONArray directions = group.optJSONArray("directions");
                                if (directions != null) {
                                    int directionsLen = directions.length();
                                    JSONObject direction;
                                    for (int d = 0; d < directionsLen; d++) {
                                        direction = directions.optJSONObject(d);
                                        if (direction != null) {
                                            JSONArray mediaIds = null;
                                            if (updateIds) {
                                                mediaIds = new JSONArray();
                                            }
                                            JSONArray medias = direction.optJSONArray("medias");
                                            if (medias != null) {
                                                int mediasLen = medias.length();
                                                JSONObject mediaItem;
                                                for (int m = 0; m < mediasLen; m++) {
                                                    mediaItem = medias.optJSONObject(m);
                                                    if (mediaItem != null) {
                                                        if (mediaItem == resetMediaItem) {
                                                            // remove the reset media item from the direction's medias
                                                            JSONArray newMediaList = JsonUtils.removeAt(m, medias);
                                                            // The direction takes the array returned by
                                                            // JsonUtils.removeAt; when that is empty, putting
                                                            // null removes the "medias" key.
                                                            if (newMediaList.length() == 0) {
                                                                // no medias left
                                                                try {
                                                                    direction.put("medias", null);
                                                                } catch (Exception e) {
                                                                    CrashReporter.logException(e);
                                                                }
                                                            } else {
                                                                try {
                                                                    direction.put("medias", newMediaList);
                                                                } catch (Exception e) {
                                                                    CrashReporter.logException(e);
                                                                }
                                                            }
                                                            // Stops scanning this direction at the removed
                                                            // entry, so later medias of the same direction are
                                                            // neither collected nor added to its mediaIds.
                                                            break;
                                                        } else {
                                                            mediaItems.put(mediaItem.optLong("offlineId"), mediaItem);
                                                            if (mediaIds != null) {
                                                                // Example: medias with ids 10, none and 12 give
                                                                // mediaIds [10, 12].
                                                                long id = mediaItem.optLong("id", -1);
                                                                if (id > -1) {
                                                                    mediaIds.put(id);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            if (updateIds) {
                                                // populate media ids array
                                                try {
                                                    // A direction with no usable ids, including one
                                                    // without medias, gets null here, which removes its
                                                    // "mediaIds" key.
                                                    if (mediaIds.length() <= 0) {
                                                        mediaIds = null;
                                                    }
                                                    direction.put("mediaIds", mediaIds);
                                                } catch (Exception e) {
                                                    Logger.logError(e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return mediaItems;
    }

    /**
     * Loads "pendingDeleteMediaFiles" once, under the singleton's monitor with a recheck; a
     * failing parse keeps the records read so far. The returned list is the live one that
     * savePendingDeleteMediaFiles writes.
     */
    public List<JSONObject> getPendingDeleteMediaFiles() {
        if (pendingDeleteMediaFiles == null) {
            synchronized (SessionManager.getInstance()) {
                if (pendingDeleteMediaFiles == null) {
                    List<JSONObject> records = new ArrayList<>();
                    try {
                        String pendingDeleteMediaFilesJson = preferences.getString("pendingDeleteMediaFiles", "[]");
                        JSONArray jsonArray = new JSONArray(pendingDeleteMediaFilesJson);
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            records.add(jsonArray.optJSONObject(i));
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                    pendingDeleteMediaFiles = records;
                }
            }
        }
        return pendingDeleteMediaFiles;
    }

    /**
     * Writes the whole list with commit on the calling thread.
     */
    protected void savePendingDeleteMediaFiles() {
        try {
            JSONArray jsonArray = new JSONArray(getPendingDeleteMediaFiles());
            preferences.edit().putString("pendingDeleteMediaFiles", jsonArray.toString()).commit();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Loaded once from "offline_collections"; clearSession does not reset it.
     */
    public List<JSONObject> getOfflineCollections() {
        if (offlineCollections == null) {
            offlineCollections = new ArrayList<>();
            try {
                String string = preferences.getString("offline_collections", "[]");
                JSONArray jsonArray = new JSONArray(string);
                offlineCollections.addAll(JsonUtils.toObjectList(jsonArray));
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        return offlineCollections;
    }

    /**
     * Serializes the given list when the task runs on the single executor, not at the call, so
     * changes to it before then are included; the cached list from getOfflineCollections is not
     * replaced.
     */
    public void saveOfflineCollections(final List<JSONObject> collections) {
        if (collections != null) {
            CraftApplication.singleExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putString("offline_collections", JsonUtils.toJsonArray(collections).toString()).commit();
                }
            });
        }
    }

    public void setSyncOnlyOnWifi(boolean syncOnlyOnWifi) {
        preferences.edit().putBoolean("sync_only_on_wifi", syncOnlyOnWifi).apply();
    }

    public boolean isSyncOnlyOnWifi() {
        return preferences.getBoolean("sync_only_on_wifi", false);
    }

    /**
     * Debug builds always show onboarding. Otherwise the stored flag decides, and when it is unset
     * non-legacy installs default to true and legacy installs to false.
     */
    public boolean shouldShowOnboarding() {
        return Logger.isDebug || preferences.getBoolean("did_show_onboarding_screen", !CraftApplication.getInstance().getCraftType().isLegacyInstall());
    }

    public void setDidShowOnboarding(boolean value) {
        preferences.edit().putBoolean("did_show_onboarding_screen", value).apply();
    }

    /**
     * Returns offline items whose "pendingAddPersonalFolders" has an entry with the folder's id,
     * each item at most once thanks to the break; a folder without "id" matches entries without
     * one, both being 0.
     */
    public List<JSONObject> findItemsPendingFolder(JSONObject folder) {
        long folderId = folder.optLong("id", 0);
        List<JSONObject> items = new ArrayList<>();
        synchronized (getOfflineItemValues()) {
            for (JSONObject userItem : getOfflineItemValues()) {
                if (userItem != null) {
                    JSONArray jsonArray = userItem.optJSONArray("pendingAddPersonalFolders");
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        JSONObject pendingFolder;
                        for (int i = 0; i < len; i++) {
                            pendingFolder = jsonArray.optJSONObject(i);
                            if (pendingFolder != null && folderId == pendingFolder.optLong("id", 0)) {
                                items.add(userItem);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Loaded once from "clipboard_history"; a missing key gives an empty list.
     */
    public ArrayList<String> getClipboardHistory() {
        if (clipboardHistory == null) {
            clipboardHistory = new ArrayList<>();
            JSONArray jsonArray = readJsonArray("clipboard_history");
            if (jsonArray != null) {
                ArrayList<String> objectList = CollectionUtils.toList(jsonArray);
                clipboardHistory.addAll(objectList);
            }
        }
        return clipboardHistory;
    }

    public boolean hasClipboardEntry(String query) {
        return getClipboardHistory().contains(query);
    }

    /**
     * Inserts at the front without checking for duplicates; hasClipboardEntry is the check for
     * that.
     */
    public void addClipboardEntry(String query) {
        getClipboardHistory().add(0, query);
        saveClipboardHistory();
    }

    /**
     * Above 50 entries only the first 49, the newest, are written; 50 or fewer are written whole.
     * The in-memory list is not trimmed, and the copy is taken before the write is handed to the
     * executor.
     */
    public void saveClipboardHistory() {
        if (clipboardHistory != null) {
            final List<String> subList = clipboardHistory.size() > 50
                    ? new ArrayList<>(clipboardHistory.subList(0, 49))
                    : new ArrayList<>(clipboardHistory);
            CraftApplication.singleExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putString("clipboard_history", JsonUtils.toJsonArray(subList).toString()).commit();
                }
            });
        }
    }

    /**
     * Built from loadTopSearchesJson on first use. Neither cache is tied to a locale, so both keep
     * the values for the key they were loaded with until cleared or replaced.
     */
    public ArrayList<JSONObject> getTopSearches() {
        if (topSearches == null) {
            topSearches = JsonUtils.toObjectList(loadTopSearchesJson());
        }
        return topSearches;
    }

    /**
     * Removes only the current locale's key from preferences.
     */
    public void clearTopSearches() {
        topSearchesJson = null;
        topSearches = null;
        String key = getTopSearchesKey();
        preferences.edit().remove(key).commit();
    }

    /**
     * Null is ignored; an empty array is still stored, since its string "[]" is not empty for
     * saveStringPref.
     */
    public void saveTopSearches(JSONArray jsonArray) {
        if (jsonArray != null) {
            topSearchesJson = jsonArray;
            topSearches = JsonUtils.toObjectList(jsonArray);
            saveStringPref(getTopSearchesKey(), jsonArray.toString());
        }
    }

    /**
     * A missing or empty value parses as an empty array; invalid JSON leaves the cache null, so
     * the call returns null and retries next time.
     */
    public JSONArray loadTopSearchesJson() {
        if (topSearchesJson == null) {
            try {
                String key = getTopSearchesKey();
                String topSearchesStr = readString(key);
                String topSearchesString = TextUtils.isEmpty(topSearchesStr) ? "[]" : topSearchesStr;
                topSearchesJson = new JSONArray(topSearchesString);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        return topSearchesJson;
    }

    public boolean hasInviteFriendsHomeCardPref() {
        return preferences.contains("did_should_show_invite_friends_home_card");
    }

    /**
     * All four must hold: logged in, a current Facebook access token, the stored flag (default
     * false), and an app invite dialog that can show.
     */
    public boolean shouldShowInviteFriendsHomeCard() {
        return isLoggedIn() && com.facebook.AccessToken.getCurrentAccessToken() != null && preferences.getBoolean("did_should_show_invite_friends_home_card", false) && com.facebook.share.widget.AppInviteDialog.canShow();
    }

    public void setShowInviteFriendsHomeCard(boolean didShow) {
        preferences.edit().putBoolean("did_should_show_invite_friends_home_card", didShow).apply();
    }

    /**
     * Same checks as the home card, but this flag defaults to true.
     */
    public boolean shouldShowInviteFriendsFollowersCard() {
        return isLoggedIn() && com.facebook.AccessToken.getCurrentAccessToken() != null && preferences.getBoolean("did_should_show_invite_friends_followers_card", true) && com.facebook.share.widget.AppInviteDialog.canShow();
    }

    public void setFlashDefault(String flashDefaultStr) {
        preferences.edit().putString("flashDefaultPref", flashDefaultStr).apply();
    }

    public String getFlashDefault() {
        return preferences.getString("flashDefaultPref", null);
    }

    public void setLockedOrientation(int orientation) {
        preferences.edit().putInt("locked_orientation", orientation).apply();
    }

    /**
     * -1 when no orientation is stored.
     */
    public int getLockedOrientation() {
        return preferences.getInt("locked_orientation", -1);
    }

    public void setCountdownTimer(int ms) {
        preferences.edit().putInt("countdown_timer", ms).apply();
    }

    /**
     * Defaults to 3000 ms.
     */
    public int getCountdownTimer() {
        return preferences.getInt("countdown_timer", 3000);
    }

    public void setClapToRecord(boolean clapToRecord) {
        preferences.edit().putBoolean("clap_to_record", clapToRecord).apply();
    }

    public boolean isClapToRecord() {
        return preferences.getBoolean("clap_to_record", false);
    }

    public void setCameraQuality(String quality) {
        preferences.edit().putString("camera_quality", quality).apply();
    }

    /**
     * The default depends on DeviceUtils.isHighEnd at read time; an explicitly stored value wins
     * on any device.
     */
    public String getCameraQuality() {
        if (DeviceUtils.isHighEnd()) {
            return preferences.getString("camera_quality", "high");
        } else {
            return preferences.getString("camera_quality", "medium");
        }
    }

    public void setWhiteBalance(String wb) {
        preferences.edit().putString("white_balance", wb).apply();
    }

    public String getWhiteBalance() {
        return preferences.getString("white_balance", "auto");
    }

    public void setAutoFocus(boolean enabled) {
        preferences.edit().putBoolean("auto_focus", enabled).apply();
    }

    public boolean isAutoFocus() {
        return preferences.getBoolean("auto_focus", true);
    }

    /**
     * Parses the item's "languageTag" and passes it through resolveLocale; CraftLocale.getDefault
     * is used only when the item is null or forLanguageTag rejects its tag.
     */
    public static CraftLocale getItemLocale(JSONObject item) {
        CraftLocale craftLocale = null;
        if (item != null) {
            craftLocale = CraftLocale.forLanguageTag(item.optString("languageTag"));
            if (craftLocale != null) {
                craftLocale = resolveLocale(craftLocale);
            }
        }
        if (craftLocale == null) {
            craftLocale = CraftLocale.getDefault();
        }
        return craftLocale;
    }

    /**
     * Starts from the application's locale and switches to the preferred one only when its tag has
     * a "-" part and its language is among the user's languages. Example with languages {pt, en}:
     * "pt-BR" is used, while "fr-FR" and plain "pt" fall back to the app locale;
     * CraftLocale.getDefault covers a null app locale.
     */
    public static CraftLocale resolveLocale(CraftLocale preferredLocale) {
        CraftLocale finalLocale = CraftApplication.getInstance().getLocale();
        if (preferredLocale != null) {
            String preferredLocaleTag = preferredLocale.getLanguageTag();
            if (!TextUtils.isEmpty(preferredLocaleTag) && preferredLocaleTag.contains("-")) {
                String language = preferredLocaleTag.split("-")[0];
                if (getInstance().getLocaleLanguages().contains(language)) {
                    finalLocale = preferredLocale;
                }
            }
        }
        if (finalLocale == null) {
            finalLocale = CraftLocale.getDefault();
        }
        return finalLocale;
    }

    /**
     * Only for logged-in users: a tag with "-" whose language is not among the user's languages is
     * replaced by the current locale's tag. Tags without "-", and every call while logged out,
     * come back unchanged. Example with languages {en}: "de-DE" becomes the current locale's tag,
     * "en-GB" stays.
     */
    public static String normalizeLocaleTag(String localeTag) {
        if (getInstance().isLoggedIn()) {
            Set<String> languages = getInstance().getLocaleLanguages();
            if (localeTag.indexOf("-") != -1) {
                String currentLocaleLang = localeTag.split("-")[0];
                if (!languages.contains(currentLocaleLang)) {
                    CraftLocale currentLocale = getInstance().getCurrentLocale();
                    if (currentLocale != null) {
                        localeTag = currentLocale.getLanguageTag();
                    }
                }
            }
        }
        return localeTag;
    }

    /**
     * Defaults to true except for "video_player_mute" and "editor_video_player_mute", which
     * default to false. A missing flag is written with its default through setBooleanFlag, which
     * also caches it, so the default is fixed from the first read.
     */
    public boolean getBooleanFlag(String boolFlag) {
        Boolean cachedVal = boolFlagCache.get(boolFlag);
        if (cachedVal == null) {
            boolean isDefault = true;
            if ("video_player_mute".equals(boolFlag) || "editor_video_player_mute".equals(boolFlag)) {
                isDefault = false;
            }
            cachedVal = isDefault;
            if (preferences.contains(boolFlag)) {
                cachedVal = preferences.getBoolean(boolFlag, isDefault);
            } else {
                // persist...
                setBooleanFlag(cachedVal, boolFlag);
            }
        }
        return cachedVal;
    }

    /**
     * Updates the cache before preferences, so reads in this process see the value at once, even
     * before apply finishes.
     */
    public void setBooleanFlag(boolean val, String boolFlag) {
        boolFlagCache.put(boolFlag, val);
        preferences.edit().putBoolean(boolFlag, val).apply();
    }

    public int getSearchResultsLayout() {
        return preferences.getInt("search_results_layout", 2);
    }

    public void setSearchResultsLayout(int layout) {
        preferences.edit().putInt("search_results_layout", layout).apply();
    }

    /**
     * Maps the stored layout code: 2 to "rows", 14 to "grid", 13 to "cards", anything else to "".
     * The default code 2 gives "rows".
     */
    public String getSearchResultsLayoutName() {
        int layoutType = getSearchResultsLayout();
        return layoutType == 2 ? "rows"
                : layoutType == 14 ? "grid"
                : layoutType == 13 ? "cards"
                : "";
    }

    public boolean isDinnerNotificationEnabled() {
        return preferences.getBoolean("dinner_notification", false);
    }

    /**
     * The preference is written before the analytics event, whose user id and username are "" when
     * logged out; any Throwable from either step is logged, not thrown.
     */
    public void setDinnerNotification(Context context, boolean dinnerNotification) {
        try {
            preferences.edit().putBoolean("dinner_notification", dinnerNotification).apply();
            if (dinnerNotification) {
                AnalyticsHelper.logEventAsync("Subscribe Editor Splash",
                        new Object[]{"User ID", getUserId(), "Username", getUsername()});
            } else {
                AnalyticsHelper.logEventAsync("Unsubscribe Editor Splash",
                        new Object[]{"User ID", getUserId(), "Username", getUsername()});
            }
        } catch (Throwable t) {
            CrashReporter.logException(t);
        }
    }

    /**
     * Needs login and the "search_splash_opened" flag, which defaults to true; restartHome sets it
     * to true.
     */
    public boolean shouldShowSearchSplash() {
        return isLoggedIn() && preferences.getBoolean("search_splash_opened", true);
    }

    public void setSearchSplashOpened(boolean opened) {
        preferences.edit().putBoolean("search_splash_opened", opened).apply();
    }

    public void setDefaultDigestNotificationType(String type) {
        preferences.edit().putString("default_digest_notification_type", type).apply();
    }

    public String getDefaultDigestNotificationType() {
        return preferences.getString("default_digest_notification_type", AppConstants.NotificationDefaults.getDefault());
    }

    /**
     * False for null or empty; otherwise compares with the stored type or, when none is stored,
     * the AppConstants default.
     */
    public boolean isDefaultDigestNotificationType(String type) {
        return !TextUtils.isEmpty(type) && type.equals(getDefaultDigestNotificationType());
    }

    /**
     * The key is "top_searches" plus "_" and the current locale's string, or plain "top_searches"
     * when there is no current locale, so each locale keeps its own stored list.
     */
    public String getTopSearchesKey() {
        String locale = "";
        CraftLocale craftLocale = getCurrentLocale();
        if (craftLocale != null) {
            locale = "_" + craftLocale.toString();
        }
        return "top_searches" + locale;
    }

    /**
     * Loaded lazily by getPendingFollowQueries; its monitor guards changes and the copy made for
     * saving.
     */
    public static ArrayList<String> pendingFollowQueries;

    public boolean containsPendingFollowQuery(String query) {
        return getPendingFollowQueries().contains(query);
    }

    /**
     * Adds only a query not already present and saves only then; check and add happen under the
     * list's lock.
     */
    public void addPendingFollowQuery(String query) {
        synchronized (getPendingFollowQueries()) {
            try {
                if (!containsPendingFollowQuery(query)) {
                    getPendingFollowQueries().add(query);
                    savePendingFollowQueries();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    public void removePendingFollowQuery(String query) {
        synchronized (getPendingFollowQueries()) {
            try {
                boolean removed = getPendingFollowQueries().remove(query);
                if (removed) {
                    savePendingFollowQueries();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Saves even when nothing was removed.
     */
    public void removePendingFollowQueries(List<String> queries) {
        synchronized (getPendingFollowQueries()) {
            getPendingFollowQueries().removeAll(queries);
            savePendingFollowQueries();
        }
    }

    /**
     * Copies the list under its lock on the executor thread, so the write never iterates a list
     * being changed, then stores it with apply under "pending_follow_queries".
     */
    private void savePendingFollowQueries() {
        if (pendingFollowQueries != null) {
            CraftApplication.singleExecutor.submit(() -> {
                try {
                    ArrayList<String> clonedQueries;
                    synchronized (pendingFollowQueries) {
                        clonedQueries = new ArrayList<>(pendingFollowQueries);
                    }
                    JSONArray jsonArray = JsonUtils.toJsonArray(clonedQueries);
                    if (jsonArray != null) {
                        preferences.edit().putString("pending_follow_queries", jsonArray.toString()).apply();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            });
        }
    }

    /**
     * A missing or blank stored value and a parse failure all give an empty list, so this never
     * returns null.
     */
    public ArrayList<String> getPendingFollowQueries() {
        if (pendingFollowQueries == null) {
            String string = readString("pending_follow_queries");
            if (string != null && !TextUtils.isEmpty(string)) {
                try {
                    JSONArray jsonArray = new JSONArray(string);
                    pendingFollowQueries = CollectionUtils.toList(jsonArray);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                } finally {
                    if (pendingFollowQueries == null) {
                        pendingFollowQueries = new ArrayList<>();
                    }
                }
            } else {
                pendingFollowQueries = new ArrayList<>();
            }
        }
        return pendingFollowQueries;
    }

    /**
     * Insertion-ordered set of opened story ids, persisted as "opened_stories_ids".
     */
    public static LinkedHashSet<Long> openedStoryIds;

    /**
     * Saves the whole set after every call, even when the id was already there.
     */
    public void addOpenedStoryId(Long storyId) {
        synchronized (getOpenedStoryIds()) {
            try {
                Set<Long> ids = getOpenedStoryIds();
                synchronized (ids) {
                    ids.add(storyId);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        saveOpenedStoryIds();
    }

    /**
     * A null storyId gives false.
     */
    public boolean isStoryOpened(Long storyId) {
        boolean opened = false;
        if (storyId != null) {
            Set<Long> set = getOpenedStoryIds();
            if (set != null) {
                synchronized (set) {
                    opened = set.contains(storyId);
                }
            }

        }
        return opened;
    }

    /**
     * Same snapshot-then-apply pattern as savePendingFollowQueries, run on the single executor.
     */
    private void saveOpenedStoryIds() {
        if (openedStoryIds != null) {
            CraftApplication.singleExecutor.submit(() -> {
                try {
                    ArrayList<Long> clonedIds;
                    synchronized (openedStoryIds) {
                        clonedIds = new ArrayList<>(openedStoryIds);
                    }
                    JSONArray ja = JsonUtils.toJsonArray(clonedIds);
                    if (ja != null) {
                        String s = ja.toString();
                        preferences.edit().putString("opened_stories_ids", s).apply();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            });
        }
    }

    /**
     * Never returns null: a missing, blank or invalid stored value gives an empty set.
     */
    public Set<Long> getOpenedStoryIds() {
        if (openedStoryIds == null) {
            String s = readString("opened_stories_ids");
            if (s != null && !TextUtils.isEmpty(s)) {
                try {
                    JSONArray ja = new JSONArray(s);
                    openedStoryIds = CollectionUtils.toLongSet(ja);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
            if (openedStoryIds == null) {
                openedStoryIds = new LinkedHashSet<>();
            }
        }

        return openedStoryIds;
    }

    /**
     * Removes only the first record whose "url" equals the file's absolute path, then saves the
     * list whether or not a record matched.
     */
    public void removePendingDeleteMediaFile(File file) {
        try {
            String url = file.getAbsolutePath();
            for (Iterator<JSONObject> it = getPendingDeleteMediaFiles().iterator(); it.hasNext(); ) {
                JSONObject pdFile = it.next();
                if (pdFile != null) {
                    String pdFileUrl = pdFile.optString("url", "");
                    if (url.equals(pdFileUrl)) {
                        it.remove();
                        break;
                    }
                }
            }
            savePendingDeleteMediaFiles();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}

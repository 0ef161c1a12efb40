/*
 * Application subclass that sets up state for the whole process when the app starts. It builds the
 * locale list, records login and connectivity flags, creates the job queue, sets up analytics and
 * sign-in, and runs a delayed latency check. A receiver registered in onCreate watches login,
 * logout and connectivity broadcasts. On a real login change it posts every runnable stored
 * through subscribe to the main thread, and on a Wi-Fi change it starts or stops the job queue.
 * Static fields hold the singleton, a capped map of temporary files and two shared executors, and
 * onTerminate deletes those files and the video cache spans.
 */
package com.garralix.android;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.bumptech.glide.Glide;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.receivers.CraftGlobalIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BranchHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.util.media.ExoVideoPlayer;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CraftApplication extends MultiDexApplication {
    /**
     * Created lazily by getJobQueue. It is started and stopped by Wi-Fi changes only when the
     * session says to sync only on Wi-Fi.
     */
    private JobManager jobQueue;
    private boolean networkConnected, wifiConnected;
    private boolean loggedIn;
    /**
     * Stays null until rebuildSignInClient finds Google Play Services, so getGoogleClient can
     * return null.
     */
    private GoogleApiClient googleClient;

    /**
     * Wraps the failure text of the startup latency ping so the crash reporter records it as an
     * exception.
     */
    static class LatencyCheckException extends Exception {

        public LatencyCheckException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Returns null until onCreate has called updateLocale.
     */
    public CraftLocale getLocale() {
        return locale;
    }

    static {
        // Runs when the class loads, before any activity inflates vector resources; onCreate
        // repeats the same call.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
 
    public static Bitmap bitmap;
    /**
     * Map kept in insertion order and capped at 15 entries by cacheFile. All access locks the map
     * itself, and the oldest entry is evicted first.
     */
    public final static LinkedHashMap<String, File> fileCache = new LinkedHashMap<>();
    /**
     * A single background thread, so deletions of evicted files run one at a time, in the order
     * they were submitted, off the caller's thread.
     */
    public final static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fixed pool of 15 threads, shared through this static field.
     */
    public final static ExecutorService threadPool = Executors.newFixedThreadPool(15);
    /**
     * Each callback only logs the lifecycle event together with the activity's simple class name.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.log("ActivityLifecycleCallbacks - onActivityStopped[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.log("ActivityLifecycleCallbacks - onActivityStarted[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // A null bundle is logged as an empty string.
            Logger.log("ActivityLifecycleCallbacks - onActivitySaveInstanceState["+activity.getClass().getSimpleName()+"] bundle["+(bundle == null ? "" : bundle)+"]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.log("ActivityLifecycleCallbacks - onActivityResumed[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.log("ActivityLifecycleCallbacks - onActivityPaused[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.log("ActivityLifecycleCallbacks - onActivityDestroyed[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Logger.log("ActivityLifecycleCallbacks - onActivityCreated["+activity.getClass().getSimpleName()+"] bundle["+(bundle == null ? "" : bundle)+"]");
        }
    };
    private CraftLocale locale;

    /**
     * Returns the list field itself rather than a copy, so changes made by a caller are seen by
     * every other holder of the list.
     */
    public ArrayList<JSONObject> getPendingRequests() {
        return pendingRequests;
    }

    public ArrayList<JSONObject> pendingRequests = new ArrayList<>();

    /**
     * Asks the server to fetch the avatar from sessionInfo.pictureUrl, passed as
     * avatarDownloadUrl. On success it writes the returned url into meJson as avatarUrl, saves
     * that user and broadcasts a user update. A null body or an error response changes nothing,
     * and exceptions are only reported.
     */
    public void updateAvatar(IntentCache.SessionInfo sessionInfo, JSONObject meJson, JSONObject authObject) {
        ApiHelper.getUnsecured("/api/secure/user/update-avatar.json", "avatarDownloadUrl", sessionInfo.pictureUrl).enqueue(new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject json = response.getJson();
                if (json != null) {
                    try {
                        // meJson is changed in place, and that same object is then saved as the
                        // session user.
                        meJson.put("avatarUrl", json.optString("url"));
                        SessionManager.getInstance().saveUser(meJson);
                        // Uses the static singleton, so this throws if onTerminate has already
                        // cleared it.
                        BroadcastManagerHelper.triggerUserUpdate(getInstance());
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            }

            @Override
            public void onError(ApiResponse response) {
            }
        });
    }

    /**
     * Runs three steps in a chain. First the file is uploaded with type argument 2. Then the new
     * media id is posted to updateUrl. After that, the old media is deleted, the stored avatarUrl
     * is updated, the listener is called and a broadcast is sent. The listener is held weakly, so
     * a screen that has been collected is simply skipped. Progress reports are ignored.
     */
    public void uploadProfilePicture(String updateUrl, final long oldMediaId, File file, final WeakReference<ProfileUpdateListener> weakUpdate) {
        final String fUpdateUrl = updateUrl;
        ApiHelper.uploadFile(file, 2, new ProgressListener() {
            @Override
            public void onPercent(int percent) {
            }

            @Override
            public void onProgress(long transferred, long total) {
            }
        }).enqueue(new ApiCallback() {
            @Override
            public void onStart(ApiRequest request) {

            }

            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject json = response.getJson();
                if (json != null) {
                    // optLong yields 0 when "id" is missing, so the update post is still sent with
                    // mediaId 0 in that case.
                    final Long newMediaId = json.optLong("id");
                    ApiHelper.post(fUpdateUrl, "mediaId", newMediaId).enqueue(new ApiCallback() {
                        @Override
                        public void onStart(ApiRequest request) {
                        }

                        @Override
                        public void onSuccess(ApiResponse postResponse) {
                            // -1 means there was no earlier picture. Any other value, including 0,
                            // starts a background deletion of that media id.
                            if (oldMediaId != -1) {
                                ApiService.startDeleteMedia(CraftApplication.this, oldMediaId);
                            }
                            JSONObject userJson = SessionManager.getInstance().getUser();
                            if (userJson != null) {
                                try {
                                    // The url comes from the upload response, not from the update
                                    // post response.
                                    userJson.put("avatarUrl", json.optString("url"));
                                    SessionManager.getInstance().saveUser(userJson);
                                } catch (Exception e) {
                                    Logger.log(e);
                                }
                            }
                            ProfileUpdateListener update = weakUpdate.get();
                            if (update != null) {
                                update.onProfileUpdated(json, newMediaId);
                            }
                            BroadcastManagerHelper.triggerUserUpdate(CraftApplication.this);
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            // A failure object is needed before a toast is shown; an error without
                            // one is silent.
                            if (response.getFailure() != null) {
                                ToastUtils.showToast(CraftApplication.this, response.getFailure().message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ApiResponse response) {
                Logger.log("updateUserProfilePicture - onFailure - " + response.getText());
                if (response.getFailure() != null) {
                    ToastUtils.showToast(CraftApplication.this, response.getFailure().message);
                }
            }
        });
    }

    /**
     * When the map already has 15 or more entries, the oldest entry is removed and its file is
     * queued for deletion before the new entry is added. For example, with paths p1 to p15 stored,
     * adding p16 evicts p1 and leaves 15 entries. Putting a path that already exists replaces its
     * file in place and keeps its original position. The eviction still happens first, so the size
     * can fall to 14.
     */
    public void cacheFile(String path, File file) {
        synchronized (fileCache) {
            if (fileCache.size() >= 15) {
                Set<Map.Entry<String, File>> entrySet = fileCache.entrySet();
                Iterator<Map.Entry<String, File>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, File> entry = iterator.next();
                    if (entry != null) {
                        final File evictedFile = entry.getValue();
                        iterator.remove();
                        // The deletion runs on singleExecutor, so the lock on fileCache is not
                        // held during disk work.
                        singleExecutor.submit(() -> {
                            try {
                                evictedFile.delete();
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        });
                    }
                }
            }
            fileCache.put(path, file);
        }
    }

    /**
     * Called after a successful profile picture update, with the upload response JSON and the new
     * media id.
     */
    public interface ProfileUpdateListener {
        void onProfileUpdated(JSONObject json, long newMediaId);
    }

    /**
     * Set when the Custom Tabs service connects, right after its warmup call.
     */
    protected CustomTabsClient customTabs;
    /**
     * Static, so initAnalytics does its work only once per process; it is set at the end of that
     * method.
     */
    static boolean initialized = false;
    /**
     * Starts from the shared AppConstants.settings; getAppName reads the name from it.
     */
    private CraftType craftType = AppConstants.settings;
    private HttpProxyCacheServer videoCache;
    /**
     * Maps a key to a set of runnables. It is locked on itself: subscribe adds to it, unsubscribe
     * drops a whole key, and dispatchToSubscribers posts every entry.
     */
    private Map<Object, Set<AuthAwareRunnable>> eventSubscribers = new HashMap<>();
    File cacheDir;

    /**
     * Shared by the video proxy and getCacheFile, so both turn a URL into the same file name. This
     * is how evictCachedFile finds the proxy's file.
     */
    Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    /**
     * @param ctx any context of the application
     * @return The singleton CraftApplication for the given context
     */
    public static CraftApplication fromContext(Context ctx) {
        // Casts the application context and stores it as the singleton; the cast throws
        // ClassCastException if the application is another class. A null ctx just returns the
        // current instance, which may be null.
        if (ctx != null) {
            instance = (CraftApplication) ctx.getApplicationContext();
        }
        return instance;
    }

    private static CraftApplication instance;

    /**
     * @return The singleton CraftApplication
     */
    public static CraftApplication getInstance() {
        // Throws when onCreate has not yet set the instance or onTerminate has cleared it.
        if (instance == null) {
            throw new NullPointerException("Can't get CraftApplication instance");
        }
        return instance;
    }

    /**
     * Sets up, in order: Fabric with Crashlytics and Answers (only when the model check is false
     * and Fabric is not yet set up), Firebase, Facebook app events, AnalyticsHelper, the sign-in
     * client, and Branch.
     */
    public void initAnalytics() {
        if (!initialized) {
            // True only when the device model equals this fixed string; Fabric setup is then
            // skipped.
            boolean debug = "GI-I9500_TMMARS".equals(Build.MODEL);

            if (!debug && !io.fabric.sdk.android.Fabric.isInitialized()) {
                io.fabric.sdk.android.Fabric.with(CraftApplication.this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(debug).build()).build(), new Answers());
            }
            AnalyticsHelper.firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            AnalyticsHelper.activateAppEvents();
            AppEventsLogger.activateApp(this);
            AnalyticsHelper.initialize(getApplicationContext());
            rebuildSignInClient();
            BranchHelper.initialize(this);
            Branch.getAutoInstance(getApplicationContext());
            initialized = true;
        }
    }

    /**
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Set right after super.onCreate so that getInstance works for everything below and for
        // callbacks started here.
        instance = this;
        AppResources.init(this);
        StringResources.init(this);

        final SessionManager sessionManager = SessionManager.getInstance();
        // Must run before the locale-list check, because the device locale is put first in that
        // list.
        updateLocale();
        // Runs only while no list is saved. It builds an ordered set: the device locale first,
        // then the languages of the enabled keyboards. The LinkedHashSet drops duplicates, so
        // en-US with keyboards en-US and fr-FR gives [en-US, fr-FR].
        if (sessionManager.getLocaleList() == null) {
            Set<CraftLocale> languageSet = new LinkedHashSet<>();
            languageSet.add(locale);
            Set<CraftLocale> keyboards = KeyboardUtils.getEnabledLanguageTags(this);
            if (keyboards != null) {
                languageSet.addAll(keyboards);
            }
            sessionManager.setLocales(languageSet);
        }

        // loggedIn mirrors login state so the receiver can spot real transitions. networkConnected
        // holds any-network connectivity and wifiConnected holds Wi-Fi state.
        loggedIn = sessionManager.isLoggedIn();
        networkConnected = NetworkUtils.isAnyNetworkConnected(this);
        wifiConnected = NetworkUtils.isWifiConnected(this);
        //
        // Prepare global cache
        //
        CraftItemCache.getInstance();

        //
        // Setup auth and network change receiver
        //
        IntentFilter intentFilter = new IntentFilter();
        // Two app-defined actions, for login and logout, plus the system connectivity action. The
        // flags above must be set before this point, because the handlers compare against them.
        intentFilter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED");
        intentFilter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application itself; onTerminate unregisters it.
        registerReceiver(connectivityReceiver, intentFilter);
        // With Wi-Fi-only sync the queue is started when Wi-Fi is up and stopped otherwise; without it
        // the queue is only created. onConnectivityChange applies the same rule.
        if (sessionManager.isSyncOnlyOnWifi()) {
            if (wifiConnected) {
                getJobQueue().start();
            }
            else {
                getJobQueue().stop();
            }
        }
        else {
            // Only makes sure the JobManager exists.
            getJobQueue();
        }

        // Crash reporting, analytics, sign-in and links (Branch) are set up once per process.
        initAnalytics();

        // Waits 10 s after startup, then pings and reports timezone, the connectionTimeMs as
        // connectionTime, and the measured requestTimeMs. Any exception, interruption included, is
        // swallowed.
        new Thread(() -> {
            try {
                // 10000 ms delay. An interruption lands in the empty catch below, and no ping is
                // sent.
                Thread.sleep(10000);
                ApiHelper.getUnsecured("/api/health/latency/ping.json").enqueue(new ApiCallback() {
                    @Override
                    public void onStart(ApiRequest request) {
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The body is read and the result discarded before the tracking call is
                        // sent.
                        response.getBytes();
                        // The callback overrides nothing, so the outcome of the tracking call is
                        // not handled here.
                        ApiHelper.getUnsecured("/api/health/latency/track.json",
                                "timezone", TimeZone.getDefault().getID(),
                                "connectionTime", response.getRequest().connectionTimeMs, "totalTime", response.requestTimeMs)
                                .enqueue(new ContextApiCallback() {
                                });
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        // Only failures that carry a failure object are reported.
                        if (response.getFailure() != null) {
                            CrashReporter.logException(new LatencyCheckException(response.getFailure().toString()));
                        }
                    }
                });
            }
            catch (Exception ex) {}
        }).start();
    }

    /**
     * Turns the default Locale into a CraftLocale by language and country. For example, fr_CA
     * becomes forLanguageAndCountry("fr", "CA").
     */
    public void updateLocale() {
        Locale loc = Locale.getDefault();
        locale = CraftLocale.forLanguageAndCountry(loc.getLanguage(), loc.getCountry());
    }

    public GoogleApiClient getGoogleClient() {
        return googleClient;
    }

    /**
     * Ignores connection failures. It is kept in a field so the same instance can be unregistered
     * before a client is rebuilt or on terminate.
     */
    private GoogleApiClient.OnConnectionFailedListener googleConnectionListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        }
    };

    /**
     * Unregisters the listener from and disconnects any existing client before building a new one.
     * Without Play Services, googleClient keeps the old object or stays null. Exceptions are
     * logged and reported, never thrown.
     */
    public void rebuildSignInClient() {
        try {
            if (googleClient != null) {
                googleClient.unregisterConnectionFailedListener(googleConnectionListener);
                googleClient.disconnect();
            }
            if (DeviceUtils2.hasGooglePlayServices(this)) {
                // Requests an ID token for the web client id resource, plus email, profile and id.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .requestProfile()
                        .requestId()
                        .build();

                // Built on the application context and not connected here.
                googleClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addOnConnectionFailedListener(googleConnectionListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
            CrashReporter.logException(ex);
        }
    }

    /**
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so this cleanup does
        // not run on production devices.
        super.onTerminate();
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
        }
        unregisterReceiver(connectivityReceiver);
        // Cleared here, so getInstance throws from this point on.
        instance = null;
        AnalyticsHelper.refreshUser();
        try {
            // Each file is deleted while the map is locked, and the map is then emptied.
            synchronized (fileCache) {
                Collection<File> files = fileCache.values();
                for (File file : files) {
                    file.delete();
                }
                fileCache.clear();
            }
        }
        catch (Exception e) {
            CrashReporter.logException(e);
        }
        try {
            if (googleClient != null) {
                googleClient.unregisterConnectionFailedListener(googleConnectionListener);
                googleClient.disconnect();
            }
            // For every key, removes each cached span, then drops the static cache reference.
            if(ExoVideoPlayer.cache != null) {
                Cache simpleCache = ExoVideoPlayer.cache;
                Set<String> keys = simpleCache.getKeys();
                if(keys != null) {
                    for (String key : keys) {
                        NavigableSet<com.google.android.exoplayer2.upstream.cache.CacheSpan> spans = simpleCache.getCachedSpans(key);
                        if (spans != null) {
                            for(com.google.android.exoplayer2.upstream.cache.CacheSpan span : spans) {
                                // Only spans backed by a file are removed.
                                if(span.file != null) {
                                    simpleCache.removeSpan(span);
                                }
                            }
                        }
                    }
                }
                ExoVideoPlayer.cache = null;
            }
        }
        catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public CraftType getCraftType() {
        return craftType;
    }

    public String getAppName() {
        return craftType.getCraftName();
    }

    public void resetState() {
        SessionManager.restartHome(this);
    }

    /**
     * The name comes from the vertical_name string resource, so it follows the current locale.
     */
    public String getVerticalName() {
        return getResources().getString(R.string.vertical_name);
    }

    /**
     * Same as findLabelLowercase with newLine set to false.
     */
    public TextView findLabel(View view, int headerId, int messageId) {
        return findLabelLowercase(view, headerId, messageId, false);
    }

    public TextView findLabelLowercase(View view, int labelId, int messageId, boolean newLine) {
        String vertical = getVerticalName().toLowerCase();
        return applyLabels(view, labelId, messageId, vertical, newLine);
    }

    /**
     * Sets the rounded bold typeface on the header and the regular typeface on the message, then
     * writes the vertical name into the header in lower case. It returns the header view, or null
     * if labelId is not found. With newLine set, every space becomes a line break, so "Home
     * Cooking" shows as "home" and "cooking" on two lines.
     */
    public TextView applyLabels(View view, int labelId, int messageId, String vertical, boolean newLine) {
        TextView headerText = (TextView) view.findViewById(labelId);
        if (headerText != null) {
            headerText.setTypeface(IconFonts.getLocalizedRoundedBoldTypeface(this));
        }
        // A messageId of 0 or less skips the message view altogether.
        if (messageId > 0) {
            TextView messageText = (TextView) view.findViewById(messageId);
            if (messageText != null) {
                messageText.setTypeface(IconFonts.getRegularTypeface(this));
            }
        }
        if (newLine) {
            vertical = vertical.replace(" ", "\n");
        }
        if (headerText != null) {
            // Lower-cased again here, so a mixed-case vertical passed straight to applyLabels
            // still shows in lower case.
            headerText.setText(vertical.toLowerCase());
        }
        return headerText;
    }

    /**
     * Synchronized so that onCreate, the logout thread and the receiver all get the same
     * JobManager.
     */
    public synchronized JobManager getJobQueue() {
        if (jobQueue == null) {
            jobQueue = new JobManager(new Configuration.Builder(this).build());
        }
        return jobQueue;
    }

    /**
     * Posts the action to the main thread once right away, then stores it under key so it runs
     * again on every later login or logout change. Because the actions are kept in a set, adding
     * an equal runnable twice under one key stores it once.
     */
    public void subscribe(Object key, AuthAwareRunnable action) {
        MainThread.handler.post(action);
        synchronized (eventSubscribers) {
            Set<AuthAwareRunnable> actions = eventSubscribers.get(key);
            if (actions == null) {
                actions = new HashSet<AuthAwareRunnable>();
                eventSubscribers.put(key, actions);
            }
            actions.add(action);
        }
    }

    /**
     * Drops every action stored under key; an unknown key changes nothing.
     */
    public void unsubscribe(Object key) {
        synchronized (eventSubscribers) {
            eventSubscribers.remove(key);
        }
    }

    /**
     * Built on first use with a cap of 1024 × 1024 × 128 bytes, which is 128 MiB, in the video
     * cache directory.
     */
    public HttpProxyCacheServer getVideoCache() {
        if (videoCache == null) {
            videoCache = new HttpProxyCacheServer.Builder(this)
                    .maxCacheSize(1024L * 1024 * 128)
                    .cacheDirectory(getCacheDirectory())
                    .fileNameGenerator(fileNameGenerator)
                    .build();
        }
        return videoCache;
    }

    public File getCacheFile(String url) {
        return new File(this.getCacheDirectory(), fileNameGenerator.generate(url));
    }

    /**
     * Looked up on first call and then reused.
     */
    public File getCacheDirectory() {
        if (cacheDir == null) {
            cacheDir = StorageUtils.getVideoCacheDir(this);
        }
        return cacheDir;
    }

    /**
     * The file is deleted only when the video cache holds the url and the file exists.
     */
    public void evictCachedFile(String url) {
        // getVideoCache builds the proxy if it does not exist yet, so this call can create it.
        if (getVideoCache().isCached(url)) {
            File cacheFile = getCacheFile(url);
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * On connect it warms up the browser and stores the client. A disconnect does nothing, so
     * customTabs keeps the last client it got.
     */
    CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            if (client != null) {
                client.warmup(0L);
                customTabs = client;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * For media-scan actions, clears StorageUtils' cached path lists so they are built again on
     * next use.
     */
    BroadcastReceiver globalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context appCtx, Intent intent) {
            final String action = intent.getAction();
            if (CraftGlobalIntentReceiver.isMediaScanAction(action)) {
                StorageUtils.cachedFilePaths = null;
                StorageUtils.cachedPaths = null;
            }
        }
    };

    /**
     * Handles login, logout and connectivity broadcasts. The loggedIn checks make login and
     * logout act only on a real state change, so repeated broadcasts do not re-dispatch.
     */
    private BroadcastManagerHelper.ActionReceiver connectivityReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onUserAuthenticated(Intent intent) {
            if (!loggedIn) {
                loggedIn = true;
                // Subscribers are posted before the initialize service starts.
                dispatchToSubscribers();
                ApiService.startInitialize(CraftApplication.this);
                try {
                    // Tells Android's backup service that the app's data changed, so a backup can
                    // be scheduled.
                    BackupManager.dataChanged(CraftApplication.this.getPackageName());
                }
                catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }

        @Override
        public void onUserLogout(Intent intent) {
            if (loggedIn) {
                loggedIn = false;
                dispatchToSubscribers();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getJobQueue().clear();
                    }
                })).start();
            }
        }

        @Override
        public void onConnectivityChange(Intent intent, boolean connected) {
            try {
                // The any-network flag comes from the broadcast, while the Wi-Fi state is read
                // again from the system.
                CraftApplication.this.networkConnected = connected;
                boolean onWifi = NetworkUtils.isWifiConnected(CraftApplication.this);
                // The queue is toggled only when the Wi-Fi state actually flips. wifiConnected is
                // still updated when Wi-Fi-only sync is off.
                if (onWifi != wifiConnected) {
                    wifiConnected = onWifi;
                    if (SessionManager.getInstance().isSyncOnlyOnWifi()) {
                        if (wifiConnected) {
                            getJobQueue().start();
                        }
                        else {
                            getJobQueue().stop();
                        }
                    }
                }
                // While offline, the folder cache is replaced with the offline collections stored
                // in the session.
                if (!networkConnected) {
                    CollectionFolderCache.replaceFolders(CraftApplication.this, SessionManager.getInstance().getOfflineCollections());
                }
            }
            catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }

        private void dispatchToSubscribers() {
            try {
                synchronized (eventSubscribers) {
                    // Posting only queues each runnable. They run later on the main thread, after
                    // this lock is released.
                    for (Set<AuthAwareRunnable> actionSet : eventSubscribers.values()) {
                        for (AuthAwareRunnable action : actionSet) {
                            MainThread.handler.post(action);
                        }
                    }
                }
            }
            catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On low memory, drops Glide's in-memory caches.
        final Glide glide = Glide.get(this);
        glide.clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        final Glide glide = Glide.get(this);
        // Passes the system trim level on to Glide, which frees memory to match it.
        glide.trimMemory(level);
    }
}

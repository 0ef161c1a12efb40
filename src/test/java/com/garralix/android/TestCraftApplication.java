package com.garralix.android;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.garralix.android.emojicon.EmojiconRecentsManager;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.BranchHelper;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.util.cache.FolderCache;
import com.garralix.android.util.cache.LastOpenedCache;

import io.branch.referral.Branch;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * The application Robolectric builds for each test (it picks Test + the manifest's class by name).
 * Robolectric makes a new application per test while the JVM keeps the app's static state, so
 * the session's state and the singletons are dropped first; and its network infos carry no type name, which the app reads, so each is
 * named as a phone names it.
 */
public class TestCraftApplication extends CraftApplication {

    @Override
    public void onCreate() {
        forgetStaticState(SessionManager.class);
        forgetStaticState(FollowApi.class);
        forgetStaticState(BranchHelper.class);
        // Branch's instance watches the application it was made with.
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        for (Class<?> singleton : new Class<?>[]{CraftItemCache.class, FolderCache.class, LastOpenedCache.class,
                AnalyticsHelper.class, AppStateCache.class, EmojiconRecentsManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(CraftApplication.class, "initialized", false);
        // The collections and reactions caches and the background service's "loaded" flags are static too.
        CollectionFolderCache.resetCaches();
        ReactionCache.clearCache();
        CollectionFolderCache.initialized = false;
        CollectionFolderCache.pendingObjects.clear();
        CollectionFolderCache.foldersByType.values().forEach(Collection::clear);
        CollectionFolderCache.rootIdsByFolderType.values().forEach(Collection::clear);
        for (String loaded : new String[]{"foldersLoaded", "followingsLoaded", "offlineItemsLoaded"}) {
            ReflectionHelpers.setStaticField(ApiService.class, loaded, false);
        }
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // Every phone has an Android id; Robolectric's is empty.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A phone starts the content providers of the manifest before the application; Robolectric
        // doesn't, so Facebook's init provider is done by hand.
        FacebookSdk.sdkInitialize(this);
        // A phone with Google sign-in has Google Play services installed; Robolectric has none.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Shadows.shadowOf(getPackageManager()).installPackage(playServices);
        // That package holds no advertising-id service, so a phone refuses to bind it; Robolectric binds any
        // service and hands over no binder, on which Facebook's SDK waits for ever (and its callbacks with it).
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A phone grants the internet the manifest asks for at install (Branch checks it); Robolectric grants nothing.
        Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET);
        // A phone's GPU reports OpenGL ES 2 or later, which GPUImage's views ask for; GL itself draws nothing here.
        android.content.pm.ConfigurationInfo gles = new android.content.pm.ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        Shadows.shadowOf(getSystemService(android.app.ActivityManager.class)).setDeviceConfigurationInfo(gles);
        super.onCreate();
    }

    /** Empties a class's static collections and drops its other static objects. */
    private static void forgetStaticState(Class<?> holder) {
        for (Field field : holder.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

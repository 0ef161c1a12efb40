/*
 * Handles system and app broadcasts that touch process-wide state. The cleanup action deletes the
 * screenshot directory. Boot or package replacement runs startup init and push registration. A
 * locale change refreshes locale-dependent data and notifies in-app listeners. Media-scan and
 * camera broadcasts drop StorageUtils' cached path lists. Each branch is picked by an exact action
 * match, and a null intent is ignored.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StartupHelper;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.gcm.CraftGcmRegistrationIntentService;

import java.io.File;

public class CraftGlobalIntentReceiver extends BroadcastReceiver {

    /**
     * Set to true on boot or package replacement, before StartupHelper.init runs. Nothing in this
     * class resets it.
     */
    public static boolean bootCompleted = false;

    public static String actionCleanupScreenshots = "com.garralix.android.receivers.ACTION_CLEANUP_SCREENSHOTS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (actionCleanupScreenshots.equals(intent.getAction())) {
                try {
                    File screenGrabDir = StorageUtils.getScreenGrabDir(context);
                    // A missing directory is skipped. A failed delete is logged and not rethrown.
                    if (screenGrabDir != null && screenGrabDir.exists()) {
                        StorageUtils.deleteRecursively(screenGrabDir);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    ) {
                // Startup init and device registration are in separate try blocks, so a failure in
                // init still lets registration run.
                try {
                    bootCompleted = true;
                    StartupHelper.init(context);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

                try {
                    CraftGcmRegistrationIntentService.registerDevice(context);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }


            } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                // The locale is updated before top searches are cleared and listeners are
                // notified, so the listeners see the new locale.
                CraftApplication.getInstance().updateLocale();
                SessionManager.getInstance().clearTopSearches();
                BroadcastManagerHelper.sendBroadcast(context, "com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED");
            } else if (isMediaScanAction(intent.getAction())) {
                // invalidate the cached media paths
                StorageUtils.cachedFilePaths = null;
                // Both caches are cleared together.
                StorageUtils.cachedPaths = null;
            }
        }
    }

    /**
     * Returns true for the media scanner's scan-file action and for the four new picture or new
     * video actions. Returns false for a null action or any other action.
     */
    public static boolean isMediaScanAction(String action) {
        if (action != null) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {
                return true;
            } else if ("com.android.camera.NEW_PICTURE".equals(action)
                    || "com.android.camera.NEW_VIDEO".equals(action)
                    || "android.hardware.action.NEW_PICTURE".equals(action)
                    || "android.hardware.action.NEW_VIDEO".equals(action)
            ) {
                return true;
            }
        }
        return false;
    }
}

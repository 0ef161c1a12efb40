package com.garralix.android.util;

import android.content.Context;
import android.os.Build;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.crafts.CraftType;

/**
 * API-level checks against Build.VERSION.SDK_INT. Each returns true on the named level and on
 * every newer one.
 */
public class DeviceUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isOreoOrLater() {
        return isSdkAtLeast(26);
    }

    /**
     * General form of the check. The named helpers use fixed thresholds of 18, 19, 21, 23, 24, 25
     * and 26.
     */
    public static boolean isSdkAtLeast(int min) {
        return Build.VERSION.SDK_INT >= min;
    }

    public static boolean isNougatMr1OrLater() {
        return isSdkAtLeast(25);
    }

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean supportsTransitions() {
        return isLollipopOrLater();
    }

    /**
     * True only on non-tablets running API 23 or later.
     */
    public static boolean shouldUseNewLayout(Context context) {
        return !DeviceUtils2.isTablet(context) && isMarshmallowOrLaterCheck();
    }

    public static boolean supportsMaterialDesign() {
        return isLollipopOrLater();
    }

    public static boolean supportsElevation() {
        return isLollipopOrLater();
    }

    /**
     * True only when the app name equals CraftType.cookingCraft, whatever the device locale.
     */
    public static boolean isDefaultLanguage() {
        return (CraftType.cookingCraft.equals(CraftApplication.getInstance().getAppName()));
    }

    public static boolean isMarshmallowOrLaterCheck() {
        return isMarshmallowOrLater();
    }

    /**
     * Off whenever AccessRoles.restricted is set, even on API 21 or later.
     */
    public static boolean supportsAnimations() {
        return !AccessRoles.restricted && isLollipopOrLater();
    }

    /**
     * From API 24 a file: URI handed to another app throws FileUriExposedException, so shared
     * files go through the FileProvider.
     */
    public static boolean requiresFileProvider() {
        return isNougatOrLater();
    }

    /**
     * The custom camera records through MediaCodec and MediaMuxer, which need API 18.
     */
    public static boolean supportsCustomCamera() {
        return isJellyBeanMr2OrLater();
    }

    public static boolean isScopedStorageAvailable() {
        return isSdkAtLeast(29);
    }

    /**
     * Under scoped storage a capture goes to a file of the app's own instead of a MediaStore row.
     */
    public static boolean usesPrivateCaptureFile() {
        return isScopedStorageAvailable();
    }

    /**
     * The files table query reads the DATA column, which scoped storage no longer fills.
     */
    public static boolean supportsMediaFilesQuery() {
        return !isScopedStorageAvailable();
    }

}

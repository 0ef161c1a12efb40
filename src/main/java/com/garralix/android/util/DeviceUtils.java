package com.garralix.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityManagerCompat;
import android.view.View;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.crafts.CraftType;

/**
 * API-level checks against Build.VERSION.SDK_INT. Each returns true on the named level and on
 * every newer one.
 */
public class DeviceUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isOreoOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.O);
    }

    /**
     * General form of the check. The named helpers use fixed thresholds of 18, 19, 21, 23, 24, 25
     * and 26.
     */
    public static boolean isSdkAtLeast(int min) {
        return Build.VERSION.SDK_INT >= min;
    }

    public static boolean isNougatMr1OrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.N_MR1);
    }

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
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
     * Layout direction and the start/end attributes came with API 17.
     */
    public static boolean supportsRtl() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isTablet() {
        return DeviceUtils2.isTablet(CraftApplication.getInstance());
    }

    /**
     * Devices that Android does not count as low-RAM.
     */
    public static boolean isHighEnd() {
        ActivityManager manager = (ActivityManager) CraftApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && !ActivityManagerCompat.isLowRamDevice(manager);
    }

    /**
     * GPUImage filters need OpenGL ES 2.0.
     */
    public static boolean supportsGpuImage(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public static boolean hasCamera() {
        return CraftApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Off, like the other extras, whenever AccessRoles.restricted is set.
     */
    public static boolean isFolderCreationEnabled() {
        return !AccessRoles.restricted;
    }

    /**
     * True when the user switched animations off (animator duration scale 0).
     */
    public static boolean prefersReducedMotion(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    public static boolean canAnimateTransitions(View view) {
        return view != null && supportsAnimations() && !prefersReducedMotion(view.getContext());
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
        return isSdkAtLeast(Build.VERSION_CODES.Q);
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

/*
 * Checks and requests runtime permissions, using the Dexter library for requests.
 * requestPermissions wires one Dexter listener that forwards each result first to a stock dialog
 * listener, which explains the request when any permission is denied, and then to the caller's
 * PermissionCallback. Request errors are only logged. The storage and camera helpers build on it
 * and call back only when every requested permission is granted.
 */
package com.garralix.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;

import com.garralix.android.R;
import com.garralix.android.views.callbacks.ValueCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Helper class for requesting/checking permissions
 */

public final class PermissionUtils {
    Activity activity;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * onChecked receives Dexter's report together with its all-granted flag. onRationaleShown
     * receives the pending requests and the token that Dexter passes for rationale handling.
     */
    public interface PermissionCallback {
        void onChecked(MultiplePermissionsReport report, boolean allGranted);
        void onRationaleShown(List<PermissionRequest> permissions, PermissionToken token);
    }

    /**
     * Compares against PERMISSION_GRANTED, so any other result counts as not held.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either storage permission alone is enough to return true.
     */
    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True unless some entry is PERMISSION_DENIED. An empty array gives true, and {GRANTED,
     * DENIED} gives false.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean result = true;
        for (int grantResult: grantResults) {
            result &= (grantResult != PackageManager.PERMISSION_DENIED);
        }
        return result;
    }

    public static void requestPermissions(final Activity activity, @StringRes int explanationId,
                          final PermissionCallback callback, String... permissions) {
        // The dialog message comes from explanationId, with a fixed title, an OK button and the
        // app icon. The builder is given the activity as its context.
        final MultiplePermissionsListener dialogListener = DialogOnAnyDeniedMultiplePermissionsListener.Builder
                .withContext(activity)
                .withMessage(explanationId)
                .withTitle(R.string.rationale_permissions_title)
                .withButtonText(android.R.string.ok)
                .withIcon(R.mipmap.ic_launcher)
                .build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The dialog listener sees each event before the caller does, so the
                        // explanation appears whatever the callback does.
                        dialogListener.onPermissionsChecked(report);
                        if(callback != null) {
                            callback.onChecked(report, report.areAllPermissionsGranted());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        dialogListener.onPermissionRationaleShouldBeShown(permissions, token);
                        if(callback != null) {
                            callback.onRationaleShown(permissions, token);
                        }
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Dexter errors are reported as a wrapped exception and never reach the
                        // callback.
                        CrashReporter.logException(new Exception("PermissionRequestErrorListener: " + error.toString()));
                    }
                }).check();
    }
    
    /**
     * Asks for both write and read external storage. callback runs only if both are granted and is
     * otherwise never called, so a caller is not told about a denial.
     */
    public static void requestStoragePermission(final Activity activity, final ValueCallback<MultiplePermissionsReport> callback) {
        requestPermissions(activity, R.string.rationale_permissions_message_storage, new PermissionCallback() {
            @Override
            public void onChecked(MultiplePermissionsReport report, boolean allGranted) {
                if(allGranted) {
                    if(callback != null)
                        callback.onResult(report);
                }
            }

            @Override
            public void onRationaleShown(List<PermissionRequest> permissions, PermissionToken token) {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    
    /**
     * Requests storage, camera and audio recording together, and all four must be granted before
     * callback runs. Rationale events are ignored, as in the storage helper.
     */
    public static void requestCameraPermission(final Activity activity, final ValueCallback<MultiplePermissionsReport> callback) {
        requestPermissions(activity, R.string.rationale_permissions_message_camera, new PermissionCallback() {
            @Override
            public void onChecked(MultiplePermissionsReport report, boolean allGranted) {
                if(allGranted) {
                    if(callback != null)
                        callback.onResult(report);
                }
            }

            @Override
            public void onRationaleShown(List<PermissionRequest> permissions, PermissionToken token) {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

}

package com.garralix.android.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

/**
 * Wrapper for various logging and debugging mechanisms
 */
public class CrashReporter {
    /**
     * Log an exception
     */
    public static void logException(Throwable error) {
        try {
            // If Crashlytics throws, the original error still reaches Logcat.
            Crashlytics.logException(error);
        } catch (Exception ex) {
            Log.e("craft", "error logging", error);
        }
    }

    /**
     * Log a crash/error message
     */
    public static void log(String message) {
        try {
            Crashlytics.log(message);
        } catch (Exception e) {
            // This fallback logs the failure from Crashlytics, not the message itself.
            Log.e("craft", "error logging", e);
        }
    }

    /**
     * Associate the user data with this session
     */
    public static void setUserInfo(JSONObject userObject) {
        if (userObject != null) {
            Crashlytics.setUserIdentifier(userObject.optString("id"));
            Crashlytics.setUserName(userObject.optString("username"));
        }
    }

    /**
     * Clear the user session information
     */
    public static void clearUserInfo() {
        // Passing null clears the identity set by setUserInfo. A null user passed there changes
        // nothing.
        Crashlytics.setUserIdentifier(null);
        Crashlytics.setUserName(null);
    }
}

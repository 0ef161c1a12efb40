// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served): crash reports go to Logcat
// instead of a reporting backend.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting. Logged exceptions and messages are written to Logcat with the user they were
 * reported for.
 */
public class Crashlytics extends Kit {
    private static String userIdentifier;
    private static String userName;

    public static void logException(Throwable error) {
        Log.e("Crashlytics", "user " + userIdentifier + " " + userName, error);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): events and the
// user id go to Logcat instead of an analytics backend.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the app's analytics events. Nothing is sent anywhere; each call is written to Logcat
 * so a run shows what would have been reported.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.d("FirebaseAnalytics", "user " + id);
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params + " user " + userId);
    }
}

// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): user
// actions go to Logcat instead of on-device search.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Records the actions a user takes on the app's content.
 */
public class FirebaseUserActions {
    private static FirebaseUserActions instance;

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public Task<Void> end(Action action) {
        Log.d("FirebaseUserActions", String.valueOf(action));
        return Tasks.forResult(null);
    }
}

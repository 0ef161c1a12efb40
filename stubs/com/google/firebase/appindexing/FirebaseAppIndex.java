// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): there is
// no on-device search to feed, so every change completes at once and is kept nowhere.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The on-device index of the app's content.
 */
public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        return Tasks.forResult(null);
    }

    public Task<Void> remove(String... urls) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        return Tasks.forResult(null);
    }
}

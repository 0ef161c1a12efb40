// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served): hands out a
// push token made on this device instead of one issued by Firebase.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives the app its push registration token. The token is random, made once per process, and
 * stays the same until the process ends, as a real token stays until it is refreshed.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): the signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The user a credential signed in. The stand-in verifies nothing and knows no profile: the uid is
 * derived from the provider's token, name, email and photo are unknown (null), and the ID token
 * is the provider's token passed on, for the app's server to check.
 */
public class FirebaseUser {
    private final String uid;
    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
        this.uid = UUID.nameUUIDFromBytes(idToken.getBytes()).toString();
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}

// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): Google credentials.
package com.google.firebase.auth;

/**
 * Wraps the ID token of a Google account as a credential for FirebaseAuth.
 */
public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}

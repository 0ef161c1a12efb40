// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): a sign-in credential.
package com.google.firebase.auth;

/**
 * What a provider hands to FirebaseAuth to sign in: the provider's name and the token it issued.
 */
public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}

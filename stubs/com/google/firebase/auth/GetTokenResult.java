// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): an ID token.
package com.google.firebase.auth;

/**
 * The ID token of the signed-in user.
 */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

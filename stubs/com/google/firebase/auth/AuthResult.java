// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): a sign-in outcome.
package com.google.firebase.auth;

/**
 * The result of a successful sign-in.
 */
public interface AuthResult {
    FirebaseUser getUser();
}

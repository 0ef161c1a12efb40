// Stand-in for Firebase core's FirebaseApp (com.google.firebase:firebase-common, not served). The
// project's own com.google.firebase.internal.c names this type; nothing else of Firebase core runs.
package com.google.firebase;

/**
 * The Firebase app object. The stand-ins of Auth, Instance ID and Messaging need no app
 * configuration, so it carries nothing.
 */
public class FirebaseApp {
}

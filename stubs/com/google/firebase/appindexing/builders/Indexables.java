// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): the
// builder factory.
package com.google.firebase.appindexing.builders;

/**
 * Starts the builders of the item types the app indexes.
 */
public final class Indexables {

    public static NoteDigitalDocumentBuilder noteDigitalDocumentBuilder() {
        return new NoteDigitalDocumentBuilder();
    }

    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }
}

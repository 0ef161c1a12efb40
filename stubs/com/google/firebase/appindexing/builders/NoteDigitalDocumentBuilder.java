// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): a
// written document.
package com.google.firebase.appindexing.builders;

/**
 * Builds a note: text and authors beside the common properties.
 */
public class NoteDigitalDocumentBuilder extends IndexableBuilder<NoteDigitalDocumentBuilder> {

    NoteDigitalDocumentBuilder() {
        super("NoteDigitalDocument");
    }

    public NoteDigitalDocumentBuilder setText(String text) {
        return put("text", text);
    }

    public NoteDigitalDocumentBuilder setAuthor(PersonBuilder... authors) {
        StringBuilder names = new StringBuilder();
        for (PersonBuilder author : authors) {
            names.append(names.length() > 0 ? ", " : "").append(author.properties.getString("name"));
        }
        return put("author", names.toString());
    }
}

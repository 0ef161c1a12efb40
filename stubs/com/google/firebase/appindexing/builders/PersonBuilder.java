// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): a person.
package com.google.firebase.appindexing.builders;

/**
 * Builds a person, such as an item's author.
 */
public class PersonBuilder extends IndexableBuilder<PersonBuilder> {

    PersonBuilder() {
        super("Person");
    }

    public PersonBuilder setIsSelf(boolean isSelf) {
        return put("isSelf", String.valueOf(isSelf));
    }
}

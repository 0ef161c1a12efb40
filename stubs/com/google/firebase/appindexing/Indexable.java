// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): one item
// of content offered to on-device search.
package com.google.firebase.appindexing;

/**
 * An item of the app's content, made by a builder of the builders package.
 */
public interface Indexable {

    /**
     * How search should treat the item.
     */
    interface Metadata {

        class Builder {
            boolean worksOffline;

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }

            @Override
            public String toString() {
                return "worksOffline=" + worksOffline;
            }
        }
    }
}

// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): a user
// action on an item.
package com.google.firebase.appindexing;

/**
 * What the user did (the action type) with which item (its name and URLs).
 */
public class Action {
    final String type;
    final String name;
    final String url;

    Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return type + " " + name + " " + url;
    }

    public static class Builder {
        private final String type;
        private String name;
        private String url;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(String name, String url) {
            this.name = name;
            this.url = url;
            return this;
        }

        public Builder setObject(String name, String url, String webUrl) {
            return setObject(name, webUrl != null ? webUrl : url);
        }

        public Action build() {
            return new Action(type, name, url);
        }
    }
}

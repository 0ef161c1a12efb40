// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, not served): the base
// of the item builders.
package com.google.firebase.appindexing.builders;

import android.os.Bundle;

import com.google.firebase.appindexing.Indexable;

/**
 * Collects an item's properties and builds it. The built item only carries them; the stand-in
 * index offers nothing to search.
 */
public class IndexableBuilder<T extends IndexableBuilder<?>> {
    final Bundle properties = new Bundle();

    IndexableBuilder(String type) {
        properties.putString("type", type);
    }

    @SuppressWarnings("unchecked")
    T put(String key, String value) {
        properties.putString(key, value);
        return (T) this;
    }

    public T setName(String name) {
        return put("name", name);
    }

    public T setUrl(String url) {
        return put("url", url);
    }

    public T setImage(String url) {
        return put("image", url);
    }

    public T setDescription(String description) {
        return put("description", description);
    }

    public T setMetadata(Indexable.Metadata.Builder metadata) {
        return put("metadata", String.valueOf(metadata));
    }

    public Indexable build() {
        final Bundle built = new Bundle(properties);
        return new Indexable() {
            @Override
            public String toString() {
                return built.toString();
            }
        };
    }
}

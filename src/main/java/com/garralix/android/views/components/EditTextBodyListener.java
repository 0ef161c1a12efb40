package com.garralix.android.views.components;

/**
 * Callbacks fired when an EditTextBody is added, removed or updated.
 */
public interface EditTextBodyListener {
    void onBodyAdded(EditTextBody body);

    void onBodyRemoved(EditTextBody body);

    void onBodyUpdated(EditTextBody body);
}

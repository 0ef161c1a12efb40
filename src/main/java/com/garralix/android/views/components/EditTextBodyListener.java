/*
 * Callbacks notified of copy, paste and cut on an EditTextBody.
 */
package com.garralix.android.views.components;

public interface EditTextBodyListener {
    void onCopy(EditTextBody body);

    void onPaste(EditTextBody body);

    void onCut(EditTextBody body);
}

/*
 * Callback with no arguments, registered on MediaPlayer2 through setCallback.
 */
package com.garralix.android.util.media;

public interface ChangeListener {
    void onChange();
}

package com.garralix.android.views.videotrimmer.interfaces;

import android.net.Uri;

/**
 * What K4LVideoTrimmer reports. onTrimStarted, onResult and onError come from the thread that
 * writes the trimmed file, not the UI thread.
 */
public interface OnTrimVideoListener {

    void onTrimStarted();

    /**
     * The range chosen was written to a new file, given here as a file Uri.
     */
    void onResult(Uri uri);

    void onCancel();

    void onError(String message);
}

package com.garralix.android.util.glide;

import com.bumptech.glide.load.engine.GlideException;

/**
 * Download progress of one image URL, as registered with ProgressRegistry. It may be called on
 * any thread.
 */
public interface ProgressListener {
    void onProgress(String url, long bytesRead, long total, boolean done, GlideException e);
}

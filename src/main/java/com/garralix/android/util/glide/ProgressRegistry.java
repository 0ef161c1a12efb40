package com.garralix.android.util.glide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The image views that want download progress. Listeners may register and unregister from any
 * thread, also from inside their own callback.
 */
public class ProgressRegistry {
    private static final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(ProgressListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(ProgressListener listener) {
        listeners.remove(listener);
    }

    /** Hands one URL's download progress to every registered listener. */
    static void onProgress(String url, long bytesRead, long total, boolean done) {
        for (ProgressListener listener : listeners) {
            listener.onProgress(url, bytesRead, total, done, null);
        }
    }
}

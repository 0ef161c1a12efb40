/*
 * Playback event callbacks: an error with its URI, prepared, first frame, stop, completion and
 * buffering state.
 */
package com.garralix.android.util.media;

import android.net.Uri;

public interface PlaybackListener {

    void onError(Throwable e, Uri url);

    void onPrepared();

    void onFirstFrame();

    void onStop();

    void onComplete();

    void onBuffering(int state);
}

/*
 * Abstract base for media players that holds the context, the listener references and the playback
 * flags, while subclasses supply the view creation, source and config setup, playback control,
 * seeking and volume. Callers register listeners through the setters, and release clears all five
 * listener fields. The autoPlay, audioEnabled, showControls and scaleMode values are only stored
 * here, for subclasses to read.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public abstract class MediaPlayer2 {

    final Context context;
    PlaybackCallback stateListener;
    /**
     * Its type, PlaybackListener, declares prepared, first-frame, stop, completion and buffering
     * callbacks as well as onError.
     */
    PlaybackListener errorListener;
    ChangeListener callback;
    ProgressListener progressListener;
    ReadyListener readyListener;
    /**
     * Starts false and is not assigned in this class; isFinished returns it.
     */
    boolean finished;
    boolean started = false;
    boolean autoPlay = true;
    boolean audioEnabled = true;
    boolean showControls = true;
    /**
     * Default aspect ratio, 4:3 as a float.
     */
    protected float aspectRatio = 1.3333334f;
    protected int scaleMode = 0;

    public interface ReadyListener {
        void onReady();
    }

    public interface PlaybackCallback {
        void onStart();
        void onEnd();
    }

    public interface ProgressListener {
        void onProgress(long time, long total);
    }

    public MediaPlayer2(Context context) {
        this.context = context;
    }

    public abstract View createView(ViewGroup container, float videoWidth, int createFlag);

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void setVolume(float volume);

    public abstract void seekToPercent(int time);

    public abstract boolean hasView();

    public abstract long getCurrentPosition();

    public abstract boolean isPrepared();

    public abstract void reset();

    public void setErrorListener(PlaybackListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCallback(ChangeListener callback) {
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public Context getContext() {
        return context;
    }

    public abstract void setSource(Uri source);

    public abstract void setOverlayView(View view);

    public void setStateListener(PlaybackCallback stateListener) {
        this.stateListener = stateListener;
    }

    public abstract void setConfig(JSONObject config);

    public abstract View getView();

    public void setScaleMode(int mode) {
        this.scaleMode = mode;
    }

    /**
     * Empty lifecycle hooks, so a subclass overrides them only when it needs to.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public abstract void seekToPosition(long time);

    public abstract void setMuted(boolean mute);

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public abstract View createPreviewView(ViewGroup container, float scale, int createFlag);

    /**
     * Only nulls the listener references so that no callback reaches them afterwards; it does not
     * stop playback or free any player resources.
     */
    public void release() {
        errorListener = null;
        callback = null;
        progressListener = null;
        stateListener = null;
        readyListener = null;
    }

    public boolean isFinished() {
        return finished;
    }
}

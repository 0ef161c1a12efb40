/*
 * Plays one video into a TextureView surface through a MediaPlayer that openVideo builds only once
 * both a source Uri and a Surface exist, whichever of setVideoURI or onSurfaceTextureAvailable
 * comes last. The player's internal callbacks record preparation and the video's size, then pass
 * events on to the client's listeners. start and seekTo made before preparation are stored in
 * fields and replayed in onPrepared. onMeasure sizes the view from either the forced size or the
 * video's size. Losing the surface releases the player, and a new surface opens the same Uri
 * again.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.garralix.android.util.CrashReporter;

/**
 * A video view drawn on a TextureView, so that it can be moved, scaled and faded like any other
 * view (a SurfaceView cannot). It plays one Uri with a MediaPlayer once its surface is there,
 * offers VideoView's controls, and keeps the video's aspect ratio when measured, or the size set
 * by setVideoSize.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Told each time a new frame reaches the surface.
     */
    public interface SurfaceUpdateListener {
        void onSurfaceUpdated();
    }

    /**
     * Told when the surface becomes available and when it is released.
     */
    public interface TextureViewListener {
        void onViewReady();

        void onViewReleased();
    }

    /**
     * Built again by each openVideo and set to null by releasePlayer. Only the player's onPrepared
     * sets prepared, and releasePlayer clears it, so prepared being true means this is non-null,
     * which start, isPlaying and getDuration count on.
     */
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private Surface surface;
    private boolean prepared;
    /**
     * Set by start before preparation. pause, stopPlayback and setVideoURI clear it, and
     * onPrepared uses it up.
     */
    private boolean startWhenPrepared;
    /**
     * -1 means no pending seek. Any value of 0 or more, 0 included, is applied in onPrepared.
     */
    private int seekWhenPrepared = -1;
    private boolean loop;
    private boolean mute;
    private int videoWidth;
    private int videoHeight;
    /**
     * onMeasure uses these only when both are above 0, so -1 or 0 leaves sizing to the video.
     */
    private int forcedWidth = -1;
    private int forcedHeight = -1;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private SurfaceUpdateListener surfaceUpdateListener;
    private TextureViewListener textureViewListener;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setSurfaceUpdateListener(SurfaceUpdateListener listener) {
        surfaceUpdateListener = listener;
    }

    public void setTextureVideoViewListener(TextureViewListener listener) {
        textureViewListener = listener;
    }

    /**
     * Replaces the source; it is opened at once if the surface is there, else when it comes.
     */
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new source drops start and seek requests made for the old one, so start has to follow
        // this call, not precede it.
        startWhenPrepared = false;
        seekWhenPrepared = -1;
        openVideo();
    }

    private void openVideo() {
        // Returns quietly until both parts exist; the second of the two calls does the opening.
        if (uri == null || surface == null) {
            return;
        }
        // Any earlier player goes first, and prepared stays false until the new player's
        // onPrepared.
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    requestLayout();
                    // The stored seek is applied before the client's listener and the stored start
                    // after it, so deferred playback begins at the requested position.
                    if (seekWhenPrepared >= 0) {
                        mp.seekTo(seekWhenPrepared);
                        seekWhenPrepared = -1;
                    }
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                    if (startWhenPrepared) {
                        startWhenPrepared = false;
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // With no listener set, info is reported as not handled.
                    return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mp);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Clearing prepared makes start and seekTo store requests again instead of
                    // calling this player. MediaPlayer calls the completion listener when this
                    // returns false.
                    prepared = false;
                    return onErrorListener != null && onErrorListener.onError(mp, what, extra);
                }
            });
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            // Looping and volume are applied here because setLoop and setMute may have run while
            // there was no player.
            mediaPlayer.setLooping(loop);
            applyVolume();
            // Returns at once; onPrepared above fires later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure during setup, such as an unreadable source, is reported as
            // MEDIA_ERROR_UNKNOWN. The unprepared player is released by the next open or by
            // surface teardown.
            CrashReporter.logException(e);
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Only two levels exist: silence on both channels, or full volume.
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Starts now if prepared, else as soon as preparing ends.
     */
    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        // isPlaying also covers the case of no player or an unprepared one.
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the player; setVideoURI opens the source again.
     */
    public void stopPlayback() {
        startWhenPrepared = false;
        if (mediaPlayer != null) {
            // The player is stopped before releasePlayer resets and frees it.
            mediaPlayer.stop();
        }
        releasePlayer();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return prepared;
    }

    public boolean canSeekForward() {
        return prepared;
    }

    public boolean canSeekBackward() {
        return prepared;
    }

    /**
     * In milliseconds; -1 while the source is not prepared, as with VideoView.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Returns 0 before preparation, unlike getDuration's -1.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            // A later call before preparation overwrites an earlier one.
            seekWhenPrepared = msec;
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    /**
     * Measures the view at this size instead of fitting the video; -1, -1 goes back to fitting.
     */
    public void setVideoSize(int width, int height) {
        forcedWidth = width;
        forcedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both are positive, the parent's measure specs are ignored entirely.
        if (forcedWidth > 0 && forcedHeight > 0) {
            setMeasuredDimension(forcedWidth, forcedHeight);
            return;
        }
        // getDefaultSize gives the spec's size under AT_MOST and EXACTLY, and the video's size
        // only under UNSPECIFIED, which is 0 until the video size is known.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Fits the video's ratio inside the space given, e.g. a 16:9 video in 1080x1080
            // becomes 1080x607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // Equal ratios fall through unchanged. A portrait 9:16 video in 1080x1080 gives
                // 9*1080 < 1080*16, so width becomes 1080*9/16 = 607 in integer division.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The client hears that the view is ready before openVideo may start loading.
        surface = new Surface(surfaceTexture);
        if (textureViewListener != null) {
            textureViewListener.onViewReady();
        }
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the Surface it draws into.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (textureViewListener != null) {
            textureViewListener.onViewReleased();
        }
        // Returning true lets TextureView release the SurfaceTexture. A later one arrives through
        // onSurfaceTextureAvailable, and the same Uri opens from the start.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Called once for each frame drawn.
        if (surfaceUpdateListener != null) {
            surfaceUpdateListener.onSurfaceUpdated();
        }
    }
}

/*
 * Wraps one ExoPlayer and passes most calls straight through. The constructor switches audio
 * tracks on or off in the track selector and builds the player with the given renderer settings.
 * It installs two hooks: a player listener that forwards size changes to videoEventListener and
 * records the media item index at each position discontinuity, and a frame metadata listener that
 * stores each frame's presentation time in frameInfo. Call prepare before playing and release when
 * done.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * The ExoPlayer behind ExoVideoPlayer, built from its track selector and load control. With
 * audioEnabled false the audio tracks are never selected. The VideoEventListener hears the size
 * of each video it renders. DRM is not used: the session manager argument is always null.
 * frameInfo and getClipIndex are kept up to date for VideoTextureRenderer, which reads them on
 * its GL thread, where the player itself may not be called.
 */
public class ExoPlayerWrapper {

    public interface VideoEventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * The presentation time, in microseconds, of the last frame sent to the video surface.
     */
    public static class FrameInfo {
        /**
         * This is volatile because the frame metadata listener writes it on the playback thread
         * while the renderer reads it on another thread.
         */
        public volatile long timeUs;
    }

    public final FrameInfo frameInfo = new FrameInfo();
    private final ExoPlayer player;
    private VideoEventListener videoEventListener;
    /**
     * This is volatile for the same reason. It starts at 0 and changes only on a discontinuity, so
     * it can lag getCurrentWindowIndex until the first transition or seek.
     */
    private volatile int clipIndex;

    public ExoPlayerWrapper(Context context, DefaultTrackSelector trackSelector, LoadControl loadControl,
                            DrmSessionManager drmSessionManager, long allowedVideoJoiningTimeMs,
                            int extensionRendererMode, boolean audioEnabled) {
        // This is set before the player is built, so the first track selection already includes or
        // excludes audio; the flag is negated because the setter takes "disabled".
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !audioEnabled));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setAllowedVideoJoiningTimeMs(allowedVideoJoiningTimeMs)
                .setExtensionRendererMode(extensionRendererMode);
        player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Size events with no listener set are dropped, so a listener set later hears only
                // the next change.
                if (videoEventListener != null) {
                    videoEventListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                            videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                // This covers automatic transitions and seeks alike; for example, moving from the
                // second to the third source of a concatenated source sets clipIndex to 2.
                clipIndex = newPosition.mediaItemIndex;
            }
        });
        // This runs on the playback thread just before each frame is released to the surface, so
        // frameInfo follows the frame being shown rather than getCurrentPosition.
        player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) ->
                frameInfo.timeUs = presentationTimeUs);
    }

    public void setVideoEventListener(VideoEventListener listener) {
        this.videoEventListener = listener;
    }

    public void addListener(Player.Listener listener) {
        player.addListener(listener);
    }

    public void prepare(MediaSource mediaSource) {
        // setMediaSource replaces any earlier source, and prepare starts loading; playback only
        // begins after setPlayWhenReady(true).
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public void setVideoTextureView(TextureView textureView) {
        player.setVideoTextureView(textureView);
    }

    public void setVideoSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        player.setVideoSurfaceView(surfaceView);
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * This asks the player directly, so unlike getClipIndex it must be called on the thread the
     * player was built on.
     */
    public int getCurrentWindowIndex() {
        return player.getCurrentMediaItemIndex();
    }

    /**
     * The window playing now, as of the last transition or seek.
     */
    public int getClipIndex() {
        return clipIndex;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    /**
     * Seeking to another window also fires the discontinuity callback above, which updates
     * clipIndex.
     */
    public void seekToWindow(int windowIndex, long positionMs) {
        player.seekTo(windowIndex, positionMs);
    }

    /**
     * stop keeps the player for a later prepare, whereas release frees it for good.
     */
    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }
}

/*
 * Plays video through a lazily created TextureVideoView behind the MediaPlayer2 interface.
 * setSource loads a URI and begins preparation. play either starts at once or lets the prepared
 * callback start it, and pause and reset cancel the request. The playRequested flag and the
 * inherited finished flag decide whether the prepared callback starts playback. Progress goes out
 * through onPause, which posts progressRunnable and so calls itself again about once a second.
 * Below API 17 the first surface update takes the place of the rendering-start info event, and the
 * view is wrapped in an AspectRatioFrameLayout that can move between containers.
 */
package com.garralix.android.util.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.util.DeviceUtils;
import com.garralix.android.views.components.TextureVideoView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.json.JSONObject;

public class VideoPlayer extends MediaPlayer2 implements MediaPlayer.OnInfoListener {

    private TextureVideoView videoView;
    /**
     * True from play until the next pause or reset; the prepared listener reads it, so a pause
     * during preparation stops the pending start.
     */
    boolean playRequested;
    /**
     * Bound to the Looper of the constructing thread; only progress ticks are posted to it.
     */
    private Handler handler = new Handler();
    private AspectRatioFrameLayout aspectLayout;
    /**
     * Each tick re-enters onPause, which reports progress and schedules the next tick, giving a
     * self-rescheduling loop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            onPause();
        }
    };

    public VideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void play() {
        // Repeated play calls are ignored until pause or reset clears the request.
        if (!playRequested) {
            playRequested = true;
            if (!getVideoView().isPlaying()) {
                // Below API 17 the player is treated as prepared at once: finished is set and
                // onPrepared fires without waiting, so the branch below calls startWhenReady
                // directly.
                boolean required = !isSdkAtLeast17();
                if (required) {
                    getVideoView().setSurfaceUpdateListener(null);

                    finished = true;
                    if (errorListener != null)
                        errorListener.onPrepared();
                }
                // Once finished is set, playback starts now; otherwise prepare(true) installs a
                // listener that starts playback later, provided playRequested is still true.
                if (!getVideoView().isPlaying()) {
                    if (!finished)
                        prepare(true);
                    else {
                        startWhenReady();
                    }
                }
            }
        }
    }

    private void notifyStarted() {
        notifyState(true);
    }

    /**
     * With clear false the callback's onChange is held back, so the caller can fire it later;
     * notifyStarted passes true and fires it now.
     */
    private void notifyState(boolean clear) {
        if (errorListener != null)
            errorListener.onFirstFrame();
        if (stateListener != null)
            stateListener.onStart();
        if (clear && callback != null) {
            callback.onChange();
        }
    }

    @Override
    public void setConfig(JSONObject config) {

    }

    private void startWhenReady() {
        getVideoView().start();
        // Below API 17 with no callback set, nothing is notified and the progress loop is not
        // started here.
        if (!isSdkAtLeast17()) {
            if (callback != null) {
                // Reports started now but defers the callback's onChange until a frame actually
                // reaches the surface.
                notifyState(false);
                getVideoView().setSurfaceUpdateListener(
                        new TextureVideoView.SurfaceUpdateListener() {
                            @Override
                            public void onSurfaceUpdated() {
                                // The listener removes itself, so onChange fires only once for
                                // each start, and the onPause call then starts the progress loop.
                                getVideoView().setSurfaceUpdateListener(null);
                                if (callback != null) {
                                    callback.onChange();
                                }

                                onPause();
                            }
                        });
            }
        } else {
            notifyStarted();
        }
    }

    @Override
    public void pause() {
        if (playRequested) {
            playRequested = false;
            // Clearing the listener stops a deferred onChange from firing after the pause.
            getVideoView().setSurfaceUpdateListener(null);
            if(getVideoView().isPlaying() && getVideoView().canPause()) {
               getVideoView().pause();
            }
            // Reports the current position and, if isFinished still holds, schedules the next
            // progress tick.
            onPause();
        }
    }

    @Override
    public void reset() {
        if (playRequested) {
            playRequested = false;
            getVideoView().setSurfaceUpdateListener(null);
            if (getVideoView().isPlaying()) {
                getVideoView().stopPlayback();
            }
            onPause();
        }
    }

    @Override
    public void seekToPosition(long ms) {
        // A value of ms outside the int range makes parseInt throw a NumberFormatException.
        int position = Integer.parseInt(String.valueOf(ms));
        int currentPosition = getVideoView().getCurrentPosition();
        // && binds before ||, so a seek happens only in a direction the view allows, and a target
        // equal to the current position is skipped; progress is reported either way.
        if (currentPosition < position && getVideoView().canSeekForward()
                || currentPosition > position && getVideoView().canSeekBackward()) {
            getVideoView().seekTo(position);
        }
        onPause();
    }

    @Override
    public void setVolume(float v) {
        // Any nonzero volume unmutes; the level itself is not applied.
        getVideoView().setMute(v == 0);
    }

    @Override
    public void stop() {
        getVideoView().setSurfaceUpdateListener(null);
        getVideoView().stopPlayback();
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        super.setAutoPlay(autoPlay);
        // Autoplay also turns on looping.
        getVideoView().setLoop(autoPlay);
    }

    /**
     * Play later
     */
    @Override
    public void setSource(Uri uri) {
        // Clearing finished means a later play prepares the new source before starting rather than
        // starting at once.
        finished = false;

        getVideoView().setSurfaceUpdateListener(null);
        getVideoView().setVideoURI(uri);
        prepare(false);
    }

    /**
     * @param start - start once prepared, if playback is still requested
     */
    private void prepare(final boolean start) {
        // Replaces any earlier prepared listener, so only the latest prepare call decides whether
        // playback starts.
        getVideoView().setOnPreparedListener(null);
        getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                getVideoView().setOnPreparedListener(null);

                finished = true;
                if (errorListener != null) {
                    errorListener.onPrepared();
                }

                // A pause or reset before preparation completes cancels the start.
                if (start && playRequested)
                    startWhenReady();
            }

        });

    }

    public TextureVideoView getVideoView() {
        // Returns null without a context; otherwise the view is built once and its listeners are
        // wired only on that first call.
        if (context == null) {
            return null;
        } else if (videoView == null) {
            videoView = new TextureVideoView(context);

            videoView.setOnInfoListener(this);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (stateListener != null) {
                        stateListener.onEnd();
                    }
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (errorListener != null) {
                        errorListener.onError(new Exception("video view player error"), null);
                    }
                    // Returning false reports the error as not handled.
                    return false;
                }
            });
            videoView.setTextureVideoViewListener(new TextureVideoView.TextureViewListener() {
                @Override
                public void onViewReady() {

                }

                @Override
                public void onViewReleased() {
                    if (errorListener != null) {
                        errorListener.onStop();
                    }
                }
            });
        }

        return videoView;
    }

    @Override
    public boolean hasView() {
        return videoView != null;
    }

    @Override
    public View createView(ViewGroup container, float ratio, int resizeMode) {
        if (context == null) {
            return null;
        }

        // The layout is built once around the video view and reused by later calls.
        if (aspectLayout == null) {
            View view = getVideoView();
            aspectLayout = new AspectRatioFrameLayout(context);
            if(aspectLayout == null) return null;
            aspectLayout.setTag("playerReusableView");
            aspectLayout.setAspectRatio(ratio);
            aspectLayout.setResizeMode(resizeMode);
            aspectLayout.addView(view);
        }

        // The cast assumes any current parent is a FrameLayout.
        FrameLayout prevParent = (FrameLayout) aspectLayout.getParent();
        // Already attached to container: left in place.
        if (prevParent == null || !container.equals(prevParent)) {
            FrameLayout.LayoutParams params;
            // When moving the layout, its old layout params are kept; on first attachment it fills
            // the container and is centred, and index 0 places it beneath the container's other
            // children.
            if (prevParent != null) {
                prevParent.removeView(aspectLayout);
                params = (FrameLayout.LayoutParams) aspectLayout.getLayoutParams();
            } else {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            }

            container.addView(aspectLayout, 0, params);
        }

        return aspectLayout;
    }

    private boolean isSdkAtLeast17() {
        return DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(final MediaPlayer mp, int what, int extra) {
        // Below API 17 info events are ignored; the surface-update listener covers that case.
        if (isSdkAtLeast17()) {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // Rendering has begun, so buffering reports stop, listeners are told of the start,
                // and the progress loop begins.
                mp.setOnBufferingUpdateListener(null);
                notifyStarted();
                onPause();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (errorListener != null) {
                            errorListener.onBuffering(percent);
                        }
                    }
                });
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mp.setOnBufferingUpdateListener(null);
            }
        }
        return false;
    }

    @Override
    public void setScaleMode(int scaleMode) {
        // If no layout exists yet, only the superclass receives the mode.
        super.setScaleMode(scaleMode);
        if (aspectLayout != null) {
            aspectLayout.setResizeMode(scaleMode);
        }
    }

    @Override
    public void seekToPercent(int percent) {
        long duration = getVideoView().getDuration();
        // E.g. percent 50 of duration=120000 seeks to 60000; results are clamped to the range 0 to duration.
        seekToPosition(Math.min(Math.max(0, (long)(percent / 100f * duration)), duration));
    }

    @Override
    public long getCurrentPosition() {
        return getVideoView().getCurrentPosition();
    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void setOverlayView(View overlayView) {

    }

    @Override
    public View createPreviewView(ViewGroup container, float ratio, int resizeMode) {
        return getVideoView();
    }

    @Override
    public boolean isPrepared() {
        // Tells whether the view is playing, so in onPause the delay is aligned only during
        // playback.
        return videoView.isPlaying();
    }

    @Override
    public void onPause() {
        // && binds before ||, so progress is handled when a view and progressListener both exist,
        // or when the video is playing.
        if(getVideoView() != null && progressListener != null || getVideoView().isPlaying()) {
            TextureVideoView videoView = getVideoView();
            long d = videoView.getDuration();
            long p = videoView.getCurrentPosition();
            if (progressListener != null) {
                progressListener.onProgress(p, d);
            }

            // Clears pending ticks so that only one progress loop runs.
            handler.removeCallbacksAndMessages(null);

            // If isFinished is false, no tick is posted and the loop ends.
            if (isFinished()) {
                // Update progress every second
                long postDelay = 1000;
                // When playing, adjust the delay to the video time
                if (isPrepared()) {
                    // Aligns ticks to whole seconds of video time: p=2350 gives 1000-350=650 ms,
                    // while p=2900 gives 100, which is raised to 1100 so the next tick lands near
                    // 4000.
                    postDelay = 1000 - (p % 1000);
                    if (postDelay < 200) {
                        postDelay += 1000; // Skip a tick that would come too soon
                    }
                }

                handler.postDelayed(progressRunnable, postDelay);
            }
        }
    }

}

/*
 * Video player that routes decoded frames through a VideoTextureRenderer drawing onto a
 * TextureView. When the view's texture becomes available, startRenderer builds the renderer on it.
 * Once the renderer's own input texture is ready, a Surface wrapping it becomes the player's video
 * output. A one-shot frame listener, registered on each ready-and-playing state, can switch on
 * encoder draining after every render, and the ended state then finishes that recording. Stopping
 * the player or losing the view's texture stops the renderer.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.render.VideoTextureRenderer;
import com.google.android.exoplayer2.Player;

import java.util.HashMap;

import org.json.JSONObject;

public class TextureVideoPlayer extends ExoVideoPlayer {
    VideoTextureRenderer renderer;
    /**
     * Wraps the renderer's input SurfaceTexture and serves as the player's video output.
     */
    Surface surface;
    TimingTracker logger;
    /**
     * Passed to the renderer when it is built and pushed to a live renderer by setClips.
     */
    HashMap<String, VideoEditorFragment.MediaAsset> clips;
    /**
     * When set, the next onFrame starts draining the encoder after each render and turns this into
     * awaitingEnd.
     */
    boolean waitingForTexture = false;
    /**
     * True from that start until STATE_ENDED performs the final drain.
     */
    boolean awaitingEnd = false;
    VideoEncoderFromBuffer encoder;

    public TextureVideoPlayer(Context context, HashMap<String, VideoEditorFragment.MediaAsset> clips) {
        super(context);
        this.clips = clips;
    }

    @Override
    boolean useTextureView() {
        return true;
    }

    /**
     * Tears down the rendering path by stopping the renderer and releasing the surface; the player
     * itself is left alone.
     */
    public void pauseIfPlaying() {
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Pushes a project config to a running renderer without going through setConfig; with no
     * renderer it does nothing.
     */
    public void applyConfig(JSONObject config) {
        if (renderer != null) {
            renderer.setProject(config);
        }
    }

    @Override
    public void setConfig(JSONObject config) {
        // The two "prepare" entries bracket super.setConfig, so the tracker can time that call.
        if (logger != null) {
            logger.add("prepare");
        }
        super.setConfig(config);
        if (logger != null) {
            logger.add("prepare");
        }
    }

    @Override
    public void stop() {
        super.stop();
        pauseIfPlaying();
    }

    @Override
    public void onFrame(SurfaceTexture surface) {
        // Clearing the listener makes this a one-shot notification; it is registered again on the
        // next STATE_READY with playWhenReady.
        renderer.setFrameListener(null);
        super.onFrame(surface);
        if (waitingForTexture) {
            waitingForTexture = false;
            awaitingEnd = true;
            // Each rendered frame drains the encoder without end-of-stream; the final drain waits
            // for STATE_ENDED.
            renderer.setRenderListener(new VideoTextureRenderer.RenderListener() {
                @Override
                public void onRendered() {
                    encoder.drainEncoder(false);
                }
            });
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);
        if (playbackState == Player.STATE_READY) {
            if (logger != null) {
                logger.add("stateReady");
            }
            // The frame listener is armed only while the player will play and a renderer exists.
            if (playWhenReady && renderer != null) {
                renderer.setFrameListener(this);
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Only an encode begun in onFrame is finished here; the final drainEncoder(true) comes
            // before stopRecording.
            if (!awaitingEnd) return;
            awaitingEnd = false;
            // Detaching the render listener before the final drain stops later renders from
            // draining after end-of-stream.
            renderer.setRenderListener(null);
            if (encoder != null) {
                encoder.drainEncoder(true);
                encoder.stopRecording();
            }
        }
    }

    public void startRenderer(TextureView view) {
        // Skips the call until the inherited surface size is positive, and skips a second
        // renderer; with a width of 0, for example, it returns and no renderer exists yet.
        if (surfaceWidth <=0 || surfaceHeight <= 0 || renderer != null) {
            return;
        }
        renderer = new VideoTextureRenderer(getContext(), view.getSurfaceTexture(), surfaceWidth, surfaceHeight, config, clips);
        if (logger != null) {
            logger.add("videoTextureRenderer");
        }
        renderer.setPlayback(player);
        renderer.setSurfaceListener(new VideoTextureRenderer.SurfaceListener() {
            @Override
            public void onSurfaceReady(SurfaceTexture surfaceTexture) {
                if (logger != null) {
                    logger.add("onVideoTextureAvailable");
                }
                renderer.setSurfaceListener(null);
                surface = new Surface(renderer.getSurfaceTexture());
                renderer.resize(surfaceWidth, surfaceHeight);
                // The surface is handed over only when a player already exists.
                if (player != null) {
                    getOrCreatePlayer(false).setVideoSurface(surface);
                }
            }
        });
    }

    @Override
    public void onSeekProcessed() {
        super.onSeekProcessed();
        if (logger != null) {
            logger.add("onRenderedFirstFrame");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        if (logger != null) {
            logger.add("onSurfaceTextureAvailable");
        }
        // The renderer is built only once the view's texture exists, since its constructor takes
        // that texture.
        startRenderer(getTextureView());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (renderer != null) {
            // Forwards the new size only to a running renderer; a renderer built later takes the
            // size in its constructor.
            renderer.queueResize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Stops the rendering path before the superclass handles the destroyed texture and
        // supplies the return value.
        if (surface != null) {
            surface.release();
        }
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
        return super.onSurfaceTextureDestroyed(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }

    /**
     * Stores the map for future renderers and also updates the running one, so both paths see the
     * same assets.
     */
    public void setClips(HashMap<String, VideoEditorFragment.MediaAsset> clips) {
        this.clips = clips;
        if (renderer != null) {
            renderer.setAssets(clips);
        }
    }

    /**
     * Only asks a running renderer to refresh its filters; with no renderer it does nothing.
     */
    public void removeProgressUpdates() {
        if (renderer != null) {
            renderer.refreshFilters();
        }
    }
}

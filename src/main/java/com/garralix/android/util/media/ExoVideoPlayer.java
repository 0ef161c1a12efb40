/*
 * Plays video through a lazily built ExoPlayer behind the MediaPlayer2 interface. The input is
 * either one URI or a JSON config whose clips are joined into one timeline, with an optional
 * separate audio track played by an Android MediaPlayer. setSource/load and setConfig build media
 * sources and prepare the player that getPlayer creates on demand. play, pause and reset flip
 * playWhenReady together with the playRequested flag, which the player-state callbacks check
 * before letting playback continue. The state, discontinuity and timeline callbacks all end in
 * onPause, which reports progress and reschedules itself as progressHandler message 1; message 2
 * polls buffering. createView builds one AspectRatioFrameLayout holding a SurfaceView or
 * TextureView and moves it between parents.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.render.VideoTextureRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// playback states: 1 idle, 2 buffering, 3 ready, 4 ended
public class ExoVideoPlayer extends MediaPlayer2 implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener, VideoTextureRenderer.FrameListener, ExoPlayerWrapper.VideoEventListener, Player.Listener {

    /**
     * Static, so every instance shares one cache. The first constructor call with a non-null
     * context creates it in the app cache directory, and least-recently-used eviction keeps it at
     * 128 MiB.
     */
    public static Cache cache;
    /**
     * Set only by play() and cleared by pause, rewind, reset, load and setConfig. isPrepared()
     * returns this flag, so it tracks requested playback rather than source preparation.
     */
    protected boolean playRequested;
    /**
     * Built on the first DASH URL and reused for every later one.
     */
    protected com.google.android.exoplayer2.source.dash.DashChunkSource.Factory dashParserFactory;

    /**
     * Built once by getCacheDataSourceFactory around the HTTP factory. The first-attempt network
     * loads in buildMediaSource go through it.
     */
    protected DataSource.Factory cacheDataSourceFactory;
    protected DataSource.Factory defaultDataSourceFactory;


    /**
     * Kept current by the TextureView surface callbacks.
     */
    int surfaceWidth;
    int surfaceHeight;


    protected DataSource.Factory httpDataSourceFactory;
    /**
     * Non-null only after setConfig; load clears it. When it is set, reset seeks to window 0, a
     * buffering stall nudges forward instead of restarting, and a player error deletes the clips'
     * cached files.
     */
    JSONObject config;

    /**
     * Plays the config's audio track beside the muted video. prepareMediaPlayer creates it;
     * releasePlayer, load and stop release it, and every use checks it for null first.
     */
    MediaPlayer mediaPlayer;
    ExoPlayerWrapper backupPlayer;

    AspectRatioFrameLayout aspectRatioLayout;
    private TimingTracker timingTracker;
    /**
     * Created on the constructing thread's Looper; the progressive source's load-error listener is
     * delivered here.
     */
    protected Handler eventHandler = new Handler();




    /**
     * Created by getOrCreatePlayer and set to null by stop. Nearly all access goes through
     * getPlayer, which silently builds a new instance after a stop.
     */
    protected ExoPlayerWrapper player;
    protected DefaultBandwidthMeter bandwidthMeter;

    protected int state = 0;
    /**
     * The SurfaceView or TextureView inside the reusable layout; every newly built player is
     * attached to it.
     */
    protected View videoSurface;
    protected View reusableView;
    protected com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    /**
     * -1 for a single source. setConfig sets it to the number of clip entries, counting entries
     * that have no videoTexture.
     */
    int clipCount = -1;
    /**
     * After setConfig, the sum of the clips' mediaFileDuration values, used as the playlist
     * duration. clipStartTimes maps a clip index to its start offset, e.g. durations 3000 and 5000
     * give {0:0, 1:3000} and a total of 8000.
     */
    long clipOffsetMs = 0;
    HashMap<Integer, Long> clipStartTimes = new HashMap<>();
    /**
     * Message 1 is the progress tick that runs onPause; message 2 is the buffering poll that
     * reports the buffered percentage while errorListener is set.
     */
    Handler progressHandler = new Handler() {
        Object lock = new Object();

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                synchronized (lock) {
                    onPause();
                }
            } else if (msg.what == 2 && errorListener != null) {
                final int playState = getPlayer().getPlaybackState();
                // buffering
                if (playState == Player.STATE_BUFFERING) {
                    int percent = getPlayer().getBufferedPercentage();
                    errorListener.onBuffering(percent);
                    // Reposts itself only while the state is still buffering, so polling stops by
                    // itself once the state changes; onPlayerStateChanged also removes it.
                    sendMessageDelayed(obtainMessage(2), 80);
                }
            }
        }
    };
    int pendingPosition = -1;
    int placeholderColor;
    /**
     * Cleared by pause, rewind, reset, stop and each ready-and-playing state, then set by the next
     * rendered frame in onFrame, which starts the audio track at that moment.
     */
    boolean surfaceTextureStarted = false;
    /**
     * Set by seekToPercent and by the buffering stall handler. While it is true, a later stall
     * seeks 300 ms ahead instead of back to 0.
     */
    boolean seeking = false;

    /**
     * With a null context the cache, bandwidth meter and HTTP factory stay unset, and
     * buildMediaSource relies on httpDataSourceFactory for network and streaming URLs.
     */
    public ExoVideoPlayer(Context context) {
        super(context);
        if (context != null) {
            if (cache == null) {
                cache = new SimpleCache(context.getApplicationContext().getCacheDir(), new LeastRecentlyUsedCacheEvictor(128 * 1024 * 1024L));

            }
            placeholderColor = AppResources.getColor(R.color.image_placeholder_background);
            bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);

            // Fallback agent used if Util.getUserAgent throws.
            String userAgent = "craftlog-android";
            try {
                userAgent = Util.getUserAgent(getContext(), "craftlog-android");
            } catch (Throwable e) {
                CrashReporter.logException(e);
            }
            // Allows 8 s to connect and 30 s per read, and follows redirects between http and
            // https.
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(30000)
                    .setAllowCrossProtocolRedirects(true);

        }
    }


    @Override
    public boolean isPrepared() {
        return playRequested;
    }

    /**
     * Only the first call after a pause or reset acts: it starts a fresh timing trace and sets
     * playWhenReady. The audio track starts later, in onFrame.
     */
    @Override
    public void play() {
        if (!playRequested) {
            playRequested = true;
            if (timingTracker == null) timingTracker = new TimingTracker();
            else timingTracker.clear();
            getPlayer().setPlayWhenReady(true);
        }
    }

    /**
     * Pauses only the video player. The audio MediaPlayer is paused through pauseIfPlaying in the
     * state callbacks.
     */
    @Override
    public void pause() {
        if (playRequested) {
            playRequested = false;
            getPlayer().setPlayWhenReady(false);
            surfaceTextureStarted = false;
        }
    }

    /**
     * Does nothing unless playback was requested. Otherwise it returns both the playlist (window
     * 0, position 0) and the audio track to their starts.
     */
    public void rewind() {
        if (playRequested) {
            playRequested = false;
            getPlayer().setPlayWhenReady(false);
            getPlayer().seekToWindow(0, 0);

            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }

            surfaceTextureStarted = false;
        }
    }

    /**
     * Stops without releasing, so getPlayer keeps returning the same instance. A config playlist
     * goes back to its first window; a single source seeks to 0 in its current window.
     */
    @Override
    public void reset() {
        progressHandler.removeMessages(2);
        if (player != null) {
            player.stop();
            if (config != null) {
                player.seekToWindow(0, 0);
            } else {
                player.seekTo(0);
            }
        }
        if (mediaPlayer != null) {
            pauseIfPlaying();
            mediaPlayer.seekTo(0);
        }
        playRequested = false;

        // Cancels only the progress tick; the buffering poll was removed above.
        removeProgressUpdates();
        surfaceTextureStarted = false;


    }

    /**
     * The position is inside the current window. The onPause call reports progress at once and
     * restarts the tick from the new position.
     */
    @Override
    public void seekToPosition(long timeMs) {
        getPlayer().seekTo(timeMs);
        onPause();
    }

    @Override
    public void setVolume(float volume) {
        getPlayer().setVolume(volume);
    }

    /**
     * Releases and clears the player, so the next getPlayer builds a new one. It also takes the
     * reusable layout out of its parent and releases the audio MediaPlayer.
     */
    @Override
    public void stop() {
        progressHandler.removeMessages(2);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        try {
            if (aspectRatioLayout != null && aspectRatioLayout.getParent() != null) {
                ((ViewGroup) aspectRatioLayout.getParent()).removeView(aspectRatioLayout);
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);

        }

        releasePlayer();
        surfaceTextureStarted = false;
    }


    /**
     * Releases only the audio MediaPlayer; stop releases the ExoPlayer.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void setSource(Uri source) {
        load(source, false);
    }

    /**
     * retried is true only when called from the load-error listener, and it makes the source read
     * plain HTTP and skip the cache. Calling prepare replaces whatever source the player held,
     * including a config playlist.
     */
    public void load(final Uri source, final boolean retried) {
        releasePlayer();
        clipOffsetMs = 0;
        clipStartTimes.clear();
        config = null;
        clipCount = -1;

        playRequested = false;
        finished = false;
        if (autoPlay) {
            // createMediaSource loops the source when audioEnabled is set; buildMediaSource never
            // loops it.
            getPlayer().prepare(createMediaSource(source, retried));
        } else {
            getPlayer().prepare(buildMediaSource(source, retried));
        }

    }

    /**
     * Entries without a videoTexture get neither a start time nor a source, but still count toward
     * clipCount. Without a clips array nothing is prepared, although the config and counters are
     * still reset.
     */
    @Override
    public void setConfig(JSONObject config) {
        clipOffsetMs = 0;
        clipStartTimes.clear();
        this.config = config;

        playRequested = false;
        finished = false;
        int i;
        final JSONArray clips = config.optJSONArray("clips");
        if (clips != null) {
            final ArrayList<MediaSource> sources = new ArrayList<>();
            clipCount = clips.length();
            for (i = 0; i < clipCount; i++) {
                JSONObject clip = clips.optJSONObject(i);
                JSONObject videoTexture = clip.optJSONObject("videoTexture");
                if (videoTexture != null) {
                    // Records the running offset before adding this clip's length, e.g. the third
                    // of three 2000 ms clips starts at 4000.
                    clipStartTimes.put(i, clipOffsetMs);
                    clipOffsetMs += videoTexture.optLong("mediaFileDuration", 0);
                    Uri uri = Uri.parse(videoTexture.optString("mediaFile"));
                    // Clip sources are built with retried false and are never wrapped in a loop
                    // individually. Only preparePlaylist may wrap the whole concatenation.
                    sources.add(createMediaSource(uri));
                }
            }
            JSONObject audioTrack = config.optJSONObject("audioTrack");
            // With an audio track, the video playlist is prepared only when the audio MediaPlayer
            // fires onPrepared. If audio setup throws, the exception is logged and the playlist is
            // prepared without audio.
            if (audioTrack != null) {
                getPlayer();
                // The listener ignores its argument, because prepareAudioTrack calls it with null
                // when audio setup fails.
                prepareAudioTrack(audioTrack, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Concat clips
                        preparePlaylist(sources);
                    }
                });
            } else {
                // Concat clips
                preparePlaylist(sources);
            }

        }
    }

    /**
     * The player stays muted because any audio comes from mediaPlayer. With autoPlay the whole
     * concatenation loops, and onPositionDiscontinuity realigns the audio on each wrap.
     */
    private void preparePlaylist(final ArrayList<MediaSource> sources) {
        final com.google.android.exoplayer2.source.ConcatenatingMediaSource concatSource = new com.google.android.exoplayer2.source.ConcatenatingMediaSource(sources.toArray(new MediaSource[sources.size()]));
        if (autoPlay) {
            getPlayer().prepare(new com.google.android.exoplayer2.source.LoopingMediaSource(concatSource));
        } else {
            getPlayer().prepare(concatSource);
        }
        getPlayer().setVolume(0);

        if (progressListener != null) {
            // Initial callback
            progressListener.onProgress(0, clipOffsetMs);
        }
    }

    public void prepareAudioTrack(JSONObject audioTrack, MediaPlayer.OnPreparedListener preparedListener) {
        try {
            // Video is paused first if playing. Any exception from audio setup is logged, and
            // preparation continues without audio.
            if (isPrepared()) pause();
            prepareMediaPlayer(audioTrack, preparedListener);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
            // Clearing mediaPlayer lets the null checks elsewhere skip audio from then on.
            releasePlayer();
            if (preparedListener != null) {
                preparedListener.onPrepared(null);
            }
        }
    }

    /**
     * Loops a single source only when audioEnabled is set; otherwise onPlayerStateChanged restarts
     * playback at the end.
     */
    private MediaSource createMediaSource(Uri uri, final boolean retried) {
        return audioEnabled ? new com.google.android.exoplayer2.source.LoopingMediaSource(buildMediaSource(uri, retried)) : buildMediaSource(uri, retried);
    }

    private MediaSource createMediaSource(Uri uri) {
        return buildMediaSource(uri, false);
    }

    /**
     * The source type is chosen by URL suffix: .m3u8 gives HLS, .mpd gives DASH, and anything
     * else a progressive source. The match runs on the whole URI string, so a query after the
     * extension falls through to progressive. Only the progressive source gets the retry listener.
     */
    private MediaSource buildMediaSource(final Uri uri, final boolean retried) {
        final String url = uri.toString();
        MediaSource source;
        if (url.endsWith(".m3u8")) {
            source = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(httpDataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        } else if (url.endsWith(".mpd")) {
            if (dashParserFactory == null) {
                dashParserFactory = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(httpDataSourceFactory);
            }

            source = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(dashParserFactory,
                    httpDataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        } else {
            DataSource.Factory dataSourceFactory = null;
            // Local files and resource-scheme URIs bypass the cache. A network URL goes through
            // the cache on the first attempt and straight over HTTP on the retry.
            if (url.startsWith("file://") || url.startsWith(AccessRoles.RESOURCE_SCHEME)) {
                dataSourceFactory = getDefaultDataSourceFactory();
            } else {
                if (retried) {
                    dataSourceFactory = httpDataSourceFactory;
                } else {
                    dataSourceFactory = cacheDataSourceFactory != null ? cacheDataSourceFactory : getCacheDataSourceFactory(httpDataSourceFactory);
                }
            }
            source = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0))
                    .createMediaSource(MediaItem.fromUri(uri));
            // On the first failure the listener rebuilds everything with load(uri, true). load
            // clears the config, so a failing clip from setConfig reloads as a single source on
            // its own. A second failure goes to errorListener.
            source.addEventListener(eventHandler,
                    new MediaSourceEventListener() {
                        @Override
                        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                                                MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
                            if (!retried) {
                                // try again once on error
                                load(uri, true);
                            } else if (errorListener != null) {
                                errorListener.onError(new MediaSourceLoadException("Error loading source " + url, e), uri);
                            }
                        }
                    });
        }
        return source;
    }

    /**
     * Memoized, so upstreamFactory is used only on the first call. Reads cached data from files
     * and writes new data through CacheDataSink in 15 MiB fragments; flags are 0.
     */
    public DataSource.Factory getCacheDataSourceFactory(DataSource.Factory upstreamFactory) {
        if (cacheDataSourceFactory == null) {
            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();
            cacheDataSourceFactory =
                    new CacheDataSource.Factory().setCache(cache)
                            .setUpstreamDataSourceFactory(upstreamFactory).setCacheReadDataSourceFactory(fileDataSourceFactory)
                            .setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(cache).setFragmentSize(15 * 1024 * 1024))
                            .setFlags(0);
        }
        return cacheDataSourceFactory;
    }


    /**
     * Memoized. This factory resolves file, asset and content URIs, among others, and sends
     * network URIs over HTTP with the app user agent.
     */
    public DataSource.Factory getDefaultDataSourceFactory() {
        if (defaultDataSourceFactory == null) {
            defaultDataSourceFactory =
                    new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "craftlog-android"), bandwidthMeter);
        }
        return defaultDataSourceFactory;
    }


    /**
     * True once createView has built the reusable layout.
     */
    @Override
    public boolean hasView() {
        return reusableView != null;
    }

    public TextureView getTextureView() {
        return videoSurface instanceof TextureView ? ((TextureView) videoSurface) : null;
    }

    /**
     * createView takes the aspect ratio and resize mode from its fields, so the 4:3 argument has
     * no effect.
     */
    public View getView(ViewGroup parent) {
        return createView(parent, 4f / 3f, scaleMode);
    }

    /**
     * Builds the layout and surface once; later calls move the same layout into parent. Failures
     * are logged, and the result can then be null.
     */
    @Override
    public View createView(ViewGroup parent, float aspectRatio, int resizeMode) {
        try {

            if (reusableView == null) {
                aspectRatioLayout = new AspectRatioFrameLayout(context);
                aspectRatioLayout.setTag("playerReusableView");
                aspectRatioLayout.setAspectRatio(this.aspectRatio);
                aspectRatioLayout.setResizeMode(this.scaleMode);
                aspectRatioLayout.setBackgroundColor(placeholderColor);
                // useTextureView returns false here, so Nougat and later get a SurfaceView and
                // older releases a TextureView.
                if (DeviceUtils.isNougatOrLater() && !useTextureView()) {
                    SurfaceView surfaceView = new SurfaceView(context);
                    surfaceView.getHolder().addCallback(this);
                    // Attaches to an existing player only when controls are shown; a player built
                    // later gets videoSurface in getOrCreatePlayer.
                    if (player != null && showControls) {
                        getOrCreatePlayer(false).setVideoSurfaceView(surfaceView);
                    }
                    aspectRatioLayout.addView(surfaceView);
                    videoSurface = surfaceView;
                    reusableView = aspectRatioLayout;
                } else {
                    TextureView textureView = new TextureView(context);
                    videoSurface = textureView;
                    textureView.setSurfaceTextureListener(this);
                    textureView.setBackgroundResource(R.color.image_placeholder_background);
                    // videoSurface is already set at this point, so a player created by this call
                    // attaches to the new TextureView.
                    if (!useTextureView() && showControls) {
                        getOrCreatePlayer(false).setVideoTextureView(textureView);
                    }
                    aspectRatioLayout.addView(textureView);

                    reusableView = aspectRatioLayout;

                }
                // set the tag on the reusable view
                reusableView.setTag("reusableViewTag");
            }
            // Assumes the current parent is a FrameLayout. A ClassCastException lands in the catch
            // and is logged.
            FrameLayout reuseParent = (FrameLayout) reusableView.getParent();
            if (!parent.equals(reuseParent)) {
                // Removes any other reusable layout already in parent, so parent holds at most
                // one.
                View existingView = parent.findViewWithTag("reusableViewTag");
                if (existingView != null) parent.removeView(existingView);
            }

            if (reuseParent == null || !parent.equals(reuseParent)) {

                FrameLayout.LayoutParams lp;
                // A view being moved keeps its layout params, while a detached view, as after
                // onResume, gets fresh centered MATCH_PARENT params.
                if (reuseParent != null) {
                    reuseParent.removeView(reusableView);
                    lp = (FrameLayout.LayoutParams) reusableView.getLayoutParams();
                } else {
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                }

                attachView(parent, reusableView, lp);
            }
        } catch (Exception ex) {
            CrashReporter.logException(new ShouldNeverHappenException("Error creating exoplayer views", ex));
        }
        return reusableView;
    }

    /**
     * Inserting at index 0 puts the video behind the parent's other children.
     */
    private void attachView(ViewGroup parent, View reusableView, FrameLayout.LayoutParams lp) {
        parent.addView(reusableView, 0, lp);
    }


    public ExoPlayerWrapper getPlayer() {
        return getOrCreatePlayer(false);
    }

    /**
     * Calling stop first also releases the audio MediaPlayer and detaches the reusable layout, so
     * building a player has those side effects. The new player starts muted, reports to this
     * object, and attaches to the current surface.
     */
    public ExoPlayerWrapper getOrCreatePlayer(boolean reset) {
        if (reset || player == null) {
            stop();
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(getContext(), trackSelectionFactory);

            com.google.android.exoplayer2.DefaultLoadControl loadControl = new com.google.android.exoplayer2.DefaultLoadControl();
            // don't enable audio if the device has pro audio
            boolean audioEnabled = !DeviceUtils2.hasProAudio(context);

            player = new ExoPlayerWrapper(getContext(), trackSelector, loadControl, null, 0, 0, audioEnabled);

            player.setVolume(0);
            player.addListener(this);
            player.setVideoEventListener(this);

            if (videoSurface instanceof TextureView) {
                player.setVideoTextureView(((TextureView) videoSurface));
            } else if (videoSurface instanceof SurfaceView) {
                player.setVideoSurfaceView(((SurfaceView) videoSurface));
            }
        }

        return player;
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    /**
     * Ends in onPause, which reports progress and reschedules the tick whatever the new state.
     */
    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int state) {
        if (state != Player.STATE_BUFFERING) {
            progressHandler.removeMessages(2);
        }
        if (state == Player.STATE_READY) {
            // finished is set on each ready state and cleared by load and setConfig, so it marks
            // that the current source has been ready at least once.
            finished = true;
            if (errorListener != null) {
                errorListener.onPrepared();
            }
            if (playWhenReady) {
                if (errorListener != null) {
                    errorListener.onFirstFrame();
                }
                if (stateListener != null) {
                    stateListener.onStart();
                }
                surfaceTextureStarted = false;
                // Catches a player that became ready with playWhenReady set after pause or reset
                // cleared playRequested.
                if (!playRequested) {
                    // playback wasn't requested, so pause
                    getPlayer().setPlayWhenReady(false);
                }
            } else {
                pauseIfPlaying();
            }

        } else if (state == Player.STATE_BUFFERING) {
            if (timingTracker != null) timingTracker.add("stateBuffering");
            pendingPosition = -1;
            // poll the buffered percentage while buffering
            progressHandler.removeMessages(2);
            progressHandler.sendMessage(progressHandler.obtainMessage(2));

            // A stall during requested playback of a source that was ready before triggers a seek.
            // A playlist or earlier seek jumps 300 ms past the current position, e.g. 4200 to
            // 4500, and a single source restarts from 0.
            if (finished && playWhenReady && playRequested) {
                if (config != null || seeking) {
                    seekToPosition(getPlayer().getCurrentPosition() + 300);
                    seeking = true;
                } else {
                    seekToPosition(0);
                }
            } else {
                pauseIfPlaying();
            }
        } else if (timingTracker != null && state == Player.STATE_IDLE) {
            timingTracker.add("stateIdle");
        } else if (state == Player.STATE_ENDED) {
            if (timingTracker != null) timingTracker.add("stateEnded");
            if (errorListener != null) {
                errorListener.onComplete();
            }

            if (stateListener != null) {
                stateListener.onEnd();
            }

            // With autoPlay the looping audio rewinds to 0; otherwise audio that is still playing
            // is stopped.
            if (mediaPlayer != null) {
                if (autoPlay) {
                    mediaPlayer.seekTo(0);
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }

            // A single source loaded with autoPlay and audioEnabled was already wrapped in a
            // LoopingMediaSource by createMediaSource.
            if (autoPlay && !audioEnabled) {
                // loop by restarting from the first window
                seekToWindow(0, 0);
                getPlayer().setPlayWhenReady(true);
            }
        }

        onPause();
    }

    /**
     * Touches only the audio MediaPlayer.
     */
    private void pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

    }


    /**
     * The duration can change when the timeline changes, so progress is reported again.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        onPause();

    }

    @Override
    public void onPlayerError(PlaybackException playbackError) {
        // ExoPlayer reports its errors as ExoPlaybackException.
        ExoPlaybackException error = (ExoPlaybackException) playbackError;
        if (error != null) {
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                // source error
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                // renderer error
            }

            // For each clip the application's video cache lists as cached, deletes its file. Clips
            // without a videoTexture use their own mediaFile as the key.
            if (config != null) {
                final JSONArray clips = config.optJSONArray("clips");
                if (clips != null) {
                    // delete any cached clip files
                    CraftApplication craftApplication = CraftApplication.getInstance();
                    int clipCount = clips.length();

                    for (int i = 0; i < clipCount; i++) {
                        JSONObject clip = clips.optJSONObject(i);

                        if (clip != null) {
                            JSONObject videoTexture = clip.optJSONObject("videoTexture");
                            String source = videoTexture != null ? videoTexture.optString("mediaFile") : clip.optString("mediaFile");

                            if (craftApplication.getVideoCache().isCached(source)) {
                                // clear any cached files
                                File cacheFile = craftApplication.getCacheFile(source);
                                if (cacheFile != null && cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                            }
                        }
                    }
                }


            }
            CrashReporter.logException(error);
        }
        // Resets before notifying; the Uri passed to the listener is null for player errors.
        reset();
        if (errorListener != null) {
            errorListener.onError(error, null);

        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // The served ExoPlayer reports a finished seek as a discontinuity of reason seek.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            onSeekProcessed();
        }
        // When looping has moved past the last clip, the audio restarts at each wrap to clip 0,
        // e.g. with 3 clips window 3 maps to 0 and seeks audio to 0, while window 4 maps to 1 and
        // leaves it alone.
        if (player != null && (backupPlayer != null || mediaPlayer != null) && clipCount > 0) {
            final int clipIndex = player.getCurrentWindowIndex();
            if (clipIndex >= clipCount) {
                // looping. reset mediaplayer back to start
                final int actualIndex = clipIndex % clipCount;
                if (clipIndex > 0 && actualIndex == 0) {
                    mediaPlayer.seekTo(0);
                }

            }
        }
        onPause();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }


    /**
     * Fires callback and readyListener after a seek discontinuity.
     */
    public void onSeekProcessed() {
        if (callback != null) {
            callback.onChange();
        }
        if (readyListener != null) {
            readyListener.onReady();

        }

    }

    /**
     * Cancels only the progress tick (message 1).
     */
    private void removeProgressUpdates() {
        progressHandler.removeMessages(1);
    }

    /**
     * This is the progress tick rather than a pause. The condition groups as (player != null &&
     * progressListener != null) || !playRequested, so it also runs when not playing, and getPlayer()
     * may then create a player.
     */
    @Override
    public void onPause() {
        if (player != null && progressListener != null || !playRequested) {
            ExoPlayerWrapper player = getPlayer();
            long duration;
            long position;
            // For a playlist, the position is the clip's start offset plus the position in its
            // window, against the summed duration. For example, clips of 3000 and 5000 with window
            // 1 at 1200 give 4200 of 8000.
            if (config != null && clipCount > 1) {
                int clip = player.getCurrentWindowIndex() % clipCount;
                duration = clipOffsetMs;
                Long offset = clipStartTimes.get(clip);
                if (offset != null) {
                    position = offset + player.getCurrentPosition();
                } else {
                    position = 0;
                }

            } else {
                duration = player.getDuration();
                position = player.getCurrentPosition();
            }
            if (progressListener != null) {
                progressListener.onProgress(position, duration);
            }
            progressHandler.removeMessages(1);
            int playbackState = player.getPlaybackState();
            // not ended and not idle
            if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
                // While playing, the next tick lands on the next whole second but never less than
                // 200 ms away. Position 4200 gives 800 ms; position 4900 gives 100, raised to
                // 1100. Ended and idle states stop the ticks.
                long delayMs = 1000;
                if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                    // round to the nearest second
                    delayMs = 1000 - (position % 1000);
                    if (delayMs < 200) {
                        delayMs += 1000;
                    }
                }
                progressHandler.sendMessageDelayed(progressHandler.obtainMessage(1), delayMs);
            }
        }

    }

    /**
     * Called for each rendered frame. onPlayerStateChanged also clears the flag when playback
     * becomes ready, so audio starts on the next frame after playback begins, and only if it was
     * requested.
     */
    @Override
    public void onFrame(SurfaceTexture texture) {
        // start the audio track once a frame is drawn
        if (!surfaceTextureStarted) {
            surfaceTextureStarted = true;
            if (mediaPlayer != null && playRequested && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }

    }

    /**
     * Package-private hook; false here sends Nougat and later to the SurfaceView branch.
     */
    boolean useTextureView() {
        return false;
    }


    /**
     * started belongs to MediaPlayer2 and tracks whether a surface is available.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.started = true;
        this.surfaceWidth = width;
        this.surfaceHeight = height;

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.started = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.started = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.started = false;
    }

    @Override
    public void setScaleMode(int scaleMode) {
        // Also applies the mode to the layout already built, since createView reads it only once.
        super.setScaleMode(scaleMode);
        if (aspectRatioLayout != null) {
            aspectRatioLayout.setResizeMode(scaleMode);
        }

    }

    @Override
    public void seekToPercent(int progress) {
        // The duration is that of the current window, so in a playlist this seeks inside the
        // current clip.
        long duration = getPlayer().getDuration();
        // Scales the percentage to a position, e.g. 25 of 60000 ms gives 15000, clamped to the
        // duration.
        long seekPosition = (long) (((float) progress) / 100 * (float) duration);
        seekPosition = Math.min(Math.max(0, seekPosition), duration);

        seeking = true;
        seekToPosition(seekPosition);
    }

    /**
     * In a concatenated playlist the window index is the source's position in it.
     */
    public void seekToWindow(int windowIndex, long windowPositionMs) {
        getPlayer().seekToWindow(windowIndex, windowPositionMs);
    }

    /**
     * A filePath wins over url. With a listener, preparation is asynchronous and the listener
     * fires when it finishes; without one, prepare blocks. The track plays at full volume and
     * loops only with autoPlay.
     */
    public void prepareMediaPlayer(JSONObject audioTrack, final MediaPlayer.OnPreparedListener preparedListener) throws IOException {

        releasePlayer();
        mediaPlayer = new MediaPlayer();

        String filePath = audioTrack.optString("filePath");
        String uriString = TextUtils.isEmpty(filePath) ? audioTrack.optString("url") : filePath;
        Uri uri = Uri.parse(uriString);


        mediaPlayer.setDataSource(context, uri);

        if (preparedListener != null) {
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

                            break;
                    }
                    // Returning false lets MediaPlayer go on to its completion listener.
                    return false;
                }
            });
            mediaPlayer.prepareAsync();
        } else {
            mediaPlayer.prepare();

        }


        mediaPlayer.setVolume(1, 1);
        mediaPlayer.setLooping(autoPlay);

    }

    /**
     * Reports the position in the current window, not the playlist-wide position that onPause
     * computes.
     */
    @Override
    public long getCurrentPosition() {
        return getPlayer().getCurrentPosition();
    }

    @Override
    public void setMuted(boolean muted) {
        // Changes only the video player's volume; the audio MediaPlayer keeps its own.
        setVolume(muted ? 0f : 1f);
    }

    @Override
    public View getView() {
        // Returns the inner surface, not the layout that createView returns.
        return videoSurface;
    }

    /**
     * Sends video output to the given view instead of videoSurface.
     */
    @Override
    public void setOverlayView(View overlayView) {
        if (overlayView instanceof SurfaceView) {
            getPlayer().setVideoSurfaceView(((SurfaceView) overlayView));
        } else if (overlayView instanceof TextureView) {
            getPlayer().setVideoTextureView(((TextureView) overlayView));
        }
    }


    /**
     * Builds a new layout on every call and neither stores it nor attaches a player. Its surface
     * still reports to this object and so toggles started. It keeps the "playerReusableView" tag,
     * which createView's lookup does not match.
     */
    @Override
    public View createPreviewView(ViewGroup parent, float aspectRatio, int resizeMode) {
        AspectRatioFrameLayout previewLayout = new AspectRatioFrameLayout(context);
        previewLayout.setTag("playerReusableView");
        previewLayout.setAspectRatio(this.aspectRatio);
        previewLayout.setResizeMode(this.scaleMode);
        previewLayout.setBackgroundColor(placeholderColor);
        if (DeviceUtils.isNougatOrLater() && !useTextureView()) {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(this);
            previewLayout.addView(surfaceView);

        } else {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            previewLayout.addView(textureView);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        attachView(parent, previewLayout, lp);

        return previewLayout;
    }

    /**
     * After this, the next createView finds no parent and re-attaches the layout with fresh layout
     * params.
     */
    @Override
    public void onResume() {
        if (reusableView != null && reusableView.getParent() != null) {
            // detach the reusable view from its current parent
            ViewParent parent = reusableView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(reusableView);
            }

        }

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }
}

/*
 * Drives a video editor screen where a single background load, started in onCreateView, fills
 * shared maps: tracks by id, themes, filters, themed outputs and assets. Every later click handler
 * reads those maps and assumes that load has finished. Downloads run as futures on a three-thread
 * executor, and callers that need a result block on get() from their own worker thread. Two
 * players coexist: the texture video player renders the current themed output, and a separate
 * MediaPlayer plays song previews inside the picker. currentOutput and selectedAudioTrack together
 * hold the choice that the done button returns.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.ProgressListenerAdapter;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.TypefaceCache;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.media.ChangeListener;
import com.garralix.android.util.media.MediaPlayer2;
import com.garralix.android.util.media.TextureVideoPlayer;
import com.garralix.android.util.render.RenderUtils;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video editor screen. It fetches an automation result for the launch item, builds the theme
 * strip, clip timeline and song picker from it, and returns the chosen themeId and audioTrackId to
 * the calling activity. Network work runs on plain threads and the executor; every view change is
 * posted back through runOnUiThread.
 */
public class VideoEditorFragment extends BaseFragment  implements ItemPicker.ItemBinder<JSONObject> {


    /**
     * Craft item restored from the fragment arguments or saved state; its id keys the automation
     * request and its title labels the toolbar.
     */
    JSONObject launchData;
    /**
     * Shared by audio-track downloads and asset fetches; with three threads, a fourth task waits
     * in the queue until an earlier one finishes.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * videoTexture objects of the current output's clips, in clip order; the timeline thumbnail at
     * index i seeks the player to window i.
     */
    ArrayList<JSONObject> clips = new ArrayList<>();
    int clipWidth;
    LinearLayout clipsLayout;
    CustomImageView loadingImage;
    AppCompatImageView maskImage;
    TextureVideoPlayer videoPlayer;
    ProgressBar progressBar;
    /**
     * Posts the short delay before selecting a song whose file is already on disk.
     */
    Handler handler2 = new Handler();
    View loadingContainer;
    TextView loadingText;
    JSONObject videoConfig, automationResult;
    /**
     * Pending callbacks are dropped whenever playback pauses and when the fragment is destroyed.
     */
    Handler hideHandler = new Handler();
    Runnable hideRunnable;
    /**
     * playVisible records which icon the last animated change aimed for; updatePlayPauseIcon
     * animates only when it equals the requested state.
     */
    boolean playVisible, centerControlsHidden;
    private View playIcon, pauseIcon, centerControlsContainer;
    AnimatorSet playPauseAnimator;
    private boolean resumeAfterPause;
    Toolbar toolbar;
    FrameLayout imageContainer;
    View doneButton;
    /**
     * Frame grabbed from the video texture and cropped square; every theme tile previews its
     * filter on this same frame.
     */
    Bitmap thumbnail;
    View touchFeedbackContainer;
    View playbackToolbar, songButton, filtersButton, movieButton;

    ItemPicker<JSONObject> songPicker;
    /**
     * Row, adapter position and JSON item of the song whose preview was last started in the
     * picker; cleared on item selection and in onStop.
     */
    ItemPicker.ItemViewHolder playingHolder;
    int playingPosition;
    JSONObject playingTrack;

    private ArrayList<JSONObject> audioTracks;
    /**
     * Themed output being played and returned on done; it is the same object stored in
     * themedOutputs, so puts into it (audioTrack, filters) change that entry too.
     */
    JSONObject currentOutput;
    /**
     * Insertion-ordered so the theme strip keeps the order of the themes array.
     */
    LinkedHashMap<String, JSONObject> themes = new LinkedHashMap<>();
    /**
     * filtersById maps filter id to its definition; themedOutputs maps themeId to that theme's
     * output object.
     */
    HashMap<String, JSONObject> filtersById = new HashMap<>(), themedOutputs = new HashMap<>();
    /**
     * Per themeId, the theme's usedFilters resolved to full definitions; themes with no usable
     * filters have no entry.
     */
    HashMap<String, JSONArray> themeFilters = new HashMap<>();
    /**
     * Every asset from the automation result by id, shared with the video player, which receives
     * this same map in its constructor.
     */
    HashMap<String, MediaAsset> assets = new HashMap<>();
    /**
     * Resolved asset sets per themeId, filled by loadThemeAssets so a theme picked again skips
     * waiting on futures.
     */
    private HashMap<String, HashMap<String, MediaAsset>> assetsByTheme = new HashMap<>();
    View toolbarContainer, timelinePanel, filtersPanel;
    /**
     * Download state per audio track id; url holds the track id and user holds the track JSON.
     */
    private HashMap<String, ImageLoadState> audioTrackById = new HashMap<>();
    ImageLoadState selectedAudioTrack;
    List<FilterItemHolder> filterItems = new ArrayList<>();
    LinearLayout filtersLayout;
    FilterItemHolder selectedFilter;
    TextView positionText, durationText;
    MediaPlayer mediaPlayer;

    /**
     * Square edge of filter tiles and height of clip thumbnails, in pixels.
     */
    int thumbSize;
    int spacing;
    public int selectedColor, unselectedColor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle data is read inside a try, so a malformed videoConfig string is only logged and
        // videoConfig stays null; the done button then starts a fresh object.
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                launchData = IntentCache.getCraftItemFromBundle(bundle);
                String videoConfigString = bundle.getString("videoConfig", null);
                if (videoConfigString != null) {
                    videoConfig = new JSONObject(videoConfigString);
                }
            }
        } catch (Exception exc) {
            CrashReporter.logException(exc);
        }
    }

    public boolean isBusy() {
        // Reports the hosting BaseActivity's system UI visibility; any other host reports false.
        return(getActivity() instanceof BaseActivity) ? ((BaseActivity) getActivity()).isSystemUiVisible() : false;
    }

    @Override
    public void setActivityFlag(boolean enable) {
        // Forwards enable to the BaseActivity's system UI visibility; other hosts ignore the call.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setSystemUiVisible(enable);
        }
    }

    public void toggleFullscreen() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleSystemUi();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Arguments are copied first so the craft item and videoConfig written next replace any
        // older values under the same keys.
        outState.putAll(getArguments());
        IntentCache.putCraftItemInBundle(outState, launchData);
        try {
            if (videoConfig != null) {
                outState.putString("videoConfig", videoConfig.toString());
            }
        } catch (Exception exc) {
            CrashReporter.logException(exc);
        }
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_video_editor, container, false);

        loadingContainer= view.findViewById(R.id.loading_container);

        centerControlsContainer = view.findViewById(R.id.center_controls_container);
        // Center controls start fully transparent; showCenterControls fades them in once the
        // system UI becomes visible.
        centerControlsContainer.setAlpha(0);
        View centerControls = view.findViewById(R.id.center_controls);
        centerControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(true);
            }
        });
        playIcon = view.findViewById(R.id.text_view_icon_play);
        pauseIcon = view.findViewById(R.id.text_view_icon_pause);

        thumbSize = AppResources.getDimensionPixelSize(R.dimen.video_editor_thumb_size);
        // Clips keep a 4:3 frame, so a 90 px thumb size gives a 120 px wide clip.
        clipWidth = Math.round(thumbSize * 1.3333334f);
        spacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        // the chosen theme's label stands out from the others
        selectedColor = AppResources.getColor(R.color.accent);
        unselectedColor = AppResources.getColor(R.color.medium_gray);

        filtersButton = view.findViewById(R.id.toolbar_playback_btn_filters);
        songButton = view.findViewById(R.id.toolbar_playback_btn_song);
        movieButton = view.findViewById(R.id.toolbar_playback_btn_movie);

        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(filtersPanel);
            }
        });
        // Final so the background thread can attach the song picker to this container later.
        final ViewGroup musicPickerContainer = (ViewGroup) view.findViewById(R.id.music_picker_view_container);
        songButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songPicker.show();
            }
        });
        movieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(timelinePanel);
            }
        });

        toolbarContainer = view.findViewById(R.id.toolbar_container);
        timelinePanel = view.findViewById(R.id.toolbar_video_timeline);
        filtersPanel = view.findViewById(R.id.toolbar_video_filters);
        filtersLayout = (LinearLayout) view.findViewById(R.id.toolbar_video_filters_linear_layout);


        view.findViewById(R.id.toolbar_video_timeline_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(timelinePanel);
            }
        });
        view.findViewById(R.id.toolbar_video_filters_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel(filtersPanel);
            }
        });

        playbackToolbar = view.findViewById(R.id.toolbar_playback);

        progressBar = (ProgressBar) view.findViewById(R.id.toolbar_playback_progress_bar);
        positionText = (TextView) view.findViewById(R.id.toolbar_playback_text_view_position);
        durationText = (TextView) view.findViewById(R.id.toolbar_playback_text_view_duration);

        imageContainer = (FrameLayout) view.findViewById(R.id.main_image_view_container);
        touchFeedbackContainer = view.findViewById(R.id.main_image_view_container_touch_feedback_container);

        // The player is handed the assets map while it is still empty; the background load fills
        // that same map later.
        videoPlayer = new TextureVideoPlayer(getContext(), assets);
        videoPlayer.setAutoPlay(true);
        videoPlayer.getPlayer();
        videoPlayer.setCallback(new ChangeListener() {
            @Override
            public void onChange() {
                // Background state is read once, before the callback is cleared. The delayed runnable
                // therefore acts on the state at the first change, not at the moment it runs.
                final boolean wasInBackground = isInBackground();
                videoPlayer.setCallback(null);
                if (!wasInBackground) {
                    startPlayback();
                }
                // After 400 ms the loading cover fades, and if the activity is still alive the
                // current video frame is captured for the theme tiles; it is cropped to thumbSize
                // by thumbSize, so with a 90 px thumb every tile gets a 90 by 90 image.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (!wasInBackground) {
                            setActivityFlag(true);
                            updatePlayPauseIcon(true, false);
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            int thumbSize = AppResources.getDimensionPixelSize(R.dimen.video_editor_thumb_size);
                            if (videoPlayer.getTextureView() != null) {
                                thumbnail = videoPlayer.getTextureView().getBitmap();
                                if (thumbnail != null) {
                                    thumbnail = BitmapUtils.cropToSize(thumbnail, thumbSize, thumbSize);
                                    for (FilterItemHolder holder : filterItems) {
                                        holder.preview.setImage(thumbnail);
                                        holder.preview.requestRender();
                                    }
                                }
                            }
                        }
                    }
                }, 400);
            }
        });
        videoPlayer.setProgressListener(new MediaPlayer2.ProgressListener() {
            @Override
            public void onProgress(long position, long duration) {
                positionText.setText(StringUtils.formatDuration(position));
                durationText.setText(StringUtils.formatDuration(duration));
                // Both values must be positive, which also keeps the division off a zero duration;
                // 30000 ms of 120000 ms sets the bar to 25.
                if (position > 0 && duration > 0) {
                    progressBar.setProgress((int) (position / (float) duration * 100));
                }
            }
        });

        touchFeedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        clipsLayout = (LinearLayout) view.findViewById(R.id.toolbar_video_timeline_linear_layout);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, 0);
        toolbar.setBackgroundResource(R.color.transparent_black_60);
        // launchData must be set by now; optString gives an empty title when the key is absent.
        String title = launchData.optString("title");
        setupToolbarWithTypeface(toolbar, IconFonts.getRegularTypeface(getActivity()), title, true);

        final int screenWidth = DisplayUtils.getScreenWidth(getContext());
        // 4:3 preview height, for example 1080 px wide gives 810 px.
        final int imageHeight = Math.round(screenWidth / 1.3333334f);

        loadingImage = (CustomImageView) view.findViewById(R.id.loading_image_view);
        loadingImage.getLayoutParams().height = imageHeight;

        loadingText = (TextView) view.findViewById(R.id.loading_container_progress_text_view);
        // Start value for the percent text that loadThemeAssets updates.
        loadingText.setText("0%");

        // Everything below runs off the main thread: it performs the request, waits on futures and
        // parses JSON, and it reaches views only through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ApiResponse response = ApiHelper.getUnsecured("/api/video/editor/create-automations.json",
                            "craftItemId", launchData.optLong("id"), "optimizeFor", "editor").execute();

                    // A failed request shows the error and closes the activity, so none of the
                    // parsing below runs.
                    if (response.getFailure() != null) {
                        //error has occurred so stop fragment
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showErrorToast(getAppContext(), response.getFailure());
                                finishActivity();
                            }
                        });

                    } else {

                        JSONObject json = response.getJson();
                        automationResult = json.optJSONObject("result");

                        String trackId = automationResult.optString("audioTrackId");
                        audioTracks = JsonUtils.toObjectList(automationResult.optJSONArray("audioTracks"));
                        if (audioTracks != null) {
                            int i = 0;
                            int n = audioTracks.size();
                            while (i < n) {
                                final JSONObject audioTrack = audioTracks.get(i);
                                if (audioTrack != null) {
                                    final ImageLoadState state = new ImageLoadState();
                                    state.user = audioTrack;
                                    state.url = audioTrack.optString("id");
                                    state.download = executor.submit(new Callable() {
                                        @Override
                                        public Object call() throws Exception {
                                            // state.image is set only once a picker row starts
                                            // waiting on this download, so downloads that start
                                            // earlier show no progress.
                                            if (state.image != null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        state.image.showProgress();
                                                    }
                                                });
                                            }
                                            String url = audioTrack.optString("url");
                                            ApiCall apiCall = ApiHelper.getWithKeyAndListener("video-asset", url, new ProgressListenerAdapter() {
                                                @Override
                                                public void onPercent(final int percent) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (state.image != null) {
                                                                state.image.setProgress(percent);
                                                            }
                                                        }
                                                    });
                                                }
                                            }, new Object[0]);

                                            final ApiResponse apiResponse = apiCall.execute();
                                            // A failed download is logged and toasted, and the
                                            // cache file is still recorded and returned
                                            // afterwards.
                                            if (apiResponse.getFailure() != null) {
                                                CrashReporter.logException(new VideoAssetNotFoundException("Failure trying to get " + state.url + " - [" + apiResponse.getFailure().toString() + "]"));
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    ToastUtils.showErrorToast(getActivity(), apiResponse.getFailure());
                                                }
                                            }
                                            File file = apiCall.getCacheFile();
                                            state.file = file;
                                            state.user.put("filePath", "file://" + file.getPath());
                                            return file;
                                        }
                                    });
                                    // The track whose id matches the result's audioTrackId becomes
                                    // the initial selection.
                                    String id = audioTrack.optString("id");
                                    if (null != trackId) {
                                        if (id.equals(trackId)) {
                                            selectedAudioTrack = state;
                                        }
                                    }
                                    audioTrackById.put(audioTrack.optString("id"), state);
                                }
                                i++;
                            }
                        }

                        // The picker is built on the main thread, so songPicker stays null until
                        // that post runs; handleBackPress checks for that null.
                        final ItemPicker.Builder<JSONObject> builder = new ItemPicker.Builder<JSONObject>(getContext(), musicPickerContainer)
                                .setTitle(StringResources.getString(R.string.song_picker_title))
                                .setBackgroundColor(AppResources.getColor(R.color.white))
                                .setListener(new ItemPicker.PickerListener() {
                                    // Pausing starts with the hide animation, and the song preview
                                    // player is released once the picker is fully hidden.
                                    @Override
                                    public void onHidden() {
                                        releasePlayer();
                                    }

                                    @Override
                                    public void onHideStart() {
                                        pausePlayback();
                                    }
                                })
                                .setItems(audioTracks)
                                .setBinder(VideoEditorFragment.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songPicker = builder.build();
                            }
                        });
                        // With no matching id, the first track in the list is selected.
                        if (selectedAudioTrack == null && audioTracks.get(0) != null) {
                            selectedAudioTrack = audioTrackById.get(audioTracks.get(0).optString("id"));
                        }
                        // Blocks this thread until the selected track is on disk, because the
                        // output config below embeds its filePath. Tracks queue in list order on
                        // the three-thread pool, so this may also wait for earlier tracks.
                        if (selectedAudioTrack.file == null) {
                            selectedAudioTrack.download.get();
                            selectedAudioTrack.download = null;
                        }

                        // Themes come first, then the filter table, because resolving each theme's
                        // usedFilters below needs every filter already indexed by id.
                        final JSONArray themesJSON = automationResult.optJSONArray("themes");
                        if (themesJSON != null) {
                            int i = 0;
                            int n = themesJSON.length();
                            while (i < n) {
                                JSONObject obj = themesJSON.optJSONObject(i);
                                if (obj != null) {
                                    themes.put(obj.optString("id"), obj);
                                }
                                i++;
                            }
                        }
                        final JSONArray filtersJSON = automationResult.optJSONArray("filters");
                        if (filtersJSON != null) {
                            int i = 0;
                            int n = filtersJSON.length();
                            while (i < n) {
                                JSONObject obj = filtersJSON.optJSONObject(i);
                                if (obj != null) {
                                    filtersById.put(obj.optString("id"), obj);
                                }
                                i++;
                            }
                        }
                        if (themesJSON != null) {
                            int i = 0;
                            int n = themesJSON.length();
                            while (i < n) {
                                JSONObject theme = themesJSON.optJSONObject(i);
                                if (theme != null) {
                                    JSONArray usedFilters = theme.optJSONArray("usedFilters");
                                    if (usedFilters != null) {
                                        int j = 0;
                                        int count = usedFilters.length();
                                        if (count > 0) {
                                            JSONArray out = new JSONArray();
                                            while (j < count) {
                                                // Only the id of each used filter is read; the full
                                                // definition comes from filtersById and unknown ids
                                                // are dropped. For usedFilters [a, x, b] with x
                                                // unknown, the theme gets [a, b].
                                                JSONObject filter = usedFilters.optJSONObject(j);
                                                if (filter != null) {
                                                    String id = filter.optString("id");
                                                    filter = filtersById.get(id);
                                                    if (filter != null) {
                                                        out.put(filter);
                                                    }
                                                }
                                                j++;
                                            }
                                            themeFilters.put(theme.optString("id"), out);
                                        }
                                    }
                                }
                                i++;
                            }
                        }
                        // The themed output whose themeId matches becomes currentOutput, and each
                        // output gets its theme's resolved filters under filters.
                        final String themeId = automationResult.optString("themeId");
                        JSONArray outputsJSON = automationResult.optJSONArray("themedOutputs");
                        if (outputsJSON != null) {
                            int i = 0;
                            final int n = outputsJSON.length();
                            while (i < n) {
                                JSONObject obj = outputsJSON.optJSONObject(i);
                                if (obj != null) {
                                    String id = obj.optString("themeId");
                                    if (id.equals(themeId)) {
                                        currentOutput = obj;
                                    }
                                    try {
                                        // With no entry in themeFilters the value is null, and
                                        // org.json removes the filters key instead of storing
                                        // null.
                                        obj.put("filters", themeFilters.get(id));
                                    } catch (Exception exc) {
                                        CrashReporter.logException(exc);
                                    }
                                    themedOutputs.put(id, obj);
                                }
                                i++;
                            }
                        }
                        if (currentOutput == null && themedOutputs.size() > 0) {
                            // Without a matching output, HashMap iteration order decides which
                            // output is used, so it need not be the first one in the JSON.
                            currentOutput = themedOutputs.get(themedOutputs.keySet().iterator().next());
                        }
                        String previewUrl = null;
                        if (automationResult != null) {
                            JSONArray clipsJSON = currentOutput.optJSONArray("clips");
                            if (clipsJSON != null) {
                                int i = 0;
                                int n = clipsJSON.length();
                                while (i < n) {
                                    // Clips lacking a videoTexture are skipped; the first kept
                                    // clip's mediaFilePreview feeds the loading image.
                                    JSONObject clip = clipsJSON.optJSONObject(i).optJSONObject("videoTexture");
                                    if (clip != null) {
                                        if (previewUrl == null) {
                                            previewUrl = (clip.optString("mediaFilePreview"));
                                        }
                                        clips.add(clip);
                                    }
                                    i++;
                                }
                            }
                        }
                        final String finalPreviewUrl = previewUrl;
                        // Theme tiles and clip thumbnails are built on the main thread while this
                        // thread goes on to the assets.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(finalPreviewUrl)) {
                                    loadingImage.load(CustomImageView.buildResizedUrl(finalPreviewUrl, screenWidth, imageHeight)).loadWithoutCallback();
                                }
                                addFilterItems(inflater, themeId);
                                addClipThumbnails();
                            }
                        });

                        // Each asset is fetched on the executor. The future yields a decoded
                        // Bitmap for type bitmap, a Typeface for type font after its bytes are
                        // written to a .ttf file, and null for any other type. Assets are stored
                        // by id, so a repeated id keeps only the last one.
                        JSONArray assetsJSON = automationResult.optJSONArray("assets");
                        if (assetsJSON != null) {
                            int i = 0;
                            int n = 0;
                            n = assetsJSON.length();
                            if (n > 0) {
                                while (i < n) {
                                    JSONObject assetJSON = assetsJSON.optJSONObject(i);
                                    final MediaAsset asset = new MediaAsset();
                                    asset.id = assetJSON.optString("id", "");
                                    asset.type = assetJSON.optString("type");
                                    asset.url = assetJSON.optString("url");
                                    // Rewrite local development-server URLs to the production host
                                    if (asset.url != null) {
                                        if (asset.url.startsWith("http://localhost:8080/m/va/http")) {
                                            asset.url = asset.url.replace("http://localhost:8080/m/va/http", "http");
                                        }
                                        asset.url = asset.url.replace("http://localhost:8080", "https://api.videoeditor.example");
                                    }
                                    asset.future = executor.submit(new Callable<Object>() {
                                        @Override
                                        public Object call() throws Exception {
                                            ApiCall call = ApiHelper.getWithKey("video-asset", asset.url, new Object[0]);
                                            final ApiResponse response = call.execute();
                                            if (response.getFailure() != null) {
                                                CrashReporter.logException(new VideoAssetNotFoundException("Failure trying to get asset " + asset.url + " - [" + response.getFailure().toString() + "]"));
                                            }
                                            byte[] buffer = response.getBytes();
                                            Object res = null;
                                            if ("bitmap".equals(asset.type)) {
                                                res = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                            } else if ("font".equals(asset.type)) {
                                                // The file name joins type and id, so type font with
                                                // id 7 gives font7.ttf in the app files directory.
                                                File file = StorageUtils.getFilesFile(getContext(), asset.type + asset.id + ".ttf");
                                                StorageUtils.writeBytesToFile(file, buffer);
                                                res = TypefaceCache.loadTypeface(getContext(), file);
                                            }
                                            return res;
                                        }
                                    });
                                    assets.put(asset.id, asset);
                                    i++;
                                }
                            }
                        }

                        // The selected track is embedded in the output config; loadThemeAssets
                        // then blocks until the current theme's assets resolve, updating the
                        // percent text as it goes.
                        currentOutput.put("audioTrack", selectedAudioTrack.user);
                        loadThemeAssets(currentOutput);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs only after the assets have resolved, so the config applied
                                // here can refer to loaded bitmaps and fonts.
                                videoPlayer.setOverlayView(imageContainer);
                                applyCurrentOutput();
                            }
                        });
                    }
                } catch (Exception exc) {
                    CrashReporter.logException(exc);
                }
            }
        }).start();

        maskImage = (AppCompatImageView) view.findViewById(R.id.image_view_mask);
        // The mask is 4:3 in portrait, so 1080 px wide gives 1440 px tall.
        maskImage.getLayoutParams().height = Math.round(DisplayUtils.getDisplayMetrics(getActivity()).widthPixels * 1.3333334f);

        doneButton = view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        Intent data = new Intent();
                        // Other keys from the launch config are kept; only themeId and
                        // audioTrackId are overwritten.
                        if (null == videoConfig) {
                            videoConfig = new JSONObject();
                        }
                        videoConfig.put("themeId", currentOutput.optString("themeId"));
                        videoConfig.put("audioTrackId", selectedAudioTrack.user.optString("id"));
                        data.putExtra("videoConfig", videoConfig.toString());
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    } catch (JSONException exc) {
                        CrashReporter.logException(exc);
                    }
                }
            }
        });

        return view;
    }

    private void togglePlayback(boolean cycle) {
        // With a prepared player, a visible system UI is hidden and a delayed hide is queued,
        // otherwise cycle pauses. An unprepared player is started, with the system UI shown and
        // the icon animated, only when cycle is true.
        if (videoPlayer.isPrepared()) {
            if (isBusy()) {
                setActivityFlag(false);
                hideHandler.postDelayed(hideRunnable, AccessRoles.HIDE_DELAY);
            } else if (cycle) {
                pausePlayback();
            }
        } else {
            if (cycle) {
                setActivityFlag(true);
                startPlayback();
                updatePlayPauseIcon(true, true);
            }
        }
    }

    private HashMap<String, MediaAsset> loadThemeAssets(JSONObject themeJSON) throws ExecutionException, InterruptedException {
        // Resolves the theme's asset ids against the shared assets map, blocking on each pending
        // future, and caches the result per themeId, so it must run off the main thread. Percent
        // is pos/total taken before each increment, so four assets report 0, 25, 50 and 75. Empty
        // ids are skipped without advancing pos, and a missing or empty assetIds list returns an
        // empty map and caches nothing.
        JSONArray assetIds = themeJSON.optJSONArray("assetIds");
        HashMap<String, MediaAsset> assets = new HashMap<>();
        if (assetIds != null && assetIds.length() > 0) {
            final String themeId = themeJSON.optString("themeId");
            final float total = assetIds.length();
            float pos = 0;
            for (int i = 0; i < total; i ++) {
                String assetId = assetIds.optString(i);
                if (!TextUtils.isEmpty(assetId)) {
                    MediaAsset asset = this.assets.get(assetId);
                    // The future is dropped once its value is stored, so later calls for any theme
                    // reuse the value without waiting.
                    if (asset.value == null && asset.future != null) {
                        asset.value = asset.future.get();
                        asset.future = null;
                    }
                    assets.put(asset.id, asset);
                    final int percent = (int) (pos / total * 100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingText.setText(percent + "%");
                        }
                    });
                    pos++;
                }
            }
            assetsByTheme.put(themeId, assets);
        }
        return assets;
    }
    private void hideLoading() {
        ViewAnimations.fadeOut(loadingContainer);
        ViewAnimations.fadeOut(loadingImage);
    }

    /**
     * Builds one tile per theme in themes order, each previewing its resolved filter chain; the
     * tile matching themeId starts in the selected color and becomes selectedFilter.
     */
    private void addFilterItems(final LayoutInflater inflater, String themeId) {
        int i = 0;
        for (final Map.Entry<String, JSONObject> entry : themes.entrySet()) {
            JSONObject theme = entry.getValue();
            final String themeKey = entry.getKey();
            String label = theme.optString("label");
            View view = inflater.inflate(R.layout.view_filter_placeholder_img, null);
            GPUImageView image = (GPUImageView) view.findViewById(R.id.view_filter_placeholder_image_view);
            // Built from the theme's resolved filters and the shared assets; a null result leaves
            // the tile unfiltered.
            GPUImageFilter filter = RenderUtils.createFilter(themeFilters.get(themeKey), assets);
            if (filter != null) {
                image.setFilter(filter);
            }
            final FilterItemHolder holder = new FilterItemHolder();
            TextView text = (TextView) view.findViewById(R.id.view_filter_placeholder_text_view);
            holder.preview = image;
            holder.label = text;
            filterItems.add(holder);
            if (themeKey.equals(themeId)) {
                holder.label.setTextColor(selectedColor);
                selectedFilter = holder;
            } else {
                holder.label.setTextColor(unselectedColor);
            }
            text.setText(label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final JSONObject theme = themedOutputs.get(themeKey);
                    // Clicks on the current theme, or on a theme without a themed output, do
                    // nothing.
                    if (!themeKey.equals(currentOutput.optString("themeId")) && theme != null) {
                        if (videoPlayer.isPrepared()) {
                            videoPlayer.pauseIfPlaying();
                        }
                        if (loadingContainer.getVisibility() != View.VISIBLE) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingText.setText("");
                                    ViewAnimations.fadeIn(loadingContainer);
                                }
                            });
                        }
                        // The first use of a theme loads its assets on a new thread, since
                        // loadThemeAssets blocks; later uses apply the cached set at once.
                        HashMap<String, MediaAsset> themeAssets = assetsByTheme.get(themeKey);
                        if (null == themeAssets) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final HashMap<String, MediaAsset> assets = loadThemeAssets(theme);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                applyTheme(theme, assets, holder);
                                            }
                                        });
                                    } catch (Exception exc) {
                                        CrashReporter.logException(exc);
                                    }
                                }
                            }).start();
                        } else {
                            applyTheme(theme, themeAssets, holder);
                        }
                        hidePanel(filtersPanel);
                    }
                }

            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing goes only between tiles, not before the first.
            if (i > 0) {
                params.leftMargin = spacing;
            }
            filtersLayout.addView(view, params);
            i++;
        }
    }

    private void applyTheme(JSONObject theme, HashMap<String, MediaAsset> themeAssets, FilterItemHolder holder) {
        // The new output carries the selected audio track over, so switching themes keeps the
        // song.
        currentOutput = theme;
        try {
            currentOutput.put("audioTrack", selectedAudioTrack.user);
        } catch (Exception exc) {
            CrashReporter.logException(exc);
        }
        videoPlayer.setClips(themeAssets);
        videoPlayer.applyConfig(currentOutput);
        videoPlayer.pause();
        // Playback restarts at the first clip; an unprepared player gets the one-shot callback
        // that will hide the loading cover, while a prepared one hides it now.
        videoPlayer.seekToWindow(0, 0);
        videoPlayer.removeProgressUpdates();
        if (!videoPlayer.isPrepared()) {
            registerPlaybackCallback();
            startPlayback();
        } else {
            hideLoading();
        }
        // The selected color moves from the previous tile's label to this one.
        if (holder != null) {
            if (selectedFilter != null) {
                selectedFilter.label.setTextColor(unselectedColor);
            }
            holder.label.setTextColor(selectedColor);
            selectedFilter = holder;
        }
    }

    private void hidePanel(View panel) {
        // The panel slides down first and the playback toolbar fades back in when that ends;
        // showPanel runs the same two steps in reverse order.
        ViewAnimations.slideDownOut(panel, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewAnimations.fadeIn(playbackToolbar);
            }
        });
    }

    private void showPanel(final View panel) {
        ViewAnimations.fadeOut(playbackToolbar, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewAnimations.slideUpIn(panel);
            }
        });
    }

    private void applyCurrentOutput() {
        // Does nothing until the background load has chosen an output.
        if (currentOutput != null) {
            videoPlayer.setConfig(currentOutput);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            // When the fullscreen flag is set, the top toolbar moves up by its own height, the
            // bottom container moves down by its own, and the center controls fade out. When the
            // flag is cleared, both bars return to zero offset and the controls fade in.
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        toolbar.animate().translationY(0).setDuration(200);
                        toolbarContainer.animate().translationY(0).setDuration(200);
                        showCenterControls();
                    } else {
                        toolbar.animate().translationY(-toolbar.getMeasuredHeight()).setDuration(200);
                        toolbarContainer.animate().translationY(toolbarContainer.getMeasuredHeight()).setDuration(200);
                        hideCenterControls();
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops the decor view from calling into this fragment after it
        // leaves the activity.
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
        super.onDetach();
    }

    protected void addClipThumbnails() {
        // Thumbnails show static previews with the play icon hidden. Tapping one pauses, shows
        // loading, registers the one-shot callback and seeks to the window at that clip's index
        // before playing.
        int i = 0;
        for (JSONObject clip : clips) {
            CustomImageView civ = new CustomImageView(getContext());
            civ.setAutoPlayVideo(false);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(clipWidth, thumbSize);
            if (i > 0) {
                llp.leftMargin = spacing;
            }
            clipsLayout.addView(civ, llp);
            civ.load(clip.optString("mediaFilePreview"), clipWidth, thumbSize).loadWithoutCallback();
            if (null != civ.getPlayIcon()) {
                civ.getPlayIcon().setVisibility(View.GONE);
            }
            final int index = i;
            civ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoPlayer.pause();
                    showLoading();
                    registerPlaybackCallback();
                    videoPlayer.removeProgressUpdates();
                    videoPlayer.seekToWindow(index, 0);
                    videoPlayer.play();
                }
            });
            i++;
        }
    }

    @Override
    public void onPause() {
        // Records whether the player was prepared before pausing; onResume plays again only in
        // that case and clears the flag so it acts once.
        resumeAfterPause = videoPlayer.isPrepared();
        pausePlayback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeAfterPause) {
            resumeAfterPause = false;
            videoPlayer.play();
            updatePlayPauseIcon(true, true);
        }
    }

    @Override
    public void onDestroy() {
        videoPlayer.stop();
        hideHandler.removeCallbacksAndMessages(null);
        // Shutdown lets queued downloads finish but rejects new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // Back closes the song picker first, then the filters panel, then the timeline panel; only
        // when none is open does the base class handle it.
        boolean handle = true;
        if (songPicker != null && songPicker.isShowing()) {
            songPicker.dismiss();
        } else if (filtersPanel.getVisibility() == View.VISIBLE) {
            hidePanel(filtersPanel);
        } else if (timelinePanel.getVisibility() == View.VISIBLE) {
            hidePanel(timelinePanel);
        } else {
            handle = super.handleBackPress();
        }
        return handle;
    }

    public void releasePlayer() {
        // Releases only the song preview player; the video player is stopped in onDestroy.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int getLayoutRes() {
        // Row layout for the song picker; ItemPicker inflates it and calls onBind for each row.
        return R.layout.list_item_picker_view_audio;
    }

    @Override
    public void onBind(final ItemPicker.ItemViewHolder holder, final JSONObject item, final int position) {
        // Each row toggles its picture between a start listener and a stop listener. The item's
        // playing flag decides which one a freshly bound row gets, so a refreshed row shows the
        // right icon.
        final CustomImageView picture = (CustomImageView) holder.findViewCached(R.id.picture);
        final IconTextView playButton = (IconTextView) holder.findViewCached(R.id.play_icon);
        final IconTextView pauseButton = (IconTextView) holder.findViewCached(R.id.pause_icon);
        final View.OnClickListener listener = new View.OnClickListener() {

            private void playFile(File file) throws IOException {
                // Each call makes a new MediaPlayer, so onClick releases the previous one first.
                // The player starts once async preparation completes, and the listener is cleared
                // so no later prepare restarts it.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getContext(), Uri.parse(file.getAbsolutePath()));
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.setOnPreparedListener(null);
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepareAsync();
            }

            private void showPlayingControls() {
                // Here this is the row's start listener; the pause handler puts it back so the
                // next tap resumes.
                final View.OnClickListener o1 = this;
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            pausePreview();
                            picture.setOnClickListener(o1);
                            UiHelper.swapVisibility(playButton, pauseButton);
                        } catch (Exception exc) {
                            CrashReporter.logException(exc);
                        }
                    }
                });
                UiHelper.swapVisibility(pauseButton, playButton);
            }

            @Override
            public void onClick(View v) {
                try {
                    boolean playing = false;
                    // Tapping the track already loaded in the preview player resumes it in place.
                    if (item.equals(playingTrack) && mediaPlayer != null) {
                        mediaPlayer.start();
                        showPlayingControls();
                    } else {
                        String trackId = item.optString("id");
                        ImageLoadState state = audioTrackById.get(trackId);
                        // A non-null file means the download has finished, so playback can begin
                        // at once.
                        if (state.file != null) {
                            playing = true;
                        }
                        final ItemPicker.ItemViewHolder previousHolder = playingHolder;
                        final ImageLoadState st = state;
                        final Runnable resetIcons = new Runnable() {
                            @Override
                            public void run() {
                                if (previousHolder != null) {
                                    UiHelper.swapVisibility((IconTextView) previousHolder.findViewCached(R.id.play_icon), (IconTextView) previousHolder.findViewCached(R.id.pause_icon));
                                }
                            }
                        };
                        // The previously playing item is flagged off and its row refreshed before
                        // this item takes over.
                        if (null != playingTrack) {
                            playingTrack.put("playing", false);
                            if (null != songPicker) {
                                songPicker.refreshItem(playingPosition);
                            }
                        }
                        item.put("playing", true);
                        playingTrack = item;
                        playingHolder = holder;
                        playingPosition = position;
                        releasePlayer();
                        if (playing) {
                            resetIcons.run();
                            playFile(st.file);

                            showPlayingControls();
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewAnimations.fadeOut(playButton);
                                            }
                                        });
                                        // Attaching the picture lets the download future show
                                        // progress on it while this thread waits.
                                        st.image = picture;
                                        st.download.get();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    st.image.hideProgress();
                                                    // After the download, playback starts only if this
                                                    // item is still the one last tapped; otherwise only
                                                    // the play icon returns.
                                                    if (item.equals(playingTrack)) {
                                                        resetIcons.run();
                                                        playFile(st.file);
                                                        showPlayingControls();
                                                    } else {
                                                        ViewAnimations.fadeIn(playButton);
                                                    }
                                                } catch (IOException exc) {
                                                    CrashReporter.logException(exc);
                                                }
                                            }
                                        });
                                    } catch (Exception exc) {
                                        CrashReporter.logException(exc);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (Exception exc) {
                    CrashReporter.logException(exc);
                }
            }
        };
        final View.OnClickListener stopListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pausePreview();
                    picture.setOnClickListener(listener);
                    UiHelper.swapVisibility(playButton, pauseButton);
                } catch (Exception exc) {
                    CrashReporter.logException(exc);
                }
            }
        };
        if (item.optBoolean("playing")) {
            UiHelper.swapVisibility(pauseButton, playButton);
            picture.setOnClickListener(stopListener);
        } else {
            UiHelper.swapVisibility(playButton, pauseButton);
            picture.setOnClickListener(listener);
        }

        //name
        holder.findViewCached(R.id.name).setVisibility(item.has("name") ? View.VISIBLE : View.GONE);
        ((TextView) holder.findViewCached(R.id.name)).setText(item.optString("name", ""));
        //album
        holder.findViewCached(R.id.album).setVisibility(item.has("releaseName") ? View.VISIBLE : View.GONE);
        ((TextView) holder.findViewCached(R.id.album)).setText(item.optString("releaseName", ""));
        //artist
        holder.findViewCached(R.id.performer).setVisibility(item.has("performer") ? View.VISIBLE : View.GONE);
        ((TextView) holder.findViewCached(R.id.performer)).setText(item.optString("performer", ""));

        //selected
        View selected = holder.findViewCached(R.id.selected_text_view);
        // The selection badge compares the item id with selectedAudioTrack.url, which holds the
        // chosen track's id.
        if (item != null  && item.optString("id").equals(selectedAudioTrack.url)) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.GONE);
        }

        // Clears the recycled row's previous image before loading this item's artwork.
        picture.clearAll();
        picture.load(item.optString("imageUrl")).loadWithoutCallback();
    }

    private void pausePreview() {
        // Dropping the prepared listener keeps a player that is still preparing from starting;
        // seeking to zero makes the next start begin from the top.
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    public void onItemClick(final ItemPicker.ItemViewHolder holder, final JSONObject item, int position) {
        // Picking a song ends any preview: the playing flag is cleared and that row redrawn.
        try {
            if (playingTrack != null) {
                playingTrack.put("playing", false);
                songPicker.refreshItem(playingPosition);
            }
            playingTrack = null;
            playingHolder = null;
            playingPosition = 0;
        } catch (Exception exc) {
            CrashReporter.logException(exc);
        }
        showLoading();
        final ImageLoadState state = audioTrackById.get(item.optString("id"));
        // A missing or deleted file means waiting on the download future on a new thread; a
        // present file is selected after a 50 ms post.
        if (state.file == null || !state.file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        state.download.get();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectAudioTrack(state);
                            }
                        });
                    } catch (Exception exc) {
                        CrashReporter.logException(exc);
                    }
                }
            }).start();
        } else {
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectAudioTrack(state);
                }
            }, 50);
        }
    }

    public void selectAudioTrack(ImageLoadState track) {
        // Must run on the main thread; it updates the output config, resets to the start, and
        // plays once the player reports the new track prepared.
        selectedAudioTrack = track;
        try {
            currentOutput.put("audioTrack", track.user);
        } catch (Exception exc) {
            CrashReporter.logException(exc);
        }

        videoPlayer.seekToWindow(0, 0);
        videoPlayer.removeProgressUpdates();
        videoPlayer.prepareAudioTrack(track.user, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPlayer.seekToWindow(0, 10);
                videoPlayer.play();
            }
        });
        // Registered after the prepare request so the loading cover that onItemClick showed is
        // cleared on the next player change.
        registerPlaybackCallback();

        songPicker.dismiss();
        // Redraws the rows so the selected badge moves to the new track.
        songPicker.refresh();
    }

    @Override
    public void onStop() {
        // Preview playback stops with the screen and the row state is forgotten, so the next tap
        // starts a fresh preview.
        releasePlayer();
        playingTrack = null;
        playingHolder = null;
        super.onStop();
    }

    public void showLoading() {
        // The post happens only when the cover is not yet visible; the percent text is blanked
        // because only loadThemeAssets fills it in.
        if (loadingContainer.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingText.setText("");
                    ViewAnimations.fadeIn(loadingContainer);
                }
            });
        }
    }

    /**
     * Used only as a log payload for failed downloads; this class never throws it.
     */
    public static class VideoAssetNotFoundException extends Exception {
        public VideoAssetNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * One-shot callback. If in the background while playing, it pauses and stays registered.
     * Otherwise it clears itself, hides loading and shows the playing state.
     */
    private void registerPlaybackCallback() {
        videoPlayer.setCallback(new ChangeListener() {
            @Override
            public void onChange() {
                if (!isInBackground() || !videoPlayer.isPrepared()) {
                    videoPlayer.setCallback(null);
                    hideLoading();
                    updatePlayPauseIcon(true, true);
                    setActivityFlag(true);
                } else {
                    pausePlayback();
                }
            }
        });
    }
    protected void startPlayback() {
        // Plays without touching the icons; callers update them.
        videoPlayer.play();
    }

    protected void pausePlayback() {
        // Pending hide callbacks are dropped so none fires after the pause; the icon then animates
        // to the paused state.
        hideHandler.removeCallbacksAndMessages(null);
        videoPlayer.pause();
        updatePlayPauseIcon(false, true);
    }

    protected void showCenterControls() {
        // showCenterControls sets centerControlsHidden to true and hideCenterControls sets it to
        // false. Each fades only when the flag shows the other ran last, so repeated visibility
        // events do not restart a fade.
        if (!centerControlsHidden) {
            centerControlsHidden = true;
            ViewAnimations.fadeIn(centerControlsContainer);
        }
    }

    protected void hideCenterControls() {
        if (centerControlsHidden) {
            centerControlsHidden = false;
            ViewAnimations.fadeOut(centerControlsContainer);
        }
    }

    protected void updatePlayPauseIcon(final boolean play, boolean animate) {
        if (animate) {
            if (playPauseAnimator != null && playPauseAnimator.isRunning()) {
                // A running transition is cancelled so the new one starts from the icons' current
                // alphas.
                playPauseAnimator.cancel();
            }
            // The condition reduces to playVisible == play. With play true and playVisible true,
            // both icons become visible, playIcon fades to 0 and pauseIcon to 1, playVisible
            // becomes false, and playIcon is hidden when the animation ends; with play true and
            // playVisible false nothing happens.
            if ((!playVisible || play) && (playVisible || !play)) {
                playIcon.setVisibility(View.VISIBLE);
                pauseIcon.setVisibility(View.VISIBLE);
                final float
                        playTo,
                        pauseTo;
                if (play) {
                    playVisible = false;
                    playTo = 1;
                    pauseTo = 0;
                } else {
                    playVisible = true;
                    playTo = 0;
                    pauseTo = 1;
                }
                ObjectAnimator op = ObjectAnimator.ofFloat(playIcon, "alpha", playIcon.getAlpha(), pauseTo);
                ObjectAnimator oc = ObjectAnimator.ofFloat(pauseIcon, "alpha", pauseIcon.getAlpha(), playTo);
                playPauseAnimator = new AnimatorSet();
                playPauseAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (play) {
                            playIcon.setVisibility(View.GONE);
                        } else {
                            pauseIcon.setVisibility(View.GONE);
                        }
                    }
                });
                playPauseAnimator.setDuration(200);
                playPauseAnimator.playTogether(op, oc);
                playPauseAnimator.start();
            }
        } else {
            // Without animation the icons are set directly and playVisible is left unchanged.
            if (play) {
                playIcon.setVisibility(View.GONE);
                playIcon.setAlpha(0);
                pauseIcon.setVisibility(View.VISIBLE);
                pauseIcon.setAlpha(1);
            } else {
                playIcon.setVisibility(View.VISIBLE);
                playIcon.setAlpha(1);
                pauseIcon.setVisibility(View.GONE);
                pauseIcon.setAlpha(0);
            }
        }
    }

    public static class MediaAsset {
        /**
         * future stays pending until loadThemeAssets stores its result in value and clears it.
         */
        public String url, type, id;
        public Future<Object> future;
        public Object value;

        public Bitmap getBitmap() {
            // Casts value, so it works only for bitmap assets.
            return (Bitmap) value;
        }

        /**
         * The resolved value, bitmap or font, that a texture layer draws.
         */
        public Object getSource() {
            return value;
        }
    }

    public static class FilterItemHolder {
        /**
         * Preview and label of one theme tile; the label is what moves between the selected and
         * unselected colors.
         */
        public GPUImageView preview;
        public TextView label;
    }
}

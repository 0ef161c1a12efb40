package com.garralix.android.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.exception.CraftItemNullException;
import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressListenerAdapter;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.Logger;
import com.garralix.android.util.OfflineCraftHelper;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.util.media.MediaPlayer2;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.ItemPicker;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as the ActionsView favorite listener (onItemToggled, onDismissed) and as the ItemPicker
 * binder for song rows (getLayoutRes, onBind, onItemClick).
 */
public class VideoPlayerActivity extends BaseActivity implements ActionsView.FavoriteSelectorListener, ItemPicker.ItemBinder<JSONObject> {
    /**
     * Hand-off slot for a player view that already shows this video. onCreate adopts its
     * MediaPlayer2 when the slot is set, then sets the slot back to null whether or not it was
     * used, so a handed-over view is taken by at most one activity.
     */
    public static CustomImageView sharedPlayerView;

    /**
     * These three pixel sizes are read once, at field initialisation, and are reused by
     * applyOrientationPadding on each configuration change.
     */
    private int spacingInset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
    private int controlsBottomPadding = AppResources.getDimensionPixelSize(R.dimen.player_controls_container_bottom_padding);
    private int toolbarPaddingTop = AppResources.getDimensionPixelSize(R.dimen.player_controls_toolbar_padding_top);
    /**
     * Horizontal insets filled in by onConfigurationChanged, so the toolbar and playback bar can
     * keep clear of the navigation bar when it sits at the side in landscape.
     */
    int playbackLeftInset = 0, playbackRightInset = 0, toolbarLeftInset = 0, toolbarRightInset = 0;
    /**
     * Zero means "not resolved yet": setFavoriteState looks each colour up on first use and keeps
     * it afterwards.
     */
    int favoriteOnColor = 0, favoriteOffColor = 0;
    /**
     * Position of the current item in FeedAdapter.cachedFeedItems, or -1 when it is not there. At
     * -1 the next button is hidden and the previous button restarts the video instead of
     * navigating.
     */
    private int currentIndex;
    ActionsView actionsView;
    String languageTag, videoSource;
    private String playIconText, pauseIconText, replayIconText;
    TextView positionText, durationText;
    private TextView loadingProgressText;
    AppCompatSeekBar progressSeekBar;
    View playbackToolbar, blackMask, shareButton, bookmarkButton, loadingContainer, toolbarContainer, touchFeedbackView,
            centerControlsContainer, skipPreviousButton;
    private View shareContainer, shareInnerContainer, shareToolbarButton, viewToolbarButton, skipNextButton;
    LoadingOverlay loadingOverlay;
    IconTextView playPauseButton, soundButton;
    private IconTextView favoriteButton;
    AppCompatImageView bookmarkIcon;
    /**
     * controlsVisible is true while the loading container is the one in front.
     * replaceLoadingWithControls runs only when it is true and clears it; showLoadingOverlay runs
     * only when it is false and sets it.
     */
    boolean blackMaskVisible = true, toolbarVisible = true, playbackVisible = true,
            controlsVisible = true, systemUiVisible = true, resumePlayback = false, reloadPending, downloadCancelled,
            reusedPlayer = false, shareVisible = false, oneMinuteShare;
    private boolean centerControlsShown, playingCover, userSeeking;
    JSONObject craftItem, experience;
    CustomImageView shareUserAvatar, imageView;
    RelativeLayout mainLayout;
    Button shareUserFollowButton;
    TextView shareUserName;
    private boolean fromCraftItemActivity;
    Toolbar toolbar;
    private AnimatorSet centerAnimator;
    /**
     * Position to seek to once the video is prepared, or -1 for none. It is read from the item in
     * onCreate and used only by onPrepared on devices without Material design support.
     */
    private long resumePosition = -1;
    /**
     * True when the adopted player already holds this video, so prepareVideo shows it instead of
     * loading the URL. resetPlayer clears it at its end, so every later prepare loads from the
     * URL.
     */
    boolean previewReady = false;
    /**
     * Download state of each audio track, keyed by the track's "id". Filled in loadAudioTracks and
     * read when a song row is tapped or picked.
     */
    private HashMap<String, ImageLoadState> trackStates = new HashMap<>();
    MediaPlayer audioPlayer;
    /**
     * Runs the background downloads of audio tracks, up to three at a time. It is shut down in
     * onDestroy.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Track whose preview was last started. Its JSON carries a "playing" flag that onBind reads to
     * decide which icon and click listener a row gets.
     */
    JSONObject playingItem;
    private ImageLoadState selectedAudioTrack;
    private String audioTrackId, themeId;
    private ArrayList<JSONObject> audioTracks;
    private ViewGroup musicPickerContainer;
    ItemPicker<JSONObject> itemPicker;
    String[] themeLabels;
    /**
     * Row holder and adapter position of the track last started. They let the next tap restore the
     * old row's icons and refresh that row.
     */
    ItemPicker.ItemViewHolder selectedHolder;
    int selectedPosition;
    List<JSONObject> themes;
    /**
     * Zero means the item has no offline copy yet; applyExperienceChange then assigns one, and
     * navigateNeighbor resets it for the new item.
     */
    long offlineId = 0;
    private MenuItem languageMenuItem;
    private View userArea;

    /**
     * Separate from handler: prepareVideo and resetPlayer clear this one, while handler carries
     * the hide-controls runnable.
     */
    private Handler delayHandler = new Handler();

    /**
     * Reacts only to item-update broadcasts for the shown item. A deferred theme or song change is
     * run if one is waiting; otherwise the item is re-read from CraftItemCache and the player is
     * rebuilt around it.
     */
    BroadcastManagerHelper.ActionReceiver itemUpdateReceiver = new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE") {
        @Override
        public void onItemUpdate(Intent intent, long id, long rootId, long rootAuthorId) {
            super.onItemUpdate(intent, id, rootId, rootAuthorId);
            if (id == craftItem.optLong("id")) {
                // pendingAction is set by changeTrack only for items saved offline, so a broadcast
                // caused by that save applies the change instead of reloading.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                } else {
                    // The cached copy replaces craftItem before loadCraftItem rebinds the title,
                    // favorite state and author area from it.
                    craftItem = CraftItemCache.getInstance().get(String.valueOf(id));
                    if (imageView == null) { return; }
                    if (shareVisible) {
                        hideShareContainer();
                    }
                    // Clearing previewReady makes prepareVideo load the URL again rather than
                    // reuse the current player state.
                    previewReady = false;
                    loadCraftItem(craftItem);
                    // The previous error listener is removed before stopping; prepareVideo then
                    // installs a fresh one with its own retry count.
                    imageView.getPlayer().setErrorListener(null);
                    imageView.stop();
                    prepareVideo();
                    resetPlayer();
                }
            }
        }
    };

    /**
     * Stores the item as a JSON string together with its id so IntentCache can rebuild it after a
     * restart. Any failure is only logged, and super is still called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (craftItem != null) {
                long craftItemId = craftItem.optLong("id");
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItemId);
            }
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Convenience form with no offline copy (offlineId 0).
     */
    public static void start(Context context, final JSONObject craftItem, final ActivityOptionsCompat options) {
        start(context, craftItem, options, 0);
    }

    /**
     * The item goes through IntentCache instead of being serialised into the intent. The
     * no-animation flag makes the player appear without a window transition.
     */
    public static void start(Context context, final JSONObject craftItem, final ActivityOptionsCompat options, long offlineId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        IntentCache.attachCraftItem(intent, craftItem);
        intent.putExtra("offlineId", offlineId);
        context.startActivity(intent);
    }

    /**
     * Orientation and display rotation captured at creation; lastOrientation is updated on each
     * configuration change.
     */
    int lastOrientation;
    int currentRotation;

    /**
     * Returning false lets this screen rotate; onConfigurationChanged then recomputes the paddings
     * around the navigation bar.
     */
    @Override
    public boolean shouldLockPortrait() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window colours are set before super.onCreate: a fully transparent status bar and a
        // translucent black navigation bar over the video.
        UiHelper.setStatusBarColor(this, Color.parseColor("#00000000"));
        UiHelper.setNavigationBarColor(this, Color.parseColor("#CC000000"));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);
        lastOrientation = getResources().getConfiguration().orientation;
        currentRotation = getRotation();

        loadingOverlay = new LoadingOverlay(this);
        // Keeps the screen on while this window is shown, so the display does not sleep during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Looked up early because the feed-index check below may hide it before the other views
        // are bound.
        skipNextButton = findViewById(R.id.btn_skip_next);

        // Takes the item attached by start(), or the one restored from savedInstanceState. A
        // missing item ends the activity at once.
        craftItem = IntentCache.getCraftItem(getIntent(), savedInstanceState);
        if (craftItem == null) {
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
            return;
        } else {
            offlineId = getIntent().getLongExtra("offlineId", 0);
        }

        // When the viewer is the author, the latest version of the item is used. This can yield
        // null, which the check below handles.
        if (ItemHelper.isAuthor(craftItem)) {
            craftItem = ItemHelper.resolveLatest(craftItem);
        }

        if (craftItem == null) {
            ToastUtils.showToastResource(getApplicationContext(), R.string.item_not_found);
            // The id is looked up only for the crash report: from the intent when there is one,
            // otherwise from the saved state.
            long craftItemId = -1;
            if (getIntent() != null) {
                craftItemId = getIntent().getLongExtra("craftItemId", -1);
            } else if (savedInstanceState != null) {
                craftItemId = savedInstanceState.getInt("craftItemId", -1);
            }

            CrashReporter.logException(new CraftItemNullException("id " + craftItemId + " craft item object is null"));
            finish();
            return;

        }

        // These keys are written into the item by onPause when fromCraftItemActivity is set, so
        // the player can come back at the same position and play state.
        fromCraftItemActivity = craftItem.optBoolean("fromCraftItemActivity", false);

        resumePosition = craftItem.optLong("currentVideoPosition", -1);

        // Defaults to true, so a fresh item starts playing as soon as it is prepared.
        playingCover = craftItem.optBoolean("isPlayingCover", true);

        /* reset playing cover or video position in case user reloads video player */
        if (resumePosition != -1) {
            // Clearing the keys makes a later reload of the player start from the beginning
            // instead of the stored position.
            try {
                craftItem.put("currentVideoPosition", -1);
                craftItem.put("fromCraftItemActivity", null);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        languageTag = craftItem.optString("languageTag");
        experience = craftItem.optJSONObject("experience");
        // indexOf compares with JSONObject.equals, which is reference identity, so the item is
        // found only when this exact instance sits in the cached feed.
        currentIndex = FeedAdapter.cachedFeedItems.indexOf(craftItem);
        if (currentIndex == -1) {
            skipNextButton.setVisibility(View.GONE);
        }

        // An item without an experience has no video URL to build, so the activity finishes.
        if (experience == null) {
            ToastUtils.showToastResource(this, R.string.error_message_favorite);
            finish();
        }

        shareToolbarButton = findViewById(R.id.toolbar_playback_btn_share);
        shareToolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareExperience();
            }
        });
        favoriteButton = (IconTextView) findViewById(R.id.toolbar_playback_btn_bookmark);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavoriteSelector();
            }
        });

        viewToolbarButton = findViewById(R.id.toolbar_playback_btn_view);
        viewToolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.handleVerticalLink(getActivity(), craftItem);
            }
        });
        soundButton = (IconTextView) findViewById(R.id.toolbar_playback_btn_sound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // volume only ever holds 1 or 0 here. The mute choice is stored under
                // muteSettingKey, and because volume is static the choice carries over to the next
                // player.
                if (volume == 1) {
                    volume = 0;
                    SessionManager.getInstance().setBooleanFlag(true, muteSettingKey);
                } else {
                    volume = 1;
                    SessionManager.getInstance().setBooleanFlag(false, muteSettingKey);
                }
                imageView.setVolume(volume);
                updateVolumeIcon();
            }
        });
        centerControlsContainer = findViewById(R.id.center_controls_container);
        playPauseButton = (IconTextView) findViewById(R.id.btn_play_pause);

        skipPreviousButton = findViewById(R.id.btn_skip_previous);

        playIconText = StringResources.getString(R.string.icon_play);
        pauseIconText = StringResources.getString(R.string.icon_pause);
        replayIconText = StringResources.getString(R.string.icon_replay);

        // Taps on the centre button go to togglePlayPause with showPopup true, which allows both
        // pausing and starting.
        findViewById(R.id.btn_play_pause_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause(true);
            }
        });

        skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNeighbor(false);
            }
        });

        skipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the feed there is no previous item, so the button restarts this video
                // from zero and resumes it.
                if (currentIndex == -1) {

                    if (shareVisible) {
                        hideShareContainer();
                    }
                    setFullscreen(true);
                    progressSeekBar.setProgress(0);
                    positionText.setText("00:00");
                    imageView.seekTo(0);
                    resumeVideo();
                } else {
                    navigateNeighbor(true);
                }
            }
        });

        playbackToolbar = findViewById(R.id.toolbar_playback);
        // Without a soft navigation bar the playback bar drops its bottom padding, so it sits on
        // the screen edge.
        if (!DisplayUtils.hasSoftNavigationBar(this)) {
            playbackToolbar.setPadding(
                    playbackToolbar.getPaddingLeft(),
                    playbackToolbar.getPaddingTop(),
                    playbackToolbar.getPaddingRight(),
                    0);
        }

        progressSeekBar = (AppCompatSeekBar) findViewById(R.id.toolbar_playback_seek_bar);
        // The seek bar works in percent (0 to 100), matching what the progress listener sets.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int mProgress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is being dragged, the progress listener stops moving the bar, so
                // the user's drag is not overwritten.
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                // The seek happens once, on release, using the percentage the thumb ended on.
                imageView.seekToProgress(seekBar.getProgress());
            }
        });

        positionText = (TextView) findViewById(R.id.toolbar_playback_text_view_position);
        durationText = (TextView) findViewById(R.id.toolbar_playback_text_view_duration);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarContainer = findViewById(R.id.toolbar_container);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        touchFeedbackView = findViewById(R.id.main_image_view_container_touch_feedback);
        blackMask = findViewById(R.id.black_mask);

        // Restores the stored mute choice: a set flag gives volume 0, otherwise 1.
        volume = SessionManager.getInstance().getBooleanFlag(muteSettingKey) ? 0 : 1;

        imageView = (CustomImageView) findViewById(R.id.image_view);


        // A handed-over player view exists: its MediaPlayer2 is reused, so playback continues
        // without reloading the video.
        if (sharedPlayerView != null) {
            Logger.log("VideoPlayerActivity Debug - " + sharedPlayerView);
            if (sharedPlayerView != null) {
                Logger.log("VideoPlayerActivity Debug - " + sharedPlayerView.getPlayer());
                Logger.log("VideoPlayerActivity Debug - " + sharedPlayerView.getPlayer().isPrepared());
                Logger.log("VideoPlayerActivity Debug - " + sharedPlayerView.getPlayer().hasView());
            }


            reusedPlayer = true;
            final MediaPlayer2 player = sharedPlayerView.getPlayer();

            // The adopted player starts muted; onStart and onFirstFrame later apply the real mute
            // state through imageView.setMute.
            player.setMuted(true);

            SessionManager.getInstance().getBooleanFlag("video_player_mute");

            imageView.setCustomPlayer(player);
            // Looping is switched off on the adopted player, so onEnd fires and the end screen can
            // appear.
            imageView.applyLooping(false, false);
            // The player counts as playing only if it already has a view attached.
            imageView.setPlaying(player.hasView());


            imageView.attachPlayerListener();
            View videoView = imageView.getVideoView();

            // When the video view is a container, the surface is its first child, and that child
            // is what the player receives as its overlay.
            if (videoView instanceof ViewGroup) {
                videoView = ((ViewGroup)videoView).getChildAt(0);
            }

            final View overlayView = videoView;

            // The overlay is handed to the player only once the surface is ready.
            UiHelper.setSurfaceListener(videoView, new UiHelper.SurfaceStateListener() {
                @Override
                public void onSurfaceReady() {
                    player.setOverlayView(overlayView);
                }

                @Override
                public void onSurfaceResized() {

                }
            });

            // The adopted player must outlive this view's detachment. navigateNeighbor turns
            // release-on-detach back on once it switches to a fresh player.
            imageView.setShouldReleaseOnDetachedFromWindow(false);
            previewReady = true;

        }

        // Cleared in every case, so a later onCreate cannot pick up the same view again.
        sharedPlayerView = null;

        imageView.setBackgroundResource(R.color.video_background);
        imageView.setPlayIconVisible(false);
        imageView.getImageView().
                setBackgroundResource(R.color.video_background);

        // Looping off, the mute flag cleared and the stored volume applied, so muting works
        // through the volume level alone.
        applyVolumeSettings();

        imageView.
                setShowToggleSoundButton(false);

        loadingContainer = findViewById(R.id.loading_container);
        loadingProgressText = (TextView) findViewById(R.id.loading_container_progress_text_view);

        // If the adopted player is already prepared, the loading container is hidden straight away
        // and controlsVisible is cleared to match.
        if (previewReady && imageView.getPlayer().isPrepared()) {
            controlsVisible = false;
            loadingContainer.setVisibility(View.GONE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        updateVolumeIcon();

        ViewCompat.setElevation(toolbar, 0);

        setupToolbarWithTitle(toolbar, craftItem != null ? craftItem.optString("title") : "", true);

        // Same resize mode that resetPlayer restores when reloadPending is set.
        imageView.setReusableViewResizeMode(1);

        // Tapping the video toggles full screen, except while the end screen is up.
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!shareVisible) {
                    toggleFullscreen();
                }
            }
        });
        // Follows the system bars: when the fullscreen flag is cleared the toolbar comes back;
        // when it is set the toolbar hides and another hide is scheduled.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // SYSTEM_UI_FLAG_FULLSCREEN is clear exactly when the status bar is visible again.
                boolean navVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (navVisible) {
                    showToolbar();
                    systemUiVisible = false;
                    if (!controlsVisible) {
                        showControls();
                    }
                } else {
                    hideToolbar();
                    systemUiVisible = true;
                    if (!controlsVisible) {
                        hideControls();
                    }
                    scheduleHideControls();
                }
            }
        });

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareExperience();
            }
        });

        bookmarkButton = findViewById(R.id.btn_bookmark);
        bookmarkIcon = (AppCompatImageView) findViewById(R.id.icon_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavoriteSelector();
            }
        });
        shareContainer = findViewById(R.id.share_container);
        shareInnerContainer = findViewById(R.id.share_inner_container);

        shareContainer.setVisibility(View.GONE);
        shareContainer.setAlpha(0);

        userArea = findViewById(R.id.user_area);
        shareUserAvatar = (CustomImageView) findViewById(R.id.share_user_avatar);
        shareUserName = (TextView) findViewById(R.id.share_user_name);
        shareUserFollowButton = (Button) findViewById(R.id.share_user_follow_btn);

        // Fills the end-screen author row. The same logic runs in loadCraftItem when a neighbour
        // item is loaded.
        final JSONObject author = craftItem.optJSONObject("author");
        if (author != null) {
            UserAvatarUtils.loadAvatarForView(shareUserAvatar, author);
            String withUser = StringResources.getString(R.string.by_user, author.optString("name"));
            if (withUser != null) {
                shareUserName.setText(StringUtils.capitalizeFirst(withUser));
            } else {
                shareUserName.setText("");
            }
            long authorId = author.optLong("id");
            // The follow button stays only when the viewer is not the author and does not already
            // follow them.
            if (SessionManager.getInstance().getUserIdValue() != authorId && !FollowApi.isUserFollowed(authorId)) {
                FollowApi.bindFollowButton(this, shareUserFollowButton, authorId, false, true);
            } else {
                shareUserFollowButton.setVisibility(View.GONE);
            }
        } else {
            userArea.setVisibility(View.GONE);
        }

        // For example, at progress 30000 ms of 120000 ms the bar is set to (30000 / 120000) * 100
        // = 25.
        imageView.getPlayer().setProgressListener(new MediaPlayer2.ProgressListener() {
            @Override public void onProgress(long progress, long duration) {
                positionText.setText(StringUtils.formatDuration(progress));
                durationText.setText(StringUtils.formatDuration(duration));

                // Requiring both values above zero prevents a division by zero before the duration
                // is known, and userSeeking leaves the bar alone during a drag.
                if (!userSeeking && progress > 0 && duration > 0) {
                    progressSeekBar.setProgress((int) ((progress / (float) duration) * 100f));
                }

                // Example: duration 60000 and progress 58500 give delta 1500, so the volume
                // becomes 1500 / 3000 = 0.5, and it reaches 0 at the end.
                final float maxMS = 3000f;
                final float delta = duration - progress;

                // fade the volume out over the last three seconds
                if (progress > 0 && delta <= maxMS) {
                    imageView.setVolume(delta / maxMS);
                }
            }
        });

        // onStart re-applies the mute state and hides the small progress strip; onEnd switches to
        // the end screen.
        imageView.getPlayer().setStateListener(new MediaPlayer2.PlaybackCallback() {
            @Override
            public void onStart() {
                imageView.setMute(isMuted(), false);
                imageView.hideBottomProgress();
            }

            @Override
            public void onEnd() {
                // At the end the share container is shown with the controls, the player is moved
                // to a fixed position and paused, and the button shows replay so that the next tap
                // calls replayVideo.
                showShareContainer();
                setFullscreen(false);
                imageView.getPlayer().seekToPosition(150L);
                pauseVideo();
                playPauseButton.setText(replayIconText);

            }
        });


        // Shows the favorite popup; its results arrive in onItemToggled.
        actionsView = new ActionsView(this, findViewById(R.id.main_content), this, true);

        // Starts outside full screen so the controls are visible. resetPlayer then loads and
        // starts the video, and bindCraftItem sets the title and favorite state.
        setFullscreen(false);

        resetPlayer();

        bindCraftItem(craftItem);

        // Registered after the player is set up, because the receiver may rebuild it. The receiver
        // is unregistered in onDestroy.
        BroadcastManagerHelper.registerReceiver(this, itemUpdateReceiver, itemUpdateReceiver.getActions());

        // The song picker is built inside this container once loadAudioTracks returns.
        musicPickerContainer = (ViewGroup) findViewById(R.id.music_picker_view_container);
        loadAudioTracks();
    }

    /**
     * Static, so the mute choice is shared by every instance and survives between players. Its
     * value is re-read from the session flag in onCreate.
     */
    static float volume = 1f;
    static String muteSettingKey = "video_player_mute";


    /**
     * Applied when a player is attached or replaced.
     */
    private void applyVolumeSettings() {
        imageView.setVideoLoop(false);
        imageView.setMute(false, false);
        imageView.setVolume(volume);
    }

    /**
     * Only the values 0 and 1 are ever stored in volume; the end fade changes the view's volume,
     * not this field.
     */
    public void updateVolumeIcon() {
        if (volume == 1) {
            soundButton.setText(R.string.icon_volume_up);
        } else {
            soundButton.setText(R.string.icon_volume_off);
        }
    }


    /**
     * Playback is paused before the favorite popup opens; onItemToggled and onDismissed later
     * refresh the bookmark and leave full screen.
     */
    private void showFavoriteSelector() {
        if(imageView.isPlaying()) {
            pauseVideo();
        }
        setFullscreen(true);
        actionsView.show(craftItem, "video_player_fullscreen");
    }

    /**
     * On the end screen any tap replays. While playing, a first tap only leaves full screen and
     * re-schedules the hide, so pausing takes a tap while the controls are visible. When stopped,
     * it prepares and plays.
     */
    private void togglePlayPause(boolean showPopup) {
        if (shareVisible) {
            replayVideo();
        } else {
            if (imageView.isPlaying()) {
                // Keeps a tap on a full-screen video from pausing it; it first brings the controls
                // back.
                if (isFullscreen()) {
                    setFullscreen(false);
                    scheduleHideControls();
                } else {
                    // pause
                    if (showPopup) {
                        pauseVideo();
                    }
                }
            } else {
                // Starting playback also enters full screen and switches the button to the pause
                // icon.
                if (showPopup) {
                    setFullscreen(true);
                    imageView.prepare();
                    imageView.setPlaying(true);
                    playPauseButton.setText(pauseIconText);
                }
            }
        }
    }

    /**
     * Shows the end screen once: the inner panel slides up from 100 dp below while the container
     * fades in.
     */
    private void showShareContainer() {
        // for "the end" over video
        if (!shareVisible) {
            shareVisible = true;
            // Cancels any pending hide, so the controls shown below are not hidden again behind
            // the end screen.
            handler.removeCallbacksAndMessages(null);
            shareInnerContainer.setTranslationY(DisplayUtils.dpToPx(this, 100));
            shareContainer.setAlpha(0);
            shareContainer.setVisibility(View.VISIBLE);
            shareContainer.animate().alpha(1).setDuration(300);
            shareInnerContainer.animate().setInterpolator(new DecelerateInterpolator()).translationY(0).setDuration(400);
            hidePlaybackBar();
            showControls();
        }
    }

    /**
     * Does nothing when the end screen is not showing; otherwise fades it out and hides the centre
     * controls.
     */
    private void hideShareContainer() {
        if (shareVisible) {
            shareVisible = false;
            ViewAnimations.fadeOut(shareContainer);
            hideControls();
        }
    }

    /**
     * Switches the screen to another item. experience is re-read because theme and song changes
     * write into it.
     */
    void loadCraftItem(final JSONObject craftItem) {
        this.craftItem = craftItem;
        experience = craftItem.optJSONObject("experience");
        final JSONObject author = craftItem.optJSONObject("author");
        if (author != null) {
            UserAvatarUtils.loadAvatarForView(shareUserAvatar, author);
            String withUser = StringResources.getString(R.string.by_user, author.optString("name"));
            if (withUser != null) {
                shareUserName.setText(StringUtils.capitalizeFirst(withUser));
            } else {
                shareUserName.setText("");
            }
            long authorId = author.optLong("id");
            if (SessionManager.getInstance().getUserIdValue() != authorId && !FollowApi.isUserFollowed(authorId)) {
                FollowApi.bindFollowButton(this, shareUserFollowButton, authorId, false, true);
            } else {
                shareUserFollowButton.setVisibility(View.GONE);
            }
        } else {
            userArea.setVisibility(View.GONE);
        }
        bindCraftItem(craftItem);
    }

    /**
     * Moves full screen to follow the play state. With showControls set, it also swaps the loading
     * view for the controls and lifts the black mask.
     */
    private void updatePlaybackState(boolean playing, boolean showControls) {
        if (showControls) {
            replaceLoadingWithControls();
            hideBlackMask();
        }
        setFullscreen(playing);
        // While the activity is in front, the error listener is removed, which ends its retries
        // and first-frame handling.
        if (!isPaused()) {
            imageView.getPlayer().setErrorListener(null);
        }
    }

    /**
     * Portrait rendition URL for the current language. It also decides whether sharing is offered
     * at all.
     */
    public String getPortraitUrl() {
        return StringUtils.buildExperienceUrl(craftItem.optJSONObject("experience"), "portrait", languageTag);
    }

    /**
     * Resets the time labels and the bar, then either loads the video or reuses the adopted
     * player. Each call installs a new error listener with its own retry budget.
     */
    private void prepareVideo() {

        delayHandler.removeCallbacksAndMessages(null);

        positionText.setText("00:00");
        durationText.setText("00:00");
        progressSeekBar.setProgress(0);

        // The in-app rendition is preferred; when its URL is empty the portrait rendition is used
        // instead.
        String videoUrl = StringUtils.buildExperienceUrl(craftItem.optJSONObject("experience"), "inapp", languageTag);
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = getPortraitUrl();
        }

        showCreatingVideo();

        // videoSource records the URL that was actually loaded.
        if (!previewReady) {
            videoSource = videoUrl;
            imageView.load(videoUrl);
        } else {
            imageView.getVideoView().setVisibility(View.VISIBLE);
            imageView.getImageView().setVisibility(View.GONE);
            // An adopted player that is already prepared gets its controls right away, and they
            // hide after 3000 ms.
            if (imageView.getPlayer().isPrepared()) {
                updatePlaybackState(false, true);
                centerControlsShown = true;
                ViewAnimations.fadeIn(centerControlsContainer);
                handler.postDelayed(hideControlsRunnable, 3000);
            }
        }

        final String finalVideoUrl = videoUrl;
        // Each listener allows two retries, so a video gets at most three load attempts per
        // prepareVideo call.
        imageView.getPlayer().setErrorListener(new PlaybackListener() {
            int retriesLeft = 2;
            @Override
            public void onPrepared() {
                // Once prepared, the controls replace the loading view and full screen is entered
                // as for playback.
                updatePlaybackState(true, true);
                replaceLoadingWithControls();
                hideBlackMask();

                // Devices with Material design support drop resumePosition in resetPlayer, so this
                // seek happens only on older devices, and only once.
                if (!DeviceUtils.supportsMaterialDesign()) {
                    if (resumePosition != -1) {
                        imageView.seekTo((int) resumePosition);
                    }
                    resumePosition = -1;
                }
            }

            @Override
            public void onStop() { }

            // At the first frame the real mute state is applied and reloadPending is cleared. If
            // the activity went to the background meanwhile, playback is paused. The listener is
            // then removed, so later errors are not retried.
            @Override
            public void onFirstFrame() {
                imageView.setMute(isMuted(), false);
                reloadPending = false;
                if (isPaused()) {
                    pauseVideo();
                }
                imageView.getPlayer().setErrorListener(null);
            }

            @Override
            public void onBuffering(int percent) {
                // Buffering percentages are shown in the loading text; zero is skipped so
                // "creating video" stays until data arrives.
                if (percent > 0) {
                    loadingProgressText.setText(percent + "%");
                }
            }


            @Override
            public void onError(Throwable ex, Uri uri) {
                // evict the cached file and load the video again
                if (retriesLeft > 0) {
                    // The cached file is evicted first, so the retry downloads it again instead of
                    // reading the same file.
                    CraftApplication.fromContext(getActivity()).evictCachedFile(finalVideoUrl);
                    imageView.reset();
                    imageView.releaseForRecycling(true);
                    imageView.setPlaying(false);
                    imageView.load(finalVideoUrl).play();
                    retriesLeft--;
                } else {
                    // After the retries run out, the error message is shown as a toast and nothing
                    // more is tried.
                    ToastUtils.showToast(getActivity(), ex.getLocalizedMessage());
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }


    /**
     * Rebuilds playback for the current item and language. While the activity is in front,
     * playingCover decides between autoplay and a paused start with visible controls.
     */
    private void resetPlayer() {
        delayHandler.removeCallbacksAndMessages(null);
        // A pending reload puts the view back into resize mode 1 before the video is prepared
        // again.
        if (reloadPending) {
            imageView.setReusableViewResizeMode(1);
        }
        prepareVideo();
        // Nothing starts while the activity is paused; onResume calls this again when
        // reloadPending is set.
        if (!isPaused()) {
            imageView.setVolume(volume);
            // From here on, only older devices keep resumePosition for the seek in onPrepared.
            if (DeviceUtils.supportsMaterialDesign()) {
                resumePosition = -1;
            }
            // When the video was playing (the default), playback starts, unless the adopted player
            // is already running.
            if (playingCover) {
                if (!previewReady) {
                    imageView.play();
                }
                playPauseButton.setText(pauseIconText);
                reloadPending = false;
            } else {
                imageView.getVideoView().setVisibility(View.VISIBLE);
                imageView.getImageView().setVisibility(View.GONE);
                if (!previewReady) {
                    pauseVideo();
                }
                updatePlaybackState(false, true);
                centerControlsShown = true;
                ViewAnimations.fadeIn(centerControlsContainer);
            }
            // Only the first reset after onCreate can start paused; later resets, such as after a
            // language change, autoplay.
            playingCover = true;
        }

        // From now on every prepareVideo call loads the URL rather than reusing the adopted
        // player.
        previewReady = false;
        imageView.getPlayer().onPause();
    }

    /**
     * Carries only hideControlsRunnable, but it is cleared with removeCallbacksAndMessages(null),
     * which drops every pending message at once.
     */
    Handler handler = new Handler();
    /**
     * Hides the controls by entering full screen. It is posted by scheduleHideControls and after a
     * prepared adopted player.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setFullscreen(true);
        }
    };

    /**
     * Slides the toolbar back to its place and brings the playback bar with it.
     */
    void showToolbar() {
        if (!toolbarVisible) {
            toolbarVisible = true;
            toolbarContainer.animate().translationY(0).setDuration(200);
            showPlaybackBar();
        }
    }

    /**
     * Moves the toolbar up by its measured height plus 10 dp, so it clears the top edge. The
     * playback bar goes down at the same time.
     */
    void hideToolbar() {
        if (toolbarVisible) {
            toolbarVisible = false;
            int toolbarHeight = toolbar.getMeasuredHeight() + DisplayUtils.dpToPx(getActivity(), 10);
            toolbarContainer.animate().translationY(-toolbarHeight).setDuration(200);
            hidePlaybackBar();

        }
    }

    /**
     * The playback bar stays hidden while the end screen is up.
     */
    void showPlaybackBar() {
        if (!playbackVisible && !shareVisible) {
            playbackVisible = true;
            playbackToolbar.animate().translationY(0).setDuration(200);
        }
    }

    /**
     * Moves the bar down by its height plus 80 dp, so it leaves the screen at the bottom.
     */
    void hidePlaybackBar() {
        if (playbackVisible) {
            playbackVisible = false;
            int controlsHeight = playbackToolbar.getMeasuredHeight() + DisplayUtils.dpToPx(getActivity(), 80);
            playbackToolbar.animate().translationY(controlsHeight).setDuration(200);
        }
    }

    /**
     * Turns off the exit transition, remembers whether to resume, and pauses, unless a reload is
     * pending.
     */
    @Override
    protected void onPause() {
        getActivity().overridePendingTransition(0, 0);
        if (!reloadPending) {

            // onResume reads this flag to restart only a video that was playing.
            resumePlayback = imageView.isPlaying();
            // The position and play state are written into the item, so the next player opening
            // this item starts where this one stopped.
            if (fromCraftItemActivity) {
                try {
                    final long position = imageView.getPlayer().getCurrentPosition();
                    craftItem.put("currentVideoPosition", position);
                    craftItem.put("isPlayingCover", imageView.isPlaying());


                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
            // The video is paused in every case except when the activity is finishing with an
            // adopted player; that player then stays running.
            boolean isFinishing = getActivity().isFinishing();
            if (!isFinishing || (isFinishing && !reusedPlayer)) {
                pauseVideo();
            }
        }

        super.onPause();
    }

    /**
     * Restarts playback paused in onPause, or rebuilds the player when a reload is pending.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (!reloadPending) {
            if (resumePlayback) {
                resumePlayback = false;
                resumeVideo();
            }
        } else {
            resetPlayer();
        }
    }

    /**
     * Releases the player and the view. An owned player has its video view removed from imageView;
     * an adopted one is released through releasePlayer. All of this is inside one try, so
     * super.onDestroy still runs if a step fails.
     */
    @Override
    protected void onDestroy() {
        try {
            if (imageView != null) {
                imageView.setCustomImageViewDelegate(null);
                imageView.getPlayer().release();

                if (!reusedPlayer) {
                    imageView.reset();

                    final View videoView = imageView.getVideoView();
                    if (videoView != null) {
                        int childIndex = imageView.indexOfChild(videoView);
                        if (childIndex != -1) {
                            imageView.removeViewAt(childIndex);
                        }
                    }
                } else {
                    imageView.releasePlayer();
                }
            }
            // Pending callbacks are dropped, so none of them runs against a destroyed screen.
            delayHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
            BroadcastManagerHelper.unregisterReceiver(this, itemUpdateReceiver);
            // shutdown lets downloads already started finish but accepts no new ones.
            executor.shutdown();
            releaseAudioPlayer();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onDestroy();
    }


    /**
     * Both entries go to the overflow menu; the ids 3 and 4 are matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        languageMenuItem = menu.add(0, 4, 0, R.string.change_language);
        languageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Id 3 opens the theme and song choice.
        menu.add(0, 3, 0, R.string.video_editor).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Pauses the video and cancels the pending hide before the dialog, so the dialog is not
        // covered by a switch to full screen.
        if (item.getItemId() == 3) {
            try {
                handler.removeCallbacksAndMessages(null);
                pauseVideo();
                DialogHelper.showItemsDialog(this, null,
                        (dialog, which) -> {
                            // Index 0 is the theme entry, in the order of the two labels passed
                            // below; any other index opens the song picker.
                            if (which == 0) {
                                // themes stays null until loadAudioTracks succeeds, so the theme
                                // list is silently skipped before then.
                                if (themes != null) {
                                    // Labels are built once and reused. Their order matches
                                    // themes, so themeIndex indexes both.
                                    if (themeLabels == null) {
                                        themeLabels = new String[themes.size()];
                                        int labelIndex = 0;
                                        for (JSONObject theme : themes) {
                                            themeLabels[labelIndex] = theme.optString("label");
                                            labelIndex++;
                                        }
                                    }
                                    DialogHelper.showItemsDialog(getActivity(), null,
                                            (themeDialog, themeIndex) -> {
                                                // The video is stopped and covered by the mask and
                                                // the loading view while the new theme is applied.
                                                imageView.stop();
                                                setFullscreen(false);
                                                handler.removeCallbacksAndMessages(null);
                                                showBlackMask();
                                                showLoadingOverlay(true);
                                                // A null audio track id keeps the current song while
                                                // the theme changes.
                                                changeTrack((String) null, themes.get(themeIndex).optString("id"));
                                            },
                                            themeLabels);
                                }
                            } else { // song picker
                                // itemPicker is built only after loadAudioTracks returns, so until
                                // then this choice does nothing.
                                if (itemPicker != null) {
                                    itemPicker.show();
                                }
                            }
                        },
                        StringResources.getString(R.string.change_theme), StringResources.getString(R.string.change_song));
            } catch (Exception e) {
                ToastUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
                CrashReporter.logException(e);
            }
        } else if (item.getItemId() == 4) {
            // A picked language cancels the pending hide, leaves full screen and reloads the video
            // in that language.
            LanguageDialogs.showAddTranslationDialog(this, new LanguageDialogs.LanguagePickListener() {
                @Override
                public void onLanguagePicked(CraftLocale locale) {
                    handler.removeCallbacksAndMessages(null);
                    setFullscreen(false);
                    changeLanguage(locale.getLanguageTag());
                }
            });

        }
        // super handles the ids not matched above, such as the toolbar's home button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sharing is offered only when a portrait URL can be built. The dialog offers the full video,
     * a short one, or a plain link.
     */
    private void shareExperience() {
        if (!TextUtils.isEmpty(getPortraitUrl())) {

            DialogHelper.showVideoOptions(this, new DialogHelper.VideoOptionsListener() {
                @Override
                public void onFullVideoDownload() {
                    oneMinuteShare = false;
                    shareWithPermissions(false);
                }

                @Override
                public void onShare() {
                    ExperienceLauncher.shareItem(getActivity(), craftItem, null);
                }

                @Override
                public void onSmallVideoDownload() {
                    // oneMinuteShare is kept, so onRequestPermissionsResult can repeat the same
                    // choice after permission is granted.
                    oneMinuteShare = true;
                    shareWithPermissions(true);
                }
            });
        }
    }

    /**
     * Downloads only once every storage permission in the report is granted; otherwise the request
     * ends silently.
     */
    public void shareWithPermissions(boolean oneMinute) {
        PermissionUtils.requestStoragePermission(this, (MultiplePermissionsReport report) -> {
            if (report.areAllPermissionsGranted()) {
                downloadAndShare(oneMinute);
            }
        });
    }


    /**
     * Shares the chosen rendition ("oneminute" or "inapp") from the local cache, downloading it
     * first when it is missing. Progress goes to the loading overlay, and cancelling it aborts the
     * call and resets the player.
     */
    public void downloadAndShare(boolean oneMinute) {
        downloadCancelled = false;
        String type;
        if (oneMinute) {
            type = "oneminute";
        } else {
            type = "inapp";
        }
        // The cache file is derived from the item, language and type, so each combination is
        // downloaded once and then reused.
        final File cached = StorageUtils.cacheVideoExperience(craftItem, languageTag, type);
        boolean exists = StorageUtils.fileExists(cached);
        if (exists) {
            shareFile(cached);
        } else {
            downloadCancelled = false;
            if (shareVisible && exists) {
                shareFile(cached);
            } else {
                // The URL uses the same type string as the cache file, so the file written below
                // matches what the next share looks for.
                final ApiCall apiCall = ApiHelper.get(StringUtils.buildExperienceUrl(craftItem.optJSONObject("experience"), type, languageTag), false, new ProgressCallback() {
                    @Override
                    public void onProgress(long progress, long total) {
                    }

                    @Override
                    public void onPercent(final int percent) {
                        // Percent updates are moved to the UI thread before they touch the
                        // overlay.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.setProgress(percent);
                            }
                        });
                    }
                });
                apiCall.submit(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        try {
                            // A cancelled download is discarded and the flag is reset, so the next
                            // share starts clean.
                            if (!downloadCancelled) {
                                InputStream inputStream = response.getStream();
                                StorageUtils.writeStreamToFile(cached, inputStream);
                                shareFile(cached);
                            } else {
                                downloadCancelled = false;
                            }
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        // On failure the overlay closes and the failure is shown as a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.dismiss();
                                ToastUtils.showErrorToast(getActivity(), response.getFailure());
                            }
                        });
                    }

                    @Override
                    public void onStart(ApiRequest request) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.dismiss();
                            }
                        });
                    }
                });


                // The overlay is shown after the call is submitted; its cancel listener is the
                // only place that sets downloadCancelled to true.
                loadingOverlay.show(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadCancelled = true;
                        apiCall.cancel();
                        // Cancelling also rebuilds playback through resetPlayer.
                        resetPlayer();
                    }
                });

            }
        }
    }

    /**
     * Logs the share with the item's id, title, root id and language, then shares the file through
     * the content URI from StorageUtils.
     */
    private void shareFile(final File cached) {
        AnalyticsHelper.logEventAsync("Share Experience",
                "Item ID", craftItem.optLong("id"),
                "Item Title", craftItem.optString("title"),
                "Item Root ID", craftItem.optLong("rootId"),
                "Language", craftItem.optString("languageTag"));
        ExperienceLauncher.shareItem(getActivity(), craftItem, StorageUtils.getUriForFile(getActivity(), cached));
    }

    public void showLoadingOverlay() {
        showLoadingOverlay(false);

    }

    /**
     * Cross-fades from the centre controls to the loading container, and hides the controls when
     * the fade ends. addToVideo shows the "creating video" text; otherwise the progress text is
     * cleared.
     */
    public void showLoadingOverlay(boolean addToVideo) {
        // Runs only when the loading view is not already in front, which keeps it from animating
        // twice.
        if (!controlsVisible) {
            controlsVisible = true;
            centerControlsShown = false;
            if (addToVideo) {
                showCreatingVideo();
            } else {
                loadingProgressText.setText("");
            }
            centerControlsContainer.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.VISIBLE);
            // createAlphaSet receives the previous animator, and the end listener removes itself,
            // so listeners do not pile up across calls.
            centerAnimator = ViewAnimations.createAlphaSet(centerAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    centerAnimator.removeListener(this);
                    centerControlsContainer.setVisibility(View.GONE);
                }}, centerControlsContainer, 0f, loadingContainer, 1f);

            centerAnimator.start();

        }
    }

    /**
     * Example: with a 48 px navigation bar and spacingInset 16 at ROTATION_90, the toolbar gets 0
     * left and 48 right, and the playback bar gets 16 left and 64 right. At ROTATION_270 the sides
     * swap. In portrait both toolbar insets are 0 and the bar gets 16 on each side.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newRotation = getRotation();
        boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        int navBarHeight = DisplayUtils.getBottomBarHeight(this);

        if (isLandscape && newRotation == Surface.ROTATION_90) {
            toolbarLeftInset = 0;
            toolbarRightInset = navBarHeight;
            playbackLeftInset = spacingInset;
            playbackRightInset = spacingInset + navBarHeight;
        } else if (isLandscape && newRotation == Surface.ROTATION_270) {
            toolbarLeftInset = navBarHeight;
            toolbarRightInset = 0;
            playbackLeftInset = spacingInset + navBarHeight;
            playbackRightInset = spacingInset;
        } else {
            toolbarRightInset = 0;
            toolbarLeftInset = 0;
            playbackLeftInset = spacingInset;
            playbackRightInset = spacingInset;
        }
        lastOrientation = newConfig.orientation;
        applyOrientationPadding(newConfig.orientation);
    }

    /**
     * Both orientations use the same toolbar padding; only portrait gives the playback bar its
     * bottom padding.
     */
    public void applyOrientationPadding(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            toolbarContainer.setPadding(toolbarLeftInset, toolbarPaddingTop, toolbarRightInset, 0);
            playbackToolbar.setPadding(playbackLeftInset,
                    spacingInset, playbackRightInset, 0);

        } else {
            toolbarContainer.setPadding(toolbarLeftInset, toolbarPaddingTop, toolbarRightInset, 0);
            // portrait
            playbackToolbar.setPadding(playbackLeftInset,
                    spacingInset, playbackRightInset, controlsBottomPadding);
        }
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        super.setFullscreen(fullscreen);
    }

    /**
     * Reverse of showLoadingOverlay: fades the centre controls in and the loading container out,
     * then hides the loading container. It runs only while the loading view is in front.
     */
    public void replaceLoadingWithControls() {
        if (controlsVisible) {
            controlsVisible = false;
            centerControlsShown = true;
            centerControlsContainer.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.VISIBLE);
            centerAnimator = ViewAnimations.createAlphaSet(centerAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    centerAnimator.removeListener(this);
                    loadingContainer.setVisibility(View.GONE);
                }}, centerControlsContainer, 1f, loadingContainer, 0f);

            centerAnimator.start();
        }
    }

    /**
     * The mask covers the video during loads and fades out in updatePlaybackState once controls
     * show.
     */
    public void showBlackMask() {
        if (!blackMaskVisible) {
            blackMaskVisible = true;
            ViewAnimations.fadeIn(blackMask);
        }
    }

    public void hideBlackMask() {
        if (blackMaskVisible) {
            blackMaskVisible = false;
            ViewAnimations.fadeOut(blackMask);
        }
    }

    /**
     * The saved state is re-read from CollectionFolderCache, not from the arguments' deck id, and
     * full screen is left so the controls show again.
     */
    @Override
    public void onItemToggled(JSONObject object, JSONObject collection, int deckId) {
        setFavoriteState(CollectionFolderCache.isSavedObject(object));
        setFullscreen(false);
    }

    @Override
    public void onDismissed(JSONObject object) {
        setFavoriteState(CollectionFolderCache.isSavedObject(object));
        setFullscreen(false);
    }

    /**
     * Moves currentIndex through FeedAdapter.cachedFeedItems and loads the item it lands on.
     * Example with 5 items: previous from 0 gives 4, and next from 4 gives 0. Items that cannot
     * be played are passed over by calling again in the same direction.
     */
    public JSONObject navigateNeighbor(boolean previous) {
        // With 5 items, next from index 2 gives 3 and previous gives 1.
        int lastIndex = FeedAdapter.cachedFeedItems.size() - 1;
        // wrap around at both ends of the feed
        if (currentIndex == 0) {
            if (previous) {
                currentIndex = lastIndex;
            } else {
                currentIndex++;
            }
        } else if (currentIndex == lastIndex) {
            if (previous) {
                currentIndex--;
            } else {
                currentIndex = 0;
            }
        } else if (previous) {
            currentIndex--;
        } else {
            currentIndex++;
        }
        // A null entry or an item that cannot be played makes the method call itself in the same
        // direction, and the item it finally returns is passed back up.
        JSONObject neighbor = FeedAdapter.cachedFeedItems.get(currentIndex);
        if (neighbor != null) {
            if (ItemHelper.isPlayable(neighbor)) {
                if (neighbor != null) {
                    // offlineId is reset because the new item has no offline copy of its own yet.
                    offlineId = 0;
                    if (shareVisible) {
                        hideShareContainer();
                    }
                    // An adopted player is detached and released, and release-on-detach is turned
                    // back on, so the next item gets a player owned by this activity.
                    if (reusedPlayer) {
                        imageView.detachVideoView();
                        imageView.releasePlayer();
                        imageView.getVideoView();
                        applyVolumeSettings();
                        imageView.setShouldReleaseOnDetachedFromWindow(true);
                        reusedPlayer = false;
                    } else {
                        imageView.stop();
                    }
                    // The mask and the loading view cover the switch until the new video is
                    // prepared.
                    showBlackMask();
                    showLoadingOverlay();
                    loadCraftItem(neighbor);
                    // resetPlayer loads the neighbour's URL and, since playingCover is true after
                    // the first reset, starts it.
                    resetPlayer();
                } else {
                    DialogHelper.showResourceMessage(getActivity(), R.string.error_message_favorite);
                }
            } else {
                // skip items that cannot be played
                neighbor = navigateNeighbor(previous);
            }
        } else {
            neighbor = navigateNeighbor(previous);
        }
        return neighbor;
    }

    /**
     * Applies the title and favorite state of an item; the hook called after it does nothing in
     * this class.
     */
    public void bindCraftItem(JSONObject item) {
        applyTitle(item.optString("title"), IconFonts.getRegularTypeface(this));
        setFavoriteState(CollectionFolderCache.isSavedObject(item));
        onCraftItemBound(item);
    }

    private void onCraftItemBound(JSONObject item) {
    }

    /**
     * Updates both the toolbar button and the end-screen icon. The "on" colour comes from
     * resources; the "off" colour is white.
     */
    public void setFavoriteState(boolean saved) {
        if (saved) {
            if (favoriteOnColor == 0) {
                favoriteOnColor = AppResources.getColor(R.color.favorite_on);
            }
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_on);
            bookmarkIcon.setColorFilter(favoriteOnColor);
            favoriteButton.setText(R.string.icon_favorite_on);
            favoriteButton.setTextColor(favoriteOnColor);
        } else {
            if (favoriteOffColor == 0) {
                favoriteOffColor = Color.WHITE;
            }
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline);
            bookmarkIcon.setColorFilter(favoriteOffColor);
            favoriteButton.setText(R.string.icon_favorite_off);
            favoriteButton.setTextColor(favoriteOffColor);
        }
    }

    /**
     * Does nothing while the activity is paused. Otherwise it re-applies the stored volume, which
     * undoes the end fade, before playing.
     */
    private void resumeVideo() {
        if (!isPaused()) {
            imageView.setVolume(volume);
            imageView.play();
            imageView.setPlaying(true);
            imageView.hideBottomProgress();
            playPauseButton.setText(pauseIconText);
        }
    }

    /**
     * The pending hide is cancelled first, so a paused video is not switched to full screen.
     */
    private void pauseVideo() {
        handler.removeCallbacksAndMessages(null);
        imageView.getPlayer().pause();
        imageView.setPlaying(false);
        playPauseButton.setText(playIconText);
    }

    /**
     * Fades the controls in when they are hidden; while the end screen is up, it fades them in
     * again even if they already show.
     */
    protected void showControls() {
        if (!centerControlsShown || shareVisible) {
            centerControlsShown = true;
            ViewAnimations.fadeIn(centerControlsContainer);
        }
    }

    protected void hideControls() {
        // While the end screen is up the controls stay visible.
        if (centerControlsShown && !shareVisible) {
            centerControlsShown = false;
            ViewAnimations.fadeOut(centerControlsContainer);
        }
    }

    /**
     * The end screen is dismissed before resuming, and the play is logged as a replay.
     */
    protected void replayVideo() {
        hideShareContainer();
        resumeVideo();
        setFullscreen(true);
        AnalyticsHelper.logEventAsync("Experience Play", "From", "Replay");
    }

    /**
     * Only one hide is pending at a time; a new call replaces the previous one.
     */
    protected void scheduleHideControls() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(hideControlsRunnable, AccessRoles.HIDE_DELAY);
    }

    /**
     * Stores the new language first, because prepareVideo builds the URL from languageTag, then
     * reloads behind the mask and the loading view.
     */
    protected void changeLanguage(String newLanguageTag) {
        languageTag = newLanguageTag;
        imageView.stop();
        hideShareContainer();
        showBlackMask();
        showLoadingOverlay();
        resetPlayer();
    }

    public boolean isMuted() {
        return volume == 0;
    }

    /**
     * Retries the share only when every result is granted and every requested permission is the
     * external storage read or write permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.allGranted(grantResults)) {
            boolean ok = true;
            for (String permission : permissions) {
                if (!Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        && !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    ok = false;
                }
            }
            if (ok) { shareWithPermissions(oneMinuteShare); }
        }
    }

    /**
     * Back closes the song picker first, then the favorite popup, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (itemPicker != null && itemPicker.isShowing()) {
            itemPicker.dismiss();
        } else {
            if (actionsView.isVisible()) {
                actionsView.hide();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stops and frees the preview player and nulls it, so the next preview creates a fresh
     * MediaPlayer.
     */
    public void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Row layout for the song picker; onBind fills its picture, icons, texts and selection strip.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.list_item_picker_view_audio;
    }

    /**
     * Binds one song row. Tapping the picture starts or pauses its preview, downloading the track
     * first if needed. The "playing" flag in the item's JSON decides the starting icon and click
     * listener, so a rebound row keeps its state.
     */
    @Override
    public void onBind(final ItemPicker.ItemViewHolder holder, final JSONObject item, final int position) {
        final CustomImageView picture = (CustomImageView) holder.findViewCached(R.id.picture);
        final IconTextView playIcon = (IconTextView) holder.findViewCached(R.id.play_icon);
        final IconTextView pauseIcon = (IconTextView) holder.findViewCached(R.id.pause_icon);

        // Play listener for this row. Each branch ends in showPlayingState, which swaps in a pause
        // listener that swaps this one back.
        final View.OnClickListener listener = new View.OnClickListener() {
            // Creates a new MediaPlayer for the local file and starts it asynchronously; the
            // prepared listener removes itself before starting.
            private void playFile(final File file) throws IOException {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(getActivity(), Uri.parse(file.getAbsolutePath()));
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        audioPlayer.setOnPreparedListener(null);
                        audioPlayer.start();
                    }
                });
                audioPlayer.prepareAsync();
            }

            // Swaps the icons to the playing state and installs a click listener that pauses the
            // preview and restores this play listener.
            private void showPlayingState() {
                final View.OnClickListener pauseListener = this;
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            pauseAudioPreview();
                            picture.setOnClickListener(pauseListener);
                            UiHelper.swapVisibility(playIcon, pauseIcon);
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                });
                UiHelper.swapVisibility(pauseIcon, playIcon);
            }

            @Override
            public void onClick(View v) {
                try {
                    // The same track is restarted on the existing player. Because
                    // pauseAudioPreview seeks to 0, the preview begins again from the start.
                    if (item.equals(playingItem) && audioPlayer != null) {
                        audioPlayer.start();
                        showPlayingState();

                    } else {
                        final String id = item.optString("id");
                        // state.file stays null until the track's download has finished.
                        final ImageLoadState state = trackStates.get(id);
                        boolean activated = true;
                        if (state.file == null) {
                            activated = false;
                        }
                        // The previous row is captured before the fields are overwritten, so its
                        // icons can be swapped back to "play".
                        final ItemPicker.ItemViewHolder selected = selectedHolder;

                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (selected != null) {
                                    UiHelper.swapVisibility((IconTextView) selected.findViewCached(R.id.play_icon),
                                            (IconTextView) selected.findViewCached(R.id.pause_icon));
                                }
                            }
                        };


                        // The previous row loses its "playing" flag and is refreshed, so it shows
                        // the play icon again.
                        if (playingItem != null) {
                            playingItem.put("playing", false);
                            if (itemPicker != null) {
                                itemPicker.refreshItem(selectedPosition);
                            }
                        }

                        item.put("playing", true);
                        playingItem = item;
                        selectedHolder = holder;
                        selectedPosition = position;


                        // Any running preview is released before the new one starts, so only one
                        // plays at a time.
                        releaseAudioPlayer();
                        if (activated) {
                            runnable.run();
                            playFile(state.file);
                            showPlayingState();
                        } else {
                            // The track is not downloaded yet, so the wait happens on a separate
                            // thread; the UI thread is not blocked.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewAnimations.fadeOut(playIcon);
                                            }
                                        });
                                        // Attaching the picture lets the download in
                                        // loadAudioTracks show its progress on this row.
                                        state.image = picture;
                                        // Blocks until the executor's download task completes.
                                        state.download.get();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    state.image.hideProgress();
                                                    // Plays only if this track is still the one last
                                                    // tapped; otherwise the play icon fades back in.
                                                    if (item.equals(playingItem)) {
                                                        runnable.run();
                                                        playFile(state.file);
                                                        showPlayingState();
                                                    } else {
                                                        ViewAnimations.fadeIn(playIcon);
                                                    }
                                                } catch (IOException e) {
                                                    CrashReporter.logException(e);
                                                }
                                            }
                                        });

                                    } catch (Exception e) {
                                        CrashReporter.logException(e);
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        };

        // Used when the row is bound while its track is playing: it pauses the preview and
        // restores the play listener.
        View.OnClickListener stopListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pauseAudioPreview();

                    picture.setOnClickListener(listener);
                    UiHelper.swapVisibility(playIcon, pauseIcon);

                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        };

        if (item.optBoolean("playing")) {
            UiHelper.swapVisibility(pauseIcon, playIcon);
            picture.setOnClickListener(stopListener);
        } else {
            UiHelper.swapVisibility(playIcon, pauseIcon);
            picture.setOnClickListener(listener);
        }

        // Each text field is hidden when its key is missing from the track.
        holder.findViewCached(R.id.name).setVisibility(item.has("name") ? ViewGroup.VISIBLE : ViewGroup.GONE);
        ((TextView) holder.findViewCached(R.id.name)).setText(item.optString("name", ""));

        holder.findViewCached(R.id.album).setVisibility(item.has("releaseName") ? ViewGroup.VISIBLE : ViewGroup.GONE);
        ((TextView) holder.findViewCached(R.id.album)).setText(item.optString("releaseName", ""));

        holder.findViewCached(R.id.performer).setVisibility(item.has("performer") ? ViewGroup.VISIBLE : ViewGroup.GONE);
        ((TextView) holder.findViewCached(R.id.performer)).setText(item.optString("performer", ""));

        View strip = holder.findViewCached(R.id.selected_text_view);
        // selectedAudioTrack.url holds the track id (see loadAudioTracks), so the strip marks the
        // track the video currently uses.
        final String selectedId = selectedAudioTrack != null ? selectedAudioTrack.url : "";
        if (item == null || !item.optString("id").equals(selectedId)) {
            strip.setVisibility(View.GONE);
        } else {
            strip.setVisibility(View.VISIBLE);
        }

        // The picture is reset before loading, so a recycled row does not keep the previous
        // track's image.
        picture.reset();
        picture.load(item.optString("imageUrl")).loadWithoutCallback();
    }


    /**
     * Picking a song stops any preview highlight, then, when online, hides the picker, stops the
     * video and applies the new track while the theme stays the same.
     */
    @Override
    public void onItemClick(ItemPicker.ItemViewHolder holder, final JSONObject item, int position) {
        try {
            if (playingItem != null) {
                playingItem.put("playing", false);
                itemPicker.refreshItem(selectedPosition);
            }
            playingItem = null;
            selectedHolder = null;
            selectedPosition = 0;
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Offline, only a timeout message is shown and the current track is kept.
        if (!isNetworkConnected()) {
            DialogHelper.showResourceMessage(this, R.string.timeout_error_message);
        } else {
            handler.removeCallbacksAndMessages(null);

            // The mask and the loading view appear only after the picker's hide animation ends.
            itemPicker.hideAnimated(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showBlackMask();
                    showLoadingOverlay(true);
                }});
            imageView.stop();
            // The track's state url is its id, so this passes the chosen audio track id.
            changeTrack(trackStates.get(item.optString("id")).url, (String) null);
        }

    }

    /**
     * Change waiting for the item-update broadcast; itemUpdateReceiver runs it and then clears it.
     */
    Runnable pendingAction;

    /**
     * Applies a theme or audio change now, or keeps it for later when the item is saved offline.
     */
    public void changeTrack(final String addAudioTrackId, final String addThemeId) {

        // defer the change until the item update broadcast arrives
        if (OfflineCraftHelper.isCraftItemSaved(craftItem)) {

            // Only the last deferred change is kept; a second change before the broadcast replaces
            // the first.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    applyExperienceChange(addAudioTrackId, addThemeId);
                }
            };

        } else {
            // For an item not saved offline, the change is written at once.
            applyExperienceChange(addAudioTrackId, addThemeId);
        }
    }


    /**
     * Writes the chosen audio track and theme into the experience, saves the item offline and
     * queues a SaveCraftJob for it. An empty argument keeps the stored id; for example, a theme
     * change passes null audio, so the current audioTrackId is written back unchanged.
     */
    public void applyExperienceChange(final String addAudioTrackId, final String addThemeId) {
        try {
            pendingAction = null;
            if (!TextUtils.isEmpty(addAudioTrackId)) {
                audioTrackId = addAudioTrackId;
                experience.put("audioTrackId", addAudioTrackId);
            } else {
                experience.put("audioTrackId", audioTrackId);
            }
            if (!TextUtils.isEmpty(addThemeId)) {
                themeId = addThemeId;
                experience.put("themeId", addThemeId);
            } else {
                experience.put("themeId", themeId);
            }
            // The first change gives the item an offline id from the current time in milliseconds;
            // later changes reuse that id, so they update the same offline entry.
            final long savedOfflineId = offlineId == 0 ? System.currentTimeMillis() : offlineId;
            offlineId = savedOfflineId;
            craftItem.put("experience", experience);
            craftItem.put("offlineId", savedOfflineId);

            // The item is saved in the session and a background job is queued under the offline
            // key built from the same id.
            SessionManager.getInstance().saveOfflineItem(craftItem);
            CraftApplication.getInstance()
                    .getJobQueue()
                    .addJobInBackground(new SaveCraftJob(craftItem, OfflineCraftHelper.offlineCraftKey(savedOfflineId), false));

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Shown while a video loads or is being rebuilt, until buffering percentages replace it.
     */
    public void showCreatingVideo() {
        loadingProgressText.setText(R.string.creating_video);
    }

    /**
     * Pauses the preview and rewinds it to 0, so the next start begins at the start of the track.
     */
    private void pauseAudioPreview() {
        if (audioPlayer != null) {
            audioPlayer.setOnPreparedListener(null);
            audioPlayer.pause();
            audioPlayer.seekTo(0);
        }
    }

    /**
     * Fetches the editor data for this item: the current audio track and theme, the track list and
     * the theme list. Each track's download starts right away, and the song picker is built on the
     * UI thread.
     */
    private void loadAudioTracks() {

        // A second call clears the old picker's views before a new picker is built.
        if (itemPicker != null) {
            musicPickerContainer.removeAllViews();
        }

        ApiCall apiCall = ApiHelper.getUnsecured("/api/video/editor/create-automations-simple.json",
                "craftItemId", craftItem.optLong("id"),
                "optimizeFor", "editor");

        apiCall.submit(new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                final JSONObject json = response.getJson();
                final JSONObject result = json.optJSONObject("result");

                // These become the defaults that applyExperienceChange writes back when only one
                // of the two changes.
                audioTrackId = result.optString("audioTrackId");
                themeId = result.optString("themeId");

                audioTracks = JsonUtils.toObjectList(result.optJSONArray("audioTracks"));
                themes = JsonUtils.toObjectList(result.optJSONArray("themes"));

                if (audioTracks != null) {
                    for (int i = 0, size = audioTracks.size(); i < size; i++) {
                        final JSONObject track = audioTracks.get(i);
                        if (track != null) {
                            // download each track file in the background
                            final ImageLoadState state = new ImageLoadState();

                            // user keeps the track JSON so the download can record the file path
                            // in it; url holds the track id, which other code reads as the id.
                            state.user = track;
                            state.url = track.optString("id");
                            // The Future is stored, so a tap on a track not yet downloaded can
                            // wait for it with get().
                            state.download = executor.submit(new Callable() {
                                @Override
                                public Object call() throws Exception {
                                    return download();
                                }

                                public File download() throws Exception {
                                    // image is set only if the row was tapped before the download
                                    // started; then the row shows the progress.
                                    if (state.image != null
                                            ) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                state.image.showProgress();
                                            }
                                        });
                                    }

                                    // The track's URL is fetched under the "video-asset" key, and
                                    // percent updates go to the row's picture when one is
                                    // attached.
                                    final ApiCall apiCall = ApiHelper.getWithKeyAndListener("video-asset", track.optString("url"), new ProgressListenerAdapter() {
                                        @Override
                                        public void onPercent(final int percent) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (state.image != null
                                                            ) {
                                                        state.image.setProgress(percent);
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    // loadResponse blocks this executor thread until the download
                                    // finishes.
                                    final ApiResponse response = apiCall.loadResponse();
                                    // A failure is logged and shown as a toast if the activity is
                                    // still open; the cache file below is still recorded.
                                    if (response.getFailure() != null) {
                                        CrashReporter.logException(new VideoEditorFragment.VideoAssetNotFoundException("Failure trying to get " + state.url + " - [" + response.getFailure().toString() + "]"));

                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            ToastUtils.showErrorToast(getActivity(), response.getFailure());
                                        }
                                    }

                                    final File outputFile = apiCall.getCacheFile();

                                    // The file is recorded both in the state, which the row's tap
                                    // checks, and as a "filePath" URI in the track JSON.
                                    state.file = outputFile;
                                    state.user.put("filePath", "file://" + outputFile.getPath());

                                    return outputFile;
                                }
                            });
                            final String id = track.optString("id");

                            // The track matching the item's current audio track becomes the one
                            // marked as selected in the picker.
                            if (audioTrackId != null && id.equals(audioTrackId)) {
                                selectedAudioTrack = state;
                            }
                            trackStates.put(track.optString("id"), state);
                        }
                    }
                }

                // The picker is built only while the activity is still open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ItemPicker.Builder<JSONObject> pickerBuilder = new ItemPicker.Builder<JSONObject>(getActivity(), musicPickerContainer)
                                            .setTitle(StringResources.getString(R.string.song_picker_title))
                                            .setBackgroundColor(AppResources.getColor(R.color.white))
                                            .setListener(new ItemPicker.PickerListener() {
                                                // Hiding the picker returns to full screen and
                                                // pauses the video; once it is gone, full screen is
                                                // left and the preview player is released.
                                                @Override
                                                public void onHidden() {
                                                    setFullscreen(false);
                                                    releaseAudioPlayer();
                                                }

                                                @Override
                                                public void onHideStart() {
                                                    setFullscreen(true);
                                                    pauseVideo();
                                                }
                                            })
                                            .setItems(audioTracks)
                                            .setBinder(VideoPlayerActivity.this);
                                    // itemPicker stays null until this point, which the menu and
                                    // the back button check before using it.
                                    itemPicker = pickerBuilder.build();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * White toolbar title over the dark video background.
     */
    @Override
    public int getToolbarTitleColor() {
        return AppResources.getColor(R.color.core_white);
    }
}

/*
 * A FrameLayout that shows one image or video, plus overlays. It stacks an image view, a base64
 * preview view and a touch-feedback layer, and creates the play icon, sound toggle, bottom
 * progress bar, retry container, badge and download-progress mask only when first needed. Images
 * load in two steps: a load, loadUri, loadJson or loadFile call stores a Glide bitmapRequest and
 * requestOptions, builder methods adjust them, and load(Callback...) runs the request into a
 * SimpleTarget. Video sources go to a media player held by a PlayerHolder, whose events come back
 * through the PlaybackListener methods. The static loadedUrls map is shared by all instances and
 * records URLs that have arrived, so a repeat loadJson skips the preview and the progress mask.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.glide.ProgressListener;
import com.garralix.android.util.glide.ProgressRegistry;
import com.garralix.android.util.media.ChangeListener;
import com.garralix.android.util.media.ExoVideoPlayer;
import com.garralix.android.util.media.MediaPlayer2;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.util.media.VideoPlayer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child order comes from init: imageView, then previewImageView, then touchFeedbackView, then the
 * debug text when enabled. Views created later are appended on top, except when showImageView
 * moves the video view to index 1.
 */
public class CustomImageView extends FrameLayout implements PlaybackListener {

    /**
     * Shared by all instances and created on first use by getPicasso from the application context.
     */
    static Picasso picasso;

    /**
     * loadJson appends this view on each non-null call while Logger.DEBUG is set, so a view that
     * loads several times is listed several times.
     */
    public static final List<CustomImageView> instances = new ArrayList<>();

    /**
     * Both flags are static and are read when init runs, so debugTextView exists only for views
     * built while one of them was true.
     */
    static boolean showDebugOverlay = false;
    static boolean showTagOverlay = false;

    /**
     * Both callbacks return false, which in Glide lets the request go on to its target in the
     * usual way.
     */
    private static final RequestListener<Bitmap> glideListener = new RequestListener<Bitmap>() {

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            Logger.error("CustomImageView - GLIDE onLoadFailed - model[" + model + "] isFirstResource[" + isFirstResource + "]" + "target[" + target + "] e[" + e.getLocalizedMessage() + "]", e);

            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            try {
                // Only String models are examined, which are the URLs built by buildGlideUrl and
                // passed to load(url).
                if (model instanceof String) {
                    String url = (String) model;

                    if (url.contains("=s") && url.contains("=h")) {
                        // Example: ".../abc=s400=h300.webp" becomes "/abc=s400=h300" after the
                        // substring from the last slash and the ".webp" removal, and splits into
                        // "/abc", "s400" and "h300", which gives w = 400 and h = 300.
                        String[] tokens = url.substring(url.lastIndexOf("/"), url.length()).replace(".webp", "").split("=");
                        float w = 0;
                        float h = 0;

                        for (String token : tokens) {
                            if (token.startsWith("s")) {
                                w = Float.valueOf(token.substring(1, token.length()));
                            } else if (token.startsWith("h")) {
                                h = Float.valueOf(token.substring(1, token.length()));
                            }
                        }

                        if (w > 0 && h > 0) {
                            float aspectRatio = w / h;
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed size token throws NumberFormatException from Float.valueOf; it is
                // reported here and never reaches Glide.
                CrashReporter.logException(e);
            }
            return false;
        }
    };

    /**
     * Keyed by currentUrl when a bitmap reaches the target. Only true is ever stored, so a missing
     * key means the URL has not been delivered yet in this process. The initial capacity is 400.
     */
    private static Map<String, Boolean> loadedUrls = new HashMap<>(400);

    /**
     * Target alpha for fadeOutPlayIcon, which dims the icon to 0.55 rather than hiding it.
     */
    private static float fadeAlpha = .55f;

    /**
     * Created on the main looper by getImageViewVisibilityHandler. It holds the delayed hides
     * posted by hideImageViewDelayed and fadeOutImageView, which cancelPendingCallbacks and
     * ensureImageVisible remove.
     */
    private Handler visibilityHandler;

    /**
     * Tracks the last URL loaded (NOT b64)
     */
    String currentUrl;

    /**
     * Set by loadJson from loadedUrls and reset to null by resetAll. Null means the URL has not
     * loaded yet, which allows the b64 preview and the download-progress mask.
     */
    Boolean cachedFlag;

    /**
     * SessionManager key for the stored mute flag. Views that share a key share the stored
     * setting.
     */
    private String muteKey = "image_view_mute";
    boolean muted;
    /**
     * Set true by prepare, onFirstFrame and a successful image target. Cleared by resetAll and
     * clearRequest.
     */
    boolean loaded;
    /**
     * startPlayback prefers this over videoUri when both are set. resetAll clears it.
     */
    JSONObject videoJson;
    Uri videoUri;

    /**
     * Recorded by playUri each time a source is handed to the player.
     */
    Uri pendingVideoUri;

    /**
     * Receives the PlaybackListener callbacks this view forwards, and the first-frame notice from
     * setPlaybackListener.
     */
    PlaybackListener mediaListener;
    /**
     * The last JSON passed to loadJson, reused by reload. Only resetAll(true) clears it, so
     * setVideoUri keeps it.
     */
    JSONObject json;
    /**
     * Last requested source and size, read by reload. A width or height of -1 means no resize, and
     * resetAll sets both to 0.
     */
    String url;
    int width;
    int height;
    boolean bottomProgressShown = false;

    boolean releaseOnDetach = true;
    boolean fadeOutImage = false;
    boolean completed = false;
    boolean playing = false;
    /**
     * Selects between scaling the video container with setScaleY and sizing a TextureVideoView in
     * loadJson.
     */
    boolean jellyBeanOrLater = DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN);

    /**
     * Passed to the custom player's createPreviewView in getVideoView. PlayerHolder.createPlayView
     * uses its own fixed ratio.
     */
    float aspectRatio = 1.3333334f;

    /**
     * Passed to the video views when they are created and to the player by
     * setReusableViewResizeMode.
     */
    int resizeMode = 0;
    boolean circular = false;

    /**
     * When above 0, the target rounds the corners by this radius. Otherwise a true circular flag
     * makes the image a circle. resetAll restores -1.
     */
    float roundCornersRadius = -1f;
    /**
     * Zero means not yet computed. setShowDownloadProgress fills both the first time progress is
     * enabled.
     */
    int progressSize = 0;
    int progressTextSize = 0;
    private AppCompatImageView imageView;

    /**
     * Used to display the b64 if provided
     */
    private AppCompatImageView previewImageView;

    /**
     * When true, setVideoUri starts playback at once. clearImage turns it off again.
     */
    private boolean autoPlayVideo;
    private boolean badgeVisible = true;
    private boolean crossFade = false;
    /**
     * When false, setVideoUri does nothing and loadJson shows the play icon instead of loading the
     * video.
     */
    private boolean videoAutoPlayable = true;
    /**
     * Copied to PlayerHolder.autoPlay only when ensureVideoControls creates the holder. True there
     * selects VideoPlayer.
     */
    private boolean forceVideoView = false;
    private boolean playIconVisible = true;
    private boolean showToggleSoundButton = true;
    /**
     * Set by onPrepared or setIsPrepared and cleared by each load. While it is false,
     * startPlayback shows the bottom progress bar.
     */
    private boolean prepared = false;
    /**
     * When true, setVideoUri does not reveal the play icon.
     */
    boolean showPlayIconOnlyOnToggle = false;
    /**
     * When true, load(Callback...) raises the request to Priority.IMMEDIATE, if request options
     * exist.
     */
    boolean priorityImmediate = false;
    /**
     * Created on demand by ensureVideoControls or getPlayer, replaced by
     * setCustomImageViewDelegate, and dropped by releasePlayer.
     */
    private PlayerHolder playerHolder;
    private ImageView playIcon;
    /**
     * The Glide request started by the last asynchronous load.
     */
    private Request loadTarget;
    /**
     * Built by the load methods and adjusted by the builder methods. load(Callback...) consumes
     * them. A null bitmapRequest means nothing is fetched, as for videos or loadJson's no-size
     * path. A null requestOptions makes the builder methods no-ops.
     */
    private RequestBuilder<Bitmap> bitmapRequest;
    private RequestOptions requestOptions;
    private View touchFeedbackView;
    /**
     * Created by getBadgeImageView and sized once by sizeBadge.
     */
    AppCompatImageView badgeView = null;
    /**
     * When set, getGlide uses it instead of the application-context manager. loadJson's no-size
     * path and the static helpers do not use it.
     */
    private RequestManager customRequestManager;

    /**
     * Once either flag is true, later measures leave that view's size as it is.
     */
    boolean badgeSized;
    boolean playIconSized;

    /**
     * Cached only when a custom player is set. Otherwise getVideoView asks playerHolder for a view
     * on every call.
     */
    private View videoView;

    private IconTextView toggleSoundButton;

    /**
     * The bottom ProgressBar holder
     */
    private ProgressBar progressBarBottom;

    /**
     * Present only when a debug or tag overlay flag was true at construction.
     */
    private TextView debugTextView;

    //Glide specific
    private SimpleTarget<Bitmap> glideTarget;
    /**
     * Handed to PlayerHolder when the holder is created. Its presence also chooses the
     * getVideoView branch.
     */
    private MediaPlayer2 customCraftMediaPlayer;
    /**
     * Set by loadJson for video sources and read by getVideoUrl.
     */
    private String videoUrl;
    /**
     * All three are created together by createProgressMask.
     */
    private View progressMaskContainer;
    private TextView progressTextView;
    private ProgressBar progressBar;
    /**
     * Read once by ensureVideoControls. updateToggleSoundIcon shows volumeOffLabel while muted.
     */
    private String volumeOffLabel;
    private String volumeOnLabel;
    /**
     * Created on demand by getRetryContainer. It is a child only between showRetryContainer and
     * its removal.
     */
    View retryContainer;

    /**
     * The error stored by onError. resetAll clears it.
     */
    Throwable lastError;

    /**
     * Tracks whether the retry container was added, so repeated shows and hides are ignored.
     */
    boolean retryVisible;

    /**
     * When set, onError shows the retry container and then calls onError on it. A tap on retry
     * calls onRetry.
     */
    ErrorListener errorListener;
    /**
     * This is true if the placeholder image is showing. Resets to false once the preview is hidden.
     */
    private boolean placeholderShown = false;
    /**
     * Passed to the player's setAutoPlay by applyLooping.
     */
    boolean looping = true;
    /**
     * When true, setVideoUri hands the URI to the player at once, and startPlayback does not set
     * the source again.
     */
    public boolean autoPrepare = false;
    /**
     * Set in init from DeviceUtils.isLollipopOrLater.
     */
    public boolean hardwareAccelerated = true;
    /**
     * When true, load(Callback...) registers a download-progress listener for URLs not yet
     * delivered.
     */
    public boolean showDownloadProgress = false;
    /**
     * At most one listener per view. Each asynchronous load replaces or cancels the previous one.
     */
    private ProgressListener progressListener;

    /**
     * Called from the one-shot change callback that setPlaybackListener installs.
     */
    RenderedFirstFrameListener renderedFirstFrameListener;

    /**
     * Run on each loaded bitmap before it is rounded or shown; null leaves bitmaps as loaded.
     */
    private Transformation transformation;

    /**
     * Every constructor ends in init. Only the boolean constructor can turn off the touch-feedback
     * background.
     */
    public CustomImageView(Context context) {
        super(context);
        init(context, true, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, true, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, true, attrs);
    }

    //allow for no pressed state / feedback
    public CustomImageView(Context context, boolean addTouchFeedback) {
        super(context);
        init(context, addTouchFeedback, null);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return the {@link Handler} that allows removing callbacks managed by {@link #fadeOutImageView()} and {@link #ensureImageVisible()}
     */
    public Handler getImageViewVisibilityHandler() {
        // Created on first use on the main looper, so posted hides always run on the UI thread.
        if (visibilityHandler == null) {
            visibilityHandler = new Handler(Looper.getMainLooper());
        }

        return visibilityHandler;
    }


    /**
     * @return the View used to render the video.
     */
    public View getVideoView() {
        // Ensures playerHolder exists first. With a custom player, the preview view is built once
        // and cached. Otherwise each call goes to playerHolder.createPlayView.
        ensureVideoControls();

        if (customCraftMediaPlayer != null) {
            if (videoView == null) {
                videoView = customCraftMediaPlayer.createPreviewView(this, aspectRatio, resizeMode);
            }

            return videoView;
        } else {
            return playerHolder.createPlayView(this, resizeMode);
        }
    }

    public void hideToggleSoundButton() {
        if (toggleSoundButton != null) {
            toggleSoundButton.setVisibility(View.GONE);
        }
    }

    public void setShouldUseFadeOutBlurAnimation(boolean fadeOutBlur) {
        this.fadeOutBlur = fadeOutBlur;
    }

    /**
     * @return the IconTextView toggleSoundButton
     */
    public IconTextView getBtnToggleSound() {
        // Building the controls also creates the play icon and the bottom progress bar.
        if (toggleSoundButton == null) {
            ensureVideoControls();
        }

        return toggleSoundButton;
    }

    /**
     * Two independent lazy parts: the player holder, and the overlay controls. The overlays are
     * keyed on progressBarBottom, so they are built once together. The sound toggle starts GONE
     * and is revealed by startPlayback or showToggleSoundButtonNow.
     */
    private synchronized void ensureVideoControls() {
        if (playerHolder == null) {
            playerHolder = new PlayerHolder(getContext(), customCraftMediaPlayer);
            playerHolder.autoPlay = forceVideoView;

            // readMuteSetting pulls the stored flag into muted, calling setMute if it differs.
            // applyMuteSettings then writes it back and sets the volume. playerHolder is assigned
            // first, so the getPlayer call inside setMute reuses it.
            readMuteSetting();
            applyMuteSettings();

        }

        if (progressBarBottom == null) {
            // Re-read straight from SessionManager without touching the player volume.
            muted = SessionManager.getInstance().getBooleanFlag(muteKey);

            TimingTracker timingTracker = new TimingTracker();

            timingTracker.add("videoView");

            // Creates the play icon if it is missing, so it sits below the controls added next.
            getPlayIcon();

            timingTracker.add("playIcon");

            int internalSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
            int iconSize = AppResources.getDimensionPixelOffset(R.dimen.text_size_xxlarge);

            volumeOffLabel = StringResources.getString(R.string.icon_volume_off);
            volumeOnLabel = StringResources.getString(R.string.icon_volume_up);


            toggleSoundButton = new IconTextView(getContext().getApplicationContext());

            toggleSoundButton.setPadding(internalSpacing, internalSpacing, internalSpacing, internalSpacing);
            toggleSoundButton.setGravity(Gravity.CENTER);
            toggleSoundButton.setText(volumeOffLabel);
            toggleSoundButton.setTextColor(Color.WHITE);
            toggleSoundButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);

            // Anchored bottom-start with no margins.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            lp.leftMargin = 0;
            lp.bottomMargin = 0;

            toggleSoundButton.setVisibility(View.GONE);
            // A tap flips and stores the mute flag through setMute, then refreshes the icon label.
            toggleSoundButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMute();
                    updateToggleSoundIcon(isMuted());
                }
            });

            addView(toggleSoundButton, lp);

            timingTracker.add("btnToggleSound");

            // Inflated without a parent. Its first child must be the ProgressBar.
            ViewGroup container = (ViewGroup) View.inflate(getContext().getApplicationContext(), R.layout.image_view_progress_bar, null);

            progressBarBottom = (ProgressBar) container.getChildAt(0);
            // Starts transparent and gone. showProgressBottom reveals it through
            // ViewAnimations.animateAlpha.
            progressBarBottom.setAlpha(0);
            progressBarBottom.setVisibility(View.GONE);

            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

            timingTracker.add("progressBarTop");
        }
    }

    /**
     * The container is inflated and wired here but not added. showRetryContainer adds it.
     */
    public View getRetryContainer() {
        if (retryContainer == null) {
            retryContainer = LayoutInflater.from(getContext()).inflate(R.layout.view_image_view_retry_container, null, false);

            TextView reload = (TextView) retryContainer.findViewById(R.id.text_view_retry);

            reload.setText(StringResources.getString(R.string.retry).toLowerCase());

            retryContainer.setAlpha(0f);
            retryContainer.setVisibility(View.GONE);

            // The tap hides the container first, then tells errorListener, passing the container.
            retryContainer.findViewById(R.id.btn_replay_touch_feedback).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideRetryContainer();

                    if (errorListener != null) {
                        errorListener.onRetry(retryContainer);
                    }
                }
            });
        }

        return retryContainer;
    }


    public void showRetryContainer() {
        try {
            // Both the flag and the child check must agree. addView would throw if the container
            // already had a parent. Exceptions are logged, not thrown.
            if (!retryVisible && indexOfChild(getRetryContainer()) == -1) {
                addView(getRetryContainer());

                retryVisible = true;

                ViewAnimations.fadeIn(getRetryContainer());
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void hideRetryContainer() {
        try {
            // retryVisible is cleared before the fade. The container stays a child until the fade
            // ends, so a show during the fade finds it attached and does nothing.
            if (retryVisible && indexOfChild(getRetryContainer()) != -1) {
                retryVisible = false;

                ViewAnimations.fadeOut(getRetryContainer(), 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Removal waits for the end of the fade.
                            removeView(getRetryContainer());
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * The immediate form, used by resetAll. Clearing the animation listener before the cancel
     * stops the fade-out end callback from removing the view a second time later.
     */
    public void removeRetryContainerNow() {
        if (retryVisible && indexOfChild(getRetryContainer()) != -1) {
            getRetryContainer().animate().setListener(null);
            getRetryContainer().animate().cancel();

            getRetryContainer().setAlpha(0f);
            getRetryContainer().setVisibility(View.GONE);

            retryVisible = false;

            removeView(getRetryContainer());
        }
    }

    //15% of the shortest side, 25% when that comes out below 30px
    private int computePlayIconSize(int w, int h) {
        // Example: a shortest side of 400 gives 60 px. A side of 150 gives 23, which is under 30,
        // so 25% gives 38. The height is then (int) (38 * 1.27) = 48. A side of 0 gives 0.
        int min = Math.min(w, h);

        int playIconSize = Math.round(min * .15f);

        if (playIconSize < 30) {
            playIconSize = Math.round(min * .25f);
        }

        // playIcon must already exist. In ensurePlayIcon these parameters are replaced by a square
        // set at addView, and later onMeasure calls set the taller height.
        LayoutParams lp = (LayoutParams) playIcon.getLayoutParams();

        int height = (int) (playIconSize * 1.27);
        if (lp == null) {
            lp = new LayoutParams(playIconSize, height);
        } else {
            lp.width = playIconSize;
            lp.height = height;
        }

        lp.gravity = Gravity.CENTER;

        playIcon.setLayoutParams(lp);

        return playIconSize;
    }

    public AppCompatImageView getBadgeImageView() {
        if (badgeView == null) {
            badgeView = new AppCompatImageView(getContext());
            badgeView.setImageResource(R.drawable.ic_badge_icon);
            badgeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Anchored bottom-right.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);

            addView(badgeView, lp);

            // The size source, in order: explicit layout params, then the measured size, then the
            // current size. If none is positive, the badge waits for onMeasure to size it.
            ViewGroup.LayoutParams ownParams = getLayoutParams();

            int width = 0;
            int height = 0;

            if (ownParams != null) {
                width = ownParams.width;
                height = ownParams.height;
            }

            if (width <= 0 || height <= 0) {
                width = getMeasuredWidth();
                height = getMeasuredHeight();
            }

            if (width <= 0 || height <= 0) {
                width = getWidth();
                height = getHeight();
            }

            if (width > 0 && height > 0) {
                sizeBadge(width, height);
            }
        }

        return badgeView;
    }

    /**
     * Sets the badge visibility; the badge stays hidden when it is disabled for this instance.
     */
    public void setBadgeVisibility(int visibility) {
        // When the badge is disabled it is never created, and an existing one is forced to GONE.
        if (badgeVisible) {
            if (getBadgeImageView() != null) {
                getBadgeImageView().setVisibility(visibility);
            }
        } else if (badgeView != null && badgeView.getVisibility() != View.GONE) {
            badgeView.setVisibility(View.GONE);
        }
    }

    private void init(Context context, boolean addTouchFeedback, AttributeSet attrs) {
        // On Jelly Bean and older, a descendant with the content id gets a hardware layer.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            View content = findViewById(android.R.id.content);

            if (content != null) {
                content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        // The image and preview views share these params: full size and centered.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The sound toggle defaults to shown only where DeviceUtils2.hasProAudio is true.
        // setShowToggleSoundButton overrides it.
        showToggleSoundButton = DeviceUtils2.hasProAudio(getContext());
        hardwareAccelerated = DeviceUtils.isLollipopOrLater();

        imageView = new AppCompatImageView(context);

        // addViewInLayout with preventRequestLayout true skips a layout pass per child. The
        // requestLayout at the end asks for one.
        addViewInLayout(imageView, getChildCount(), lp, true);

        // Added after imageView, so FrameLayout draws the preview on top of the image.
        previewImageView = new AppCompatImageView(getContext());
        previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImageView.setVisibility(View.GONE);

        addViewInLayout(previewImageView, getChildCount(), lp, true);

        // The topmost full-size child. setOnClickListener and setOnLongClickListener are
        // redirected to it, so it receives the taps.
        touchFeedbackView = new View(getContext().getApplicationContext());

        if (addTouchFeedback) {
            touchFeedbackView.setBackgroundResource(R.drawable.touch_feedback_image_view);
        } else {
            //Make this un-clickable so that the parent may respond to the click
            touchFeedbackView.setClickable(false);
            touchFeedbackView.setFocusable(false);
        }

        addViewInLayout(touchFeedbackView, getChildCount(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);

        if (showDebugOverlay || showTagOverlay) {
            int padding = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);

            debugTextView = new TextView(getContext());
            debugTextView.setShadowLayer(1.5f, 0, 1.0f, Color.BLACK);
            debugTextView.setText("");
            debugTextView.setTextColor(Color.WHITE);

            debugTextView.setPadding(padding, padding, padding, padding);

            addViewInLayout(debugTextView, getChildCount(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM), true);

        }

        if (attrs != null) {
            TypedArray typedArray = null;

            try {
                // Index 0 of the CustomImageView styleable is a boolean. When true, the rounded
                // background is applied. The array is recycled in finally even after a failure.
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView, 0, 0);

                if (typedArray.getBoolean(0, false)) {
                    applyRoundedBackground();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }

        requestLayout();
    }

    /**
     * True, meaning muted, shows the volume-off icon.
     */
    private void updateToggleSoundIcon(boolean newValue) {
        getBtnToggleSound().setText(newValue ? volumeOffLabel : volumeOnLabel);
    }

    /**
     * The play icon is sized on the first measure where it exists and is enabled. The badge and
     * debug text reuse the same spec sizes. Example: a 400 by 300 spec gives the debug text 15,
     * which setTextSize(float) treats as sp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = -1;
        int height = -1;

        if (playIcon != null && !playIconSized && playIconVisible) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);

            computePlayIconSize(width, height);

            playIconSized = true;
        }

        if (badgeView != null) {
            if (width == -1) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }

            if (height == -1) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }

            sizeBadge(width, height);
        }

        if (showDebugOverlay || showTagOverlay) {
            if (width == -1) {
                width = View.MeasureSpec.getSize(widthMeasureSpec);
            }

            if (height == -1) {
                height = View.MeasureSpec.getSize(heightMeasureSpec);
            }

            float min = Math.min(width, height);

            float fontSize = min * .05f;

            debugTextView.setTextSize(Math.round(fontSize));
        }
    }

    /**
     * 40% of the shorter side, applied once. Example: 300 by 200 gives 80. The badge must already
     * have layout params, which addView provides.
     */
    private void sizeBadge(int width, int height) {
        if (!badgeSized && badgeView != null) {
            int minSize = width > height ? height : width;

            int badgeDimen = Math.round((float) minSize * .40f);

            badgeView.getLayoutParams().width = badgeDimen;
            badgeView.getLayoutParams().height = badgeDimen;

            badgeSized = true;
        }
    }

    /**
     * Affects only later setBadgeVisibility calls.
     */
    public void setBadgeEnabled(boolean badgeVisible) {
        this.badgeVisible = badgeVisible;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A null listener makes the layer non-clickable again, so taps reach the views below.
        touchFeedbackView.setClickable(l != null);
        touchFeedbackView.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        touchFeedbackView.setClickable(l != null);
        touchFeedbackView.setOnLongClickListener(l);
    }

    public void removeTouchFeedbackView() {
        removeView(touchFeedbackView);
    }

    public void setCustomRequestManager(RequestManager customRequestManager) {
        this.customRequestManager = customRequestManager;
    }

    /**
     * The custom manager wins when set. Otherwise Glide is bound to the application context, not
     * to an activity.
     */
    private RequestManager getGlide() {
        return customRequestManager != null ? customRequestManager : Glide.with(getContext().getApplicationContext());
    }

    private Picasso getPicasso() {
        if (picasso == null) {
            picasso = Picasso.with(getContext().getApplicationContext());
        }

        return picasso;
    }

    /**
     * -1 for both sizes means the URL is used without resizing.
     */
    public CustomImageView load(String url) {
        return load(url, -1, -1);
    }

    public CustomImageView load(String url, UiHelper.Size size) {
        return load(url, size.width, size.height);
    }

    public CustomImageView load(String url, int width, int height) {
        return load(url, width, height, false);
    }

    /**
     * Stores what to fetch and resets per-load state. Nothing is requested until load(Callback...)
     * runs.
     */
    public CustomImageView load(String url, int width, int height, boolean forceImage) {
        resetState();

        this.width = width;
        this.height = height;
        this.url = url;
        this.prepared = false;

        // Video URLs go to the player unless forceImage asks for a still image from the same URL.
        if (isVideoUrl(url) && !forceImage) {
            bitmapRequest = null;

            loadVideo(url);
        } else {
            hideMedia();

            // Resizing needs both sizes. Example: 333 by 250 appends "=s350=h262" (see
            // buildGlideUrl).
            if (width != -1 && height != -1) {
                url = buildResizedUrl(url, width, height);
            }

            bitmapRequest = getGlideBitmapRequestBuilder().load(url);
            requestOptions = new RequestOptions();

            ensureImageVisible();
        }

        // currentUrl holds the resized URL, while this.url keeps the original for reload. The
        // progress listener and loadedUrls both match against currentUrl.
        currentUrl = url;

        return this;
    }

    /**
     * Sets the drawable at once, with no reset, so any stored bitmapRequest is left in place.
     */
    public CustomImageView loadDrawable(Drawable drawable) {
        hideMedia();

        imageView.setImageDrawable(drawable);

        ensureImageVisible();

        return this;
    }

    public CustomImageView loadResourceId(@DrawableRes int resourceId) {
        hideMedia();

        imageView.setImageResource(resourceId);

        ensureImageVisible();

        return this;
    }

    public RequestBuilder<Bitmap> getGlideBitmapRequestBuilder() {
        return getGlide().asBitmap();
    }

    public CustomImageView loadUri(Uri uri) {
        return loadUri(uri, -1, -1);
    }

    /**
     * Wraps the URI as {"url": ...} so loadUri can send videos through loadJson. A failure yields
     * null, which loadJson treats as clearAll.
     */
    public JSONObject uriToJson(Uri uri) {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.putOpt("url", uri.toString());
        } catch (Exception e) {
            CrashReporter.logException(e);
            json = null;
        }

        return json;
    }

    public CustomImageView loadUri(Uri uri, int width, int height) {
        return loadUri(uri, width, height, true);
    }

    /**
     * Video detection looks only at the URI path. The video branch calls loadJson, which resets
     * state again.
     */
    public CustomImageView loadUri(Uri uri, int width, int height, boolean autoPlayable) {
        resetState();

        this.prepared = false;

        if (isVideoUri(uri)) {
            ensureVideoControls();

            bitmapRequest = null;

            loadJson(uriToJson(uri), width, height, autoPlayable);
        } else {
            hideMedia();

            bitmapRequest = getGlideBitmapRequestBuilder().load(uri);
            requestOptions = new RequestOptions();

            ensureImageVisible();
        }

        // The override applies only to an image request with both sizes positive.
        if (width > 0 && height > 0 && bitmapRequest != null && requestOptions != null) {
            requestOptions = requestOptions.override(width, height);
        }

        // Written last, so it replaces the currentUrl that loadJson set on the video path.
        currentUrl = uri.getPath();

        return this;
    }

    private void loadVideo(String video) {
        setVideoUri(Uri.parse(video));
    }

    public void play() {
        startPlayback();
    }

    public void startPlayback() {
        // Ignored while already playing, so repeated calls do not restart the source.
        if (!playing) {
            setPlaying(true);

            // Drops any earlier change callback before the source is set and a new one is
            // attached.
            getPlayer().setCallback(null);

            // With autoPrepare, setVideoUri has already given the player its source, so it is not
            // set again.
            if ((videoUri != null || videoJson != null) && !autoPrepare) {
                if (videoJson != null) {
                    playJson(videoJson);
                } else {
                    playUri(videoUri);
                }

                //always attach the mediaPlayer listener
                setPlaybackListener();
            }

            // The bottom bar shows until the change callback or a later first frame hides it.
            if (!prepared) {
                showProgressBottom();
            }

            showPlayIconAnimated();

            if (getVideoView().getVisibility() != View.VISIBLE) {
                getVideoView().setVisibility(View.VISIBLE);
            }

            // readMuteSetting syncs with the stored flag and returns it for the icon label.
            updateToggleSoundIcon(readMuteSetting());

            prepare();

            if (showToggleSoundButton) {
                ViewAnimations.fadeIn(getBtnToggleSound());
            }
        }
    }

    public void setPlaybackListener() {
        // A one-shot callback that removes itself on the first change. It hides the bottom
        // progress bar and, if still playing, removes the placeholder, shows the sound toggle and
        // schedules the image hide so the video shows through. It then sets completed and notifies
        // both listeners.
        getPlayer().setCallback(new ChangeListener() {
            @Override
            public void onChange() {
                hideBottomProgress();

                getPlayer().setCallback(null);

                if (playing) {
                    hidePlaceholderIfShown();

                    if (toggleSoundButton != null && showToggleSoundButton) {
                        showToggleSoundButtonNow();
                    }

                    if (imageView.getVisibility() == VISIBLE) {
                        hideImageViewDelayed();
                    }
                }

                completed = true;

                if (mediaListener != null) {
                    mediaListener.onFirstFrame();
                }

                if (renderedFirstFrameListener != null) {
                    renderedFirstFrameListener.onRenderedFirstFrame();
                }
            }
        });
    }

    public void setOnRenderedFirstFrameListener(RenderedFirstFrameListener renderedFirstFrameListener) {
        this.renderedFirstFrameListener = renderedFirstFrameListener;
    }

    /**
     * Calls play on the player and marks the view loaded.
     */
    public void prepare() {
        getPlayer().play();

        loaded = true;
    }

    public void setVolume(float volume) {
        getPlayer().setVolume(volume);
    }

    public void setVolumeButtonVisibility(int visibility) {
        getBtnToggleSound().setVisibility(visibility);

        // Also records the flag, so later playback honours the chosen visibility.
        showToggleSoundButton = visibility == VISIBLE;
    }

    /**
     * toggleSoundButton must exist. The change callback checks it first.
     */
    public void showToggleSoundButtonNow() {
        toggleSoundButton.setAlpha(1);

        setVolumeButtonVisibility(VISIBLE);
    }

    public void setShowToggleSoundButton(boolean showToggleSoundButton) {
        this.showToggleSoundButton = showToggleSoundButton;

        setVolumeButtonVisibility(showToggleSoundButton ? View.VISIBLE : View.GONE);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean hasVideoUri() {
        return videoUri != null;
    }

    //This should never touch the MediaPlayer!
    public void cancelPendingHides() {
        cancelPendingCallbacks(false);
    }

    /**
     * Removes every queued runnable on the visibility handler, meaning the delayed image hides. It
     * can also stop the image's running animation.
     */
    public void cancelPendingCallbacks(boolean cancelAnimation) {
        if (visibilityHandler != null) {
            visibilityHandler.removeCallbacksAndMessages(null);
        }

        if (cancelAnimation) {
            imageView.animate().cancel();
        }
    }

    public void pause() {
        // Does nothing unless playing. The image comes back over the video, the player pauses, and
        // the overlays fade.
        if (playing) {
            cancelPendingHides();

            if (imageView.getVisibility() != VISIBLE) {
                ViewAnimations.animateAlpha(imageView, 200);
            }

            setPlaying(false);

            getPlayer().pause();

            if (showToggleSoundButton && toggleSoundButton != null) {
                fadeOutToggleSoundButton();
            }

            fadeOutPlayIcon();
            hideBottomProgress();

            // Clearing the callback stops a late first-frame change from hiding the restored
            // image.
            getPlayer().setCallback(null);
        }
    }

    public void setMuteKey(String muteKey) {
        setMuteKey(muteKey, false);
    }

    /**
     * Rebinds the key and loads its stored flag without setting the player volume. That happens on
     * the next setMute or readMuteSetting.
     */
    public void setMuteKey(String muteKey, boolean override) {
        this.muteKey = muteKey;
        this.muted = SessionManager.getInstance().getBooleanFlag(this.muteKey);
    }

    public void setMute(boolean muted) {
        setMute(muted, true);
    }

    public void setMute(boolean muted, boolean updateManager) {
        setMute(muted, updateManager, muteKey);
    }

    /**
     * The flag can be stored under a key other than this view's muteKey. The volume is 0 when
     * muted and 1 otherwise.
     */
    public void setMute(boolean muted, boolean updateManager, String muteKey) {
        this.muted = muted;

        if (updateManager) {
            SessionManager.getInstance().setBooleanFlag(muted, muteKey);
        }

        float volume = this.muted ? 0 : 1;

        if (getPlayer() != null) {
            getPlayer().setVolume(volume);
        }

        updateToggleSoundIcon(muted);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Marks the view not playing, resets the player, drops the change callback and hides the
     * bottom bar. Called from onError as well as by users.
     */
    public void stop() {
        setPlaying(false);
        getPlayer().reset();

        fadeOutPlayIcon();
        getPlayer().setCallback(null);
        hideProgressBottom();

        completed = false;
    }

    public void syncPlaybackState() {
        // The playing state is taken from the player's prepared state, not from this view's flag.
        boolean playing = getPlayer().isPrepared();

        if (playing) {
            showPlayIconAnimated();
            hideBottomProgress();

            if (showToggleSoundButton && toggleSoundButton != null) {
                ViewAnimations.fadeIn(toggleSoundButton);
            }
        } else {
            // Ensures the icon exists before it is dimmed.
            getPlayIcon();
            fadeOutPlayIcon();

            if (showToggleSoundButton && toggleSoundButton != null) {
                fadeOutToggleSoundButton();
            }
        }

        setPlaying(playing);
    }

    public void fadeOutToggleSoundButton() {
        ViewAnimations.fadeOut(toggleSoundButton);
    }

    /**
     * getVideoView builds the video controls if they are missing, so the check always finds a
     * view.
     */
    public void reset() {
        stop();

        if (getVideoView() != null) {
            getVideoView().setVisibility(View.GONE);
        }
    }

    /**
     * Immediate, no animation
     */
    public void showImageView() {
        // Cancels pending hides, then shows the image at full alpha with no animation.
        cancelPendingHides();

        if (imageView.getVisibility() != VISIBLE) {
            imageView.animate().cancel();
            imageView.setAlpha(1f);
            imageView.setVisibility(VISIBLE);
        }

        if (getVideoView() != null) {
            View videoView = getVideoView();

            // The view is removed before it is re-added at index 1, because addView throws for a
            // view that already has a parent.
            removeView(videoView);

            //Place the video behind the image
            addView(videoView, 1);
        }

    }

    private void playJson(JSONObject json) {
        getPlayer().setConfig(json);
    }

    private void playUri(Uri uri) {
        getPlayer().setSource(uri);

        this.pendingVideoUri = uri;
    }

    /**
     * Does nothing when videoAutoPlayable is false. resetAll(false) clears url, width and height
     * but keeps json. url is refilled from the URI only when no JSON drove this load.
     */
    private void setVideoUri(Uri uri) {
        if (videoAutoPlayable) {
            resetAll(false);

            if (json == null) {
                url = uri.toString();
            }

            this.videoUri = uri;

            // The source is set now only when autoPrepare is on. Otherwise startPlayback sets it.
            if (uri != null && autoPrepare) {
                playUri(uri);
            }

            // Autoplay removes the placeholder and starts playback. Otherwise the play icon
            // appears unless it is disabled or limited to toggles.
            if (autoPlayVideo) {
                hidePlaceholderIfShown();

                play();
            } else if (playIconVisible && !showPlayIconOnlyOnToggle) {
                getPlayIcon().setVisibility(View.VISIBLE);
            }
        }
    }

    public void setShowPlayIconOnlyOnToggle(boolean showPlayIcon) {
        this.showPlayIconOnlyOnToggle = showPlayIcon;
    }

    public ImageView getPlayIcon() {
        return ensurePlayIcon(-1, -1);
    }

    /**
     * Created once and hidden. The size comes from the arguments, else the measured size, else the
     * current size. Before layout that is 0 by 0, which gives a 0-size icon until onMeasure sizes
     * it.
     */
    public ImageView ensurePlayIcon(int width, int height) {
        if (playIcon == null) {
            playIcon = new AppCompatImageView(getContext());
            playIcon.setImageResource(R.drawable.ic_play_icon_outline);

            playIcon.setVisibility(View.GONE);

            if (width == -1 || height == -1) {
                if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                    width = getMeasuredWidth();
                    height = getMeasuredHeight();
                } else {
                    width = getWidth();
                    height = getHeight();
                }
            }

            int playDimen = computePlayIconSize(width, height);

            LayoutParams playParams = new LayoutParams(playDimen, playDimen);

            playParams.gravity = Gravity.CENTER;

            addView(playIcon, playParams);
        }

        return playIcon;
    }

    public void hidePlayIconAnimated() {
        setPlayIconHidden(true);
    }

    /**
     * Does nothing when the icon is missing or already GONE. A true argument hands it to
     * ViewAnimations.fadeOut, and false hides it at once.
     */
    public void setPlayIconHidden(boolean animated) {
        //don't mess around if the visibility is the same
        if (playIcon != null && playIcon.getVisibility() != GONE) {
            if (animated) {
                ViewAnimations.fadeOut(playIcon);
            } else {
                playIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Hands an existing icon to ViewAnimations.fadeOut with no visibility check.
     */
    public void showPlayIconAnimated() {
        if (playIcon != null) {
            ViewAnimations.fadeOut(playIcon);
        }
    }

    public void fadeOutPlayIcon() {
        if (playIcon != null) {
            // Animates alpha toward fadeAlpha over 200 ms. The -1 and null arguments are passed
            // through to ViewAnimations.animateAlpha.
            ViewAnimations.animateAlpha(playIcon, 200, fadeAlpha, -1, null);
        }
    }

    public void resetState() {
        resetAll(true);
    }

    /**
     * Clears per-load state and cancels delayed hides and the image animation, so a hide left from
     * earlier content cannot hide the new image. bitmapRequest, requestOptions, videoUri and the
     * player are left alone, and clearRequest handles those.
     */
    public void resetAll(boolean clearJson) {
        // debugTextView exists when this flag was set at construction.
        if (showDebugOverlay) {
            debugTextView.setText("");
        }

        removeRetryContainerNow();

        lastError = null;
        loaded = false;

        cancelPendingCallbacks(true);

        currentUrl = null;
        cachedFlag = null;

        if (clearJson) {
            json = null;
        }

        videoJson = null;
        url = null;
        height = 0;
        width = 0;
        circular = false;
        roundCornersRadius = -1;
        completed = false;
    }

    /**
     * Replaces only the request. It runs no reset, so currentUrl and the size from an earlier load
     * stay in place.
     */
    public CustomImageView loadFile(File file) {
        bitmapRequest = getGlideBitmapRequestBuilder().load(file);
        requestOptions = new RequestOptions();

        return this;
    }

    public CustomImageView loadJson(JSONObject json) {
        return loadJson(json, false);
    }

    /**
     * With autoFit, the layout params' width and height become the size, so layout params must be
     * set. MATCH_PARENT gives -1, the no-size value, and WRAP_CONTENT's -2 is passed on as-is.
     */
    public CustomImageView loadJson(JSONObject json, boolean autoFit, boolean allowVideoPlayback) {
        return autoFit ? loadJson(json, getLayoutParams().width, getLayoutParams().height, allowVideoPlayback) :
                       loadJson(json, -1, -1, allowVideoPlayback);
    }

    public CustomImageView loadJson(JSONObject json, boolean autoFit) {
        return loadJson(json, autoFit, true);
    }

    public CustomImageView loadJson(JSONObject json, UiHelper.Size size) {
        return loadJson(json, size.width, size.height);
    }

    public CustomImageView loadJson(JSONObject json, int overrideWidth, int overrideHeight) {
        return loadJson(json, overrideWidth, overrideHeight, true);
    }

    public CustomImageView loadJson(JSONObject json, int width, int height, boolean allowVideoPlayback) {
        return loadJson(json, width, height, null, allowVideoPlayback);
    }

    public CustomImageView loadJson(JSONObject json, int width, int height, Drawable placeholder) {
        return loadJson(json, width, height, placeholder, true);
    }

    /**
     * A null JSON clears the view. Otherwise the view resets and reads "url". A video is handed to
     * the player and the URL is swapped for a thumbnail. The request is then built by size and
     * source, and the placeholder is chosen.
     */
    public CustomImageView loadJson(JSONObject json, int width, int height, Drawable placeholder, boolean allowVideoPlayback) {
        if (json == null) {
            clearAll();
        } else {
            if (Logger.DEBUG) {
                instances.add(this);
            }

            resetState();

            this.width = width;
            this.height = height;
            this.json = json;

            if (showDebugOverlay) {
                debugTextView.setText(width + "x" + height + "(" + (float) width / (float) height + ")");
            }

            String url = json.optString("url", null);
            boolean isFilePath = url.startsWith("file:");

            boolean isVideo = isVideoUrl(url);

            placeholderShown = false;

            // Drops any running preview animation and its listener, so an earlier fade cannot hide
            // the new preview.
            previewImageView.animate().setListener(null).cancel();

            if (isVideo) {
                videoUrl = url;

                bitmapRequest = null;

                if (videoAutoPlayable && allowVideoPlayback) {
                    if (isFilePath) {
                        if (jellyBeanOrLater) {
                            int originalWidth = json.optInt("originalWidth", -1);
                            int originalHeight = json.optInt("originalHeight", -1);

                            // Only portrait local files are scaled. Example: a 720 by 1280
                            // original in a 400 by 300 view gives (720 / 1280f) * 400 / 300 =
                            // 0.75.
                            if (originalWidth != -1 && originalHeight != -1 && originalHeight > originalWidth) {
                                //We're good to scale the Y
                                float scaleFactor = (originalWidth / (float) originalHeight) * width / height;

                                ((ViewGroup) getVideoView()).setScaleY(scaleFactor);
                            }
                        } else if (width != -1 && height != -1 && getVideoView() instanceof TextureVideoView) {
                            ((TextureVideoView) getVideoView()).setVideoSize(width, height);
                        }
                    }
                    else if (playerHolder != null) {
                        // Streamed videos reset the container's Y scale to 1. A recycled view may
                        // still carry a portrait file's scale.
                        if (jellyBeanOrLater) {
                            ViewGroup videoContainer = (ViewGroup) getVideoView();

                            if (videoContainer != null) {
                                videoContainer.setScaleY(1f);
                            }
                        }
                        //No scaling, make sure we reset the scaleFactor in case this view is being recycled
                        else if (getVideoView() instanceof TextureVideoView) {
                            ((TextureVideoView) getVideoView()).setVideoSize(-1, -1);
                        }
                    }

                    loadVideo(url);

                    //Leave it paused if we're not going to auto play
                    if (!autoPlayVideo && isFilePath) {
                        // A paused local file shows its video view, and the player is moved to
                        // position 100.
                        getVideoView().setVisibility(View.VISIBLE);
                        getPlayer().seekToPosition(100L);
                    }
                } else {
                    //If this is not auto playable we need to show the play icon
                    getPlayIcon().setVisibility(View.VISIBLE);
                }

                // For videos, the still image comes from "thumbUrl", or from the first "previews"
                // entry when that key is missing.
                url = json.optString("thumbUrl", null);

                if (url == null) {
                    JSONArray previews = json.optJSONArray("previews");

                    if (previews != null && previews.length() > 0) {
                        url = previews.optJSONObject(0).optString("url", null);
                    }
                }
            } else {
                hideMedia();
                ensureImageVisible();
            }

            if (url != null) {
                // Both sizes must differ from -1. Local files and entries marked "external" load
                // their URL as-is and are cropped by Glide only when both sizes are positive.
                // Otherwise requestOptions becomes null and the builder methods do nothing. Other
                // URLs get the size added to the URL.
                if (width != -1 && height != -1) {
                    if (isFilePath || json.optBoolean("external", false)) {
                        bitmapRequest = getGlideBitmapRequestBuilder().load(url);

                        requestOptions = new RequestOptions();

                        if (width > 0 && height > 0) {
                            requestOptions = requestOptions.override(width, height).centerCrop();
                        } else {
                            requestOptions = null;
                        }
                    } else {
                        url = buildResizedUrl(url, width, height);
                        bitmapRequest = getGlideBitmapRequestBuilder().load(url);
                        requestOptions = new RequestOptions();
                    }
                } else {
                    // With no size, the image goes straight into imageView through the
                    // application-context Glide instance. bitmapRequest is cleared in this branch.
                    bitmapRequest = null;
                    Glide.with(getContext().getApplicationContext()).load(url).into(imageView);
                }
            }

            // An explicit placeholder always shows. Otherwise the b64 preview shows only when the
            // payload is present and the final URL has no entry in loadedUrls. TextUtils.isEmpty
            // also covers a missing key.
            if (placeholder == null) {
                String b64 = json.optString("b64");

                cachedFlag = loadedUrls.get(url);

                if (!TextUtils.isEmpty(b64) && cachedFlag == null) {
                    previewImageView.setImageBitmap(BitmapUtils.decodeBase64(b64));
                    previewImageView.setAlpha(1f);
                    previewImageView.setVisibility(View.VISIBLE);
                    placeholderShown = true;
                } else {
                    previewImageView.setVisibility(View.GONE);
                }
            } else {
                placeholderShown = true;
                previewImageView.setImageDrawable(placeholder);
                previewImageView.setVisibility(View.VISIBLE);
            }

            // For videos this is the thumbnail URL. The target and the progress listener match
            // against it.
            currentUrl = url;
        }

        return this;
    }

    /**
     * Applies only while an image request is pending and a drawable was given.
     */
    public CustomImageView setImageDrawableIfLoading(Drawable drawable) {
        if (bitmapRequest != null && drawable != null) {
            imageView.setImageDrawable(drawable);
        }

        return this;
    }

    /**
     * No effect when requestOptions is null, as for videos or loadJson's unsized paths.
     */
    public CustomImageView withCenterCrop() {
        if (requestOptions != null) {
            requestOptions = requestOptions.centerCrop();
        }
        return this;
    }

    public CustomImageView withCircleCrop() {
        if (requestOptions != null) {
            requestOptions = requestOptions.circleCrop();
        }
        return this;
    }

    /**
     * The size is stored only when it is applied to existing options and both values are positive.
     */
    public CustomImageView setOverrideSize(int width, int height) {
        if (showDebugOverlay) {
            debugTextView.setText(width + "x" + height + " (" + (float) width / (float) height + ") (local)");
        }

        if (requestOptions != null && width > 0 && height > 0) {
            this.width = width;
            this.height = height;

            requestOptions = requestOptions.override(width, height);
        }

        return this;
    }

    /**
     * Read when the bitmap arrives. resetAll clears it, so call this after the load call and
     * before load(Callback...).
     */
    public CustomImageView setCircular() {
        this.circular = true;
        return this;
    }

    public float getRoundCornersRadius() {
        return roundCornersRadius;
    }

    public CustomImageView setRoundCornersRadius(float roundCornersRadius) {
        this.roundCornersRadius = roundCornersRadius;
        return this;
    }

    /**
     * Returns this view unchanged.
     */
    public CustomImageView useDefaults() {
        return this;
    }

    /**
     * resetAll does not clear it, so it stays for later loads until replaced.
     */
    public CustomImageView setTransformation(Transformation transformation) {
        this.transformation = transformation;
        return this;
    }

    /**
     * Consumed by the next asynchronous load(Callback...), which turns it off again.
     */
    public CustomImageView enableCrossFade() {
        this.crossFade = true;
        return this;
    }

    public void setPriorityImmediate(boolean priorityImmediate) {
        this.priorityImmediate = priorityImmediate;
    }

    public void loadWithoutCallback() {
        load((Callback) null);
    }

    public void load(Callback callback) {
        load(callback, false);
    }

    public void load(Callback callback, boolean syncLoad) {
        load(callback, syncLoad, false);
    }

    /**
     * Nothing runs until call(). The callable then blocks in loadBitmapSync on the caller's
     * thread.
     */
    public static Callable<android.graphics.Bitmap> createBitmapCallable(final Context context, final String url, final int width, final int height, final int rotation, final boolean fullSync) {
        return () -> CustomImageView.loadBitmapSync(context, url, width, height, rotation, fullSync);
    }

    /**
     * Blocks on Glide's future. With fullSync the request is sized to width by height; otherwise
     * the source size is used. Glide will not block on the main thread, and that exception, like
     * any other failure, is logged and returns null.
     */
    public static android.graphics.Bitmap loadBitmapSync(Context context, final String url, final int width, final int height, final int rotation, final boolean fullSync) {
        RequestBuilder<Bitmap> builder;

        Bitmap result;

        try {
            builder = Glide.with(context).asBitmap().load(buildGlideUrl(url, width, height, rotation));

            if (fullSync) {
                result = builder.submit(width, height).get();
            } else {
                result = builder.submit().get();
            }
        } catch (Exception e) {
            result = null;
            CrashReporter.logException(e);
        }

        return result;
    }

    /**
     * @param bypassCache if true, a timestamp will be added to the signature so that glide will never use the cache
     */
    public void load(final Callback callback, boolean syncLoad, boolean bypassCache) {
        // Does nothing when no request was built, as after a video load or loadJson's no-size
        // path.
        if (bitmapRequest != null) {
            // Raised only when options exist to carry the priority.
            if (priorityImmediate && requestOptions != null) {
                requestOptions = requestOptions.priority(Priority.IMMEDIATE);
            }

            if (bypassCache) {
                requestOptions.signature(new ObjectKey(Long.valueOf(System.currentTimeMillis())));
            }

            // Blocks the calling thread until the bitmap arrives or fails. The preview is hidden
            // either way, and the outcome goes to callback.onSuccess() or callback.onError().
            // View updates and the callback are posted to the main thread. On the main thread
            // itself the asynchronous path below is used.
            if (syncLoad && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    // This path does not apply requestOptions, the transformation, rounding,
                    // crossfade, loadedUrls or the loaded flag. Only the asynchronous branch below
                    // does.
                    final Bitmap result = bitmapRequest.into(-1, -1).get();

                    MainThread.handler.post(() -> {
                        hidePreview();

                        imageView.setImageBitmap(result);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    });
                } catch (Exception e) {
                    CrashReporter.logException(e);

                    MainThread.handler.post(() -> {
                        hidePreview();

                        if (callback != null) {
                            callback.onError();
                        }
                    });
                }
            } else {
                // Progress shows only when enabled and the URL is not yet in loadedUrls. Loads
                // other than loadJson leave cachedFlag null after resetState, so they count as not
                // yet loaded.
                final boolean progressEnabled = showDownloadProgress && (cachedFlag == null || (cachedFlag != null && !cachedFlag));
                // A local copy for the target, because the field is cleared below before the
                // bitmap arrives.
                boolean crossFade = this.crossFade;

                //Regular image load into the Glide target
                glideTarget = new SimpleTarget<Bitmap>() {

                    // On failure the preview is left as it is. The listener is cancelled and the
                    // callback is told.
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (showDownloadProgress) {
                            cancelProgressListener();
                        }

                        if (callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap loadedImage, Transition<? super Bitmap> bitmapGlideAnimation) {
                        if (showDownloadProgress) {
                            cancelProgressListener();
                        }

                        // Records success under the currentUrl in place when the bitmap arrives,
                        // so a later loadJson of the same URL skips the preview and the mask.
                        if (currentUrl != null) {
                            loadedUrls.put(currentUrl, true);
                        }

                        // The transformation gets a copy, since it may recycle its input and
                        // Glide still owns the loaded bitmap.
                        if (transformation != null) {
                            loadedImage = transformation.transform(loadedImage.copy(loadedImage.getConfig(), true));
                        }

                        Drawable transitionDrawable = null;

                        // Without a radius or the circle flag, the bitmap is used directly.
                        // Otherwise a RoundedBitmapDrawable uses the radius when it is positive,
                        // or else a circle. With crossfade, the result is kept for the
                        // TransitionDrawable below.
                        if (!circular && !(roundCornersRadius > 0)) {
                            if (!crossFade) {
                                imageView.setImageBitmap(loadedImage);
                            } else {
                                transitionDrawable = new BitmapDrawable(loadedImage);
                            }
                        } else {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), loadedImage);

                            if (roundCornersRadius > 0) {
                                rounded.setCornerRadius(roundCornersRadius);
                            } else {
                                rounded.setCircular(true);
                            }

                            if (!crossFade) {
                                imageView.setImageDrawable(rounded);
                            } else {
                                transitionDrawable = rounded;
                            }
                        }

                        if (crossFade) {
                            Drawable currentDrawable = imageView.getDrawable();

                            // The fade starts from the current image, else the background, else a
                            // plain placeholder colour, so the first layer is never null.
                            if (currentDrawable == null) {
                                currentDrawable = getBackground();
                            }

                            if (currentDrawable == null) {
                                currentDrawable = new ColorDrawable(AppResources.getColor(R.color.image_placeholder_background));
                            }

                            Drawable[] layers = new Drawable[]{currentDrawable, transitionDrawable};
                            TransitionDrawable td = new TransitionDrawable(layers);
                            // With crossfade enabled, the old layer fades out while the new one
                            // fades in, over 200 ms.
                            td.setCrossFadeEnabled(true);

                            td.startTransition(200);

                            imageView.setImageDrawable(td);
                        }

                        // The preview is hidden and callback.onSuccess() runs, whether or not a
                        // placeholder was showing.
                        hidePreview();

                        if (callback != null) {
                            callback.onSuccess();
                        }

                        // Set after the callback, so isLoaded is still false inside onSuccess.
                        loaded = true;
                    }
                };


                if (progressEnabled) {
                    // The earlier listener is unregistered at once, not posted, so it cannot
                    // report on this load.
                    if (progressListener != null) {
                        ProgressRegistry.unregister(progressListener);
                    }

                    progressListener = new ProgressListener() {
                        // The state is per listener, so each load starts with first true and zero
                        // bytes.
                        boolean finished;
                        long lastBytesRead;
                        long lastTotal;
                        boolean first = true;

                        @Override
                        public void onProgress(String url, final long bytesRead, final long total, final boolean done, GlideException e) {
                            // Reports for other URLs are dropped, as are repeats with an unchanged
                            // byte count and done flag. A null currentUrl is compared safely.
                            if (TextUtils.equals(CustomImageView.this.currentUrl, url) && (this.lastBytesRead != bytesRead || this.finished != done)) {
                                // A total of 0 resets the mask to 0% and shows it. lastBytesRead
                                // is not updated here, so each such report passes the change check
                                // again.
                                if (total == 0) {
                                    MainThread.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setProgress(0);
                                            showProgress();

                                        }
                                    });
                                } else {
                                    this.lastBytesRead = bytesRead;
                                    this.lastTotal = total;
                                    this.finished = done;

                                    // View updates are posted to the main thread, so this callback
                                    // may arrive on any thread. Example: 500 of 1000 bytes shows
                                    // 50, and a finished download shows 100.
                                    MainThread.handler.post(() -> {
                                        //Progress is shown against the file size
                                        int internalProgress = (int) ((bytesRead * 1f / total) * 100f);

                                        // first is read and written only inside posted runnables,
                                        // which run on the main thread.
                                        if (first) {
                                            first = false;

                                            showProgress();
                                        }

                                        setProgress(internalProgress);
                                    });

                                    // It unregisters itself at once on completion. The field still
                                    // refers to it until cancelProgressListener runs from the
                                    // target.
                                    if (done) {
                                        ProgressRegistry.unregister(this);
                                    }
                                }
                            }
                        }
                    };

                    ProgressRegistry.register(progressListener);
                } else {
                    // Without progress, a listener left from an earlier load is cancelled.
                    cancelProgressListener();
                }

                // The Glide cross-fade is set as well. The field is cleared so the next load does
                // not cross-fade unless enableCrossFade is called again.
                if (this.crossFade) {
                    this.crossFade = false;

                    bitmapRequest.transition(BitmapTransitionOptions.withCrossFade(300));
                }

                // Options are applied last, so priority and the builder changes made before this
                // call all take effect.
                if (requestOptions != null) {
                    bitmapRequest.apply(requestOptions);
                }

                // into() starts the request.
                loadTarget = bitmapRequest.into(glideTarget).getRequest();
            }
        }
    }

    public void hidePlaceholderIfShown() {
        if (placeholderShown) {
            hidePreview();
        }
    }

    /**
     * Hides the preview at once. It clears the animation listener but does not cancel a running
     * animation.
     */
    public void hidePreview() {
        previewImageView.animate().setListener(null);
        previewImageView.setVisibility(GONE);

        placeholderShown = false;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Clears the Glide target, so a result still in flight does not reach it, and drops the stored
     * request and the rounding settings.
     */
    public void clearRequest() {
        loaded = false;
        videoUri = null;
        circular = false;
        roundCornersRadius = -1;

        bitmapRequest = null;

        if (glideTarget != null) {
            getGlide().clear(glideTarget);
        }
    }

    /**
     * autoPlayVideo is reset, so the next video waits for an explicit play.
     */
    public void clearImage() {
        autoPlayVideo = false;

        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();

        hidePreview();

        videoUri = null;

        if (badgeView != null) {
            badgeView.setVisibility(GONE);
        }
    }

    /**
     * The player is paused only when it has a view. Failures there are logged, so the image and
     * request cleanup below still runs.
     */
    public void clearAll() {
        try {
            if (playerHolder != null && playerHolder.getPlayer().hasView()) {
                playerHolder.getPlayer().pause();
            }

            if (playIcon != null) {
                playIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        resetImageView();

        clearRequest();
        clearImage();
        cancelProgressListener();
    }

    /**
     * The runnable unregisters the listener present when it is posted. A listener registered
     * between the post and the run stays registered, and the mask is left alone.
     */
    void cancelProgressListener() {
        // Nothing is posted when no listener is set. The mask views are touched only on the main
        // thread.
        if (progressListener != null) {
            final ProgressListener listener = progressListener;

            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressRegistry.unregister(listener);

                    if (progressListener == listener) {
                        hideProgress();

                        progressListener = null;
                    }
                }
            });
        }
    }

    public void setTouchFeedbackViewVisibility(int visibility) {
        touchFeedbackView.setVisibility(visibility);
    }

    /**
     * A rotation of -1 means no rotation suffix.
     */
    public static String buildResizedUrl(String url, int width, int height) {
        return buildGlideUrl(url, width, height, -1);
    }

    /**
     * Empty input gives null. Local paths under "/data" or "/mnt" and file URLs come back
     * unchanged.
     */
    public static String buildGlideUrl(String url, int width, int height, int rotation) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (url.startsWith("/data") ||
                url.startsWith("/mnt") ||
                URLUtil.isFileUrl(url)) {
            return url;
        }

        // The width is rounded up to a step, 50 above 180 px and 10 otherwise, and the height
        // keeps its ratio. Example: 333 by 250 gives a leftover of 33, so the width becomes 350
        // and the height (int) (350 * 250 / 333f) = 262. A leftover of zero leaves both as they
        // are.
        int sizeStep = width > 180 ? 50 : 10;

        int adjustedWidth = width;
        int adjustedHeight = height;

        int widthLeftover = adjustedWidth % sizeStep;

        // Java's remainder takes the sign of the dividend, so a width of 0 or -1 never enters
        // here, and the division by width is safe.
        if (widthLeftover > 0) {
            adjustedWidth += (sizeStep - widthLeftover);
            adjustedHeight = (int) (adjustedWidth * ((float) adjustedHeight / width));
        }

        //Size can't go over 1500 in width OR height
        if (adjustedWidth > 1500) {
            // Each side is capped at 1500 with the other scaled and rounded up. Example: 2000 by
            // 1000 becomes 1500 by 750.
            adjustedHeight = (int) Math.ceil(adjustedHeight * (1500d / (double) adjustedWidth));
            adjustedWidth = 1500;
        }

        if (adjustedHeight > 1500) {
            adjustedWidth = (int) Math.ceil(adjustedWidth * (1500d / (double) adjustedHeight));
            adjustedHeight = 1500;
        }

        // A positive width adds "=s" and the width. A positive height adds "-c" when it equals the
        // width, else "=h" and the height. Example: 200 by 200 gives "=s200-c", and 300 by -1
        // gives "=s300".
        if (adjustedWidth > 0) {
            url = url + "=s" + adjustedWidth;

            if (adjustedHeight > 0 && adjustedWidth == adjustedHeight) {
                url += "-c";
            } else if (adjustedHeight > 0) {
                url += "=h" + adjustedHeight;
            }
        }

        if (rotation != -1) {
            url += "=r" + rotation;
        }

        // ".webp" goes last on API 20 and newer, after the size and rotation parts. The parser in
        // glideListener strips it before splitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            url += ".webp";
        }

        return url;
    }

    public void setMask(int mask) {
        touchFeedbackView.setBackgroundResource(mask);
    }

    public void hideMedia() {
        // The video view is hidden only when the player already has one, so no player or view is
        // created just to hide it.
        if (playerHolder != null && playerHolder.getPlayer().hasView()) {
            getVideoView().setVisibility(View.GONE);
        }

        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Inflated and added above the current children. All three progress getters call this when
     * their own field is null.
     */
    public void createProgressMask() {
        progressMaskContainer = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.view_image_view_progress_mask, null);
        progressTextView = (TextView) progressMaskContainer.findViewById(R.id.view_progress_text_view);
        progressBar = (ProgressBar) progressMaskContainer.findViewById(R.id.view_progress_progress_bar);

        // The bar runs from 0 to 100, matching the percentages from the progress listener.
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);

        addView(progressMaskContainer);
    }

    public View getProgressViewContainer() {
        if (progressMaskContainer == null) {
            createProgressMask();
        }

        return progressMaskContainer;
    }

    public ProgressBar getProgressBarBottom() {
        if (progressBarBottom == null) {
            ensureVideoControls();
        }

        return progressBarBottom;
    }

    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            createProgressMask();
        }

        return progressBar;
    }

    public TextView getProgressViewTextView() {
        if (progressTextView == null) {
            createProgressMask();
        }

        return progressTextView;
    }

    public void showProgress() {
        // The reset and fade-in happen only when the mask is not already visible, so repeated
        // calls keep the current progress.
        if (getProgressViewContainer().getVisibility() != View.VISIBLE) {
            getProgressViewContainer().setAlpha(0f);
            getProgressViewContainer().setVisibility(VISIBLE);

            resetProgress();
        }
    }

    public void resetProgress() {
        getProgressBar().setProgress(0);
        getProgressViewTextView().setText("");

        ViewAnimations.fadeIn(getProgressViewContainer());
    }

    public void hideProgress() {
        ViewAnimations.fadeOut(getProgressViewContainer());
    }

    /**
     * Example: 42 sets the bar to 42 and the text to "42%".
     */
    public void setProgress(int progress) {
        getProgressBar().setProgress(progress);

        getProgressViewTextView().setText(progress + "%");
    }

    /**
     * Only the path is checked, so a query string cannot make a URI count as video. A null URI is
     * not a video.
     */
    public static boolean isVideoUri(Uri uri) {
        return uri == null ? false : isVideoUrl(uri.getPath());
    }

    /**
     * True when the URL contains "/m/v" or ".mp4" anywhere. Example: "clip.mp4?x=1" is a video and
     * "photo.jpg" is not.
     */
    public static boolean isVideoUrl(String url) {
        return url == null ? false : url.contains("/m/v") ? true : url.contains(".mp4");
    }

    public void setAutoPlayVideo(boolean autoPlayVideo) {
        this.autoPlayVideo = autoPlayVideo;
    }

    public void setVideoLoop(boolean loop) {
        applyLooping(loop, true);
    }

    /**
     * The looping flag is passed to the player's setAutoPlay. setVideoLoop always enables audio.
     */
    public void applyLooping(boolean loop, boolean hasAudio) {
        this.looping = loop;

        getPlayer().setAutoPlay(looping);
        getPlayer().setAudioEnabled(hasAudio);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void togglePlayback() {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    public void setPlayIconVisible(boolean playIconVisible) {
        this.playIconVisible = playIconVisible;
    }

    /**
     * The controls drawn over a video: the play icon and the sound toggle. A view that shows a
     * video only as a still, like the editor's cover, turns both off.
     */
    public void setDisplayOptions(boolean playIconVisible, boolean showToggleSoundButton) {
        setPlayIconVisible(playIconVisible);
        setShowToggleSoundButton(showToggleSoundButton);
    }

    /**
     * The overlays above the image: the pressed-state touch feedback and the download progress
     * mask. Hiding the touch feedback also stops it from taking clicks.
     */
    public void setOverlayState(boolean touchFeedbackVisible, boolean showDownloadProgress) {
        setTouchFeedbackViewVisibility(touchFeedbackVisible ? VISIBLE : GONE);
        setShowDownloadProgress(showDownloadProgress);
    }

    /**
     * Does nothing before the controls exist, because hideProgressBottom would otherwise build
     * them.
     */
    public void hideBottomProgress() {
        if (progressBarBottom != null && bottomProgressShown) {
            hideProgressBottom();
        }
    }

    /**
     * Playback stopped, so the image returns unless the view still counts as playing.
     */
    @Override
    public void onStop() {
        ensureImageVisible();
    }

    private void hideImageViewDelayed() {
        // With fadeOutImage, the image fades. Otherwise it is hidden 100 ms later, after older
        // hides and the image animation are cancelled, so only this hide is pending.
        if (fadeOutImage) {
            fadeOutImageView();
        } else {
            cancelPendingCallbacks(true);

            getImageViewVisibilityHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            }, 100);
        }
    }

    public void fadeOutImageView() {
        cancelPendingHides();

        // After 100 ms the image fades from full alpha to 0 over 400 ms. A cancel restores alpha
        // through resetImageView. The end hides the view and restores alpha to 1, so a later
        // VISIBLE shows it fully.
        getImageViewVisibilityHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.animate().setListener(null);
                imageView.animate().cancel();
                imageView.setAlpha(1f);

                imageView.animate().setDuration(400).alpha(0f).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        imageView.animate().setListener(null);

                        resetImageView();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageView.animate().setListener(null);
                        imageView.setVisibility(View.GONE);
                        imageView.setAlpha(1f);
                    }
                });

            }
        }, 100);
    }

    public void resetImageView() {
        imageView.removeCallbacks(null);

        // The listener is cleared before the cancel, so a fade from fadeOutImageView does not run
        // its cancel handler and call back into this method.
        imageView.animate().setListener(null);
        imageView.animate().cancel();

        imageView.setAlpha(1f);
    }

    /**
     * Delayed hides are always dropped. While a video plays, the image stays hidden so it does not
     * cover the video.
     */
    private void ensureImageVisible() {
        if (visibilityHandler != null) {
            visibilityHandler.removeCallbacksAndMessages(null);
        }

        if (!isPlaying()) {
            if (imageView.getVisibility() != VISIBLE) {
                resetImageView();

                imageView.setVisibility(VISIBLE);
            }
        }
    }


    public MediaPlayer2 getCustomCraftMediaPlayer() {
        return customCraftMediaPlayer;
    }

    /**
     * Stores the current flag under muteKey and applies the matching volume.
     */
    public void applyMuteSettings() {
        setMute(muted, true, muteKey);
    }

    public MediaPlayer2 getPlayer() {
        // The holder is assigned before the mute calls, because setMute calls getPlayer again. The
        // holder's getPlayer creates a player when it has none.
        if (playerHolder == null) {
            playerHolder = new PlayerHolder(getContext(), customCraftMediaPlayer);

            readMuteSetting();
            applyMuteSettings();
        }

        MediaPlayer2 mediaPlayer = playerHolder.getPlayer();

        if (mediaPlayer == null) {
            return null;
        }

        return mediaPlayer;
    }

    public void toggleMute() {
        //always save if this is the result of user having toggled
        setMute(!muted);
    }

    public boolean readMuteSetting() {
        return applyMuteKey(muteKey);
    }

    /**
     * Reads the stored flag for the given key. When it differs, setMute stores the same value back
     * and sets the volume. Example: stored true and muted false calls setMute(true) and returns
     * true.
     */
    public boolean applyMuteKey(String muteKey) {
        boolean newValue = SessionManager.getInstance().getBooleanFlag(muteKey);

        if (muted != newValue) {
            setMute(newValue, true, muteKey);
        }

        return newValue;
    }

    /**
     * The old player's error listener is cleared first. The old holder creates a player if it has
     * none, just so it can be cleared.
     */
    public void setCustomImageViewDelegate(PlayerHolder delegate) {
        if (playerHolder != null) {
            playerHolder.getPlayer().setErrorListener(null);
        }

        playerHolder = delegate;

        if (delegate != null) {
            delegate.getPlayer().setErrorListener(this);
        }
    }

    public void attachPlayerListener() {
        if (playerHolder != null) {
            playerHolder.getPlayer().setErrorListener(this);
        }
    }

    public PlayerHolder getCustomImageViewDelegate() {
        return playerHolder;
    }

    public void setAutoPrepareVideo(boolean autoPrepareVideo) {
        this.autoPrepare = autoPrepareVideo;
    }

    public void setShouldReleaseOnDetachedFromWindow(boolean releaseOnDetach) {
        this.releaseOnDetach = releaseOnDetach;
    }

    /**
     * With releaseOnDetach, the player is stopped. The holder is kept, so later playback reuses
     * it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (playerHolder != null && releaseOnDetach) {
            playerHolder.release();
        }
    }

    public void setIsPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void seekToPosition(int seekMs) {
        getPlayer().seekToPosition((long) seekMs);
    }

    public void seekTo(int seekMs) {
        getPlayer().seekToPosition((long) seekMs);
    }

    /**
     * @param progress a percentage of the duration, as the playback seek bar gives it
     */
    public void seekToProgress(int progress) {
        // The percentage goes straight to seekToPercent. Example: 50 asks for the middle of the
        // video.
        getPlayer().seekToPercent(progress);
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Removes the cached video view and drops the player references without stopping the player.
     * The next getPlayer or ensureVideoControls builds a new holder.
     */
    public void releasePlayer() {
        if (playerHolder != null) {
            if (videoView != null) {
                int videoIndex = indexOfChild(videoView);

                if (videoIndex != -1) {
                    removeViewAt(videoIndex);
                }

                videoView = null;
            }

            playerHolder.player = null;

            this.customCraftMediaPlayer = null;
            playerHolder = null;
        }
    }

    public void setFadeOutImageView(boolean animated) {
        this.fadeOutImage = animated;
    }

    public void setImageViewVisibility(int visibility) {
        getImageView().setVisibility(visibility);
    }

    public void fixSizeFromLayout() {
        // A zero size is filled from the current layout, and becomes -1 when the layout is still
        // zero. Example: width 0 with getWidth 320 gives 320, and height 0 with getHeight 0 gives
        // -1. The view is then cleared, and reload uses these values.
        if (width == 0) {
            width = getWidth();

            if (width == 0) {
                width = -1;
            }
        }

        if (height == 0) {
            height = getHeight();

            if (height == 0) {
                height = -1;
            }
        }

        clearAll();
    }

    public void reload() {
        // JSON takes priority over a plain URL. Either way the stored size is reused and no
        // callback is passed.
        if (json != null) {
            loadJson(json, width, height).loadWithoutCallback();
        } else if (!TextUtils.isEmpty(url)) {
            load(url, width, height).loadWithoutCallback();
        }
    }

    @Override
    public void onPrepared() {
        prepared = true;

        if (mediaListener != null) {
            mediaListener.onPrepared();
        }
    }

    /**
     * Errors are handled when either URI is null or the two match. The retry container is shown
     * before stop runs and before errorListener.onError is called.
     */
    @Override
    public void onError(Throwable error, Uri videoUri) {
        //Ignore errors that belong to a different video
        if (this.videoUri == null || videoUri == null || videoUri.equals(this.videoUri)) {

            if (error != null) {
                CrashReporter.logException(error);
            }

            if (mediaListener != null) {
                mediaListener.onError(error, videoUri);
            }

            lastError = error;

            if (errorListener != null) {
                showRetryContainer();
            }

            stop();

            if (errorListener != null) {
                errorListener.onError(error);
            }
        }
    }

    @Override
    public void onFirstFrame() {
        //Re-apply the mute state to the player
        setMute(muted);

        hidePlaceholderIfShown();
        showPlayIconAnimated();

        View view = getVideoView();

        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        // Completed is set by setPlaybackListener's change callback, so the bottom bar is hidden
        // here only after that callback has run.
        if (isCompleted()) {
            hideBottomProgress();
        }

        updateToggleSoundIcon(readMuteSetting());

        if (mediaListener != null) {
            mediaListener.onFirstFrame();
        }

        loaded = true;
    }

    @Override
    public void onBuffering(int bufferSize) {
        if (mediaListener != null) {
            mediaListener.onBuffering(bufferSize);
        }
    }

    /**
     * Enabling creates the mask and sizes it: the bar is 64 dp square, converted through
     * DisplayUtils.dpToPx, and the text uses the extra-small dimension. Disabling only clears the
     * flag.
     */
    public void setShowDownloadProgress(boolean progressEnabled) {
        showDownloadProgress = progressEnabled;

        if (progressEnabled) {
            if (progressSize == 0) {
                progressSize = DisplayUtils.dpToPx(getContext(), 64);
            }

            if (progressTextSize == 0) {
                progressTextSize = AppResources.getDimensionPixelSize(R.dimen.text_size_xxsmall);
            }

            getProgressBar().getLayoutParams().width = progressSize;
            getProgressBar().getLayoutParams().height = progressSize;

            getProgressViewTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, progressTextSize);

            getProgressViewContainer().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.overlay_color_loading));
        }
    }

    /**
     * imagePath is appended directly to the host from ApiRequest.host, with no separator added.
     */
    public static String buildImageUrl(String imagePath) {
        return ApiRequest.host("https://img.app.example") + imagePath;
    }

    public void fadeOutImageWith(Animator.AnimatorListener listener) {
        cancelPendingHides();

        //Only fade the image if the video is NOT playing
        if (!isPlaying()) {
            // Alpha drops to 0 and the view is handed to ViewAnimations.fadeIn with the listener.
            // Nothing happens while a video is playing.
            imageView.setAlpha(0f);
            ViewAnimations.fadeIn(imageView, listener);
        }
    }

    public void setReusableViewResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;

        // getPlayer creates the holder if needed, so the mode is always applied.
        if (getPlayer() != null) {
            getPlayer().setScaleMode(resizeMode);
        }
    }

    public void setReusableViewAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Removes the video view and stops the player but keeps the holder.
     */
    public void detachVideoView() {
        if (playerHolder != null) {
            if (getVideoView() != null) {
                removeView(getVideoView());
            }

            playerHolder.release();
        }
    }

    @Override
    public void onComplete() {
        if (mediaListener != null) {
            mediaListener.onComplete();
        }
    }

    public void setCraftMediaPlayerListener(PlaybackListener mediaListener) {
        this.mediaListener = mediaListener;
    }


    public void showProgressBottom() {
        // The flag guards both methods, so repeated calls do not restart the 600 ms animation.
        if (!bottomProgressShown) {
            bottomProgressShown = true;
            ViewAnimations.animateAlpha(getProgressBarBottom(), 600);
        }
    }

    public void hideProgressBottom() {
        if (bottomProgressShown) {
            bottomProgressShown = false;
            ViewAnimations.fadeOut(getProgressBarBottom(), 600);
        }
    }

    /**
     * Read when the holder is created and by getVideoView. Setting it after the holder exists does
     * not change the holder's player.
     */
    public void setCustomPlayer(MediaPlayer2 customCraftMediaPlayer) {
        this.customCraftMediaPlayer = customCraftMediaPlayer;
    }

    /**
     * The bottom bar is hidden at once, with no fade. The view is cleared and the holder is
     * dropped, so the next playback builds a fresh one.
     */
    public void releaseForRecycling(boolean includeVideoView) {
        bottomProgressShown = false;
        getProgressBarBottom().setVisibility(View.GONE);
        getProgressBarBottom().setAlpha(0f);

        clearAll();
        setCustomImageViewDelegate(null);

        if (includeVideoView) {
            // Only a child tagged "playerReusableView" is removed.
            View existingReusableView = findViewWithTag("playerReusableView");

            if (existingReusableView != null) {
                removeView(existingReusableView);
            }
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        // Shows the tag text on the overlay, which exists when showTagOverlay was set at
        // construction.
        if (showTagOverlay) {
            if (tag != null) {
                debugTextView.setText(tag.toString());
            } else {
                debugTextView.setText("");
            }
        }
    }

    /**
     * Lollipop and newer only. setClipToOutline clips the children to the rounded background's
     * outline.
     */
    public void applyRoundedBackground() {
        if (DeviceUtils.isLollipopOrLater()) {
            setBackgroundResource(R.drawable.image_view_rounded_corners_bg);

            setClipToOutline(true);
        }
    }

    public void setOnErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setVideoAutoPlayable(boolean videoAutoPlayable) {
        this.videoAutoPlayable = videoAutoPlayable;
    }

    /**
     * Skips entries flagged "isVideo" and video URLs. Remote URLs are resized only when both sizes
     * are positive. Passing true takes prefetch's bitmap-preload branch. Failures are logged.
     */
    public static void prefetchImage(Context applicationContext, JSONObject json, int width, int height) {
        try {
            if (json != null && !json.optBoolean("isVideo")) {
                String url = json.optString("url", null);
                boolean isFilePath = url.startsWith("file:");

                if (url != null && !isVideoUrl(url)) {
                    if (!isFilePath && width > 0 && height > 0) {
                        url = buildResizedUrl(url, width, height);
                    }

                    prefetch(applicationContext, true, url, width, height, isFilePath);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Both branches use Glide. The first preloads a bitmap, sized only for local URIs with
     * positive sizes. The second downloads remote URLs only. Null or empty input and video URLs
     * return at once.
     */
    public static void prefetch(Context applicationContext, boolean usePicasso, String url, int width, int height, boolean isLocalUri) {
        try {
            if (applicationContext == null || url == null || TextUtils.isEmpty(url)) {
                return;
            }

            if (isVideoUrl(url)) {
                return;
            }

            RequestManager manager = Glide.with(applicationContext.getApplicationContext());

            if (usePicasso) {
                RequestBuilder<Bitmap> builder = manager.asBitmap();

                if (isLocalUri && width > 0 && height > 0) {
                    builder.load(url).preload(width, height);
                } else {
                    builder.load(url).preload();
                }
            } else {
                if (!isLocalUri) {
                    manager.load(url).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Set by setShouldUseFadeOutBlurAnimation.
     */
    private boolean fadeOutBlur = true;


    /**
     * Takes effect only when ensureVideoControls next creates a holder.
     */
    public void setForceVideoView(boolean forceVideoView) {
        this.forceVideoView = forceVideoView;
    }

    public Matrix getImageMatrix() {
        return imageView.getImageMatrix();
    }

    public void setImageMatrix(Matrix imageMatrix) {
        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * Holds the media player used by a CustomImageView.
     */
    public static class PlayerHolder {
        /**
         * Created on demand by getPlayer. releasePlayer sets it to null.
         */
        MediaPlayer2 player;

        /**
         * Forces the use of VideoPlayer instead of ExoVideoPlayer.
         */
        boolean autoPlay = false;

        private final Context context;

        /**
         * A null player lets getPlayer choose the implementation on first use.
         */
        public PlayerHolder(Context context, MediaPlayer2 mediaPlayer) {
            this.context = context;
            this.player = mediaPlayer;
        }

        public PlayerHolder(Context context) {
            this(context, null);
        }

        /**
         * Stops the player but keeps it, so getPlayer returns the same stopped instance
         * afterwards.
         */
        public void release() {
            if (player != null) {
                player.stop();
            }
        }

        public MediaPlayer2 getPlayer() {
            if (player == null) {
                // ExoVideoPlayer is used unless autoPlay is set or the API level is below Jelly
                // Bean.
                if (!autoPlay && DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    player = new ExoVideoPlayer(context);
                } else {
                    player = new VideoPlayer(context);
                }
            }

            return player;
        }

        /**
         * Create a View to mount on the CustomImageView.
         */
        public View createPlayView(CustomImageView civ) {
            return createPlayView(civ, 0);
        }

        /**
         * Create a View to mount on the CustomImageView.
         */
        public View createPlayView(CustomImageView civ, int resizeMode) {
            // Uses a fixed ratio of 1.3333334 and the caller's resize mode.
            return getPlayer().createView(civ, 1.3333334F, resizeMode);
        }
    }

    /**
     * onRetry runs after a tap on the retry button, with the container. onError runs from onError
     * after playback stops.
     */
    public interface ErrorListener {
        void onRetry(View container);

        void onError(Throwable error);
    }

    /**
     * Called once per armed callback, after the first player change while setPlaybackListener's
     * callback is attached.
     */
    public interface RenderedFirstFrameListener {
        void onRenderedFirstFrame();
    }

}

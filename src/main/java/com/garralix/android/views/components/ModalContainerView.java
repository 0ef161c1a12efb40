/*
 * Overlay that animates either a camera view or a still/video image from a source view on screen
 * into a fixed-size preview slot, and animates it back on hide. openPreview measures the source
 * and target rects, grows the source rect to the target's aspect ratio, then either animates
 * position, scale, background tint, gallery fade and a title, or jumps straight to the end state;
 * hidePreview reverses this through animateHide and finishHide. A horizontal gallery strip is
 * built by galleryLoadRunnable the first time a camera opens. In multi-capture mode, captured
 * items are kept in a list, a path map and a MediaListAdapter that addMedia and removeMedia update
 * together. A crop panel resizes and saves images on background tasks and hands the result to the
 * current camera, while isOpen and currentAnimator keep an open and a hide from overlapping.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.adapters.GalleryHorizontalAdapter;
import com.garralix.android.views.adapters.MediaListAdapter;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements MediaListAdapter.MediaClickListener so that tapping a captured item in the
 * multi-capture strip shows it in the current camera and records it as selectedPath.
 */
public class ModalContainerView extends FrameLayout implements MediaListAdapter.MediaClickListener {
    private View rootView;
    /**
     * Holds the open or hide AnimatorSet while it is in flight; isAnimating and isAnimatorRunning
     * read it, the open's end/cancel handler sets it back to null, and finishHide clears it after
     * a hide.
     */
    private AnimatorSet currentAnimator;

    /**
     * View the preview grows out of and shrinks back into; kept from openPreview so animateHide
     * and repositionPreview can recompute rects later.
     */
    private View sourceView;
    /**
     * Either previewFrame (camera) or pictureImageView (image), chosen in openPreview; every
     * position, scale and fade is applied to this view.
     */
    private View animatingView;

    /**
     * Camera shown for the current open; null while an image is previewed, and set back to null by
     * finishHide after it is detached from previewFrame.
     */
    private CustomCameraView currentCamera;

    /**
     * Set true at the start of openPreview, before any animation, and false at the start of
     * hidePreview; together with isAnimating it stops a second open or hide from starting.
     */
    private boolean isOpen;

    private CraftCropView cropView;
    private Button cropCancelButton;
    private View cropContainer;
    private Button cropConfirmButton;
    private ContentLoadingProgressBar cropProgressBar;
    private FrameLayout previewFrame;
    private FrameLayout previewSizingFrame;
    private CustomImageView pictureImageView;
    private IconTextView trashIcon;

    private PopupWindow tooltipPopup;
    private TextView tooltipText;
    /**
     * Gap in pixels between the anchor's bottom edge and the tooltip, passed as the drop-down y
     * offset.
     */
    private int tooltipMarginTop;

    TextView topTitle;
    /**
     * spacingInset is also the gap left above the title in startTitleAnimation.
     */
    int spacingInset, spacingInsetDouble;
    /**
     * Background tint the root view animates to on open and away from on hide; clearColor is the
     * other end.
     */
    private int overlayColor;
    /**
     * Set only by setupModalCameraPreview(Size); previewSize4to3 keeps the width and derives a 4:3
     * portrait height from it.
     */
    UiHelper.Size cameraPreviewSize, previewSize4to3;
    /**
     * Subtracted from the phone target offset in computeRects when no camera is shown; zero until
     * setToolbarHeight is called.
     */
    private int toolbarHeight = 0;
    BaseActivity activity;
    ModalContainerViewListener modalContainerViewListener;
    MultipleCaptureListener multipleCaptureListener;
    private View doneButton;
    MediaListAdapter mediasAdapter;
    boolean multiCapture;
    Animator titleAnimator;
    GalleryAdapter.ItemClickListener galleryMediaItemClickListener;
    /**
     * Editor mode skips every open and hide animation, gives the camera no background, and routes
     * gallery taps and paging to the external listeners.
     */
    private boolean isEditor;

    private GalleryHorizontalAdapter galleryGridAdapter;
    private RecyclerView mediasRecyclerView;

    private RecyclerView galleryRecycler;

    /**
     * Extra offsets added to the source position at the start of an open and the end of a hide;
     * they stay zero until the editor-cover case sets them and then keep their values across later
     * opens.
     */
    private float verticalOffset = 0;
    private float horizontalOffset = 0;
    /**
     * Scale the animating view starts from on open and returns to on hide; for the editor cover it
     * is the fit scale reduced a further hundredfold.
     */
    private float scaleFactor;

    int orientationFlag = 1;
    /**
     * Unreduced fit scale from the last openPreview, used by animateHide when the editor-cover
     * camera is mid-capture.
     */
    private float previewScale;
    /**
     * medias keeps insertion order for the adapter and getMedias, while mediasByPath finds an item
     * by absolute file path; addMedia and removeMedia change both, and openPreview replaces both
     * with empty collections.
     */
    ArrayList<MediaItem> medias = new ArrayList<>();
    /**
     * Absolute path of the item last tapped in the media strip; cleared on every open and every
     * addMedia.
     */
    public String selectedPath;
    HashMap<String, MediaItem> mediasByPath = new HashMap<>();

    /**
     * Builds the gallery adapter the first time a camera opens: posted 800 ms after the open
     * animation, or run directly when opening without animation. Nothing else creates
     * galleryGridAdapter, so hasGalleryAdapterSet in openPreview stays false until this has run.
     */
    private Runnable galleryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            galleryGridAdapter = new GalleryHorizontalAdapter(galleryRecycler);

            // Waits for the recycler's next layout pass so the listener call and the reveal happen
            // after the strip has been laid out.
            galleryRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this body run once rather than on every
                    // later layout.
                    UiHelper.removeLayoutListener(galleryRecycler, this);

                    // A further 300 ms later the listener is told, the gallery is loaded outside
                    // editor mode, and the strip is made fully opaque.
                    postDelayed(() -> {
                        notifyGalleryListener();
                        galleryRecycler.setVisibility(VISIBLE);
                        galleryRecycler.setAlpha(1f);
                    }, 300);
                }

                public void notifyGalleryListener() {
                    if (galleryGridAdapterListener != null) galleryGridAdapterListener.onCloseGallery();
                    if (!isEditor) loadGallery();
                }
            });

            // Copies the camera's cover-photo state into the adapter's force-refresh flag, as
            // openPreview does on later opens.
            if (currentCamera != null)
                galleryGridAdapter.setForceRefresh(currentCamera.isCoverPhotoSet());

            // In editor mode both paging callbacks go to galleryGridAdapterListener (refresh as
            // cancel, load-more as back); otherwise both start the image picker.
            galleryGridAdapter.setPagingListener(new GalleryAdapter.PagingListener() {
                @Override public void onRefresh() {
                    if (isEditor) {
                        if(galleryGridAdapterListener != null) galleryGridAdapterListener.onCancelGallery();
                    }
                    else {
                        BaseActivity activity = ContextUtils.findBaseActivity(getContext());
                        if (activity != null) {
                            // The first fragment is used only when the list is non-null, non-empty
                            // and that fragment is added; otherwise the activity starts the
                            // picker.
                            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                            if (fragments != null
                                    && fragments.size() > 0
                                    && fragments.get(0).isAdded()) {
                                IntentLauncher.startImagePicker(fragments.get(0));
                            } else {
                                IntentLauncher.startImagePicker(activity);
                            }
                        }
                        else if(galleryGridAdapterListener != null) {
                            // With no BaseActivity in the context chain no picker is started and
                            // the listener gets onCancelGallery instead.
                            galleryGridAdapterListener.onCancelGallery();
                        }
                    }
                }

                @Override public void onLoadMore() {
                    if (isEditor) {
                        if(galleryGridAdapterListener != null) galleryGridAdapterListener.onBackGallery();
                    }
                    else {
                        BaseActivity activity = ContextUtils.findBaseActivity(getContext());
                        if (activity != null) {
                            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                            if (fragments != null
                                    && fragments.size() > 0
                                    && fragments.get(0).isAdded()) {
                                IntentLauncher.startImagePicker(fragments.get(0));
                            } else {
                                IntentLauncher.startImagePicker(activity);
                            }
                        }
                        else if (galleryGridAdapterListener != null) {
                            galleryGridAdapterListener.onBackGallery();
                        }
                    }
                }
            });

            // Editor mode uses the listener given to setOnGalleryMediaItemClickListener, which may
            // still be null here; otherwise a tap loads the chosen file into the current camera as
            // its preview.
            if (isEditor) {
                galleryGridAdapter.setItemClickListener(galleryMediaItemClickListener);
            } else {
                galleryGridAdapter.setItemClickListener((view, path, isVideo, modifiedDate, mediaBitmap, isAnimatedGif, drawable) -> {
                    if (currentCamera != null) {
                        File file = new File(path);
                        Uri uri = Uri.fromFile(file);
                        currentCamera.setPreview(uri, file, isVideo, null, false, drawable);
                    }
                });
            }
        }
    };

    /**
     * Main-thread handler used only to post and remove the tooltip's timed dismissal.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable dismissTooltipRunnable = new Runnable() {
        @Override public void run() {
            tooltipPopup.dismiss();
        }
    };

    /**
     * Source rect, target rect and the target's global offset; computeRects replaces all three
     * with new objects on each call.
     */
    private Rect previewRect = new Rect();
    private Rect targetRect = new Rect();
    private Point globalOffset = new Point();

    /**
     * Read once from the locale at construction; decides which way the padding moves the target's
     * left edge.
     */
    private boolean rightToLeft;

    private int padding = 0;
    /**
     * Color int 0, fully transparent, the other end of the background tint animation.
     */
    private int clearColor = 0;
    /**
     * When true, each camera open shows the long-tap-for-video tooltip for 3 seconds and each hide
     * dismisses it.
     */
    private boolean showVideoTooltip = true;
    /**
     * Saved by hidePreview as scroll offset plus strip width; populateGallery subtracts the width
     * again to restore the position.
     */
    int galleryScrollOffset = 0;
    /**
     * Guards startTitleAnimation and stopTitleAnimation so each acts only when the title state
     * actually changes.
     */
    boolean titleVisible = false;

    /**
     * All three constructors call initViews, so the layout and child references exist before any
     * public method runs.
     */
    public ModalContainerView(Context context) {
        super(context);
        initViews();
    }

    public ModalContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ModalContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Set mode to allow multi-capture
     */
    public void setMultiCaptureMode(boolean multiCaptureMode) {
        // Stores the flag read by the next openPreview, and hides the gallery strip while
        // multi-capture is on; the captured-media strip is shown instead on the next open.
        multiCapture = multiCaptureMode;
        if (galleryRecycler != null) {
            if (multiCaptureMode) galleryRecycler.setVisibility(GONE);
            else galleryRecycler.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns a copy, so callers can iterate or change it without touching the container's own
     * list.
     */
    public ArrayList<MediaItem> getMedias() {
        return new ArrayList<>(medias);
    }

    /**
     * Minus 15 dp; used as the hide end offset when the editor-cover camera is capturing.
     */
    public int topOffset;

    /**
     * Inflates the layout into this view, looks up children, sizes both horizontal strips,
     * prepares the tooltip popup and keeps the hosting BaseActivity when there is one.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_modal_camera_view, this);

        final UiHelper.Size galleryHorizontalItemSize = GalleryHorizontalAdapter.getSizes(getContext());

        doneButton = findViewById(R.id.btn_done);
        doneButton.setVisibility(GONE);
        mediasRecyclerView = findViewById(R.id.medias_recycler_view);
        // Both strips take their height from GalleryHorizontalAdapter.getSizes so they match the
        // adapter's item height.
        mediasRecyclerView.getLayoutParams().height = galleryHorizontalItemSize.height;

        rightToLeft = ContextUtils.isLocaleRtl(getContext());

        topOffset = -DisplayUtils.dpToPx(getContext(), 15);
        spacingInset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
        spacingInsetDouble = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_double);
        topTitle = findViewById(R.id.top_title_text_view);
        // Title and gallery start invisible; openPreview reveals them.
        topTitle.setAlpha(0f);
        galleryRecycler = findViewById(R.id.gallery_recycler_view);
        galleryRecycler.setAlpha(0f);
        galleryRecycler.setVisibility(GONE);
        galleryRecycler.getLayoutParams().height = galleryHorizontalItemSize.height;

        cropContainer = findViewById(R.id.crop_container);
        cropView = findViewById(R.id.crop_container_image_view);
        cropProgressBar = findViewById(R.id.crop_container_progress_bar);
        cropCancelButton = findViewById(R.id.crop_container_toolbar_btn_cancel);
        cropConfirmButton = findViewById(R.id.crop_container_toolbar_btn_confirm);

        // Must run after the crop views are found, since it configures cropView and the two crop
        // buttons.
        setupButtons();

        // Setup tooltip
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tooltip, null);
        tooltipText = view.findViewById(R.id.text_view_tooltip);
        tooltipMarginTop = AppResources.getDimensionPixelOffset(R.dimen.tooltip_margin_top);
        // Set content width and height
        tooltipPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tooltipPopup.setContentView(view);
        tooltipPopup.setBackgroundDrawable(null);

        overlayColor = AppResources.getColor(R.color.overlay_color);
        // rootView is this view; its background tint and click handler are what open and hide
        // change.
        rootView = this;

        previewFrame = findViewById(R.id.modal_camera_preview_frame);
        previewSizingFrame = findViewById(R.id.modal_camera_preview_frame_sizing);
        pictureImageView = findViewById(R.id.picture_preview_image_view);
        pictureImageView.setBackgroundResource(R.drawable.image_view_rounded_corners_bg);
        trashIcon = findViewById(R.id.picture_preview_trash_icon);

        padding = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);

        // Outline clipping applies the rounded background shape to the camera frame and the image;
        // it needs Lollipop APIs.
        if (DeviceUtils.isLollipopOrLater()) {
            previewFrame.setClipToOutline(true);
            pictureImageView.setClipToOutline(true);
        }

        // activity stays null when the context has no BaseActivity, and loadGallery then populates
        // without requesting permissions.
        Activity activity = ContextUtils.findActivity(getContext());
        if (activity != null && BaseActivity.class.isInstance(activity)) {
            this.activity = (BaseActivity) activity;
        }
    }

    public void setToolbarHeight(int height) {
        toolbarHeight = height;
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    /**
     * Add a camera view to the container.
     */
    public void addCameraView(CustomCameraView cameraView) {
        // Skipped when the camera is already a child of previewFrame, so the open paths never add
        // it twice.
        if (!hasCameraView(cameraView)) {
            previewFrame.addView(cameraView);
        }
    }

    /**
     * Remove a camera view from the container.
     */
    public void removeCameraView(CustomCameraView cameraView) {
        // Removal is skipped when the camera is not a direct child of previewFrame.
        if (hasCameraView(cameraView)) {
            previewFrame.removeView(cameraView);
        }
    }

    public boolean hasCameraView(CustomCameraView cameraView) {
        // indexOfChild returns -1 when the view is not a direct child of previewFrame.
        return previewFrame.indexOfChild(cameraView) != -1;
    }

    //Compute rects for animations
    private void computeRects(View startingView, View finalView) {
        // Fills previewRect from the starting view's global visible rect and targetRect from the
        // sizing frame's, then, when no camera is shown, moves the target to where the image
        // preview sits. Phone example: a 1440 px tall frame and a 168 px toolbar move the target
        // down by 720 - 168 = 552 px.
        previewRect = new Rect();
        targetRect = new Rect();
        globalOffset = new Point();

        startingView.getGlobalVisibleRect(previewRect);
        finalView.getGlobalVisibleRect(targetRect, globalOffset);

        // If there is no camera, modify the target rect
        if (currentCamera == null) {
            // Size + offset camera size for tablets in landscape
            if (UiHelper.isLandscapeTablet(getContext())) {
                // Tablet example: an 800 px wide frame on a 2000 px wide screen moves right by
                // 1000 - 400 = 600 px, which centers it.
                int targetCenter = finalView.getLayoutParams().width / 2;
                int myCenter = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 2;
                targetRect.offset(myCenter - targetCenter, 0);
            }
            // Offset camera size for phones
            else {
                targetRect.offset(0, (finalView.getLayoutParams().height / 2) - toolbarHeight);
            }

            // In right-to-left layouts the left edge moves left by padding; otherwise it moves
            // right by padding.
            if (rightToLeft) targetRect.left -= padding;
            else targetRect.left += padding;
        }

        // Compensate for subtracting global x/y offset
        previewRect.offset(0, -globalOffset.y);

    }

    /**
     * Always animates and passes no title text.
     */
    public void showPreview(View sourceView, final CustomCameraView cameraView,
                            PreviewListener listener, View.OnClickListener trashListener, View.OnClickListener cancelPreviewListener) {
        showPreviewWithListeners(sourceView, cameraView, true, listener, trashListener, cancelPreviewListener);
    }

    /**
     * Only makes the container visible; it neither sets isOpen nor positions a preview.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    public void showPreviewWithListeners(View sourceView, final CustomCameraView cameraView, boolean showAnimation,
                                         PreviewListener listener, View.OnClickListener trashListener, View.OnClickListener cancelPreviewListener) {
        openPreview(sourceView, cameraView, showAnimation, listener, trashListener, cancelPreviewListener, null);
    }

    /**
     * Opens around a camera when cameraView is non-null, else around the image view; a non-empty
     * extra becomes the title shown above the preview. Callbacks fire as PreviewListener.onHidden,
     * then onOpening, then after placement onHiddenWithImage and onOpened.
     */
    public void openPreview(View sourceView, final CustomCameraView cameraView, boolean showAnimation,
                            PreviewListener listener, View.OnClickListener trashListener, View.OnClickListener cancelPreviewListener, final String extra) {
        // Ignore while already open or still animating
        if (isOpen || isAnimating()) {
            return;
        }

        // Captured before anything else so that a first camera open, with no adapter yet, takes
        // the delayed gallery branches below.
        final boolean hasGalleryAdapterSet = galleryGridAdapter != null;

        if (cameraView != null) {
            if (isEditor) {
                // An editor camera gets no background; elsewhere it gets the video background
                // color.
                cameraView.setBackgroundResource(0);
            } else {
                cameraView.setBackgroundResource(R.color.video_background);
            }
        }

        selectedPath = null;
        // The background tint is skipped only for a camera opened in editor mode.
        boolean animateToBackground = !(cameraView != null && isEditor);

        // Each open starts a fresh list and map; items from the previous session are no longer
        // reachable from here.
        medias = new ArrayList<>();
        mediasByPath = new HashMap<>();

        if (multiCapture) {
            // A new adapter per open, so the captured-media strip starts empty; addMedia and
            // removeMedia use this adapter, so they need a prior multi-capture open.
            mediasAdapter = new MediaListAdapter(mediasRecyclerView);
            mediasAdapter.setMediaClickListener(this);
            mediasRecyclerView.setVisibility(VISIBLE);

            if (cameraView != null) {
                // When the camera's trash action fires, the file's path, or the alternate file's
                // path if the file is null, finds the matching item, which is removed from list,
                // map and adapter.
                cameraView.setTrashClickListener((file, altfile) -> {
                    String path = null;

                    if (file != null) path = file.getAbsolutePath();
                    else if (altfile != null) path = altfile.getAbsolutePath();

                    if (path != null) {
                        MediaItem media = mediasByPath.get(path);
                        if (media != null) removeMedia(media);
                    }
                });
            }

        } else {
            mediasRecyclerView.setVisibility(GONE);
            if (cameraView != null) {
                cameraView.setTrashClickListener(null);
            }
        }

        isOpen = true;
        this.setVisibility(VISIBLE);
        rootView.requestFocus();

        // Its cancel listener runs the same completion steps as a normal end.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        // Notify listener that we are going be showing
        if (listener != null) {
            listener.onHidden();
        }

        // Setup trash icon
        if (trashListener != null) {
            trashIcon.setVisibility(VISIBLE);
            trashIcon.setOnClickListener(trashListener);
        } else {
            trashIcon.setVisibility(GONE);
        }

        // Setup cancel preview listener
        if (cancelPreviewListener != null && cameraView == null) {
            // Root click handler: the caller's cancel handler only for image previews, a capture
            // reset for multi-capture cameras, none otherwise.
            rootView.setOnClickListener(cancelPreviewListener);
        } else if (multiCapture && cameraView != null) {
            rootView.setOnClickListener(view -> currentCamera.resetCapture());
        } else {
            rootView.setOnClickListener(null);
        }

        boolean isTitleAnimation = !TextUtils.isEmpty(extra);
        if (isTitleAnimation) {
            topTitle.setText(extra);
        }

        if (cameraView != null) {
            // The camera is stored now but only attached to previewFrame once the animation
            // finishes or, without animation, right after placement.
            currentCamera = cameraView;
            previewFrame.setVisibility(VISIBLE);
            pictureImageView.setVisibility(GONE);
            animatingView = previewFrame;
            if (hasGalleryAdapterSet)
                galleryGridAdapter.setForceRefresh(currentCamera.isCoverPhotoSet());
        } else {
            // Image preview: volume button hidden and the camera frame hidden, so only the image
            // view moves.
            pictureImageView.setVolumeButtonVisibility(GONE);
            previewFrame.setVisibility(GONE);
            pictureImageView.setVisibility(VISIBLE);
            animatingView = pictureImageView;
            if (hasGalleryAdapterSet) galleryGridAdapter.setForceRefresh(false);
        }

        this.sourceView = sourceView;

        // Calculate rects based off current dimensions
        computeRects(sourceView, previewSizingFrame);

        /** Camera View **/

        if (cameraView != null) {
            // A camera preview always ends at the top of the container, whatever the sizing
            // frame's own position.
            targetRect.top = 0;
        }

        int paddedBottom = targetRect.bottom + spacingInset;

        /** Begin Cropping Rects **/
        float scaleFactor;

        // Image is wider than device aspect ratio
        if ((float)targetRect.width() / targetRect.height() > (float) previewRect.width() / previewRect.height()) {
            // The source rect grows to the target's aspect ratio so the full-size view scaled by
            // scaleFactor covers it. Example: target 1080x1440, source 200x400; 0.75 > 0.5, so
            // scaleFactor = 400 / 1440 ≈ 0.278 and extraWidth = (1080 × 0.278 - 200) / 2 = 50,
            // giving a 300 px wide source.
            scaleFactor = (float) previewRect.height() / targetRect.height();
            float extraWidth = (targetRect.width() * scaleFactor - previewRect.width()) / 2;
            // Widened on both sides, whatever the layout direction.
            previewRect.left -= extraWidth;
            previewRect.right += extraWidth;
        }
        // Image is same or narrower than device aspect ratio
        else {
            // Example: target 1080x1440, source 400x200; scaleFactor = 400 / 1080 ≈ 0.370 and
            // extraHeight = (1440 × 0.370 - 200) / 2 ≈ 167 px added above and below.
            scaleFactor = (float) previewRect.width() / targetRect.width();
            float extraHeight = (targetRect.height() * scaleFactor - previewRect.height()) / 2;
            previewRect.top -= extraHeight;
            previewRect.bottom += extraHeight;
        }
        /** End Cropping Rects **/

        /** Begin Scaling and Animating **/

        animatingView.setPivotX(0f);
        // Pivot at the top-left corner, so X and Y are the scaled view's top-left and line up with
        // each rect's left and top at any scale.
        animatingView.setPivotY(0f);

        // Never show animation in editor mode
        if (isEditor) {
            // Editor opens always take the immediate branch below.
            showAnimation = false;
        }

        if (showAnimation) {
            if (cameraView != null) {
                // Load the gallery late
                if (PermissionUtils.hasStoragePermission(getContext())) {
                    // Loads only once galleryGridAdapter exists, since populateGallery needs it;
                    // on a first open the delayed runnable handles loading.
                    loadGallery();
                }

                // Special case for the editor cover container
                if ("editorCoverContainer".equals(sourceView.getTag())) {
                    // Example: a fit scale of 0.3 becomes 0.003; with a 1080 px sizing frame on a
                    // 1080 px screen, horizontalWidth = 1080 × 0.003 / 2 = 1.62 and the start x is
                    // 540 - 1.62 = 538.38.
                    this.scaleFactor = 0.01f * scaleFactor;
                    int deviceWidth = DisplayUtils.getScreenWidth(getContext());
                    float horizontalWidth = previewSizingFrame.getLayoutParams().width * this.scaleFactor / 2;
                    float centeredHorizontalOffset = (deviceWidth / 2f) - horizontalWidth;
                    try {
                        horizontalOffset = centeredHorizontalOffset;
                        // If the source has no icon_camera child the lookup throws and is
                        // swallowed; horizontalOffset is already set, while verticalOffset keeps
                        // its earlier value.
                        verticalOffset = sourceView.findViewById(R.id.icon_camera).getTop() + DisplayUtils.dpToPx(getContext(), 34) + horizontalWidth;
                    } catch (Exception ignored) {
                    }
                } else {
                    this.scaleFactor = scaleFactor;
                }

            } else {
                this.scaleFactor = scaleFactor;
            }

            // The vertical offset is added for both the camera and an image preview.
            float startY = previewRect.top + verticalOffset;

            // Animate to camera's size
            AnimatorSet set = new AnimatorSet();

            // Position and scale run from the source rect plus offsets to the target rect at full
            // size, all in one set.
            AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(animatingView, View.X, previewRect.left + horizontalOffset, targetRect.left))
                    .with(ObjectAnimator.ofFloat(animatingView, View.Y, startY, targetRect.top))
                    .with(ObjectAnimator.ofFloat(animatingView, View.SCALE_X, this.scaleFactor, 1f))
                    .with(ObjectAnimator.ofFloat(animatingView, View.SCALE_Y, this.scaleFactor, 1f));

            if (animateToBackground) {
                builder.with(ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(), clearColor, overlayColor));
            }

            // The gallery fade joins the set only once the adapter exists; on a first open the
            // completion handler shows the strip instead.
            if (cameraView != null && hasGalleryAdapterSet) {
                if (multiCapture) galleryRecycler.setVisibility(GONE);
                else {
                    galleryRecycler.setVisibility(VISIBLE);
                    builder.with(ObjectAnimator.ofFloat(galleryRecycler, View.ALPHA, galleryRecycler.getAlpha(), 1f));
                }
            }

            // Called even without title text: it positions the title and marks it visible, but its
            // animator joins the set only when extra was given.
            Animator titleAnimation = startTitleAnimation(true);
            if (isTitleAnimation && titleAnimation != null) {
                builder.with(titleAnimation);
            }

            set.setDuration(showAnimation ? 300 : 1);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override public void onAnimationEnd(Animator animation) {
                    onAnimationFinished();
                }

                @Override public void onAnimationCancel(Animator animation) {
                    onAnimationFinished();
                }

                // Runs on both end and cancel, so a cancelled open still attaches the camera and
                // reports onOpened.
                private void onAnimationFinished() {
                    currentAnimator = null;

                    if (cameraView != null) {
                        // Add the camera to the container
                        addCameraView(cameraView);
                        if (showVideoTooltip) {
                            showTooltip(getPreviewFrame(), R.string.long_tap_for_video, 3000);
                        }
                        // First camera open: reveal the strip now and build the adapter 800 ms
                        // later.
                        if (!hasGalleryAdapterSet) {
                            if (multiCapture) galleryRecycler.setVisibility(GONE);
                            else galleryRecycler.setVisibility(VISIBLE);
                            postDelayed(galleryLoadRunnable, 800);
                        }
                    }

                    if (listener != null) {
                        listener.onHiddenWithImage(pictureImageView);
                    }

                    if (modalContainerViewListener != null) {
                        modalContainerViewListener.onOpened(ModalContainerView.this);
                    }
                }
            });

            if (modalContainerViewListener != null) {
                modalContainerViewListener.onOpening(ModalContainerView.this);
            }

            set.start();
            this.currentAnimator = set;
        } else {
            // Without animation the view jumps to the target, and the camera, gallery, listeners
            // and title are all set up before this method returns.
            this.currentAnimator = null;

            if (animateToBackground) {
                rootView.setBackgroundColor(overlayColor);
            }

            if (modalContainerViewListener != null) {
                modalContainerViewListener.onOpening(ModalContainerView.this);
            }

            animatingView.setPivotY(0f);
            animatingView.setPivotX(0f);
            animatingView.setX(targetRect.left);
            animatingView.setY(targetRect.top);

            if (cameraView != null) {
                // Add the camera to the container
                addCameraView(cameraView);
                if (showVideoTooltip) {
                    showTooltip(getPreviewFrame(), R.string.long_tap_for_video, 3000);
                }
                if (multiCapture) {
                    galleryRecycler.setVisibility(GONE);
                } else if (!hasGalleryAdapterSet) {
                    galleryRecycler.setAlpha(1f);
                    galleryRecycler.setVisibility(VISIBLE);
                    // Load immediately
                    if (galleryLoadRunnable != null) {
                        // Runs the adapter setup at once, so galleryGridAdapter exists when
                        // openPreview returns.
                        galleryLoadRunnable.run();
                    }
                } else {
                    galleryRecycler.setAlpha(1f);
                    galleryRecycler.setVisibility(VISIBLE);
                }
            }

            if (listener != null) {
                listener.onHiddenWithImage(pictureImageView);
            }

            if (modalContainerViewListener != null) {
                modalContainerViewListener.onOpened(ModalContainerView.this);
            }

            if (isTitleAnimation) {
                startTitleAnimation(false);
            }

            // An existing gallery is cleared and reloaded on the next frame, after the strip is
            // visible again.
            if (!multiCapture && hasGalleryAdapterSet) {
                galleryRecycler.post(() -> {
                    refreshGallery();
                    if (PermissionUtils.hasStoragePermission(getContext()))
                        loadGallery();
                });
            }
        }
        // Stores the local fit scale, not the editor-cover reduced one.
        previewScale = scaleFactor;
    }

    /**
     * Acts only when open and no animator is running. isOpen goes false at once; editor mode
     * finishes without animation, otherwise the view animates back to the source.
     */
    public void hidePreview(final PreviewListener listener) {
        if (!isOpen || isAnimating()) {
            return;
        }

        isOpen = false;

        if (cropContainer.getVisibility() == VISIBLE) {
            cropContainer.setVisibility(GONE);
        }

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        if (listener != null) {
            listener.onHidden();
        }

        // Cancels a delayed gallery build posted by an earlier open that has not run yet.
        removeCallbacks(galleryLoadRunnable);

        if (showVideoTooltip) {
            dismissTooltip();
        }

        if (pictureImageView.getVisibility() == VISIBLE) {
            pictureImageView.pause();
        }

        if (currentCamera != null && galleryRecycler != null) {
            // Stores scroll offset plus width. Example: offset 500 and width 1080 store 1580, and
            // populateGallery later scrolls by 1580 - 1080 = 500.
            galleryScrollOffset = galleryRecycler.computeHorizontalScrollOffset() + galleryRecycler.getWidth();
        }

        if (isEditor) {
            if (currentCamera != null) {
                galleryRecycler.animate().setListener(null);
                galleryRecycler.animate().cancel();
            }
            stopTitleAnimation();
            finishHide(listener);
            this.currentAnimator = null;
            return;
        }

        animateHide(listener);
    }

    /**
     * Two stages: a 300 ms set moves and scales the view back onto the source rect and fades the
     * tint and gallery, then a 200 ms fade of the view itself ends in finishHide. Once the set
     * stops, isAnimating reports false even while the fade still runs.
     */
    private void animateHide(PreviewListener listener) {
        // Calculate rects based off current dimensions
        computeRects(sourceView, previewSizingFrame);

        final float finalScale;
        // For the editor cover, a capturing camera returns at the unreduced fit scale to the
        // source's top-left moved up 15 dp; otherwise it returns to the scale it opened from.
        if (currentCamera != null && "editorCoverContainer".equals(sourceView.getTag())) {
            //If we're currently capturing an image
            if (currentCamera.isCapturing()) {
                finalScale = previewScale;
                this.horizontalOffset = 0f;
                this.verticalOffset = topOffset;
            } else {
                //Otherwise we use the previous scale applied and return to it
                finalScale = this.scaleFactor;
            }
        } else {
            finalScale = this.scaleFactor;
        }

        AnimatorSet set = new AnimatorSet();

        // Single-value animators start from the view's current values, so a hide begun from any
        // position ends on the source rect.
        AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(animatingView, View.X, previewRect.left + horizontalOffset))
                .with(ObjectAnimator.ofFloat(animatingView, View.Y, previewRect.top + verticalOffset))
                .with(ObjectAnimator.ofFloat(animatingView, View.SCALE_X, finalScale))
                .with(ObjectAnimator.ofFloat(animatingView, View.SCALE_Y, finalScale));

        // The tint fades back unless a camera is shown in editor mode, matching
        // animateToBackground in openPreview.
        if (currentCamera == null || !isEditor) {
            builder.with(ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(), overlayColor, clearColor));
        }

        if (currentCamera != null) {
            // Any running view-property animation on the gallery is stopped before its alpha joins
            // the set.
            galleryRecycler.animate().setListener(null);
            galleryRecycler.animate().cancel();
            if (!multiCapture) builder.with(ObjectAnimator.ofFloat(galleryRecycler, View.ALPHA, galleryRecycler.getAlpha(), 0f));
        }

        set.setDuration(300);

        stopTitleAnimation();

        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                onAnimationFinished();
            }

            @Override public void onAnimationCancel(Animator animation) {
                onAnimationFinished();
            }

            private void onAnimationFinished() {
                // The source view's alpha is set back to 1 before the preview fades out over it.
                sourceView.setAlpha(1f);
                animatingView.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                onAnimationFinished();
                            }

                            @Override public void onAnimationCancel(Animator animation) {
                                onAnimationFinished();
                            }

                            private void onAnimationFinished() {
                                finishHide(listener);
                            }
                        });
            }
        });

        if (modalContainerViewListener != null) {
            modalContainerViewListener.onClosing(ModalContainerView.this);
        }

        set.start();
        this.currentAnimator = set;
    }

    /**
     * Returns to the closed state: animating view hidden but reset to alpha 1 for the next open,
     * gallery hidden, camera detached and forgotten, container gone; then onHiddenWithImage and
     * onClosed.
     */
    private void finishHide(PreviewListener listener) {
        // ViewPropertyAnimator keeps its listener across animations, so clearing it stops later
        // animate() calls on this view from reaching finishHide again.
        animatingView.animate().setListener(null);
        animatingView.setVisibility(GONE);
        animatingView.setAlpha(1f);
        galleryRecycler.setVisibility(GONE);
        currentAnimator = null;
        isOpen = false;

        if (currentCamera != null) {
            removeCameraView(currentCamera);
            currentCamera = null;
        }

        setVisibility(GONE);

        if (listener != null) {
            listener.onHiddenWithImage(pictureImageView);
        }

        if (modalContainerViewListener != null) {
            modalContainerViewListener.onClosed(ModalContainerView.this);
        }
    }

    /**
     * Full-width preview of the given height in pixels.
     */
    public void setupModalCameraPreview(int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height
        );
        setupModalCameraPreview(params);
    }

    /**
     * Example: a width of 1080 gives previewSize4to3 of 1080 × 1440.
     */
    public void setupModalCameraPreview(UiHelper.Size size) {
        this.cameraPreviewSize = size;
        this.previewSize4to3 = new UiHelper.Size(size.width, Math.round(size.width * 4f / 3f));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                size.width, size.height
        );
        setupModalCameraPreview(params);
    }

    /**
     * The sizing frame, which computeRects measures as the target, and the image view share the
     * same params object.
     */
    public void setupModalCameraPreview(FrameLayout.LayoutParams params) {
        previewSizingFrame.setLayoutParams(params);

        // Match the sizing frame and image view dimensions
        pictureImageView.setLayoutParams(params);
    }

    public CustomImageView getImageView() {
        return pictureImageView;
    }

    /**
     * Same test as isAnimating.
     */
    public boolean isAnimatorRunning() {
        return currentAnimator != null && currentAnimator.isRunning();
    }

    public View getPreviewFrame() {
        return previewFrame;
    }

    public void loadMediaObject(JSONObject json, UiHelper.Size size, Drawable placeHolder) {
        loadMediaObjectSized(json, size.width, size.height, placeHolder);
    }

    /**
     * Hands the JSON and pixel size to the image view, shows the placeholder only while loading,
     * then starts the load with no callback.
     */
    public void loadMediaObjectSized(JSONObject json, int widthPx, int heightPx, Drawable placeHolder) {
        pictureImageView.loadJson(json, widthPx, heightPx);
        if (placeHolder != null) {
            pictureImageView.setImageDrawableIfLoading(placeHolder);
        }
        pictureImageView.loadWithoutCallback();
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Measures the content with unspecified specs to learn its width, then centers it under the
     * anchor. Example: a 1080 px anchor and a 300 px tooltip give xOffset 540 - 150 = 390.
     */
    private void showTooltip(View anchor, @StringRes int text, long duration) {
        if (UiHelper.isFinishing(anchor.getContext())) {
            // Set content
            tooltipText.setText(text);
            tooltipPopup.getContentView().measure(0, 0);

            // Center the popup horizontally below the anchor
            int xOffset = anchor.getWidth() / 2 - tooltipPopup.getContentView().getMeasuredWidth() / 2;
            showTooltipAt(anchor, duration, xOffset, tooltipMarginTop);
        }
    }

    /**
     * Any shown tooltip and its pending dismissal are removed first, so only one timed dismissal
     * is queued at a time.
     */
    private void showTooltipAt(View anchor, long duration, int xOffset, int yOffset) {
        if (UiHelper.isFinishing(anchor.getContext())) {
            dismissTooltip();
            tooltipPopup.showAsDropDown(anchor, xOffset, yOffset);
            handler.postDelayed(dismissTooltipRunnable, duration);
        }
    }

    public void setShowVideoTooltip(boolean showVideoTooltip) {
        this.showVideoTooltip = showVideoTooltip;
    }

    /**
     * Removing the posted runnable first keeps a stale dismissal from closing a later tooltip.
     */
    private void dismissTooltip() {
        handler.removeCallbacks(dismissTooltipRunnable);
        tooltipPopup.dismiss();
    }

    /**
     * Crop viewport is fixed at 4:3. Confirm takes the cropped bitmap on the main thread, writes
     * it as a JPEG on a background thread, then on the main thread gives the file to currentCamera
     * and hides the panel, so a camera must be open.
     */
    private void setupButtons() {
        cropView.setViewportRatio(4 / 3f);
        cropCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCropContainer();
            }
        });
        cropConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Bitmap, Void, File>() {
                    @Override
                    protected File doInBackground(Bitmap... params) {
                        return saveCroppedBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(File result) {
                        onCropSaved(result);
                    }

                    protected void onCropSaved(File result) {
                        Uri pictureUri = Uri.fromFile(result);
                        currentCamera.setImagePreview(pictureUri, result);
                        hideCropContainer();
                    }

                    protected File saveCroppedBitmap(Bitmap... params) {
                        return StorageUtils.saveBitmapAsJpeg(ModalContainerView.this.getContext(), params[0]);
                    }
                }.execute(cropView.getCroppedBitmap());
            }
        });
    }

    /**
     * Clears and hides the crop image, shows progress and disables confirm before the panel fades
     * in; the file is resized on a background thread, and confirm is enabled only after the
     * resized image has faded in.
     */
    public void loadCropImage(File file) {
        // Hide the image view before you start resizing the original bitmap
        cropView.setImageResource(0);
        cropView.setAlpha(0f);
        cropProgressBar.setVisibility(VISIBLE);
        cropConfirmButton.setEnabled(false);
        showCropContainer();

        new AsyncTask<File, Void, File>() {
            @Override
            protected File doInBackground(File... params) {
                return resizeCropImage(params);
            }

            @Override
            protected void onPostExecute(File result) {
                onCropImageReady(result);
            }

            protected void onCropImageReady(File result) {
                // A null result and an exception while showing the image both lead to the same
                // error message.
                try {
                    if (result != null) {
                        cropView.setImageURI(Uri.fromFile(result));
                        cropView.animate()
                                .setStartDelay(200)
                                .setDuration(600)
                                .alpha(1f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        cropProgressBar.setVisibility(GONE);
                                        cropConfirmButton.setEnabled(true);
                                    }
                                });
                    } else {
                        DialogHelper.showResourceMessage(getContext(), R.string.gallery_image_select_error);
                    }
                } catch (Exception e) {
                    DialogHelper.showResourceMessage(getContext(), R.string.gallery_image_select_error);
                }
            }

            protected File resizeCropImage(File... params) {
                // Resize
                return StorageUtils.resizeImageFile(getContext(), params[0]);
            }
        }.execute(file);
    }

    private void showCropContainer() {
        ViewAnimations.fadeIn(cropContainer);
    }

    public void hideCropContainer() {
        ViewAnimations.fadeOutIfVisible(cropContainer);
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * True only while an AnimatorSet started by open or hide is still running.
     */
    public boolean isAnimating() {
        return currentAnimator != null && currentAnimator.isRunning();
    }

    public void resetPreviewImage() {
        getImageView().clearAll();
    }

    /**
     * Recomputes the content size with the current padding, resizes the sizing frame and image
     * view, and moves an open preview to the new target without animation.
     */
    public void refreshPreviewLayout() {
        UiHelper.Size contentSize = UiHelper.createContentSize(getContext(), getPadding());
        setupModalCameraPreview(contentSize);
        if (isOpen()) {
            repositionPreview();
        }
    }

    /**
     * Does nothing before the first open, because sourceView is null until then.
     */
    public void repositionPreview() {
        if (sourceView != null) {
            // Calculate rects based off current dimensions
            computeRects(sourceView, previewSizingFrame);
            animatingView.setX(targetRect.left);
            animatingView.setY(targetRect.top);
        }
    }

    /**
     * Pauses the image view's video when it has one and the camera's video when it is playing.
     */
    public void pauseCamera() {
        if (pictureImageView != null && pictureImageView.hasVideoUri()) {
            pictureImageView.pause();
        }
        if (currentCamera != null && currentCamera.isVideoPlaying()) {
            currentCamera.pauseVideo();
        }
    }

    /**
     * Resumes the image view's video when it has one; the camera's resumeVideo is called whenever
     * a camera is present.
     */
    public void resumeCamera() {
        if (pictureImageView != null && pictureImageView.hasVideoUri()) {
            pictureImageView.play();
        }
        if (currentCamera != null) {
            currentCamera.resumeVideo();
        }
    }

    public void setModalContainerViewListener(ModalContainerViewListener modalContainerViewListener) {
        this.modalContainerViewListener = modalContainerViewListener;
    }

    /**
     * Places the title just above the target rect and either returns a fade-in animator with a 100
     * ms delay for the caller to start, or shows it at once. Returns null when already visible or
     * when animate is false. Example: target top 300, title 60 px and inset 16 give y = 224.
     */
    public Animator startTitleAnimation(boolean animate) {
        if (!titleVisible) {
            titleVisible = true;
            if (titleAnimator != null && titleAnimator.isRunning()) titleAnimator.cancel();
            //Get the height of the top title
            int titleHeight = topTitle.getHeight();
            if (titleHeight == 0) {
                // Before the first layout the height is 0, so the title is measured with
                // unspecified specs instead.
                topTitle.measure(0, 0);
                titleHeight = topTitle.getMeasuredHeight();
            }
            //Now get the absolute offset of the title
            float finalTitleY = targetRect.top - titleHeight - spacingInset;
            //Now set its position to right above the target rect
            topTitle.setY(finalTitleY);
            if (animate) {
                titleAnimator = ObjectAnimator.ofFloat(topTitle, View.ALPHA, topTitle.getAlpha(), 1f);
                titleAnimator.setStartDelay(100);
                return titleAnimator;
            } else {
                topTitle.setAlpha(1f);
            }
        }
        return null;
    }

    /**
     * Hides the title at once and cancels its fade; returns null in every case.
     */
    public Animator stopTitleAnimation() {
        if (titleVisible) {
            titleVisible = false;
            if (titleAnimator != null && titleAnimator.isRunning()) titleAnimator.cancel();
            topTitle.setAlpha(0f);
        }
        return null;
    }

    public void setOnGalleryMediaItemClickListener(GalleryAdapter.ItemClickListener listener) {
        galleryMediaItemClickListener = listener;
    }

    /**
     * Clears the adapter's items; no-op before the adapter exists.
     */
    public void refreshGallery() {
        if (galleryGridAdapter != null) {
            galleryGridAdapter.clearItems();
        }
    }

    /**
     * With a BaseActivity, population runs through requestPermissionsThen; otherwise it runs
     * directly.
     */
    public void loadGallery() {
        if (activity != null)
            activity.requestPermissionsThen(this::populateGallery);
        else
            populateGallery();
    }

    /**
     * Needs both a current camera and the adapter; after items load it notifies the adapter and,
     * when a position was saved by hidePreview, scrolls back to it on the next frame.
     */
    protected void populateGallery() {
        if (currentCamera != null && galleryGridAdapter != null) {
            galleryGridAdapter.loadItems(
                    currentCamera != null && currentCamera.isCoverPhotoSet(),
                    ignored -> {
                        galleryGridAdapter.notifyDataSetChanged();
                        if (galleryScrollOffset > 0) {
                            galleryRecycler.post(() -> {
                                galleryRecycler.scrollBy(galleryScrollOffset - galleryRecycler.getWidth(), 0);
                            });
                        }
                    }
            );
        }
    }

    /**
     * Receives onCloseGallery after the gallery's first layout and the cancel and back results of
     * paging.
     */
    GalleryListener galleryGridAdapterListener;

    public void setGalleryGridAdapterListener(GalleryListener galleryGridAdapterListener) {
        this.galleryGridAdapterListener = galleryGridAdapterListener;
    }

    public void setIsEditor(boolean isEditor) {
        this.isEditor = isEditor;
    }

    public CustomCameraView getCurrentCameraView() {
        return this.currentCamera;
    }

    /**
     * Image-only form of addMedia, with no video task.
     */
    public MediaItem addMediaWithCallback(CustomCameraView.ImageSaveTask loadCallback,
                                 JSONObject json, File file, Uri uri, Bitmap bitmap, int widthPx, int heightPx, Drawable placeholder, boolean previewIsBitmap) {
        return addMedia(loadCallback, null, json, file, uri, bitmap, widthPx, heightPx, placeholder, previewIsBitmap);
    }

    /**
     * Adds a captured item, or updates the one already mapped to the same absolute file path.
     * Without a file the item is marked loading and gets mapped by path once its save or encode
     * callback reports a file; on failure it is removed. New items go to the list and adapter, and
     * the strip scrolls to position 0.
     */
    public MediaItem addMedia(CustomCameraView.ImageSaveTask loadCallback, CustomCameraView.VideoEncodeTask videoEncodeTask,
                          JSONObject json, File file, Uri uri, Bitmap bitmap, int widthPx, int heightPx, Drawable placeholder, boolean previewIsBitmap) {

        selectedPath = null;
        boolean hasFile = file != null;
        // Items without a file are never looked up, so each call without a file creates a new
        // item.
        MediaItem media = hasFile ? mediasByPath.get(file.getAbsolutePath()) : null;
        boolean isNewMedia = media == null;
        if (isNewMedia) {
            media = new MediaItem();
            media.hasBitmap = previewIsBitmap;

            if (hasFile) {
                mediasByPath.put(file.getAbsolutePath(), media);
            }
        }

        if (!hasFile) {

            media.isLoading = true;

            if (loadCallback != null) {
                // The item is captured so the callback updates the same object the adapter holds.
                MediaItem pending = media;

                loadCallback.addListener(new ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean isStorageFile, Exception e, long time) {
                        if (e != null) {
                            removeMedia(pending);
                        } else {
                            pending.isLoading = false;
                            pending.file = file;
                            pending.uri = uri;
                            mediasByPath.put(file.getAbsolutePath(), pending);
                            pending.finishLoading();
                        }
                    }
                });
            } else if (videoEncodeTask != null) {
                MediaItem pending = media;

                videoEncodeTask.setCallback(new ImageProcessCallback() {
                    @Override
                    public void onImageProcessed(File file, Uri uri, Bitmap bitmap, int width, int height, int orientation, boolean error) {
                        if (error) {
                            removeMedia(pending);
                        } else {
                            pending.file = file;
                            pending.uri = uri;
                            mediasByPath.put(file.getAbsolutePath(), pending);
                            pending.finishLoading();
                        }
                    }
                });
            }
        } else {
            media.isLoading = false;
        }

        // These assignments overwrite fields on new and existing items alike; for a pending item
        // file and uri are null until its callback sets them.
        media.loadCallback = loadCallback;
        media.videoEncodeTask = videoEncodeTask;

        media.json = json;
        media.widthPx = widthPx;
        media.heightPx = heightPx;
        media.file = file;
        media.uri = uri;
        media.bitmap = bitmap;
        media.placeholder = placeholder;

        if (isNewMedia) {
            medias.add(media);
            mediasAdapter.addItem(media);
            mediasRecyclerView.post(() -> {
                mediasRecyclerView.smoothScrollToPosition(0);
            });
        } else {
            mediasAdapter.updateItem(media);
        }

        return media;
    }

    /**
     * Removes the item from list and adapter; the path entry is dropped only while it still maps
     * to this item, so a newer item on the same path keeps its entry. The file is then passed to
     * SessionManager's removePendingDeleteMediaFile.
     */
    public void removeMedia(MediaItem item) {
        int index = medias.indexOf(item);
        if (index != -1) {
            medias.remove(index);
        }

        mediasAdapter.removeItem(item);

        if (item.file != null) {
            if (mediasByPath.get(item.file.getAbsolutePath()) == item) {
                mediasByPath.remove(item.file.getAbsolutePath());
            }
            SessionManager.getInstance().removePendingDeleteMediaFile(item.file);
        }
    }

    public boolean isMultiCapture() {
        return multiCapture;
    }

    public void setModalContainerViewMultipleCaptureListener(MultipleCaptureListener modalContainerViewMultipleCaptureListener) {
        this.multipleCaptureListener = modalContainerViewMultipleCaptureListener;
    }

    /**
     * Kept for later opens and passed straight to the current camera when one is shown.
     */
    public void setOrientation(int orientationFlag) {
        this.orientationFlag = orientationFlag;
        if (currentCamera != null) {
            currentCamera.setOrientationFlag(orientationFlag);
        }
    }

    /**
     * Shows the tapped item in the current camera, passing hasBitmap as the media flag, and
     * records its path as selectedPath.
     */
    @Override public void onMediaClick(MediaListAdapter.MediaItemViewHolder holder, MediaItem media) {
        currentCamera.setPreview(media.uri, media.file, media.hasBitmap, null, true);
        selectedPath = media.file.getAbsolutePath();
    }

    /**
     * Inner class, so refreshMedia goes through the container's current mediasAdapter.
     */
    public class MediaItem {
        public JSONObject json;
        public Uri uri;
        public File file;
        public Bitmap bitmap;
        public int widthPx, heightPx;
        public CustomCameraView.ImageSaveTask loadCallback;
        public CustomCameraView.VideoEncodeTask videoEncodeTask;
        public boolean hasBitmap, isLoaded, isLoading;

        public Drawable placeholder;

        /**
         * Returns the bitmap only for items created with previewIsBitmap true.
         */
        public Bitmap getPreviewBitmap() {
            return hasBitmap ? bitmap : null;
        }

        /**
         * Clears the loading flag and asks the adapter to redraw this item.
         */
        public void finishLoading() {
            isLoading = false;
            refreshMedia();
        }

        public void refreshMedia() {
            mediasAdapter.updateItem(this);
        }
    }

    /**
     * onHidden is called before open or hide makes changes; onHiddenWithImage receives the image
     * view once the preview is placed or closed.
     */
    public interface PreviewListener {
        void onHidden();

        void onHiddenWithImage(CustomImageView imageView);
    }

    /**
     * An open calls onOpening then onOpened; an animated hide calls onClosing then onClosed, while
     * an editor hide calls only onClosed.
     */
    public interface ModalContainerViewListener {
        void onOpening(ModalContainerView view);
        void onOpened(ModalContainerView view);
        void onClosing(ModalContainerView view);
        void onClosed(ModalContainerView view);
    }

    public interface MultipleCaptureListener {
    }

    /**
     * onCloseGallery follows the gallery's first layout; onCancelGallery and onBackGallery are the
     * editor-mode, or no-activity, results of refresh and load-more.
     */
    public interface GalleryListener {
        void onCloseGallery();
        void onBackGallery();
        void onCancelGallery();
    }
}

package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.UserUploadsAdapter;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    AnimatorSet animatorSet;
    private AnimatorSet previewAnimator;
    Drawable placeholderDrawable;
    boolean toggleState;
    boolean secondaryToggleState;
    private TextView captionText;
    private TextView headerText;
    private TextView descriptionLabel;
    int selectedPosition;
    JSONObject playingItem;
    CustomImageView coverImage;
    private int sourceMode;
    private View footerView;
    private RecyclerView stepRecycler;
    private UserUploadsAdapter stepAdapter;
    private ViewStub userGalleryStub;
    private View userGalleryStub2;
    private int savedUserScroll;
    private View coverOverlay2;
    private CustomImageView coverImage2;
    private TextView allPhotosTab;
    private Button actionButton;
    private Button cancelButton;
    private TextView hintLabelA;
    private TextView allPhotosLabel;
    private TextView subtitleLabel;
    private TextView statusLabelB;
    private ModalContainerView modalContainer;
    private JSONObject mediaJson;
    private CustomCameraView cameraView;
    private SwipeRefreshLayout refreshLayoutA;
    private SwipeRefreshLayout gallerySwipe;
    JSONObject craftJson;
    private EditText titleEdit;
    private GalleryAdapter galleryAdapter;
    private CraftCropView cropView;
    private ContentLoadingProgressBar coverProgress;
    private int buttonPaddingH;
    private ViewStub galleryStub;
    private View galleryView;
    private View coverPlaceholder;
    private View cropContainer;
    private Button cropCancelButton;
    private Button coverNextButton;
    private RecyclerView emptyRecycler;
    private GalleryStrip activeCallback;
    private SwitchCompat autoplaySwitch;
    int containerWidth;
    CraftLocale localizer;
    UiHelper.FrameSize frame;
    public long craftId = -1;
    private boolean isAutoSave = true;
    private boolean isLoading = false;
    JSONObject pendingJson = null;
    boolean hasParentFragment = false;
    private boolean coverAnimationDone = false;
    private boolean hasPendingBack = false;
    private boolean isPreviewing = false;
    public boolean isActive = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler handler3 = new Handler();
    /**
     * Both labels are resolved once, when the fragment is constructed, so a later locale change
     * does not update them.
     */
    String viewLabel = StringResources.getString(R.string.view);
    String moveUpLabel = StringResources.getString(R.string.move_up);
    int currentIndex = -1;
    CraftLocale activeLocale;

    class MediaItem {
        Long id;
        int position;
        String url;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        public void loadFromJson(JSONObject json) {
            this.json = json;
            this.isLibrary = json.optBoolean("lib", false);
            this.id = json.optLong("id");
            this.url = json.optString("url");
            this.position = json.optInt("p");
            this.isVideo = json.optBoolean("isVideo", false);
            // Reloading from JSON clears uri, so an item is backed by either JSON or a Uri. A
            // missing "id" gives 0 rather than null, and a missing "p" gives position 0.
            this.uri = null;
        }

        /**
         * A Uri-backed item leaves json, id and url null.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }

        JSONObject json;

    }

    private class ItemHolder {

        View view;
        JSONObject json;

    }

    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText editText, View attachmentView, Long itemId, boolean isCardItem, View blockView) {
            super();
            this.editText = editText;
            this.attachmentView = attachmentView;
            this.id = itemId;
            this.isGroup = isCardItem;
        }

        /**
         * Rows ignore bulk visibility changes.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean force) {
        }

    }

    class VisibilityController {

        EditText editText;

        View primaryView;
        View secondaryView;
        View bottomView;
        View bottomView2;
        View actionView;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean visible, boolean force) {
            // Only bottomView2 follows the bulk visibility call.
            setViewVisible(bottomView2, visible, force);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean force) {
            setViewVisible(primaryView, visible, force);
        }

        public void setViewVisible(View view, boolean visible, boolean locked) {

            if (view != null) {

                // Showing cancels any running view animation and resets alpha to 1, so a
                // half-finished fade cannot leave the view transparent. Hiding sets GONE at once,
                // with no animation. Null views are ignored.
                if (visible) {

                    view.animate().cancel();
                    view.setAlpha(1);
                    view.setVisibility(View.VISIBLE);

                } else {
                    view.setVisibility(View.GONE);

                }

            }

        }

    }

    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only lengths 0 and 1 report a change. Emptying the field reports true, and typing
            // the first character reports false. A change that goes from empty to several
            // characters at once, such as a paste, makes no call.
            if (s != null) {
                String string = s.toString();
                if (string.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (string.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean hide);

    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;

        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView image, int imageRadius) {

            super(image);

            Drawable drawable = image.getDrawable();

            // Only bitmap drawables get rounded corners. A null or any other drawable falls back
            // to a light grey block of the same size.
            if (drawable != null && drawable instanceof BitmapDrawable) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(image.getContext().getResources(), bitmapDrawable.getBitmap());
                roundDrawable.setCornerRadius(imageRadius);
                shadowDrawable = roundDrawable;

            } else {

                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }

        }

        @Override
        public void onProvideShadowMetrics(Point point, Point point1) {

            // the shadow is drawn at twice the size of the dragged view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            point.set(shadowWidth, shadowHeight);
            // The touch point is the shadow's centre. A 100x80 view gives a 200x160 shadow touched
            // at (100, 80).
            point1.set(shadowWidth / 2, shadowHeight / 2);

        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView card, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Stores the wifi-only preference, applies the mode, then stops the job queue only when
     * wifi-only is on and wifi is not connected; otherwise the queue is started.
     */
    private void setSelectionState(boolean state) {

        try {

            autoplaySwitch.setChecked(state);
            SessionManager.getInstance().setSyncOnlyOnWifi(state);
            applySyncMode(state);

            if (state && !NetworkUtils.isWifiConnected(getContext())) {

                CraftApplication.getInstance().getJobQueue().stop();

            } else {

                CraftApplication.getInstance().getJobQueue().start();
            }

            // Equivalent to state || !isAutoSave. Turning wifi-only on always broadcasts the item
            // update. Turning it off broadcasts only when auto-save is off.
            if ((!state && !isAutoSave) || state) {
                BroadcastManagerHelper.triggerItemUpdate(getActivity(), craftJson, craftId);
            }

            updateHint();

        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

    }

    private void observeLocaleChanges() {
        LanguageDialogs.showAddTranslationDialog(getContext(), craftLocale -> {
            // Choosing the locale that is already active does nothing. activeLocale must be set
            // before the dialog returns, since its tag is read below.
            if (!craftLocale.equals(activeLocale)) {
                onChildStart();

                // This has to be read before activeLocale is replaced, or the old tag is lost.
                String previousLanguage = activeLocale.getLanguageTag();

                activeLocale = craftLocale;

                if (mediaJson != null) {

                    // The published list is edited while previewing, the draft list otherwise. If
                    // that list is missing, nothing is written.
                    String attr = isPreviewing ? "published" : "draft";

                    JSONArray publishedJsonArray = mediaJson.optJSONArray(attr);

                    if (publishedJsonArray != null) {

                        // swap the previous language for the new one in the list
                        JSONArray newJsonArray = new JSONArray();

                        int length = publishedJsonArray.length();
                        // Every entry equal to the old tag is dropped and the new tag is appended
                        // last, so the order changes. Switching fr to es turns ["en","fr","de"]
                        // into ["en","de","es"].
                        for (int i = 0; i < length; i++) {
                            String languageCodeItem = publishedJsonArray.optString(i);
                            if (languageCodeItem != null && !languageCodeItem.equals(previousLanguage)) {
                                newJsonArray.put(languageCodeItem);
                            }
                        }

                        newJsonArray.put(craftLocale.getLanguageTag());
                        try {
                            mediaJson.put(attr, newJsonArray);
                        } catch (JSONException e) {
                            // A failed put is logged and leaves the stored list as it was.
                            CrashReporter.logException(e);
                        }
                    }

                }

                // Callbacks, strings and the hint are refreshed only after activeLocale holds the
                // new locale.
                onLocaleSelected(activeLocale);
                applyStrings(activeLocale);
                updateHint();

            }
        });
    }

    private void updateTitleText() {
        String title = titleEdit.getText().toString();
        // TextUtils.isEmpty is true only for null or zero length, so a title made of spaces is
        // shown as typed, not as untitled.
        if (TextUtils.isEmpty(title)) {
            statusLabelB.setText(StringResources.getLocalizedString(localizer, R.string.untitled));
        } else {
            statusLabelB.setText(title);
        }
    }

    private void updatePreviewVisibility() {
        boolean isTopBarVisible = isGalleryOpen();
        // modalContainer is null until setupModalContainer runs. Until then only the gallery
        // decides whether the top bar counts as visible.
        if (modalContainer != null) {
            isTopBarVisible = isTopBarVisible || modalContainer.isOpen();
        }
        if (!isOverlayVisible() && !isTopBarVisible && isEditorVisible()) {
            // play is skipped when already playing, so the video is not restarted. Any overlay,
            // open gallery or open modal, or a hidden editor, pauses it.
            if (!coverImage.isPlaying()) {
                coverImage.play();
            }
        } else {
            coverImage.pause();
        }
    }

    public View getUserGalleryView() {
        // The stub is inflated only once. A non-null userGalleryStub2 marks that, and
        // ViewStub.inflate cannot be called a second time.
        if (userGalleryStub2 == null) {

            userGalleryStub2 = userGalleryStub.inflate();

            coverOverlay2 = userGalleryStub2.findViewById(R.id.preview_container);

            coverImage2 = (CustomImageView) userGalleryStub2.findViewById(R.id.preview_image_view);
            // The preview width is the container width minus the horizontal padding on both sides,
            // at ratio 1.3333334. With containerWidth 1080 and buttonPaddingH 48 the width is 984.
            // This local frame shadows the field of the same name and is the one the long-press
            // listener uses.
            final UiHelper.FrameSize frame = UiHelper.computeSize(containerWidth - buttonPaddingH * 2, 1.3333334F);
            coverImage2.getLayoutParams().width = frame.width;
            coverImage2.getLayoutParams().height = frame.height;

            Toolbar toolbar = (Toolbar) userGalleryStub2.findViewById(R.id.user_gallery_container_toolbar);

            toolbar.setNavigationOnClickListener(view -> hideUserGallery((Condition) null));

            refreshLayoutA = (SwipeRefreshLayout) userGalleryStub2.findViewById(R.id.user_gallery_swipe_refresh_layout);
            stepRecycler = (RecyclerView) userGalleryStub2.findViewById(R.id.user_gallery_recycler_view);

            this.stepAdapter = new UserUploadsAdapter(stepRecycler, refreshLayoutA);
            stepAdapter.setListener(new UserUploadsAdapter.UploadActionListener() {

                Interpolator interpolator;

                private void animateOverlay(final boolean go, Animator.AnimatorListener listener) {

                    float alpha, scale;

                    // Any running overlay animation is cancelled first. Each new one then starts
                    // from the alpha and scale values read below, so a quick long-press followed
                    // by a tap reverses from midway instead of jumping.
                    AnimatorSet animatorSet = previewAnimator;
                    if (animatorSet != null && animatorSet.isRunning()) {
                        previewAnimator.cancel();
                    }

                    previewAnimator = new AnimatorSet();

                    alpha = go ? 1 : 0;
                    // Showing animates to alpha 1 and scale 1. Hiding animates to alpha 0 and
                    // scale 0.6.
                    scale = go ? 1 : .6f;

                    // The overlay must be VISIBLE before its fade-in starts. On hide it stays
                    // visible until the caller's end listener sets it GONE.
                    if (go) coverOverlay2.setVisibility(View.VISIBLE);

                    ObjectAnimator previewAnimator1 = ObjectAnimator.ofFloat(coverOverlay2, View.ALPHA, coverOverlay2.getAlpha(), alpha).setDuration(160);
                    ObjectAnimator previewAnimator2 = ObjectAnimator.ofFloat(coverImage2, View.ALPHA, coverImage2.getAlpha(), alpha);
                    ObjectAnimator previewAnimator3 = ObjectAnimator.ofFloat(coverImage2, View.SCALE_X, coverImage2.getScaleX(), scale);
                    ObjectAnimator previewAnimator4 = ObjectAnimator.ofFloat(coverImage2, View.SCALE_Y, coverImage2.getScaleY(), scale);

                    AnimatorSet previewAnimatorSet = new AnimatorSet();

                    // Showing delays the image animators by 50 ms after the overlay begins. Hiding
                    // instead delays the overlay fade by 80 ms so the image shrinks first.
                    if (go) {
                        previewAnimatorSet.setStartDelay(50);
                    } else {
                        previewAnimator1.setStartDelay(80);
                    }

                    // This 350 ms applies to the three image animators, overriding their own
                    // durations. The overlay fade is outside this set and keeps its 160 ms.
                    previewAnimatorSet.setDuration(350);

                    if (go) {

                        // One overshoot interpolator is built lazily and reused across
                        // long-presses.
                        if (interpolator == null)
                            interpolator = new OvershootInterpolator(2f);

                        previewAnimatorSet.setInterpolator(interpolator);

                    } else {
                        previewAnimatorSet.setInterpolator(ViewAnimations.accelerateDecelerateInterpolator);
                    }

                    previewAnimatorSet.playTogether(previewAnimator2, previewAnimator3, previewAnimator4);

                    previewAnimator.playTogether(previewAnimator1, previewAnimatorSet);

                    if (listener != null) {
                        previewAnimator.addListener(listener);
                    }
                    previewAnimator.start();
                }

                @Override
                public void onUploadLongPressed(final JSONObject uploadJson, Drawable drawable) {

                    // display playable image
                    coverImage2.clearAll();
                    coverImage2.loadDrawable(drawable);
                    animateOverlay(true, new AnimatorListenerAdapter() {
                        // onAnimationEnd also runs after a cancel. This flag keeps the full media
                        // from loading when a tap has already started hiding the overlay.
                        boolean cancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {

                            if (!cancelled) {

                                // The drawable already on screen is also the placeholder, so the
                                // preview does not go blank while the full media loads.
                                coverImage2.prepare(uploadJson, frame.width, frame.height, drawable, true)
                                        .placeholder(drawable)
                                        .loadWithoutCallback();

                                if (uploadJson.optBoolean("isVideo", false)) {
                                    coverImage2.play();
                                }

                            }

                        }

                    });

                }

                @Override
                public void onUploadTapped(final JSONObject uploadJson) {

                    // Video is paused before the fade-out. At the end the image is cleared and the
                    // overlay hidden, so the next long-press starts from an empty view.
                    if (uploadJson.optBoolean("isVideo", false)) {
                        coverImage2.pause();
                    }

                    animateOverlay(false, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            coverImage2.clearAll();
                            coverOverlay2.setVisibility(View.GONE);
                        }
                    });

                }
            });

            stepAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JSONObject uploadJson, int position, RecyclerView.ViewHolder viewHolder) {
                    // When coverAnimationDone is set, the main gallery is closed before the upload
                    // is used.
                    if (coverAnimationDone) {
                        closeGallery();
                    }

                    if (activeCallback != null) {

                        // The strip is captured now because onDone runs later, after the modal
                        // closes, when activeCallback may already have changed.
                        final GalleryStrip strip = EditorFragment.this.activeCallback;

                        // A condition that returns true means no cover refresh happens once the
                        // fade ends.
                        hideUserGallery(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                return true;
                            }
                        });

                        dismissModalWithCallback(new Callback() {
                            @Override
                            public void onDone() {
                                MediaItem mediaItem = new MediaItem(uploadJson);
                                mediaItem.json = uploadJson;

                                CardView card = createCard(strip.context, mediaItem, strip);
                                strip.mediaToView.put(card, mediaItem);
                                strip.mediaOrder.add(card);
                                updateHint();
                            }
                        }, false);

                    } else if (!uploadJson.optBoolean("isVideo")) {

                        hideUserGallery(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                return true;
                            }
                        });

                        dismissModalWithCallback(new Callback() {
                            @Override
                            public void onDone() {
                                setCover(uploadJson);
                                updateHint();
                            }
                        }, false);
                    }

                }
            });

        }
        return userGalleryStub2;
    }

    private void hideUserGallery(final Condition condition) {
        if (userGalleryStub2 == null) {
            // Inflating first guarantees that stepRecycler and the listeners exist, even if the
            // gallery was never shown.
            getUserGalleryView();
        }

        // The scroll offset is saved before the fade starts.
        savedUserScroll = stepRecycler.computeVerticalScrollOffset();

        // The view fades to alpha 0 and is then set GONE. Whoever shows it again has to set alpha
        // back to 1.
        userGalleryStub2
                .animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onHideFinished();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onHideFinished();
                    }

                    // Runs on both cancel and end, so the gallery is reset and hidden even when
                    // the fade is interrupted.
                    private void onHideFinished() {
                        resetGallery();
                        userGalleryStub2.setVisibility(View.GONE);

                        hasPendingBack = false;

                        // canDismiss is evaluated here, when the fade finishes, not when
                        // hideUserGallery is called. A null condition refreshes the cover 50 ms
                        // later through cameraView. A condition refreshes at once only when it
                        // returns false. Nothing is refreshed once coverAnimationDone is set.
                        if (condition != null) {
                            if (!condition.canDismiss()) {
                                if (!coverAnimationDone) {
                                    refreshCoverState();
                                }
                            }
                        } else {
                            if (!coverAnimationDone) {
                                cameraView.postDelayed(EditorFragment.this::refreshCoverState, 50);
                            }
                        }
                    }
                });

    }

    public View getGalleryView() {
        if (galleryView == null) {

            // With hasParentFragment set, the parent must be a CraftItemFragment2. Its container
            // is reused instead of inflating this fragment's own stub.
            if (hasParentFragment) {
                CraftItemFragment2 parentFragment = (CraftItemFragment2) getParentFragment();
                galleryView = parentFragment.getGalleryContainer();

            } else {
                galleryView = galleryStub.inflate();
            }

            cancelButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);
            actionButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);
            Toolbar toolbar = (Toolbar) galleryView.findViewById(R.id.gallery_container_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeGallery();
                }
            });

            allPhotosLabel = (TextView) galleryView.findViewById(R.id.all_photos_text_view);
            hintLabelA = (TextView) galleryView.findViewById(R.id.latest_photos_text_view);

            allPhotosTab = (TextView) galleryView.findViewById(R.id.gallery_container_toolbar_see_all_photos);
            allPhotosTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLoading = true;
                    reloadGallery();
                }
            });

            coverPlaceholder = galleryView.findViewById(R.id.gallery_list_container);
            cropContainer = galleryView.findViewById(R.id.gallery_crop_container);

            coverProgress = (ContentLoadingProgressBar) galleryView.findViewById(R.id.gallery_crop_image_view_progress_bar);
            cropView = (CraftCropView) galleryView.findViewById(R.id.gallery_crop_image_view);
            cropView.setViewportRatio(1.3333334F);

            gallerySwipe = (SwipeRefreshLayout) galleryView.findViewById(R.id.gallery_swipe_refresh_layout);
            emptyRecycler = (RecyclerView) galleryView.findViewById(R.id.gallery_recycler_view);

            galleryAdapter = new GalleryAdapter(emptyRecycler, gallerySwipe);
            galleryAdapter.setPagingListener(new GalleryAdapter.PagingListener() {
                @Override
                public void onLoadMore() {
                    // loadGallery receives activeCallback as it currently stands, which is null
                    // when no strip is waiting for media.
                    loadGallery(activeCallback);
                }

                @Override
                public void onRefresh2() {
                    reloadGallery();
                }
            });

            galleryAdapter.setItemClickListener((view, imagePathUri, photoChosen, chosenMedia, ratio, aligned, drawable) -> {

                if (imagePathUri != null) {
                    imagePathUri = imagePathUri.replace("file://", "");
                }

                final File file = new File(imagePathUri);

                if (file != null && file.exists()) {

                    // gallery images outside the editor ratio go through the cropper first
                    if (photoChosen || ratio == 1.3333334F) {

                        runAfterCondition(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                handleCroppedImage(file, photoChosen, chosenMedia, ratio, aligned, drawable);
                                return true;
                            }
                        });

                    } else {

                        showCoverImage(file, file);

                    }

                } else {
                    // A missing file closes the gallery before the toast is shown.
                    closeGallery();
                    ToastUtils.show(getContext(), "File not found");
                }
            });

            getItemProvider().mark("initGallery");

            // Same id as cancelButton, so both fields refer to one view.
            cropCancelButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);

            cropCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeGallery();
                }
            });

            // Same id as actionButton, so both fields refer to one view.
            coverNextButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);

            coverNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setCancelListener((DialogInterface.OnCancelListener) null);

                    runAfterCondition(new Condition() {
                        @Override
                        public boolean canDismiss() {
                            // The crop and the file write run on a background thread.
                            // cropView.getImageBitmap() is read on the main thread when execute is
                            // called, and onCropped runs back on the main thread. Returning true
                            // does not wait for the task.
                            new AsyncTask<Bitmap, Void, File>() {

                                boolean isAligned;

                                @Override
                                protected File doInBackground(Bitmap... params) {
                                    return cropImage(params);
                                }

                                @Override
                                protected void onPostExecute(File file) {
                                    onCropped(file);
                                }

                                protected void onCropped(File mFile) {
                                    if (mFile != null) {
                                        Uri uri = Uri.fromFile(mFile);
                                        addMediaFromFile(mFile, uri, isAligned);
                                    } else {
                                        ToastUtils.show(getActivity(), R.string.gallery_image_select_error);
                                    }
                                    // The progress indicator is hidden whether or not a file was
                                    // produced.
                                    hideProgress();
                                }

                                protected File cropImage(Bitmap... bitmaps) {
                                    File targetFile = null;
                                    // isAligned is reset before each crop. It is read in
                                    // onPostExecute, which runs on the main thread after
                                    // doInBackground returns.
                                    isAligned = false;
                                    if (bitmaps.length > 0) {

                                        try {

                                            // A null source bitmap throws inside the try before
                                            // targetFile is set. Null is then returned and the
                                            // error toast is shown.
                                            Bitmap initialBitmap = bitmaps[0];
                                            // Both ratios are rounded to two decimals, so a
                                            // one-pixel difference does not count. A 1200x900
                                            // source gives 1.33, and a 1199x900 crop gives 1.3322,
                                            // which also rounds to 1.33.
                                            float initialRatio = StringUtils.roundFloat((float) initialBitmap.getWidth() / initialBitmap.getHeight(), 2);

                                            Bitmap bitmap = cropView.b();
                                            float ratio = StringUtils.roundFloat((float) bitmap.getWidth() / bitmap.getHeight(), 2);

                                            String targetFileName = StorageUtils.generateFileName("crop");
                                            targetFile = StorageUtils.getDcimFile(targetFileName);

                                            targetFile = StorageUtils.saveBitmapToFile(getActivity(), bitmap, targetFile);

                                            // unscaled crops keeping the source ratio count as aligned
                                            boolean localIsAligned = cropView.getScale() == 1 && initialRatio == ratio;
                                            if (localIsAligned) {
                                                isAligned = true;
                                            }

                                        } catch (Exception e) {

                                            CrashReporter.logException(e);

                                        }

                                    }

                                    return targetFile;

                                }
                            }.execute(cropView.getImageBitmap());
                            return true;
                        }
                    });
                }
            });

            // Labels are updated only after all the gallery views above are bound.
            updateSourceLabels();

        }
        return galleryView;
    }

    private void addMediaFromFile(File file, Uri uri, boolean chosenState) {
        // On tablets the file always goes to the camera preview. Without an active strip,
        // requestCoverPermissions(false) is called first.
        if (DeviceUtils.isTablet()) {
            if (activeCallback != null) {

                cameraView.setImagePreview(uri, file);

            } else {

                requestCoverPermissions(false);

                cameraView.setImagePreview(uri, file);

            }

        } else {
            // On phones an active strip takes the media and is then cleared, so the next pick
            // becomes the cover.
            if (activeCallback != null) {
                addMedia(activeCallback, uri, file, false, false);
                activeCallback = null;
            } else {
                // The new cover JSON is cached under rootItemId before it is loaded and applied.
                coverMediaJson = buildMediaJson(uri, false);

                CollectionFolderCache.updateCoverMedia(rootItemId, coverMediaJson, false);

                loadCover(coverMediaJson, false, null);

                applyCover(coverMediaJson, file, chosenState);
            }
        }
    }

    public void setupModalContainer() {

        // The container is fetched from the parent only once, and the parent must be a
        // CraftItemFragment2. The listeners below are replaced on every call.
        if (modalContainer == null) {
            modalContainer = ((CraftItemFragment2) getParentFragment()).getModalContainer();
            modalContainer.setIsEditor(true);
        }

        modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerViewListener() {
            @Override
            public void onOpening(ModalContainerView modalContainerView) {

                // Opening hides the editor and paints the window with the camera background
                // colour. That drawable is created once and reused.
                rootLayout.setVisibility(View.GONE);

                if (placeholderDrawable == null) {
                    placeholderDrawable = new ColorDrawable(AppResources.getColor2(R.color.default_editor_background_color_camera));
                }

                getActivity().getWindow().setBackgroundDrawable(placeholderDrawable);

                if (getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2)) {
                    ((CraftItemFragment2) getParentFragment()).onEditorModalOpening(true);
                }

                onModalOpened();

                pausePreviewIfNeeded();
            }

            @Override
            public void onOpened(ModalContainerView modalContainerView) {

            }

            @Override
            public void onClosing(ModalContainerView modalContainerView) {

                if (getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2)) {
                    ((CraftItemFragment2) getParentFragment()).onEditorModalClosing(true);
                }
            }

            @Override
            public void onClosed(final ModalContainerView modalContainerView) {

                // Closing reverses the opening steps: restart the preview, restore the editor
                // background, then show the root layout again.
                onModalClosed();

                startPreviewIfVisible();

                if (fallbackDrawable == null) {
                    fallbackDrawable = new ColorDrawable(AppResources.getColor2(R.color.default_editor_background_color));
                }

                getActivity().getWindow().setBackgroundDrawable(fallbackDrawable);

                rootLayout.setVisibility(View.VISIBLE);

            }
        });

        if (modalContainer != null) {

            modalContainer.setShowVideoTooltip(false);
            modalContainer.getImageView().setOverlayState(false, false);
            modalContainer.setToolbarHeight(scrollOffset);
            modalContainer.setIsEditor(true);
            modalContainer.setGalleryGridAdapterListener(new ModalContainerView.GalleryListener() {
                @Override
                public void onCloseGallery() {
                    EditorFragment.this.closeModalGallery();
                }

                @Override
                public void onBackGallery() {
                    restoreStrip(activeCallback);
                }

                @Override
                public void onCancelGallery() {
                    loadGallery(activeCallback);
                }
            });

            modalContainer.setOnClickListener(toolbarClickListener);

            modalContainer.setModalContainerViewMultipleCaptureListener(new ModalContainerView.MultipleCaptureListener() {
            });

            modalContainer.setOnGalleryMediaItemClickListener((view, imagePathUri, photoChosen, chosenMedia, ratio, aligned, drawable) -> {

                if (imagePathUri != null) {
                    imagePathUri = imagePathUri.replace("file://", "");
                }
                final File file = new File(imagePathUri);
                if (file != null && file.exists()) {

                    // Same exact float comparison as in the gallery handler: 4f / 3f matches,
                    // 1.33F does not.
                    if (photoChosen || ratio == 1.3333334F) {

                        handleCroppedImage(file, photoChosen, chosenMedia, ratio, aligned, drawable);

                    } else {

                        // The camera preview is stopped before the chosen file is shown as the
                        // cover.
                        cameraView.stopPreviewInternal(true);
                        showCoverImage(file, file);

                    }

                } else {
                    // Unlike the gallery handler, a missing file leaves the modal open and only
                    // shows the toast.
                    ToastUtils.show(getContext(), "File not found");
                }

            });

            refreshEmptyState();
        }

    }

}

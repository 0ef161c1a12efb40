package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import java.util.ArrayList;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    boolean isReadOnly;
    int selectedIndex;
    private boolean editMode;
    private String boardTitle;
    private int craftColor;
    private int dragOffsetX;
    private TextView captionLabelE;
    private Button actionButton;
    private TextView captionLabelA;
    private boolean inflated;
    private int cornerRadius;
    private int verticalSpacing;
    View coverProgressContainer;
    private CustomCameraView cameraView;
    private RelativeLayout rootLayout;
    JSONObject craftJson;
    JSONObject coverMediaJson;
    private HomeWidgets listener;
    private FrameLayout contentContainer;
    private View contentView;
    private String boardHint;
    private String mediaLabel;
    private String materialsHeader2;
    private String stepsHeader2;
    private String checkIcon;
    private String labelB;
    int containerWidth;
    View editFrame;
    CraftLocale localizer;
    Runnable pendingAction;
    private boolean isLoading = false;
    boolean hasParentFragment = false;
    private String cameraLabel = StringResources.getString(R.string.camera, new Object[0]);
    private String galleryLabel = StringResources.getString(R.string.gallery, new Object[0]);
    private String deleteLabel = StringResources.getString(R.string.delete, new Object[0]);
    private String playVideoLabel = StringResources.getString(R.string.play_video, new Object[0]);
    private String selectPictureLabel = StringResources.getString(R.string.select_picture_from, new Object[0]);
    boolean isMoving = false;
    Handler handler3 = new Handler();
    String viewLabel = StringResources.getString(R.string.view, new Object[0]);
    String moveUpLabel = StringResources.getString(R.string.move_up, new Object[0]);
    String moveDownLabel = StringResources.getString(R.string.move_down, new Object[0]);
    String coverPhotoLabel = StringResources.getString(R.string.cover_photo, new Object[0]);
    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);
    int activeIndex = -1;

    /**
     * Shows the current length against a limit, for example "12 / 140". A null Editable shows "0 /
     * 140".
     */
    private class CharCounterWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView textView, int maxLength) {
            this.counterView = textView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                int length = s.length();
                this.counterView.setText(length + " / " + this.maxLength);
            } else {
                this.counterView.setText("0 / " + this.maxLength);
            }
        }
    }

    class MediaItem {
        Long id;
        JSONObject json;
        String url;
        int position;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * Missing keys fall back to the org.json defaults: 0 for id and position, an empty string
         * for url, and false for both flags. uri is cleared so the item is backed only by the
         * JSON.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            this.isLibrary = json.optBoolean("lib", false);
            this.id = json.optLong("id");
            this.url = json.optString("url");
            this.position = json.optInt("p");
            this.isVideo = json.optBoolean("isVideo", false);
            this.uri = null;
        }

        /**
         * An item built from a Uri has no JSON, and its id stays null.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText drawbleEditText, View view, Long id2, boolean isDirection, View bottomView) {
            super();
            this.editText = drawbleEditText;
            this.attachmentView = view;
            this.id = id2;
            this.isGroup = isDirection;
        }

        /**
         * Overridden to do nothing, so calls that cascade visibility leave material rows
         * unchanged.
         */
        @Override
        public void setAllVisibility(boolean enabled, boolean cascade) {
        }
    }

    class VisibilityController {
        View bottomView2;
        View secondaryView;
        View actionView;
        View primaryView;
        View bottomView;
        EditText editText;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean isVisible, boolean focus) {
            setViewVisible(this.bottomView2, isVisible, focus);
        }

        public void showPrimaryView(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean isVisible, boolean focus) {
            setViewVisible(this.primaryView, isVisible, focus);
        }

        public void setViewVisible(View view, boolean isVisible, boolean focus) {
            if (view != null) {
                if (isVisible) {
                    // A running animation is cancelled and alpha is reset to 1. Otherwise an
                    // unfinished fade-out could leave a view that is VISIBLE but transparent.
                    view.animate().cancel();
                    view.setAlpha(1.0f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    // GONE also removes the view from layout, not just from sight. A null view is
                    // ignored in both branches.
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);
            Drawable drawable = imageView.getDrawable();
            // A missing or non-bitmap drawable gives a solid color shadow instead of a rounded
            // copy of the image.
            if (drawable == null || !(drawable instanceof BitmapDrawable)) {
                this.shadowDrawable = new ColorDrawable(-3355444);
            } else {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                roundedBitmapDrawable.setCornerRadius(radius);
                this.shadowDrawable = roundedBitmapDrawable;
            }
        }

        // The shadow is drawn at twice the size of the dragged view, touched at its center.
        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            this.shadowWidth = getView().getWidth() * 2;
            this.shadowHeight = getView().getHeight() * 2;
            // Bounds are set here because the framework requests the metrics before it calls
            // onDrawShadow, and draw uses these bounds.
            this.shadowDrawable.setBounds(0, 0, this.shadowWidth, this.shadowHeight);
            outShadowSize.set(this.shadowWidth, this.shadowHeight);
            outShadowTouchPoint.set(this.shadowWidth / 2, this.shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            this.shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem mediaItem, JSONObject jSONObject);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getItemProvider().mark("activityOpen");
        // Without an activity no view is created.
        if (getActivity() == null) {
            return null;
        }
        this.verticalSpacing = AppResources.getDimensionPixelSize2(R.dimen.editor_toolbar_shadow_size);
        this.cornerRadius = AppResources.getDimensionPixelSize2(R.dimen.direction_image_corner_radius);
        this.craftColor = AppResources.getColor2(R.color.core_craft);
        this.dragOffsetX = AppResources.getColor2(R.color.core_ice);
        this.hasParentFragment = getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2);
        // The locale is taken from the parent fragment when there is one, otherwise from
        // craftJson, otherwise the default. loadLabels reads localizer, so it must run after this.
        if (this.hasParentFragment) {
            this.localizer = ((CraftItemFragment2) getParentFragment()).getLocale();
        } else {
            this.localizer = this.craftJson != null ? CraftLocale.fromJson(this.craftJson) : CraftLocale.getDefault();
        }
        // Until this runs, the label fields hold strings from the field initializers, which are
        // not tied to the craft's locale.
        loadLabels();

        // On wide screens content is laid out at the container width instead of the full screen
        // width.
        if (DeviceUtils2.isWideScreen(getContext())) {
            this.containerWidth = DeviceUtils2.getContainerWidth();
        } else {
            this.containerWidth = DeviceUtils2.getScreenWidth(getContext());
        }

        applyTextStyles();

        // On a second onCreateView the existing container is reused instead of inflating again.
        // Its cover layout is reset first and then set to match whether cover media is present.
        if (this.contentContainer != null) {
            this.coverProgressContainer.setVisibility(View.GONE);
            updateCoverLayout(false);
            this.cameraView = new CustomCameraView(getAppContext());
            this.cameraView.setActivity(getActivity());
            refreshEmptyState();
            this.contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updateCoverLayout(this.coverMediaJson != null);
            // The inflated flag is set only when a listener exists to be notified. With no
            // listener the editor counts as not inflated even though the view is returned.
            if (this.listener != null) {
                this.listener.onEditorInflated();
                this.inflated = true;
            }
            return this.contentContainer;
        }
        // The editor layout is inflated right away only when the parent is on tab 1 or when
        // editMode is set. In every other case the container is returned empty.
        this.contentContainer = new FrameLayout(getContext());
        if (this.hasParentFragment && ((CraftItemFragment2) getParentFragment()).getCurrentTab() == 1) {
            inflateEditor(inflater, savedInstanceState);
        } else if (this.editMode) {
            inflateEditor(inflater, savedInstanceState);
        } else {
            // Inflation is deferred until the editor is shown.
            this.pendingAction = new Runnable() {
                @Override
                public void run() {
                    EditorFragment.this.inflateEditor(inflater, savedInstanceState);
                }
            };
        }
        return this.contentContainer;
    }

    public void loadLabels() {
        this.cameraLabel = StringResources.getLocalizedString(this.localizer, R.string.camera, new Object[0]);
        this.galleryLabel = StringResources.getLocalizedString(this.localizer, R.string.gallery, new Object[0]);
        this.deleteLabel = StringResources.getLocalizedString(this.localizer, R.string.delete, new Object[0]);
        this.playVideoLabel = StringResources.getLocalizedString(this.localizer, R.string.play_video, new Object[0]);
        this.selectPictureLabel = StringResources.getLocalizedString(this.localizer, R.string.select_picture_from, new Object[0]);
        this.checkIcon = StringResources.getLocalizedString(this.localizer, R.string.icon_check, new Object[0]);
        this.labelB = StringResources.getLocalizedString(this.localizer, R.string.icon_exclamation_circle, new Object[0]);
        this.mediaLabel = StringResources.getLocalizedString(this.localizer, R.string.craft_item_image_upload, new Object[0]);
        this.materialsHeader2 = StringResources.getLocalizedString(this.localizer, R.string.header_materials, new Object[0]);
        this.stepsHeader2 = StringResources.getLocalizedString(this.localizer, R.string.header_steps, new Object[0]);
        this.boardHint = StringResources.getLocalizedString(this.localizer, R.string.new_board_hint, new Object[]{CraftApplication.getInstance().getPrefs().getDisplayName()});
        this.viewLabel = StringResources.getLocalizedString(this.localizer, R.string.view, new Object[0]);
        this.moveUpLabel = StringResources.getLocalizedString(this.localizer, R.string.move_up, new Object[0]);
        this.moveDownLabel = StringResources.getLocalizedString(this.localizer, R.string.move_down, new Object[0]);
        this.coverPhotoLabel = StringResources.getLocalizedString(this.localizer, R.string.cover_photo, new Object[0]);
        this.completeBeforePublishLabel = StringResources.getLocalizedString(this.localizer, R.string.please_complete_the_following_before_publishing, new Object[0]);
        this.titleLabelText = StringResources.getLocalizedString(this.localizer, R.string.title, new Object[0]);
        this.materialsHeader = StringResources.getLocalizedString(this.localizer, R.string.header_materials, new Object[0]);
        this.stepsHeader = StringResources.getLocalizedString(this.localizer, R.string.header_steps, new Object[0]);
        this.selectBoardLabel = StringResources.getLocalizedString(this.localizer, R.string.select_a_board, new Object[0]);
        this.boardTitle = StringResources.getLocalizedString(this.localizer, R.string.show_advanced, new Object[0]);
    }

    private void inflateEditor(LayoutInflater inflater, Bundle savedInstanceState) {
        // Nothing is inflated unless the activity is active, and inflateEditor may run later
        // through pendingAction.
        if (isActivityActive()) {
            // With attachToRoot set to true, inflate returns the root passed in. contentView is
            // therefore the container itself, and later findViewById calls search the inflated
            // layout through it.
            this.contentView = getLayoutInflater().inflate(R.layout.fragment_editor, this.contentContainer, true);
            setupViews(inflater, savedInstanceState);
        }
    }

    void setupViews(LayoutInflater inflater, Bundle savedInstanceState) {
        getItemProvider().mark("inflate");
        // bindViews assigns the fields that initViews, initSections and the later steps read, so
        // it must run first.
        bindViews();
        getItemProvider().mark("setupViewsBg");
        initViews(inflater, savedInstanceState);
        this.rootLayout.requestFocus();
        // Scrolling is locked during setup and released 600 ms later by the posted task at the end
        // of this method.
        this.scrollView.scrollLocked = true;
        initSections();
        if (this.listener != null) {
            this.listener.onEditorInflated();
            this.inflated = true;
        }
        applyLocale(this.localizer, true);
        applyStrings(this.activeLocale);
        initActionButton();
        refreshActivityState();

        this.scrollView.postDelayed(() -> scrollView.scrollLocked = false, 600L);
    }

    private void initSections() {
        this.viewListC = new ArrayList<>();
        this.viewListC.add(this.introContainer);
        this.viewListC.add(this.dragLayout);
        this.viewListC.add(this.dividerA);
        this.viewListC.add(this.draftBannerContainer);
        this.viewListC.add(this.directionsContainer);
        this.viewListC.add(this.directionsButtonsContainer);
        this.viewListC.add(this.publishButton);
        this.viewListC.add(contentView.findViewById(R.id.materials_header_spacing));
        this.viewListC.add(contentView.findViewById(R.id.directions_header_spacing));

        // Sections are hidden for a craft that is neither new nor translated. optString with a
        // null fallback returns null only when "translatedFrom" is absent. craftJson must be
        // non-null here, because it is dereferenced without a check.
        if (!this.craftJson.optBoolean("newCraft", false) && !(this.craftJson.optString("translatedFrom", null) != null)) {
            setSectionsVisible(false, (Animator.AnimatorListener) null);
            try {
                // When this branch runs, "newCraft" was already absent or false; the put records
                // false explicitly. Any exception from put is only logged and does not stop setup.
                this.craftJson.put("newCraft", false);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    private void bindViews() {
        if (isActivityActive()) {
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.main_layout);
            hasItems = contentView.findViewById(R.id.video_editor_section);
            hasSections = contentView.findViewById(R.id.btn_change_theme);
            hasSections.setOnClickListener(clicked -> openThemePicker());
            coverPlaceholderView = contentView.findViewById(R.id.btn_change_song);
            coverPlaceholderView.setOnClickListener(clicked -> openMusicPicker());
            publishButton = (Button) contentView.findViewById(R.id.btn_publish);
            headerContainer = (ViewGroup) contentView.findViewById(R.id.music_picker_view_container);
            footerView2 = contentView.findViewById(R.id.creating_video_msg_text_view);
            // The buffering message starts hidden and fully transparent, so showView can bring it
            // in from zero.
            footerView2.setVisibility(View.GONE);
            footerView2.setAlpha(0);
            coverImage = (CustomImageView) contentView.findViewById(R.id.image_view_video_editor);
            contentView.findViewById(R.id.video_editor_icon_play).setOnClickListener(clicked -> VideoPlayerActivity.start(getContext(), craftJson, null, craftId));
            videoEditorTitle = (TextView) contentView.findViewById(R.id.video_editor_section_header_title);
            coverImage.setOnClickListener(clicked -> coverImage.togglePlayback());
            coverImage.applyMuteSetting("editor_video_player_mute", true);
            coverImage.setCraftMediaPlayerListener(new PlaybackListener() {
                @Override
                public void onPrepared() {
                }

                @Override
                public void onError(Throwable error, Uri uri) {
                    ViewAnimations.hideView(EditorFragment.this.footerView2);
                }

                @Override
                public void onFirstFrame() {
                    ViewAnimations.hideView(EditorFragment.this.footerView2);
                }

                @Override
                public void onBuffering(int percent) {
                    // Playback callbacks can arrive when footerView2 is null, so this case is
                    // ignored.
                    if (EditorFragment.this.footerView2 == null) {
                        return;
                    }
                    // The message is shown only when it is not already visible, so repeated
                    // buffering updates do not restart the animation.
                    if (EditorFragment.this.footerView2.getVisibility() != View.VISIBLE) {
                        ViewAnimations.showView(EditorFragment.this.footerView2);
                    }
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onComplete() {
                }
            });

            mediaFrame = (FrameLayout) contentView.findViewById(R.id.video_trimmer_container);
            bannerViewA = contentView.findViewById(R.id.advanced_container);
            emptyStateView = contentView.findViewById(R.id.header_top_spacing);
            emptyStateView.setVisibility(View.GONE);
            bannerViewB = contentView.findViewById(R.id.advanced_header);
            bannerViewA.setVisibility(View.GONE);
            bannerViewB.setVisibility(View.GONE);
            bannerLabelA = (TextView) contentView.findViewById(R.id.advanced_header_title);
            bannerLabelB = (TextView) contentView.findViewById(R.id.advanced_header_icon);
            if (isActivityActive()) {
                videoDuration = DisplayUtils.getDisplayMetrics2(getActivity()).heightPixels;
            }

            captionLabelF = (TextView) this.contentView.findViewById(R.id.edit_photo_msg_container_text_view);
            addText = (TextView) this.contentView.findViewById(R.id.create_collection_text_view);

            menuView = this.contentView.findViewById(R.id.offline_message_container);
            captionLabelE = (TextView) this.menuView.findViewById(R.id.offline_message_text_view);
            captionLabelD = (TextView) this.menuView.findViewById(R.id.offline_message_text_view_subtitle);
            this.menuView.setAlpha(0.0f);
            editFrame = this.contentView.findViewById(R.id.onboarding_editor_view);
            this.snackbarContainer = this.contentView.findViewById(R.id.snackbar_container);

            View popupView = getInflater().inflate(R.layout.view_tooltip, null);

            this.popupLabel = (TextView) popupView.findViewById(R.id.text_view_tooltip);
            this.popupOffset = AppResources.getDimensionPixelOffset2(R.dimen.tooltip_margin_top);
            this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setContentView(popupView);
            this.popupWindow.setBackgroundDrawable(null);

            this.progressContainer = this.contentView.findViewById(R.id.tf_title_container);
            this.errorContainer = this.contentView.findViewById(R.id.tf_subtitle_container);
            this.emptyStateContainer = this.contentView.findViewById(R.id.tf_description_container);
            this.introContainer = this.contentView.findViewById(R.id.materials_section_header);
            // This cast requires the header's parent to be a LinearLayout. A different parent type
            // would throw ClassCastException here.
            this.rowOffset = ((LinearLayout.LayoutParams) this.introContainer.getLayoutParams()).topMargin;
            this.draftBannerContainer = this.contentView.findViewById(R.id.directions_section_header);
            this.highlightColor = AppResources.getColor2(R.color.editor_hightlight_color);
            this.fadeColor = AppResources.getColor2(R.color.editor_hightlight_error_color);
            this.tileView = this.rootLayout.findViewById(R.id.publish_container);
            this.cropLeft = AppResources.getColor2(R.color.overlay_color);
            this.mediaPaddingC = AppResources.getDimensionPixelSize2(R.dimen.editor_edit_text_btn_remove_size);
            this.buttonPaddingH = AppResources.getDimensionPixelOffset2(R.dimen.spacing_inset);
            this.cardMargin = AppResources.getDimensionPixelOffset2(R.dimen.spacing_medium);
            this.cellWidth = AppResources.getDimensionPixelSize2(R.dimen.spacing_large);
            this.cellHeight = AppResources.getDimensionPixelSize2(R.dimen.spacing_xlarge);
            this.buttonPaddingV = AppResources.getDimensionPixelOffset2(R.dimen.spacing_inset_half);
            this.cellMarginB = AppResources.getDimensionPixelSize2(R.dimen.spacing_xxlarge);
            this.cellMarginC = this.cellWidth;
            this.createFolderContainer = this.contentView.findViewById(R.id.collections_container);
            this.createFolderOverlay = this.contentView.findViewById(R.id.collections_add_container);
            this.createFolderPanel = this.contentView.findViewById(R.id.collections_add_container_form);
            this.searchButtonB = (Button) this.contentView.findViewById(R.id.collections_add_container_close_button);
            this.createFolderButton = (Button) this.contentView.findViewById(R.id.collections_add_container_save_button);
            this.folderNameInput = (EditText) this.contentView.findViewById(R.id.collections_add_container_edit_text);
            this.searchButtonB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditorFragment.this.hideCreateFolderInput();
                }
            });
            View actionsContainer = this.contentView.findViewById(R.id.cover_layout_container);
            this.viewListB = new ArrayList<>();
            this.viewListB.add(actionsContainer);
            this.viewListB.add(this.progressContainer);
            this.viewListB.add(this.errorContainer);
            this.viewListB.add(this.emptyStateContainer);
            this.viewListB.add(this.dragLayout);
            this.viewListB.add(this.introContainer);
            this.viewListB.add(this.dividerA);
            this.viewListB.add(this.draftBannerContainer);
            this.viewListB.add(this.directionsButtonsContainer);
            this.viewListB.add(this.createFolderContainer);
            this.viewListB.add(this.keepOfflineContainer);
            this.viewListB.add(this.addDirectionButton);
            this.viewListB.add(this.addDirectionGroupButton);
            this.viewListB.add(this.addMaterialButton);
            this.viewListB.add(this.addMaterialGroupButton);
            loadAutomations();
            // In debug builds the root layout gives up focus and stays unfocusable.
            if (Logger.DEBUG) {
                this.rootLayout.clearFocus();
                this.rootLayout.setFocusable(false);
            }
        }
    }

    private void openMusicPicker() {
        if (this.itemAdapter != null) {
            this.itemAdapter.open();
        }
    }

    private void openThemePicker() {
        if (this.mediaItems != null) {
            // Any playing preview is paused before the dialog is shown.
            pausePreviewIfNeeded();
            // The theme dialog is built once and reused on later opens. The picker does nothing
            // while mediaItems is null.
            if (this.dialog == null) {
                this.dialog = DialogHelper.showThemeDialog(getActivity(), this.mediaItems, new DialogHelper.OnThemeSelectedListener() {
                    @Override
                    public void onThemeSelected(JSONObject theme) {
                        EditorFragment.this.addDirectionSet(EditorFragment.this.audioTrackId, theme.optString("id"));
                    }
                });
            }
            if (this.dialog != null) {
                this.dialog.show();
            }
        }
    }

    private void showOverlay() {
        clearTransientState();
        // Text fields stay disabled while the overlay is up and are re-enabled in hideOverlay.
        for (EditorRow row : this.activeCallbacks) {
            row.editText.setEnabled(false);
        }
        // A fade still running from a previous show or hide is cancelled first. Otherwise two
        // alpha animations would drive the same views at once.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        dismissKeyboard();
        prepareOverlayViews();
        // The dim views are created lazily and kept for later shows.
        if (this.headerView == null) {
            this.headerView = new View(getContext());
            this.headerView.setBackgroundResource(R.color.transparent_black_60);
        }
        if (this.footerView == null) {
            this.footerView = new View(getContext());
            this.footerView.setBackgroundResource(R.color.transparent_black_60);
        }
        this.headerView.setAlpha(0.0f);
        this.headerView.setVisibility(View.VISIBLE);
        this.footerView.setAlpha(0.0f);
        this.footerView.setVisibility(View.VISIBLE);
        this.editPhotoMessageContainer.setAlpha(0.0f);
        this.editPhotoMessageContainer.setVisibility(View.VISIBLE);
        // The header dims everything above the directions container, measured in absolute position
        // minus the current scroll offset. An absolute top of 900 with scrollOffset 300 gives a
        // 600 px header.
        int headerHeight = UiHelper.getAbsoluteTop(this.directionsContainer) - this.scrollOffset;

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        this.headerView.setLayoutParams(headerParams);
        int footerHeight = this.footerFrame.getBottom() - UiHelper.getAbsoluteTop(this.createFolderContainer) + this.scrollOffset + this.buttonPaddingH;
        // The footer covers from the top of the folders container down to the bottom of
        // footerFrame, shifted by the scroll offset and extended by the inset padding. With bottom
        // 2000, container top 1500, scrollOffset 300 and padding 16, the height is 2000 - 1500 +
        // 300 + 16 = 816 px.
        android.widget.FrameLayout.LayoutParams footerParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, footerHeight, 83);
        this.footerView.setLayoutParams(footerParams);
        // A view that already has a parent cannot be added again without an exception, so the dim
        // views are attached only on first use.
        if (this.headerView.getParent() == null) {
            this.footerFrame.addView(this.headerView);
        }
        if (this.footerView.getParent() == null) {
            this.footerFrame.addView(this.footerView);
        }
        this.animatorSet = new AnimatorSet();
        // Each animator is given only an end value, so it animates from the current alpha. That
        // alpha was set to 0 just above, which makes this a fade-in from transparent.
        this.animatorSet.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(this.headerView, "alpha", new float[]{1.0f}),
                ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{1.0f}),
                ObjectAnimator.ofFloat(this.editPhotoMessageContainer, "alpha", new float[]{1.0f})});
        this.animatorSet.setInterpolator(new AccelerateInterpolator());
        this.animatorSet.setDuration((long) this.animDuration);
        this.animatorSet.start();
    }

    private void hideOverlay() {
        restoreKeyboard();
        // A running show animation is cancelled first, so the fade-out starts from a settled state
        // rather than racing the fade-in.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        for (EditorRow row : this.activeCallbacks) {
            row.editText.setEnabled(true);
        }
        this.animatorSet = new AnimatorSet();
        // Explicit start and end values make the fade-out always run from fully opaque, whatever
        // alpha the views were left at.
        this.animatorSet.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(this.headerView, "alpha", new float[]{1.0f, 0.0f}),
                ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{1.0f, 0.0f}),
                ObjectAnimator.ofFloat(this.editPhotoMessageContainer, "alpha", new float[]{1.0f, 0.0f})});
        this.animatorSet.setDuration((long) this.animDuration);
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.start();
        // Every pending callback on handler3 is dropped before the new delayed reset is posted. A
        // reset posted by an earlier hide therefore cannot fire while this fade is still running.
        this.handler3.removeCallbacksAndMessages(null);
        // The overlay views become GONE only after the fade has had animDuration to finish. Hiding
        // them immediately would cut the animation off.
        this.handler3.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditorFragment.this.resetEditorState();
                EditorFragment.this.refreshOverlay();
                if (EditorFragment.this.headerView != null) {
                    EditorFragment.this.headerView.setVisibility(View.GONE);
                }
                if (EditorFragment.this.footerView != null) {
                    EditorFragment.this.footerView.setVisibility(View.GONE);
                }
                EditorFragment.this.editPhotoMessageContainer.setVisibility(View.GONE);
            }
        }, (long) this.animDuration);
    }

    public AttachmentSearchPopup getCollectionsPicker() {
        if (this.editorPresenter == null) {
            // A null itemId is passed to the picker as 0. The picker is created and localized only
            // on first use and reused afterwards.
            long id = this.itemId != null ? this.itemId.longValue() : 0L;
            this.editorPresenter = new AttachmentSearchPopup(getContext(), this.contentView, id, craftId);
            this.editorPresenter.setExpanded(false);
            this.editorPresenter.localize(this.localizer);
        }
        return this.editorPresenter;
    }

    public boolean shouldStabilizeVideo() {
        // Stabilization defaults to true both when there is no pendingJson and when the key is
        // missing.
        return this.pendingJson != null ? this.pendingJson.optBoolean("stabilizeVideo", true) : true;
    }
}

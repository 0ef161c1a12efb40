package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor screen for one craft. When hasParentFragment is set, it runs inside a CraftItemFragment2.
 * Scroll position and title edits then go to the parent instead of this fragment's own toolbar,
 * and the parent supplies the craft JSON and the top padding.
 */
public class EditorFragment extends BaseFragment
        implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    boolean scrollUpdatePending;
    int rowsBottomSpacing;
    private View entryPopupContainer;
    private TextView generalTextView;
    private TextView eventLabel;
    private TextView headerText;
    private TextView directionsHeaderTitle;
    private TextView addMaterialGroupText;
    private TextView addDirectionGroupText;
    private TextView addMaterialLabel;
    boolean hideMenuButton;
    JSONObject extraJson;
    private String pendingText;
    private View overlayView;
    private View addDirectionRecordButton;
    private ViewStub userGalleryStub;
    private TextView addDirectionLabel;
    private TextView captionLabelB;
    private TextView captionLabelC;
    private TextView infoLabel;
    private TextView summaryLabel;
    private TextView eventCount;
    private boolean pendingUpdate;
    private TextView captionText;
    private TextView statusLabelB;
    private int selectedIndex;
    View rootView;
    private ObservableScrollView scrollView;
    private CustomDragLinearLayout dragLayout;
    private CustomDragLinearLayout directionsContainer;
    private View dividerA;
    private View directionsButtonsContainer;
    private FrameLayout coverContainer;
    private FrameLayout coverPhotoPreviewContainer;
    private ModalContainerView modalContainer;
    View coverProgressContainer;
    TextView progressLabel;
    ProgressBar progressBar;
    private View addMaterialButton;
    private View addMaterialGroupButton;
    private View addDirectionButton;
    private View addDirectionGroupButton;
    private View addDirectionPictureButton;
    private CustomImageView coverImageView;
    private CustomCameraView cameraView;
    private View coverIconsContainer;
    private View coverIconsFeedback;
    private View cameraIcon;
    private View contentContainer;
    private int cardMargin;
    private RelativeLayout mainLayout;
    private Toolbar toolbar;
    /**
     * Height in pixels of the band at the top of the scroll content. It comes from the parent's
     * top padding or the "scrollViewTopPadding" argument. Scroll positions inside it keep the
     * toolbar pinned and drive the elevation ramp.
     */
    private int scrollOffset;
    private TextView saveButton;
    Long itemId;
    private String currentUserId;
    JSONObject craftJson;
    JSONObject coverMediaJson;
    private View contentRoot;
    private EditText titleEdit;
    private EditText bodyEdit;
    private EditText descriptionField;
    private View createFolderContainer;
    private Button publishButton;
    private int buttonPaddingV;
    private int buttonPaddingH;
    private int cellMarginE;
    private int cardWidth;
    private int cardHeight;
    private int maxMediaCount;
    private int successColor;
    private ViewStub galleryStub;
    private int galleryImageSize;
    private GalleryStrip activeCallback;
    private VideoView coverVideo;
    private SwitchCompat autoplaySwitch;
    private View keepOfflineContainer;
    private int dragHighlightColor;
    private IconTextView coverCheckIcon;
    private IconTextView iconTextB;
    private IconTextView iconTextC;
    private IconTextView addButton;
    private IconTextView collectionsCheckIcon;
    private int errorTextRes;
    private List<IconTextView> checkIcons;
    private int formErrorColor;
    private View footerSection;
    private View publishSection;
    private View titleSection;
    private View storySection;
    private View collectionSection;
    private List<View> sectionViews;
    private ViewStub publishMessageStub;
    private View footerViewB;
    private com.facebook.b.e imageLoader;
    private View dragPlaceholder;
    private FrameLayout footerFrame;
    private View editPhotoMessageContainer;
    boolean isDragging;
    boolean isEditing;
    int containerWidth;
    long collectionIdToSelect;
    boolean isExistingCraft;
    View addIngredientsButton;
    CraftLocale localizer;

    View loadingView;

    public interface MediaClickListener {
        /* interface for photo and media clicks */
        void onMediaClick(CardView cv, CustomImageView ci, MediaItem item,
                          JSONObject directionJson);
    }

    interface ActionCallback {
        void onAction();
    }

    private interface Condition {
        public boolean canDismiss();
    }

    /**
     * -1 until initViews assigns one. A new craft without saved state gets the current time in
     * milliseconds.
     */
    public long craftId = -1L;

    private boolean isLoading = false;

    JSONObject pendingJson = null;
    boolean hasParentFragment = false;

    private int factor = 0;

    int maxHeadlineLength = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * In the scroll listener this is the distance the toolbar has slid up. It is clamped to
     * 0..scrollOffset before being applied.
     */
    private int mediaRowCount = 0;

    private List<MaterialRow> materialRows = new ArrayList<>();

    List<GalleryStrip> activeCallbacks = new ArrayList<>();

    /**
     * -1 means no top padding was given. Any other value becomes the top padding of the content
     * layout.
     */
    private int pendingPosition = -1;

    private boolean isFlipped = false;

    private com.facebook.b.k facebookManager = com.facebook.b.k.d();
    Map<View, GalleryStrip> directionByView = new HashMap<>();

    int lastSelectedIndex = 0;

    List<JSONObject> mediaCache = new ArrayList<>();
    int valueActionUp = 0;

    private int factor4;

    List<EditableField> directionRows = new ArrayList<>();

    int currentIndex = -1;

    boolean automationsLoading = false;

    CraftLocale activeLocale;

    /**
     * Wires every view of the editor, then loads the craft. The "EditorFragment.JSON_CRAFT_ITEM"
     * string argument wins; otherwise the parent's craft or the bundle-cached one is used. A newer
     * offline copy with the same id replaces either. An empty draft is created when none of these
     * exist.
     */
    private void initViews(LayoutInflater inflater, Bundle savedInstanceState) {

        initState();

        rowsBottomSpacing = AppResources.getDimensionPixelSize2(
                R.dimen.editor_rows_bottom_spacing);

        contentRoot.findViewById(R.id.button_record_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAnimated(true);
            }
        });

        eventCount = (TextView) contentRoot.findViewById(R.id.button_write_step_step_text_view);
        eventLabel = (TextView) contentRoot.findViewById(R.id.button_record_step_text_view);
        generalTextView = (TextView) contentRoot.findViewById(R.id.button_add_ingredients_text_view);
        headerText = (TextView) contentRoot.findViewById(R.id.materials_section_header_title);
        directionsHeaderTitle = (TextView) contentRoot.findViewById(R.id.directions_section_header_title);
        addMaterialGroupText = (TextView) contentRoot.findViewById(R.id.btn_add_material_group_text_view);
        addDirectionGroupText = (TextView) contentRoot.findViewById(R.id.btn_add_direction_group_text_view);
        addMaterialLabel = (TextView) contentRoot.findViewById(R.id.btn_add_material_text_view);
        addDirectionLabel = (TextView) contentRoot.findViewById(R.id.btn_add_direction_text_view);
        captionLabelB = (TextView) contentRoot.findViewById(R.id.collection_title);
        captionLabelC = (TextView) contentRoot.findViewById(R.id.sync_only_wifi_text_view);

        contentRoot.findViewById(R.id.button_write_new_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section row is added first. Direction rows are added only in onAnimationEnd,
                // after the sections have animated into view.
                addSectionRow(false, false);
                animateSectionVisibility(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addDirectionRows(true, false);
                    }
                });
            }
        });

        entryPopupContainer = contentRoot.findViewById(R.id.main_layout_divider);

        toolbar = (Toolbar) contentRoot.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, 0.0F);
        statusLabelB = (TextView) contentRoot.findViewById(R.id.toolbar_title_text_view);
        statusLabelB.setVisibility(View.GONE);
        rootView = contentRoot.findViewById(R.id.toolbar_icon_menu);


        final View menuAnchor = contentRoot.findViewById(R.id.toolbar_icon_menu_anchor_view);
        rootView.setOnClickListener(v -> {
            //creating a popup menu
            PopupMenu popup = new PopupMenu(getActivity(), menuAnchor, Gravity.TOP | Gravity.END);
            //inflating menu from xml resource
            popup.getMenuInflater().inflate(R.menu.menu_editor, popup.getMenu());
            // The menu is rebuilt on every tap, so checked states always reflect the current
            // session settings when it opens.
            popup.getMenu().findItem(R.id.action_sync_on_wifi).setChecked(SessionManager.getInstance().isSyncOnlyOnWifi());
            MenuItem item = popup.getMenu().findItem(R.id.action_video_stabilization);
            // The video stabilization entry is shown only while automationsLoading is set;
            // otherwise it is hidden rather than left unchecked.
            if (automationsLoading) {
                item.setChecked(shouldStabilizeVideo());
            } else {
                item.setVisible(false);
            }

            item = popup.getMenu().findItem(R.id.action_change_language);
            try {
                // Three spaces are appended so the last one can be covered by the flag ImageSpan
                // (span from length-1 to length), leaving a two-space gap before the flag. The
                // drawable's bounds must be set or the span draws at zero size.
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(
                        StringResources.getString(R.string.change_language, new Object[]{localizer}) + "   ");
                Drawable d = getResources().getDrawable(FlagResources.getFlagResId(activeLocale.getLocale()));
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                spanBuilder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                        spanBuilder.length() - 1, spanBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(spanBuilder);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }


            //adding click listener
            popup.setOnMenuItemClickListener(EditorFragment.this::handleMenuItem);
            //displaying the popup
            popup.show();
        });

        if (hideMenuButton) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        saveButton = (TextView) toolbar.findViewById(R.id.toolbar_icon_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCraft(true);
            }
        });

        sectionViews = new ArrayList<>();

        checkIcons = new ArrayList<>();

        autoplaySwitch = (SwitchCompat) contentRoot.findViewById(R.id.offline_switch);


        // The switch starts from the sync-only-on-Wi-Fi setting; toggling it calls
        // setSelectionState.
        boolean offline = SessionManager.getInstance().isSyncOnlyOnWifi();
        autoplaySwitch.setChecked(offline);
        autoplaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setSelectionState(isChecked));
        // setupCreateFolderButton runs 400 ms later, not during initViews.
        postDelayed3(400L, () -> setupCreateFolderButton());

        coverVideo = (VideoView) contentRoot.findViewById(R.id.cover_video);

        // setup char counters
        int titleValue = AppResources.getInteger2(R.integer.max_len_title);
        int descriptionValue = AppResources.getInteger2(R.integer.max_len_description);
        int tipsValue = AppResources.getInteger2(R.integer.max_len_recipe_story);

        // Each CharCounterWatcher only displays "length / max"; it does not cut the text at max.
        CharCounterWatcher cw = null;
        titleEdit = (EditText) contentRoot.findViewById(R.id.tf_title);
        TextView counter = (TextView) contentRoot.findViewById(R.id.tf_title_counter);
        cw = new CharCounterWatcher(counter, titleValue);
        titleEdit.addTextChangedListener(cw);

        titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Embedded: the parent shows the title. Standalone: the own toolbar title is
                // refreshed, and only once statusLabelB exists.
                if (hasParentFragment) {
                    ((CraftItemFragment2) getParentFragment()).setTitleText(titleEdit.getText().toString());
                } else if (statusLabelB != null) {
                    updateTitleText();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bodyEdit = (EditText) contentRoot.findViewById(R.id.tf_subtitle);
        counter = (TextView) contentRoot.findViewById(R.id.tf_subtitle_counter);
        cw = new CharCounterWatcher(counter, descriptionValue);
        bodyEdit.addTextChangedListener(cw);
        descriptionField = (EditText) contentRoot.findViewById(R.id.tf_description);
        counter = (TextView) contentRoot.findViewById(R.id.tf_description_counter);
        cw = new CharCounterWatcher(counter, tipsValue);
        descriptionField.addTextChangedListener(cw);

        coverCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_cover_photo);
        coverCheckIcon.setVisibility(View.GONE);
        iconTextC = (IconTextView) contentRoot.findViewById(R.id.icon_check_materials);
        iconTextC.setVisibility(View.GONE);
        iconTextB = (IconTextView) contentRoot.findViewById(R.id.icon_check_title);
        iconTextB.setVisibility(View.GONE);
        addButton = (IconTextView) contentRoot.findViewById(R.id.icon_check_direction);
        addButton.setVisibility(View.GONE);
        collectionsCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_collections);
        collectionsCheckIcon.setVisibility(View.GONE);
        errorTextRes = AppResources.getColor2(R.color.form_check_color);
        maxMediaCount = AppResources.getColor2(R.color.danger);
        successColor = AppResources.getColor2(R.color.success);
        formErrorColor = AppResources.getColor2(R.color.form_check_color_error);
        coverIconsContainer = contentRoot.findViewById(R.id.cover_photo_icons_container);
        coverIconsFeedback = contentRoot.findViewById(R.id.cover_photo_icons_container_touch_feedback);
        cameraIcon = contentRoot.findViewById(R.id.icon_camera);

        scrollView = (ObservableScrollView) contentRoot.findViewById(R.id.content_scroll_view);
        // Slides the toolbar out while scrolling down and raises its elevation with the scroll position.
        scrollView.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrolled(int l, int t) {

                // Scroll events are ignored while a row is being dragged, so drag scrolling does
                // not move the toolbar or change its elevation.
                if (!isDragging) {
                    factor4 = scrollView.getScrollY();
                    // Top band: scrollY at or below 0 when embedded, at or below scrollOffset when
                    // standalone. Here the toolbar is pinned (translation 0) and the slide
                    // distance resets to 0.
                    if ((hasParentFragment && factor4 <= 0) || ((!hasParentFragment) && factor4 <= scrollOffset)) {
                        factor = factor4;
                        if (hasParentFragment) {
                            ((CraftItemFragment2) getParentFragment()).onEditorScrolled(factor4, 0.0F);
                        } else {
                            toolbar.setTranslationY(0);
                            mediaRowCount = 0;
                        }
                    } else {

                        // Past the band the slide distance is clamped to 0..scrollOffset and
                        // applied as a negative translation, through the parent when embedded.
                        // Only then is it advanced by t, so each event shows the distance
                        // accumulated up to the previous one. It grows only while below
                        // scrollOffset with t positive, and shrinks only while above 0 with t
                        // negative.
                        if (hasParentFragment) {
                            if (mediaRowCount > scrollOffset) {
                                mediaRowCount = scrollOffset;
                            } else if (mediaRowCount < 0) {
                                mediaRowCount = 0;
                            }
                            if (hasParentFragment) {
                                ((CraftItemFragment2) getParentFragment()).onEditorScrolled(factor4, -mediaRowCount);
                            }
                            else toolbar.setTranslationY(-mediaRowCount);

                            if ((mediaRowCount < scrollOffset && t > 0) ||
                                    (mediaRowCount > 0 && t < 0)) {
                                mediaRowCount += t;
                            }
                        } else {
                            if (mediaRowCount > scrollOffset) {
                                mediaRowCount = scrollOffset;
                            } else if (mediaRowCount < 0) {
                                mediaRowCount = 0;
                            }

                            toolbar.setTranslationY(-mediaRowCount);


                            if ((mediaRowCount < scrollOffset && t > 0) ||
                                    (mediaRowCount > 0 && t < 0)) {
                                mediaRowCount += t;
                            }
                        }
                    }

                    if (!hasParentFragment) {
                        // Elevation ramps linearly across the band and is then scaled by
                        // selectedIndex. With scrollOffset 200 and scrollY 50 it is 0.25 ×
                        // selectedIndex. Negative scroll gives 0, and scrollY at or past
                        // scrollOffset gives the full selectedIndex. When scrollOffset is 0 or
                        // less the middle case never matches, so there is no division by zero.
                        float elevation = factor4 < 0 ? 0 : factor4 >= 0 && factor4 < scrollOffset ? (float) factor4 / scrollOffset : 1.0f;
                        elevation *= selectedIndex;
                        // setElevation is called only when the value changed, since this runs on
                        // every scroll event.
                        if (elevation != ViewCompat.getElevation(toolbar)) {
                            ViewCompat.setElevation(toolbar, elevation);
                        }
                    }

                    onScrollPositionChanged(factor4);
                    factor = factor4;

                    // Only when scrollUpdatePending is set, updatePreviewVisibility is posted to
                    // run 60 ms after this event.
                    if (scrollUpdatePending) {
                        scrollView.removeCallbacks(EditorFragment.this::updatePreviewVisibility);
                        scrollView.postDelayed(EditorFragment.this::updatePreviewVisibility, 60L);
                    }
                }
            }
        });

        // Touching a drag container moves focus to mainLayout and hides the keyboard.
        CustomDragLinearLayout.DragListener dragListener = new CustomDragLinearLayout.DragListener() {
            @Override
            public void onContainerTouch() {
                mainLayout.requestFocus();
                KeyboardUtils.hideKeyboardFor(getActivity());
            }
        };
        directionsContainer = (CustomDragLinearLayout) contentRoot.findViewById(R.id.directions_container);
        directionsContainer.setContainerScrollView(scrollView);
        directionsContainer.setCustomDragLinearLayoutListener(dragListener);
        // onSwap fires once per neighbour swap during a drag. from keeps the position where the
        // drag started; to keeps the latest one. The backing list is reordered only once, in
        // onDragEnd.
        directionsContainer.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            int from = -1;
            int to = -1;

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                if (from == -1) {
                    from = firstPosition;
                }
                to = secondPosition;


            }

            @Override
            public void onDragStart() {
                isDragging = true;
                lockScrollForDrag();
            }

            @Override
            public void onDragEnd() {

                isDragging = false;
                unlockScrollAfterDrag();

                // A drag without swaps leaves both at -1 and changes nothing. Otherwise the item
                // moves in one remove-then-insert: [A, B, C] with from 0 and to 2 becomes [B, C,
                // A]. This keeps activeCallbacks in the container's order before photos are
                // renumbered. Both reset to -1 so the next drag starts fresh.
                if (from != -1 && to != -1) {

                    GalleryStrip s = activeCallbacks.get(from);
                    activeCallbacks.remove(from);
                    activeCallbacks.add(to, s);
                    renumberPhotos();
                    updateHint();
                    from = -1;
                    to = -1;

                }
            }
        });

        dragLayout = (CustomDragLinearLayout) contentRoot.findViewById(R.id.materials_container);
        dragLayout.setContainerScrollView(scrollView);
        dragLayout.setCustomDragLinearLayoutListener(dragListener);
        // Same swap bookkeeping as the directions container, applied to materialRows, with no
        // renumbering.
        dragLayout.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            int from = -1;
            int to = -1;

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                if (from == -1) {
                    from = firstPosition;
                }
                to = secondPosition;


            }

            @Override
            public void onDragStart() {
                isDragging = true;
                lockScrollForDrag();

            }

            @Override
            public void onDragEnd() {

                isDragging = false;
                unlockScrollAfterDrag();

                if (from != -1 && to != -1) {

                    MaterialRow s = materialRows.get(from);
                    materialRows.remove(from);
                    materialRows.add(to, s);
                    updateHint();
                    from = -1;
                    to = -1;

                }
            }
        });

        if (!hasParentFragment) {
            modalContainer = (ModalContainerView) contentRoot.findViewById(R.id.modal_camera_view);
            modalContainer.setIsEditor(true);
        }

        setupModalContainer();

        coverContainer = (FrameLayout) contentRoot.findViewById(R.id.cover_photo_container);
        coverPhotoPreviewContainer = (FrameLayout) contentRoot.findViewById(R.id.cover_photo_preview_container);
        coverImageView = (CustomImageView) contentRoot.findViewById(R.id.cover_photo);
        coverImageView.setDisplayOptions(false, false);
        coverImageView.setVideoAutoPlayable(false);
        captionText = (TextView) contentRoot.findViewById(R.id.cover_photo_hint_text_view);
        coverProgressContainer = contentRoot.findViewById(R.id.cover_photo_progress_container);
        progressLabel = (TextView) contentRoot.findViewById(R.id.cover_photo_progress_text_view);
        progressBar = (ProgressBar) contentRoot.findViewById(R.id.cover_photo_progress_bar);

        dividerA = contentRoot.findViewById(R.id.materials_section_buttons_container);

        addMaterialButton = contentRoot.findViewById(R.id.btn_add_material);
        addMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRowAndFocus(true);
            }
        });
        addMaterialGroupButton = contentRoot.findViewById(R.id.btn_add_material_group);
        addMaterialGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBlankRow(true);
            }
        });

        directionsButtonsContainer = contentRoot.findViewById(R.id.directions_section_buttons_container);

        addDirectionRecordButton = contentRoot.findViewById(R.id.btn_add_direction_record);

        // Without a camera the record button is hidden instead of wired.
        if (DeviceUtils.hasCamera()) {
            addDirectionRecordButton.setOnClickListener(v -> openRecordMode(addDirectionRecordButton, false));
        } else {
            addDirectionRecordButton.setVisibility(View.GONE);
        }

        addDirectionPictureButton = directionsButtonsContainer.findViewById(R.id.btn_add_direction_picture);
        addDirectionPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirectionRows(true, true);
            }
        });
        addDirectionButton = directionsButtonsContainer.findViewById(R.id.btn_add_direction);
        addDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirectionRows(true, false);
            }
        });

        // Landscape tablets below KitKat get the _rtl backgrounds; every other case uses the
        // default ones.
        if (isLandscapeTablet()) {
            if (DeviceUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT)) {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
            } else {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction_rtl);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo_rtl);
            }
        } else {
            addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
            addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
        }

        final int minEditorButtonWidth = AppResources.getDimensionPixelSize2(
                R.dimen.min_editor_button_width);

        // Both layout listeners are registered only above API 15 (ICE_CREAM_SANDWICH_MR1). Below
        // it, the modal container keeps its visibility and the buttons keep their own widths.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The modal container is hidden right after its first layout pass; the listener
            // removes itself, so this runs once.
            modalContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    UiHelper.removeLayoutListener(modalContainer, this);
                    modalContainer.setVisibility(View.GONE);
                }
            });


            // Gives the material, direction and publish buttons a common width once they are laid out.
            addMaterialButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener stays registered until the material button is visible and
                    // loadingView is gone, so widths are measured from the loaded layout. It then
                    // removes itself and runs once.
                    if (addMaterialButton != null && loadingView.getVisibility() == View.GONE
                            && addMaterialButton.getVisibility() == View.VISIBLE) {

                        UiHelper.removeLayoutListener(addMaterialButton, this);

                        int factor = DisplayUtils.dpToPx(getContext(), 1);
                        int themeId = AppResources.getDimensionPixelOffset2(
                                R.dimen.min_editor_button_width_direction_photo);
                        // The direction button is compared with the
                        // min_editor_button_width_direction_photo offset plus 1 dp added to its
                        // width.
                        int id = addDirectionButton.getWidth() + themeId + factor;
                        int containerId = addMaterialButton.getWidth();
                        int textId = publishButton.getWidth();
                        int textId2 = addMaterialLabel.getLineCount();
                        int textId3 = addDirectionLabel.getLineCount();
                        // The shared width is chosen as follows. It is the minimum when all three
                        // are narrower than it, and the publish width when publish is the widest.
                        // It is the material width when that exceeds the direction figure,
                        // otherwise the direction figure. An exact tie between material and
                        // direction falls back to the minimum. Example: minimum 200, material 150,
                        // publish 180, direction 120 + 48 + 3 = 171 gives 200.
                        if (textId < minEditorButtonWidth && containerId < minEditorButtonWidth
                                && id < minEditorButtonWidth) {
                            containerId = minEditorButtonWidth;
                        } else if (textId > containerId && textId > id) {
                            containerId = textId;
                        } else if (containerId > id) {
                        } else {
                            containerId = id > containerId ? id : minEditorButtonWidth;
                        }

                        // The direction button gets the shared width less one (offset + 1 dp), or
                        // less two when its label wraps. In the example above that is 200 - 51 =
                        // 149.
                        int directionWidth = containerId - (textId3 > 1 ? 2 : 1) * (themeId + factor);

                        addDirectionButton.setMinimumWidth(directionWidth);
                        addMaterialButton.setMinimumWidth(containerId);
                        publishButton.setMinimumWidth(containerId);

                        // also set same width
                        addDirectionButton.getLayoutParams().width = directionWidth;
                        addMaterialButton.getLayoutParams().width = containerId;
                        publishButton.getLayoutParams().width = containerId;

                        addMaterialLabel.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                        addDirectionLabel.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;


                        // If either label wraps to more than one line, both buttons get the
                        // buttonPaddingH/V padding.
                        if (textId2 > 1 || textId3 > 1) {
                            addMaterialButton.setPadding(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);
                            addDirectionButton.setPadding(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);

                        }
                    }
                }
            });
        }

        getItemProvider().addSplit("initOther");

        addDirectionGroupButton = contentRoot.findViewById(R.id.btn_add_direction_group);
        addDirectionGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBlankDirectionRow();
            }
        });

        getItemProvider().addSplit("initWatcher");

        publishButton.setOnClickListener(v -> publishCraft());

        cameraView = new CustomCameraView(getAppContext());
        cameraView.setActivity(getActivity());

        getItemProvider().addSplit("setupCamera");


        String appNameStr = CraftApplication.getInstance().getAppName();
        currentUserId = appNameStr;

        if (getArguments() != null) {
            Bundle pg = getArguments();
            String extra = pg.getString("EditorFragment.JSON_CRAFT_ITEM", null);
            JSONObject preloadCraft = hasParentFragment ? ((CraftItemFragment2) getParentFragment()).getCraftJson() : IntentCache.getCraftItemFromBundle(pg);


            // With neither a JSON string nor a preloaded craft, the menu button stays hidden. It
            // is shown only after the craft JSON is parsed and applied without an exception.
            if (extra == null && preloadCraft == null) {
                rootView.setVisibility(View.GONE);
            } else {
                try {
                    if (extra != null) setDraftCraft(new JSONObject(extra));
                    else if (preloadCraft != null) setDraftCraft(preloadCraft);

                    getItemProvider().addSplit("parseJson");

                    // check if we should load from cache
                    long draftId = craftJson.optLong("id", -1L);
                    if (draftId > 0L) {
                        SessionManager session = SessionManager.getInstance();
                        if (session.hasOfflineItemById(draftId)) {
                            // retrieve the latest offline copy
                            JSONObject saved = session.getOfflineItemById(draftId);
                            if (saved != null) setDraftCraft(saved);
                        }
                    }

                    applyCraftJson(craftJson);

                    getItemProvider().addSplit("setJsonObject");

                    rootView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    Log.e("craft", "error loading json " + extra, e);
                }
            }

            // The bundle value is the standalone default; a parent fragment's top padding
            // overrides it below.
            pendingPosition = pg.getInt("scrollViewTopPadding", -1);

            scrollOffset = pendingPosition;

            try {

                // The collection id is read once and reset to 0 in the JSON, so it is not applied
                // again when the draft is saved or reloaded. It is used further down to preselect
                // a folder.
                if (craftJson != null) {
                    collectionIdToSelect = craftJson.optLong("_collectionIdToSelect", 0L);
                    craftJson.put("_collectionIdToSelect", 0);
                }

            } catch (JSONException e) {
                CrashReporter.logException(e);
            }


        }


        if (hasParentFragment) {
            pendingPosition = ((CraftItemFragment2) getParentFragment()).getTopPadding();
            scrollOffset = pendingPosition;
        } else {
            if (pendingPosition != -1) {
                scrollOffset = pendingPosition;
            }
        }


        // No craft from arguments or cache: start an empty draft marked "newCraft".
        if (craftJson == null) {
            setDraftCraft(new JSONObject());
            try {
                craftJson.put("newCraft", true);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        // Restored instances keep their id. Otherwise a non-positive id is replaced by the current
        // time in milliseconds.
        if (craftId <= 0L && savedInstanceState == null) {
            // newly created craft
            craftId = System.currentTimeMillis();
        }


        if (activeLocale == null) activeLocale = CraftLocale.getDefault();

        contentContainer = contentRoot.findViewById(R.id.content_layout);

        if (pendingPosition != -1) {
            contentContainer.setPadding(0, pendingPosition, 0, 0);
        }

        // The active locale is moved to the front of the language list; remove matches by
        // CraftLocale equality.
        List<CraftLocale> list = LanguageDialogs.getLanguageList(getContext(), false);
        list.remove(activeLocale);
        list.add(0, activeLocale);

        new EditableField(this.titleEdit, iconTextB, null);
        new EditableField(this.bodyEdit, null, null);
        new EditableField(this.descriptionField, null, null);

        cellMarginE = AppResources.getDimensionPixelSize2(R.dimen.crop_view_inner_padding);
        // Image width inside the crop padding on both sides: containerWidth 1080 with padding 24
        // gives 1080 - 48 = 1032.
        galleryImageSize = containerWidth - cellMarginE * 2;

        galleryStub = (ViewStub) contentRoot.findViewById(R.id.view_editor_gallery_container_stub);
        userGalleryStub = (ViewStub) contentRoot.findViewById(R.id.view_editor_user_gallery_container_stub);

        imageLoader = facebookManager.b();
        imageLoader.a(0.0).k();
        // Only the first callback acts. It copies the value it receives into footerViewB's X and Y
        // scale, once footerViewB exists.
        imageLoader.a(new com.facebook.b.i() {

            @Override
            public void a(com.facebook.b.e arg0) {
                if (footerViewB != null) {
                    footerViewB.setScaleX((float) arg0.d());
                    footerViewB.setScaleY((float) arg0.d());
                }
            }

            @Override
            public void b(com.facebook.b.e arg0) {
            }

            @Override
            public void c(com.facebook.b.e arg0) {
            }

            @Override
            public void d(com.facebook.b.e arg0) {
            }

        });

        publishMessageStub = (ViewStub) contentRoot.findViewById(R.id.publish_message_container_stub);
        keepOfflineContainer = contentRoot.findViewById(R.id.keep_offline_container);


        // Section containers collected in this fixed order; positions in sectionViews follow it.
        sectionViews.add(coverContainer);
        sectionViews.add(titleSection);
        sectionViews.add(storySection);
        sectionViews.add(collectionSection);
        sectionViews.add(createFolderContainer);
        sectionViews.add(dividerA);
        sectionViews.add(directionsButtonsContainer);
        sectionViews.add(keepOfflineContainer);
        sectionViews.add(publishSection);
        sectionViews.add(footerSection);

        setupCoverPlaceholder();

        coverIconsFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a camera the picker opens directly. Without one, a dialog offers the picker
                // or clearing the cover; clearing also drops activeCallback.
                if (DeviceUtils.hasCamera()) {

                    openCoverPicker();

                } else {
                    DialogHelper.showPicturePickerDefault(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    openCoverPicker();
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    activeCallback = null;
                                    clearCoverEdit();
                                }
                            });
                }
            }
        });

        coverImageView.setOnClickListener(mediaClickListener);

        footerFrame = (FrameLayout) contentRoot.findViewById(R.id.content_scroll_view_inner);

        setToolbarVisible(false);

        getItemProvider().addSplit("initMore");

        Logger.log("EditorFragment - " + getItemProvider().toString());

        isFlipped = true;

        dragHighlightColor = AppResources.getColor2(R.color.drag_container_hightlight_color);

        dragPlaceholder = new View(getContext());
        // Sized like a media card (cardWidth x cardHeight) with cardMargin on the right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        params.setMargins(0, 0, cardMargin, 0);
        dragPlaceholder.setLayoutParams(params);
        dragPlaceholder.setBackgroundResource(R.drawable.direction_media_drag_placeholder_bg);

        editPhotoMessageContainer = contentRoot.findViewById(R.id.edit_photo_msg_container);

        // A preselected collection becomes a folder row only when there is no itemId; setting -1
        // marks it as consumed.
        if (collectionIdToSelect > 0L && itemId == null) {
            addFolderRow(CollectionFolderCache.findFolderById(Long.valueOf(collectionIdToSelect)), -1);
            collectionIdToSelect = -1L;
        }


        // isExistingCraft is set when the JSON has a cover or a saved cover exists; it is never
        // cleared here.
        if (coverMediaJson != null || hasSavedCover()) {
            isExistingCraft = true;
        }

        if (activeLocale != null) applyStrings(activeLocale);

        addIngredientsButton = contentRoot.findViewById(R.id.button_add_ingredients);
        addIngredientsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Direction rows are added immediately. The material row is added and focused only
                // after the sections finish animating in.
                addDirectionRows(false, false);
                animateSectionVisibility(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addRowAndFocus(true);
                    }
                });
            }
        });
    }

    /**
     * Shows "current / max" under a field: 12 characters with max 30 reads "12 / 30". A null
     * Editable shows 0.
     */
    private class CharCounterWatcher implements TextWatcher {

        int max;
        TextView counter;

        public CharCounterWatcher(TextView counter, int max) {
            this.counter = counter;
            this.max = max;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                counter.setText(s.length() + " / " + max);
            } else {
                counter.setText("0 / " + max);
            }

        }

    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends VisibilityController {

        MaterialRow(EditText ed, View cb, Long id, boolean isTitle, View group) {

            super();
            this.editText = ed;
            this.checkView = cb;
            this.id = id;
            this.isTitle = isTitle;
        }

        View checkView;
        Long id;
        boolean isTitle;

        @Override
        public void setAllVisibility(boolean visible, boolean animate) {

        }
    }

    class MediaItem {

        Long id;
        String url;
        int position;
        boolean isLibrary;
        boolean isVideo;
        JSONObject json;
        Uri uri;

        MediaItem(JSONObject item) {
            loadFromJson(item);
        }

        /**
         * Missing keys take the opt defaults (0 for numbers, false for flags). The local uri is
         * cleared on every load, including when an item first built from a Uri is reloaded.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            position = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            this.uri = null; // remove local uri
        }

        /**
         * Local media not yet described by JSON: json, id and url stay null.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    public interface Callback {
        public void onDone();
    }

    public interface ActivityItemProvider {
        TimingTracker getBoardTitleRes();
    }

    public interface DismissListener {
        public void onRefresh();
    }
}

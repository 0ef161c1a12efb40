package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.Colors;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.Localization;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.EditTextBody;
import com.garralix.android.views.components.EditTextBodyListener;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.ItemPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor for a craft: the cover photo, the material rows and the direction rows.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener,
        LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    AnimatorSet animatorSet;
    Drawable coverPlaceholderDrawable;
    Uri cameraUri;
    File cameraFile;
    boolean isRotated;
    int bottomMargin;
    private LayoutInflater craftInflater;
    String draftId;
    private GalleryStrip activeCallback;
    private View headerView;
    CustomImageView coverImage;
    private Button cancelButton;
    private TextView allPhotosLabel;
    private TextView titleLabel;
    private TextView hintLabel;
    private TextView subtitleLabel;
    private TextView countLabel;
    private ObservableScrollView scrollView;
    private CustomDragLinearLayout dragLayout;
    private View materialsDivider;
    private CustomImageView coverImageView;
    private View coverIconsContainer;
    private ChatHeadView chatHead;
    Long rootItemId;
    JSONObject craftJson;
    JSONObject coverMediaJson;
    Uri coverUri;
    private Uri pendingUri;
    Long pendingId;
    private int coverWidth;
    private int coverHeight;
    private View undoBar;
    private GalleryStrip cameraGalleryStrip;
    private IconTextView coverCheckIcon;
    private IconTextView materialsCheckIcon;
    private Snackbar undoSnackbar;
    boolean isDirty;
    int containerWidth;
    View loadingView;
    CraftLocale localizer;
    UiHelper.Size cropBounds;
    JSONObject pendingVideoJson = null;
    int groupNameMaxLength = 30;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private List<MaterialRow> materialRows = new ArrayList<>();
    private long nextId = 1L;
    private boolean isFirstLoad = true;
    private List<Snackbar> snackbarQueue = new LinkedList<>();
    /**
     * Stays -1 until a recipe without a name supplies its id.
     */
    private long recipeId = -1L;
    /**
     * Stays -1 until a direction set without a name supplies its id.
     */
    private long directionSetId = -1L;
    boolean isSaving = false;
    // Swallows touches so the scroll view stays put while the keyboard opens
    private View.OnTouchListener scrollTouchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };
    int mediaCount = 0;
    Handler handler = new Handler();
    String coverPhotoLabel = Localization.getLocalizedString(R.string.cover_photo, new Object[0]);
    float lastOffsetY = -1.0F;
    boolean stabilizationSupported = false;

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
         * Missing fields fall back to false, 0 or "". The uri is cleared so the item is backed by
         * JSON only.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            position = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            uri = null;
        }

        /**
         * This item has no JSON; json stays null.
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

        MaterialRow(EditText editText, View attachmentView, Long id, boolean isGroup, View extraView) {
            super();
            this.editText = editText;
            this.attachmentView = attachmentView;
            this.id = id;
            this.isGroup = isGroup;
        }

        @Override
        public void setAllVisibility(boolean isVisible, boolean animate) {}
    }

    class VisibilityController {
        View actionView;
        EditText editText;
        View primaryView;
        View secondaryView;
        View bottomView2;
        View bottomView;

        private VisibilityController() {}

        /**
         * The base class changes only bottomView2. MaterialRow overrides this.
         */
        public void setAllVisibility(boolean isVisible, boolean animate) {
            setViewVisible(bottomView2, isVisible, animate);
        }

        public void setPrimaryVisible(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean isVisible, boolean animate) {
            setViewVisible(primaryView, isVisible, animate);
        }

        /**
         * Cancelling any running animation and restoring full alpha keeps a fade still in progress
         * from leaving a shown view transparent. Null views are ignored.
         */
        public void setViewVisible(View view, boolean isVisible, boolean animate) {
            if (view != null) {
                if (isVisible) {
                    view.animate().cancel();
                    view.setAlpha(1.0F);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Bitmap drawables get rounded corners of the given radius. Anything else, including no
     * drawable, gives a plain light-gray shadow.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView v, int radius) {
            super(v);
            Drawable shadow = v.getDrawable();

            if (shadow != null && shadow instanceof BitmapDrawable) {
                RoundedBitmapDrawable shadow1 = RoundedBitmapDrawableFactory.create(v.getContext().getResources(),
                        ((BitmapDrawable) shadow).getBitmap());
                shadow1.setCornerRadius(radius);
                shadow = shadow1;
            } else {
                shadow = new ColorDrawable(Color.LTGRAY);
            }
            this.shadowDrawable = shadow;
        }

        // The shadow is drawn at twice the size of the dragged view
        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            // Example: a 100x40 view gives a 200x80 shadow, touched at (100, 40), so the finger
            // sits at its centre.
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            shadowSize.set(shadowWidth, shadowHeight);

            shadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView view, CustomImageView image, MediaItem item, JSONObject json);
    }

    interface ActionCallback {
        void onAction();
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface DismissListener {
        void onRefresh();
    }

    public interface ActivityItemProvider {
        TimingTracker getBoardTitleRes();
    }

    public interface Callback {
        void onDone();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reset before any branch runs, so every returned result counts as a first load again.
        isFirstLoad = true;
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1035 with result -1 (Activity.RESULT_OK) carries a picked media item as a
        // JSON string in the "media" extra. It becomes a card in the strip that started the pick;
        // with no such strip the result is dropped.
        if (requestCode == 1035 && resultCode == -1 && intent != null) {
            try {
                if (this.activeCallback != null) {
                    String media = intent.getStringExtra("media");
                    if (!TextUtils.isEmpty(media)) {
                        GalleryStrip strip = this.activeCallback;
                        // If the extra is not valid JSON this throws before the strip changes, and
                        // the catch below only logs it.
                        JSONObject json = new JSONObject(media);
                        // The flag is written before MediaItem reads the object, and the item
                        // keeps this same object, so the card sees it.
                        json.put("isGif", true);
                        MediaItem item = new MediaItem(json);
                        // Set after construction so it overrides whatever "lib" held in the JSON.
                        item.isLibrary = true;
                        CardView view = createCard(this.activeCallback.context, item, this.activeCallback);
                        strip.mediaToView.put(view, item);
                        strip.mediaOrder.add(view);
                        // Posted rather than called, so the strip recomputes its expansion on a
                        // later pass, after the new card has been added.
                        handler.post(() -> strip.refreshExpansion());
                        updateHint();
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else if (requestCode == 1018 && resultCode == -1 && intent != null) {
            try {
                String config = intent.getStringExtra("videoConfig");
                if (!TextUtils.isEmpty(config)) {
                    boolean stabilize = shouldStabilizeVideo();
                    pendingVideoJson = new JSONObject(config);
                    if (stabilizationSupported) {
                        pendingVideoJson.put("stabilizeVideo", stabilize);
                    }
                    updateHint();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else if (requestCode == 1001) {
            if (resultCode == -1) {
                File file;
                if (DeviceUtils.useCameraFile()) {
                    file = cameraFile;
                } else {
                    file = MediaFileUtils.getFileFromUri(getActivity(), cameraUri);
                }
                showCoverImage(MediaFileUtils.getUriForFile(getActivity(), file), file);
            } else {
                cameraGalleryStrip = null;
            }
        }
        // Cleared after every result, whatever its code, so a later result can never reach a strip
        // from an earlier request.
        this.activeCallback = null;
    }

    @Override
    public void onMediaSelected(Uri uri, File file, boolean useUri) {
        if (file != null) {
            if (useUri) {
                loadCoverFromUri(uri, (String) null);
            } else {
                showCoverImage(file, file);
            }
        } else {
            DialogHelper.showMessage(getActivity(), R.string.gallery_image_select_error);
        }
    }

    private void setCover(JSONObject json) {
        this.coverMediaJson = json;
        loadCover(json, json.optBoolean("isVideo"));
        updateCoverLayout(true);
    }

    private void loadCover(JSONObject json, boolean isVideo) {
        loadCover(null, json, null, isVideo);
    }

    private void loadCover(JSONObject json, boolean isVideo, ActionCallback callback) {
        loadCover(json, isVideo, callback, null);
    }

    private void loadCover(JSONObject json, boolean isVideo, ActionCallback callback, Drawable placeholderDrawable) {
        loadCover(null, json, callback, isVideo, placeholderDrawable);
    }

    private void loadCover(Uri uri, JSONObject json, ActionCallback callback, boolean isVideo) {
        loadCover(uri, json, callback, isVideo, null);
    }

    /**
     * JSON takes precedence over the uri. If both are null, coverUri stays as it was and the view
     * still loads whatever it already holds.
     */
    private void loadCover(Uri uri, JSONObject json, ActionCallback callback, boolean isVideo, Drawable placeholderDrawable) {
        if (this.coverUri == null) {
            pendingUri = this.coverUri;
        }
        // With a placeholder, the old contents are kept and the placeholder shows while loading.
        // Without one, the view is cleared first.
        if (placeholderDrawable == null) {
            coverImageView.clearAll();
        }
        if (json != null) {
            this.coverUri = Uri.parse(json.optString("url"));
            coverImageView.setImageDrawableIfLoading(placeholderDrawable).loadJson(json, coverWidth, coverHeight);
        } else if (uri != null) {
            this.coverUri = uri;
            coverImageView.setImageDrawableIfLoading(placeholderDrawable).loadUri(uri);
        }
        // Both callbacks do the same work: show the image, hide the empty-cover icons and run the
        // caller's action.
        coverImageView.useDefaults().load(new com.garralix.android.fragments.Callback() {
            @Override
            public void a() {
                coverImageView.setVisibility(View.VISIBLE);
                coverIconsContainer.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void b() {
                coverImageView.setVisibility(View.VISIBLE);
                coverIconsContainer.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        if (chatHead != null) {
            chatHead.setImage(uri);
        }
        coverCheckIcon.setVisibility(View.VISIBLE);
        showView(coverCheckIcon);
    }

    /**
     * The cache update and the unlink both need the old coverMediaJson, so they must run before
     * the fields below are cleared. An exception stops the remaining steps and is only logged.
     */
    private void removeCover() {
        try {
            CollectionFolderCache.updateCoverMedia(rootItemId, coverMediaJson, true);
            unlinkCoverMedia(coverMediaJson);
            pendingId = null;
            coverMediaJson = null;
            coverUri = null;
            // In org.json, putting null removes the key instead of storing a null value.
            craftJson.put("coverMedia", null);
            clearCoverPlaceholder();
            updateHint();
            coverImageView.setVisibility(View.GONE);
            coverIconsContainer.setVisibility(View.VISIBLE);
            if (chatHead != null) {
                chatHead.setImage(null);
            }
            hideView(coverCheckIcon);
            resetDraft();
            updateCoverLayout(false);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * A recipe with a name becomes a group row holding that name. A recipe without one only
     * records its id in recipeId. Ingredients are added as plain rows that neither scroll nor take
     * focus.
     */
    private void populateRecipeHeader(JSONObject json) {
        if (json != null) {
            // optLong gives 0 for a missing id, so such rows get id 0 rather than one from nextId.
            long id = json.optLong("id");
            String name = json.optString("name");
            if (!TextUtils.isEmpty(name)) {
                addRow(Long.valueOf(id), name, false);
            } else {
                recipeId = id;
            }
            JSONArray ingredients = json.optJSONArray("ingredients");
            if (ingredients != null) {
                for (int i = 0; i < ingredients.length(); i++) {
                    JSONObject material = ingredients.optJSONObject(i);
                    addRowWithFocus(Long.valueOf(material.optLong("id")), material.optString("text"), false, false);
                }
            }
        }
    }

    private void addBlankRow(boolean scrollTo) {
        addRow((Long) null, "", scrollTo);
    }

    private void addRow(Long id, String text, boolean scrollTo) {
        addRowWithFocus(id, text, scrollTo, true);
    }

    public void addRowAndFocus(boolean scrollTo) {
        addSectionRow(scrollTo, true);
    }

    public void addSectionRow(boolean scrollTo, boolean requestFocus) {
        addTitledRow(scrollTo, null, requestFocus);
    }

    public void addTitledRow(boolean scrollTo, String title, boolean requestFocus) {
        createMaterialRow(null, title, scrollTo, false, requestFocus);
    }

    public void blockScrollTouch() {
        scrollView.setOnTouchListener(scrollTouchBlocker);
    }

    public void unblockScrollTouch() {
        scrollView.setOnTouchListener(null);
    }

    /**
     * Created on first use. This needs the fragment to be attached to an activity.
     */
    private LayoutInflater getInflater() {
        if (craftInflater == null) {
            craftInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return craftInflater;
    }

    private void addRowWithFocus(Long id, String text, boolean scrollTo, boolean isGroup) {
        createMaterialRow(id, text, scrollTo, isGroup, true);
    }

    /**
     * Rows without an id take the next local one: the first gets 1, the next 2, and so on.
     */
    private void createMaterialRow(Long id, String text, boolean scrollTo, boolean isGroup, boolean requestFocus) {
        if (id == null) {
            id = nextId++;
        }
        final Long descriptionId = id;
        View container;
        if (isGroup) {
            container = getInflater().inflate(R.layout.view_material_group_editor, null);
        } else {
            container = getInflater().inflate(R.layout.view_material_editor, null);
        }
        final EditTextBody editText = (EditTextBody) container.findViewById(R.id.edit_text_description);
        // Every row inflates the same view ids. With state saving off, restored instance state
        // cannot copy one row's text into its siblings.
        editText.setSaveEnabled(false);
        editText.setOnTextMenuItemListener(new EditTextBodyListener() {
            @Override
            public void onBodyAdded(EditTextBody editTextBody) {
            }

            // Multi-line text keeps its first line here and gets a new row for each further line
            @Override
            public void onBodyRemoved(EditTextBody editTextBody) {
                String s = editText.getText().toString();
                if (s != null && !TextUtils.isEmpty(s)) {
                    // Example: "a\n\nb" gives lines ["a", "", "b"]. This row keeps "a", the empty
                    // line is skipped, and "b" becomes a new row that takes focus because it is
                    // the last line. trim() ensures the first and last lines are not empty.
                    String[] lines = s.trim().split("\n");
                    int i = 0;
                    for (String line : lines) {
                        i++;
                        if (!TextUtils.isEmpty(line)) {
                            if (i == 1) {
                                editText.setText(line);
                            } else {
                                addTitledRow(true, line, lines.length == i);
                            }
                        }
                    }
                }
            }

            @Override
            public void onBodyUpdated(EditTextBody editTextBody) {
            }
        });
        if (isGroup) {
            editText.setHint(Localization.getLocalizedString(localizer, R.string.material_group_field_placeholder,
                    new Object[0]));
        } else {
            editText.setHint(Localization.getLocalizedString(localizer, R.string.material_field_placeholder,
                    new Object[0]));

            // The transformation returns the text unchanged, so characters appear as typed.
            editText.setTransformationMethod(new PasswordTransformationMethod() {
                @Override
                public CharSequence getTransformation(CharSequence s, View view) {
                    return s;
                }
            });
        }

        if (isGroup) {
            // Group names are uppercased as typed and capped at groupNameMaxLength (30)
            // characters.
            editText.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(groupNameMaxLength)});
        }

        final View clearButton = container.findViewById(R.id.btn_clear);
        final View dragButton = container.findViewById(R.id.btn_reorder_edit);
        final View touchTarget = container.findViewById(R.id.btn_reorder_edit_touch_area);
        // Scaling the row then grows or shrinks it from its top edge.
        container.setPivotY(0.0F);

        // Runs on the row's own queue, after it has been added. When not editing and focus is
        // wanted, scroll-view touches are blocked until the keyboard callback fires, and only then
        // are focus and scrolling applied.
        final Runnable runnable = () -> editText.post(() -> {
            if (!isEditing()) {
                if (requestFocus) {
                    blockScrollTouch();
                    ((BaseActivity) getActivity()).waitForKeyboard(editText, true, isUp -> {
                        unblockScrollTouch();
                        if (requestFocus) {
                            editText.post(() -> editText.requestFocus());
                        }
                        scrollToView(materialsDivider, false, isEditing());
                    });
                } else {
                    scrollToView(materialsDivider, false, isEditing());
                }
            } else {
                scrollToView(materialsDivider, false, isEditing());
                if (requestFocus) {
                    editText.post(() -> editText.requestFocus());
                }
            }
        });

        final MaterialRow row = new MaterialRow(editText, container, descriptionId, isGroup, null);
        row.primaryView = clearButton;
        row.secondaryView = dragButton;
        row.bottomView2 = touchTarget;

        // Checked before the add, so the check icon appears exactly when the list goes from empty
        // to one row.
        if (materialRows.size() == 0) {
            showView(materialsCheckIcon);
        }

        materialRows.add(row);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.bottomMargin = bottomMargin;

        container.setLayoutParams(containerParams);

        // Add the View
        dragLayout.addDraggableView(container, row.secondaryView);
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }

        final View rowContainer = container;

        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            row.setAllVisibility(hasFocus, true);
        };
        final EditableField field = new EditableField(editText, null, focusListener);
        field.handler = new Handler();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateHint();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent event) {
                // On an empty row the action drops focus and hides the keyboard. It returns false,
                // so the event is not consumed.
                if (TextUtils.isEmpty(editText.getText())) {
                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.clearFocus();
                        hideKeyboard();
                    }
                    return false;
                }

                int size = materialRows.size();
                int index = materialRows.indexOf(row);

                // On the last row the action adds a new row. Otherwise it focuses the next row in
                // materialRows order and puts the cursor at the end of its text.
                if (index == size - 1) {
                    addRowAndFocus(true);
                    return true;
                } else {
                    EditText next = materialRows.get(index + 1).editText;
                    next.post(new Runnable() {
                        @Override
                        public void run() {
                            next.requestFocus();
                            if (!TextUtils.isEmpty(next.getText())) {
                                next.setSelection(next.getText().length());
                            }
                        }
                    });
                    return true;
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // The index is taken before removal so that undo can put the row back at
                        // its old position.
                        int index = materialRows.indexOf(row);
                        materialRows.remove(row);
                        dragLayout.removeView(rowContainer);
                        if (materialRows.size() == 0) {
                            hideView(materialsCheckIcon);
                        }
                        final Pair<Integer, MaterialRow> pair = new Pair<>(index, row);
                        // Only one undo is offered at a time. If the dismissed snackbar is still
                        // queued, the new one waits until its onDismissed removes it.
                        if (undoSnackbar != null) {
                            undoSnackbar.dismiss();
                        }
                        undoSnackbar = Snackbar.make(undoBar, R.string.undo, Snackbar.LENGTH_LONG);
                        undoSnackbar.setActionTextColor(Colors.getColor(R.color.core_craft));
                        undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                undoBar.setVisibility(View.GONE);
                                restoreSection(pair);
                            }
                        });
                        undoSnackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                undoBar.setVisibility(View.GONE);
                                onSnackbarDismissed(snackbar);
                            }
                        });
                        enqueueSnackbar(undoSnackbar);
                    }
                };
                if (action != null) {
                    action.run();
                }
                updateHint();
            }
        });
        if (runnable != null) {
            if (scrollTo) {
                runnable.run();
            }
        }
        lastOffsetY = -1.0F;
    }

    // Snackbars are shown one at a time, in the order they were queued
    private void enqueueSnackbar(Snackbar snackbar) {
        snackbarQueue.add(snackbar);
        if (snackbarQueue.size() == 1) {
            showSnackbar(snackbar);
        }
    }

    /**
     * The dismissed snackbar leaves the queue and the new head, if any, is shown.
     */
    private void onSnackbarDismissed(Snackbar snackbar) {
        snackbarQueue.remove(snackbar);
        if (snackbarQueue.size() > 0) {
            showSnackbar(snackbarQueue.get(0));
        }
    }

    private void showSnackbar(Snackbar snackbar) {
        undoBar.setVisibility(View.VISIBLE);
        snackbar.show();
    }

    /**
     * A named set becomes a header direction. An unnamed set only stores its id in directionSetId.
     */
    private void loadDirectionSet(JSONObject set) {
        Long id = set.optLong("id");
        String name = set.optString("name");
        if (!TextUtils.isEmpty(name)) {
            addDirectionSet(id.longValue(), name);
        } else {
            directionSetId = id;
        }
        JSONArray directions = set.optJSONArray("directions");
        if (directions != null) {
            int count = directions.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = directions.optJSONObject(i);
                // Directions that already carry an offlineId keep it. Others get the current time
                // in milliseconds.
                JsonUtils.putLongIfAbsent(item, "offlineId", System.currentTimeMillis());
                addDirectionFromJson(item);
            }
        }
    }

    private void addDirectionSet(long id, String name) {
        addDirection(Long.valueOf(id), null, name, null, false, true, false);
    }

    private void addBlankDirectionRow() {
        addDirection(null, null, null, null, true, true, false);
    }

    private void addDirectionFromJson(JSONObject item) {
        addDirection(Long.valueOf(item.optLong("id")), item.optString("title"), item.optString("text"),
                item.optJSONArray("medias"), false, false, false, item.optJSONArray("attachments"));
    }

    private void addDirectionRows(boolean requestFocus, boolean showCamera) {
        addDirectionRow(requestFocus, showCamera, true);
    }

    private void addDirectionRow(boolean requestFocus, boolean showCamera, boolean scroll) {
        addDirection(null, null, null, null, requestFocus, false, showCamera, null, scroll);
    }

    /**
     * The camera layout is used when showCamera is set, otherwise the reference layout.
     */
    private View createDirectionButton(boolean showCamera) {
        return showCamera ? getInflater().inflate(R.layout.view_direction_btn_camera, null)
                : getInflater().inflate(R.layout.view_direction_btn_reference, null);
    }

    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera) {
        addDirection(id, title, text, medias, requestFocus, isHeader, showCamera, null);
    }

    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera, JSONArray attachments) {
        addDirection(id, title, text, medias, requestFocus, isHeader, showCamera, attachments, true);
    }

    /**
     * End of the default chain: attachments null, scroll true, final flag false.
     */
    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera, JSONArray attachments, boolean scroll) {
        addDirection(id, title, text, medias, requestFocus, isHeader, showCamera, attachments, scroll, false);
    }
}

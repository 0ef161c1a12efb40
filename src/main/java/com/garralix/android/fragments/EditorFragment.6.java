package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceCapabilities;
import com.garralix.android.util.EditorSupport;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    AnimatorSet animatorSet;
    Uri cameraUri;
    File mediaFile;
    boolean hasExperienceVideo;
    public int editorState;
    private View experienceView;
    private View auxiliaryView;
    CustomImageView experienceVideoView;
    boolean keepExperiencePreview;
    private int saveTextColor;
    private int savingTextColor;
    private TextView captionLabel;
    private TextView authorLabel;
    private Button finishButton;
    View rootItemView;
    private JSONObject languagesJson;
    private CustomImageView coverImageView;
    private CustomCameraView cameraView;
    private View coverIconsContainer;
    private ChatHeadView chatHead;
    private Toolbar toolbar;
    private TextView saveButton;
    Long rootItemId;
    Long itemId;
    private String vertical;
    JSONObject craftJson;
    JSONObject coverMediaJson;
    Long coverMediaId;
    private EditText titleEdit;
    private EditText subtitleEdit;
    private EditText descriptionField;
    private int galleryScrollOffset;
    private GalleryAdapter galleryAdapter;
    CollectionAdapter collectionAdapter;
    String translatedFrom;
    private int filledIconColor;
    private GalleryStrip activeCallback;
    private SwitchCompat autoplaySwitch;
    private IconTextView titleIcon;
    private IconTextView collectionsCheckIcon;
    boolean isDirty;
    int currentIndex;
    CraftLocale localizer;
    K4LVideoTrimmer videoTrimmer;
    /**
     * -1 means no offline id has been assigned yet.
     */
    public long craftId = -1L;
    private ExecutorService folderExecutor = Executors.newSingleThreadExecutor();
    private boolean isAutoSave = true;
    JSONObject experienceJson = null;
    boolean hasParentFragment = false;
    BroadcastReceiver updateReceiver = new UpdateReceiver(this);
    /**
     * nextId starts at 1 until a craft's "aii" value replaces it.
     */
    private long nextId = 1L;
    private boolean isFirstLoad = true;
    private boolean isPublished = false;
    private boolean isSaving = false;
    private boolean mediaPickerOpened = false;
    /**
     * -1 means no item position, which changes the toolbar setup and the camera handling when the
     * gallery opens.
     */
    private int itemPosition = -1;
    private Set<Long> personalFolderIds = new HashSet<>();
    private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();
    private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();
    /**
     * Bound to the main looper so the save timeout always runs on the UI thread.
     */
    Handler postHandler = new Handler(Looper.getMainLooper());
    Runnable saveTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            EditorFragment.this.updateSaveButton(false);
        }
    };
    int pendingSaveCount = 0;
    int progressCount = 0;
    /**
     * new Handler() binds to the looper of the thread that creates the fragment.
     */
    Handler handler = new Handler();
    public boolean isActive = false;
    List<EditorEntry> editorEntries = new ArrayList<>();
    CraftLocale activeLocale;

    private class CharCounterWatcher implements TextWatcher{
        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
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
            if(s!=null){
                // The counter only shows "length / max", for example "12 / 80". It does not
                // enforce the limit.
                counterView.setText(s.length()+" / "+maxLength);
            } else {
                counterView.setText("0 / "+maxLength);
            }
        }
    }

    private class ItemHolder {
        JSONObject json;
        View view;
    }

    class VisibilityController {

        View containerView;

        EditText editText;

        View primaryView;
        View secondaryView;
        View bottomView;
        View actionView;

        private VisibilityController() {
        }

        public void setBottomVisible(boolean visible, boolean animate) {
            this.setViewVisible(bottomView, visible, animate);
        }

        public void showPrimary(boolean visible) {
            this.setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            this.setViewVisible(primaryView, visible, animate);
        }

        public void setViewVisible(View view, boolean visible, boolean animate) {
            if (view != null) {
                if (visible) {
                    view.animate().cancel();
                    // Any running fade is cancelled and alpha reset to 1. Without this, a fade-out
                    // still in progress could leave the view visible but transparent.
                    view.setAlpha(1f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    // Hiding is always immediate; the animate flag is not used in either branch.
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
            if (s != null) {
                String text = s.toString();
                // This fires only on the transitions: a length of 0 reports empty and a length of
                // exactly 1 reports non-empty. Pasting "abc" into an empty field skips length 1,
                // so no non-empty callback is sent for that edit.
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean empty);
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);

            Drawable drawable = imageView.getDrawable();
            // Only bitmap drawables get the rounded image; anything else, or no drawable, drags a
            // light gray block.
            if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                roundedDrawable.setCornerRadius(radius);
                shadowDrawable = roundedDrawable;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point dimensions, Point touchPoint) {
            // The shadow is drawn at twice the size of the dragged view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            shadowDrawable.setBounds(0 ,0, shadowWidth, shadowHeight);

            dimensions.set(shadowWidth, shadowHeight);
            // The touch point is the shadow's centre. A 100x60 view gives a 200x120 shadow held at
            // (100, 60).
            touchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    public interface ItemCardListener {
        void onItemCard(CardView cardView, CustomImageView imageView, CardHolder holder, JSONObject item);
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface DismissListener {

        void onRefresh();
    }

    public interface SupportProvider {
        EditorSupport getEditorSupport();
    }

    public interface Callback {

        void onDone();
    }

    /*
     * Ask for camera permissions and take a cover photo
     */
    public void requestCoverCamera() {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    EditorFragment.this.activeCallback = null;
                    EditorFragment.this.isFirstLoad = false;
                    EditorFragment.this.mediaPickerOpened = true;

                    // The capture Uri is created once and reused by later camera requests.
                    if (EditorFragment.this.cameraUri == null) {
                        // With scoped storage the photo goes to an app file shared through the
                        // FileProvider authority. Otherwise a Uri is inserted through
                        // StorageUtils.
                        if (DeviceCapabilities.isScopedStorageAvailable()) {
                            EditorFragment.this.mediaFile = StorageUtils.getThumbnailFile(getActivity(), StorageUtils.generateTimestampedName("cover", "jpg"));
                            EditorFragment.this.cameraUri = FileProvider.getUriForFile(getActivity(), "com.craftlog.android.cooking.provider", EditorFragment.this.mediaFile);
                        } else {
                            EditorFragment.this.cameraUri = StorageUtils.insertImageUri(getActivity());
                        }
                    }

                    // Request code 1001 keeps this result apart from the image picker's 1000.
                    IntentLauncher.startCamera(EditorFragment.this.getHostFragment(), 1001, EditorFragment.this.cameraUri);
                }
            }
        });
    }

    public void dismissModalNow() {
        dismissModal(false);
    }

    /*
     * Track pending saves and refresh the save button
     */
    public void updateSaveButton(boolean flag) {
        // The counter goes up by one for each save that starts and down by one for each that
        // finishes. saveTimeoutRunnable is also a decrement, so a count above zero drains by
        // itself. With a count of 2, the first timeout drops it to 1 and reposts; a second one 400
        // ms later brings it to 0.
        pendingSaveCount = flag ? ++pendingSaveCount : --pendingSaveCount;
        boolean running;
        // Extra finish calls must not push the count below zero. populateFromJson, for one, calls
        // this with false even when no save is pending.
        if (this.pendingSaveCount <= 0) {
            this.pendingSaveCount = 0;
            running = false;
        } else {
            // Re-check the save state after a delay
            if ((autoplaySwitch.isChecked()) || !isAutoSave) {
                // Removing the pending runnable first means only one delayed decrement is queued
                // at a time, so repeated calls restart the 400 ms wait instead of stacking
                // decrements.
                postHandler.removeCallbacks(saveTimeoutRunnable);
                postHandler.postDelayed(saveTimeoutRunnable, 400L);
            }
            running = true;
        }
        // isSaving is stored before the null check so the state stays correct even before the save
        // button view exists.
        isSaving = running;

        if (saveButton == null) {
            return;
        }

        saveButton.setEnabled(!running);
        // Update button based on save state
        if (running) {
            saveButton.setTextColor(savingTextColor);
            saveButton.setText(StringResources.getLocalizedString(localizer, R.string.saving));
        } else {
            saveButton.setTextColor(saveTextColor);
            if (isPublished) {
                saveButton.setText(StringResources.getLocalizedString(localizer, R.string.save));
            } else {
                saveButton.setText(StringResources.getLocalizedString(localizer, R.string.save_draft));
            }
        }
    }

    /*
     * Populate this editor with the specified craft JSON
     */
    public void populateFromJson(JSONObject json) {
        // A missing offlineId leaves craftId as it was; -1 is the sentinel for "none".
        long offlineId = json.optLong("offlineId", -1L);
        if (offlineId != -1L) {
            this.craftId = offlineId;
        }

        translatedFrom = json.optString("translatedFrom");
        // optLong yields 0 for a missing key, so 0 is treated as "no root item" and the root row
        // is hidden.
        rootItemId = Long.valueOf(json.optLong("rootId"));
        if (rootItemId.longValue() == 0L) {
            rootItemId = null;
        }
        if (rootItemId == null) {
            rootItemView.setVisibility(View.GONE);
        } else {
            rootItemView.setVisibility(View.VISIBLE);
        }

        // The publish state has to be applied before updateSaveButton, because the idle label
        // picks "save" or "save draft" from isPublished.
        updatePublishState(json);
        updateSaveButton(false);

        experienceJson = json.optJSONObject("experience");

        // Only an id of 0 or more replaces itemId; a missing id keeps the previous one.
        long entityId = json.optLong("id", -1L);
        if (entityId > -1L) {
            this.itemId = entityId;
        }

        // An empty or missing vertical keeps the previous value instead of clearing it.
        if ((json.optString("vertical", null) != null) && (json.optString("vertical").length() > 0)) {
            this.vertical = json.optString("vertical");
        }

        String title = json.optString("title");

        titleEdit.setText(title);
        // The icon is only switched to the filled color here and is never reset for an empty
        // title.
        if (!TextUtils.isEmpty(title)) {
            titleIcon.setTextColor(filledIconColor);
        }

        subtitleEdit.setText(json.optString("subtitle"));
        descriptionField.setText(json.optString("description"));

        languagesJson = json.optJSONObject("languages");

        String languageTag = json.optString("languageTag");
        if (languageTag != null) {
            CraftLocale locale = CraftLocale.forLanguageTag(languageTag);
            if (activeLocale == null) {
                activeLocale = locale;
            } else if (!languageTag.equals(activeLocale.getLanguageTag())) {
                activeLocale = locale;
            }
            this.localizer = activeLocale;
            applyLocale(activeLocale);
        }

        JSONObject coverMedia = json.optJSONObject("coverMedia");
        if (coverMedia != null) {
            coverMediaId = Long.valueOf(coverMedia.optLong("id"));

            // The cover gets a local offlineId from the current time, but only when it lacks one,
            // before it is shown.
            JsonUtils.putLongIfAbsent(coverMedia, "offlineId", System.currentTimeMillis());

            coverImageView.setVisibility(View.VISIBLE);
            coverIconsContainer.setVisibility(View.GONE);
            setCover(coverMedia);
        }

        // nextId falls back to 1 when "aii" is absent.
        nextId = json.optLong("aii", 1L);

        JSONObject description = json.optJSONObject("verticalDetail");
        if (description != null) {
            JSONObject ingredientGroup = description.optJSONObject("ingredientGroups");
            JSONArray ingredientGroups = ingredientGroup == null ? null : ingredientGroup.optJSONArray("list");
            if (ingredientGroups != null) {
                int count = ingredientGroups.length();
                // Groups are added in array order, and null entries are skipped.
                for (int i = 0; i < count; i++) {
                    JSONObject group = ingredientGroups.optJSONObject(i);
                    if (group != null) {
                        addIngredientGroup(group);
                    }
                }
            }

            JSONObject directionGroup = description.optJSONObject("directionGroups");
            JSONArray directionGroups = directionGroup == null ? null : directionGroup.optJSONArray("list");
            if (directionGroups != null) {
                int count = directionGroups.length();
                for (int i = 0; i < count; i++) {
                    JSONObject group = directionGroups.optJSONObject(i);
                    if (group != null) {
                        addDirectionGroup(group);
                    }
                }
            }
        }

        // The collections icon is only filled when the root item is in at least one folder of type
        // 4.
        if ((rootItemId != null) && (CollectionFolderCache.countFoldersOfType(this.rootItemId.longValue(), 4) > 0)) {
            this.collectionsCheckIcon.setTextColor(filledIconColor);
        }
        // This refresh runs in the background, so the folder sets may not be rebuilt yet when the
        // calls below run.
        refreshPersonalFolders(false);
        updateCoverPreview();
        loadAutomations();
    }

    /*
     * Refresh the experience video preview
     */
    final void updateCoverPreview() {
        // While the preview is kept, this returns early and neither loads nor clears the video.
        if (keepExperiencePreview) {
            return;
        }

        if ((experienceJson != null) && experienceJson.optBoolean("enabled")) {
            // This needs activeLocale to be set, which populateFromJson does before calling here.
            JSONObject videoMedia = ItemHelper.createVideoMedia(craftJson, experienceJson, coverMediaJson, this.activeLocale.getLanguageTag());
            if (videoMedia != null) {
                hasExperienceVideo = true;
                experienceView.setVisibility(View.VISIBLE);
                experienceVideoView.loadJson(videoMedia);
                return;
            }
        }

        hasExperienceVideo = false;
        experienceView.setVisibility(View.GONE);
        // The player is stopped before clearAll only when it is actually playing.
        if (experienceVideoView.isPlaying()) {
            experienceVideoView.stop();
        }
        experienceVideoView.clearAll();
    }

    /*
     * Stop and release the experience video preview
     */
    final void resetCoverImage() {
        if (experienceVideoView != null) {
            experienceVideoView.stop();
            experienceVideoView.release();
        }
    }

    /*
     * Rebuild the personal folder state of this craft in the background,
     * optionally refreshing the folder list afterwards
     */
    final void refreshPersonalFolders(boolean force) {
        // The single-thread executor runs rebuilds one after another, so two refreshes cannot
        // interleave their clear-and-fill steps. The work runs off the main thread, and the result
        // is only visible once it finishes.
        folderExecutor.execute(() -> {
            try {
                personalFolderIds.clear();
                pendingAddFolders.clear();
                pendingDeleteFolders.clear();

                JSONArray folderIds = craftJson.optJSONArray("personalFolderIds");
                if (folderIds != null) {
                    personalFolderIds.addAll(JsonUtils.toLongList(folderIds));
                }

                JSONArray addedFolders = craftJson.optJSONArray("pendingAddPersonalFolders");
                if (addedFolders != null) {
                    for (JSONObject folder : JsonUtils.toObjectList(addedFolders)) {
                        // A folder without an id is recorded under id 0.
                        long folderId = folder.optLong("id", 0L);
                        personalFolderIds.add(folderId);
                        pendingAddFolders.put(folderId, folder);
                    }
                }

                // Deletions are applied after additions. A folder listed in both pending arrays
                // ends up outside personalFolderIds while still being recorded in both pending
                // maps.
                JSONArray deletedFolders = craftJson.optJSONArray("pendingDeletePersonalFolders");
                if (deletedFolders != null) {
                    for (JSONObject folder : JsonUtils.toObjectList(deletedFolders)) {
                        long folderId = folder.optLong("id", 0L);
                        pendingDeleteFolders.put(folderId, folder);
                        personalFolderIds.remove(folderId);
                    }
                }

                // The list is only notified on the UI thread, and only when the caller asks for
                // it.
                if (force) {
                    runOnUi(() -> {
                        if (collectionAdapter != null) {
                            collectionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        });
    }

    /*
     * Refresh an item at the specified position in the list
     */
    public void refreshItem(int position) {
        if (collectionAdapter != null) {

            // A position of -1 refreshes the whole list instead of one row.
            if (position != -1) {
                collectionAdapter.notifyItemChanged(position);
            } else {
                collectionAdapter.notifyDataSetChanged();
            }
        }
    }

    public void toggleFolder(JSONObject folder, int position) {
        toggleFolderWithRefresh(folder, position, true);
    }

    /*
     * Toggle whether this craft is part of the given folder, and update the UI
     * with the option to refresh the list
     */
    public void toggleFolderWithRefresh(JSONObject folder, int position, boolean refreshList) {
        try {
            long boardId = folder.optLong("id");
            long rootId = craftJson.optLong("rootId", 0L);

            // Membership is decided by personalFolderIds alone. Each toggle moves the folder out
            // of one pending map and into the other, so a folder sits in at most one of them.
            // Toggling an added folder off again leaves it in pendingDeleteFolders.
            if (personalFolderIds.contains(boardId)) {
                // Remove from folder
                personalFolderIds.remove(boardId);

                // The folder cache is only touched when the craft has a positive rootId. Crafts
                // without a root only change the in-memory and offline state.
                if (rootId > 0L) {
                    CollectionFolderCache.removeRootItem(Long.valueOf(rootId), folder, this.coverMediaJson);
                }

                if (pendingAddFolders.containsKey(boardId)) {
                    pendingAddFolders.remove(Long.valueOf(boardId));
                }
                pendingDeleteFolders.put(boardId, folder);
            } else {
                // Add to folder
                personalFolderIds.add(boardId);

                if (rootId > 0L) {
                    CollectionFolderCache.addRootItem(Long.valueOf(rootId), folder, this.coverMediaJson);
                }

                if (pendingDeleteFolders.containsKey(boardId)) {
                    pendingDeleteFolders.remove(Long.valueOf(boardId));
                }
                pendingAddFolders.put(boardId, folder);
            }

            // The pending maps are written into the stored offline record as whole arrays. If
            // there is no record for craftId, the change lives only in this fragment.
            JSONObject craft = SessionManager.getInstance().getOfflineItemByOfflineId(craftId);
            if (craft != null) {
                craft.put("pendingAddPersonalFolders", JsonUtils.toJsonArray(pendingAddFolders.values()));
                craft.put("pendingDeletePersonalFolders", JsonUtils.toJsonArray(pendingDeleteFolders.values()));
            }

            refreshItem(position);

            if (refreshList) {
                refreshFolderList(false);
            }

            refreshFolderState();

            Logger.log("EditorFragment - toggleItemToBoard " + this.personalFolderIds + " pendingAddPersonalFolderIdsMap:" + this.pendingAddFolders.size() + " pendingDeletePersonalFolderIdsMap:" + this.pendingDeleteFolders.size());

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void setChatHead(ChatHeadView chatHead) {
        this.chatHead = chatHead;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupEditorToolbar();

        // Receivers are registered only after the toolbar is set up, for collection, item, publish
        // and media upload broadcasts.
        BroadcastManagerHelper.registerReceiver(getActivity(), updateReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS");
    }

    private void setupEditorToolbar() {
        // && binds tighter than ||. The toolbar is set up for any NewEditorActivity, or for a
        // BaseActivity only when there is no parent fragment and an item position is set.
        if (NewEditorActivity.class.isInstance(getActivity()) || !hasParentFragment && BaseActivity.class.isInstance(getActivity()) && itemPosition != -1) {
            if (toolbar != null) {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.setupToolbarWithTitleRes(toolbar, R.string.editor, true);
            }
        }
    }

    /*
     * Ask for storage permissions and open the image picker
     */
    public void requestImagePicker() {
        PermissionUtils.requestStoragePermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    EditorFragment.this.isFirstLoad = false;
                    EditorFragment.this.mediaPickerOpened = true;
                    IntentLauncher.startImagePickerForResult(EditorFragment.this, 1000, EditorFragment.this.cameraView.isCoverPhotoSet());
                }
            }
        });
    }

    public void clearGallerySelection() {
        this.showGallery(null);
    }

    /*
     * Load all items in the gallery
     */
    public void loadGalleryItems(final boolean stepsAreEnabled) {
        if (galleryAdapter != null) {
            galleryAdapter.loadItems(stepsAreEnabled, new ValueCallback<Void>() {
                @Override
                public void onResult(Void value) {
                    EditorFragment.this.galleryAdapter.notifyDataSetChanged();

                    // Restore the previous scroll position once the new items are laid out
                    if ((galleryScrollOffset > 0) && (galleryRecycler.computeVerticalScrollOffset() <= 0)) {
                        // The saved offset is restored only if there is one and the list is back
                        // at the top, which is the case after clearItems.
                        galleryRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself so the scroll is applied just once,
                                // on the first layout.
                                UiHelper.removeLayoutListener(galleryRecycler, this);
                                galleryRecycler.scrollBy(0, galleryScrollOffset);
                            }
                        });
                    }
                }
            });
        }
    }

    /*
     * Clear the modal content
     */
    public void clearModalContent() {
        modalContainer.clear();
    }

    /*
     * Show the gallery with a given callback
     */
    public void showGallery(GalleryStrip callback) {
        if (galleryContainer == null) {
            createGalleryView();
        }
        prepareEditorView();

        isFirstLoad = false;

        // The camera preview is only closed for an existing item position when no callback is
        // given.
        if (itemPosition != -1 && callback == null) {
            closeCameraPreview();
            resetPreviewState();
        }

        // The cover-photo flag is captured now, so the load after the fade uses the state at show
        // time.
        final boolean enabled = this.cameraView.isCoverPhotoSet();
        this.activeCallback = callback;
        mediaPickerOpened = true;

        galleryEmptyView.setVisibility(View.GONE);
        galleryListView.setAlpha(1f);
        galleryListView.setVisibility(View.VISIBLE);

        galleryAdapter.setForceRefresh(cameraView.isCoverPhotoSet());
        // Items are cleared before the fade-in; both animation callbacks reload them, so the list
        // is not left empty.
        galleryAdapter.clearItems();

        galleryContainer.setAlpha(0f);
        galleryContainer.setVisibility(View.VISIBLE);
        galleryContainer.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            // A cancelled fade is treated like a finished one: the gallery is made opaque and
            // loaded, but the camera is not paused.
            @Override
            public void onAnimationCancel(Animator animation) {
                isGalleryShown = true;
                galleryContainer.setAlpha(1f);
                loadGalleryItems(enabled);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isGalleryShown = true;

                loadGalleryItems(enabled);

                // Pause the camera preview or video behind the gallery
                if (cameraView != null) {
                    if (cameraView.isPreviewRunning()) {
                        cameraView.stopCameraPreview();
                    } else if (cameraView.isVideoPlaying()) {
                        cameraView.pauseVideo();
                    }

                }

            }

        }).setDuration(300L).alpha(1f);
    }

    public void showGalleryPanel(GalleryStrip callback) {
        if (userGalleryContainer == null) {
            getUserGalleryView();
        }
        prepareEditorView();
        isFirstLoad = false;

        if (itemPosition != -1 && callback == null) {
            closeCameraPreview();
            resetPreviewState();
        }

        this.cameraView.isCoverPhotoSet();
        this.activeCallback = callback;
        mediaPickerOpened = true;

        this.stepAdapter.setStepsEnabled(cameraView.isCoverPhotoSet());
        this.stepAdapter.refresh();

        userGalleryContainer.setAlpha(0f);
        userGalleryContainer.setVisibility(View.VISIBLE);
        userGalleryContainer.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                isUserGalleryShown = true;
                userGalleryContainer.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isUserGalleryShown = true;

                // Pause the camera preview or video unless the gallery already did
                if (cameraView != null && !isGalleryShown) {
                    if (cameraView.isPreviewRunning()) {
                        cameraView.stopCameraPreview();
                    } else if (cameraView.isVideoPlaying()) {
                        cameraView.pauseVideo();
                    }
                }
            }

        }).setDuration(300L).alpha(1f);
    }

    /*
     * Dismiss the overlay
     */
    public void dismissOverlay() {
        dismissWithCondition(null);
    }

    /*
     * Reset the capture if not still capturing
     */
    void resetCaptureIfIdle() {
        if (cameraView != null && !cameraView.isCapturing()) {
            cameraView.resetCapture();
        }
    }

    /*
     * Hide the gallery; the capture is reset unless the condition handles it
     */
    public void dismissWithCondition(Condition condition) {
        if (galleryContainer == null) {
            createGalleryView();
        }

        // The scroll offset is saved before fading out so loadGalleryItems can restore it the next
        // time the gallery is shown.
        galleryScrollOffset = galleryRecycler.computeVerticalScrollOffset();

        galleryContainer.animate().setInterpolator(new AccelerateInterpolator()).setDuration(300L).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                finishDismiss();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishDismiss();
            }

            private void finishDismiss() {
                resetToolbarState();
                galleryContainer.setVisibility(View.GONE);
                isGalleryShown = false;
                // With a condition, the capture is only reset when the condition refuses
                // dismissal.
                if (condition != null) {
                    if (!condition.canDismiss()) {
                        resetCaptureIfIdle();
                    }

                } else {
                    // The reset is posted 50 ms later on the camera view. resetCaptureIfIdle
                    // checks isCapturing again when it runs.
                    cameraView.postDelayed(EditorFragment.this::resetCaptureIfIdle, 50L);
                }
            }
        });
    }

}

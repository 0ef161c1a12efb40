package com.garralix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.util.AnimUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EditorSession;
import com.garralix.android.util.LocalDrafts;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    private static final String PENDING_PUBLISH = "pendingPublish";
    private static final String PUBLISHED = "published";
    private static final String LIB = "lib";
    private static final String IS_VIDEO = "isVideo";
    private static final String UPLOAD_ID = "coverMediaUploadId";
    private static final String TEXT = "text";
    private static final String INGREDIENTS = "ingredients";
    private static final String PENDING_COLLECTION = "pendingCollectionToSave";
    private static final String LANGUAGE_TAG = "languageTag";
    private static final String INGREDIENT_GROUPS = "ingredientGroups";
    private static final String DIRECTION_GROUPS = "directionGroups";
    private static final String COVER_MEDIA = "coverMedia";

    private static final String ID = "id";
    private static final String URL = "url";
    private static final String POSITION = "p";
    private static final String LIST = "list";
    private static final String DIRECTIONS = "directions";
    private static final String ATTACHMENTS = "attachments";
    private static final String DESCRIPTION = "description";
    private static final String EXPERIENCE = "experience";
    private static final String ROOT_ID = "rootId";
    private static final String TYPE = "type";
    private static final String CRAFT_ITEM = "craft_item";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String MEDIA_IDS = "mediaIds";
    private static final String MEDIAS = "medias";
    private static final String AII = "aii";
    private static final String NAME = "name";

    private static final String VERTICAL = "vertical";
    private static final String VERTICAL_DETAIL = "verticalDetail";
    private static final String AVAILABLE_LANGUAGES = "languages";
    private static final String STABILIZE_VIDEO = "stabilizeVideo";

    /**
     * Delay before a scheduled save runs: 6000 ms.
     */
    private static final int NOT_SAVED_WAIT_TIME = 6 * 1000;

    boolean isDirty;
    private boolean hasResumed;
    private TextView headerText;
    private View coverContainer;
    private boolean coverInitialized;
    private TextView titleCounter;
    private TextView descriptionCounter;
    private int containerWidth;
    View contentRoot;
    private View footerView;
    private ObservableScrollView scrollView;
    private JSONObject languages;
    private int directionImageMargin;
    Long rootItemId;
    Long itemId;
    private String vertical;
    JSONObject craftJson;
    JSONObject coverMedia;
    Long coverMediaUploadId;
    private View publishView;
    private EditText titleEditText;
    private EditText subtitleEditText;
    private EditText descriptionEditText;
    private String pendingFolderName;
    private int directionImageWidth;
    private int directionImageHeight;
    private int titleScrollY;
    private SwitchCompat saveSwitch;
    private IconTextView coverIndicator;
    private IconTextView titleIndicator;
    private IconTextView materialsIndicator;
    private IconTextView stepsIndicator;
    private List<IconTextView> missingIndicators;
    private View materialsHeader;
    private View stepsHeader;
    private Timer refreshTimer;
    boolean isReady;
    int scrollPosition;
    boolean isKeyboardOpen;
    K4LVideoTrimmer videoTrimmer;
    public long offlineId = -1L;
    /**
     * A single thread keeps queued saves in the order they were submitted.
     */
    private ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    JSONObject experience = null;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private List<MaterialRow> materialRows = new ArrayList<>();
    List<GalleryStrip> directionRows = new ArrayList<>();
    /**
     * Next local id for generated groups, written out under AII.
     */
    private long nextId = 1L;
    private boolean isFirstLoad = true;
    private boolean isPublished = false;
    private Set<View> pendingViews = new LinkedHashSet<>();
    public boolean isActive = false;
    private long materialsGroupId = -1L;
    private long directionsGroupId = -1L;
    private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();
    private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    Handler handler = new Handler();
    String coverPhotoText = StringResources.getString(com.garralix.android.R.string.cover_photo);
    String completeBeforePublishingText = StringResources.getString(
            com.garralix.android.R.string.please_complete_the_following_before_publishing);
    String titleText = StringResources.getString(com.garralix.android.R.string.title);
    String materialsText = StringResources.getString(com.garralix.android.R.string.header_materials);
    String stepsText = StringResources.getString(com.garralix.android.R.string.header_steps);
    int currentIndex = -1;
    boolean stabilizeVideo = false;
    CraftLocale locale;

    class MediaItem {
        Long id;
        String url;
        Uri uri;
        int position;
        boolean isLibrary;
        boolean isVideo;

        JSONObject json;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        /**
         * Missing fields fall back to false, 0 or an empty string. uri is cleared, so a loaded
         * item is described only by its json.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean(LIB, false);
            id = json.optLong(ID);
            url = json.optString(URL);
            position = json.optInt(POSITION);
            isVideo = json.optBoolean(IS_VIDEO, false);
            this.uri = null;
        }
    }

    public boolean isFirstLoadState() {
        return isFirstLoad;
    }

    /**
     * Builds a drag shadow at twice the view's size. It uses a rounded copy of the view's bitmap,
     * or plain light gray when the drawable is not a BitmapDrawable.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;

        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView v, int radius) {
            super(v);
            Drawable bitmap = v.getDrawable();
            if(bitmap != null && bitmap instanceof BitmapDrawable) {
                Resources res = v.getContext().getResources();
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, ((BitmapDrawable) bitmap).getBitmap());
                dr.setCornerRadius(radius);
                shadowDrawable = dr;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // Example: a 100 x 80 view gives a 200 x 160 shadow, with the touch point at its
            // centre, 100, 80.
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            size.set(shadowWidth, shadowHeight);
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * Fits three images per row. Example: screen width 1080, button 120, half inset 24, margin 8
     * gives (1080 - 144 - 40) / 3 = 298.67, rounded to 299. The height then follows the 1.3333334
     * ratio. Without an active activity the previous sizes remain.
     */
    private void computeDirectionImageSize() {
        if (isActivityActive()) {
            directionImageWidth = Math.round((DisplayUtils.getDisplayMetrics(getActivity()).widthPixels
                    - (AppResources.getDimension(com.garralix.android.R.dimen.direction_button_image_size)
                    + AppResources.getDimension(com.garralix.android.R.dimen.spacing_inset_half))
                    - directionImageMargin * 5) / 3.0F);
            ViewUtils.Size size = ViewUtils.getSizeForRatio(directionImageWidth, 1.3333334F);
            directionImageWidth = size.width;
            directionImageHeight = size.height;
        }
    }

    /**
     * Scroll offset that puts the view's bottom edge at the bottom of this fragment's view. Any
     * exception, such as no view yet, is logged and gives 0.
     */
    public int getBottomScrollY(View view) {
        int scrollY;
        try {
            scrollY = ViewUtils.getViewTop(view) - getView().getHeight() + view.getHeight();
        } catch (Exception e) {
            CrashReporter.logException(e);
            scrollY = 0;
        }
        return scrollY;
    }

    /**
     * Example: top 1000, height 50, with the offset at 2x density (80dp = 160px) gives 1000 - 160
     * - 50 = 790.
     */
    public int getTopScrollY(View view, boolean withOffset) {
        int top = ViewUtils.getViewTop(view);
        return (withOffset ? top - DisplayUtils.dpToPx(getContext(), 80) : top) - view.getHeight();
    }

    /**
     * Null views are ignored, but a save is still scheduled. pendingViews is a LinkedHashSet, so
     * adding a view twice keeps one entry, in first-added order.
     */
    private void addPendingView(View view) {
        if (view != null) {
            // keep the original background so it can be restored later
            if (view.getTag() == null) {
                view.setTag(view.getBackground());
            }
            pendingViews.add(view);
        }
        scheduleSave();
    }

    /**
     * Runs only when online, the save switch is off and views are pending. Each refresh is posted
     * to the UI thread and skipped once the activity is finishing.
     */
    private void processPendingViews() {
        if (NetworkUtils.isOnline(getContext()) && !saveSwitch.isChecked() && pendingViews.size() > 0) {
            for (View view : pendingViews) {
                if (!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditorFragment.this.refreshPendingView(view);
                        }
                    });
                }
            }
        }
    }

    private void scheduleSave() {
        scheduleSave(false);
    }

    /**
     * Always forces the save.
     */
    private void scheduleSave(boolean immediate) {
        scheduleSave(getActivity(), true, immediate);
    }

    /**
     * Debounces saves. Each call cancels any pending timer, so only the last call within
     * NOT_SAVED_WAIT_TIME runs. With immediate the delay is 0, but the save still runs on the
     * timer thread. While isKeyboardOpen is set, the save happens at once on the calling thread
     * and no timer is touched.
     */
    private void scheduleSave(Activity activity, boolean force, boolean immediate) {
        if (isKeyboardOpen) {
            saveCraft(force);
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EditorFragment.this.refreshTimer = null;
                    // This task runs on the Timer thread. With no activity attached, the save runs
                    // from here without touching views. Otherwise the work moves to the UI thread
                    // of the activity captured when the save was scheduled.
                    if (EditorFragment.this.getActivity() == null) {
                        EditorFragment.this.saveCraft(force);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EditorFragment.this.processPendingViews();
                                EditorFragment.this.saveCraft(force);
                                EditorFragment.this.updateSaveIndicator();
                            }
                        });
                    }
                }
            }, immediate ? 0L : NOT_SAVED_WAIT_TIME);
        }
    }

    private void deleteMedia(JSONObject media) {
        try {
            // Only media with a positive id are queued for deletion. A missing id reads as -1 and
            // is skipped. Failures are logged, not thrown.
            if (media.optLong(ID, -1L) > 0L) {
                CraftApplication.getInstance().getJobManager().a(new DeleteMediaJob(media));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void onMediaFileSaved(JSONObject media, File file, boolean isVideo) {
        saveCraft(false);
    }

    /**
     * Example: offlineId 42 gives "craft_item_42". Every save of the same draft carries the same
     * tag.
     */
    private String getSaveJobTag() {
        return "craft_item_" + offlineId;
    }

    /**
     * Does nothing unless offlineId is positive, so with the default of -1 nothing is saved.
     * setSaving(true) runs on the caller's thread. Everything else runs on saveExecutor, whose
     * single thread keeps saves in the order they were submitted.
     */
    private void saveCraft(boolean force) {
        if (offlineId > 0L) {
            setSaving(true);
            saveExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            EditorFragment.this.craftJson.put("newCraft", false);
                        } catch (JSONException e) {
                            CrashReporter.logException(e);
                        }
                        JSONObject json = EditorFragment.this.buildCraftJson();
                        try {
                            // A craft without a positive id is registered as a new local draft. A
                            // missing id reads as -1 and counts as new.
                            if (json.optLong(ID, -1L) <= 0L) {
                                LocalDrafts.onNewDraft(EditorFragment.this.getStorageKey());
                            }
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                        // Order: the parent editor is told first, then the session draft, then the
                        // local draft file, and finally the upload job. If the local file write
                        // fails, it is logged and the job is still queued. If saveDraft throws,
                        // the run ends before both.
                        if (EditorFragment.this.getParentFragment() != null
                                && EditorFragment.this.getParentFragment() instanceof CraftEditorFragment) {
                            ((CraftEditorFragment) EditorFragment.this.getParentFragment()).onCraftUpdated(json);
                        }
                        SessionManager.getInstance().saveDraft(json);
                        try {
                            LocalDrafts.save(EditorFragment.this.getActivity(), json, EditorFragment.this.offlineId);
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                        CraftApplication.getInstance().getJobManager().a(new SaveCraftJob(json,
                                EditorFragment.this.getSaveJobTag(), EditorFragment.this.saveSwitch.isChecked()));
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Checks cover, title, materials and steps in that order. firstMissing keeps the first check
     * that fails, and the view scrolls there. Returns true only when all four pass. Example
     * message: the header line followed by "\n- " plus the name of each missing section.
     */
    private boolean validateForPublish() {
        missingIndicators.clear();
        StringBuilder builder = new StringBuilder();
        builder.append(completeBeforePublishingText + "\n");
        IconTextView firstMissing;
        boolean complete;
        if (coverMedia == null) {
            firstMissing = coverIndicator;
            builder.append("\n- " + coverPhotoText);
            complete = false;
        } else {
            firstMissing = null;
            complete = true;
        }
        if (TextUtils.isEmpty(titleEditText.getText())) {
            if (firstMissing == null) {
                firstMissing = titleIndicator;
            }
            builder.append("\n- " + titleText);
            complete = false;
        }
        if (!hasContent(materialRows)) {
            if (firstMissing == null) {
                firstMissing = materialsIndicator;
            }
            builder.append("\n- " + materialsText);
            complete = false;
        }
        if (!hasContent(directionRows)) {
            if (firstMissing == null) {
                firstMissing = stepsIndicator;
            }
            builder.append("\n- " + stepsText);
            complete = false;
        }
        // scroll to the first section that is still missing
        if (firstMissing != null) {
            int scrollY;
            if (firstMissing.equals(coverIndicator)) {
                scrollY = 0;
            } else if (firstMissing.equals(titleIndicator)) {
                titleEditText.requestFocus();
                scrollY = titleScrollY;
            } else if (firstMissing.equals(materialsIndicator)) {
                scrollY = getTopScrollY(materialsHeader, true);
            } else if (firstMissing.equals(stepsIndicator)) {
                scrollY = getTopScrollY(stepsHeader, true);
            } else {
                scrollY = getTopScrollY(firstMissing, true);
            }
            // A scrollY of -1 skips the scroll.
            if (scrollY != -1) {
                scrollView.smoothScrollTo(0, scrollY);
            }
        }
        if (!complete) {
            AnimUtils.shake(publishView);
            AnimationUtils.loadAnimation(getContext(), com.garralix.android.R.anim.shake)
                    .setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mainHandler.removeCallbacksAndMessages(null);
            // The dialog is shown only while the activity exists and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                DialogHelper.showMessage(getContext(), builder.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForumThreadCommentsListActivity.open(EditorFragment.this.getActivity(), null);
                    }
                });
            }
        }
        return complete;
    }

    /**
     * Runs only after validation passes and the user confirms.
     */
    private void publish() {
        if (validateForPublish()) {
            DialogHelper.showConfirmation(getActivity(), com.garralix.android.R.string.publish_confirmation_message, (dialog, which) -> {
                // The pending collection folder is created only for a craft that is neither
                // pending nor published.
                if (!isPendingOrPublished()) {
                    try {
                        JSONObject folder = createOfflineFolder(pendingFolderName, false);
                        craftJson.put(PENDING_COLLECTION, folder);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                try {
                    // PENDING_PUBLISH is toggled, not set, so confirming on a pending craft clears
                    // the flag. The updated json is applied, then saved, then the button is
                    // refreshed.
                    boolean pendingPublish = craftJson.optBoolean(PENDING_PUBLISH, false);
                    craftJson.put(PENDING_PUBLISH, !pendingPublish);
                    applyCraftJson(craftJson);
                    scheduleSave();
                    refreshPublishButton();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            });
        }
    }

    public JSONObject buildCraftJson() {
        return fillCraftJson(craftJson);
    }

    /**
     * Writes into the given object and returns that same instance, so buildCraftJson updates
     * craftJson itself. On any exception the error is logged and the object is returned with only
     * the keys written before the failure.
     */
    public JSONObject fillCraftJson(JSONObject json) {
        try {
            json.put("offlineId", offlineId);
            // Ids are written only when set and above -1, so 0 is still written. Otherwise any id
            // already in the object stays.
            if (rootItemId != null && rootItemId > -1L) {
                json.put(ROOT_ID, rootItemId);
            }
            if (itemId != null && itemId > -1L) {
                json.put(ID, itemId);
            }
            if (locale != null) {
                json.put(LANGUAGE_TAG, locale.toString());
            }
            if (coverMediaUploadId != null) {
                json.putOpt(UPLOAD_ID, coverMediaUploadId);
            }
            json.putOpt(TYPE, CRAFT_ITEM);
            // putOpt skips null values, so a null coverMedia or vertical leaves whatever value was
            // already under that key.
            json.putOpt(COVER_MEDIA, coverMedia);
            json.putOpt(VERTICAL, vertical);
            String title = titleEditText.getText().toString();
            if (title != null) {
                json.putOpt(TITLE, title.trim());
            }
            String subtitle = subtitleEditText.getText().toString();
            if (subtitle != null) {
                json.putOpt(SUBTITLE, subtitle.trim());
            }
            String description = descriptionEditText.getText().toString();
            if (description != null) {
                json.putOpt(DESCRIPTION, description.trim());
            }
            json.putOpt("author", SessionManager.getInstance().getCurrentUser());
            // With existing languages, the current locale goes into the published or draft list,
            // chosen by isPublished. It is added only when that list already has entries and lacks
            // the tag. A missing list is created empty and stays empty.
            if (languages != null) {
                JSONArray tags;
                if (isPublished) {
                    tags = languages.optJSONArray(PUBLISHED);
                    if (tags == null) {
                        tags = new JSONArray();
                        languages.put(PUBLISHED, tags);
                    }
                } else {
                    tags = languages.optJSONArray("draft");
                    if (tags == null) {
                        tags = new JSONArray();
                        languages.put("draft", tags);
                    }
                }
                // locale must be non-null from here on. A null locale throws, and the outer catch
                // leaves the remaining keys unwritten.
                String languageTag = locale.toString();
                int length = tags.length();
                if (length > 0) {
                    boolean found = false;
                    for (int i = 0; i < length; i++) {
                        if (languageTag.equals(tags.optString(i))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        tags.put(languageTag);
                    }
                }
            } else {
                // On first build, the locale becomes the only draft language and the published
                // list starts empty.
                languages = new JSONObject();
                JSONArray draftTags = new JSONArray();
                draftTags.put(locale.toString());
                languages.putOpt("draft", draftTags);
                languages.putOpt(PUBLISHED, new JSONArray());
            }
            json.put(AVAILABLE_LANGUAGES, languages);

            // materials: rows marked as groups start a new ingredient group
            JSONArray ingredientGroups = new JSONArray();
            JSONObject ingredientGroup = null;
            JSONArray ingredients = new JSONArray();
            // Rows before the first capital row fall into an unnamed group. Example: rows [A,
            // Sauce*, C, D], with * marking a capital row, give groups ("", [A]) and ("Sauce", [C,
            // D]). A capital row with nothing after it yields a group with an empty list.
            for (int i = 0; i < materialRows.size(); i++) {
                MaterialRow row = materialRows.get(i);
                if (row.isCapital) {
                    if (ingredientGroup != null) {
                        ingredientGroup.put(INGREDIENTS, ingredients);
                        ingredientGroups.put(ingredientGroup);
                    }
                    ingredients = new JSONArray();
                    ingredientGroup = new JSONObject();
                    ingredientGroup.putOpt(ID, row.id);
                    String groupName = row.editText.getText().toString();
                    if (groupName != null) {
                        ingredientGroup.putOpt(NAME, groupName.trim());
                    }
                } else {
                    if (ingredientGroup == null) {
                        ingredientGroup = new JSONObject();
                        ingredientGroup.put(NAME, "");
                        long groupId;
                        // The unnamed group reuses materialsGroupId when it is known. Otherwise it
                        // takes nextId and advances it: nextId 5 gives id 5 and leaves 6.
                        if (materialsGroupId != -1L) {
                            groupId = materialsGroupId;
                        } else {
                            groupId = nextId;
                            nextId = 1L + groupId;
                        }
                        ingredientGroup.put(ID, groupId);
                    }
                    JSONObject ingredient = new JSONObject();
                    ingredient.putOpt(ID, row.id);
                    String rowText = row.editText.getText().toString();
                    if (rowText != null) {
                        ingredient.putOpt(TEXT, rowText.trim());
                    }
                    ingredients.put(ingredient);
                }
            }
            // Flushes the last open group. With no rows the list stays empty.
            if (ingredientGroup != null) {
                ingredientGroup.put(INGREDIENTS, ingredients);
                ingredientGroups.put(ingredientGroup);
            }
            JSONObject ingredientGroupsJson = new JSONObject();
            ingredientGroupsJson.putOpt(LIST, ingredientGroups);

            // steps: strips marked as groups start a new direction group
            JSONArray directionGroups = new JSONArray();
            JSONArray directions = new JSONArray();
            JSONObject directionGroup = null;
            // Steps are grouped the same way as materials, using isGroup and directionsGroupId.
            for (int i = 0; i < directionRows.size(); i++) {
                GalleryStrip strip = directionRows.get(i);
                if (strip.isGroup) {
                    if (directionGroup != null) {
                        directionGroup.put(DIRECTIONS, directions);
                        directionGroups.put(directionGroup);
                    }
                    directions = new JSONArray();
                    directionGroup = new JSONObject();
                    directionGroup.putOpt(ID, strip.id);
                    String groupName = strip.editText.getText().toString();
                    if (groupName != null) {
                        directionGroup.putOpt(NAME, groupName.trim());
                    }
                } else {
                    if (directionGroup == null) {
                        directionGroup = new JSONObject();
                        directionGroup.put(NAME, "");
                        long groupId;
                        if (directionsGroupId != -1L) {
                            groupId = directionsGroupId;
                        } else {
                            groupId = nextId;
                            nextId = 1L + groupId;
                        }
                        directionGroup.put(ID, groupId);
                    }
                    JSONObject direction = new JSONObject();
                    direction.putOpt(ID, strip.id);
                    // Attachments are written only when the step has any.
                    if (strip.attachments.size() > 0) {
                        JSONArray attachments = new JSONArray();
                        for (ItemHolder holder : strip.attachments) {
                            attachments.put(holder.json);
                        }
                        direction.put(ATTACHMENTS, attachments);
                    }
                    String stepText = strip.editText.getText().toString();
                    if (stepText != null) {
                        direction.putOpt(TEXT, stepText.trim());
                    }
                    String stepTitle = strip.titleEditText.getText().toString();
                    if (stepTitle != null) {
                        direction.putOpt(TITLE, stepTitle.trim());
                    }
                    // mediaIds and medias are filled in mediaOrder, so index i of both arrays
                    // refers to the same item. Both keys are written only when the step has media.
                    if (strip.mediaOrder.size() > 0) {
                        JSONArray mediaIds = new JSONArray();
                        JSONArray medias = new JSONArray();
                        for (CardView view : strip.mediaOrder) {
                            MediaItem item = strip.mediaToView.get(view);
                            mediaIds.put(item.id);
                            medias.put(item.json);
                        }
                        direction.put(MEDIA_IDS, mediaIds);
                        direction.put(MEDIAS, medias);
                    }
                    directions.put(direction);
                }
            }
            if (directionGroup != null) {
                directionGroup.put(DIRECTIONS, directions);
                directionGroups.put(directionGroup);
            }
            // An experience object is created only when none exists. An existing one is kept
            // unchanged even if stabilizeVideo is set.
            if (experience == null && stabilizeVideo) {
                experience = new JSONObject();
                experience.put(STABILIZE_VIDEO, true);
            }
            // org.json removes the key when the value is null, so with no experience the key is
            // dropped.
            json.put(EXPERIENCE, experience);
            JSONObject directionGroupsJson = new JSONObject();
            directionGroupsJson.putOpt(LIST, directionGroups);
            JSONObject verticalDetail = new JSONObject();
            verticalDetail.put(INGREDIENT_GROUPS, ingredientGroupsJson);
            verticalDetail.put(DIRECTION_GROUPS, directionGroupsJson);
            json.put(VERTICAL_DETAIL, verticalDetail);
            // nextId is stored so that ids handed out after a reload continue past the ones
            // already used.
            json.putOpt(AII, nextId);
            json.put("pendingAddPersonalFolders", JsonUtils.toJsonArray(pendingAddFolders.values()));
            json.put("pendingDeletePersonalFolders", JsonUtils.toJsonArray(pendingDeleteFolders.values()));
            Logger.log("EditorFragment - JsonObject: " + json.toString());
        } catch (Exception e) {
            Logger.error("Error creating json", e);
        }
        return json;
    }

    @Override
    public void onActivityResumed() {
        if (!isLeaving()) {
            resumeCameraPreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Previews reload once after the flag is set, and then the flag is cleared.
        if (reloadOnResume) {
            if (mediaPreviews != null) {
                for (MediaPreview preview : mediaPreviews) {
                    if (preview != null) {
                        preview.reload();
                    }
                }
            }
            reloadOnResume = false;
        }
        resetViewState();
        hasResumed = true;
        // The sensor manager is fetched once and reused. The listener is registered on every
        // resume and removed in onPause.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getActivity().getSystemService("sensor");
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(1), 3);
    }

    @Override
    public View getToolbarView() {
        return toolbar;
    }

    /**
     * Runs on each resume. It sets isFirstLoad back to true and clears the keyboard flag that
     * onPause set.
     */
    private void resetViewState() {
        isShowingSnackbar = false;
        isFirstLoad = true;
        if(collectionAdapter != null) {
            isActive = false;
            isVisible = false;
            resetSection(false, "materials");
            resetSection(false, "directions");
            collectionAdapter.notifyDataSetChanged();
        }
        resumeCameraPreview();
        isKeyboardOpen = false;
    }

    private void resumeCameraPreview() {
        if(coverShowing && cameraView != null && !isShowingSnackbar && !coverAnimationDone && !hasPendingBack) {
            if (!cameraView.isShowingPreview()) {
                cameraView.resetCapture();
            } else if(cameraView.isVideoPreviewAttached()) {
                cameraView.onVideoResume();
            }
        } else if(!isShowingSnackbar && !coverAnimationDone &&
                modalContainer != null && modalContainer.isOpen()) {
            modalContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        pauseCameraAndMedia();

        stopAudioPlayer();

        // If sensorManager was never set, the unregister throws. The exception is logged and
        // super.onPause still runs.
        try {
            scrollHandler.removeCallbacksAndMessages(null);
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        super.onPause();
    }

    private void pauseCameraAndMedia() {
        // Marks the keyboard as open, so scheduleSave saves at once instead of starting a timer,
        // until resetViewState clears the flag on resume.
        isKeyboardOpen = true;
        // isFirstLoad is cleared only across a configuration change, and resetViewState sets it
        // back to true on the next resume.
        if(getActivity().isChangingConfigurations()) {
            isFirstLoad = false;
        }

        if(cameraView != null) {
            if(!isShowingSnackbar && !coverAnimationDone && !hasPendingBack) {
                cameraView.onPauseView();
                cameraView.stopPreviewInternal(true);
            }

            boolean open = modalContainer.isOpen();
            if(coverShowing || open)
                modalContainer.onPause();
        }

        if(coverImage != null && coverImage.isPlaying()) coverImage.pause();

        cancelRefreshTimer();
    }

    /**
     * Drops a pending debounced save. Only when isFlipped is set does it save right away. With no
     * pending timer, nothing is saved.
     */
    public void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;

            if(isFlipped)
                saveCraft(true);
        }
    }

    private class CharCounterWatcher implements TextWatcher {

        TextView view;
        int maxLen;

        public CharCounterWatcher(TextView view, int maxLen) {
            this.view = view;
            this.maxLen = maxLen;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Example: 12 characters with a limit of 140 show "12 / 140". A null text shows 0.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(s != null) {
                view.setText(s.length() + " / " + maxLen);
                return;
            }

            view.setText("0 / " + maxLen);
        }

    }

    @Override
    public void onStop() {
        releaseOnStop();
        super.onStop();
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends VisibilityController {
        boolean isCapital;
        View attachmentView;
        Long id;


        MaterialRow(EditText editText, View attachment, Long id, boolean isCapital, View contentView) {
            super();
            this.editText = editText;
            this.attachmentView = attachment;
            this.id = id;
            this.isCapital = isCapital;
        }

        @Override
        public void setAllVisibility(boolean visible, boolean animate) {
        }
    }

    public interface MediaClickListener {
        void onMediaClick(final CardView container, final CustomImageView mediaImage, final
        MediaItem item, final JSONObject mediaJson);
    }

    interface ActionCallback {
        void onAction();
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface EditorCloseListener {
        void onEditorClosed();
    }

    public interface EditorSessionProvider {
        EditorSession getEditorSession();
    }

}

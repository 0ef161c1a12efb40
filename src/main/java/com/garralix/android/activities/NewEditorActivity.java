/*
 * Opens an editor screen for a craft item and keeps it in step with incoming intents and server
 * refreshes. The static start method packs the item and launch flags into an intent; onCreate and
 * onNewIntent both pass it to handleIntent. handleIntent decides whether to build a new draft,
 * reuse the cached item, or fetch a fresh copy through refreshItem, and stores the result in the
 * shared craftItem and locale fields. showEditorFragment then hands craftItem to a new
 * EditorFragment. Keyboard, permission and back-press events are forwarded to that fragment once
 * it exists.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;

import org.json.JSONObject;

public class NewEditorActivity extends BaseActivity implements EditorFragment.ActivityItemProvider, EditorFragment.DismissListener {

    /**
     * Item currently shown in the editor; replaced by handleIntent and by each successful refresh,
     * and saved as a JSON string on state save.
     */
    private JSONObject craftItem;
    TimingTracker timingTracker;
    /**
     * Tab index read from the "tab_idx" extra (default 0) on each handled intent.
     */
    private int tabIndex;
    /**
     * Locale of the current item; refreshItem compares against it to decide whether applyLocale
     * must run.
     */
    private CraftLocale locale;
    /**
     * Null until showEditorFragment succeeds, so every forwarding method checks it first.
     */
    EditorFragment editorFragment;

    /**
     * Builds the launch intent and starts the activity; craftItem may be null, and collectionId is
     * only attached when positive.
     */
    public static void start(Context context, JSONObject craftItem, boolean hasAnimation, boolean newCraftItem, long collectionId, int tabIdx, String source) {

        Intent intent = new Intent(context, NewEditorActivity.class);
        intent.putExtra("hasAnimation", false);
        intent.putExtra("newCraftItem", newCraftItem);
        intent.putExtra("tab_idx", tabIdx);

        if(collectionId > 0) {
            intent.putExtra("collectionId", collectionId);
        }

        // The preview flag is copied onto the intent and then reset to false on the item itself,
        // before the item is cached below, so the cached item and any later launch of the same
        // object start with the flag false.
        if (craftItem != null) {
            intent.putExtra("_previewFromEditor", craftItem.optBoolean("_previewFromEditor", false));
            try {
                craftItem.put("_previewFromEditor", false);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(craftItem != null) {
            IntentCache.attachCraftItem(intent, craftItem);
        }

        // Only new items look for a tracking source; an empty source falls back to the item's
        // "_editorFromTracking" value. The dinner-notification extra is set only when the device
        // uses the default language and the source matches exactly.
        if(newCraftItem) {
            if (TextUtils.isEmpty(source) && craftItem != null) {
                source = craftItem.optString("_editorFromTracking");
            }

            if (DeviceUtils.isDefaultLanguage() && "dinnernotification".equals(source)) {
                intent.putExtra("from_dinner_notification", true);
            }
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_editor);

        UiHelper.setStatusBarColor(this, AppResources.getColor(R.color.video_background));

        // Cancelling the loading dialog closes the whole screen rather than leaving an empty
        // editor.
        showLoadingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // savedInstanceState is passed on so IntentCache can recover the item after the activity
        // is recreated.
        handleIntent(getIntent(), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the JSON text and id are saved; a failure here is logged and the rest of the state
        // is still saved.
        try {
            if (craftItem != null) {
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItem.optLong("id"));
            }
        } catch(Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // When new intent is created, refresh item
        super.onNewIntent(newIntent);
        // setIntent must come first, because handleIntent reads the collection id through
        // getIntent() rather than its own argument.
        setIntent(newIntent);
        handleIntent(newIntent, null);
    }

    /**
     * Order matters: notification short-circuit, then draft creation or latest resolution, then
     * collection selection, then either a server refresh or the fragment. Any exception is logged,
     * and errors inside the main block also show an error toast.
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {

        try {
        if (intent != null) {
            TimingTracker timer = new TimingTracker();

            try {
                // Fetch cached json
                tabIndex = intent.getIntExtra("tab_idx", 0);

                JSONObject cachedJson = IntentCache.getCraftItem(intent, savedInstanceState);
                // A notification item that arrives while an item is already open never replaces
                // the editor. It opens as a separate link only when it is a different item, and
                // the method stops either way.
                if (cachedJson != null && cachedJson.optBoolean("fromEditorNotification", false) && craftItem != null) {
                    if (!JsonUtils.isSameItem(craftItem, cachedJson)) {
                        IntentLauncher.handleVerticalLink(this, cachedJson);
                    }
                    return;
                }

                timer.add("getCraftItem");

                // After recreation with no cached item but saved JSON text, an empty object is
                // used so the later steps see a non-null item.
                if (cachedJson == null && savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString("craftItem"))) {
                    // If savedInstanceState was not null, ensure craftItem is set to something non null
                    cachedJson = new JSONObject();
                }

                boolean isNewCraftItem = intent.getBooleanExtra("newCraftItem", false);

                // Both a missing item and an item the current user authored come here. A new item
                // becomes a fresh draft; an existing one is swapped for the latest copy ItemHelper
                // resolves.
                if(cachedJson == null || ItemHelper.isAuthor(cachedJson)) {
                    if (isNewCraftItem) {
                        craftItem = new JSONObject();
                        // The current time in milliseconds gives the draft an offline id before
                        // the server assigns one.
                        craftItem.put("offlineId", System.currentTimeMillis());
                        craftItem.put("author", SessionManager.getInstance().getUser());
                        craftItem.put("languageTag", CraftLocale.getDefault().getLanguageTag());
                        craftItem.put("newCraft", true);
                        craftItem.put("_openEditor", isNewCraftItem);
                        cachedJson = craftItem;
                    } else {
                        if(cachedJson != null)
                            cachedJson = ItemHelper.resolveLatest(cachedJson);
                    }

                }

                // Reads the current activity intent, which onNewIntent has already updated, so it
                // matches the intent argument.
                long collectionId = getIntent().getLongExtra("collectionId", 0);
                if(collectionId > 0 && cachedJson != null) {
                    cachedJson.put("_collectionIdToSelect", collectionId);
                }

                craftItem = cachedJson;
                locale = CraftLocale.fromJson(craftItem);

                // Don't start fragment if a refresh is needed
                if (cachedJson != null && cachedJson.optBoolean("shouldRefresh") && cachedJson.optLong("rootId", -1) > 0) {
                    refreshItem(cachedJson.optLong("rootId"),
                            CraftLocale.forLanguageTag(cachedJson.optString("languageTag")), null, true);
                    timer.add("reloadWithLocale");
                    return;
                }

                showEditorFragment();
                timer.add("createFragment");

            } catch (Exception e) {
                CrashReporter.logException(e);
                ToastUtils.showToastResource(getActivity(), R.string.error_message_favorite);
            }


        }
        } catch (Exception e) { CrashReporter.logException(e); }
    }

    /**
     * Left empty; no action is taken on this callback.
     */
    @Override
    public void onRefresh() {
        // do nothing here
    }

    /**
     * Fetches the item again with the cache bypassed. On success, it switches the activity locale
     * if the requested one differs and replaces craftItem. Responses that are null or rejected by
     * a non-null filter are dropped and the current editor is kept.
     */
    public void refreshItem(Long itemId, final CraftLocale locale, final CraftItemFragment.JsonFilter filter, boolean showDialog) {
        ApiHelper.getUnsecured("/api/item/get.json", "id", itemId,
            "languageTag", locale.toString(),
            "refreshCache", "true").enqueue(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject item = response.getResult();

                if ((filter == null || filter.matches(item)) && item != null) {
                    if (!locale.equals(NewEditorActivity.this.locale)) {
                        NewEditorActivity.this.locale = locale;
                        applyLocale(locale);
                    }

                    craftItem = item;

                    try {
                        // Marks the replacement item as coming from a refresh before it is passed
                        // to the new fragment.
                        craftItem.put("isRefreshing", true);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }

                    showEditorFragment();
                }
            }

            @Override
            public void onStart(ApiRequest request) {

            }

            @Override
            public void onError(ApiResponse response) {
                // Errors without a failure object are ignored silently; only real failures show a
                // dialog.
                if (response.getFailure() == null)
                    return;
                DialogHelper.showResponseError(getActivity(), response.getFailure());
            }
        });
    }

    /**
     * Each call replaces any existing fragment with a new one built from the current craftItem.
     * The toolbar height is passed as its offset. State loss is allowed because this also runs
     * from network callbacks after state may have been saved. If building the fragment fails, the
     * error text is toasted and the screen closes.
     */
    private void showEditorFragment() {
        try {
            int height = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
            editorFragment = EditorFragment.newInstance(craftItem, height, -1L);
            editorFragment.setEditMode(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, editorFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            ToastUtils.showToast(this, e.getLocalizedMessage());
            CrashReporter.logException(e);
            finish();
        }
    }

    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        if (editorFragment != null) {
            editorFragment.onKeyboardShown();
            editorFragment.refreshLayout();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
        if (editorFragment != null) {
            editorFragment.onKeyboardHidden();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(editorFragment != null) {
            editorFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back; the activity only closes when it
        // returns false or does not exist yet.
        if(editorFragment != null) {
            if (!editorFragment.handleBackPress()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public TimingTracker getTimingTracker() {
        if (timingTracker == null)
            timingTracker = new TimingTracker();
        return timingTracker;
    }
}

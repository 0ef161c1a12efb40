/*
 * Opens a craft item in a screen that sits under an editor overlay and shows it in a fragment.
 * Callers launch it through the static start helpers, which put flags in the intent and attach the
 * item through IntentCache. onCreate and onNewIntent both pass the intent to loadFromIntent, which
 * picks the item from the intent, the cache or saved state, or builds an empty one for a new
 * creation. It then either fetches a fresh copy from the item API or shows a fragment right away.
 * Overlay callbacks, back presses and keyboard and permission events are forwarded to whichever
 * fragment is current.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.CraftItemFragment2;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

/**
 * Launched with FLAG_ACTIVITY_NO_ANIMATION, and onPause clears the pending transition, so neither
 * entering nor leaving plays a window animation.
 */
public class CraftItemTabActivity extends EditorOverlayActivity
        implements CraftItemFragment.ItemOpenListener, EditorFragment.ActivityItemProvider {

    ViewGroup fragmentContainer;

    View loadingOverlay;

    /**
     * Set only in showContentFragment's reload branch; the overlay, back, keyboard and permission
     * handlers all check it for null before use.
     */
    BaseFragment contentFragment;
    /**
     * Set whenever the plain item view is shown; permission results reach it only while
     * contentFragment is null.
     */
    CraftItemFragment craftItemFragment;

    TimingTracker timingTracker;

    /**
     * The item being shown. It is replaced by every loadFromIntent call and by each successful
     * refresh, and it may be null when no source supplied an item.
     */
    JSONObject craftItem;
    private CraftLocale language;
    /**
     * Copied from the launching intent and passed on to CraftItemFragment.
     */
    private boolean previewFromEditor;
    private int tabIndex;
    /**
     * Kept together with the overlay's real visibility so that show and hide still act when the
     * view was changed from elsewhere.
     */
    private boolean overlayShown;

    /**
     * Makes loadFromIntent set the window background only once per activity instance, even after
     * repeated onNewIntent calls.
     */
    boolean backgroundSet = false;

    public void setCraftItem(JSONObject obj) {
        craftItem = obj;
    }

    /**
     * Opens this activity itself; startFor lets a subclass be launched through the same path.
     */
    public static void start(Context context, JSONObject item, boolean wait) {
        startFor(CraftItemTabActivity.class, context, item, wait);
    }

    public static void startFor(Class activityClass, Context context, JSONObject item, boolean wait) {
        // Uses defaults: not a new creation, collection id -1 (so no collection extra is added),
        // tab 0 and no tracking source.
        startWithOptions(activityClass, context, item, wait, false, -1, 0, null);
    }

    /**
     * Builds the launch intent from the given options and starts it from the given context;
     * analytics are logged only when newCraftItem is true.
     */
    public static void startWithOptions(Class activityClass, Context context, JSONObject item, boolean wait, boolean newCraftItem, long collectionId, int tabIndex, String from) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("hasAnimation", false);
        intent.putExtra("newCraftItem", newCraftItem);
        intent.putExtra("tab_idx", tabIndex);
        if (collectionId > 0) {
            intent.putExtra("collectionId", collectionId);
        }
        if (item != null) {
            // The item's preview flag is moved into the intent and then reset to false in the
            // item, so a later launch with the same JSON object does not inherit it.
            intent.putExtra("_previewFromEditor", item.optBoolean("_previewFromEditor", false));
            try {
                item.put("_previewFromEditor", false);

            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (item != null) {
            // The item travels through IntentCache rather than as a JSON extra; loadFromIntent
            // reads it back with IntentCache.getCraftItem.
            IntentCache.attachCraftItem(intent, item);
        }

        if (newCraftItem) {
            // An explicit source wins; otherwise the item's own tracking field is used, and it may
            // still end up empty.
            if (TextUtils.isEmpty(from)) {
                if (item != null) {
                    from = item.optString("_editorFromTracking");
                }
            }
            // The dinner-notification flag is set only on devices in the default language, even
            // when the source matches.
            if (DeviceUtils.isDefaultLanguage()) {
                if ("dinnernotification".equals(from)) {
                    intent.putExtra("from_dinner_notification", true);
                }
            }
            if (!TextUtils.isEmpty(from)) {
                AnalyticsHelper.logEventAsync(
                        "Editor Splash",
                        "From", from, "Username", SessionManager.getInstance().getUsername());
            }
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (craftItem != null) {
                // The serialized JSON lets loadFromIntent rebuild the item from the bundle when
                // IntentCache returns null after a restore.
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItem.optLong(""));
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_craft_item_tab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        loadingOverlay = findViewById(R.id.loading_overlay_container);

        // The loading overlay starts fully opaque; only its visibility is toggled afterwards.
        loadingOverlay.setAlpha(1);
        try {
            Intent intent = getIntent();
            // Both branches hand the intent to loadFromIntent, which itself does nothing but set
            // the background when the intent is null.
            if (intent != null) {
                previewFromEditor = intent.getBooleanExtra("_previewFromEditor", false);
                boolean newCraftItem = intent.getBooleanExtra("newCraftItem", false);

                loadFromIntent(getIntent(), savedInstanceState);
            } else {
                loadFromIntent(getIntent(), savedInstanceState);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // Registered here and unregistered in onDestroy, so the broadcast can hide the content for
        // this instance's whole lifetime.
        BroadcastManagerHelper.registerReceiver(this, hideMainFragmentReceiver,
                new String[]{"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT"});
    }

    @Override
    protected void onDestroy() {
        BroadcastManagerHelper.unregisterReceiver(this, hideMainFragmentReceiver);
        super.onDestroy();
    }

    /**
     * On the broadcast it drops anything pending on progressHandler and hides the fragment
     * container, unless the activity is already finishing.
     */
    BroadcastManagerHelper.ActionReceiver hideMainFragmentReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onReceive(Intent intent) {
            if (!isFinishing()) {
                progressHandler.removeCallbacksAndMessages(null);
                fragmentContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 1025 that carry an action are handled; every
        // result still reaches super afterwards.
        if (requestCode == 1025 && resultCode == RESULT_OK && data != null) {
            String action = data.getAction();
            if ("close".equals(action)) {
                // close triggered
                overridePendingTransition(0, 0);
                finish();
            } else if ("record".equals(action)) {
                // show content and resume preview
                fragmentContainer.setVisibility(View.VISIBLE);
                resumeContent();
            } else if ("write".equals(action)) {
                // show content
                fragmentContainer.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the editor only when isReloadAllowed returns true. That method returns false here, so
     * this class always shows the item fragment, and a subclass may override it.
     */
    private void showContentFragment() {
        if (isReloadAllowed()) {
            try {
                contentFragment = EditorFragment.newInstance(craftItem, AppResources.getDimensionPixelSize(R.dimen.toolbar_size), -1L);
                ((EditorFragment) contentFragment).setEditMode(true);
                // commitAllowingStateLoss lets this run from a network callback after state was
                // saved; a failure shows the message, is logged and closes the screen.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, contentFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                ToastUtils.showToast(this, e.getLocalizedMessage());
                CrashReporter.logException(e);
                finish();
            }
        } else {
            // load craft item fragment
            showCraftItemFragment(craftItem, false);
        }
    }

    /**
     * Replaces the container content with a CraftItemFragment tagged "craftitemfragment", passing
     * previewFromEditor; it does nothing once the activity is finishing.
     */
    private void showCraftItemFragment(JSONObject item, boolean editMode) {
        if (isFinishing()) return;

        try {
	        craftItemFragment = CraftItemFragment.newInstanceWithOptions(item, false,
		        editMode, false, true, previewFromEditor);
	        getSupportFragmentManager()
		        .beginTransaction()
		        .replace(R.id.fragment_container, craftItemFragment, "craftitemfragment")
		        .commitAllowingStateLoss();
        } catch (Exception e) {
            ToastUtils.showToast(this, e.getLocalizedMessage());
            CrashReporter.logException(e);
            finish();
        }
    }

    public void showLoadingOverlay() {
        // Returns early only when the flag says shown and the view is not GONE, so a view hidden
        // from elsewhere is shown again.
        if (overlayShown && loadingOverlay.getVisibility() != View.GONE) return;
        overlayShown = true;
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    public void hideLoadingOverlay() {
        // Mirror of showLoadingOverlay: it returns early only when both the flag and the view
        // already say hidden.
        if (!overlayShown && loadingOverlay.getVisibility() != View.VISIBLE) return;
        overlayShown = false;
        loadingOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onClose() {
        // hide fragment, like onBackPressed
        fragmentContainer.setVisibility(View.GONE);
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
    }

    @Override
    public boolean isRecordReady() {
        // Always false here.
        return false;
    }

    @Override
    public void onWrite() {
        // Hides the overlay with no end callback, so the content is not resumed the way onRecord
        // resumes it.
        hideOverlay(null);
    }

    @Override
    public void onRecord() {
        // Any open edit in the content fragment is closed first; the content resumes only after
        // the overlay animation has finished.
        if (getActivity().isFinishing()) return;

        if (contentFragment != null) {
            if (CraftItemFragment2.class.isInstance(contentFragment)) {
                ((CraftItemFragment2) contentFragment).closeEditIfOpen();
            } else if (EditorFragment.class.isInstance(contentFragment)) {
                ((EditorFragment) contentFragment).closeIfOpen();
            }
        }

        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // content fragment resumes after the animation finished
                resumeContent();
            }
        });
    }

    /**
     * Tells the current content fragment to leave edit mode when ready; with no content fragment
     * this does nothing, and any exception is only logged.
     */
    protected void resumeContent() {
        try {
            if (contentFragment != null) {
                if (CraftItemFragment2.class.isInstance(contentFragment)) {
                    ((CraftItemFragment2) contentFragment).closeEditWhenReady();
                } else if (EditorFragment.class.isInstance(contentFragment)) {
                    ((EditorFragment) contentFragment).closeWhenReady();
                }
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Once set, every later back press is ignored, so the overlay hide and finish run only once.
     */
    boolean backPressHandled = false;
    /**
     * Work posted to resume the content; dropped when the overlay is closed before it runs.
     */
    private final Handler progressHandler = new Handler();

    @Override
    public void onBackPressed() {
        if (!backPressHandled) {
            // With the overlay visible, back closes the whole screen behind the overlay's hide
            // animation. Otherwise the content fragment may consume the press, and only if it does
            // not, or there is none, does the default back run.
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                // terminate resume posted to main message loop
                progressHandler.removeCallbacksAndMessages(null);
                fragmentContainer.setVisibility(View.GONE);
                backPressHandled = true;

                hideOverlay(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });


            } else if (contentFragment == null || !contentFragment.handleBackPress()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public TimingTracker getTimingTracker() {
        // Created lazily on first request and reused afterwards.
        if (timingTracker == null) {
            timingTracker = new TimingTracker();
        }
        return timingTracker;
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onOpenItem(Long id, CraftLocale language, CraftItemFragment.JsonFilter jsonFilter) {
        // Always refreshes through the network path with noAnimation false.
        loadItemWithRefresh(id, language, jsonFilter, false);
    }

    /**
     * Shows the loading overlay, then fetches the item by id and language tag with the server
     * cache refresh flag. The result replaces craftItem and the content fragment is rebuilt.
     */
    public void loadItemWithRefresh(final Long id,
                                    final CraftLocale language,
                                    final CraftItemFragment.JsonFilter jsonFilter,
                                    final boolean noAnimation) {
        showLoadingOverlay();

        ApiHelper.getUnsecured("/api/item/get.json", "", id, "languageTag", language.toString(), "refreshCache", "true")
                .enqueue(new ApiCallback() {
                    @Override
                    public void onStart(ApiRequest request) {

                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        JSONObject newItem = response.getResult();
                        // The filter sees the raw result before the null check, so it can react to
                        // a missing item, as the OPEN_CRAFT_ITEM filter does by showing a toast
                        // and finishing. With no filter, a null result is simply ignored.
                        if (jsonFilter != null && !jsonFilter.matches(newItem)) {
                            return;
                        }
                        if (newItem != null) {
                            // applyLocale runs only when the language actually changes, so
                            // repeated refreshes in the same language do not reapply it.
                            if (!language.equals(CraftItemTabActivity.this.language)) {
                                CraftItemTabActivity.this.language = language;
                                CraftItemTabActivity.this.applyLocale(language);
                            }

                            CraftItemTabActivity.this.craftItem = newItem;
                            try {
                                // The flag is put on the new item before the fragment is built
                                // from it.
                                CraftItemTabActivity.this.craftItem.put("isRefreshing", true);
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }

                            showContentFragment();
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        // Errors without a failure object show nothing.
                        if (response.getFailure() != null) {
                            DialogHelper.showResponseError(getActivity(), response.getFailure());
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because loadFromIntent reads the collection id through
        // getIntent().
        setIntent(intent);
        loadFromIntent(intent, null);
    }

    /**
     * Picks the item from one of four sources, in order: a fetch by id, a JSON extra, IntentCache,
     * or the saved bundle. A new creation gets a freshly built item instead. Then it either
     * reloads the item or shows it. Any exception is logged and an error toast is shown.
     */
    private void loadFromIntent(Intent intent, Bundle bundle) {
        if (!backgroundSet) {
            backgroundSet = true;
            if (getWindow() != null)
                getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        }
        if (intent != null) {
            final TimingTracker timing = new TimingTracker();
            try {
                JSONObject loadedItem = null;
                if ("com.craftlog.android.cooking.OPEN_CRAFT_ITEM".equals(intent.getAction())) {
                    // Unless the version extra equals 1000687, the item is fetched by root id and
                    // language tag and the method returns early. The filter closes the screen when
                    // the server returns nothing.
                    if (intent.getIntExtra("com.garralix.android.VERSION_CODE", 0) != 1000687) {
                        Long itemId = intent.getLongExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", -1);
                        CraftLocale locale = CraftLocale.forLanguageTag(intent.getStringExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG"));
                        onOpenItem(itemId, locale, new CraftItemFragment.JsonFilter() {
                            @Override
                            public boolean matches(JSONObject jsonObject) {
                                if (jsonObject == null) {
                                    ToastUtils.showToastResource(getActivity(), R.string.item_not_found);
                                    finish();
                                    return false;
                                }
                                return true;
                            }
                        });
                        return;
                    } else {
                        // Here the item comes inline as a JSON string, and an item the user
                        // authored is swapped for its latest resolved version.
                        loadedItem = new JSONObject(intent.getStringExtra("com.garralix.android.CRAFT_ITEM_JSON"));
                        if (ItemHelper.isAuthor(loadedItem)) {
                            loadedItem = ItemHelper.resolveLatest(loadedItem);
                        }
                    }
                } else {
                    tabIndex = intent.getIntExtra("tab_idx", 0);

                    loadedItem = IntentCache.getCraftItem(intent, bundle);
                    // When an editor notification arrives while an item is already shown, the
                    // current screen is kept. The notification's link is opened only if it points
                    // to a different item.
                    if (loadedItem != null && loadedItem.optBoolean("fromEditorNotification", false) && craftItem != null) {
                        if (!JsonUtils.isSameItem(craftItem, loadedItem)) {
                            IntentLauncher.handleVerticalLink(this, loadedItem);
                        }
                        return;
                    }
                    timing.add("getCraftItem");

                    // Falls back to the JSON stored by onSaveInstanceState when the cache has
                    // nothing.
                    if (loadedItem == null && bundle != null && !TextUtils.isEmpty(bundle.getString("craftItem"))) {
                        loadedItem = new JSONObject(bundle.getString("craftItem"));
                    }

                    boolean isCreation = intent.getBooleanExtra("newCraftItem", false);
                    // Only a missing item or one the user authored can be replaced: by a new empty
                    // item when the intent asks for a creation, or by its latest version when it
                    // is flagged shouldRefresh.
                    if ((loadedItem == null) || ItemHelper.isAuthor(loadedItem)) {
                        //
                        // Editor for new creation
                        //
                        if (isCreation) {
                            craftItem = new JSONObject();
                            // The current time is used as an offline id, and the item is marked
                            // new with the editor set to open.
                            craftItem.put("offlineId", System.currentTimeMillis());
                            craftItem.put("author", SessionManager.getInstance().getUser());
                            craftItem.put("languageTag", CraftLocale.getDefault().getLanguageTag());
                            craftItem.put("newCraft", true);
                            craftItem.put("_openEditor", isCreation);
                            loadedItem = craftItem;
                        }
                        else if (loadedItem != null && loadedItem.optBoolean("shouldRefresh", false)) {
                            loadedItem = ItemHelper.resolveLatest(loadedItem);
                        }
                    }
                }
                long collectionId = getIntent().getLongExtra("collectionId", 0);
                // craftItem may become null here, for example on a non-creation launch with no
                // cached or saved item.
                craftItem = loadedItem;
                if (collectionId > 0 && craftItem != null) {
                    craftItem.put("_collectionIdToSelect", collectionId);
                }
                // Runs before the refresh decision, so onSuccess can compare the fetched language
                // against it.
                language = CraftLocale.fromJson(craftItem);

                // reload the item if it needs a refresh
                if (!isReloadAllowed() && loadedItem != null
                        && loadedItem.optBoolean("shouldRefresh") && loadedItem.optLong("rootId", -1) > 0) {
                    // Example: an item with shouldRefresh true, rootId 42 and languageTag "en" is
                    // fetched again as id 42 in that language. A rootId of 0 or a missing one
                    // skips the fetch and shows the item as loaded.
                    loadItemWithRefresh(loadedItem.optLong("rootId"), CraftLocale.forLanguageTag(loadedItem.optString("languageTag")), null, true);
                    timing.add("reloadWithLocale");
                } else {
                    showContentFragment();
                    timing.add("createFragment");
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                ToastUtils.showToastResource(getActivity(), R.string.error_message_favorite);
            }
        }
    }

    /**
     * Tells the content fragment to close edit or go back, then always finishes, even with no
     * content fragment.
     */
    public void goBack() {
        if (contentFragment != null) {
            if (CraftItemFragment2.class.isInstance(contentFragment)) {
                ((CraftItemFragment2) contentFragment).closeEditIfOpen();
            } else if (EditorFragment.class.isInstance(contentFragment)) {
                ((EditorFragment) contentFragment).onGoBack();
            }
        }

        finish();
    }

    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The keyboard height is passed only to CraftItemFragment2; EditorFragment is notified and
        // then lays itself out again.
        if (CraftItemFragment2.class.isInstance(contentFragment)) {
            ((CraftItemFragment2) contentFragment).onKeyboardShown(keyboardHeight);
        } else if (EditorFragment.class.isInstance(contentFragment)) {
            ((EditorFragment) contentFragment).onKeyboardShown();
            ((EditorFragment) contentFragment).refreshLayout();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();

        if (CraftItemFragment2.class.isInstance(contentFragment)) {
            ((CraftItemFragment2) contentFragment).onKeyboardHidden();
        } else if (EditorFragment.class.isInstance(contentFragment)) {
            ((EditorFragment) contentFragment).onKeyboardHidden();
        }
    }

    /**
     * Only one receiver gets the result: the content fragment if present, otherwise the item
     * fragment, and only with neither does it go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // forward to the active fragment
        if (contentFragment != null) {
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (craftItemFragment != null) {
            craftItemFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns false here, which sends showContentFragment to the item fragment and lets
     * loadFromIntent fetch shouldRefresh items.
     */
    public boolean isReloadAllowed() {
        return false;
    }
}

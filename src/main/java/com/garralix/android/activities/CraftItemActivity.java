/*
 * Shows one craft item in a replaceable fragment, taking the item from an intent, saved state, an
 * offline copy or a network fetch. The static helpers build the launch intent. onCreate and
 * onNewIntent both go through loadFromIntent, which either passes a JSON object to showItem or
 * calls fetchItem, and both paths end in replaceFragment. The item's locale is applied while the
 * activity is resumed, and the default locale is restored on pause. A loading overlay covers
 * fetches, and keyboard events are forwarded to the current fragment.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;

import org.json.JSONObject;

public class CraftItemActivity extends BaseActivity implements CraftItemFragment.ItemOpenListener {

    private CraftItemFragment craftItemFragment;
    /**
     * The same object as craftItemFragment, seen through ActivityCallbacks so keyboard events can
     * be forwarded; it stays null until the first fragment is placed.
     */
    private ActivityCallbacks fragmentCallbacks;

    private CraftLocale itemLocale;
    private CraftLocale defaultLocale;

    private IntentFilter broadcastFilter;
    private JSONObject craftItemJson;

    private boolean enterTransitionEnabled = true;
    private boolean exitTransitionEnabled = false;
    private boolean sharedElementTransition = false;
    /**
     * When true, onCreate does not postpone the enter transition; it is read from the intent extra
     * in loadFromIntent.
     */
    private boolean imageLoaded = false;

    private Boolean refreshed = false;
    /**
     * onResume shows the overlay again only when this is positive.
     */
    private int loadingCount = 0;
    private boolean hasAnimation = true;
    /**
     * Records what was last requested, which can differ from the view's real visibility after an
     * animation, so showLoading and hideLoading also check the view itself.
     */
    private boolean loadingShown = false;

    private View loadingView;

    public static void start(Activity activity, JSONObject craftItem) {
        startForResult(activity, craftItem, false);
    }

    /**
     * The caller gets the result in onActivityResult under request code 1007.
     */
    public static void startForResult(Activity activity, JSONObject craftItem, boolean noAnimation) {
        Intent intent = createIntent(activity, craftItem, noAnimation);
        activity.startActivityForResult(intent, 1007);
    }

    public static Intent createIntent(Context context, JSONObject craftItem, boolean noAnimation) {
        Intent intent = new Intent(context, CraftItemActivity.class);
        // Stores the inverse of noAnimation; onCreate reads it back into hasAnimation, which is
        // true when the extra is absent.
        intent.putExtra("hasAnimation", !noAnimation);

        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // The item is attached through IntentCache, and loadFromIntent reads it back with
        // IntentCache.getCraftItem.
        IntentCache.attachCraftItem(intent, craftItem);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.setStatusBarColor(this, AppResources.getColor(R.color.status_bar_color_overwrite));

        TimingTracker timing = new TimingTracker();

        setContentView(R.layout.activity_craft_item);
        timing.add("setContentView");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        timing.add("setSoftInputMode");

        // Must be set before loadFromIntent, because showItem compares the item's locale against
        // it.
        defaultLocale = CraftLocale.getDefault();
        timing.add("getDefaultLocale");

        loadingView = findViewById(R.id.loading_view);

        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE");

        Intent intent = getIntent();

        // Runs before the transition setup below, so imageLoaded is already known when deciding
        // whether to postpone the enter transition.
        loadFromIntent(intent, savedInstanceState);

        timing.add("handleIntent");

        // onPause uses this to turn off the exit animation when the activity was started without
        // one.
        hasAnimation = intent != null ? intent.getBooleanExtra("hasAnimation", true) : true;

        if (DeviceUtils.supportsTransitions()) {
            TransitionUtils.excludeSystemBarsFromTransition(this, new Fade(), LinearLayout.class);
            timing.add("setupActivityTransitions");

            // The postponed transition is resumed by the pre-draw listener below on the first
            // frame, so it cannot stay blocked.
            if (!imageLoaded) {
                supportPostponeEnterTransition();
            }

            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so it runs only for the first frame;
                            // returning true lets that frame draw.
                            decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (!imageLoaded) {
                                supportStartPostponedEnterTransition();
                            }

                            return true;
                        }
                    });
            timing.add("addOnPreDrawListener");

            timing.add("setEnterSharedElementCallback");
        }
    }

    private void resetTransitionState() {
        if (sharedElementTransition) {
        }
    }

    @Override
    public void finishAfterTransition() {
        resetTransitionState();

        super.finishAfterTransition();
    }

    @Override
    public void supportFinishAfterTransition() {
        resetTransitionState();

        super.supportFinishAfterTransition();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        loadFromIntent(intent, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If no fragment has been placed yet, for example while a fetch is still pending, the
        // getters throw; the error is logged, nothing is saved and super still runs.
        try {
            JSONObject craftItemJson = craftItemFragment.getItemJson();
            Long itemId = craftItemFragment.getItemId();
            outState.putString("craftItem", craftItemJson.toString());
            outState.putLong("craftItemId", itemId);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the transition flags, then resolves the item. A shared element transition is used only
     * when there is no saved state, and onNewIntent passes null so it can be enabled there too.
     */
    private void loadFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            TimingTracker timing = new TimingTracker();
            try {
                imageLoaded = intent.getBooleanExtra("IS_IMAGE_LOADED", false);
                sharedElementTransition = DeviceUtils.supportsTransitions() && intent.getBooleanExtra("USING_SHARED_ELEMENT_TRANSITION", false) && savedInstanceState == null;
                JSONObject craftItem;
                if ("com.craftlog.android.cooking.OPEN_CRAFT_ITEM".equals(intent.getAction())) {
                    int versionCode = intent.getIntExtra("com.garralix.android.VERSION_CODE", 0);
                    // items sent by another app version are fetched by root id instead of parsed
                    if (versionCode != 1000687) {
                        // Defaults to -1 when the extra is absent.
                        Long rootId = intent.getLongExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", -1L);
                        String languageTag = intent.getStringExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG");
                        // The filter hides the overlay and, on a null result, shows a toast and
                        // finishes; returning false stops fetchItem from showing anything.
                        onOpenItem(rootId, CraftLocale.forLanguageTag(languageTag), new CraftItemFragment.JsonFilter() {
                            @Override
                            public boolean matches(JSONObject craftItem) {
                                hideLoading();
                                if (craftItem == null) {
                                    ToastUtils.showToastResource(getActivity(), R.string.item_not_found);
                                    finish();
                                    return false;
                                }
                                return true;
                            }
                        });
                        // Skips the shouldRefresh step below, since the fetch callback displays
                        // the result itself.
                        return;
                    }

                    String itemJson = intent.getStringExtra("com.garralix.android.CRAFT_ITEM_JSON");
                    craftItem = new JSONObject(itemJson);
                } else {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // Tries the cache first and falls back to the JSON string that
                    // onSaveInstanceState stored.
                    craftItem = IntentCache.getCraftItem(intent, savedInstanceState);
                    timing.add("getCraftItem");
                    if (craftItem == null && savedInstanceState != null) {
                        craftItem = new JSONObject(savedInstanceState.getString("craftItem"));
                    }
                    // Prefers a stored offline copy: first by offlineId, then by id when the id is
                    // positive, otherwise the item itself. Example: for {"id":42} with nothing
                    // stored under its offlineId, the copy stored under id 42 is used if there is
                    // one, otherwise the original.
                    JSONObject offlineCraftItem = sessionManager.getOfflineItemByOfflineId(craftItem.optLong("offlineId", -1L));
                    timing.add("getOfflineItemByOfflineId");
                    if (offlineCraftItem == null) {
                        if (craftItem.optLong("id", -1L) > 0) {
                            offlineCraftItem = sessionManager.getOfflineItemById(craftItem.optLong("id", -1L));
                            timing.add("getOfflineItemByField");
                            if (offlineCraftItem == null) {
                                offlineCraftItem = craftItem;
                            }
                        } else {
                            offlineCraftItem = craftItem;
                        }
                    }
                    craftItem = offlineCraftItem;
                }

                // A stale item with a positive rootId is fetched again with forced cache refresh
                // and shown by fetchItem; any other item is shown at once.
                boolean shouldRefresh = craftItem.optBoolean("shouldRefresh");

                if (shouldRefresh && craftItem.optLong("rootId", -1L) > 0) {
                    fetchItem(craftItem.optLong("rootId"), CraftLocale.forLanguageTag(craftItem.optString("languageTag")), null, true);
                    timing.add("reloadWithLocale");
                } else {
                    showItem(craftItem);
                    timing.add("loadItem");
                }
            } catch (Exception e) {
                // Any failure while parsing or looking up the item is logged and a toast is shown;
                // the activity is not finished here.
                CrashReporter.logException(e);
                ToastUtils.showToastResource(this, R.string.error_message_favorite);
            }
        }
    }

    /**
     * Switches the locale only when it differs from the default. A null item shows a toast and
     * closes the activity.
     */
    public void showItem(JSONObject craftItem) {
        if (craftItem != null) {
            itemLocale = CraftLocale.forLanguageTag(craftItem.optString("languageTag"));
            if (!defaultLocale.equals(itemLocale)) {
            	applyLocale(itemLocale);
            }
            replaceFragment(craftItem, sharedElementTransition, false, imageLoaded);
        } else {
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the item's locale again each time the activity returns to the foreground,
        // undoing the reset in onPause.
        applyLocale(itemLocale);

        if (loadingCount > 0) {
            showLoading();
        }
    }

    public void showLoading() {
        // Checking the view as well stops a stale flag from blocking the overlay after the view
        // was hidden elsewhere.
        if (!loadingShown || loadingView.getVisibility() == View.GONE) {
            loadingShown = true;
            ViewAnimations.fadeIn(loadingView);
        }
    }

    public void hideLoading() {
        if (loadingShown || loadingView.getVisibility() == View.VISIBLE) {
            loadingShown = false;
            ViewAnimations.fadeOutIfVisible(loadingView);
        }
    }

    @Override
    protected void onPause() {
        if (!hasAnimation) {
            // Zero resources turn off the transition animation.
            overridePendingTransition(0, 0);
        }
        
        // Restores the app's default locale before other screens take over.
        applyLocale(defaultLocale);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Always passes imageLoaded as false, unlike showItem, which passes the field.
     */
    private void showCraftItem(JSONObject craftItem, boolean usingSharedElementTransition, boolean refreshing) {
        replaceFragment(craftItem, usingSharedElementTransition, refreshing, false);
    }

    /**
     * Does nothing once the activity is finishing. commitAllowingStateLoss lets a late network
     * callback replace the fragment even after state has been saved.
     */
    private void replaceFragment(JSONObject craftItem, final boolean usingSharedElementTransition, boolean refreshing, boolean imageLoaded) {
        if (!isFinishing()) {
            // fetchItem checks that this is non-null when deciding whether to refresh the cache.
            craftItemJson = craftItem;
            craftItemFragment = CraftItemFragment.newInstance(craftItem, usingSharedElementTransition, refreshing, imageLoaded);
            fragmentCallbacks = craftItemFragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, craftItemFragment, "craftitemfragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onOpenItem(Long id, CraftLocale locale, CraftItemFragment.JsonFilter filter) {
        fetchItem(id, locale, filter, false);
    }

    /**
     * Shows the overlay and requests the item by id and language tag. On success the filter
     * decides whether to show it, the locale is switched only if it changed, and the item is shown
     * as refreshing without a shared element transition.
     */
    public void fetchItem(final Long id, final CraftLocale locale, final CraftItemFragment.JsonFilter filter, boolean forceRefreshCacheDev) {
        showLoading();
        // refreshCache is "true" when forceRefreshCacheDev is set or the viewer is the author.
        // Otherwise it is null.
        ApiHelper.getUnsecured("/api/item/get.json", "id", id, "languageTag", locale.toString(), "refreshCache", (craftItemJson != null && craftItemFragment != null && craftItemFragment.isViewerAuthor()) || forceRefreshCacheDev ? "true" : null).enqueue(new ApiCallback() {
            @Override
            public void onStart(ApiRequest request) {
            }

            @Override
            public void onSuccess(ApiResponse response) {
                hideLoading();
                JSONObject craftItem = response.getResult();

                // The filter runs before the null check so it sees a missing item and can react,
                // as the open-item filter does by finishing.
                if ((filter == null || filter.matches(craftItem)) && craftItem != null) {
                    if (!locale.equals(itemLocale)) {
                    	itemLocale = locale;
                    	applyLocale(locale);
                    }

                    showCraftItem(craftItem, false, true);
                }
            }

            @Override
            public void onError(ApiResponse response) {
                // Always hides the overlay; a dialog appears only when the response carries a
                // failure.
                hideLoading();
                if (response.getFailure() != null) {
                    DialogHelper.showResponseError(getActivity(), response.getFailure());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    public Boolean getRefreshed() {
        return refreshed;
    }

    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        // Keyboard events reach the fragment only after one has been placed.
        super.onKeyboardShown(keyboardHeight);

        if (fragmentCallbacks != null) {
            fragmentCallbacks.onKeyboardShown();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();

        if (fragmentCallbacks != null) {
            fragmentCallbacks.onKeyboardHidden();
        }
    }
}

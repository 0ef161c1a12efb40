/*
 * Hosts the item editor full-screen, building an EditorFragment from a JSON item passed in the
 * intent or restored from saved state. loadItemFromIntent parses the item and any requested
 * language. loadItem then either shows the item at once (new, kept offline or no network) or
 * fetches it again from the server behind a progress overlay, optionally rewriting it as a
 * translation. showItem creates the fragment, settles the locale and swaps the fragment into the
 * container; the fragment later calls onRefresh to fade the overlay. The item's locale is applied
 * while resumed and the device default is restored on pause, and keyboard, connectivity and
 * permission events are forwarded to the current fragment.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;

import org.json.JSONObject;

public class EditorActivity extends BaseActivity implements EditorFragment.ActivityItemProvider, EditorFragment.DismissListener {

    /**
     * Collection id from the intent, -1 when absent; showItem consumes it once and resets it, so
     * later fragments get -1.
     */
    private long collectionId;
    /**
     * Set from the item's openVideoEditor flag and consumed by the next showItem call, which
     * copies it into the item and clears it.
     */
    boolean openVideoEditor;

    JSONObject item;

    private EditorFragment editorFragment;
    private View progressBarContainer;
    private TimingTracker perfTracker = new TimingTracker();
    private int actionBarHeight;
    /**
     * True while the server fetch overlay is shown; onRefresh only fades the overlay when this is
     * set.
     */
    private boolean loading = false;
    private View maskView;

    private ActivityCallbacks editorListener;

    /**
     * Device default captured at creation and applied again on pause; currentLanguage holds the
     * item's locale and is applied again on resume.
     */
    private CraftLocale defaultLanguage;
    private CraftLocale currentLanguage;
    /**
     * Read from the allowUpdateLocale extra, default true, and reported through shouldApplyLocale.
     */
    private boolean allowUpdateLocale = true;

    public void setItem(JSONObject item) {
        this.item = item;
    }

    @Override
    public boolean shouldApplyLocale() {
        return allowUpdateLocale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Soft input mode is set before super.onCreate so the keyboard stays hidden when the
        // window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);

        // getIntent is null-checked, and missing extras fall back to true and -1.
        allowUpdateLocale = getIntent() != null ? getIntent().getBooleanExtra("allowUpdateLocale", true) : true;
        collectionId = getIntent() != null ? getIntent().getLongExtra("collectionId", -1) : -1;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_editor_view);
        progressBarContainer = findViewById(R.id.progress_bar_container);
        TextView tv = (TextView) findViewById(R.id.message);
        tv.setTypeface(IconFonts.getLocalizedRoundedBoldTypeface(this));
        actionBarHeight = UiHelper.getActionBarHeight(this);
        maskView = findViewById(R.id.mask_animation);

        defaultLanguage = CraftLocale.getDefault();

        contentView = findViewById(android.R.id.content);
        perfTracker.add("onCreate");

        // Loading runs after all views are bound, because loadItem may show the progress container
        // and showItem replaces the fragment container.
        loadItemFromIntent(getIntent(), savedInstanceState);
        tv.setText(R.string.placeholder_create);
    }

    private void loadIntent(Intent intent) {
        loadItemFromIntent(intent, null);
    }

    /**
     * Saved state wins over the intent: if craftItem was saved, the intent's craftItem and
     * newLanguage are not read, so a recreated activity keeps its edited item. Example: saved
     * state holds an item with languageTag fr, so currentLanguage becomes fr. A parse error is
     * reported and loadItem runs with a null item.
     */
    private void loadItemFromIntent(Intent intent, Bundle savedInstanceState) {

        String newLanguage = null;
        JSONObject jItem = null;

        try {
            String craftItem = null;
            if (savedInstanceState != null) {
                craftItem = savedInstanceState.getString("craftItem");
            }

            if (intent != null && craftItem == null) {
                craftItem = intent.getStringExtra("craftItem");
                newLanguage = intent.getStringExtra("newLanguage");
            }

            if (craftItem != null) {
                jItem = new JSONObject(craftItem);
                openVideoEditor = jItem.optBoolean("openVideoEditor");

                // An explicit newLanguage overrides the item's own languageTag when choosing the
                // locale.
                if (newLanguage != null) {
                    currentLanguage = CraftLocale.forLanguageTag(newLanguage);
                    applyLocale(currentLanguage);
                } else if (jItem != null){
                    currentLanguage = CraftLocale.forLanguageTag(jItem.optString("languageTag", null));
                    applyLocale(currentLanguage);
                }
            }

        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // Runs even after an exception, so a bad item still reaches showItem as null.
        loadItem(jItem, newLanguage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fragment's current item JSON only while a fragment exists, so
        // loadItemFromIntent can restore it.
        try {
            if (editorFragment != null) {
                if (editorFragment != null) {
                    outState.putString("craftItem", editorFragment.getItemJson().toString());
                } else if (item != null) {
                    outState.putString("craftItem", item.toString());
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads without saved state and replaces the displayed item.
        loadIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentLanguage may still be null before any item has been shown.
        applyLocale(currentLanguage);
    }

    @Override
    protected void onPause() {
        applyLocale(defaultLanguage);
        super.onPause();
    }

    /**
     * An item is shown without a fetch when it has no rootId (optLong gives 0 when missing), when
     * it has an offlineId and keepOffline is true, or when there is no active network. Otherwise
     * the root item is fetched again with refreshCache and a timeout of 5000, in its stored
     * languageTag. Example: rootId 42, online, no offline flags, so item 42 is requested and the
     * overlay is shown.
     */
    private void loadItem(final JSONObject jItem, final String language) {
        if (jItem != null) {
            if (jItem.optLong("rootId") == 0 ||
                    (jItem.optLong("offlineId", -1) != -1 && jItem.optBoolean("keepOffline")) ||
                    !NetworkUtils.isActiveNetworkConnected(this)) {
                showItem(jItem);
            } else {
                progressBarContainer.setVisibility(View.VISIBLE);
                loading = true;

                ApiHelper.get(
                        "/api/item/get.json",
                        "",
                        jItem.optLong("rootId"),
                        "languageTag",
                        jItem.optString("languageTag"),
                        "refreshCache",
                        "true",
                        AccessRoles.TIMEOUT_PARAM,
                        5000)
                        .enqueue(new ApiCallback() {
                    @Override
                    public void onStart(ApiRequest request) {}

                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The server result shadows the item that was passed in; a null result
                        // shows nothing.
                        JSONObject jItem = response.getResult();
                        if (jItem != null) {
                            if (language != null) {
                                // A new language was requested: mark the fetched item as a translation into it
                                try {
                                    // The fetched languageTag is kept as translatedFrom before
                                    // languageTag is overwritten with the requested language, and
                                    // any published field is removed.
                                    String translatedFrom = jItem.optString("languageTag");

                                    jItem.putOpt("", -1);
                                    jItem.putOpt("translatedFrom", translatedFrom);
                                    jItem.putOpt("languageTag", language);

                                    if (jItem.has("published")) {
                                        jItem.remove("published");
                                    }
                                } catch (Exception e) {
                                    CrashReporter.logException(e);
                                }
                            }

                            showItem(jItem);
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        // On failure the error is shown as a toast and the item that was passed in
                        // is shown instead, so the editor still opens with the unrefreshed item.
                        ToastUtils.showErrorToast(getActivity(), response.getFailure());
                        showItem(jItem);
                    }
                });
            }
        } else {
            showItem(null);
        }
    }

    /**
     * Does nothing once the activity is finishing; exceptions from building or committing the
     * fragment are reported rather than thrown.
     */
    public void showItem(JSONObject jItem) {
        try {
            if (!isFinishing()) {
                perfTracker.add("updateStart");

                // Only a positive collection id is passed on, and only to the first fragment built
                // after creation.
                long collectionId = -1;
                if (this.collectionId > 0) {
                    collectionId = this.collectionId;
                    this.collectionId = -1;
                }

                if (openVideoEditor) {
                    jItem.put("openVideoEditor", openVideoEditor);
                    openVideoEditor = false;
                }

                EditorFragment f = EditorFragment.newInstance(jItem, actionBarHeight, collectionId);
                f.setEditMode(true);
                perfTracker.add("getFragment");

                // The fragment's language becomes the active locale when it is set and differs; if
                // the fragment has none and no locale was chosen yet, the device default is used.
                CraftLocale language = f.getLanguage();
                if (language != null && !language.equals(currentLanguage)) {
                    currentLanguage = language;
                    applyLocale(currentLanguage);
                } else if (currentLanguage == null) {
                    currentLanguage = defaultLanguage;
                    applyLocale(currentLanguage);
                }

                // commitAllowingStateLoss lets this run from a network callback even after state
                // was saved.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, f)
                        .commitAllowingStateLoss();
                perfTracker.add("commit");
                // Both fields refer to the same fragment: one is used for editor calls, the other
                // for keyboard callbacks.
                editorFragment = f;
                editorListener = f;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // Keyboard events that arrive before the first fragment exists are dropped.
        if (editorListener != null) {
            editorListener.onKeyboardShowing();
            editorListener.onKeyboardShown();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
        if (editorListener != null) {
            editorListener.onKeyboardHidden();
        }
    }

    @Override
    public TimingTracker getTimingTracker() {
        return perfTracker;
    }

    /**
     * Fades the progress overlay out over 400 ms, then hides it. The listener is removed at the
     * end so later animations on the same view do not run it again. Calls made while not loading
     * do nothing.
     */
    @Override
    public void onRefresh() {
        if (loading) {
            loading = false;
            progressBarContainer.animate().cancel();
            progressBarContainer.animate()
                    .setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBarContainer.animate().setListener(null);
                            progressBarContainer.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onConnectivityChanged(Intent intent, boolean isConnected) {
        // The instanceof test is false for a null field, so nothing is forwarded before a fragment
        // exists.
        if (editorFragment instanceof BaseFragment) {
            editorFragment.onConnectivityChanged(intent, isConnected);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editorFragment != null) {
            editorFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

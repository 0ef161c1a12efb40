package com.garralix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.IntentReceiverHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.collections.ActionsView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the app's screens. It gives the fragment on top the first go at back and up presses,
 * follows the soft keyboard and connectivity and reports them through hooks, keeps the screen's
 * content language, sets up toolbars, shows the shared loading overlay, sends signed-out users to
 * sign-up before an action that needs an account, hands picked images to onFileReceived, and offers
 * a link found on the clipboard.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * A fragment that wants back and up presses before the activity; true means consumed.
     */
    public interface BackHandler {
        boolean handleUpPress();

        boolean handleBackPress();
    }

    /**
     * One yes-or-no answer, such as whether the keyboard is up.
     */
    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Cleared when a request made on startup fails, so the next screen tries again.
     */
    public static boolean appInitialized = false;

    /**
     * Link last offered from the clipboard; each link is offered once.
     */
    private static String lastClipboardLink;

    private static final int REQUEST_LOGIN = 1019;
    private static final int REQUEST_COLLECTION_POPUP = 1036;
    /**
     * A keyboard callback that sees no change within this time gets the current state, so devices
     * with a hardware keyboard or none at all are not left waiting.
     */
    private static final long KEYBOARD_WAIT_MS = 600;

    protected View contentView;
    protected LoadingOverlay loadingDialog;

    private BackHandler backHandler;
    private boolean paused;
    private boolean fullscreen;
    private boolean systemUiVisible = true;
    private boolean keyboardVisible;
    private CraftLocale locale;
    private Toolbar toolbar;
    private IntentReceiverHelper connectivityHelper;
    private Runnable afterLogin;
    private JSONObject collectionPopupItem;
    private ActionsView.FavoriteSelectorListener collectionPopupListener;
    private final Handler handler = new Handler();
    private final List<KeyboardWait> keyboardWaits = new ArrayList<>();

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View root = getWindow().getDecorView();
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int height = root.getRootView().getHeight();
            // More than a sixth of the window hidden below the visible frame is the keyboard.
            int keyboardHeight = height - visible.bottom;
            boolean shown = height > 0 && keyboardHeight > height / 6;
            if (shown != keyboardVisible) {
                keyboardVisible = shown;
                if (shown) {
                    onKeyboardShown(keyboardHeight);
                } else {
                    onKeyboardHidden();
                }
                notifyKeyboardWaits();
            }
        }
    };

    /**
     * A callback waiting for the keyboard to reach a state.
     */
    private class KeyboardWait implements Runnable {
        final boolean visible;
        final BooleanCallback callback;

        KeyboardWait(boolean visible, BooleanCallback callback) {
            this.visible = visible;
            this.callback = callback;
        }

        /**
         * Runs on timeout.
         */
        @Override
        public void run() {
            if (keyboardWaits.remove(this)) {
                callback.onResult(keyboardVisible == visible);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLockPortrait() && !DeviceUtils2.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        locale = CraftLocale.getDefault();
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        connectivityHelper = new IntentReceiverHelper(this, new IntentReceiverHelper.IntentCallback() {
            @Override
            public void onChange(Intent intent, boolean status) {
                onConnectivityChanged(intent, status);
            }
        });
        if (!appInitialized) {
            appInitialized = true;
            UserAvatarUtils.loadOnlineUserIds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (canShowClipboardPrompt()) {
            offerClipboardLink();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        handler.removeCallbacksAndMessages(null);
        if (connectivityHelper != null) {
            connectivityHelper.unregister(this);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public boolean isPaused() {
        return paused;
    }

    public BaseActivity getActivity() {
        return this;
    }

    // ---- back and up ----

    public void setBackHandler(BackHandler handler) {
        this.backHandler = handler;
    }

    public BackHandler getBackHandler() {
        return backHandler;
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null && backHandler.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (backHandler == null || !backHandler.handleUpPress()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- toolbar ----

    public void setupToolbar(Toolbar toolbar, boolean isBackButtonEnabled) {
        setupToolbarWithTitle(toolbar, getTitle(), isBackButtonEnabled);
    }

    public void setupToolbar(Toolbar toolbar, String title, boolean isBackButtonEnabled) {
        setupToolbarWithTitle(toolbar, title, isBackButtonEnabled);
    }

    public void setupToolbar(Toolbar toolbar, @StringRes int titleRes, boolean isBackButtonEnabled) {
        setupToolbarWithTitleRes(toolbar, titleRes, isBackButtonEnabled);
    }

    public void setupToolbarWithTitleRes(Toolbar toolbar, @StringRes int titleRes, boolean isBackButtonEnabled) {
        setupToolbarWithTitle(toolbar, getString(titleRes), isBackButtonEnabled);
    }

    public void setupToolbarWithTitle(Toolbar toolbar, CharSequence title, boolean isBackButtonEnabled) {
        setupToolbarWithTypeface(toolbar, IconFonts.getLocalizedRoundedBoldTypeface(this), title, isBackButtonEnabled);
    }

    /**
     * Makes the toolbar the action bar. The title goes into the toolbar's own title view
     * (toolbar_title_text_view) when it has one, else into the action bar title.
     */
    public void setupToolbarWithTypeface(Toolbar toolbar, Typeface typeface, CharSequence title, boolean isBackButtonEnabled) {
        if (toolbar == null) {
            return;
        }
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title_text_view);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isBackButtonEnabled);
            actionBar.setDisplayShowTitleEnabled(titleView == null);
        }
        int titleColor = getToolbarTitleColor();
        if (titleColor != 0) {
            if (titleView != null) {
                titleView.setTextColor(titleColor);
            } else {
                toolbar.setTitleTextColor(titleColor);
            }
        }
        applyTitle(title, typeface);
    }

    /**
     * Title of the toolbar set up last, in the given typeface when it has its own title view.
     */
    public void applyTitle(CharSequence title, Typeface typeface) {
        TextView titleView = toolbar != null ? (TextView) toolbar.findViewById(R.id.toolbar_title_text_view) : null;
        if (titleView != null && typeface != null) {
            titleView.setTypeface(typeface);
        }
        setToolbarTitle(title != null ? title.toString() : null);
    }

    /**
     * Title of the toolbar set up last.
     */
    public void setToolbarTitle(String title) {
        TextView titleView = toolbar != null ? (TextView) toolbar.findViewById(R.id.toolbar_title_text_view) : null;
        if (titleView != null) {
            titleView.setText(title);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Colour of toolbar titles; 0 keeps the layout's.
     */
    public int getToolbarTitleColor() {
        return 0;
    }

    // ---- loading overlay ----

    public LoadingOverlay getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingOverlay(this);
        }
        return loadingDialog;
    }

    /**
     * The listener runs when the user cancels the overlay, not when it is hidden by code.
     */
    public void showLoadingDialog(DialogInterface.OnCancelListener listener) {
        if (!isFinishing()) {
            getLoadingDialog().show(listener);
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    // ---- window ----

    protected boolean shouldLockPortrait() {
        return true;
    }

    /**
     * Hides or shows the status bar.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullscreen() {
        setFullscreen(!fullscreen);
    }

    /**
     * Hidden system bars come back on a swipe from the edge and hide again by themselves.
     */
    public void setSystemUiVisible(boolean visible) {
        systemUiVisible = visible;
        View decor = getWindow().getDecorView();
        if (visible) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public boolean isSystemUiVisible() {
        return systemUiVisible;
    }

    public void toggleSystemUi() {
        setSystemUiVisible(!systemUiVisible);
    }

    /**
     * One of the Surface.ROTATION_ values.
     */
    public int getRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    public boolean isRtlLayout() {
        return getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void runDelayed(Runnable runnable, int delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    // ---- content language ----

    /**
     * Whether applyLocale may change this screen's language.
     */
    public boolean shouldApplyLocale() {
        return true;
    }

    public CraftLocale getLocale() {
        return locale != null ? locale : CraftLocale.getDefault();
    }

    /**
     * Shows this screen in the given language: resources looked up from now on, and views
     * inflated from now on, use it, and the layout direction follows it.
     */
    public void applyLocale(CraftLocale craftLocale) {
        if (craftLocale == null || !shouldApplyLocale()) {
            return;
        }
        locale = craftLocale;
        try {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocale(craftLocale.getLocale());
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            getWindow().getDecorView().setLayoutDirection(craftLocale.getTextDirection());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Back to the app's language.
     */
    public void reapplyLocale() {
        applyLocale(CraftLocale.getDefault());
    }

    // ---- keyboard ----

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    protected void onKeyboardShown(int keyboardHeight) {
    }

    /**
     * For screens that follow the keyboard themselves: records its state and answers the
     * callbacks waiting for it.
     */
    protected void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
        notifyKeyboardWaits();
    }

    protected void onKeyboardHidden() {
    }

    /**
     * Focuses the view and opens the keyboard for it; the callback learns whether it came up.
     */
    public void showKeyboard(View view, boolean requestFocus, BooleanCallback callback) {
        if (requestFocus) {
            view.requestFocus();
        }
        KeyboardUtils.showKeyboard(this, view);
        waitForKeyboard(view, true, callback);
    }

    /**
     * Closes the keyboard; the callback learns whether it went down.
     */
    public void hideKeyboard(View view, boolean clearFocus, BooleanCallback callback) {
        if (clearFocus) {
            view.clearFocus();
        }
        KeyboardUtils.hideKeyboard(view);
        waitForKeyboard(view, false, callback);
    }

    /**
     * Calls back once the keyboard is up (visible true) or down, at once when it already is.
     */
    public void waitForKeyboard(View view, boolean visible, BooleanCallback callback) {
        if (callback == null) {
            return;
        }
        if (keyboardVisible == visible) {
            callback.onResult(true);
            return;
        }
        KeyboardWait wait = new KeyboardWait(visible, callback);
        keyboardWaits.add(wait);
        handler.postDelayed(wait, KEYBOARD_WAIT_MS);
    }

    private void notifyKeyboardWaits() {
        for (KeyboardWait wait : new ArrayList<>(keyboardWaits)) {
            if (wait.visible == keyboardVisible) {
                keyboardWaits.remove(wait);
                handler.removeCallbacks(wait);
                wait.callback.onResult(true);
            }
        }
    }

    // ---- connectivity and session ----

    public void onConnectivityChanged(Intent intent, boolean isConnected) {
    }

    public boolean isNetworkConnected() {
        return NetworkUtils.isAnyNetworkConnected(this);
    }

    public boolean isSessionValid() {
        return SessionManager.getInstance().isLoggedIn();
    }

    /**
     * Runs the action now for a signed-in user. Anyone else is sent to sign-up first, and the
     * action runs when they come back signed in.
     */
    public void runAfterLogin(Runnable action) {
        if (SessionManager.getInstance().isLoggedIn()) {
            action.run();
        } else {
            afterLogin = action;
            OnboardingSignupActivity.start(this);
        }
    }

    /**
     * Signs out, which ends the session and opens the home screen anew.
     */
    public void logout() {
        showLoadingDialog(null);
        SessionManager.restartHome(this);
    }

    public void showLogoutConfirmation() {
        DialogHelper.showConfirmResource(this, R.string.are_you_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
    }

    /**
     * Asks for storage access and runs the action once it is granted.
     */
    public void requestPermissionsThen(final Runnable action) {
        PermissionUtils.requestStoragePermission(this, report -> action.run());
    }

    // ---- collections ----

    /**
     * Lets the user pick collections for the item; the listener hears of the choice, and of the
     * popup closing.
     */
    public void showCollectionPopupWithCallback(JSONObject item, String from, ActionsView.FavoriteSelectorListener listener) {
        collectionPopupItem = item;
        collectionPopupListener = listener;
        CollectionsPopupActivity.start(this, item, from);
    }

    /**
     * Same, for a popup asked for from a card; a screen may first animate from the card view.
     */
    public void showCollectionPopupForViewWithCallback(JSONObject item, String from, View cardView, ActionsView.FavoriteSelectorListener listener) {
        showCollectionPopupWithCallback(item, from, listener);
    }

    public void onDataLoaded(JSONObject data, JSONObject analyticsData, int id) {
    }

    public void onItemAdded(JSONObject data) {
    }

    // ---- picked files ----

    public void onFileReceived(File file) {
    }

    public void onFilePickCancelled() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            Runnable action = afterLogin;
            afterLogin = null;
            if (action != null && SessionManager.getInstance().isLoggedIn()) {
                action.run();
            }
        } else if (requestCode == REQUEST_COLLECTION_POPUP && collectionPopupListener != null) {
            ActionsView.FavoriteSelectorListener listener = collectionPopupListener;
            JSONObject item = collectionPopupItem;
            collectionPopupListener = null;
            collectionPopupItem = null;
            if (resultCode == RESULT_OK && data != null) {
                JSONObject updated = IntentCache.getCraftItem(data, null);
                JSONObject folder = IntentCache.getCollectionFromIntent(data);
                listener.onItemToggled(updated != null ? updated : item, folder, data.getIntExtra("position", 0));
            }
            listener.onDismissed(item);
        } else if (!IntentLauncher.handleImagePickerResult(this, requestCode, resultCode, data, new IntentLauncher.ImagePickerCallback() {
            @Override
            public void onImageSelected(android.net.Uri image, File imageFile, boolean video) {
                onFileReceived(imageFile);
            }

            @Override
            public void onError(Exception e) {
                DialogHelper.showCharSequenceMessage(BaseActivity.this, e.getLocalizedMessage());
            }

            @Override
            public void onCancelled() {
                onFilePickCancelled();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- clipboard ----

    /**
     * Whether this screen offers a web link found on the clipboard for import.
     */
    public boolean canShowClipboardPrompt() {
        return false;
    }

    private void offerClipboardLink() {
        CharSequence text = DeviceUtils2.getClipboardText(this);
        if (text == null) {
            return;
        }
        String link = text.toString().trim();
        if ((link.startsWith("http://") || link.startsWith("https://")) && !TextUtils.equals(link, lastClipboardLink)) {
            lastClipboardLink = link;
            ToastUtils.showLinkPopup(this, getWindow().getDecorView(), link);
        }
    }
}

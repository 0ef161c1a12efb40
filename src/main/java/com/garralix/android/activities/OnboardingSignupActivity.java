/*
 * Runs the sign-in and onboarding flow. A SignupViewController drives the steps, and this activity
 * reacts to login results, user interaction and back presses. The showOnboarding extra selects
 * full-screen onboarding or a plain black-barred login, and it sets result 667 on authentication.
 * If a session already exists at creation, a SessionWatcher closes this screen and restarts home
 * when that session expires. The follow-categories panel is collapsed on skip, submit or back.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.fragments.onboarding.FollowCategoriesFragment;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.ScreenCompat;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.SessionWatcher;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.collections.SignupViewController;

public class OnboardingSignupActivity extends DeepLinkActivity implements WelcomeFragment.LoginResultListener, FollowCategoriesFragment.FollowActionListener {
    private SignupViewController signupController;
    private boolean showOnboarding;
    private FollowCategoriesFragment followFragment;
    private View followContainer;
    private int statusBarHeight;
    private int navBarHeight;
    /**
     * Back presses and hideFollowFragment consult this flag before collapsing the follow panel.
     */
    boolean followVisible;
    SessionWatcher sessionWatcher;
    /**
     * Captured once in onCreate; decides whether a SessionWatcher is started.
     */
    private boolean hasSession;
    /**
     * Set by the first touch or key event and never cleared.
     */
    private boolean userInteracted = false;

    public static void start(Activity context) {
        start(context, false);
    }

    /**
     * Started for a result with request code 1019 so the caller can detect the onboarding result
     * code.
     */
    public static void start(Activity context, boolean onboarding) {
        Intent intent = new Intent(context, OnboardingSignupActivity.class);
        intent.putExtra("showOnboarding", onboarding);
        context.startActivityForResult(intent, 1019);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_signup);

        if(DeviceUtils.isLollipopOrLater())
            ScreenCompat.attach(this);

        hasSession = SessionManager.getInstance().isLoggedIn();
        followContainer = findViewById(R.id.follow_fragment_container);
        statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        navBarHeight = DisplayUtils.getBottomBarHeight(this);

        if(getIntent() != null)
            showOnboarding = getIntent().getBooleanExtra("showOnboarding", false);

        // Onboarding draws edge to edge with a fully transparent status bar and a translucent
        // navigation bar; plain login uses opaque black bars.
        if(showOnboarding) {
            setFullscreen(true);
            // transparent status bar, translucent navigation bar
            UiHelper.setStatusBarColor(OnboardingSignupActivity.this, (Color.parseColor("#00000000")));
            UiHelper.setNavigationBarColor(OnboardingSignupActivity.this, (Color.parseColor("#99000000")));
        } else {
            setFullscreen(false);
            UiHelper.setStatusBarColor(OnboardingSignupActivity.this, (Color.parseColor("#000000")));
            UiHelper.setNavigationBarColor(OnboardingSignupActivity.this, (Color.parseColor("#000000")));
        }



        View signupContainer = findViewById(R.id.signup_container);

        signupController = new SignupViewController(this, signupContainer, getSupportFragmentManager(), true, showOnboarding);
        signupController.setCallback(new OnboardingSignupListener(this));

        if(showOnboarding) {
            AnalyticsHelper.logEvent("Onboarding");
            CraftAuthIntentReceiver.sendRequestedAt(OnboardingSignupActivity.this);
        }

        AnalyticsHelper.logEventAsync("Onboard Login", "Device Id", SessionManager.getInstance().getDeviceId(CraftApplication.getInstance()), "Show Onboarding", showOnboarding);

        if (hasSession) {
            sessionWatcher = new SessionWatcher(this);
            sessionWatcher.setListener(new SessionWatcher.SessionWatcherListener() {
                // Finishes first, then sends home a refresh intent in a new task using request
                // code 1030.
                @Override
                public void onSessionExpired() {
                    finish(); // close onboarding

                    Intent dashboardIntent = HomeActivity.createRefreshIntent(getActivity());
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 1030, dashboardIntent, 0);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        CrashReporter.logException(e);
                    }
                }

                @Override
                public void onSessionResumed() {
                }
            });
            sessionWatcher.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the watcher so it no longer reacts after the activity is gone.
        if (sessionWatcher != null) {
            sessionWatcher.stop();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back first collapses the follow panel, then dismisses a visible loading overlay. Next it
        // lets the controller step back, and only then closes the activity.
        if(followFragment != null && followVisible)
            hideFollowFragment();
        else if (isFinishing()==false && loadingDialog != null && loadingDialog.isOverlayVisible()) {
            loadingDialog.dismiss();
        } else if (!signupController.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The home key finishes this screen and reports the event as not consumed.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        userInteracted = true;

        // Any interaction stops the controller's automatic slide advance.
        signupController.cancelAutoSlide();

    }

    @Override
    public void onUserAuthenticated() {
        super.onUserAuthenticated();
        // Result 667 is set only in onboarding mode; plain login just finishes.
        if (showOnboarding) {
            setResult(667);
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLoginResult(boolean success, IntentCache.SessionInfo session) {
        // Only failures act here: the session is stored and the controller jumps to the signup
        // register step for the same provider.
        if(!success) {
            IntentCache.setSession(session);
            signupController.showStep("signup", "register", null, session.provider);
        }
    }

    public boolean isUserInteracted() {
        return userInteracted;
    }

    public void setupContentInnerLayout(View inner) {
        // this layout requires extra top space
        applyContentPadding(inner, false);
    }

    /**
     * Adds the status bar height to the top padding, and the navigation bar height to the bottom
     * if asked, only before Lollipop; for example 16 px top padding plus a 24 px status bar gives
     * 40. From Lollipop on, the padding is left unchanged.
     */
    public void applyContentPadding(View inner, boolean bottomPadding) {
        if(!DeviceUtils.isLollipopOrLater()) {
            int left = inner.getPaddingLeft();
            int top = inner.getPaddingTop() + statusBarHeight;
            int right = inner.getPaddingRight();
            int bottom = inner.getPaddingBottom() + (bottomPadding?navBarHeight:0);
            inner.setPadding(left, top, right, bottom);
        }
    }


    @Override
    public void onSkip() {
        hideFollowFragment();
    }

    @Override
    public void onSubmit() {
        hideFollowFragment();
    }

    /**
     * Does nothing when the panel is already hidden; otherwise it clears the flag and animates the
     * container closed.
     */
    public void hideFollowFragment() {
        if(followVisible) {
            followVisible = false;
            if(followFragment != null)
                ViewAnimations.collapse(followContainer);
        }
    }

}

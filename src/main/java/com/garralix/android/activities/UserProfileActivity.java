/*
 * Shows a user's profile and lets the user switch to an edit screen in the same container. The
 * profile fragment is placed at the root with an empty back stack; when it reports the user
 * loaded, an edit fragment replaces it on the back stack. A finished edit pops back and pushes the
 * updated user into the profile fragment. On devices that support transitions, the enter
 * transition is held until the first frame is about to draw, so shared elements can start from
 * laid-out views.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garralix.android.R;
import com.garralix.android.fragments.ProfileEditFragment;
import com.garralix.android.fragments.ProfileFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.TransitionUtils;

import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity implements ProfileEditFragment.ProfileUpdateListener, ProfileFragment.OnProfileLoadedListener {
    JSONObject user;

    public static void start(Activity from, JSONObject user) {
        start(from, user, "projects");
    }

    public static void start(Activity from, JSONObject user, String openTab) {
        // The plain launch uses no placeholder size and no shared element transition.
        startWithOptions(from, user, openTab, 0, null);
    }

    public static void startWithOptions(Activity from, JSONObject user, String openTab, int placeholderSize, ActivityOptionsCompat options) {
        Intent intent = new Intent(from, UserProfileActivity.class);
        IntentCache.attachUser(intent, user);
        intent.putExtra("tabToOpen", openTab);
        intent.putExtra("placeholderSize", placeholderSize);

        Bundle bundle = null;
        // The extra flag tells the profile fragment whether a shared element transition is
        // running, because only caller-supplied options carry one.
        if (options != null) {
            bundle = options.toBundle();
            intent.putExtra("usingSharedElementTransition", true);
        }
        ActivityCompat.startActivity(from, intent, bundle);
    }

    private ProfileFragment profileFragment;
    private ProfileEditFragment editFragment;
    /**
     * The default applies only when there is no Intent, since getStringExtra replaces it
     * otherwise.
     */
    String tabToOpen = "projects";
    boolean fadeEnabled = true;
    int placeholderSize;
    boolean sharedElementTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        if(DeviceUtils.supportsTransitions()) {
            TransitionUtils.excludeSystemBarsFromTransition(this, new Fade());

            // The enter transition waits for the pre-draw pass below, after the fragment's views
            // have been laid out.
            supportPostponeEnterTransition();
            final View decor = getWindow().getDecorView();
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed before starting so the transition is started only once.
                    decor.getViewTreeObserver().removeOnPreDrawListener(this);
                    supportStartPostponedEnterTransition();
                    return true;
                }
            });
        }

        // Reads the user attached by IntentCache, or the saved state when the activity is
        // recreated.
        user = IntentCache.getUser(getIntent(), savedInstanceState);

        if(getIntent() != null) {
            Intent intent = getIntent();
            tabToOpen = intent.getStringExtra("tabToOpen");
            placeholderSize = intent.getIntExtra("placeholderSize", 0);
            sharedElementTransition = intent.getBooleanExtra("usingSharedElementTransition", false);
        }

        showProfile(user);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // A null user throws here; the exception is logged and super still saves the rest of the
        // state.
        try {
            bundle.putString("user", user.toString());
            bundle.putLong("userId", user.optLong("id"));
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }

        super.onSaveInstanceState(bundle);
    }

    private void showProfile(JSONObject user) {
        if(user != null) {
            profileFragment = ProfileFragment.newInstance(
                    user,
                    tabToOpen,
                    placeholderSize,
                    sharedElementTransition);


            // Clear the back stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, profileFragment, "profile")
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public void onProfileLoaded(JSONObject user) {
        this.user = user;

        editFragment = ProfileEditFragment.newInstance(user);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, editFragment)
                .addToBackStack("profile")
                .commitAllowingStateLoss();
    }

    @Override
    public void onProfileUpdated(JSONObject user) {
        // Pops the edit fragment first, then updates the profile fragment that is shown again.
        onBackPressed();

        // Update the user on the profile page
        if(profileFragment != null) {
            profileFragment.applyProfile(user);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a visible edit fragment receives the permission results.
        if (editFragment != null && editFragment.isVisible()) {
            editFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

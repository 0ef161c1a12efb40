/*
 * Swaps onboarding fragments inside the signup container: construction shows a welcome fragment
 * wrapping a signup splash, and email signup leads to email entry, which routes to password entry
 * when the address exists or to registration when it does not. Each step replaces the container
 * and is pushed onto the back stack under the direction name, so handleBack pops steps before
 * asking the welcome fragment. Splash and password fragments are created once and reused, the
 * email fragment is reused with its text cleared, and the register fragment is rebuilt on each
 * call with the given provider and email.
 */
package com.garralix.android.views.collections;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.SignupSplashFragment;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.fragments.onboarding.EmailEntryFragment;
import com.garralix.android.fragments.onboarding.OnboardingPasswordFragment;
import com.garralix.android.fragments.onboarding.OnboardingRegisterFragment;

/**
 * A controller for handling the signup flow by replacing fragments in the signup container
 */
public class SignupViewController implements SignupSplashFragment.SignupListener {

    private final boolean actionsEnabled;
    private final BaseActivity activity;
    private View view;
    private FragmentManager fragmentManager;
    private SignupCallback callback;

    private SignupSplashFragment signupFragment;
    private WelcomeFragment welcomeFragment;
    private EmailEntryFragment emailFragment;
    private OnboardingPasswordFragment passwordFragment;
    private OnboardingRegisterFragment registerFragment;
    private boolean showSkip = true;

    public SignupViewController(BaseActivity activity, View view, FragmentManager fragmentManager, boolean showSkip, boolean actionsEnabled) {
        this.activity = activity;
        this.view = view;
        this.fragmentManager = fragmentManager;

        this.showSkip = showSkip;
        this.actionsEnabled = actionsEnabled;

        // The splash is built with startOnWelcome false and cached before the welcome fragment
        // gets it; both report page events back here.
        SignupSplashFragment signupFragment = getSignupFragment(false);
        welcomeFragment = WelcomeFragment.newInstance();
        welcomeFragment.setPageListener(this);
        welcomeFragment.setSignupFragment(signupFragment);
        // Skipped for a missing or finishing activity; commitAllowingStateLoss avoids the
        // exception a plain commit throws after state is saved.
        if (activity != null && !activity.isFinishing()) {
            fragmentManager.beginTransaction().replace(R.id.signup_container, welcomeFragment, "signup").commitAllowingStateLoss();
        }
    }

    public void setCallback(SignupCallback callback) {
        this.callback = callback;
    }

    public interface SignupCallback {
    }

    /**
     * Returns true when back was consumed: it pops one signup step first, and only with an empty
     * back stack asks the welcome fragment.
     */
    public boolean handleBack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        } else if (welcomeFragment != null && welcomeFragment.handleBackPress()) {
            return true;
        }
        return false;
    }

    public OnboardingPasswordFragment getPasswordFragment() {
        if (passwordFragment == null) {
            passwordFragment = OnboardingPasswordFragment.newInstance();
        }
        return passwordFragment;
    }

    /**
     * Builds a new instance on every call, replacing the cached one.
     */
    public OnboardingRegisterFragment registerFragment(String provider, String email) {
        registerFragment = OnboardingRegisterFragment.newInstance(provider, email);
        return registerFragment;
    }

    /**
     * startOnWelcome only matters on the first call; later calls return the cached splash.
     */
    public SignupSplashFragment getSignupFragment(boolean startOnWelcome) {
        if (signupFragment == null) {
            signupFragment = SignupSplashFragment.newInstance(showSkip, startOnWelcome, actionsEnabled);
            signupFragment.setPageListener(this);
        }
        return signupFragment;
    }

    public void navigate(String direction, String position) {
        showStep(direction, position, null, null);
    }

    public void showStep(String direction, String position, String emailAddress, String provider) {
        BaseFragment fragment = null;
        // An unknown position leaves fragment null, so no transaction runs.
        if ("email".equals(position)) {
            if (emailFragment == null) {
                emailFragment = EmailEntryFragment.newInstance();
                emailFragment.setListener(new EmailEntryFragment.EmailCheckListener() {
                    @Override
                    public void onEmailChecked(String email, boolean exists) {
                        // An existing address is handed to the reused password fragment before
                        // navigating; the password step then clears only the password.
                        if (exists) {
                            getPasswordFragment().setEmail(email);
                            // Show password field
                            navigate("email", "password");
                        } else {
                            showStep("email", "register", email, null);
                        }
                    }
                });
            } else {
                emailFragment.clearEmail();
            }
            fragment = emailFragment;
        } else if ("password".equals(position)) {
            getPasswordFragment().clearPassword();
            fragment = getPasswordFragment();
        } else if ("register".equals(position)) {
            fragment = registerFragment(provider, emailAddress);
        }
        if (fragment != null) {
            if (activity != null && !activity.isFinishing()) {
                // Slides in from the right going forward and reverses on back; the fragment is
                // tagged by position and the back stack entry is named by direction.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.signup_container, fragment, position)
                        .addToBackStack(direction)
                        .commitAllowingStateLoss();
            }
        }
    }

    public void cancelAutoSlide() {
        if (welcomeFragment != null) {
            welcomeFragment.cancelAutoSlide();
        }
    }

    /**
     * The splash's email option starts the email step.
     */
    @Override
    public void onEmailSignup() {
        navigate("signup", "email");
    }

}

/*
 * Builds the signup choice screen, with email, Facebook and Google buttons and a skip button, on
 * top of the splash prepared by the WelcomeFragment base. Three flags arrive through the arguments
 * and are read in onCreate. onCreateView wires each button, logs analytics for the email and
 * Facebook choices, and sets actionTaken once any sign-in button is pressed. Email signup goes to
 * the page listener when one is set and otherwise starts LoginActivity.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.LoginActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.UiHelper;

public class SignupSplashFragment extends WelcomeFragment {

    /**
     * Lets a host take over the email path instead of the login screen opening.
     */
    public interface SignupListener {
        void onEmailSignup();
    }

    /**
     * Set true by each of the three sign-in buttons; nothing here clears it.
     */
    boolean actionTaken;
    boolean showSkip = true;
    boolean showToolbarHomeButton = true;

    private boolean fromOnboarding = false;

    /**
     * The flags go into the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads them back with the same defaults as the fields.
     */
    public static SignupSplashFragment newInstance(boolean showSkip, boolean showToolbarHomeButton, boolean fromOnboarding){
        Bundle args = new Bundle();

        args.putBoolean("showSkip", showSkip);
        args.putBoolean("showToolbarHomeButton", showToolbarHomeButton);
        args.putBoolean("fromOnboarding", fromOnboarding);

        SignupSplashFragment signupSplashFragment = new SignupSplashFragment();
        signupSplashFragment.setArguments(args);

        return signupSplashFragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field defaults stand: skip and home button shown, not from
        // onboarding.
        if(getArguments() != null){
            showSkip = getArguments().getBoolean("showSkip", true);
            showToolbarHomeButton = getArguments().getBoolean("showToolbarHomeButton", true);
            fromOnboarding = getArguments().getBoolean("fromOnboarding", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a keyboard left open by an earlier screen is dismissed on
        // return.
        KeyboardUtils.hideKeyboardFor(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_splash, null);

        // The base class prepares the splash first; topLogoContainer and the button fields used
        // below are declared there.
        setupSplash(view);

        topLogoContainer = (View) view.findViewById(R.id.top_logo_container);
        AppCompatImageView logoImage = topLogoContainer.findViewById(R.id.vertical_icon_image_view);
        TextView title = topLogoContainer.findViewById(R.id.splash_title);
        title.setTextColor(getResources().getColor(R.color.core_black));

        showSkip = false;

        if(showSkip) {
            view.findViewById(R.id.btn_maybe_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AnalyticsHelper.logEventAsync("Signup Action", "From", "maybelater");

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, so the other controls do not
            // shift.
            view.findViewById(R.id.btn_maybe_later).setVisibility(View.INVISIBLE);
        }

        emailButton = view.findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A set page listener takes over email signup; without one, the login screen
                // opens.
                if(pageListener != null){
                    pageListener.onEmailSignup();
                } else {
                    LoginActivity.start(getActivity());
                }

                AnalyticsHelper.logEventAsync("Signup Action", "Method", "email");

                actionTaken = true;
            }
        });

        facebookButton = view.findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The base class's loginWithFacebook does the sign-in; this handler logs the
                // choice and sets actionTaken.
                loginWithFacebook();

                AnalyticsHelper.logEventAsync("Signup Action", "Method", "facebook");

                actionTaken = true;
            }
        });


        googleButton = view.findViewById(R.id.btn_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                loginWithGoogle();

                actionTaken = true;
            }
        });

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // An empty title is shown, and the home button follows the showToolbarHomeButton flag.
            setupToolbarWithTitle(toolbar, "", showToolbarHomeButton);
        }

        if(showToolbarHomeButton) {
            View v = view.findViewById(R.id.content_scroll_view);
            // Content padding is applied only when the home button is shown and the host is an
            // OnboardingSignupActivity.
            if (getActivity() instanceof OnboardingSignupActivity) {
                ((OnboardingSignupActivity) getActivity()).applyContentPadding(v, true);
            }
        }

        if (DeviceUtils2.isWideScreen(getContext())) {
            // Wide screens get inner container padding; the cast requires the inflated root to be
            // a ViewGroup.
            UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup)view, false);
        }

        return view;
    }


    @Override
    public void setPageListener(final SignupListener pageListener) {
        // Stores the listener in the base class field that the email button reads.
        this.pageListener = pageListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public boolean isLoginEnabled() {
        // Always reports login as enabled for this screen.
        return true;
    }
}

/*
 * Shows the signup splash screen with email, Facebook and Google buttons, building on
 * WelcomeFragment. The factory puts the skip, home-button and from-onboarding flags into the
 * arguments, onCreate reads them back with defaults, and onCreateView inflates the layout, wires
 * each button and applies toolbar and padding adjustments. Each signup button sets signupChosen.
 * The email button hands off to the page listener when one was given through setPageListener, and
 * otherwise opens LoginActivity directly.
 */
package com.garralix.android.fragments;

import android.app.Activity;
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

public class OnboardingSplashFragment extends WelcomeFragment {
    boolean showSkip = true;
    boolean showToolbarHomeButton = true;

    public static OnboardingSplashFragment newInstance(boolean showSkip, boolean showHomeButton, boolean fromOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showSkip", showSkip);
        bundle.putBoolean("showToolbarHomeButton", showHomeButton);
        bundle.putBoolean("fromOnboarding", fromOnboarding);

        OnboardingSplashFragment fragment = new OnboardingSplashFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean fromOnboarding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Defaults apply when a key is absent: skip and home button shown, and not from
            // onboarding.
            showSkip = getArguments().getBoolean("showSkip", true);
            showToolbarHomeButton = getArguments().getBoolean("showToolbarHomeButton", true);
            fromOnboarding = getArguments().getBoolean("fromOnboarding", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so coming back from another screen also dismisses an open
        // keyboard.
        KeyboardUtils.hideKeyboardFor(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null root, the layout_* attributes on the layout's top element are ignored and
        // the view is not attached here; the fragment manager attaches it later.
        View rootView = inflater.inflate(R.layout.fragment_onboarding_splash, null);

        setupSplash(rootView);

        topLogoContainer = rootView.findViewById(R.id.top_logo_container);

        AppCompatImageView verticalIconImageView = (AppCompatImageView) topLogoContainer.findViewById(R.id.vertical_icon_image_view);
        TextView splashTextView = (TextView) topLogoContainer.findViewById(R.id.splash_title);
        splashTextView.setTextColor(getResources().getColor(R.color.core_black));


        // This overwrites the flag read from the arguments, so the branch that hides the button is
        // the one that runs.
        showSkip = false;

        if (showSkip) {
            View skipTextButton = rootView.findViewById(R.id.btn_maybe_later);
            skipTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.logEventAsync("Signup Action", "From", "maybelater");

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the other buttons keep their
            // positions.
            rootView.findViewById(R.id.btn_maybe_later).setVisibility(View.INVISIBLE);
        }

        emailButton = rootView.findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageListener != null) {
                    pageListener.onEmailSignup();
                } else {
                    LoginActivity.start(getActivity());
                }
                AnalyticsHelper.logEventAsync("Signup Action", "Method", "email");
                // signupChosen only ever becomes true in this class; each of the three buttons
                // sets it after starting its flow.
                signupChosen = true;
            }
        });

        facebookButton = rootView.findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
                AnalyticsHelper.logEventAsync("Signup Action", "Method", "facebook");
                signupChosen = true;
            }
        });

        googleButton = rootView.findViewById(R.id.btn_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
                signupChosen = true;
            }
        });

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The title is empty, and the third argument decides whether the home button shows.
            setupToolbarWithTitle(toolbar, "", showToolbarHomeButton);
        }

        // Content padding is added only when the home button shows and the host is
        // OnboardingSignupActivity; any other host gets no extra padding.
        if (showToolbarHomeButton) {
            View scrollView = rootView.findViewById(R.id.content_scroll_view);

            Activity activity = getActivity();
            if (activity instanceof OnboardingSignupActivity) {
                ((OnboardingSignupActivity)activity).applyContentPadding(scrollView, true);
            }
        }

        // The inner padding depends on whether the clipboard currently holds text, so the same
        // screen can lay out differently between visits.
        if (DeviceUtils2.getClipboardText(getContext()) != null) {
            UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup)rootView, false);
        }

        return rootView;
    }

    boolean signupChosen;
    @Override
    public boolean isLoginEnabled() {
        return true;
    }

    @Override
    public void setPageListener(SignupSplashFragment.SignupListener callback) {
        this.pageListener = callback;
    }

    public interface OnboardingSplashCallback {
        void onEmailSignup();
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

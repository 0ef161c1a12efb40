/*
 * Holds the onboarding signup activity as a SignupViewController signup callback, overriding no
 * callback methods itself.
 */
package com.garralix.android.activities;

import com.garralix.android.views.collections.SignupViewController;

final class OnboardingSignupListener implements SignupViewController.SignupCallback {

    private final OnboardingSignupActivity activity;

    OnboardingSignupListener(OnboardingSignupActivity activity) {
        this.activity = activity;
    }

}

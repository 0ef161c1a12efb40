/*
 * Onboarding screen that hosts the welcome fragment and reacts to its login outcome. A failed
 * login stores the session in IntentCache and opens registration for that provider; a successful
 * one relies on onUserAuthenticated to finish. An OK result for request code 9010 continues the
 * Google sign-in through the fragment.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.IntentCache;

public class WelcomeActivity extends DeepLinkActivity implements WelcomeFragment.LoginResultListener {
    private WelcomeFragment welcomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        welcomeFragment = WelcomeFragment.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, welcomeFragment)
                .commitAllowingStateLoss();

        AnalyticsHelper.logEvent("Onboarding");

        // Notifies the auth receiver that the welcome screen requested authentication.
        CraftAuthIntentReceiver.sendRequestedAt(this);
    }


    @Override
    public void onLoginResult(boolean success, IntentCache.SessionInfo session) {
        // Nothing happens here on success; the screen closes when onUserAuthenticated is called.
        if(!success) {
            IntentCache.setSession(session);
            RegisterActivity.start(this, session.provider);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other combination, including 9010 with a non-OK result, goes to the superclass's
        // handling.
        if(requestCode == 9010 && resultCode == RESULT_OK) {
            if(welcomeFragment != null) {
                welcomeFragment.loginWithGoogle();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserAuthenticated() {
        finish();
    }
}

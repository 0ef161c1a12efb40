/*
 * Shows the registration form in a toolbar screen, submits it from the action button and, once
 * registration succeeds, closes and broadcasts the new user and session.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.fragments.RegisterFragment;
import com.garralix.android.util.BroadcastManagerHelper;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements RegisterFragment.RegistrationListener {
    /**
     * Intent extra key for the sign-in provider; set only when a non-empty provider is given.
     */
    private static final String PROVIDER = "com.garralix.android.activities.RegisterActivity.PROVIDER";

    private RegisterFragment registerFragment;

    public static void start(Activity context, String provider) {
        Intent intent = new Intent(context, RegisterActivity.class);

        if (!TextUtils.isEmpty(provider)) {
            intent.putExtra(PROVIDER, provider);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setupToolbar((Toolbar) findViewById(R.id.toolbar), true);

        // After recreation, the fragment manager has already restored the fragment, so it is
        // looked up instead of being added twice.
        if (savedInstanceState != null) {
            registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        if (registerFragment == null) {
            // Create Fragment
            registerFragment = RegisterFragment.newInstance(getIntent() != null ? getIntent().getStringExtra(PROVIDER) : null);

            // Show content
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, registerFragment).commitAllowingStateLoss();
        }

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only forwards to the fragment, which performs the submission.
                if (registerFragment != null)
                    registerFragment.submitRegistration();
            }
        });
    }

    @Override
    public void onRegistered(JSONObject user, JSONObject session) {
        // The screen closes before the user and session JSON are broadcast as strings to
        // authentication listeners.
        finish();

        BroadcastManagerHelper.triggerUserAuthenticated(getApplicationContext(), user.toString(), session.toString());
    }
}

/*
 * Hosts LoginFragment under a toolbar and triggers its login from an action button; the fragment
 * reports back through LoginListener. On success it sets the Branch identity to the user's id,
 * closes itself, and broadcasts the authenticated user and login response as JSON strings.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.fragments.LoginFragment;
import com.garralix.android.util.BroadcastManagerHelper;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginListener {

    private LoginFragment loginFragment;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar((Toolbar) findViewById(R.id.toolbar), true);
        loginFragment = LoginFragment.newInstance();
        // commitAllowingStateLoss commits even after state has been saved, at the risk of losing
        // the transaction on restore. Each onCreate, including a recreation, installs a new
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment).commitAllowingStateLoss();

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action button delegates to the fragment, which later calls onLoginSuccess on
                // this listener.
                if(loginFragment!=null)
                    loginFragment.performLogin();
            }
        });
    }

    /**
     * me must be non-null; a missing id gives an empty identity string. finish only schedules the
     * close, so the broadcast still goes out, using the application context.
     */
    @Override
    public void onLoginSuccess(JSONObject me, JSONObject loginResponse) {
        // --- Branch ---
        Branch.getInstance().setIdentity(me.optString("id"));

        finish();

        // --- Broadcast ---
        BroadcastManagerHelper.triggerUserAuthenticated(getApplicationContext(), me.toString(), loginResponse.toString());
    }
}

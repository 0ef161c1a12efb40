/*
 * Hosts only the profile edit fragment for one user passed through IntentCache. When the fragment
 * reports a saved profile, the activity broadcasts a user update and finishes, so other screens
 * can refresh. Permission results are forwarded to the fragment, because the fragment gets them
 * from the host activity.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.ProfileEditFragment;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;

public class UserProfileEditActivity extends BaseActivity implements ProfileEditFragment.ProfileUpdateListener {
    private JSONObject user;
    private ProfileEditFragment editFragment;

    public static void start(Activity from, JSONObject user) {
        Intent intent = new Intent(from, UserProfileEditActivity.class);
        IntentCache.attachUser(intent, user);
        from.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // Reads the user from the Intent or, on recreation, from the saved state.
        user = IntentCache.getUser(getIntent(), savedInstanceState);

        editFragment = ProfileEditFragment.newInstance(user);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, editFragment)
                .commitAllowingStateLoss();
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


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (editFragment != null) {
            editFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * The updated user argument is not used; other screens reload the user through the broadcast.
     */
    @Override
    public void onProfileUpdated(JSONObject user) {
        BroadcastManagerHelper.triggerUserUpdate(this);
        finish();
    }
}

/*
 * Acts as a launch point that shows no screen of its own: it colors the status bar, opens
 * HomeActivity when a new launch is needed, and finishes in both branches.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.UiHelper;

public class TopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.setStatusBarColor(this, AppResources.getColor(R.color.status_bar_color_overwrite));

        // The bitwise test is true when the launch flags include FLAG_ACTIVITY_BROUGHT_TO_FRONT.
        if(getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // an existing task was brought to the front, nothing to launch
            finish();
        }
        else {
            // Forwards every Intent extra to HomeActivity, with the show-notifications flag read
            // from its extra and false when absent.
            HomeActivity.start(this, false, getIntent() != null && getIntent().getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false), getIntent().getExtras());
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Shows follow suggestions in a transparent container and always leaves with a slide-to-bottom
 * exit. slideOutAnimation runs on create, finish and back press. Each resume clears the session's
 * search-splash flag.
 */
package com.garralix.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.fragments.onboarding.FollowSuggestionsFragment;
import com.garralix.android.util.SessionManager;

public class OnboardingFollowActivity extends BaseActivity {

    FollowSuggestionsFragment followFragment;
    View fragmentContainer;
    boolean pendingAnimation = false;

    /**
     * Enter animation 0 means none; only the exit slides out to the bottom.
     */
    public void slideOutAnimation() {
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment_no_toolbar);

        slideOutAnimation();

        fragmentContainer = findViewById(R.id.fragment_container);
        // Transparent so the screen behind stays visible around the fragment.
        fragmentContainer.setBackgroundColor(Color.TRANSPARENT);

        followFragment = FollowSuggestionsFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, followFragment).commitAllowingStateLoss();
        // Its content stays hidden until the host shows it, as HomeActivity does for its panel.
        followFragment.setCheckboxVisible(false);
    }

    @Override
    public void finish() {
        // The transition is overridden right after finishing so this exit uses the slide.
        super.finish();
        slideOutAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        slideOutAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.getInstance().setSearchSplashOpened(false);

    }


}

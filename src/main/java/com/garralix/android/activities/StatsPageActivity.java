/*
 * Shows statistics for one craft item in a fragment under a toolbar titled "statistics". The
 * launcher hands the item JSON through IntentCache rather than as a plain extra, and onCreate
 * reads it back from the Intent or the saved state. The fragment receives the item via
 * applyCraftItem before it is committed into the container.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.fragments.CraftItemStatsFragment;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;

public class StatsPageActivity extends BaseActivity {
    JSONObject stats;
    CraftItemStatsFragment statsFragment;

    public static void start(Activity from, JSONObject statsItem) {
        Intent intent = new Intent(from, StatsPageActivity.class);
        IntentCache.attachCraftItem(intent, statsItem);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default_fragment);

        stats = IntentCache.getCraftItem(getIntent(), savedInstanceState);
        if(stats == null){
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbarWithTitleRes(toolbar, R.string.statistics, true);
        // Sets the title color to the core black color resource on top of the toolbar setup.
        toolbar.setTitleTextColor(AppResources.getColor(R.color.core_black));

        statsFragment = CraftItemStatsFragment.newInstance();
        statsFragment.applyCraftItem(stats);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, statsFragment, "stats")
                .commitAllowingStateLoss();
    }
}

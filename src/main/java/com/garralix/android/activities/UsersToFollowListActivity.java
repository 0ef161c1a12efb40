/*
 * Shows a list screen titled "find people": onCreate sets up the toolbar and places a new
 * AdapterListFragment in the container under the tag "list". Callers start it with the static
 * start method, which passes no extras.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.fragments.AdapterListFragment;

public class UsersToFollowListActivity extends BaseActivity {

    private AdapterListFragment fragment;

    public static void start(Activity from) {
        Intent intent = new Intent(from, UsersToFollowListActivity.class);
        from.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbarWithTitleRes(toolbar, R.string.find_people, true);

        fragment = AdapterListFragment.newInstance();

        // replace with the tag "list" puts this fragment in the container in place of any fragment
        // already there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, "list")
                .commitAllowingStateLoss();
    }

}

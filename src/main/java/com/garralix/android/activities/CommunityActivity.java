/*
 * A community forum screen. It opens the thread list of the community held in the static community
 * field, or the forum list when that field is null. showCommunity stores the chosen community in
 * that static field before showing its threads, so later launches open directly into that
 * community.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.fragments.ForumFragment;
import com.garralix.android.fragments.ForumThreadListFragment;

import org.json.JSONObject;

public class CommunityActivity extends BaseActivity {
    /**
     * This is static, so it outlives any one activity instance and is shared by all of them.
     */
    public static JSONObject community = null;
    private Fragment currentFragment;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CommunityActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        if (community != null) {
            showFragment(ForumThreadListFragment.newInstance(community));
        } else {
            showFragment(ForumFragment.newInstance());
        }
    }

    public void showCommunity(JSONObject comm) {
        community = comm;
        showFragment(ForumThreadListFragment.newInstance(community));
    }

    public void showFragment(Fragment fragment) {
        currentFragment = fragment;
        // replace without addToBackStack means Back leaves the activity instead of returning to
        // the previous fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }
}

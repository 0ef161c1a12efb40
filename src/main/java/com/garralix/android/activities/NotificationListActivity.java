/*
 * Hosts the notification list: start opens the screen, and onCreate places a new list fragment
 * into the container under the tag "list", reusing the forum comments layout.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.fragments.NotificationListFragment;

public class NotificationListActivity extends BaseActivity {
    private NotificationListFragment notificationFragment;

    /**
     * A null activity is ignored, so callers need not check it.
     */
    public static void start(Activity activity) {
        if(activity == null)
            return;

        Intent intent = new Intent(activity, NotificationListActivity.class);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_comments_list);

        // List
        notificationFragment = NotificationListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, notificationFragment, "list").commitAllowingStateLoss();
    }
}

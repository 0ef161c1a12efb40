/*
 * Hosts the private message thread list. When launched with a thread, it also opens that thread's
 * comment screen on top. The thread travels through IntentCache, and each creation logs an
 * analytics event with the user id.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.PrivateMessageListFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.SessionManager;

import org.json.JSONObject;

public class PrivateMessageListActivity extends BaseActivity {
    private PrivateMessageListFragment messageFragment;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PrivateMessageListActivity.class);

        activity.startActivity(intent);
    }

    /**
     * The thread JSON is cached on the intent rather than passed directly, and read back in
     * onCreate.
     */
    public static void start(Activity activity, JSONObject thread) {
        Intent intent = new Intent(activity, PrivateMessageListActivity.class);

        IntentCache.attachForumThread(intent, thread);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_message_list);

        messageFragment = PrivateMessageListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, messageFragment, "list").commitAllowingStateLoss();

        JSONObject thread = IntentCache.getForumThread(getIntent(), savedInstanceState);

        // Only on first creation, so recreating the activity does not open the thread screen
        // again. The thread opens with id -1 and the default locale.
        if(savedInstanceState == null && getIntent() != null && thread != null) {
            ForumThreadCommentsListActivity.startWithHeader(this, thread, -1L, CraftLocale.getDefault().toString());
        }

        AnalyticsHelper.logEventAsync("Private Message Threads", "User ID", SessionManager.getInstance().getUserId());
    }
}

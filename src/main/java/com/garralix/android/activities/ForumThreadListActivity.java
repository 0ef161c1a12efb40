/*
 * Shows either a forum's thread list or one thread's comments in a single fragment container. The
 * forum comes through IntentCache, and its languageTag, when it maps to a CraftLocale, sets the
 * locale before any fragment is created. A thread open at save time is restored and its comments
 * are shown again; otherwise the thread list is shown. showThread swaps in the comments fragment
 * and records the thread, so onSaveInstanceState can write it.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.ForumThreadCommentsListFragment;
import com.garralix.android.fragments.ForumThreadListFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;

public class ForumThreadListActivity extends BaseActivity {

    private long forumId;
    private JSONObject forum, forumThread;
    private ForumThreadListFragment threadsFragment;
    private ForumThreadCommentsListFragment threadFragment;

    public static void start(Activity from, JSONObject forum) {
        Intent intent = new Intent(from, ForumThreadListActivity.class);
        IntentCache.attachForum(intent, forum);
        from.startActivity(intent);
    }

    /**
     * The thread is written only while one is open, which is what lets onCreate reopen it after
     * recreation. Exceptions are logged so super always runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("forum", forum.toString());
            outState.putLong("forumId", forumId);
            if (forumThread != null) {
                outState.putString("forumThread", forumThread.toString());
            }
        } catch (Exception ex) {
            Log.e("craft", "error saving instance", ex);
            CrashReporter.logException(ex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_list);
        forum = IntentCache.getForum(getIntent(), savedInstanceState);
        if (forum != null) {
            forumId = forum.optLong("id");
            // The open thread is restored only from saved state, never from the intent. A JSON
            // parse error is reported and leaves the thread list to be shown.
            if (savedInstanceState != null) {

                String json = savedInstanceState.getString("forumThread", null);
                if (json != null) {
                    try {
                        forumThread = new JSONObject(json);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            }
            String languageTag = forum.optString("languageTag", null);
            if (languageTag != null) {
                CraftLocale locale = CraftLocale.forLanguageTag(languageTag);
                if (locale != null) {
                    applyLocale(locale);
                }
            }
            if (forumThread != null) {
                showThread(forumThread);
            } else {
                threadsFragment = ForumThreadListFragment.newInstance(forum);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, threadsFragment, "list")
                        .commitAllowingStateLoss();
            }
        } else {
            // A missing forum shows a toast and closes the activity.
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces whatever fragment is in the container under the same "list" tag. No back-stack
     * entry is added, so back does not return to the thread list through the fragment manager.
     */
    public void showThread(JSONObject forumThread) {
        this.forumThread = forumThread;
        threadFragment = ForumThreadCommentsListFragment.newInstance(forumThread, forumId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, threadFragment, "list")
                .commitAllowingStateLoss();
    }
}

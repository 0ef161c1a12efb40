/*
 * Hosts the comments list for one forum thread. Every static starter builds its intent through the
 * createIntent chain and launches with request code 1012; the shorter overloads fill userId with
 * -1 and the input message with null. onCreate gets the thread in one of two ways: with a positive
 * userId it fetches the private thread from the API behind a progress bar, otherwise it reads the
 * thread from IntentCache. Both paths end in showCommentsList, which reads the remaining options,
 * applies the thread's locale and places a ForumThreadCommentsListFragment. Back presses go to the
 * back handler first, and permission results are forwarded to the fragment.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.ForumThreadCommentsListFragment;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;

import org.json.JSONObject;

public class ForumThreadCommentsListActivity extends BaseActivity {

    private long forumThreadId;
    private JSONObject forumThread;
    private long forumId;
    protected ProgressBar progressBar;
    private ForumThreadCommentsListFragment commentsFragment;
    private String languageTag;
    private CraftLocale language;
    private long parentId;
    private long commentIdToScroll;

    public static void startDefault(Activity activity, String languageTag) {
        // Delegates to startPrivateThread with a fixed user id and the default locale tag.
        startPrivateThread(activity, 3, CraftLocale.getDefault().toString());
    }

    public static void startPrivateThread(Activity activity, long userId, String languageTag) {
        // No thread is attached, so onCreate takes the API path whenever userId is positive.
        Intent intent = createIntent(activity, null, -1, languageTag, false, false, -1,-1, userId);
        activity.startActivityForResult(intent, 1012);
    }

    public static void startWithHeader(Activity activity, JSONObject forumThread, long forumId, String languageTag) {
        startWithHeaderOption(activity, forumThread, forumId, languageTag, true);
    }

    public static void startWithHeaderOption(Activity activity, JSONObject forumThread, long forumId, String languageTag, boolean showHeader) {
        startForThread(activity, forumThread, forumId, languageTag, showHeader, false);
    }

    public static void startForThread(Activity activity, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, boolean requestFocus) {
        Intent intent = createIntent(activity, forumThread, forumId, languageTag, showHeader, requestFocus, -1,-1);
        activity.startActivityForResult(intent, 1012);
    }

    public static void startWithParent(Activity activity, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, long parentId) {
        startWithScroll(activity, forumThread, forumId, languageTag, showHeader, parentId, -1);
    }

    public static void startWithScroll(Activity activity, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, long parentId, long commentIdToScroll) {
        Intent intent = createIntent(activity, forumThread, forumId, languageTag, false, showHeader, parentId, commentIdToScroll);
        activity.startActivityForResult(intent, 1012);
    }

    public static void startFromFragment(Fragment fragment, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, boolean showSoftKeyboard) {
        Context context = fragment.getContext();
        Intent intent = createIntent(context, forumThread, forumId, languageTag, showHeader, showSoftKeyboard, -1,-1);
        // Launching through the fragment delivers the result to that fragment instead of the
        // activity.
        fragment.startActivityForResult(intent, 1012);
    }

    public static Intent createIntent(Context context, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, boolean showSoftKeyboard, long parentId, long commentIdToScroll) {
        return createIntent(context, forumThread, forumId, languageTag, showHeader, showSoftKeyboard, parentId, commentIdToScroll, -1);
    }

    public static Intent createIntent(Context context, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, boolean showSoftKeyboard, long parentId, long commentIdToScroll, long userId) {
        return createIntent(context, forumThread, forumId, languageTag, showHeader, showSoftKeyboard, parentId, commentIdToScroll, userId, null);
    }

    /**
     * The thread is attached only when non-null; every other value is always put as an extra, so
     * the reader's defaults apply only when an intent comes from elsewhere.
     */
    public static Intent createIntent(Context context, JSONObject forumThread, long forumId, String languageTag, boolean showHeader, boolean showSoftKeyboard, long parentId, long commentIdToScroll, long userId, String inputMsg) {
        Intent intent = new Intent(context, ForumThreadCommentsListActivity.class);
        if (forumThread != null) {
            IntentCache.attachForumThread(intent, forumThread);
        }
        intent.putExtra("userId", userId);
        intent.putExtra("forumId", forumId);
        intent.putExtra("languageTag", languageTag);
        intent.putExtra("parentId", parentId);
        intent.putExtra("forumThreadCommentIdToScroll", commentIdToScroll);
        intent.putExtra("forumThreadInputMsg", inputMsg);
        intent.putExtra("showHeader", showHeader);
        intent.putExtra("requestFocus", showSoftKeyboard);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // A null forumThread throws here before any key is written; the exception is logged
            // and nothing from this block is saved.
            outState.putString("forumThread", forumThread.toString());
            outState.putLong("forumThreadId", forumThreadId);
            outState.putLong("forumId", forumId);
            outState.putString("languageTag", languageTag);
            outState.putLong("parentId", parentId);
            outState.putLong("forumThreadCommentIdToScroll", commentIdToScroll);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_comments_list);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        Intent intent = getIntent();
        // -1 when the intent is missing or lacks the extra, which selects the IntentCache path
        // below.
        long userId = intent != null ? intent.getLongExtra("userId", -1) : -1;

        if (userId > 0) {
            // get latest private forum thread to start chat with
            progressBar.setVisibility(View.VISIBLE);
            // On error a toast shows the failure and the screen closes. On success the result
            // becomes the thread and the list is built, with savedInstanceState captured from
            // onCreate.
            ApiHelper.getUnsecured("/api/secure/forum/thread/private/get.json", "userId", userId).enqueue(new ContextApiCallback() {
                @Override
                public void onError(ApiResponse response) {
                    ToastUtils.showErrorToast(getActivity(), response.getFailure());
                    finish();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    forumThread = response.getResult();
                    ViewAnimations.fadeOutIfVisible(progressBar);
                    showCommentsList(savedInstanceState);
                }
            });

        } else {
            forumThread = IntentCache.getForumThread(getIntent(), savedInstanceState);
            showCommentsList(savedInstanceState);
        }
    }

    private void showCommentsList(Bundle savedInstanceState) {
        boolean showHeader = true;
        boolean showSoftKeyboard = false;

        Intent intent = getIntent();
        // Intent extras take precedence; saved state is read only when there is no intent.
        if (intent != null) {
            forumId = intent.getLongExtra("forumId", -1);
            languageTag = intent.getStringExtra("languageTag");
            // Defaults: forumId -1, parentId 0, scroll target -1.
            parentId = intent.getLongExtra("parentId", 0);
            commentIdToScroll = intent.getLongExtra("forumThreadCommentIdToScroll", -1);

        } else if (savedInstanceState != null) {
            forumId = savedInstanceState.getLong("forumId", -1);
            languageTag = savedInstanceState.getString("languageTag");
            parentId = savedInstanceState.getLong("parentId", 0);
            commentIdToScroll = savedInstanceState.getLong("forumThreadCommentIdToScroll", -1);
        }

        // With no tag, the default locale's string is stored and no locale is applied; otherwise
        // the tag is parsed and applied only when it is recognized.
        if (languageTag == null) {
            languageTag = CraftLocale.getDefault().toString();

        } else {
            language = CraftLocale.forLanguageTag(languageTag);
            if (language != null) {
                applyLocale(language);
            }
        }

        if (getIntent() != null) {
            showHeader = getIntent().getBooleanExtra("showHeader", true);
            showSoftKeyboard = getIntent().getBooleanExtra("requestFocus", false);
        }

        if (forumThread != null) {
            // optLong gives 0 when the thread has no "id".
            forumThreadId = forumThread.optLong("id");
            commentsFragment = ForumThreadCommentsListFragment.newInstance(forumThread, forumId, showHeader, showSoftKeyboard, parentId, commentIdToScroll);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, commentsFragment, "list")
                    .commitAllowingStateLoss();

        } else {
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
        }
    }

    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
    }

    @Override
    public void onBackPressed() {
        // When the back handler consumes the press nothing else happens; otherwise the screen
        // finishes directly instead of calling super.onBackPressed().
        if (getBackHandler() != null && getBackHandler().handleBackPress()) {
            // fragment handled/consumed back press

        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // commentsFragment is still null before showCommentsList runs, for example while the
        // private-thread request is pending, and then the results are not forwarded.
        if (commentsFragment != null) {
            commentsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

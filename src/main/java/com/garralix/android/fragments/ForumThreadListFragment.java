/*
 * The forum comes in as a JSON string argument, is parsed in onCreate, and its id scopes the
 * adapter, the create button and the broadcast filtering. The base class builds the list, and this
 * class then sets up the create button once, on the first view. Broadcasts either change the
 * adapter in place (a new comment, a new thread, a reaction) or reload it (an edit or a delete).
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.ForumThreadListActivity;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.ForumThreadAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * The threads of one forum (forum/thread/list), with a button to start a new thread. A thread opens
 * in place when ForumThreadListActivity hosts the list, otherwise in its own comments screen. New
 * comments, reactions and edits broadcast elsewhere are reflected in the list.
 */
public class ForumThreadListFragment extends ForumContentFragment {

    /**
     * Matches the result of the thread editor in onActivityResult.
     */
    private static final int REQUEST_CREATE_THREAD = 1010;

    private JSONObject forum;
    private long forumId;

    public static ForumThreadListFragment newInstance(JSONObject forum) {
        ForumThreadListFragment fragment = new ForumThreadListFragment();
        Bundle args = new Bundle();
        args.putString("forum", forum.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Unparseable arguments fall back to an empty object, so the title is empty and
            // forumId is 0.
            forum = new JSONObject(getArguments().getString("forum", "{}"));
        } catch (Exception e) {
            CrashReporter.logException(e);
            forum = new JSONObject();
        }
        forumId = forum.optLong("id");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before super runs, because the base class sets rootView; on a kept view the button
        // is not set up a second time.
        boolean created = rootView == null;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (created) {
            UiHelper.setFabPlusIcon(getContext(), createButton);
            createButton.setVisibility(View.VISIBLE);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A signed-out user signs in first.
                    runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            // The new thread is created in this forum, and the result comes back
                            // under REQUEST_CREATE_THREAD.
                            ForumThreadEditActivity.startForCreate(ForumThreadListFragment.this, REQUEST_CREATE_THREAD, forumId);
                        }
                    });
                }
            });
        }
        return view;
    }

    @Override
    public String getTitle() {
        return forum.optString("title", "");
    }

    @Override
    public PagedListAdapter createAdapter() {
        // The adapter loads the first page itself.
        return new ForumThreadAdapter(recyclerView, swipeRefreshLayout, forumId, forum.optString("title", ""));
    }

    @Override
    public void onItemClick(JSONObject thread, int position, RecyclerView.ViewHolder holder) {
        if (getActivity() instanceof ForumThreadListActivity) {
            ((ForumThreadListActivity) getActivity()).showThread(thread);
        } else {
            // The language tag is passed as null when the forum has none.
            ForumThreadCommentsListActivity.startWithHeader(getActivity(), thread, forumId, forum.optString("languageTag", null));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a thread actually saved from this screen's editor reloads the list; a cancel does
        // not.
        if (requestCode == REQUEST_CREATE_THREAD && resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver(
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION") {
            @Override
            public void onCommentCreate(long forumThreadId, JSONObject comment) {
                if (adapter != null) {
                    // The current time is passed as the moment of the new comment.
                    threadAdapter().onNewComment(forumThreadId, System.currentTimeMillis());
                }
            }

            @Override
            public void onForumThreadCreate(Intent intent, Long forumThreadId, JSONObject forumThread) {
                // A thread with no "forumId" counts as this forum's: with forumId 7, a thread with
                // forumId 9 is skipped, and one with no forumId is put at the top.
                if (adapter != null && forumThread != null && forumThread.optLong("forumId", forumId) == forumId) {
                    threadAdapter().insertItemAt(forumThread, 0);
                }
            }

            @Override
            public void onForumThreadUpdate(Intent intent, long forumThreadId) {
                // Edits and deletes reload the whole list instead of patching a row.
                reload();
            }

            @Override
            public void onForumThreadDelete(Intent intent, Long forumThreadId) {
                reload();
            }

            @Override
            public void onForumThreadReaction(Intent intent, Long forumThreadId, JSONObject result, String emoji) {
                if (adapter != null) {
                    // The reaction result and the emoji go to the adapter, which works the change
                    // into the matching thread.
                    threadAdapter().mergeThreadUpdate(forumThreadId, result, emoji);
                }
            }
        };
    }

    private ForumThreadAdapter threadAdapter() {
        // The cast holds because createAdapter always builds a ForumThreadAdapter.
        return (ForumThreadAdapter) adapter;
    }

    @Override
    public String getTrackingName() {
        return "Forum Threads View";
    }

    @Override
    public Object[] getTrackingArgs() {
        // Name and value pairs that go with the tracking name.
        return new Object[]{"Forum ID", forumId};
    }
}

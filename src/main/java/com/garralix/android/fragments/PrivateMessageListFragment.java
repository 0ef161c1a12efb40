/*
 * Lists the user's private message threads and opens a tapped thread in the forum comments screen.
 * The adapter and its listeners are built in onCreateView. The broadcast receiver is registered in
 * onActivityCreated and released, together with the adapter's work, in onDetach. The clicked row
 * index is remembered so that onResume can rebind that row when the user returns. Forum comment
 * broadcasts newer than a thread's last check go to the adapter, and the first refresh-state
 * change starts a close request for private message notifications that every later resume repeats.
 */
package com.garralix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.PrivateThreadListAdapter;

import org.json.JSONObject;

public class PrivateMessageListFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PrivateThreadListAdapter adapter;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    int lastClickedPosition;

    public static PrivateMessageListFragment newInstance(){
        return new PrivateMessageListFragment();
    }

    /**
     * Replaces the content of the target's parent container, keyed by the new fragment's session
     * id; does nothing when there is no container.
     */
    public static void showIn(BaseFragment targetFragment){
        if(targetFragment.getParentContainer() != null){
            BaseFragment baseFragment = PrivateMessageListFragment.newInstance();
            targetFragment.getParentContainer().replaceFragment(baseFragment, baseFragment.getSessionId());
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_private_message_list, null);

        appBarLayout = rootView.findViewById(R.id.app_bar_layout);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        toolbar = rootView.findViewById(R.id.toolbar);

        // Created together with the views it is given, so a rebuilt view also gets a new adapter.
        adapter = new PrivateThreadListAdapter(recyclerView, swipeRefreshLayout);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject item, final int adapterPosition, final RecyclerView.ViewHolder holder) {
                boolean hasUnread = (item.optLong("", 0) > 0);

                if(hasUnread){
                    String collapseKey = item.optString("type") + "" + item.optLong("");
                    NotificationHelper.cancelNotification(getContext(), collapseKey, AccessRoles.PRIVATE_MESSAGE_TYPE);
                }

                // The tapped thread item serves as the header, and the language is always the
                // default CraftLocale.
                ForumThreadCommentsListActivity.startWithHeader(getActivity(), item, -1, CraftLocale.getDefault().toString());

                // Stored after launching so that onResume can rebind this row when the user comes
                // back.
                lastClickedPosition = adapterPosition;
            }
        });

        adapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
            @Override
            public void onRefreshChanged(final boolean isRefreshing) {
                // Only the first refresh-state change sends the close request; after that,
                // onResume repeats it.
                if(!pendingRefresh){
                    pendingRefresh = true;

                    closePmNotifications();
                }
            }

            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadFinished(final ApiFailure apiFailure) {

            }
        });

        setupToolbarWithTitleRes(toolbar, R.string.private_messages, true);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BroadcastManagerHelper.registerReceiver(getActivity(), messageReceiver, new String[]{ });
    }

    @Override
    public void onDetach() {
        // The receiver and the adapter are both released here, on detach, rather than in
        // onDestroy.
        BroadcastManagerHelper.unregisterReceiver(getActivity(), messageReceiver);

        if (adapter != null) {
            adapter.safeCancel();
        }

        super.onDetach();
    }

    /**
     * Once true it stays true, so every later resume broadcasts the close request.
     */
    boolean pendingRefresh = false;

    @Override
    public void onResume() {
        super.onResume();

        try {
            // -1 means no rebind is pending. The bounds check skips a row that no longer exists,
            // such as position 7 after a refresh left 5 items, and the index is cleared either
            // way.
            if (lastClickedPosition != -1) {
                if (adapter.getItems() != null && lastClickedPosition < adapter.getItems().size()) {
                    adapter.notifyItemChanged(lastClickedPosition);
                }
                lastClickedPosition = -1;
            }
        } catch (Exception e) {
            // A failure while rebinding is logged and does not stop the notification close below.
            CrashReporter.logException(e);
        }

        if(pendingRefresh) {
            closePmNotifications();
        }
    }

    private void closePmNotifications(){
        // Broadcasts the request, which messageReceiver handles by cancelling all private message
        // notifications.
        BroadcastManagerHelper.triggerCloseAllPmNotifications(getContext());
    }

    BroadcastReceiver messageReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onForumComment(final Intent intent) {
            try {
                // A missing thread id reads as -1.
                long threadId = intent.getLongExtra("forumThreadId", -1);
                String commentJsonString = intent.getStringExtra("forumThreadComment");

                JSONObject comment = new JSONObject(commentJsonString);

                if(comment != null){
                    long lastCheck = SessionManager.getInstance().getForumThreadLastCheck(threadId);
                    long commentCreated = comment.optLong("created");

                    // Only comments created after the thread's stored last check reach the
                    // adapter: with a last check of 1000, a comment created at 1500 is passed on
                    // and one at 900 is ignored.
                    if(commentCreated > lastCheck){
                        adapter.onNewComment(threadId, commentCreated);
                    }
                }

            } catch (Exception e){ }
        }

        @Override
        public void onCloseAllPmNotifications(final Intent intent) {
            // Cancels without checking whether the activity is active.
            NotificationHelper.cancelAllPmNotifications(getContext());
        }

    };
}

/*
 * Shows the signed-in user's notifications in a paged list and opens the screen that matches a
 * tapped notification's subject. Views are bound in onCreateView. The adapter and its listeners
 * are built in onActivityCreated, once recyclerView and swipeRefreshLayout exist, and a broadcast
 * receiver registered there stays until onDestroy. Tapping an unread item marks it read locally at
 * once and then reports it to the server, whose reply overwrites the read time and publishes the
 * new unread count. After the list's first refresh-state change, every resume broadcasts a request
 * to close info notifications.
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
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.adapters.NotificationAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

public class NotificationListFragment extends BaseFragment {

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    /**
     * Set by the first refresh-state change and never cleared here, so from then on each onResume
     * repeats closeInfoNotifications.
     */
    private boolean pendingRefresh = false;

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    /**
     * Does nothing when the target has no parent container; otherwise swaps the new fragment in,
     * keyed by its own session id.
     */
    public static void showIn(BaseFragment targetFragment) {
        if (targetFragment.getParentContainer() != null) {
            BaseFragment baseFragment = newInstance();
            targetFragment.getParentContainer().replaceFragment(baseFragment, baseFragment.getSessionId());
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, null);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        toolbar = view.findViewById(R.id.toolbar);

        AppBarLayout mAppBarLayout = view.findViewById(R.id.app_bar_layout);

        setAppBar(mAppBarLayout);

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                // Pull-to-refresh is allowed only while the app bar is fully expanded at offset 0;
                // any collapse, such as an offset of -40, disables it so the drag moves the app
                // bar instead.
                swipeRefreshLayout.setEnabled((verticalOffset == 0));
            }
        });

        // The title and home button are set only when the host is a BaseActivity; other hosts
        // leave the toolbar as inflated.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbarWithTitleRes(toolbar, R.string.notifications, true);
        }


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because it needs the views bound there; a new
        // adapter is created each time this runs.
        adapter = new NotificationAdapter(recyclerView, swipeRefreshLayout);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject item, final int adapterPosition, final RecyclerView.ViewHolder holder) {
                // A missing "read" field yields -1, which marks the item as unread and triggers
                // the read bookkeeping at the end of this handler.
                long readTime = item.optLong("read", -1);

                UserAvatarImageView avatar = null;
                // Only the adapter's own holder type supplies an avatar; otherwise null is passed
                // to the profile opening below.
                if (holder instanceof NotificationAdapter.NotificationViewHolder) {
                    avatar = ((NotificationAdapter.NotificationViewHolder) holder).getAvatar();
                }

                //cancel the notification.
                NotificationHelper.cancelNotification(getContext(), item.optString("collapseKey"));
                JSONObject subject = item.optJSONObject("subject");

                // Items whose collapse key starts with the stats key open a stats page when they
                // name a sender, or follow the subject's link when it is a craft item; any other
                // stats item only gets the read bookkeeping.
                if (item.optString("collapseKey").startsWith(AccessRoles.statsKey)){
                    // STATS
                    if(item.optJSONObject("from") != null) {
                        // USER
                        StatsPageActivity.start(getActivity(), subject);
                    } else if(subject != null && "craft_item".equals(subject.optString("type"))) {
                        // ITEM
                        IntentLauncher.handleVerticalLink(getActivity(), subject);
                    }
                } else {
                    if (subject != null) {
                        if ("forum_thread".equals(subject.optString("type"))) {
                            // The thread opens in the subject's languageTag, falling back to the
                            // default CraftLocale when the tag is absent.
                            ForumThreadCommentsListActivity.startWithHeader(getActivity(), subject, -1, subject.optString("languageTag", CraftLocale.getDefault().toString()));

                        } else if ("user".equals(subject.optString("type"))) {
                            // Follow notifications pass the extra "followings" argument to the
                            // profile, while other user subjects open the profile without it.
                            if (item.optString("collapseKey").startsWith(AccessRoles.followKey)) {
                                IntentLauncher.openUserProfile(getActivity(), subject, 0, avatar, "followings");
                            } else {
                                IntentLauncher.openUserProfile(getActivity(), subject, 0, avatar);
                            }
                        } else if ("collection_folder".equals(subject.optString("type"))) {
                            CollectionItemsActivity.start(getActivity(), subject);
                        } else if ("craft_item".equals(subject.optString("type"))) {
                            IntentLauncher.handleVerticalLink(getActivity(), subject);
                        } else {
                            // A subject of unknown type gets the can't-open toast, while a missing
                            // subject gets the can't-find toast below.
                            ToastUtils.showToastResource(getActivity(), R.string.couldnt_open_item);
                        }

                    } else {
                        ToastUtils.showToastResource(getActivity(), R.string.couldnt_find_item);
                    }
                }

                // Only unread items are marked, so tapping an item already read skips both the
                // local update and the server call.
                if (readTime == -1) {
                    try {
                        //update the read property locally.
                        item.put("read", System.currentTimeMillis());
                        // Rebinding the row shows the new read state before the server replies.
                        adapter.notifyItemChangedAt(adapterPosition);
                    } catch (Exception e) {
                        //just in 'caze.
                        CrashReporter.logException(e);
                    }

                    //log it on the server.
                    ApiHelper.getUnsecured("/api/secure/notification/read.json", "userId", SessionManager.getInstance().getUserId(), "collapseKey", item.optString("collapseKey"))
                            .enqueue(new ContextApiCallback() {
                                // On success the server's read time replaces the local timestamp
                                // and its unreadCount is broadcast; a null result leaves the local
                                // value as it is.
                                @Override
                                public void onSuccess(ApiResponse apiResponse) {
                                    try {
                                        JSONObject result = apiResponse.getResult();

                                        if (result != null) {
                                            JSONObject notification = result.optJSONObject("notification");
                                            item.put("read", notification.optLong("read"));
                                            BroadcastManagerHelper.triggerUnreadNotificationsCount(getActivity(), result.optInt("unreadCount"));
                                        }
                                    } catch (Exception e) {
                                        // Any failure while applying the reply is logged, and the
                                        // locally set read time stays.
                                        CrashReporter.logException(e);
                                    }
                                }

                                @Override
                                public void onError(ApiResponse apiResponse) {

                                }
                            });
                }
            }
        });

        adapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
            @Override
            public void onRefreshChanged(final boolean isRefreshing) {
                // Only the first refresh-state change, whether starting or stopping, sends the
                // close request; later ones are covered by onResume.
                if (!pendingRefresh) {
                    pendingRefresh = true;

                    closeInfoNotifications();
                }
            }

            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadFinished(final ApiFailure apiFailure) {

            }
        });

        // Paired with the unregister call in onDestroy.
        BroadcastManagerHelper.registerReceiver(getActivity(), updateReceiver, new String[]{});
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingRefresh) {
            closeInfoNotifications();
        }
    }

    private void closeInfoNotifications() {
        // Sends a broadcast rather than cancelling directly; this fragment's own receiver handles
        // it in onCloseAllInfoNotifications.
        BroadcastManagerHelper.triggerCloseAllInfoNotifications(getContext());
    }

    private BroadcastReceiver updateReceiver = new BroadcastManagerHelper.ActionReceiver() {

        @Override
        public void onNotificationReceived(final Intent intent, final String collapseKey, final String userTag) {
            // A new push reloads the whole list, and for any tag except the private-message type
            // it also broadcasts an unread count of 0.
            adapter.refresh();

            if (!AccessRoles.PRIVATE_MESSAGE_TYPE.equals(userTag)) {
                BroadcastManagerHelper.triggerUnreadNotificationsCount(getContext(), 0);
            }
        }

        @Override
        public void onCloseAllInfoNotifications(final Intent intent) {
            // System notifications are cancelled only while isActivityActive reports true; a
            // broadcast arriving without an active activity leaves them in place.
            if (isActivityActive()) {
                NotificationHelper.cancelAllItemNotifications(getContext());
            }
        }


    };

    @Override
    public String getTrackingName() {
        return "Notifications List";
    }

    @Override
    public void onDestroy() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Null when the fragment detaches before onActivityCreated has run; otherwise the
        // adapter's pending work is cancelled.
        if (adapter != null) {
            adapter.safeCancel();
        }

        super.onDetach();
    }
}

/*
 * Shows the users a profile follows, building its view once and returning the same view on later
 * onCreateView calls. The FollowingsAdapter is fed the base fragment's recycler view, refresh
 * layout and user id; row taps open a user, or a search for items whose type is search_query. A
 * follow-toggle broadcast reloads the list at once and sets pendingRefresh, which makes onResume
 * reload it again. On the owner's profile the empty-state view follows load results, and the
 * onboarding button leads to UsersToFollowListActivity.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.network.api.ApiFailure;
import com.garralix.android.activities.UsersToFollowListActivity;
import com.garralix.android.util.BroadcastHelper;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.adapters.AdapterCallbacks;
import com.garralix.android.views.adapters.FollowingsAdapter;
import com.garralix.android.views.holders.UserViewHolder;

import org.json.JSONObject;

public class UserFollowingsFragment extends BaseProfileListFragment {

    View emptyView;
    /**
     * Set by the follow-toggle broadcast and cleared in onResume after a reload, so a follow
     * change made on another screen also triggers a reload when this fragment resumes.
     */
    boolean pendingRefresh = false;
    private FollowingsAdapter adapter;

    public static UserFollowingsFragment newInstance() {
        UserFollowingsFragment fragment = new UserFollowingsFragment();
        return fragment;
    }

    /**
     * Root view kept after the first onCreateView; returning it on later calls keeps the adapter,
     * listeners and emptyView built around it instead of creating new ones.
     */
    private View cachedView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (cachedView != null) {
            view = cachedView;
        } else {
            cachedView = super.onCreateView(inflater, container, savedInstanceState);
            if (isOwnProfile) {
                bindProfileViews(cachedView);
                emptyView = cachedView.findViewById(R.id.empty_view_container);
            }
            adapter = new FollowingsAdapter(recyclerView, swipeRefreshLayout, userId);
            adapter.setOnItemClickListener(new AdapterCallbacks.ItemClickListener() {
                @Override
                public void onItemClick(JSONObject json, int position, RecyclerView.ViewHolder holder) {
                    // User rows take priority; the type field matters only for other holders, and
                    // a search_query item opens a search with its JSON while any other type does
                    // nothing.
                    String feedType = json.optString("type");
                    if (holder instanceof UserViewHolder) {
                        UserViewHolder userHolder = (UserViewHolder) holder;
                        View heroView = userHolder.getHeroView();
                        ItemNavigator.openItem(getActivity(), json, heroView.getMeasuredWidth(), heroView);
                    } else if ("search_query".equals(feedType)) {
                        ItemNavigator.openSearch(getActivity(), json);
                    }
                }
            });
            // Unlike the followers list, this listener is set on every profile, but emptyView is
            // found only on the owner's, so elsewhere its callbacks change nothing. A failed load
            // leaves the empty state as it was.
            adapter.setFeedLoadListener(new AdapterCallbacks.FeedLoadListener() {
                @Override
                public void onLoadStarted() {

                }

                @Override
                public void onLoadFinished(boolean isEmpty) {
                    if (emptyView != null) {
                        if (isEmpty) {
                            ViewUtils.show(emptyView);
                        } else {
                            ViewUtils.hide(emptyView);
                        }
                    }
                }

                @Override
                public void onLoadFailed(ApiFailure apiFailure) {

                }
            });
            view = cachedView;
        }
        return view;
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Profile Following View";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followings_list;
    }

    @Override
    public BroadcastHelper.ActionReceiver createBroadcastReceiver() {
        // Any follow toggle, whatever its success flag or key, hides the empty state and reloads
        // right away; because pendingRefresh is also set, the next onResume reloads once more.
        return new BroadcastHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW") {
            @Override
            public void onAction(Intent intent, String action, String refKey, boolean success) {
                pendingRefresh = true;
                if (emptyView != null) {
                    ViewUtils.hide(emptyView);
                }
                adapter.reload();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until the first onCreateView, so a resume before that skips the reload
        // and leaves the flag set for a later resume.
        if (pendingRefresh && adapter != null) {
            if (emptyView != null) {
                ViewUtils.hide(emptyView);
            }
            adapter.reload();
            pendingRefresh = false;
        }
    }

    @Override
    public void bindProfileViews(View rootView) {
        super.bindProfileViews(rootView);
        // Sets followings-specific onboarding text and image; the button opens
        // UsersToFollowListActivity.
        profileTextView.setText(R.string.you_arent_following_anyone_at_this_time);
        profileButton.setText(R.string.find_people);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_followings);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsersToFollowListActivity.start(getActivity());
            }
        });
    }
}

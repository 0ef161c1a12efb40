/*
 * Shows a user's followers as a list inside a profile screen, building its view only once and
 * returning that same view on later onCreateView calls. The base profile list fragment supplies
 * the recycler view, swipe-refresh layout, user id and own-profile flag that the FollowersAdapter
 * is built from. Tapping a user row opens that user through ItemNavigator, passing the row's hero
 * view. Only on the viewer's own profile are the onboarding views bound and an empty-state view
 * shown or hidden as loads finish or fail.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.network.api.ApiFailure;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.adapters.AdapterCallbacks;
import com.garralix.android.views.adapters.FollowersAdapter;
import com.garralix.android.views.holders.UserViewHolder;

import org.json.JSONObject;

public class UserFollowersFragment extends BaseProfileListFragment {

    View emptyView;
    private FollowersAdapter adapter;

    public static UserFollowersFragment newInstance() {
        UserFollowersFragment fragment = new UserFollowersFragment();
        return fragment;
    }

    /**
     * Holds the root view after the first onCreateView, so later calls return it unchanged and
     * keep the adapter and listeners already built around it instead of creating new ones.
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
            // The empty-state and onboarding views are looked up only for the owner's profile; on
            // any other profile emptyView stays null and no load listener is installed.
            if (isOwnProfile) {
                bindProfileViews(cachedView);
                emptyView = cachedView.findViewById(R.id.empty_view_container);
            }
            adapter = new FollowersAdapter(recyclerView, swipeRefreshLayout, userId);
            adapter.setOnItemClickListener(new AdapterCallbacks.ItemClickListener() {
                @Override
                public void onItemClick(JSONObject json, int position, RecyclerView.ViewHolder holder) {
                    // Only user rows open anything; taps on other holder types are ignored. The
                    // hero view's measured width is passed along with the view itself.
                    if (holder instanceof UserViewHolder) {
                        UserViewHolder userHolder = (UserViewHolder) holder;
                        View heroView = userHolder.getHeroView();
                        ItemNavigator.openItem(getActivity(), json, heroView.getMeasuredWidth(), heroView);
                    }
                }
            });
            if (isOwnProfile) {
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
                        // After a failed load the empty state appears only when the adapter holds
                        // no items, so a failure during a refresh keeps rows already on screen
                        // visible.
                        if (emptyView != null && adapter.getItems().size() == 0) {
                            ViewUtils.show(emptyView);
                        }
                    }
                });
            }
            view = cachedView;
        }
        return view;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followers_list;
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Profile Followers View";
    }

    @Override
    public void bindProfileViews(View rootView) {
        super.bindProfileViews(rootView);
        // Replaces the base onboarding text, image and button with followers-specific ones; the
        // button starts a new project with "profileonboarding" as its source.
        profileTextView.setText(R.string.followers_tab_empty_message);
        profileButton.setText(R.string.start_a_project);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_followers);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemNavigator.startNewProject(getActivity(), "profileonboarding");
            }
        });
    }
}

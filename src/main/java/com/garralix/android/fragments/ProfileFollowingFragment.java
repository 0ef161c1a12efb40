/*
 * Shows the people the user follows in a paged list, reusing the onboarding profile layout for its
 * empty state. The view and adapter are built once and returned on later onCreateView calls. A
 * follow-toggle broadcast refreshes the list immediately and sets followChanged. onResume then
 * refreshes once more and clears that flag.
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
import com.garralix.android.activities.UsersToFollowListActivity;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.FollowingsAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.cards.UserDetailsHolder;

import org.json.JSONObject;

public class ProfileFollowingFragment extends OnboardingProfileFragment {

    private View rootView;
    /**
     * Set by the follow broadcast and consumed in onResume.
     */
    boolean followChanged = false;
    private FollowingsAdapter adapter;
    /**
     * Stays null unless visibleOnParent was true when the view was built, and in that case every
     * empty-view fade below is skipped.
     */
    View emptyViewContainer;

    public static ProfileFollowingFragment newInstance() {
        return new ProfileFollowingFragment();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view keeps the existing adapter rather than building a second one.
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (visibleOnParent) {
            // bind the empty view only when shown on the parent
            bindViews(rootView);
            emptyViewContainer = rootView.findViewById(R.id.empty_view_container);
        }

        // itemId comes from the parent class and is handed to the adapter.
        adapter = new FollowingsAdapter(recyclerView, swipeRefreshLayout, itemId);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // User rows open the profile, and rows of type search_query go to the vertical
                // link handler. Anything else is ignored.
                String type = item.optString("type");
                if (viewHolder instanceof UserDetailsHolder) {
                    View view = ((UserDetailsHolder) viewHolder).getAvatarView();
                    IntentLauncher.openUserProfile(getActivity(), item, view.getMeasuredWidth(), view);
                } else if ("search_query".equals(type)) {
                    IntentLauncher.handleVerticalLink(getActivity(), item);
                }
            }
        });

        adapter.setLoadListener(new PagedListAdapter.LoadStateListener() {

            @Override
            public void onLoadStarted() { }

            @Override
            public void onRefreshChanged(boolean refreshing) {
                // The empty container fades in while a refresh is running and fades out when it
                // stops.
                if (emptyViewContainer != null) {
                    if (refreshing) {
                        ViewAnimations.fadeIn(emptyViewContainer);
                    } else {
                        ViewAnimations.fadeOutIfVisible(emptyViewContainer);
                    }
                }
            }

            @Override
            public void onLoadFinished(ApiFailure error) { }
        });

        return rootView;
    }

    @Override
    public String getTrackingName() {
        return "Profile Following View";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followings_list;
    }

    @Override public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        // Listens only for the follow-toggle action.
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW") {
            @Override
            public void onToggleFollow(Intent intent, String subjectType, String id, boolean following) {
                // The list reloads now, and the flag makes onResume reload it once more.
                followChanged = true;
                if (emptyViewContainer != null) {
                    ViewAnimations.fadeOutIfVisible(emptyViewContainer);
                }

                adapter.refresh();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter check covers a resume before onCreateView has built it.
        if (followChanged && adapter != null) {
            if (emptyViewContainer != null) {
                ViewAnimations.fadeOutIfVisible(emptyViewContainer);
            }

            adapter.refresh();
            followChanged = false;
        }
    }

    @Override
    public void bindViews(View rootView) {
        // Fills the onboarding empty view that the parent class looked up, with text, image and a
        // button that opens the people-to-follow list.
        super.bindViews(rootView);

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

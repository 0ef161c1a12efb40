/*
 * Shows the followers list of the profile the parent hosts, and opens a follower's profile when
 * one of their rows is tapped. onCreateView builds the view once through the superclass. It binds
 * the onboarding empty state only when visibleOnParent is set, then wires a FollowersAdapter to
 * the superclass's recycler and refresh views. The screen listener reloads that adapter on every
 * follow broadcast.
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
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.FollowersAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.cards.UserDetailsHolder;

import org.json.JSONObject;

/**
 * Followers tab of the profile. On the own profile an empty list shows the onboarding prompt to
 * start a project; a follow toggled anywhere reloads the list.
 */
public class ProfileContentFragment extends OnboardingProfileFragment {

    /**
     * Cached so that a later onCreateView returns the same view, and the adapter and its listeners
     * are built only once for the fragment.
     */
    private View rootView;
    private FollowersAdapter adapter;
    /**
     * Stays null unless visibleOnParent held when the view was built; the load listener checks for
     * null before animating it.
     */
    View emptyViewContainer;

    public static ProfileContentFragment newInstance() {
        return new ProfileContentFragment();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When visibleOnParent is false, bindViews is skipped, so the onboarding text, button and
        // image are never set and emptyViewContainer stays null.
        if (visibleOnParent) {
            bindViews(rootView);
            emptyViewContainer = rootView.findViewById(R.id.empty_view_container);
        }

        // After super.onCreateView, which assigns recyclerView and swipeRefreshLayout.
        adapter = new FollowersAdapter(recyclerView, swipeRefreshLayout, itemId);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // Only user rows open a profile; a tap on any other holder type does nothing. The
                // avatar view and its measured width are passed along with the item.
                if (viewHolder instanceof UserDetailsHolder) {
                    View view = ((UserDetailsHolder) viewHolder).getAvatarView();
                    IntentLauncher.openUserProfile(getActivity(), item, view.getMeasuredWidth(), view);
                }
            }
        });

        adapter.setLoadListener(new PagedListAdapter.LoadStateListener() {

            @Override
            public void onLoadStarted() { }

            @Override
            public void onRefreshChanged(boolean refreshing) {
                // While a refresh runs the empty container fades in, and it fades out, if showing,
                // when the refresh ends. A null container skips both.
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

    /**
     * Any follow or unfollow, of any subject type or id, reloads the whole list. The null check
     * covers a broadcast that arrives before onCreateView has made the adapter.
     */
    @Override public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW") {
            @Override
            public void onToggleFollow(Intent intent, String subjectType, String id, boolean following) {
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        };
    }

    @Override
    public String getTrackingName() {
        return "Profile Followers View";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followers_list;
    }

    @Override
    public void bindViews(View rootView) {
        // Called first so the superclass binding is done before the onboarding text, button and
        // image are set here.
        super.bindViews(rootView);

        profileTextView.setText(R.string.followers_tab_empty_message);
        profileButton.setText(R.string.start_a_project);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_followers);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button starts a new project in the editor, with the source tag
                // "profileonboarding".
                IntentLauncher.openNewEditor(getActivity(), "profileonboarding");
            }
        });
    }
}

/*
 * Shows a list of follow recommendations and opens a user's profile when a user row is tapped. The
 * parent class inflates the list and refresh views first, and onActivityCreated then builds the
 * adapter on top of them.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.adapters.FollowRecommendationAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.cards.UserDetailsHolder;

import org.json.JSONObject;

public class AdapterListFragment extends BaseListFragment {

    protected FollowRecommendationAdapter adapter;

    public static AdapterListFragment newInstance() {
        return new AdapterListFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the parent's onCreateView, so recyclerView and swipeRefreshLayout have
        // already been looked up.
        adapter = new FollowRecommendationAdapter(recyclerView, swipeRefreshLayout);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // Rows held by other holder types are ignored. For user rows, the avatar view and
                // its measured width are passed to the profile launcher.
                if (viewHolder instanceof UserDetailsHolder) {
                    View view = ((UserDetailsHolder) viewHolder).getAvatarView();
                    IntentLauncher.openUserProfile(getActivity(), item, view.getMeasuredWidth(), view);
                }
            }
        });
    }
}

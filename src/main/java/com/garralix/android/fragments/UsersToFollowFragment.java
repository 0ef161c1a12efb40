/*
 * Lists suggested users in a BaseListFragment and creates the adapter once the activity is
 * created. Taps on rows backed by a UserViewHolder open that item through ItemNavigator, together
 * with the row view and its measured width. Taps on rows with any other holder type do nothing.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.util.ItemNavigator;
import com.garralix.android.views.adapters.AdapterCallbacks;
import com.garralix.android.views.adapters.UsersToFollowAdapter;
import com.garralix.android.views.holders.UserViewHolder;

import org.json.JSONObject;

public class UsersToFollowFragment extends BaseListFragment {
    protected UsersToFollowAdapter adapter;

    public static UsersToFollowFragment newInstance() {
        UsersToFollowFragment instance = new UsersToFollowFragment();
        return instance;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter receives the inherited recyclerView and swipeRefreshLayout. It is created
        // again each time onActivityCreated runs.
        adapter = new UsersToFollowAdapter(recyclerView, swipeRefreshLayout);
        adapter.setItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                // Only user rows are navigable. Other holder types fail this check and the tap is
                // ignored.
                if (holder instanceof UserViewHolder) {
                    View view = ((UserViewHolder) holder).getItemView();
                    // The tapped row view and its measured width are passed along with the item.
                    ItemNavigator.navigate(getActivity(), item, view.getMeasuredWidth(), view);
                }
            }
        });
    }
}

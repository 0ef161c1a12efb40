package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.views.adapters.CollectionListAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * Bookmarks tab of the own profile: the bookmark folders (folder type 2) held in
 * CollectionFolderCache. Pulling to refresh asks ApiService for the folders again, and the list is
 * rebuilt from the cache when the collections update.
 */
public class ProfileExtraFragment extends OnboardingProfileFragment {

    private View rootView;
    private CollectionListAdapter adapter;

    public static ProfileExtraFragment newInstance() {
        return new ProfileExtraFragment();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter reads the cached folders of its display mode (2, bookmarks) on setup.
        adapter = new CollectionListAdapter(recyclerView, swipeRefreshLayout, false);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                CollectionItemsActivity.start(ProfileExtraFragment.this, item);
            }
        });
        return rootView;
    }

    @Override public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE") {
            @Override
            public void onCollectionsUpdate(Intent intent) {
                if (adapter != null) {
                    adapter.setItems(CollectionFolderCache.getFoldersByType(adapter.getDisplayMode()));
                    adapter.stopRefreshing();
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public String getTrackingName() {
        return "Profile Bookmarks View";
    }
}

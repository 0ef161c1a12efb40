package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.adapters.CollectionListAdapter2;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * Projects tab of the profile: the user's collection folders, then the crafts they published. The
 * adapter waits for a signed-in user, so the list is loaded the first time the tab is shown, and
 * again when the profile publishes or deletes a craft.
 */
public class ProfileOverviewFragment extends OnboardingProfileFragment {

    private View rootView;
    private CollectionListAdapter2 adapter;

    public static ProfileOverviewFragment newInstance() {
        return new ProfileOverviewFragment();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept across onCreateView calls, like the other profile tabs, so one adapter serves the
        // fragment's whole life.
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new CollectionListAdapter2(recyclerView, swipeRefreshLayout, itemId);
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // Folders open the collection, crafts open the craft.
                IntentLauncher.openTypedItem(ProfileOverviewFragment.this, item);
            }
        });

        if (getUserVisibleHint()) {
            onPreload();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onPreload();
        }
    }

    /**
     * Loads the list once; later calls do nothing until refreshItems.
     */
    public void onPreload() {
        if (adapter != null && !loaded) {
            refreshItems();
        }
    }

    public void refreshItems() {
        if (adapter != null) {
            loaded = true;
            adapter.refresh();
        }
    }

    @Override
    public void clearState() {
        scrollToTop();
    }

    @Override public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver(
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE") {
            @Override
            public void onItemPublished(Intent intent, long craftItemId, long rootId, long offlineId) {
                refreshItems();
            }

            @Override
            public void onItemDelete(Intent intent, long craftItemId, long rootId, long offlineId, boolean isPublished) {
                refreshItems();
            }
        };
    }

    @Override
    public String getTrackingName() {
        return "Profile Projects View";
    }
}

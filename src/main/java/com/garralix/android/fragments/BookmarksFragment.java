package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.adapters.FavoritesFeedAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * Favorites tab of HomeActivity: the crafts the user opened last (collection/item/last-opened). It
 * reloads when the tab is shown again after a sign-up, when it is tapped twice, and when the last
 * opened items change.
 */
public class BookmarksFragment extends BaseFragment implements TabFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private FavoritesFeedAdapter adapter;

    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept while the tab lives, so the list is not fetched again on each page
        // change.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        ((Toolbar) rootView.findViewById(R.id.toolbar)).setTitle(R.string.tab_favorites);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        adapter = new FavoritesFeedAdapter(recyclerView, (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout));
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                IntentLauncher.handleVerticalLink(BookmarksFragment.this, item);
            }
        });
        return rootView;
    }

    /**
     * A double tap on the tab goes back to the top of a fresh list.
     */
    public void onTabReselected() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        reload();
    }

    @Override
    public void reload() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void clearState() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void refreshOnFocus() {
        reload();
    }

    @Override
    public void onFocusGained() {
    }

    /**
     * A pull-to-refresh spinner left running stops when the tab is left.
     */
    @Override
    public void onFocusLost() {
        if (adapter != null) {
            adapter.stopRefreshing();
        }
    }

    /**
     * The bookmarks page keeps its layout while the bottom tabs slide away and back.
     */
    @Override
    public void onScrollDown() {
    }

    @Override
    public void onScrollUp() {
    }

    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver(
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED") {
            @Override
            public void onLastOpenedFavoritesRefresh(Intent intent) {
                reload();
            }

            @Override
            public void onUserAuthenticated(Intent intent) {
                reload();
            }
        };
    }

    @Override
    public String getTrackingName() {
        return "Favorites View";
    }
}

package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * Base of the community screens: a titled list (the forums, one forum's threads, a digest) loaded
 * by a paged adapter. Inside HomeActivity it is the root of the community tab, and HomePagerAdapter
 * rebuilds that tab when another ForumContentFragment is swapped in; elsewhere the toolbar becomes
 * the host activity's action bar.
 */
public abstract class ForumContentFragment extends BaseFragment {

    protected View rootView;
    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected FloatingActionButton createButton;
    protected PagedListAdapter adapter;

    public abstract String getTitle();

    /**
     * Builds the adapter on recyclerView and swipeRefreshLayout, which are set when this is called.
     */
    public abstract PagedListAdapter createAdapter();

    public abstract void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inside a tab the view is kept, so the loaded list survives a page change.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        createButton = (FloatingActionButton) rootView.findViewById(R.id.fab_create);

        if (getActivity() instanceof HomeActivity) {
            // HomeActivity keeps its own action bar.
            toolbar.setTitle(getTitle());
        } else {
            setupToolbarWithTitle(toolbar, getTitle(), true);
        }

        adapter = createAdapter();
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                ForumContentFragment.this.onItemClick(item, position, holder);
            }
        });
        return rootView;
    }

    /**
     * A reselected tab scrolls back to the top.
     */
    @Override
    public void clearState() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void reload() {
        if (adapter != null) {
            adapter.refresh();
        }
    }
}

/*
 * Base list screen that inflates a layout with a main container, a RecyclerView and an optional
 * SwipeRefreshLayout, and keeps them in protected fields so subclasses can attach adapters.
 * Subclasses swap the layout through getLayoutResId. A layout that lacks one of the ids leaves the
 * matching field null.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;

public class BaseListFragment extends BaseContentFragment {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ViewGroup mainLayout;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // False keeps the inflated view detached, because a fragment returns its view rather than
        // adding it to the container.
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        mainLayout = (ViewGroup) rootView.findViewById(R.id.main_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Layouts without a swipe layout are allowed. When one exists, the refresh gesture follows
        // isRefreshEnabled.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isRefreshEnabled());
        }
        return rootView;
    }

    public int getLayoutResId() {
        return R.layout.fragment_base_list;
    }

    public void scrollToTop() {
        // Does nothing if called before onCreateView has set the list.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}

/*
 * Shows a paged list of items under a toolbar titled from its arguments; newInstance packs the
 * title, language tag, first page URL and section type, and onCreate reads them back with
 * defaults. onCreateView builds the toolbar, app bar and RecyclerView, and for the "followings"
 * section tracks items as they scroll into view. onActivityCreated then creates the
 * ShowMoreAdapter that loads pages from the URL and opens tapped items. Connectivity changes and
 * visibility callbacks from BaseFragment drive reloads and scroll listener removal on that
 * adapter.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.ShowMoreAdapter;
import com.garralix.android.views.cards.CraftItemViewHolder;

import org.json.JSONObject;

public class ItemListFragment extends HomeBaseFragment {

    /**
     * All four values go into the arguments bundle so they survive re-creation of the fragment; a
     * null value falls back to its default in onCreate.
     */
    public static ItemListFragment newInstance(String title, String languageTag, String nextUrl, String sectionType) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("languageTag", languageTag);
        b.putString("nextUrl", nextUrl);
        b.putString("sectionType", sectionType);
        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    String title;
    String nextUrl;
    String languageTag;
    String sectionType;
    private ShowMoreAdapter listController;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle b = getArguments();
            this.nextUrl = b.getString("nextUrl", "");
            this.title = b.getString("title", "");
            // A missing language tag falls back to the default locale's tag, while the other three
            // fields default to empty strings.
            this.languageTag = b.getString("languageTag", CraftLocale.getDefault().getLanguageTag());
            this.sectionType = b.getString("sectionType", "");
        }
    }

    @Override
    public String getSessionId() {
        // A fixed id built from "list" and the slugified title, so every instance with the same
        // title shares one session id instead of the base class's random one.
        return "list" + StringUtils.slugify((CraftLocale)null, title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_craft_item_list, null);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        if ("followings".equals(sectionType)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Hold the visible range from the previous scroll event; the starting value -1
                // makes the first event count as a change.
                int lastLastPosition = -1;
                int lastFirstPosition = -1;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                        if (CraftItemViewHolder.class.isInstance(holder)) {
                            CraftItemViewHolder itemHolder = (CraftItemViewHolder) holder;
                            // Whenever the visible range changes, every visible item is tracked
                            // again, not only the new ones. For example, moving from items 0 to 3
                            // to items 1 to 4 tracks items 1 to 4, so items 1 to 3 are tracked
                            // twice; events that keep the same range track nothing.
                            if (lastLastPosition != lastVisiblePosition || firstVisiblePosition != lastFirstPosition) {
                                if (itemHolder.item != null) {
                                    EventTracker.trackRecommended(itemHolder.item);
                                }
                            }
                        }
                    }
                    lastFirstPosition = firstVisiblePosition;
                    lastLastPosition = lastVisiblePosition;
                }
            });

        }

        applySplashTitle(recyclerView);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setupToolbarWithTitle(toolbar, title, true);
        AppBarLayout appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        setAppBar(appBar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Pull to refresh is enabled only at offset 0, that is, when the app bar is fully
                // expanded, so a downward drag collapses and expands the bar first.
                swipeRefresh.setEnabled(i == 0);
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has set recyclerView and swipeRefresh. onChange
        // and onUserVisible expect it to be set.
        listController = new ShowMoreAdapter(recyclerView, swipeRefresh, nextUrl);
        listController.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                // Each tapped item is handed to the link handler, which decides where it leads.
                IntentLauncher.handleVerticalLink(getActivity(), item);
            }
        });
    }

    @Override
    public String getTrackingName() {
        return "See more craft items";
    }

    @Override
    public void onChange(Intent intent, boolean isConnected) {
        super.onChange(intent, isConnected);
        // Reloads only when the reported connectivity differs from the current one.
        if (isConnected != isNetworkConnected()) {
            listController.reload(true);
        }
    }

    @Override
    public void onUserVisible(boolean isUserVisible) {
        super.onUserVisible(isUserVisible);
        // The scroll listener is removed when the fragment is visible by hint or when the caller
        // reports it visible; reload from BaseFragment passes false and relies on the hint alone.
        if (getUserVisibleHint() || isUserVisible) {
            listController.removeScrollListener();
        }
    }

}

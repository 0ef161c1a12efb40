/*
 * Shows a scrollable feed in a fragment whose title, language tag, start URL and section type go
 * into the argument bundle in newInstance and are read back in onCreate. onCreateView inflates the
 * layout and wires the toolbar and app bar. For the "followings" section it also adds a scroll
 * listener that reports impressions of visible feed items. onActivityCreated then builds the
 * FeedAdapter from those views and the start URL, and later callbacks reload or refresh through
 * that adapter.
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
import com.garralix.android.common.i18n.Language;
import com.garralix.android.util.AnalyticsTracker;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.RandomStringHelper;
import com.garralix.android.views.adapters.AdapterCallbacks;
import com.garralix.android.views.adapters.FeedAdapter;
import com.garralix.android.views.holders.FeedViewHolder;

import org.json.JSONObject;

/**
 * Fragment for displaying lists of feed items / craft items.
 */
public class CraftItemListFragment extends HomeBaseFragment {

    /**
     * URL handed to the adapter as its starting point; like the fields below it stays null unless
     * arguments were set.
     */
    String nextUrl;

    String title, languageTag, sectionType;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FeedAdapter feedAdapter;

    public static CraftItemListFragment newInstance(
            String title,
            String languageTag,
            String nextUrl,
            String sectionType
    ) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("languageTag", languageTag);
        args.putString("nextUrl", nextUrl);
        args.putString("sectionType", sectionType);
        CraftItemListFragment fragment = new CraftItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Bundle.getString falls back to the given default when the key is absent or maps to
            // null, so a missing URL, title or section type becomes an empty string.
            nextUrl = args.getString("nextUrl", "");
            title = args.getString("title", "");
            languageTag = args.getString("languageTag", Language.getDefault().getTag());
            sectionType = args.getString("sectionType", "");
        }
    }

    @Override
    public String getScreenName() {
        // The cast picks the format overload that takes a Language while passing no language.
        return "list" + RandomStringHelper.format((Language) null, title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_craft_item_list, null);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Only the followings section reports impressions.
        if ("followings".equals(sectionType)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Last visible range, so that an unchanged range is not tracked again.
                int lastFirstPosition = -1;
                int lastLastPosition = -1;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    // When nothing is shown, both positions are -1, so the loop runs once and
                    // finds no holder.
                    for (int position = firstItemPosition; position <= lastItemPosition; position += 1) {
                        RecyclerView.ViewHolder viewHolderForAdapterPosition =
                                recyclerView.findViewHolderForAdapterPosition(position);
                        // Positions not laid out yield a null holder, which instanceof rejects
                        // along with holders of other types.
                        if (viewHolderForAdapterPosition instanceof FeedViewHolder) {
                            FeedViewHolder holder = (FeedViewHolder) viewHolderForAdapterPosition;
                            // The whole visible range is compared with the previous one. If
                            // positions 3 to 6 stay visible after a small scroll, nothing is
                            // tracked. If the range moves to 4 to 7, every visible item is
                            // tracked, including 4 to 6 again.
                            if (lastLastPosition != lastItemPosition ||
                                    firstItemPosition != lastFirstPosition) {
                                // Track impressions when a different set of items is displayed.
                                JSONObject feedItem = holder.feedItem;
                                if (feedItem != null) {
                                    AnalyticsTracker.trackImpression(feedItem);
                                }
                            }
                        }
                    }
                    // Saved only after the loop, so every position in this pass is compared
                    // against the previous range.
                    lastLastPosition = lastItemPosition;
                    lastFirstPosition = firstItemPosition;
                }
            });
        }

        applySplashTitle(recyclerView);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setToolbarTitle(toolbar, title, true);

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        attachAppBar(appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-to-refresh works only while the app bar is fully expanded at offset zero,
                // so a downward drag first expands the bar.
                swipeRefreshLayout.setEnabled(verticalOffset == 0);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the views created in onCreateView; until this runs feedAdapter is null, and the
        // callbacks below assume it has already been built.
        feedAdapter = new FeedAdapter(recyclerView, swipeRefreshLayout, nextUrl);
        feedAdapter.setOnItemClickListener(new AdapterCallbacks.ItemClickListener() {
            @Override
            public void onItemClick(JSONObject object, int position, RecyclerView.ViewHolder holder) {
                ItemNavigator.openItem(getActivity(), object);
            }
        });
    }

    @Override
    public String getTitleText() {
        return "See more craft items";
    }

    @Override
    public void onIntentResult(Intent intent, boolean prevItemAvailable) {
        super.onIntentResult(intent, prevItemAvailable);
        // Reloads when availability differs from the current online state, for example false
        // before and online now.
        if (prevItemAvailable != isOnline()) {
            feedAdapter.reload(true);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // Refreshes when either the user-visible hint or the reported visibility says the fragment
        // is shown.
        if (getUserVisibleHint() || isVisible) {
            feedAdapter.refreshIfNeeded();
        }
    }

}

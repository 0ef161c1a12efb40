/*
 * Shows the explore tab: a floating search bar over a list of top search queries that
 * ExploreAdapter fills from its cache, where tapping a query starts a search. The search goes into
 * the parent container as SearchResultsFragment2 when there is one, or into a new
 * SearchResultsActivity otherwise. A broadcast receiver is registered in onAttach and unregistered
 * in onDetach. It indexes updated top queries for app indexing and refreshes the adapter on follow
 * toggles and cache refreshes. Lifecycle, back-press and activity-result calls are forwarded to
 * the SearchViewController built in onCreateView, and every forwarder null-checks it because it
 * does not exist before that.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.ExploreAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.collections.SearchViewController;

import org.json.JSONObject;

public class ExploreFragment extends HomeBaseFragment
{
    private View rootView;
    private SearchViewController searchHelper;
    private FloatingSearchView searchView;
    private RecyclerView recyclerView;
    private ExploreAdapter feedAdapter;
    private boolean hasResumed;
    /**
     * Built in the constructor so it exists before onAttach registers it; onDetach must unregister
     * this same instance.
     */
    BroadcastManagerHelper.ActionReceiver intentListener;
    
    public ExploreFragment() {
        this.intentListener = new BroadcastManagerHelper.ActionReceiver() {
            @Override
            public void onTopQueriesUpdated(final Intent intent, final JSONObject jsonObject) {
                // optString with a null fallback yields null for a missing key, and isEmpty also
                // rejects "", so only a real query text is indexed.
                if (jsonObject != null) {
                    final String query = jsonObject.optString("query", null);
                    if (query != null && !TextUtils.isEmpty(query)) {
                        // The canonical fields use plain optString, so a missing key becomes an
                        // empty string rather than null.
                        final JSONObject searchQuery = ItemHelper.createSearchQuery(query, jsonObject.optString("canonical"), jsonObject.optString("canonicalUrl"), CraftLocale.getDefault());
                        // The same query object is indexed twice: once as a search item, then as a
                        // URL action of type "ViewAction".
                        AppIndexingService.indexSearchOrCraftItem(searchQuery);
                        AppIndexingService.indexUrlAction(searchQuery, "ViewAction");
                    }
                }
            }
            
            @Override
            public void onToggleFollow(final Intent intent, final String subjectType, final String id, final boolean following) {
                // Only follow toggles on "search_query" subjects trigger a full redraw, and only
                // while the tab is in the background or not visible to the user; a visible tab is
                // left as it is.
                if ("search_query".equals(subjectType) && ExploreFragment.this.feedAdapter != null && (ExploreFragment.this.isInBackground() || !ExploreFragment.this.getUserVisibleHint())) {
                    ExploreFragment.this.feedAdapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onTopQueriesRefreshed(final Intent intent) {
                // The adapter is null until onCreateView runs, and broadcasts can arrive any time
                // after onAttach, so the refresh is skipped until then.
                if (ExploreFragment.this.feedAdapter != null) {
                    ExploreFragment.this.feedAdapter.populateFromCache();
                }
            }
        };
    }
    
    public static ExploreFragment newInstance() {
        return new ExploreFragment();
    }
    
    @Override
    public void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, @Nullable final Bundle bundle) {
        // Inside a parent container an already built view tree is returned as it is, keeping the
        // adapter, scroll position and search state; without a container the view is rebuilt on
        // every call.
        if (this.hasParentContainer() && this.rootView != null) {
            return this.rootView;
        }
        this.rootView = layoutInflater.inflate(R.layout.fragment_explore, null);
        final int insetSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
        // Header height is twice the half inset plus 48dp in pixels; e.g. a half inset of 8px at
        // density 2 gives 16 + 96 = 112px, which the adapter reserves above the list for the
        // floating search bar.
        final int headerHeight = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half) * 2 + DisplayUtils.dpToPx(this.getContext(), 48);
        final int bottomBarHeight = AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.recycler_view);
        // Only the standalone screen pads the list's bottom by the inset plus the bottom
        // navigation bar height, so the last rows can scroll clear of that bar.
        if (!this.hasParentContainer()) {
            this.recyclerView.setPadding(0, 0, 0, insetSpacing + bottomBarHeight);
        }
        this.setScrollableView(this.recyclerView);
        this.searchView = (FloatingSearchView)this.rootView.findViewById(R.id.floating_search_view);
        this.searchView.setQueryTextSize(AppResources.getDimensionPixelSize(R.dimen.text_size_xsmall));
        // "exploresearch" is the tag this controller is created with; the Explore list adapter
        // below uses "exploretab".
        this.searchHelper = new SearchViewController(this.getContext(), this, this.rootView, null, this.rootView.findViewById(R.id.search_box_overlay), this.searchView, "exploresearch");
        this.searchHelper.setCallback(new SearchViewController.SearchCallback() {
            @Override
            public void onOpening() {
                // Tab visibility is only changed when the host is HomeActivity; any other host
                // skips this step.
                if (ExploreFragment.this.getActivity() != null && ExploreFragment.this.getActivity() instanceof HomeActivity) {
                    ((HomeActivity)ExploreFragment.this.getActivity()).showTabs();
                }
            }
            
            @Override
            public void onOpened() {
            }
            
            @Override
            public void onClosed() {
                if (ExploreFragment.this.getActivity() != null && ExploreFragment.this.getActivity() instanceof HomeActivity) {
                    ((HomeActivity)ExploreFragment.this.getActivity()).hideTabs();
                }
            }
        });
        (this.feedAdapter = new ExploreAdapter(this.recyclerView, null, headerHeight, false, "exploretab", null)).setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject item, final int position, final RecyclerView.ViewHolder viewHolder) {
                // Navigation is skipped when the activity is no longer active.
                if (ExploreFragment.this.isActivityActive()) {
                    final String query = item.optString("query");
                    // Both paths pass the same source tag "exploretab" with the clicked item's
                    // "query" value.
                    if (ExploreFragment.this.hasParentContainer()) {
                        SearchResultsFragment2.startSearch(ExploreFragment.this.getParentContainer(), query, "exploretab");
                    }
                    else {
                        SearchResultsActivity.startSearch(ExploreFragment.this.getContext(), query, "exploretab");
                    }
                    // Each click is logged to two trackers with the same query.
                    EventTracker.track("clickRelatedQuery", "query", query);
                    AnalyticsHelper.logEventAsync("Search Related Query", "Query", query);
                }
            }
        });
        return this.rootView;
    }
    
    @Override
    public void onActivityCreated(@Nullable final Bundle bundle) {
        super.onActivityCreated(bundle);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (this.searchHelper != null) {
            this.searchHelper.onPause();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (this.searchHelper != null) {
            this.searchHelper.onPause();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (this.searchHelper != null) {
            this.searchHelper.onResume();
        }
    }
    
    @Override
    public boolean handleBackPress() {
        // The search controller gets the first chance to consume Back; only if it declines does
        // the base fragment handle it.
        return (this.searchHelper != null && this.searchHelper.onBackPressed()) || super.handleBackPress();
    }
    
    @Override
    public void onDetach() {
        // Unregistering happens before super.onDetach, while getActivity still returns the host;
        // any exception is only logged, so detaching always continues to super.
        try {
            BroadcastManagerHelper.unregisterReceiver(this.getActivity(), this.intentListener);
            if (this.searchHelper != null) {
                this.searchHelper.cancelPendingActions();
            }
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
        }
        super.onDetach();
    }
    
    @Override
    public void onDestroy() {
        try {
            // Pending search actions are cancelled again here in case the fragment is destroyed
            // without a prior onDetach cleanup taking effect; failures are logged, not thrown.
            if (this.searchHelper != null) {
                this.searchHelper.cancelPendingActions();
            }
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
        }
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The search controller sees the result before the base fragment does.
        if (this.searchHelper != null) {
            this.searchHelper.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public String getTrackingName() {
        return "ExploreTab";
    }
    
    @Override
    public void onNewIntent(final Intent intent, final boolean shouldShowLoading) {
        super.onNewIntent(intent, shouldShowLoading);
        // The first call only marks the tab as shown; later calls refresh it
        if (this.hasResumed) {
            // Assumes onCreateView has already built feedAdapter, since it is used without a null
            // check.
            this.feedAdapter.populateFromCache();
        }
        else {
            this.hasResumed = true;
        }
    }
    
    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
        // A first-time load from cache happens only when the activity is active, the tab is
        // visible, the adapter exists and it holds no items, so a filled list is not reloaded.
        if (this.isActivityActive() && this.getUserVisibleHint() && this.feedAdapter != null && this.feedAdapter.getItems().size() <= 0) {
            this.feedAdapter.populateFromCache();
        }
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            BroadcastManagerHelper.registerReceiver(activity, this.intentListener, new String[0]);
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }
    
    @Override
    public void clearState() {
        // Resetting the tab's state means scrolling the list back to its first item.
        UiHelper.scrollToPosition(this.recyclerView, 0);
    }
}

/*
 * Shows people matching a search query in a collapsing-toolbar screen. The query comes from the
 * fragment arguments set by newInstance and is read in onCreate. onCreateView then uses it to
 * prefill the search controller, title the toolbar, word the no-results message and build a
 * UserSearchAdapter. Tapping a user row opens that profile together with its avatar view. The
 * no-results panel fades in or out as the adapter reports refresh changes. Pause, resume, back and
 * detach calls are forwarded to the search controller and adapter when they exist.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.UserSearchAdapter;
import com.garralix.android.views.cards.UserDetailsHolder;
import com.garralix.android.views.collections.SearchViewController;

public class SearchResultsFragment extends BaseFragment
{
    private View rootView;
    private SearchViewController searchHelper;
    private int toolbarSize;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private String query;
    private AppCompatImageView searchIcon;
    private UserSearchAdapter resultsAdapter;
    private View noResultsContainer;
    private TextView noResultsIcon;
    private TextView noResultsMessage;
    private Button newSearchButton;
    
    /**
     * The query travels in the arguments Bundle under "query", so onCreate can read it back when
     * the fragment is recreated.
     */
    public static SearchResultsFragment newInstance(final String searchQuery) {
        final Bundle arguments = new Bundle();
        arguments.putString("query", searchQuery);
        final SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
        searchResultsFragment.setArguments(arguments);
        return searchResultsFragment;
    }
    
    @Override
    public void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments (e.g. built by the public constructor) query stays null.
        if (this.getArguments() != null) {
            this.query = this.getArguments().getString("query");
        }
    }
    
    @Override
    public String getSessionId() {
        // Plain string concatenation: query "cats" gives "searchcats", and a null query gives
        // "searchnull".
        return "search" + this.query;
    }
    
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, @Nullable final Bundle bundle) {
        // Inside a parent container an already built view is reused, keeping adapter and search
        // state.
        if (this.hasParentContainer() && this.rootView != null) {
            return this.rootView;
        }
        this.rootView = layoutInflater.inflate(R.layout.fragment_find_friends, (ViewGroup)null);
        this.toolbarSize = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
        this.appBarLayout = (AppBarLayout)this.rootView.findViewById(R.id.app_bar_layout);
        this.collapsingToolbar = (CollapsingToolbarLayout)this.rootView.findViewById(R.id.collapsing_toolbar_layout);
        this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.recycler_view);
        // Links list scrolling to the app bar's elevation.
        UiHelper.attachElevationScroll(this.recyclerView, this.appBarLayout);
        final Toolbar toolbar = (Toolbar)this.rootView.findViewById(R.id.toolbar);
        this.searchIcon = (AppCompatImageView)toolbar.findViewById(R.id.toolbar_search_icon);
        this.searchHelper = new SearchViewController(this.getActivity(), this, this.rootView, this.searchIcon, "search");
        // The controller is prefilled with the query plus a trailing space, only when the query is
        // non-empty.
        if (!TextUtils.isEmpty(this.query) && this.searchHelper != null) {
            this.searchHelper.setQuery(this.query + " ");
        }
        // Z is set only where the device supports elevation; 300 lifts the search box above
        // sibling views in this layout.
        if (DeviceUtils.supportsElevation()) {
            this.rootView.findViewById(R.id.search_box_container).setZ(300.0f);
        }
        // The toolbar title is the query, and it is set only when the host is a BaseActivity.
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setupToolbarWithTitle(toolbar, this.query, true);
        }
        // The message wraps the query in double quotes, e.g. query cats is shown as "cats" inside
        // the no-results string.
        this.noResultsContainer = this.rootView.findViewById(R.id.no_results_container);
        (this.noResultsIcon = (TextView)this.rootView.findViewById(R.id.text_view_no_results_icon)).setText("");
        (this.noResultsMessage = (TextView)this.rootView.findViewById(R.id.text_view_no_results_message)).setText(StringResources.getString(R.string.no_search_results_found_for, new Object[] { "\"" + this.query + "\"" }));
        (this.newSearchButton = (Button)this.rootView.findViewById(R.id.btn_no_results_new_search)).setOnClickListener(view -> BottomPopupActivity.start(this.getContext()));
        this.resultsAdapter = new UserSearchAdapter(this.recyclerView, this.query);
        this.resultsAdapter.setItemClickListener((object, position, holder) -> {
            // Only rows backed by UserDetailsHolder open a profile, passing the avatar view and
            // its measured width; clicks on any other holder type are ignored.
            if (holder instanceof UserDetailsHolder) {
                final View view = ((UserDetailsHolder)holder).getAvatarView();
                IntentLauncher.openUserProfile(this.getActivity(), object, view.getMeasuredWidth(), view);
            }
        });
        this.resultsAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
            @Override
            public void onRefreshChanged(final boolean refreshing) {
                // A true refresh state fades the panel in; false fades it out only if it is
                // visible. The null check covers callbacks arriving without the view.
                if (SearchResultsFragment.this.noResultsContainer != null) {
                    if (refreshing) {
                        ViewAnimations.fadeIn(SearchResultsFragment.this.noResultsContainer);
                    }
                    else {
                        ViewAnimations.fadeOutIfVisible(SearchResultsFragment.this.noResultsContainer);
                    }
                }
            }
            
            @Override
            public void onLoadStarted() {
            }
            
            @Override
            public void onLoadFinished(final ApiFailure apiFailure) {
            }
        });
        return this.rootView;
    }
    
    @Override
    public void onDetach() {
        // Pending adapter callbacks and search actions are cancelled before super.onDetach; both
        // are null-checked because onCreateView may never have run.
        if (this.resultsAdapter != null) {
            this.resultsAdapter.cancelPendingCallbacks();
        }
        if (this.searchHelper != null) {
            this.searchHelper.cancelPendingActions();
        }
        super.onDetach();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // searchHelper is null before onCreateView, so each lifecycle forwarder checks it.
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
        // The search controller may consume Back first; otherwise the base fragment decides.
        return (this.searchHelper != null && this.searchHelper.onBackPressed()) || super.handleBackPress();
    }
}

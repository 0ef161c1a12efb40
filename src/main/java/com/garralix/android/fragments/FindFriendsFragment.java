/*
 * Shows user search results for a query passed in the fragment arguments, under a collapsing app
 * bar with a search box. newInstance stores the query in a bundle and onCreate reads it back.
 * onCreateView then builds the views, prefills the search box and wires a UserSearchAdapter whose
 * empty-state callback toggles a no-results panel. Pause, resume, stop and detach are forwarded to
 * the search box, and back presses are offered to it first.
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
import com.garralix.android.api.model.ApiFailure;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.LayoutUtils;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.adapters.FeedAdapter;
import com.garralix.android.views.adapters.UserSearchAdapter;
import com.garralix.android.views.holders.UserViewHolder;
import com.garralix.android.views.search.SearchBoxView;

public class FindFriendsFragment extends BaseFragment {

  private int toolbarHeight;

  private View rootView;
  private RecyclerView recyclerView;
  private View noResultsContainer;
  private TextView noResultsIcon;
  private TextView noResultsMessage;
  private Button newSearchButton;

  /**
   * Stays null when the fragment has no arguments or no "query" entry, and is then rendered as
   * "null" wherever it is concatenated.
   */
  private String query;
  private SearchBoxView searchBox;
  private UserSearchAdapter adapter;

  private CollapsingToolbarLayout collapsingToolbar;
  private AppBarLayout appBarLayout;
  private AppCompatImageView searchIcon;

  /**
   * The query goes into the arguments bundle under the "query" key that onCreate reads, so it
   * survives when the framework recreates the fragment from its arguments.
   */
  public static FindFriendsFragment newInstance(String query) {
    Bundle args = new Bundle();
    args.putString("query", query);

    FindFriendsFragment fragment = new FindFriendsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      query = getArguments().getString("query");
    }
  }

  @Override
  public String getToken() {
    // For example, query "anna" gives "searchanna", while a null query gives "searchnull" by Java
    // string concatenation.
    return "search" + query;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // When isNested() is true and a view was already built, the existing hierarchy is returned,
    // along with its adapter and search box, instead of being inflated again.
    if (isNested() && rootView != null) {
      return rootView;
    }

    rootView = inflater.inflate(R.layout.fragment_find_friends, null);
    toolbarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);

    appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
    collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

    LayoutUtils.bindToAppBar(recyclerView, appBarLayout);

    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    searchIcon =
        (AppCompatImageView) toolbar.findViewById(R.id.toolbar_search_icon);
    searchBox =
        new SearchBoxView(getActivity(), this, rootView, searchIcon, "search");

    if (!TextUtils.isEmpty(query) && searchBox != null) {
      // A trailing space is appended, so "anna" is set as "anna ".
      searchBox.setQuery(query + " ");
    }

    // View.setZ exists only from API 21, so older devices skip raising the search box container
    // above its siblings.
    if (VersionUtils.isLollipopOrLater()) {
      rootView.findViewById(R.id.search_box_container).setZ(300);
    }

    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity()).setupToolbar(toolbar, query, true);
    }

    noResultsContainer = rootView.findViewById(R.id.no_results_container);
    noResultsIcon = (TextView) rootView.findViewById(R.id.text_view_no_results_icon);
    noResultsIcon.setText("");

    noResultsMessage = (TextView) rootView.findViewById(R.id.text_view_no_results_message);
    // The query is wrapped in double quotes before formatting, so anna appears as "anna" inside
    // the no-results sentence.
    noResultsMessage.setText(StringResources.format(R.string.no_search_results_found_for, new Object[]{"\"" + query + "\""}));

    newSearchButton = (Button) rootView.findViewById(R.id.btn_no_results_new_search);
    newSearchButton.setOnClickListener(view -> BottomPopupActivity.start(getContext()));

    adapter = new UserSearchAdapter(recyclerView, query);
    // Only rows bound to a UserViewHolder navigate; their image view and its measured width are
    // passed to ItemNavigator.open.
    adapter.setOnItemClickListener((item, position, viewHolder) -> {
      if (viewHolder instanceof UserViewHolder) {
        View view = ((UserViewHolder) viewHolder).getImageView();
        ItemNavigator.open(getActivity(), item, view.getMeasuredWidth(), view
        );
      }
    });
    adapter.setLoadListener(new FeedAdapter.FeedLoadListener() {
      @Override
      public void onLoaded() {

      }

      @Override
      public void onFailed(ApiFailure failure) {

      }

      @Override
      public void onEmptyStateChanged(boolean isEmpty) {
        // The adapter reports emptiness changes, and the no-results panel is shown only while the
        // result list is empty.
        if (noResultsContainer != null) {
          if (isEmpty) {
            ViewUtils.show(noResultsContainer);
          } else {
            ViewUtils.hide(noResultsContainer);
          }
        }
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    // Releases the adapter and destroys the search box before the base detach runs; the null
    // checks cover the case where onCreateView never ran.
    if (adapter != null) {
      adapter.release();
    }
    if (searchBox != null) {
      searchBox.destroy();
    }
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The search box is paused after the base onPause, and is likewise null-checked because the
    // view may not have been created.
    if (searchBox != null) {
      searchBox.pause();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (searchBox != null) {
      searchBox.stop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (searchBox != null) {
      searchBox.resume();
    }
  }

  @Override
  public boolean handleBackPressed() {
    // The search box gets the first chance to consume back, such as closing itself; otherwise the
    // base fragment handles it.
    if (searchBox != null && searchBox.onBackPressed()) {
      return true;
    }

    return super.handleBackPressed();
  }
}

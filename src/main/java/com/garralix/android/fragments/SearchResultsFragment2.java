/*
 * Shows search results for one query under a collapsing app bar, building the header, toolbar,
 * display-mode buttons and a SearchResultsAdapter2 once and then reacting to the adapter's
 * callbacks. The static helpers put the query and a tracking flag into arguments and place the
 * fragment in a NavigationFragment; onCreate reads them back before onCreateView uses them. The
 * first loaded item completes the header and fades it in, a load failure shows a toast, and a
 * refresh callback reporting true swaps the list for an animated no-results view. Item taps open
 * the item, run a related query or start a new item, while reaction taps change the item locally
 * first and then send the change to the server on a background executor. The static
 * pendingTransitionImage is shared with whoever sets it and is cleared once the header has used
 * it, or once a load fails or finds no results.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.ItemActionListener;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.SearchResultsAdapter2;
import com.garralix.android.views.collections.SearchViewController;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.components.TextIconDrawable;
import com.garralix.android.views.cards.CraftItemCardHolder;
import com.garralix.android.views.cards.SearchHeaderViewHolder;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment2 extends BaseFragment {
    private AppBarLayout appBarLayout;
    private Button newSearchButton;
    private TextView noResultsIcon;
    private TextView noResultsMessage;
    private View noResultsContainer;
    private View headerContainer;
    private View displayButtonsContainer;
    /**
     * Non-null from the start of the no-results animation until its end listener resets it;
     * onDetach cancels it if it is still running.
     */
    private AnimatorSet emptyStateAnimator;
    /**
     * Read from the "query" argument in onCreate; it stays null when no arguments were given, in
     * which case getSessionId yields "searchnull".
     */
    private String searchQuery;
    /**
     * Stays null when the host is HomeActivity, which opens its own search popup instead, so every
     * use below checks for null first.
     */
    private SearchViewController searchBox;
    private View rootView;

    private TextIconDrawable navigationIcon;
    private CollapsingToolbarLayout collapsingToolbar;
    private int whiteColor;
    private int blackColor;
    private int selectedColor;
    private int inactiveColor;

    private RecyclerView resultsRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private SearchResultsAdapter2 resultsAdapter;
    private EmojiconDialog emojiPopup;

    /**
     * Set when the no-results state starts; from then on the offset listener stops recolouring the
     * toolbar icons, so the black set at the end of that animation is kept.
     */
    boolean emptyResultsShown = false;

    private int screenWidth;

    /**
     * Static, so it is shared by all instances; it is passed to every header bind and set to null
     * after the first item arrives, after a failed load, or when the no-results state starts, so a
     * later search does not reuse it.
     */
    public static Drawable pendingTransitionImage;

    /**
     * Defaults to true; when false, result clicks still go to EventTracker but not to
     * AnalyticsHelper or the tracking endpoint.
     */
    private boolean trackSearch = true;

    /**
     * Recomputed on every app bar offset change; the toolbar touch listener forwards events to the
     * display buttons only while this is true.
     */
    boolean toolbarCollapsed = false;

    /**
     * -1 means no click is pending; set when a craft_item is opened and consumed by
     * refreshClickedItem when the kept view is shown again.
     */
    int lastClickedPosition = -1;

    private int innerPadding;

    private AppCompatImageView searchIcon;

    /**
     * Built once in onCreateView and bound to the header; the first loaded item adds its
     * "canonical" value and the header is bound a second time with it.
     */
    private JSONObject headerData;

    SearchHeaderViewHolder exploreHeader;
    /**
     * Makes the header completion in onItemReady run once; it is set even when that step throws,
     * so a failed completion is not retried.
     */
    boolean canonicalUpdated = false;
    private int displayMode;
    AppCompatImageView gridButton;
    AppCompatImageView rowsButton;


    /**
     * Keeps the query and tracking flag in the argument bundle, so they are still there if the
     * fragment is re-created; onCreate reads them back.
     */
    public static SearchResultsFragment2 newInstance(String query, boolean trackSearch) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putBoolean("track", trackSearch);

        SearchResultsFragment2 searchResultsFragment2 = new SearchResultsFragment2();
        searchResultsFragment2.setArguments(bundle);

        return searchResultsFragment2;
    }

    /**
     * Does nothing for a null or empty query. The fragment's query-derived session id is the key
     * passed to replaceFragmentNoAnim, and the query is then handed to
     * SessionManager.addSearchQuery.
     */
    public static void showResults(NavigationFragment navigationFragment, String query, boolean isNewSearch) {
        if (!TextUtils.isEmpty(query)) {
            SearchResultsFragment2 fragment = SearchResultsFragment2.newInstance(query, isNewSearch);
            navigationFragment.replaceFragmentNoAnim(fragment, fragment.getSessionId());

            SessionManager.getInstance().addSearchQuery(query);
        }
    }

    /**
     * Always passes true as the tracking flag, so result clicks of a search begun here are
     * tracked. The tracking request has empty callbacks, so whether it succeeds has no effect.
     */
    public static void startSearch(NavigationFragment fragment, String query, String origin) {
        if (!TextUtils.isEmpty(query)) {
            SearchResultsFragment2.showResults(fragment, query, true);

            EventTracker.track("searchStart", "query", query);
            AnalyticsHelper.logEventAsync("Search Results", "query", query, "From", origin, "View Mode", SessionManager.getInstance().getSearchResultsLayoutName());
            ApiHelper.getUnsecured("/api/search/track.json", "query", query).enqueue(new ContextApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {

                }

                @Override
                public void onError(ApiResponse response) {

                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments searchQuery stays null and trackSearch keeps its true default.
        if (getArguments() != null) {
            Bundle args = getArguments();

            searchQuery = args.getString("query");
            trackSearch = args.getBoolean("track", true);
        }
    }

    @Override
    public String getSessionId() {
        // Two fragments for the same query get the same id, e.g. "cups" gives "searchcups".
        return "search" + searchQuery;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the fragment comes back inside a navigation container its view is kept, so the
        // layout and every listener below are built only on the first call; a kept view only
        // refreshes the row the user last opened.
        if (hasParentContainer() && rootView != null) {
            refreshClickedItem();

        } else {
            rootView = inflater.inflate(R.layout.fragment_search_results, null);

            headerContainer = rootView.findViewById(R.id.header_container);
            displayButtonsContainer = rootView.findViewById(R.id.display_buttons_container);

            whiteColor = AppResources.getColor(R.color.core_white);
            blackColor = AppResources.getColor(R.color.core_black);

            collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            navigationIcon = TextIconDrawable.createArrowIcon(getContext(), isLocaleRtl());
            navigationIcon.setColor(Color.WHITE);

            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(navigationIcon);


            // Returning false lets the toolbar handle the event as usual; while collapsed the same
            // event is also given to the display buttons container so its buttons still respond to
            // touches on the toolbar.
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (toolbarCollapsed) {
                        displayButtonsContainer.dispatchTouchEvent(event);
                    }
                    return false;
                }
            });

            ViewCompat.setElevation(toolbar, 0);
            ViewCompat.setElevation(collapsingToolbar, 0);

            searchIcon = (AppCompatImageView) toolbar.findViewById(R.id.toolbar_search_icon);
            searchIcon.setColorFilter(whiteColor);


            // Elevation is updated in steps of 1/8th of the collapse range
            screenWidth = DisplayUtils.getScreenWidth(getContext());
            // Example: a 1600 px wide screen gives a threshold of 900 px and a step of 900 / 8 =
            // 112 px, since the division is on integers.
            final int collapseThreshold = Math.round(screenWidth / 1.7777778f);
            final int offsetStep = collapseThreshold / 8;
            final int maxElevation = AppResources.getDimensionPixelSize(R.dimen.search_bar_max_elevation);
            appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
            setAppBar(appBarLayout);
            ViewCompat.setElevation(appBarLayout, 0);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                // Last elevation step applied; elevation is set again only when the step changes,
                // which limits setElevation calls while scrolling.
                int lastStep;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Pull-to-refresh is allowed only while the app bar is fully expanded, so the
                    // refresh gesture cannot start mid-collapse.
                    swipeRefreshLayout.setEnabled(verticalOffset == 0);

                    int absOffset = Math.abs(verticalOffset);

                    toolbarCollapsed = absOffset >= collapseThreshold;

                    if (verticalOffset == 0) {
                        ViewCompat.setElevation(appBarLayout, 0);
                        lastStep = 0;
                    } else {
                        // absOffset / offsetStep is already integer division, so the rounding
                        // changes nothing; with a 112 px step an offset of 300 px gives step 2 and
                        // an elevation of 300 / 900, one third of the maximum.
                        int currentStep = Math.round(absOffset / offsetStep);
                        if (currentStep != lastStep) {
                            lastStep = currentStep;
                            ViewCompat.setElevation(appBarLayout, absOffset / (float)collapseThreshold * maxElevation);
                        }
                    }

                    // Icons turn black once the bar passes the threshold and white below it; after
                    // the no-results state starts this is skipped.
                    if (!emptyResultsShown) {
                        if (absOffset >= collapseThreshold) {
                            navigationIcon.setColor(blackColor);
                            searchIcon.setColorFilter(blackColor);
                        } else {
                            navigationIcon.setColor(whiteColor);
                            searchIcon.setColorFilter(whiteColor);
                        }
                    }
                }
            });


            // Inside HomeActivity the search icon opens that activity's popup, and only while the
            // activity is active; any other host gets its own SearchViewController instead.
            if (getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isActivityActive()) {
                            ((HomeActivity) getActivity()).openSearchPopup(searchIcon, "search", null);
                        }
                    }
                });
            } else {
                searchBox = new SearchViewController(getActivity(), this, rootView, searchIcon, "search");
            }

            // The query is put back into the search box only when a controller exists, with a
            // trailing space added as the comment says.
            if (!TextUtils.isEmpty(searchQuery) && searchBox != null) {
                // Launch with a space by default
                searchBox.setQuery(searchQuery + " ");
            }

            if (DeviceUtils.isTablet()) {
                View searchBoxContainer = rootView.findViewById(R.id.search_box_container);

                // Raises the search box container above sibling views on tablets.
                searchBoxContainer.setZ(300.0f);
            }

            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity)getActivity()).setupToolbarWithTitle(toolbar, "", true);
            }

            collapsingToolbar.setTitle("");

            noResultsContainer = rootView.findViewById(R.id.no_results_container);
            noResultsIcon = (TextView) rootView.findViewById(R.id.text_view_no_results_icon);
            noResultsIcon.setText("\uD83D\uDE41");
            noResultsMessage = (TextView) rootView.findViewById(R.id.text_view_no_results_message);
            newSearchButton = (Button) rootView.findViewById(R.id.btn_no_results_new_search);
            // Opens BottomPopupActivity from the no-results view so the user can start another
            // search.
            newSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomPopupActivity.start(getContext());
                }
            });

            innerPadding = AppResources.getDimensionPixelSize(R.dimen.inner_container_padding);

            // On wide screens the root gets the shared inner padding and the list gets it as top
            // padding; onConfigurationChanged later keeps the list padding in step with the
            // screen.
            if (DeviceUtils2.isWideScreen(getContext())) {
                UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup) rootView, false);
                resultsRecyclerView.setPadding(0, innerPadding, 0, 0);
            }

            selectedColor = AppResources.getColor(R.color.btn_explore_header_selected_color);
            inactiveColor = AppResources.getColor(R.color.btn_explore_header_inactive_color);

            gridButton = (AppCompatImageView) rootView.findViewById(R.id.btn_display_grid);
            rowsButton = (AppCompatImageView) rootView.findViewById(R.id.btn_display_rows);

            // Only recolours the two buttons here, as the adapter does not exist yet; the stored
            // mode also reaches the header holder through displayMode.
            setDisplayMode(SessionManager.getInstance().getSearchResultsLayout());

            // Each button first updates its own highlight and then asks the adapter to switch to
            // and save the same mode.
            gridButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDisplayMode(14);
                    resultsAdapter.setModeAndSave(14);
                }
            });

            rowsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDisplayMode(2);
                    resultsAdapter.setModeAndSave(2);
                }
            });

            View exploreHeaderView = rootView.findViewById(R.id.explore_header);
            exploreHeader = new SearchHeaderViewHolder(exploreHeaderView, CraftLocale.getDefault(), screenWidth, displayMode);
            // Any failure while building or binding the header data is only logged, and the header
            // then stays hidden.
            try {
                CraftLocale locale = CraftLocale.getDefault();

                headerData = new JSONObject();
                headerData.put("query", searchQuery);
                headerData.put("label", StringUtils.capitalizeWords(searchQuery));
                headerData.put("slug", StringUtils.slugify(locale, searchQuery));
                headerData.put("language", locale.getLanguage());

                exploreHeader.bindWithActivity((BaseActivity) getActivity(), headerData, 0, null, pendingTransitionImage);
                // Kept hidden until onItemReady rebinds it with the canonical value and fades it
                // in.
                exploreHeader.itemView.setAlpha(0);
                exploreHeader.itemView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }

            emojiPopup = new EmojiconDialog(getContext());
            // The adapter owns loading and paging for the query; a plain tap opens the emoji
            // picker, and a tagged tap applies that tag only after runAfterLogin lets it run.
            resultsAdapter = new SearchResultsAdapter2(resultsRecyclerView, swipeRefreshLayout, searchQuery, null, new ItemActionListener() {
                @Override
                public void onItemTap(JSONObject item, int position) {
                    showEmojiPicker(item, position);
                }

                @Override
                public void onItemTapWithTag(final JSONObject item, final int position, final String tag) {
                    getBaseActivity().runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            updateItemState(item, position, tag);
                        }
                    });
                }
            });

            resultsAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                    if (item != null) {
                        // Dispatch on the item's "type"; a null item or any other type is ignored.
                        String itemType = item.optString("type");

                        if ("craft_item".equals(itemType)) {
                            // rootId is 0 when the item has no "rootId".
                            Long rootId = item.optLong("rootId", 0);

                            // Remembered so the row can be redrawn when this fragment's kept view
                            // returns after the item was viewed.
                            lastClickedPosition = position;

                            try {
                                // Adds the query to the item's own JSON object in place before it
                                // is passed to IntentLauncher; a failure here is only printed.
                                item.put("fromSearch", searchQuery);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            EventTracker.track("click", "query", searchQuery, "position", position, "rootId", rootId);

                            // EventTracker above always records the click; analytics and the
                            // server tracking request only run when tracking was requested.
                            if (trackSearch) {
                                AnalyticsHelper.logEventAsync("Search Click", "query", searchQuery, "position", position, "rootId", rootId);
                                ApiHelper.getUnsecured("/api/search/track.json", "query", searchQuery, "position", position, "rootId", rootId).enqueue(new ContextApiCallback() {
                                    @Override
                                    public void onSuccess(ApiResponse response) {

                                    }

                                    @Override
                                    public void onError(ApiResponse response) {

                                    }
                                });
                            }

                            IntentLauncher.handleVerticalLink(SearchResultsFragment2.this, item);
                        } else if ("exploreRow".equals(itemType)) {
                            // A related query opens a new result screen: a new fragment when
                            // hosted in a navigation container, otherwise SearchResultsActivity.
                            String query = item.optString("query");

                            if (hasParentContainer()) {
                                SearchResultsFragment2.showResults(getParentContainer(), query, true);
                            } else {
                                SearchResultsActivity.startSearch(getContext(), query);
                            }

                            EventTracker.track("clickRelatedQuery", "query", searchQuery, "relatedQuery", query);
                            AnalyticsHelper.logEventAsync("Search Related Query", "Query", searchQuery, "Related Query", query);
                        } else if ("new_card_placeholder".equals(itemType)) {
                            // Opens the editor only while the activity is active, and logs the
                            // event only in that case.
                            if (isActivityActive()) {
                                IntentLauncher.openNewEditor(getActivity(), "home");

                                AnalyticsHelper.logEventAsync("Search Create Item");
                            }
                        }
                    }
                }
            });

            resultsAdapter.setDataListener(new PagedListAdapter.DataListener() {
                @Override
                public void onItemReady(JSONObject first) {
                    // Runs only for the first item reported, copying its "canonical" value into
                    // headerData before the second bind and the fade-in.
                    if (!canonicalUpdated) {
                        try {
                            headerData.put("canonical", first.optString("canonical"));

                            exploreHeader.bindWithActivity((BaseActivity) getActivity(), headerData, 0, null, pendingTransitionImage);
                            ViewAnimations.fadeInFully(exploreHeader.itemView);

                            pendingTransitionImage = null;
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }

                        canonicalUpdated = true;
                    }
                }
            });

            resultsAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
                @Override
                public void onLoadFinished(ApiFailure errorResponse) {
                    // A load that ended without a failure needs no message.
                    if (errorResponse == null) {
                        return;
                    }
                    // Only the failure's cause and that cause's own cause are checked: an
                    // UnknownHostException wrapped once counts as offline, one wrapped twice gets
                    // the generic error message.
                    boolean isOfflineError = errorResponse.cause != null && (errorResponse.cause instanceof UnknownHostException || (errorResponse.cause.getCause() != null && errorResponse.cause.getCause() instanceof UnknownHostException));
                    if (isOfflineError) {
                        ToastUtils.showToast(getContext(), StringResources.getString(R.string.working_offline_title));
                    } else {
                        ToastUtils.showToastResource(getContext(), R.string.unknown_api_error);
                    }

                    // A failed load also drops the pending transition image so a later bind does
                    // not use it.
                    pendingTransitionImage = null;
                }

                @Override
                public void onLoadStarted() {

                }

                @Override
                public void onRefreshChanged(boolean isRefreshing) {
                    // A true value switches the fragment to its no-results state; false is
                    // ignored.
                    if (isRefreshing) {
                        collapsingToolbar.setBackgroundColor(Color.WHITE);

                        // From here on the offset listener leaves the icon colours alone.
                        emptyResultsShown = true;

                        swipeRefreshLayout.setVisibility(View.GONE);

                        // The query is shown in double quotes inside the localized no-results
                        // message.
                        noResultsMessage.setText(StringResources.getString(R.string.no_search_results_found_for, '"' + searchQuery + '"'));
                        noResultsContainer.setAlpha(0.0f);
                        noResultsContainer.setVisibility(View.VISIBLE);

                        ObjectAnimator fadeInLabels = ObjectAnimator.ofFloat(noResultsContainer, "alpha", 0.0f, 1.0f);
                        ObjectAnimator fadeOutHeader = ObjectAnimator.ofFloat(exploreHeader.itemView, "alpha", 1.0f, 0.0f);

                        if (searchBox != null) {
                            // The search box, when present, shows the adapter's related queries as
                            // its recent searches.
                            searchBox.setRecentSearches(resultsAdapter.getRelatedQueries());
                        }

                        // Calculate heights
                        int headerHeight = headerContainer.getMeasuredHeight();

                        // A height of 0 means the container has not been measured yet; measure(0,
                        // 0) passes UNSPECIFIED specs so it reports its natural height.
                        if (headerHeight == 0) {
                            headerContainer.measure(0, 0);
                            headerHeight = headerContainer.getMeasuredHeight();
                        }

                        // The three animations run together for 500 ms after a 200 ms delay with a
                        // decelerating interpolator: the header container shrinks to 0 height
                        // while the message fades in and the header card fades out.
                        emptyStateAnimator = new AnimatorSet();
                        Interpolator interpolator = new LinearOutSlowInInterpolator();

                        emptyStateAnimator.setInterpolator(interpolator);
                        emptyStateAnimator.setDuration(500);

                        // Each frame writes the animated height into the container's layout params
                        // and requests layout; e.g. a 240 px header passes through 120 px at the
                        // midpoint of the raw value range.
                        ValueAnimator headerCollapseAnim = ValueAnimator.ofInt(headerHeight, 0);
                        headerCollapseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                // Update height
                                int val = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
                                layoutParams.height = val;
                                headerContainer.requestLayout();
                            }
                        });

                        // Android also calls onAnimationEnd after cancel, so the icons turn black
                        // even when onDetach cancels the set.
                        emptyStateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                emptyStateAnimator = null;

                                navigationIcon.setColor(blackColor);
                                searchIcon.setColorFilter(blackColor);
                            }
                        });

                        emptyStateAnimator.playTogether(headerCollapseAnim, fadeInLabels, fadeOutHeader);
                        emptyStateAnimator.setStartDelay(200);
                        emptyStateAnimator.start();

                        pendingTransitionImage = null;

                        AnalyticsHelper.logEventAsync("Search Result Empty", "Language", CraftLocale.getDefault().getLanguage(), "Query", searchQuery);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Values other than 2 or 14 are stored but leave both button colours unchanged; the adapter's
     * mode is set separately by the button listeners.
     */
    void setDisplayMode(int mode) {
        displayMode = mode;

        // 2 highlights the rows button, 14 the grid button
        if (displayMode == 2) {
            gridButton.setColorFilter(inactiveColor);
            rowsButton.setColorFilter(selectedColor);
        } else if (displayMode == 14) {
            rowsButton.setColorFilter(inactiveColor);
            gridButton.setColorFilter(selectedColor);
        }
    }

    /**
     * Stops the animation and asks the adapter and search box to drop pending work before the base
     * class detaches the fragment.
     */
    @Override
    public void onDetach() {
        if (emptyStateAnimator != null && emptyStateAnimator.isRunning()) {
            emptyStateAnimator.cancel();
        }

        if (resultsAdapter != null) {
            resultsAdapter.cancelPendingCallbacks();
        }

        if (searchBox != null) {
            searchBox.cancelPendingActions();
        }

        super.onDetach();
    }

    /**
     * Only tablet layouts react: the list's top padding follows the current wide-screen check, and
     * the header gets the new screen width and is rebound with the current header data.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isTabletLayout()) {
            if (DeviceUtils2.isWideScreen(getContext())) {
                resultsRecyclerView.setPadding(0, innerPadding, 0, 0);
            } else {
                resultsRecyclerView.setPadding(0, 0, 0, 0);
            }

            screenWidth = DisplayUtils.getScreenWidth((Context) getActivity());

            exploreHeader.setImageWidth(screenWidth);
            exploreHeader.bindWithActivity((BaseActivity) getActivity(), headerData, 0, null, pendingTransitionImage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchBox != null) {
            searchBox.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchBox != null) {
            searchBox.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (searchBox != null) {
            searchBox.onResume();
        }
    }

    /**
     * The search box gets the first chance to consume back; otherwise the base class decides.
     */
    @Override
    public boolean handleBackPress() {
        return (searchBox != null && searchBox.onBackPressed()) || super.handleBackPress();
    }

    /**
     * Applies the reaction locally and redraws the visible card first, then sends the request on
     * CraftApplication.singleExecutor; applied tells the request which way the change went.
     */
    private void updateItemState(final JSONObject item, final int position, final String tag) {
        final boolean applied = ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), tag);

        // This is null when the row is not laid out, and the instanceof check then skips the
        // redraw.
        RecyclerView.ViewHolder viewHolder = resultsRecyclerView.findViewHolderForAdapterPosition(position);

        if (viewHolder instanceof CraftItemCardHolder) {
            ((CraftItemCardHolder) viewHolder).bindReactions(item);
        }

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() blocks until the response arrives, which is why it runs on the
                    // executor thread and not the UI thread.
                    final ApiResponse response = ApiHelper.reactTo(item, tag, applied).execute();

                    // On a failure response the same applyReaction call is repeated on the UI
                    // thread, the row is refreshed and the error is shown; nothing is posted once
                    // the activity is gone.
                    if (response.getFailure() != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), tag);
                                    resultsAdapter.notifyItemChanged(position);

                                    DialogHelper.showResponseError(getActivity(), response.getFailure());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A thrown error is logged and the same local rollback runs, but no dialog is
                    // shown.
                    CrashReporter.logException(e);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), tag);
                                resultsAdapter.notifyItemChanged(position);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Replaces the dialog's listener on each call, so only the latest item and position receive
     * the chosen emoji.
     */
    private void showEmojiPicker(final JSONObject item, final int position) {
        emojiPopup.setEmojiconListener(new EmojiconGridView.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emojicon emojicon) {
                emojiPopup.dismiss();

                getBaseActivity().runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        String tag = emojicon.getEmoji();

                        // A reaction the user already has on this item is ignored; otherwise it
                        // becomes the item's current reaction and is applied and sent.
                        if (!JsonUtils.hasReaction(item, SessionManager.getInstance().getUserIdValue(), tag)) {
                            ReactionCache.setCurrentReaction(item, tag);
                            updateItemState(item, position, tag);
                        }
                    }
                });
            }
        });

        emojiPopup.show();
    }

    /**
     * Posts to the RecyclerView so the check runs after pending layout; a position past the
     * current item count, e.g. 12 when only 10 items remain, is skipped, and the marker is reset
     * to -1 either way.
     */
    private void refreshClickedItem() {
        resultsRecyclerView.post(() -> {
            if (lastClickedPosition != -1) {
                // The view item changed, so update look
                if (lastClickedPosition < resultsAdapter.getItems().size()) {
                    resultsAdapter.notifyItemChanged(lastClickedPosition);
                }

                lastClickedPosition = -1;
            }
        });
    }
}

/*
 * Shows stats for one craft item: a bar chart of stats that is fetched only for the item's author,
 * a paged list of reactions, and the item title. The item comes from a parent CraftItemFragment2
 * when hosted there, from the saved-state bundle, or from an item-update broadcast, and
 * applyCraftItem derives rootId, isAuthor and craftLanguage from it. setUpViews binds the views
 * and calls reloadStats when an item is already set, which runs loadStats to configure the
 * adapter, request the stats and set the text. Updates that arrive while the fragment is hidden
 * are stored with pendingRefresh set, and setUserVisibleHint applies them once the fragment is
 * visible again.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.ReactionListAdapter2;
import com.github.mikephil.charting.charts.BarChart;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CraftItemStatsFragment extends BaseFragment {

    private TextView titleView;
    TextView reactionsLabel;
    RecyclerView recyclerView;
    BarChart chart;
    View rootView;
    private View mainLayout;

    private View progressBar;
    private int lightGray;
    private int mediumGray;
    private Typeface typeface;
    /**
     * True only when the parent is a CraftItemFragment2; every cast of getParentFragment in this
     * class is guarded by it.
     */
    boolean hasHostFragment;
    JSONObject craftItem;
    /**
     * The stats request in loadStats is made only when this is true.
     */
    private boolean isAuthor;
    /**
     * Set at the end of setUpViews, while viewsCreated is set at its start; setUserVisibleHint
     * uses the pair to choose between applying a pending refresh and doing the first setup.
     */
    private boolean initialized;
    private boolean viewsCreated;
    /**
     * Set when an item update arrives while the fragment counts as in background; cleared after
     * setUserVisibleHint reloads.
     */
    private boolean pendingRefresh;
    /**
     * Once true, loadStats attaches no load listener, so the collapse happens at most once.
     */
    boolean reactionsCollapsed;
    private View reactionsSpacing;
    View reactionListContainer;
    /**
     * Taken from optLong, so it is 0 when the key is missing, and loadStats then skips the stats
     * request.
     */
    private Long rootId;
    /**
     * Both formats are created lazily and then kept, so later setUpViews calls reuse them even if
     * craftLanguage changes.
     */
    private SimpleDateFormat yearMonthFormat;
    private SimpleDateFormat monthFormat;
    private CraftLocale craftLanguage;

    private ReactionListAdapter2 reactionAdapter;
    /**
     * Locale for the localized title and label; it keeps its last value when no host fragment
     * supplies one.
     */
    CraftLocale translationLocale;


    /**
     * The arguments bundle is empty; the item reaches the fragment through the parent, saved state
     * or broadcasts instead.
     */
    public static CraftItemStatsFragment newInstance() {
        Bundle args = new Bundle();
        CraftItemStatsFragment fragment = new CraftItemStatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no item is set yet, so an item applied earlier is not overwritten.
        if (craftItem == null && savedInstanceState != null) {
            JSONObject restoredItem = IntentCache.getCraftItemFromBundle(savedInstanceState);
            if (restoredItem != null) {
                applyCraftItem(restoredItem);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Exceptions are logged rather than thrown so that super.onSaveInstanceState still runs.
        try {
            if (craftItem != null) {
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItem.optLong("id"));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_craft_item_stats, null);

        lightGray = AppResources.getColor(R.color.search_bar_light_gray);
        mediumGray = AppResources.getColor(R.color.medium_gray);
        typeface = IconFonts.getDefaultTypeface(getContext());


        // Fills in the item from the host before setUpViews, so reloadStats and the month format
        // can use it.
        hasHostFragment = getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2;
        if (hasHostFragment) {
            JSONObject craftItem = ((CraftItemFragment2) getParentFragment()).getCraftItem();
            if (craftItem != null) {
                applyCraftItem(craftItem);
            }
        }
        // Either branch calls setUpViews, so the views are bound on every onCreateView whatever
        // tab index the parent reports.
        if (hasHostFragment && ((CraftItemFragment2) getParentFragment()).getTabIndex() == 2) {
            setUpViews();
        } else {
            setUpViews();
        }

        return rootView;
    }



    /**
     * Must run before loadStats, which reads rootId and isAuthor, and before the first setUpViews
     * if the month names should follow the item's language.
     */
    public void applyCraftItem(JSONObject craftItem) {
        this.craftItem = craftItem;
        rootId = craftItem.optLong("rootId");
        isAuthor = ItemHelper.isAuthor(craftItem);
        craftLanguage = CraftLocale.fromJson(this.craftItem);
    }


    public void setUpViews() {
        viewsCreated = true;
        reactionsLabel = (TextView) rootView.findViewById(R.id.text_view_reactions);
        mainLayout = rootView.findViewById(R.id.main_layout);
        if (hasHostFragment) {
            // Pads the content by the parent's header height so it starts below that header.
            int topPadding = (((CraftItemFragment2) getParentFragment()).getHeaderHeight());
            mainLayout.setPadding(0, topPadding, 0, 0);
        } else {
            mainLayout.setPadding(0, 0, 0, 0);
        }
        reactionsSpacing = rootView.findViewById(R.id.view_reactions_spacing);
        reactionListContainer = rootView.findViewById(R.id.reaction_list_container);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_stats);
        titleView = (TextView) rootView.findViewById(R.id.text_view_title);
        // The title opens the item's link only when shown inside StatsPageActivity.
        if (getActivity() instanceof StatsPageActivity) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.handleVerticalLink(getActivity(), craftItem);
                }
            });
        }


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        chart = (BarChart) rootView.findViewById(R.id.section_stats_chart);
        UiHelper.styleChart(getContext(), chart); // style chart
        // Without an item, nothing is loaded here; a later applyCraftItem plus reloadStats or a
        // pending refresh fills it in.
        if (craftItem != null) {
            reloadStats();
        }
        if (yearMonthFormat == null) {
            yearMonthFormat = new SimpleDateFormat("yyyyMM");
        }
        if (monthFormat == null) {
            monthFormat = new SimpleDateFormat("MMM", craftLanguage != null ? craftLanguage.toLocale() : Locale.getDefault());
        }
        // Draws a sample chart first; bindChart replaces it only when the stats request returns a
        // non-empty array.
        UiHelper.loadChartSample(getActivity(), yearMonthFormat, monthFormat, chart);
        initialized = true;
    }


    public void reloadStats() {
        loadStats(true);
    }

    /**
     * Needs craftItem to be set and the views to be bound, because it reads the title and writes
     * to titleView and progressBar. The locale comes from the host, then from the previous value,
     * then from CraftLocale.getDefault().
     */
    public void loadStats(final boolean showProgress) {
        if (hasHostFragment) {
            translationLocale = (((CraftItemFragment2) getParentFragment()).getLocale());
        }
        if (translationLocale == null) {
            translationLocale = CraftLocale.getDefault();
        }
        // The first call builds the adapter with this fragment; later calls give it the new item
        // JSON and refresh it.
        if (reactionAdapter == null) {
            this.reactionAdapter = new ReactionListAdapter2(recyclerView, craftItem, this);

        } else {
            reactionAdapter.setJson(craftItem);
            reactionAdapter.refresh();
        }

        if (!reactionsCollapsed) {
            reactionAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
                @Override
                public void onLoadStarted() {
                    // loading
                }

                @Override
                public void onLoadFinished(ApiFailure apiFailure) {
                    final boolean hasContent = reactionAdapter.hasItems();
                    // The listener removes itself after the first finished load, so later page
                    // loads cannot trigger the collapse.
                    reactionAdapter.setLoadListener(null);
                    // With no reactions, the spacing and the list are collapsed once, and
                    // reactionsCollapsed stops any repeat.
                    if (!hasContent && !reactionsCollapsed) {
                        reactionsCollapsed = true;
                        ViewAnimations.collapse(reactionsSpacing);
                        ViewAnimations.collapse(reactionListContainer);
                    }
                }

                @Override
                public void onRefreshChanged(boolean forceRefresh) {
                    // refresh
                }
            });
        }

        // For example, a non-author, or an item without rootId (optLong gives 0), skips the
        // request, and the progress bar is hidden at once when showProgress is true.
        if (isAuthor && rootId != null && rootId > 0) {

            if (showProgress) {
                progressBar.setAlpha(1f);
                progressBar.setVisibility(View.VISIBLE);
            }

            ApiHelper.get("/api/secure/stats/get-for-item-author.json", "id", rootId)
                    .enqueue(new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse result) {
                            if (showProgress) {
                                ViewAnimations.fadeOut(progressBar);
                            }
                            JSONArray stats = result.getResultArray();
                            // A null or empty result leaves the sample chart from setUpViews in
                            // place.
                            if (stats != null && stats.length() > 0) {
                                bindChart(stats);
                            }
                        }

                        @Override
                        public void onError(ApiResponse result) {
                            if (showProgress) {
                                ViewAnimations.fadeOut(progressBar);
                            }
                        }

                    });

        } else if (showProgress) {
            progressBar.setVisibility(View.GONE);
        }
        String itemTitle = craftItem.optString("title");
        // An empty or missing title shows the localized "untitled" string instead.
        if (TextUtils.isEmpty(itemTitle)) {
            titleView.setText(StringResources.getLocalizedString(translationLocale, R.string.untitled));
        } else {
            titleView.setText(itemTitle);
        }
        reactionsLabel.setText(StringResources.getLocalizedString(translationLocale, R.string.reactions));
    }

    public void bindChart(JSONArray stats) {

        UiHelper.populateChart(getActivity(), yearMonthFormat, monthFormat, chart, stats);
    }

    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        // Listens for the follow toggle, reaction toggle and item update actions.
        return new BroadcastManagerHelper.ActionReceiver(new String[]{
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE"}) {
            @Override
            public void onToggleFollow(Intent intent, String subjectType, String id, boolean following) {
                // Follow and reaction changes only redraw the rows the adapter already holds;
                // nothing is reloaded.
                if (reactionAdapter != null) {
                    reactionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onToggleReaction(Intent intent, JSONObject subject, String emoji, boolean isDeleted) {
                if (reactionAdapter != null) {
                    reactionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemUpdate(Intent intent, long craftItemId, long craftItemRootId, long offlineId) {
                try {
                    // Matches on a positive id together with the root id; rootId is unboxed in
                    // this comparison, so if it is null the exception is logged by the catch
                    // below.
                    if (craftItemId > 0
                            && craftItemId == craftItem.optLong("id", 0)
                            && craftItemRootId == rootId) {

                        CraftLocale language = CraftLocale.forLanguageTag(intent.getStringExtra("ApiService.CRAFT_ITEM_LANGUAGE_TAG"));
                        // An update in a different language than the displayed item is ignored.
                        if (language.equals(craftLanguage)) {
                            String craftItemJson = intent.getStringExtra("ApiService.CRAFT_ITEM_JSON");
                            JSONObject craftItem = new JSONObject(craftItemJson);
                            // When the fragment counts as in background, the item is stored
                            // without applyCraftItem and pendingRefresh defers the reload to
                            // setUserVisibleHint.
                            if (craftItem != null && !isInBackground()) {
                                applyCraftItem(craftItem);
                                reloadStats();
                            } else {
                                CraftItemStatsFragment.this.craftItem = craftItem;
                                pendingRefresh = true;
                            }
                        }
                    } else if (offlineId > 0 && craftItem != null && craftItem.optLong("offlineId") == offlineId) {
                        String craftItemJson = intent.getStringExtra("ApiService.CRAFT_ITEM_JSON");
                        JSONObject craftItem = new JSONObject(craftItemJson);
                        if (craftItem != null && !isInBackground()) {
                            applyCraftItem(craftItem);
                            reloadStats();
                        } else {
                            CraftItemStatsFragment.this.craftItem = craftItem;
                            pendingRefresh = true;
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // After setup, a visible fragment with a pending update applies it and reloads without
        // showing the progress bar; before setup, the first time it becomes visible with an
        // inflated root view triggers setUpViews.
        if (initialized) {
            if (isVisibleToUser && pendingRefresh) {
                applyCraftItem(craftItem);
                loadStats(false);
                pendingRefresh = false;
            }
        } else if (!viewsCreated && isVisibleToUser && rootView != null) {
            setUpViews();
        }
    }

    @Override
    public String getTrackingName() {
        return "Craft Item Stats";
    }

    @Override
    public Object[] getTrackingArgs() {
        // Returns the arguments only when the item has a positive id, and null otherwise.
        if (craftItem != null && craftItem.optLong("id", 0) > 0) {
            return new Object[]{
                    "Item ID", craftItem.optLong("id", 0),
                    "Item Root ID", craftItem.optLong("rootId", 0),
                    "Language", craftLanguage != null ? craftLanguage.toString() : null
            };
        }
        return null;
    }

    @Override
    public boolean isInBackground() {
        // A fragment the user cannot see counts as in background, which is what makes item updates
        // wait in pendingRefresh.
        return super.isInBackground() || !getUserVisibleHint();
    }

}

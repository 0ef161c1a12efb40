/*
 * Displays search results for a query in a single fragment, with window transitions turned off on
 * entry and exit. The static entry points build the launch Intent; the full startSearch also
 * stores the query in the session history, logs an analytics event and pings a search-tracking
 * endpoint. onCreate and onNewIntent both read the query and track flag into fields, and
 * showResults replaces the fragment from them or toasts and finishes when the query is empty.
 * "searchStart" and "searchEnd" events bracket the activity's lifetime.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.ToastUtils;

public class SearchResultsActivity extends BaseActivity {

    private SearchResultsFragment2 resultsFragment;
    /**
     * Current query; stays null when neither the Intent nor a saved state supplies one.
     */
    String query;
    /**
     * Passed to the results fragment; defaults to true unless the launcher turns it off.
     */
    boolean track =true;


    public static void startSearch(Context context, String query, String from) {
        startSearch(context, query, null, from);
    }
    /**
     * A null or empty query does nothing at all: no launch, no history and no tracking.
     */
    public static void startSearch(Context context, String query, String focusFragment, String from) {
        if (!TextUtils.isEmpty(query)) {
            launch(context, query, focusFragment, true);
            SessionManager.getInstance().addSearchQuery(query);
            AnalyticsHelper.logEventAsync("Search Results", new Object[]{"query", query, "From", from,
                    "View Mode", SessionManager.getInstance().getSearchResultsLayoutName()});
            // Fire-and-forget request; both callbacks ignore the response, so failures are silent.
            ApiHelper.getUnsecured("/api/search/track.json", "query", query)
                    .enqueue(new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                        }

                        @Override
                        public void onError(ApiResponse response) {
                        }
                    });
        }
    }

    /**
     * Launches with tracking on but skips the history, analytics and endpoint steps of the tracked
     * variant.
     */
    public static void startSearch(Context context, String query) {
        launch(context, query, null, true);
    }

    public static void startSearch(Context context, String argQuery, boolean argTrack) {
        launch(context, argQuery, null, argTrack);
    }

    public static void launch(Context context, String argQuery, String focusFragment, boolean argTrack) {
        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("query", argQuery);
        // The focus fragment travels under the "canonical" extra; onCreate and handleIntent do not
        // read it.
        intent.putExtra("canonical", focusFragment);
        intent.putExtra("track", argTrack);
        context.startActivity(intent);
        // overridePendingTransition needs an Activity, so a plain Context only gets the
        // no-animation flag.
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        try {
            bundle.putString("query", query);
            bundle.putBoolean("track", track);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);

        // The Intent takes precedence; the saved query and flag are read only when there is no
        // Intent.
        if(getIntent() != null){
            handleIntent(getIntent());
        } else
        if(savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            track = savedInstanceState.getBoolean("track", true);
            showResults();
        }

        EventTracker.track("searchStart", "query", query);
    }

    public void showResults() {

        if(TextUtils.isEmpty(query)) {
            ToastUtils.showToastResource(getApplicationContext(), R.string.item_not_found);
            finish();
        } else {
            resultsFragment = SearchResultsFragment2.newInstance(query, track);

            // replace swaps out any previous results fragment, so a new Intent shows fresh
            // results; commitAllowingStateLoss lets this run even after state was saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, resultsFragment, "list")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        EventTracker.track("searchEnd", "query", query);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        if(intent != null) {
            // This external action carries the query under a different extra key and always
            // tracks.
            if ("com.craftlog.android.cooking.OPEN_SEARCH_RESULTS".equals(intent.getAction())) {
                query = intent.getStringExtra("com.garralix.android.QUERY");
                track = true;
            }
            else {
                query = intent.getStringExtra("query");
                // A missing track extra counts as true.
                track = intent.getBooleanExtra("track", true);
            }
            showResults();
        }
    }
}

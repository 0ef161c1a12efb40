/*
 * Shows a SearchResultsFragment for a search query in the fragment container. The query comes from
 * saved state on recreation, otherwise from the launching intent's "query" extra, and is saved
 * again in onSaveInstanceState. An empty or missing query shows a not-found toast and closes the
 * screen.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ToastUtils;

/**
 * Used to find craft users to follow
 */
public class FindFriendsActivity extends BaseActivity {

    SearchResultsFragment listFragment;
    String query = "";

    public static void start(Context context, String query) {
        Intent intent = new Intent(context, FindFriendsActivity.class);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);

        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent, so a recreated screen keeps the query
            // it already showed.
            query = savedInstanceState.getString("query");

        } else if (getIntent() != null) {
            query = getIntent().getStringExtra("query");
        }

        showFriendsList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("query", query);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    public void showFriendsList() {
        // Covers both null, which getStringExtra returns when the extra is absent, and "".
        if(TextUtils.isEmpty(query)) {
            ToastUtils.showToastResource(getApplicationContext(), R.string.item_not_found);
            finish();
            return;
        }

        listFragment = SearchResultsFragment.newInstance(query);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, listFragment, "list")
                .commitAllowingStateLoss();
    }
}

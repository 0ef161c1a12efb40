/*
 * Lets the user search mutual followers and returns the picked user's id to the calling fragment.
 * Typing restarts a 300 ms timer whose task sends the query to the adapter on the main thread,
 * while submitting applies the query at once. Tapping a result sets an OK result with the user id
 * and finishes; pausing cancels any pending search.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.SearchView;

import com.garralix.android.R;
import com.garralix.android.views.adapters.MutualFollowerSearchAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserSearchActivity extends BaseActivity {
    /**
     * Replaced on every keystroke; only the latest timer's task can still run.
     */
    private Timer searchTimer;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private MutualFollowerSearchAdapter userSearchAdapter;

    /**
     * Started for result, so the id returns to the fragment's onActivityResult under requestCode.
     */
    public static void start(Fragment fromFragment, int requestCode) {
        Intent intent = new Intent(fromFragment.getContext(), UserSearchActivity.class);
        fromFragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);

        searchView = findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting applies the query immediately but does not cancel a pending timer, so
                // the same query may be applied again up to 300 ms later.
                userSearchAdapter.setQuery(searchView.getQuery().toString());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke cancels the pending timer and schedules a new one, so the query
                // is applied only after 300 ms without typing. The task runs on the Timer's
                // background thread and hands the query to the main thread, which owns the list.
                if(searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> userSearchAdapter.setQuery(searchView.getQuery().toString()));
                    }
                }, 300);

                return true;
            }
        });


        // adapter and its layout manager
        recyclerView = findViewById(R.id.recycler_view);
        userSearchAdapter = new MutualFollowerSearchAdapter(recyclerView);
        userSearchAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject user, int position, RecyclerView.ViewHolder viewHolder) {
                Intent result = new Intent();
                // optLong returns 0 when the user JSON has no id.
                result.putExtra("UserSearchActivity.USER_ID", user.optLong("id"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Cancelling discards any scheduled task, so no query is applied after the activity leaves
        // the foreground.
        if(searchTimer != null)  {
            searchTimer.cancel();
        }
        super.onPause();
    }
}

/*
 * Shows a pull-to-refresh list in the shared base list layout, driven by a DescriptionListAdapter
 * bound to the recycler and refresh views. Tapping an entry opens a share chooser that carries the
 * entry's "description" text.
 */
package com.garralix.android.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.adapters.DescriptionListAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

public class DebugApiCallsActivity extends BaseActivity {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected Toolbar toolbar;
    protected DescriptionListAdapter listController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);

        listController = new DescriptionListAdapter(recyclerView, swipeRefreshLayout);
        listController.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {

                // The chooser gets an empty title, and the shared text is "" when the entry has no
                // description.
                IntentLauncher.shareTextWithChooser(getActivity(), "", item.optString("description"));
            }
        });
    }
}

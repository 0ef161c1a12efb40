/*
 * Shows a list of GIFs under a toolbar. Tapping an item returns its JSON as the string extra
 * "media" with RESULT_OK and closes the screen. It is started only from a fragment, with request
 * code 1035.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.GifListAdapter;

public class GifListActivity extends BaseActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    GifListAdapter gifAdapter;

    public static void startForResult(Fragment from) {
        from.startActivityForResult(new Intent(from.getActivity(), GifListActivity.class),
                1035);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_list);
        int actionBarHeight = UiHelper.getActionBarHeight(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Elevation starts at 0, and attachElevationScroll then ties the toolbar's elevation to
        // the list scroll.
        ViewCompat.setElevation(toolbar, 0);
        setupToolbarWithTitleRes(toolbar, R.string.add_gif, true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setClipToPadding(false);
        // The top padding equals the action bar height and padding is not clipped, so the first
        // item starts below the toolbar but can scroll under it.
        recyclerView.setPadding(0, actionBarHeight, 0, 0);
        UiHelper.attachElevationScroll(recyclerView, toolbar);
        gifAdapter = new GifListAdapter(recyclerView);
        gifAdapter.setItemClickListener((object, type, view) -> {
            Intent intent = new Intent();
            intent.putExtra("media", object.toString());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

}

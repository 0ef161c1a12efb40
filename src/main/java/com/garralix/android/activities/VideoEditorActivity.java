package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;

/**
 * Hosts VideoEditorFragment for one craft item, passed through IntentCache. The fragment sets the
 * theme and sound track picked as this activity's result and finishes it.
 */
public class VideoEditorActivity extends BaseActivity {

    public static void startForResult(Fragment from, JSONObject craftItem, int requestCode) {
        Intent intent = new Intent(from.getContext(), VideoEditorActivity.class);
        IntentCache.attachCraftItem(intent, craftItem);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }

        // The fragment reads the craft from its arguments, so it gets the intent's extras.
        VideoEditorFragment fragment = new VideoEditorFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }
}

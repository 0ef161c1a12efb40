/*
 * Hosts a CollectionSettingsFragment for one collection folder, which it takes from IntentCache
 * through the intent or saved state. Without a folder it toasts item_not_found and finishes. It is
 * started for result with request code 1004, the same code CollectionItemsActivity checks,
 * together with result 6667, to finish itself.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.CollectionSettingsFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class CollectionSettingsActivity extends BaseActivity {
    private CollectionSettingsFragment settingsFragment;
    private LoadingOverlay loader;
    private JSONObject collection;
    private Long collectionId;

    public static void start(Fragment fragment, JSONObject collection) {
        Intent intent = new Intent(fragment.getActivity(), CollectionSettingsActivity.class);
        IntentCache.attachCollection(intent, collection);
        fragment.startActivityForResult(intent, 1004);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // This throws if no folder was resolved. The catch logs the error so
            // super.onSaveInstanceState still runs.
            outState.putString("collection", collection.toString());
            outState.putLong("collectionId", collectionId);
        } catch (Exception ex) {
            Log.e("craft", "error saving instance", ex);
            CrashReporter.logException(ex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_settings);
        loader = new LoadingOverlay(this);

        collection = IntentCache.getCollection(getIntent(), savedInstanceState);
        if (collection != null) {
            // optLong yields 0 when the folder JSON has no "id".
            collectionId = collection.optLong("id");
            settingsFragment = CollectionSettingsFragment.newInstance(collection);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, settingsFragment, "settings")
                    .commitAllowingStateLoss();
        } else {
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
        }
    }
}

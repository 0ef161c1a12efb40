/*
 * Shows the items of one collection folder by hosting a CollectionItemsFragment. onCreate looks
 * for the folder first in CollectionFolderCache by the "collectionId" extra, then in IntentCache
 * using the intent or saved state. If neither has it, the activity toasts and finishes. The folder
 * and id are written to the saved-state bundle so that a recreated activity can look them up
 * again. The activity is started for result with code 1008, and it finishes itself when a result
 * arrives with request code 1004 and result code 6667.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.CollectionItemsFragment;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class CollectionItemsActivity extends BaseActivity {

    private boolean handled = false;
    private CollectionItemsFragment listFragment;
    private JSONObject collection;
    private Long collectionId;

    public static void start(Activity activity, JSONObject collection) {
        Intent intent = new Intent(activity, CollectionItemsActivity.class);
        IntentCache.attachCollection(intent, collection);
        activity.startActivityForResult(intent, 1008);
    }

    public static void start(Fragment fragment, JSONObject collection) {
        Intent intent = new Intent(fragment.getContext(), CollectionItemsActivity.class);
        IntentCache.attachCollection(intent, collection);
        fragment.startActivityForResult(intent, 1008);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // If onCreate found no folder, the first put throws; a null collectionId also throws,
            // because the Long is unboxed. The catch only logs, so super still runs.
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
        setContentView(R.layout.activity_collection_items);

        collectionId = null;
        if (getIntent() != null) {
            // getLongExtra returns -1 when the extra is absent, so with an intent the id is never
            // null here. The null check below matters only when there is no intent.
            collectionId = getIntent().getLongExtra("collectionId", -1);
        }
        collection = CollectionFolderCache.findFolderById(collectionId);
        if (collection == null) {
            collection = IntentCache.getCollection(getIntent(), savedInstanceState);
        }
        if (collection != null) {
            if (collectionId == null) {
                collectionId = collection.optLong("id");
            }
            // With no id extra the id stays -1, so a folder found only through IntentCache gets no
            // fragment here.
            if (collectionId != null && collectionId != -1) {
                listFragment = CollectionItemsFragment.newInstance(collection);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, listFragment, "list")
                        .commitAllowingStateLoss();
            }
        } else {
            ToastUtils.showToastResource(this, R.string.collection_not_found);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listFragment != null) {
            // listFragment is set only when collection was non-null, so the toolbar title is
            // refreshed from the folder name on every resume.
            listFragment.setToolbarTitle(collection.optString("name"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1004 && resultCode == 6667) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

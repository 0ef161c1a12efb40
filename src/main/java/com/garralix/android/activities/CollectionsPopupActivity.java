/*
 * A popup for filing a craft item into a collection folder, or for creating a folder when no item
 * is attached. The start methods attach the item through IntentCache plus "from" and "folderType"
 * extras, and use request code 1036. ActionsView draws the popup and calls back through
 * FavoriteSelectorListener. onItemToggled records the latest folder and position, and onDismissed
 * puts them with the item into the result and finishes. Back first hides a visible popup before
 * leaving the activity.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.util.IntentCache;
import com.garralix.android.views.collections.ActionsView;

import org.json.JSONObject;

public class CollectionsPopupActivity extends BaseActivity implements ActionsView.FavoriteSelectorListener {
    private View mainLayout;
    private ActionsView popupView;
    private String from;
    private int folderType;
    private JSONObject attachedItem;
    /**
     * Holds the last folder reported by onItemToggled; it is only read when the result is built
     * in onDismissed.
     */
    JSONObject selectedCollection;
    /**
     * Stays 0 when nothing was toggled, so the result then reports position 0.
     */
    int selectedPosition;

    public static void start(Fragment fragment, JSONObject item, String from, int folderType) {
        Intent intent = new Intent(fragment.getActivity(), CollectionsPopupActivity.class);
        IntentCache.attachCraftItem(intent, item);
        intent.putExtra("from", from);
        intent.putExtra("folderType", folderType);
        fragment.startActivityForResult(intent, 1036);
    }

    public static void start(Fragment fragment, JSONObject item, String from) {
        // The Fragment overload without a type uses folderType 4. The Activity overload sets no
        // "folderType", so onCreate falls back to 2.
        start(fragment, item, from, 4);
    }

    public static void start(Activity activity, JSONObject item, String from) {
        Intent intent = new Intent(activity, CollectionsPopupActivity.class);
        IntentCache.attachCraftItem(intent, item);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, 1036);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections_popup);

        this.mainLayout = findViewById(R.id.main_layout);
        // The craft item attached by start().
        this.attachedItem = IntentCache.getCraftItem(getIntent(), savedInstanceState);
        from = (getIntent() != null) ? getIntent().getStringExtra("from") : "";
        // The default is 2 when the extra is absent or there is no intent.
        folderType = (getIntent() != null) ? getIntent().getIntExtra("folderType", 2) : 2;
        popupView = new ActionsView(this, mainLayout, this, false, folderType);

        // Posting defers showCollections until the main layout's queue runs it, after onCreate has
        // returned.
        mainLayout.post(this::showCollections);
    }

    private void showCollections() {
        if (attachedItem != null) {
            popupView.show(attachedItem, from);
        } else {
            // Without a craft item, folders open at once when the keyboard is up. Otherwise they
            // open only once hideKeyboard reports the keyboard down; on false nothing is shown and
            // the activity stays open.
            if (isKeyboardVisible()) {
                popupView.openForCreate(folderType);
            } else {
                hideKeyboard(popupView.getEditText(), true, new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            popupView.openForCreate(folderType);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (popupView.isVisible()) {
            popupView.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemToggled(JSONObject craftItem, JSONObject selectedCollection, int selectedPosition) {
        this.selectedCollection = selectedCollection;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onDismissed(JSONObject craftItem) {
        // A null item finishes without setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (craftItem != null) {
            Intent intent = new Intent();

            if (selectedCollection != null) {
                IntentCache.attachCollection(intent, selectedCollection);
            }

            if (craftItem != null) {
                IntentCache.attachCraftItem(intent, craftItem);
            }

            // The position is always included. With no toggle it is 0, and no collection is
            // attached.
            intent.putExtra("position", selectedPosition);

            setResult(RESULT_OK, intent);
        }

        finish();
    }
}

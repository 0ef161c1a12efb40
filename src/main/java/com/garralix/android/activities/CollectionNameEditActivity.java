/*
 * Lets the user rename a collection folder. The folder comes from IntentCache, through the intent
 * or saved state, and its name pre-fills the field with the cursor at the end. OK sends the
 * non-empty text with the folder id to the folder update endpoint from
 * CraftApplication.singleExecutor. On success the activity returns RESULT_OK with the new name in
 * a "name" extra. An error shows a dialog and keeps the screen open. Cancel returns
 * RESULT_CANCELED, and the caller picks the request code.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.LoadingOverlay;

import org.json.JSONObject;

public class CollectionNameEditActivity extends BaseActivity {
    private LoadingOverlay loader;
    private JSONObject collection;
    private Long collectionId;
    private TextInputEditText nameEdit;

    public static void start(Fragment fragment, int requestCode, JSONObject folder) {
        Intent intent = new Intent(fragment.getContext(), CollectionNameEditActivity.class);
        IntentCache.attachCollection(intent, folder);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // This throws when no folder was resolved or the id is null (unboxing). The exception
            // is logged and saving continues.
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
        setContentView(R.layout.activity_collection_name_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, false);
        loader = new LoadingOverlay(this);

        nameEdit = (TextInputEditText) findViewById(R.id.edit_text_name);

        collection = IntentCache.getCollection(getIntent(), savedInstanceState);
        if (collection != null) {
            // optLong gives 0 when the folder has no "id", and 0 is then sent as folderId.
            collectionId = collection.optLong("id");
            String name = collection.optString("name");
            // optString returns "" rather than null for a missing name, so only the length test
            // decides.
            if (name != null && name.length() > 0) {
                nameEdit.setText(name);
                // The cursor is placed after the last character, so typing appends to the current
                // name.
                nameEdit.setSelection(nameEdit.getText().length());
                nameEdit.requestFocus();
            }
        } else {
            // finish only takes effect later, so the listeners below are still attached.
            finish();
        }

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text does nothing. isEmpty does not trim, so a name made only of spaces is
                // still sent.
                if (!TextUtils.isEmpty(nameEdit.getText())) {
                    saveName(nameEdit.getText().toString());
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void saveName(final String name) {
        loader.show();
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ApiHelper.getUnsecured("/api/secure/collection/folder/update.json",
                        "folderId", collectionId,
                        "name", name)
                        .enqueue(new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                Intent intent = new Intent();
                                // The caller reads the new name from the "name" extra rather than
                                // reloading the folder.
                                intent.putExtra("name", name);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(ApiResponse response) {
                                // An error that carries no failure object shows nothing, and the
                                // screen stays open for another try.
                                if (response.getFailure() != null) {
                                    DialogHelper.showResponseError(CollectionNameEditActivity.this, response.getFailure());
                                }
                            }

                            @Override
                            public void onStart(ApiRequest request) {
                                // The overlay is dismissed when the request starts, not when it
                                // completes.
                                loader.dismiss();
                            }
                        });
            }
        });
    }
}

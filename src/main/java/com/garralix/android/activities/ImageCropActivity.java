/*
 * Lets the user crop an image shown from a given URI inside a crop view whose viewport matches a
 * requested width-to-height ratio, then writes the cropped bitmap back over that same URI. A
 * calling fragment starts it through startForResult, which packs the URI as intent data and the
 * ratio as an extra, and onCreate reads both back. The close icon returns a cancelled result. The
 * confirm icon crops on the UI thread, saves on a background task, and returns OK once the save
 * finishes.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.util.StorageUtils;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;

public class ImageCropActivity extends BaseActivity {

    private CraftCropView cropView;
    private Uri imageUri;

    /**
     * Starts from a fragment so that the result is delivered to that fragment under requestCode.
     */
    public static void startForResult(Fragment fragment, int requestCode, Uri imageUri, float ratio) {
        Intent intent = createIntent(fragment.getContext(), imageUri, ratio);
        fragment.startActivityForResult(intent, requestCode);
    }

    private static Intent createIntent(Context context, Uri imageUri, float ratio) {
        Intent intent = new Intent(context, ImageCropActivity.class);
        intent.setData(imageUri);
        intent.putExtra("ratio", ratio);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        cropView = (CraftCropView) findViewById(R.id.crop_view);

        if (getIntent() != null) {
            // A missing ratio extra falls back to 1, a square viewport.
            float ratio = getIntent().getFloatExtra("ratio", 1);
            cropView.setViewportRatio(ratio);
            if (getIntent().getData() != null) {
                // Kept in a field because cropImage writes its output to this same URI; it stays
                // null when the intent carries no data.
                imageUri = getIntent().getData();
                cropView.setImageURI(imageUri);
            }
        }

        findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.confirm_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImage();
            }
        });
    }

    /**
     * The cropped bitmap is taken from the view on the UI thread as the execute argument, and only
     * the write to storage runs in the background. onPostExecute then runs on the UI thread to set
     * RESULT_OK and close. No result intent is attached, so the output exists only at the URI the
     * caller supplied.
     */
    private void cropImage() {
        new AsyncTask<Bitmap, Void, File>() {
            @Override
            protected File doInBackground(Bitmap... params) {
                return saveCrop(params);
            }

            @Override
            protected void onPostExecute(File savedCropResultFile) {
                onSaved(savedCropResultFile);
            }

            protected void onSaved(File savedFile) {
                setResult(RESULT_OK);
                finish();
            }

            protected File saveCrop(Bitmap... params) {
                return StorageUtils.saveBitmapToUri(ImageCropActivity.this, params[0], imageUri);
            }
        }.execute(cropView.getCroppedBitmap());
    }

}

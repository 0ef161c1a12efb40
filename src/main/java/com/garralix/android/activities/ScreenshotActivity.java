/*
 * Shows a step of a screenshot walkthrough: a title and subtitle chosen by step number, an image,
 * and a shadow sized around that image. The "number" extra picks the first step, defaulting to 1.
 * Unless "autoDismiss" is false, the screen closes itself after 4 seconds. updateContent can be
 * called from any thread because it posts its work to the UI thread. When logging is enabled, the
 * static instance field exposes the running activity.
 */
package com.garralix.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.Logger;
import com.garralix.android.util.UiHelper;

public class ScreenshotActivity extends BaseActivity {

    /**
     * Assigned only when Logger.enabled is true; otherwise it is never set here.
     */
    public static ScreenshotActivity instance;
    TextView titleView;
    TextView subtitleView;
    ImageView imageView;
    AppCompatImageView backgroundImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);
        if (Logger.enabled)
            instance = this;

        backgroundImage = (AppCompatImageView) findViewById(R.id.image_view_bg);

        // Both extras fall back to their defaults when no intent is present: auto-dismiss on and
        // step 1.
        boolean autoDismiss = getIntent() != null ? getIntent().getBooleanExtra("autoDismiss", true) : true;
        int number = getIntent() != null ? getIntent().getIntExtra("number", 1) : 1;
        int color = AppResources.getColor(R.color.core_white);

        View outer = findViewById(R.id.layout_bg_screenshot);
        titleView = (TextView) findViewById(R.id.text_view_title);
        imageView = (ImageView) findViewById(R.id.image_view);
        subtitleView = (TextView) findViewById(R.id.text_view_subtitle);

        outer.setBackgroundColor(color);

        final View shadowView = findViewById(R.id.image_view_shadow);
        showStep(number);

        // The listener removes itself: resizing the shadow asks for another layout pass, which
        // would call it again on every frame.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                UiHelper.removeLayoutListener(imageView, this);

                // The shadow is 80 px wider and taller than the measured image; for example, a
                // 400×300 image gives a 480×380 shadow. The -40 bottom margin pushes half of that
                // extra height below the parent's bottom edge.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(shadowView.getLayoutParams());
                params.width = imageView.getMeasuredWidth() + 80;
                params.height = imageView.getMeasuredHeight() + 80;
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.bottomMargin = -40;
                shadowView.setLayoutParams(params);
                shadowView.requestLayout();
            }
        });


        if (autoDismiss) {
            // Posted on the outer view so the close runs on the UI thread 4000 ms after creation.
            outer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }

    }

    public void showStep(final int step) {
        updateContent(step, null);

    }

    /**
     * Steps 1, 2 and 3 have their own strings; any other value, including 0 or negatives, uses the
     * fourth set. Text is shown in lower case. A null bitmap falls back to the bitmap held by the
     * application object.
     */
    public void updateContent(final int step, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title;
                String subtitle;
                if (step == 1) {
                    title = StringResources.getString(R.string.screenshot_title_01);
                    subtitle = StringResources.getString(R.string.screenshot_subtitle_01);
                } else if (step == 2) {
                    title = StringResources.getString(R.string.screenshot_title_02);
                    subtitle = StringResources.getString(R.string.screenshot_subtitle_02);
                } else if (step == 3) {
                    title = StringResources.getString(R.string.screenshot_title_03);
                    subtitle = StringResources.getString(R.string.screenshot_subtitle_03);
                } else {
                    title = StringResources.getString(R.string.screenshot_title_04);
                    subtitle = StringResources.getString(R.string.screenshot_subtitle_04);
                }

                titleView.setText(title.toLowerCase());
                subtitleView.setText(subtitle.toLowerCase());

                imageView.setImageBitmap(bitmap == null ? CraftApplication.fromContext(getActivity()).bitmap : bitmap);
            }
        });
    }

}

/*
 * Full-screen viewer for a single image or a swipeable gallery of media items given as a JSON
 * array, with pinch and double-tap zoom, horizontal panning while zoomed, and vertical
 * swipe-to-dismiss through Slidr. The static start methods pack the URL, ratio, size and loaded
 * flag into intent extras, and for a gallery also the position and the array serialized as a
 * string. onCreate reads them back, then either adds one CustomImageView or builds a PreviewPager
 * whose adapter creates one view per page. Touches reach onTouchEvent, which feeds the gesture and
 * scale detectors, locks Slidr while zoomed and moves currentView, while three Rebound springs
 * animate the double-tap zoom. Video pages borrow a player from a three-slot rotating pool, which
 * onDestroy releases.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.CustomImageView.PlayerHolder;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePreviewActivity extends BaseActivity {
    private int transitionDuration = 0;

    private int screenHeight, screenWidth;
    /**
     * firstEnter is cleared at the end of the first shared-element transition so the follow-up
     * load in loadWithTransition runs once. isLoaded comes from the caller; when true, the enter
     * transition is postponed until the image load reports back.
     */
    boolean firstEnter = true, isLoaded;
    /**
     * Page the activity opened on; close and back compare currentPosition against it to choose
     * between the shared-element return and a plain finish.
     */
    private int startPosition = 0;
    /**
     * -1 means no gallery position was passed in the intent.
     */
    private int currentPosition = -1;
    private int lastPosition = 0;
    /**
     * Current zoom factor, where 1 is unzoomed. Pinching clamps it to the range 1 to 2, and a
     * double tap toggles it between 1 and 1.5. It also decides whether Slidr is locked, whether
     * dragging pans, and whether the pager may change pages.
     */
    private float zoomScale = 1.0f;

    private SpringSystem springSystem = SpringSystem.create();

    /**
     * Each spring's listener writes its value onto whatever currentView is when the spring
     * updates, so a page change mid-animation moves the new view.
     */
    private Spring scaleXSpring, scaleYSpring, translationSpring;
    /**
     * View that all gestures and springs act on. In gallery mode it is swapped on page selection
     * by looking up the view tagged with that page's position.
     */
    private CustomImageView currentView;

    private String imageUrl;
    private JSONArray imageArray;
    private int imageCount = 0;
    private float mediaRatio;
    /**
     * viewWidth is the screen width and viewHeight is that width divided by mediaRatio; unknown
     * media dimensions fall back to these.
     */
    private int mediaWidth, mediaHeight, viewWidth, viewHeight;
    /**
     * Whether the current page's media is flagged as video. PreviewPager uses it to send touches
     * either to zoom handling or to the video tap detector.
     */
    private boolean isVideo = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            onHideTimeout();
        }
    };
    private PreviewPager pager;

    /**
     * Raw screen coordinates captured at ACTION_DOWN; drags are measured from them.
     */
    float touchStartY = 0;
    float touchStartX = 0;
    float dragY = 0;
    float dragX = 0;
    /**
     * Translation at ACTION_DOWN, so a new drag continues from where the previous pan left the
     * view.
     */
    float startTranslationX = 0;
    GestureDetectorCompat gestureDetector;
    private GestureDetectorCompat videoGestureDetector;
    ScaleGestureDetector scaleDetector;
    SlidrInterface slidr;


    /**
     * Example: 1080 by 720 gives a ratio of 1.5.
     */
    public static void startWithDimensions(Activity context, String imageUrl, int width, int height, ActivityOptionsCompat options, boolean isLoaded) {
        float ratio = (float) width / (float) height;
        startWithSize(context, imageUrl, ratio, width, height, options, isLoaded);
    }

    /**
     * Width and height of -1 mark the size as unknown; onCreate then substitutes the on-screen
     * view size.
     */
    public static void startWithRatio(Activity context, String imageUrl, float ratio, ActivityOptionsCompat options) {
        startWithSize(context, imageUrl, ratio, -1, -1, options, false);
    }

    /**
     * The extra keys must match the ones onCreate reads. A null options object starts the activity
     * without a transition bundle.
     */
    public static void startWithSize(Activity context,
                                     String imageUrl, float ratio, int width, int height,
                                     ActivityOptionsCompat options, boolean isLoaded) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("ImagePreviewActivity.IMAGE_URL", imageUrl);
        intent.putExtra("ImagePreviewActivity.IMAGE_RATIO", ratio);
        intent.putExtra("ImagePreviewActivity.IMAGE_W", width);
        intent.putExtra("ImagePreviewActivity.IMAGE_H", height);
        intent.putExtra("ImagePreviewActivity.IS_LOADED", isLoaded);

        ActivityCompat.startActivity(context, intent, options != null ? options.toBundle() : null);
    }

    /**
     * The array travels as its string form because an intent extra cannot hold a JSONArray;
     * onCreate parses it back. position picks the starting page.
     */
    public static void startInGallery(Activity context, String imageUrl, int position, JSONArray images, float ratio, int width, int height, ActivityOptionsCompat options, boolean isLoaded) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("ImagePreviewActivity.IMAGE_URL", imageUrl);
        intent.putExtra("ImagePreviewActivity.IMAGE_RATIO", ratio);
        intent.putExtra("ImagePreviewActivity.IMAGE_W", width);
        intent.putExtra("ImagePreviewActivity.IMAGE_H", height);
        intent.putExtra("ImagePreviewActivity.IS_LOADED", isLoaded);

        intent.putExtra("ImagePreviewActivity.CURRENT_POSITION", position);
        intent.putExtra("ImagePreviewActivity.IMAGES_ARRAY", images != null ? images.toString() : null);

        ActivityCompat.startActivity(context, intent, options != null ? options.toBundle() : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);

        // A vertical swipe dismisses the activity once it covers a quarter of the distance or
        // exceeds the fling velocity threshold, while a black scrim fades out behind it.
        slidr = Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.VERTICAL)
                .sensitivity(0.3f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(false)
                .build());

        setFullscreen(true);

        transitionDuration = getResources().getInteger(R.integer.activity_transition_time);

        directionContainer = findViewById(R.id.direction_media_container);
        descriptionView = (TextView) findViewById(R.id.direction_description_text_view);
        titleView = (TextView) findViewById(R.id.direction_title_text_view);
        countView = (TextView) findViewById(R.id.image_list_count);

        viewsContainer = (ViewGroup) findViewById(R.id.views_container);

        if (getIntent() != null) {
            currentPosition = getIntent().getIntExtra("ImagePreviewActivity.CURRENT_POSITION", -1);
            startPosition = currentPosition;

            String imageArrayString = getIntent().getStringExtra("ImagePreviewActivity.IMAGES_ARRAY");
            // A parse failure is logged and leaves imageArray null, so onCreate falls through to
            // single-image mode.
            if (imageArrayString != null) {
                try {
                    imageArray = new JSONArray(imageArrayString);
                    imageCount = imageArray.length();
                    directionContainer.setVisibility(View.VISIBLE);

                    // currentView is still null at this point, so this call only fills the texts
                    // and the counter; page layout is applied later on page selection.
                    bindPage(currentPosition);

                    if (imageCount > 0) {
                        countView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }

        // Used by PreviewPager only for video pages: a single tap toggles playback of the current
        // video.
        videoGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                currentView.togglePlayback();
                return true;
            }
        });

        // For images, a single tap toggles the fullscreen UI and a double tap zooms.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleFullscreen();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example on a 1080-pixel-wide screen, double-tapping at rawX 900 from scale 1:
                // the scale becomes 1.5, xTranslate = -(900 - 540) = -360, and maxPosition = 1080
                // * 1.5 / 2 - 540 = 270, so the result is clamped to -270. The tapped side shifts
                // toward the centre without moving past the scaled image's edge. Zooming back out
                // leaves xTranslate at 0, which recentres the view.
                zoomScale = (zoomScale > 1) ? 1.0f : 1.5f;
                float xTranslate = 0;

                if (zoomScale > 1.0f) {
                    xTranslate = -(e.getRawX() - screenWidth / 2);

                    float maxPosition = (screenWidth * zoomScale) / 2.0f - screenWidth / 2;
                    if (xTranslate <= -maxPosition) {
                        xTranslate = -maxPosition;

                    } else if (xTranslate >= maxPosition) {
                        xTranslate = maxPosition;

                    }
                }

                scaleXSpring.setEndValue(zoomScale);
                scaleYSpring.setEndValue(zoomScale);
                translationSpring.setEndValue(xTranslate);

                return true;
            }
        });

        // The springs start at rest at identity values, translation 0 and scale 1, so the first
        // double tap animates from the unzoomed state.
        translationSpring = springSystem.createSpring();
        translationSpring.setCurrentValue(0.0).setAtRest();
        translationSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring e) {
                currentView.setTranslationX((float) e.getCurrentValue());
            }
        });

        scaleXSpring = springSystem.createSpring();
        scaleXSpring.setCurrentValue(1.0).setAtRest();
        scaleXSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring e) {
                currentView.setScaleX((float) e.getCurrentValue());
            }
        });

        scaleYSpring = springSystem.createSpring();
        scaleYSpring.setCurrentValue(1.0).setAtRest();
        scaleYSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring e) {
                currentView.setScaleY((float) e.getCurrentValue());
            }
        });

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor applies per frame, so it accumulates over the gesture. For example,
                // 1.2 then 1.1 from scale 1 gives 1.32. The result is set directly on the view
                // rather than through the springs.
                zoomScale *= detector.getScaleFactor();

                zoomScale = Math.max(1, Math.min(zoomScale, 2.0f));
                currentView.setScaleX(zoomScale);
                currentView.setScaleY(zoomScale);

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        // The pan limits and the video page heights are computed from these screen dimensions.
        screenHeight = DisplayUtils.getDisplayMetrics(this).heightPixels;
        screenWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the shared-element return only while the user is still on the starting
                // page; after paging away it closes with a plain finish.
                if (DeviceUtils.isLollipopOrLater() && currentPosition == startPosition) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });

        imageUrl = getIntent().getStringExtra("ImagePreviewActivity.IMAGE_URL");
        mediaRatio = getIntent().getFloatExtra("ImagePreviewActivity.IMAGE_RATIO", -1);
        mediaWidth = getIntent().getIntExtra("ImagePreviewActivity.IMAGE_W", -1);
        mediaHeight = getIntent().getIntExtra("ImagePreviewActivity.IMAGE_H", -1);
        isLoaded = getIntent().getBooleanExtra("ImagePreviewActivity.IS_LOADED", false);

        int ratioHeight = mediaRatio != -1 ? Math.round(DisplayUtils.getDisplayMetrics(this).widthPixels / mediaRatio) : LayoutParams.MATCH_PARENT;

        new LayoutParams(LayoutParams.MATCH_PARENT, ratioHeight, Gravity.CENTER);

        // Init viewWidth/Height.
        viewWidth = screenWidth;
        // Example: a 1080-pixel screen and a ratio of 1.5 give 720.
        viewHeight = Math.round(screenWidth / mediaRatio);

        // If either dimension is unknown (-1), both are replaced by the view size so the load gets
        // a real target size.
        if (mediaWidth == -1 || mediaHeight == -1) {
            mediaWidth = viewWidth;
            mediaHeight = viewHeight;
        }

        // Single-image mode applies when no array was passed or the array is empty.
        if (imageArray == null || imageCount <= 0) {
            currentView = new CustomImageView(ImagePreviewActivity.this);
            currentView.setShowDownloadProgress(true);

            // The transition name is set only when a ratio was passed, so the shared-element
            // transition targets this view.
            if (DeviceUtils.isLollipopOrLater() && mediaRatio != -1)
                currentView.setTransitionName(StringResources.getString(R.string.transition_direction_preview));

            viewsContainer.addView(currentView);

            // When the caller says the image is already loaded, the enter transition waits for
            // this load. Both success and error resume it, so the transition is never left
            // postponed.
            if (DeviceUtils.isLollipopOrLater()) {
                if (isLoaded)
                    supportPostponeEnterTransition();

                currentView.load(imageUrl, mediaWidth, mediaHeight).useDefaults().load(new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        if (isLoaded)
                            supportStartPostponedEnterTransition();
                    }

                    @Override
                    public void onError() {
                        if (isLoaded)
                            supportStartPostponedEnterTransition();
                    }
                });

                setEnterSharedElementCallback(new SharedElementCallback() {
                    @Override
                    public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                        super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
                        if (firstEnter) {
                            firstEnter = false;
                        }
                    }
                });
            } else {
                // Load the image
                loadCurrentImage();
            }
        } else {
            // Gallery mode. An offscreen limit of 3 keeps up to three pages on each side alive, so
            // findViewWithTag can find neighbouring pages.
            pager = new PreviewPager(ImagePreviewActivity.this);
            viewsContainer.addView(pager);

            PreviewPagerAdapter previewPageAdapter = new PreviewPagerAdapter(imageArray);
            pager.setOffscreenPageLimit(3);
            pager.setAdapter(previewPageAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // A playing video on the outgoing page is paused before currentView moves to
                    // the new page; bindPage then starts the new page's video if it is flagged as
                    // one.
                    if (currentView != null && isVideo)
                        releaseView(currentView);

                    // Set currentView to scrolled to view
                    currentView = (CustomImageView) pager.findViewWithTag(position);
                    currentPosition = position;
                    bindPage(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Page 0 is the default, so only a later start position needs a jump; PreviewPager
            // makes the jump non-smooth.
            if (currentPosition > 0)
                pager.setCurrentItem(currentPosition, false);
        }

        findViewById(R.id.main_layout).requestLayout();
        KeyboardUtils.hideKeyboardFor(this);
    }

    /**
     * Reloads the main URL sized to the full screen width.
     */
    private void loadCurrentImage() {
        currentView.load(imageUrl, viewWidth, 0)
                .useDefaults()
                .loadWithoutCallback();
    }

    /**
     * Always returns true to consume the event. Any Throwable is logged and swallowed instead of
     * propagating out of the handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);

            int action = MotionEventCompat.getActionMasked(event);

            // zoomLocked records whether Slidr is locked, so the zoom branches lock or unlock only
            // on state changes. Two or more pointers lock it on every event, and it unlocks only
            // once the scale is back at 1.
            if (event.getPointerCount() > 1) {
                zoomLocked = true;
                slidr.lock();
            } else if (zoomScale > 1.0f && !zoomLocked) {
                zoomLocked = true;
                slidr.lock();
            } else if (zoomScale <= 1.0f && zoomLocked) {
                zoomLocked = false;
                slidr.unlock();
            }

            if (action == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getRawY();
                touchStartX = event.getRawX();

                startTranslationX = currentView.getTranslationX();
            } else if (action == MotionEvent.ACTION_MOVE) {

                if (!scaleDetector.isInProgress())
                    dragY = event.getRawY() - touchStartY;


                // Same bound as the double tap: at scale 2 on a 1080-pixel screen, maxPosition =
                // 1080 - 540 = 540, so the pan stays within plus or minus 540 pixels.
                if (zoomScale > 1 && !scaleDetector.isInProgress()) {
                    dragX = event.getRawX() - touchStartX;

                    float xTranslate = startTranslationX + dragX;

                    float maxPosition = (screenWidth * zoomScale) / 2.0f - screenWidth / 2;

                    if (xTranslate <= -maxPosition) {
                        xTranslate = -maxPosition;

                    } else if (xTranslate >= maxPosition) {
                        xTranslate = maxPosition;

                    }

                    currentView.setTranslationX(xTranslate);
                }

            } else if (action == MotionEvent.ACTION_UP) {
                if (zoomScale <= 1) {
                }

                // At scale 1, lifting the finger snaps any translation back to 0.
                if (zoomScale <= 1) {
                    currentView.setTranslationX(0);
                }

            }
        } catch (Throwable t) {
            CrashReporter.logException(t);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending hideRunnable and any other posted callbacks so none run after
        // destruction.
        mainHandler.removeCallbacksAndMessages(null);

        // Cancels the current view's load and releases every pooled player.
        if (currentView != null)
            currentView.clearRequest();

        if (viewPool != null)
            for (PlayerHolder holder : viewPool)
                holder.release();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // After paging away from the starting page, back closes without the shared-element return.
        if (DeviceUtils.isLollipopOrLater() && currentPosition != startPosition)
            finish();
        else
            super.onBackPressed();
    }

    private void onHideTimeout() {
    }

    boolean zoomLocked = false;

    /**
     * Opens the gallery's starting page. It first loads at the media dimensions, then reloads at
     * screen width on success and again once at the end of the first shared-element transition,
     * guarded by firstEnter. It loads imageUrl, not the page's media JSON.
     */
    private void loadWithTransition(final CustomImageView currentView) {
        if (DeviceUtils.isLollipopOrLater()) {
            currentView.load(imageUrl, mediaWidth, mediaHeight).useDefaults().load(new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    loadCurrentImage();
                }

                @Override
                public void onError() {
                }
            });

            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);

                    if (firstEnter) {
                        firstEnter = false;
                        loadCurrentImage();
                    }
                }
            });
        } else
            loadCurrentImage();
    }

    /**
     * Shared by image pages: they fill the pager and stay centred.
     */
    private LayoutParams centerLayoutParamsDefault = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

    /**
     * Binds the item at position: reads media.isVideo, the ratio p, the description and
     * directionNumber. position must lie inside the array, because optJSONObject returns null
     * otherwise and jo is dereferenced right away.
     */
    private void bindPage(int position) {
        JSONObject jo = imageArray.optJSONObject(position);
        JSONObject media = jo.optJSONObject("media");
        if (media != null) {

            isVideo = media.optBoolean("isVideo", false);

            // Starts the video on the current view when the item is flagged as one.
            if (currentView != null && isVideo)
                showView(currentView);

        } else
            isVideo = false;

        if (currentView != null) {
            if (isVideo) {

                // Video height is screen width divided by p. For example, p = 16/9 on a 1080-pixel
                // screen gives 608. A missing or zero p falls back to 4:3, which gives 810.
                float ratio = (float) jo.optDouble("p", 0);

                // Default to 4:3
                if (ratio == 0)
                    ratio = 4.0f / 3.0f;

                currentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(screenWidth / ratio), Gravity.CENTER));
            } else
                currentView.setLayoutParams(centerLayoutParamsDefault);
        }

        // optString yields an empty string when the description is missing.
        descriptionView.setText(jo.optString("description"));
        // -1 marks a missing directionNumber and hides the title.
        int directionNumber = jo.optInt("directionNumber", -1);
        if (directionNumber != -1) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(StringResources.getString(R.string.direction_number, directionNumber));
        } else {
            titleView.setVisibility(View.GONE);
            titleView.setText("");
        }

        // The counter is 1-based: position 0 of 5 shows 1/5.
        countView.setText((position + 1) + "/" + imageCount);
    }

    /**
     * Pager that always changes pages without smooth scrolling and routes touches either to the
     * activity's zoom handling or to video tap handling.
     */
    public class PreviewPager extends ViewPager {

        public PreviewPager(Context context) {
            super(context);
        }

        @Override
        public void setCurrentItem(int item, boolean smoothScroll) {
            super.setCurrentItem(item, false);
        }

        @Override
        public void setCurrentItem(int item) {
            setCurrentItem(item, false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;

            try {
                // For images, the activity's zoom handling sees the event first. While a pinch is
                // in progress or the view is zoomed, the event stops there, so the pager does not
                // change pages.
                if (!isVideo) {
                    ImagePreviewActivity.this.onTouchEvent(event);
                    if (scaleDetector.isInProgress() || zoomScale > 1)
                        return true;
                } else {
                    videoGestureDetector.onTouchEvent(event);
                }

                if (zoomScale <= 1) {
                    result = super.onTouchEvent(event);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);

                try {
                    result = super.onTouchEvent(event);
                } catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }

            return result;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return super.onInterceptTouchEvent(ev);
        }

    }

    private TextView descriptionView, titleView, countView;
    private ViewGroup viewsContainer;
    private View directionContainer;

    /**
     * Video
     */
    private int poolIndex;
    private CustomImageView preparedView;
    /**
     * preparedView is the view that last received a holder from the pool.
     */
    private PlayerHolder[] viewPool;

    /**
     * Holders are created lazily and handed out round-robin: successive calls return slots 0, 1,
     * 2, 0, and so on. A fourth view therefore shares slot 0 with the first view.
     */
    private PlayerHolder nextPooledView() {
        if (viewPool == null) {
            viewPool = new PlayerHolder[]{
                    new PlayerHolder(this),
                    new PlayerHolder(this),
                    new PlayerHolder(this)
            };
        }

        PlayerHolder holder = viewPool[poolIndex++];

        if (poolIndex == viewPool.length)
            poolIndex = 0;

        return holder;
    }

    /**
     * The same view that last received a holder and still has a delegate reuses its player and
     * only reattaches the listener. Otherwise it takes the next pooled holder. Either way it is
     * marked unprepared and playback starts.
     */
    public void showView(CustomImageView view) {
        // Reuse the player if this view is the prepared one
        if (view.equals(preparedView) && view.getCustomImageViewDelegate() != null) {
            view.attachPlayerListener();
        } else {
            preparedView = view;
            view.setCustomImageViewDelegate(nextPooledView());
        }

        view.setIsPrepared(false);
        view.play();
    }

    /**
     * Views without a delegate are left untouched. The holder is not released here; that happens
     * only in onDestroy.
     */
    public void releaseView(CustomImageView view) {
        if (view.getCustomImageViewDelegate() != null) {
            // Detach the playback listener
            view.getCustomImageViewDelegate().getPlayer().setErrorListener((PlaybackListener) null);
            // Pause playback
            view.pause();
        }
    }

    /**
     * Each page is a FrameLayout wrapping a CustomImageView, and that layout is the key object
     * isViewFromObject compares against.
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        private JSONArray items;
        private int count = 0;

        public PreviewPagerAdapter(JSONArray items) {
            this.items = items;
            this.count = items.length();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ViewPager pager = (ViewPager) container;

            FrameLayout layout = new FrameLayout(pager.getContext());

            CustomImageView view = new CustomImageView(pager.getContext());
            view.setShowDownloadProgress(true);
            layout.addView(view);

            view.setVideoLoop(true);
            view.setTag(position);
            pager.addView(layout, 0);

            if (currentView == null && position == currentPosition) {
                currentView = view;
                loadWithTransition(currentView);
            } else {
                JSONObject jo = items.optJSONObject(position);
                if (jo != null)
                    view
                            .loadJson(jo.optJSONObject("media"), viewWidth, viewHeight)
                            .loadWithoutCallback();
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

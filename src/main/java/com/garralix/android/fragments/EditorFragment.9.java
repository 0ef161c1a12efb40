/*
 * Holds the editor screen's state: view references, layout sizes, lists of material rows and
 * gallery strips, a view-to-strip lookup, two main-style handlers and a three-thread pool. Nested
 * helpers do focused jobs: a text watcher keeps a "current / max" counter label in step with an
 * input, and a drag-shadow builder draws a rounded, doubled-size copy of a dragged thumbnail. A
 * visibility controller and its row subclass show or hide their views. A media item is built
 * either from a JSON record or from a local Uri.
 */
package com.garralix.android.fragments;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    Uri cameraUri;

    File mediaFile;

    private ObservableScrollView scrollView;

    private RelativeLayout rootLayout;

    int containerWidth;

    boolean dragging = false;

    ItemPicker.ItemViewHolder cameraListener;

    private TextView captionText;

    private TextView descriptionText;

    private TextView statusText;

    private CustomDragLinearLayout dragLayout;

    private CustomDragLinearLayout directionsContainer;

    private View directionsButtonsContainer;

    private FrameLayout coverContainer;

    private ModalContainerView modalContainer;

    private CustomCameraView cameraView;

    private int cornerRadius;

    private int cardMargin;

    private Snackbar undoSnackbar;

    private int cardWidth;

    private int cardHeight;

    private int coverWidth;

    private int coverHeight;

    private View undoBar;

    private GalleryStrip activeCallback;

    private IconTextView addButton;

    private View dragPlaceholder;

    AttachmentSearchPopup attachmentPopup;

    /**
     * Starts empty rather than null, so callers can iterate or add before any row has been built.
     */
    private List<MaterialRow> materialRows = new ArrayList<>();

    List<GalleryStrip> activeCallbacks = new ArrayList<>();

    /**
     * Looks up the strip that owns a given view, so an event raised on a view can be routed back
     * to its strip.
     */
    Map<View, GalleryStrip> directionByView = new HashMap<>();

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, so posted
     * tasks run on that thread.
     */
    Handler delayHandler = new Handler();

    /**
     * Resolved once, when the fragment instance is constructed, with an empty format-argument
     * array.
     */
    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);

    /**
     * At most three tasks run at once. Any further submissions wait in the pool's queue until a
     * thread is free.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    // Updates a "current / max" character counter as the text changes.
    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        /**
         * Stores the label to write into and the limit shown after the slash. The watcher only
         * displays the limit and never trims the text.
         */
        public CharCountWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Example: with maxLength 30, typing "hello" sets the label to "5 / 30". A null
            // Editable is shown as "0 / 30".
            if (editable != null) {
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    /**
     * Pairs a row's view with the JSON record it was built from, so the two can be handled
     * together.
     */
    private class ItemHolder {
        View view;
        JSONObject json;
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private Drawable shadowDrawable;
        private int shadowHeight;
        private int shadowWidth;

        /**
         * The instanceof test also excludes null. When the thumbnail has a bitmap, the shadow is a
         * rounded copy of it using cornerRadius. Otherwise it is a plain light-gray block.
         */
        public ImageDragShadowBuilder(CustomImageView thumbnailView, int cornerRadius) {
            super(thumbnailView);
            Drawable drawable = thumbnailView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable r = RoundedBitmapDrawableFactory.create(
                        thumbnailView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                r.setCornerRadius(cornerRadius);
                shadowDrawable = r;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // The shadow is twice the size of the original view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // The bounds must be set before onDrawShadow runs, because a Drawable draws into its
            // bounds. This makes the bitmap scale to the full doubled size.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            size.set(shadowWidth, shadowHeight);

            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * A no-argument hook for deferred work.
     */
    private interface Action {
        void invoke();
    }

    /**
     * Receives the tapped card together with its image view, the parsed item and the item's raw
     * JSON, so the handler needs no lookups of its own.
     */
    public interface MediaClickListener {
        void onMediaClick(CardView view, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    interface ActionCallback {
        void onAction();
    }

    public interface Callback {
        public void onDone();
    }

    UiHelper.Size cropBounds;

    /**
     * The default limit for the headline; the same kind of value a CharCountWatcher displays after
     * the slash.
     */
    int maxHeadlineLength = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    Handler handler3 = new Handler();

    class VisibilityController {
        View topView;
        View primaryView;
        EditText editText;
        View bottomView2;
        View actionView;
        View secondaryView;

        private VisibilityController() {}

        /**
         * In the base controller this only affects bottomView2. The other view fields are handled
         * through the separate setters.
         */
        public void setAllVisibility(boolean isShowing, boolean animated) {
            setViewVisible(bottomView2, isShowing, animated);
        }

        /**
         * Shorthand that targets primaryView and passes animate as true.
         */
        public void setVisible(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean v, boolean animate) {
            setViewVisible(primaryView, v, animate);
        }

        /**
         * Null views are ignored. Showing a view cancels any running animation and resets alpha to
         * 1, so a view caught mid-fade comes back fully opaque. Both branches apply the change at
         * once, whatever the animate flag says.
         */
        public void setViewVisible(View v, boolean isVisible, boolean animate) {
            if (v != null) {
                if (isVisible) {
                    v.animate().cancel();
                    v.setAlpha(1.0f);
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A controller for one material row, carrying the row's id, whether it is a group, and its
     * attachment view.
     */
    class MaterialRow extends VisibilityController {

        Long id;
        boolean isGroup;
        View attachmentView;

        /**
         * Stores the edit text, attachment view, id and group flag.
         */
        MaterialRow(EditText editText, View v, Long id, boolean isGroup, View actionButton) {
            this.editText = editText;
            this.attachmentView = v;
            this.id = id;
            this.isGroup = isGroup;
        }

        /**
         * Overridden with an empty body, so calling it on a row leaves bottomView2 untouched.
         */
        @Override
        public void setAllVisibility(boolean isShowing, boolean animated) {
        }
    }

    class MediaItem {
        Uri uri;
        Long id;
        String url;
        int position;
        JSONObject json;
        boolean isVideo;
        boolean isLibrary;

        /**
         * Fills every field from the JSON record; see loadFromJson. A null record throws at its
         * first read.
         */
        MediaItem(JSONObject $j) {
            loadFromJson($j);
        }

        /**
         * Can be called again to refresh an existing item. Every field is overwritten, and uri is
         * cleared, so a JSON-backed item never keeps a stale local Uri.
         */
        public void loadFromJson(JSONObject $j) {
            json = $j;
            // The opt getters tolerate missing keys. "lib" and "isVideo" fall back to false, "id"
            // to 0 and "p" to 0.
            this.isLibrary = $j.optBoolean("lib", false);
            this.id = $j.optLong("id");
            this.url = $j.optString("url");
            this.position = $j.optInt("p");
            this.isVideo = $j.optBoolean("isVideo", false);
            this.uri = null;
        }

        /**
         * For a locally picked file: only uri is set. The json and id fields stay null, position
         * stays 0 and both flags stay false until loadFromJson is called.
         */
        MediaItem(Uri uri) {
            this.uri = uri;

        }
    }
}

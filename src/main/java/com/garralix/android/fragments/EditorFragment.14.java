/*
 * Holds the state of an editor screen and the helper types it relies on: text labels, two
 * handlers, a map of image-load states keyed by string id, and fields for dragging, orientation
 * and the item that is playing. A text watcher keeps a "length / max" counter label in step with
 * an edited field. Media entries are built either from a JSON object or from a bare Uri. A drag
 * shadow builder draws the dragged image at twice the view's size, centred under the touch point.
 * Several small interfaces declare the callbacks that the fragment and its hosts exchange.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Receives sensor events, activity lifecycle callbacks through LifecycleHelperHolder, and binding
 * requests from an ItemPicker whose items are JSON objects.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    private int buttonPaddingV;

    private int dragStartY;

    float dragScale;

    public int orientation;

    public int orientationSlot;

    private int cardWidth;

    ItemPicker<JSONObject> itemAdapter;

    JSONObject playingItem;

    int playingPosition;

    private TextView titleText;

    private ModalContainerView modalContainer;

    private EditText descriptionField;

    int currentIndex;

    AttachmentSearchPopup attachmentPopup;

    Runnable pendingRunnable;

    /**
     * The localized labels are looked up once, when the fragment instance is constructed, each
     * with an empty format-argument array.
     */
    private String deleteLabel = StringResources.getString(R.string.delete, new Object[0]);

    boolean changed = false;

    /**
     * Both handlers use the no-argument constructor, so each is bound to the looper of the thread
     * that constructs the fragment.
     */
    Handler mainHandler = new Handler();

    Handler delayHandler = new Handler();

    String viewLabel = StringResources.getString(R.string.view, new Object[0]);

    String moveUpLabel = StringResources.getString(R.string.move_up, new Object[0]);

    String moveDownLabel = StringResources.getString(R.string.move_down, new Object[0]);

    /**
     * Each string key maps to at most one ImageLoadState, so putting a key again replaces its
     * earlier state.
     */
    private HashMap<String, ImageLoadState> itemsById = new HashMap<>();

    public interface DismissListener {
        void onRefresh();
    }

    public interface ActivityItemProvider {

        TimingTracker getTimingTracker();
    }

    /**
     * Rewrites the counter label after every edit. The two "before" and "during" callbacks do
     * nothing.
     */
    private class CharCounterWatcher implements TextWatcher {

        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                // The count is not clamped to the limit, so 12 characters with a limit of 140 show
                // "12 / 140", and 150 characters show "150 / 140".
                counterView.setText(s.length() + " / " + maxLength);
            } else {
                // A null Editable is shown as zero characters rather than left unchanged.
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    /**
     * Starts at 1 for each new fragment instance.
     */
    int orientationFlag = 1;

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MediaItem {

        Long id;

        JSONObject json;

        int position;

        String url;

        boolean isVideo;

        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * The opt getters never throw on a missing key. A missing "id" gives 0, "url" gives an
         * empty string, "p" gives 0, and the two flags fall back to false.
         */
        public void loadFromJson(JSONObject json) {

            this.json = json;
            this.isLibrary = json.optBoolean("lib", false);
            this.id = json.optLong("id");
            this.url = json.optString("url");
            this.position = json.optInt("p");
            this.isVideo = json.optBoolean("isVideo", false);
            // Clears any Uri, so an item reloaded from JSON no longer counts as a Uri-backed item.
            this.uri = null;
        }

        /**
         * Only the Uri is set here. json, id and url stay null, position is 0 and both flags are
         * false.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    class MaterialRow extends VisibilityController {
        boolean isGroup;
        Long id;
        View attachmentView;

        MaterialRow(EditText editText, View actionView, Long id, boolean isGroup, View attachmentView) {
            super();
            this.editText = editText;
            this.attachmentView = actionView;
            this.id = id;
            this.isGroup = isGroup;
        }

        @Override
        public void setAllVisibility(boolean visible, boolean animate) {

        }
    }

    private interface Action {
        void invoke();
    }

    /**
     * Drag shadow drawn at twice the view's size, with rounded corners when the view shows a bitmap.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        /**
         * The int argument is used as the corner radius of the rounded bitmap. A null drawable
         * fails the instanceof test, so it takes the light-gray fallback just like a drawable that
         * is not a bitmap.
         */
        public ImageDragShadowBuilder(CustomImageView view, int i) {
            super(view);

            Drawable drawable = view.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable drawableRounded = RoundedBitmapDrawableFactory.create(
                        view.getContext().getResources(),
                        ((BitmapDrawable) drawable).getBitmap()
                );
                drawableRounded.setCornerRadius(i);
                shadowDrawable = drawableRounded;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            // Setting the bounds here is what makes the drawable fill the enlarged shadow. The
            // drag framework calls this method before onDrawShadow.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            size.set(shadowWidth, shadowHeight);
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Draws inside the bounds set in onProvideShadowMetrics, so a bitmap is scaled to
            // twice the view's size.
            shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView view, CustomImageView imageView, MediaItem mediaItem, JSONObject item);
    }

    interface ActionCallback {

        void onAction();
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Created empty with each fragment instance.
     */
    List<TrackedField> trackedFields = new ArrayList<>();
    float dragStartX;
}

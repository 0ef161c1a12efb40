/*
 * Declares the fields and nested helpers of an editor fragment: views, state flags, main-thread
 * handlers, a three-thread executor and listener interfaces. Three nested classes carry logic. One
 * is a text watcher that reports when a field becomes empty or gets its first character. One is a
 * drag shadow builder that draws an image at double size with rounded corners. One is a controller
 * that shows or hides a group of views.
 */
package com.garralix.android.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityLifecycleHelper;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceCapabilities;
import com.garralix.android.util.ImageSizes;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.CameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Besides being a fragment, the class acts as a sensor listener, an activity lifecycle callback
 * target and the binder for an item picker whose items are JSON objects.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityLifecycleHelper.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    /**
     * Static, so one value is shared by every instance of the fragment.
     */
    private static int animationDuration = 2000;

    public int orientationSlot;

    private String checkIcon;

    boolean hasParentFragment = false;

	ItemPicker.ItemAdapter itemAdapter;

    /**
     * Built while the fragment itself is being constructed and handed this instance.
     */
    BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    private boolean coverAnimationDone = false;

    private boolean hasPendingBack = false;

    private boolean coverShowing = false;

    private boolean createFolderVisible = false;

    private RelativeLayout rootLayout;

    private FrameLayout headerContainer;

    private EditText titleEdit;

    private PopupWindow popupWindow;

    private Toolbar toolbar;

    private ModalContainerView modalContainer;

    private CameraView cameraView;

    private List<MaterialRow> materialRows = new ArrayList<>();

    JSONObject coverMediaJson;

    CustomImageView coverImage;

    private View coverContainer;

    private View contentView;

    View coverProgressContainer;

    List<GalleryStrip> activeCallbacks = new ArrayList<>();

    private int highlightColor;

    boolean busy;

    private GalleryStrip dialogHolder;

    private int craftColor;

    ImageSizes.FrameSize cropBounds;

    Long rootItemId;

    Long itemId;

    boolean isAutoSave = true;

    private DismissListener listener;

    public interface DismissListener {
        void onRefresh();
    }

    /**
     * Resolved once, when the fragment object is constructed, so a later change of language does
     * not update this label.
     */
    String viewLabel = StringResources.getString(R.string.view, new Object[0]);

    /**
     * Like the label above, this text is fixed at construction time.
     */
    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);

    /**
     * Starts at -1, which lies outside any valid list index.
     */
    int currentIndex = -1;

    public boolean isActive = false;

    float lastOffsetY = -1f;

    public interface MediaClickListener {
        void onMediaClick(CardView card, final CustomImageView imageView, final MediaItem item, JSONObject json);
    }

    /**
     * Tied to the main looper, so anything posted runs on the UI thread whichever thread built the
     * fragment.
     */
    private Handler tooltipHandler = new Handler(Looper.getMainLooper());

    Handler postHandler = new Handler(Looper.getMainLooper());

    /**
     * A no-argument Handler binds to the looper of the thread running the constructor and throws
     * if that thread has none.
     */
    Handler handler = new Handler();

    Object lock = new Object();

    List<EditableField> editableFields = new ArrayList<>();

    /**
     * Subclasses implement only the empty-state callback; the other two TextWatcher hooks do
     * nothing.
     */
    abstract class EmptyStateWatcher implements TextWatcher {

        public abstract void onEmptyStateChanged(boolean isEmpty);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reports only at lengths 0 and 1. Typing "a" into an empty field reports false, and
            // typing "ab" then reports nothing. Deleting from "ab" back to "a" reports false
            // again, so the callback can repeat a value. Pasting "ab" into an empty field skips
            // length 1 and reports nothing.
            if (s != null) {
                String text = s.toString();
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }
    }

    /**
     * Pairs a view with the JSON object it shows.
     */
    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * Three threads run submitted tasks; more tasks wait in a queue, and the threads stay alive
     * until the executor is shut down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    CraftLocale activeLocale;

    interface LoadedCallback {
        void onLoaded();
    }

    private interface ActionCallback {
        void onAction();
    }

    public interface CompletionCallback {
        void onComplete();
    }

    private interface Condition {
        boolean canDismiss();
    }

    /**
     * Draws a drag shadow from an image view's bitmap with rounded corners, or from a plain
     * light-gray fill when the view holds no bitmap.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int width;
        private int height;

        // The drag shadow image
        private Drawable shadow;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);

            // Only a BitmapDrawable exposes a bitmap to round. Any other drawable, or none at all,
            // falls back to the gray fill.
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                circle.setCornerRadius(radius);
                shadow = circle;
            } else {
                shadow = new ColorDrawable(Color.LTGRAY);
            }

        }

        /**
         * For a 100x60 view the shadow is 200x120, and the touch point is at (100, 60).
         */
        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

            // The shadow is twice the size of the original View
            width = getView().getWidth() * 2;

            height = getView().getHeight() * 2;

            // The drawable is scaled to these bounds, so it fills the whole enlarged shadow.
            shadow.setBounds(0, 0, width, height);

            outShadowSize.set(width, height);

            // Sets the touch point's position to be in the middle of the drag shadow
            outShadowTouchPoint.set(width / 2, height / 2);
        }

        /**
         * Relies on the bounds set in onProvideShadowMetrics, which the framework calls before
         * this method.
         */
        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    /**
     * Holds the related views of one entry and toggles them; any of these views may be null.
     */
    class VisibilityController {
        View containerView;
        EditText editText;
        View primaryView;
        View labelView;
        View secondaryView;
        View actionView;

        /**
         * The private constructor still lets the enclosing fragment create instances.
         */
        private VisibilityController() {
        }

        public void setSecondaryVisible(boolean show, boolean animate) {
            setViewVisible(secondaryView, show, animate);
        }

        public void showPrimary(boolean show) {
            setPrimaryVisible(show, true);
        }

        public void setPrimaryVisible(boolean show, boolean animate) {
            setViewVisible(primaryView, show, animate);
        }

        /**
         * Showing first cancels any running view animation and resets alpha to 1. That way a view
         * left partly or fully faded becomes fully opaque. Hiding uses GONE, so the view also
         * gives up its layout space. A null view is ignored.
         */
        public void setViewVisible(View view, boolean show, boolean animate) {
            if (view != null) {
                if (show) {
                    view.animate().cancel();
                    view.setAlpha(1f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }
}

/*
 * Holds the state of an editor fragment: the root and item ids, the item's JSON and its cover
 * media JSON, and the cover, camera, title and description views alongside gallery and collection
 * adapters. Two text watchers react to edits. One rewrites a character counter after every change,
 * and the other reports only when a field becomes empty or stops being empty. A visibility
 * controller shows or hides a group of related views, and a drag shadow builder draws the dragged
 * picture at double size with rounded corners. Single-method interfaces let outside code receive
 * item cards, refresh requests, completion and editor support.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceCapabilities;
import com.garralix.android.util.EditorSupport;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    AnimatorSet animatorSet;

    Uri cameraUri;

    private CustomImageView coverImageView;

    private CustomCameraView cameraView;

    private View coverIconsContainer;

    private Toolbar toolbar;

    private TextView saveButton;

    Long rootItemId;

    Long itemId;

    JSONObject craftJson;

    JSONObject coverMediaJson;

    private EditText titleEdit;

    private EditText descriptionField;

    private GalleryAdapter galleryAdapter;

    CollectionAdapter collectionAdapter;

    private GalleryStrip activeCallback;

    private SwitchCompat autoplaySwitch;

    private IconTextView collectionsCheckIcon;

    int currentIndex;

    CraftLocale localizer;

    K4LVideoTrimmer videoTrimmer;

    public long craftId = -1L;

    private boolean isAutoSave = true;

    boolean hasParentFragment = false;

    public boolean isActive = false;

    CraftLocale activeLocale;

    /**
     * Shows the current length against a fixed maximum after each edit, so 12 characters with a
     * maximum of 140 displays "12 / 140". It only displays the count and does not stop input
     * beyond the maximum.
     */
    private class CharCounterWatcher implements TextWatcher{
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
            // A null Editable is shown as zero characters rather than leaving the previous count
            // on screen.
            if(s!=null){
                counterView.setText(s.length()+" / "+maxLength);
            } else {
                counterView.setText("0 / "+maxLength);
            }
        }
    }

    /**
     * Pairs an item's JSON with the view that displays it, so both can be passed around together.
     */
    private class ItemHolder {
        JSONObject json;
        View view;
    }

    /**
     * Groups the views of one editable section so they can be shown or hidden together. Null views
     * are skipped, so a section may leave any of its views unset.
     */
    class VisibilityController {

        View containerView;

        EditText editText;

        View primaryView;
        View secondaryView;
        View bottomView;
        View actionView;

        private VisibilityController() {
        }

        public void setBottomVisible(boolean visible, boolean animate) {
            this.setViewVisible(bottomView, visible, animate);
        }

        /**
         * Shorthand that always passes true for the animate flag.
         */
        public void showPrimary(boolean visible) {
            this.setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            this.setViewVisible(primaryView, visible, animate);
        }

        public void setViewVisible(View view, boolean visible, boolean animate) {
            if (view != null) {
                if (visible) {
                    // A fade that is still running could keep changing alpha after the view is
                    // shown. Cancelling it and resetting alpha to 1 makes the view fully opaque
                    // straight away.
                    view.animate().cancel();
                    view.setAlpha(1f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the hidden view also gives up its layout
                    // space.
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Subclasses get a single callback when the field's emptiness may have changed, instead of one
     * callback per keystroke.
     */
    abstract class EmptyStateWatcher implements TextWatcher {
        private int previousLength;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before the edit is applied, so afterTextChanged can tell whether the field
            // was empty before this change.
            previousLength = s != null ? s.length() : 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String text = s.toString();
                // This fires only on the transitions: a length of 0 reports empty, and a length of
                // exactly 1 or any text entered into a previously empty field reports non-empty.
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1 || previousLength == 0) {
                    onEmptyStateChanged(false);
                }
            }
        }

        /**
         * Receives true when the text becomes empty and false when it gains content. The empty
         * branch does not check previousLength, so true can arrive several times in a row.
         */
        public abstract void onEmptyStateChanged(boolean empty);
    }

    /**
     * Builds the picture shown under the finger while an image is dragged.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);

            Drawable drawable = imageView.getDrawable();
            // Only a BitmapDrawable has a bitmap that can be rounded. A missing or other kind of
            // drawable is replaced by a plain light gray rectangle of the same shadow size.
            if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                // The radius is applied in pixels to the rounded copy of the bitmap. The dragged
                // view itself is left unchanged.
                roundedDrawable.setCornerRadius(radius);
                shadowDrawable = roundedDrawable;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point dimensions, Point touchPoint) {
            // The shadow is drawn at twice the size of the dragged view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            // The drawable draws only within its bounds, so they must match the shadow size before
            // onDrawShadow runs.
            shadowDrawable.setBounds(0 ,0, shadowWidth, shadowHeight);

            dimensions.set(shadowWidth, shadowHeight);
            // Placing the touch point at the centre keeps the finger in the middle of the shadow.
            // In the 200 by 160 example it is at (100, 80).
            touchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // The canvas is sized to the dimensions returned from onProvideShadowMetrics, so the
            // drawable fills it exactly.
            shadowDrawable.draw(canvas);
        }
    }

    public interface ItemCardListener {
        void onItemCard(CardView cardView, CustomImageView imageView, CardHolder holder, JSONObject item);
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface DismissListener {

        void onRefresh();
    }

    public interface SupportProvider {
        EditorSupport getEditorSupport();
    }

    public interface Callback {

        void onDone();
    }
}

/*
 * Holds helper types for an editor screen that shows card-style media and text entries. A text
 * watcher shows a live character count, a visibility controller shows and hides a set of related
 * views, and a drag shadow builder draws a dragged image as a rounded, enlarged shadow. Display
 * labels are read from string resources as fields when the fragment is created. Media clicks are
 * reported through a listener interface that passes the card, its image, the media item and its
 * JSON.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Besides being a fragment, it listens for sensor events, receives activity callbacks through
 * LifecycleHelperHolder, and binds JSONObject items for an ItemPicker.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    int selectedIndex;

    private boolean editMode;

    private int cornerRadius;

    private CustomCameraView cameraView;

    JSONObject craftJson;

    private String boardHint;

    private String pendingAction;

    /**
     * Each label is resolved once, when the instance is built, by StringResources with no format
     * arguments, so it reflects the locale active at that moment.
     */
    private String cameraLabel = StringResources.getString(R.string.camera, new Object[0]);

    private String galleryLabel = StringResources.getString(R.string.gallery, new Object[0]);

    private String deleteLabel = StringResources.getString(R.string.delete, new Object[0]);

    private String playVideoLabel = StringResources.getString(R.string.play_video, new Object[0]);

    String viewLabel = StringResources.getString(R.string.view, new Object[0]);

    String moveUpLabel = StringResources.getString(R.string.move_up, new Object[0]);

    String moveDownLabel = StringResources.getString(R.string.move_down, new Object[0]);

    String coverPhotoLabel = StringResources.getString(R.string.cover_photo, new Object[0]);

    /**
     * Writes "current / max" into a counter view after every edit; it only reports the length and
     * does not cut text that runs over the limit. For example, 12 characters with a maximum of 140
     * shows "12 / 140".
     */
    private class CharCounterWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView textView, int maxLength) {
            this.counterView = textView;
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
                int length = s.length();
                this.counterView.setText(length + " / " + this.maxLength);
            } else {
                // A null Editable is shown as an empty field rather than causing an exception.
                this.counterView.setText("0 / " + this.maxLength);
            }
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * Row entry that keeps its edit text, attachment view, id and group flag. Its setAllVisibility
     * override has an empty body, so a cascading visibility call on a row leaves its views
     * unchanged.
     */
    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText drawbleEditText, View view, Long id2, boolean isDirection, View bottomView) {
            super();
            this.editText = drawbleEditText;
            this.attachmentView = view;
            this.id = id2;
            this.isGroup = isDirection;
        }

        @Override
        public void setAllVisibility(boolean enabled, boolean cascade) {
        }
    }

    /**
     * Groups the views of one entry. setAllVisibility acts only on bottomView2, and
     * showPrimaryView forwards to setPrimaryVisible with focus set to true.
     */
    class VisibilityController {
        View bottomView2;
        View secondaryView;
        View actionView;
        View primaryView;
        View bottomView;
        EditText editText;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean isVisible, boolean focus) {
            setViewVisible(this.bottomView2, isVisible, focus);
        }

        public void showPrimaryView(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean isVisible, boolean focus) {
            setViewVisible(this.primaryView, isVisible, focus);
        }

        /**
         * Null views are ignored. Hidden views use GONE, so they take no layout space.
         */
        public void setViewVisible(View view, boolean isVisible, boolean focus) {
            if (view != null) {
                if (isVisible) {
                    // A running animation is cancelled before alpha is reset to 1, so a fade still
                    // in progress cannot leave the view half transparent after it is shown.
                    view.animate().cancel();
                    view.setAlpha(1.0f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the drag shadow from the image's current drawable. The size and touch point are set
     * in onProvideShadowMetrics, which the framework calls before onDrawShadow.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);
            Drawable drawable = imageView.getDrawable();
            // Anything that is not a BitmapDrawable, including no drawable at all, falls back to a
            // plain solid colour.
            if (drawable == null || !(drawable instanceof BitmapDrawable)) {
                this.shadowDrawable = new ColorDrawable(-3355444);
            } else {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                // The caller's radius is applied to the bitmap copy only; the image view being
                // dragged keeps its own look.
                roundedBitmapDrawable.setCornerRadius(radius);
                this.shadowDrawable = roundedBitmapDrawable;
            }
        }

        // The shadow is drawn at twice the size of the dragged view, touched at its center.
        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // A 100 by 80 view gives a 200 by 160 shadow held at (100, 80). The drawable bounds
            // are set here, so the drawing call that follows fills the whole shadow.
            this.shadowWidth = getView().getWidth() * 2;
            this.shadowHeight = getView().getHeight() * 2;
            this.shadowDrawable.setBounds(0, 0, this.shadowWidth, this.shadowHeight);
            outShadowSize.set(this.shadowWidth, this.shadowHeight);
            // Integer division is exact here because the doubled sizes are always even.
            outShadowTouchPoint.set(this.shadowWidth / 2, this.shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Draws within the bounds set in onProvideShadowMetrics; if that method had not run
            // first, the bounds would still be the drawable's earlier ones.
            this.shadowDrawable.draw(canvas);
        }
    }

    /**
     * Callback used to report a click on a media card, with the card, its image view, the media
     * item and the item's JSON.
     */
    public interface MediaClickListener {
        void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem mediaItem, JSONObject jSONObject);
    }
    int containerWidth;
}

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

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    private int buttonPaddingV;

    float dragStartX;
    float dragStartY;
    float dragScale;
    public int orientation;


    public int orientationSlot;

    private int cardWidth;

    boolean stateFlag;
    ItemPicker<JSONObject> itemAdapter;
    ItemPicker.ItemViewHolder playingViewHolder;
    JSONObject playingItem;
    int playingPosition;
    private TextView titleText;
    private TextView emptyText;
    private TextView subtitleText;
    private TextView hintText;
    private ModalContainerView modalContainer;
    private EditText descriptionField;
    boolean ready;
    int currentIndex;
    AttachmentSearchPopup attachmentPopup;
    Runnable pendingRunnable;
    JSONObject selectedItem = null;
    boolean processing = false;
    private String deleteLabel = StringResources.getString(R.string.delete, new Object[0]);
    boolean changed = false;
    Handler mainHandler = new Handler();
    Handler delayHandler = new Handler();
    List<TrackedField> trackedFields = new ArrayList<>();
    String viewLabel = StringResources.getString(R.string.view, new Object[0]);
    String moveUpLabel = StringResources.getString(R.string.move_up, new Object[0]);
    String moveDownLabel = StringResources.getString(R.string.move_down, new Object[0]);
    private HashMap<String, ImageLoadState> itemsById = new HashMap<>();

    public interface DismissListener {
        void onRefresh();
    }

    public interface ActivityItemProvider {

        TimingTracker getBoardTitleRes();
    }

    /**
     * Shows the count as "n / max", e.g. "12 / 140". It only displays the limit and does not
     * enforce it.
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
                counterView.setText(s.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }


    Drawable fallbackDrawable;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyConfiguration(configuration);
    }

    public void applyConfiguration(Configuration configuration) {
        applyTextStyles();
        refreshEmptyState();
    }


    /**
     * Clears the previously playing item's flag and refreshes its row first. A failure there is
     * logged and does not stop the click from being handled.
     */
    @Override
    public void onItemClick(final ItemPicker.ItemViewHolder viewHolder, JSONObject item, int index) {

        try {
            if (playingItem != null) {
                playingItem.put("playing", false);
                itemAdapter.refreshItem(playingPosition);
            }
            playingItem = null;
            playingViewHolder = null;
            playingPosition = 0;

        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // When offline, only a message is shown and the list stays as it is.
        if (!isOnline()) {
            DialogHelper.showResourceMessage(getActivity(), R.string.timeout_error_message);
        } else {


            itemAdapter.hideAnimated(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });

            // Expects itemsById to hold an entry for the item's id string.
            ImageLoadState loadState = itemsById.get(item.optString("id"));
            applyAudioAndTheme(loadState.url, null);

            stopAudioPlayer();

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            int landscapeOrientation = -1;
            dragStartX = event.values[0];
            dragStartY = event.values[1];
            dragScale = event.values[2];
            // The tilt angle is only taken when the device is not lying flat.
            int yxRatio = (int) (((dragStartX * dragStartX + dragStartY * dragStartY) * 4f) >= dragScale * dragScale ? -1 : 1);
            // Stays -1 when the device is lying flat, e.g. x=y=0 and z=9.8 gives 0 >= 96, which is
            // false.
            int orientation = -1;
            if (yxRatio == -1) {
                // Converts the accelerometer's x/y to a screen-relative angle in degrees, where
                // 57.29578 is 180/π. Device upright (x=0, y=9.8): atan2(-9.8, 0) is -90°, so 90 -
                // (-90) = 180. Device on its left edge (x=9.8, y=0): atan2 is 0°, giving 90.
                orientation = 90 - Math.round((float) Math.atan2(-dragStartY, dragStartX) * 57.29578f);
                // atan2 yields about -180..180°, so 90 minus it lies in -90..270. These two loops
                // bring every value into 0..359, which the slot ranges below rely on.
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }
            // Map the angle to one of four quarter-turn slots.
            if (orientation != this.orientation) {
                this.orientation = orientation;
                // Slots by angle: above 315 or up to 45 is 3; 46..135 is 2; 136..225 is 1;
                // 226..315 is 4. Upright (180) is slot 1. A flat reading keeps the current slot
                // rather than resetting it.
                if (orientation == -1) {
                    landscapeOrientation = -1;
                } else if (orientation <= 45 || orientation > 315) {
                    landscapeOrientation = 3;
                } else if (orientation > 45 && orientation <= 135) {
                    landscapeOrientation = 2;
                } else if (orientation > 135 && orientation <= 225) {
                    landscapeOrientation = 1;
                } else if (orientation > 225 && orientation <= 315) {
                    landscapeOrientation = 4;
                }
            }
            // A new slot is only picked when the angle itself changed, so repeated identical
            // readings do no work.
            if (landscapeOrientation != -1 && orientationSlot != landscapeOrientation) {
                orientationSlot = landscapeOrientation;
                int orientationIndex = orientationSlot;
                // Debounces orientation changes. Each new slot cancels the pending one, so only a
                // slot held for 200 ms reaches setOrientationIndex.
                scrollHandler.removeCallbacksAndMessages(null);
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOrientationIndex(orientationIndex);
                    }
                }, 200L);
            }

        }
    }

    /**
     * No-op when the index is unchanged. orientationFlag starts at 1, so an initial slot of 1
     * never reaches the container. A null container still records the index.
     */
    public void setOrientationIndex(int index) {
        if (orientationFlag != index) {
            orientationFlag = index;
            if (modalContainer != null) {
                modalContainer.setOrientation(index);
            }
        }
    }

    public Handler scrollHandler = new Handler();

    int orientationFlag = 1;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    class GalleryStrip extends VisibilityController {

        LinearLayout stripLayout;

        Long id;

        View stripView;

        AppCompatImageView iconView;
        TextView titleView;
        TextView counterText;
        EditText inputField;
        View headerView;

        View countView;


        View moreView;
        View footerView;
        public View overlayView;
        LinkedHashMap<CardView, MediaItem> mediaToView = new LinkedHashMap<>();
        ArrayList<CardView> mediaOrder = new ArrayList<>();
        boolean collapsed = true;
        boolean expanded;

        List<ItemHolder> itemHolders = new ArrayList<>();

        LinearLayout contentLayout;
        AnimatorSet flipOutAnimator;
        AnimatorSet flipInAnimator;
        ValueAnimator widthAnimator;

        private GalleryStrip() {
            super();
        }

        public AnimatorSet getFlipInAnimator() {
            if (flipInAnimator == null) {
                flipInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getAppContext(), R.animator.flip_horizontal_in);
            }
            return flipInAnimator;
        }

        public AnimatorSet getFlipOutAnimator() {
            if (flipOutAnimator == null) {
                flipOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getAppContext(), R.animator.flip_horizontal_out);
            }
            return flipOutAnimator;
        }

        /**
         * Ignored when the activity is not active or the item is null. Each added view is spaced
         * from the previous one by buttonPaddingV.
         */
        public void addItemView(final JSONObject item, final View view, boolean addSwipeHandler) {


            if (!isActivityActive() || item == null) {
                return;
            }


            // Duplicate ids are ignored. An item without an id compares as -1 while a stored one
            // without an id reads as 0, so two id-less items never match.
            for (ItemHolder itemHolder : itemHolders) {

                if (item.optLong("id", -1) == itemHolder.json.optLong("id")) {
                    return;
                }
            }

            final ItemHolder holder = new ItemHolder();
            holder.view = view;
            holder.json = item;

            View touchFeedbackView = view.findViewById(R.id.touch_feedback_view);

            touchFeedbackView.setOnClickListener(new View.OnClickListener() {

                // Swaps the holder with its neighbour in both the layout and itemHolders. This
                // assumes each holder's index in itemHolders equals its child index in
                // stripLayout.
                void moveItem(int indexToMove, boolean up) {

                    ItemHolder holderToMove = itemHolders.get(indexToMove + (up ? -1 : 1));

                    stripLayout.removeView(holderToMove.view);
                    stripLayout.addView(holderToMove.view, indexToMove);

                    Collections.swap(itemHolders, indexToMove, indexToMove + (up ? -1 : 1));


                    // Each view starts offset by one row height toward its old place and slides to
                    // 0 over 200 ms, so the swap looks like a move, not a jump.
                    int height = holder.view.getMeasuredHeight();

                    holder.view.setTranslationY(up ? height : -height);

                    holder.view.animate().setDuration(200)
                            .translationY(0);

                    int height2 = holderToMove.view.getMeasuredHeight();

                    holderToMove.view.setTranslationY(up ? -height2 : height2);

                    holderToMove.view.animate().setDuration(200)
                            .translationY(0);
                }

                @Override
                public void onClick(View v) {

                    // The index is read at click time, so the menu reflects the current order. The
                    // first item gets no "move up" and the last no "move down". A single item
                    // offers only view and delete.
                    final int indexOfHolder = itemHolders.indexOf(holder);

                    final String[] temp;

                    if (indexOfHolder == 0) {
                        if (itemHolders.size() > 1) {
                            temp = new String[]{viewLabel, deleteLabel, moveDownLabel};
                        } else {
                            temp = new String[]{viewLabel, deleteLabel};
                        }
                    } else {

                        if (itemHolders.indexOf(holder) == itemHolders.size() - 1) {
                            temp = new String[]{viewLabel, deleteLabel, moveUpLabel};
                        } else {
                            temp = new String[]{viewLabel, deleteLabel, moveUpLabel, moveDownLabel};
                        }
                    }

                    DialogHelper.showItemsDialog(getContext(), "",

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The option array varies in length, so the choice is matched
                                    // by label rather than by position.
                                    if (viewLabel.equals(temp[which])) {
                                        IntentLauncher.openItemDetails(getContext(), item);
                                    } else if (deleteLabel.equals(temp[which])) {

                                        // The holder leaves the list before its view leaves the
                                        // layout, so a later click on a neighbour computes its
                                        // index without it.
                                        itemHolders.remove(holder);
                                        removeItemView(holder.view, true);

                                    } else if (moveUpLabel.equals(temp[which])) {
                                        moveItem(indexOfHolder, true);
                                    } else if (moveDownLabel.equals(temp[which])) {
                                        moveItem(indexOfHolder, false);
                                    }
                                }
                            }, temp);
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = buttonPaddingV;
            itemHolders.add(holder);
            stripLayout.addView(view, params);

        }

        /**
         * The layout is left alone when the view is not a child. The hint is refreshed either way,
         * and the animate flag does not change anything here.
         */
        public void removeItemView(View view, boolean animate) {


            if (stripLayout.indexOfChild(view) != -1) {
                stripLayout.removeView(view);
            }

            updateHint();

        }

        /**
         * When expanded, bottomView2 is shown whatever visible says. Otherwise the base behaviour
         * runs without animation.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean animated) {

            if (expanded) {
                bottomView2.setVisibility(View.VISIBLE);
            } else {
                if (DeviceUtils.isCapable()) {

                }
                super.setAllVisibility(visible, false);
            }
        }

        public void expandStrip() {

            // Returns at once when collapsed is already true. The flag is set true as soon as the
            // widening to cardWidth starts, not when it ends.
            if (collapsed) {
                return;
            }
            // Cancels any running width animation so two animators never write the width at once.
            // The new animation starts from the current width, so reversing halfway continues from
            // there.
            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }
            collapsed = true;
            widthAnimator = ValueAnimator.ofInt(stripView.getLayoutParams().width, cardWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int parseInt = (int) valueAnimator.getAnimatedValue();
                    stripView.getLayoutParams().width = (int) valueAnimator.getAnimatedValue();
                    stripView.requestLayout();


                }
            });

            widthAnimator.setDuration(200);
            widthAnimator.start();

        }

        public void collapseStrip() {

            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }

            // Marks collapsed false before animating the width from its current value down to 0
            // over 200 ms.
            collapsed = false;
            widthAnimator = ValueAnimator.ofInt(stripView.getLayoutParams().width, 0);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int parseInt = (int) valueAnimator.getAnimatedValue();

                    stripView.getLayoutParams().width = parseInt;
                    stripView.requestLayout();
                }
            });

            widthAnimator.setDuration(200);
            widthAnimator.start();

        }


        public boolean isFull() {
            return mediaOrder.size() >= 3;
        }

        public void refreshExpansion() {

            // Three or more media with collapsed true narrows the strip to 0 after 100 ms. Fewer
            // than three with collapsed false widens it back to cardWidth. The threshold of 3
            // matches isFull.
            if (mediaOrder.size() >= 3 && collapsed) {
                delayHandler.postDelayed(() -> {
                    collapseStrip();
                }, 100);
            } else if (mediaOrder.size() < 3 && !collapsed) {
                expandStrip();
            }
        }

        public void refreshVisibility() {
            applyVisibility(mediaOrder.size() > 0, true);
        }

        public void applyVisibility(boolean visible, boolean animate) {

        }


        /**
         * Empty only when the input, the description and the media list are all empty.
         */
        public boolean isEmptyStrip() {
            return TextUtils.isEmpty(inputField.getText()) && mediaOrder.size() == 0 && TextUtils.isEmpty(descriptionField.getText());
        }
    }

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
         * Missing keys fall back to id 0, an empty url and position 0. uri is cleared, so an item
         * built from JSON never carries a uri.
         */
        public void loadFromJson(JSONObject json) {

            this.json = json;
            this.isLibrary = json.optBoolean("lib", false);
            this.id = json.optLong("id");
            this.url = json.optString("url");
            this.position = json.optInt("p");
            this.isVideo = json.optBoolean("isVideo", false);
            this.uri = null;
        }

        /**
         * An item built from a uri has no JSON, id or url.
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

    class VisibilityController {

        View bottomView;
        EditText editText;
        View primaryView;
        View secondaryView;
        View bottomView2;
        View actionView;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean visible, boolean animate) {
            setViewVisible(bottomView2, visible, animate);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            setViewVisible(primaryView, visible, animate);
        }

        /**
         * A null view is ignored. Showing cancels any running view animation and resets alpha to
         * 1, so a view caught mid-fade appears fully opaque. The animate flag does not change the
         * result.
         */
        public void setViewVisible(final View view, boolean visible, boolean animate) {

            if (view != null) {

                if (visible) {

                    view.animate().cancel();
                    view.setAlpha(1.0f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Only lengths 0 and 1 report: 0 as empty and 1 as non-empty. A change that lands on any
         * other length, such as going from 1 to 2 characters or a multi-character paste, reports
         * nothing.
         */
        @Override
        public void afterTextChanged(Editable s) {

            if (s != null) {

                String current = s.toString();

                if (current.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (current.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean empty);
    }

    /**
     * Tracks edits of a text field, reporting a change when the text differs from the last seen value.
     */
    class TrackedField {
        public Handler handler;
        boolean suspended = false;
        EditText field;
        String lastText;
        IconTextView icon;
        View.OnFocusChangeListener focusListener;
        FocusWatcher focusWatcher;
        ChangeWatcher changeWatcher;

        /**
         * lastText is seeded with the initial text, so the starting value is never reported as a
         * change. The field registers itself in trackedFields.
         */
        public TrackedField(EditText field, IconTextView icon, View.OnFocusChangeListener focusListener) {
            this.field = field;
            this.lastText = field.getText().toString();
            this.icon = icon;
            this.focusListener = focusListener;
            this.focusWatcher = new FocusWatcher();
            field.setOnFocusChangeListener(this.focusWatcher);
            this.changeWatcher = new ChangeWatcher();
            field.addTextChangedListener(this.changeWatcher);
            trackedFields.add(this);
        }

        public void suspend() {
            field.removeTextChangedListener(changeWatcher);
            field.setOnFocusChangeListener(null);
            suspended = true;
        }

        /**
         * Only acts after suspend, so calling resume twice does not attach the watchers twice.
         */
        public void resume() {
            if (suspended) {
                suspended = false;
                field.addTextChangedListener(changeWatcher);
                field.setOnFocusChangeListener(focusWatcher);
            }
        }

        private class ChangeWatcher implements TextWatcher {
            protected void onFocusCommit() {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanged();
            }

            /**
             * Reports only when the text differs from lastText, so callbacks that leave the text
             * the same report nothing. The icon is shown only for non-empty text while the
             * activity is alive and not finishing.
             */
            protected void checkChanged() {
                String current = field.getText().toString();
                if (!lastText.equals(current)) {
                    lastText = current;
                    onFieldChanged(field);
                    if (icon != null && !TextUtils.isEmpty(current) && getActivity() != null
                            && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLabelIcon(icon);
                            }
                        });
                    }
                }
            }
        }

        private class FocusWatcher implements View.OnFocusChangeListener {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus loss, any change not yet seen is reported once, and the change watcher
                // is detached. On focus gain, lastText is reset to the current text. Text set
                // while the field is unfocused is therefore never reported.
                if (!hasFocus) {
                    String current = field.getText().toString();
                    if (icon != null) {
                        if (TextUtils.isEmpty(current)) {
                            hideLabelIcon(icon);
                        } else {
                            showLabelIcon(icon);
                        }
                    }
                    if (!lastText.equals(current)) {
                        lastText = current;
                        changeWatcher.onFocusCommit();
                        onFieldChanged(field);
                    }
                    field.removeTextChangedListener(changeWatcher);
                } else {
                    lastText = field.getText().toString();
                    field.addTextChangedListener(changeWatcher);
                }
                // The caller's listener runs after the field's own bookkeeping, so it sees
                // lastText already updated.
                if (focusListener != null) {
                    focusListener.onFocusChange(view, hasFocus);
                }
            }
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

        public ImageDragShadowBuilder(CustomImageView view, int i) {
            super(view);

            Drawable drawable = view.getDrawable();
            // Anything other than a bitmap, including no drawable, gets a plain light-gray shadow.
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
            // The touch point is the shadow's centre. A 100×60 view gives a 200×120 shadow held at
            // (100, 60).
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            size.set(shadowWidth, shadowHeight);
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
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


}

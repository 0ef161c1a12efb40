/*
 * Holds the state and helper types of a craft editor fragment: fields for the header and cover
 * views, the camera target, the craft and cover-media JSON, dirty and saving flags, and a list of
 * material rows with an id counter. MediaItem wraps one media entry built either from JSON or from
 * a local URI. VisibilityController shows or hides a row's child views, and MaterialRow extends it
 * with an id, a group flag and an attachment view. ImageDragShadowBuilder draws a rounded copy of
 * a dragged image at double size. Small callback interfaces define the hooks for media clicks,
 * actions, dismissal, refresh and completion.
 */
package com.garralix.android.fragments;

import android.animation.AnimatorSet;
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
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.Colors;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.Localization;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.EditTextBody;
import com.garralix.android.views.components.EditTextBodyListener;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.ItemPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor for a craft: the cover photo, the material rows and the direction rows.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener,
        LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    AnimatorSet animatorSet;

    Uri cameraUri;

    File cameraFile;

    private GalleryStrip activeCallback;

    private View headerView;

    CustomImageView coverImage;

    private Button cancelButton;

    private TextView allPhotosLabel;

    private TextView titleLabel;

    private TextView subtitleLabel;

    private ObservableScrollView scrollView;

    private CustomDragLinearLayout dragLayout;

    private View materialsDivider;

    private CustomImageView coverImageView;

    private View coverIconsContainer;

    private ChatHeadView chatHead;

    Long rootItemId;

    JSONObject craftJson;

    JSONObject coverMediaJson;

    Uri coverUri;

    Long pendingId;

    private int coverHeight;

    private IconTextView coverCheckIcon;

    boolean isDirty;

    int containerWidth;

    View loadingView;

    CraftLocale localizer;

    /**
     * Starts empty and is filled as rows are created, so its order is the order rows were added.
     */
    private List<MaterialRow> materialRows = new ArrayList<>();

    /**
     * Starts at 1 rather than 0.
     */
    private long nextId = 1L;

    private boolean isFirstLoad = true;

    boolean isSaving = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * work posted to it runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Resolved once, when the fragment instance is created, and not looked up again afterwards.
     */
    String coverPhotoLabel = Localization.getLocalizedString(R.string.cover_photo, new Object[0]);

    class MediaItem {
        Long id;
        JSONObject json;
        String url;
        int position;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        /**
         * Delegates to loadFromJson so that building an item and refreshing it later parse the
         * JSON the same way.
         */
        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * Missing keys fall back to the opt defaults: false for both flags and zero for id and p.
         * For example, {"id":5,"p":2} gives id 5, position 2, and isVideo and isLibrary false. The
         * uri is cleared so that a reloaded item refers to its JSON entry, not to a local file.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            position = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            uri = null;
        }

        /**
         * Only the URI is set, so json and id stay null and position is 0 until loadFromJson is
         * called.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        /**
         * The EditText is stored in the inherited field so that VisibilityController code can
         * reach it through any row.
         */
        MaterialRow(EditText editText, View attachmentView, Long id, boolean isGroup, View extraView) {
            super();
            this.editText = editText;
            this.attachmentView = attachmentView;
            this.id = id;
            this.isGroup = isGroup;
        }

        /**
         * Overridden to do nothing, so a bulk visibility call leaves a material row's bottomView2
         * as it is.
         */
        @Override
        public void setAllVisibility(boolean isVisible, boolean animate) {}
    }

    class VisibilityController {
        View actionView;
        EditText editText;
        View primaryView;
        View secondaryView;
        View bottomView2;
        View bottomView;

        /**
         * Private, but the outer class can still reach it, which is what lets MaterialRow call
         * super().
         */
        private VisibilityController() {}

        /**
         * The base version affects only bottomView2; primaryView is handled separately by
         * setPrimaryVisible.
         */
        public void setAllVisibility(boolean isVisible, boolean animate) {
            setViewVisible(bottomView2, isVisible, animate);
        }

        /**
         * This overload always passes animate as true.
         */
        public void setPrimaryVisible(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean isVisible, boolean animate) {
            setViewVisible(primaryView, isVisible, animate);
        }

        /**
         * A null view is skipped. Showing a view cancels any running property animation and resets
         * alpha to 1, so a view caught mid-fade becomes fully opaque. Hiding uses GONE, so the
         * view also gives up its layout space.
         */
        public void setViewVisible(View view, boolean isVisible, boolean animate) {
            if (view != null) {
                if (isVisible) {
                    view.animate().cancel();
                    view.setAlpha(1.0F);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        /**
         * The radius sets the corner rounding of the bitmap copy. If the view has no drawable, or
         * it is not a BitmapDrawable, a plain light-gray fill is used instead.
         */
        public ImageDragShadowBuilder(CustomImageView v, int radius) {
            super(v);
            Drawable shadow = v.getDrawable();

            if (shadow != null && shadow instanceof BitmapDrawable) {
                RoundedBitmapDrawable shadow1 = RoundedBitmapDrawableFactory.create(v.getContext().getResources(),
                        ((BitmapDrawable) shadow).getBitmap());
                shadow1.setCornerRadius(radius);
                shadow = shadow1;
            } else {
                shadow = new ColorDrawable(Color.LTGRAY);
            }
            this.shadowDrawable = shadow;
        }

        // The shadow is drawn at twice the size of the dragged view
        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            // For a 100 by 60 view this gives a 200 by 120 shadow with its touch point at 100, 60,
            // so the shadow is centred on the finger.
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // The bounds must be set here because a Drawable starts with empty bounds and would
            // otherwise draw nothing in onDrawShadow.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            shadowSize.set(shadowWidth, shadowHeight);

            shadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Draws using the bounds set in onProvideShadowMetrics, which the framework calls
            // before this method.
            shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        /**
         * Receives the card and its image view together with the item and the raw JSON, so a
         * handler does not need to look any of them up again.
         */
        void onMediaClick(CardView view, CustomImageView image, MediaItem item, JSONObject json);
    }

    interface ActionCallback {
        void onAction();
    }

    private interface Condition {
        boolean canDismiss();
    }

    public interface DismissListener {
        void onRefresh();
    }

    public interface ActivityItemProvider {
        TimingTracker getTimingTracker();
    }

    public interface Callback {
        void onDone();
    }
}

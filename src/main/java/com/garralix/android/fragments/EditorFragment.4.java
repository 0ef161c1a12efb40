/*
 * An editor fragment that keeps references to its views and the JSON data for a craft and its
 * media. It also defines nested helpers. MediaItem wraps one media entry, built either from JSON
 * or from a bare Uri. VisibilityController and its MaterialRow subclass show or hide the views
 * attached to an editable row. EmptyStateWatcher reports when a text field becomes empty or gets
 * its first character. ImageDragShadowBuilder draws an enlarged, rounded copy of an image as the
 * drag shadow. Two public interfaces let other code receive media clicks and a completion signal.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.UserUploadsAdapter;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares itself an item binder for JSONObject entries, a sensor event listener and a holder of
 * activity callbacks.
 */
public class EditorFragment extends BaseFragment implements
        ItemPicker.ItemBinder<JSONObject>, SensorEventListener, LifecycleHelperHolder.ActivityCallbacks {
    private TextView captionText;

    private TextView headerText;

    Drawable coverImage;

    private View footerView;

    private ViewStub userGalleryStub;

    private Button actionButton;

    private TextView statusLabelB;

    private ModalContainerView modalContainer;

    private JSONObject mediaJson;

    private CustomCameraView cameraView;

    JSONObject craftJson;

    private EditText titleEdit;

    private GalleryAdapter galleryAdapter;

    private CraftCropView cropView;

    private int buttonPaddingH;

    private ViewStub galleryStub;

    private View coverPlaceholder;

    private View cropContainer;

    private GalleryStrip activeCallback;

    private SwitchCompat autoplaySwitch;

    int containerWidth;

    CraftLocale localizer;

    /**
     * Starts at -1 and stays there until a craft id is assigned.
     */
    public long craftId = -1;

    private boolean isLoading = false;

    JSONObject pendingJson = null;

    boolean hasParentFragment = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * posted work runs on that thread.
     */
    Handler handler3 = new Handler();

    /**
     * Both labels are resolved once, when the fragment is constructed, through StringResources.
     */
    String viewLabel = StringResources.getString(R.string.view);

    String moveUpLabel = StringResources.getString(R.string.move_up);

    /**
     * Starts at -1, before any index is chosen.
     */
    int currentIndex = -1;

    CraftLocale activeLocale;

    /**
     * Holds either a JSON-backed entry (id, url, position, video and library flags) or a local
     * Uri, depending on the constructor used.
     */
    class MediaItem {
        Long id;
        int position;
        String url;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * Uses the opt getters, so missing keys fall back to defaults instead of throwing. A
         * missing "id" or "p" becomes 0 and the two flags become false. The uri is cleared, so
         * reloading an item built from a Uri turns it into a JSON-backed item.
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
         * Sets only the uri, so json and id stay null, position stays 0 and both flags stay false.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }

        JSONObject json;

    }

    private class ItemHolder {

        View view;
        JSONObject json;

    }

    /**
     * A row tying an EditText to an attachment view, an item id and a group flag.
     */
    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText editText, View attachmentView, Long itemId, boolean isCardItem, View blockView) {
            super();
            this.editText = editText;
            this.attachmentView = attachmentView;
            this.id = itemId;
            this.isGroup = isCardItem;
        }

        /**
         * The empty body means a call through a VisibilityController reference leaves a row's
         * bottomView2 unchanged.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean force) {
        }

    }

    /**
     * Only bottomView2 and primaryView are touched by the methods shown here. The private
     * constructor still lets nested classes of EditorFragment create instances, because Java
     * grants private access across one top-level class.
     */
    class VisibilityController {

        EditText editText;

        View primaryView;
        View secondaryView;
        View bottomView;
        View bottomView2;
        View actionView;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean visible, boolean force) {
            setViewVisible(bottomView2, visible, force);
        }

        /**
         * Always passes true as the force argument.
         */
        public void setVisible(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean force) {
            setViewVisible(primaryView, visible, force);
        }

        /**
         * A null view is ignored. Showing a view first cancels any running animation and restores
         * alpha to 1, so a view caught mid-fade does not stay transparent. Hiding sets GONE at
         * once, with no animation.
         */
        public void setViewVisible(View view, boolean visible, boolean locked) {

            if (view != null) {

                if (visible) {

                    view.animate().cancel();
                    view.setAlpha(1);
                    view.setVisibility(View.VISIBLE);

                } else {
                    view.setVisibility(View.GONE);

                }

            }

        }

    }

    /**
     * Reports only transitions. A length of 0 sends true, and a length of exactly 1 sends false.
     * For example, typing "a" into an empty field sends false, while a following "b" sends
     * nothing. Pasting "abc" into an empty field jumps past length 1 and sends nothing.
     */
    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String string = s.toString();
                if (string.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (string.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean hide);

    }

    /**
     * Uses a rounded copy of the image's bitmap when the image holds a BitmapDrawable, and
     * otherwise a plain light-grey fill.
     */
    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;

        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView image, int imageRadius) {

            super(image);

            Drawable drawable = image.getDrawable();

            if (drawable != null && drawable instanceof BitmapDrawable) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // The corner radius is passed in by the caller, so the shadow can match the
                // corners shown on screen.
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(image.getContext().getResources(), bitmapDrawable.getBitmap());
                roundDrawable.setCornerRadius(imageRadius);
                shadowDrawable = roundDrawable;

            } else {

                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }

        }

        /**
         * For example, a 100x60 view gives a 200x120 shadow with its touch point at (100, 60),
         * which keeps the finger at the shadow's centre.
         */
        @Override
        public void onProvideShadowMetrics(Point point, Point point1) {

            // the shadow is drawn at twice the size of the dragged view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // The bounds must be set here, because the framework asks for metrics before calling
            // onDrawShadow, and the drawable paints only inside its bounds.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            // The first point receives the shadow size and the second receives the touch point
            // inside the shadow.
            point.set(shadowWidth, shadowHeight);
            point1.set(shadowWidth / 2, shadowHeight / 2);

        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * Passes the clicked card, its image view, the media entry and the related JSON together, so a
     * listener needs no lookup.
     */
    public interface MediaClickListener {
        void onMediaClick(CardView card, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    /**
     * A single callback to signal that the work is finished.
     */
    public interface Callback {
        void onDone();
    }
}

/*
 * Holds the state of a craft editor screen and the small helper types it uses. The fragment keeps
 * its views, the craft being edited as JSON, flags for drag, crop and dirty state, and two lists:
 * material rows and gallery strips. Text watchers turn edits into empty or non-empty signals and
 * live character counts. MediaItem models one attachment, built either from a JSON record or from
 * a local Uri. VisibilityController shows or hides a fixed set of optional views, and MaterialRow
 * extends it with an id and an add button.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.callbacks.BitmapCallback;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * The editor's state lives in package-private and private fields that the nested helper classes
 * read directly, so changes to field types affect those helpers too.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    boolean hasCropped;

    float dragStartY;

    private boolean dragActive;

    private TextView materialsHeaderText;

    private TextView headlineText;

    boolean hideMenuButton;

    int galleryMode;

    private String boardTitle;

    private View overlayView;

    private String boardName;

    private Button cancelButton;

    private boolean inflated;

    private ModalContainerView modalContainer;

    private CustomCameraView cameraView;

    JSONObject craftJson;

    private EditText titleEdit;

    private EditText bodyEdit;

    private EditText descriptionField;

    CollectionAdapter collectionAdapter;

    private int bodyHeight;

    private GalleryStrip activeCallback;

    boolean isDirty;

    AttachmentSearchPopup editorPresenter;

    CraftLocale localizer;

    K4LVideoTrimmer videoTrimmer;

    /**
     * Starts null, so any reader must handle the case where no JSON has been stored yet.
     */
    JSONObject pendingJson = null;

    /**
     * Created empty at construction and filled with MaterialRow instances, one per material entry.
     */
    private List<MaterialRow> materialRows = new ArrayList<MaterialRow>();

    List<GalleryStrip> activeCallbacks = new ArrayList<>();

    private boolean coverAnimationDone = false;

    boolean isMoving = false;

    /**
     * Both handlers use the no-argument constructor, so each binds to the Looper of the thread
     * that constructs the fragment.
     */
    Handler handler3 = new Handler(), delayHandler = new Handler();

    /**
     * Both header strings are resolved once, when the fragment is created, with an empty
     * format-argument array.
     */
    String materialsHeader = StringResources.getString(R.string.header_materials, new Object[0]);

    String stepsHeader = StringResources.getString(R.string.header_steps, new Object[0]);

    /**
     * Adds the material's id, its add button and a group flag to the shared visibility fields. The
     * id is a boxed Long, so it may be null.
     */
    class MaterialRow extends VisibilityController {
        View addMaterialButton;
        Long id;
        boolean isGroup;

        MaterialRow(EditText materialEditText, View addMaterialButton, Long materialId, boolean isGroupButton, View addMaterialGroupButton) {
            this.editText = materialEditText;
            this.addMaterialButton = addMaterialButton;
            this.id = materialId;
            this.isGroup = isGroupButton;
        }

        /**
         * Overridden with an empty body, so a MaterialRow leaves bottomView2 unchanged when this
         * is called.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean isLeftShown) {

        }
    }

    public interface DismissListener {
        void onRefresh();
    }

    private interface Action {
        void invoke();
    }

    private interface Condition {
        boolean canDismiss();
    }

    /**
     * Reduces every edit to a single signal: whether the field has just become empty or non-empty.
     */
    abstract class EmptyStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * The callback fires only at the boundary. Typing "a" into an empty field gives length 1
         * and reports false, and deleting it gives length 0 and reports true. At length 2 or more
         * nothing is reported, so pasting several characters into an empty field triggers no call.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String text = editable.toString();
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean emptyState);
    }

    class MediaItem {
        Uri uri;
        String url;
        JSONObject json;
        Long id;
        int position;
        boolean isLibrary, isVideo;


        MediaItem(JSONObject value) {
            loadFromJson(value);
        }

        /**
         * Missing keys fall back to the org.json defaults: 0 for id and p, and false for lib and
         * isVideo. uri is reset to null so that a reloaded item is described only by its JSON
         * fields.
         */
        public void loadFromJson(JSONObject value) {
            this.json = value;
            this.isLibrary = value.optBoolean("lib", false);
            this.id = value.optLong("id");
            this.url = value.optString("url");
            this.position = value.optInt("p");
            this.isVideo = value.optBoolean("isVideo", false);
            this.uri = null;

        }

        /**
         * Only uri is set here, so json, url and id stay null, the flags stay false and position
         * stays 0.
         */
        MediaItem(Uri processedUri) {
            this.uri = processedUri;
        }
    }

    /**
     * Rewrites the counter after every edit in the form "length / max". For example, 12 characters
     * with a limit of 140 show "12 / 140".
     */
    private class CharCounterWatcher implements TextWatcher {

        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                // A null Editable is shown as zero characters, so the counter never shows a stale
                // count.
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView mediaContainer, CustomImageView mediaView, MediaItem mediaItem, JSONObject mediaJson);
    }

    public interface ActivityItemProvider {
        TimingTracker getTimingTracker();
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Pairs a JSON record with the view that displays it.
     */
    private class ItemHolder {
        JSONObject json;
        View view;
    }

    /**
     * The constructor is private, so instances are created only inside EditorFragment, for example
     * through MaterialRow.
     */
    class VisibilityController {
        EditText editText;
        View attachmentView, secondaryView, bottomView, primaryView, bottomView2;

        private VisibilityController() {
        }

        /**
         * Only bottomView2 is affected here, and isLeftShown is passed on in the animate position.
         */
        public void setAllVisibility(boolean visible, boolean isLeftShown) {
            setViewVisible(bottomView2, visible, isLeftShown);
        }

        /**
         * Shortcut that always passes true as the animate argument for primaryView.
         */
        public void setVisible(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            setViewVisible(primaryView, visible, animate);
        }

        /**
         * A null view is skipped, so controllers can leave any slot unset. Showing a view first
         * cancels any running animation and resets alpha to 1, so a view stopped partway through a
         * fade becomes fully opaque. Hiding uses GONE, which also removes the view from layout.
         */
        public void setViewVisible(View view, boolean isVisible, boolean animate) {
            if (view != null) {
                if (isVisible) {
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

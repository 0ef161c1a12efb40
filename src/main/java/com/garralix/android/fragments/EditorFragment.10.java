/*
 * Holds the editing state for one craft: its JSON, the material and direction rows, the pending
 * folder additions and removals, and handlers for posting work. The nested classes are small
 * helpers. MediaItem wraps one media entry, either read from JSON or pointing at a local Uri.
 * ImageDragShadowBuilder draws an enlarged, rounded drag shadow of an image. CharCounterWatcher
 * keeps a "length / max" label in step with a text field. The interfaces at the end declare the
 * callbacks that hosts and helpers implement to react to media clicks, actions, dismissal checks,
 * editor close and session lookup.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.util.AnimUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EditorSession;
import com.garralix.android.util.LocalDrafts;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    boolean isDirty;

    private TextView headerText;

    private View coverContainer;

    private TextView titleCounter;

    private TextView descriptionCounter;

    private int containerWidth;

    View contentRoot;

    private View footerView;

    private ObservableScrollView scrollView;

    Long rootItemId;

    Long itemId;

    private String vertical;

    JSONObject craftJson;

    private View materialsHeader;

    private View stepsHeader;

    K4LVideoTrimmer videoTrimmer;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private List<MaterialRow> materialRows = new ArrayList<>();

    List<EditableField> directionRows = new ArrayList<>();

    private long nextId = 1L;

    private boolean isFirstLoad = true;

    private boolean isPublished = false;

    public boolean isActive = false;

    /**
     * Keyed by a Long id, so adding a folder whose id is already present replaces the earlier JSON
     * instead of queuing it twice; the delete map below follows the same rule independently.
     */
    private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();

    private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();

    /**
     * Bound to the main looper explicitly, so work posted here runs on the UI thread whichever
     * thread posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * construction must happen on a thread that has a looper.
     */
    Handler handler = new Handler();

    /**
     * Resolved once when the fragment object is created, so a later locale change does not update
     * this string.
     */
    String titleText = StringResources.getString(com.garralix.android.R.string.title);

    int currentIndex = -1;

    class MediaItem {
        Long id;
        String url;
        Uri uri;
        int position;
        boolean isLibrary;
        boolean isVideo;

        JSONObject json;

        /**
         * Delegates to loadFromJson so that building an item from JSON and refreshing it later
         * share one parsing path.
         */
        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * Only the Uri is set: json, id and url stay null, and the flags stay false with position
         * 0, until loadFromJson is called.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }

        /**
         * Every read uses an opt accessor with a default, so a missing key never throws: an absent
         * id gives 0, an absent url gives an empty string and an absent position gives 0. Clearing
         * uri at the end makes a Uri-based item switch over to the JSON data once it is loaded.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean(LIB, false);
            id = json.optLong(ID);
            url = json.optString(URL);
            position = json.optInt(POSITION);
            isVideo = json.optBoolean(IS_VIDEO, false);
            this.uri = null;
        }
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;

        private Drawable shadowDrawable;

        public ImageDragShadowBuilder(CustomImageView v, int radius) {
            super(v);
            Drawable bitmap = v.getDrawable();
            // RoundedBitmapDrawableFactory needs a Bitmap, so only a BitmapDrawable gets rounded
            // corners. Any other drawable, or no drawable at all, falls back to a plain light gray
            // fill.
            if(bitmap != null && bitmap instanceof BitmapDrawable) {
                Resources res = v.getContext().getResources();
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, ((BitmapDrawable) bitmap).getBitmap());
                dr.setCornerRadius(radius);
                shadowDrawable = dr;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // The shadow is twice the view's size. A 100 by 60 view gives a 200 by 120 shadow with
            // its touch point at (100, 60), which keeps the finger at the centre of the shadow.
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // The bounds are set here because the framework calls onProvideShadowMetrics before
            // onDrawShadow, so the drawable already covers the whole shadow canvas when it is
            // drawn.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            size.set(shadowWidth, shadowHeight);
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    private class CharCounterWatcher implements TextWatcher {

        TextView view;
        int maxLen;

        public CharCounterWatcher(TextView view, int maxLen) {
            this.view = view;
            this.maxLen = maxLen;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With 12 characters typed and a maximum of 140 the label reads "12 / 140". A null
            // Editable is shown as a count of zero.
            if(s != null) {
                view.setText(s.length() + " / " + maxLen);
                return;
            }

            view.setText("0 / " + maxLen);
        }

    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends VisibilityController {
        boolean isCapital;
        View attachmentView;
        Long id;


        MaterialRow(EditText editText, View attachment, Long id, boolean isCapital, View contentView) {
            super();
            // editText is a field inherited from VisibilityController, so it is assigned directly
            // here rather than passed to the superclass constructor.
            this.editText = editText;
            this.attachmentView = attachment;
            this.id = id;
            this.isCapital = isCapital;
        }

        @Override
        public void setAllVisibility(boolean visible, boolean animate) {
        }
    }

    public interface MediaClickListener {
        /**
         * Receives the card that holds the media, its image view, the MediaItem and the item's
         * JSON, so an implementation can update both the view and the data.
         */
        void onMediaClick(final CardView container, final CustomImageView mediaImage, final
        MediaItem item, final JSONObject mediaJson);
    }

    interface ActionCallback {
        void onAction();
    }

    /**
     * Implementations return a boolean that is checked before a dismissal is allowed.
     */
    private interface Condition {
        boolean canDismiss();
    }

    public interface EditorCloseListener {
        void onEditorClosed();
    }

    /**
     * Lets a host supply the EditorSession rather than have the fragment create one itself.
     */
    public interface EditorSessionProvider {
        EditorSession getEditorSession();
    }
}

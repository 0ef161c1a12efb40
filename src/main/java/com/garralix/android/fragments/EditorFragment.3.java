/*
 * Holds the views, JSON data and layout values of an editor fragment that also acts as a sensor
 * listener, as activity callbacks and as a binder of JSONObject items for an ItemPicker. Nested
 * types carry the smaller pieces: a TextWatcher that shows a live character count, a row type tied
 * to an EditText and a check view, and a media item that is filled either from JSON or from a
 * local Uri. Some callback interfaces are declared here for other code to implement.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because ItemPicker.ItemBinder is parameterised with JSONObject, the picker that uses this
 * fragment as its binder works with raw JSON objects, not model classes.
 */
public class EditorFragment extends BaseFragment
        implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    boolean hideMenuButton;

    private int selectedIndex;

    View rootView;

    private ObservableScrollView scrollView;

    private FrameLayout coverContainer;

    private ModalContainerView modalContainer;

    View coverProgressContainer;

    ProgressBar progressBar;

    private CustomImageView coverImageView;

    private CustomCameraView cameraView;

    private View cameraIcon;

    private View contentContainer;

    private Toolbar toolbar;

    private Button saveButton;

    Long itemId;

    JSONObject craftJson;

    JSONObject coverMediaJson;

    private Button publishButton;

    private int cardWidth;

    private int cardHeight;

    private View titleSection;

    boolean isDragging;

    int containerWidth;

    CraftLocale localizer;

    View loadingView;

    public interface MediaClickListener {
        /* interface for photo and media clicks */
        void onMediaClick(CardView cv, CustomImageView ci, MediaItem item,
                          JSONObject directionJson);
    }

    interface ActionCallback {
        void onAction();
    }

    private interface Condition {
        public boolean canDismiss();
    }

    /**
     * Starts at -1L and holds that value until other code assigns an id.
     */
    public long craftId = -1L;

    private boolean isLoading = false;

    JSONObject pendingJson = null;

    boolean hasParentFragment = false;

    int maxHeadlineLength = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private List<MaterialRow> materialRows = new ArrayList<>();

    /**
     * Starts at -1 before any position has been set.
     */
    private int pendingPosition = -1;

    CraftLocale activeLocale;

    /**
     * Only afterTextChanged does any work; the other two overrides are empty bodies that
     * TextWatcher requires.
     */
    private class CharCounterWatcher implements TextWatcher {

        /**
         * The limit is only shown as the right-hand side of the counter text. Nothing here trims
         * or blocks input beyond it.
         */
        int max;
        TextView counter;

        public CharCounterWatcher(TextView counter, int max) {
            this.counter = counter;
            this.max = max;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                // With 12 characters and a max of 30, the counter reads "12 / 30".
                counter.setText(s.length() + " / " + max);
            } else {
                // A null Editable is shown as a zero count, so s.length() is never called on null.
                counter.setText("0 / " + max);
            }

        }

    }

    /**
     * Pairs a view with the JSON object it was built from.
     */
    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * Keeps the row's EditText, check view, id and title flag together.
     */
    class MaterialRow extends VisibilityController {

        MaterialRow(EditText ed, View cb, Long id, boolean isTitle, View group) {

            // editText is assigned here but not declared in this class, so it comes from
            // VisibilityController.
            super();
            this.editText = ed;
            this.checkView = cb;
            this.id = id;
            this.isTitle = isTitle;
        }

        View checkView;
        Long id;
        boolean isTitle;

        @Override
        public void setAllVisibility(boolean visible, boolean animate) {

        }
    }

    class MediaItem {

        Long id;
        String url;
        int position;
        boolean isLibrary;
        boolean isVideo;
        JSONObject json;
        Uri uri;

        /**
         * Uses the same field mapping as loadFromJson, so an item built from JSON and an item
         * reloaded later from JSON end up with the same fields set.
         */
        MediaItem(JSONObject item) {
            loadFromJson(item);
        }

        /**
         * Short keys map to fields: "lib" to isLibrary, "id" to id, "url" to url and "p" to
         * position. A missing "lib" or "isVideo" reads as false, and a missing "id" or "p" reads
         * as 0. The json argument must not be null, or the first opt call throws.
         */
        public void loadFromJson(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            position = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            // Clearing uri means an item first created from a Uri keeps only the JSON-derived
            // fields once it is reloaded.
            this.uri = null; // remove local uri
        }

        /**
         * Only uri is set here; id, url and json stay null, position stays 0 and both flags stay
         * false until loadFromJson runs.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    public interface Callback {
        public void onDone();
    }

    /**
     * Lets this fragment obtain a TimingTracker from whatever implements this interface, without
     * depending on that class directly.
     */
    public interface ActivityItemProvider {
        TimingTracker getTimingTracker();
    }

    public interface DismissListener {
        public void onRefresh();
    }
}

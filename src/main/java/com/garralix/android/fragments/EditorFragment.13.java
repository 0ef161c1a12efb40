/*
 * Holds the state and nested helper types for the craft editor fragment. EmptyStateWatcher reports
 * when an EditText becomes empty or stops being empty, and CharCounterWatcher writes the current
 * length against a limit into a counter view. InputRow groups the views of one input field and
 * shows or hides its hint and action views, and LinkedInputRow adds a linked view and id.
 * MediaItem models one attachment, built either from its JSON fields or from a local Uri.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.Const;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.garralix.android.views.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
  AnimatorSet animatorSet;

  Drawable placeholderDrawable;

  boolean isDirty;

  int containerWidth;

  AttachmentSearchPopup editorPresenter;

  K4LVideoTrimmer videoTrimmer;

  UiHelper.FrameSize cropBounds;

  /**
   * Starts at -1 until a craft id is assigned.
   */
  public long craftId = -1;

  JSONObject pendingJson = null;

  boolean hasParentFragment = false;

  private boolean coverAnimationDone = false;

  private boolean isPreviewing = false;

  public boolean isActive = false;

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
   * posted work runs on that thread.
   */
  Handler handler = new Handler();

  /**
   * Both start at -1 before any index or scroll offset has been recorded.
   */
  int currentIndex = -1;

  float lastOffsetY = -1;

  boolean automationsLoading = false;

  public int orientation;

  public int orientationSlot;

  CraftLocale activeLocale;

  /**
   * Subclasses implement only onEmptyStateChanged. For example, typing "a" into an empty field
   * reports false, typing "b" next reports nothing, and deleting both characters reports true.
   */
  abstract class EmptyStateWatcher implements TextWatcher {
    private boolean wasEmpty;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Recorded before every change so afterTextChanged can tell a transition from empty apart
      // from an ordinary edit; null counts as empty.
      wasEmpty = s == null || s.length() == 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Only an empty text or a change from empty text triggers a callback, so the non-empty
      // notice fires when the first characters are entered, not on every later edit.
      if (s != null) {
        String text = s.toString();
        if (text.length() == 0) {
          // This fires whenever the text ends up empty, including an edit that leaves an already
          // empty field empty.
          onEmptyStateChanged(true);
        } else if (wasEmpty) {
          onEmptyStateChanged(false);
        }

      }
    }

    public abstract void onEmptyStateChanged(boolean isEmpty);
  }

  /**
   * Only displays the count and does not limit input. With "hello" and a maxLength of 140, the
   * counter shows "5 / 140".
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
        // A null Editable is shown as zero characters.
        counterView.setText("0 / " + maxLength);
      }
    }
  }

  String audioTrackId;

  JSONObject playingItem;

  MediaPlayer mediaPlayer;

  ItemPicker<JSONObject> itemAdapter;

  private class ItemHolder {
    View view;
    JSONObject json;
  }

  /**
   * Only editText is set from the constructor's views, so the inherited containerView, actionView,
   * labelView, hintView and counterView stay null. Action toggles on this row then do nothing
   * because setViewVisible skips null views.
   */
  class LinkedInputRow extends InputRow {
    View linkedView;
    Long linkedId;
    boolean linked;

    LinkedInputRow(EditText text, View linkedView, Long linkedId, boolean linked, View view) {
      super();
      editText = text;
      this.linkedView = linkedView;
      this.linkedId = linkedId;
      this.linked = linked;
    }

    @Override
    public void toggleHint(boolean visible, boolean animate) {
      // hint visibility is not toggled for this row
    }
  }

  /**
   * The private constructor lets only the enclosing fragment and its nested classes create rows;
   * each view field may be null.
   */
  class InputRow {
    View containerView;
    EditText editText;
    View actionView;
    View labelView;
    View hintView;
    View counterView;

    private InputRow() {
    }

    public void toggleHint(boolean visible, boolean animate) {
      setViewVisible(hintView, visible, animate);
    }

    public void setActionVisible(boolean visible) {
      // Always passes true for animate.
      toggleAction(visible, true);
    }

    public void toggleAction(boolean visible, boolean animate) {
      setViewVisible(actionView, visible, animate);
    }

    /**
     * A null view is ignored. Showing cancels any running view animation and resets alpha to 1, so
     * a fade that was cut off cannot leave the view partly transparent. Hiding uses GONE, so the
     * view also gives up its layout space.
     */
    public void setViewVisible(View view, boolean visible, boolean animate) {
      if (view != null) {
        if (visible) {
          view.animate().cancel();
          view.setAlpha(1.0F);
          view.setVisibility(View.VISIBLE);
        } else {
          view.setVisibility(View.GONE);
        }
      }
    }
  }

  int playingPosition;

  ItemPicker.ItemViewHolder cameraListener;

  Long rootItemId;

  Long itemId;

  JSONObject craftJson;

  private FrameLayout mediaFrame;

  CustomImageView coverImage;

  private View footerView;

  private TextView headerText;

  private String boardName;

  private boolean busy;

  private int cardHeight;

  private int scrollOffset;

  private TextView captionText;

  private CustomCameraView cameraView;

  private ObservableScrollView scrollView;

  private TextView emptyStateLabel;

  private ViewGroup headerContainer;

  private View addDirectionRecordButton;

  /**
   * Small callback contracts: DismissListener asks for a refresh, MediaClickListener receives the
   * tapped card, image, media item and craft JSON, and Callback signals completion.
   */
  public interface DismissListener {
    void onRefresh();
  }

  public interface MediaClickListener {
    public void onMediaClick(CardView card, CustomImageView imageView, MediaItem media, JSONObject craft);
  }

  public interface Callback {
    void onDone();
  }

  interface ChangeListener {
    void onChanged();
  }

  public interface ActivityItemProvider {
    TimingTracker getTimingTracker();
  }

  /**
   * Private single-method types: Condition answers whether a dismissal may proceed, and Action
   * wraps a deferred step.
   */
  private static interface Condition {
    boolean canDismiss();
  }

  private static interface Action {
    void invoke();
  }

  boolean editing;

  /**
   * An item has either JSON fields, for an attachment described by JSON, or a uri, for one built
   * from a local Uri.
   */
  class MediaItem {
    int position;
    boolean isLibrary;
    boolean isVideo;
    JSONObject json;
    Long id;
    Uri uri;
    String url;

    MediaItem(JSONObject json) {
      loadFromJson(json);
    }

    /**
     * Missing keys fall back to org.json defaults: id 0, url "", position 0, and false for both
     * flags. The uri is cleared so that reloading an item from JSON does not keep an earlier local
     * Uri.
     */
    public void loadFromJson(JSONObject json) {
      this.json = json;
      isLibrary = json.optBoolean("lib", false);
      id = json.optLong("id");
      url = json.optString("url");
      this.position = json.optInt("p");
      this.isVideo = json.optBoolean("isVideo", false);
      uri = null;
    }

    /**
     * Leaves json and id null, url null, position 0 and both flags false, so code reading the item
     * must check which form it holds.
     */
    MediaItem(Uri uri) {
      this.uri = uri;
    }
  }
}

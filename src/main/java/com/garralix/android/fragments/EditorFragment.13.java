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

  boolean userVisible;
  private HashMap<String, ImageLoadState> itemsById = new HashMap<String, ImageLoadState>();
  private ImageLoadState boardSelector;
  AnimatorSet animatorSet;
  Drawable placeholderDrawable;
  boolean isDirty;
  int containerWidth;
  AttachmentSearchPopup editorPresenter;
  K4LVideoTrimmer videoTrimmer;
  UiHelper.FrameSize cropBounds;
  public long craftId = -1;
  JSONObject pendingJson = null;
  boolean hasParentFragment = false;

  private boolean coverAnimationDone = false;

  private boolean isPreviewing = false;

  public boolean isActive = false;

  int animDuration = 300;
  Handler handler = new Handler();

  int counter = 0;
  int currentIndex = -1;
  float lastOffsetY = -1;

  float[] hsvColor = new float[3];
  boolean automationsLoading = false;

  public int orientation;
  public int orientationSlot;

  CraftLocale activeLocale;

  abstract class EmptyStateWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Only lengths 0 and 1 trigger a callback, so the non-empty notice fires when the first
      // character is typed, not on every later edit.
      if (s != null) {
        String text = s.toString();
        if (text.length() == 0) {
          onEmptyStateChanged(true);
        } else if (text.length() == 1) {
          onEmptyStateChanged(false);
        }

      }
    }

    public abstract void onEmptyStateChanged(boolean isEmpty);
  }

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
        // Shows the current length against the limit, for example "12 / 140"; the text itself is
        // not capped here. A null text shows as 0.
        counterView.setText(s.length() + " / " + maxLength);
      } else {
        counterView.setText("0 / " + maxLength);
      }
    }
  }

  boolean automationApplied;

  List<JSONObject> mediaItems;

  String audioTrackId;
  String themeId;

  JSONObject playingItem;

  MediaPlayer mediaPlayer;

  ItemPicker<JSONObject> itemAdapter;

  private class ItemHolder {
    View view;
    JSONObject json;
  }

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
      toggleAction(visible, true);
    }

    public void toggleAction(boolean visible, boolean animate) {
      setViewVisible(actionView, visible, animate);
    }

    public void setViewVisible(View view, boolean visible, boolean animate) {
      // A null view is ignored, so rows without a hint or action view are safe to toggle.
      if (view != null) {
        if (visible) {
          // A running animation is cancelled and alpha reset to 1 before showing, so a fade
          // already under way cannot leave the view visible but transparent.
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

  private ArrayList<JSONObject> audioTracks;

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
    TimingTracker getBoardTitleRes();
  }

  private static interface Condition {
    boolean canDismiss();
  }

  private static interface Action {
    void invoke();
  }

  public void removeVideoTrimmer() {
    // The view is detached only if it is still attached, but the reference is cleared either way.
    if (videoTrimmer != null) {
      if (videoTrimmer.getParent() != null) {
        mediaFrame.removeView(videoTrimmer);
      }
      videoTrimmer = null;
    }
  }

  private boolean handleMenuItem(MenuItem item) {
    boolean addTranslation = false;
    final int menuItemId = item.getItemId();
    if (menuItemId == R.id.action_video_stabilization) {
      // pendingJson is created on first use; the stored value is the opposite of the current
      // stabilization setting.
      if (pendingJson == null) {
        pendingJson = new JSONObject();
      }
      try {
        pendingJson.put("stabilizeVideo", !shouldStabilizeVideo());
        updateHint();
      } catch (Exception ex) {
        CrashReporter.logException(ex);
      }
    } else if (menuItemId == R.id.action_preview) {
      try {
        JSONObject json = buildItemJson();
        json.put("_previewFromEditor", true);
        IntentLauncher.handleVerticalLink(getContext(), json);
      } catch (JSONException ex) {
        CrashReporter.logException(ex);
      }
    } else if (menuItemId == R.id.action_change_language) {
      observeLocaleChanges();
    } else if (menuItemId == R.id.action_pick_a_folder) {
      // The folder picker opens only for an item that has an id; 4 is the request code passed to
      // the popup.
      if (itemId != null) {
        CollectionsPopupActivity.start(this, buildItemJson(), "editor", 4);
      }
    } else if (menuItemId == R.id.action_sync_on_wifi) {
      // The new checked state is set here from the inverse of the current one, since a checkable
      // menu item does not toggle itself when clicked.
      boolean checked = !item.isChecked();
      item.setChecked(checked);
      setSelectionState(checked);
    } else if (menuItemId == R.id.action_add_translation) {
      if (rootItemId != null && rootItemId > 0) {
        LanguageDialogs.showAddTranslationDialogExcluding(getActivity(), activeLocale, language -> {
          try {
            // The source language tag is read from a parsed copy of the built item JSON and is
            // used only for the analytics event.
            String from = new JSONObject(buildItemJson().toString()).optString("languageTag");
            final String tag = language.toString();
            final boolean exists = JsonUtils.getLanguages(craftJson, true).contains(tag);

            ApiCall call = null;
            // If the translation already exists, that language version is reloaded. Otherwise the
            // root item is fetched in the craft's own language, with a 5000 timeout, to serve as
            // the draft template.
            if (exists) {
              // refetch the same item
              call =
                  ApiHelper.getUnsecured("/api/item/get.json", "id", rootItemId, "languageTag", tag, "refreshCache", "true");
            } else {
              // fetch same language as contained within the original craft
              call = ApiHelper.getUnsecured("/api/item/get.json", "id", craftJson.optLong("rootId"), "languageTag",
                  craftJson.optString("languageTag"), "refreshCache", "true", Const.TIMEOUT, 5000);
            }
            final ApiCall req = call;
            // Cancelling the progress dialog cancels this request.
            setCancelListener((DialogInterface dialog) -> {
              req.cancel();
            });
            req.enqueue(new ContextApiCallback() {
              @Override
              public void onSuccess(ApiResponse c) {
                JSONObject original = c.getResult();
                // A response with no result leaves the screen unchanged.
                if (original != null) {
                  try {
                    // A new translation becomes an unsaved draft: id -1, marked new, tagged with
                    // the target and source languages, and stripped of its published state.
                    if (!exists) {
                      original.putOpt("newCraft", true);
                      original.putOpt("id", -1);
                      original.putOpt("translatedFrom", activeLocale.toString());
                      original.putOpt("languageTag", language.toString());
                      if (original.has("published")) {
                        original.remove("published");
                      }
                      ItemHelper.addDraftLanguage(language, original);
                    }
                  } catch (Exception ex) {
                    CrashReporter.logException(ex);
                  }
                  // How the translation is shown depends on the host: a parent CraftItemFragment2
                  // displays it in place, a NewEditorActivity host reopens the editor with it and
                  // finishes, and any other host only has its state refreshed.
                  if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
                    ((CraftItemFragment2) getParentFragment()).showTranslation(original, language);
                  } else if (NewEditorActivity.class.isInstance(getActivity())) {
                    NewEditorActivity.start(getActivity(), original, false, false, 0, 1, "translation");
                    finishActivity();
                  } else {
                    refreshActivityState();
                  }
                }
              }

              @Override
              public void onError(ApiResponse response) {
                refreshActivityState();
                DialogHelper.showResponseError(getActivity(), response.getFailure());
              }
            });
            AnalyticsHelper.logEventAsync("Item Create Translation", new Object[]{"Item ID", itemId, "Item Root ID", rootItemId,
                "Translated From", from, "Language", tag});
          } catch (Exception ex) {
            Logger.logError("Error adding new translation", ex);
          }
        });
        return true;
      }
    } else if (menuItemId == R.id.action_remove_item) {
      if (craftJson != null) {
        DialogHelper.showConfirmResource(getActivity(), R.string.warning_item_delete_message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A child fragment signals its own start and end; otherwise the activity's cancel
            // listener is cleared and restored through refreshActivityState on failure.
            if (hasParentFragment) {
              onChildStart();
            } else {
              setCancelListener((DialogInterface.OnCancelListener) null);
            }
            ItemHelper.deleteItem(getActivity(), craftJson, new ItemHelper.ItemCallback() {
              @Override
              public void onComplete(boolean isModifing, ApiResponse response) {
                // The offline copy is removed both by its JSON and, when the id is positive, by
                // that id.
                JSONObject item = buildItemJson();
                SessionManager.getInstance().removeOfflineItem(item);
                long deletedId = item.optLong("id", 0);
                if (deletedId > 0) {
                  SessionManager.getInstance().removeOfflineItemById(deletedId);
                }
                NotificationHelper.cancelProgressNotification(getActivity(), craftId);
                // Cover media in the folder cache is refreshed only when the deletion is not a
                // modification; the activity is finished in both cases.
                if (!isModifing) {
                  CollectionFolderCache.refreshCoverMedia(craftJson);
                  if (getActivity() != null) {
                    getActivity().finish();
                  }
                } else {
                  if (getActivity() != null) {
                    getActivity().finish();
                  }
                }
                // The delete broadcast is sent only when both rootItemId and itemId are known.
                if (rootItemId != null) {
                  if (itemId != null) {
                    BroadcastManagerHelper.triggerItemDelete(getActivity(), itemId, rootItemId, craftId, isPreviewing);
                  }
                }
              }

              @Override
              public void onFailure(ApiResponse response, ApiFailure failure) {
                if (hasParentFragment) {
                  onChildEnd();
                } else {
                  refreshActivityState();
                }
                ToastUtils.showFailure(getActivity(), failure);
              }
            });
          }
        });
      }

    } else if (menuItemId == R.id.action_stats) {
      StatsPageActivity.start(getActivity(), craftJson);
    }
    // Only the add-translation branch returns early with true; every other branch reaches this
    // line and returns false.
    return addTranslation;
  }

  public void showVideoTrimmer(Uri uri, String filePath) {
    // The editing flag keeps a second trimmer from being stacked while one is open.
    // hideVideoTrimmer clears the flag before fading out.
    if (!editing) {
      removeVideoTrimmer();
      editing = true;
      videoTrimmer = new K4LVideoTrimmer(getContext());
      mediaFrame.addView(videoTrimmer);
      // Alpha starts at 0 so that the fade-in below begins from fully transparent.
      videoTrimmer.setAlpha(0);
      videoTrimmer.setMaxDuration(5);
      videoTrimmer.setOnTrimVideoListener(new OnTrimVideoListener() {

        @Override
        public void onError(String trimmedFilePath) {
          // Trimmer callbacks are moved onto the UI thread because each one changes views or
          // dialogs.
          runOnUiThread(() -> {
            hideVideoTrimmer(false);
            DialogHelper.showResourceMessage(getActivity(), R.string.crop_video_error);
          });
        }

        @Override
        public void onCancel() {
          runOnUiThread(() -> {
            hideVideoTrimmer(true);
          });
        }

        @Override
        public void onTrimStarted() {
          runOnUiThread(() -> {
            setCancelListener((DialogInterface.OnCancelListener) null);
          });
        }

        @Override
        public void onResult(Uri trimmedVideoUri) {
          runOnUiThread(() -> {
            refreshActivityState();
            hideVideoTrimmer(false);
            // After the cover animation has run, adding the media is deferred through
            // postWhenReady. Before that it is added at once, and a message is shown when no
            // camera view exists.
            if (coverAnimationDone) {
              postWhenReady(() -> {
                if (cameraView != null) {
                  cameraView.addMedia(trimmedVideoUri, new File(trimmedVideoUri.getPath()), true, null, false, null, false, false);
                }
                return true;
              });
            } else {
              if (cameraView != null) {
                cameraView.addMedia(trimmedVideoUri, new File(trimmedVideoUri.getPath()), true, null, false, null, false, false);
              } else {
                ToastUtils.showMessage(EditorFragment.this.getActivity(), R.string.error_message_favorite);
              }
            }
          });
        }
      });
      if (videoTrimmer != null) {
        videoTrimmer.setVideoURI(uri);
        try {
          File folder =
              new File(Environment.getExternalStorageDirectory(),
                  "Studiobook" + File.separator + CraftApplication.getInstance().getStorageFolderName());
          videoTrimmer.setDestinationPath(folder.getAbsolutePath());
        } catch (Exception ex) {
          CrashReporter.logException(ex);
        }
        ViewAnimations.fadeIn(videoTrimmer, new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The camera is no longer needed once the trimmer is fully visible: the preview is
            // stopped, or an open camera is released if no preview is running.
            if (cameraView.isPreviewRunning()) {
              cameraView.stopPreview();
            } else {
              if (cameraView.isCameraOpen()) {
                cameraView.releaseCamera();
              }
            }
          }
        });
      }
    }
  }

  public void hideVideoTrimmer(boolean recapture) {
    if (editing) {
      // The flag is cleared before the fade, so repeated calls during the animation do nothing.
      editing = false;
      if (videoTrimmer != null) {
        ViewAnimations.fadeOut(videoTrimmer, new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (recapture) {
              cameraView.post(() -> cameraView.restartPreview());
            }
            // The trimmer view is removed only after the fade-out ends and is posted to the frame,
            // so it is not removed from the layout during the animation's callback.
            mediaFrame.post(EditorFragment.this::removeVideoTrimmer);
          }
        });
      }
    }
  }

  boolean editing;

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

    public void loadFromJson(JSONObject json) {
      this.json = json;
      isLibrary = json.optBoolean("lib", false);
      id = json.optLong("id");
      url = json.optString("url");
      this.position = json.optInt("p");
      this.isVideo = json.optBoolean("isVideo", false);
      // Reloading from JSON drops any uri from an earlier load. A missing id, position or url
      // becomes 0, 0 or "".
      uri = null;
    }

    /**
     * An item built from a Uri keeps json, id and url unset.
     */
    MediaItem(Uri uri) {
      this.uri = uri;
    }
  }

  private void startPreviewIfVisible() {
    if (!isCameraActive()) {
      // Playback starts only when the camera is inactive, the fragment is shown to the user, no
      // automation has been applied and the cover lies fully in view. Once applyAudioAndTheme sets
      // automationApplied, this no longer restarts the preview.
      if (isVisible() && userVisible && !automationApplied && isPreviewVisible()) {
        if (!busy) {
          coverImage.play();
        }
      }
    }
  }

  private void pausePreviewIfNeeded() {
    if (userVisible) {
      if (coverImage.isPlaying()) {
        coverImage.pause();
      }
    }
  }

  final boolean isPreviewVisible() {
    // This also updates lastOffsetY as a side effect of each check.
    lastOffsetY = UiHelper.getAbsoluteTop(coverImage);
    float mediaBottom = coverImage.getHeight() + lastOffsetY;
    int scrollTop = scrollView.getScrollY();
    int scrollBottom = scrollView.getHeight() + scrollTop + scrollOffset;
    // Both comparisons are strict, so the media counts as visible only when it lies fully inside
    // the viewport, which is extended downward by scrollOffset. For example, top 400 and height
    // 300 give a bottom of 700; with scrollY 100, a view height of 500 and an offset of 150 the
    // viewport bottom is 750, so 100 < 400 and 750 > 700 give true.
    return scrollTop < lastOffsetY && scrollBottom > mediaBottom;
  }

  private void applyAudioAndTheme(String audioTrack, String theme) {
    // Does nothing until pendingJson exists. An empty argument keeps the previously stored track
    // or theme id and writes that id instead.
    if (pendingJson != null) {
      try {
        if (!TextUtils.isEmpty(audioTrack)) {
          audioTrackId = audioTrack;
          pendingJson.put("audioTrackId", audioTrack);
        } else {
          pendingJson.put("audioTrackId", audioTrackId);
        }
        if (!TextUtils.isEmpty(theme)) {
          themeId = theme;
          pendingJson.put("themeId", theme);
        } else {
          pendingJson.put("themeId", themeId);
        }
        setCancelListener((DialogInterface.OnCancelListener) null);
        automationApplied = true;
        pausePreviewIfNeeded();
        if (coverImage != null) {
          coverImage.stop();
        }
        updateHint();
      } catch (JSONException ex) {
        CrashReporter.logException(ex);
      }
    }
  }

  protected void loadAutomations() {
    if (!automationsLoading) {
      if (itemId != null) {
        // Automations are only requested for an item with a positive id.
        if (itemId > 0) {
          // The flag is set before the request goes out, so repeated calls while it is in flight
          // do nothing.
          automationsLoading = true;
          if (itemAdapter != null) {
            // A picker left from an earlier load is removed before a new one is added to the
            // header.
            headerContainer.removeAllViews();
          }
          ApiHelper.getUnsecured("/api/video/editor/create-automations-simple.json", "craftItemId", itemId, "optimizeFor", "editor")
              .submit(new ContextApiCallback() {
                @Override
                public void onSuccess(ApiResponse c) {
                  JSONObject result = c.getJson().optJSONObject("result");
                  audioTrackId = result.optString("audioTrackId");
                  themeId = result.optString("themeId");
                  try {
                    if (pendingJson == null) {
                      pendingJson = new JSONObject();
                    }
                    // If the server sends no stabilizeVideo value, stabilization defaults to on.
                    pendingJson.put("stabilizeVideo", result.optBoolean("stabilizeVideo", true));
                  } catch (JSONException e) {
                    CrashReporter.logException(e);
                  }
                  audioTracks = JsonUtils.toObjectList(result.optJSONArray("audioTracks"));
                  mediaItems = JsonUtils.toObjectList(result.optJSONArray("themes"));
                  if (audioTracks != null) {
                    int size = audioTracks.size();
                    for (int i = 0; i < size; i++) {
                      JSONObject audio = audioTracks.get(i);
                      if (audio != null) {
                        ImageLoadState initWith = new ImageLoadState();
                        initWith.user = audio;
                        // url holds the track id and cacheKey holds the audio URL. onBind compares
                        // boardSelector.url against ids, and playback reads cacheKey.
                        initWith.url = audio.optString("id");
                        initWith.cacheKey = audio.optString("url");
                        String audioId = audio.optString("id");
                        if (audioTrackId != null) {
                          if (audioId.equals(audioTrackId)) {
                            // boardSelector marks the track the server chose, which shows the
                            // "selected" label for that row in onBind.
                            boardSelector = initWith;
                          }
                        }
                        itemsById.put(audio.optString("id"), initWith);
                      }
                    }
                  }

                  // The picker touches views, so it is built on the UI thread after the response
                  // arrives.
                  runOnUiThread(() -> {
                    ItemPicker.Builder<JSONObject> builder = new ItemPicker.Builder<JSONObject>(getActivity(), headerContainer)

                        .setTitle(StringResources.getString(R.string.song_picker_title, new Object[0]))
                        .setBackgroundColor(AppResources.getColor(R.color.white))
                        .setPickerListener(new ItemPicker.PickerListener() {
                          @Override
                          public void onHidden() {
                            startPreviewIfVisible();
                          }

                          @Override
                          public void onHideStart() {
                            pausePreviewIfNeeded();
                          }
                        }).setItems(audioTracks).setBinder(EditorFragment.this);
                    itemAdapter = builder.build();
                  });
                }
              });

        }
      }
    }
  }

  @Override
  public int getLayoutRes() {
    return R.layout.list_item_picker_view_audio;
  }

  @Override
  public void onBind(final ItemPicker.ItemViewHolder h, final JSONObject json, final int position) {
    final CustomImageView picture = (CustomImageView) h.findViewCached(R.id.picture);
    final IconTextView playIcon = (IconTextView) h.findViewCached(R.id.play_icon);
    final IconTextView pauseIcon = (IconTextView) h.findViewCached(R.id.pause_icon);
    final View.OnClickListener playListener = new View.OnClickListener() {

      private void playFromUrl(String url) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(getActivity(), Uri.parse(url));
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            // The listener removes itself before starting, so playback starts only once for each
            // prepare.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.start();
          }
        });
        mediaPlayer.prepareAsync();
      }

      private void bindPauseClick() {
        // The pause click restores this same listener instance, so play and pause keep alternating
        // on one row without building new listeners.
        View.OnClickListener o1 = this;
        picture.setOnClickListener(view -> {
          try {
            pauseAudioPlayer();
            picture.setOnClickListener(o1);
            UiHelper.swapVisibility(playIcon, pauseIcon);
          } catch (Exception ex) {
            CrashReporter.logException(ex);
          }
        });
        UiHelper.swapVisibility(pauseIcon, playIcon);
      }

      @Override
      public void onClick(View view) {
        try {
          // Pausing always seeks back to the start, so resuming the same track replays it from the
          // beginning rather than from where it stopped.
          if (json.equals(playingItem) && mediaPlayer != null) {
            // no need to re-prepare the player
            mediaPlayer.start();
            bindPauseClick();
          } else {

            String id = json.optString("id");
            ImageLoadState loadState = itemsById.get(id);
            final ItemPicker.ItemViewHolder previous = cameraListener;
            final Runnable update = () -> {
              if (previous != null) {
                UiHelper.swapVisibility((IconTextView) previous.findViewCached(R.id.play_icon),
                    (IconTextView) previous.findViewCached(R.id.pause_icon));
              }
            };
            // The "playing" flag is stored in the item JSON because rows are recycled; onBind
            // reads it to pick the icon and click listener when a row is rebound.
            if (playingItem != null) {
              playingItem.put("playing", false);
              if (itemAdapter != null) {
                itemAdapter.refreshItem(playingPosition);
              }
            }
            json.put("playing", true);
            playingItem = json;
            cameraListener = h;
            playingPosition = position;
            // The old player must be stopped and released before playFromUrl replaces the
            // mediaPlayer field; otherwise the previous instance could no longer be reached and
            // would keep playing.
            stopAudioPlayer();
            update.run();
            // The stream address comes from cacheKey, which holds the track's "url"; if the id has
            // no entry in itemsById, this throws and the catch below logs it.
            playFromUrl(loadState.cacheKey);
            bindPauseClick();
          }

        } catch (Exception ex) {
          CrashReporter.logException(ex);
        }
      }

    };
    final View.OnClickListener pauseListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          pauseAudioPlayer();
          picture.setOnClickListener(playListener);
          UiHelper.swapVisibility(playIcon, pauseIcon);
        } catch (Exception ex) {
          CrashReporter.logException(ex);
        }
      }
    };
    // The icon and click listener follow the stored "playing" flag rather than the state the
    // recycled row had before.
    if (json.optBoolean("playing")) {
      UiHelper.swapVisibility(pauseIcon, playIcon);
      picture.setOnClickListener(pauseListener);
    } else {
      UiHelper.swapVisibility(playIcon, pauseIcon);
      picture.setOnClickListener(playListener);
    }
    h.findViewCached(R.id.name).setVisibility(json.has("name") ? View.VISIBLE : View.GONE);
    ((TextView) h.findViewCached(R.id.name)).setText(json.optString("name", ""));
    h.findViewCached(R.id.album).setVisibility(json.has("releaseName") ? View.VISIBLE : View.GONE);
    ((TextView) h.findViewCached(R.id.album)).setText(json.optString("releaseName", ""));
    h.findViewCached(R.id.performer).setVisibility(json.has("performer") ? View.VISIBLE : View.GONE);
    ((TextView) h.findViewCached(R.id.performer)).setText(json.optString("performer", ""));
    final View view = h.findViewCached(R.id.selected_text_view);
    final String value = boardSelector != null ? boardSelector.url : "";
    if (json != null && json.optString("id").equals(value)) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
    picture.clearAll();
    picture.load(json.optString("imageUrl")).loadWithoutCallback();
  }

  public void stopAudioPlayer() {

    if (mediaPlayer != null) {
      mediaPlayer.stop();
      // The player is released and the field cleared, so the next play always builds a fresh
      // MediaPlayer.
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  private void pauseAudioPlayer() {
    if (mediaPlayer != null) {
      // Clearing the prepared listener stops a prepare that is still pending from starting
      // playback after the user has already paused.
      mediaPlayer.setOnPreparedListener(null);
      mediaPlayer.pause();
      mediaPlayer.seekTo(0);
    }
  }

}

package com.garralix.android.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.EditorActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.GifListActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.VideoEditorActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.OfflineCraftHelper;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.UserUploadsAdapter;
import com.garralix.android.views.callbacks.BitmapCallback;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.EditTextBody;
import com.garralix.android.views.components.EditTextBodyListener;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.cards.CreateCollectionHolder;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.garralix.android.views.videotrimmer.interfaces.OnTrimVideoListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.karumi.dexter.MultiplePermissionsReport;
import com.lyft.android.scissors.CraftCropView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    private static final String INTENT_EXTRA_IS_NEW_ITEM = "newCraftItem";

    private static final String JSON_CRAFT_ITEM = "EditorFragment.JSON_CRAFT_ITEM";

    private static final String INTENT_EXTRA_SCROLL_POS = "scrollViewTopPadding";

    private static int delayMs = 2000;

    AlertDialog dialog;

    AnimatorSet fadeAnimator;

    View dimView;

    View dragShadow;

    AnimatorSet slideAnimator;

    CustomImageView coverImage;

    Drawable placeholderImage;

    Uri cameraUri;

    File cameraFile;

    boolean hasCropped;

    boolean isRestored;

    int scrollOffsetY;

    float lastX;

    float lastY;

    float lastZ;

    public int orientation;

    public int orientationSlot;

    private boolean editMode;

    private LayoutInflater inflater;

    private View toolbarMenuButton;

    private boolean viewCreated;

    private TextView titleText;

    private TextView descriptionText;

    private TextView materialsTitleText;

    private TextView stepsTitleText;

    private TextView boardText;

    private TextView languageText;

    private TextView privacyText;

    boolean hideMenuButton;

    int contentTop;

    int contentBottom;

    boolean paused;

    ItemPicker<JSONObject> itemPicker;

    ItemPicker.Builder<JSONObject> pickerOptions;

    List<JSONObject> boards;

    String boardId;

    String recordModeTitle;

    JSONObject boardJson;

    MediaPlayer mediaPlayer;

    int videoDurationSec;

    private int cornerRadius;

    private EditableField currentField;

    private FrameLayout contentFrame;

    private String languageTag;

    private View headerView;

    private View footerView;

    private View emptyView;

    CustomImageView previewImage;

    private ViewGroup stepsContainer;

    boolean isDragging;

    float accelY;

    private int dragCurrentY;

    private View materialsHeader;

    private TextView materialsHeaderText;

    private View stepsHeader;

    private View addStepButton;

    private String fontFamily;

    private SensorManager sensorManager;

    private RecyclerView uploadsList;

    private UserUploadsAdapter uploadsAdapter;

    private ViewStub publishOverlayStub;

    private View publishOverlay;

    private int materialsTop;

    private int stepsTop;

    private View coverContainer;

    private CustomImageView coverThumbnail;

    private TextView titleHint;

    private TextView descriptionHint;

    private TextView materialsHint;

    private TextView stepsHint;

    private TextView coverHint;

	private String boardHint;

    private TextView languageHint;

    private Button publishButton;

    private TextView saveButton;

    private TextView titleCounter;

    private TextView descriptionCounter;

    private TextView materialsCountText;

    private TextView stepsCountText;

    private TextView statusText;

    private int textColor;

    private TextView errorText;

    private boolean headerVisible;

    private int headerHeight;

    private TextView toolbarTitle;

    private TextView toolbarSubtitle;

    private int toolbarHeight;

    View bottomBar;

    private View topShadow;

    private View bottomShadow;

    private TextView publishHint;

    private TextView saveHint;

    private ObservableScrollView scrollView;

    private CustomDragLinearLayout materialsLayout;

    private CustomDragLinearLayout stepsLayout;

    private View stepsDivider;

    private int dividerHeight;

    private ViewGroup musicPickerContainer;

    private FrameLayout footerContainer;

    private ModalContainerView modalContainer;

    private JSONObject draftJson;

    View loadingView;

    TextView loadingText;

    ProgressBar progressBar;

    private View titleSection;

    private View descriptionSection;

    private View materialsSection;

    private View stepsSection;

    private View coverSection;

    private CustomImageView coverImageView;

    private CustomCameraView cameraView;

    private View galleryListContainer;

    private View cameraContainer;

    private View cameraOverlay;

    private ChatHeadView chatHeadView;

    private View chatHeadContainer;

    private int chatHeadSize;

    private SwipeRefreshLayout refreshLayout;

    private SwipeRefreshLayout emptyRefreshLayout;

    private RelativeLayout toolbarLayout;

    private Toolbar toolbar;

    private int toolbarColor;

    private TextView toolbarAction;

    Long itemId;

    Long pendingId;

    private String craftUrl;

    JSONObject craftJson;

    JSONObject mediaJson;

    Uri coverUri;

    private Uri cropUri;

    Long rootItemId;

    private DismissListener dismissListener;

    private FrameLayout cropContainer;

    private View cropOverlay;

    private EditText titleInput;

    private EditText descriptionInput;

    private EditText searchInput;

    private int gridSpacing;

    private GalleryAdapter galleryAdapter;

    private CraftCropView cropView;

    private ContentLoadingProgressBar coverLoadingSpinner;

    private RecyclerView galleryList;

    CollectionAdapter directionsSectionAdapter;

    private View folderDialog;

    private View folderDialogOverlay;

    private EditText folderNameInput;

    private Button createFolderButton;

    private Button cancelFolderButton;

    private View retryContainer;

    private Button retryButton;

    private String fileUrlPrefix;

    String editorMode;

    private int paddingSmall;

    private int paddingMedium;

    private int paddingLarge;

    private int marginSmall;

    private int marginMedium;

    private int marginLarge;

    private int thumbSize;

    private int thumbSpacing;

    private int iconSize;

    private int cardWidth;

    private int cardHeight;

    private int cardSpacing;

    private int mediaWidth;

    private int mediaHeight;

    private int screenWidth;

    private int screenHeight;

    private int statusBarHeight;

    Runnable pendingAction;

    private ViewStub placeholderStub;

    private View placeholderView;

    private View placeholderTitle;

    private View placeholderAction;

    private Button addMaterialActionButton;

    private Button addStepActionButton;

    private RecyclerView boardsList;

    private String draftTitle;

    private String draftDescription;

    private View languageView;

    private int currentPosition;

    private EditableField focusedField;

    private VideoView videoView;

    private int videoPosition;

    private View privacyView;

    private SwitchCompat privacySwitch;

    private View privacyDivider;

    private PopupWindow popupWindow;

    private TextView popupText;

    private int popupOffset;

    private boolean popupShown;

    private int minScroll;

    private int maxScroll;

    private int scrollStep;

    private View toolbarShadow;

    private IconTextView coverIcon;

    private IconTextView cameraIcon;

    private IconTextView galleryIcon;

    private IconTextView videoIcon;

    private IconTextView deleteIcon;

    private int iconColor;

    private List<IconTextView> icons;

    private int activeIconColor;

    private String languageCode;

    private String languageName;

    private View languagePanel;

    private int languageIndex;

    private View addMaterialRow;

    private View addStepRow;

    private View materialsFooter;

    private View stepsFooter;

    private List<View> materialViews;

    private List<View> stepViews;

    private List<View> dividerViews;

    private Snackbar snackbar;

    private ArrayList<JSONObject> pendingItems;

    private ImageLoadState imageLoadState;

    private ViewStub tutorialStub;

    private View tutorialView;

    private View tutorialArrow;

    private CustomImageView tutorialImage;

    private com.facebook.rebound.Spring spring;

    private View shareView;

    private FrameLayout shareContainer;

    private View shareButton;

    private Timer timer;

    boolean loaded;

    boolean scrollingUp;

    boolean scrollingDown;

    int dragPosition;

    boolean changed;

    long lastSaveTime;

    ItemPicker<JSONObject> pickerController;

    boolean publishing;

    View draggedView;

    View dropTargetView;

    CraftLocale contentLocale;

    Runnable pendingRunnable;

    K4LVideoTrimmer videoTrimmer;

    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public long craftId = -1L;

    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    private ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    private boolean isNetwork = true;

    private boolean autoSave = true;

    private boolean hasChanges = false;

    private View selectedView = null;

    JSONObject pendingJson = null;

    boolean isTemp = false;

    int maxHeadlineLength = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private int materialCount = 0;

    private int stepCount = 0;

    private List<MaterialRow> materialRows = new ArrayList<>();

    List<EditableField> editableFields = new ArrayList<>();

    private long nextLocalId = 1L;

    private int dragCount = 0;

    private boolean saving = false;

    private boolean saveQueued = false;

    private boolean loadingDraft = false;

    private boolean firstLoad = true;

    private boolean coverChanged = false;

    private boolean titleChanged = false;

    private boolean showTips = true;

    private boolean tipsShown = false;

    private boolean keyboardVisible = false;

    private boolean modalVisible = false;

    private boolean cameraVisible = false;

    private Set<View> selectedViews = new LinkedHashSet<>();

    private int focusIndex = 0;

    public boolean active = false;

    public boolean closing = false;

    private List<Snackbar> snackbars = new LinkedList<>();

    private boolean snackbarShowing = false;

    private int selectedIndex = -1;

    private boolean scrolledToEnd = false;

    private long uploadStartTime = -1L;

    private long uploadEndTime = -1L;

    private Set<Long> uploadingIds = new HashSet<>();

    private Map<Long, JSONObject> uploadsById = new HashMap<>();

    private Map<Long, JSONObject> failedUploadsById = new HashMap<>();

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    private Handler popupHandler = new Handler(Looper.getMainLooper());

    private Handler tooltipHandler = new Handler(Looper.getMainLooper());

    private Runnable dismissPopupRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check lets this run after the popup field has been cleared.
            if (EditorFragment.this.popupWindow != null) {
                EditorFragment.this.popupWindow.dismiss();
            }
        }
    };

    private com.facebook.rebound.SpringSystem springSystem = com.facebook.rebound.SpringSystem.create();

    Handler overlayHandler = new Handler(Looper.getMainLooper());

    Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            EditorFragment.this.updateCoverLayout(false);
        }
    };

    Map<Long, CardView> cardsById = new HashMap<>();

    boolean reordering = false;

    Map<View, EditableField> fieldsByView = new HashMap<>();

    private CustomCameraView.CustomCameraViewListener cameraListener = new CustomCameraView.CustomCameraViewListener() {
        @Override
        public void onCancelled() {
            EditorFragment.this.dismissModalNow();
        }

        @Override
        public void onCaptureHandle(CustomCameraView.PictureCaptureCallback capture) {
            capture.addCallback(new LoadFailureCallback() {
                @Override
                public void onLoadFailed(final CustomCameraView.ImageSaveTask photo, CustomCameraView.PictureBitmapTask preview,
                        Throwable error) {
                    // On a processing error only a toast is shown and the current cover stays.
                    if (error != null) {
                        ToastUtils.showToastResource(EditorFragment.this.getContext(), com.garralix.android.R.string.error_message_favorite);
                    } else {
                        preview.addListener(new BitmapCallback() {
                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                // The preview appears before the file is saved, so the cover
                                // changes at once. With a null bitmap the view is still made
                                // visible with whatever image it already held.
                                EditorFragment.this.coverImageView.setVisibility(View.VISIBLE);
                                EditorFragment.this.galleryListContainer.setVisibility(View.GONE);
                                Drawable drawable;
                                if (bitmap != null) {
                                    drawable = new BitmapDrawable(bitmap);
                                    EditorFragment.this.coverImageView.loadDrawable(drawable);
                                } else {
                                    drawable = null;
                                }
                                EditorFragment.this.setDirty(true);
                                // -1 is also coverRatio's starting value, so this drops the ratio
                                // kept from the previous cover.
                                EditorFragment.this.coverRatio = -1.0F;
                                final Drawable coverDrawable = drawable;
                                // The modal closes first and the photo is saved afterwards. Until
                                // onSaved runs, coverMediaJson still holds the previous cover record.
                                EditorFragment.this.dismissModalWithCallback(new Callback() {
                                    @Override
                                    public void onDone() {
                                        photo.addListener(new ImageLoadCallback() {
                                            @Override
                                            public void onImageLoaded(File file, Uri uri, Bitmap savedBitmap, boolean flag,
                                                    Exception saveError, long elapsed) {
                                                // The record is built from the saved file's uri, not
                                                // the preview. The draft cache gets it before the
                                                // view loads it, together with the preview drawable
                                                // already at hand.
                                                EditorFragment.this.coverMediaJson = EditorFragment.this.createMediaJson(uri, false);
                                                CollectionFolderCache.updateCoverMedia(EditorFragment.this.itemId, EditorFragment.this.coverMediaJson, false);
                                                EditorFragment.this.loadCover(EditorFragment.this.coverMediaJson, false, null, coverDrawable);
                                                EditorFragment.this.onMediaFileSaved(EditorFragment.this.coverMediaJson, file, flag);
                                                IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
                                            }
                                        });
                                    }
                                }, false);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onImageConfirmed(File file, Uri uri, Bitmap bitmap, int width, int height, int code) {
            // The camera is closed before the cover is updated. Unlike a photo, the video record
            // carries the recorded width and height and is built at once from the callback's uri.
            EditorFragment.this.dismissModalNow();
            EditorFragment.this.coverMediaJson = EditorFragment.this.createMediaJson(uri, true, width, height);
            EditorFragment.this.coverImageView.setVisibility(View.VISIBLE);
            EditorFragment.this.coverImageView.loadJson(EditorFragment.this.coverMediaJson, EditorFragment.this.mediaWidth,
                    EditorFragment.this.mediaHeight, false);
            EditorFragment.this.onMediaFileSaved(EditorFragment.this.coverMediaJson, file, false);
            EditorFragment.this.updateCoverPlaceholder();
            EditorFragment.this.coverCheckIcon.setVisibility(View.VISIBLE);
            EditorFragment.this.markValid(EditorFragment.this.coverCheckIcon);
            // The change is marked only after the cover view and highlight are updated.
            EditorFragment.this.setDirty(true);
            IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
        }

        @Override
        public void onCameraError(Exception e) {
            ToastUtils.showToast(EditorFragment.this.getActivity(), e.getLocalizedMessage());
        }
    };

    private String cameraLabel = StringResources.getString(com.garralix.android.R.string.camera, new Object[0]);

    private String galleryLabel = StringResources.getString(com.garralix.android.R.string.gallery, new Object[0]);

    private String deleteLabel = StringResources.getString(com.garralix.android.R.string.delete, new Object[0]);

    private String playVideoLabel = StringResources.getString(com.garralix.android.R.string.play_video, new Object[0]);

    private String selectPictureFromLabel = StringResources.getString(com.garralix.android.R.string.select_picture_from,
            new Object[0]);

    private View.OnClickListener coverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The modal is reset before reuse so content from an earlier opening does not carry
            // over.
            EditorFragment.this.modalContainer.resetPreviewImage();
            EditorFragment.this.modalContainer.loadMediaObjectSized(EditorFragment.this.coverMediaJson, EditorFragment.this.mediaWidth,
                    EditorFragment.this.mediaHeight, EditorFragment.this.coverImageView.getDrawable());
            // coverMediaJson must be non-null whenever the cover is clicked, because isVideo is read
            // from it directly.
            EditorFragment.this.showModal(EditorFragment.this.coverImageView,
                    EditorFragment.this.coverMediaJson.optBoolean("isVideo", false), new View.OnClickListener() {
                @Override
                public void onClick(View deleteView) {
                    EditorFragment.this.closeModalWithAction(new Action() {
                        @Override
                        public void invoke() {
                            // Deletion asks for confirmation only after the modal has closed. The
                            // cover is removed only from the dialog's click callback.
                            DialogHelper.showConfirmResource(EditorFragment.this.getContext(),
                                    com.garralix.android.R.string.delete_media_confirm_message,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    EditorFragment.this.removeCover();
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    // Swallows every touch so that views below do not receive it
    private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    private View.OnClickListener closeMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops the camera before closing so it is not left running behind the closed modal.
            EditorFragment.this.cameraView.stopPreviewInternal(true);
            EditorFragment.this.closeMediaModal();
        }
    };

    private View.OnClickListener dismissMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditorFragment.this.dismissMediaModal();
        }
    };

    boolean animating = false;

    int animationDuration = 300;

    /**
     * Handlers made with new Handler() use the looper of the thread that constructs the fragment,
     * not necessarily the main one.
     */
    Handler animationHandler = new Handler();

    int retryCount = 0;

    List<JSONObject> queuedItems = new ArrayList<>();

    Object lock = new Object();

    int uploadCount = 0;

    int uploadedCount = 0;

    Handler uploadHandler = new Handler();

    public boolean published = false;

    List<GalleryStrip> galleryStrips = new ArrayList<>();

    private int lastScrollY = 0;

    private int lastScrollDelta = 0;

    private int headerOffset = 0;

    private int footerOffset = 0;

    private int toolbarOffset = 0;

    String viewLabel = StringResources.getString(com.garralix.android.R.string.view, new Object[0]);

    String moveUpLabel = StringResources.getString(com.garralix.android.R.string.move_up, new Object[0]);

    String moveDownLabel = StringResources.getString(com.garralix.android.R.string.move_down, new Object[0]);

    String coverPhotoLabel = StringResources.getString(com.garralix.android.R.string.cover_photo, new Object[0]);

    String completeBeforePublishingLabel = StringResources.getString(
            com.garralix.android.R.string.please_complete_the_following_before_publishing, new Object[0]);

    String titleLabel = StringResources.getString(com.garralix.android.R.string.title, new Object[0]);

    String materialsHeaderLabel = StringResources.getString(com.garralix.android.R.string.header_materials, new Object[0]);

    String stepsHeaderLabel = StringResources.getString(com.garralix.android.R.string.header_steps, new Object[0]);

    String selectBoardLabel = StringResources.getString(com.garralix.android.R.string.select_a_board, new Object[0]);

    boolean validationShown = false;

    private long lastClickTime = 0L;

    Handler clickHandler = new Handler();

    int topPadding = -1;

    float coverRatio = -1.0F;

    private HashMap<String, ImageLoadState> imageLoadStates = new HashMap<>();

    /**
     * At most three image tasks run at once; further ones wait in the queue.
     */
    ExecutorService imageExecutor = Executors.newFixedThreadPool(3);

    boolean sensorRegistered = false;

    float[] sensorValues = new float[3];

    public Handler mainHandler = new Handler();

    int columnCount = 1;

    // Keeps scrolling while a dragged view is held near the top or bottom edge
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops on its own once both flags are cleared, because the runnable is then
            // not posted again.
            if (EditorFragment.this.isScrollingUp || EditorFragment.this.isScrollingDown) {
                // Moves 15 px per tick, so with the 100 ms repost below the view scrolls about 150
                // px per second. When both flags are set, downward wins.
                int dy = EditorFragment.this.isScrollingDown ? 15 : -15;
                EditorFragment.this.scrollView.scrollBy(0, dy);
                int scrollY = EditorFragment.this.scrollView.getScrollY();
                if (EditorFragment.this.isScrollingDown) {
                    // Downward scrolling stops once the bottom of the steps layout is in view.
                    // stepsTop is in the scroll view's content coordinates.
                    int bottom = EditorFragment.this.scrollLimitTop + EditorFragment.this.directionsContainer.getHeight();
                    if (scrollY + EditorFragment.this.scrollView.getHeight() >= bottom) {
                        return;
                    }
                } else if (EditorFragment.this.isScrollingUp && scrollY <= EditorFragment.this.scrollLimitTop) {
                    // Upward scrolling stops once the scroll offset reaches stepsTop, so a drag
                    // never scrolls above the steps section.
                    return;
                }
                // Reposts itself. The offset was read after scrollBy, so the end checks above see
                // the position just reached.
                EditorFragment.this.scrollView.postDelayed(EditorFragment.this.autoScrollRunnable, 100L);
            }
        }
    };

    CraftLocale activeLocale;

    public interface ActivityItemProvider {
        TimingTracker getTimingTracker();
    }

    public static EditorFragment newInstance(JSONObject json) {
        // Uses -1 for both the scroll padding and the id.
        return newInstance(json, -1, -1L);
    }

    /**
     * Items with a positive server id travel through IntentCache. Unsaved ones are put in the
     * arguments as a JSON string under JSON_CRAFT_ITEM.
     */
    public static EditorFragment newInstance(JSONObject json, int scrollViewTopPadding, long id) {
        CraftLocale languageTag = null;
        Bundle args = new Bundle();
        boolean isNew = false;
        if (json != null) {
            if (json.optLong("id", 0L) > 0) {
                IntentCache.putCraftItemInBundle(args, json);
            } else {
                args.putString(JSON_CRAFT_ITEM, json.toString());
                // The new-item flag is set only for an unsaved item marked newCraft that has no
                // translatedFrom key, so a translation is not treated as new.
                if (json.optBoolean("newCraft", false)) {
                    if (json.optString("translatedFrom", null) == null) {
                        isNew = true;
                    }
                }
            }
            String tagString = json.optString("languageTag");
            if (tagString != null) {
                languageTag = CraftLocale.forLanguageTag(tagString);
            }
        }
        args.putBoolean(INTENT_EXTRA_IS_NEW_ITEM, isNew);
        args.putInt(INTENT_EXTRA_SCROLL_POS, scrollViewTopPadding);
        // The locale found in the JSON becomes activeLocale. A null locale falls back to the
        // default in the constructor.
        EditorFragment editorFragment = new EditorFragment(languageTag);
        if (args != null) {
            editorFragment.setArguments(args);
        }
        return editorFragment;
    }

    /**
     * activeLocale is never left null on this path; a null argument means
     * CraftLocale.getDefault().
     */
    public EditorFragment(CraftLocale editorLocale) {
        this();
        if (editorLocale == null) {
            activeLocale = CraftLocale.getDefault();
        } else {
            activeLocale = editorLocale;
        }
    }

    /**
     * The system recreates fragments through this public no-arg constructor, and this constructor
     * does not set activeLocale.
     */
    public EditorFragment() {
    }

    public void setEditMode(boolean state) {
        editMode = state;
    }

    /**
     * Get the timing tracker from the hosting activity for performance instrumentation.
     */
    private TimingTracker getTimingTracker() {
        // The host activity must implement ActivityItemProvider or the cast throws. Without an
        // activity a new tracker is returned that the host does not hold, so marks made while
        // detached do not reach it.
        if (getActivity() != null) {
            return ((ActivityItemProvider) getActivity()).getTimingTracker();
        }
        return new TimingTracker();
    }

    private JSONObject createMediaJson(Uri uri, boolean isVideo) {
        return createMediaJson(uri, isVideo, -1, -1);
    }

    private JSONObject createMediaJson(Uri uri, boolean isVideo, int width, int height) {
        return createMediaJson(uri, isVideo, width, height, 2);
    }

    /**
     * Builds the JSON record for locally captured media. The cover code reads keys written here
     * back, such as isVideo.
     */
    private JSONObject createMediaJson(Uri uri, boolean isVideo, int width, int height, int mediaType) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // offlineId is the creation time in milliseconds, so two records made in the same
            // millisecond get the same id.
            json.put("offlineId", System.currentTimeMillis());
            json.put("isVideo", isVideo);
            json.put("mediaType", mediaType);
            // default 4:3 aspect ratio
            json.put("p", 1.3333333730697632);
            if (uri != null) {
                String url = uri.toString();
                json.put("url", url);
                // Only file: URIs serve as their own thumbnail. Other schemes leave thumbUrl
                // unset.
                if (url != null && url.startsWith("file:")) {
                    json.put("thumbUrl", url);
                }
            }
            // The shorter overloads pass -1 for both when the size is not known.
            json.put("originalWidth", width);
            json.put("originalHeight", height);
        } catch (Exception e) {
            // A failing put is logged and the partly filled object is still returned. The result
            // is never null, because the object is created before any put.
            CrashReporter.logException(e);
        }
        return json;
    }

    public void setDraftCraft(JSONObject json) {
        craftJson = json;
        // isInstance is false while the fragment is detached, so in that case only the field is
        // updated.
        if (EditorActivity.class.isInstance(getActivity())) {
            ((EditorActivity) getActivity()).setItem(craftJson);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getArguments() != null) {
                // hideMenuButton follows the new-item argument and stays false when there are no
                // arguments.
                hideMenuButton = getArguments().getBoolean(INTENT_EXTRA_IS_NEW_ITEM, false);
            }

            // If the lookup throws, maxHeadlineLength keeps its default of 30 and the error is
            // only logged.
            maxHeadlineLength = AppResources.getInteger(com.garralix.android.R.integer.max_len_headline);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        if (getActivity() != null) {
            if (getActivity().getWindow() != null) {
                // Sets the flag on the whole host window, so the screen stays awake until
                // something clears it.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // Connectivity is sampled once, at creation.
        isNetwork = NetworkUtils.isAnyNetworkConnected(getContext());
        getTimingTracker().add("onCreateFragment");
    }

    public interface MediaClickListener {
        void onMediaClick(CardView sender, CustomImageView view, MediaItem holder, JSONObject json);
    }

    public interface DismissListener {
        void onRefresh();
    }

    /**
     * Updates the counter after each edit. The other two callbacks are empty.
     */
    private class CharCounterWatcher implements TextWatcher {

        TextView mHeadlineCounter;
        int mMaxLength;

        public CharCounterWatcher(TextView headlineCounter, int maxLength) {

            mHeadlineCounter = headlineCounter;
            mMaxLength = maxLength;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable etr) {

            if (etr != null) {

                // Shows "length / max": 12 characters against a limit of 30 give "12 / 30". The
                // length counts UTF-16 units, and the text is not cut at the limit.
                String cc = etr.length() + " / " + mMaxLength;

                mHeadlineCounter.setText(cc);

            } else {

                // A null Editable shows a count of zero against the same limit.
                mHeadlineCounter.setText("0" + " / " + mMaxLength);

            }
        }

    }

    class MaterialRow extends VisibilityController {
        View attachmentView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText editText, View checkboxView, Long id, boolean isGroup, View root) {
            super();
            // editText is the field inherited from VisibilityController. The check box view is
            // kept as attachmentView.
            this.editText = editText;
            this.attachmentView = checkboxView;
            this.id = id;
            this.isGroup = isGroup;
        }

        /**
         * Empty, so visibility requests have no effect on material rows.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean animate) {
        }
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int mWidthSpec;

        private int mHeightSpec;

        private Drawable mShadow;

        public ImageDragShadowBuilder(CustomImageView v, int cornerRadius) {
            super(v);
            Drawable drawable = v.getDrawable();
            // Only bitmap-backed images get a rounded copy as the shadow. Anything else, including
            // a missing drawable, gets a flat grey fill.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(v
                        .getContext().getResources(), ((BitmapDrawable) drawable)
                        .getBitmap());
                rounded.setCornerRadius(cornerRadius);
                mShadow = rounded;
            } else {
                mShadow = new ColorDrawable(0xFFCCCCCC);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // The shadow is twice the view's size: a 100 x 60 view gives a 200 x 120 shadow with
            // its touch point at 100, 60.
            mWidthSpec = getView().getWidth() * 2;
            mHeightSpec = getView().getHeight() * 2;

            // Bounds must be set before onDrawShadow, or the drawable draws into empty bounds.
            mShadow.setBounds(0, 0, mWidthSpec, mHeightSpec);

            outShadowSize.set(mWidthSpec, mHeightSpec);
            // Assuming the touch point is in the middle of the view
            outShadowTouchPoint.set(mWidthSpec / 2, mHeightSpec / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            mShadow.draw(canvas);
        }
    }

    interface ActionCallback {
        void onAction();
    }

    public interface Callback {
        void onDone();
    }

    private interface Action {
        void invoke();
    }

    private class ItemHolder {
        JSONObject json;
        View view;
    }

    boolean isReadOnly;

    private String showAdvancedLabel;

    private int craftColor;

    private int iceColor;

    private TextView offlineMessageText;

    private Button actionButton;

    private TextView captionLabelA;

    private boolean inflated;

    private int toolbarShadowSize;

    View coverProgressContainer;

    private RelativeLayout rootLayout;

    JSONObject coverMediaJson;

    private DismissListener listener;

    private FrameLayout contentContainer;

    /** The padded layout holding the editor's sections, inside the inflated editor. */
    private View contentLayout;

    private View contentView;

    private String mediaLabel;

    private String materialsHeaderString;

    private String stepsHeaderString;

    private String checkIcon;

    private String exclamationIcon;


    View editFrame;

    CraftLocale localizer;

    private boolean isLoading = false;

    boolean hasParentFragment = false;

    private String selectPictureLabel = StringResources.getString(R.string.select_picture_from, new Object[0]);

    boolean isMoving = false;

    Handler overlayResetHandler = new Handler();

    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);

    int activeIndex = -1;

    class MediaItem {
        Long id;
        JSONObject json;
        String url;
        int position;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            loadFromJson(json);
        }

        /**
         * Missing keys fall back to the org.json defaults: 0 for id and position, an empty string
         * for url, and false for both flags. uri is cleared so the item is backed only by the
         * JSON.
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
         * An item built from a Uri has no JSON, and its id stays null.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getTimingTracker().add("activityOpen");
        // Without an activity no view is created.
        if (getActivity() == null) {
            return null;
        }
        this.toolbarShadowSize = AppResources.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
        this.cornerRadius = AppResources.getDimensionPixelSize(R.dimen.direction_image_corner_radius);
        this.craftColor = AppResources.getColor(R.color.core_craft);
        this.iceColor = AppResources.getColor(R.color.core_ice);
        this.hasParentFragment = getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2);
        // The locale is taken from the parent fragment when there is one, otherwise from
        // craftJson, otherwise the default. loadLabels reads localizer, so it must run after this.
        if (this.hasParentFragment) {
            this.localizer = ((CraftItemFragment2) getParentFragment()).getLocale();
        } else {
            this.localizer = this.craftJson != null ? CraftLocale.fromJson(this.craftJson) : CraftLocale.getDefault();
        }
        // Until this runs, the label fields hold strings from the field initializers, which are
        // not tied to the craft's locale.
        loadLabels();

        // On wide screens content is laid out at the container width instead of the full screen
        // width.
        if (DeviceUtils2.isWideScreen(getContext())) {
            this.containerWidth = DeviceUtils2.getContainerWidth();
        } else {
            this.containerWidth = DeviceUtils2.getScreenWidth(getContext());
        }

        computeMediaSizes();

        // On a second onCreateView the existing container is reused instead of inflating again.
        // Its cover layout is reset first and then set to match whether cover media is present.
        if (this.contentContainer != null) {
            this.coverProgressContainer.setVisibility(View.GONE);
            updateCoverLayout(false);
            this.cameraView = new CustomCameraView(getAppContext());
            this.cameraView.setActivity(getActivity());
            setupModalCameraPreview();
            this.contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updateCoverLayout(this.coverMediaJson != null);
            // The inflated flag is set only when a listener exists to be notified. With no
            // listener the editor counts as not inflated even though the view is returned.
            if (this.listener != null) {
                this.listener.onRefresh();
                this.inflated = true;
            }
            return this.contentContainer;
        }
        // The editor layout is inflated right away only when the parent is on tab 1 or when
        // editMode is set. In every other case the container is returned empty.
        this.contentContainer = new FrameLayout(getContext());
        if (this.hasParentFragment && ((CraftItemFragment2) getParentFragment()).getTabIndex() == 1) {
            inflateEditor(inflater, savedInstanceState);
        } else if (this.editMode) {
            inflateEditor(inflater, savedInstanceState);
        } else {
            // Inflation is deferred until the editor is shown.
            this.pendingAction = new Runnable() {
                @Override
                public void run() {
                    EditorFragment.this.inflateEditor(inflater, savedInstanceState);
                }
            };
        }
        return this.contentContainer;
    }

    public void loadLabels() {
        this.cameraLabel = StringResources.getLocalizedString(this.localizer, R.string.camera, new Object[0]);
        this.galleryLabel = StringResources.getLocalizedString(this.localizer, R.string.gallery, new Object[0]);
        this.deleteLabel = StringResources.getLocalizedString(this.localizer, R.string.delete, new Object[0]);
        this.playVideoLabel = StringResources.getLocalizedString(this.localizer, R.string.play_video, new Object[0]);
        this.selectPictureLabel = StringResources.getLocalizedString(this.localizer, R.string.select_picture_from, new Object[0]);
        this.checkIcon = StringResources.getLocalizedString(this.localizer, R.string.icon_check, new Object[0]);
        this.exclamationIcon = StringResources.getLocalizedString(this.localizer, R.string.icon_exclamation_circle, new Object[0]);
        this.mediaLabel = StringResources.getLocalizedString(this.localizer, R.string.craft_item_image_upload, new Object[0]);
        this.materialsHeaderString = StringResources.getLocalizedString(this.localizer, R.string.header_materials, new Object[0]);
        this.stepsHeaderString = StringResources.getLocalizedString(this.localizer, R.string.header_steps, new Object[0]);
        this.boardHint = StringResources.getLocalizedString(this.localizer, R.string.new_board_hint, new Object[]{CraftApplication.getInstance().getCraftType().getCraftName()});
        this.viewLabel = StringResources.getLocalizedString(this.localizer, R.string.view, new Object[0]);
        this.moveUpLabel = StringResources.getLocalizedString(this.localizer, R.string.move_up, new Object[0]);
        this.moveDownLabel = StringResources.getLocalizedString(this.localizer, R.string.move_down, new Object[0]);
        this.coverPhotoLabel = StringResources.getLocalizedString(this.localizer, R.string.cover_photo, new Object[0]);
        this.completeBeforePublishLabel = StringResources.getLocalizedString(this.localizer, R.string.please_complete_the_following_before_publishing, new Object[0]);
        this.titleLabelText = StringResources.getLocalizedString(this.localizer, R.string.title, new Object[0]);
        this.materialsHeaderLabel = StringResources.getLocalizedString(this.localizer, R.string.header_materials, new Object[0]);
        this.stepsHeaderLabel = StringResources.getLocalizedString(this.localizer, R.string.header_steps, new Object[0]);
        this.selectBoardLabel = StringResources.getLocalizedString(this.localizer, R.string.select_a_board, new Object[0]);
        this.showAdvancedLabel = StringResources.getLocalizedString(this.localizer, R.string.show_advanced, new Object[0]);
    }

    private void inflateEditor(LayoutInflater inflater, Bundle savedInstanceState) {
        // Nothing is inflated unless the activity is active, and inflateEditor may run later
        // through pendingAction.
        if (isActivityActive()) {
            // With attachToRoot set to true, inflate returns the root passed in. contentView is
            // therefore the container itself, and later findViewById calls search the inflated
            // layout through it.
            this.contentView = getLayoutInflater().inflate(R.layout.fragment_editor, this.contentContainer, true);
            setupViews(inflater, savedInstanceState);
        }
    }

    void setupViews(LayoutInflater inflater, Bundle savedInstanceState) {
        getTimingTracker().add("inflate");
        // bindViews assigns the fields that initViews, initSections and the later steps read, so
        // it must run first.
        bindViews();
        getTimingTracker().add("setupViewsBg");
        initViews(inflater, savedInstanceState);
        this.rootLayout.requestFocus();
        // Scrolling is locked during setup and released 600 ms later by the posted task at the end
        // of this method.
        this.scrollView.scrollLocked = true;
        initSections();
        if (this.listener != null) {
            this.listener.onRefresh();
            this.inflated = true;
        }
        applyLocale(this.localizer, true);
        applyStrings(this.activeLocale);
        refreshToolbar();
        hideLoadingDialog();

        this.scrollView.postDelayed(() -> scrollView.scrollLocked = false, 600L);
    }

    private void initSections() {
        this.contentSectionViews = new ArrayList<>();
        this.contentSectionViews.add(this.materialsHeader);
        this.contentSectionViews.add(this.dragLayout);
        this.contentSectionViews.add(this.materialsButtonsContainer);
        this.contentSectionViews.add(this.stepsHeader);
        this.contentSectionViews.add(this.directionsContainer);
        this.contentSectionViews.add(this.directionsButtonsContainer);
        this.contentSectionViews.add(this.publishButton);
        this.contentSectionViews.add(contentView.findViewById(R.id.materials_header_spacing));
        this.contentSectionViews.add(contentView.findViewById(R.id.directions_header_spacing));

        // Sections are shown (showContent's flag has no effect) for a craft that is neither new
        // nor translated, which records "newCraft" as false. optString with a
        // null fallback returns null only when "translatedFrom" is absent. craftJson must be
        // non-null here, because it is dereferenced without a check.
        if (!this.craftJson.optBoolean("newCraft", false) && !(this.craftJson.optString("translatedFrom", null) != null)) {
            showContent(false, (Animator.AnimatorListener) null);
            try {
                // When this branch runs, "newCraft" was already absent or false; the put records
                // false explicitly. Any exception from put is only logged and does not stop setup.
                this.craftJson.put("newCraft", false);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    private void bindViews() {
        if (isActivityActive()) {
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.main_layout);
            videoEditorSection = contentView.findViewById(R.id.video_editor_section);
            changeThemeButton = contentView.findViewById(R.id.btn_change_theme);
            changeThemeButton.setOnClickListener(clicked -> openThemePicker());
            changeSongButton = contentView.findViewById(R.id.btn_change_song);
            changeSongButton.setOnClickListener(clicked -> openMusicPicker());
            publishButton = (Button) contentView.findViewById(R.id.btn_publish);
            musicPickerContainer = (ViewGroup) contentView.findViewById(R.id.music_picker_view_container);
            creatingVideoMessage = contentView.findViewById(R.id.creating_video_msg_text_view);
            // The buffering message starts hidden and fully transparent, so showView can bring it
            // in from zero.
            creatingVideoMessage.setVisibility(View.GONE);
            creatingVideoMessage.setAlpha(0);
            coverImage = (CustomImageView) contentView.findViewById(R.id.image_view_video_editor);
            contentView.findViewById(R.id.video_editor_icon_play).setOnClickListener(clicked -> VideoPlayerActivity.start(getContext(), craftJson, null, craftId));
            videoEditorTitle = (TextView) contentView.findViewById(R.id.video_editor_section_header_title);
            coverImage.setOnClickListener(clicked -> coverImage.togglePlayback());
            coverImage.setMuteKey("editor_video_player_mute", true);
            coverImage.setCraftMediaPlayerListener(new PlaybackListener() {
                @Override
                public void onPrepared() {
                }

                @Override
                public void onError(Throwable error, Uri uri) {
                    ViewAnimations.fadeOutIfVisible(EditorFragment.this.creatingVideoMessage);
                }

                @Override
                public void onFirstFrame() {
                    ViewAnimations.fadeOutIfVisible(EditorFragment.this.creatingVideoMessage);
                }

                @Override
                public void onBuffering(int percent) {
                    // Playback callbacks can arrive when creatingVideoMessage is null, so this case is
                    // ignored.
                    if (EditorFragment.this.creatingVideoMessage == null) {
                        return;
                    }
                    // The message is shown only when it is not already visible, so repeated
                    // buffering updates do not restart the animation.
                    if (EditorFragment.this.creatingVideoMessage.getVisibility() != View.VISIBLE) {
                        ViewAnimations.fadeIn(EditorFragment.this.creatingVideoMessage);
                    }
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onComplete() {
                }
            });

            videoTrimmerContainer = (FrameLayout) contentView.findViewById(R.id.video_trimmer_container);
            advancedContainer = contentView.findViewById(R.id.advanced_container);
            headerTopSpacing = contentView.findViewById(R.id.header_top_spacing);
            headerTopSpacing.setVisibility(View.GONE);
            advancedHeader = contentView.findViewById(R.id.advanced_header);
            advancedContainer.setVisibility(View.GONE);
            advancedHeader.setVisibility(View.GONE);
            advancedHeaderTitle = (TextView) contentView.findViewById(R.id.advanced_header_title);
            advancedHeaderIcon = (TextView) contentView.findViewById(R.id.advanced_header_icon);
            if (isActivityActive()) {
                screenHeight = DisplayUtils.getDisplayMetrics(getActivity()).heightPixels;
            }

            editPhotoLocationText = (TextView) this.contentView.findViewById(R.id.edit_photo_msg_container_text_view);
            addText = (TextView) this.contentView.findViewById(R.id.create_collection_text_view);

            offlineMessageContainer = this.contentView.findViewById(R.id.offline_message_container);
            offlineMessageText = (TextView) this.offlineMessageContainer.findViewById(R.id.offline_message_text_view);
            secondaryLabel = (TextView) this.offlineMessageContainer.findViewById(R.id.offline_message_text_view_subtitle);
            this.offlineMessageContainer.setAlpha(0.0f);
            editFrame = this.contentView.findViewById(R.id.onboarding_editor_view);
            this.snackbarContainer = this.undoBar = this.contentView.findViewById(R.id.snackbar_container);

            View popupView = getInflater().inflate(R.layout.view_tooltip, null);

            this.popupLabel = (TextView) popupView.findViewById(R.id.text_view_tooltip);
            this.popupOffset = AppResources.getDimensionPixelOffset(R.dimen.tooltip_margin_top);
            this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setContentView(popupView);
            this.popupWindow.setBackgroundDrawable(null);

            this.titleSection = this.contentView.findViewById(R.id.tf_title_container);
            this.descriptionSection = this.contentView.findViewById(R.id.tf_subtitle_container);
            this.storySection = this.contentView.findViewById(R.id.tf_description_container);
            this.materialsHeader = this.contentView.findViewById(R.id.materials_section_header);
            // This cast requires the header's parent to be a LinearLayout. A different parent type
            // would throw ClassCastException here.
            this.rowOffset = ((LinearLayout.LayoutParams) this.materialsHeader.getLayoutParams()).topMargin;
            this.stepsHeader = this.contentView.findViewById(R.id.directions_section_header);
            this.highlightColor = AppResources.getColor(R.color.editor_hightlight_color);
            this.fadeColor = AppResources.getColor(R.color.editor_hightlight_error_color);
            this.publishSection = this.rootLayout.findViewById(R.id.publish_container);
            this.overlayColor = AppResources.getColor(R.color.overlay_color);
            this.removeButtonSize = AppResources.getDimensionPixelSize(R.dimen.editor_edit_text_btn_remove_size);
            this.buttonPaddingH = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
            this.directionImageMargin = this.cardMargin = AppResources.getDimensionPixelOffset(R.dimen.spacing_medium);
            computeDirectionImageSize();
            this.spacingLarge = AppResources.getDimensionPixelSize(R.dimen.spacing_large);
            this.spacingXLarge = AppResources.getDimensionPixelSize(R.dimen.spacing_xlarge);
            this.buttonPaddingV = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
            this.spacingXxLarge = AppResources.getDimensionPixelSize(R.dimen.spacing_xxlarge);
            this.cellMargin = this.spacingLarge;
            this.createFolderContainer = this.contentView.findViewById(R.id.collections_container);
            this.createFolderOverlay = this.contentView.findViewById(R.id.collections_add_container);
            this.createFolderPanel = this.contentView.findViewById(R.id.collections_add_container_form);
            this.cancelFolderButton = (Button) this.contentView.findViewById(R.id.collections_add_container_close_button);
            this.createFolderButton = (Button) this.contentView.findViewById(R.id.collections_add_container_save_button);
            this.folderNameInput = (EditText) this.contentView.findViewById(R.id.collections_add_container_edit_text);
            this.cancelFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditorFragment.this.hideCreateFolderInput();
                }
            });
            View actionsContainer = this.contentView.findViewById(R.id.cover_layout_container);
            this.viewListB = new ArrayList<>();
            this.viewListB.add(actionsContainer);
            this.viewListB.add(this.titleSection);
            this.viewListB.add(this.descriptionSection);
            this.viewListB.add(this.storySection);
            this.viewListB.add(this.dragLayout);
            this.viewListB.add(this.materialsHeader);
            this.viewListB.add(this.materialsButtonsContainer);
            this.viewListB.add(this.stepsHeader);
            this.viewListB.add(this.directionsButtonsContainer);
            this.viewListB.add(this.createFolderContainer);
            this.viewListB.add(this.keepOfflineContainer);
            this.viewListB.add(this.addDirectionButton);
            this.viewListB.add(this.addDirectionGroupButton);
            this.viewListB.add(this.addMaterialButton);
            this.viewListB.add(this.addMaterialGroupButton);
            loadAutomations();
            // In debug builds the root layout gives up focus and stays unfocusable.
            if (Logger.DEBUG) {
                this.rootLayout.clearFocus();
                this.rootLayout.setFocusable(false);
            }
        }
    }

    private void openMusicPicker() {
        if (this.musicPicker != null) {
            this.musicPicker.show();
        }
    }

    private void openThemePicker() {
        if (this.themes != null) {
            // Any playing preview is paused before the dialog is shown.
            pausePreviewIfNeeded();
            // The theme dialog is built once and reused on later opens. The picker does nothing
            // while themes is null.
            if (this.dialog == null) {
                this.dialog = DialogHelper.showThemeDialog(getActivity(), this.themes, new DialogHelper.OnThemeSelectedListener() {
                    @Override
                    public void onThemeSelected(JSONObject theme) {
                        EditorFragment.this.applyAudioAndTheme(EditorFragment.this.audioTrackId, theme.optString("id"));
                    }
                });
            }
            if (this.dialog != null) {
                this.dialog.show();
            }
        }
    }

    private void showOverlay() {
        dismissTooltip();
        // Text fields stay disabled while the overlay is up and are re-enabled in hideOverlay.
        for (GalleryStrip row : this.directionStrips) {
            row.editText.setEnabled(false);
        }
        // A fade still running from a previous show or hide is cancelled first. Otherwise two
        // alpha animations would drive the same views at once.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        hideKeyboard();
        blockScrollTouch();
        // The dim views are created lazily and kept for later shows.
        if (this.headerView == null) {
            this.headerView = new View(getContext());
            this.headerView.setBackgroundResource(R.color.transparent_black_60);
        }
        if (this.footerView == null) {
            this.footerView = new View(getContext());
            this.footerView.setBackgroundResource(R.color.transparent_black_60);
        }
        this.headerView.setAlpha(0.0f);
        this.headerView.setVisibility(View.VISIBLE);
        this.footerView.setAlpha(0.0f);
        this.footerView.setVisibility(View.VISIBLE);
        this.editPhotoMessageContainer.setAlpha(0.0f);
        this.editPhotoMessageContainer.setVisibility(View.VISIBLE);
        // The header dims everything above the directions container, measured in absolute position
        // minus the current scroll offset. An absolute top of 900 with scrollOffset 300 gives a
        // 600 px header.
        int headerHeight = UiHelper.getAbsoluteTop(this.directionsContainer) - this.scrollOffset;

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        this.headerView.setLayoutParams(headerParams);
        int footerHeight = this.footerFrame.getBottom() - UiHelper.getAbsoluteTop(this.createFolderContainer) + this.scrollOffset + this.buttonPaddingH;
        // The footer covers from the top of the folders container down to the bottom of
        // footerFrame, shifted by the scroll offset and extended by the inset padding. With bottom
        // 2000, container top 1500, scrollOffset 300 and padding 16, the height is 2000 - 1500 +
        // 300 + 16 = 816 px.
        android.widget.FrameLayout.LayoutParams footerParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, footerHeight, Gravity.BOTTOM | Gravity.LEFT);
        this.footerView.setLayoutParams(footerParams);
        // A view that already has a parent cannot be added again without an exception, so the dim
        // views are attached only on first use.
        if (this.headerView.getParent() == null) {
            this.footerFrame.addView(this.headerView);
        }
        if (this.footerView.getParent() == null) {
            this.footerFrame.addView(this.footerView);
        }
        this.animatorSet = new AnimatorSet();
        // Each animator is given only an end value, so it animates from the current alpha. That
        // alpha was set to 0 just above, which makes this a fade-in from transparent.
        this.animatorSet.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(this.headerView, "alpha", new float[]{1.0f}),
                ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{1.0f}),
                ObjectAnimator.ofFloat(this.editPhotoMessageContainer, "alpha", new float[]{1.0f})});
        this.animatorSet.setInterpolator(new AccelerateInterpolator());
        this.animatorSet.setDuration((long) this.animDuration);
        this.animatorSet.start();
    }

    private void hideOverlay() {
        restoreKeyboard();
        // A running show animation is cancelled first, so the fade-out starts from a settled state
        // rather than racing the fade-in.
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        for (GalleryStrip row : this.directionStrips) {
            row.editText.setEnabled(true);
        }
        this.animatorSet = new AnimatorSet();
        // Explicit start and end values make the fade-out always run from fully opaque, whatever
        // alpha the views were left at.
        this.animatorSet.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(this.headerView, "alpha", new float[]{1.0f, 0.0f}),
                ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{1.0f, 0.0f}),
                ObjectAnimator.ofFloat(this.editPhotoMessageContainer, "alpha", new float[]{1.0f, 0.0f})});
        this.animatorSet.setDuration((long) this.animDuration);
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.start();
        // Every pending callback on overlayResetHandler is dropped before the new delayed reset is posted. A
        // reset posted by an earlier hide therefore cannot fire while this fade is still running.
        this.overlayResetHandler.removeCallbacksAndMessages(null);
        // The overlay views become GONE only after the fade has had animDuration to finish. Hiding
        // them immediately would cut the animation off.
        this.overlayResetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditorFragment.this.unblockScrollTouch();
                EditorFragment.this.renumberDirections();
                if (EditorFragment.this.headerView != null) {
                    EditorFragment.this.headerView.setVisibility(View.GONE);
                }
                if (EditorFragment.this.footerView != null) {
                    EditorFragment.this.footerView.setVisibility(View.GONE);
                }
                EditorFragment.this.editPhotoMessageContainer.setVisibility(View.GONE);
            }
        }, (long) this.animDuration);
    }

    public AttachmentSearchPopup getCollectionsPicker() {
        if (this.collectionsPicker == null) {
            // A null itemId is passed to the picker as 0. The picker is created and localized only
            // on first use and reused afterwards.
            long id = this.itemId != null ? this.itemId.longValue() : 0L;
            this.collectionsPicker = new AttachmentSearchPopup(getContext(), this.contentView, id, craftId);
            this.collectionsPicker.setExpanded(false);
            this.collectionsPicker.localize(this.localizer);
        }
        return this.collectionsPicker;
    }

    public boolean shouldStabilizeVideo() {
        // Stabilization defaults to true both when there is no pendingJson and when the key is
        // missing.
        return this.pendingJson != null ? this.pendingJson.optBoolean("stabilizeVideo", true) : true;
    }

    boolean scrollUpdatePending;

    int rowsBottomSpacing;

    private View mainLayoutDivider;

    private TextView addIngredientsButtonText;

    private TextView recordStepButtonText;

    private TextView materialsHeaderTitle;

    private TextView directionsHeaderTitle;

    private TextView addMaterialGroupText;

    private TextView addDirectionGroupText;

    private TextView addMaterialLabel;

    JSONObject extraJson;

    private String pendingText;

    private View overlayView;

    private View addDirectionRecordButton;

    private ViewStub userGalleryStub;

    private TextView addDirectionLabel;

    private TextView collectionTitle;

    private TextView syncOnlyWifiText;

    private TextView infoLabel;

    private TextView summaryLabel;

    private TextView writeStepButtonText;

    private boolean pendingUpdate;

    private TextView captionText;

    private TextView toolbarTitleText;

    private CustomDragLinearLayout dragLayout;

    private CustomDragLinearLayout directionsContainer;

    private View materialsButtonsContainer;

    private View directionsButtonsContainer;

    private FrameLayout coverPhotoPreviewContainer;

    TextView progressLabel;

    private View addMaterialButton;

    private View addMaterialGroupButton;

    private View addDirectionButton;

    private View addDirectionGroupButton;

    private View addDirectionPictureButton;

    private View coverIconsContainer;

    private View coverIconsFeedback;

    private int cardMargin;

    private RelativeLayout mainLayout;

    /**
     * Height in pixels of the band at the top of the scroll content. It comes from the parent's
     * top padding or the "scrollViewTopPadding" argument. Scroll positions inside it keep the
     * toolbar pinned and drive the elevation ramp.
     */
    private int scrollOffset;

    private String appName;

    private View contentRoot;

    private EditText titleEdit;

    private EditText subtitleField;

    private EditText descriptionField;

    private View createFolderContainer;

    private int buttonPaddingV;

    private int buttonPaddingH;

    private int cropInnerPadding;

    private int dangerColor;

    private int successColor;

    private ViewStub galleryStub;

    private int galleryImageSize;

    private GalleryStrip activeCallback;

    private VideoView coverVideo;

    private SwitchCompat offlineSwitch;

    private View keepOfflineContainer;

    private int dragHighlightColor;

    private IconTextView coverCheckIcon;

    private IconTextView titleCheckIcon;

    private IconTextView materialsCheckIcon;

    private IconTextView directionsCheckIcon;

    private IconTextView collectionsCheckIcon;

    private int checkColor;

    private List<IconTextView> checkIcons;

    private int formErrorColor;

    private View footerSection;

    private View publishSection;

    private View storySection;

    private View collectionSection;

    private List<View> sectionViews;
    private List<View> viewListB;
    private List<View> contentSectionViews;

    private ViewStub publishMessageStub;

    private View publishMessageInner;

    private com.facebook.rebound.Spring publishMessageSpring;

    private View dragPlaceholder;

    private FrameLayout footerFrame;

    private View editPhotoMessageContainer;

    boolean isEditing;

    long collectionIdToSelect;

    boolean isExistingCraft;

    View addIngredientsButton;

    private int previousScrollY = 0;

    /**
     * In the scroll listener this is the distance the toolbar has slid up. It is clamped to
     * 0..scrollOffset before being applied.
     */
    private int toolbarSlide = 0;

    List<GalleryStrip> directionStrips = new ArrayList<>();

    private boolean isFlipped = false;

    private com.facebook.rebound.SpringSystem publishSpringSystem = com.facebook.rebound.SpringSystem.create();

    Map<View, GalleryStrip> directionByView = new HashMap<>();

    int lastSelectedIndex = 0;

    List<JSONObject> mediaCache = new ArrayList<>();

    int valueActionUp = 0;

    private int currentScrollY;

    List<GalleryStrip> directionRows = new ArrayList<>();

    int currentIndex = -1;

    boolean automationsLoading = false;

    /**
     * Wires every view of the editor, then loads the craft. The "EditorFragment.JSON_CRAFT_ITEM"
     * string argument wins; otherwise the parent's craft or the bundle-cached one is used. A newer
     * offline copy with the same id replaces either. An empty draft is created when none of these
     * exist.
     */
    private void initViews(LayoutInflater inflater, Bundle savedInstanceState) {

        initState();

        rowsBottomSpacing = AppResources.getDimensionPixelSize(
                R.dimen.editor_rows_bottom_spacing);

        contentRoot.findViewById(R.id.button_record_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAnimated(true);
            }
        });

        writeStepButtonText = (TextView) contentRoot.findViewById(R.id.button_write_step_step_text_view);
        recordStepButtonText = (TextView) contentRoot.findViewById(R.id.button_record_step_text_view);
        addIngredientsButtonText = (TextView) contentRoot.findViewById(R.id.button_add_ingredients_text_view);
        materialsHeaderTitle = (TextView) contentRoot.findViewById(R.id.materials_section_header_title);
        directionsHeaderTitle = (TextView) contentRoot.findViewById(R.id.directions_section_header_title);
        addMaterialGroupText = (TextView) contentRoot.findViewById(R.id.btn_add_material_group_text_view);
        addDirectionGroupText = (TextView) contentRoot.findViewById(R.id.btn_add_direction_group_text_view);
        addMaterialLabel = (TextView) contentRoot.findViewById(R.id.btn_add_material_text_view);
        addDirectionLabel = (TextView) contentRoot.findViewById(R.id.btn_add_direction_text_view);
        collectionTitle = (TextView) contentRoot.findViewById(R.id.collection_title);
        syncOnlyWifiText = (TextView) contentRoot.findViewById(R.id.sync_only_wifi_text_view);

        contentRoot.findViewById(R.id.button_write_new_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section row is added first. Direction rows are added only in onAnimationEnd,
                // after the sections have animated into view.
                addSectionRow(false, false);
                showContent(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addDirectionRows(true, false);
                    }
                });
            }
        });

        mainLayoutDivider = contentRoot.findViewById(R.id.main_layout_divider);

        toolbar = (Toolbar) contentRoot.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, 0.0F);
        toolbarTitleText = (TextView) contentRoot.findViewById(R.id.toolbar_title_text_view);
        toolbarTitleText.setVisibility(View.GONE);
        toolbarMenuButton = contentRoot.findViewById(R.id.toolbar_icon_menu);


        final View menuAnchor = contentRoot.findViewById(R.id.toolbar_icon_menu_anchor_view);
        toolbarMenuButton.setOnClickListener(v -> {
            //creating a popup menu
            PopupMenu popup = new PopupMenu(getActivity(), menuAnchor, Gravity.TOP | Gravity.END);
            //inflating menu from xml resource
            popup.getMenuInflater().inflate(R.menu.menu_editor, popup.getMenu());
            // The menu is rebuilt on every tap, so checked states always reflect the current
            // session settings when it opens.
            popup.getMenu().findItem(R.id.action_sync_on_wifi).setChecked(SessionManager.getInstance().isSyncOnlyOnWifi());
            MenuItem item = popup.getMenu().findItem(R.id.action_video_stabilization);
            // The video stabilization entry is shown only while automationsLoading is set;
            // otherwise it is hidden rather than left unchecked.
            if (automationsLoading) {
                item.setChecked(shouldStabilizeVideo());
            } else {
                item.setVisible(false);
            }

            item = popup.getMenu().findItem(R.id.action_change_language);
            try {
                // Three spaces are appended so the last one can be covered by the flag ImageSpan
                // (span from length-1 to length), leaving a two-space gap before the flag. The
                // drawable's bounds must be set or the span draws at zero size.
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(
                        StringResources.getString(R.string.change_language, new Object[]{localizer}) + "   ");
                Drawable d = getResources().getDrawable(FlagResources.getFlagResource(activeLocale.getLocale()));
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                spanBuilder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                        spanBuilder.length() - 1, spanBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(spanBuilder);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }


            //adding click listener
            popup.setOnMenuItemClickListener(EditorFragment.this::handleMenuItem);
            //displaying the popup
            popup.show();
        });

        if (hideMenuButton) {
            toolbarMenuButton.setVisibility(View.GONE);
        } else {
            toolbarMenuButton.setVisibility(View.VISIBLE);
        }

        saveButton = (TextView) toolbar.findViewById(R.id.toolbar_icon_save);
        // the label keeps its own colour while saving and after
        saveTextColor = savingTextColor = saveButton.getCurrentTextColor();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCraft(true);
            }
        });

        sectionViews = new ArrayList<>();

        checkIcons = new ArrayList<>();

        offlineSwitch = (SwitchCompat) contentRoot.findViewById(R.id.offline_switch);


        // The switch starts from the sync-only-on-Wi-Fi setting; toggling it calls
        // setSyncOnlyOnWifi.
        boolean offline = SessionManager.getInstance().isSyncOnlyOnWifi();
        offlineSwitch.setChecked(offline);
        offlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setSyncOnlyOnWifi(isChecked));
        // setupCreateFolderButton runs 400 ms later, not during initViews.
        postDelayed(400L, () -> setupCreateFolderButton());

        coverVideo = (VideoView) contentRoot.findViewById(R.id.cover_video);

        // setup char counters
        int titleValue = AppResources.getInteger(R.integer.max_len_title);
        int descriptionValue = AppResources.getInteger(R.integer.max_len_description);
        int tipsValue = AppResources.getInteger(R.integer.max_len_recipe_story);

        // Each CharCounterWatcher only displays "length / max"; it does not cut the text at max.
        CharCounterWatcher cw = null;
        titleEdit = (EditText) contentRoot.findViewById(R.id.tf_title);
        TextView counter = (TextView) contentRoot.findViewById(R.id.tf_title_counter);
        cw = new CharCounterWatcher(counter, titleValue);
        titleEdit.addTextChangedListener(cw);

        titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Embedded: the parent shows the title. Standalone: the own toolbar title is
                // refreshed, and only once toolbarTitleText exists.
                if (hasParentFragment) {
                    ((CraftItemFragment2) getParentFragment()).setPreviewText(titleEdit.getText().toString());
                } else if (toolbarTitleText != null) {
                    updateTitleText();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        subtitleField = (EditText) contentRoot.findViewById(R.id.tf_subtitle);
        counter = (TextView) contentRoot.findViewById(R.id.tf_subtitle_counter);
        cw = new CharCounterWatcher(counter, descriptionValue);
        subtitleField.addTextChangedListener(cw);
        descriptionField = (EditText) contentRoot.findViewById(R.id.tf_description);
        counter = (TextView) contentRoot.findViewById(R.id.tf_description_counter);
        cw = new CharCounterWatcher(counter, tipsValue);
        descriptionField.addTextChangedListener(cw);

        coverCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_cover_photo);
        coverCheckIcon.setVisibility(View.GONE);
        materialsCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_materials);
        materialsCheckIcon.setVisibility(View.GONE);
        titleCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_title);
        titleCheckIcon.setVisibility(View.GONE);
        directionsCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_direction);
        directionsCheckIcon.setVisibility(View.GONE);
        collectionsCheckIcon = (IconTextView) contentRoot.findViewById(R.id.icon_check_collections);
        collectionsCheckIcon.setVisibility(View.GONE);
        checkColor = validColor = AppResources.getColor(R.color.form_check_color);
        dangerColor = AppResources.getColor(R.color.danger);
        successColor = filledIconColor = AppResources.getColor(R.color.success);
        formErrorColor = errorColor = AppResources.getColor(R.color.form_check_color_error);
        coverIconsContainer = contentRoot.findViewById(R.id.cover_photo_icons_container);
        coverIconsFeedback = contentRoot.findViewById(R.id.cover_photo_icons_container_touch_feedback);
        cameraIcon = contentRoot.findViewById(R.id.icon_camera);

        scrollView = (ObservableScrollView) contentRoot.findViewById(R.id.content_scroll_view);
        // Slides the toolbar out while scrolling down and raises its elevation with the scroll position.
        scrollView.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrolled(int l, int t) {

                // Scroll events are ignored while a row is being dragged, so drag scrolling does
                // not move the toolbar or change its elevation.
                if (!isDragging) {
                    currentScrollY = scrollView.getScrollY();
                    // Top band: scrollY at or below 0 when embedded, at or below scrollOffset when
                    // standalone. Here the toolbar is pinned (translation 0) and the slide
                    // distance resets to 0.
                    if ((hasParentFragment && currentScrollY <= 0) || ((!hasParentFragment) && currentScrollY <= scrollOffset)) {
                        previousScrollY = currentScrollY;
                        if (hasParentFragment) {
                            ((CraftItemFragment2) getParentFragment()).updateHeaderOffset(currentScrollY, 0.0F);
                        } else {
                            toolbar.setTranslationY(0);
                            toolbarSlide = 0;
                        }
                    } else {

                        // Past the band the slide distance is clamped to 0..scrollOffset and
                        // applied as a negative translation, through the parent when embedded.
                        // Only then is it advanced by t, so each event shows the distance
                        // accumulated up to the previous one. It grows only while below
                        // scrollOffset with t positive, and shrinks only while above 0 with t
                        // negative.
                        if (hasParentFragment) {
                            if (toolbarSlide > scrollOffset) {
                                toolbarSlide = scrollOffset;
                            } else if (toolbarSlide < 0) {
                                toolbarSlide = 0;
                            }
                            if (hasParentFragment) {
                                ((CraftItemFragment2) getParentFragment()).updateHeaderOffset(currentScrollY, -toolbarSlide);
                            }
                            else toolbar.setTranslationY(-toolbarSlide);

                            if ((toolbarSlide < scrollOffset && t > 0) ||
                                    (toolbarSlide > 0 && t < 0)) {
                                toolbarSlide += t;
                            }
                        } else {
                            if (toolbarSlide > scrollOffset) {
                                toolbarSlide = scrollOffset;
                            } else if (toolbarSlide < 0) {
                                toolbarSlide = 0;
                            }

                            toolbar.setTranslationY(-toolbarSlide);


                            if ((toolbarSlide < scrollOffset && t > 0) ||
                                    (toolbarSlide > 0 && t < 0)) {
                                toolbarSlide += t;
                            }
                        }
                    }

                    if (!hasParentFragment) {
                        // Elevation ramps linearly across the band and is then scaled by
                        // selectedIndex. With scrollOffset 200 and scrollY 50 it is 0.25 ×
                        // selectedIndex. Negative scroll gives 0, and scrollY at or past
                        // scrollOffset gives the full selectedIndex. When scrollOffset is 0 or
                        // less the middle case never matches, so there is no division by zero.
                        float elevation = currentScrollY < 0 ? 0 : currentScrollY >= 0 && currentScrollY < scrollOffset ? (float) currentScrollY / scrollOffset : 1.0f;
                        elevation *= selectedIndex;
                        // setElevation is called only when the value changed, since this runs on
                        // every scroll event.
                        if (elevation != ViewCompat.getElevation(toolbar)) {
                            ViewCompat.setElevation(toolbar, elevation);
                        }
                    }

                    onScrollPositionChanged(currentScrollY);
                    previousScrollY = currentScrollY;

                    // Only when scrollUpdatePending is set, updatePreviewVisibility is posted to
                    // run 60 ms after this event.
                    if (scrollUpdatePending) {
                        scrollView.removeCallbacks(EditorFragment.this::updatePreviewVisibility);
                        scrollView.postDelayed(EditorFragment.this::updatePreviewVisibility, 60L);
                    }
                }
            }
        });

        // Touching a drag container moves focus to mainLayout and hides the keyboard.
        CustomDragLinearLayout.DragListener dragListener = new CustomDragLinearLayout.DragListener() {
            @Override
            public void onContainerTouch() {
                mainLayout.requestFocus();
                KeyboardUtils.hideKeyboardFor(getActivity());
            }
        };
        directionsContainer = (CustomDragLinearLayout) contentRoot.findViewById(R.id.directions_container);
        directionsContainer.setContainerScrollView(scrollView);
        directionsContainer.setCustomDragLinearLayoutListener(dragListener);
        // onSwap fires once per neighbour swap during a drag. from keeps the position where the
        // drag started; to keeps the latest one. The backing list is reordered only once, in
        // onDragEnd.
        directionsContainer.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            int from = -1;
            int to = -1;

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                if (from == -1) {
                    from = firstPosition;
                }
                to = secondPosition;


            }

            @Override
            public void onDragStart() {
                isDragging = true;
                blockScrollTouch();
            }

            @Override
            public void onDragEnd() {

                isDragging = false;
                unblockScrollTouch();

                // A drag without swaps leaves both at -1 and changes nothing. Otherwise the item
                // moves in one remove-then-insert: [A, B, C] with from 0 and to 2 becomes [B, C,
                // A]. This keeps directionStrips in the container's order before photos are
                // renumbered. Both reset to -1 so the next drag starts fresh.
                if (from != -1 && to != -1) {

                    GalleryStrip movedStrip = directionStrips.get(from);
                    directionStrips.remove(from);
                    directionStrips.add(to, movedStrip);
                    renumberDirections();
                    updateCompletionScore();
                    from = -1;
                    to = -1;

                }
            }
        });

        dragLayout = (CustomDragLinearLayout) contentRoot.findViewById(R.id.materials_container);
        dragLayout.setContainerScrollView(scrollView);
        dragLayout.setCustomDragLinearLayoutListener(dragListener);
        // Same swap bookkeeping as the directions container, applied to materialRows, with no
        // renumbering.
        dragLayout.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            int from = -1;
            int to = -1;

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                if (from == -1) {
                    from = firstPosition;
                }
                to = secondPosition;


            }

            @Override
            public void onDragStart() {
                isDragging = true;
                blockScrollTouch();

            }

            @Override
            public void onDragEnd() {

                isDragging = false;
                unblockScrollTouch();

                if (from != -1 && to != -1) {

                    MaterialRow movedRow = materialRows.get(from);
                    materialRows.remove(from);
                    materialRows.add(to, movedRow);
                    updateCompletionScore();
                    from = -1;
                    to = -1;

                }
            }
        });

        if (!hasParentFragment) {
            modalContainer = (ModalContainerView) contentRoot.findViewById(R.id.modal_camera_view);
            modalContainer.setIsEditor(true);
        }

        setupModalContainer();

        coverContainer = (FrameLayout) contentRoot.findViewById(R.id.cover_photo_container);
        coverPhotoPreviewContainer = (FrameLayout) contentRoot.findViewById(R.id.cover_photo_preview_container);
        coverImageView = (CustomImageView) contentRoot.findViewById(R.id.cover_photo);
        coverImageView.setDisplayOptions(false, false);
        coverImageView.setVideoAutoPlayable(false);
        captionText = (TextView) contentRoot.findViewById(R.id.cover_photo_hint_text_view);
        coverProgressContainer = contentRoot.findViewById(R.id.cover_photo_progress_container);
        progressLabel = (TextView) contentRoot.findViewById(R.id.cover_photo_progress_text_view);
        progressBar = (ProgressBar) contentRoot.findViewById(R.id.cover_photo_progress_bar);

        materialsButtonsContainer = contentRoot.findViewById(R.id.materials_section_buttons_container);

        addMaterialButton = contentRoot.findViewById(R.id.btn_add_material);
        addMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRowAndFocus(true);
            }
        });
        addMaterialGroupButton = contentRoot.findViewById(R.id.btn_add_material_group);
        addMaterialGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBlankRow(true);
            }
        });

        directionsButtonsContainer = contentRoot.findViewById(R.id.directions_section_buttons_container);

        addDirectionRecordButton = contentRoot.findViewById(R.id.btn_add_direction_record);

        // Without a camera the record button is hidden instead of wired.
        if (DeviceUtils.hasCamera()) {
            addDirectionRecordButton.setOnClickListener(v -> openRecordMode(addDirectionRecordButton, false));
        } else {
            addDirectionRecordButton.setVisibility(View.GONE);
        }

        addDirectionPictureButton = directionsButtonsContainer.findViewById(R.id.btn_add_direction_picture);
        addDirectionPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirectionRows(true, true);
            }
        });
        addDirectionButton = directionsButtonsContainer.findViewById(R.id.btn_add_direction);
        addDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDirectionRows(true, false);
            }
        });

        // Landscape tablets below KitKat get the _rtl backgrounds; every other case uses the
        // default ones.
        if (isLandscapeTablet()) {
            if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
            } else {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction_rtl);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo_rtl);
            }
        } else {
            addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
            addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
        }

        final int minEditorButtonWidth = AppResources.getDimensionPixelSize(
                R.dimen.min_editor_button_width);

        // Both layout listeners are registered only above API 15 (ICE_CREAM_SANDWICH_MR1). Below
        // it, the modal container keeps its visibility and the buttons keep their own widths.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The modal container is hidden right after its first layout pass; the listener
            // removes itself, so this runs once.
            modalContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    UiHelper.removeLayoutListener(modalContainer, this);
                    modalContainer.setVisibility(View.GONE);
                }
            });


            // Gives the material, direction and publish buttons a common width once they are laid out.
            addMaterialButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener stays registered until the material button is visible and
                    // loadingView is gone, so widths are measured from the loaded layout. It then
                    // removes itself and runs once.
                    if (addMaterialButton != null && editFrame.getVisibility() == View.GONE
                            && addMaterialButton.getVisibility() == View.VISIBLE) {

                        UiHelper.removeLayoutListener(addMaterialButton, this);

                        int oneDp = DisplayUtils.dpToPx(getContext(), 1);
                        int minButtonOffset = AppResources.getDimensionPixelOffset(
                                R.dimen.min_editor_button_width_direction_photo);
                        // The direction button is compared with the
                        // min_editor_button_width_direction_photo offset plus 1 dp added to its
                        // width.
                        int directionMinWidth = addDirectionButton.getWidth() + minButtonOffset + oneDp;
                        int sharedWidth = addMaterialButton.getWidth();
                        int publishWidth = publishButton.getWidth();
                        int materialLineCount = addMaterialLabel.getLineCount();
                        int directionLineCount = addDirectionLabel.getLineCount();
                        // The shared width is chosen as follows. It is the minimum when all three
                        // are narrower than it, and the publish width when publish is the widest.
                        // It is the material width when that exceeds the direction figure,
                        // otherwise the direction figure. An exact tie between material and
                        // direction falls back to the minimum. Example: minimum 200, material 150,
                        // publish 180, direction 120 + 48 + 3 = 171 gives 200.
                        if (publishWidth < minEditorButtonWidth && sharedWidth < minEditorButtonWidth
                                && directionMinWidth < minEditorButtonWidth) {
                            sharedWidth = minEditorButtonWidth;
                        } else if (publishWidth > sharedWidth && publishWidth > directionMinWidth) {
                            sharedWidth = publishWidth;
                        } else if (sharedWidth > directionMinWidth) {
                        } else {
                            sharedWidth = directionMinWidth > sharedWidth ? directionMinWidth : minEditorButtonWidth;
                        }

                        // The direction button gets the shared width less one (offset + 1 dp), or
                        // less two when its label wraps. In the example above that is 200 - 51 =
                        // 149.
                        int directionWidth = sharedWidth - (directionLineCount > 1 ? 2 : 1) * (minButtonOffset + oneDp);

                        addDirectionButton.setMinimumWidth(directionWidth);
                        addMaterialButton.setMinimumWidth(sharedWidth);
                        publishButton.setMinimumWidth(sharedWidth);

                        // also set same width
                        addDirectionButton.getLayoutParams().width = directionWidth;
                        addMaterialButton.getLayoutParams().width = sharedWidth;
                        publishButton.getLayoutParams().width = sharedWidth;

                        addMaterialLabel.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                        addDirectionLabel.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;


                        // If either label wraps to more than one line, both buttons get the
                        // buttonPaddingH/V padding.
                        if (materialLineCount > 1 || directionLineCount > 1) {
                            addMaterialButton.setPadding(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);
                            addDirectionButton.setPadding(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);

                        }
                    }
                }
            });
        }

        getTimingTracker().add("initOther");

        addDirectionGroupButton = contentRoot.findViewById(R.id.btn_add_direction_group);
        addDirectionGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBlankDirectionRow();
            }
        });

        getTimingTracker().add("initWatcher");

        publishButton.setOnClickListener(v -> publish());

        cameraView = new CustomCameraView(getAppContext());
        cameraView.setActivity(getActivity());

        getTimingTracker().add("setupCamera");


        appName = CraftApplication.getInstance().getAppName();

        if (getArguments() != null) {
            Bundle args = getArguments();
            String extra = args.getString("EditorFragment.JSON_CRAFT_ITEM", null);
            JSONObject preloadCraft = hasParentFragment ? ((CraftItemFragment2) getParentFragment()).getCraftItem() : IntentCache.getCraftItemFromBundle(args);


            // With neither a JSON string nor a preloaded craft, the menu button stays hidden. It
            // is shown only after the craft JSON is parsed and applied without an exception.
            if (extra == null && preloadCraft == null) {
                toolbarMenuButton.setVisibility(View.GONE);
            } else {
                try {
                    if (extra != null) setDraftCraft(new JSONObject(extra));
                    else if (preloadCraft != null) setDraftCraft(preloadCraft);

                    getTimingTracker().add("parseJson");

                    // check if we should load from cache
                    long draftId = craftJson.optLong("id", -1L);
                    if (draftId > 0L) {
                        SessionManager session = SessionManager.getInstance();
                        if (session.hasOfflineItemById(draftId)) {
                            // retrieve the latest offline copy
                            JSONObject saved = session.getOfflineItemById(draftId);
                            if (saved != null) setDraftCraft(saved);
                        }
                    }

                    populateFromJson(craftJson);

                    // A launch item that asks for the video editor opens it on this craft; its
                    // result comes back as request 1018.
                    if (preloadCraft != null && preloadCraft.remove("openVideoEditor") != null) {
                        VideoEditorActivity.startForResult(this, craftJson, 1018);
                    }

                    getTimingTracker().add("setJsonObject");

                    toolbarMenuButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    Log.e("craft", "error loading json " + extra, e);
                }
            }

            // The bundle value is the standalone default; a parent fragment's top padding
            // overrides it below.
            topPadding = args.getInt("scrollViewTopPadding", -1);

            scrollOffset = topPadding;

            try {

                // The collection id is read once and reset to 0 in the JSON, so it is not applied
                // again when the draft is saved or reloaded. It is used further down to preselect
                // a folder.
                if (craftJson != null) {
                    collectionIdToSelect = craftJson.optLong("_collectionIdToSelect", 0L);
                    craftJson.put("_collectionIdToSelect", 0);
                }

            } catch (JSONException e) {
                CrashReporter.logException(e);
            }


        }


        if (hasParentFragment) {
            topPadding = ((CraftItemFragment2) getParentFragment()).getHeaderHeight();
            scrollOffset = topPadding;
        } else {
            if (topPadding != -1) {
                scrollOffset = topPadding;
            }
        }


        // No craft from arguments or cache: start an empty draft marked "newCraft".
        if (craftJson == null) {
            setDraftCraft(new JSONObject());
            try {
                craftJson.put("newCraft", true);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        // Restored instances keep their id. Otherwise a non-positive id is replaced by the current
        // time in milliseconds.
        if (craftId <= 0L && savedInstanceState == null) {
            // newly created craft
            craftId = System.currentTimeMillis();
        }


        if (activeLocale == null) activeLocale = CraftLocale.getDefault();

        contentLayout = contentRoot.findViewById(R.id.content_layout);

        if (topPadding != -1) {
            contentLayout.setPadding(0, topPadding, 0, 0);
        }

        // The active locale is moved to the front of the language list; remove matches by
        // CraftLocale equality.
        List<CraftLocale> list = LanguageDialogs.getLanguageList(getContext(), false);
        list.remove(activeLocale);
        list.add(0, activeLocale);

        new EditableField(this.titleEdit, titleCheckIcon, null);
        new EditableField(this.subtitleField, null, null);
        new EditableField(this.descriptionField, null, null);

        cropInnerPadding = AppResources.getDimensionPixelSize(R.dimen.crop_view_inner_padding);
        // Image width inside the crop padding on both sides: containerWidth 1080 with padding 24
        // gives 1080 - 48 = 1032.
        galleryImageSize = containerWidth - cropInnerPadding * 2;

        galleryStub = (ViewStub) contentRoot.findViewById(R.id.view_editor_gallery_container_stub);
        userGalleryStub = (ViewStub) contentRoot.findViewById(R.id.view_editor_user_gallery_container_stub);

        publishMessageSpring = publishSpringSystem.createSpring();
        publishMessageSpring.setCurrentValue(0.0).setAtRest();
        // Only the first callback acts. It copies the value it receives into publishMessageInner's X and Y
        // scale, once publishMessageInner exists.
        publishMessageSpring.addListener(new com.facebook.rebound.SpringListener() {

            @Override
            public void onSpringUpdate(com.facebook.rebound.Spring arg0) {
                if (publishMessageInner != null) {
                    publishMessageInner.setScaleX((float) arg0.getCurrentValue());
                    publishMessageInner.setScaleY((float) arg0.getCurrentValue());
                }
            }

            @Override
            public void onSpringAtRest(com.facebook.rebound.Spring arg0) {
            }

            @Override
            public void onSpringActivate(com.facebook.rebound.Spring arg0) {
            }

            @Override
            public void onSpringEndStateChange(com.facebook.rebound.Spring arg0) {
            }

        });

        publishMessageStub = (ViewStub) contentRoot.findViewById(R.id.publish_message_container_stub);
        keepOfflineContainer = contentRoot.findViewById(R.id.keep_offline_container);


        // Section containers collected in this fixed order; positions in sectionViews follow it.
        sectionViews.add(coverContainer);
        sectionViews.add(titleSection);
        sectionViews.add(storySection);
        sectionViews.add(collectionSection);
        sectionViews.add(createFolderContainer);
        sectionViews.add(materialsButtonsContainer);
        sectionViews.add(directionsButtonsContainer);
        sectionViews.add(keepOfflineContainer);
        sectionViews.add(publishSection);
        sectionViews.add(footerSection);

        setupCoverPlaceholder();

        coverIconsFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a camera the picker opens directly. Without one, a dialog offers the picker
                // or clearing the cover; clearing also drops activeCallback.
                if (DeviceUtils.hasCamera()) {

                    requestImagePicker();

                } else {
                    DialogHelper.showPicturePicker(getContext(), true, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    requestImagePicker();
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    activeCallback = null;
                                    removeCover();
                                }
                            });
                }
            }
        });

        coverImageView.setOnClickListener(coverClickListener);

        footerFrame = (FrameLayout) contentRoot.findViewById(R.id.content_scroll_view_inner);

        setToolbarVisible(false);

        getTimingTracker().add("initMore");

        Logger.log("EditorFragment - " + getTimingTracker().toString());

        isFlipped = true;

        dragHighlightColor = AppResources.getColor(R.color.drag_container_hightlight_color);

        dragPlaceholder = new View(getContext());
        // Sized like a media card (cardWidth x cardHeight) with cardMargin on the right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        params.setMargins(0, 0, cardMargin, 0);
        dragPlaceholder.setLayoutParams(params);
        dragPlaceholder.setBackgroundResource(R.drawable.direction_media_drag_placeholder_bg);

        editPhotoMessageContainer = contentRoot.findViewById(R.id.edit_photo_msg_container);

        // A preselected collection becomes a folder row only when there is no itemId; setting -1
        // marks it as consumed.
        if (collectionIdToSelect > 0L && itemId == null) {
            toggleFolder(CollectionFolderCache.findFolderById(Long.valueOf(collectionIdToSelect)), -1);
            collectionIdToSelect = -1L;
        }


        // isExistingCraft is set when the JSON has a cover or a saved cover exists; it is never
        // cleared here.
        if (coverMediaJson != null || hasSavedCover()) {
            isExistingCraft = true;
        }

        if (activeLocale != null) applyStrings(activeLocale);

        addIngredientsButton = contentRoot.findViewById(R.id.button_add_ingredients);
        addIngredientsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Direction rows are added immediately. The material row is added and focused only
                // after the sections finish animating in.
                addDirectionRows(false, false);
                showContent(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addRowAndFocus(true);
                    }
                });
            }
        });
    }

    AnimatorSet animatorSet;

    private AnimatorSet previewAnimator;

    Drawable placeholderDrawable;

    boolean toggleState;

    boolean secondaryToggleState;

    private TextView descriptionLabel;

    int selectedPosition;

    JSONObject playingItem;

    private int sourceMode;

    private RecyclerView userGalleryRecycler;

    private UserUploadsAdapter userUploadsAdapter;

    private View userGalleryView;

    private int savedUserScroll;

    private View galleryPreviewContainer;

    private CustomImageView galleryPreviewImage;

    private TextView allPhotosTab;

    private Button cancelButton;

    private TextView latestPhotosLabel;

    private TextView allPhotosLabel;

    private TextView subtitleLabel;

    private SwipeRefreshLayout userGallerySwipe;

    private SwipeRefreshLayout gallerySwipe;

    private ContentLoadingProgressBar cropProgressBar;

    private View galleryView;

    private Button cropCancelButton;

    private Button coverNextButton;

    private RecyclerView galleryRecycler;

    UiHelper.Size frame;

    private boolean isAutoSave = true;

    private boolean coverAnimationDone = false;

    private boolean hasPendingBack = false;

    private boolean isPreviewing = false;

    public boolean directionsShown = false;

    private interface Condition {
        boolean canDismiss();
    }

    /**
     * Stores the wifi-only preference, applies the mode, then stops the job queue only when
     * wifi-only is on and wifi is not connected; otherwise the queue is started.
     */
    private void setSyncOnlyOnWifi(boolean state) {

        try {

            offlineSwitch.setChecked(state);
            SessionManager.getInstance().setSyncOnlyOnWifi(state);
            scheduleSave();

            if (state && !NetworkUtils.isWifiConnected(getContext())) {

                CraftApplication.getInstance().getJobQueue().stop();

            } else {

                CraftApplication.getInstance().getJobQueue().start();
            }

            // Equivalent to state || !isAutoSave. Turning wifi-only on always broadcasts the item
            // update. Turning it off broadcasts only when auto-save is off.
            if ((!state && !isAutoSave) || state) {
                BroadcastManagerHelper.triggerItemUpdate(getActivity(), craftJson, craftId);
            }

            updateCompletionScore();

        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

    }

    private void showChangeLanguageDialog() {
        LanguageDialogs.showAddTranslationDialog(getContext(), craftLocale -> {
            // Choosing the locale that is already active does nothing. activeLocale must be set
            // before the dialog returns, since its tag is read below.
            if (!craftLocale.equals(activeLocale)) {
                onChildStart();

                // This has to be read before activeLocale is replaced, or the old tag is lost.
                String previousLanguage = activeLocale.getLanguageTag();

                activeLocale = craftLocale;

                if (mediaJson != null) {

                    // The published list is edited while previewing, the draft list otherwise. If
                    // that list is missing, nothing is written.
                    String attr = isPreviewing ? "published" : "draft";

                    JSONArray publishedJsonArray = mediaJson.optJSONArray(attr);

                    if (publishedJsonArray != null) {

                        // swap the previous language for the new one in the list
                        JSONArray newJsonArray = new JSONArray();

                        int length = publishedJsonArray.length();
                        // Every entry equal to the old tag is dropped and the new tag is appended
                        // last, so the order changes. Switching fr to es turns ["en","fr","de"]
                        // into ["en","de","es"].
                        for (int i = 0; i < length; i++) {
                            String languageCodeItem = publishedJsonArray.optString(i);
                            if (languageCodeItem != null && !languageCodeItem.equals(previousLanguage)) {
                                newJsonArray.put(languageCodeItem);
                            }
                        }

                        newJsonArray.put(craftLocale.getLanguageTag());
                        try {
                            mediaJson.put(attr, newJsonArray);
                        } catch (JSONException e) {
                            // A failed put is logged and leaves the stored list as it was.
                            CrashReporter.logException(e);
                        }
                    }

                }

                // Callbacks, strings and the hint are refreshed only after activeLocale holds the
                // new locale.
                setLanguage(activeLocale);
                applyStrings(activeLocale);
                updateCompletionScore();

            }
        });
    }

    private void updateTitleText() {
        String title = titleEdit.getText().toString();
        // TextUtils.isEmpty is true only for null or zero length, so a title made of spaces is
        // shown as typed, not as untitled.
        if (TextUtils.isEmpty(title)) {
            toolbarTitleText.setText(StringResources.getLocalizedString(localizer, R.string.untitled));
        } else {
            toolbarTitleText.setText(title);
        }
    }

    private void updatePreviewVisibility() {
        boolean isTopBarVisible = isGalleryOpen();
        // modalContainer is null until setupModalContainer runs. Until then only the gallery
        // decides whether the top bar counts as visible.
        if (modalContainer != null) {
            isTopBarVisible = isTopBarVisible || modalContainer.isOpen();
        }
        if (!isOverlayVisible() && !isTopBarVisible && isEditorVisible()) {
            // play is skipped when already playing, so the video is not restarted. Any overlay,
            // open gallery or open modal, or a hidden editor, pauses it.
            if (!coverImage.isPlaying()) {
                coverImage.play();
            }
        } else {
            coverImage.pause();
        }
    }

    public View getUserGalleryView() {
        // The stub is inflated only once. A non-null userGalleryView marks that, and
        // ViewStub.inflate cannot be called a second time.
        if (userGalleryView == null) {

            userGalleryView = userGalleryStub.inflate();

            galleryPreviewContainer = userGalleryView.findViewById(R.id.preview_container);

            galleryPreviewImage = (CustomImageView) userGalleryView.findViewById(R.id.preview_image_view);
            // The preview width is the container width minus the horizontal padding on both sides,
            // at ratio 1.3333334. With containerWidth 1080 and buttonPaddingH 48 the width is 984.
            // This local frame shadows the field of the same name and is the one the long-press
            // listener uses.
            final UiHelper.Size frame = UiHelper.computeSize(containerWidth - buttonPaddingH * 2, 1.3333334F);
            galleryPreviewImage.getLayoutParams().width = frame.width;
            galleryPreviewImage.getLayoutParams().height = frame.height;

            Toolbar toolbar = (Toolbar) userGalleryView.findViewById(R.id.user_gallery_container_toolbar);

            toolbar.setNavigationOnClickListener(view -> hideUserGallery((Condition) null));

            userGallerySwipe = (SwipeRefreshLayout) userGalleryView.findViewById(R.id.user_gallery_swipe_refresh_layout);
            userGalleryRecycler = (RecyclerView) userGalleryView.findViewById(R.id.user_gallery_recycler_view);

            this.userUploadsAdapter = new UserUploadsAdapter(userGalleryRecycler, userGallerySwipe);
            userUploadsAdapter.setListener(new UserUploadsAdapter.UploadActionListener() {

                Interpolator interpolator;

                private void animateOverlay(final boolean show, Animator.AnimatorListener listener) {

                    float alpha, scale;

                    // Any running overlay animation is cancelled first. Each new one then starts
                    // from the alpha and scale values read below, so a quick long-press followed
                    // by a tap reverses from midway instead of jumping.
                    AnimatorSet animatorSet = previewAnimator;
                    if (animatorSet != null && animatorSet.isRunning()) {
                        previewAnimator.cancel();
                    }

                    previewAnimator = new AnimatorSet();

                    alpha = show ? 1 : 0;
                    // Showing animates to alpha 1 and scale 1. Hiding animates to alpha 0 and
                    // scale 0.6.
                    scale = show ? 1 : .6f;

                    // The overlay must be VISIBLE before its fade-in starts. On hide it stays
                    // visible until the caller's end listener sets it GONE.
                    if (show) galleryPreviewContainer.setVisibility(View.VISIBLE);

                    ObjectAnimator previewAnimator1 = ObjectAnimator.ofFloat(galleryPreviewContainer, View.ALPHA, galleryPreviewContainer.getAlpha(), alpha).setDuration(160);
                    ObjectAnimator previewAnimator2 = ObjectAnimator.ofFloat(galleryPreviewImage, View.ALPHA, galleryPreviewImage.getAlpha(), alpha);
                    ObjectAnimator previewAnimator3 = ObjectAnimator.ofFloat(galleryPreviewImage, View.SCALE_X, galleryPreviewImage.getScaleX(), scale);
                    ObjectAnimator previewAnimator4 = ObjectAnimator.ofFloat(galleryPreviewImage, View.SCALE_Y, galleryPreviewImage.getScaleY(), scale);

                    AnimatorSet previewAnimatorSet = new AnimatorSet();

                    // Showing delays the image animators by 50 ms after the overlay begins. Hiding
                    // instead delays the overlay fade by 80 ms so the image shrinks first.
                    if (show) {
                        previewAnimatorSet.setStartDelay(50);
                    } else {
                        previewAnimator1.setStartDelay(80);
                    }

                    // This 350 ms applies to the three image animators, overriding their own
                    // durations. The overlay fade is outside this set and keeps its 160 ms.
                    previewAnimatorSet.setDuration(350);

                    if (show) {

                        // One overshoot interpolator is built lazily and reused across
                        // long-presses.
                        if (interpolator == null)
                            interpolator = new OvershootInterpolator(2f);

                        previewAnimatorSet.setInterpolator(interpolator);

                    } else {
                        previewAnimatorSet.setInterpolator(ViewAnimations.accelerateDecelerateInterpolator);
                    }

                    previewAnimatorSet.playTogether(previewAnimator2, previewAnimator3, previewAnimator4);

                    previewAnimator.playTogether(previewAnimator1, previewAnimatorSet);

                    if (listener != null) {
                        previewAnimator.addListener(listener);
                    }
                    previewAnimator.start();
                }

                @Override
                public void onUploadLongPressed(final JSONObject uploadJson, Drawable drawable) {

                    // display playable image
                    galleryPreviewImage.clearAll();
                    galleryPreviewImage.loadDrawable(drawable);
                    animateOverlay(true, new AnimatorListenerAdapter() {
                        // onAnimationEnd also runs after a cancel. This flag keeps the full media
                        // from loading when a tap has already started hiding the overlay.
                        boolean cancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {

                            if (!cancelled) {

                                // The drawable already on screen is also the placeholder, so the
                                // preview does not go blank while the full media loads.
                                galleryPreviewImage.loadJson(uploadJson, frame.width, frame.height, drawable, true)
                                        .setImageDrawableIfLoading(drawable)
                                        .loadWithoutCallback();

                                if (uploadJson.optBoolean("isVideo", false)) {
                                    galleryPreviewImage.play();
                                }

                            }

                        }

                    });

                }

                @Override
                public void onUploadTapped(final JSONObject uploadJson) {

                    // Video is paused before the fade-out. At the end the image is cleared and the
                    // overlay hidden, so the next long-press starts from an empty view.
                    if (uploadJson.optBoolean("isVideo", false)) {
                        galleryPreviewImage.pause();
                    }

                    animateOverlay(false, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            galleryPreviewImage.clearAll();
                            galleryPreviewContainer.setVisibility(View.GONE);
                        }
                    });

                }
            });

            userUploadsAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JSONObject uploadJson, int position, RecyclerView.ViewHolder viewHolder) {
                    // When coverAnimationDone is set, the main gallery is closed before the upload
                    // is used.
                    if (coverAnimationDone) {
                        dismissOverlay();
                    }

                    if (activeCallback != null) {

                        // The strip is captured now because onDone runs later, after the modal
                        // closes, when activeCallback may already have changed.
                        final GalleryStrip strip = EditorFragment.this.activeCallback;

                        // A condition that returns true means no cover refresh happens once the
                        // fade ends.
                        hideUserGallery(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                return true;
                            }
                        });

                        dismissModalWithCallback(new Callback() {
                            @Override
                            public void onDone() {
                                MediaItem mediaItem = new MediaItem(uploadJson);
                                mediaItem.json = uploadJson;

                                CardView card = createCard(strip.imageList, mediaItem, strip);
                                strip.mediaToView.put(card, mediaItem);
                                strip.mediaOrder.add(card);
                                updateCompletionScore();
                            }
                        }, false);

                    } else if (!uploadJson.optBoolean("isVideo")) {

                        hideUserGallery(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                return true;
                            }
                        });

                        dismissModalWithCallback(new Callback() {
                            @Override
                            public void onDone() {
                                setCover(uploadJson);
                                updateCompletionScore();
                            }
                        }, false);
                    }

                }
            });

        }
        return userGalleryView;
    }

    private void hideUserGallery(final Condition condition) {
        if (userGalleryView == null) {
            // Inflating first guarantees that userGalleryRecycler and the listeners exist, even if the
            // gallery was never shown.
            getUserGalleryView();
        }

        // The scroll offset is saved before the fade starts.
        savedUserScroll = userGalleryRecycler.computeVerticalScrollOffset();

        // The view fades to alpha 0 and is then set GONE. Whoever shows it again has to set alpha
        // back to 1.
        userGalleryView
                .animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onHideFinished();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onHideFinished();
                    }

                    // Runs on both cancel and end, so the gallery is reset and hidden even when
                    // the fade is interrupted.
                    private void onHideFinished() {
                        resetGallery();
                        userGalleryView.setVisibility(View.GONE);

                        hasPendingBack = false;

                        // canDismiss is evaluated here, when the fade finishes, not when
                        // hideUserGallery is called. A null condition refreshes the cover 50 ms
                        // later through cameraView. A condition refreshes at once only when it
                        // returns false. Nothing is refreshed once coverAnimationDone is set.
                        if (condition != null) {
                            if (!condition.canDismiss()) {
                                if (!coverAnimationDone) {
                                    resetCaptureIfIdle();
                                }
                            }
                        } else {
                            if (!coverAnimationDone) {
                                cameraView.postDelayed(EditorFragment.this::resetCaptureIfIdle, 50);
                            }
                        }
                    }
                });

    }

    public View getGalleryView() {
        if (galleryView == null) {

            // With hasParentFragment set, the parent must be a CraftItemFragment2. Its container
            // is reused instead of inflating this fragment's own stub.
            if (hasParentFragment) {
                CraftItemFragment2 parentFragment = (CraftItemFragment2) getParentFragment();
                galleryView = parentFragment.getGalleryView();

            } else {
                galleryView = galleryStub.inflate();
            }

            cancelButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);
            actionButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);
            Toolbar toolbar = (Toolbar) galleryView.findViewById(R.id.gallery_container_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissOverlay();
                }
            });

            allPhotosLabel = (TextView) galleryView.findViewById(R.id.all_photos_text_view);
            latestPhotosLabel = (TextView) galleryView.findViewById(R.id.latest_photos_text_view);

            allPhotosTab = (TextView) galleryView.findViewById(R.id.gallery_container_toolbar_see_all_photos);
            allPhotosTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLoading = true;
                    reloadGallery();
                }
            });

            galleryListContainer = galleryView.findViewById(R.id.gallery_list_container);
            cropContainer = galleryView.findViewById(R.id.gallery_crop_container);

            cropProgressBar = (ContentLoadingProgressBar) galleryView.findViewById(R.id.gallery_crop_image_view_progress_bar);
            cropView = (CraftCropView) galleryView.findViewById(R.id.gallery_crop_image_view);
            cropView.setViewportRatio(1.3333334F);

            gallerySwipe = (SwipeRefreshLayout) galleryView.findViewById(R.id.gallery_swipe_refresh_layout);
            galleryRecycler = (RecyclerView) galleryView.findViewById(R.id.gallery_recycler_view);

            galleryAdapter = new GalleryAdapter(galleryRecycler, gallerySwipe);
            galleryAdapter.setPagingListener(new GalleryAdapter.PagingListener() {
                @Override
                public void onLoadMore() {
                    // loadGallery receives activeCallback as it currently stands, which is null
                    // when no strip is waiting for media.
                    loadGallery(activeCallback);
                }

                @Override
                public void onRefresh() {
                    reloadGallery();
                }
            });

            galleryAdapter.setItemClickListener((view, imagePathUri, isVideo, chosenMedia, ratio, aligned, drawable) -> {

                if (imagePathUri != null) {
                    imagePathUri = imagePathUri.replace("file://", "");
                }

                final File file = new File(imagePathUri);

                if (file != null && file.exists()) {

                    // gallery images outside the editor ratio go through the cropper first
                    if (isVideo || ratio == 1.3333334F) {

                        dismissWithCondition(new Condition() {
                            @Override
                            public boolean canDismiss() {
                                handleCroppedImage(file, isVideo, chosenMedia, ratio, aligned, drawable);
                                return true;
                            }
                        });

                    } else {

                        showCoverImage(file, file);

                    }

                } else {
                    // A missing file closes the gallery before the toast is shown.
                    dismissOverlay();
                    ToastUtils.showToast(getContext(), "File not found");
                }
            });

            getTimingTracker().add("initGallery");

            // Same id as cancelButton, so both fields refer to one view.
            cropCancelButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);

            cropCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissOverlay();
                }
            });

            // Same id as actionButton, so both fields refer to one view.
            coverNextButton = (Button) galleryView.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);

            coverNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showLoadingDialog((DialogInterface.OnCancelListener) null);

                    dismissWithCondition(new Condition() {
                        @Override
                        public boolean canDismiss() {
                            // The crop and the file write run on a background thread.
                            // cropView.getImageBitmap() is read on the main thread when execute is
                            // called, and onCropped runs back on the main thread. Returning true
                            // does not wait for the task.
                            new AsyncTask<Bitmap, Void, File>() {

                                boolean isAligned;

                                @Override
                                protected File doInBackground(Bitmap... params) {
                                    return cropImage(params);
                                }

                                @Override
                                protected void onPostExecute(File file) {
                                    onCropped(file);
                                }

                                protected void onCropped(File croppedFile) {
                                    if (croppedFile != null) {
                                        Uri uri = Uri.fromFile(croppedFile);
                                        addMediaFromFile(croppedFile, uri, isAligned);
                                    } else {
                                        ToastUtils.showToastResource(getActivity(), R.string.gallery_image_select_error);
                                    }
                                    // The progress indicator is hidden whether or not a file was
                                    // produced.
                                    hideLoadingDialog();
                                }

                                protected File cropImage(Bitmap... bitmaps) {
                                    File targetFile = null;
                                    // isAligned is reset before each crop. It is read in
                                    // onPostExecute, which runs on the main thread after
                                    // doInBackground returns.
                                    isAligned = false;
                                    if (bitmaps.length > 0) {

                                        try {

                                            // A null source bitmap throws inside the try before
                                            // targetFile is set. Null is then returned and the
                                            // error toast is shown.
                                            Bitmap initialBitmap = bitmaps[0];
                                            // Both ratios are rounded to two decimals, so a
                                            // one-pixel difference does not count. A 1200x900
                                            // source gives 1.33, and a 1199x900 crop gives 1.3322,
                                            // which also rounds to 1.33.
                                            float initialRatio = StringUtils.roundFloat((float) initialBitmap.getWidth() / initialBitmap.getHeight(), 2);

                                            Bitmap bitmap = cropView.loadFullSizeBitmap();
                                            float ratio = StringUtils.roundFloat((float) bitmap.getWidth() / bitmap.getHeight(), 2);

                                            targetFile = StorageUtils.getDcimFile(StorageUtils.generateFileName("crop"));

                                            targetFile = StorageUtils.saveBitmapToFile(getActivity(), bitmap, targetFile);

                                            // unscaled crops keeping the source ratio count as aligned
                                            boolean localIsAligned = cropView.getScale() == 1 && initialRatio == ratio;
                                            if (localIsAligned) {
                                                isAligned = true;
                                            }

                                        } catch (Exception e) {

                                            CrashReporter.logException(e);

                                        }

                                    }

                                    return targetFile;

                                }
                            }.execute(cropView.getImageBitmap());
                            return true;
                        }
                    });
                }
            });

            // Labels are updated only after all the gallery views above are bound.
            updateSourceLabels();

        }
        return galleryView;
    }

    private void addMediaFromFile(File file, Uri uri, boolean isAligned) {
        // On tablets the file always goes to the camera preview. Without an active strip,
        // requestCoverPermissions(false) is called first.
        if (DeviceUtils.isTablet()) {
            if (activeCallback != null) {

                cameraView.setImagePreview(uri, file);

            } else {

                requestCoverPermissions(false);

                cameraView.setImagePreview(uri, file);

            }

        } else {
            // On phones an active strip takes the media and is then cleared, so the next pick
            // becomes the cover.
            if (activeCallback != null) {
                addMedia(activeCallback, uri, file, false, false);
                activeCallback = null;
            } else {
                // The new cover JSON is cached under rootItemId before it is loaded and applied.
                coverMediaJson = createMediaJson(uri, false);

                CollectionFolderCache.updateCoverMedia(rootItemId, coverMediaJson, false);

                loadCover(coverMediaJson, false, null);

                onMediaFileSaved(coverMediaJson, file, isAligned);
            }
        }
    }

    public void setupModalContainer() {

        // The container is fetched from the parent only once, and the parent must be a
        // CraftItemFragment2. The listeners below are replaced on every call.
        if (modalContainer == null) {
            modalContainer = ((CraftItemFragment2) getParentFragment()).getCameraView();
            modalContainer.setIsEditor(true);
        }

        modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerViewListener() {
            @Override
            public void onOpening(ModalContainerView modalContainerView) {

                // Opening hides the editor and paints the window with the camera background
                // colour. That drawable is created once and reused.
                rootLayout.setVisibility(View.GONE);

                if (placeholderDrawable == null) {
                    placeholderDrawable = new ColorDrawable(AppResources.getColor(R.color.default_editor_background_color_camera));
                }

                getActivity().getWindow().setBackgroundDrawable(placeholderDrawable);

                if (getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2)) {
                    ((CraftItemFragment2) getParentFragment()).lockSwipe(true);
                }

                hideToolbar();

                pausePreviewIfNeeded();
            }

            @Override
            public void onOpened(ModalContainerView modalContainerView) {

            }

            @Override
            public void onClosing(ModalContainerView modalContainerView) {

                if (getParentFragment() != null && (getParentFragment() instanceof CraftItemFragment2)) {
                    ((CraftItemFragment2) getParentFragment()).unlockSwipe(true);
                }
            }

            @Override
            public void onClosed(final ModalContainerView modalContainerView) {

                // Closing reverses the opening steps: restart the preview, restore the editor
                // background, then show the root layout again.
                showToolbar();

                startPreviewIfVisible();

                if (fallbackDrawable == null) {
                    fallbackDrawable = new ColorDrawable(AppResources.getColor(R.color.default_editor_background_color));
                }

                getActivity().getWindow().setBackgroundDrawable(fallbackDrawable);

                rootLayout.setVisibility(View.VISIBLE);

            }
        });

        if (modalContainer != null) {

            modalContainer.setShowVideoTooltip(false);
            modalContainer.getImageView().setOverlayState(false, false);
            modalContainer.setToolbarHeight(scrollOffset);
            modalContainer.setIsEditor(true);
            modalContainer.setGalleryGridAdapterListener(new ModalContainerView.GalleryListener() {
                @Override
                public void onCloseGallery() {
                    EditorFragment.this.dismissOverlay();
                }

                @Override
                public void onBackGallery() {
                    restoreStrip(activeCallback);
                }

                @Override
                public void onCancelGallery() {
                    loadGallery(activeCallback);
                }
            });

            modalContainer.setOnClickListener(dismissMediaClickListener);

            modalContainer.setModalContainerViewMultipleCaptureListener(new ModalContainerView.MultipleCaptureListener() {
            });

            modalContainer.setOnGalleryMediaItemClickListener((view, imagePathUri, isVideo, chosenMedia, ratio, aligned, drawable) -> {

                if (imagePathUri != null) {
                    imagePathUri = imagePathUri.replace("file://", "");
                }
                final File file = new File(imagePathUri);
                if (file != null && file.exists()) {

                    // Same exact float comparison as in the gallery handler: 4f / 3f matches,
                    // 1.33F does not.
                    if (isVideo || ratio == 1.3333334F) {

                        handleCroppedImage(file, isVideo, chosenMedia, ratio, aligned, drawable);

                    } else {

                        // The camera preview is stopped before the chosen file is shown as the
                        // cover.
                        cameraView.stopPreviewInternal(true);
                        showCoverImage(file, file);

                    }

                } else {
                    // Unlike the gallery handler, a missing file leaves the modal open and only
                    // shows the toast.
                    ToastUtils.showToast(getContext(), "File not found");
                }

            });

            setupModalCameraPreview();
        }

    }

	private View cropScreenView;

	private Button cropDoneButton;

	private int coverHeight;

	private RecyclerView collectionsRecycler;

	private View createFolderPanel;

	private View createFolderOverlay;

	private boolean createFolderVisible = false;

	/**
	 * Offline ids of folders created locally that still await a server reply. Create and error
	 * responses remove them.
	 */
	private Set<Long> pendingCollectionIds = new HashSet<Long>();

	boolean dragging = false;

	boolean contentChanged;

	private TextView emptyStateLabel;

	private TextView headerTitle;

	private TextView stepsLabel;

	private TextView materialsLabel;

	boolean initialized;

	int pageSize = 30;

	ExecutorService executor = Executors.newFixedThreadPool(3);

	boolean captureRequested = false;

	/**
	 * Returns null when no strip exists.
	 */
	private GalleryStrip getLastDirectionStrip() {
		return directionStrips.size() > 0 ? directionStrips.get(directionStrips.size() - 1) : null;
	}

	private void loadModalItems(ArrayList<ModalContainerView.MediaItem> attachments) {

		// Each attachment gets its own editor strip. getLastDirectionStrip must return the strip that
		// addEditor just created, so that call has to append to directionStrips.
		for (final ModalContainerView.MediaItem item : attachments) {
			addEditor(null, null, null, null, true, false, false, null, false, true);
			final GalleryStrip strip = getLastDirectionStrip();

			if (item.file == null) {
				if (item.loadCallback != null) {
					// The media is attached when loading finishes. Capturing the strip here keeps
					// it in this attachment's strip even if more editors were added since. A load
					// that fails adds nothing.
					item.loadCallback.addListener(new ImageLoadCallback() {
						@Override
						public void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean isVideo, Exception error, long videoDuration) {
							if (error == null) {
								item.uri = uri;
								item.file = file;
								item.bitmap = bitmap;
								addMediaSized(strip, item.uri, item.file, item.getPreviewBitmap(), item.widthPx, item.heightPx, isVideo, item.hasBitmap);
							}
						}
					});
				} else if (item.videoEncodeTask != null) {
					item.videoEncodeTask.setCallback(new ImageProcessCallback() {
						@Override
						public void onImageProcessed(File imageFile, Uri imageUri, Bitmap imageBitmap, int width, int height, int fileSize, boolean requiresProgress) {
							// This branch only records the processed file and uri, and only when
							// no progress is needed. It adds no media to the strip.
							if (!requiresProgress) {
								item.uri = imageUri;
								item.file = imageFile;
							}
						}
					});
				}
			} else if (item.file != null || item.uri != null) {
				addMediaSized(strip, item.uri, item.file, item.getPreviewBitmap(), item.widthPx, item.heightPx, item.isLoaded, item.hasBitmap);
			}
		}
		// Runs once every attachment is queued, without waiting for any asynchronous load to
		// finish.
		resetCapture();
	}

	private void handleCroppedImage(File file, boolean isVideo, String uri, float ratio, boolean trim, Drawable drawable) {
		Uri fileUri = Uri.fromFile(file);
		Bitmap videoThumb = null;
		if (uri != null) {
			try {
				// The videoThumb bitmap is optional. A decode failure is logged and the preview gets
				// null.
				videoThumb = BitmapFactory.decodeFile(StorageUtils.getRealPathFromUri(getContext(), Uri.parse(uri)));
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
		// A video that is not yet trimmed goes to the video trimmer. Otherwise the custom camera
		// shows a preview, or the media is added straight to the active strip on devices without
		// one.
		if (isVideo && !trim) {
			showVideoTrimmer(fileUri, uri);
		} else if (DeviceUtils.supportsCustomCamera()) {
			if (activeCallback != null) {
				cameraView.setPreview(fileUri, file, isVideo, videoThumb, false, drawable);
			} else {
				requestCoverPermissions(false);
				cameraView.setPreview(fileUri, file, isVideo, videoThumb, false, drawable);
			}
		} else {
			addMediaFromBitmap(activeCallback, Uri.fromFile(file), file, videoThumb, isVideo);
		}
	}

	public void startCoverCapture() {
		isAutoScroll = true;
		requestCoverPermissions(true);
	}

	public void requestCoverPermissions(final boolean showCover) {
		PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
			@Override
			public void onResult(MultiplePermissionsReport value) {
				// Capture opens only when every requested permission is granted. Otherwise nothing
				// happens.
				if (value.areAllPermissionsGranted()) {
					openCoverEditor(showCover);
				}
			}
		});
	}

	public void openCoverEditor(boolean focusCover) {
		// Devices without the custom camera skip capture and finish editing.
		if (DeviceUtils.supportsCustomCamera()) {
			if (cameraView != null) {
				KeyboardUtils.hideKeyboard(coverPhotoPreviewContainer);
				isAutoScroll = false;
				coverContainer.setTag("editorCoverContainer");
				anchorView = coverContainer;
				cameraView.setCustomCameraViewListener(cameraListener);
				cameraView.setVideoCaptureListener(null);
				requestCapture(coverContainer, true, true, StringResources.getString(R.string.cover_photo));
			}
		} else {
			requestCoverCamera();
		}
	}

	public void applyStrings(CraftLocale localizer) {

	}

	private void showPublishMessage() {
		// The stub inflates only once; a ViewStub cannot be inflated a second time. Later calls
		// reuse publishMessageView and only replay the show animation.
		if (publishMessageView == null) {
			final String[] gifUris = new String[3];
			gifUris[0] = "asset:///gifs/" + "gif-001.mp4";
			gifUris[1] = "asset:///gifs/" + "gif-002.mp4";
			gifUris[2] = "asset:///gifs/" + "gif-003.mp4";
			int asset = new Random().nextInt(3);
			// These ratios pair by index with gifUris and the nextInt(3) bound. Adding or removing
			// a clip means changing all three together.
			float aspectRatio = (asset == 0) ? 1.0551181f : (asset == 1) ? 1.3318584f : (asset == 2) ? 1.8152174f : 1.3333334f;
			publishMessageView = publishMessageStub.inflate();
			publishMessageView.setAlpha(0f);
			publishMessageInner = publishMessageView.findViewById(R.id.publish_message_inner_container);
			publishMessageInner.setScaleX(0f);
			publishMessageInner.setScaleY(0f);
			publishTitleText = (TextView)publishMessageInner.findViewById(R.id.publish_message_container_text_view_awesome);
			publishDescriptionText = (TextView)publishMessageInner.findViewById(R.id.publish_message_container_text_view);
			publishTitleText.setText(StringResources.getLocalizedString(localizer, R.string.success_publish));
			publishDescriptionText.setText(StringResources.getLocalizedString(localizer, R.string.success_publish_desc));
			publishMessageImage = (CustomImageView)publishMessageInner.findViewById(R.id.publish_message_container_image_view);
			publishMessageImage.setVideoLoop(true);
			publishMessageView.setOnClickListener((v) -> { hidePublishMessage(); });
			View videoView = publishMessageImage.getVideoView();
			if (videoView instanceof AspectRatioFrameLayout) {
				AspectRatioFrameLayout aspectRatioLayout = ((AspectRatioFrameLayout)videoView);
				aspectRatioLayout.setAspectRatio(aspectRatio);
				aspectRatioLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
				if (aspectRatioLayout.getChildCount() > 0) {
					View childView = aspectRatioLayout.getChildAt(0);
					if (childView != null && childView instanceof SurfaceView) {
						((SurfaceView)childView).setZOrderOnTop(false);
						((SurfaceView)childView).setZOrderMediaOverlay(false);
					}
				}
			}
			publishMessageImage.setShowToggleSoundButton(false);
			publishMessageImage.load(gifUris[asset]);
		}

		// publishMessageShown stops a second show from stacking fades and beginBusy calls. Each show is balanced
		// by the endBusy in hidePublishMessage.
		if (!publishMessageShown) {
			pausePreviewIfNeeded();
			publishMessageShown = true;
			onChildStart();
			ViewAnimations.fadeIn(publishMessageView, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator ani) {
					publishMessageSpring.setEndValue(1d);
				}
			});
			publishMessageImage.startPlayback();
			// Hide the message automatically after a while.
			final Handler handler = new Handler();
			// Auto-hides after 8000 ms. If the user already tapped it away, publishMessageShown is false and
			// this call does nothing.
			handler.postDelayed(() -> {
                hidePublishMessage();
            }, 8000);
		}
	}

	private View publishMessageView;

	private TextView publishTitleText;

	private TextView publishDescriptionText;

	private CustomImageView publishMessageImage;

	private boolean publishMessageShown;

	private void hidePublishMessage() {
		// publishMessageShown is cleared before the fade starts, so a repeated hide cannot run endBusy twice.
		if (publishMessageShown && publishMessageView != null) {
			publishMessageShown = false;
			ViewAnimations.fadeOut(publishMessageView, 200, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					onChildEnd();
					publishMessageSpring.setCurrentValue(0.0).setAtRest();
					publishMessageImage.stop();
					startPreviewIfVisible();
				}
			});
		}
	}

	private void showCoverImage(final Object source, final File file) {
		// The cover views are inflated lazily on first use.
		if (cropScreenView == null) {
			inflateCoverView();
		}
		if (source != null) {
			updateCropState(true);
			// The crop view stays blank and the done button disabled until a bitmap is applied.
			// applyCoverBitmap re-enables the button once its fade-in ends.
			cropDoneButton.setEnabled(false);
			cropView.setImageResource(0);
			cropView.setAlpha(0f);
			cropProgressBar.setVisibility(View.VISIBLE);
			// The first time, the container fades in before the source is set. The end and cancel
			// paths both mark the animation done and set the source, so the image loads even if
			// the fade is interrupted. Cancel also forces full alpha.
			if (!coverAnimationDone) {
				cropContainer.setVisibility(View.VISIBLE);
				galleryListContainer.setVisibility(View.GONE);
				cropScreenView.setVisibility(View.VISIBLE);
				cropScreenView.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						coverAnimationDone = true;
						setCoverSource(source, file);
					}
					@Override
					public void onAnimationCancel(Animator animation) {
						coverAnimationDone = true;
						cropScreenView.setAlpha(1f);
						setCoverSource(source, file);
					}
				}).setDuration(300).alpha(1f);
			} else {
				cropContainer.setAlpha(0f);
				ViewAnimations.crossFade(cropContainer, galleryListContainer);
				setCoverSource(source, file);
			}
		} else {
			// A null source cannot be shown, so the user gets an error and editing is aborted.
			DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
			dismissOverlay();
		}
	}

	public void setCoverSource(final Object source, final File file) {
		if (source != null) {
			onChildStart();
			// A File is decoded on a background thread, while a Bitmap is applied directly. Any
			// other source type is ignored.
			if (source instanceof File) {
				final File imageFile = (File)source;
				(new AsyncTask<File, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(File[] values) {
						return decodeBitmap(values);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						applyBitmap(result);
					}

					protected void applyBitmap(Bitmap bitmap) {
						applyCoverBitmap(bitmap, file);
					}

					// Decodes the source file (imageFile). The separate file argument is only
					// handed to the crop view as the full-size file.
					protected Bitmap decodeBitmap(File... input) {
						Bitmap photoBmp = null;
						try {
							int size = galleryImageSize;
							// Decode at a 4:3 aspect ratio.
							int heightCap = Math.round(size / 1.3333334f);
							photoBmp = BitmapUtils.loadScaledFileWithConfig(EditorFragment.this.getActivity(), imageFile, size, heightCap, Bitmap.Config.RGB_565);
						} catch (Throwable e) {
							CrashReporter.logException(e);
						}
						return photoBmp;
					}
				}).execute(imageFile);
			} else if (source instanceof Bitmap) {
				applyCoverBitmap((Bitmap)source, file);
			}
		}
	}

	private void applyCoverBitmap(final Bitmap photoBmp, final File file) {
		try {
			if (photoBmp != null) {
				cropView.setImageBitmap(photoBmp);
				cropView.setFullSizeFile(file);
				cropView.resetViewport();
				// The progress bar is hidden and cropping confirmed only after the image has fully
				// faded in.
				cropView.animate().setStartDelay(200).setDuration(600).alpha(1f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						cropProgressBar.setVisibility(View.GONE);
						cropDoneButton.setEnabled(true);
					}
				});
			} else {
				DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
				dismissOverlay();
			}
		} catch (Exception e) {
			DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
			dismissOverlay();
		}
	}

	CollectionAdapter collectionAdapter;

	final void onSaveComplete() {}

	private CollectionAdapter getCollectionAdapter() {
		if (collectionAdapter == null) {
			collectionAdapter = new CollectionAdapter(collectionsRecycler, craftJson, pendingCollectionIds, localizer);
			collectionAdapter.setCreateCollectionListener(new CreateCollectionHolder.CreateCollectionListener() {
				@Override
				public void onCreateClicked() {
					// While not auto-saving, folder creation is refused with the offline message.
					if (!isAutoSave) {
						DialogHelper.showResourceMessage(getContext(), R.string.working_offline_title);
					} else {
						showCreateFolderInput(true);
					}
				}
			});
			collectionAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(JSONObject jsonObject, int position, RecyclerView.ViewHolder holder) {
					toggleFolder(jsonObject, position);
				}
			});
		}
		return collectionAdapter;
	}

	private void setupCreateFolderButton() {
		collectionsRecycler = (RecyclerView)contentView.findViewById(R.id.recycler_view_collections);
		folderNameInput.setHint(boardHint);
		createFolderButton.setOnClickListener((view) -> {
            if (!isAutoSave) {
                DialogHelper.showResourceMessage(getContext(), R.string.working_offline_title);
            } else {
                String text = folderNameInput.getText().toString();
                // The placeholder is created and shown before the name is checked. Only a
                // non-empty name is sent to the server.
                final JSONObject folder = createOfflineFolder(text, true);
                // Read before the request so both callbacks remove the same pending id, even after
                // the server's fields are copied into the folder.
                final long offlineId = folder.optLong("offlineId");
                if (!TextUtils.isEmpty(text)) {
                    ApiHelper.post("/api/secure/collection/folder/create.json", "type", 4, "name", text).enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            if (response.getResult() != null) {
                                Logger.debug("Response: " + response.getResult());
                            }
                            // JSONObject does not override equals, so this finds the folder only
                            // if the adapter holds this same object. When it is missing (-1), the
                            // whole list is refreshed instead.
                            int index = getCollectionAdapter().getItems().indexOf(folder);
                            JSONObject craftFolder = response.getJson();
                            if (craftFolder != null) {
                                // Replace the offline placeholder's data with the server's folder.
                                JsonUtils.copyFields(craftFolder, folder);
                                if (index != -1) {
                                    getCollectionAdapter().notifyItemChanged(index);
                                } else {
                                    getCollectionAdapter().notifyDataSetChanged();
                                }
                                AnalyticsHelper.logEventAsync("Personal Collection Created", "Collection Count", CollectionFolderCache.foldersByType.get(4).size(), "Collection ID", craftFolder.optString("id"));
                            }
                            pendingCollectionIds.remove(offlineId);
                            // A rootItemId of null or -1 means there is no item to file into the
                            // new folder.
                            if (rootItemId != null && rootItemId.longValue() != -1L) {
                                toggleFolder(folder, index);
                            }
                            onSaveComplete();
                            scrollView.smoothScrollTo(0, getBottomScrollY(createFolderContainer));
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            if (response.getFailure() != null && getActivity() != null) {
                                ToastUtils.showErrorToast(getContext(), response.getFailure());
                            }
                            pendingCollectionIds.remove(offlineId);
                        }

                        @Override
                        public void onStart(ApiRequest request) {

                        }
                    });
                }
            }
        });
	}

	private JSONObject createOfflineFolder(String name, boolean saveNow) {
		JSONObject folder = new JSONObject();
		// A negative timestamp serves as a temporary id until the server assigns one.
		long offlineId = -1 * System.currentTimeMillis();
		try {
			// "id" and "offlineId" start equal. The pending set is keyed by offlineId, which stays
			// the key after server data is merged in.
			folder.put("id", offlineId);
			folder.put("offlineId", offlineId);
			folder.put("folderType", 4);
			folder.put("name", name);
			folder.put("craftItemRootIds", new JSONArray());
			if (saveNow) {
				// Only a positive root item id is registered in the folder cache.
				if (rootItemId != null && rootItemId > 0) {
					CollectionFolderCache.addRootItem(rootItemId, folder, coverMediaJson);
				}
				pendingCollectionIds.add(offlineId);
				getCollectionAdapter().applyJsonUpdate(folder);
				collectionsRecycler.postDelayed(new Runnable() {
					@Override
					public void run() {
						collectionsRecycler.smoothScrollToPosition(0);
					}
				}, 300);
				ViewAnimations.fadeOut(createFolderOverlay);
				if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
					((CraftItemFragment2)getParentFragment()).unlockCollectionsSwipe();
				}
				KeyboardUtils.hideKeyboard(folderNameInput);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		return folder;
	}

	private boolean hasPendingCollections() {
		return pendingCollectionIds.size() > 0;
	}

	public void showCreateFolderInput(boolean predefinedName) {
		// The overlay ignores taps until its fade-in ends, so an early tap cannot dismiss the
		// panel while it is still appearing.
		createFolderOverlay.setOnClickListener(null);
		// The panel starts 300 px below its place and slides up after a 400 ms delay. The
		// animation is cancelled first so repeated opens do not stack.
		createFolderPanel.setTranslationY(300f);
		ViewAnimations.fadeIn(createFolderOverlay, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				createFolderOverlay.setOnClickListener((view)-> hideCreateFolderInput());
			}
		});
		createFolderPanel.animate().cancel();
		createFolderPanel.animate().setStartDelay(400).setInterpolator(new DecelerateInterpolator()).setDuration(200).translationY(0f);
		folderNameInput.requestFocus();
		if (predefinedName) {
			folderNameInput.setText(boardHint);
			folderNameInput.setSelection(boardHint.length());
			folderNameInput.selectAll();
		} else {
			folderNameInput.setText("");
		}
		KeyboardUtils.showKeyboard(getContext(), folderNameInput);
		createFolderVisible = true;
		if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
			((CraftItemFragment2)getParentFragment()).lockCollectionsSwipe();
		}
		refreshToolbar();
		pausePreviewIfNeeded();
	}

	public void hideCreateFolderInput() {
		folderNameInput.clearFocus();
		KeyboardUtils.hideKeyboard(folderNameInput);
		ViewAnimations.fadeOut(createFolderOverlay);
		createFolderVisible = false;
		if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
			((CraftItemFragment2)getParentFragment()).unlockCollectionsSwipe();
		}
		refreshToolbar();
	}

	private void updatePublishState(JSONObject json) {
		// Any positive "published" value counts as published. An unpublished item with
		// pendingPublish shows a disabled "publishing" button.
		isPublished = isPreviewing = json.optLong("published") > 0;
		if (!isPreviewing && json.optBoolean("pendingPublish", false)) {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.publishing));
			publishButton.setEnabled(false);
			publishButton.setBackgroundResource(R.drawable.button_published);
		} else {
			setPublishedState(isPreviewing);
		}
	}

	private void setPublishedState(boolean isPublished) {
		publishButton.setEnabled(!isPublished);
		if (isPublished) {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.published));
			publishButton.setTextColor(AppResources.getColor(R.color.core_ice));
			publishButton.setBackgroundResource(R.drawable.button_published);
		} else {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.publish));
			publishButton.setTextColor(-1);
			publishButton.setBackgroundResource(R.drawable.button_core_green);
		}
	}

	private void updateCoverLayout(boolean hasCover) {
		// With a cover the container uses coverHeight in pixels. Without one it shrinks to 120 dp.
		FrameLayout.LayoutParams params = (hasCover) ?
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight) :
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 120));
		coverContainer.setLayoutParams(params);
	}

	private void setupModalCameraPreview() {
		if (modalContainer != null) {
			modalContainer.setupModalCameraPreview(bodySize);
		}
	}

    File mediaFile;

    boolean hasExperienceVideo;

    public int editorState;

    private View experienceView;

    private View auxiliaryView;

    CustomImageView experienceVideoView;

    boolean keepExperiencePreview;

    private int saveTextColor;

    private int savingTextColor;

    private TextView captionLabel;

    private TextView authorLabel;

    private Button finishButton;

    View rootItemView;

    private JSONObject languagesJson;

    private ChatHeadView chatHead;

    private String vertical;

    Long coverMediaId;

    private EditText subtitleEdit;

    private int galleryScrollOffset;

    String translatedFrom;

    private int filledIconColor;

    private IconTextView titleIcon;

    boolean isScrollingUp;

    private ExecutorService folderExecutor = Executors.newSingleThreadExecutor();

    JSONObject experienceJson = null;

    BroadcastReceiver updateReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onItemPublished(final Intent intent, final long craftItemId, final long rootId, final long offlineId) {
            if (rootId > 0L && craftItemId > 0L && offlineId == EditorFragment.this.craftId) {
                try {
                    EditorFragment.this.updatePublishState(EditorFragment.this.craftJson);
                    if (!EditorFragment.this.isKeyboardOpen) {
                        NotificationHelper.cancelPublishNotification(CraftApplication.getInstance(), craftItemId);
                    }
                }
                catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }
        }

        @Override
        public void onItemUpdate(final Intent intent, final long craftItemId, final long rootId, final long offlineId) {
            if (rootId <= 0L || craftItemId <= 0L || !EditorFragment.this.isActivityActive()) {
                return;
            }
            if (offlineId == EditorFragment.this.craftId || (EditorFragment.this.itemId != null && craftItemId == EditorFragment.this.itemId)) {
                if (EditorFragment.this.itemId == null || EditorFragment.this.itemId <= 0L) {
                    if (craftItemId > 0L) {
                        EditorFragment.this.itemId = craftItemId;
                        EditorFragment.this.loadAutomations();
                    }
                    final long rootIdExtra = intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1L);
                    if (rootIdExtra > 0L) {
                        EditorFragment.this.rootItemId = rootIdExtra;
                    }
                    if (EditorFragment.this.itemId != null && EditorFragment.this.itemId > 0L) {
                        final Object[] eventProperties = new Object[12];
                        eventProperties[0] = "Item ID";
                        eventProperties[1] = EditorFragment.this.itemId;
                        eventProperties[2] = "Item Root ID";
                        eventProperties[3] = EditorFragment.this.rootItemId;
                        eventProperties[4] = "Item Has Photo";
                        eventProperties[5] = (EditorFragment.this.coverUri != null);
                        eventProperties[6] = "Item Has Video Cover";
                        eventProperties[7] = (EditorFragment.this.coverUri != null && CustomImageView.isVideoUri(EditorFragment.this.coverUri));
                        eventProperties[8] = "Translated From";
                        eventProperties[9] = EditorFragment.this.translatedFrom;
                        eventProperties[10] = "Language";
                        eventProperties[11] = EditorFragment.this.activeLocale.toString();
                        AnalyticsHelper.logEventAsync("Item Created", eventProperties);
                        AnalyticsHelper.logEventAsync("Start checkout", eventProperties);
                    }
                    if (EditorFragment.this.collectionAdapter != null) {
                        EditorFragment.this.collectionAdapter.setJsonData(EditorFragment.this.craftJson);
                    }
                    if (EditorFragment.this.toolbarMenuButton != null) {
                        EditorFragment.this.toolbarMenuButton.setVisibility(View.VISIBLE);
                    }
                    synchronized (EditorFragment.this.lock) {
                        for (final JSONObject jsonObject : EditorFragment.this.mediaCache) {
                            final JSONObject folder = jsonObject.optJSONObject("collection");
                            CollectionFolderCache.removeMedia(folder, offlineId);
                            EditorFragment.this.toggleFolder(folder, jsonObject.optInt("position"));
                        }
                        EditorFragment.this.mediaCache.clear();
                    }
                }
                final JSONObject previousExperience = EditorFragment.this.pendingJson;
                try {
                    EditorFragment.this.pendingJson = new JSONObject(intent.getStringExtra("ApiService.CRAFT_ITEM_JSON")).optJSONObject("experience");
                }
                catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
                EditorFragment.this.runOnUiThread(() -> {
                    boolean update = false;
                    try {
                        EditorFragment.this.updateTitleText();
                        EditorFragment.this.updateSaveButton(false);
                        EditorFragment.this.updatePublishState(EditorFragment.this.craftJson);
                        final boolean craftItemSaved = OfflineCraftHelper.isCraftItemSaved(EditorFragment.this.craftJson);
                        if (EditorFragment.this.closing && !craftItemSaved) {
                            EditorFragment.this.finishActivity();
                            EditorFragment.this.closing = false;
                        }
                        // The cover is reloaded only when the experience URL changed
                        if (EditorFragment.this.pendingJson != null && !craftItemSaved) {
                            if (previousExperience == null) {
                                update = true;
                            }
                            else if (!EditorFragment.this.pendingJson.optString("url", "").equals(previousExperience.optString("url", ""))) {
                                update = true;
                            }
                        }
                        EditorFragment.this.updateCoverPreview();
                        if ((!craftItemSaved || (update && EditorFragment.this.coverImage != null)) && EditorFragment.this.isPreviewVisible()) {
                            EditorFragment.this.reloadCover();
                            EditorFragment.this.coverImage.setPlaybackListener();
                            EditorFragment.this.coverImage.removeCallbacks(ImageRefreshTask.create(EditorFragment.this.coverImage));
                            EditorFragment.this.coverImage.postDelayed(ImageRedrawTask.create(EditorFragment.this.coverImage), 100L);
                        }
                    }
                    catch (Exception ex2) {
                        CrashReporter.logException(ex2);
                    }
                    return;
                });
            }
            EditorFragment.this.postHandler.postDelayed(EditorFragment.this.hideRunnable, 600L);
        }

        @Override
        public void onItemUpdateError(final Intent intent, final long craftItemId, final long rootId, final long offlineId) {
            if (EditorFragment.this.isActivityActive()) {
                if (offlineId == EditorFragment.this.craftId) {
                    EditorFragment.this.runOnUiThread(() -> EditorFragment.this.showUploadError());
                }
                EditorFragment.this.hideLoadingDialog();
            }
        }

        @Override
        public void onCollectionsUpdate(final Intent intent) {
            if (EditorFragment.this.collectionAdapter != null) {
                EditorFragment.this.collectionAdapter.notifyDataSetChanged();
                if (EditorFragment.this.collectionAdapter.getItems().size() > 0) {
                    EditorFragment.this.onSaveComplete();
                }
            }
        }

        @Override
        public void onMediaProgress(final Intent intent, final long offlineId, final int progress) {
            if (EditorFragment.this.coverMediaJson != null && EditorFragment.this.coverMediaJson.optLong("offlineId", 0L) == offlineId) {
                if (EditorFragment.this.coverProgressContainer.getVisibility() != View.VISIBLE) {
                    EditorFragment.this.showCoverProgress();
                }
                EditorFragment.this.progressBar.setProgress(progress);
                EditorFragment.this.progressLabel.setText(progress + "%");
            }
            else {
                final CardView cardView = EditorFragment.this.cardViewById.get(offlineId);
                if (cardView != null) {
                    final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                    if (customImageView != null) {
                        customImageView.showProgress();
                        customImageView.setProgress(progress);
                    }
                }
            }
        }

        @Override
        public void onMediaUploadSuccess(final Intent intent, final long offlineId) {
            try {
                if (EditorFragment.this.coverMediaJson != null && EditorFragment.this.coverMediaJson.optLong("offlineId", 0L) == offlineId) {
                    EditorFragment.this.hideCoverProgress();
                    EditorFragment.this.pendingId = intent.getLongExtra("", -1L);
                }
                else {
                    final CardView cardView = EditorFragment.this.cardViewById.get(offlineId);
                    if (cardView != null) {
                        final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                        if (customImageView != null) {
                            customImageView.hideProgress();
                            // Reload the card from the first strip that knows its media
                            final Iterator<EditorFragment.GalleryStrip> iterator = EditorFragment.this.directionStrips.iterator();
                            while (iterator.hasNext()) {
                                final EditorFragment.MediaItem mediaItem = iterator.next().mediaToView.get(cardView);
                                if (mediaItem != null && mediaItem.json != null) {
                                    customImageView.loadJson(mediaItem.json, customImageView.getWidth(), customImageView.getHeight(), false).loadWithoutCallback();
                                    break;
                                }
                            }
                        }
                    }
                }
                EditorFragment.this.runOnUiThread(() -> {
                    EditorFragment.this.updateSaveButton(false);
                    EditorFragment.this.updateCompletionScore();
                });
            }
            catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }

        @Override
        public void onMediaUploadError(final Intent intent, final long offlineId, final String error) {
            this.refreshCardState(offlineId);
        }

        private void refreshCardState(final long offlineId) {
            if (EditorFragment.this.coverMediaJson != null && EditorFragment.this.coverMediaJson.optLong("offlineId", 0L) == offlineId) {
                EditorFragment.this.hideCoverProgress();
            }
            else {
                final CardView cardView = EditorFragment.this.cardViewById.get(offlineId);
                if (cardView != null) {
                    final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                    if (customImageView != null) {
                        customImageView.hideProgress();
                    }
                }
            }
        }
    };

    /**
     * nextId starts at 1 until a craft's "aii" value replaces it.
     */
    private long nextId = 1L;

    private boolean isFirstLoad = true;

    private boolean isPublished = false;

    private boolean isSaving = false;

    private boolean mediaPickerOpened = false;

    /**
     * -1 means no item position, which changes the toolbar setup and the camera handling when the
     * gallery opens.
     */
    private int itemPosition = -1;

    private Set<Long> personalFolderIds = new HashSet<>();

    private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();

    private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();

    /**
     * Bound to the main looper so the save timeout always runs on the UI thread.
     */
    Handler postHandler = new Handler(Looper.getMainLooper());

    Runnable saveTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            EditorFragment.this.updateSaveButton(false);
        }
    };

    int pendingSaveCount = 0;

    int progressCount = 0;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment.
     */
    Handler handler = new Handler();

    List<GalleryStrip> editorEntries = new ArrayList<>();

    /*
     * Ask for camera permissions and take a cover photo
     */
    public void requestCoverCamera() {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    EditorFragment.this.activeCallback = null;
                    EditorFragment.this.isFirstLoad = false;
                    EditorFragment.this.mediaPickerOpened = true;

                    // The capture Uri is created once and reused by later camera requests.
                    if (EditorFragment.this.cameraUri == null) {
                        // With scoped storage the photo goes to an app file shared through the
                        // FileProvider authority. Otherwise a Uri is inserted through
                        // StorageUtils.
                        if (DeviceUtils.isScopedStorageAvailable()) {
                            EditorFragment.this.mediaFile = StorageUtils.getThumbnailFile(getActivity(), StorageUtils.generateTimestampedName("cover", "jpg"));
                            EditorFragment.this.cameraUri = FileProvider.getUriForFile(getActivity(), "com.craftlog.android.cooking.provider", EditorFragment.this.mediaFile);
                        } else {
                            EditorFragment.this.cameraUri = StorageUtils.insertImageUri(getActivity());
                        }
                    }

                    // Request code 1001 keeps this result apart from the image picker's 1000.
                    IntentLauncher.startCamera(EditorFragment.this, 1001, EditorFragment.this.cameraUri);
                }
            }
        });
    }

    public void dismissModalNow() {
        dismissModal(false);
    }

    /*
     * Track pending saves and refresh the save button
     */
    public void updateSaveButton(boolean flag) {
        // The counter goes up by one for each save that starts and down by one for each that
        // finishes. saveTimeoutRunnable is also a decrement, so a count above zero drains by
        // itself. With a count of 2, the first timeout drops it to 1 and reposts; a second one 400
        // ms later brings it to 0.
        pendingSaveCount = flag ? ++pendingSaveCount : --pendingSaveCount;
        boolean running;
        // Extra finish calls must not push the count below zero. populateFromJson, for one, calls
        // this with false even when no save is pending.
        if (this.pendingSaveCount <= 0) {
            this.pendingSaveCount = 0;
            running = false;
        } else {
            // Re-check the save state after a delay
            if ((offlineSwitch.isChecked()) || !isAutoSave) {
                // Removing the pending runnable first means only one delayed decrement is queued
                // at a time, so repeated calls restart the 400 ms wait instead of stacking
                // decrements.
                postHandler.removeCallbacks(saveTimeoutRunnable);
                postHandler.postDelayed(saveTimeoutRunnable, 400L);
            }
            running = true;
        }
        // isSaving is stored before the null check so the state stays correct even before the save
        // button view exists.
        isSaving = running;

        if (saveButton == null) {
            return;
        }

        saveButton.setEnabled(!running);
        // Update button based on save state
        if (running) {
            saveButton.setTextColor(savingTextColor);
            saveButton.setText(StringResources.getLocalizedString(localizer, R.string.saving));
        } else {
            saveButton.setTextColor(saveTextColor);
            if (isPublished) {
                saveButton.setText(StringResources.getLocalizedString(localizer, R.string.save));
            } else {
                saveButton.setText(StringResources.getLocalizedString(localizer, R.string.save_draft));
            }
        }
    }

    /*
     * Populate this editor with the specified craft JSON
     */
    public void populateFromJson(JSONObject json) {
        // A missing offlineId leaves craftId as it was; -1 is the sentinel for "none".
        long offlineId = json.optLong("offlineId", -1L);
        if (offlineId != -1L) {
            this.craftId = offlineId;
        }

        translatedFrom = json.optString("translatedFrom");
        // optLong yields 0 for a missing key, so 0 is treated as "no root item" and the root row
        // is hidden.
        rootItemId = Long.valueOf(json.optLong("rootId"));
        if (rootItemId.longValue() == 0L) {
            rootItemId = null;
        }
        if (rootItemId == null) {
            toolbarMenuButton.setVisibility(View.GONE);
        } else {
            toolbarMenuButton.setVisibility(View.VISIBLE);
        }

        // The publish state has to be applied before updateSaveButton, because the idle label
        // picks "save" or "save draft" from isPublished.
        updatePublishState(json);
        updateSaveButton(false);

        pendingJson = experienceJson = json.optJSONObject("experience");

        // Only an id of 0 or more replaces itemId; a missing id keeps the previous one.
        long entityId = json.optLong("id", -1L);
        if (entityId > -1L) {
            this.itemId = entityId;
        }

        // An empty or missing vertical keeps the previous value instead of clearing it.
        if ((json.optString("vertical", null) != null) && (json.optString("vertical").length() > 0)) {
            this.vertical = json.optString("vertical");
        }

        String title = json.optString("title");

        titleEdit.setText(title);
        // The icon is only switched to the filled color here and is never reset for an empty
        // title.
        if (!TextUtils.isEmpty(title)) {
            titleCheckIcon.setTextColor(filledIconColor);
        }

        subtitleField.setText(json.optString("subtitle"));
        descriptionField.setText(json.optString("description"));

        languagesJson = json.optJSONObject("languages");

        String languageTag = json.optString("languageTag");
        if (languageTag != null) {
            CraftLocale locale = CraftLocale.forLanguageTag(languageTag);
            if (activeLocale == null) {
                activeLocale = locale;
            } else if (!languageTag.equals(activeLocale.getLanguageTag())) {
                activeLocale = locale;
            }
            this.localizer = activeLocale;
            applyLocale(activeLocale, false);
        }

        JSONObject coverMedia = json.optJSONObject("coverMedia");
        if (coverMedia != null) {
            coverMediaId = Long.valueOf(coverMedia.optLong("id"));

            // The cover gets a local offlineId from the current time, but only when it lacks one,
            // before it is shown.
            JsonUtils.putLongIfAbsent(coverMedia, "offlineId", System.currentTimeMillis());

            coverImageView.setVisibility(View.VISIBLE);
            coverIconsContainer.setVisibility(View.GONE);
            setCover(coverMedia);
        }

        // nextId falls back to 1 when "aii" is absent.
        nextId = json.optLong("aii", 1L);

        JSONObject description = json.optJSONObject("verticalDetail");
        if (description != null) {
            JSONObject ingredientGroup = description.optJSONObject("ingredientGroups");
            JSONArray ingredientGroups = ingredientGroup == null ? null : ingredientGroup.optJSONArray("list");
            if (ingredientGroups != null) {
                int count = ingredientGroups.length();
                // Groups are added in array order, and null entries are skipped.
                for (int i = 0; i < count; i++) {
                    JSONObject group = ingredientGroups.optJSONObject(i);
                    if (group != null) {
                        populateRecipeHeader(group);
                    }
                }
            }

            JSONObject directionGroup = description.optJSONObject("directionGroups");
            JSONArray directionGroups = directionGroup == null ? null : directionGroup.optJSONArray("list");
            if (directionGroups != null) {
                int count = directionGroups.length();
                for (int i = 0; i < count; i++) {
                    JSONObject group = directionGroups.optJSONObject(i);
                    if (group != null) {
                        loadDirectionSet(group);
                    }
                }
            }
        }

        // The collections icon is only filled when the root item is in at least one folder of type
        // 4.
        if ((rootItemId != null) && (CollectionFolderCache.countFoldersOfType(this.rootItemId.longValue(), 4) > 0)) {
            this.collectionsCheckIcon.setTextColor(filledIconColor);
        }
        // This refresh runs in the background, so the folder sets may not be rebuilt yet when the
        // calls below run.
        refreshPersonalFolders(false);
        updateCoverPreview();
        loadAutomations();
    }

    /*
     * Refresh the experience video preview
     */
    final void updateCoverPreview() {
        // While the preview is kept, this returns early and neither loads nor clears the video.
        if (keepExperiencePreview) {
            return;
        }

        if ((experienceJson != null) && experienceJson.optBoolean("enabled")) {
            // This needs activeLocale to be set, which populateFromJson does before calling here.
            JSONObject videoMedia = ItemHelper.createVideoMedia(craftJson, experienceJson, coverMediaJson, this.activeLocale.getLanguageTag());
            if (videoMedia != null) {
                hasExperienceVideo = true;
                videoEditorSection.setVisibility(View.VISIBLE);
                coverImage.loadJson(videoMedia);
                return;
            }
        }

        hasExperienceVideo = false;
        videoEditorSection.setVisibility(View.GONE);
        // The player is stopped before clearAll only when it is actually playing.
        if (coverImage.isPlaying()) {
            coverImage.stop();
        }
        coverImage.clearAll();
    }

    /*
     * Stop and release the experience video preview
     */
    final void resetCoverImage() {
        if (coverImage != null) {
            coverImage.stop();
            coverImage.releasePlayer();
        }
    }

    /*
     * Rebuild the personal folder state of this craft in the background,
     * optionally refreshing the folder list afterwards
     */
    final void refreshPersonalFolders(boolean force) {
        // The single-thread executor runs rebuilds one after another, so two refreshes cannot
        // interleave their clear-and-fill steps. The work runs off the main thread, and the result
        // is only visible once it finishes.
        folderExecutor.execute(() -> {
            try {
                personalFolderIds.clear();
                pendingAddFolders.clear();
                pendingDeleteFolders.clear();

                JSONArray folderIds = craftJson.optJSONArray("personalFolderIds");
                if (folderIds != null) {
                    personalFolderIds.addAll(JsonUtils.toLongSet(folderIds));
                }

                JSONArray addedFolders = craftJson.optJSONArray("pendingAddPersonalFolders");
                if (addedFolders != null) {
                    for (JSONObject folder : JsonUtils.toObjectList(addedFolders)) {
                        // A folder without an id is recorded under id 0.
                        long folderId = folder.optLong("id", 0L);
                        personalFolderIds.add(folderId);
                        pendingAddFolders.put(folderId, folder);
                    }
                }

                // Deletions are applied after additions. A folder listed in both pending arrays
                // ends up outside personalFolderIds while still being recorded in both pending
                // maps.
                JSONArray deletedFolders = craftJson.optJSONArray("pendingDeletePersonalFolders");
                if (deletedFolders != null) {
                    for (JSONObject folder : JsonUtils.toObjectList(deletedFolders)) {
                        long folderId = folder.optLong("id", 0L);
                        pendingDeleteFolders.put(folderId, folder);
                        personalFolderIds.remove(folderId);
                    }
                }

                // The list is only notified on the UI thread, and only when the caller asks for
                // it.
                if (force) {
                    runOnUiThread(() -> {
                        if (collectionAdapter != null) {
                            collectionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        });
    }

    /*
     * Refresh an item at the specified position in the list
     */
    public void refreshItem(int position) {
        if (collectionAdapter != null) {

            // A position of -1 refreshes the whole list instead of one row.
            if (position != -1) {
                collectionAdapter.notifyItemChanged(position);
            } else {
                collectionAdapter.notifyDataSetChanged();
            }
        }
    }

    public void toggleFolder(JSONObject folder, int position) {
        toggleFolderWithRefresh(folder, position, true);
    }

    /*
     * Toggle whether this craft is part of the given folder, and update the UI
     * with the option to refresh the list
     */
    public void toggleFolderWithRefresh(JSONObject folder, int position, boolean refreshList) {
        try {
            long boardId = folder.optLong("id");
            long rootId = craftJson.optLong("rootId", 0L);

            // Membership is decided by personalFolderIds alone. Each toggle moves the folder out
            // of one pending map and into the other, so a folder sits in at most one of them.
            // Toggling an added folder off again leaves it in pendingDeleteFolders.
            if (personalFolderIds.contains(boardId)) {
                // Remove from folder
                personalFolderIds.remove(boardId);

                // The folder cache is only touched when the craft has a positive rootId. Crafts
                // without a root only change the in-memory and offline state.
                if (rootId > 0L) {
                    CollectionFolderCache.removeRootItem(Long.valueOf(rootId), folder, this.coverMediaJson);
                }

                if (pendingAddFolders.containsKey(boardId)) {
                    pendingAddFolders.remove(Long.valueOf(boardId));
                }
                pendingDeleteFolders.put(boardId, folder);
            } else {
                // Add to folder
                personalFolderIds.add(boardId);

                if (rootId > 0L) {
                    CollectionFolderCache.addRootItem(Long.valueOf(rootId), folder, this.coverMediaJson);
                }

                if (pendingDeleteFolders.containsKey(boardId)) {
                    pendingDeleteFolders.remove(Long.valueOf(boardId));
                }
                pendingAddFolders.put(boardId, folder);
            }

            // The pending maps are written into the stored offline record as whole arrays. If
            // there is no record for craftId, the change lives only in this fragment.
            JSONObject craft = SessionManager.getInstance().getOfflineItemByOfflineId(craftId);
            if (craft != null) {
                craft.put("pendingAddPersonalFolders", JsonUtils.toJsonArray(pendingAddFolders.values()));
                craft.put("pendingDeletePersonalFolders", JsonUtils.toJsonArray(pendingDeleteFolders.values()));
            }

            refreshItem(position);

            if (refreshList) {
                refreshFolderList(false);
            }

            refreshFolderState();

            Logger.log("EditorFragment - toggleItemToBoard " + this.personalFolderIds + " pendingAddPersonalFolderIdsMap:" + this.pendingAddFolders.size() + " pendingDeletePersonalFolderIdsMap:" + this.pendingDeleteFolders.size());

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void setChatHead(ChatHeadView chatHead) {
        this.chatHead = chatHead;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupEditorToolbar();

        // Receivers are registered only after the toolbar is set up, for collection, item, publish
        // and media upload broadcasts.
        BroadcastManagerHelper.registerReceiver(getActivity(), updateReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS");
    }

    private void setupEditorToolbar() {
        // && binds tighter than ||. The toolbar is set up for any NewEditorActivity, or for a
        // BaseActivity only when there is no parent fragment and an item position is set.
        if (NewEditorActivity.class.isInstance(getActivity()) || !hasParentFragment && BaseActivity.class.isInstance(getActivity()) && itemPosition != -1) {
            if (toolbar != null) {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.setupToolbarWithTitleRes(toolbar, R.string.editor, true);
            }
        }
    }

    /*
     * Ask for storage permissions and open the image picker
     */
    public void requestImagePicker() {
        PermissionUtils.requestStoragePermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    EditorFragment.this.isFirstLoad = false;
                    EditorFragment.this.mediaPickerOpened = true;
                    IntentLauncher.startImagePickerForResult(EditorFragment.this, 1000, EditorFragment.this.cameraView.isCoverPhotoSet());
                }
            }
        });
    }

    public void clearGallerySelection() {
        this.showGallery(null);
    }

    /*
     * Load all items in the gallery
     */
    public void loadGalleryItems(final boolean stepsAreEnabled) {
        if (galleryAdapter != null) {
            galleryAdapter.loadItems(stepsAreEnabled, new ValueCallback<Void>() {
                @Override
                public void onResult(Void value) {
                    EditorFragment.this.galleryAdapter.notifyDataSetChanged();

                    // Restore the previous scroll position once the new items are laid out
                    if ((galleryScrollOffset > 0) && (galleryRecycler.computeVerticalScrollOffset() <= 0)) {
                        // The saved offset is restored only if there is one and the list is back
                        // at the top, which is the case after clearItems.
                        galleryRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself so the scroll is applied just once,
                                // on the first layout.
                                UiHelper.removeLayoutListener(galleryRecycler, this);
                                galleryRecycler.scrollBy(0, galleryScrollOffset);
                            }
                        });
                    }
                }
            });
        }
    }

    /*
     * Clear the modal content
     */
    public void clearModalContent() {
        modalContainer.resetPreviewImage();
    }

    /*
     * Show the gallery with a given callback
     */
    public void showGallery(GalleryStrip callback) {
        if (galleryView == null) {
            getGalleryView();
        }
        hideKeyboard();

        isFirstLoad = false;

        // The camera preview is only closed for an existing item position when no callback is
        // given.
        if (itemPosition != -1 && callback == null) {
            closeCameraPreview();
            pausePreviewIfNeeded();
        }

        // The cover-photo flag is captured now, so the load after the fade uses the state at show
        // time.
        final boolean enabled = this.cameraView.isCoverPhotoSet();
        this.activeCallback = callback;
        mediaPickerOpened = true;

        cropContainer.setVisibility(View.GONE);
        galleryListContainer.setAlpha(1f);
        galleryListContainer.setVisibility(View.VISIBLE);

        galleryAdapter.setForceRefresh(cameraView.isCoverPhotoSet());
        // Items are cleared before the fade-in; both animation callbacks reload them, so the list
        // is not left empty.
        galleryAdapter.clearItems();

        galleryView.setAlpha(0f);
        galleryView.setVisibility(View.VISIBLE);
        galleryView.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            // A cancelled fade is treated like a finished one: the gallery is made opaque and
            // loaded, but the camera is not paused.
            @Override
            public void onAnimationCancel(Animator animation) {
                isGalleryShown = true;
                galleryView.setAlpha(1f);
                loadGalleryItems(enabled);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isGalleryShown = true;

                loadGalleryItems(enabled);

                // Pause the camera preview or video behind the gallery
                if (cameraView != null) {
                    if (cameraView.isPreviewRunning()) {
                        cameraView.stopPreview();
                    } else if (cameraView.isVideoPlaying()) {
                        cameraView.pauseVideo();
                    }

                }

            }

        }).setDuration(300L).alpha(1f);
    }

    public void showGalleryPanel(GalleryStrip callback) {
        if (userGalleryView == null) {
            getUserGalleryView();
        }
        hideKeyboard();
        isFirstLoad = false;

        if (itemPosition != -1 && callback == null) {
            closeCameraPreview();
            pausePreviewIfNeeded();
        }

        this.cameraView.isCoverPhotoSet();
        this.activeCallback = callback;
        mediaPickerOpened = true;

        this.userUploadsAdapter.setPhotosOnly(cameraView.isCoverPhotoSet());
        this.userUploadsAdapter.refresh();

        userGalleryView.setAlpha(0f);
        userGalleryView.setVisibility(View.VISIBLE);
        userGalleryView.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                hasPendingBack = true;
                userGalleryView.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hasPendingBack = true;

                // Pause the camera preview or video unless the gallery already did
                if (cameraView != null && !isGalleryShown) {
                    if (cameraView.isPreviewRunning()) {
                        cameraView.stopPreview();
                    } else if (cameraView.isVideoPlaying()) {
                        cameraView.pauseVideo();
                    }
                }
            }

        }).setDuration(300L).alpha(1f);
    }

    /*
     * Dismiss the overlay
     */
    public void dismissOverlay() {
        dismissWithCondition(null);
    }

    /*
     * Reset the capture if not still capturing
     */
    void resetCaptureIfIdle() {
        if (cameraView != null && !cameraView.isCapturing()) {
            cameraView.resetCapture();
        }
    }

    /*
     * Hide the gallery; the capture is reset unless the condition handles it
     */
    public void dismissWithCondition(Condition condition) {
        if (galleryView == null) {
            getGalleryView();
        }

        // The scroll offset is saved before fading out so loadGalleryItems can restore it the next
        // time the gallery is shown.
        galleryScrollOffset = galleryRecycler.computeVerticalScrollOffset();

        galleryView.animate().setInterpolator(new AccelerateInterpolator()).setDuration(300L).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                finishDismiss();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishDismiss();
            }

            private void finishDismiss() {
                resetToolbarState();
                galleryView.setVisibility(View.GONE);
                isGalleryShown = false;
                // With a condition, the capture is only reset when the condition refuses
                // dismissal.
                if (condition != null) {
                    if (!condition.canDismiss()) {
                        resetCaptureIfIdle();
                    }

                } else {
                    // The reset is posted 50 ms later on the camera view. resetCaptureIfIdle
                    // checks isCapturing again when it runs.
                    cameraView.postDelayed(EditorFragment.this::resetCaptureIfIdle, 50L);
                }
            }
        });
    }

    Drawable coverPlaceholderDrawable;

    boolean isRotated;

    int bottomMargin;

    private LayoutInflater craftInflater;

    String draftId;

    private TextView hintLabel;

    private TextView countLabel;

    private Uri pendingUri;

    private int coverWidth;

    private View undoBar;

    private GalleryStrip cameraGalleryStrip;

    private Snackbar undoSnackbar;

    UiHelper.Size coverSize;

    int groupNameMaxLength = 30;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private List<Snackbar> snackbarQueue = new LinkedList<>();

    /**
     * Stays -1 until a recipe without a name supplies its id.
     */
    private long recipeId = -1L;

    /**
     * Stays -1 until a direction set without a name supplies its id.
     */
    private long directionSetId = -1L;

    // Swallows touches so the scroll view stays put while the keyboard opens
    private View.OnTouchListener scrollTouchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    int mediaCount = 0;

    float lastOffsetY = -1.0F;

    boolean stabilizationSupported = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reset before any branch runs, so every returned result counts as a first load again.
        isFirstLoad = true;
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1035 with result Activity.RESULT_OK carries a picked media item as a
        // JSON string in the "media" extra. It becomes a card in the strip that started the pick;
        // with no such strip the result is dropped.
        if (requestCode == 1035 && resultCode == Activity.RESULT_OK && intent != null) {
            try {
                if (this.activeCallback != null) {
                    String media = intent.getStringExtra("media");
                    if (!TextUtils.isEmpty(media)) {
                        GalleryStrip strip = this.activeCallback;
                        // If the extra is not valid JSON this throws before the strip changes, and
                        // the catch below only logs it.
                        JSONObject json = new JSONObject(media);
                        // The flag is written before MediaItem reads the object, and the item
                        // keeps this same object, so the card sees it.
                        json.put("isGif", true);
                        MediaItem item = new MediaItem(json);
                        // Set after construction so it overrides whatever "lib" held in the JSON.
                        item.isLibrary = true;
                        CardView view = createCard(this.activeCallback.imageList, item, this.activeCallback);
                        strip.mediaToView.put(view, item);
                        strip.mediaOrder.add(view);
                        // Posted rather than called, so the strip recomputes its expansion on a
                        // later pass, after the new card has been added.
                        handler.post(() -> strip.refreshExpansion());
                        updateCompletionScore();
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else if (requestCode == 1018 && resultCode == Activity.RESULT_OK && intent != null) {
            try {
                String config = intent.getStringExtra("videoConfig");
                if (!TextUtils.isEmpty(config)) {
                    boolean stabilize = shouldStabilizeVideo();
                    pendingJson = new JSONObject(config);
                    if (stabilizationSupported) {
                        pendingJson.put("stabilizeVideo", stabilize);
                    }
                    updateCompletionScore();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                File file;
                if (DeviceUtils.usesPrivateCaptureFile()) {
                    file = cameraFile;
                } else {
                    file = StorageUtils.resolveUriToFile(getActivity(), cameraUri);
                }
                showCoverImage(StorageUtils.getUriForFile(getActivity(), file), file);
            } else {
                cameraGalleryStrip = null;
            }
        }
        // Cleared after every result, whatever its code, so a later result can never reach a strip
        // from an earlier request.
        this.activeCallback = null;
    }

    @Override
    public void onFileResult(Uri uri, File file, boolean useUri) {
        if (file != null) {
            if (useUri) {
                loadCoverFromUri(uri, (String) null);
            } else {
                showCoverImage(file, file);
            }
        } else {
            DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
        }
    }

    private void setCover(JSONObject json) {
        this.coverMediaJson = json;
        loadCover(json, json.optBoolean("isVideo"));
        updateCoverLayout(true);
    }

    private void loadCover(JSONObject json, boolean isVideo) {
        loadCover(null, json, null, isVideo);
    }

    private void loadCover(JSONObject json, boolean isVideo, ActionCallback callback) {
        loadCover(json, isVideo, callback, null);
    }

    private void loadCover(JSONObject json, boolean isVideo, ActionCallback callback, Drawable placeholderDrawable) {
        loadCover(null, json, callback, isVideo, placeholderDrawable);
    }

    private void loadCover(Uri uri, JSONObject json, ActionCallback callback, boolean isVideo) {
        loadCover(uri, json, callback, isVideo, null);
    }

    /**
     * JSON takes precedence over the uri. If both are null, coverUri stays as it was and the view
     * still loads whatever it already holds.
     */
    private void loadCover(Uri uri, JSONObject json, ActionCallback callback, boolean isVideo, Drawable placeholderDrawable) {
        if (this.coverUri == null) {
            pendingUri = this.coverUri;
        }
        // With a placeholder, the old contents are kept and the placeholder shows while loading.
        // Without one, the view is cleared first.
        if (placeholderDrawable == null) {
            coverImageView.clearAll();
        }
        if (json != null) {
            this.coverUri = Uri.parse(json.optString("url"));
            coverImageView.setImageDrawableIfLoading(placeholderDrawable).loadJson(json, coverWidth, coverHeight);
        } else if (uri != null) {
            this.coverUri = uri;
            coverImageView.setImageDrawableIfLoading(placeholderDrawable).loadUri(uri);
        }
        // Both callbacks do the same work: show the image, hide the empty-cover icons and run the
        // caller's action.
        coverImageView.useDefaults().load(new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                coverImageView.setVisibility(View.VISIBLE);
                coverIconsContainer.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void onError() {
                coverImageView.setVisibility(View.VISIBLE);
                coverIconsContainer.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        if (chatHead != null) {
            chatHead.setImage(uri);
        }
        coverCheckIcon.setVisibility(View.VISIBLE);
        markValid(coverCheckIcon);
    }

    /**
     * The cache update and the unlink both need the old coverMediaJson, so they must run before
     * the fields below are cleared. An exception stops the remaining steps and is only logged.
     */
    private void removeCover() {
        try {
            CollectionFolderCache.updateCoverMedia(rootItemId, coverMediaJson, true);
            deleteMedia(coverMediaJson);
            pendingId = null;
            coverMediaJson = null;
            coverUri = null;
            // In org.json, putting null removes the key instead of storing a null value.
            craftJson.put("coverMedia", null);
            coverImageView.clearAll();
            updateCompletionScore();
            coverImageView.setVisibility(View.GONE);
            coverIconsContainer.setVisibility(View.VISIBLE);
            if (chatHead != null) {
                chatHead.setImage(null);
            }
            markInvalid(coverCheckIcon);
            resetCoverImage();
            updateCoverLayout(false);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * A recipe with a name becomes a group row holding that name. A recipe without one only
     * records its id in recipeId. Ingredients are added as plain rows that neither scroll nor take
     * focus.
     */
    private void populateRecipeHeader(JSONObject json) {
        if (json != null) {
            // optLong gives 0 for a missing id, so such rows get id 0 rather than one from nextId.
            long id = json.optLong("id");
            String name = json.optString("name");
            if (!TextUtils.isEmpty(name)) {
                addRow(Long.valueOf(id), name, false);
            } else {
                recipeId = materialsGroupId = id;
            }
            JSONArray ingredients = json.optJSONArray("ingredients");
            if (ingredients != null) {
                for (int i = 0; i < ingredients.length(); i++) {
                    JSONObject material = ingredients.optJSONObject(i);
                    addRowWithFocus(Long.valueOf(material.optLong("id")), material.optString("text"), false, false);
                }
            }
        }
    }

    private void addBlankRow(boolean scrollTo) {
        addRow((Long) null, "", scrollTo);
    }

    private void addRow(Long id, String text, boolean scrollTo) {
        addRowWithFocus(id, text, scrollTo, true);
    }

    public void addRowAndFocus(boolean scrollTo) {
        addSectionRow(scrollTo, true);
    }

    public void addSectionRow(boolean scrollTo, boolean requestFocus) {
        addTitledRow(scrollTo, null, requestFocus);
    }

    public void addTitledRow(boolean scrollTo, String title, boolean requestFocus) {
        createMaterialRow(null, title, scrollTo, false, requestFocus);
    }

    public void blockScrollTouch() {
        scrollView.setOnTouchListener(scrollTouchBlocker);
    }

    public void unblockScrollTouch() {
        scrollView.setOnTouchListener(null);
    }

    /**
     * Created on first use. This needs the fragment to be attached to an activity.
     */
    private LayoutInflater getInflater() {
        if (craftInflater == null) {
            craftInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return craftInflater;
    }

    private void addRowWithFocus(Long id, String text, boolean scrollTo, boolean isGroup) {
        createMaterialRow(id, text, scrollTo, isGroup, true);
    }

    /**
     * Rows without an id take the next local one: the first gets 1, the next 2, and so on.
     */
    private void createMaterialRow(Long id, String text, boolean scrollTo, boolean isGroup, boolean requestFocus) {
        if (id == null) {
            id = nextId++;
        }
        final Long descriptionId = id;
        View container;
        if (isGroup) {
            container = getInflater().inflate(R.layout.view_material_group_editor, null);
        } else {
            container = getInflater().inflate(R.layout.view_material_editor, null);
        }
        final EditTextBody editText = (EditTextBody) container.findViewById(R.id.edit_text_description);
        // Every row inflates the same view ids. With state saving off, restored instance state
        // cannot copy one row's text into its siblings.
        editText.setSaveEnabled(false);
        editText.setOnTextMenuItemListener(new EditTextBodyListener() {
            @Override
            public void onCopy(EditTextBody editTextBody) {
            }

            // Multi-line text keeps its first line here and gets a new row for each further line
            @Override
            public void onPaste(EditTextBody editTextBody) {
                String s = editText.getText().toString();
                if (s != null && !TextUtils.isEmpty(s)) {
                    // Example: "a\n\nb" gives lines ["a", "", "b"]. This row keeps "a", the empty
                    // line is skipped, and "b" becomes a new row that takes focus because it is
                    // the last line. trim() ensures the first and last lines are not empty.
                    String[] lines = s.trim().split("\n");
                    int i = 0;
                    for (String line : lines) {
                        i++;
                        if (!TextUtils.isEmpty(line)) {
                            if (i == 1) {
                                editText.setText(line);
                            } else {
                                addTitledRow(true, line, lines.length == i);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCut(EditTextBody editTextBody) {
            }
        });
        if (isGroup) {
            editText.setHint(StringResources.getLocalizedString(localizer, R.string.material_group_field_placeholder,
                    new Object[0]));
        } else {
            editText.setHint(StringResources.getLocalizedString(localizer, R.string.material_field_placeholder,
                    new Object[0]));

            // The transformation returns the text unchanged, so characters appear as typed.
            editText.setTransformationMethod(new PasswordTransformationMethod() {
                @Override
                public CharSequence getTransformation(CharSequence s, View view) {
                    return s;
                }
            });
        }

        if (isGroup) {
            // Group names are uppercased as typed and capped at groupNameMaxLength (30)
            // characters.
            editText.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(groupNameMaxLength)});
        }

        final View clearButton = container.findViewById(R.id.btn_clear);
        final View dragButton = container.findViewById(R.id.btn_reorder_edit);
        final View touchTarget = container.findViewById(R.id.btn_reorder_edit_touch_area);
        // Scaling the row then grows or shrinks it from its top edge.
        container.setPivotY(0.0F);

        // Runs on the row's own queue, after it has been added. When not editing and focus is
        // wanted, scroll-view touches are blocked until the keyboard callback fires, and only then
        // are focus and scrolling applied.
        final Runnable runnable = () -> editText.post(() -> {
            if (!isKeyboardShowing()) {
                if (requestFocus) {
                    blockScrollTouch();
                    ((BaseActivity) getActivity()).waitForKeyboard(editText, true, isUp -> {
                        unblockScrollTouch();
                        if (requestFocus) {
                            editText.post(() -> editText.requestFocus());
                        }
                        scrollToView(materialsButtonsContainer, false, isKeyboardShowing());
                    });
                } else {
                    scrollToView(materialsButtonsContainer, false, isKeyboardShowing());
                }
            } else {
                scrollToView(materialsButtonsContainer, false, isKeyboardShowing());
                if (requestFocus) {
                    editText.post(() -> editText.requestFocus());
                }
            }
        });

        final MaterialRow row = new MaterialRow(editText, container, descriptionId, isGroup, null);
        row.primaryView = clearButton;
        row.secondaryView = dragButton;
        row.reorderTouchArea = touchTarget;

        // Checked before the add, so the check icon appears exactly when the list goes from empty
        // to one row.
        if (materialRows.size() == 0) {
            markValid(materialsCheckIcon);
        }

        materialRows.add(row);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.bottomMargin = bottomMargin;

        container.setLayoutParams(containerParams);

        // Add the View
        dragLayout.addDraggableView(container, row.secondaryView);
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }

        final View rowContainer = container;

        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            row.setAllVisibility(hasFocus, true);
        };
        final EditableField field = new EditableField(editText, null, focusListener);
        field.handler = new Handler();
        editText.addTextChangedListener(new EmptyStateWatcher() {
            Runnable pendingUpdate;

            @Override
            public void onEmptyStateChanged(final boolean isEmpty) {
                pendingUpdate = () -> row.setVisible(!isEmpty);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // Defer the row update until typing pauses
                if (pendingUpdate != null) {
                    field.handler.removeCallbacksAndMessages(null);
                    field.handler.postDelayed(pendingUpdate, 400L);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCompletionScore();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent event) {
                // On an empty row the action drops focus and hides the keyboard. It returns false,
                // so the event is not consumed.
                if (TextUtils.isEmpty(editText.getText())) {
                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.clearFocus();
                        hideKeyboard();
                    }
                    return false;
                }

                int size = materialRows.size();
                int index = materialRows.indexOf(row);

                // On the last row the action adds a new row. Otherwise it focuses the next row in
                // materialRows order and puts the cursor at the end of its text.
                if (index == size - 1) {
                    addRowAndFocus(true);
                    return true;
                } else {
                    EditText next = materialRows.get(index + 1).editText;
                    next.post(new Runnable() {
                        @Override
                        public void run() {
                            next.requestFocus();
                            if (!TextUtils.isEmpty(next.getText())) {
                                next.setSelection(next.getText().length());
                            }
                        }
                    });
                    return true;
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // The index is taken before removal so that undo can put the row back at
                        // its old position.
                        int index = materialRows.indexOf(row);
                        materialRows.remove(row);
                        dragLayout.removeView(rowContainer);
                        if (materialRows.size() == 0) {
                            markInvalid(materialsCheckIcon);
                        }
                        final Pair<Integer, Object> pair = new Pair<>(index, row);
                        // Only one undo is offered at a time. If the dismissed snackbar is still
                        // queued, the new one waits until its onDismissed removes it.
                        if (undoSnackbar != null) {
                            undoSnackbar.dismiss();
                        }
                        undoSnackbar = Snackbar.make(undoBar, R.string.undo, Snackbar.LENGTH_LONG);
                        undoSnackbar.setActionTextColor(AppResources.getColor(R.color.core_craft));
                        undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                undoBar.setVisibility(View.GONE);
                                restoreSection(pair);
                            }
                        });
                        undoSnackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                undoBar.setVisibility(View.GONE);
                                onSnackbarDismissed(snackbar);
                            }
                        });
                        enqueueSnackbar(undoSnackbar);
                    }
                };
                if (action != null) {
                    action.run();
                }
                updateCompletionScore();
            }
        });
        if (runnable != null) {
            if (scrollTo) {
                runnable.run();
            }
        }
        lastOffsetY = -1.0F;
    }

    // Snackbars are shown one at a time, in the order they were queued
    private void enqueueSnackbar(Snackbar snackbar) {
        snackbarQueue.add(snackbar);
        if (snackbarQueue.size() == 1) {
            showSnackbar(snackbar);
        }
    }

    /**
     * The dismissed snackbar leaves the queue and the new head, if any, is shown.
     */
    private void onSnackbarDismissed(Snackbar snackbar) {
        snackbarQueue.remove(snackbar);
        if (snackbarQueue.size() > 0) {
            showSnackbar(snackbarQueue.get(0));
        }
    }

    private void showSnackbar(Snackbar snackbar) {
        undoBar.setVisibility(View.VISIBLE);
        snackbar.show();
    }

    /**
     * A named set becomes a header direction. An unnamed set only stores its id in directionSetId.
     */
    private void loadDirectionSet(JSONObject set) {
        Long id = set.optLong("id");
        String name = set.optString("name");
        if (!TextUtils.isEmpty(name)) {
            addDirectionSet(id.longValue(), name);
        } else {
            directionSetId = directionsGroupId = id;
        }
        JSONArray directions = set.optJSONArray("directions");
        if (directions != null) {
            int count = directions.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = directions.optJSONObject(i);
                // Directions that already carry an offlineId keep it. Others get the current time
                // in milliseconds.
                JsonUtils.putLongIfAbsent(item, "offlineId", System.currentTimeMillis());
                addDirectionFromJson(item);
            }
        }
    }

    private void addDirectionSet(long id, String name) {
        addDirection(Long.valueOf(id), null, name, null, false, true, false);
    }

    private void addBlankDirectionRow() {
        addDirection(null, null, null, null, true, true, false);
    }

    private void addDirectionFromJson(JSONObject item) {
        addDirection(Long.valueOf(item.optLong("id")), item.optString("title"), item.optString("text"),
                item.optJSONArray("medias"), false, false, false, item.optJSONArray("attachments"));
    }

    private void addDirectionRows(boolean requestFocus, boolean showCamera) {
        addDirectionRow(requestFocus, showCamera, true);
    }

    private void addDirectionRow(boolean requestFocus, boolean showCamera, boolean scroll) {
        addDirection(null, null, null, null, requestFocus, false, showCamera, null, scroll);
    }

    /**
     * The camera layout is used when showCamera is set, otherwise the reference layout.
     */
    private View createDirectionButton(boolean showCamera) {
        return showCamera ? getInflater().inflate(R.layout.view_direction_btn_camera, null)
                : getInflater().inflate(R.layout.view_direction_btn_reference, null);
    }

    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera) {
        addDirection(id, title, text, medias, requestFocus, isHeader, showCamera, null);
    }

    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera, JSONArray attachments) {
        addDirection(id, title, text, medias, requestFocus, isHeader, showCamera, attachments, true);
    }

    /**
     * End of the default chain: attachments null, scroll true, final flag false.
     */
    private void addDirection(Long id, String title, String text, JSONArray medias, boolean requestFocus,
                              boolean isHeader, boolean showCamera, JSONArray attachments, boolean scroll) {
        addEditor(id, title, text, medias, requestFocus, isHeader, showCamera, attachments, scroll, false);
    }

	File videoFile;

	boolean previewRequested;

    ItemPicker<JSONObject> musicPicker;

	private int directionButtonSize;

	private GalleryStrip dialogHolder;

	private int scrollLimitTop;

	private TextView addIngredientsText;

	private TextView addText;

	private TextView footerText;

	boolean isScrollingDown;

	AttachmentSearchPopup attachmentPopup;

	Runnable pendingTask;

	/**
	 * Local section ids start at 1 and are used when a section has no id of its own.
	 */
	private long nextDirectionId = 1L;

	int verticalScrollEdge = 0;

	int horizontalScrollEdge = 0;

	Handler delayHandler = new Handler();

	float captureProgress = -1.0F;

	/**
	 * Inserts a new section into the screen, according to the given parameters.
	 */
	private void addEditor(Long id, String title, String descriptionText, JSONArray mediaArray, boolean focus, boolean isGroup,
			boolean showCamera, JSONArray attachmentViewJson, boolean animated, boolean scrollToEnd) {
		final GalleryStrip data = new GalleryStrip();

		// A given id of 0 or more is kept. Otherwise the section takes the next local id, and only
		// that case advances the counter.
		if (id != null && id > -1L) {
			data.id = id;
		} else {
			data.id = nextDirectionId;
			nextDirectionId += 1L;
		}

		View menuAnchor;
		LinearLayout imageListContainer;
		View sectionView;

		if (isGroup) {
			sectionView = getInflater().inflate(R.layout.view_direction_group_editor, null);
			data.sectionView = sectionView;
			data.bottomView = sectionView.findViewById(R.id.divider_top);
			data.actionView = sectionView.findViewById(R.id.top_container);
			menuAnchor = null;
			imageListContainer = null;
		} else {
			sectionView = getInflater().inflate(R.layout.view_direction_editor, null);
			data.sectionView = sectionView;
			data.numberText = (TextView) sectionView.findViewById(R.id.direction_number_text_view);
			data.numberContainer = sectionView.findViewById(R.id.direction_number_container);

			final LinearLayout imageRow = (LinearLayout) sectionView.findViewById(R.id.image_list_container);
			data.imageList = imageRow;
			data.imagesContainer = sectionView.findViewById(R.id.images_container);
			data.attachmentsContainer = (LinearLayout) sectionView.findViewById(R.id.attachments_container);
			data.titleEditText = (EditText) sectionView.findViewById(R.id.edit_text_title);
			data.menuButton = sectionView.findViewById(R.id.btn_menu);

			// The listener consumes every drag event, so the EditText's default drag handling,
			// including inserting dropped text, never runs on the title.
			data.titleEditText.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					return true;
				}
			});

			// The button size is read once and cached; 0 means not yet read.
			if (directionButtonSize == 0) {
				directionButtonSize = AppResources.getDimensionPixelSize(R.dimen.direction_button_image_size);
			}

			// The title padding keeps the direction button clear of the text. It is on the left on
			// large screens and on the right otherwise.
			if (isLocaleRtl()) {
				data.titleEditText.setPadding(directionButtonSize, 0, 0, 0);
			} else {
				data.titleEditText.setPadding(0, 0, directionButtonSize, 0);
			}

			menuAnchor = sectionView.findViewById(R.id.btn_menu_anchor_point);
			final HorizontalScrollView imageViewerScroller = (HorizontalScrollView) data.imagesContainer;

			data.sectionView.setBackgroundColor(0xffffffff);

			data.sectionView.setOnDragListener(new View.OnDragListener() {
				int lastPosition = -1;

				void enableLayoutTransition(LinearLayout layout) {
					// CHANGING is animated and APPEARING is not, so siblings slide aside while the
					// placeholder appears at once. This is applied only on API 16 and above.
					if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
						LayoutTransition layoutTransition = new LayoutTransition();
						layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
						layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
						layout.setLayoutTransition(layoutTransition);
					}
				}

				@Override
				public boolean onDrag(View v, DragEvent event) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();

					// edge distances that trigger vertical and horizontal auto-scrolling
					if (verticalScrollEdge == 0) verticalScrollEdge = DisplayUtils.dpToPx(getContext(), 80);
					if (horizontalScrollEdge == 0) horizontalScrollEdge = DisplayUtils.dpToPx(getContext(), 32);

					LinearLayout imageList = data.imageList;

					switch (action) {
						case DragEvent.ACTION_DRAG_STARTED:
							dragging = true;
							isScrollingDown = false;
							isScrollingUp = false;
							lastPosition = -1;
							clearDropTarget();
							break;
						case DragEvent.ACTION_DRAG_LOCATION: {
							Rect bounds = new Rect();
							v.getGlobalVisibleRect(bounds);

							Point offset = EditorFragment.dragPoint(v, event, bounds);

							// When the pointer is within verticalScrollEdge of the bottom of the scroll view,
							// it scrolls down. Near the top of this section's visible bounds, it
							// scrolls up.
							if (scrollView.getHeight() - offset.y < verticalScrollEdge) {
								scrollLimitTop = UiHelper.getAbsoluteTop(directionsContainer);
								scrollView.post(autoScrollRunnable);
								isScrollingDown = true;
								isScrollingUp = false;
							} else if ((bounds.top - scrollOffset) < verticalScrollEdge) {
								scrollLimitTop = UiHelper.getAbsoluteTop(directionsContainer);
								scrollView.post(autoScrollRunnable);
								isScrollingDown = false;
								isScrollingUp = true;
							} else {
								isScrollingDown = false;
								isScrollingUp = false;
							}

							View firstItem = imageList.getChildAt(1);
							int firstItemLeft = firstItem.getLeft();
							int firstItemRight = firstItem.getRight();

							int viewStart = firstItemLeft + imageList.getLeft();
							int viewEnd = imageList.getRight();

							int scrollX = imageViewerScroller.getScrollX();

							if (imageRow.getWidth() > imageViewerScroller.getWidth()) {
								// the image row is wider than the scroller, so scroll it near its edges
								int scrollerStart = firstItemRight + imageViewerScroller.getLeft();
								int scrollerEnd = imageViewerScroller.getRight();

								if (scrollX > 0 && x < scrollerStart + horizontalScrollEdge) {
									imageViewerScroller.scrollBy(-30, 0);
								} else if (x > scrollerEnd - horizontalScrollEdge) {
									imageViewerScroller.scrollBy(30, 0);
								}
							}

							View draggedView = (View) event.getLocalState();
							boolean fromThisRow = imageRow.equals(draggedView.getParent());

							// This converts the pointer into a slot number in card widths. One
							// card width is added when the dragged card comes from this row.
							// Example: cardWidth 100, scrollX 0, x - viewStart 140 gives 240 /
							// 100, which rounds to 2 in the same row; from another row it gives
							// 140 / 100, which rounds to 1.
							float xAdjusted = scrollX + x - viewStart + (fromThisRow ? cardWidth : 0);
							// Slots start at 1 because child 0 is the camera container. This count
							// is also the largest slot that the clamp below allows.
							int count = (imageList.getChildCount() - 1) - 1; //last item is the add button

							int position;

							if (x < viewStart) position = 1;
							else if (x > viewEnd) position = count;
							else position = Math.round(xAdjusted / cardWidth);
							if (position > count) position = count;
							else if (position < 1) position = 1;

							// The placeholder is moved only when it sits in this row at a
							// different index. When it sits elsewhere, it is moved only if the
							// card is from this row or the row has at most 4 children.
							View hiddenItemParent = (View) dragPlaceholder.getParent();
							boolean different = false;
							if (hiddenItemParent != null && imageList.equals(hiddenItemParent)) {
								if (imageList.indexOfChild(dragPlaceholder) != position) {
									different = true;
								}
							} else if (fromThisRow || imageList.getChildCount() <= 4) {
								different = true;
							}

							if (different) {
								((LinearLayout) hiddenItemParent).setLayoutTransition(null);
								hideDragPlaceholder();
								enableLayoutTransition(imageList);
								imageList.addView(dragPlaceholder, position);
							}

							lastPosition = position;
							break;
						}
						case DragEvent.ACTION_DROP: {
							imageList.setLayoutTransition(null);
							hideOverlay();

							View dragged = (View) event.getLocalState();
							ViewGroup parent = (ViewGroup) dragged.getParent();

							boolean isSameSection = imageList.equals(parent);
							boolean isSamePosition = lastPosition == imageList.indexOfChild(dragged);

							boolean placeholderShown = imageList.indexOfChild(dragPlaceholder) != -1;

							boolean canDropHere;
							// A card dropped back onto its own slot only becomes visible again;
							// nothing moves.
							if (isSameSection && isSamePosition) {
								lastPosition = -1;
								dragged.setVisibility(View.VISIBLE);
								canDropHere = false;
							} else {
								// a full section only accepts media from another section while the placeholder is shown
								canDropHere = isSameSection || imageList.getChildCount() <= 4 || placeholderShown;
							}

							if (canDropHere) {
								final GalleryStrip oldData = directionByView.get(dragged);
								MediaItem item = oldData.mediaToView.remove(dragged);
								data.mediaToView.put((CardView) dragged, item);
								if (lastPosition != -1) {
									int newSize = data.mediaOrder.size();
									// mediaOrder has no entry for the camera container at child
									// index 0, so the row index is shifted down by one. Within the
									// same section, the dragged card is removed before it is
									// inserted, so a target after its old slot moves down one
									// more. Example: order [A,B,C], dragging A (index 0) with
									// lastPosition 3 gives 2, then 1, and the result is [B,A,C].
									int newPosition = lastPosition - 1;
									int oldPosition = oldData.mediaOrder.indexOf(dragged);
									if (isSameSection && oldPosition <= newPosition) {
										newPosition--;
									}

									// The target is clamped to the target list's size before the
									// insert. An empty list always takes index 0, and an index
									// past the end appends. Example: newSize 2 and newPosition 5
									// give 2.
									if (newPosition < 0 || (newSize == 0 && newPosition > 0)) {
										newPosition = 0;
									} else if (newSize > 0 && newPosition > newSize - 1) {
										newPosition = newSize;
									}

									// Removal must come before the insert, because in the same
									// section both calls work on one list and the index above
									// already accounts for the removal.
									oldData.mediaOrder.remove(dragged);
									data.mediaOrder.add(newPosition, (CardView) dragged);
								} else {
									oldData.mediaOrder.remove(dragged);
									data.mediaOrder.add((CardView) dragged);
								}

								// the source section lost its last media item
								if (oldData.hasNoMedia()) {
									removeSectionWithUndo(oldData, oldData.sectionView);
								}

								CardView photoView = (CardView) dragged;
								final CustomImageView thumbView = (CustomImageView) photoView.getChildAt(0);

								attachDeleteClick(photoView, thumbView, data.imageList, item, data);
								directionByView.put(dragged, data);
								// Without a tracked position, the card lands just after the camera
								// container.
								int pos = lastPosition > 0 ? lastPosition : 1;

								parent.removeView(dragged);
								imageList.addView(dragged, pos);
								removeDragPlaceholder(true);

								thumbView.setBackgroundResource(R.color.media_drag_placeholder_color);
								dragged.setVisibility(View.VISIBLE);
								thumbView.fadeOutImageWith(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										thumbView.setBackgroundResource(0);
									}
								});

								scrollToActiveDirection(true);

								lastPosition = -1;

								// Both sections are re-laid out after a 100 ms delay, the source
								// section first.
								delayHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										oldData.refreshExpansion();
										data.refreshExpansion();
									}
								}, 100L);
							}
							break;
						}
						case DragEvent.ACTION_DRAG_ENDED: {
							isScrollingDown = false;
							isScrollingUp = false;
							dragging = false;

							imageList.setLayoutTransition(null);
							hideOverlay();

							// A drag can end without a drop on this section, so the dragged card
							// is made visible here as well. The placeholder is then taken out of
							// whichever row holds it.
							View droppedView = (View) event.getLocalState();
							if (droppedView != null)
								droppedView.setVisibility(View.VISIBLE);

							boolean result = event.getResult();
							clearDropTarget();

							if (dragPlaceholder.getParent() != null) {
								LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
								parent.setLayoutTransition(null);
								parent.removeView(dragPlaceholder);
							}

							scrollToActiveDirection(true);
							break;
						}
						case DragEvent.ACTION_DRAG_ENTERED:
							showDropTarget();
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							lastPosition = -1;
							clearDropTarget();
							break;
						default:
							break;
					}

					// Returning true on ACTION_DRAG_STARTED is what keeps this view receiving the
					// rest of the drag events.
					return true;
				}

				public void showDropTarget() {
					data.sectionView.setBackgroundColor(dragHighlightColor);
				}

				public void clearDropTarget() {
					data.sectionView.setBackgroundColor(0xffffffff);
				}
			});

			if (attachmentViewJson != null && attachmentViewJson.length() > 0) {
				int size = attachmentViewJson.length();

				for (int i = 0; i < size; i++) {
					JSONObject item = attachmentViewJson.optJSONObject(i);
					data.addAttachment(item, AttachmentSearchPopup.createItemView(getContext(), craftInflater, item), false);
				}
			}

			imageListContainer = imageRow;
		}

		// setup section events
		View v = data.primaryView = sectionView.findViewById(R.id.btn_clear);

		if (data.titleEditText != null) {
			// Every section is inflated from the same layout and shares its view ids, so restoring
			// state by id could give one section another's text. Text is set from data instead.
			data.titleEditText.setSaveEnabled(false);
			data.titleEditText.setHint(StringResources.getLocalizedString(localizer, R.string.direction_title_placeholder, new Object[0]));
			data.titleEditText.setText(title);

			View.OnFocusChangeListener focusListener = (v1, hasFocus) -> data.setAllVisibility(hasFocus, true);

			new EditableField(data.titleEditText, null, focusListener).handler = new Handler();

			data.titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// An empty title drops focus and the keyboard; otherwise focus passes to the
					// description. Returning false leaves the default editor action in place.
					if (TextUtils.isEmpty(data.titleEditText.getText())) {
						if (TextUtils.isEmpty(data.titleEditText.getText())) {
							data.titleEditText.clearFocus();
							hideKeyboard();
						}
					} else {
						data.editText.post(new Runnable() {
							@Override
							public void run() {
								data.editText.requestFocus();
								if (!TextUtils.isEmpty(data.editText.getText())) {
									data.editText.setSelection(data.editText.getText().length());
								}
							}
						});
					}

					return false;
				}
			});
		}

		final EditText descriptionView = (EditText) sectionView.findViewById(R.id.edit_text_description);

		descriptionView.setSaveEnabled(false);
		if (isGroup) {
			descriptionView.setHint(StringResources.getLocalizedString(localizer, R.string.direction_group_field_placeholder, new Object[0]));
		} else {
			descriptionView.setHint(StringResources.getLocalizedString(localizer, R.string.direction_field_placeholder, new Object[0]));
		}

		if (isGroup) {
			// Group headlines are upper-cased and limited to maxHeadlineLength characters, 30 by
			// default.
			descriptionView.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(maxHeadlineLength)});
		}

		if (descriptionText != null && !TextUtils.isEmpty(descriptionText)) {
			descriptionView.setText(descriptionText);
			// The IME next action is set only when the section starts with a description.
			descriptionView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			data.primaryView.setVisibility(View.VISIBLE);
		}

		descriptionView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					String newText = descriptionView.getText().toString();
					// a typed line break moves on to the next section instead of adding a line
					if (newText.contains("\n")) {
						newText = newText.replace("\n", "");
						boolean isEmpty = TextUtils.isEmpty(newText);
						// Setting the text again fires this listener once more, but the new text
						// has no line break, so it does not recurse further.
						descriptionView.setTextKeepState(newText);
						if (isEmpty) {
							KeyboardUtils.hideKeyboard(descriptionView);
						} else {
							int originalSize = directionStrips.size();
							int oldIndex = directionStrips.indexOf(data);

							// Enter in the last section appends a new section. In any other
							// section it moves focus to the next section's description and places
							// the cursor at the end.
							if (oldIndex == originalSize - 1) {
								addDirectionRows(true, false);
							} else {
								oldIndex = (oldIndex + 1);

								final EditText nextField = directionStrips.get(oldIndex).editText;
								nextField.post(new Runnable() {
									@Override
									public void run() {
										nextField.requestFocus();
										if (!TextUtils.isEmpty(nextField.getText())) {
											nextField.setSelection(nextField.getText().length());
										}
									}
								});
							}
						}
					}
				} catch (Throwable t) {
					CrashReporter.logException(t);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		View reorderButton = sectionView.findViewById(R.id.btn_reorder_edit);
		View reorderTouchArea = sectionView.findViewById(R.id.btn_reorder_edit_touch_area);

		data.secondaryView = reorderButton;
		data.reorderTouchArea = reorderTouchArea;
		data.isGroup = isGroup;

		final FrameLayout container = new FrameLayout(getActivity());

		container.setBackgroundResource(R.drawable.image_view_rounded_corners_bg_clear);

		// Clipping to the outline makes children follow the rounded background; this is done only
		// on Lollipop and above.
		if (DeviceUtils.isLollipopOrLater()) {
			container.setClipToOutline(true);
		}

		data.mediaContainer = container;

		final View feedbackView = getInflater().inflate(R.layout.view_touch_feedback, null);
		View cameraView = createDirectionButton(true);

		container.addView(cameraView);
		// The feedback view covers the camera button at card size and takes the taps that start
		// capture.
		container.addView(feedbackView, new FrameLayout.LayoutParams(cardWidth, cardHeight));
		data.cameraButtonContainer = cameraView.findViewById(R.id.btn_camera_danger_container);
		data.cameraIcon = (AppCompatImageView) data.cameraButtonContainer.findViewById(R.id.image_view_icon);
		data.cameraLabel = (TextView) data.cameraButtonContainer.findViewById(R.id.text_view_label);

		// Group sections have no image row, so the camera card is not added for them.
		if (imageListContainer != null) {
			imageListContainer.addView(container, new LinearLayout.LayoutParams(cardWidth, cardHeight));
		}

		feedbackView.setClickable(true);
		feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginCaptureForEntry(data, container, true);
			}
		});

		View.OnFocusChangeListener focusListener = (v1, hasFocus) -> data.setAllVisibility(hasFocus, true);
		new EditableField(descriptionView, null, focusListener);

		if (isGroup) {
			descriptionView.addTextChangedListener(new EmptyStateWatcher() {
				@Override
				public void onEmptyStateChanged(boolean isEmpty) {
					data.setVisible(!isEmpty);
				}
			});
		} else {
			data.primaryView.setVisibility(View.GONE);
		}

		final View rootView = sectionView;
		final View.OnClickListener delete = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSectionWithUndo(data, rootView);
			}
		};

		v.setOnClickListener(delete);

		if (data.menuButton != null) {
			final View popupAnchor = menuAnchor;
			data.menuButton.setOnClickListener(v2 -> {
				PopupMenu popup = new PopupMenu(getActivity(), popupAnchor, Gravity.TOP | Gravity.END);

				popup.getMenuInflater().inflate(R.menu.menu_direction, popup.getMenu());
				Menu menu = popup.getMenu();

				if (AccessRoles.gifsDisabled) {
					popup.getMenu().findItem(R.id.action_add_gif).setVisible(false);
				}

				MenuItem menuItemUp = menu.findItem(R.id.action_move_up);
				MenuItem menuItemDown = menu.findItem(R.id.action_move_down);
				int selectedIndex = directionStrips.indexOf(data);
				int size = directionStrips.size();

				if (size == 1) {
					menuItemUp.setVisible(false);
					menuItemDown.setVisible(false);
				} else {
					if (selectedIndex == size - 1) {
						menuItemDown.setVisible(false);
					} else if (selectedIndex == 0) {
						menuItemUp.setVisible(false);
					}
				}

				popup.setOnMenuItemClickListener(menuItem -> {
					int i = menuItem.getItemId();

					if (i == R.id.action_delete) {
						// Confirmed deletion reuses the clear button's listener, so both paths
						// remove the section with undo.
						DialogHelper.showConfirmResource(getActivity(), R.string.are_you_sure_you_want_to_delete, (dialog, which) -> {
							if (delete != null)
								delete.onClick(data.primaryView);
						});
					} else if (i == R.id.action_move_up || i == R.id.action_move_down) {

						int newPosition;
						if (i == R.id.action_move_up) {
							newPosition = selectedIndex - 1;
						} else {
							newPosition = selectedIndex + 1;
						}

						// The list swap and the view move use the same index, which keeps
						// directionStrips and the container children in the same order. The menu
						// hides up at index 0 and down at the last index, so newPosition stays in
						// range.
						Collections.swap(directionStrips, selectedIndex, newPosition);
						directionsContainer.removeView(data.sectionView);

						directionsContainer.addView(data.sectionView, newPosition);
						renumberDirections();
						updateCompletionScore();
					} else if (i == R.id.action_add_gif) {
						if (data.isMediaFull()) {
							ToastUtils.showToastResource(getActivity(), R.string.maximum_videos);
						} else {
							// This records the section that will receive the GIF chosen in the
							// started activity.
							dialogHolder = data;
							GifListActivity.startForResult(EditorFragment.this);
							return false;
						}
					} else if (i == R.id.action_add_attachment) {

						getCollectionsPicker().setListener(new AttachmentSearchPopup.AttachmentSearchListener() {
							@Override
							public void onItemSelected(JSONObject attachment, JSONObject details, View attachView) {
								// The attachment is added only after the picker's hide animation
								// has finished.
								getCollectionsPicker().hideAnimated(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										data.addAttachment(attachment, attachView, true);
									}
								});
							}

							@Override
							public void onHideStart() {
								if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
									((CraftItemFragment2) getParentFragment()).showHeader();
								}
							}

							@Override
							public void onHidden() {
								hideKeyboard();
								setActivityFlag(false);
								startPreviewIfVisible();
							}

							@Override
							public void onSearchSubmitted() {
								hideKeyboard();
							}
						});
						hideKeyboard();
						setActivityFlag(true);
						if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
							((CraftItemFragment2) getParentFragment()).hideHeader();
						}

						getCollectionsPicker().show();
						pausePreviewIfNeeded();
					}
					return false;
				});

				popup.show();
			});
		}

		if (mediaArray != null) {
			int count = mediaArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject mediaObject = mediaArray.optJSONObject(i);
				if (mediaObject == null) continue;

				MediaItem mediaItem = new MediaItem(mediaObject);
				mediaItem.json = mediaObject;

				CardView addedView = createCard(imageListContainer, mediaItem, data);
				data.mediaToView.put(addedView, mediaItem);
				data.mediaOrder.add(addedView);
			}

			// The image strip is shown only when the array has entries.
			data.setImagesVisible(count > 0, false);
		}

		sectionView.setPivotY(0f);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = bottomMargin;
		sectionView.setLayoutParams(params);

		if (isGroup) {
			directionsContainer.addDraggableView(sectionView, data.reorderTouchArea);
		} else {
			directionsContainer.addDraggableView(sectionView, data.numberContainer); // add to the main container here
		}
		data.editText = descriptionView;

		// Step numbers restart at 1 for the first section and after a group. Otherwise they
		// continue from the previous section; for example, "3" becomes "4".
		if (directionStrips.size() == 0) {
			markInvalid(directionsCheckIcon);
			if (!isGroup) data.numberText.setText("1");
		} else {
			GalleryStrip previousStrip = directionStrips.get(directionStrips.size() - 1);
			if (previousStrip.isGroup) {
				if (data.numberText != null) data.numberText.setText("1");
			} else {
				if (previousStrip.numberText != null) {
					int i = Integer.parseInt(previousStrip.numberText.getText().toString()) + 1;
					if (data.numberText != null) data.numberText.setText(Integer.toString(i));
				}
			}
		}

		// The section is added only after numbering, so the size checks above see only the earlier
		// sections.
		directionStrips.add(data);

		// Only the focus path makes the section visible and finishes the insert, after the
		// description has been laid out.
		if (focus) {
			Runnable f = () -> updateDirectionState(showCamera, animated, descriptionView, scrollToEnd, container, feedbackView, data);

			sectionView.setVisibility(View.VISIBLE);
			descriptionView.post(f);

			updateCompletionScore();
		}

		captureProgress = -1.0F;
	}

    boolean flagR;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeMediaModal();
        }
    };

    private boolean coverShowing = false;

    private boolean mediaModalOpen = false;

    String savedText;

    private boolean dragActive;

    private TextView headlineText;

    private TextView counterText;

    private int bodyWidth;

    private int bodyHeight;

    private int highlightColor;

    Map<Long, CardView> cardViewById = new HashMap<>();

    public boolean busy = false;

    int orientationFlag = 1;

    /**
     * Capture starts only with showCamera. Scrolling happens now, after 400 ms, or after the
     * keyboard shows, depending on keyboard visibility and strip state.
     */
    final void updateDirectionState(boolean showCamera, boolean animated, EditText descriptionView, boolean isNewStrip, FrameLayout entryPoint, View anchor, GalleryStrip strip) {
        boolean needsReFocus = !showCamera;
        // Keyboard visibility is read once, before capture starts. Every branch then uses that value.
        boolean isKeyboardShown = isKeyboardShowing();
        if (showCamera) {
            beginCaptureForEntry(strip, entryPoint, animated);
        }
        if (isKeyboardShown) {
            scrollToView(directionsButtonsContainer, animated, isKeyboardShown);
            if (!showCamera && !isNewStrip) {
                descriptionView.post(() -> descriptionView.requestFocus());
            }
        } else {
            if (showCamera) {
                scrollView.postDelayed(() -> scrollToView(directionsButtonsContainer, animated, isKeyboardShown), 400);
            } else {
                if (isNewStrip) {
                    scrollToView(directionsButtonsContainer, animated, isKeyboardShown);
                } else {
                    ((BaseActivity) getActivity()).showKeyboard(descriptionView, needsReFocus, shown -> {
                        descriptionView.post(() -> descriptionView.requestFocus());
                        scrollToView(directionsButtonsContainer, animated, isKeyboardShown);
                    });
                }
            }
        }
        // The tooltip shows for 3000 ms, only without showCamera and only when exactly one strip
        // exists.
        if (!showCamera && directionStrips.size() == 1) {
            showTooltip(entryPoint, R.string.take_photo_or_video, 3000L);
        }
    }

    /**
     * Always jumps to the view's bottom with scrollTo. The animated and hint flags do not change
     * the result.
     */
    private void scrollToView(View stripView, boolean animated, boolean hint) {
        final int bottom = getBottomScrollY(stripView);
        scrollView.scrollTo(0, bottom);
    }

    /**
     * Shifts the event's rounded local coordinates by the rect's origin. For example, event (10.6,
     * 4.2) with left 100 and top 50 gives (111, 54).
     */
    public static Point dragPoint(View v, DragEvent event, Rect finalRect) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        return new Point(finalRect.left + x, finalRect.top + y);
    }

    private void hideDragPlaceholder() {
        removeDragPlaceholder(false);
    }

    /**
     * Does nothing when the placeholder has no parent. With clearTransition set, the parent's transition is
     * cleared and stays cleared, so the removal is not animated.
     */
    private void removeDragPlaceholder(boolean clearTransition) {
        if (dragPlaceholder.getParent() != null) {
            LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
            if (clearTransition) {
                parent.setLayoutTransition(null);
            }
            parent.removeView(dragPlaceholder);
        }
    }

    /**
     * Reverses removeSectionWithUndo. section.first is used as the index both in the container and
     * in the list, so the two stay aligned. A null section only saves the draft.
     */
    private void restoreSection(Pair<Integer, Object> section) {
        if (section != null) {
            Object obj = section.second;
            if (obj instanceof GalleryStrip) {
                GalleryStrip strip = (GalleryStrip) obj;
                // add to the view
                View v = strip.sectionView;
                // The height is set back to WRAP_CONTENT before re-adding, so the view measures to
                // its content. It then grows from scale 0 to 1 over 300 ms.
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                // ViewGroup.addView and List.add both throw when the index is past the current
                // end. The saved index must still fit after any removals made since.
                directionsContainer.addView(v, section.first);
                v.setScaleY(0);
                v.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1).setDuration(300).start();
                // restore local object
                directionStrips.add(section.first, strip);
                // Numbers depend on list position, so they are recomputed after reinsertion.
                renumberDirections();
            } else if (obj instanceof MaterialRow) {
                MaterialRow materialRow = (MaterialRow) obj;
                View v = materialRow.attachmentView;
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                v.setScaleY(0);
                v.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1).setDuration(300).start();
                dragLayout.addView(v, section.first);
                // restore local object
                materialRows.add(section.first, materialRow);
            }

            updateCompletionScore();
        }
        scheduleSave();
    }

    /**
     * Numbering restarts at 1 after every header. Headers and strips without a number view use no
     * number. For example, [header, A, B, header, C] gives A=1, B=2, C=1.
     */
    private void renumberDirections() {
        int counter = 0;
        for (GalleryStrip p : directionStrips) {
            if (p.isGroup) {
                counter = 0;
            } else if (p.numberText != null) {
                p.numberText.setText(Integer.toString(counter + 1));
                counter++;
            }
        }
    }

    /**
     * These overloads all end in addMediaFull. They pass -1 for width and height and scale type 2.
     */
    private void addMedia(GalleryStrip parentView, Uri contentUri, File cropFile, boolean isLibrary, boolean isVideo) {
        addMediaSizedWithDrawable(parentView, contentUri, cropFile, null, -1, -1, null, isLibrary, isVideo, null);
    }

    private void addMediaWithDrawable(GalleryStrip parentView, Uri contentUri, File cropFile, Drawable drawable, boolean isLibrary, boolean isVideo, MediaClickListener listener) {
        addMediaSizedWithDrawable(parentView, contentUri, cropFile, null, -1, -1, drawable, isLibrary, isVideo, listener);
    }

    private void addMediaFromBitmap(GalleryStrip parentView, Uri contentUri, File cropFile, Bitmap bitmap, boolean isVideo) {
        addMediaSized(parentView, contentUri, cropFile, bitmap, -1, -1, false, isVideo);
    }

    /**
     * Always passes isLibrary false, with no placeholder and no listener.
     */
    private void addMediaSized(GalleryStrip parentView, Uri contentUri, File cropFile, Bitmap bitmap, int width, int height, boolean isMultiSelect, boolean isVideo) {
        addMediaFull(parentView, contentUri, cropFile, bitmap, width, height, null, false, 2, isMultiSelect, isVideo, null);
    }

    private void addMediaSizedWithDrawable(GalleryStrip parentView, Uri contentUri, File croppedFile, Bitmap thumbnailPreview, int width, int height, Drawable placeholder, boolean isLibrary, boolean isVideo, MediaClickListener listener) {
        addMediaFull(parentView, contentUri, croppedFile, thumbnailPreview, width, height, placeholder, isLibrary, 2, false, isVideo, listener);
    }

    private void addMediaFull(GalleryStrip parent, Uri contentUri, File file, Bitmap bitmap, int width, int height, Drawable placeholder, boolean isLibrary, int scaleType, boolean isMultiSelect, boolean isVideo, MediaClickListener listener) {
        MediaItem item = new MediaItem(contentUri);
        JSONObject mediaJson = createMediaJson(contentUri, isVideo, width, height, scaleType);
        item.json = mediaJson;
        item.isVideo = isVideo;

        // isLibrary is passed as createCardView's isDirectUrl. When it is true the thumbnail is
        // not bound here.
        CardView cardView = createCardView(parent.imageList, item, parent, placeholder, isLibrary);
        CustomImageView imageView = (CustomImageView) cardView.getChildAt(0);
        parent.mediaToView.put(cardView, item);
        parent.mediaOrder.add(cardView);
        // The key is offlineId. A JSON without it maps to 0, and a later card with an equal key
        // replaces the earlier entry.
        cardViewById.put(mediaJson.optLong("offlineId"), cardView);
        // The listener runs after the card is registered in all three maps, so it can look the
        // card up.
        if (listener != null) {
            listener.onMediaClick(cardView, imageView, item, mediaJson);
        }
        // Videos are always saved. Photos are saved only when not from the library.
        if (isVideo) {
            onMediaFileSaved(item.json, file, isMultiSelect);
        } else if (!isLibrary) {
            onMediaFileSaved(mediaJson, file, isMultiSelect);
        }
    }

    /**
     * Deletes the stored media of every card but leaves the views and the maps as they are. It is
     * only reached once undo is no longer possible.
     */
    private void removeSectionCards(GalleryStrip strip) {
        // delete the media of every card in the strip
        for (Map.Entry<CardView, MediaItem> e : strip.mediaToView.entrySet()) {
            JSONObject json = e.getValue().json;
            deleteMedia(json);
        }
    }

    /**
     * create a card associated with the media item here.
     */
    private CardView createCard(LinearLayout insertAfter, MediaItem item, GalleryStrip strip) {
        return createCardView(insertAfter, item, strip, null, false);
    }

    private CardView createCardView(LinearLayout insertAfter, MediaItem item, GalleryStrip strip, Drawable placeholder, boolean isDirectUrl) {
        final CustomImageView thumbnailView = new CustomImageView(getActivity());
        thumbnailView.setVideoAutoPlayable(false);
        thumbnailView.setBackgroundResource(R.color.core_light);
        final CardView card = new CardView(getContext());
        card.setRadius(cornerRadius);

        card.setCardElevation(0);
        card.addView(thumbnailView);
        directionByView.put(card, strip);
        // Tags are the current time in milliseconds. Two cards made in the same millisecond get
        // equal tags.
        thumbnailView.setTag("" + System.currentTimeMillis());
        card.setTag("" + System.currentTimeMillis());
        // Dragging starts while the card is still visible, so the shadow is sized from the shown
        // thumbnail. Only then is the card hidden and replaced in place by the placeholder.
        thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                KeyboardUtils.hideKeyboardFor(EditorFragment.this.getActivity());
                String dragUid = (String) card.getTag();
                ClipData.Item imageItem = new ClipData.Item(dragUid);
                String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The card's tag is both the clip label and its text. The card itself travels as
                // the drag's local state.
                ClipData data = new ClipData(dragUid, mimeTypes, imageItem);
                ImageDragShadowBuilder shadow = new ImageDragShadowBuilder(thumbnailView, cornerRadius);
                showOverlay();
                card.startDrag(data, shadow, card, 0);
                dragging = true;
                card.setVisibility(View.INVISIBLE);
                if (dragPlaceholder.getParent() != null) {
                    LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
                    // Layout transitions are cleared so the placeholder moves without animation.
                    parent.setLayoutTransition(null);
                }
                insertAfter.setLayoutTransition(null);
                // The placeholder is detached from any earlier parent first. A view with a parent
                // cannot be added again, and addView would throw IllegalStateException.
                hideDragPlaceholder();
                // put the placeholder where the dragged card was
                int pos = insertAfter.indexOfChild(card);
                insertAfter.addView(dragPlaceholder, pos);
                card.setVisibility(View.GONE);
                strip.sectionView.setBackgroundColor(highlightColor);
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        // The gap is on the trailing side: a left margin in RTL and a right margin otherwise.
        if (isLocaleRtl()) {
            lp.setMargins(cardMargin, 0, 0, 0);
        } else {
            lp.setMargins(0, 0, cardMargin, 0);
        }

        card.setLayoutParams(lp);
        // Cards go before the last child so that child stays at the end. On an empty layout the
        // index is -1, which appends.
        insertAfter.addView(card, insertAfter.getChildCount() - 1);

        if (!isDirectUrl) {
            bindMedia(thumbnailView, item, placeholder);
            // Without a placeholder, loading is started here instead of waiting on one.
            if (placeholder == null) {
                thumbnailView.loadWithoutCallback();
            }
        }
        attachDeleteClick(card, thumbnailView, insertAfter, item, strip);
        // A strip with two or more cards collapses 300 ms after a card is added, if it is
        // expanded. Deleting expands it again once it has fewer than 3 cards.
        if (strip.mediaOrder.size() >= 2 && strip.expanded) {
            delayHandler.postDelayed(() -> strip.collapseStrip(), 300);
        }
        return card;
    }

    /**
     * Sources are checked in this order: JSON, then URL, then URI. A video flag in the JSON or a
     * video URL shows the play icon.
     */
    private void bindMedia(CustomImageView contentImage, MediaItem item, Drawable placeholder) {
        if (item.json != null) {
            boolean isVideo = item.json.optBoolean("isVideo");
            contentImage.setImageDrawableIfLoading(placeholder).loadJson(item.json, cardWidth, cardHeight, false);
            if (isVideo) {
                contentImage.getPlayIcon().setVisibility(View.VISIBLE);
            }
        } else if (item.url != null) {
            if (CustomImageView.isVideoUrl(item.url)) {
                contentImage.loadDrawable(placeholder).load(item.url, cardWidth, cardHeight, true).getPlayIcon().setVisibility(View.VISIBLE);
            } else {
                contentImage.setImageDrawableIfLoading(placeholder).load(item.url, cardWidth, cardHeight, true);
            }
        } else {
            contentImage.loadUri(item.uri).setImageDrawableIfLoading(placeholder).setOverrideSize(cardWidth, cardHeight);
        }
    }

    private void attachDeleteClick(CardView card, final CustomImageView contentImage, final LinearLayout insertAfter, final MediaItem item, GalleryStrip strip) {
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener deleteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The modal is closed first. The confirmation dialog opens only from the
                        // after-close action.
                        closeModalWithAction(new Action() {
                            @Override
                            public void invoke() {
                                DialogHelper.showConfirmResource(getContext(), R.string.delete_media_confirm_message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The click listener is cleared first so the image
                                                // cannot open the modal again mid-deletion. The view
                                                // and both strip maps are updated before saving, so
                                                // the draft no longer holds the card.
                                                contentImage.setOnClickListener(null);
                                                deleteMedia(item.json);
                                                insertAfter.removeView(card);
                                                strip.mediaOrder.remove(card);
                                                strip.mediaToView.remove(card);
                                                updateCompletionScore();
                                                scheduleSave();
                                                strip.refreshVisibility();
                                                if (strip.mediaOrder.size() < 3 && !strip.expanded) {
                                                    strip.expandStrip();
                                                }
                                            }
                                        });
                            }
                        });
                    }
                };
                showMediaModal(contentImage, item, deleteListener);
            }
        });
    }

    /**
     * For a video, the JSON is loaded into the modal image first. The media is then sized to the
     * cover with the card's current drawable as placeholder.
     */
    public void showMediaModal(CustomImageView image, MediaItem item, View.OnClickListener deleteClickListener) {
        modalContainer.resetPreviewImage();
        if (item.isVideo) {
            modalContainer.getImageView().loadJson(item.json, true, false);
        }
        modalContainer.loadMediaObjectSized(item.json, coverWidth, coverHeight, image.getDrawable());
        showModal(image, item.isVideo, deleteClickListener);
    }

    public void showModal(View view, boolean isVideo, View.OnClickListener deleteClickListener) {
        openModal(view, null, isVideo, deleteClickListener);
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboardFor(getActivity());
    }

    /**
     * The keyboard is hidden before the preview opens. The after-action and video looping run only
     * in onHiddenWithImage.
     */
    public void openModal(View relativeView, final Action afterAction, boolean isVideo, View.OnClickListener deleteClickListener) {
        hideKeyboard();
        modalContainer.showPreview(relativeView, null, new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
                rootLayout.requestFocus();
                hideToolbar();
                cameraView.hideImagePreview();
                modalContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHiddenWithImage(CustomImageView image) {
                mediaModalOpen = true;
                if (afterAction != null) {
                    afterAction.invoke();
                }
                if (isVideo) {
                    image.setVideoLoop(true);
                    image.play();
                }
            }
        }, deleteClickListener, backClickListener);
    }

    public void closeMediaModal() {
        closeModalWithAction((Action) null);
    }

    /**
     * The container is hidden before the action runs. The image is reset only after the action.
     */
    public void closeModalWithAction(final Action action) {
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onHiddenWithImage(CustomImageView image) {
                modalContainer.setVisibility(View.GONE);
                mediaModalOpen = false;
                if (action != null) {
                    action.invoke();
                }
                image.reset();
                image.showImageView();
                showToolbar();
                activeCallback = null;
            }
        });
    }

    public void requestCapture(View view, boolean aboveCamera, boolean animated, String photoName) {
        requestCaptureWithPermissions(view, aboveCamera, animated, photoName, false);
    }

    // permissions check first, then camera launch.
    public void requestCaptureWithPermissions(View view, boolean aboveCamera, boolean animated, String photoName, boolean isMultiSelect) {

        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                // launch camera
                if (value.areAllPermissionsGranted()) {
                    hideKeyboard();
                    // Devices without the custom camera fall back to pickCoverPhoto, which asks
                    // for the camera permission again.
                    if (DeviceUtils.supportsCustomCamera()) {
                        cameraView.setOrientationFlag(orientationFlag);
                        // Cover mode applies only when the view is the cover container itself.
                        cameraView.setCoverPhoto(view.equals(coverContainer));
                        modalContainer.resetPreviewImage();
                        modalContainer.setMultiCaptureMode(isMultiSelect);
                        // Preview and save buttons are shown only for single capture.
                        if (isMultiSelect) {
                            cameraView.setContinuousCapture(true);
                        } else {
                            cameraView.setContinuousCapture(false);
                            modalContainer.refreshGallery();
                        }
                        // show the modal now on the camera

                        modalContainer.openPreview(view, cameraView, animated, new ModalContainerView.PreviewListener() {
                            @Override
                            public void onHidden() {
                                hideToolbar();
                                rootLayout.requestFocus();
                                cameraView.hideImagePreview();
                                cameraView.onPauseHook();
                                modalContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onHiddenWithImage(CustomImageView image) {
                                // The window is touched only while the activity is active.
                                if (isActivityActive()) {
                                    Window window = EditorFragment.this.getActivity().getWindow();
                                    if (window != null) {
                                        KeyboardUtils.hideKeyboard(window.getCurrentFocus());
                                    }
                                }
                                // The camera starts only after the preview has opened.
                                cameraView.resetCamera(true, aboveCamera);
                                coverShowing = true;
                                if (CustomCameraView.videoEnabled && !aboveCamera) {
                                    showTooltip(modalContainer.getPreviewFrame(), R.string.long_tap_for_video, 3000L);
                                }
                            }
                        }, null, null, photoName);
                    } else {
                        pickCoverPhoto(view, aboveCamera);
                    }
                }
            }
        });
    }

    public void pickCoverPhoto(View view, boolean isMultiSelect) {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if (value.areAllPermissionsGranted()) {
                    // The capture URI is created once and reused for later captures while
                    // cameraUri stays set.
                    if (EditorFragment.this.cameraUri == null) {
                        if (DeviceUtils.requiresFileProvider()) {
                            EditorFragment.this.mediaFile = StorageUtils.getThumbnailFile(getActivity(), StorageUtils.generateTimestampedName("cover", "jpg"));
                            // The authority must match a FileProvider declared in the manifest,
                            // and the file must lie under its configured paths. Otherwise
                            // getUriForFile throws IllegalArgumentException.
                            EditorFragment.this.cameraUri = FileProvider.getUriForFile(getActivity(), "com.craftlog.android.cooking.provider", EditorFragment.this.mediaFile);
                        } else {
                            EditorFragment.this.cameraUri = StorageUtils.insertImageUri(getActivity());
                        }
                    }

                    // The result comes back under request code 1001.
                    IntentLauncher.startCamera(getFragment(), 1001, cameraUri);
                }
            }
        });
    }

    public void dismissMediaModal() {
        dismissModal(false);
    }

    public void dismissModal(boolean isLibrary) {
        dismissModalWithCallback(null, isLibrary);
    }

    /**
     * busy drops repeated calls until dismissal finishes. Both branches run the same steps in the
     * same order and clear busy last.
     */
    public void dismissModalWithCallback(final Callback callback, boolean isLibrary) {
        if (busy) {
            return;
        }
        busy = true;
        // if the camera is showing, hide it first
        if (modalContainer.hasCameraView(cameraView)) {
            // Library dismissals pause the camera before the hide starts.
            if (isLibrary) {
                cameraView.onPauseHook();
            }
            modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onHidden() {
                }

                @Override
                public void onHiddenWithImage(CustomImageView image) {
                    finishDismiss();
                }

                private void finishDismiss() {
                    modalContainer.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onDone();
                    }
                    coverShowing = false;
                    activeCallback = null;
                    resetState();
                    busy = false;
                }
            });
        } else {
            if (callback != null) {
                callback.onDone();
            }
            coverShowing = false;
            activeCallback = null;
            resetState();
            busy = false;
        }
    }

    private void resetState() {
        showToolbar();
    }

    /**
     * containerWidth must be set first. The body size keeps the inset margins and the cover size
     * uses none.
     */
    private void computeMediaSizes() {
        insetSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
        bodySize = UiHelper.createSizeWithMargins(getContext(), containerWidth, insetSpacing);
        bodyWidth = bodySize.width;
        bodyHeight = bodySize.height;
        // recalculate cover size
        coverSize = UiHelper.createSizeWithMargins(getContext(), containerWidth, 0);
        coverWidth = mediaWidth = coverSize.width;
        coverHeight = mediaHeight = coverSize.height;
    }

    private int insetSpacing;

    /**
     * Removes the strip from the list and the container right away, but its media is deleted only
     * once the undo snackbar ends without undo. The index is read before removal so that an undo
     * can put the strip back in the same slot.
     */
    private void removeSectionWithUndo(GalleryStrip strip, View sectionView) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int posInSections = directionStrips.indexOf(strip);
                directionStrips.remove(strip);
                directionsContainer.removeView(sectionView);
                renumberDirections();
                if (directionStrips.size() == 0) {
                    getBottomScrollY(directionsCheckIcon);
                }
                Pair<Integer, Object> removedSection = new Pair<>(posInSections, strip);
                // Replacing the snackbar dismisses the older one manually, so that strip's media
                // is not deleted by the branch below.
                if (undoSnackbar != null) {
                    undoSnackbar.dismiss();
                }
                undoSnackbar = Snackbar.make(undoBar, R.string.undo, Snackbar.LENGTH_LONG);
                undoSnackbar.setActionTextColor(AppResources.getColor(R.color.core_craft));
                undoSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        undoBar.setVisibility(View.GONE);
                        // Only a timeout or a swipe deletes the media. Tapping undo, or dismiss()
                        // when a newer snackbar replaces this one, gives a different event. In
                        // those cases the cards' media are kept.
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                            removeSectionCards(strip);
                        }
                        onSnackbarDismissed(snackbar);
                    }
                });
                undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoBar.setVisibility(View.GONE);
                        EditorFragment.this.restoreSection(removedSection);
                    }
                });
                enqueueSnackbar(undoSnackbar);
                scheduleSave();


            }
        };
        if (task != null) {
            task.run();
        }
        updateCompletionScore();
    }

    UiHelper.Size bodySize;

    private static final String PENDING_PUBLISH = "pendingPublish";

    private static final String PUBLISHED = "published";

    private static final String LIB = "lib";

    private static final String IS_VIDEO = "isVideo";

    private static final String UPLOAD_ID = "coverMediaUploadId";

    private static final String TEXT = "text";

    private static final String INGREDIENTS = "ingredients";

    private static final String PENDING_COLLECTION = "pendingCollectionToSave";

    private static final String LANGUAGE_TAG = "languageTag";

    private static final String INGREDIENT_GROUPS = "ingredientGroups";

    private static final String DIRECTION_GROUPS = "directionGroups";

    private static final String COVER_MEDIA = "coverMedia";

    private static final String ID = "id";

    private static final String URL = "url";

    private static final String POSITION = "p";

    private static final String LIST = "list";

    private static final String DIRECTIONS = "directions";

    private static final String ATTACHMENTS = "attachments";

    private static final String DESCRIPTION = "description";

    private static final String EXPERIENCE = "experience";

    private static final String ROOT_ID = "rootId";

    private static final String TYPE = "type";

    private static final String CRAFT_ITEM = "craft_item";

    private static final String TITLE = "title";

    private static final String SUBTITLE = "subtitle";

    private static final String MEDIA_IDS = "mediaIds";

    private static final String MEDIAS = "medias";

    private static final String AII = "aii";

    private static final String NAME = "name";

    private static final String VERTICAL = "vertical";

    private static final String VERTICAL_DETAIL = "verticalDetail";

    private static final String AVAILABLE_LANGUAGES = "languages";

    private static final String STABILIZE_VIDEO = "stabilizeVideo";

    /**
     * Delay before a scheduled save runs: 6000 ms.
     */
    private static final int NOT_SAVED_WAIT_TIME = 6 * 1000;

    private boolean hasResumed;

    private boolean coverInitialized;

    private JSONObject languages;

    private int directionImageMargin;

    JSONObject coverMedia;

    Long coverMediaUploadId;

    private View publishView;

    private EditText titleEditText;

    private EditText subtitleEditText;

    private EditText descriptionEditText;

    private String pendingFolderName;

    private int directionImageWidth;

    private int directionImageHeight;

    private int titleScrollY;

    private SwitchCompat saveSwitch;

    private IconTextView coverIndicator;

    private IconTextView titleIndicator;

    private IconTextView materialsIndicator;

    private IconTextView stepsIndicator;

    private List<IconTextView> missingIndicators;

    private Timer refreshTimer;

    boolean isReady;

    int scrollPosition;

    boolean isKeyboardOpen;

    public long offlineId = -1L;

    /**
     * A single thread keeps queued saves in the order they were submitted.
     */
    private ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    private Set<View> pendingViews = new LinkedHashSet<>();

    private long materialsGroupId = -1L;

    private long directionsGroupId = -1L;

    String coverPhotoText = StringResources.getString(com.garralix.android.R.string.cover_photo);

    String completeBeforePublishingText = StringResources.getString(
            com.garralix.android.R.string.please_complete_the_following_before_publishing);

    String materialsText = StringResources.getString(com.garralix.android.R.string.header_materials);

    String stepsText = StringResources.getString(com.garralix.android.R.string.header_steps);

    boolean stabilizeVideo = false;

    CraftLocale locale;

    public boolean isFirstLoadState() {
        return isFirstLoad;
    }

    /**
     * Fits three images per row. Example: screen width 1080, button 120, half inset 24, margin 8
     * gives (1080 - 144 - 40) / 3 = 298.67, rounded to 299. The height then follows the 1.3333334
     * ratio. Without an active activity the previous sizes remain.
     */
    private void computeDirectionImageSize() {
        if (isActivityActive()) {
            directionImageWidth = Math.round((DisplayUtils.getDisplayMetrics(getActivity()).widthPixels
                    - (AppResources.getDimension(com.garralix.android.R.dimen.direction_button_image_size)
                    + AppResources.getDimension(com.garralix.android.R.dimen.spacing_inset_half))
                    - directionImageMargin * 5) / 3.0F);
            UiHelper.Size size = UiHelper.computeSize(directionImageWidth, 1.3333334F);
            cardWidth = directionImageWidth = size.width;
            cardHeight = directionImageHeight = size.height;
        }
    }

    /**
     * Scroll offset that puts the view's bottom edge at the bottom of this fragment's view. Any
     * exception, such as no view yet, is logged and gives 0.
     */
    public int getBottomScrollY(View view) {
        int scrollY;
        try {
            scrollY = UiHelper.getAbsoluteTop(view) - getView().getHeight() + view.getHeight();
        } catch (Exception e) {
            CrashReporter.logException(e);
            scrollY = 0;
        }
        return scrollY;
    }

    /**
     * Example: top 1000, height 50, with the offset at 2x density (80dp = 160px) gives 1000 - 160
     * - 50 = 790.
     */
    public int getTopScrollY(View view, boolean withOffset) {
        int top = UiHelper.getAbsoluteTop(view);
        return (withOffset ? top - DisplayUtils.dpToPx(getContext(), 80) : top) - view.getHeight();
    }

    /**
     * Null views are ignored, but a save is still scheduled. pendingViews is a LinkedHashSet, so
     * adding a view twice keeps one entry, in first-added order.
     */
    private void addPendingView(View view) {
        if (view != null) {
            // keep the original background so it can be restored later
            if (view.getTag() == null) {
                view.setTag(view.getBackground());
            }
            pendingViews.add(view);
        }
        scheduleSave();
    }

    /**
     * Runs only when online, the save switch is off and views are pending. Each refresh is posted
     * to the UI thread and skipped once the activity is finishing.
     */
    private void processPendingViews() {
        if (NetworkUtils.isAnyNetworkConnected(getContext()) && !offlineSwitch.isChecked() && pendingViews.size() > 0) {
            for (View view : pendingViews) {
                if (!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditorFragment.this.restoreParent(view);
                        }
                    });
                }
            }
        }
    }

    private void scheduleSave() {
        scheduleSave(false);
    }

    /**
     * Always forces the save.
     */
    private void scheduleSave(boolean immediate) {
        scheduleSave(getActivity(), true, immediate);
    }

    /**
     * Debounces saves. Each call cancels any pending timer, so only the last call within
     * NOT_SAVED_WAIT_TIME runs. With immediate the delay is 0, but the save still runs on the
     * timer thread. While isKeyboardOpen is set, the save happens at once on the calling thread
     * and no timer is touched.
     */
    private void scheduleSave(Activity activity, boolean force, boolean immediate) {
        if (isKeyboardOpen) {
            saveCraft(force);
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EditorFragment.this.refreshTimer = null;
                    // This task runs on the Timer thread. With no activity attached, the save runs
                    // from here without touching views. Otherwise the work moves to the UI thread
                    // of the activity captured when the save was scheduled.
                    if (EditorFragment.this.getActivity() == null) {
                        EditorFragment.this.saveCraft(force);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EditorFragment.this.processPendingViews();
                                EditorFragment.this.saveCraft(force);
                                EditorFragment.this.updateCompletionScore();
                            }
                        });
                    }
                }
            }, immediate ? 0L : NOT_SAVED_WAIT_TIME);
        }
    }

    private void deleteMedia(JSONObject media) {
        try {
            // Only media with a positive id are queued for deletion. A missing id reads as -1 and
            // is skipped. Failures are logged, not thrown.
            if (media.optLong(ID, -1L) > 0L) {
                CraftApplication.getInstance().getJobQueue().addJobInBackground(new DeleteMediaJob(media));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void onMediaFileSaved(JSONObject media, File file, boolean isVideo) {
        saveCraft(false);
    }

    /**
     * Marks the draft as changed by the user; a change schedules a save.
     */
    private void setDirty(boolean dirty) {
        hasChanges = dirty;
        if (dirty) {
            scheduleSave();
        }
    }

    /**
     * Example: offlineId 42 gives "craft_item_42". Every save of the same draft carries the same
     * tag.
     */
    private String getSaveJobTag() {
        return "craft_item_" + craftId;
    }

    /**
     * Does nothing unless offlineId is positive, so with the default of -1 nothing is saved.
     * setSaving(true) runs on the caller's thread. Everything else runs on saveExecutor, whose
     * single thread keeps saves in the order they were submitted.
     */
    private void saveCraft(boolean force) {
        if (craftId > 0L) {
            updateSaveButton(true);
            saveExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            EditorFragment.this.craftJson.put("newCraft", false);
                        } catch (JSONException e) {
                            CrashReporter.logException(e);
                        }
                        JSONObject json = EditorFragment.this.getItemJson();
                        // Order: the parent editor is told first, then the session draft (which
                        // registers a new draft under its offlineId), then the item update broadcast,
                        // and finally the upload job. If the broadcast fails, it is logged and the
                        // job is still queued. If saveOfflineItem throws, the run ends before both.
                        if (EditorFragment.this.getParentFragment() != null
                                && EditorFragment.this.getParentFragment() instanceof CraftItemFragment2) {
                            ((CraftItemFragment2) EditorFragment.this.getParentFragment()).setCraftItem(json);
                        }
                        SessionManager.getInstance().saveOfflineItem(json);
                        try {
                            BroadcastManagerHelper.triggerItemUpdate(EditorFragment.this.getActivity(), json, EditorFragment.this.craftId);
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                        CraftApplication.getInstance().getJobQueue().addJobInBackground(new SaveCraftJob(json,
                                EditorFragment.this.getSaveJobTag(), EditorFragment.this.offlineSwitch.isChecked()));
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Checks cover, title, materials and steps in that order. firstMissing keeps the first check
     * that fails, and the view scrolls there. Returns true only when all four pass. Example
     * message: the header line followed by "\n- " plus the name of each missing section.
     */
    private boolean validateForPublish() {
        checkIcons.clear();
        StringBuilder builder = new StringBuilder();
        builder.append(completeBeforePublishingText + "\n");
        IconTextView firstMissing;
        boolean complete;
        if (coverMediaJson == null) {
            firstMissing = coverCheckIcon;
            builder.append("\n- " + coverPhotoText);
            complete = false;
        } else {
            firstMissing = null;
            complete = true;
        }
        if (TextUtils.isEmpty(titleEdit.getText())) {
            if (firstMissing == null) {
                firstMissing = titleCheckIcon;
            }
            builder.append("\n- " + titleLabelText);
            complete = false;
        }
        if (!hasContent(materialRows)) {
            if (firstMissing == null) {
                firstMissing = materialsCheckIcon;
            }
            builder.append("\n- " + materialsText);
            complete = false;
        }
        if (!hasContent(directionStrips)) {
            if (firstMissing == null) {
                firstMissing = directionsCheckIcon;
            }
            builder.append("\n- " + stepsText);
            complete = false;
        }
        // scroll to the first section that is still missing
        if (firstMissing != null) {
            int scrollY;
            if (firstMissing.equals(coverCheckIcon)) {
                scrollY = 0;
            } else if (firstMissing.equals(titleCheckIcon)) {
                titleEdit.requestFocus();
                scrollY = titleScrollY;
            } else if (firstMissing.equals(materialsCheckIcon)) {
                scrollY = getTopScrollY(materialsHeader, true);
            } else if (firstMissing.equals(directionsCheckIcon)) {
                scrollY = getTopScrollY(stepsHeader, true);
            } else {
                scrollY = getTopScrollY(firstMissing, true);
            }
            // A scrollY of -1 skips the scroll.
            if (scrollY != -1) {
                scrollView.smoothScrollTo(0, scrollY);
            }
        }
        if (!complete) {
            ViewAnimations.shakeHorizontally(publishButton).start();
            AnimationUtils.loadAnimation(getContext(), com.garralix.android.R.anim.shake)
                    .setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mainHandler.removeCallbacksAndMessages(null);
            // The dialog is shown only while the activity exists and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                DialogHelper.showMessageWithHelp(getContext(), builder.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForumThreadCommentsListActivity.startDefault(EditorFragment.this.getActivity(), null);
                    }
                });
            }
        }
        return complete;
    }

    /**
     * Runs only after validation passes and the user confirms.
     */
    private void publish() {
        if (validateForPublish()) {
            DialogHelper.showConfirmResource(getActivity(), com.garralix.android.R.string.publish_confirmation_message, (dialog, which) -> {
                // The pending collection folder is created only for a craft that is neither
                // pending nor published.
                if (!isPendingOrPublished()) {
                    try {
                        JSONObject folder = createOfflineFolder(pendingFolderName, false);
                        craftJson.put(PENDING_COLLECTION, folder);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                try {
                    // PENDING_PUBLISH is toggled, not set, so confirming on a pending craft clears
                    // the flag. The updated json is applied, then saved, then the button is
                    // refreshed.
                    boolean pendingPublish = craftJson.optBoolean(PENDING_PUBLISH, false);
                    craftJson.put(PENDING_PUBLISH, !pendingPublish);
                    setDraftCraft(craftJson);
                    scheduleSave();
                    updatePublishState(craftJson);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            });
        }
    }

    public JSONObject getItemJson() {
        return fillCraftJson(craftJson);
    }

    /**
     * Writes into the given object and returns that same instance, so buildCraftJson updates
     * craftJson itself. On any exception the error is logged and the object is returned with only
     * the keys written before the failure.
     */
    public JSONObject fillCraftJson(JSONObject json) {
        try {
            json.put("offlineId", craftId);
            // Ids are written only when set and above -1, so 0 is still written. Otherwise any id
            // already in the object stays.
            if (rootItemId != null && rootItemId > -1L) {
                json.put(ROOT_ID, rootItemId);
            }
            if (itemId != null && itemId > -1L) {
                json.put(ID, itemId);
            }
            if (activeLocale != null) {
                json.put(LANGUAGE_TAG, activeLocale.toString());
            }
            if (coverMediaUploadId != null) {
                json.putOpt(UPLOAD_ID, coverMediaUploadId);
            }
            json.putOpt(TYPE, CRAFT_ITEM);
            // putOpt skips null values, so a null coverMedia or vertical leaves whatever value was
            // already under that key.
            json.putOpt(COVER_MEDIA, coverMediaJson);
            json.putOpt(VERTICAL, vertical);
            String title = titleEdit.getText().toString();
            if (title != null) {
                json.putOpt(TITLE, title.trim());
            }
            String subtitle = subtitleField.getText().toString();
            if (subtitle != null) {
                json.putOpt(SUBTITLE, subtitle.trim());
            }
            String description = descriptionField.getText().toString();
            if (description != null) {
                json.putOpt(DESCRIPTION, description.trim());
            }
            json.putOpt("author", SessionManager.getInstance().getUser());
            // With existing languages, the current locale goes into the published or draft list,
            // chosen by isPublished. It is added only when that list already has entries and lacks
            // the tag. A missing list is created empty and stays empty.
            if (languagesJson != null) {
                JSONArray tags;
                if (isPreviewing) {
                    tags = languagesJson.optJSONArray(PUBLISHED);
                    if (tags == null) {
                        tags = new JSONArray();
                        languagesJson.put(PUBLISHED, tags);
                    }
                } else {
                    tags = languagesJson.optJSONArray("draft");
                    if (tags == null) {
                        tags = new JSONArray();
                        languagesJson.put("draft", tags);
                    }
                }
                // locale must be non-null from here on. A null locale throws, and the outer catch
                // leaves the remaining keys unwritten.
                String languageTag = activeLocale.toString();
                int length = tags.length();
                if (length > 0) {
                    boolean found = false;
                    for (int i = 0; i < length; i++) {
                        if (languageTag.equals(tags.optString(i))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        tags.put(languageTag);
                    }
                }
            } else {
                // On first build, the locale becomes the only draft language and the published
                // list starts empty.
                languagesJson = new JSONObject();
                JSONArray draftTags = new JSONArray();
                draftTags.put(activeLocale.toString());
                languagesJson.putOpt("draft", draftTags);
                languagesJson.putOpt(PUBLISHED, new JSONArray());
            }
            json.put(AVAILABLE_LANGUAGES, languagesJson);

            // materials: rows marked as groups start a new ingredient group
            JSONArray ingredientGroups = new JSONArray();
            JSONObject ingredientGroup = null;
            JSONArray ingredients = new JSONArray();
            // Rows before the first capital row fall into an unnamed group. Example: rows [A,
            // Sauce*, C, D], with * marking a capital row, give groups ("", [A]) and ("Sauce", [C,
            // D]). A capital row with nothing after it yields a group with an empty list.
            for (int i = 0; i < materialRows.size(); i++) {
                MaterialRow row = materialRows.get(i);
                if (row.isGroup) {
                    if (ingredientGroup != null) {
                        ingredientGroup.put(INGREDIENTS, ingredients);
                        ingredientGroups.put(ingredientGroup);
                    }
                    ingredients = new JSONArray();
                    ingredientGroup = new JSONObject();
                    ingredientGroup.putOpt(ID, row.id);
                    String groupName = row.editText.getText().toString();
                    if (groupName != null) {
                        ingredientGroup.putOpt(NAME, groupName.trim());
                    }
                } else {
                    if (ingredientGroup == null) {
                        ingredientGroup = new JSONObject();
                        ingredientGroup.put(NAME, "");
                        long groupId;
                        // The unnamed group reuses materialsGroupId when it is known. Otherwise it
                        // takes nextId and advances it: nextId 5 gives id 5 and leaves 6.
                        if (materialsGroupId != -1L) {
                            groupId = materialsGroupId;
                        } else {
                            groupId = nextId;
                            nextId = 1L + groupId;
                        }
                        ingredientGroup.put(ID, groupId);
                    }
                    JSONObject ingredient = new JSONObject();
                    ingredient.putOpt(ID, row.id);
                    String rowText = row.editText.getText().toString();
                    if (rowText != null) {
                        ingredient.putOpt(TEXT, rowText.trim());
                    }
                    ingredients.put(ingredient);
                }
            }
            // Flushes the last open group. With no rows the list stays empty.
            if (ingredientGroup != null) {
                ingredientGroup.put(INGREDIENTS, ingredients);
                ingredientGroups.put(ingredientGroup);
            }
            JSONObject ingredientGroupsJson = new JSONObject();
            ingredientGroupsJson.putOpt(LIST, ingredientGroups);

            // steps: strips marked as groups start a new direction group
            JSONArray directionGroups = new JSONArray();
            JSONArray directions = new JSONArray();
            JSONObject directionGroup = null;
            // Steps are grouped the same way as materials, using isGroup and directionsGroupId.
            for (int i = 0; i < directionStrips.size(); i++) {
                GalleryStrip strip = directionStrips.get(i);
                if (strip.isGroup) {
                    if (directionGroup != null) {
                        directionGroup.put(DIRECTIONS, directions);
                        directionGroups.put(directionGroup);
                    }
                    directions = new JSONArray();
                    directionGroup = new JSONObject();
                    directionGroup.putOpt(ID, strip.id);
                    String groupName = strip.editText.getText().toString();
                    if (groupName != null) {
                        directionGroup.putOpt(NAME, groupName.trim());
                    }
                } else {
                    if (directionGroup == null) {
                        directionGroup = new JSONObject();
                        directionGroup.put(NAME, "");
                        long groupId;
                        if (directionsGroupId != -1L) {
                            groupId = directionsGroupId;
                        } else {
                            groupId = nextId;
                            nextId = 1L + groupId;
                        }
                        directionGroup.put(ID, groupId);
                    }
                    JSONObject direction = new JSONObject();
                    direction.putOpt(ID, strip.id);
                    // Attachments are written only when the step has any.
                    if (strip.attachments.size() > 0) {
                        JSONArray attachments = new JSONArray();
                        for (ItemHolder holder : strip.attachments) {
                            attachments.put(holder.json);
                        }
                        direction.put(ATTACHMENTS, attachments);
                    }
                    String stepText = strip.editText.getText().toString();
                    if (stepText != null) {
                        direction.putOpt(TEXT, stepText.trim());
                    }
                    String stepTitle = strip.titleEditText.getText().toString();
                    if (stepTitle != null) {
                        direction.putOpt(TITLE, stepTitle.trim());
                    }
                    // mediaIds and medias are filled in mediaOrder, so index i of both arrays
                    // refers to the same item. Both keys are written only when the step has media.
                    if (strip.mediaOrder.size() > 0) {
                        JSONArray mediaIds = new JSONArray();
                        JSONArray medias = new JSONArray();
                        for (CardView view : strip.mediaOrder) {
                            MediaItem item = strip.mediaToView.get(view);
                            mediaIds.put(item.id);
                            medias.put(item.json);
                        }
                        direction.put(MEDIA_IDS, mediaIds);
                        direction.put(MEDIAS, medias);
                    }
                    directions.put(direction);
                }
            }
            if (directionGroup != null) {
                directionGroup.put(DIRECTIONS, directions);
                directionGroups.put(directionGroup);
            }
            // An experience object is created only when none exists. An existing one is kept
            // unchanged even if stabilizeVideo is set.
            if (pendingJson == null && stabilizeVideo) {
                pendingJson = new JSONObject();
                pendingJson.put(STABILIZE_VIDEO, true);
            }
            // org.json removes the key when the value is null, so with no experience the key is
            // dropped.
            json.put(EXPERIENCE, pendingJson);
            JSONObject directionGroupsJson = new JSONObject();
            directionGroupsJson.putOpt(LIST, directionGroups);
            JSONObject verticalDetail = new JSONObject();
            verticalDetail.put(INGREDIENT_GROUPS, ingredientGroupsJson);
            verticalDetail.put(DIRECTION_GROUPS, directionGroupsJson);
            json.put(VERTICAL_DETAIL, verticalDetail);
            // nextId is stored so that ids handed out after a reload continue past the ones
            // already used.
            json.putOpt(AII, nextId);
            json.put("pendingAddPersonalFolders", JsonUtils.toJsonArray(pendingAddFolders.values()));
            json.put("pendingDeletePersonalFolders", JsonUtils.toJsonArray(pendingDeleteFolders.values()));
            Logger.log("EditorFragment - JsonObject: " + json.toString());
        } catch (Exception e) {
            Logger.error("Error creating json", e);
        }
        return json;
    }

    public void onActivityResumed() {
        if (!isLeaving()) {
            resumeCameraPreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Previews reload once after the flag is set, and then the flag is cleared.
        if (reloadOnResume) {
            if (mediaPreviews != null) {
                for (CustomImageView preview : mediaPreviews) {
                    if (preview != null) {
                        preview.reload();
                    }
                }
            }
            reloadOnResume = false;
        }
        resetViewState();
        hasResumed = true;
        // The sensor manager is fetched once and reused. The listener is registered on every
        // resume and removed in onPause.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getActivity().getSystemService("sensor");
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public View getToolbarView() {
        return toolbar;
    }

    /**
     * Runs on each resume. It sets isFirstLoad back to true and clears the keyboard flag that
     * onPause set.
     */
    private void resetViewState() {
        isShowingSnackbar = false;
        isFirstLoad = true;
        if(collectionAdapter != null) {
            directionsShown = false;
            materialsShown = false;
            toggleSection(false, "materials");
            toggleSection(false, "directions");
            collectionAdapter.notifyDataSetChanged();
        }
        resumeCameraPreview();
        isKeyboardOpen = false;
    }

    private void resumeCameraPreview() {
        if(coverShowing && cameraView != null && !isShowingSnackbar && !coverAnimationDone && !hasPendingBack) {
            if (!cameraView.hasCapture()) {
                cameraView.resetCapture();
            } else {
                cameraView.resumeVideo();
            }
        } else if(!isShowingSnackbar && !coverAnimationDone &&
                modalContainer != null && modalContainer.isOpen()) {
            modalContainer.resumeCamera();
        }
    }

    @Override
    public void onPause() {
        pauseCameraAndMedia();

        stopAudioPlayer();

        // If sensorManager was never set, the unregister throws. The exception is logged and
        // super.onPause still runs.
        try {
            scrollHandler.removeCallbacksAndMessages(null);
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        super.onPause();
    }

    private void pauseCameraAndMedia() {
        // Marks the keyboard as open, so scheduleSave saves at once instead of starting a timer,
        // until resetViewState clears the flag on resume.
        isKeyboardOpen = true;
        // isFirstLoad is cleared only across a configuration change, and resetViewState sets it
        // back to true on the next resume.
        if(getActivity().isChangingConfigurations()) {
            isFirstLoad = false;
        }

        if(cameraView != null) {
            if(!isShowingSnackbar && !coverAnimationDone && !hasPendingBack) {
                cameraView.onPauseView();
                cameraView.stopPreviewInternal(true);
            }

            boolean open = modalContainer.isOpen();
            if(coverShowing || open)
                modalContainer.pauseCamera();
        }

        if(coverImage != null && coverImage.isPlaying()) coverImage.pause();

        cancelRefreshTimer();
    }

    /**
     * Drops a pending debounced save. Only when isFlipped is set does it save right away. With no
     * pending timer, nothing is saved.
     */
    public void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;

            if(isFlipped)
                saveCraft(true);
        }
    }

    @Override
    public void onStop() {
        resetCoverImage();
        super.onStop();
    }

    String audioTrackId;

    int modalListWidth, modalListHeight, containerWidth;

    int galleryPosition;

    boolean editing;

    ItemPicker.PickerListener pickerListener;

    JSONObject sourceJson = null;

    int batchSize = 30;

    private boolean mediaModalShowing = false;

    private boolean publishMessageShowing;

    private TextView popupLabel;

    private View offlineMessageContainer;

    private View videoEditorSection;

    private View changeThemeButton;

    private int validColor;

    private TextView advancedHeaderIcon;

    private TextView secondaryLabel;

    private String currentKey;

    TextView coverProgressLabel;

    ProgressBar coverProgressBar;

    private FrameLayout videoTrimmerContainer;

    AttachmentSearchPopup collectionsPicker;

    private int fadeColor;

    private void highlightParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            // ArgbEvaluator interpolates each colour channel; the "backgroundColor" property is
            // driven through setBackgroundColor on the parent.
            ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(Color.WHITE), Integer.valueOf(highlightColor));
            anim.setDuration(animationDuration);
            anim.start();
        }
    }

    private void restoreParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            // A ColorDrawable background animates from its current colour back to white. Otherwise
            // a Drawable kept in the view's tag is put back on the view itself, not on the parent.
            Drawable bg = parent.getBackground();
            if (bg instanceof ColorDrawable) {
                int from = ((ColorDrawable) bg).getColor();
                ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(from), Integer.valueOf(Color.WHITE));
                anim.setDuration(animationDuration);
                // The listener removes itself on both end and cancel, so it never lingers on the
                // animator.
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        anim.removeListener(this);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        anim.removeListener(this);
                    }
                });
                anim.start();
            } else if (view.getTag() instanceof Drawable) {
                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    view.setBackground((Drawable) view.getTag());
                } else {
                    view.setBackgroundDrawable((Drawable) view.getTag());
                }
            }
        }
    }

    private void tintParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(Color.WHITE), Integer.valueOf(fadeColor));
            anim.setDuration(animationDuration);
            anim.start();
        }
    }

    final void fadeHighlights() {
        for (View view : highlightedViews) {
            tintParent(view);
        }
        // The delay is shorter than the 2000 ms tint, so restoreParent starts from the part-faded
        // colour read off the background, not from fadeColor. Handler() binds to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearHighlights();
            }
        }, 600);
    }

    final void clearHighlights() {
        for (View view : highlightedViews) {
            restoreParent(view);
        }
        highlightedViews.clear();
    }

    private View hasMaterials;

    private int bottomBarOffset;

    private View headerTopSpacing;

    private Set<View> highlightedViews = new LinkedHashSet<>();

    private int completionScore = 0;

    private int errorColor;

    final void hideCoverProgress() {
        coverProgressContainer.animate().cancel();
        // Cancelling first stops a running show; both end paths clear the listener because a
        // ViewPropertyAnimator keeps it for later animations on the same view.
        coverProgressContainer.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // prefer the parent fragment as listener, fall back to the activity
        if (getParentFragment() != null && getParentFragment() instanceof DismissListener) {
            listener = (DismissListener) getParentFragment();
        }
        else if (getActivity() instanceof DismissListener) {
            listener = (DismissListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Each cleanup stage has its own try block, so a failure in one stage still lets the later
        // ones run.
        try {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), connectivityReceiver);
            if (editableFields != null) {
                for (EditableField field : editableFields) {
                    field.detachListeners();
                    if (field.handler != null) {
                        // Drops posted field callbacks so none of them run after detach.
                        field.handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        try {
            if (cameraView != null) {
                cameraView.releaseVideoEncoder();
                cameraView.stopPreviewInternal(true);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        if (coverContainer != null) {
            coverContainer.setVisibility(View.GONE);
            try {
                if (cameraView != null) {
                    cameraView.releaseCamera();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }

            highlightedViews.clear();
            listener = null;
        }

        dismissTooltip();
        // Drops the pending hint callback so it cannot run after detach.
        if (postHandler != null) {
            postHandler.removeCallbacks(hideRunnable);
        }
        if (cameraView != null) {
            cameraView = null;
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Field listeners come off before super saves state. isEditingTitle is set whenever the
        // list exists, even when it is empty.
        if (editableFields != null) {
            for (EditableField field : editableFields) {
                field.detachListeners();
            }
            isEditingTitle = true;
        }
        super.onSaveInstanceState(outState);
    }

    final void showCoverProgress() {
        progressBar.setProgress(0);
        progressLabel.setText("");
        coverProgressContainer.setAlpha(0f);
        coverProgressContainer.animate().cancel();
        // cancel() above runs any pending hide listener first, which sets GONE and clears it. This
        // new listener then turns the view VISIBLE when the fade starts, so the order of cancel
        // and setListener matters.
        coverProgressContainer.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    boolean isEditingTitle = false;

    public Long getItemId() {
        return itemId;
    }

    public CraftLocale getLanguage() {
        return activeLocale;
    }

    public void refreshLayout() {
        refreshLayout(true);
    }

    public void refreshLayout(boolean refresh) {
    }

    public void handlePanelReset() {

    }

    @Override
    public void onKeyboardShowing() {
        handlePanelReset();
    }

    @Override
    public void onKeyboardShown() {
        if (collectionsPicker != null && collectionsPicker.isShowing()) {
            // Clears every pending task on this handler, so repeated opens queue only one delayed
            // expansion.
            animHandler.removeCallbacksAndMessages(null);
            animHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    collectionsPicker.setExpandedAnimated(true, true);
                }
            }, 200);
        }
    }

    @Override
    public void onKeyboardHidden() {
        if (rootLayout != null) {
            // The layout refreshes and takes focus only when neither the directions nor the
            // materials section is open.
            if (!(directionsShown || materialsShown)) {
                refreshLayout(true);
                rootLayout.requestFocus();
            }
            if (collectionsPicker != null && collectionsPicker.isShowing()) {
                collectionsPicker.setExpandedAnimated(false, true);
            }
        }
    }

    Handler animHandler = new Handler();

    public void toggleSection(boolean activate, String section) {
        applySectionToggle(activate, section, false);
    }

    public void toggleSection(boolean activate, String section, boolean multi, boolean animate) {
        if (animate) {
            contentView.animate().alpha(0f).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {

                        // The toggle is applied on both cancel and end, so an interrupted fade-out
                        // still switches the section and fades the content back in.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onFadedOut();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onFadedOut();
                        }

                        private void onFadedOut() {
                            applySectionToggle(activate, section, multi);
                            ViewAnimations.animateAlpha(contentView, 300, 1f);
                        }

                    });
        } else {
            applySectionToggle(activate, section, multi);
        }
    }

    public void applySectionToggle(boolean activate, String section, boolean multi) {
    }

    public boolean materialsShown = false;

    private boolean isShowingSnackbar = false;

    public boolean isCoverShowing() {
        return coverShowing;
    }

    public boolean isMediaModalShown() {
        return mediaModalShowing;
    }

    public boolean isCreateFolderInputShown() {
        return createFolderVisible;
    }

    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            dismissTooltip();
        }
    };

    private boolean hasGalleryMedia() {
        for (GalleryStrip strip : directionStrips) {
            // True as soon as any strip holds at least one media entry.
            if (strip.mediaOrder.size() > 0) {
                return true;
            }
        }

        return false;
    }

    // true as soon as one entry has text (or, for gallery strips, media)
    private boolean hasContent(List<? extends VisibilityController> list) {
        boolean filled = false;
        if (list.size() > 0) {
            // Only the first entry decides whether the whole list is treated as gallery strips, so
            // the list must not mix types. An empty list returns false. An entry that throws is
            // logged and counts as empty.
            boolean isStripList = list.get(0) instanceof GalleryStrip;
            for (VisibilityController controller : list) {
                try {
                    String value = controller.editText.getText().toString().trim();
                    boolean empty;
                    if (isStripList) {
                        GalleryStrip strip = (GalleryStrip) controller;
                        empty = TextUtils.isEmpty(value) && strip.mediaOrder.size() == 0 && strip.attachments.size() == 0;
                    } else {
                        empty = TextUtils.isEmpty(value);
                    }
                    if (!empty) {
                        filled = true;
                        break;
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
        return filled;
    }

    private boolean hasGalleryStrips() {
        return directionStrips.size() > 0;
    }

    private boolean hasMaterialRows() {
        return materialRows.size() > 0;
    }

    /**
     * Each present part adds 20, so the score ranges 0 to 80; for example, a title plus a cover
     * gives 40.
     */
    final void updateCompletionScore() {
        completionScore = 0;
        if (!TextUtils.isEmpty(titleEdit.getText())) {
            completionScore += 20;
        }

        if (coverMediaJson != null) {
            completionScore += 20;
        }

        if (hasMaterialRows()) {
            completionScore += 20;
        }

        if (hasGalleryStrips()) {
            completionScore += 20;
        }
    }

    public boolean isCoverAnimationDone() {
        return coverAnimationDone;
    }

    private void pulseStatus(final IconTextView statusView, int color) {
        ViewAnimations.animateTextColor(statusView, 1000, color);
    }

    private void markValid(IconTextView statusView) {
        statusView.setText(checkIcon);
        pulseStatus(statusView, validColor);
    }

    private void markInvalid(IconTextView statusView) {
        statusView.setText(checkIcon);
        pulseStatus(statusView, errorColor);
    }

    private boolean isKeyboardShowing() {
        try {
            // Returns false when the activity is missing, finishing or not a BaseActivity, or when
            // the query throws.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof BaseActivity) {
                return ((BaseActivity) getActivity()).isKeyboardVisible();
            }
        } catch (Exception ignored) {

        }

        return false;
    }

    public boolean isSnackbarShowing() {
        return isShowingSnackbar;
    }

    public void hideToolbar() {
        // A nested editor leaves the toolbar alone.
        if (!hasParentFragment) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showToolbar() {
        if (!hasParentFragment) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTrackingName() {
        return "Editor View";
    }

    @Override
    public Object[] getTrackingArgs() {
        // The array alternates keys and values; the language value is null when no locale is set.
        return new Object[]{"Item ID", itemId, "Item Root ID", rootItemId, "Language", activeLocale != null ? activeLocale.toString() : null};
    }

    @Override
    public boolean handleBackPress() {
        if (musicPicker != null && musicPicker.isShowing()) {
            musicPicker.dismiss();
            stopAudioPlayer();
            return true;
        } else if (editing) {
            hideVideoTrimmer(true);
            return true;
        } else if (collectionsPicker != null && collectionsPicker.isShowing()) {
            collectionsPicker.dismiss();
            return true;
        } else if (publishMessageShowing) {
            hidePublishMessage();
            return true;
        } else if (hasPendingBack) {
            hideUserGallery((Condition) null);
            return true;
        } else if (isCoverAnimationDone()) {
            dismissOverlay();
            return true;
        } else if (isCoverShowing()) {
            // The camera view gets the first chance. In multi-capture with a pending capture, back
            // discards that capture instead of closing the modal.
            if (cameraView == null || !cameraView.handleBackPressed()) {
                if (modalContainer != null && cameraView != null && modalContainer.isMultiCapture() && cameraView.hasCapture()) {
                    modalContainer.selectedPath = null;
                    cameraView.resetCapture();
                } else {
                    dismissModalWithCallback(() -> addCapturedMedia(), false);
                }
            }
            return true;
        } else if (isMediaModalShown()) {
            closeMediaModal();
            return true;
        } else if (isCreateFolderInputShown()) {
            hideCreateFolderInput();
            return true;
        } else if (directionsShown) {
            // The directions section collapses before the materials section; each press closes one
            // of them.
            directionsShown = !directionsShown;
            toggleSection(false, "directions", true, true);
            return true;
        } else if (materialsShown) {
            materialsShown = !materialsShown;
            toggleSection(false, "materials", true, true);
            return true;
        }

        return false;
    }

    /**
     * True while the capture or media modal is open over the editor.
     */
    public boolean hasOpenModal() {
        return modalContainer != null && modalContainer.isOpen();
    }

    public boolean isPendingPublish() {
        return craftJson != null && craftJson.optBoolean(PENDING_PUBLISH, false);
    }

    /**
     * The music picker counts as an open popup, as in handleBackPress.
     */
    public boolean hasOpenPopup() {
        return musicPicker != null && musicPicker.isShowing();
    }

    public void closePopup() {
        musicPicker.dismiss();
        stopAudioPlayer();
    }

    public boolean isVideoTrimmerShown() {
        return editing;
    }

    /**
     * Called by the pager when the edit page is selected: the cover preview may play again.
     */
    public void onPageShown() {
        userVisible = true;
        startPreviewIfVisible();
    }

    public void onPageResumed() {
        onActivityResumed();
    }

    public void onPageHidden() {
        pausePreviewIfNeeded();
        userVisible = false;
    }

    private void showTooltip(View displayView, @StringRes int message, long duration) {
        popupLabel.setText(message);
        // The popup has not been laid out yet, so it is measured here to get a size for the
        // offsets.
        popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset;
        if (isLocaleRtl()) {
            // Large screens put the tooltip to the left of the anchor; width 120 and margin 16
            // give -256. Smaller screens put it to the right by the anchor width plus the margin.
            xOffset = -((2 * (popupWindow.getContentView().getMeasuredWidth())) + this.getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right));
        } else {
            xOffset = displayView.getWidth() + this.getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right);
        }
        // The offset works out to -(h/2 + popupHeight/2), centring the popup on the anchor's
        // middle. For example, h=100 and popupHeight=40 give -70, so the popup spans 30 to 70.
        showTooltipAt(displayView, duration, xOffset, -(displayView.getHeight() - (displayView.getHeight() / 2 - popupWindow.getContentView().getMeasuredHeight() / 2)));
    }

    private void dismissTooltip() {
        if (tooltipHandler != null) {
            tooltipHandler.removeCallbacks(dismissPopupRunnable);
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void showTooltipAt(View displayView, long duration, int xOffset, int yOffset) {
        if (isActivityActive()) {
            // Dismissing first also removes the pending dismiss task, so an older timer cannot
            // close this tooltip early.
            dismissTooltip();
            popupWindow.showAsDropDown(displayView, xOffset, yOffset);
            tooltipHandler.postDelayed(dismissPopupRunnable, duration);
        }
    }

    @Override
    public void onConnectivityChanged(Intent intent, boolean isConnected) {
        setMenuShown(isConnected);
    }

    private void setKeyboardOpen(boolean value) {
    }

    private void setMenuShown(boolean show) {
        boolean activityActive = isActivityActive();
        try {
            if (activityActive) {
                // isAutoSave records whether the menu is shown, so the animation runs only on a
                // real change. Nothing changes while the activity is inactive.
                if (show != isAutoSave) {
                    if (show) {
                        showMenu();
                    } else {
                        hideMenu();
                    }
                }
                isAutoSave = show;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void hideMenu() {
        if (offlineMessageContainer != null) {
            ViewAnimations.fadeOut(offlineMessageContainer);
        }
    }

    private void showMenu() {
        if (offlineMessageContainer != null) {
            ViewAnimations.fadeIn(offlineMessageContainer);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any permission is denied, nothing happens. A request made up only of storage
        // permissions continues to the cover picker or gallery; any other request retries the
        // camera or cover flow.
        if (PermissionUtils.allGranted(grantResults)) {
            boolean storageOnly = true;
            for (String permission : permissions) {
                if (!Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    storageOnly = false;
                }
            }

            // only storage permissions were requested
            if (storageOnly) {
                if (isLoading) {
                    isLoading = false;
                    requestImagePicker();
                } else if (cameraView != null) {
                    openGallery(cameraView.isCoverPhotoSet());
                } else {
                    openGallery(false);
                }
            } else {
                if (isAutoScroll) {
                    requestCoverPermissions(true);
                } else if (!isAutoScroll && anchorView != null) {
                    requestCapture(anchorView, false, true, null);
                }
            }
        }
    }

    public void markExistingCraft() {
        if (!isExistingCraft) {
            isExistingCraft = true;
        }
    }

    public void unmarkExistingCraft() {
        if (isExistingCraft) {
            isExistingCraft = false;
        }
    }

    public void refreshExistingCraft() {
        // The craft is treated as no longer existing when it has neither a cover nor gallery
        // media.
        if (coverMediaJson == null && !hasGalleryMedia() && isExistingCraft) {
            unmarkExistingCraft();
        }
    }

    public void showContent(boolean visible, Animator.AnimatorListener listener) {
        for (View v : contentSectionViews) {
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
        }

        editFrame.setVisibility(View.GONE);
        editFrame.setAlpha(0f);

        // The listener is called at once with a null Animator, so it must not use its argument.
        // The visible flag has no effect here.
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // A pending action runs once and takes precedence. In that call, the page show/hide
        // handling is skipped.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        } else if (hasParentFragment && inflated) {
            KeyboardUtils.hideKeyboardFor(getActivity());
            if (visible) {
                onPageShown();
                toolbarSlide = 0;
                trackScreen();
            } else {
                onPageHidden();
            }
        }
    }

    @Override
    public int getTopOffset() {
        // Returns 0 when there is no scroll view.
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    public void notifyParentExpanded() {
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
            ((CraftItemFragment2) getParentFragment()).hideHeader();
        }
    }

    public void notifyParentCollapsed() {
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
            ((CraftItemFragment2) getParentFragment()).showHeader();
        }
    }

    public void setLanguage(CraftLocale craftLocale) {
        applyLocale(craftLocale, false);
    }

    boolean cropRequested;

    float accelX, accelZ;

    private TextView addMaterialsText;

    private TextView recordStepText;

    private TextView stepsHeaderText;

    private TextView secondHeadlineText;

    private TextView addMaterialText;

    private int listPadding;

    private TextView videoEditorTitle;

    private TextView addDirectionText;

    private TextView selectBoardText;

    private TextView syncOnWifiText;

    private TextView editPhotoLocationText;

    private TextView allPhotosText;

    private Button nextButton;

    private TextView latestPhotosText;

    private TextView allPhotosTabText;

    private TextView createCollectionText;

    private TextView publishSuccessTitle;

    private TextView publishSuccessDescription;

    private TextView writeStepText;

    private TextView takePhotoText;

    private TextView advancedHeaderTitle;

    private EditText newBoardEdit;

    int playingPosition;

    private boolean isAutoScroll = true;

    private View anchorView = null;

    String titleLabelText = StringResources.getString(R.string.title, new Object[0]);

    boolean isEditMode = false;

    /**
     * The locale is stored first because loadLabels and every lookup below read it. When
     * needsUpdate is false, titleLabelText and the two headers keep their earlier values. Views
     * used without a null check must already be inflated; only the publish texts and
     * collectionsPicker may be null here.
     */
    public void applyLocale(CraftLocale newLocalizer, boolean needsUpdate) {
        localizer = newLocalizer;
        if (needsUpdate) {
            loadLabels();
        }
        if (null != collectionAdapter) {
            collectionAdapter.setLocale(this.localizer);
        }
        videoEditorTitle.setText(R.string.video_editor);
        advancedHeaderTitle.setText(showAdvancedLabel);

        updatePublishState(craftJson);

        titleEdit.setHint(titleLabelText);
        subtitleField.setHint(StringResources.getLocalizedString(localizer, R.string.subtitle, new Object[0]));
        descriptionField.setHint(StringResources.getLocalizedString(localizer, R.string.story_behind, new Object[0]));
        addIngredientsButtonText.setText(StringResources.getLocalizedString(localizer, R.string.add_materials, new Object[0]));
        recordStepButtonText.setText(StringResources.getLocalizedString(localizer, R.string.record_step, new Object[0]));
        writeStepButtonText.setText(StringResources.getLocalizedString(localizer, R.string.write_step, new Object[0]));
        captionText.setText(StringResources.getLocalizedString(localizer, R.string.take_photo_or_video, new Object[0]));

        directionsHeaderTitle.setText(stepsHeaderLabel);
        materialsHeaderTitle.setText(materialsHeaderLabel);

        String headline = StringResources.getLocalizedString(localizer, R.string.headline, new Object[0]);
        addMaterialGroupText.setText(headline);
        addDirectionGroupText.setText(headline);

        addMaterialLabel.setText(StringResources.getLocalizedString(localizer, R.string.add_material, new Object[0]));
        addDirectionLabel.setText(StringResources.getLocalizedString(localizer, R.string.add_direction, new Object[0]));

        updateTitleText();

        collectionTitle.setText(StringResources.getLocalizedString(localizer, R.string.select_a_board, new Object[0]));
        syncOnlyWifiText.setText(StringResources.getLocalizedString(localizer, R.string.sync_on_wifi_only_message, new Object[0]));
        editPhotoLocationText.setText(StringResources.getLocalizedString(localizer, R.string.edit_photo_location, new Object[0]));

        updateSourceLabels();

        addText.setText(StringResources.getLocalizedString(localizer, R.string.create_new_collection, new Object[0]));
        folderNameInput.setHint(StringResources.getLocalizedString(localizer, R.string.new_board_hint,
                new Object[]{CraftApplication.getInstance().getCraftType().getCraftName()}));

        if (publishSuccessTitle != null) {
            publishSuccessTitle.setText(StringResources.getLocalizedString(localizer, R.string.success_publish, new Object[0]));
        }

        if (publishSuccessDescription != null) {
            publishSuccessDescription.setText(StringResources.getLocalizedString(localizer, R.string.success_publish_desc, new Object[0]));
        }

        if (collectionsPicker != null) {
            collectionsPicker.localize(localizer);
        }

        String directionHint = StringResources.getLocalizedString(localizer, R.string.direction_field_placeholder, new Object[0]);
        String materialHint = StringResources.getLocalizedString(localizer, R.string.material_field_placeholder, new Object[0]);

        if (directionStrips != null) {
            for (GalleryStrip strip : directionStrips) {
                strip.editText.setHint(directionHint);
            }
        }

        if (materialRows != null) {
            for (MaterialRow materialRow : materialRows) {
                materialRow.editText.setHint(materialHint);
            }
        }

        applyStrings(localizer);
        // Runs last so the crop state is shown with the new strings in place.
        updateCropState(hasCropped);
    }

    private void updateSourceLabels() {
        if (allPhotosText != null) {
            allPhotosText.setText(StringResources.getLocalizedString(localizer, R.string.all_photos, new Object[0]));
        }

        if (nextButton != null) {
            nextButton.setText(StringResources.getLocalizedString(localizer, R.string.next_continue, new Object[0]));
        }

        if (cancelButton != null) {
            cancelButton.setText(StringResources.getLocalizedString(localizer, R.string.cancel, new Object[0]));
        }

        if (allPhotosTabText != null) {
            allPhotosTabText.setText(StringResources.getLocalizedString(localizer, R.string.all_photos, new Object[0]));
        }

        if (latestPhotosText != null) {
            latestPhotosText.setText(StringResources.getLocalizedString(localizer, R.string.latest_photos, new Object[0]));
        }
    }

    public void closeWhenReady() {
        if (!inflated) {
            // Waits up to 15 * 80 ms for the views to be inflated before dismissing
            new Thread(() -> {
                try {
                    int count = 0;
                    while (!inflated && count != 15) {
                        Thread.sleep(80);
                        count++;
                    }
                    // The activity may have finished during the wait, so it is checked again
                    // before posting; if the views are still not inflated after the last try
                    // (about 1200 ms), nothing is dismissed.
                    if (inflated && getActivity() != null && !getActivity().isFinishing()) {
                        runOnUiThread(() -> {
                            // Checked once more on the UI thread, since the activity can stop
                            // between posting the task and running it.
                            if (isActivityActive()) {
                                dismissAnimated(false);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    CrashReporter.logException(e);
                }
            }).start();
        } else {
            dismissAnimated(false);
        }
    }

    public void dismissAnimated(final boolean animated) {
        try {
            // The animated path returns once the animation has started; the direction row is added
            // only in onAnimationEnd, and only while the activity is active.
            if (animated) {
                addSectionRow(false, false);
                showContent(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isActivityActive()) {
                            addDirectionRow(true, true, animated);
                        }

                    }
                });
                return;
            }
            addDirectionRow(true, true, animated);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

	/**
	 * Tracking is off whenever the menu button is hidden.
	 */
	@Override
	public boolean shouldTrack() {
		return !hideMenuButton;
	}

    /**
     * Does nothing while a modal is shown. Video capture is switched off here, so this flow takes
     * only photos.
     */
    public void beginCaptureForEntry(GalleryStrip strip, View focusView, boolean animated) {
        if (!modalContainer.isOpen()) {
            focusView.requestFocus();
            hideKeyboard();
            dismissMediaModal();
            cameraView.setVideoCaptureListener(null);
            cameraView.setCustomCameraViewListener(new CustomCameraView.CustomCameraViewListener() {
                @Override
                public void onCancelled() {
                    cameraView.hideVideoPreview();
                    dismissModal(true);
                }

                @Override
                public void onCaptureHandle(CustomCameraView.PictureCaptureCallback pictureCaptureCallback) {
                    pictureCaptureCallback.addCallback(new LoadFailureCallback() {
                        @Override
                        public void onLoadFailed(CustomCameraView.ImageSaveTask imageSaveTask, CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable th) {
                            if (th != null) {
                                ToastUtils.showToastResource(getContext(), R.string.error_message_favorite);
                            } else {
                                pictureBitmapTask.addListener(new BitmapCallback() {
                                    @Override
                                    public void onBitmap(Bitmap bitmapScaled) {
                                        // A null scaled bitmap gives a null preview drawable; the
                                        // item is still added.
                                        Drawable drawable;
                                        if (bitmapScaled != null) {
                                            drawable = new BitmapDrawable(bitmapScaled);
                                        } else {
                                            drawable = null;
                                        }
                                        Drawable previewDrawable = drawable;
                                        addMediaWithDrawable(strip, null, null, previewDrawable, true, false, new MediaClickListener() {
                                            @Override
                                            public void onMediaClick(CardView mediaContainer, CustomImageView mediaView, MediaItem mediaItem, JSONObject mediaJson) {
                                                // The preview drawable is shown at once; the saved
                                                // file's uri replaces it after the camera closes and
                                                // the image is saved.
                                                mediaView.loadDrawable(previewDrawable);
                                                dismissModalWithCallback(new Callback() {
                                                    @Override
                                                    public void onDone() {

                                                        imageSaveTask.addListener(new ImageLoadCallback() {
                                                            @Override
                                                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean cacheComplete, Exception error, long id) {
                                                                mediaItem.uri = imageUri;
                                                                // A failed put is logged and the rest still runs, so
                                                                // the item is rebound and registered without the
                                                                // "url" key.
                                                                try {
                                                                    mediaJson.put("url", imageUri.toString());
                                                                } catch (Exception e) {
                                                                    CrashReporter.logException(e);
                                                                }
                                                                strip.refreshVisibility();

                                                                bindMedia(mediaView, mediaItem, previewDrawable);
                                                                mediaView.loadWithoutCallback();
                                                                onMediaFileSaved(mediaJson, imageFile, cacheComplete);
                                                                IntentLauncher.scanMediaFile(getContext(), imageFile);
                                                            }
                                                        });
                                                    }
                                                }, false);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onImageConfirmed(File imagePath, Uri processedUri, Bitmap resultBitmap, int width, int height, int orientation) {
                    dismissMediaModal();
                    addMediaFull(strip, processedUri, imagePath, resultBitmap, width, height, null, false, orientation, false, true, null);
                    strip.refreshVisibility();
                    IntentLauncher.scanMediaFile(getContext(), imagePath);
                }

                @Override
                public void onCameraError(Exception ex) {
                    ToastUtils.showToast(getActivity(), ex.getLocalizedMessage());
                }
            });

            this.isAutoScroll = false;
            this.anchorView = focusView;
            String stepTitle = formatStepTitle(strip.numberText.getText());
            if (DeviceUtils.hasCamera()) {
                // Set before capture or picking starts, because the result is delivered later to
                // this strip.
                this.activeCallback = strip;
                requestCapture(focusView, false, animated, stepTitle);
            } else {
                this.activeCallback = strip;
                // Without a camera the user chooses: the first button still asks for capture, the
                // second picks from the gallery.
                DialogHelper.showPicturePickerDefault(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestCapture(focusView, false, animated, stepTitle);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        coverAnimationDone = true;
                        showGallery(strip);
                    }
                });
            }
        }
    }

    public void resetCapture() {
        dismissMediaModal();
    }

    public void openRecordMode(View focusView, boolean animated) {
        if (!modalContainer.isOpen()) {
            // Zero means not yet set; the dimension is read once and kept on later calls.
            if (modalListWidth == 0) {
                modalListWidth = AppResources.getDimensionPixelSize(R.dimen.modal_horizontal_list_width);
            }

            if (modalListHeight == 0) {
                modalListHeight = AppResources.getDimensionPixelSize(R.dimen.modal_horizontal_list_height);
            }

            focusView.requestFocus();
            hideKeyboard();
            dismissMediaModal();
            resetCapture();
            cameraView.setCustomCameraViewListener(new CustomCameraView.CustomCameraViewListener() {
                @Override
                public void onCancelled() {
                    // Collects the modal's media into the editor before the modal is dismissed.
                    addCapturedMedia();
                    cameraView.hideVideoPreview();
                    dismissModal(true);
                }

                @Override
                public void onCaptureHandle(CustomCameraView.PictureCaptureCallback pictureCaptureCallback) {
                    pictureCaptureCallback.addCallback(new LoadFailureCallback() {
                        @Override
                        public void onLoadFailed(CustomCameraView.ImageSaveTask imageSaveTask, CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable th) {
                            if (th != null) {
                                ToastUtils.showToastResource(getContext(), R.string.error_capturing_media);
                            } else {
                                pictureBitmapTask.addListener(new BitmapCallback() {
                                    @Override
                                    public void onBitmap(Bitmap bitmapScaled) {
                                        BitmapDrawable previewDrawable = bitmapScaled != null ? new BitmapDrawable(bitmapScaled) : null;
                                        // With skipPreview no placeholder is added now; the item
                                        // is added later, with its file and uri, once saving ends.
                                        ModalContainerView.MediaItem mediaItem = !imageSaveTask.skipPreview ? modalContainer.addMediaWithCallback(imageSaveTask, null, null, null, null, -1, -1, previewDrawable, false) : null;
                                        imageSaveTask.addListener(new ImageLoadCallback() {
                                            @Override
                                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean cacheComplete, Exception error, long id) {
                                                JSONObject mediaJson = createMediaJson(imageUri, false, modalListWidth, bodyHeight, 2);
                                                notifyMediaCreated(imageFile, mediaJson);
                                                if (mediaItem != null) {
                                                    mediaItem.isLoaded = cacheComplete;
                                                    mediaItem.json = mediaJson;
                                                } else {

                                                    // This runs only when no placeholder was made, so
                                                    // each capture is added to the modal once.
                                                    modalContainer.addMediaWithCallback(imageSaveTask, mediaJson, imageFile, imageUri, bitmap, -1, -1, null, false);
                                                }
                                                IntentLauncher.scanMediaFile(getContext(), imageFile);
                                            }
                                        });
                                    }
                                });
                            }
                            // Runs as soon as the failure check is done, before the bitmap load or
                            // save finishes, so the camera is ready for the next shot.
                            cameraView.resetCapture();
                        }
                    });
                }

                @Override
                public void onCameraError(Exception ex) {
                    ToastUtils.showToast(getActivity(), ex.getLocalizedMessage());
                }

                @Override
                public void onImageConfirmed(File imagePath, Uri processedUri, Bitmap resultBitmap, int width, int height, int orientation) {
                }
            });
            cameraView.setVideoCaptureListener(new CustomCameraView.VideoCaptureListener() {
                @Override
                public void onVideoCaptured(CustomCameraView.VideoEncodeTask videoTask) {
                    // Same pattern as photos: a placeholder only when a preview is wanted;
                    // otherwise the item is added after encoding.
                    ModalContainerView.MediaItem mediaItem = !videoTask.noPreview ? modalContainer.addMedia(null, videoTask, null, null, null, null, -1, -1, null, true) : null;
                    videoTask.encode(new ImageProcessCallback() {
                        @Override
                        public void onImageProcessed(File outputFile, Uri resultUri, Bitmap thumbnail, int width, int height, int orientation, boolean failed) {
                            // A failed encode shows a toast and adds no media.
                            if (failed) {
                                ToastUtils.showToastResource(getContext(), R.string.error_capturing_media);
                            } else {
                                JSONObject mediaJson = createMediaJson(resultUri, true, modalListWidth, bodyHeight, orientation);

                                notifyMediaCreated(outputFile, mediaJson);

                                if (mediaItem != null) {
                                    mediaItem.json = mediaJson;
                                    mediaItem.refreshMedia();
                                } else {
                                    modalContainer.addMedia(null, videoTask, mediaJson, outputFile, resultUri, null, -1, -1, null, true);
                                }
                                IntentLauncher.scanMediaFile(getContext(), outputFile);
                            }
                            IntentLauncher.scanMediaFile(getContext(), outputFile);
                        }
                    });
                }
            });

            // These are set even when there is no camera, in which case no capture is started.
            this.isAutoScroll = false;
            this.anchorView = focusView;
            // Defaults only when unset; a name set earlier is kept.
            if (this.recordModeTitle == null) {
                this.recordModeTitle = StringResources.getString(R.string.record_mode_title, new Object[0]);
            }

            if (DeviceUtils.hasCamera()) {
                requestCaptureWithPermissions(focusView, false, animated, this.recordModeTitle, true);
            }
        }
    }

    private void addCapturedMedia() {
        ArrayList<ModalContainerView.MediaItem> medias = modalContainer.getMedias();
        // A null or empty media list loads nothing.
        if (medias != null && medias.size() > 0) {
            loadModalItems(medias);
        }
    }

    /**
     * Empty or null text gives null. Otherwise the localized step label, a space, then the text,
     * e.g. "3" gives "<step label> 3".
     */
    public String formatStepTitle(CharSequence charSequence) {
        return TextUtils.isEmpty(charSequence) ? null
                : StringResources.getLocalizedString(localizer, R.string.step, new Object[0]) + " " + charSequence;
    }

    /**
     * Open means a drag is active.
     */
    public boolean isOpen() {
        return dragActive;
    }

    public void closeIfOpen() {
        if (isOpen()) {
            addRowAndFocus(false);
            showContent(false, (Animator.AnimatorListener) null);
            showModalContainer();
        }
    }

    public void setColumns(int columns) {
    }

    private void notifyMediaCreated(File outputFile, JSONObject mediaJson) {
    }

    public void showModalContainer() {
        if (modalContainer != null) {
            modalContainer.show();
        }

    }

  boolean userVisible;

  private HashMap<String, ImageLoadState> itemsById = new HashMap<String, ImageLoadState>();

  private ImageLoadState selectedTrack;

  int animDuration = 300;

  int counter = 0;

  float[] hsvColor = new float[3];

  boolean automationApplied;

  List<JSONObject> themes;

  String themeId;

  private ArrayList<JSONObject> audioTracks;

  public void removeVideoTrimmer() {
    // The view is detached only if it is still attached, but the reference is cleared either way.
    if (videoTrimmer != null) {
      if (videoTrimmer.getParent() != null) {
        videoTrimmerContainer.removeView(videoTrimmer);
      }
      videoTrimmer = null;
    }
  }

  /**
   * The folder picker opens only for an item that has an id; 4 is the request code passed to the
   * popup.
   */
  public void selectBoard() {
    if (itemId != null) {
      CollectionsPopupActivity.start(this, getItemJson(), "editor", 4);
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
        updateCompletionScore();
      } catch (Exception ex) {
        CrashReporter.logException(ex);
      }
    } else if (menuItemId == R.id.action_preview) {
      try {
        JSONObject json = getItemJson();
        json.put("_previewFromEditor", true);
        IntentLauncher.handleVerticalLink(getContext(), json);
      } catch (JSONException ex) {
        CrashReporter.logException(ex);
      }
    } else if (menuItemId == R.id.action_change_language) {
      showChangeLanguageDialog();
    } else if (menuItemId == R.id.action_pick_a_folder) {
      selectBoard();
    } else if (menuItemId == R.id.action_sync_on_wifi) {
      // The new checked state is set here from the inverse of the current one, since a checkable
      // menu item does not toggle itself when clicked.
      boolean checked = !item.isChecked();
      item.setChecked(checked);
      setSyncOnlyOnWifi(checked);
    } else if (menuItemId == R.id.action_add_translation) {
      if (rootItemId != null && rootItemId > 0) {
        LanguageDialogs.showAddTranslationDialogExcluding(getActivity(), activeLocale, language -> {
          try {
            // The source language tag is read from a parsed copy of the built item JSON and is
            // used only for the analytics event.
            String from = new JSONObject(getItemJson().toString()).optString("languageTag");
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
                  craftJson.optString("languageTag"), "refreshCache", "true", AccessRoles.TIMEOUT_PARAM, 5000);
            }
            final ApiCall req = call;
            // Cancelling the progress dialog cancels this request.
            showLoadingDialog((DialogInterface dialog) -> {
              req.cancel();
            });
            req.enqueue(new ContextApiCallback() {
              @Override
              public void onSuccess(ApiResponse response) {
                JSONObject original = response.getResult();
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
                    ((CraftItemFragment2) getParentFragment()).updateItem(language, original, true);
                  } else if (NewEditorActivity.class.isInstance(getActivity())) {
                    NewEditorActivity.start(getActivity(), original, false, false, 0, 1, "translation");
                    finishActivity();
                  } else {
                    hideLoadingDialog();
                  }
                }
              }

              @Override
              public void onError(ApiResponse response) {
                hideLoadingDialog();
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
            // listener is cleared and restored through hideLoadingDialog on failure.
            if (hasParentFragment) {
              onChildStart();
            } else {
              showLoadingDialog((DialogInterface.OnCancelListener) null);
            }
            ItemHelper.deleteItem(getActivity(), craftJson, new ItemHelper.ItemCallback() {
              @Override
              public void onSuccess(boolean isModifing, ApiResponse response) {
                // The offline copy is removed both by its JSON and, when the id is positive, by
                // that id.
                JSONObject item = getItemJson();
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
              public void onError(ApiResponse response, ApiFailure failure) {
                if (hasParentFragment) {
                  onChildEnd();
                } else {
                  hideLoadingDialog();
                }
                ToastUtils.showErrorToast(getActivity(), failure);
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
      videoTrimmerContainer.addView(videoTrimmer);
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
            showLoadingDialog((DialogInterface.OnCancelListener) null);
          });
        }

        @Override
        public void onResult(Uri trimmedVideoUri) {
          runOnUiThread(() -> {
            hideLoadingDialog();
            hideVideoTrimmer(false);
            // After the cover animation has run, adding the media is deferred through
            // postWhenReady. Before that it is added at once, and a message is shown when no
            // camera view exists.
            if (coverAnimationDone) {
              dismissWithCondition(() -> {
                if (cameraView != null) {
                  cameraView.setPreview(trimmedVideoUri, new File(trimmedVideoUri.getPath()), true, null, false);
                }
                return true;
              });
            } else {
              if (cameraView != null) {
                cameraView.setPreview(trimmedVideoUri, new File(trimmedVideoUri.getPath()), true, null, false);
              } else {
                ToastUtils.showToastResource(EditorFragment.this.getActivity(), R.string.error_message_favorite);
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
                  "Studiobook" + File.separator + CraftApplication.getInstance().getAppName());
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
              cameraView.post(() -> cameraView.resetCapture());
            }
            // The trimmer view is removed only after the fade-out ends and is posted to the frame,
            // so it is not removed from the layout during the animation's callback.
            videoTrimmerContainer.post(EditorFragment.this::removeVideoTrimmer);
          }
        });
      }
    }
  }

  private void startPreviewIfVisible() {
    if (!isInBackground()) {
      // Playback starts only when not in the background, the fragment is shown to the user, no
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
        showLoadingDialog((DialogInterface.OnCancelListener) null);
        automationApplied = true;
        pausePreviewIfNeeded();
        if (coverImage != null) {
          coverImage.stop();
        }
        updateCompletionScore();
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
          if (musicPicker != null) {
            // A picker left from an earlier load is removed before a new one is added to the
            // header.
            musicPickerContainer.removeAllViews();
          }
          ApiHelper.getUnsecured("/api/video/editor/create-automations-simple.json", "craftItemId", itemId, "optimizeFor", "editor")
              .enqueue(new ContextApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                  JSONObject result = response.getJson().optJSONObject("result");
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
                  themes = JsonUtils.toObjectList(result.optJSONArray("themes"));
                  if (audioTracks != null) {
                    int size = audioTracks.size();
                    for (int i = 0; i < size; i++) {
                      JSONObject audio = audioTracks.get(i);
                      if (audio != null) {
                        ImageLoadState trackState = new ImageLoadState();
                        trackState.user = audio;
                        // url holds the track id and cacheKey holds the audio URL. onBind compares
                        // selectedTrack.url against ids, and playback reads cacheKey.
                        trackState.url = audio.optString("id");
                        trackState.cacheKey = audio.optString("url");
                        String audioId = audio.optString("id");
                        if (audioTrackId != null) {
                          if (audioId.equals(audioTrackId)) {
                            // selectedTrack marks the track the server chose, which shows the
                            // "selected" label for that row in onBind.
                            selectedTrack = trackState;
                          }
                        }
                        itemsById.put(audio.optString("id"), trackState);
                      }
                    }
                  }

                  // The picker touches views, so it is built on the UI thread after the response
                  // arrives.
                  runOnUiThread(() -> {
                    ItemPicker.Builder<JSONObject> builder = new ItemPicker.Builder<JSONObject>(getActivity(), musicPickerContainer)

                        .setTitle(StringResources.getString(R.string.song_picker_title, new Object[0]))
                        .setBackgroundColor(AppResources.getColor(R.color.white))
                        .setListener(new ItemPicker.PickerListener() {
                          @Override
                          public void onHidden() {
                            startPreviewIfVisible();
                          }

                          @Override
                          public void onHideStart() {
                            pausePreviewIfNeeded();
                          }
                        }).setItems(audioTracks).setBinder(EditorFragment.this);
                    musicPicker = builder.build();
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
        View.OnClickListener playClickListener = this;
        picture.setOnClickListener(view -> {
          try {
            pauseAudioPlayer();
            picture.setOnClickListener(playClickListener);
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
            final ItemPicker.ItemViewHolder previous = playingViewHolder;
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
              if (musicPicker != null) {
                musicPicker.refreshItem(playingPosition);
              }
            }
            json.put("playing", true);
            playingItem = json;
            playingViewHolder = h;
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
    final String value = selectedTrack != null ? selectedTrack.url : "";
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


    boolean stateFlag;

    ItemPicker.ItemViewHolder playingViewHolder;

    private TextView emptyText;

    private TextView subtitleText;

    private TextView hintText;

    boolean ready;

    JSONObject selectedItem = null;

    boolean processing = false;


    Drawable fallbackDrawable;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyConfiguration(configuration);
    }

    public void applyConfiguration(Configuration configuration) {
        computeMediaSizes();
        setupModalCameraPreview();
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
                musicPicker.refreshItem(playingPosition);
            }
            playingItem = null;
            playingViewHolder = null;
            playingPosition = 0;

        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // When offline, only a message is shown and the list stays as it is.
        if (!NetworkUtils.isAnyNetworkConnected(getContext())) {
            DialogHelper.showResourceMessage(getActivity(), R.string.timeout_error_message);
        } else {


            musicPicker.hideAnimated(new AnimatorListenerAdapter() {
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

            int newSlot = -1;
            accelX = event.values[0];
            accelY = event.values[1];
            accelZ = event.values[2];
            // The tilt angle is only taken when the device is not lying flat.
            int yxRatio = ((accelX * accelX + accelY * accelY) * 4f) >= accelZ * accelZ ? -1 : 1;
            // Stays -1 when the device is lying flat, e.g. x=y=0 and z=9.8 gives 0 >= 96, which is
            // false.
            int orientation = -1;
            if (yxRatio == -1) {
                // Converts the accelerometer's x/y to a screen-relative angle in degrees, where
                // 57.29578 is 180/π. Device upright (x=0, y=9.8): atan2(-9.8, 0) is -90°, so 90 -
                // (-90) = 180. Device on its left edge (x=9.8, y=0): atan2 is 0°, giving 90.
                orientation = 90 - Math.round((float) Math.atan2(-accelY, accelX) * 57.29578f);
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
                    newSlot = -1;
                } else if (orientation <= 45 || orientation > 315) {
                    newSlot = 3;
                } else if (orientation > 45 && orientation <= 135) {
                    newSlot = 2;
                } else if (orientation > 135 && orientation <= 225) {
                    newSlot = 1;
                } else if (orientation > 225 && orientation <= 315) {
                    newSlot = 4;
                }
            }
            // A new slot is only picked when the angle itself changed, so repeated identical
            // readings do no work.
            if (newSlot != -1 && orientationSlot != newSlot) {
                orientationSlot = newSlot;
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

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Pages that can reload their content on request, as the craft tab does after an edit.
     */
    public interface Refreshable {
        void refresh();
    }

    private View changeSongButton;

    private View creatingVideoMessage;

    private View advancedContainer;

    private View advancedHeader;

    private View snackbarContainer;

    private int rowOffset;

    private int overlayColor;

    private int removeButtonSize;

    private int spacingLarge;

    private int spacingXLarge;

    private int spacingXxLarge;

    private int cellMargin;

    /**
     * True from the end of the gallery's fade-in until its fade-out ends.
     */
    private boolean isGalleryShown;

    /**
     * When set, onResume reloads each of mediaPreviews once and clears the flag.
     */
    boolean reloadOnResume;

    List<CustomImageView> mediaPreviews = new ArrayList<>();

    /**
     * Called by the host just before it finishes. A debounced save still pending runs now, and a
     * save that completes later closes the host instead of leaving it open.
     */
    public void onGoBack() {
        closing = true;
        cancelRefreshTimer();
    }

    private boolean isLeaving() {
        return closing || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * contentRoot and mainLayout are the inflated editor and its root layout under the names
     * initViews reads them by.
     */
    private void initState() {
        contentRoot = contentView;
        mainLayout = rootLayout;
    }

    /**
     * The crop screen lives in the gallery view: the gallery fades in as its container, and the
     * crop frame replaces the photo list.
     */
    private void inflateCoverView() {
        if (galleryView == null) {
            getGalleryView();
        }
        cropScreenView = galleryView;
        cropDoneButton = coverNextButton;
    }

    /**
     * The toolbar offers cancel and confirm while a photo is cropped, and "all photos" otherwise.
     */
    private void updateCropState(boolean cropping) {
        hasCropped = cropping;
        if (galleryView != null) {
            allPhotosTab.setVisibility(cropping ? View.GONE : View.VISIBLE);
            cropCancelButton.setVisibility(cropping ? View.VISIBLE : View.GONE);
            coverNextButton.setVisibility(cropping ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs when the gallery has faded out: the next opening starts on the photo list, not on the
     * crop of an earlier pick.
     */
    private void resetToolbarState() {
        coverAnimationDone = false;
        if (cropContainer != null) {
            cropContainer.setVisibility(View.GONE);
        }
        if (galleryListContainer != null) {
            galleryListContainer.setAlpha(1f);
            galleryListContainer.setVisibility(View.VISIBLE);
        }
        updateCropState(false);
    }

    /**
     * Runs when the uploads gallery has faded out: its long-press preview is cleared and hidden.
     */
    private void resetGallery() {
        if (galleryPreviewImage != null) {
            galleryPreviewImage.clearAll();
        }
        if (galleryPreviewContainer != null) {
            galleryPreviewContainer.setVisibility(View.GONE);
        }
    }

    private boolean isGalleryOpen() {
        return isGalleryShown || hasPendingBack;
    }

    /**
     * The publish message and the photo-drag dim both count as overlays.
     */
    private boolean isOverlayVisible() {
        return publishMessageShown || (editPhotoMessageContainer != null && editPhotoMessageContainer.getVisibility() == View.VISIBLE);
    }

    private boolean isEditorVisible() {
        return isVisible() && (userVisible || !hasParentFragment);
    }

    private boolean isLandscapeTablet() {
        return isTabletLayout() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True for a craft already waiting to be published or published.
     */
    private boolean isPendingOrPublished() {
        return isPendingPublish() || craftJson.optLong("published") > 0;
    }

    /**
     * A picked video becomes the cover. thumbUrl, when given, is kept as the record's thumbnail.
     */
    private void loadCoverFromUri(Uri uri, String thumbUrl) {
        coverMediaJson = createMediaJson(uri, true);
        try {
            if (thumbUrl != null) {
                coverMediaJson.put("thumbUrl", thumbUrl);
            }
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
        CollectionFolderCache.updateCoverMedia(rootItemId, coverMediaJson, false);
        setCover(coverMediaJson);
        onMediaFileSaved(coverMediaJson, null, true);
    }

    private boolean hasSavedCover() {
        return mediaJson != null;
    }

    private void setupCoverPlaceholder() {
        boolean hasCover = coverMediaJson != null;
        coverIconsContainer.setVisibility(hasCover ? View.GONE : View.VISIBLE);
        updateCoverLayout(hasCover);
    }

    private void updateCoverPlaceholder() {
        coverIconsContainer.setVisibility(View.GONE);
        updateCoverLayout(true);
    }

    /**
     * The gallery for the given strip (null: the cover). An open gallery only loads its items
     * again; a closed one opens.
     */
    private void loadGallery(GalleryStrip strip) {
        activeCallback = strip;
        openGallery(cameraView != null && cameraView.isCoverPhotoSet());
    }

    private void openGallery(boolean stepsAreEnabled) {
        if (isGalleryShown) {
            loadGalleryItems(stepsAreEnabled);
        } else {
            showGallery(activeCallback);
        }
    }

    /**
     * Asks for the storage permissions; onRequestPermissionsResult then opens the system picker
     * (isLoading set) or loads the gallery again.
     */
    private void reloadGallery() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
    }

    /**
     * Back from the modal's gallery: the strip that asked for media is brought into view.
     */
    private void restoreStrip(GalleryStrip strip) {
        if (strip != null && strip.sectionView != null) {
            scrollToView(strip.sectionView, false, false);
        }
    }

    /**
     * After a photo is dropped, the step that receives media is brought into view.
     */
    private void scrollToActiveDirection(boolean animated) {
        if (activeCallback != null && activeCallback.sectionView != null) {
            int y = getBottomScrollY(activeCallback.sectionView);
            if (animated) {
                scrollView.smoothScrollTo(0, y);
            } else {
                scrollView.scrollTo(0, y);
            }
        }
    }

    private void closeCameraPreview() {
        if (cameraView != null && cameraView.isPreviewRunning()) {
            cameraView.stopPreview();
        }
    }

    /**
     * The tooltip is placed against a view, so it is taken down once the content moves under it.
     */
    private void onScrollPositionChanged(int scrollY) {
        if (scrollY != previousScrollY && popupWindow != null && popupWindow.isShowing()) {
            dismissTooltip();
        }
    }

    /**
     * The line under the toolbar shows only while the toolbar is lifted off the content.
     */
    private void setToolbarVisible(boolean visible) {
        if (mainLayoutDivider != null) {
            mainLayoutDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While the new-folder form is open, the save button gives way to it.
     */
    private void refreshToolbar() {
        if (saveButton != null) {
            saveButton.setVisibility(createFolderVisible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void refreshFolderList(boolean animate) {
        if (collectionAdapter != null) {
            collectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The collections check shows while the craft is in at least one folder.
     */
    private void refreshFolderState() {
        if (collectionsCheckIcon != null) {
            if (personalFolderIds.isEmpty()) {
                collectionsCheckIcon.setVisibility(View.GONE);
            } else {
                collectionsCheckIcon.setVisibility(View.VISIBLE);
                markValid(collectionsCheckIcon);
            }
        }
    }

    /**
     * The video preview follows the experience the server sent last.
     */
    private void reloadCover() {
        JSONObject videoMedia = ItemHelper.createVideoMedia(craftJson, pendingJson, coverMediaJson, activeLocale.getLanguageTag());
        if (videoMedia != null) {
            coverImage.loadJson(videoMedia);
        }
    }

    private void showUploadError() {
        DialogHelper.showResourceMessage(getActivity(), R.string.unknown_api_error);
    }

    /**
     * Focus goes back to the root once the drag overlay is gone, so no field takes it and raises
     * the keyboard by itself.
     */
    private void restoreKeyboard() {
        if (rootLayout != null) {
            rootLayout.requestFocus();
        }
    }

    class GalleryStrip extends VisibilityController {

        LinearLayout attachmentsContainer;

        Long id;

        View cameraButtonContainer;

        AppCompatImageView cameraIcon;
        TextView cameraLabel;
        TextView numberText;
        EditText titleEditText;
        View sectionView;

        View numberContainer;


        View imagesContainer;
        View mediaContainer;
        public View menuButton;
        LinkedHashMap<CardView, MediaItem> mediaToView = new LinkedHashMap<>();
        ArrayList<CardView> mediaOrder = new ArrayList<>();
        boolean expanded = true;
        boolean isGroup;

        List<ItemHolder> attachments = new ArrayList<>();

        LinearLayout imageList;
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
        public void addAttachment(final JSONObject item, final View view, boolean animate) {


            if (!isActivityActive() || item == null) {
                return;
            }


            // Duplicate ids are ignored. An item without an id compares as -1 while a stored one
            // without an id reads as 0, so two id-less items never match.
            for (ItemHolder itemHolder : attachments) {

                if (item.optLong("id", -1) == itemHolder.json.optLong("id")) {
                    return;
                }
            }

            final ItemHolder holder = new ItemHolder();
            holder.view = view;
            holder.json = item;

            View touchFeedbackView = view.findViewById(R.id.touch_feedback_view);

            touchFeedbackView.setOnClickListener(new View.OnClickListener() {

                // Swaps the holder with its neighbour in both the layout and attachments. This
                // assumes each holder's index in attachments equals its child index in
                // attachmentsContainer.
                void moveItem(int indexToMove, boolean up) {

                    ItemHolder holderToMove = attachments.get(indexToMove + (up ? -1 : 1));

                    attachmentsContainer.removeView(holderToMove.view);
                    attachmentsContainer.addView(holderToMove.view, indexToMove);

                    Collections.swap(attachments, indexToMove, indexToMove + (up ? -1 : 1));


                    // Each view starts offset by one row height toward its old place and slides to
                    // 0 over 200 ms, so the swap looks like a move, not a jump.
                    int height = holder.view.getMeasuredHeight();

                    holder.view.setTranslationY(up ? height : -height);

                    holder.view.animate().setDuration(200)
                            .translationY(0);

                    int neighbourHeight = holderToMove.view.getMeasuredHeight();

                    holderToMove.view.setTranslationY(up ? -neighbourHeight : neighbourHeight);

                    holderToMove.view.animate().setDuration(200)
                            .translationY(0);
                }

                @Override
                public void onClick(View v) {

                    // The index is read at click time, so the menu reflects the current order. The
                    // first item gets no "move up" and the last no "move down". A single item
                    // offers only view and delete.
                    final int indexOfHolder = attachments.indexOf(holder);

                    final String[] options;

                    if (indexOfHolder == 0) {
                        if (attachments.size() > 1) {
                            options = new String[]{viewLabel, deleteLabel, moveDownLabel};
                        } else {
                            options = new String[]{viewLabel, deleteLabel};
                        }
                    } else {

                        if (attachments.indexOf(holder) == attachments.size() - 1) {
                            options = new String[]{viewLabel, deleteLabel, moveUpLabel};
                        } else {
                            options = new String[]{viewLabel, deleteLabel, moveUpLabel, moveDownLabel};
                        }
                    }

                    DialogHelper.showItemsDialog(getContext(), "",

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The option array varies in length, so the choice is matched
                                    // by label rather than by position.
                                    if (viewLabel.equals(options[which])) {
                                        IntentLauncher.openItemDetails(getContext(), item);
                                    } else if (deleteLabel.equals(options[which])) {

                                        // The holder leaves the list before its view leaves the
                                        // layout, so a later click on a neighbour computes its
                                        // index without it.
                                        attachments.remove(holder);
                                        removeItemView(holder.view, true);

                                    } else if (moveUpLabel.equals(options[which])) {
                                        moveItem(indexOfHolder, true);
                                    } else if (moveDownLabel.equals(options[which])) {
                                        moveItem(indexOfHolder, false);
                                    }
                                }
                            }, options);
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = buttonPaddingV;
            attachments.add(holder);
            attachmentsContainer.addView(view, params);

            if (animate) {
                // A picked attachment grows from 0 to its measured height.
                view.measure(View.MeasureSpec.makeMeasureSpec(attachmentsContainer.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                ValueAnimator growAnimator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
                growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                        view.requestLayout();
                    }
                });
                growAnimator.setDuration(200);
                growAnimator.start();
            }
        }

        /**
         * The layout is left alone when the view is not a child. With animate the row shrinks to 0
         * first and leaves the layout when the animation ends. The hint is refreshed either way.
         */
        public void removeItemView(final View view, boolean animate) {

            if (animate && attachmentsContainer.indexOfChild(view) != -1) {
                ValueAnimator shrinkAnimator = ValueAnimator.ofInt(view.getHeight(), 0);
                shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                        view.requestLayout();
                    }
                });
                shrinkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (attachmentsContainer.indexOfChild(view) != -1) {
                            attachmentsContainer.removeView(view);
                        }
                    }
                });
                shrinkAnimator.setDuration(200);
                shrinkAnimator.start();
            } else if (attachmentsContainer.indexOfChild(view) != -1) {
                attachmentsContainer.removeView(view);
            }

            updateCompletionScore();

        }

        /**
         * When isGroup, reorderTouchArea is shown whatever visible says. Otherwise the base behaviour
         * runs without animation.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean animated) {

            if (isGroup) {
                reorderTouchArea.setVisibility(View.VISIBLE);
            } else {
                if (DeviceUtils.isHighEnd()) {

                }
                super.setAllVisibility(visible, false);
            }
        }

        public void expandStrip() {

            // Returns at once when expanded is already true. The flag is set true as soon as the
            // widening to cardWidth starts, not when it ends.
            if (expanded) {
                return;
            }
            // Cancels any running width animation so two animators never write the width at once.
            // The new animation starts from the current width, so reversing halfway continues from
            // there.
            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }
            expanded = true;
            widthAnimator = ValueAnimator.ofInt(cameraButtonContainer.getLayoutParams().width, cardWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int width = (int) valueAnimator.getAnimatedValue();
                    cameraButtonContainer.getLayoutParams().width = (int) valueAnimator.getAnimatedValue();
                    cameraButtonContainer.requestLayout();


                }
            });

            widthAnimator.setDuration(200);
            widthAnimator.start();

        }

        public void collapseStrip() {

            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }

            // Marks expanded false before animating the width from its current value down to 0
            // over 200 ms.
            expanded = false;
            widthAnimator = ValueAnimator.ofInt(cameraButtonContainer.getLayoutParams().width, 0);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int width = (int) valueAnimator.getAnimatedValue();

                    cameraButtonContainer.getLayoutParams().width = width;
                    cameraButtonContainer.requestLayout();
                }
            });

            widthAnimator.setDuration(200);
            widthAnimator.start();

        }


        public boolean isMediaFull() {
            return mediaOrder.size() >= 3;
        }

        public void refreshExpansion() {

            // Three or more media with expanded true narrows the strip to 0 after 100 ms. Fewer
            // than three with expanded false widens it back to cardWidth. The threshold of 3
            // matches isMediaFull.
            if (mediaOrder.size() >= 3 && expanded) {
                delayHandler.postDelayed(() -> {
                    collapseStrip();
                }, 100);
            } else if (mediaOrder.size() < 3 && !expanded) {
                expandStrip();
            }
        }

        public void refreshVisibility() {
            setImagesVisible(mediaOrder.size() > 0, true);
        }

        public void setImagesVisible(boolean visible, boolean animate) {

        }


        /**
         * Empty only when the input, the description and the media list are all empty.
         */
        public boolean hasNoMedia() {
            return TextUtils.isEmpty(titleEditText.getText()) && mediaOrder.size() == 0 && TextUtils.isEmpty(editText.getText());
        }
    }

    class VisibilityController {

        View bottomView;
        EditText editText;
        View primaryView;
        View secondaryView;
        View reorderTouchArea;
        View actionView;

        private VisibilityController() {
        }

        public void setAllVisibility(boolean visible, boolean animate) {
            setViewVisible(reorderTouchArea, visible, animate);
        }

        public void setVisible(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            setViewVisible(primaryView, visible, animate);
        }

        /**
         * A null view is ignored. Showing cancels any running view animation and resets alpha to
         * 1, so a view caught mid-fade appears fully opaque. Hiding with animate fades the view out
         * first.
         */
        public void setViewVisible(final View view, boolean visible, boolean animate) {

            if (view != null) {

                if (visible) {

                    view.animate().cancel();
                    view.setAlpha(1.0f);
                    view.setVisibility(View.VISIBLE);
                } else if (animate) {
                    // Fades out, and leaves the layout only when the fade ends.
                    view.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            view.animate().setListener(null);
                            view.setVisibility(View.GONE);
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    abstract class EmptyStateWatcher implements TextWatcher {
        private boolean wasEmpty;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            wasEmpty = s == null || s.length() == 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Only the changes to and from empty report: an empty text as empty, and text typed or
         * pasted into an empty field as non-empty. Later edits, such as going from 1 to 2
         * characters, report nothing.
         */
        @Override
        public void afterTextChanged(Editable s) {

            if (s != null) {

                String current = s.toString();

                if (current.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (wasEmpty) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean empty);
    }

    /**
     * Tracks edits of a text field, reporting a change when the text differs from the last seen value.
     */
    class EditableField {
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
         * change. The field registers itself in editableFields.
         */
        public EditableField(EditText field, IconTextView icon, View.OnFocusChangeListener focusListener) {
            this.field = field;
            this.lastText = field.getText().toString();
            this.icon = icon;
            this.focusListener = focusListener;
            this.focusWatcher = new FocusWatcher();
            field.setOnFocusChangeListener(this.focusWatcher);
            this.changeWatcher = new ChangeWatcher();
            field.addTextChangedListener(this.changeWatcher);
            editableFields.add(this);
        }

        public void detachListeners() {
            field.removeTextChangedListener(changeWatcher);
            field.setOnFocusChangeListener(null);
            suspended = true;
        }

        /**
         * Only acts after detachListeners, so calling resume twice does not attach the watchers twice.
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
                    addPendingView(field);
                    if (icon != null && !TextUtils.isEmpty(current) && getActivity() != null
                            && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markValid(icon);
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
                            markInvalid(icon);
                        } else {
                            markValid(icon);
                        }
                    }
                    if (!lastText.equals(current)) {
                        lastText = current;
                        changeWatcher.onFocusCommit();
                        addPendingView(field);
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
}

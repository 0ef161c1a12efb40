package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.garralix.android.activities.EditorActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.DraftCache;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.MediaFiles;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ImageLoadState;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.adapters.GalleryAdapter;
import com.garralix.android.views.adapters.UserUploadsAdapter;
import com.garralix.android.views.callbacks.BitmapCallback;
import com.garralix.android.views.callbacks.FileSavedCallback;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.picker.PickerController;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements
        ItemPicker.ItemBinder<JSONObject>, SensorEventListener, LifecycleHelperHolder.ActivityCallbacks {

    private static final String INTENT_EXTRA_IS_NEW_ITEM = "newCraftItem";
    private static final String JSON_CRAFT_ITEM = "EditorFragment.JSON_CRAFT_ITEM";
    private static final String INTENT_EXTRA_SCROLL_POS = "scrollViewTopPadding";

    private static int delayMs = 2000;
    AlertDialog dialog;
    AnimatorSet fadeAnimator;
    View dimView;
    View dragShadow;
    AnimatorSet slideAnimator;
    Drawable coverImage;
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
    private View rootView;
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
    ItemPicker.Options pickerOptions;
    List<JSONObject> boards;
    String boardId;
    String boardName;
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
    private int dragStartY;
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
    private TextView boardHint;
    private TextView languageHint;
    private Button publishButton;
    private Button saveButton;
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
    private View materialsDivider;
    private View stepsDivider;
    private int dividerHeight;
    private FrameLayout headerContainer;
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
    private View coverPlaceholder;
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
    private String pendingAction;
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
    private com.facebook.b.e facebookSession;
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
    PickerController pickerController;
    boolean publishing;
    View draggedView;
    View dropTargetView;
    CraftLocale contentLocale;
    Runnable pendingRunnable;
    K4LVideoTrimmer videoTrimmer;
    UiHelper.Listener keyboardListener;
    UiHelper.Listener layoutListener;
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
    BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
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
    private com.facebook.b.k facebookClient = com.facebook.b.k.d();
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
    private CustomCameraView.Listener cameraListener = new CustomCameraView.Listener() {
        @Override
        public void onCancel() {
            EditorFragment.this.onCameraClosed();
        }

        @Override
        public void onCapture(CustomCameraView.Capture capture) {
            capture.process(new ImageLoadCallback() {
                @Override
                public void onResult(final CustomCameraView.Photo photo, CustomCameraView.Preview preview,
                        Throwable error) {
                    // On a processing error only a toast is shown and the current cover stays.
                    if (error != null) {
                        ToastUtils.show(EditorFragment.this.getContext(), com.garralix.android.R.string.error_message_favorite);
                    } else {
                        preview.loadBitmap(new BitmapCallback() {
                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                // The preview appears before the file is saved, so the cover
                                // changes at once. With a null bitmap the view is still made
                                // visible with whatever image it already held.
                                EditorFragment.this.coverImageView.setVisibility(View.VISIBLE);
                                EditorFragment.this.coverPlaceholder.setVisibility(View.GONE);
                                Drawable drawable;
                                if (bitmap != null) {
                                    drawable = new BitmapDrawable(bitmap);
                                    EditorFragment.this.coverImageView.setImage(drawable);
                                } else {
                                    drawable = null;
                                }
                                EditorFragment.this.setDirty(true);
                                // -1 is also coverRatio's starting value, so this drops the ratio
                                // kept from the previous cover.
                                EditorFragment.this.coverRatio = -1.0F;
                                final Drawable coverDrawable = drawable;
                                // The modal closes first and the photo is saved afterwards. Until
                                // onSaved runs, mediaJson still holds the previous cover record.
                                EditorFragment.this.dismissModalWithCallback(new Callback() {
                                    @Override
                                    public void onDone() {
                                        photo.save(new FileSavedCallback() {
                                            @Override
                                            public void onSaved(File file, Uri uri, Bitmap savedBitmap, boolean flag,
                                                    Exception saveError, long elapsed) {
                                                // The record is built from the saved file's uri, not
                                                // the preview. The draft cache gets it before the
                                                // view loads it, together with the preview drawable
                                                // already at hand.
                                                EditorFragment.this.mediaJson = EditorFragment.this.createMediaJson(uri, false);
                                                DraftCache.saveCover(EditorFragment.this.itemId, EditorFragment.this.mediaJson, false);
                                                EditorFragment.this.loadCover(EditorFragment.this.mediaJson, false, null, coverDrawable);
                                                EditorFragment.this.applyMediaFile(EditorFragment.this.mediaJson, file, flag);
                                                MediaFiles.scan(EditorFragment.this.getContext(), file);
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
        public void onVideoRecorded(File file, Uri uri, Bitmap bitmap, int width, int height, int code) {
            // The camera is closed before the cover is updated. Unlike a photo, the video record
            // carries the recorded width and height and is built at once from the callback's uri.
            EditorFragment.this.onCameraClosed();
            EditorFragment.this.mediaJson = EditorFragment.this.createMediaJson(uri, true, width, height);
            EditorFragment.this.coverImageView.setVisibility(View.VISIBLE);
            EditorFragment.this.coverImageView.loadMedia(EditorFragment.this.mediaJson, EditorFragment.this.mediaWidth,
                    EditorFragment.this.mediaHeight, false);
            EditorFragment.this.applyMediaFile(EditorFragment.this.mediaJson, file, false);
            EditorFragment.this.updateCoverPlaceholder();
            EditorFragment.this.coverIcon.setVisibility(View.VISIBLE);
            EditorFragment.this.showHighlight(EditorFragment.this.coverIcon);
            // The change is marked only after the cover view and highlight are updated.
            EditorFragment.this.setDirty(true);
            MediaFiles.scan(EditorFragment.this.getContext(), file);
        }

        @Override
        public void onError(Exception e) {
            ToastUtils.show(EditorFragment.this.getActivity(), e.getLocalizedMessage());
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
            EditorFragment.this.modalContainer.reset();
            EditorFragment.this.modalContainer.showMedia(EditorFragment.this.mediaJson, EditorFragment.this.mediaWidth,
                    EditorFragment.this.mediaHeight, EditorFragment.this.coverImageView.getDrawable());
            // mediaJson must be non-null whenever the cover is clicked, because isVideo is read
            // from it directly.
            EditorFragment.this.showModal(EditorFragment.this.coverImageView,
                    EditorFragment.this.mediaJson.optBoolean("isVideo", false), new View.OnClickListener() {
                @Override
                public void onClick(View deleteView) {
                    EditorFragment.this.closeModalWithAction(new Action() {
                        @Override
                        public void invoke() {
                            // Deletion asks for confirmation only after the modal has closed. The
                            // cover is removed only from the dialog's click callback.
                            DialogHelper.showConfirm(EditorFragment.this.getContext(),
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
            EditorFragment.this.cameraView.stopCamera();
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
    int pendingPosition = -1;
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
            if (EditorFragment.this.scrollingUp || EditorFragment.this.scrollingDown) {
                // Moves 15 px per tick, so with the 100 ms repost below the view scrolls about 150
                // px per second. When both flags are set, downward wins.
                int dy = EditorFragment.this.scrollingDown ? 15 : -15;
                EditorFragment.this.scrollView.scrollBy(0, dy);
                int scrollY = EditorFragment.this.scrollView.getScrollY();
                if (EditorFragment.this.scrollingDown) {
                    // Downward scrolling stops once the bottom of the steps layout is in view.
                    // stepsTop is in the scroll view's content coordinates.
                    int bottom = EditorFragment.this.stepsTop + EditorFragment.this.stepsLayout.getHeight();
                    if (scrollY + EditorFragment.this.scrollView.getHeight() >= bottom) {
                        return;
                    }
                } else if (EditorFragment.this.scrollingUp && scrollY <= EditorFragment.this.stepsTop) {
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
        TimingTracker getBoardTitleRes();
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
            String str = json.optString("languageTag");
            if (str != null) {
                languageTag = CraftLocale.forLanguageTag(str);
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
    private TimingTracker getItemProvider() {
        // The host activity must implement ActivityItemProvider or the cast throws. Without an
        // activity a new tracker is returned that the host does not hold, so marks made while
        // detached do not reach it.
        if (getActivity() != null) {
            return ((ActivityItemProvider) getActivity()).getBoardTitleRes();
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
        getItemProvider().mark("onCreateFragment");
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


}

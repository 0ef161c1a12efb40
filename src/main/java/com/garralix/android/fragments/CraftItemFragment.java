package com.garralix.android.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CraftItemActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.JsonReader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.Logger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.media.PlaybackListener;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.ReusableViewHolder;
import com.garralix.android.views.adapters.LanguageSpinnerAdapter;
import com.garralix.android.views.adapters.PagedListAdapter.OnItemClickListener;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.collections.SearchViewController;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CraftItemPageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.components.TextIconDrawable;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CraftItemFragment extends BaseFragment implements ActivityCallbacks,
		ActionsView.FavoriteSelectorListener, CraftItemPageView.CraftItemPageViewListener {

	/**
	 * Shared by every instance and set lazily on the first scroll check to 600dp in pixels, using
	 * that fragment's display density. The recommendations loader must come within this many
	 * pixels of the visible bottom before more content is prefetched or requested.
	 */
	static Integer prefetchThreshold;
	/**
	 * Static, so it outlives any single fragment; onDestroy sets it back to null.
	 */
	public static Drawable cachedDrawable;
	/**
	 * Root ids of every item given to onCreate with a positive rootId, collected across all
	 * instances for the life of the process. loadRecommendations sends them as the lastOpened
	 * parameter. Both the writer and the snapshot reader synchronize on the set itself.
	 */
	public static final HashSet<Long> openedRootIds = new HashSet<Long>();
	/**
	 * Two player holders created on demand by nextMediaDelegate and handed out in turn to image
	 * slots; onDetach releases them and resetState stops and releases their players.
	 */
	CustomImageView.PlayerHolder[] mediaViewDelegates;
	CustomImageView playingImageView;
	LoadingOverlay loadingOverlay;
	/**
	 * Request for the next recommendation page, built by loadRecommendations or onPageResponse and
	 * consumed (set to null) by startRecommendationThread. A null value also tells hideLoaders
	 * that no further page is coming.
	 */
	ApiCall recommendationRequest;
	/**
	 * Scroll window in content coordinates, refreshed on every scroll event: visibleBottom is
	 * scrollY plus the viewport height plus toolbarTranslation, and visibleTop is scrollY plus
	 * toolbarTranslation minus the status bar height. scrollUpdater only considers slots that lie
	 * strictly inside this window.
	 */
	int contentBottomOffset;
	int visibleBottom;
	int visibleTop;
	ReusableListLinearLayout recommendationList;
	View recommendationsSection;
	ContentLoadingProgressBar recommendationsLoader;
	Uri pendingUri;
	/**
	 * Together with the next two fields, this holds the stream reader, response and future of the
	 * running recommendation request, so loadRecommendations and cancelPendingRequests can close
	 * them and stop a streaming parse.
	 */
	JsonReader jsonReader;
	ApiResponse recommendationResponse;
	Future<?> loadTask;
	/**
	 * Id of the newest RecommendationLoader, taken from System.currentTimeMillis. Each loader
	 * compares its own id with this value and stops delivering items and pages once a newer loader
	 * has started.
	 */
	long lastLoaderId;
	private TextView titleView;
	private float toolbarSize;
	private SearchViewController searchBox;
	private boolean shouldLoadRecommendations;
	private ReusableListLinearLayout itemsList;
	private View searchIcon;
	private CraftItemPageView coverPageView;
	private View recommendationsLoaderContainer;
	private TextView recommendationsTitle;
	private int screenWidth;
	private int imageHeight;
	private int displayWidth;
	private int displayHeight;
	private boolean isPreview;
	private View draftButton;
	private AppCompatSpinner languageSpinner;
	private LanguageSpinnerAdapter languageAdapter;
	private ItemOpenListener itemListener;
	private View mainContent;
	private int contentWidth;
	private Long itemId;
	private Long rootId;
	private JSONObject itemJson;
	private JSONObject coverMediaJson;
	boolean isFirstLoad;
	/**
	 * Height of the scroll view, measured lazily while it is 0. renderItem, resetState and
	 * onPageResponse set it back to 0 so the next scroll event or comment layout measures it
	 * again.
	 */
	int viewportHeight;
	LayoutInflater layoutInflater;
	ImageLoader imageLoader;
	ActionsView collectionsPopup;
	boolean isDestroyed;
	Runnable pendingPermissionAction;
	private Runnable scrollUpdater;
	private View menuIcon;
	private int numberSize;
	private int spacing;
	private int lightGray;
	private int maxHeight;
	private int halfHeight;
	private int statusBarHeight;
	private int shadowSize;
	private String searchQuery;
	private View rootView;
	/**
	 * The media slot that is currently playing. scrollUpdater replaces it, and the search
	 * callbacks pause it and activate it again.
	 */
	private ItemSlot selectedSlot;
	private Toolbar toolbar;
	private IconTextView rightIcon;
	private int maxContentWidth;
	private int maxMediaWidth;
	private View collectionsContainer;
	private boolean isCollectionsShown;
	private CraftLocale currentLanguage;
	private UiHelper.Size imageSpec;
	private ModalContainerView modalContainer;
	private int insetHalf;
	private JSONArray viewedJsonArray;
	private View pendingMessageView;
	private EmojiconDialog emojiPopup;
	private CraftLocale defaultLanguage;
	private int toolbarHeight;
	/**
	 * Fixed pixel offset, the sum of two inset dimensions plus 1dp set in onCreateView, added to
	 * page positions reported by the page views before they are stored in pageTops and
	 * pageBottoms.
	 */
	int listOffset;
	/**
	 * 84dp in pixels, set lazily by computeTitleTranslation; the title stays fully lowered until
	 * the scroll passes this point.
	 */
	int titleScrollThreshold;
	CustomImageView coverMediaView;
	View titleAreaView;
	View contentContainer;
	boolean isFragmentReady;
	/**
	 * Index of the holder that nextMediaDelegate returns next; it cycles 0, 1, 0.
	 */
	int nextDelegateIndex;
	public ObservableScrollView scrollView;
	public Drawable placeholderDrawable;
	Handler uiHandler = new Handler();
	/**
	 * Recommendation items waiting for their cover media to be prefetched. Posted loader work adds
	 * to it and scrollCheckTask takes one item per check; every access synchronizes on the list.
	 */
	LinkedList<JSONObject> pendingRecommendations = new LinkedList<JSONObject>();
	/**
	 * Absolute bottom of the cover media, measured on the first scroll event that finds it 0.
	 * While the scroll is above it, every scroll event may schedule scrollUpdater.
	 */
	int coverBottom = 0;
	/**
	 * Bottom of the title area in scroll coordinates, computed once from coverBottom, the title
	 * area height, a 2dp splitter and the content's top padding. Above it the toolbar stays fixed
	 * and its shadow grows; resetState sets it back to 0 so it is measured again.
	 */
	int titleAreaBottom = 0;
	/**
	 * Makes loadRecommendations run once per render, whether the 1s timer or the 80dp scroll fires
	 * first. It is reset on the first render, in resetState and when an update broadcast arrives
	 * for this item.
	 */
	boolean recommendationsRequested = false;

	/**
	 * Keeps playback out of the way of the search UI: the selected slot is paused while the search
	 * opens and activated again when it closes.
	 */
	private SearchViewController.SearchCallback searchListener = new SearchViewController.SearchCallback() {

		@Override
		public void onOpened() {
		}

		@Override
		public void onClosed() {
			if (selectedSlot != null) {
				activateSlot(selectedSlot);
			}
		}

		@Override
		public void onOpening() {
			if (selectedSlot != null) {
				deactivateSlot(selectedSlot);
			}
		}
	};

	/**
	 * Number of completed renderItem passes. A value of 0 marks the first render, which resets
	 * recommendationsRequested and skips both the pending message animation and the slot
	 * deactivation.
	 */
	int renderCount = 0;
	boolean isSavedLocally = false;
	/**
	 * Set when an update broadcast arrives while isPageInBackground is true; the updated JSON is
	 * already stored in itemJson but has not been rendered.
	 */
	boolean hasPendingUpdate = false;
	private boolean visibleFlag = true;
	private boolean viewerIsAuthor = false;
	private List<String> languageTags = new ArrayList<String>();
	private List<CraftLocale> languages = new ArrayList<CraftLocale>();
	private boolean useSharedTransition = false;
	private boolean isRefreshing = false;
	private boolean isImageLoaded = false;
	private boolean renderedFlag = false;
	private boolean isRenderedFlag = false;
	private long loaderThreadId = -1L;
	private int renderedCount = 0;
	boolean isEmbedded = false;
	private int toolbarTranslation = 0;
	private boolean isExternal = false;
	private boolean isResumed = false;
	boolean isOpeningVideoPlayer = false;
	CraftLocale defaultLocale = CraftLocale.getDefault();
	/**
	 * Cover image views of the recommendation cards bound by addRecommendationView. setMediaActive
	 * passes its flag to each of them, and resetState empties the list.
	 */
	ArrayList<CustomImageView> activeImageViews = new ArrayList<CustomImageView>();
	/**
	 * Synchronized because items are added from code running in the loader while hideLoaders reads
	 * the size in a posted runnable; it is cleared whenever a new recommendation load starts.
	 */
	List<JSONObject> recommendationItems = Collections.synchronizedList(new ArrayList<JSONObject>());

	/**
	 * Opens a tapped recommendation card and logs the event. The click is also tracked with the
	 * query and both root ids, but only when the current item was opened from a search.
	 */
	OnItemClickListener recommendationClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
			IntentLauncher.openTypedItem(getFragment(), item);
			AnalyticsHelper.logEventAsync("Open Recommendation",
					new Object[]{"Query", searchQuery != null ? searchQuery : "", "Item Root ID",
							Long.valueOf(item.optLong("rootId"))});
			if (searchQuery != null) {
				EventTracker.track("clickRecommended", "query", searchQuery, "rootId", Long.valueOf(item.optLong("rootId")),
						"fromRootId", Long.valueOf(itemJson.optLong("rootId")));
			}
		}
	};

	/**
	 * Opens the modal container with the tapped media, using the tapped view's drawable as the
	 * preview. When the preview is hidden with an image and the media is a video, the keyboard is
	 * hidden and the video plays on a loop; a click inside the preview closes it.
	 */
	HorizontalImageListView.ItemClickListener mediaClickListener = new HorizontalImageListView.ItemClickListener() {

		@Override
		public void onItemClick(final JSONObject artwork, final CustomImageView imageView, final int index) {

			final boolean isVideo = artwork.optBoolean("isVideo");

			modalContainer.setVisibility(View.VISIBLE);
			modalContainer.loadMediaObject(artwork, imageSpec, imageView.getDrawable());

			modalContainer.showPreview(imageView, null, new ModalContainerView.PreviewListener() {

				@Override
				public void onHidden() {

				}

				@Override
				public void onHiddenWithImage(CustomImageView customImageView) {

					KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
					if (isVideo) {
						customImageView.setVideoLoop(true);
						customImageView.play();
					}
				}
			}, null, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closeModalPreview();
				}
			});
		}
	};

	private Handler delayHandler = new Handler();

	/**
	 * Posted 400ms after rendering an item flagged shouldOpenFavorites; it opens the collection
	 * selector for the current item with this fragment as the listener.
	 */
	private Runnable openFavoritesTask = new Runnable() {

		@Override
		public void run() {
			openFavoriteSelector(null, itemJson, "craftitem", CraftItemFragment.this);
		}
	};

	/**
	 * Posted 1s after each render and also run directly by the scroll listener once the user
	 * scrolls past 80dp; the flag makes whichever comes first the only one that loads.
	 */
	private Runnable refreshRecommendationsTask = new Runnable() {

		@Override
		public void run() {

			if (!recommendationsRequested) {
				recommendationsRequested = true;
				loadRecommendations();
			}

		}
	};

	private Handler layoutHandler = new Handler();
	private List<ItemSlot> slots = new ArrayList<ItemSlot>();
	Handler scrollHandler = new Handler();
	Runnable pendingScrollTask = null;

	// Loads the next recommendations once the loader comes close to the visible area
	Runnable scrollCheckTask = new Runnable() {

		@Override
		public void run() {

			int positionY = UiHelper.getAbsoluteTop(recommendationsLoader);
			int scrollPosition = scrollView.getScrollY();

			// Distance from the loader's top to the bottom of the visible area, less the toolbar
			// height. Example: a loader top of 3000, scrollY of 1500, height of 1200 and toolbar
			// of 56 give 3000 - 2644 = 356, which is within a 600px threshold.
			int distance = (positionY - (scrollPosition + scrollView.getHeight() - toolbarHeight));

			if (prefetchThreshold == null) {
				prefetchThreshold = DisplayUtils.dpToPx(getContext(), 600);
			}

			if (distance <= prefetchThreshold.intValue()) {
				// When flushDeferred returns true or the card list already holds items, only one
				// queued recommendation's cover is prefetched per check. Otherwise the prepared
				// next page request, if there is one, is started.
				if (itemsList.flushDeferred() || recommendationList.countItems() != 0) {
					if (!pendingRecommendations.isEmpty()) {
						synchronized (pendingRecommendations) {
							prefetchCoverMedia(pendingRecommendations.poll(), screenWidth, imageHeight);
						}
					}
				} else {
					startRecommendationThread();
				}
			}
		}
	};

	int layoutPassCount = 0;
	List<CraftItemViewHolder> recommendationHolders = new ArrayList<CraftItemViewHolder>();
	boolean autoScrollEnabled = true;
	int layoutCount = 0;

	/**
	 * Measures each slot's absolute top and bottom again from its image, then resends the scroll
	 * position so the scroll listener and scrollUpdater run again with the new bounds.
	 * scheduleLayoutUpdate posts it 800ms after the last request.
	 */
	Runnable layoutUpdateTask = new Runnable() {
		@Override
		public void run() {
			scrollView.getHeight();

			for (ItemSlot slot : slots) {
				slot.top = UiHelper.getAbsoluteTop(slot.image);
				slot.bottom = slot.top + slot.image.getHeight();
			}

			scrollView.resendScrollPosition();
			layoutCount++;

		}
	};

	/**
	 * Absolute tops of the views checked by isViewOnScreen, reused so the view hierarchy is not
	 * walked again on every scroll. The loader's entry is dropped when page bounds change or a
	 * page arrives, and resetState clears the whole map.
	 */
	Map<View, Float> viewTopCache = Collections.synchronizedMap(new HashMap<View, Float>());
	int halfGray = AppResources.getColor(R.color.search_bar_background);
	HashSet<BroadcastManagerHelper.ActionReceiver> registeredReceivers = new HashSet<BroadcastManagerHelper.ActionReceiver>();
	/**
	 * Index in itemsList for the next recommendation. It starts at 1 because index 0 holds the
	 * cover page, and it is volatile because the loader thread increments it while UI code reads
	 * it.
	 */
	volatile int infiniteCounter = 1;
	/**
	 * Absolute top and bottom of each page, including listOffset; updateVisiblePages uses the tops
	 * to give each page its own scroll offset.
	 */
	HashMap<CraftItemPageView, Integer> pageTops = new HashMap<CraftItemPageView, Integer>();
	HashMap<CraftItemPageView, Integer> pageBottoms = new HashMap<CraftItemPageView, Integer>();
	/**
	 * Number of recommendation pages received since loadRecommendations set it to 0.
	 * onPageResponse increments it before checking it, so after the first page at most four
	 * further pages are requested: counts 1 to 4 continue, 5 stops.
	 */
	int currentPage = 0;

	public ItemSlot getSelectedSlot() {
		return selectedSlot;
	}

	public void setSelectedSlot(ItemSlot selectedSlot) {
		this.selectedSlot = selectedSlot;
	}

	/**
	 * Replaces the parent container's current fragment with a new page showing itemJson, with
	 * recommendations turned on; does nothing when the fragment has no parent container.
	 */
	public static void showItemInParent(BaseFragment fragment, JSONObject itemJson) {
		if (fragment.getParentContainer() != null) {
			CraftItemFragment craftItemFragment = CraftItemFragment.newInstance(itemJson, false, false, false);
			fragment.getParentContainer().replaceFragment(craftItemFragment, craftItemFragment.getTag());
		}
	}

	/**
	 * Static factory method for instantiating a new craft item fragment with a JSON object
	 * for the craft item.
	 *
	 * @param itemJson - the craft item to show
	 * @return a craft item fragment showing the craft item provided
	 */
	public static CraftItemFragment newItemFragment(JSONObject itemJson) {
		return CraftItemFragment.newInstance(itemJson, false, false, false);
	}

	/**
	 * Delegates with recommendations enabled and preview turned off.
	 */
	public static CraftItemFragment newInstance(JSONObject itemJson, boolean isUsingSharedElementTransition, boolean isRefreshing, boolean isImageLoaded) {
		return CraftItemFragment.newInstanceWithOptions(itemJson, isUsingSharedElementTransition, isRefreshing, isImageLoaded, true, false);
	}

	/**
	 * Packs the item and flags into the arguments that onCreate reads back. With a null item no
	 * arguments are set, so onCreate leaves itemJson null and every flag at its field default.
	 */
	public static CraftItemFragment newInstanceWithOptions(JSONObject itemJson, boolean isUsingSharedElementTransition, boolean isRefreshing, boolean isImageLoaded, boolean shouldLoadRecommendation, boolean isPreview) {
		CraftItemFragment fragment = new CraftItemFragment();
		if (itemJson != null) {
			Bundle args = new Bundle();
			IntentCache.putCraftItemInBundle(args, itemJson);

			args.putBoolean("USING_SHARED_ELEMENT_TRANSITION", isUsingSharedElementTransition);
			args.putBoolean("CraftItemFragment.IS_REFRESHING", isRefreshing);
			args.putBoolean("CraftItemFragment.IS_IMAGE_LOADED", isImageLoaded);
			args.putBoolean("shouldLoadRecommendation", shouldLoadRecommendation);
			args.putBoolean("_previewFromEditor", isPreview);

			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadingOverlay = new LoadingOverlay(
				getContext(),
				true
		);

		isFirstLoad = true;

		Long previousItemId = itemId;
		Bundle args = getArguments();
		if (args != null) {
			try {
				itemJson = IntentCache.getCraftItemFromBundle(args);
				if (itemJson != null) {
					// The static set is shared by all instances, so additions synchronize on it,
					// as the snapshot in loadRecommendations does.
					synchronized (openedRootIds) {
						long rootId = itemJson.optLong("rootId", -1L);
						if (rootId > 0L) openedRootIds.add(rootId);
					}
				}

				isPreview = args.getBoolean("_previewFromEditor", false);
				isImageLoaded = args.getBoolean("CraftItemFragment.IS_IMAGE_LOADED", false);
				useSharedTransition = args.getBoolean("USING_SHARED_ELEMENT_TRANSITION", false);
				isRefreshing = args.getBoolean("CraftItemFragment.IS_REFRESHING", false);
				// Defaults to true when the key is missing; renderItem later overwrites it with
				// whether the viewer is not the author.
				shouldLoadRecommendations = args.getBoolean("shouldLoadRecommendation", true);

				// Renders again only when the root view already exists from an earlier pass and
				// there is no parent container; a new fragment has no view at this point.
				if (itemJson != null && rootView != null && !hasParentContainer()) {
					reloadItem(true);
				}

			} catch (Exception e) {
				Logger.log("Error creating json object from string", e);
			}
		}

		// Inside CraftItemTabActivity the screen is kept on through a window flag; setKeepScreenOn
		// changes the same flag, but only for HomeActivity.
		if (getActivity() != null && getActivity() instanceof CraftItemTabActivity) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void openItemInEditor() {
		IntentLauncher.openCraftItem(getActivity(), itemJson);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		if (hasParentContainer() && rootView != null) {
			if (isFirstLoad) {
				setItemData(itemJson, true, true, false, true);
				isFirstLoad = false;
			}

			return rootView;
		}

		imageLoader = new ImageLoader(getContext());
		isFirstLoad = false;

		// Example: with insets of 24 and 48 pixels and 1dp equal to 3px, listOffset is 75.
		listOffset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_plus_half)
				+ AppResources.getDimensionPixelSize(R.dimen.spacing_inset_double)
				+ DisplayUtils.dpToPx(getActivity(), 1);

		rootView = inflater.inflate(R.layout.fragment_craft_item_new, container, false);
		toolbarSize = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);

		isEmbedded = (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2);

		collectionsContainer = null;
		// The display language defaults to the application's locale. Without one, the session
		// locale is used, unless the session reports a non-empty set of supported locales that
		// does not contain it; in that case the first element of the set is used.
		defaultLanguage = CraftApplication.fromContext(getActivity()).getLocale();
		if (defaultLanguage == null) {
			CraftLocale sessionLanguage = SessionManager.getInstance().getCurrentLocale();
			Set<CraftLocale> supportedLanguages = SessionManager.getInstance().getLocales();
			if (supportedLanguages != null && supportedLanguages.size() > 0 && !supportedLanguages.contains(sessionLanguage)) {
				defaultLanguage = SessionManager.getInstance().getLocales().iterator().next();
			} else {
				defaultLanguage = sessionLanguage;
			}
		}

		// Wide screens use the container width, and other screens use the full display width of
		// the hosting activity.
		if (DeviceUtils2.isWideScreen(getContext())) {
			contentWidth = DeviceUtils2.getContainerWidth();
		} else {
			contentWidth = DisplayUtils.getDisplayMetrics(ContextUtils.findActivity(getContext())).widthPixels;
		}

		screenWidth = contentWidth;
		// Cover height for a 4:3 ratio. Example: a width of 1080 gives round(810.0) = 810.
		imageHeight = Math.round(contentWidth / 1.3333334F);
		displayWidth = UiHelper.getPhotoWidth(getContext());
		displayHeight = UiHelper.getPhotoHeight(getContext());

		insetHalf = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);

		numberSize = AppResources.getDimensionPixelSize(R.dimen.direction_number_size);
		spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
		// Width left for step content beside the step number. Example: 1080 - (3 * 48 + 72) = 864,
		// which is then capped at 400dp, which is 800px at 2x density.
		maxContentWidth = contentWidth - (spacing * 3 + numberSize);

		maxMediaWidth = DisplayUtils.dpToPx(getAppContext(), 400);

		if (maxContentWidth > maxMediaWidth) {
			maxContentWidth = maxMediaWidth;
		}

		lightGray = AppResources.getColor(R.color.search_bar_light_gray);
		halfHeight = DisplayUtils.getDisplayMetrics(getContext()).heightPixels / 2;
		statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());


		try {
			TypedValue tv = new TypedValue();
			// Screen height minus the theme's action bar size, plus 5px; when the attribute does
			// not resolve, the bar size counts as 0. Any exception is reported and leaves
			// maxHeight at 0.
			int actionBarSize = getBaseActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
					? TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) : 0;
			maxHeight = DisplayUtils.getDisplayMetrics(getContext()).heightPixels - actionBarSize + 5;
		} catch (Exception e) {
			CrashReporter.logException(e);
		}


		// An embedded page on a tab other than the first builds its views later through
		// postRunnableDelayed and then resumes its videos; the root view is returned at once,
		// still unbound.
		if (isEmbedded && ((CraftItemFragment2) getParentFragment()).getTabIndex() != 0) {
			postRunnableDelayed(new Runnable() {

				@Override
				public void run() {
					setupViews(inflater, savedInstanceState);
					resumeVideos();
				}
			});
		} else {
			setupViews(inflater, savedInstanceState);
		}

		return rootView;

	}

	/**
	 * Binds every view of the inflated root and wires its listeners. It requires rootView to be
	 * set and must run before any render, because renderItem and the loaders use the views found
	 * here.
	 */
	public void setupViews(final LayoutInflater inflater, final Bundle savedInstanceState) {

		itemsList = (ReusableListLinearLayout) rootView.findViewById(R.id.layout_infinite_loading);
		itemsList.setVisibility(View.VISIBLE);
		mainContent = rootView.findViewById(R.id.main_content);
		pendingMessageView = rootView.findViewById(R.id.pending_message_text_view);

		recommendationsTitle = (TextView) rootView.findViewById(R.id.section_recommendations_text_view_title);
		// Low-end devices show recommendations only as cards, so the section title is shown from
		// the start; on high-end devices onRecommendationItem shows it with the fourth item.
		if (!DeviceUtils.isHighEnd()) {
			recommendationsTitle.setVisibility(View.VISIBLE);
		}


		// The cover page takes index 0 of itemsList, so recommendation pages start at index 1 and
		// hideViewsFrom(1) clears only them.
		coverPageView = (CraftItemPageView) itemsList.inflateItem(0, getActivityInflater(), R.layout.craft_item_view_wrapper).root;
		coverPageView.setCraftItemPageViewListener(this);
		coverPageView.setItem(itemJson, false, true, false);
		coverPageView.setIsCoverCraftItemPageView(true);
		coverPageView.attach((BaseActivity) getActivity(), (BaseFragment) getFragment(), null);
		coverPageView.setViewTracked(true);
		coverPageView.setToolbarSpaceVisibility(View.VISIBLE);

		coverMediaView = coverPageView.getCoverMediaImageView();

		titleAreaView = coverPageView.getTitleArea();
		contentContainer = coverPageView.getContentContainerLayout();


		// Each page view's receiver is registered at most once, tracked in registeredReceivers,
		// which onDetach walks to unregister them all.
		BroadcastManagerHelper.ActionReceiver receiver = coverPageView.getCraftBroadcastReceiver();
		if (!registeredReceivers.contains(receiver)) {
			registeredReceivers.add(receiver);
			BroadcastManagerHelper.registerReceiver(getActivity(), receiver, receiver.getActions());
		}

		modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_container_view);
		// While the modal is open the parent's swipe is locked and the collections popup is
		// hidden; when the modal closes the swipe is unlocked, and once it has closed the card
		// media is released.
		modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerViewListener() {

			@Override
			public void onOpening(ModalContainerView modalContainerView) {
				if ((getParentFragment() != null) && (getParentFragment() instanceof CraftItemFragment2)) {
					((CraftItemFragment2) getParentFragment()).lockSwipe(true);
				}


				hideCollectionsPopup();

			}

			@Override
			public void onOpened(ModalContainerView modalContainerView) {

			}

			@Override
			public void onClosing(ModalContainerView modalContainerView) {

				if ((getParentFragment() != null) && (getParentFragment() instanceof CraftItemFragment2)) {
					((CraftItemFragment2) getParentFragment()).unlockSwipe(true);
				}


			}

			@Override
			public void onClosed(ModalContainerView modalContainerView) {
				deactivateAllMedia();
			}
		});

		imageSpec = UiHelper.createContentSize(getContext(), modalContainer.getPadding());
		modalContainer.setupModalCameraPreview(imageSpec);

		final SearchViewController activeSearchBox;

		// Embedded pages use the parent's toolbar, header height and search controller; their own
		// toolbar is hidden, and the spacer above the content takes the header's height.
		if (isEmbedded) {
			toolbarHeight = ((CraftItemFragment2) getParentFragment()).getHeaderHeight();
			toolbar = ((CraftItemFragment2) getParentFragment()).getToolbar();

			View toolbarView = rootView.findViewById(R.id.toolbar);
			toolbarView.setVisibility(View.GONE);

			View toolbarSpaceView = rootView.findViewById(R.id.toolbar_space);
			toolbarSpaceView.getLayoutParams().height = toolbarHeight;

			activeSearchBox = ((CraftItemFragment2) getParentFragment()).getSearchController();

		} else {
			shadowSize = AppResources.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
			toolbarHeight = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);

			toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);


			ViewCompat.setElevation(toolbar, 0.0F);

			searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);

			// Under HomeActivity the toolbar search icon opens the activity's search popup, so the
			// fragment has no search controller of its own; elsewhere one is built from the stub.
			if (HomeActivity.class.isInstance(getActivity())) {

				searchIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (getActivity() != null) {
							((HomeActivity) getActivity()).openSearchPopup(searchIcon, "craft",
									searchListener);
						}
					}
				});

				activeSearchBox = null;

			} else {
				ViewStub stub = (ViewStub) rootView.findViewById(R.id.search_box_stub);
				searchBox = new SearchViewController(getContext(), this, rootView, searchIcon, stub, "craft");
				activeSearchBox = searchBox;
			}

		}

		if (activeSearchBox != null)
			activeSearchBox.setCallback(searchListener);

		titleView = (TextView) toolbar.findViewById(R.id.toolbar_title_text_view);

		menuIcon = toolbar.findViewById(R.id.toolbar_icon_menu);

		rightIcon = (IconTextView) toolbar.findViewById(R.id.toolbar_icon_right);


		// The right toolbar icon opens the editor only on a page that is neither embedded nor a
		// preview; renderItem later sets its visibility again based on authorship.
		if (!isEmbedded) {
			if (isPreview) {
				rightIcon.setVisibility(View.GONE);
			} else {
				rightIcon.setOnClickListener(view -> openItemInEditor());
			}
		} else {
			rightIcon.setVisibility(View.GONE);
		}

		languageSpinner = (AppCompatSpinner) toolbar.findViewById(R.id.toolbar_language_spinner);

		final ViewGroup headerLayout = (ViewGroup) rootView.findViewById(R.id.title_container);

		// Placeholder for scrollUpdater's search. Its image is always null, so if no real slot is
		// closer the result becomes null.
		final ItemSlot emptySlot = new ItemSlot();

		scrollView = (ObservableScrollView) rootView.findViewById(R.id.content_scroll_view);
		scrollView.setDisableFocus(true);

		// Inside a parent container the scroll position is not saved with the view state.
		if (hasParentContainer()) {
			scrollView.setSaveEnabled(false);
		}

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			Rect rect = new Rect();
			float lastTouchY = 0.0F;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getRawX();

				return false;

			}
		});

		// Plays the media slot closest to the middle of the visible area and stops the previous one
		scrollUpdater = new Runnable() {

			@Override
			public void run() {

				ItemSlot targetSlot = emptySlot;
				// Set again on every run, because the same placeholder object is reused each time.
				targetSlot.distance = (float) Integer.MAX_VALUE;

				for (ItemSlot slot : slots) {
					// Only slots lying strictly inside the visible window are considered.
					if (visibleTop < slot.top && visibleBottom > slot.bottom) {

						// The target line sits half a screen below the visible top. Example:
						// visibleTop 1000, halfHeight 960 and translation 0 give 1960; a slot
						// spanning 1800 to 2200 scores 0 and one spanning 2300 to 2700 scores 340,
						// so the first slot wins.
						int targetLine = visibleTop + (halfHeight + toolbarTranslation);

						if (slot.top <= targetLine && slot.bottom >= targetLine) {
							slot.distance = 0.0F;
						} else if (slot.bottom <= targetLine) {
							slot.distance = targetLine - slot.bottom;
						} else if (slot.top >= targetLine) {
							slot.distance = slot.top - targetLine;
						}
						if (slot.distance < targetSlot.distance) {
							targetSlot = slot;
						}
					}

				}

				if (targetSlot.image == null) targetSlot = null;

				// True once the content is scrolled more than 80dp from the top; video slots are
				// not started in that state.
				boolean isScrolling = scrollView.getScrollY() > DisplayUtils.dpToPx(getContext(), 80);
				if (selectedSlot != null) {
					// The playing slot is stopped when it is a video past 80dp, when its image is
					// off screen according to the cached position, or when a different slot with a
					// different image is now closest. Otherwise it keeps playing and no new slot
					// starts.
					if (selectedSlot.isVideo && isScrolling || !isViewOnScreen(selectedSlot.image) || !selectedSlot.equals(targetSlot) && targetSlot != null && !selectedSlot.image.equals(targetSlot.image)) {
						deactivateSlot(selectedSlot);
						selectedSlot = null;
					} else {
						targetSlot = null;
					}
				}

				if (isScrolling && targetSlot != null && targetSlot.isVideo) {
					targetSlot = null;
				}

				if (targetSlot != null) {
					activateSlot(targetSlot);
					selectedSlot = targetSlot;
				}

				// Clearing the field lets the scroll listener schedule the next run.
				pendingScrollTask = null;
			}
		};

		// At the end of the scroll content, image loading is turned off for the whole ImageLoader,
		// and it is turned back on when the user scrolls away from the end.
		scrollView.setScrollEndingListener(new ObservableScrollView.ScrollEndListener() {

			@Override
			public void onEndReached() {
				ImageLoader.setLoadingEnabled(false);

			}

			@Override
			public void onLeaveEnd() {
				ImageLoader.setLoadingEnabled(true);

			}
		});

		// 80dp threshold past which scrolling triggers the recommendation load.
		final int recommendationRequestScrollPos = DisplayUtils.dpToPx(getContext(), 80);
		final int splitterStroke = DisplayUtils.dpToPx(getContext(), 2);


		scrollView.setOnScrollChangedListener(new ObservableScrollView.ScrollListener() {
			int recentScroll;

			@Override
			public void onScrolled(int position, int dY) {

				// Measured lazily because the height is 0 before the first layout; other code sets
				// it back to 0 to force a new measurement.
				if (viewportHeight == 0) {
					viewportHeight = scrollView.getHeight();
				}

				int scrollY = scrollView.getScrollY();

				coverPageView.onScroll(scrollY, dY, viewportHeight, toolbarTranslation);

				contentBottomOffset = viewportHeight + toolbarTranslation;
				visibleBottom = contentBottomOffset + scrollY;
				visibleTop = toolbarTranslation + scrollY - statusBarHeight;

				// Slot selection runs at most once per 50ms window. It is scheduled only when no
				// run is pending, and only for slow scrolls of under 30px per event or while the
				// scroll is above the cover bottom.
				if (pendingScrollTask == null && (Math.abs(dY) < 30 || scrollY < coverBottom)) {
					pendingScrollTask = scrollUpdater;
					scrollHandler.postDelayed(pendingScrollTask, 50L);
				}

				if (coverBottom == 0) {
					coverBottom = coverMediaView.getBottom();
				}

				if (scrollY > 0) {
					float coverHeight = scrollY * 0.75F;
				}

				if (scrollY <= coverBottom) {

				}

				if (!isEmbedded) {
					setTitleTranslation(scrollY);
				}

				if (titleAreaBottom == 0) {

					titleAreaBottom = coverBottom + titleAreaView.getMeasuredHeight() + splitterStroke + contentContainer.getPaddingTop();
				}

				// The toolbar stays in place over the title area and slides with the scroll below it
				if (scrollY >= 0 && scrollY < titleAreaBottom) {
					toolbarTranslation = 0;
					if (isEmbedded) {
						((CraftItemFragment2) getParentFragment()).updateHeaderOffset(scrollY, 0.0F);
					} else {
						toolbar.setTranslationY(0.0F);
					}
					updateVisiblePages(scrollY, dY);
				} else {
					// Below the title area, delta is the change since the previous event, or 0 at
					// or above the top.
					int delta;
					if (scrollY <= 0) {
						delta = 0;
					} else {
						delta = scrollY - recentScroll;
					}

					// The stored translation is clamped to the range 0 to toolbarHeight, then
					// applied, and the delta is added afterwards, so each event applies the value
					// built up by earlier events. Example: with a height of 56, a translation of
					// 50 and a delta of +20, 70 is stored and the next event clamps it to 56.
					if (toolbarTranslation > toolbarHeight) {
						toolbarTranslation = toolbarHeight;
					} else {
						if (toolbarTranslation < 0) {
							toolbarTranslation = 0;
						}
					}

					if (isEmbedded) {
						((CraftItemFragment2) getParentFragment()).updateHeaderOffset(scrollY, -toolbarTranslation);
					} else {
						toolbar.setTranslationY(-toolbarTranslation);
					}
					updateVisiblePages(scrollY, dY);


					// The delta is added only while the toolbar can still move in that direction:
					// hiding while not fully hidden, or showing while not fully shown.
					if (toolbarTranslation < toolbarHeight && delta > 0
							|| toolbarTranslation > 0 && delta < 0) {
						toolbarTranslation += delta;
					}

				}

				if (!isEmbedded) {
					float shadowFraction;

					// The shadow grows linearly across the title area. Example: with
					// titleAreaBottom at 800, scrollY 200 gives 0.25 of shadowSize, and from 800
					// on the shadow is full.
					if (scrollY < 0) {
						shadowFraction = 0.0F;
					} else {
						if (scrollY >= 0 && scrollY < titleAreaBottom) {
							shadowFraction = (float) scrollY / titleAreaBottom;
						} else {
							shadowFraction = 1.0F;
						}
					}

					float shadow = shadowFraction * shadowSize;

					// The elevation is set only when it changes.
					if (shadow != ViewCompat.getElevation(toolbar)) {
						ViewCompat.setElevation(toolbar, shadow);
					}
				}

				recentScroll = scrollY;

				// Past 80dp the delayed recommendation task is cancelled and run at once, after
				// the loader row is made visible.
				if (!recommendationsRequested && scrollY > recommendationRequestScrollPos) {
					recommendationsLoaderContainer.setVisibility(View.VISIBLE);
					delayHandler.removeCallbacks(refreshRecommendationsTask);
					refreshRecommendationsTask.run();

				}

				// Each scroll event restarts the 50ms debounce of scrollCheckTask.
				schedulePendingCheck();
			}
		});

		recommendationsLoaderContainer = rootView.findViewById(R.id.section_recommendations_loader_container);
		recommendationsLoader = (ContentLoadingProgressBar) rootView.findViewById(R.id.section_recommendations_loader);
		recommendationsSection = rootView.findViewById(R.id.section_recommendations);
		recommendationList = (ReusableListLinearLayout) rootView.findViewById(R.id.section_recommendations_list);

		onLayoutReady();

		// For an item id the session already knows, reloading on login is turned off and the item
		// is rendered again at once, posting a view.
		if (itemJson != null && SessionManager.isKnownCraftItemId(itemJson.optLong("id"))) {
			autoScrollEnabled = false;
			reloadItem(true);
		}

		// Login renders the item again only while autoScrollEnabled is true; logout always renders
		// it again and sets the flag back to true.
		registerViewEvent(new AuthAwareRunnable() {

			@Override
			public void onLoggedIn() {
				if (isActivityActive() && autoScrollEnabled) {
					reloadItem(true);
				}
			}

			@Override
			public void onLoggedOut() {
				try {
					if (isActivityActive()) {
						reloadItem(true);
						autoScrollEnabled = true;
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		});

		// Stand-alone pages install their own toolbar. In right-to-left locales the navigation
		// arrow is replaced by a text icon created for that direction, and under HomeActivity
		// navigation acts as a back press.
		if (getActivity() instanceof BaseActivity && !isEmbedded) {
			if (isLocaleRtl()) {
				TextIconDrawable nav = TextIconDrawable.createArrowIcon(getContext(), isLocaleRtl());
				nav.setColor(AppResources.getColor(R.color.toolbar_white_icon_color));
				toolbar.setNavigationIcon(nav);
			}

			((BaseActivity) getActivity()).setupToolbar(toolbar, true);
			((BaseActivity) getActivity()).getSupportActionBar().setTitle(null);

			if (getActivity() instanceof HomeActivity) {
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (getActivity() instanceof HomeActivity) {
							getActivity().onBackPressed();
						} else {
							finishActivity();
						}
					}
				});
			}

		}

		isFragmentReady = true;


		// Posted, so the tab activity's loading overlay is hidden only after the root view's
		// pending work has run.
		rootView.post(() -> {
			if (getActivity() instanceof CraftItemTabActivity) {
				((CraftItemTabActivity) getActivity()).hideLoadingOverlay();
			}
		});

	}

	/**
	 * Debounce: each call pushes scrollCheckTask back, so it runs once, 50ms after the last call.
	 */
	public void schedulePendingCheck() {
		scrollHandler.removeCallbacks(scrollCheckTask);
		scrollHandler.postDelayed(scrollCheckTask, 50L);
	}

	/**
	 * Offset of the title below its resting place for a scroll position. Example with toolbarSize
	 * 56 and threshold 84: scrollY 50 gives 56; scrollY 100 gives (56 - 16 * 0.75) * 0.75 = 33;
	 * scrollY 200 gives a coverHeight of 87, which exceeds 56, so the result is 0.
	 */
	public float computeTitleTranslation(int scrollY) {
		float y = 0.0F;
		final float parallaxFactor = 0.75f;
		if (titleScrollThreshold == 0) {
			titleScrollThreshold = DisplayUtils.dpToPx(getContext(), 84);
		}

		if (scrollY >= titleScrollThreshold) {

			float coverHeight = scrollY > 0 ? (scrollY - titleScrollThreshold) * parallaxFactor : 0.0F;
			if (toolbarSize - coverHeight <= 0) {
				y = 0.0F;
			} else {
				y = (toolbarSize - coverHeight) * parallaxFactor;
			}

		} else {
			y = toolbarSize;
		}

		return y;
	}

	/**
	 * Returns an animator from the current offset to the computed one, or null when the title view
	 * is missing or already in place, so callers must handle null.
	 */
	public Animator createTitleAnimator(int scrollY) {
		float translation = computeTitleTranslation(scrollY);
		if (titleView != null && translation != titleView.getTranslationY()) {
			return ObjectAnimator.ofFloat(titleView, "translationY", titleView.getTranslationY(), translation);
		}

		return null;
	}

	public void setTitleTranslation(int scrollY) {
		if (titleView != null) {
			titleView.setTranslationY(computeTitleTranslation(scrollY));
		}
	}

	public void shareItem() {
		if (itemJson != null) {
			ExperienceLauncher.shareItem(getActivity(), itemJson, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_craft_item, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}

	/**
	 * The add-translation branch reports the item as handled; the other branches run their action
	 * and return false.
	 */
	private boolean handleMenuItem(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId == R.id.action_add_translation) {
			LanguageDialogs.showAddTranslationDialog(getActivity(), new LanguageDialogs.LanguagePickListener() {

				@Override
				public void onLanguagePicked(final CraftLocale language) {

					try {

						showLoadingIndicator();

						// Language of the version being translated, read from a copy of the JSON
						// for the analytics event.
						String translatedFrom = new JSONObject(getItemJson().toString()).optString("languageTag");

						final String relevantTag = language.toString();
						// If the chosen language already exists, that version is fetched by root
						// id with a fresh cache. Otherwise the current version is fetched again
						// with a timeout parameter of 5000 and turned into an unsaved draft in the
						// new language.
						final boolean existingLanguage = languageTags.contains(relevantTag);

						ApiCall call;

						if (existingLanguage) {
							call = ApiHelper.get("/api/item/get.json", "refreshCache", "true",
									"id", rootId, "languageTag", relevantTag);

						} else {

							call = ApiHelper.get("/api/item/get.json", "id", Long.valueOf(itemJson.optLong("rootId")),
									"languageTag", itemJson.optString("languageTag"), "refreshCache",
									"true", AccessRoles.TIMEOUT_PARAM, Integer.valueOf(5000));

						}

						call.enqueue(new ContextApiCallback() {

							@Override
							public void onSuccess(ApiResponse response) {

								JSONObject json = response.getJson();

								if (json != null) {
									try {
										// A new translation starts as a draft: its id is -1,
										// newCraft is true, the source and target languages are
										// set, and the published field is removed so the draft
										// counts as unpublished.
										if (!existingLanguage) {
											json.putOpt("newCraft", true);
											json.putOpt("id", -1);
											json.putOpt("translatedFrom", currentLanguage.toString());
											json.putOpt("languageTag", language.toString());
											if (json.has("published"))
											{
												json.remove("published");
											}

											ItemHelper.addDraftLanguage(language, json);

										}
									} catch (Exception e) {
										CrashReporter.logException(e);
									}

									// Only an embedded parent opens the draft; elsewhere the
									// loading indicator is just hidden.
									if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
										((CraftItemFragment2) getParentFragment()).openNewDraft(json, language);

									} else {

										hideLoadingIndicator();
									}
								}
							}

							@Override
							public void onError(ApiResponse response) {
								hideLoadingIndicator();
								DialogHelper.showResponseError(getActivity(), response.getFailure());
							}
						});

						AnalyticsHelper.logEventAsync("Item Create Translation",
								new Object[]{"Item ID", CraftItemFragment.this.itemId, "Item Root ID", rootId,
										"Translated From", translatedFrom, "Language", relevantTag});
					} catch (Exception e) {
						Logger.log("Error adding new translation", e);
					}

				}
			});
			handled = true;
		} else {
			if (itemId == R.id.action_remove_item) {

				// Deletion runs only after confirmation. While it runs, the parent's overlay is
				// shown when the page is embedded, and the activity's loading dialog otherwise.
				DialogHelper.showConfirmResource(getActivity(), R.string.warning_item_delete_message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if (isEmbedded) {
									showLoadingIndicator();
								} else {
									getBaseActivity().showLoadingDialog((DialogInterface.OnCancelListener) null);
								}

								ItemHelper.deleteItem(getActivity(), itemJson, new ItemHelper.ItemCallback() {
									@Override
									public void onSuccess(boolean removed, ApiResponse response) {
										// When the callback reports removed as false, the current
										// language is dropped from the list and the activity is
										// marked refreshed. If other languages remain, the first
										// one is opened through whichever ItemOpenListener is
										// found; otherwise the result is set and the activity
										// finishes. When removed is true the activity simply
										// finishes.
										if (!removed) {

											CollectionFolderCache.refreshCoverMedia(itemJson);

											languages.remove(currentLanguage);

											setActivityRefreshed(true);

											if (languages.size() > 0) {
												if (getParentFragment() instanceof ItemOpenListener) {

													ItemOpenListener listener = (ItemOpenListener) getParentFragment();

													listener.onOpenItem(rootId,
															languages.get(0), null);

												} else if (getActivity() instanceof ItemOpenListener) {
													ItemOpenListener listener = (ItemOpenListener) getActivity();

													listener.onOpenItem(rootId,
															languages.get(0), null);

												} else if (isEmbedded) {
													hideLoadingIndicator();
												} else {
													hideLoadingDialog();
												}
											} else {
												setRefreshResult();
												if (getActivity() != null) {
													getActivity().finish();
												}

											}
										} else {
											if (getActivity() != null) {
												getActivity().finish();
											}

										}
									}

									@Override
									public void onError(ApiResponse response, ApiFailure reason) {
										if (isEmbedded) {
											hideLoadingIndicator();
										} else {
											hideLoadingDialog();
										}

										ToastUtils.showErrorToast(getActivity(), reason);
									}
								});

							}
						});
			} else if (itemId == R.id.action_share) {
				shareItem();
			} else if (itemId == R.id.action_stats) {
				StatsPageActivity.start(getActivity(), itemJson);
			}
			handled = false;
		}

		return handled;
	}

	/**
	 * Shows the wait for a fetched translation or a delete: the parent's loading overlay when
	 * embedded, the fragment's own otherwise. hideLoadingIndicator hides it.
	 */
	void showLoadingIndicator() {
		if (isEmbedded) {
			((CraftItemFragment2) getParentFragment()).showLoading();
		} else {
			loadingOverlay.show();
		}
	}

	void hideLoadingIndicator() {
		if (isEmbedded) {
			((CraftItemFragment2) getParentFragment()).hideLoading();
		} else {
			loadingOverlay.dismiss();
		}
	}

	/**
	 * Marks the popup as hidden, hides it if it was ever built and gives swiping back to an
	 * embedding parent.
	 */
	public void hideCollectionsPopup() {

		isCollectionsShown = false;

		if (collectionsPopup != null) {
			collectionsPopup.hide();
		}

		if (isEmbedded && CraftItemFragment2.class.isInstance(getParentFragment())) {
			((CraftItemFragment2) getParentFragment()).unlockCollectionsSwipe();
		}
	}

	/**
	 * Receiver for item, comment, reaction and collection broadcasts; each handler checks the ids
	 * against this page before acting.
	 */
	@Override
	public BroadcastManagerHelper.ActionReceiver getScreenListener() {
		return new BroadcastManagerHelper.ActionReceiver(
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE"
		) {

			@Override
			public void onItemDelete(Intent intent, long id, long rootId, long offlineId, boolean isPublished) {

				if (CraftItemTabActivity.class.isInstance(getActivity())) {
					// The activity is closed only inside CraftItemTabActivity, and only when both
					// the id and the root id match, or, for an unsynced item, when the offline ids
					// match.
					if (id > 0L && itemId != null && CraftItemFragment.this.rootId != null && id == itemId.longValue()
							&& rootId == CraftItemFragment.this.rootId.longValue()) {
						finishActivity();
					} else if (offlineId > 0L && itemJson != null && itemJson.optLong("offlineId", 0L) == offlineId) {
						finishActivity();
					}
				}

			}

			@Override
			public void onCommentCreate(long id, JSONObject data) {
				// New comments go through the same thread update as edits, with isRemoved set to
				// false.
				onCommentChanged(data, id, data.optLong("parentId"));
			}

			@Override
			public void onCommentUpdate(long id, JSONObject data) {
				applyThreadCommentChange(data, id, false, data.optLong("parentId"));
			}

			@Override
			public void onCommentDelete(long id, JSONObject data) {
				applyThreadCommentChange(data, id, true, data.optLong("parentId"));
			}

			@Override
			public void onReactionsManagerUpdated(Intent intent) {
				notifyItemChanged();
			}

			@Override
			public void onCollectionsUpdate(Intent intent) {

			}

			@Override
			public void onItemUpdate(Intent intent, long id, long rootId, long offlineId) {
				try {
					// The update flag defaults to true when the extra is missing.
					if (intent.getBooleanExtra("ApiService.UPDATE_CRAFT_ITEM_PAGE", true) && itemJson != null) {
						if (id > 0L && itemId != null && CraftItemFragment.this.rootId != null
								&& id == itemId.longValue() && rootId == CraftItemFragment.this.rootId.longValue()) {
							recommendationsRequested = false;
							CraftLocale lang = CraftLocale.forLanguageTag(intent.getStringExtra("ApiService.CRAFT_ITEM_LANGUAGE_TAG"));
							// An update in the language on screen replaces the item; an update in
							// another language asks the hosting activity to open that version
							// instead.
							if (lang.equals(currentLanguage)) {

								String jsonString = intent.getStringExtra("ApiService.CRAFT_ITEM_JSON");
								JSONObject updatedItem = new JSONObject(jsonString);

								// While isPageInBackground is true, the JSON is only stored and
								// hasPendingUpdate marks it for later display.
								if (updatedItem != null && !isPageInBackground()) {
									setItem(updatedItem, false);
								} else {
									itemJson = updatedItem;
									hasPendingUpdate = true;
								}

							} else if (getActivity() instanceof CraftItemActivity) {
								((CraftItemActivity) getActivity()).onOpenItem(Long.valueOf(rootId), lang, null);
							} else if (getActivity() instanceof HomeActivity) {
								((HomeActivity) getActivity()).onOpenItem(Long.valueOf(rootId), lang, null);
							}

						} else if (offlineId > 0L && itemJson != null && itemJson.optLong("offlineId") == offlineId) {
							recommendationsRequested = false;
							String jsonString = intent.getStringExtra("ApiService.CRAFT_ITEM_JSON");
							JSONObject updatedItem = new JSONObject(jsonString);
							if (updatedItem != null && !isPageInBackground()) {
								setItem(updatedItem, false);
							} else {
								itemJson = updatedItem;
								hasPendingUpdate = true;
							}

						}
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		};
	}

	/**
	 * A parent fragment implementing ItemOpenListener takes priority over the hosting context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (getParentFragment() != null && getParentFragment() instanceof ItemOpenListener) {
			itemListener = (ItemOpenListener) getParentFragment();
		} else if (context instanceof ItemOpenListener) {
			itemListener = (ItemOpenListener) context;
		}
	}

	/**
	 * Tears down pending layout work, card media and player holders, then unregisters every
	 * registered receiver, reporting each failure without stopping the rest; closing the
	 * recommendation streams runs on a separate thread.
	 */
	@Override
	public void onDetach() {
		collectionsContainer = null;

		itemListener = null;

		layoutHandler.removeCallbacks(layoutUpdateTask);
		deactivateAllMedia();

		if (mediaViewDelegates != null) {
			for (CustomImageView.PlayerHolder delegate : mediaViewDelegates) {
				delegate.release();
			}
		}

		if (registeredReceivers != null) {
			for (BroadcastManagerHelper.ActionReceiver receiver : registeredReceivers) {
				try {
					BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);

				} catch (Throwable e) {
					CrashReporter.logException(e);
				}
			}
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				cancelPendingRequests();
			}
		}).start();
		super.onDetach();
	}

	public void deactivateAllMedia() {
		setMediaActive(false);
	}

	/**
	 * Passes the flag to releaseForRecycling on every card cover image: false on modal close,
	 * detach and destroy, true in resetState.
	 */
	public void setMediaActive(boolean active) {
		for (CustomImageView view : activeImageViews) {
			view.releaseForRecycling(active);
		}
	}

	/**
	 * Locks the queue, as the posted loader work does when adding to it.
	 */
	void clearPendingRecommendations() {
		synchronized (pendingRecommendations) {
			pendingRecommendations.clear();
		}
	}

	/**
	 * Returns the page to an empty state before another item is shown. Queued and in-flight
	 * recommendation work, timers, search and playback are dropped, the scroll returns to the top,
	 * and measured heights are zeroed so they are measured again.
	 */
	public void resetState() {

		clearPendingRecommendations();
		getImageLoader().clear();

		if (imageLoader != null) {
			imageLoader.setListener((ImageLoader.LoadListener) null);
		}

		if (recommendationList != null) {
			recommendationList.clearDeferred();
		}

		releaseVideos();


		if (searchBox != null) {
			searchBox.reset();
		}

		recommendationsRequested = false;
		viewTopCache.clear();

		scrollHandler.removeCallbacksAndMessages(null);
		pendingScrollTask = null;
		delayHandler.removeCallbacksAndMessages(null);
		delayHandler.removeCallbacks(refreshRecommendationsTask);


		isRefreshing = false;
		pageTops = new HashMap<CraftItemPageView, Integer>();
		// A delay of 0 stops playback on every visible page at once.
		stopPlaybackAfter(0L);

		setMediaActive(true);

		selectedSlot = null;
		playingImageView = null;
		scrollView.smoothScrollBy(0, 0);
		scrollView.smoothScrollTo(0, 0);

		activeImageViews.clear();

		if (mediaViewDelegates != null) {
			for (CustomImageView.PlayerHolder delegate : mediaViewDelegates) {
				delegate.getPlayer().stop();
				delegate.getPlayer().release();
			}
		}

		recommendationsLoaderContainer.setVisibility(View.VISIBLE);
		renderCount = 0;
		viewportHeight = 0;
		titleAreaBottom = 0;
		loaderThreadId = -1L;
	}

	/**
	 * Always renders with reloadRecommendation true, so a view is posted and logged each time.
	 */
	public void setItem(JSONObject itemJson, boolean isRefreshing) {
		setItemData(itemJson, isRefreshing, true, false, false);
	}


	public void setKeepScreenOn(boolean onOff) {
		if (getActivity() != null && getActivity() instanceof HomeActivity) {
			if (onOff) {
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}


	/**
	 * Marks the fragment as refreshing, which stops requestItemRefresh from reopening the item,
	 * then stores the JSON and renders it. Its last flag reaches renderItem as isUilLoadingImage.
	 */
	public void setItemData(JSONObject itemJson, boolean isRefreshing, boolean refreshUI, boolean filterToAuthor, boolean loadRecommendation) {
		this.isRefreshing = true;
		this.itemJson = itemJson;
		renderItem(isRefreshing, refreshUI, filterToAuthor, true, loadRecommendation);
	}

	/**
	 * Renders the current itemJson again with refreshing on; the flag decides whether a view is
	 * posted and logged.
	 */
	private void reloadItem(boolean reloadRecommendation) {
		renderItem(true, true, false, reloadRecommendation, false);
	}

	/**
	 * Renders only when there is an item; inside HomeActivity without a parent fragment, it
	 * renders only while a profile reload is pending. Each pass clears the previous item's images,
	 * queued recommendations and extra pages, binds the cover page and toolbar again, and
	 * schedules recommendations.
	 */
	public void renderItem(boolean isRefreshing, boolean refreshUI, boolean filterToAuthor, final boolean reloadRecommendation, boolean isUilLoadingImage) {

		if (itemJson != null &&
				(getParentFragment() != null || !(getActivity() instanceof HomeActivity)
						|| ((HomeActivity) getActivity()).isProfileReloadPending())) {

			getImageLoader().clear();
			clearPendingRecommendations();
			// Index 0 is the cover page, so every recommendation page after it is hidden and
			// infiniteCounter starts again at 1.
			itemsList.hideViewsFrom(1);
			infiniteCounter = 1;
			pageTops.clear();

			Logger.log("CraftItemFragment - setJsonObject refreshUI rootId[" + itemJson.optLong("rootId") + "] id["
					+ itemJson.optLong("id") + "] languageTag[" + itemJson.optString("languageTag") + "] languages["
					+ itemJson.optJSONObject("languages") + "] isOpeningVideoPlayerActivity[" + isOpeningVideoPlayer + "]");

			if (renderCount == 0) {
				recommendationsRequested = false;
			}

			viewportHeight = 0;
			pendingUri = null;

			// Embedded pages take their display locale from the parent; other pages resolve it
			// from the item's language.
			currentLanguage = CraftLocale.fromJson(itemJson);

			if (isEmbedded) {
				defaultLocale = ((CraftItemFragment2) getParentFragment()).getLocale();
			} else {
				defaultLocale = SessionManager.resolveLocale(currentLanguage);
			}

			pendingScrollTask = null;

			isExternal = itemJson.optBoolean("external", false);

			// Null when the item was not opened from a search, which turns off search-specific
			// tracking.
			searchQuery = itemJson.optString("fromSearch", null);

			coverMediaJson = itemJson.optJSONObject("coverMedia");

			itemId = itemJson.optLong("id", -1L);
			rootId = itemJson.optLong("rootId", -1L);
			Long itemOfflineId = itemJson.optLong("offlineId", -1L);

			// A locally saved copy, looked up first by id and then by offline id, replaces the
			// passed JSON, so unsynced edits are what gets shown.
			if (SessionManager.getInstance().hasOfflineItemById(itemId.longValue())) {
				itemJson = SessionManager.getInstance().getOfflineItemById(itemId.longValue());
			} else if (itemOfflineId > 0L) {
				JSONObject offlineItem = SessionManager.getInstance().getOfflineItemByOfflineId(itemOfflineId.longValue());
				if (offlineItem != null) {
					itemJson = offlineItem;
				}
			}

			boolean isMyItem = ItemHelper.isAuthor(itemJson);
			boolean isMyFavorite = CollectionFolderCache.isSavedObject(itemJson);

			// For the viewer's own or saved items the search icon is hidden, and a draft button
			// appears, but only for items that are unpublished, not pending publication and not in
			// preview.
			if (isMyItem || isMyFavorite) {
				if (searchIcon != null) {
					searchIcon.setVisibility(View.GONE);
				}
				if (draftButton == null) {
					draftButton = rootView.findViewById(R.id.craft_item_edit_draft);
				}

				if (itemJson.optLong("published", -1L) >= 0L
						|| itemJson.optBoolean("pendingPublish", false)) {
					draftButton.setVisibility(View.GONE);
				} else {
					if (isPreview) {
						draftButton.setVisibility(View.GONE);
					} else {
						draftButton.setVisibility(View.VISIBLE);
						// Disables the button for 1200ms so repeated taps do not open the editor
						// more than once.
						draftButton.setOnClickListener(view -> {
							draftButton.setEnabled(false);
							openItemInEditor();
							draftButton.postDelayed(() -> draftButton.setEnabled(true), 1200L);

						});
					}
				}
			}

			// The options menu shows only on stand-alone pages when showMenuButton is true; an
			// embedded page under HomeActivity shows the right icon instead in that case.
			final boolean showMenuButton = (isMyItem || isMyFavorite) && !isPreview;

			if (isEmbedded || !showMenuButton) {
				setMenuVisibility(false);

				if (HomeActivity.class.isInstance(getActivity()) && showMenuButton && !isPreview) {
					rightIcon.setVisibility(View.VISIBLE);
				} else {
					rightIcon.setVisibility(View.GONE);
				}
			} else {
				rightIcon.setVisibility(View.VISIBLE);
				setMenuVisibility(true);
			}

			if (reloadRecommendation) {
				// Reports the view to the server without handling the result; the analytics event
				// and app indexing follow only for items with a positive id.
				ApiHelper.post("/api/item/view.json", "craftRootId", rootId, "craftItemId", itemId).submit(
						new ContextApiCallback() {
							@Override
							public void onSuccess(ApiResponse response) {

							}

							@Override
							public void onError(ApiResponse response) {

							}
						});

				if (itemId > 0L) {
					AnalyticsHelper.logEventAsync("Item View",
							new Object[]{"Item ID", itemId, "Item Root ID", Integer.valueOf(itemJson.optInt("rootId")),
									"Language", itemJson.optString("languageTag"), "From", "page"});

					AppIndexingService.indexSearchOrCraftItem(itemJson);
					AppIndexingService.indexUrlAction(itemJson, "ViewAction");
				}
			}


			notifyItemChanged();


			viewedJsonArray = new JSONArray();
			renderedCount = 0;

			// On later renders every registered slot is paused first, unless a video player is
			// being opened. The list is then emptied, and slots are registered again through
			// addImageSlot.
			if (renderCount > 0 && !isOpeningVideoPlayer) {
				for (ItemSlot slot : slots) {
					deactivateSlot(slot);
				}
			}

			layoutHandler.removeCallbacks(layoutUpdateTask);

			slots.clear();

			if (coverPageView != null && coverPageView.isBound()) {
				coverPageView.setItem(itemJson, isRefreshing, true, false, isUilLoadingImage);
			}

			boolean wantsNewCraft = itemJson.optBoolean("newCraft", false);
			isSavedLocally = SessionManager.getInstance().hasOfflineItemById(itemId.longValue());

			// Animation is skipped on the first render and while isPageInBackground reports true.
			final boolean shouldAnimate = !isPageInBackground() && renderCount > 0;

			// The pending message shows for a new craft, or for a server item that is not saved
			// offline; it animates only after the first render and while the page is in the
			// foreground.
			if (wantsNewCraft || (itemId != null && itemId > 0L && !isSavedLocally)) {
				ViewAnimations.expand(pendingMessageView, shouldAnimate);
			} else {
				ViewAnimations.collapse(pendingMessageView, shouldAnimate);
			}

			setTitle(itemJson.optString("title"));
			viewerIsAuthor = ItemHelper.isAuthor(itemJson);

			// Authors never get recommendations.
			shouldLoadRecommendations = !viewerIsAuthor;
			menuIcon.setVisibility(View.GONE);

			languageTags = JsonUtils.getLanguages(itemJson, viewerIsAuthor);

			if (isRefreshing) {
				bindLanguageSpinner(itemJson);
			}

			// Without a shared element transition, the refresh check runs in a runnable posted to
			// the main content view.
			if (!useSharedTransition) {
				mainContent.post(() -> requestItemRefresh());
			}

			try {
				// The flag is cleared in the JSON first, so a later render does not open the
				// selector again.
				if (itemJson.optBoolean("shouldOpenFavorites", false)) {
					itemJson.put("shouldOpenFavorites", false);
					delayHandler.postDelayed(openFavoritesTask, 400L);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}

			// Recommendations load 1000ms after rendering, unless a scroll past 80dp starts them
			// sooner.
			if (!recommendationsRequested) {
				recommendationsLoaderContainer.setVisibility(View.VISIBLE);
				delayHandler.postDelayed(refreshRecommendationsTask, 1000L);
			}

			if (isEmbedded && getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
				((CraftItemFragment2) getParentFragment()).setRecentSearches((JSONArray) null);
			} else if (searchBox != null) {
				searchBox.setRecentSearches((JSONArray) null);
			}

			if (coverPageView != null) {
				coverPageView.onItemRendered();
			}

			renderCount++;
		}

	}

	/**
	 * Shows the language spinner when the item has more than one language; otherwise the spinner
	 * is hidden but keeps its space.
	 */
	public void bindLanguageSpinner(final JSONObject jsonObject) {
		languageTags = JsonUtils.getLanguages(jsonObject, viewerIsAuthor);

		if (languageTags != null && languageTags.size() > 1) {
			languages = CraftLocale.fromTags(languageTags);
			if (languages != null) {
				currentLanguage = CraftLocale.forLanguageTag(jsonObject.optString("languageTag"));
				languageSpinner.setVisibility(View.VISIBLE);
				// The listener is removed before setSelection and attached again in a posted
				// runnable, so the programmatic selection of the current language is not handled
				// as a user choice.
				languageSpinner.setOnItemSelectedListener(null);
				languageAdapter = new LanguageSpinnerAdapter(languageSpinner, languages, 1);
				int indexOfLang = languageAdapter.indexOfLanguage(currentLanguage);
				languageAdapter.setCompact(true);
				languageSpinner.setSelection(indexOfLang, false);

				languageSpinner.post(new Runnable() {
					@Override
					public void run() {

						if (getActivity() != null && !getActivity().isFinishing()) {

							languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> adapterView, View view, int i,
														   long id) {
									final CraftLocale language = languageAdapter.getLanguage(i);
									// Inside a NavigationFragment the chosen version is fetched
									// and rendered in place; elsewhere the ItemOpenListener opens
									// it.
									if (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {

										loadingOverlay.show();

										long currentId = rootId;

										ApiHelper.get("/api/item/get.json", "id", currentId,
												"languageTag", language.toString(), "refreshCache", "true").enqueue(new ApiCallback() {
											@Override
											public void onSuccess(ApiResponse response) {
												loadingOverlay.dismiss();
												JSONObject json = response.getJson();
												if (json != null) {
													if (!language.equals(currentLanguage)) {
														currentLanguage = language;
													}
													itemJson = json;
													try {
														jsonObject.put("isRefreshing", true);
													} catch (Exception e) {
														CrashReporter.logException(e);
													}
													setItem(json, true);
												}

											}

											@Override
											public void onError(ApiResponse response) {
												loadingOverlay.dismiss();
												if (response.getFailure() != null) {
													DialogHelper.showResponseError(getActivity(), response.getFailure());
												}
											}

											@Override
											public void onStart(ApiRequest request) {

											}
										});
									} else if (itemListener != null && getActivity() != null) {
										itemListener.onOpenItem(jsonObject.optLong("rootId"), language, null);
									}

									AnalyticsHelper.logEventAsync("Item Language Changed",
											new Object[]{"Item ID", itemId.toString(), "Item Root ID",
													rootId.toString(), "Language", language.toString()});


								}

								@Override
								public void onNothingSelected(AdapterView<?> adapterView) {

								}
							});
						}
					}
				});

			}
		} else {
			languageSpinner.setVisibility(View.INVISIBLE);
			languageSpinner.setOnItemSelectedListener(null);
		}
	}

	public void onRefreshDone() {

	}

	@Override
	public void onResume() {
		super.onResume();

		if (isUserVisibleNow()) {
			resumeVideos();

			if (searchBox != null) {
				searchBox.onResume();
			}

		}

		isResumed = true;
	}

	@Override
	public void onPause() {
		pauseVideos();
		super.onPause();

		if (searchBox != null) {
			searchBox.onPause();
		}
	}

	/**
	 * Every child of itemsList is cast to CraftItemPageView, and hidden pages are skipped.
	 */
	public void pauseVideos() {
		if (itemsList != null) {
			int total = itemsList.getChildCount();
			for (int i = 0; i < total; i++) {
				CraftItemPageView child = (CraftItemPageView) itemsList.getChildAt(i);
				if (child != null && child.getVisibility() == View.VISIBLE) {
					child.pauseCoverPlayback();
				}
			}
		}
	}

	/**
	 * Resets every page, including hidden ones.
	 */
	public void releaseVideos() {

		if (itemsList != null) {
			int total = itemsList.getChildCount();
			for (int i = 0; i < total; i++) {
				CraftItemPageView child = (CraftItemPageView) itemsList.getChildAt(i);
				if (child != null) {
					child.resetState();
				}
			}
		}
	}

	/**
	 * Without itemsList, only the cover page resumes playback.
	 */
	public void resumeVideos() {

		if (itemsList != null) {
			int total = itemsList.getChildCount();
			for (int i = 0; i < total; i++) {
				CraftItemPageView child = (CraftItemPageView) itemsList.getChildAt(i);
				if (child != null && child.getVisibility() == View.VISIBLE) {
					child.resumeCoverPlayback();
				}
			}
		} else if (coverPageView != null) {
			coverPageView.resumeCoverPlayback();
		}
	}

	@Override
	public void onStop() {
		stopVideos();
		super.onStop();

		if (searchBox != null) {
			searchBox.onStop();
		}

	}

	public void stopVideos() {
		stopPlaybackAfter(600L);
	}

	/**
	 * Asks each visible page to stop playback after delay milliseconds: 0 in resetState and
	 * onDestroy, 600 from onStop.
	 */
	public void stopPlaybackAfter(long delay) {

		if (itemsList != null) {
			int total = itemsList.getChildCount();
			for (int i = 0; i < total; i++) {
				CraftItemPageView child = (CraftItemPageView) itemsList.getChildAt(i);
				if (child != null && child.getVisibility() == View.VISIBLE) {
					child.stopPlayback(delay);
				}
			}
		}
	}

	/**
	 * Registers a media slot that can be played while it is in view.
	 */
	public ItemSlot addImageSlot(CustomImageView image, boolean isVideoPlayback) {
		ItemSlot slot = new ItemSlot();
		slot.isVideo = isVideoPlayback;

		if (!isVideoPlayback) {
			image.setCustomImageViewDelegate(nextMediaDelegate());
		}

		slot.image = image;
		slots.add(slot);
		return slot;
	}

	/**
	 * Returns the next of the two player holders, alternating between them.
	 */
	public CustomImageView.PlayerHolder nextMediaDelegate() {
		if (mediaViewDelegates == null) {
			mediaViewDelegates = new CustomImageView.PlayerHolder[]{
					new CustomImageView.PlayerHolder(getContext()),
					new CustomImageView.PlayerHolder(getContext())
			};
		}

		// Example: three calls return holder 0, holder 1 and then holder 0 again.
		CustomImageView.PlayerHolder delegate = mediaViewDelegates[nextDelegateIndex++];

		if (nextDelegateIndex == 2) nextDelegateIndex = 0;

		return delegate;
	}

	public LayoutInflater getActivityInflater() {
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(getActivity());
		}

		return layoutInflater;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public JSONObject getItemJson() {
		return itemJson;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setActivityRefreshed(boolean refreshed) {
		if (getActivity() instanceof CraftItemActivity) {
			((CraftItemActivity) getActivity()).setRefreshed(refreshed);
		}
	}

	public void setRefreshResult() {
		if (getActivity() instanceof CraftItemActivity) {
			boolean refreshed = ((CraftItemActivity) getActivity()).getRefreshed();
			if (refreshed) {
				getActivity().setResult(Activity.RESULT_OK, IntentCache.createRefreshIntent(refreshed));
			}
		}
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	public boolean isViewerAuthor() {
		return viewerIsAuthor;
	}

	private boolean isViewOnScreen(View view) {
		return isViewOnScreenCached(view, false);
	}

	/**
	 * Uses the cached top unless refreshCache is true. Example: top 2000, height 300, scrollY
	 * 1000, scroll view height 1500 and toolbar 56 give 1000 < 2000 and 2556 > 2300, so the view
	 * is on screen. A view touching either edge counts as off screen.
	 */
	private boolean isViewOnScreenCached(View view, boolean refreshCache) {

		Float yPosition = null;

		if (!refreshCache) {
			yPosition = viewTopCache.get(view);
		}

		if (yPosition == null) {
			yPosition = (float) UiHelper.getAbsoluteTop(view);
			viewTopCache.put(view, yPosition);

		}

		float bottom = view.getHeight() + yPosition;
		int scrollTop = scrollView.getScrollY();
		int scrollBottom = scrollView.getHeight() + scrollTop + toolbarHeight;

		return (scrollTop < yPosition) && (scrollBottom > bottom);
	}

	/**
	 * A picked file is used only while the modal is open, passed to its crop loader.
	 */
	@Override
	public void onFileResult(Uri uri, File file, boolean portrait) {
		if (modalContainer.isOpen()) {
			modalContainer.loadCropImage(file);
		}
	}

	@Override
	public void onImagePickCancelled() {

	}

	public void onCancelled() {

	}

	public void onPaused() {

	}

	public void onMediaStopped() {
		if (searchBox != null)
			searchBox.hideImmediately();
	}

	/**
	 * Back goes first to the search box, then closes the collections popup, and only after that
	 * falls back to the base handling.
	 */
	@Override
	public boolean handleBackPress() {
		boolean handled = true;

		if (searchBox == null || !searchBox.onBackPressed()) {

			if (collectionsPopup != null && collectionsPopup.isVisible()) {
				hideCollectionsPopup();
			} else {
				handled = super.handleBackPress();
			}

		}

		return handled;
	}

	public CommentView findCommentView(long commentId) {
		return null;
	}

	/**
	 * Runs only when loaderId equals loaderThreadId. For a new top-level comment it waits for the
	 * comment view's next layout, then after 400ms scrolls so the comment's bottom meets the
	 * viewport bottom and highlights the comment. The item id is then marked as known.
	 */
	public void applyCommentChange(JSONObject data, long loaderId, long parentId, boolean isNewTopLevel) {
		if (this.loaderThreadId == loaderId) {
			// A parentId of 0 or less means the comment's own id is looked up.
			final CommentView commentView = findCommentView(parentId <= 0L ? data.optLong("id") : parentId);
			if (searchQuery != null) {
				EventTracker.track("comment", "query", searchQuery, "rootId", Long.valueOf(itemJson.optLong("rootId")));
			}

			if (commentView != null && isNewTopLevel) {
				commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						UiHelper.removeLayoutListener(commentView, this);

						if (viewportHeight == 0) {
							viewportHeight = scrollView.getHeight();
						}

						// Example: a comment top of 5000, viewport of 1200 and height of 200 give
						// a target of 4000.
						final int scrollTarget = UiHelper.getAbsoluteTop(commentView) - viewportHeight + commentView.getMeasuredHeight();

						scrollView.postDelayed(new Runnable() {
							@Override
							public void run() {

								scrollView.smoothScrollTo(0, scrollTarget);
								commentView.highlightBubble();
							}
						}, 400L);
					}
				});
			}

			SessionManager.addKnownCraftItemId(itemId);
		}
	}

	public void onCommentChanged(JSONObject comment, long loaderId, long parentId) {
		applyThreadCommentChange(comment, loaderId, false, parentId);
	}

	/**
	 * Edits the comment tree inside itemJson's threadReference in place. New top-level comments
	 * are appended and commentCount is incremented; replies go into the parent's subComments and
	 * its subCommentCount is incremented; removals decrement the matching counter; edits copy
	 * fields onto the found comment. Nothing happens without a thread reference or when loaderId
	 * differs.
	 */
	public void applyThreadCommentChange(final JSONObject comment, long loaderId, boolean isRemoved, long parentId) {
		try {
			JSONObject threadReference = itemJson.optJSONObject("threadReference");
			if (threadReference != null && loaderThreadId == loaderId) {
				JSONArray list = threadReference.optJSONArray("comments");
				JSONObject foundItem = JsonUtils.findInArray(threadReference, "comments", list, "subComments", "id", comment.optLong("id"), isRemoved);
				if (list == null) {
					list = new JSONArray();
					threadReference.put("comments", list);
				}

				int prevCounter = threadReference.optInt("commentCount", 0);

				if (foundItem == null) {
					if (!isRemoved) {

						if (parentId > 0L) {

							final JSONObject existingComment = JsonUtils.findInArray(threadReference, "comments", list, "subComments", "id", parentId, isRemoved);

							if (existingComment != null) {
								JSONArray subList = existingComment.optJSONArray("subComments");
								if (subList == null) {
									subList = new JSONArray();
									existingComment.put("subComments", subList);
								}

								subList.put(comment);
								existingComment.put("subCommentCount", existingComment.optInt("subCommentCount", 0) + 1);

							}
						} else {
							list.put(comment);
							prevCounter++;
							threadReference.put("commentCount", prevCounter);
						}
					}
				} else {
					if (isRemoved) {
						if (parentId > 0L) {
							final JSONObject existingComment = JsonUtils.findInArray(threadReference, "comments", list, "subComments", "id", parentId, false);

							if (existingComment != null) {
								existingComment.put("subCommentCount", existingComment.optInt("subCommentCount", 0) - 1);
							}
						} else {
							prevCounter--;
							threadReference.put("commentCount", prevCounter);
						}
					} else {

						JsonUtils.copyFields(comment, foundItem);
					}
				}


				// Only an added top-level comment, one not found before and with no positive
				// parent, is scrolled to.
				applyCommentChange(comment, loaderId, parentId, foundItem == null && parentId < 1L);

			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}

	private void closeModalPreview() {
		if (modalContainer != null) {
			modalContainer.hidePreview(new ModalContainerView.PreviewListener() {

				@Override
				public void onHidden() {

				}

				@Override
				public void onHiddenWithImage(CustomImageView view) {

					modalContainer.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Asks an ItemOpenListener activity to reopen the current item, only while not refreshing and
	 * when the session already knows the id. An isRefreshing flag in the JSON skips the reopen
	 * once and is then cleared.
	 */
	public void requestItemRefresh() {
		if (getActivity() != null && !getActivity().isFinishing() && !isRefreshing && SessionManager.isKnownCraftItemId(itemId)) {
			if (!itemJson.optBoolean("isRefreshing", false) && getActivity() instanceof ItemOpenListener) {

				ItemOpenListener listener = (ItemOpenListener) getActivity();
				listener.onOpenItem(rootId, currentLanguage, null);

			}

			try {
				itemJson.put("isRefreshing", false);
			} catch (JSONException e) {
				CrashReporter.logException(e);
			}
		}
	}

	private void notifyItemChanged() {
		onItemChanged(false, null);
	}

	private void onItemChanged(boolean isRemoved, String collection) {

	}

	public void openFavoriteSelector(final View reactionButtonView, final JSONObject jsonObject, final String tab, final ActionsView.FavoriteSelectorListener postReactionListener) {

		if (reactionButtonView != null
				&& getActivity() != null
				&& HomeActivity.class.isInstance(getActivity())) {
			// The reaction animation plays first only when a button view is given, the activity is
			// HomeActivity and the item is not saved in a collection yet.
			if (!CollectionFolderCache.isSavedObject(jsonObject)) {

				((HomeActivity) getActivity()).animateFavoriteFrom(reactionButtonView, new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						showFavoriteSelectorPopup(jsonObject, tab, postReactionListener);
					}
				});
			} else {
				showFavoriteSelectorPopup(jsonObject, tab, postReactionListener);
			}

		} else {
			showFavoriteSelectorPopup(jsonObject, tab, postReactionListener);
		}

	}

	/**
	 * Under HomeActivity inside a parent container, the activity's own popup is used. Otherwise
	 * the stub is inflated on the first call and the popup is reused, with its listener replaced
	 * on each call.
	 */
	public void showFavoriteSelectorPopup(final JSONObject craftItemJsonObject, final String tab, final ActionsView.FavoriteSelectorListener postReactionListener) {
		if (hasParentContainer()
				&& getActivity() != null
				&& HomeActivity.class.isInstance(getActivity())) {
			((HomeActivity) getActivity()).showCollectionPopupWithCallback(craftItemJsonObject, tab, postReactionListener);
		} else {
			if (collectionsContainer == null) {
				ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.collections_container_stub);
				viewStub.inflate();

				collectionsContainer = rootView.findViewById(R.id.collections_container);
				collectionsPopup = new ActionsView(getActivity(), rootView, postReactionListener, false);

			}

			collectionsPopup.setListener(postReactionListener);
			isCollectionsShown = true;

			if (isEmbedded) {
				((CraftItemFragment2) getParentFragment()).lockCollectionsSwipe();
			}

			collectionsPopup.show(craftItemJsonObject, tab);

			AnalyticsHelper.logEvent("Favorite Selector Popup");
		}

	}

	@Override
	public ModalContainerView getModalContainerView() {
		return modalContainer;
	}

	public CraftLocale getCurrentLanguage() {
		return currentLanguage;
	}

	public void activateSlot(ItemSlot slot) {
		activateSlot(slot, false);
	}

	/**
	 * Images always play; videos play only when the item is not saved offline in this session.
	 * Image slots get the next player holder, start unprepared and show the sound toggle.
	 */
	public void activateSlot(ItemSlot slot, boolean keepImageVisible) {
		if (slot != null) {

			final CustomImageView delegateImageView = slot.image;

			boolean canPlay = !slot.isVideo || SessionManager.getInstance() == null
					|| !SessionManager.getInstance().hasOfflineItemById(itemId.longValue());

			if (canPlay) {
				if (!slot.isVideo) {
					playingImageView = delegateImageView;
					delegateImageView.setCustomImageViewDelegate(nextMediaDelegate());
					delegateImageView.setIsPrepared(false);
					delegateImageView.play();
					delegateImageView.showToggleSoundButtonNow();

				} else {
					delegateImageView.attachPlayerListener();
					delegateImageView.showProgressBottom();
					// A finished, prepared video is restarted from its player directly. The cover
					// image is hidden unless keepImageVisible is set.
					if (delegateImageView.isPrepared() && delegateImageView.isCompleted()) {
						delegateImageView.getPlayer().play();
						delegateImageView.setPlaying(true);
						delegateImageView.showToggleSoundButtonNow();

						if (!keepImageVisible) {
							delegateImageView.setImageViewVisibility(View.GONE);
						}

					} else {
						delegateImageView.play();
					}
				}
			}
		}
	}

	/**
	 * Acts only when the image has a player holder; image slots also drop the error listener and
	 * show the still image again.
	 */
	public void deactivateSlot(ItemSlot slot) {
		if (slot != null && slot.image != null) {

			final CustomImageView image = slot.image;

			if (image.getCustomImageViewDelegate() != null) {
				if (!slot.isVideo) {
					image.getCustomImageViewDelegate().getPlayer().setErrorListener((PlaybackListener) null);
					image.pause();
					image.setImageViewVisibility(View.VISIBLE);
				} else {
					image.pause();
				}
			}
		}
	}

	/**
	 * Starts a new recommendation run: any earlier request is cancelled, the old reader, response
	 * and task are closed on a separate thread, and the lists are emptied. It then builds a first
	 * request of size 4 and starts a loader, or hides the section for authors, saved items and
	 * items without a positive id.
	 */
	public void loadRecommendations() {

		try {
			JSONArray openedIds = null;

			if (recommendationRequest != null) {
				recommendationRequest.cancel();
				recommendationRequest = null;
			}

			final JsonReader staleReader = jsonReader;
			final ApiResponse staleResponse = recommendationResponse;
			final Future<?> staleTask = loadTask;
			jsonReader = null;
			recommendationResponse = null;
			loadTask = null;

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (staleReader != null) staleReader.close();
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
					try {
						if (staleResponse != null) staleResponse.closeStream();
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
					try {
						if (staleTask != null && !staleTask.isDone() && !staleTask.isCancelled()) staleTask.cancel(true);
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
				}
			}).start();

			recommendationList.hideViewsFrom(0);
			recommendationItems.clear();

			if (itemId != null && itemId > 0L && itemJson != null) {
				if (shouldLoadRecommendations && !isViewerAuthor() && !CollectionFolderCache.isSavedObject(itemJson)) {

					infiniteCounter = 1;

					recommendationsLoaderContainer.setVisibility(View.VISIBLE);
					recommendationsSection.setVisibility(View.VISIBLE);

					// The opened root ids are copied into a JSON array under the set's lock; when
					// there are none, the parameter is an empty string.
					if (openedRootIds.size() > 0) {
						synchronized (openedRootIds) {
							openedIds = JsonUtils.toJsonArray(openedRootIds);
						}
					}

					currentPage = 0;

					recommendationRequest = ApiHelper.get("/api/recommendation/craft-item/list.json",
							"vertical", itemJson.optString("vertical"),
							"craftItemId", itemId,
							"rootId", rootId,
							"title", itemJson.optString("title"),
							"languageTag", itemJson.optString("languageTag"),
							"lastSearches", EventTracker.getSearchQueries().toString(),
							"lastOpened", openedIds != null ? openedIds.toString() : "",
							"size", 4
					);

					startRecommendationThread();
				} else {
					hideRecommendations();
				}
			} else {
				hideRecommendations();
			}

		} catch (Exception e) {
			CrashReporter.logException(e);
		}

	}

	/**
	 * Posting through the view lets callers on any thread hide the section.
	 */
	public void hideRecommendations() {
		recommendationsSection.post(new Runnable() {

			@Override
			public void run() {
				recommendationsLoaderContainer.setVisibility(View.GONE);
				recommendationsSection.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Prefetches only when the item has a coverMedia object.
	 */
	private void prefetchCoverMedia(JSONObject jsonObject, int maxWidth, int maxHeight) {
		JSONObject media = jsonObject.optJSONObject("coverMedia");
		if (media != null) {
			CustomImageView.prefetchImage(getActivity(), media, maxWidth, maxHeight);
		}

	}

	/**
	 * Hands the pending request to a new loader thread and clears the field, so each request runs
	 * in one loader; the new timestamp id makes any older loader stop delivering.
	 */
	public void startRecommendationThread() {
		if (shouldLoadRecommendations) {
			try {
				if (recommendationRequest != null) {
					ApiCall capturedRequest = recommendationRequest;
					recommendationRequest = null;
					lastLoaderId = System.currentTimeMillis();
					new RecommendationLoader(lastLoaderId, capturedRequest).start();
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
	}

	/**
	 * Closes the streaming reader and the response and cancels the task, each in its own try block
	 * so one failure does not skip the rest.
	 */
	public void cancelPendingRequests() {
		try {
			if (jsonReader != null) {
				jsonReader.close();
				jsonReader = null;
			}

		} catch (Exception e) {
			CrashReporter.logException(e);
		}

		try {
			if (recommendationResponse != null) {
				recommendationResponse.closeStream();
				recommendationResponse = null;
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}


		try {
			if (loadTask != null && !loadTask.isDone() && !loadTask.isCancelled()) {
				loadTask.cancel(true);
				loadTask = null;
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}


	}

	@Override
	public boolean isInBackground() {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Drops queued work, posted tasks and playback before the base teardown; isDestroyed is set
	 * even when a step throws an Exception.
	 */
	@Override
	public void onDestroy() {
		try {

			clearPendingRecommendations();
			if (imageLoader != null) {
				imageLoader.setListener((ImageLoader.LoadListener) null);
			}

			if (languageSpinner != null) {
				languageSpinner.removeCallbacks(null);
			}

			if (scrollHandler != null) {
				scrollHandler.removeCallbacksAndMessages(null);
				pendingScrollTask = null;
			}

			if (delayHandler != null) {
				delayHandler.removeCallbacksAndMessages(null);
			}

			stopPlaybackAfter(0L);
			deactivateAllMedia();
			cachedDrawable = null;


			if (searchBox != null) {
				searchBox.cancelPendingActions();
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}

		isDestroyed = true;

		super.onDestroy();
	}

	public void onLayoutReady() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		handlePermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * After a grant that covered only storage permissions, the stored pending action is requested
	 * and run again; a denial does nothing.
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (PermissionUtils.allGranted(grantResults)) {

			boolean onlyStoragePermissions = true;
			for (String permission : permissions) {

				if (!Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
					onlyStoragePermissions = false;
				}
			}

			if (onlyStoragePermissions) {
				requestPermissionThen(pendingPermissionAction);
			}
		}
	}

	/**
	 * Shows comment and view counts only when they are above 1, and returns whether either one is
	 * shown. A missing view count or thread reference reads as -1. Example: viewCount 5 with no
	 * threadReference hides comments, shows views, hides the dot and returns true.
	 */
	public static boolean bindCounters(JSONObject data, TextView views, TextView comments, View separatorDot, View statsContainer) {
		boolean visible;
		CraftLocale lang = SessionManager.getItemLocale(data);
		int viewCount = data.optInt("viewCount", -1);
		JSONObject ref = data.optJSONObject("threadReference");
		int commentCount;
		if (ref != null) {
			commentCount = ref.optInt("commentCount");
		} else {
			commentCount = -1;
		}

		if (comments != null) {
			if (commentCount > 1) {
				comments.setText(StringResources.getLocalizedString(lang, R.string.comment_count, new Object[]{Integer.valueOf(commentCount)}));
				comments.setVisibility(View.VISIBLE);
				visible = true;
			} else {
				comments.setVisibility(View.GONE);
				visible = false;
			}
		} else {
			visible = false;
		}

		if (views != null) {
			if (viewCount > 1) {
				views.setText(StringResources.getLocalizedString(lang, R.string.view_count, new Object[]{Integer.valueOf(viewCount)}));
				views.setVisibility(View.VISIBLE);
				visible = true;
			} else {
				views.setVisibility(View.GONE);
			}
		}

		if (separatorDot != null) {
			// The dot between the two counters is visible only when both counts are above 1.
			separatorDot.setVisibility(viewCount <= 1 || commentCount <= 1 ? View.GONE : View.VISIBLE);
		}

		return visible;
	}

	/**
	 * Only embedded or contained pages that are already resumed react. Becoming visible resumes
	 * videos, shows the toolbar again and starts any prepared recommendation request; becoming
	 * hidden pauses videos.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if ((isEmbedded || hasParentContainer()) && isResumed) {

			if (isVisibleToUser) {
				resumeVideos();

				toolbarTranslation = 0;
				startRecommendationThread();
			} else {

				pauseVideos();
			}

		}
	}

	/**
	 * Stand-alone pages always count as visible; embedded pages follow the user visible hint.
	 */
	public boolean isUserVisibleNow() {
		return (isEmbedded && getUserVisibleHint()) || !isEmbedded;
	}

	@Override
	public boolean isPageInBackground() {
		if (isEmbedded) {
			return super.isInBackground() || !isUserVisibleNow();
		} else {
			return super.isInBackground();
		}
	}

	@Override
	public int getTopOffset() {
		return scrollView != null ? scrollView.getScrollY() : 0;
	}

	/**
	 * An empty or null title shows the localized untitled string in defaultLocale.
	 */
	public void setTitle(String title) {
		if (titleView != null) {
			if (TextUtils.isEmpty(title)) {
				titleView.setText(StringResources.getLocalizedString(defaultLocale, R.string.untitled, new Object[0]));
			} else {
				titleView.setText(title);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (searchBox != null) {
			searchBox.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemBound(JSONObject itemView, JSONObject itemData, int index) {

	}

	@Override
	public void onItemOpened(JSONObject itemJson) {
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).openCraftItem(itemJson, 0, null);
		}
	}

	@Override
	public void showCommentOptions(JSONObject comment, CommentView commentView, CraftItemPageView craftItemPageView) {

	}

	/**
	 * The page's favourite button is the source of the animation, and the page itself receives the
	 * result.
	 */
	@Override
	public void showFavoriteSelector(final JSONObject itemData, final String tab, final CraftItemPageView craftItemPageView) {
		openFavoriteSelector(craftItemPageView.getReactionsContainerView().getBtnFavoriteIconImageView(), itemData, tab, craftItemPageView);
	}

	/**
	 * The favourites popup opened for the item itself (openFavoritesTask) reports to the cover
	 * page, which shows the item's saved state.
	 */
	@Override
	public void onItemToggled(JSONObject object, JSONObject folder, int type) {
		if (coverPageView != null) {
			coverPageView.onItemToggled(object, folder, type);
		}
	}

	@Override
	public void onDismissed(JSONObject object) {
		if (coverPageView != null) {
			coverPageView.onDismissed(object);
		}
	}

	@Override
	public ActionsView getCollectionsPopup() {
		return collectionsPopup;
	}

	@Override
	public EmojiconDialog getEmojiPopup() {
		if (emojiPopup == null) {
			emojiPopup = new EmojiconDialog(getContext());
		}

		return emojiPopup;
	}

	@Override
	public UiHelper.Size getModalImageSize() {
		return imageSpec;
	}

	@Override
	public ObservableScrollView getContentScrollView() {
		return scrollView;
	}

	@Override
	public void onPlayableViewsChanged(CraftItemPageView view, List<ItemSlot> slots) {

	}

	@Override
	public Handler getHandler() {
		return uiHandler;
	}

	/**
	 * Stores a page's cover bounds shifted by listOffset. On any change the loader's cached top is
	 * dropped, so the next scroll check measures it again.
	 */
	@Override
	public void onCoverBoundsChanged(CraftItemPageView v, int top, int bottom) {
		boolean dirty = false;

		Integer currentTop = pageTops.get(v);
		if (currentTop == null || currentTop.intValue() != top) {
			pageTops.put(v, listOffset + top);
			dirty = true;
		}

		Integer currentBottom = pageBottoms.get(v);
		if (currentBottom == null || currentBottom.intValue() != bottom) {
			pageBottoms.put(v, listOffset + bottom);
			dirty = true;
		}

		if (dirty) {
			invalidateHeightCache();
		}
	}

	public void invalidateHeightCache() {
		viewTopCache.remove(recommendationsLoader);
	}

	public void scheduleLayoutUpdate() {
		layoutHandler.removeCallbacks(layoutUpdateTask);
		layoutHandler.postDelayed(layoutUpdateTask, 800L);
	}

	/**
	 * Gives each visible non-cover page its own scroll offset: pages scrolled past their top get
	 * scrollY minus their top, and pages below get 0. A page is tracked as viewed once the bottom
	 * of the main content passes the bottom of its cover photo.
	 */
	public void updateVisiblePages(int scrollY, int dy) {
		for (Map.Entry<CraftItemPageView, Integer> entry : pageTops.entrySet()) {
			Integer offset = entry.getValue();
			CraftItemPageView v = entry.getKey();
			if (!v.isCoverPageMode() && v.getVisibility() == View.VISIBLE) {
				final int absoluteBottom = mainContent.getHeight() + scrollY;

				if (offset != null && scrollY >= offset.intValue()) {
					int pos = scrollY - offset.intValue();
					if (pos > 0) {
						v.onScroll(pos, dy, viewportHeight, toolbarTranslation);
					}
				} else {
					v.onScroll(0, 0, viewportHeight, toolbarTranslation);
				}

				if (!v.isViewTracked() && absoluteBottom >= offset.intValue() + v.getCoverPhotoImageViewBottom()) {
					v.trackView();
				}
			}
		}

	}

	/**
	 * Measures and stores the page's top on first use, then smooth-scrolls to the value found.
	 */
	public Integer findPageTop(CraftItemPageView pageView) {

		Integer offset = pageTops.get(pageView);
		if (offset == null)
		{
			offset = UiHelper.getAbsoluteTop(pageView);
			pageTops.put(pageView, offset.intValue() + listOffset);
		}

		if (offset != null) {
			scrollView.smoothScrollTo(0, offset);
		}
		return offset;

	}

	/**
	 * Requests storage permission. When all permissions are granted, the action is stored as
	 * pendingPermissionAction and run through runOnUiThread.
	 */
	public void requestPermissionThen(final Runnable action) {
		PermissionUtils.requestStoragePermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
			@Override
			public void onResult(MultiplePermissionsReport report) {
				if (report.areAllPermissionsGranted() && action != null) {
					pendingPermissionAction = action;
					runOnUiThread(action);
				}
			}
		});
	}

	@Override
	public LoadingOverlay getLoadingDialog() {
		return super.getLoadingDialog();
	}

	@Override
	public void openSection(String text) {
		setTitle(text);
	}

	/**
	 * One thread per requested page. Items go to itemsList as full pages or to recommendationList
	 * as cards; after a page arrives, the next request is prepared for the scroll check to start.
	 * A loader whose id no longer equals lastLoaderId stops.
	 */
	public class RecommendationLoader extends Thread {
		boolean isRunning = true;
		List<JSONObject> pendingItems = new ArrayList<JSONObject>();
		HashMap<View, CraftItemViewHolder> holders = new HashMap<View, CraftItemViewHolder>();
		long loaderId;
		ApiCall request;

		public RecommendationLoader(long id, ApiCall capturedRequest) {
			loaderId = id;
			request = capturedRequest;
		}

		/**
		 * The loader row is hidden only when no next request exists, and the section only when no
		 * item has arrived.
		 */
		public void hideLoaders() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (recommendationRequest == null) {

						recommendationsLoaderContainer.setVisibility(View.GONE);
					}
					if (recommendationItems.size() == 0) {
						recommendationsSection.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * The index is captured before infiniteCounter is incremented at the end, so posted UI
		 * work uses the item's own position. Example: the first item gets index 1 and its cover is
		 * prefetched at once, while items 2 to 4 are queued for prefetching driven by scrolling.
		 */
		void onRecommendationItem(final JSONObject item) {
			if (lastLoaderId == loaderId && isActivityActive()) {

				final int itemIndex = infiniteCounter;

				// The first recommendations are shown as full item pages, the rest as cards
				if (DeviceUtils.isHighEnd() && !isViewerAuthor() && hasFreeSlot() && isRunning) {
					runOnUiThread(() -> {

						if (isActivityActive()) {

							if (itemIndex == 1) {
								prefetchCoverMedia(item, screenWidth, imageHeight);
							} else {
								synchronized (pendingRecommendations) {
									pendingRecommendations.add(item);
								}
							}

							if (itemsList.getVisibility() != View.VISIBLE) {
								itemsList.setVisibility(View.VISIBLE);
							}

							itemsList.addItem(itemIndex, getImageLoader(), R.layout.craft_item_view_wrapper,
									new ReusableListLinearLayout.ItemBindListener() {
										@Override
										public void onBind(ReusableViewHolder viewHolder, View view, int index) {

											CraftItemPageView v = (CraftItemPageView) viewHolder.root;
											v.setCraftItemPageViewListener(CraftItemFragment.this);
											v.setItem(item, false, true, false);
											v.setViewTracked(false);

											if (v.isBound()) {
												v.setItem(item, false, true, false, false);
											} else {
												v.attach((BaseActivity) getActivity(), (BaseFragment) getFragment(), null);
												BroadcastManagerHelper.ActionReceiver receiver = v.getCraftBroadcastReceiver();

												if (!registeredReceivers.contains(receiver)) {
													registeredReceivers.add(receiver);
													BroadcastManagerHelper.registerReceiver(getActivity(), receiver, receiver.getActions());
												}
											}

											// The fourth full page shows the recommendations
											// title, before cards take over from index 5.
											if (itemIndex == 4 && recommendationsTitle.getVisibility() != View.VISIBLE) {
												recommendationsTitle.setVisibility(View.VISIBLE);
											}
										}
									}, false, true);


							pendingItems.add(item);
						}

					});

				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							prefetchCoverMedia(item, displayWidth, displayHeight);
							addRecommendationView(item, itemIndex);

						}
					});

				}

				recommendationItems.size();
				recommendationItems.add(item);
				infiniteCounter++;
			}
		}

		/**
		 * Full pages fill indices 1 to 4.
		 */
		private boolean hasFreeSlot() {
			return infiniteCounter < 5;
		}

		/**
		 * Does nothing when the fragment is inactive or the loader is stale. It prepares the next
		 * page from nextUrl, changing size=4 to 15 on tablets and to 5 otherwise, then drops the
		 * loader's cached top and the viewport height and schedules the scroll check again, which
		 * starts the prepared request once the loader is near.
		 */
		void onPageResponse(JSONObject jsonObject) {
			try {
				String nextUrl = null;

				if (!isActivityActive()) {
					return;
				}

				if (lastLoaderId != loaderId) {
					return;
				}

				if (jsonObject != null) {

					if (infiniteCounter >= 5) {
						runOnUiThread(() -> {
							if (recommendationsSection.getVisibility() != View.VISIBLE) {
								recommendationsSection.setVisibility(View.VISIBLE);
							}
						});
					}

					JSONObject object = jsonObject.optJSONObject("result");
					if (object != null) {
						nextUrl = object.optString("nextUrl");
					}

					boolean hasNext = nextUrl != null && !TextUtils.isEmpty(nextUrl);

					currentPage++;
					if (hasNext && currentPage <= 4) {
						String pageUrl = nextUrl.replace("size=4", "size=" + (DeviceUtils.isTablet() ? 15 : 5));
						recommendationRequest = ApiHelper.get(pageUrl);
						hideLoaders();
					} else {
						recommendationRequest = null;
						hideLoaders();
					}

					viewTopCache.remove(recommendationsLoader);
					viewportHeight = 0;
					schedulePendingCheck();
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			} finally {
				pendingItems.clear();
			}
		}

		/**
		 * Handles two request states. If the request is already running, a listener is attached
		 * that removes itself on start and, on success, executes the request and walks
		 * result.list. Otherwise the request is executed synchronously and items are streamed
		 * through parseStream, with the reader kept in jsonReader so it can be cancelled; in that
		 * case a status other than 200 or 201 hides the loaders.
		 */
		@Override
		public void run() {

			if (lastLoaderId == loaderId) {

				Logger.log("CraftItemFragment - recommendation - run"
						+ " id[" + loaderId + "]"
						+ " lastSubmittedLoaderId[" + lastLoaderId + "]"
						+ " recommendationListSize[" + recommendationItems.size() + "]"
						+ " infiniteCounter[" + infiniteCounter + "]"
						+ " currentPage[" + currentPage + "]"
						+ " ");

				if (request.isRunning()) {
					request.addListener(new ApiCallback() {
						@Override
						public void onSuccess(ApiResponse response) {
							recommendationResponse = RecommendationLoader.this.request.execute();
							if (recommendationResponse.getStatusCode() == 200 || recommendationResponse.getStatusCode() == 201) {
								JSONObject responseJson = recommendationResponse.getJson();
								JSONObject resultObj = responseJson.optJSONObject("result");
								if (resultObj != null) {
									JSONArray list = resultObj.optJSONArray("list");
									if (list != null) {
										int total = list.length();
										for (int i = 0; i < total; i++) {
											JSONObject item = list.optJSONObject(i);
											if (item != null) {
												onRecommendationItem(item);
											}
										}
									}
								}

								onPageResponse(responseJson);
							}
						}

						@Override
						public void onError(ApiResponse response) {

						}

						@Override
						public void onStart(ApiRequest apiRequest) {
							RecommendationLoader.this.request.removeListener(this);
						}
					});
				} else {
					recommendationResponse = request.execute();
					if (recommendationResponse != null && (recommendationResponse.getStatusCode() == 200 || recommendationResponse.getStatusCode() == 201)) {
						jsonReader = new JsonReader(recommendationResponse.getReader());

						recommendationResponse.parseStream(jsonReader, 4, new JsonUtils.ParseCallback() {
							@Override
							public void onListStart(String hint) {

							}

							@Override
							public void onExtras(JSONObject jsonObject) {

							}

							@Override
							public void onItem(JSONObject item) {

								onRecommendationItem(item);

							}

							@Override
							public void onArrayParsed(JSONArray array) {

							}

							@Override
							public void onComplete(JSONObject jsonObject) {
								onPageResponse(jsonObject);
							}
						});
					} else {
						hideLoaders();
					}
				}
				loadTask = null;
			}
		}

		/**
		 * Reuses one CraftItemViewHolder per recycled view and records its cover image in
		 * activeImageViews.
		 */
		public void addRecommendationView(final JSONObject item, final int position, final ReusableViewHolder holder, final View v) {
			CraftItemViewHolder itemHolder = this.holders.get(v);
			if (itemHolder == null) {
				itemHolder = new CraftItemViewHolder(v, false, getImageLoader(), "recommendation");
				holders.put(v, itemHolder);
			}

			itemHolder.setLanguage(defaultLocale);
			itemHolder.showBottomDivider();
			activeImageViews.add(itemHolder.getCoverImageView());
			itemHolder.bind(item, position, recommendationClickListener);
		}

		/**
		 * The layout id comes from the application's craft type, and binding happens when the list
		 * binds that position.
		 */
		public void addRecommendationView(final JSONObject item, final int position) {

			int layoutId = CraftApplication.getInstance().getCraftType().getListItemLayout(R.layout.class);
			recommendationList.addItem(position, getImageLoader(), layoutId, new ReusableListLinearLayout.ItemBindListener() {
				@Override
				public void onBind(ReusableViewHolder viewHolder, View view, int index) {
					RecommendationLoader.this.addRecommendationView(item, position, viewHolder, view);
				}
			});

		}
	}

	public interface ItemActionListener {

	}

	/**
	 * A playable media view with its absolute vertical span in the scroll content; distance is
	 * working space for scrollUpdater's choice.
	 */
	public static final class ItemSlot {
		public CustomImageView image;
		public float top;
		public float bottom;
		public float distance;
		public boolean isVideo;
	}

	/**
	 * Opens another language or version of an item by root id; it is implemented by parent
	 * fragments or activities.
	 */
	public interface ItemOpenListener {
		void onOpenItem(Long rootId, CraftLocale language, JsonFilter filter);
	}

	public interface JsonFilter {
		boolean matches(JSONObject jsonObject);
	}

}

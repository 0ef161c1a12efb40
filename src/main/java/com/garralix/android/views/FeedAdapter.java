/*
 * Feeds a RecyclerView with a home feed built as a flat list of JSON rows: section headers, feed
 * cards, create-video placeholders, section footers, a stories row, an invite card and an offline
 * message row. Incoming items pass through onItemBound, which appends each card and, whenever the
 * section changes, a footer closing the old section and a header opening the new one.
 * positionCounter, rowIndex and the two position maps record where each row lands and which row of
 * its section it is, and GridItemDecoration reads them for column spacing. onItemUpdated reads a
 * response holding result.sections, fills in footer next URLs, snapshots the rows to a static list
 * and to AppStateCache, and pushes collected story items to the stories row. onLoadSuccess falls
 * back to those saved rows when the live list is empty.
 */
package com.garralix.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.common.i18n.CraftLocaleNotFoundException;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.adapters.HomeTopStoriesAdapter;
import com.garralix.android.views.adapters.PagedAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.ImageRequest;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends PagedAdapter {
	/**
	 * Fixed at class load from Logger.cacheDisabled. When true, the first bound item also adds a
	 * stories row at the top, and the spacer, header and grid decoration drop their top gaps to
	 * make room for it.
	 */
	static final boolean cacheEnabled = !Logger.cacheDisabled;
	/**
	 * Static, so one list is shared by every instance in the process. onItemUpdated replaces its
	 * contents with the current rows, and onLoadSuccess shows them when a load leaves the adapter
	 * empty.
	 */
	public static final ArrayList<JSONObject> cachedFeedItems = new ArrayList<>();
	/**
	 * Only ever reset to false in this class. The spacer holder and the grid decoration read it
	 * when deciding on top spacing.
	 */
	private boolean topPaddingEnabled;
	/**
	 * Filled lazily by getHeaderSpacing. Zero means it has not been read yet.
	 */
	static int cachedHeaderSpacing;
	/**
	 * Persists the feed rows under the key "home_page_v1". onItemUpdated writes that key and
	 * onLoadSuccess reads it back.
	 */
	AppStateCache stateCache;
	// the expected aspect ratio of the card image
	public static double cardAspectRatio = 4.0f / 3;

	// the expected height of the card in collapsed state
	int gridImageHeight;

	// Layout variables
	// The current value of the device width
	private	int	screenWidth;

	// the last section appended to the feed
	JSONObject lastSection;

	// flag to show the invite friends home card
	boolean showInviteCard;

	// the top stories row holder
	TopStoriesViewHolder topStoriesHolder;

	// Spans
	private int columnCount;

	// Section Click listener
	FeedSectionClickListener sectionClickListener;

	// listeners
	private FeedActionListener actionListener;
	private FeedItemListener itemListener;
	/**
	 * Handed to the stories adapter when its holder is created and again on every bind of that
	 * holder.
	 */
	PagedListAdapter.OnItemClickListener topStoriesClickListener;

	// the layout managers
	private StaggeredGridLayoutManager staggeredLayoutManager;
	private StaggeredGridItemDecoration staggeredDecoration;
	private SmoothScrollGridLayoutManager gridLayoutManager;
	private GridItemDecoration gridDecoration;

	/**
	 * Set by initSizes from DeviceUtils2.isTablet.
	 */
	boolean wideDevice;
	// pending Craft items
	ArrayList<JSONObject> pendingCraftItems = new ArrayList<>();
	/**
	 * Ids already placed in pendingCraftItems, so an item seen twice is queued only once.
	 */
	HashSet<Long> experienceIdsSeen = new HashSet<>();
	/**
	 * A value of -1 means not computed. The first card holder computes both from the parent width.
	 * removeScrollListener resets them so the next holder recomputes them for the new layout.
	 */
	private int cachedCardWidth = -1;
	private int cachedCardHeight = -1;

	boolean offlineMode;

	private final Activity activity;

	/**
	 * Counts the cards bound in the current section. It is reset whenever a new header is added
	 * and decides where the create-video placeholder goes.
	 */
	int itemsInSection = 0;
	// cached Favorite Icons
	private Drawable favoriteOnIcon;
	private Drawable favoriteOffIcon;
	// The favorite button container
	private View favoriteButtonContainer;

	// maps the adapter position to the row index within its section
	private Map<Integer, Integer> rowByPosition = new HashMap<>();
	/**
	 * Maps an adapter position to its section "type". isOthersSection reads it so that only cards
	 * in the "others" section show a country flag.
	 */
	private Map<Integer, String> sectionTypeByPosition = new HashMap<>();
	/**
	 * Set when resetFeed is called during a load. onItemUpdated clears it and runs refresh once
	 * the page has been handled.
	 */
	boolean refreshPending;
	// flag indicating a single section user feed
	private boolean singleSection = false;
	/**
	 * Set at the end of parseItems and in onDetach, and cleared only by resetFeed.
	 */
	private boolean loaded = false;
	// the number of sections appended to the feed
	int sectionCount = 0;
	// the index of the current row
	int rowIndex = 0;
	// the next adapter position
	int positionCounter = 0;

	/**
	 * Footer rows in the order they were created. onItemUpdated pairs footer i with section i of
	 * the response.
	 */
	private JSONArray footers = new JSONArray();
	// The LayoutInflater
	private LayoutInflater inflater;
	// The dimens
	private int gridSpacing;
	private int spacing;
	private int gridGap;
	private int insetSize;
	// The hasFollowings flag of the user
	private Boolean hasFollowings;
	private int quarterSpacing;

	/**
	 * Ids already handled by onItemBound. Items without an id all read as -1, so only the first of
	 * them gets through.
	 */
	HashSet<Long> seenIds = new HashSet<>();
	private String commentsLabel;
	private String commentsLabelAlt;
	/**
	 * Set when the invite card finishes collapsing while a load is running. onItemUpdated then
	 * removes the card row.
	 */
	boolean pendingRemoveFirst = false;
	/**
	 * Built once and reused. JSONObject does not override equals, so the contains and remove calls
	 * in setOffline match this exact instance.
	 */
	JSONObject offlineMessageItem;
	/**
	 * Starts from retryMode and is cleared at the end of onItemUpdated.
	 */
	private boolean pendingLayout;
	public FeedAdapter(Activity activity, RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean offlineMode, boolean retryMode) {
		super(recyclerView, refreshLayout, false, true);
		screenWidth = DisplayUtils.getScreenWidth(recyclerView.getContext());
		this.activity = activity;
		this.pendingLayout = retryMode;
		favoriteOffIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_off);
		favoriteOnIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_on);
		this.offlineMode = offlineMode;
		stateCache = AppStateCache.getInstance();
		gridImageHeight = AppResources.getDimensionPixelSize(R.dimen.home_grid_image_view_height);
		showInviteCard = SessionManager.getInstance().shouldShowInviteFriendsHomeCard();
		inflater = (LayoutInflater) recyclerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setupView runs after the inflater and size fields are set. It builds the layout manager
		// that the scroll listener below queries.
		setupView();

		// The card image parallax runs only on phone layouts above KITKAT. Recommended-item
		// tracking in the same listener runs on every layout.
		final boolean translateCards = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !tabletLayout;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Computed from the first card holder met while scrolling, then reused. A value of -1
			// means not yet computed.
			int maxTranslation = -1;
			int lastFirst = -1;
			int lastLast = -1;
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int firstVisibleItem;
				int lastVisibleItem;
				if (tabletLayout) {
					// A staggered manager reports one position per span. Only the first span's
					// entries are used for both ends of the range.
					int firstVisible[] = staggeredLayoutManager.findFirstVisibleItemPositions(null);
					int lastVisible[] = staggeredLayoutManager.findLastVisibleItemPositions(null);
					firstVisibleItem = firstVisible != null && firstVisible.length > 0 ? firstVisible[0] : 0;
					lastVisibleItem = lastVisible != null && lastVisible.length > 0 ? lastVisible[0] : 0;
				} else {
					firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
					lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
				}
				for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
					RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
					if (holder instanceof FeedItemViewHolder) {
						FeedItemViewHolder cardHolder = (FeedItemViewHolder) holder;
						// Tracking fires only when the visible range differs from the previous
						// callback. When it does, every visible "followings" card is reported
						// again.
						if (lastLast != lastVisibleItem || firstVisibleItem != lastFirst) {
							JSONObject item  = cardHolder.item;
							if (item != null && "followings".equals(item.optString("_homeSection"))) {
								EventTracker.trackRecommended(item);
							}
						}
						// Cards in their expand animation are skipped, because animateToExpanded
						// drives the image's translationY itself.
						if (!translateCards || cardHolder.animating) continue;
						View imageView = cardHolder.imageView;
						float newTranslation = imageView.getTranslationY();
						if (maxTranslation == -1) {
							maxTranslation = (cardHolder.expandedHeight - gridImageHeight) / 2;
						}
						// The image moves opposite to the scroll by a tenth of it, for example dy
						// = 40 shifts it up by 4 px. With expandedHeight 225 and gridImageHeight
						// 180 the limit is (225 - 180) / 2 = 22, so the shift stops at ±22.
						newTranslation -= dy * 0.1f;
						// limit the translation
						if (Math.abs(newTranslation) > maxTranslation) {
							newTranslation = newTranslation < 0 ? - maxTranslation: maxTranslation;
						}
						imageView.setTranslationY(newTranslation);
					}
				}
				lastFirst = firstVisibleItem;
				lastLast = lastVisibleItem;
			}
		});
	}

	public void setPendingLayout(boolean pendingLayout) {
		this.pendingLayout = pendingLayout;
	}

	public void setActionListener(FeedActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setItemListener(FeedItemListener itemListener) {
		this.itemListener = itemListener;
	}

	public void setOffline(final boolean offlineMode, boolean notify) {
		setOffline(offlineMode, notify, false);
	}

	public void setOffline(final boolean offlineMode, boolean notify, boolean force) {
		// Nothing happens unless the mode changes or force is set. While loading is true the row
		// is left alone; onLoadSuccess calls this again with force once the list is final.
		if (force || offlineMode != this.offlineMode) {
			this.offlineMode = offlineMode;
			if (!this.loading) {
				if (offlineMessageItem == null) {
					offlineMessageItem = new JSONObject();
					try {
						offlineMessageItem.put("type", "list_card");
						offlineMessageItem.put("message", StringResources.getString(R.string.working_offline_message_homepage));
						offlineMessageItem.put("cardType", "offlineMessage");
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
				// The offline message row always goes in at index 0. Passing notify as false lets
				// the caller redraw once for several changes.
				if (!offlineMode) {
					if (getItems().contains(offlineMessageItem)) {
						getItems().remove(offlineMessageItem);
						if (notify) {
							notifyDataSetChanged();
						}
					}
				} else {
					if (!getItems().contains(offlineMessageItem)) {
						getItems().add(0, offlineMessageItem);
						if (notify) {
							notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public void resetFeed(boolean pendingRefresh) {
		// A reset asked for during a load only records whether a refresh is wanted afterwards.
		// onItemUpdated picks it up.
		if (loadInProgress) {
			refreshPending = pendingRefresh;
			return;
		}
		hasFollowings = null;
		topPaddingEnabled = false;
		if (seenIds == null) {
			seenIds = new HashSet<>();
		}
		seenIds.clear();
		// The rows are cleared and the list redrawn before the counters and maps reset, so no
		// visible row is left pointing at stale map entries.
		getItems().clear();
		notifyDataSetChanged();
		setHasMore(true);
		if (sectionTypeByPosition == null) {
			sectionTypeByPosition = new HashMap<>();
		}
		if (rowByPosition == null) {
			rowByPosition = new HashMap<>();
		}
		pendingCraftItems = new ArrayList<>();
		experienceIdsSeen = new HashSet<>();
		sectionTypeByPosition.clear();
		rowByPosition.clear();
		footers = new JSONArray();
		singleSection = false;
		loaded  = false;
		lastSection = null;
		sectionCount = 0;
		rowIndex = 0;
		positionCounter = 0;
		itemsInSection = 0;
		// Calls the base refresh directly, because this class's refresh calls resetFeed again and
		// would recurse.
		super.refresh();
		if (getRefreshLayout() != null) {
			getRefreshLayout().setRefreshing(false);
		}
	}

	@Override
	public void refresh() {
		// reset the feed
		resetFeed(true);
	}

	@Override
	protected void setupView() {
		// Reads dimensions and builds the layout manager and decoration for the current device
		// before the base setupView runs.
		quarterSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
		commentsLabel = StringResources.getString(R.string.comments);
		commentsLabelAlt = StringResources.getString(R.string.comments);
		initSizes();
		if (isTablet()) {
			staggeredDecoration = new StaggeredGridItemDecoration(getContext(), gridGap, spacing, columnCount, false, true);
			staggeredLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
			staggeredLayoutManager.setItemPrefetchEnabled(true);
			staggeredLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		} else {
			gridDecoration = new GridItemDecoration(getContext(), gridGap, spacing, columnCount, true, DeviceUtils2.isTablet(getContext()));
			gridLayoutManager = new SmoothScrollGridLayoutManager(getContext(), columnCount);
			gridLayoutManager.setItemPrefetchEnabled(true);
			// Lets the grid prefetch the first five rows during initial layout.
			gridLayoutManager.setInitialPrefetchItemCount(5);
		}
		super.setupView();
		getRecyclerView().setHasFixedSize(true);
	}

	private void initSizes() {
		// Derives all spacing from one dimension. For example, a grid spacing of 24 px gives
		// spacing 8 and gridGap 8, but gridGap 0 when there is a single column.
		columnCount = AppResources.getInteger(R.integer.home_columns);
		wideDevice = DeviceUtils2.isTablet(getContext());
		gridSpacing = AppResources.getDimensionPixelOffset(R.dimen.home_grid_spacing);
		spacing = gridSpacing/3;
		gridGap = columnCount > 1 ? spacing : 0;
		insetSize = AppResources.getDimensionPixelOffset(R.dimen.craft_item_grid_item_inset);
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
		// Picks by tabletLayout, so it returns whichever manager setupView built for that layout.
		return tabletLayout ? staggeredLayoutManager : gridLayoutManager;
	}

	@Override
	protected void setupDecoration() {
		super.setupDecoration();
	}

	@Override
	public RecyclerView.ItemDecoration createItemDecoration() {
		return tabletLayout ? staggeredDecoration : gridDecoration;
	}

	@Override
	public ApiCall createRequest() {
		// Unauthenticated GET of the home sections. The "longRequest" tag is set on the underlying
		// request.
		final ApiCall request = ApiHelper.getUnsecured("/api/home/sections/pages.json");
		request.getRequest().setTag("longRequest");
		return request;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps the row's "type" string to a view type code. A header with an empty title becomes
		// the spacer code 21 instead of 6. Any other type, including feed cards, falls through to
		// the base class.
		if (getItems() != null && position < getItems().size()) {
			final JSONObject item = getItems().get(position);
			final String type = item.optString("type");
			if ("header".equals(type)) {
				return TextUtils.isEmpty(item.optString("title")) ? 21 : 6;
			}
			if ("footer".equals(type)) {
				return 11;
			}
			if ("list_header".equals(type)) {
				return 8;
			}
			if ("placeholder".equals(type)) {
				return 7;
			}
			if ("stories".equals(type)) {
				return 25;
			}
			if ("footer_placeholder".equals(type)) {
				return 990;
			}
			if ("list_card".equals(type)) {
				return 12;
			}
			if ("checkbox_row".equals(type)) {
				return 24;
			}
		}
		return super.getItemViewType(position);
	}

	@Override
	public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
		BaseExploreHolder holder = null;
		if (viewType == 7) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_new_craft_grid_v2, parent, false);
			holder = new CreateVideoViewHolder(view);
		} else if (viewType == 2) {

			// Card size is computed once and shared by every card holder. For example, parent
			// width 1080, gridGap 8, two columns and inset 16 give (1080 - 16 - 32) / 2 = 516 wide
			// and round(516 / 1.333) = 387 high.
			if (cachedCardWidth == -1 && cachedCardHeight == -1) {
				cachedCardWidth = (parent.getWidth() - (gridGap * columnCount) - (insetSize * 2)) / columnCount;
				cachedCardHeight = Math.round((float) (cachedCardWidth / cardAspectRatio));
			}
			final View view = inflater.inflate(R.layout.list_item_craft_item_grid, parent, false);
			holder = new FeedItemViewHolder(view, cachedCardWidth, cachedCardHeight, columnCount);
		} else if (viewType == 6) {
			holder = SectionHeaderViewHolder.create(parent);
		} else if (viewType == 25) {
			final View topStoriesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_row, parent, false);
			// Kept in a field so the adapter can push stories into it later. Each new holder of
			// this type replaces the previous reference.
			topStoriesHolder = new TopStoriesViewHolder(topStoriesView);
			holder = topStoriesHolder;
		} else if (viewType == 21) {
			final View view = new View(parent.getContext());
			holder = new EmptySpacerViewHolder(view);
		} else if (viewType == 11) {
			final View sectionFooterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_section_footer, parent, false);
			holder = new FeedSectionInfo(sectionFooterView);
		} else if (viewType == 990) {
			final View view = new View(parent.getContext());
			holder = new FooterPlaceholderViewHolder(view);
		} else if (viewType == 8) {
			holder = new InviteFriendsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_invite_friends, parent, false));
		} else if (viewType == 12) {
			holder = new OfflineMessageViewHolder(activity, LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_offline_message, parent, false));
		} else if (viewType == 24) {
			holder = new FollowCheckboxView(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_header_checkbox, parent, false));
		}
		return holder;
	}

	private boolean isOthersSection(int position) {
		// Looks up the section type recorded for this adapter position. Positions with no entry
		// count as not "others".
		return "others".equals(sectionTypeByPosition.get(position));
	}

	private boolean hasFollowingsSection() {
		// Both null and FALSE count as no followings section.
		return Boolean.TRUE.equals(hasFollowings);
	}

	/**
	 * Holder for a section footer row (view type 11), spanning the full width. Its title tap
	 * passes the footer JSON and the holder to sectionClickListener.
	 */
	public class FeedSectionInfo extends BaseExploreHolder {

		private TextView titleView;
		private View mainLayout;

		@SuppressWarnings("ConstantConditions")
		public FeedSectionInfo(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.text_view_title);
			mainLayout = view.findViewById(R.id.main_layout);
			UiHelper.setFullSpan(view);
		}

		@Override
		public void bind(final JSONObject section, int position, PagedListAdapter.OnItemClickListener listener) {
			// hide the view if don't have a next url
			final String nextUrl = section.optString("nextUrl");
			// Footers with no next page stay in the list but are hidden.
			if (TextUtils.isEmpty(nextUrl)) {
				itemView.setVisibility(View.GONE);
			} else {
				itemView.setVisibility(View.VISIBLE);
			}
			final String title = section.optString("title");
			titleView.setText(title);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// forward the click
					if (sectionClickListener != null) {
						sectionClickListener.onSectionClick(section, FeedSectionInfo.this);
					}
				}

			});
		}
	}

	public void removeFirstItem() {
		// Removes the first "list_header" row, which is the invite card, wherever it sits. It does
		// not touch the position maps or positionCounter.
		for (int i = 0; i < getItems().size(); i++) {
			if ("list_header".equals(getItems().get(i).optString("type"))) {
				getItems().remove(i);
				notifyItemRemoved(i);
				break;
			}
		}
	}

	@Override
	public int getLayoutType() {
		// Returns 4 only once loaded as a single section, and 5 otherwise.
		return singleSection && loaded ? 4 : 5;
	}

	@Override
	public String getTitle() {
		return singleSection && loaded ? "list" : "sections";
	}

	private JSONObject createPlaceholder(String languageTag) {
		// Builds the row for the create-video card (view type 7). CreateVideoViewHolder reads its
		// languageTag to localize the card.
		final JSONObject cardItem = new JSONObject();
		try {
			cardItem.putOpt("languageTag", languageTag);
			cardItem.putOpt("type", "placeholder");
		} catch (JSONException ignored) {}
		return cardItem;
	}

	private JSONObject createFooter(CraftLocale locale, String nextUrl, String title, String sectionType) {
		return createFooter(locale, nextUrl, title, 0, sectionType);
	}

	private JSONObject createFooter(CraftLocale locale, String nextUrl, String title, int position, String sectionType) {
		// With an empty nextUrl the row becomes a "footer_placeholder" (an empty full-span row)
		// until onItemUpdated upgrades it to "footer". locale must not be null because its tag is
		// read directly, and "position" records the row's adapter position for later redraws.
		final JSONObject cardItem = new JSONObject();
		try {
			// add a section footer
			cardItem.putOpt("title", StringResources.getLocalizedString(locale, R.string.see_more_projects));
			if (TextUtils.isEmpty(nextUrl)) {
				cardItem.putOpt("type", "footer_placeholder");
			} else {
				cardItem.putOpt("type", "footer");
			}
			cardItem.putOpt("nextUrl", nextUrl);
			// add the language tag used to identify the section
			cardItem.putOpt("languageTag", locale.getLanguageTag());
			cardItem.putOpt("sectionTitle", title);
			cardItem.putOpt("position", position);
			cardItem.putOpt("sectionType", sectionType);
		} catch (JSONException ignored) {}
		return cardItem;
	}

	private JSONObject createHeader(String title, String sectionType, String languageTag) {
		JSONObject cardItem = new JSONObject();
		try {
			cardItem.putOpt("title", title);
			cardItem.putOpt("type", "header");
			cardItem.putOpt("sectionType", sectionType);
			// The language tag is kept only on language section headers, where the header holder
			// uses it to pick a flag.
			if ("language".equals(sectionType) && languageTag != null) {
				cardItem.putOpt("languageTag", languageTag);
			}
		} catch (JSONException ignored) {}
		return cardItem;
	}

	private JSONObject createStoriesItem() {
		JSONObject cardItem = new JSONObject();
		try {
			cardItem.putOpt("type", "stories");
			// The stories row carries the default locale's tag.
			cardItem.putOpt("languageTag", CraftLocale.getDefault().getLanguageTag());
		} catch (JSONException ignored) {}
		return cardItem;
	}

	public void refreshItem(JSONObject item) {
		// Scans for the first row with the same id and redraws only that row. Rows lacking an id
		// read as 0, so an argument without an id matches the first id-less row.
		if (item == null || getItems() == null || getItems().size() == 0) return;
		final int count = getItems().size();
		final long id = item.optLong("id");
		for (int i = 0; i < count; i++) {
			final JSONObject jsonObject = getItems().get(i);
			final long oid = jsonObject.optLong("id");
			if (id == oid) {
				notifyItemChanged(i);
				return;
			}
		}
	}

	/**
	 * Rebinds only the rows now on screen, so they show the latest state of their items without
	 * reloading the feed.
	 */
	public void updateVisibleItems() {
		int first;
		int last;
		if (tabletLayout) {
			if (staggeredLayoutManager == null) return;
			int[] firstVisible = staggeredLayoutManager.findFirstVisibleItemPositions(null);
			int[] lastVisible = staggeredLayoutManager.findLastVisibleItemPositions(null);
			first = firstVisible != null && firstVisible.length > 0 ? firstVisible[0] : 0;
			// For staggered layouts the start comes from the first span and the end from the last
			// span's entry.
			last = lastVisible != null && lastVisible.length > 0 ? lastVisible[lastVisible.length - 1] : -1;
		} else {
			if (gridLayoutManager == null) return;
			first = gridLayoutManager.findFirstVisibleItemPosition();
			last = gridLayoutManager.findLastVisibleItemPosition();
		}
		// Nothing happens when no row is laid out, because the managers report -1 then.
		if (first >= 0 && last >= first) {
			notifyItemRangeChanged(first, last - first + 1);
		}
	}

	@Override
	public void removeScrollListener() {
		// Recomputes sizes and the span count from current resources, then restores the first
		// fully visible position. Any exception is logged and swallowed.
		int pos = 0;
		screenWidth = DisplayUtils.getScreenWidth(recyclerView.getContext());
		try {
			if (tabletLayout) {
				if (staggeredLayoutManager != null) {
					int p[] = staggeredLayoutManager.findFirstCompletelyVisibleItemPositions(null);
					// Uses the first span's fully visible position.
					pos = p == null ? pos : p[0];
				}
			} else {
				pos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
			}
			// Clearing the cached card size makes the next card holder measure again against the
			// new column count.
			cachedCardHeight = -1;
			cachedCardWidth = -1;
			initSizes();
			if (tabletLayout) {
				if (staggeredLayoutManager != null) {
					staggeredLayoutManager.setSpanCount(columnCount);
				}
			} else {
				gridLayoutManager.setSpanCount(columnCount);
				gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));
			}
			// Setting the adapter again makes the list lay out its rows afresh with the new span
			// count. The scroll that follows brings back the earlier position.
			getRecyclerView().setAdapter(this);
			// scroll to the pos to make the previously visible items visible again
			getRecyclerView().scrollToPosition(pos);
		}catch(Exception e){
			CrashReporter.logException(e);
		}
	}

	@Override
	public boolean canLoadMore() {
		// Tells the base class there are no further pages.
		return false;
	}

	@Override
	public void onItemBound(JSONObject item, int adapterPosition) {
		// Appends the item to the rows, once per id, along with the rows it brings: a stories row
		// and invite card before the first item, a footer and header at each section change, and a
		// create-video placeholder within the section. Each added row gets its section type and
		// row index recorded under positionCounter.
		final long id = item.optLong("id", -1);
		if (seenIds.contains(id)) {
			return;
		}
		seenIds.add(id);
		if (item != null) {
			// pre-decode the bitmap
			final JSONObject coverMedia = item.optJSONObject("coverMedia");
			if (coverMedia != null) {
				BitmapUtils.decodeFromJson(coverMedia);
			}
		}
		if (loaded && singleSection) {
			// single section collection mode
			getItems().add(item);
			notifyItemInserted(positionCounter);
			sectionTypeByPosition.put(positionCounter, lastSection.optString("type"));
			rowByPosition.put(positionCounter, rowIndex);
			++rowIndex;
			++positionCounter;
		} else {
			// With caching on, the stories row goes in only when the item arrives at adapter
			// position 0, ahead of every header.
			if (cacheEnabled && adapterPosition == 0) {
				// create a stories item and show it immediately after the first item is shown
				try {
					getItems().add(createStoriesItem());
					notifyItemChanged(positionCounter);
					++positionCounter;
					if (topStoriesHolder != null) {
						topStoriesHolder.refreshStories();
					}
				} catch (Exception ex) {
					CrashReporter.logException(ex);
				}
			}
			// The invite card is added only for the item at position 0 of the first section, and
			// only while showInviteCard is true.
			if (sectionCount == 0 && adapterPosition == 0 && showInviteCard) {
				try {
					JSONObject headerItem = new JSONObject();
					headerItem.put("type", "list_header");
					getItems().add(headerItem);
					notifyItemChanged(positionCounter);
					++positionCounter;
				} catch (JSONException ex) {
					CrashReporter.logException(ex);
				}
			}
			JSONObject section = item.optJSONObject("section");
			// Items with no "section" object stop here. They are neither added nor mapped, but
			// their id stays in seenIds.
			if (section == null) return;
			final String type = section.optString("type", "");
			final String languageTag = section.optString("languageTag", "");
			boolean newSection = false;
			boolean hideFooter = false;
			String oldSectionTitle = null;
			String oldLanguageTag = null;
			String lastType = null;
			// The first section gets a header but no footer, since there is nothing to close. When
			// followings are hidden and the first section is "followings", it gets neither.
			if (lastSection == null) {
				lastSection = section;
				if (Logger.hideFollowings && "followings".equals(lastSection.optString("type"))) {
					newSection = false;
					hideFooter = false;
				} else {
					newSection = true;
					hideFooter = true;
				}
			} else {
				// Leaving a hidden followings section also suppresses the footer that would close
				// it.
				if (Logger.hideFollowings && "followings".equals(lastSection.optString("type"))) {
					hideFooter = true;
				}
				oldSectionTitle = lastSection.optString("sectionTitle");
				oldLanguageTag = lastSection.optString("languageTag");
				lastType = lastSection.optString("type");
				// A new section starts when the type changes, or when two language sections differ
				// in tag. For example, language/en-US then language/fr-FR starts a new header;
				// fr-FR then "others" starts one; two "others" items in a row do not.
				if ("language".equals(lastType) && type.equals(lastSection.optString("type")) &&
						!languageTag.equals(lastSection.optString("languageTag"))) {
					newSection = true;
					lastSection = section;
				} else if (!type.equals(lastSection.optString("type"))) {
					newSection = true;
					lastSection = section;
				}
			}
			// With followings hidden, every item of a followings section is dropped here.
			if (Logger.hideFollowings && "followings".equals(lastSection.optString("type"))) {
				return;
			}
			if (newSection) {
				// The closing footer is localized with the previous section's tag, falling back to
				// the default locale. It stays null only for the first section, which gets no
				// footer.
				CraftLocale locale = null;
				if (oldLanguageTag != null) {
					locale = CraftLocale.forLanguageTag(oldLanguageTag);
					if (locale == null) {
						locale = CraftLocale.getDefault();
					}
				}
				String title = section.optString("title", "");

				if ("language".equals(type)) {
					String displayLanguage;
					try {
						Locale sectionLocale = CraftLocale.forLanguageTag(languageTag).getLocale();
						// Names the language and country in that language itself, for example
						// fr-FR gives "français, France" before title casing.
						displayLanguage = sectionLocale.getDisplayLanguage(sectionLocale) + ", " + sectionLocale.getDisplayCountry(sectionLocale);
					} catch (Exception e) {
						// An unknown tag makes forLanguageTag fail, and the header falls back to
						// showing the raw tag.
						CrashReporter.logException(new CraftLocaleNotFoundException("languageTag: " + languageTag, e));
						displayLanguage = languageTag;
					}
					if (TextUtils.isEmpty(title)) {
						title = StringUtils.toTitleCase(displayLanguage);
					}
				} else if ("others".equals(type)) {
					if (TextUtils.isEmpty(title)) {
						title = StringResources.getString(R.string.others);
					}
				} else {
					// Only a followings section flips hasFollowings, and only from null to TRUE.
					if (hasFollowings == null && type.equals("followings")) hasFollowings = Boolean.TRUE;
				}
				if (!hideFooter) {
					// add a section footer
					addFooter("", locale, oldSectionTitle, lastType);
				}
				getItems().add(createHeader(title, type, languageTag));
				notifyItemChanged(positionCounter);
				try {
					// lastSection is the new section object at this point. Storing the title lets
					// the next section change pass it to the footer as oldSectionTitle.
					lastSection.put("sectionTitle", title);
				} catch (Exception ex) {
					CrashReporter.logException(ex);
				}
				// The header and the first card after it both map to row 0, because rowIndex is
				// not advanced for the header.
				rowIndex = 0;
				sectionTypeByPosition.put(positionCounter, type);
				rowByPosition.put(positionCounter, rowIndex);
				++sectionCount;
				++positionCounter;
			}
			if (newSection) {
				itemsInSection = 0;
			}
			sectionTypeByPosition.put(positionCounter, type);
			rowByPosition.put(positionCounter, rowIndex);
			try {
				item.put("_homeSection", type);
			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
			getItems().add(item);
			notifyItemChanged(positionCounter);
			++rowIndex;
			++positionCounter;
			// add a placeholder after the first item of every new section
			if (itemsInSection == 1 && !"followings".equals(type)) {
				// insertItem falls back to appending if positionCounter is past the end. Only an
				// in-place insert triggers the redraw.
				final boolean refresh = insertItem(positionCounter, createPlaceholder(languageTag));
				sectionTypeByPosition.put(positionCounter, type);
				rowByPosition.put(positionCounter, rowIndex);
				if (refresh) {
					notifyItemChanged(positionCounter);
				}
				++rowIndex;
				++positionCounter;
			}
			++itemsInSection;
		}

		if (item != null && lastSection != null) {
			// Collects enabled experience items for the stories row in both flat and sectioned
			// modes, once per id.
			if ("craft_item".equals(item.optString("type"))) {
				final JSONObject experience = item.optJSONObject("experience");
				if (experience != null && experience.optBoolean("enabled")) {

					final long itemId = item.optLong("id");
					if (!experienceIdsSeen.contains(itemId)) {
						final SessionManager sessionManager = SessionManager.getInstance();
						final boolean currentStoryOpened = sessionManager.isStoryOpened(item.optLong("id"));
						int pos = 0;
						final long currentPublished = item.optLong("published");
						final int size = pendingCraftItems.size();
						for (int i = 0; i < size; i++) {
							final JSONObject itemObject = pendingCraftItems.get(i);
							final boolean nextStoryOpened = sessionManager.isStoryOpened(itemObject.optLong("id"));
							// The insertion point moves past every entry that ranks first. For
							// pending [A unopened 300, B unopened 100, C opened 500], a new
							// unopened D published at 200 passes A, stops at B and lands at index
							// 1, giving [A, D, B, C]. An opened item published at 50 passes all
							// three and goes last.
							if (currentStoryOpened && !nextStoryOpened) {
								// opened stories go after the unopened ones
							} else if (!currentStoryOpened && nextStoryOpened) {
								break;
							} else {
								// compare the current with the next
								final long nextPublished = itemObject.optLong("published", 0L);
								if (nextPublished <= currentPublished) {
									break;
								}
							}
							pos = i + 1;
						}
						experienceIdsSeen.add(itemId);
						pendingCraftItems.add(pos, item);
					}
				}
			}
		}
	}

	private void addFooter(String nextUrl, CraftLocale locale, String title, String sectionType) {
		// The footer records positionCounter as its own position so onItemUpdated can redraw
		// exactly that row when its URL arrives.
		final JSONObject footer = createFooter(locale, nextUrl, title, positionCounter, sectionType);
		footers.put(footer);
		getItems().add(footer);
		notifyItemChanged(positionCounter);
		++positionCounter;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (!loaded) {
			// update the loaded flag
			loaded = true;
		}
		// Flat mode follows whether exactly one section header was counted.
		singleSection = sectionCount == 1;
	}

	@Override
	public void onItemUpdated(JSONObject item) {
		// Expects a wrapper with "result" holding a non-empty "sections" array, and returns early
		// otherwise.
		if (item == null) {
			return;
		}
		JSONObject result = item.optJSONObject("result");
		if (result == null) {
			return;
		}
		final JSONArray sections = result.optJSONArray("sections");
		if (sections == null || sections.length() == 0) {
			return;
		}
		if (singleSection) {
			// A single section takes its next page URL from the first section and becomes the next
			// request.
			JSONObject section = sections.optJSONObject(0);
			if (section != null) {
				JSONObject page = section.optJSONObject("page");
				if (page != null) {
					final String nextUrl = page.optString("nextUrl");
					if (!TextUtils.isEmpty(nextUrl)) {
						this.request = ApiHelper.getUnsecured(nextUrl);
						setHasMore(true);
					}
				}
			}
		} else {
			// Closes the last open section with a footer, titled from its type: a localized
			// language name, the "others" string, or empty.
			if (lastSection != null) {
				CraftLocale locale = null;
				final String oldType = lastSection.optString("type");
				String oldLanguageTag = lastSection.optString("languageTag");
				locale = CraftLocale.forLanguageTag(oldLanguageTag);
				if (locale == null) {
					locale = CraftLocale.getDefault();
				}
				String title = "";
				if ("language".equals(oldType)) {
					Locale sectionLocale = locale.getLocale();
					String displayLanguage = sectionLocale.getDisplayLanguage(sectionLocale) + ", " + sectionLocale.getDisplayCountry(sectionLocale);
					title = StringUtils.toTitleCase(displayLanguage);
				} else if ("others".equals(oldType)) {
					title = StringResources.getString(R.string.others);
				}
				addFooter("", locale, title, oldType);
			}
			final int sectionsLength = sections.length();
			JSONObject section;
			for (int i = 0; i < sectionsLength; i++) {
				section = sections.optJSONObject(i);
				final JSONObject page = section.optJSONObject("page");
				if (page == null) {
					continue;
				}
				final String nextUrl = page.optString("nextUrl");
				if (TextUtils.isEmpty(nextUrl)) {
					continue;
				}
				// Footer i is taken to be the footer of section i. A section with a next page
				// turns its footer into a visible "footer" carrying the URL.
				final JSONObject footer = footers.optJSONObject(i);
				if (footer != null) {
					try {
						final int position = footer.optInt("position");
						footer.put("nextUrl", nextUrl);
						footer.put("type", "footer");
						notifyItemChanged(position);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}
		// The whole list is redrawn after the footer changes, on top of the single-row notices
		// above.
		notifyDataSetChanged();
		// remove the first item if its removal was deferred while loading
		if (pendingRemoveFirst) {
			pendingRemoveFirst = false;
			removeFirstItem();
		}
		// The static list is emptied even when caching is off, and refilled only when it is on.
		cachedFeedItems.clear();
		if (!Logger.cacheDisabled) {
			cachedFeedItems.addAll(getItems());
			// The background save works on a shallow copy, so rows added to the live list
			// afterwards are not part of what is saved.
			final ArrayList<JSONObject> itemsSnapshot = new ArrayList<>(getItems());
			CraftApplication.singleExecutor.submit(() -> {
				if (itemsSnapshot.size() > 0) {
					try {
						stateCache.saveItems("home_page_v1", itemsSnapshot);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			});
		}
		pendingLayout = false;
		// handle pending refresh
		if (refreshPending) {
			refreshPending = false;
			refresh();
		}
		// append the pending Experiences if any
		if (pendingCraftItems.size() > 0 && topStoriesHolder != null && topStoriesHolder.adapter != null) {
			// Story items whose ids are already in the stories adapter are skipped, so only new
			// ones are appended.
			final HashSet<Long> shownIds = new HashSet<>();
			for (Object shown : topStoriesHolder.adapter.getItems()) {
				if (shown instanceof JSONObject) {
					shownIds.add(((JSONObject) shown).optLong("id"));
				}
			}
			final ArrayList<JSONObject> newStories = new ArrayList<>();
			for (JSONObject story : pendingCraftItems) {
				if (!shownIds.contains(story.optLong("id"))) {
					newStories.add(story);
				}
			}
			if (newStories.size() > 0) {
				topStoriesHolder.adapter.appendItems(newStories);
			}
		}
	}

	@Override
	public List<JSONObject> parseItems(JSONArray jsonArray) {
		List<JSONObject> items;
		if (loaded && singleSection) {
			// once loaded as a single section, the array holds the items directly
			items = JsonUtils.toObjectList(jsonArray);
		} else {
			items = new ArrayList<>();
			final int sectionsLength = jsonArray.length();
			// Single-section mode is decided by how many sections the response holds.
			singleSection = sectionsLength == 1;
			// clear the maps
			sectionTypeByPosition.clear();
			rowByPosition.clear();
			int position = 0;
			for (int i = 0; i < sectionsLength; i++) {
				// put the section position in the map
				rowByPosition.put(position, position);
				++position;
				final JSONObject section = jsonArray.optJSONObject(i);
				CraftLocale locale = null;
				String title = "";
				final String type = section.optString("type", "");
				String languageTag = null;
				if ("language".equals(type)) {
					languageTag = section.optString("languageTag");
					locale = CraftLocale.forLanguageTag(languageTag);
					Locale sectionLocale = (locale != null ? locale : CraftLocale.getDefault()).getLocale();
					String displayLanguage = sectionLocale.getDisplayLanguage(sectionLocale) + ", " + sectionLocale.getDisplayCountry(sectionLocale);
					title = StringUtils.toTitleCase(displayLanguage);
					items.add(createHeader(title, type, languageTag));
				} else if ("others".equals(type)) {
					title = StringResources.getString(R.string.others);
					items.add(createHeader(title, type, null));
				}
				// use the device locale if no language tag is provided
				if (locale == null) {
					locale = CraftLocale.getDefault();
				}
				final JSONObject sectionPage = section.optJSONObject("page");
				if (sectionPage != null) {
					final JSONArray list = sectionPage.optJSONArray("list");
					final String nextUrl = sectionPage.optString("nextUrl");
					if (list != null) {
						final List<JSONObject> sectionItems = JsonUtils.toObjectList(list);
						items.addAll(sectionItems);
						// map the items to the section rows
						if (sectionItems.size() > 0) {
							final int countInSection = sectionItems.size();
							for (int j = 0; j < countInSection; j++) {
								rowByPosition.put(position, j);
								sectionTypeByPosition.put(position, type);
								++position;
							}
						} else {
							// add fake placeholder for sections without items
							if (languageTag != null) {
								items.add(createPlaceholder(languageTag));
								rowByPosition.put(position, 0);
								++position;
							}
						}
					}
					if (!TextUtils.isEmpty(nextUrl)) {
						// A single section keeps loading through the request with more pages.
						// Several sections show a footer per section instead.
						if (singleSection) {
							// update the request if single section
							// add a flag indicating that we have more
							this.request = ApiHelper.getUnsecured(nextUrl);
							setHasMore(true);
						} else {
							// add a section footer
							items.add(createFooter(locale, nextUrl, title, type));
							++position;
						}
					}
				}
			}
			loaded = true;
		}
		return items;
	}

	/**
	 * Updates the given item in the adapter
	 *
	 * @param jsonObject the item JSON object
	 */
	public void updateItem(JSONObject jsonObject, boolean overrideArray) {
		// Finds the first row with the same id. The argument's missing id reads as -1 while a
		// row's reads as 0, so an argument without an id never matches. overrideArray decides
		// whether the row object is replaced or only redrawn.
		if (getItems() == null || getItems().size() == 0) return;
		int position = -1;
		for (JSONObject item: getItems()) {
			final long currentId = item.optLong("id", 0);
			if (currentId == jsonObject.optLong("id", -1)) {
				// get the item position and update the raw item
				position = getItems().indexOf(item);
				break;
			}
		}
		if (position != -1) {
			if (overrideArray) {
				getItems().set(position, jsonObject);
			}
			notifyItemChanged(position);
		}
	}

	@Override
	public void onDataParsed(JSONArray array, boolean cached) {
		// Only warms cover bitmaps for the parsed items and leaves the rows unchanged. In flat
		// mode the array itself is the item list.
		final int cachedSectionsLength = array.length();
		if (cachedSectionsLength > 0) {
			JSONArray itemsArray;
			JSONObject section;
			for (int i = 0; i < cachedSectionsLength; i++) {
				itemsArray = null;
				if (!(loaded && singleSection)) {
					section = array.optJSONObject(i);
					if (section != null) {
						final JSONObject page = section.optJSONObject("page");
						if (page != null) {
							itemsArray = page.optJSONArray("list");
						}
					}
				} else {
					itemsArray = array;
				}
				if (itemsArray != null) {
					final int itemsLength = itemsArray.length();
					if (itemsLength > 0) {
						JSONObject item;
						for (int k = 0; k < itemsLength; k++) {
							item = itemsArray.optJSONObject(k);
							if (item != null) {
								// pre-decode the bitmap
								final JSONObject coverMedia = item.optJSONObject("coverMedia");
								if (coverMedia != null) {
									BitmapUtils.decodeFromJson(coverMedia);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the rows kept from an earlier load in place of the empty view. The caller redraws.
	 */
	private void onDataReceivedFromCache(List<JSONObject> cachedItems) {
		getItems().addAll(cachedItems);
		showEmptyView = false;
	}

	/**
	 * Puts the row at position, or at the end when the list is shorter. True when it went in at
	 * position, so that row is to be redrawn.
	 */
	private boolean insertItem(int position, JSONObject item) {
		// For a list of 5 rows, position 5 appends at the end and returns true, while position 6
		// appends and returns false.
		if (position >= 0 && position <= getItems().size()) {
			getItems().add(position, item);
			return true;
		}
		getItems().add(item);
		return false;
	}

	/**
	 * Falls back to the cached feed if nothing is loaded, updates the offline state and notifies the adapter
	 */
	@Override
	protected void onLoadSuccess(ApiFailure failure) {
		// Fallback order: the live rows, then the static cached rows, then the rows persisted
		// under "home_page_v1", and otherwise the empty view. Rows read from storage also refill
		// the static list.
		loadInProgress = false;
		if (getItems().size() == 0 && !Logger.cacheDisabled) {
			if (cachedFeedItems.size() == 0) {
				final ArrayList<JSONObject> items = stateCache.getItems("home_page_v1");
				if (items != null && items.size() > 0) {
					cachedFeedItems.addAll(new ArrayList<>(items));
					onDataReceivedFromCache(items);
				} else {
					showEmptyView = true;
				}
			} else {
				onDataReceivedFromCache(cachedFeedItems);
			}
		}
		hasMore = false;
		// handle an online to offline state on the loaded results
		setOffline(offlineMode, false, true);
		updateDecoration();
		notifyDataSetChanged();
		if (loadListener != null) {
			loadListener.onLoadFinished(failure);
		}
		stopRefreshing();
	}

	@Override
	public boolean isCachingEnabled() {
		// The base class's own caching is off. This adapter keeps its rows through cachedFeedItems
		// and stateCache instead.
		return false;
	}

	public void setSectionClickListener(FeedSectionClickListener sectionClickListener) {
		this.sectionClickListener = sectionClickListener;
	}

	public void setTopStoriesClickListener(PagedListAdapter.OnItemClickListener topStoriesClickListener) {
		// Also updates a stories holder that already exists, so its adapter uses the new listener
		// right away.
		this.topStoriesClickListener = topStoriesClickListener;
		if (topStoriesHolder != null && topStoriesHolder.adapter != null) {
			topStoriesHolder.adapter.setItemClickListener(topStoriesClickListener);
		}
	}

	public void refreshTopStories() {
		if (topStoriesHolder != null) {
			topStoriesHolder.reloadStories();
		}
	}

	/**
	 * Side padding that centres the feed in the container width on wide screens, for example
	 * (1600 - 1000) / 2 = 300 on each side.
	 */
	public static int getHorizontalPadding() {
		return Math.max(0, (DisplayUtils.getDisplayMetrics(CraftApplication.getInstance()).widthPixels - DeviceUtils2.getContainerWidth()) / 2);
	}

	public static int getHeaderSpacing() {
		// Zero marks the value as unread, so a resource that is itself 0 is read again on every
		// call.
		if (cachedHeaderSpacing == 0) {
			cachedHeaderSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
		}
		return cachedHeaderSpacing;
	}

	/**
	 * Holder for the newsletter digest row, spanning the full width. The switch is display-only,
	 * since it is neither clickable nor focusable. Tapping the feedback view opens a daily, weekly
	 * or off choice that is saved to the session. Tapping elsewhere on the row flips the switch
	 * without saving anything.
	 */
	public static class FollowCheckboxView extends BaseExploreHolder {

		View switchContainer;
		SwitchCompat notificationSwitch;
		View touchFeedbackView;
		TextView notificationTextView;
		String currentSetting;

		public FollowCheckboxView(final View root) {
			super(root);
			UiHelper.setFullSpan(root);
			switchContainer = root.findViewById(R.id.switch_container);
			notificationSwitch = (SwitchCompat) root.findViewById(R.id.notification_switch);
			notificationTextView = (TextView) root.findViewById(R.id.notification_text_view);
			touchFeedbackView = root.findViewById(R.id.touch_feedback_view);
			switchContainer.setVisibility(View.VISIBLE);
			currentSetting = SessionManager.getInstance().getDefaultDigestNotificationType();
			notificationSwitch.setChecked(!"off".equals(currentSetting));
			notificationSwitch.setClickable(false);
			notificationSwitch.setFocusable(false);
			final String[] items = new String[]{StringResources.getString(R.string.daily_newsletter_message),
					StringResources.getString(R.string.weekly_newsletter_message),
					StringResources.getString(R.string.off)};
			// Parallel to items: choice i saves values[i].
			final String[] values = new String[] {"daily", "weekly", "off"};

			touchFeedbackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String setting = SessionManager.getInstance().getDefaultDigestNotificationType();
					// preselect the current newsletter setting
					final int checked;
					if ("daily".equals(setting)) {
						checked = 0;
					} else if ("weekly".equals(setting)) {
						checked = 1;
					} else {
						checked = 2;
					}
					DialogHelper.showSingleChoiceDialog(root.getContext(), "", checked, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The switch is on for any saved value except "off".
							currentSetting = values[i];
							SessionManager.getInstance().setDefaultDigestNotificationType(currentSetting);
							notificationSwitch.setChecked(!"off".equals(currentSetting));
							dialogInterface.dismiss();
						}
					}, items);
				}
			});
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notificationSwitch.toggle();
				}
			});
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {

		}

		public static FollowCheckboxView getOrCreate(final ViewGroup viewsContainer, int viewId) {
			// Inflates and adds a holder when the container is empty. Otherwise it reuses the
			// holder stored as the first child's tag, and returns null if that tag is missing.
			FollowCheckboxView holder = null;
			if (viewsContainer.getChildCount() == 0) {
				View view = LayoutInflater.from(viewsContainer.getContext()).inflate(viewId, viewsContainer, false);
				holder = new FollowCheckboxView(view);
				viewsContainer.addView(holder.itemView);
				holder.itemView.setTag(holder);
			} else {
				Object tag = viewsContainer.getChildAt(0).getTag();
				if (tag != null && tag instanceof FollowCheckboxView) {
					holder = (FollowCheckboxView) tag;
				}
			}
			return holder;
		}
	};

	/**
	 * Holder for a titled section header, spanning the full width. A header with an empty title is
	 * hidden.
	 */
	public static class SectionHeaderViewHolder extends BaseExploreHolder {
		private TextView titleView;
		private ImageView flagView;
		private Space topSpace;

		public static SectionHeaderViewHolder create(ViewGroup viewsContainer) {
			View view = LayoutInflater.from(viewsContainer.getContext()).inflate(R.layout.list_item_home_section_header, viewsContainer, false);
			return new SectionHeaderViewHolder(view);
		}

		@SuppressWarnings("ConstantConditions")
		public SectionHeaderViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.text_view_title);
			flagView = (ImageView) view.findViewById(R.id.image_view_flag);
			topSpace = (Space) view.findViewById(R.id.top_space);
			UiHelper.setFullSpan(view);
		}

		@Override
		public void bind(JSONObject jsonObject, int position, PagedListAdapter.OnItemClickListener listener) {
			// With caching on, the stories row sits at position 0, so a header at position 1 drops
			// its top gap.
			if (cacheEnabled && position == 1) {
				topSpace.setVisibility(View.GONE);
			} else {
				topSpace.setVisibility(View.VISIBLE);
			}
			final String type = jsonObject.optString("sectionType");
			final String title = jsonObject.optString("title");
			if (TextUtils.isEmpty(title)) {
				itemView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
				if ("language".equals(type)) {
					// get the country flag
					String languageTag = jsonObject.optString("languageTag");
					// The flag comes from the part of the tag after the first hyphen, for example
					// "FR" in fr-FR. A tag with no region hides the flag.
					if (!TextUtils.isEmpty(languageTag) && languageTag.split("-").length > 1) {
						int flagRes = FlagResources.getFlagResource(languageTag.split("-")[1]);
						flagView.setImageResource(flagRes);
						flagView.setVisibility(View.VISIBLE);
					} else {
						flagView.setVisibility(View.GONE);
					}
				} else {
					flagView.setVisibility(View.GONE);
				}
				itemView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Offline message row, spanning the full width. Its button opens a new editor with
	 * "offlinemessage" as the source.
	 */
	public static class OfflineMessageViewHolder extends BaseExploreHolder {
		public OfflineMessageViewHolder(Activity activity, View itemView) {
			super(itemView);
			itemView.findViewById(R.id.offline_button_new_project).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					IntentLauncher.openNewEditor(activity, "offlinemessage");
				}
			});
			UiHelper.setFullSpan(itemView);
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {}
	}

	/**
	 * Empty full-span row standing in for a footer when a section has no next page.
	 */
	public class FooterPlaceholderViewHolder extends BaseExploreHolder {

		public FooterPlaceholderViewHolder(final View view) {
			super(view);
			UiHelper.setFullSpan(view);
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {

		}
	}

	/**
	 * Invite card shown at the top of the feed. It shows three avatar slots, filled with Facebook
	 * friends when a token exists. Inviting or closing hides it for good in the session and
	 * collapses it out of the list.
	 */
	public class InviteFriendsViewHolder extends BaseExploreHolder {

		private Button inviteButton;
		private View closeButton;
		private FrameLayout avatarsContainer;
		private JSONArray facebookFriends;
		int avatarSize = AppResources.getDimensionPixelSize(R.dimen.avatar_size_invite_friends_header);

		public void collapse() {
			// The card shrinks from its measured height to 0 over 300 ms, and only then is its item
			// removed.
			final ValueAnimator animator = ValueAnimator.ofInt(itemView.getMeasuredHeight(), 0);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// update the finalHeight to the animated value
					InviteFriendsViewHolder.this.itemView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
					InviteFriendsViewHolder.this.itemView.requestLayout();
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					// During a load the row is left in place, and onItemUpdated removes it once
					// the page is handled.
					if (loading) {
						pendingRemoveFirst = true;
					} else {
						removeFirstItem();
					}
				}
			});
			animator.start();
		}

		public InviteFriendsViewHolder(final View view) {
			super(view);
			// The avatars overlap by half their size, for example a size of 40 puts them at left
			// offsets 0, 20 and 40.
			int spacing = avatarSize / 2;
			inviteButton = (Button) view.findViewById(R.id.btn_invite_friends);
			closeButton = view.findViewById(R.id.btn_close);
			avatarsContainer = (FrameLayout) view.findViewById(R.id.avatars_container);
			UiHelper.setFullSpan(view);
			inviteButton.setOnClickListener(clicked -> {
				// Inviting works only inside HomeActivity, and the card collapses only when the
				// invite succeeds. Either way the card is flagged off in the session before the
				// call.
				if (view.getContext() instanceof HomeActivity) {
					showInviteCard = false;
					SessionManager.getInstance().setShowInviteFriendsHomeCard(false);
					((HomeActivity)view.getContext()).inviteFriends(new ContextApiCallback() {
						@Override
						public void onSuccess(ApiResponse response) {
							collapse();
							AnalyticsHelper.logEventAsync("Invite Friends Home", "User ID", SessionManager.getInstance().getUserId());
						}
					});
				} else {
					ToastUtils.showToastResource(view.getContext(), R.string.error_message_favorite);
				}
			});
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInviteCard = false;
					SessionManager.getInstance().setShowInviteFriendsHomeCard(false);
					collapse();
					AnalyticsHelper.logEventAsync("Invite Friends Home Dismiss", "User ID", SessionManager.getInstance().getUserId());
				}
			});
			for (int i = 0; i < 3; i++) {
				CustomImageView avatarView = new CustomImageView(view.getContext());
				avatarView.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
				UserAvatarUtils.loadAvatar(avatarView, null, avatarSize, avatarSize, true);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.START);
				if (i > 0) {
					params.leftMargin = i * spacing;
				}
				avatarsContainer.addView(avatarView, params);
			}
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
			// Friends are fetched through the Graph API once per holder. On error an empty array
			// is stored, so the request is not repeated.
			if (AccessToken.getCurrentAccessToken() != null && facebookFriends == null) {
				// load the user friends list
				new GraphRequest(AccessToken.getCurrentAccessToken(),
						"/me/friends"
						, null, HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response.getError() != null) {
							// error
							facebookFriends = new JSONArray();
						} else if (response.getJSONObject() != null) {
							facebookFriends = response.getJSONObject().optJSONArray("data");
							if (facebookFriends != null && facebookFriends.length() > 0) {
								// The first three friends fill the three avatar slots and any slot
								// without a friend is hidden. An empty friends list leaves the
								// placeholders as they are.
								for (int i = 0; i < 3; i++) {
									JSONObject friend = facebookFriends.optJSONObject(i);
									if (friend != null) {
										CustomImageView imageView = (CustomImageView) avatarsContainer.getChildAt(i);
										imageView.setVisibility(View.VISIBLE);
										imageView.loadUri(ImageRequest.getProfilePictureUri(friend.optString("id"), avatarSize, avatarSize))
												.setCircular().loadWithoutCallback();
									} else {
										avatarsContainer.getChildAt(i).setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}).executeAsync();
			}
		}
	}

	/**
	 * Holder for the stories row, spanning the full width. It wraps a nested RecyclerView driven
	 * by HomeTopStoriesAdapter and is filled from pendingCraftItems.
	 */
	public class TopStoriesViewHolder extends BaseExploreHolder {

		final RecyclerView recyclerView;
		final HomeTopStoriesAdapter adapter;

		public TopStoriesViewHolder(final View view) {
			super(view);
			recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
			adapter = new HomeTopStoriesAdapter(recyclerView);
			adapter.setItemClickListener(topStoriesClickListener);
			UiHelper.setFullSpan(view);
			loadPendingItems();
		}

		@Override
		public void bind(JSONObject jsonObject, int position, PagedListAdapter.OnItemClickListener listener) {
			adapter.setItemClickListener(topStoriesClickListener);
		}

		public void refreshStories() {
			if (adapter != null) {
				adapter.resetToPlaceholder();
			}
		}

		public void reloadStories() {
			if (adapter != null && recyclerView != null) {
				loadPendingItems();
			}
		}

		/**
		 * Load the pending items
		 */
		private void loadPendingItems() {
			// Fills the stories only when no refresh is running, some items are queued, and the
			// stories adapter holds at most one item.
			if (!isRefreshing() && pendingCraftItems.size() > 0 && adapter.getItems().size() <= 1) {
				adapter.appendItems(pendingCraftItems);
			}
		}
	}

	/**
	 * Spacer used for untitled headers (view type 21).
	 */
	public class EmptySpacerViewHolder extends SectionHeaderViewHolder {

		public EmptySpacerViewHolder(View view) {
			super(view);
			applyHeight(quarterSpacing);
		}

		void applyHeight(int height) {
			// On tablets the spacer spans all columns and is twice the given height.
			if (isTablet()) {
				StaggeredGridLayoutManager.LayoutParams lp =
						new StaggeredGridLayoutManager.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, height * 2);
				lp.setFullSpan(true);
				itemView.setLayoutParams(lp);
			} else {
				itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			}
		}

		@Override
		public void bind(JSONObject jsonObject, int position, PagedListAdapter.OnItemClickListener listener) {
			// Every case gives height 0 except a tablet with a followings section and both flags
			// off. That case gets quarterSpacing, doubled to 2 × quarterSpacing by applyHeight.
			if (topPaddingEnabled || cacheEnabled || (hasFollowingsSection() && !isTablet())) {
				applyHeight(0);
			} else if (hasFollowingsSection() && isTablet()) {
				applyHeight(quarterSpacing);
			} else {
				applyHeight(0);
			}
		}
	}

	/**
	 * Create-video card. Tapping the card or its button opens the editor on a new item tagged with
	 * the section's language.
	 */
	public class CreateVideoViewHolder extends BaseExploreHolder {
		private TextView title;
		CustomImageView avatarView;
		private TextView username;
		private TextView timeView;
		private Button getStartedButton;
		private View cardView;
		View.OnClickListener clickListener;
		String languageTag;

		public CreateVideoViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title_text_view);
			avatarView = (CustomImageView) itemView.findViewById(R.id.user_avatar);
			avatarView.removeTouchFeedbackView();
			username = (TextView) itemView.findViewById(R.id.username);
			timeView = (TextView) itemView.findViewById(R.id.time);
			getStartedButton = (Button) itemView.findViewById(R.id.user_area_btn_get_started);
			cardView = itemView.findViewById(R.id.card_view);
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						JSONObject item = ItemHelper.createNewItem("home");
						item.putOpt("languageTag", languageTag);
						item.putOpt("_forceOpenEditor", true);
						IntentLauncher.openCraftItem(activity, item, true, -1L);
					} catch (JSONException ex) {
						CrashReporter.logException(ex);
					}
				}
			};
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
			// The language tag stored here is the one the click listener puts on the new item, so
			// each bind updates it.
			languageTag = item.optString("languageTag");
			CraftLocale sectionLocale = CraftLocale.forLanguageTag(languageTag);
			UserAvatarUtils.loadCurrentUserAvatar(avatarView);
			String todayString = StringResources.getLocalizedString(sectionLocale, R.string.today);
			if (SessionManager.getInstance().isLoggedIn()) {
				JSONObject user = SessionManager.getInstance().getUser();
				username.setText(user.optString("name"));
			} else {
				username.setText("You");
			}
			timeView.setText(todayString);
			getStartedButton.setText(StringResources.getLocalizedString(sectionLocale, R.string.get_started));
			title.setText(StringResources.getLocalizedString(sectionLocale, R.string.create_new_craft_video, StringResources.getString(R.string.vertical_name)));
			cardView.setOnClickListener(clickListener);
			getStartedButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Sets the spacing around each row. The invite card, the checkbox row and the stories row get
	 * none. Headers, spacers and footers get side insets only. Cards get column-based gaps, using
	 * their row within the section from rowByPosition and the adapter's columnCount.
	 */
	public class GridItemDecoration extends RecyclerView.ItemDecoration {
		private int columns;
		int insetHalf = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
		private int gridGap;
		private int spacing;
		private boolean gridInsets;
		private boolean tablet;

		public GridItemDecoration(Context context, int gridGap, int spacing, int columns, boolean gridInsets, boolean tablet) {
			this.columns = columns;
			this.gridGap = gridGap;
			this.spacing = spacing;
			this.gridInsets = gridInsets;
			this.tablet = tablet;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view);
			if (position == -1 || getItemViewType(position) == 8) {
				outRect.set(0, 0, 0, 0);
				return;
			}
			if (getItemViewType(position) == 24 || getItemViewType(position) == 25) {
				outRect.set(0, 0, 0, 0);
				return;
			}
			// The number of rows that sit ahead of the first header: 2 with both top padding and
			// caching, 1 with either, 0 otherwise. Only a spacer at that position gets a top gap.
			int emptyStateCells = topPaddingEnabled && cacheEnabled ? 2 : (topPaddingEnabled || cacheEnabled  ? 1 : 0);
			if (getItemViewType(position) == 6 || getItemViewType(position) == 21 || getItemViewType(position) == 11) {
				// headers, spacers and footers only get the side insets
				if (position == emptyStateCells && getItemViewType(position) == 21) {
					outRect.set(gridGap, gridGap, gridGap, 0);
				} else {
					outRect.set(gridGap, 0, gridGap, 0);
				}
				return;
			}
			// Cards without a map entry fall back to their adapter position for the column
			// calculation.
			Integer pos = rowByPosition.get(position);
			int rowPosition = pos != null && pos > -1 ? pos : position;
			int column = rowPosition % columnCount;

			if (gridInsets) {
				if (tablet) {
					if (column == 0) {
						outRect.left = gridGap;
					} else if (column == columnCount - 1) {
						outRect.right = gridGap;
					}
				}
				if (column >= 1) {
					// Inner sides get gridGap divided by the column count, capped at 2. With two
					// columns and gridGap 8, column 0 gets right 4 and column 1 gets left 4. With
					// three columns a middle card gets 4 on both sides.
					outRect.left = gridGap / (columnCount <= 2 ? columnCount : 2);
				}
				if (column < columnCount - 1) {
					outRect.right = gridGap / (columnCount <= 2 ? columnCount : 2);
				}
				if (rowPosition < columnCount) {
					outRect.top = insetHalf / 2;
				}
				outRect.bottom = spacing;
			} else {
				// The gap is split evenly across columns. With three columns and gridGap 9: column
				// 0 gets left 0, right 6; column 1 gets left 3, right 3; column 2 gets left 6,
				// right 0.
				outRect.left = (column * gridGap) / columnCount;
				outRect.right = gridGap - ((column + 1) * gridGap) / columnCount;
				if (rowPosition >= columnCount) {
					outRect.top = spacing;
				}
			}
			// don't add the top space if the item is in the first row or the second after the header
			if ((topPaddingEnabled || cacheEnabled) && getItemViewType(position) == 2 && (position - 1 < columnCount ||
					(hasFollowingsSection() && !tabletLayout && position == 2))) outRect.top = 0;
		}
	}

	/**
	 * Always gives zero offsets and ignores its constructor arguments. Staggered cards get their
	 * spacing from the margins FeedItemViewHolder sets on staggered layout params.
	 */
	public class StaggeredGridItemDecoration extends RecyclerView.ItemDecoration {
		private int columns;
		int halfSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);

		private int gap;
		private int topOffset;
		private boolean hasEdges;
		private boolean hasHeader;
		private Context context;

		public StaggeredGridItemDecoration(Context context, int gap, int spacing, int columns, boolean hasEdges, boolean hasHeader) {
			this.context = context;
			this.columns = columns;
			this.gap = gap;
			this.topOffset = 0;
			this.hasEdges = false;
			this.hasHeader = false;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.set(0,0,0,0);
		}
	}

	public interface FeedActionListener {
		/**
		 * Reaction taps from a card, carrying the card's resolved item and bound position.
		 */
		void onAddReactionClicked(JSONObject item, int adapterPosition);
		void onReactionClicked(JSONObject object, int adapterPosition, String name);
	}

	public interface FeedItemListener {
		/**
		 * Share and favorite taps from a card. savedRootSection reports whether the card's root is
		 * saved in a collection folder.
		 */
		void onShareClicked(JSONObject item, int adapterPosition);

		void onFavoriteClicked(JSONObject item, int adapterPosition, View v, boolean savedRootSection);
	}

	public interface FeedSectionClickListener {
		/**
		 * Receives a footer title tap with the footer JSON and the holder that showed it.
		 */
		void onSectionClick(JSONObject section, FeedSectionInfo info);
	}

	/**
	 * Holder for a feed card. It keeps both the raw item and the item returned by
	 * resolveCraftItem. Taps forward the resolved item and the position from the last bind. The
	 * image sits at full expanded height inside a container held at the collapsed height, so the
	 * scroll parallax and the expand animation move the image within it.
	 */
	public class FeedItemViewHolder extends BaseExploreHolder {

		public JSONObject item;
		JSONObject resolvedItem;
		int position;
		private ReactionsContainerView reactionsView;
		private View reactionsScrollView;
		private final View reactionsLayout;
		private final View reactionsGradient;
		CardView cardView;
		private View titleContainer;
		private View userArea;
		private View statsContainer;
		private View actionsContainer;
		private RelativeLayout contentLayout;
		private ImageView flagView;
		private TextView titleView;
		private TextView subtitleView;
		private TextView timeView;
		private TextView usernameView;
		private UserAvatarImageView avatarView;
		private CustomImageView imageView;
		View imageContainer;
		private View separator;
		boolean savedRoot;
		private boolean coverLoaded = false;
		boolean canEdit = true;
		boolean bound = false;
		Rect bounds = new Rect();

		int statsHeight = 0;
		int actionsHeight = 0;

		private int collapsedHeight = -1;
		private int expandedHeight = -1;
		public boolean animating = false;
		private int animationDuration = 300;
		View playIcon;

		public FeedItemViewHolder(View view, int width, int height, int columns) {
			super(view);
			if (view != null && view.getLayoutParams() != null &&
					StaggeredGridLayoutManager.LayoutParams.class.isInstance(view.getLayoutParams())) {
				// Staggered cards get an equal margin on every side, since the staggered
				// decoration adds none.
				int margin = FeedAdapter.getHeaderSpacing();
				((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).setMargins(margin, margin, margin, margin);
			}
			statsHeight = AppResources.getDimensionPixelSize(R.dimen.home_grid_card_stats_container_height);
			actionsHeight = AppResources.getDimensionPixelSize(R.dimen.home_grid_card_actions_container_height);
			cardView = (CardView) view.findViewById(R.id.card_view);
			// Multi-column cards get a 2 dp elevation and corner radius, and the full-card divider
			// is hidden.
			if (columns > 1) {
				float elevation = DisplayUtils.dpToPx(view.getContext(), 2);
				cardView.setCardElevation(elevation);
				cardView.setRadius(elevation);
				view.findViewById(R.id.fullcard_divider).setVisibility(View.INVISIBLE);
			}
			reactionsLayout = view.findViewById(R.id.reactions_container_layout);
			reactionsGradient = view.findViewById(R.id.reactions_scroll_gradient);
			// Same ratio as cardAspectRatio, for example a width of 516 gives an expanded height
			// of 387.
			expandedHeight = Math.round(width / 1.3333334f);
			collapsedHeight = gridImageHeight;
			imageContainer = view.findViewById(R.id.image_view_container);
			imageContainer.getLayoutParams().width = width;
			imageContainer.getLayoutParams().height = collapsedHeight;
			imageView = (CustomImageView) view.findViewById(R.id.image_view);
			imageView.removeTouchFeedbackView();
			imageView.setVideoAutoPlayable(false);
			imageView.getLayoutParams().width = width;
			imageView.getLayoutParams().height = expandedHeight;
			playIcon = view.findViewById(R.id.cover_photo_icon_play);
			// Writes the adapter-level field, so it always refers to the favorite button of the
			// most recently created card.
			favoriteButtonContainer = view.findViewById(R.id.btn_favorite_container);
			favoriteButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// forward the favorite click
					if (itemListener != null) {
						itemListener.onFavoriteClicked(resolvedItem, position, v, savedRoot);
					}
				}
			});
			titleView = (TextView) view.findViewById(R.id.title_text_view);
			subtitleView = (TextView) view.findViewById(R.id.text_view_subtitle);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tracks a recommended view only when the tapped card came from the
					// "followings" section.
					if (itemClickListener != null) {
						itemClickListener.onItemClick(resolvedItem, position, FeedItemViewHolder.this);
					}
					if (resolvedItem != null) {
						final String sectionType = resolvedItem.optString("_homeSection");
						final long rootId = resolvedItem.optLong("rootId");
						if ("followings".equals(sectionType)) {
							EventTracker.track("viewRecommended", "rootId", rootId);
						}
					}
				}
			};
			cardView.setOnClickListener(clickListener);
			timeView = (TextView) view.findViewById(R.id.time);
			usernameView = (TextView) view.findViewById(R.id.username);
			avatarView = (UserAvatarImageView) view.findViewById(R.id.user_avatar);
			avatarView.removeTouchFeedback();

			titleContainer = view.findViewById(R.id.title_container);
			userArea = view.findViewById(R.id.user_area);
			statsContainer = view.findViewById(R.id.stats_container);
			actionsContainer = view.findViewById(R.id.actions_container);
			contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
			flagView = (ImageView) view.findViewById(R.id.image_view_flag);
			reactionsView = (ReactionsContainerView) view.findViewById(R.id.reactions_container);
			reactionsView.setShowLikePlaceholder(true);
			reactionsScrollView = view.findViewById(R.id.reactions_container_scroll_view);
			reactionsView.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsListener() {
				@Override
				public void onShareClicked(View v) {
					if (itemListener != null) {
						itemListener.onShareClicked(resolvedItem, position);
					}
				}

				@Override
				public void onFavoriteClicked(View v) {
					if (itemListener != null) {
						itemListener.onFavoriteClicked(resolvedItem, position, reactionsView.getBtnFavoriteIconImageView(), savedRoot);
					}
				}

				@Override
				public void onAddReactionClicked(View v) {
					if (actionListener != null) {
						actionListener.onAddReactionClicked(resolvedItem, position);
					}
				}

				@Override
				public void onReactionClicked(View v, String reactionLabel) {
					if (actionListener != null) {
						actionListener.onReactionClicked(resolvedItem, position, reactionLabel);
					}
				}
			});
			separator = view.findViewById(R.id.separator);
			playIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AnalyticsHelper.logEventAsync("Experience Play", "From", "Home");
					VideoPlayerActivity.sharedPlayerView = null;
					// Playback starts from the raw item, not the resolved one.
					VideoPlayerActivity.start(getContext(), item, null);
				}
			});
		}

		@Override
		public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener listener) {
			// Item, resolved item and position are stored before anything else, because every
			// click listener reads these fields.
			bound = true;
			this.item = item;
			imageView.clearRequest();
			savedRoot = CollectionFolderCache.isSavedRoot(item.optLong("rootId", 0));
			resolvedItem = resolveCraftItem(item);
			this.position = position;
			canEdit = ItemHelper.canEdit(resolvedItem);
			// The play icon is shown only when the resolved item is editable.
			if (canEdit) {
				playIcon.setVisibility(View.VISIBLE);
			} else {
				playIcon.setVisibility(View.GONE);
			}
			final String languageTag = resolvedItem.optString("languageTag");
			CraftLocale sectionLocale = CraftLocale.forLanguageTag(languageTag);
			bindLocale(sectionLocale);
			if (actionsContainer != null) {
				UiHelper.applyLayoutDirection(actionsContainer, sectionLocale);
			}
			coverLoaded = false;
			final JSONObject coverMediaJsonObject = resolvedItem.optJSONObject("coverMedia");
			if (coverMediaJsonObject != null) {
				int width = imageView.getLayoutParams().width;
				// The cover loads at full expanded height. coverLoaded flips only when the load
				// succeeds.
				imageView.loadJson(coverMediaJsonObject, width, expandedHeight).load(new Callback() {
					@Override
					public void onSuccess() {
						coverLoaded = true;
					}

					@Override
					public void onError() {

					}
				});
			} else {
				imageView.clearAll();
			}
			// Flags appear only in the "others" section. Outside it the flag is INVISIBLE and
			// keeps its space, while a missing region inside it uses GONE.
			if (isOthersSection(position)) {
				if (!TextUtils.isEmpty(languageTag) && languageTag.split("-").length > 1) {
					// get the country flag
					int flagRes = FlagResources.getFlagResource(languageTag.split("-")[1]);
					flagView.setImageResource(flagRes);
					flagView.setVisibility(View.VISIBLE);
				} else {
					flagView.setVisibility(View.GONE);
				}
			} else {
				flagView.setVisibility(View.INVISIBLE);
			}
			String title = resolvedItem.optString("title", null);
			if (TextUtils.isEmpty(title)) {
				title = StringResources.getLocalizedString(sectionLocale, R.string.untitled);
			}
			titleView.setText(title);
			String subtitle = resolvedItem.optString("subtitle", null);
			if (!TextUtils.isEmpty(subtitle)) {
				// Lowercased with the default locale, not the section's.
				subtitleView.setText(subtitle.toLowerCase());
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}
			CraftItemFragment.bindCounters(resolvedItem, null, null, null, statsContainer);
			long timestamp = resolvedItem.optLong("created");
			if (timestamp > 0) {
				timeView.setVisibility(View.VISIBLE);
				String createdDate = StringUtils.formatRelativeDate(sectionLocale, timestamp);
				timeView.setText(createdDate);
			} else {
				timeView.setVisibility(View.GONE);
			}
			final JSONObject user = resolvedItem.optJSONObject("author");
			avatarView.clearImage();
			if (user != null) {
				avatarView.setUser(user, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true)
						.clearTransformation();
				String username = user.optString("name");
				usernameView.setText(StringResources.getLocalizedString(sectionLocale, R.string.by_user, username));
				userArea.setVisibility(View.VISIBLE);
			} else {
				usernameView.setText("");
				userArea.setVisibility(View.GONE);
			}
			// Reactions come from the raw item, unlike the other fields, which come from the
			// resolved item.
			reactionsView.bindReactions(item, SessionManager.getInstance().getUserIdValue());
		}
		public void updateReactions(JSONObject item) {
			reactionsView.bindReactions(item, SessionManager.getInstance().getUserIdValue());
		}

		public CustomImageView getImageView() {
			return imageView;
		}

		public Animator animateToCollapsed(Animator animator) {
			// animate to collapsed height
			AnimatorSet set = new AnimatorSet();
			ValueAnimator heightAnimator = ValueAnimator.ofInt(imageContainer.getHeight(), collapsedHeight);
			heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int animatedValue = (Integer) valueAnimator.getAnimatedValue();
					imageContainer.getLayoutParams().height = animatedValue;
					imageContainer.requestLayout();
				}
			});
			heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			if (animator != null) {
				set.playTogether(animator, heightAnimator);
			} else {
				set.play(heightAnimator);
			}
			return set;
		}

		public void animateToExpanded(Animator animator, final Animator.AnimatorListener listener) {
			// Falls back to the container's current height if the collapsed height was never set.
			if (collapsedHeight == -1) {
				this.collapsedHeight = imageContainer.getHeight();
			}
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(imageView, "translationY", imageView.getTranslationY(), 0);
			translateAnimator.setDuration(animationDuration);
			ValueAnimator heightAnimator = ValueAnimator.ofInt(imageContainer.getHeight(), expandedHeight);
			heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// update the finalHeight to the animated value
					int animatedValue = (Integer) valueAnimator.getAnimatedValue();
					imageContainer.getLayoutParams().height = animatedValue;
					imageContainer.requestLayout();
				}
			});
			heightAnimator.setDuration(animationDuration);
			heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			// animating stays true from start until the height animator ends or is cancelled, so
			// the scroll parallax leaves this card alone meanwhile. The caller's listener hears
			// only those two events.
			heightAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					animating = false;
					if (listener != null) {
						listener.onAnimationCancel(animation);
					}
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					animating = false;
					if (listener != null) {
						listener.onAnimationEnd(animator);
					}
				}
			});
			if (animator != null) {
				set.playTogether(animator, heightAnimator, translateAnimator);
			} else {
				set.playTogether(heightAnimator, translateAnimator);
			}
			animating = true;
			set.start();
		}
	}
}

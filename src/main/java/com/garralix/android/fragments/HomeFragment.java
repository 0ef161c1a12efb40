/*
 * Runs the home feed screen. It builds a feed list under a splash header, which animates down to a
 * compact background, and a search bar card that scrolls with the list and folds away its row of
 * top searches. A settings button can travel along an arc to open an overlay. A broadcast
 * receiver, registered on attach, keeps the feed in step with item updates, follow changes and
 * reaction changes; reloads that arrive while the screen is hidden are kept as pending flags and
 * run from onResume or setUserVisibleHint. Card taps go through startItemTransition, which counts
 * finished scroll and expand steps in itemCounter before opening the item, and reactions are shown
 * locally before a background request confirms or reverts them.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CraftItemListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.Logger;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.components.IconTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment passes itself, as the selector callback, to both collection popup calls made from
 * onFavoriteClicked, so popup results come back to onItemToggled and onDismissed.
 */
public class HomeFragment extends HomeBaseFragment implements ActionsView.FavoriteSelectorListener {

    /**
     * The splash background view gets the same animated height as the splash in
     * animateSplashIntro; the mask is slid to splashOffset there and then moved by the scroll
     * listener relative to that offset.
     */
    View splashBgView;
    View splashBgMask;

    AppCompatImageView logoImage;
    /**
     * Filled once by getCenterPoint and reused after that, so the target of the settings
     * transition never changes for the life of the view.
     */
    Point centerPoint;
    View animationMask;
    /**
     * Holds the settings transition that is running or last ran, so cancelAnimations can stop it
     * before a new one starts on the same views.
     */
    AnimatorSet transitionAnimator;
    private boolean showCategories;

    private boolean hasSpeechSupport;
    private AppBarLayout appBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FeedAdapter feedAdapter;
    private View rootView;
    private View settingsBackground;
    private boolean hasAccountMenu;

    /**
     * Callbacks are dispatched by action through BroadcastManagerHelper.ActionReceiver; only the
     * actions listed in onAttach arrive here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {
        // Starts true, so the first onFollowingsUpdate after creation never reloads the feed;
        // every call sets it false at the end.
        boolean skipReload = true;

        @Override
        public void onItemUpdate(Intent intent, long itemId, long rootId, long offlineId) {
            try {
                // The updated item travels as a JSON string extra. A missing extra or bad JSON
                // throws here, the exception is logged, and the feed keeps its old copy of the
                // item.
                String jsonString = intent.getStringExtra("ApiService.CRAFT_ITEM_JSON");
                JSONObject item = new JSONObject(jsonString);

                feedAdapter.updateItem(item, true);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        @Override
        public void onItemUpdateError(Intent intent, long itemId, long rootId, long offlineId) {

        }

        @Override
        public void onItemDelete(Intent intent, long itemId, long rootId, long offlineId, boolean isPublished) {

        }

        @Override
        public void onTopQueriesShouldRefresh(Intent intent) {
            setupSearchBar();
        }

        @Override
        public void onLocaleChanged(Intent intent) {
            setupSearchBar();
        }

        @Override
        public void onTopQueriesRefreshed(Intent intent) {
            // The settings button is shown only when the account menu is enabled and at least one
            // pending request exists; an empty or null list hides it.
            if (hasAccountMenu) {
                ArrayList<JSONObject> pendingRequests = CraftApplication.getInstance().getPendingRequests();
                if (pendingRequests != null && pendingRequests.size() > 0) {
                    settingsButton.setVisibility(View.VISIBLE);
                } else {
                    settingsButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReactionsManagerUpdated(Intent intent) {
            // While Logger.isPaused is set, reaction manager updates do not redraw the feed.
            if (!Logger.isPaused) {
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onToggleFollow(Intent intent, String followType, String resourceId, boolean isFollowing) {
            if ("search_query".equals(followType)) {
                if (feedAdapter != null) {
                    // The spinner is turned on at once, even when the reload itself waits for the
                    // counter to reach 0 or is deferred.
                    swipeRefreshLayout.setRefreshing(true);
                    // The feed reloads only once FollowApi.pendingSearchQueries reads 0. While hidden or
                    // during search, the reload is deferred to applyPendingUpdates.
                    if (FollowApi.pendingSearchQueries.get() == 0) {
                        if (isVisible() && getUserVisibleHint() && !isSearchFocused()) {
                            reloadFeed();
                        } else {
                            pendingFeedReload = true;
                        }
                    }
                }
            }
        }

        @Override
        public void onFollowingsUpdate(Intent intent) {
            // Only users who follow at least one search query get a reload from a followings
            // update.
            if (FollowApi.countFollowingOfType("search_query") > 0) {
                if (!skipReload) {
                    if (feedAdapter != null && !feedAdapter.isLoadInProgress() && !Logger.isPaused) {
                        // Because this sits inside the !skipReload check, the second argument is
                        // always true here, so this resets the feed with a refresh. It is skipped
                        // while a load is running or Logger.isPaused is set.
                        updateFeedLoading(false, !skipReload);
                    }
                }
            }
            skipReload = false;
        }

        @Override
        public void onHomeShouldRefresh(Intent intent) {
            reloadFeed();
        }
    };

    /**
     * Created with the fragment and used by submitItemReaction to post the revert after an
     * exception; onDestroy clears its queued messages.
     */
    Handler handler = new Handler();
    /**
     * Set in onCreateView to the action bar height minus 10 px. It is the top position a tapped
     * card is scrolled to before it opens, and the upper limit of headerOffset in the scroll
     * listener.
     */
    private int listTopOffset = 0;
    private TextView badgeText;
    private Long userId;
    private View clearIcon;
    /**
     * -1 means not measured yet; updateHeaderHeight fills it on first use.
     */
    private int headerHeight = -1;
    int searchBarHeight = 0;
    int categoriesHeight = 0;
    int totalHeaderHeight = 0;
    /**
     * Set when a follow change asks for a reload while the screen is hidden or search is open;
     * applyPendingUpdates consumes it.
     */
    boolean pendingFeedReload = false;
    /**
     * The first onNewIntent only sets this flag, so the intent that comes with the first attach
     * does not reset the feed.
     */
    private boolean attachedOnce = false;
    private boolean receiverRegistered = false;
    /**
     * False until the splash intro ends. Before that the scroll listener leaves the alpha of the
     * settings button and the craft log view alone, so they stay hidden.
     */
    private boolean headerRevealed = false;
    int centerY = 0;
    int centerX = 0;
    int toolbarSize = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
    /**
     * Carries only the delayed splash intro, so onDetach can drop it without touching other
     * handlers.
     */
    private Handler delayHandler = new Handler();
    private String transitionCoverPhoto;
    private String transitionTitle;
    private String transitionUserArea;
    private String transitionFavoriteContainer;
    private String transitionToolbar;
    private String transitionAppBar;
    private String transitionReactionsContainer;
    private String transitionSeparatorLine;
    private String transitionViewCount;

    /**
     * Targets a point half a toolbar in from the bottom right corner of the display. For example,
     * a 1080 by 1920 display with a 112 px toolbar gives (1024, 1864). Both coordinates and the
     * Point are computed once, and the same values are returned after that.
     */
    public Point getCenterPoint() {
        Point displaySize = DisplayUtils.getDisplaySize(getActivity());
        if (centerY == 0) {
            centerY = displaySize.y - toolbarSize / 2;
        }
        if (centerX == 0) {
            centerX = displaySize.x - toolbarSize / 2;
        }
        if (centerPoint == null) {
            centerPoint = new Point(centerX, centerY);
        }
        return centerPoint;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public String getTrackingName() {
        return "Home View";
    }

    /**
     * Runs the reverse settings transition. When canAnimate is false, nothing runs and the adapter
     * is never called.
     */
    public void hideAnimated(AnimatorListenerAdapter adapter) {
        if (canAnimate()) {
            animateSearchTransition(false, adapter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; it decides whether the settings button is wired up in
        // onCreateView or hidden.
        hasAccountMenu = CraftApplication.fromContext(getActivity()).getCraftType().isAccountMenuEnabled();

        // Only a fragment hosted in a parent container is retained, so only then can onCreateView
        // find an existing rootView and return it.
        if (hasParentContainer()) {
            setRetainInstance(true);
        }

    }

    private View splashView;
    private TextView splashTitleText;
    private View craftLogView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a retained instance the same view is returned, so listeners and animations are set
        // up only once; the emoji dialog is made again, as a dialog needs the current activity.
        if (rootView != null) {
            emojiPicker = new EmojiconDialog(getContext());
            return rootView;
        }

        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.fragment_home, null);

        // prepareHomeScreen runs before showCategories is read; the value is later passed to the
        // FeedAdapter constructor.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).prepareHomeScreen();
            showCategories = ((HomeActivity) getActivity()).shouldShowCategories();
        }

        animationMask = rootView.findViewById(R.id.btn_animation_mask);
        settingsButton = rootView.findViewById(R.id.btn_settings_header);
        settingsBackground = rootView.findViewById(R.id.btn_settings_header_background);

        if (hasAccountMenu) {
            if (DeviceUtils.isLollipopOrLater()) {
                // A large Z keeps the button drawn above the other views while the transition
                // moves it across the screen.
                settingsButton.setZ(1000);
            }
            // On Lollipop and later, the overlay opens only after the forward transition ends; on
            // older devices it opens at once, with no animation.
            settingsButton.setOnClickListener(v -> {

                if (DeviceUtils.isLollipopOrLater()) {
                    animateSearchTransition(true, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).showOnboardingOverlay();
                            }
                        }
                    });
                } else {
                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).showOnboardingOverlay();
                    }
                }
            });
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        // Decides whether the mic icon is shown, both here and later in setSearchText.
        hasSpeechSupport = DeviceUtils2.hasSpeechRecognizer(getContext());

        scrollTopMask = rootView.findViewById(R.id.scroll_top_bg_mask);
        scrollTopMaskShadow = rootView.findViewById(R.id.scroll_top_bg_mask_shadow);
        scrollTopMask.setVisibility(View.INVISIBLE);
        // The header starts pinned; the scroll listener collapses the top-searches row only while
        // this is true.
        toolbarPinned = true;
        searchBarHeight = AppResources.getDimensionPixelSize(R.dimen.search_bar_size);
        categoriesHeight = AppResources.getDimensionPixelSize(R.dimen.search_bar_categories_size);
        // For example, a 56 px search bar and a 48 px categories row give a 104 px total; the
        // scroll listener grows the card back to this total at the top of the list.
        totalHeaderHeight = searchBarHeight + categoriesHeight;
        // getHeaderView returns animationMask, which was found above, so this check needs that
        // lookup to run first.
        animateTransitions = DeviceUtils.canAnimateTransitions(getHeaderView());
        listTopOffset = UiHelper.getActionBarHeight(getContext()) - 10;
        emojiPicker = new EmojiconDialog(getContext());
        userId = SessionManager.getInstance().getUserIdValue();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mainContent = rootView.findViewById(R.id.main_content);
        // A fixed size, a 20-item view cache and a high-quality drawing cache are set before any
        // adapter is attached.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        backgroundHeaderView = rootView.findViewById(R.id.background_header_view);

        scrollToTopOfList(recyclerView);

        // Turning off change animations makes updateItem and notifyItemChanged rebind cards in
        // place instead of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        searchBarCard = (CardView) rootView.findViewById(R.id.search_bar_view);
        topSearchesScrollView = searchBarCard.findViewById(R.id.top_searches_scroll_view);
        topHeaderContainer = rootView.findViewById(R.id.top_header_container);

        // Before Lollipop the card heights come from the first real layout instead of the
        // dimension resources. With a measured card of 110 px and a 48 px categories row, a pinned
        // header gets a 62 px search bar.
        if (!DeviceUtils.isLollipopOrLater()) {
            searchBarCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Removed first, so the listener runs only on the first layout pass.
                    UiHelper.removeLayoutListener(searchBarCard, this);

                    totalHeaderHeight = searchBarCard.getMeasuredHeight();

                    // if categories are pinned - always start search bar with only basic search bar size
                    // otherwise set total height
                    if (toolbarPinned) {
                        searchBarHeight = totalHeaderHeight - categoriesHeight;
                    } else {
                        searchBarHeight = totalHeaderHeight;
                    }

                    searchBarCard.getLayoutParams().height = totalHeaderHeight;
                    searchBarCard.requestLayout();
                }
            });

        }

        // Only with the collapsingHeader role and a HomeActivity is an offset listener set;
        // without it, the offset block in onScrolled is skipped.
        if (AccessRoles.collapsingHeader && getActivity() instanceof HomeActivity) {
            offsetListener = ((HomeActivity) getActivity()).getTabsOffsetListener();
        }

        // Never intercepts, so every touch goes on to the list items.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }
        });

        // moves the splash header, search bar and top searches along with the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int lastScrollY;
            // searchBarTarget is the card height the next applySearchBarHeight will set.
            // topSearchesOffset is how far the top-searches row has been pushed up since the
            // header scrolled off.
            int searchBarTarget = 0;
            int topSearchesOffset = 0;
            // Card elevation ranges from 2 dp at the top of the list to 8 dp once the header has
            // scrolled away.
            float normalElevationOffset = DisplayUtils.dpToPx(getContext(), 2);
            float maxElevationOffset = DisplayUtils.dpToPx(getContext(), 8);

            // Requests layout only when the height really changes, so repeated scroll events do
            // not relayout the card.
            private void applySearchBarHeight() {
                if (searchBarCard.getLayoutParams().height != searchBarTarget) {
                    searchBarCard.getLayoutParams().height = searchBarTarget;
                    searchBarCard.requestLayout();
                }
            }

            // Values at or above the maximum are ignored here, because applyScroll sets the
            // maximum itself; negative values become 0.
            private void applyElevation(float desiredElevation) {
                if (desiredElevation < maxElevationOffset) {
                    if (desiredElevation < 0) {
                        desiredElevation = 0;
                    }
                    searchBarCard.setCardElevation((int) desiredElevation);
                }
            }

            // Handles three cases of the accumulated scroll: at the top, inside the header, and
            // past the header.
            private void applyScroll(final int tempScrollY, int dy) {

                updateHeaderHeight();

                // Elevation rises in a straight line with scroll. At 2 px per dp (4 px to 16 px),
                // with a 200 px header and 100 px of scroll, the result is 4 + 12 * 0.5 = 10 px.
                float recommendedCardElevation = normalElevationOffset + ((maxElevationOffset - normalElevationOffset) * ((float) tempScrollY / (float) headerHeight));

                // Once past the maximum, the maximum is set only if it differs from the current
                // elevation, so it is not set again on every event.
                if (recommendedCardElevation >= maxElevationOffset && searchBarCard.getCardElevation() != maxElevationOffset) {
                    searchBarCard.setCardElevation((int) maxElevationOffset);
                } else {
                    applyElevation(recommendedCardElevation);
                }

                // At the top, every translation is cleared and the card returns to the full header
                // height.
                if (tempScrollY == 0) {
                    lastScrollY = tempScrollY;

                    topHeaderContainer.setTranslationY(0);
                    searchBarCard.setTranslationY(0);
                    searchBarTarget = totalHeaderHeight;
                    applySearchBarHeight();
                    topSearchesOffset = 0;
                    topSearchesScrollView.setTranslationY(0);
                    return;
                }

                // Inside the header, the header and the card move up one to one with the scroll;
                // 80 px of scroll gives a translation of -80.
                if (tempScrollY < headerHeight) {
                    lastScrollY = tempScrollY;
                    topHeaderContainer.setTranslationY(-tempScrollY);
                    searchBarCard.setTranslationY(-tempScrollY);
                    searchBarTarget = totalHeaderHeight;
                    applySearchBarHeight();
                    topSearchesOffset = 0;
                    topSearchesScrollView.setTranslationY(0);
                    return;
                }

                // Past the header, both stay at -headerHeight; the check skips setting the same
                // value again.
                if (tempScrollY >= headerHeight) {
                    if (topHeaderContainer.getTranslationY() != -headerHeight) {
                        lastScrollY = headerHeight;
                        topHeaderContainer.setTranslationY(-headerHeight);
                        searchBarCard.setTranslationY(-headerHeight);
                    }

                    if (toolbarPinned) {

                        // Keeps the target between the plain search bar height and the full header
                        // height.
                        if (searchBarTarget > totalHeaderHeight) {
                            searchBarTarget = totalHeaderHeight;
                        } else if (searchBarTarget < searchBarHeight) {
                            searchBarTarget = searchBarHeight;
                        }

                        // Once the row has moved its full height, it stays hidden and the card
                        // shrinks to the plain search bar height.
                        if (topSearchesOffset >= categoriesHeight) {
                            if (topSearchesScrollView.getTranslationY() != -categoriesHeight) {
                                topSearchesScrollView.setTranslationY(-categoriesHeight);
                                searchBarTarget = searchBarHeight;
                                applySearchBarHeight();
                            }
                        } else if (topSearchesOffset < categoriesHeight) {
                            topSearchesScrollView.setTranslationY(-topSearchesOffset);
                            applySearchBarHeight();
                        }

                        // Lowered by dy after it has been applied, so it takes effect on the next
                        // event and is clamped then. Scrolling down 10 px shrinks it by 10 px;
                        // scrolling up grows it.
                        searchBarTarget -= dy;

                    }
                    // Grows with every event past the header, pinned or not.
                    topSearchesOffset += dy;
                }
            }

            // accumulatedDy is the scroll distance counted by this listener; previousAccumulated
            // and headerOffset drive the offset reported to offsetListener.
            int accumulatedDy = 0;
            int previousAccumulated;
            int headerOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int vertScrollOffset = recyclerView.computeVerticalScrollOffset();

                // reset accumulated scroll
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    accumulatedDy = 0;
                }

                // An upward scroll when the total is 0 is ignored, so the total never starts below
                // zero: a total of 0 with dy -5 stays 0.
                if (dy >= 0 || accumulatedDy != 0) {
                    accumulatedDy += dy;
                }

                // The header math uses this accumulated distance, not the list's own offset.
                int tempScrollY = accumulatedDy;

                // backgroundHeight is 0 until measured; it is measured here if it is still 0.
                if (backgroundHeight == 0) {
                    backgroundHeight = backgroundHeaderView.getMeasuredHeight();
                }

                if (vertScrollOffset <= 0) {

                    // at top
                    splashView.setTranslationY(0);
                    // The mask goes back to splashOffset, where the splash intro left it.
                    splashBgMask.setTranslationY(splashOffset);
                    scrollTopMask.setTranslationY(0);
                    logoImage.setRotation(0);

                    if (headerRevealed) {
                        settingsButton.setAlpha(1);
                        if (craftLogView != null) {
                            craftLogView.setAlpha(1);
                            if (craftLogView.getVisibility() != View.VISIBLE) {
                                craftLogView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if (accumulatedDy > backgroundHeight) {
                    float headerTranslationY = -(backgroundHeight * 0.3f);
                    float bgMaskTranslationY = -(backgroundHeight * 0.15f);

                    splashView.setTranslationY(headerTranslationY);
                    splashBgMask.setTranslationY(splashOffset - bgMaskTranslationY);
                    logoImage.setRotation(180);

                    if (headerRevealed) {
                        settingsButton.setAlpha(0);
                        if (craftLogView != null) {
                            craftLogView.setAlpha(0);
                            if (craftLogView.getVisibility() != View.GONE) {
                                craftLogView.setVisibility(View.GONE);
                            }
                        }
                    }

                    scrollTopMask.setTranslationY(-1.25f * (float) backgroundHeight);
                } else {
                    // Between the two, everything follows the total. At 200 of 400 px, the splash
                    // is at -60, the mask is 30 px below splashOffset, the scroll mask is at -250
                    // and the logo is turned 90 degrees.
                    float headerTranslationY = -(accumulatedDy * 0.3f);
                    float bgMaskTranslationY = -(accumulatedDy * 0.15f);

                    splashView.setTranslationY(headerTranslationY);
                    splashBgMask.setTranslationY(splashOffset - bgMaskTranslationY);
                    scrollTopMask.setTranslationY(-1.25f * (float) accumulatedDy);
                    logoImage.setRotation((float) accumulatedDy / backgroundHeight * 180);

                    // The button fades over the first 60 percent of the background height. At 200
                    // of 400 px the alpha is 1 - 200/240 = about 0.17, clamped to the range 0 to
                    // 1.
                    float settingsAlpha = 1f - ((float) accumulatedDy / (backgroundHeight * 0.6f));
                    if (settingsAlpha < 0) {
                        settingsAlpha = 0;
                    } else if (settingsAlpha > 1) {
                        settingsAlpha = 1;
                    }

                    if (headerRevealed) {
                        settingsButton.setAlpha(settingsAlpha);
                        if (craftLogView != null) {
                            craftLogView.setAlpha(settingsAlpha);
                            if (craftLogView.getVisibility() != View.VISIBLE) {
                                craftLogView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // headerOffset follows each change in the total, clamped to 0..listTopOffset
                // before it is reported. The report uses the value from before this event's
                // change: with steps of 30 px it reports 0, then -30, then -60.
                if (offsetListener != null) {
                    if (accumulatedDy == 0) {
                        previousAccumulated = accumulatedDy;
                        scrollOffset = 0;
                        offsetListener.onOffsetChanged(appBar, 0);
                    } else {
                        int difference = accumulatedDy - previousAccumulated;

                        if (headerOffset > listTopOffset) {
                            headerOffset = listTopOffset;
                        } else if (headerOffset < 0) {
                            headerOffset = 0;
                        }

                        scrollOffset = -headerOffset;
                        offsetListener.onOffsetChanged(appBar, scrollOffset);

                        if ((headerOffset < listTopOffset && difference > 0)
                                || (headerOffset > 0 && difference < 0)) {
                            headerOffset += difference;
                        }

                        previousAccumulated = accumulatedDy;
                    }
                }

                // Runs after the parallax so the search bar and top searches use the same total
                // this event.
                applyScroll(tempScrollY, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

        });

        transitionCoverPhoto = StringResources.getString(R.string.transition_craft_item_cover_photo);
        transitionTitle = StringResources.getString(R.string.transition_craft_item_title);
        transitionUserArea = StringResources.getString(R.string.transition_craft_item_user_area);
        transitionFavoriteContainer = StringResources.getString(R.string.transition_craft_item_favorite_container);
        transitionToolbar = StringResources.getString(R.string.transition_toolbar);
        transitionAppBar = StringResources.getString(R.string.transition_app_bar_layout);
        transitionReactionsContainer = StringResources.getString(R.string.transition_craft_item_reactions_container);
        transitionSeparatorLine = StringResources.getString(R.string.transition_craft_item_separator_line);
        transitionViewCount = StringResources.getString(R.string.transition_view_count_text);

        mainContent.requestFocus();
        // Runs once after the first layout, when the card's bottom is known; the refresh spinner
        // starts at the card's bottom and ends 20 dp lower.
        mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                UiHelper.removeLayoutListener(mainContent, this);
                int offset = DisplayUtils.dpToPx(getContext(), 20);
                swipeRefreshLayout.setProgressViewOffset(false, searchBarCard.getBottom(), offset + searchBarCard.getBottom());

            }
        });

        craftLogView = rootView.findViewById(R.id.craftlog);
        // Tapping the craft log view opens a fixed URL through ACTION_VIEW.
        craftLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to play store
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
        });

        // The label is taken as the container's first child and gets the same lowercased title
        // text as the splash.
        RelativeLayout textLogoContainer = (RelativeLayout) rootView.findViewById(R.id.text_logo_container);
        TextView labelText = (TextView) textLogoContainer.getChildAt(0);
        splashTitleText = (TextView) rootView.findViewById(R.id.splash_title);
        String text = splashTitleText.getText().toString().toLowerCase();
        splashTitleText.setText(text);

        labelText.setText(text);

        // A tap on the card or the edit text only scrolls the header away and opens search; no
        // ready callback is passed.
        View.OnClickListener onSearchBarClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop(null);
            }
        };

        searchBarCard.setOnClickListener(onSearchBarClick);
        setupSearchBar();

        // The animated search icon and its drawables exist only on Lollipop and later;
        // getBackToSearchDrawable and onResume depend on them.
        if (useAnimatedIcon) {
            animationContainer = searchBarCard.findViewById(R.id.image_view_animation_container);
            animationContainer.setVisibility(View.VISIBLE);
            searchIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_search_comp);
            searchAnimDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_to_search_animated);
            animationImage = (AppCompatImageView) searchBarCard.findViewById(R.id.image_view_animation);
            animationImage.setImageDrawable(searchIconDrawable);
        }

        // Typing, focus and the cursor are all turned off so the field works as a button; its text
        // changes only through setSearchText.
        searchEditText = (EditText) rootView.findViewById(R.id.search_bar_edit_text);
        searchEditText.setClickable(false);
        searchEditText.setKeyListener(null);
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setCursorVisible(false);
        searchEditText.setOnClickListener(onSearchBarClick);
        searchBarButton = searchBarCard.findViewById(R.id.btn_bars_search_bar);
        badgeText = (TextView) searchBarCard.findViewById(R.id.btn_bars_text_view_badge);
        rightIconsContainer = searchBarCard.findViewById(R.id.right_icons_container);
        micIcon = searchBarCard.findViewById(R.id.search_bar_mic_icon);

        // The mic icon is shown only when the device has a speech recognizer.
        if (hasSpeechSupport) {
            micIcon.setVisibility(View.VISIBLE);
        } else {
            micIcon.setVisibility(View.GONE);
        }

        micIcon.setClickable(true);
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).startVoiceSearch();
                }
            }
        });

        clearIcon = searchBarCard.findViewById(R.id.search_bar_clear_icon);
        clearIcon.setClickable(true);
        // Opens search through the activity, then empties the text at once, without waiting for
        // the animation to end.
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).showSearch(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isScrollingToTop = false;
                            onSearchBarStateChanged();
                        }
                    }, true);
                }
                searchEditText.setText("");
            }
        });

        searchBarButton.setOnClickListener(onHomeButtonClick);
        // The home button starts invisible.
        searchBarButton.setAlpha(0);

        searchIcon = (IconTextView) rootView.findViewById(R.id.icon_search);

        // With the animated icon, the static search icon and the home button are both removed from
        // view.
        if (useAnimatedIcon) {
            searchIcon.setVisibility(View.GONE);
            searchBarButton.setVisibility(View.GONE);
        }

        if (DeviceUtils2.isTablet(getContext())) {
            UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup) rootView, false);
        }

        headerLayout = rootView.findViewById(R.id.header_layout);

        // An unspecified measure gives the header a height before layout, so updateRecyclerPadding
        // has a value to use.
        if (headerLayout.getMeasuredHeight() == 0) {
            headerLayout.measure(0, 0);
        }

        updateRecyclerPadding();

        final View mainContentContainer = rootView.findViewById(R.id.main_content_container);
        // The content starts pushed down by the full screen height; the splash intro slides it
        // back to 0.
        mainContentContainer.setTranslationY(DisplayUtils.getDisplayMetrics(getActivity()).heightPixels);

        splashView = rootView.findViewById(R.id.splash);
        splashBgView = rootView.findViewById(R.id.splash_bg_view);
        splashBgMask = rootView.findViewById(R.id.splash_bg_mask);
        final View logoContainer = splashView.findViewById(R.id.logo_container);
        logoImage = (AppCompatImageView) logoContainer.findViewById(R.id.vertical_icon_image_view);
        // Starts at 360 degrees; the intro turns it back to 0, which looks the same at both ends.
        logoImage.setRotation(360);

        if (CraftType.woodworkCraft.equals(CraftApplication.getInstance().getAppName())) {
            logoImage.setImageResource(R.drawable.ic_vertical);
        }

        final View splashBrand = splashView.findViewById(R.id.splash_brand);

        CraftApplication.getInstance().findLabel(splashView, R.id.splash_title, R.id.splash_brand);

        // The button stays hidden until the intro fades it in.
        settingsButton.setAlpha(0);

        // The intro starts 1200 ms later. It is skipped if the fragment has no activity by then,
        // and if the background still has no height it waits for a layout that gives one.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {

                    if (getActivity() == null) {
                        return;
                    }

                    if (backgroundHeaderView.getMeasuredHeight() == 0) {
                        backgroundHeaderView.measure(0, 0);
                        if (backgroundHeight == 0) {
                            backgroundHeight = backgroundHeaderView.getMeasuredHeight();
                        }
                    }

                    if (backgroundHeight == 0) {
                        backgroundHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                if (backgroundHeaderView.getMeasuredHeight() != 0) {
                                    UiHelper.removeLayoutListener(backgroundHeaderView, this);
                                    backgroundHeight = backgroundHeaderView.getMeasuredHeight();
                                    animateSplashIntro(logoContainer, splashBrand, mainContentContainer);
                                }

                            }
                        });
                    } else {
                        animateSplashIntro(logoContainer, splashBrand, mainContentContainer);
                    }

                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

            }
        }, 1200);

        // Measured again here so the scroll mask can be placed now, or after the first layout that
        // gives the background a height.
        if (backgroundHeight == 0) {
            backgroundHeight = backgroundHeaderView.getMeasuredHeight();
        }

        if (backgroundHeight == 0) {
            backgroundHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (backgroundHeaderView.getMeasuredHeight() > 0) {
                        UiHelper.removeLayoutListener(backgroundHeaderView, this);
                        backgroundHeight = backgroundHeaderView.getMeasuredHeight();
                        updateScrollTopMask();
                    }

                }
            });
        } else {
            updateScrollTopMask();
        }

        // The adapter receives the list, the refresh layout, the login state and showCategories;
        // every listener below is set on it.
        feedAdapter = new FeedAdapter(getActivity(), recyclerView, swipeRefreshLayout, isLoggedIn(), showCategories);

        feedAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadFinished(ApiFailure failure) {

            }

            // A refresh change while the screen is obscured or hidden is only noted;
            // applyPendingUpdates handles it later.
            @Override
            public void onRefreshChanged(boolean refreshing) {
                if (isObscured() || !getUserVisibleHint()) {
                    pendingRefresh = true;
                }
            }
        });

        feedAdapter.setTopStoriesClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {

                // The placeholder type opens the stories editor; craft items are logged and
                // opened; other types do nothing.
                if ("_storiesPlaceholder".equals(item.optString("type"))) {
                    IntentLauncher.openNewEditor(getActivity(), "stories");
                } else if ("craft_item".equals(item.optString("type"))) {
                    AnalyticsHelper.logEventAsync("Stories View", "Item ID", item.optLong("id"), "Item Root ID", item.optInt("rootId"), "Language", item.optString("languageTag"));

                    // Inside a NavigationFragment, the item fragment is pushed under the tag
                    // "item" plus the id; otherwise the activity handles the link.
                    if (getParentFragment() != null && NavigationFragment.class.isInstance(getParentFragment())) {
                        CraftItemFragment itemFragment = CraftItemFragment.newItemFragment(item);
                        ((NavigationFragment) getParentFragment()).replaceFragmentNoAnim(itemFragment, "item" + item.opt("id"));
                    } else {
                        IntentLauncher.handleVerticalLink(getActivity(), item);
                    }
                }
            }
        });


        feedAdapter.setSectionClickListener(new FeedAdapter.FeedSectionClickListener() {
            @Override
            public void onSectionClick(JSONObject item, FeedAdapter.FeedSectionInfo feedSectionInfo) {
                // A section opens in the parent container when there is one, otherwise in a new
                // list activity with the same four values.
                if (hasParentContainer()) {
                    ItemListFragment fragment = ItemListFragment.newInstance(item.optString("sectionTitle"), item.optString("languageTag"), item.optString("nextUrl"), item.optString("sectionType"));
                    getParentContainer().replaceFragment(fragment, fragment.getTag());
                } else {
                    CraftItemListActivity.start((Activity) getContext(), item.optString("sectionTitle"), item.optString("languageTag"), item.optString("nextUrl"), item.optString("sectionType"));
                }
            }
        });

        feedAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject item, final int position, RecyclerView.ViewHolder viewHolder) {

                // optString returns an empty string for a missing key. Cooking items on Lollipop
                // and later use the animated transition; every other vertical goes through link
                // handling.
                final String linkType = item.optString("vertical");
                if (linkType != null) {
                    if ("cooking".equals(linkType) && DeviceUtils.isLollipopOrLater()) {
                        if (scrollOffset == 0) {
                            startItemTransition(item, position, viewHolder);
                        } else {
                            startItemTransition(item, position, viewHolder);
                        }

                    } else {
                        IntentLauncher.handleVerticalLink(getBaseActivity(), item);
                    }
                }
            }
        });

        feedAdapter.setActionListener(new FeedAdapter.FeedActionListener() {
            @Override
            public void onAddReactionClicked(JSONObject item, int position) {
                // The picker sends the reaction only after login, and only if the user has not
                // already reacted with that emoji.
                showEmojiPicker(item, position);
            }

            @Override
            public void onReactionClicked(final JSONObject item, final int position, final String reactionName) {

                // Reactions tapped on the card need login first; submitItemReaction then sends
                // them.
                getBaseActivity().runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        submitItemReaction(item, position, reactionName);
                    }
                });

            }
        });

        feedAdapter.setItemListener(new FeedAdapter.FeedItemListener() {
            @Override
            public void onShareClicked(JSONObject item, int position) {
                ExperienceLauncher.shareItem(getActivity(), item, null);
            }

            @Override
            public void onFavoriteClicked(JSONObject item, int position, View itemAlphaAnimView, boolean openFromCard) {
                // A card tap, open search or another host activity uses the plain collection
                // popup; otherwise the popup animates from the given view.
                getBaseActivity().runAfterLogin(() -> {
                    if (isSearchFocused() || openFromCard || !(getActivity() instanceof HomeActivity)) {
                        getBaseActivity().showCollectionPopupWithCallback(item, "home", HomeFragment.this);
                    } else {
                        ((HomeActivity) getActivity()).showCollectionPopupForViewWithCallback(item, "home", itemAlphaAnimView, HomeFragment.this);
                    }
                });
            }
        });

        // A logged-out user gets a reset feed straight away; isLoggedIn() is false here, so the
        // reset is not from scratch.
        if (!isLoggedIn()) {
            updateFeedState(isLoggedIn(), false);
        }

        // After login the feed resets without refresh; after logout it refreshes.
        registerViewEvent(new AuthAwareRunnable() {
            @Override
            public void onLoggedIn() {
                feedAdapter.resetFeed(false);
            }

            @Override
            public void onLoggedOut() {
                feedAdapter.refresh();
            }
        });

        return rootView;
    }

    View settingsButton;
    View backgroundHeaderView;
    /**
     * 0 means the splash background has not been measured yet; the intro, the scroll listener and
     * updateScrollTopMask all wait for a real height.
     */
    int backgroundHeight;
    Drawable searchIconDrawable;
    Drawable searchAnimDrawable;
    boolean animateTransitions;
    View headerLayout;
    boolean toolbarPinned;
    View scrollTopMask;
    View scrollTopMaskShadow;

    /**
     * Loads top searches into the card and tells the activity when they arrive. It runs at
     * creation, on locale and top-query broadcasts, and on a new intent that shows loading; errors
     * are ignored.
     */
    private void setupSearchBar() {
        UiHelper.loadTopSearches(getActivity(), searchBarCard, new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).onTopSearchesLoaded();
                }
            }

            @Override
            public void onError(ApiResponse response) {

            }
        });
    }

    /**
     * The fade takes 200 ms and the content slide 1000 ms. The rotation, the mask slide and the
     * height change each start after 400 ms and take 600 ms, and all of them play together.
     */
    private void animateSplashIntro(final View logoContainer, final View splashBrand, final View mainContentContainer) {

        if (logoContainer.getMeasuredHeight() == 0) {
            logoContainer.measure(0, 0);
        }

        int maxTranslation = AppResources.getDimensionPixelSize(R.dimen.home_header_logo_vertical_spacing);
        int insetHalf = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
        int logoHeight = logoContainer.getMeasuredHeight();
        // With a 400 px background, an 8 px half inset and a 100 px logo, the offset is 392/2 - 50
        // = 146. If the spacing resource is 60, the logo slides 86 px.
        float marginOffset = ((backgroundHeight - insetHalf) / 2.0f) - (logoHeight / 2.0f);

        if (marginOffset > maxTranslation) {
            maxTranslation = Math.round(marginOffset - maxTranslation);
        }

        int startHeight = splashView.getMeasuredHeight();
        // Start minus end height; the update listener divides by it to get progress.
        final float heightDiff = (float) startHeight - backgroundHeight;

        List<Animator> animatorList = new ArrayList<>();

        ObjectAnimator splashFade = ObjectAnimator.ofFloat(splashBrand, View.ALPHA, 1, 0);
        splashFade.setDuration(200);
        animatorList.add(splashFade);

        ObjectAnimator splashMainSlide = ObjectAnimator.ofFloat(mainContentContainer, View.TRANSLATION_Y, mainContentContainer.getTranslationY(), 0);
        splashMainSlide.setDuration(1000);
        animatorList.add(splashMainSlide);

        ObjectAnimator logoRotate = ObjectAnimator.ofFloat(logoImage, View.ROTATION, 360, 0);
        logoRotate.setInterpolator(new AccelerateDecelerateInterpolator());
        logoRotate.setStartDelay(400);
        logoRotate.setDuration(600);
        animatorList.add(logoRotate);

        // Also read by the scroll listener. With 1800 px of content and a 400 px background, the
        // mask ends at -1400.
        splashOffset = -(mainContentContainer.getMeasuredHeight() - backgroundHeight);
        ObjectAnimator maskSlide = ObjectAnimator.ofFloat(splashBgMask, View.TRANSLATION_Y, 0, splashOffset);
        maskSlide.setStartDelay(400);
        maskSlide.setDuration(600);
        animatorList.add(maskSlide);

        // Shrinks the splash from its measured height to the background height.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, backgroundHeight);
        valueAnimator.setStartDelay(400);
        valueAnimator.setDuration(600);

        final int slideDistance = maxTranslation;

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentHeight = (Integer) valueAnimator.getAnimatedValue();
                // heightDiff is start minus end, so fraction runs from 0 to -1 and its absolute
                // value gives 0 to 1 progress. If the splash already has the background height,
                // heightDiff is 0 and fraction is NaN. Math.round then yields 0, so the logo does
                // not move.
                float fraction = ((float) currentHeight - startHeight) / heightDiff;

                splashView.getLayoutParams().height = currentHeight;
                splashBgView.getLayoutParams().height = currentHeight;

                // With a start of 1800, an end of 400 and a current height of 1100, the fraction
                // is -0.5, so an 86 px slide moves the logo up 43 px.
                int adjustment = Math.round(slideDistance * Math.abs(fraction));
                logoContainer.setTranslationY(-Math.round(adjustment));
                splashView.requestLayout();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the height change ends do the scroll mask appear, headerRevealed
                // become true, the activity learn of it, and the settings button fade in.
                scrollTopMask.setVisibility(View.VISIBLE);
                headerRevealed = true;

                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).setHeaderRevealed(true);
                }

                settingsButton.animate().alpha(1).setInterpolator(new DecelerateInterpolator()).setDuration(200);

            }
        });

        animatorList.add(valueAnimator);

        AnimatorSet animatorSet;

        // Under a HomeActivity, the mask's layout height is fixed to its current height once
        // everything ends.
        if (getActivity() instanceof HomeActivity) {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    int height = splashBgMask.getHeight();
                    if (height == 0) {
                        height = splashBgMask.getMeasuredHeight();
                    }

                    splashBgMask.getLayoutParams().height = height;
                }
            });
        } else {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
        }

        // In a parent container, the bottom bar gets its padding, a zero offset and the accent
        // background only after the intro ends.
        if (hasParentContainer()) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    final View bottomBar = getParentContainer().getBottomBar();

                    if (bottomBar != null) {
                        int offset = AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
                        bottomBar.setPadding(0, 0, 0, offset);

                        if (getActivity() instanceof HomeActivity) {
                            ((HomeActivity) getActivity()).setBottomBarOffset(0);
                        }

                        try {
                            bottomBar.setBackgroundResource(R.color.accent);
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                }
            });
        }

        animatorSet.start();
    }

    /**
     * Copies the current params and sets the top margin to the background height minus the shadow
     * height; for example, 400 - 8 gives 392.
     */
    private void updateScrollTopMask() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scrollTopMask.getLayoutParams());
        int maskTopMargin = backgroundHeight - scrollTopMaskShadow.getLayoutParams().height;
        params.setMargins(0, maskTopMargin, 0, 0);
        params.topMargin = maskTopMargin;
        scrollTopMask.setLayoutParams(params);
    }

    /**
     * The top padding is the header height minus a half inset; wide screens add the adapter's
     * horizontal padding on both sides, and the bottom padding is kept.
     */
    public void updateRecyclerPadding() {

        int headerVerticalPadding = headerLayout.getMeasuredHeight() - AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
        int horizontalPadding = 0;

        if (DeviceUtils2.isWideScreen(getContext())) {
            horizontalPadding = FeedAdapter.getHorizontalPadding();
        }

        recyclerView.setPadding(horizontalPadding, headerVerticalPadding, horizontalPadding, recyclerView.getPaddingBottom());

    }

    @Override
    public void onTabReselected() {
        // Reselecting the tab scrolls to the top only under a HomeActivity.
        if (getActivity() instanceof HomeActivity) {
            onScrollToTopRequested();
        }
    }

    /**
     * Measured only while the value is -1, so a measured 0 is kept.
     */
    public void updateHeaderHeight() {
        if (headerHeight == -1) {
            headerHeight = topHeaderContainer.getMeasuredHeight();
        }
    }

    public void onSearchBarStateChanged() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Drops a splash intro that has not run yet, so it cannot start after detach; the receiver
        // is unregistered only if it is registered.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (receiverRegistered) {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
            receiverRegistered = false;
        }
        super.onDetach();
    }

    public void reloadFeed() {
        // Resets the feed with refresh; addItemToFeed and the home refresh broadcast both come
        // here.
        updateFeedLoading(false, true);
    }

    /**
     * A craft the user just added: the feed loads again, so it shows where the server places it.
     */
    public void addItemToFeed(JSONObject item) {
        reloadFeed();
    }

    public void updateFeedLoading(boolean isForSearchQuery, boolean shouldRefresh) {
        // Does nothing until onCreateView has made the adapter.
        if (feedAdapter != null) {
            if (isForSearchQuery) {
                feedAdapter.resetFeed(shouldRefresh);
            } else {
                feedAdapter.resetFeed(shouldRefresh);
            }
        }
    }

    private EmojiconDialog emojiPicker;

    public View getHeaderView() {
        return animationMask;
    }

    /**
     * Cancelling an AnimatorSet still delivers onAnimationEnd to its listeners, so a cancelled
     * forward transition still runs its end callback.
     */
    public void cancelAnimations() {
        if (transitionAnimator != null && transitionAnimator.isRunning()) {
            transitionAnimator.cancel();
        }
    }

    /**
     * forward moves the settings button out to getCenterPoint() and fades the mask and background
     * in; false reverses it. Any running transition is cancelled first so two never drive the same
     * views.
     */
    public void animateSearchTransition(final boolean forward, final Animator.AnimatorListener listener) {
        try {

            // canAnimate is checked again here, because the settings button calls this without
            // hideAnimated's check.
            if (canAnimate()) {
                cancelAnimations();
                List<Animator> animList = new ArrayList<>();
                transitionAnimator = new AnimatorSet();
                // Every part takes 200 ms: decelerating outward, accelerating back.
                transitionAnimator.setDuration(200);

                if (forward) {
                    transitionAnimator.setInterpolator(new DecelerateInterpolator());
                } else {
                    transitionAnimator.setInterpolator(new AccelerateInterpolator());
                }

                final Point endPoint = getCenterPoint();
                ValueAnimator translateX;
                ValueAnimator translateY;

                if (forward) {
                    animationMask.setVisibility(View.VISIBLE);
                    // Alphas start from their current values, so a reverse run after a cancelled
                    // forward run starts where the views are.
                    animList.add(ObjectAnimator.ofFloat(animationMask, View.ALPHA, animationMask.getAlpha(), 1));
                    // X runs up to only 0.5, because sin(0.5 * pi) = 1 puts the button at
                    // endPoint.x. Halfway through, x is sin(pi/4) = 0.71 of the end while y is
                    // 0.5, which bends the path into an arc.
                    translateY = ValueAnimator.ofFloat(0, 1);
                    translateX = ValueAnimator.ofFloat(0, 0.5f);
                } else {
                    animList.add(ObjectAnimator.ofFloat(animationMask, View.ALPHA, animationMask.getAlpha(), 0));
                    translateY = ValueAnimator.ofFloat(1, 0);
                    translateX = ValueAnimator.ofFloat(0.5f, 0);

                }

                translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float level = (float) valueAnimator.getAnimatedValue();
                        // Y moves in a straight line from 0 to endPoint.y.
                        settingsButton.setTranslationY(endPoint.y * level);
                    }
                });

                // moves the button along an arc while it travels vertically
                translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float level = (float) valueAnimator.getAnimatedValue();
                        settingsButton.setTranslationX((float) (endPoint.x * Math.sin(level * Math.PI)));
                    }
                });

                animList.add(translateX);

                animList.add(translateY);
                animList.add(ObjectAnimator.ofFloat(settingsBackground, View.ALPHA, settingsBackground.getAlpha(), forward ? 1 : 0));

                if (getActivity() instanceof HomeActivity) {
                    // The tabs fade with the button through an animator the activity provides.
                    animList.add(((HomeActivity) getActivity()).createTabsAlphaAnimator(forward));
                }

                transitionAnimator.playTogether(animList);

                // The listener is added to this run only, and a null listener adds nothing.
                if (listener != null) {
                    transitionAnimator.addListener(listener);
                }
                transitionAnimator.start();
            }

        } catch (Exception e) {
            // Any exception while building or starting the transition is logged, and the listener
            // is not called.
            CrashReporter.logException(e);
        }

    }

    @Override
    public void onScrollToTopRequested() {
        UiHelper.scrollToPosition(recyclerView, 0);
    }

    /**
     * Without a HomeActivity, search counts as closed.
     */
    public boolean isSearchFocused() {
        if (getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            return ((HomeActivity) getActivity()).isSearchOpen();
        }
        return false;
    }

    private boolean pendingRefresh;
    /**
     * Set when an item opens inside a NavigationFragment; onStart collapses that card and clears
     * the field.
     */
    RecyclerView.ViewHolder pendingViewHolder;
    CraftItemFragment itemCallbacks;
    private View mainContent;
    private View topHeaderContainer;
    private CardView searchBarCard;

    private EditText searchEditText;

    private View micIcon;
    private View rightIconsContainer;
    private View topSearchesScrollView;

    /**
     * The negative header offset last sent to offsetListener, or 0 at the top of the list.
     */
    private int scrollOffset = 0;

    AppBarLayout.OnOffsetChangedListener offsetListener = null;
    /**
     * 0 until the splash intro computes it.
     */
    private int splashOffset;

    public void showRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    private View searchBarButton;
    private IconTextView searchIcon;

    public boolean isSearchable() {
        return true;
    }

    /**
     * Set when the field is created, before onCreateView reads it.
     */
    boolean useAnimatedIcon = DeviceUtils.isLollipopOrLater();
    private AppCompatImageView animationImage;
    private View animationContainer;

    /**
     * animationImage exists only when useAnimatedIcon is true, which matches the Lollipop target.
     * Each call loads a new drawable and, on M and later, resets it so it plays from its first
     * frame.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public Drawable getBackToSearchDrawable() {
        AnimatedVectorDrawable icon = (AnimatedVectorDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_back_to_search_animated);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            icon.reset();
        }
        animationImage.setImageDrawable(icon);
        return icon;
    }

    public void scrollToTop(final OnSearchReadyListener callback) {

        updateHeaderHeight();

        // If the header has already scrolled away, search opens at once and the callback runs
        // straight away.
        if (recyclerView.computeVerticalScrollOffset() >= headerHeight) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).openSearch();
            }
            if (callback != null) {
                callback.onReady();
            }
        } else {

            isScrollingToTop = true;

            onSearchBarStateChanged();

            // Scrolls the rest of the way; with a 300 px header and a 120 px offset, the list
            // scrolls by 180.
            int dy = headerHeight - recyclerView.computeVerticalScrollOffset();
            recyclerView.smoothScrollBy(0, dy);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The listener removes itself on the first idle state, so it fires only
                        // once.
                        recyclerView.removeOnScrollListener(this);

                        if (getActivity() instanceof HomeActivity) {
                            ((HomeActivity) getActivity()).showSearch(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    isScrollingToTop = false;
                                }
                            });
                        }

                        // Cleared at once and again when the search animation ends.
                        isScrollingToTop = false;

                        if (callback != null) {
                            callback.onReady();
                        }
                    }
                }
            });

        }

    }

    /**
     * Shared by the search bar's home button; it opens the onboarding overlay under a
     * HomeActivity.
     */
    View.OnClickListener onHomeButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).showOnboardingOverlay();
            }
        }
    };

    public void applyPendingUpdates() {
        // A pending reload wins; if both flags are set, pendingRefresh stays set for the next
        // call.
        if (pendingFeedReload) {
            pendingFeedReload = false;
            feedAdapter.refresh();
        } else if (pendingRefresh) {
            // Visible items update only when the feed has items and is not loading, but the flag
            // is cleared either way.
            if (feedAdapter != null && feedAdapter.getItems().size() > 0 && !feedAdapter.isLoadInProgress()) {
                feedAdapter.updateVisibleItems();
            }
            pendingRefresh = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (pendingViewHolder != null) {
            // Posted so the card collapses after the list has laid out again. In a parent
            // container, the search bar fades back in with it.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    Animator alphaAnimator = null;

                    if (hasParentContainer()) {
                        alphaAnimator = ObjectAnimator.ofFloat(searchBarCard, View.ALPHA, searchBarCard.getAlpha(), 1);
                        alphaAnimator.setStartDelay(50);
                        alphaAnimator.setDuration(200);
                    }

                    ((FeedAdapter.FeedItemViewHolder) pendingViewHolder).animateToCollapsed(alphaAnimator).start();
                    pendingViewHolder = null;
                }
            });

            if (itemCallbacks != null) {
                itemCallbacks.resetState();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending work is applied only when the user can see the fragment.
        if (getUserVisibleHint()) {
            applyPendingUpdates();

            if (hasParentContainer() && getActivity() instanceof HomeActivity) {
                if (!((HomeActivity) getActivity()).isSearchOpen() && useAnimatedIcon) {
                    // With search closed, the static icon replaces any animated icon left from
                    // opening search.
                    animationImage.setImageDrawable(searchIconDrawable);
                }
            }

            try {
                if (feedAdapter != null && !feedAdapter.isLoadInProgress()) {
                    feedAdapter.updateVisibleItems();
                }

                // An obscured screen still updates now, and also marks a refresh for when it
                // becomes visible.
                if (isObscured()) {
                    pendingRefresh = true;
                }

            } catch (Exception e) {
                CrashReporter.logException(e);
            }

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible runs the work deferred while hidden.
        if (isVisibleToUser) {
            applyPendingUpdates();
        }
    }

    /**
     * Puts the button directly at the position a completed forward transition leaves it.
     */
    public void updateSettingsPosition() {
        Point p = getCenterPoint();
        settingsButton.setTranslationX(p.x);
        settingsButton.setTranslationY(p.y);
    }

    /**
     * How many steps startItemTransition waits for: 1 when the card is already aligned (the expand
     * only), 2 when a scroll is needed as well.
     */
    int expandedThreshold = 2;

    /**
     * While true, further taps are ignored, so one item opens at a time.
     */
    public boolean isTransitionPending() {
        return itemCounter < expandedThreshold;
    }

    /**
     * Each finished step calls this, and the item opens only when the count reaches the threshold
     * exactly, in any order. With a threshold of 2, scroll idle makes the count 1 and the end of
     * the expand makes it 2, which opens the item.
     */
    public void openCraftItem(final JSONObject item, final int position, final RecyclerView.ViewHolder h) {
        itemCounter++;

        if (itemCounter == expandedThreshold) {
            if (getActivity() instanceof HomeActivity) {
                if (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
                    openItemDetail(item, position, h);
                } else {
                    ((HomeActivity) getActivity()).openCraftItem(item, position, h);
                }
            }
        }

    }

    /**
     * Starts equal to the default threshold, so no transition is pending.
     */
    int itemCounter = 2;

    // item opens once both the scroll to the list top and the card animation have finished
    public void startItemTransition(final JSONObject item, final int position, final RecyclerView.ViewHolder h) {
        final HomeActivity activity = ((HomeActivity) getActivity());

        if (animateTransitions) {

            if (isTransitionPending()) {
                return;
            }

            // Nothing happens in onItemTransitionStart.
            onItemTransitionStart();

            FeedAdapter.FeedItemViewHolder feedHolder = (FeedAdapter.FeedItemViewHolder) h;
            feedHolder.animating = true;
            Animator alphaAnimator = null;

            // Without a parent container, the activity is told at once and the search bar
            // disappears; with one, the bar fades out during the expand.
            if (!hasParentContainer()) {
                activity.onFeedItemClick(item, position, h);
                searchBarCard.setVisibility(View.GONE);
            } else {
                alphaAnimator = ObjectAnimator.ofFloat(searchBarCard, View.ALPHA, searchBarCard.getAlpha(), 0);
                alphaAnimator.setDuration(200);
            }

            // Resets the count so isTransitionPending blocks other taps until both steps end.
            itemCounter = 0;

            // Returns null when the card is not laid out; the else branch then opens the item
            // directly with the count already at the threshold.
            View itemView = recyclerView.getLayoutManager().findViewByPosition(position);

            if (itemView != null) {
                int itemTop = itemView.getTop();
                int dy;

                if (itemTop == listTopOffset) {
                    expandedThreshold = 1;
                } else {
                    expandedThreshold = 2;

                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                // The scroll step counts once, when the list comes to rest.
                                HomeFragment.this.recyclerView.removeOnScrollListener(this);
                                recyclerView.removeOnScrollListener(this);
                                openCraftItem(item, position, h);
                            }
                        }
                    });

                    // A card top at 400 with a 100 px offset scrolls the list by 300.
                    dy = itemTop - listTopOffset;
                    recyclerView.smoothScrollBy(0, dy);
                }

                // Without transition support the expand step counts at once, but the scroll step
                // is still awaited.
                if (DeviceUtils.supportsTransitions()) {
                    feedHolder.animateToExpanded(alphaAnimator, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openCraftItem(item, position, h);
                        }
                    });
                } else {
                    openCraftItem(item, position, h);
                }
            } else {
                itemCounter = expandedThreshold;
                openItemDetail(item, position, h);
            }

        } else {
            openItemDetail(item, position, h);
        }

    }

    /**
     * Inside a NavigationFragment, the holder is kept for onStart to collapse and the item
     * fragment is pushed; otherwise the activity is told of the click and opens the item.
     */
    protected void openItemDetail(JSONObject item, int position, RecyclerView.ViewHolder h) {
        final HomeActivity activity = ((HomeActivity) getActivity());

        if (getParentFragment() != null && NavigationFragment.class.isInstance(getParentFragment())) {
            pendingViewHolder = h;

            CraftItemFragment itemFragment = CraftItemFragment.newItemFragment(item);
            ((NavigationFragment) getParentFragment()).replaceFragmentNoAnim(itemFragment, "item" + item.opt("id"));
        } else {
            activity.onFeedItemClick(item, position, h);
            activity.openCraftItem(item, position, h);
        }
    }

    public void animateSearchBar() {
        ViewAnimations.fadeInFully(searchBarCard);
    }

    public void onItemTransitionStart() {

    }

    public void onItemTransitionEnd() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final List<Pair<View, String>> viewNamePairList = new ArrayList<>();

        if (DeviceUtils.supportsTransitions()) {
            View statusBar = getActivity().findViewById(android.R.id.statusBarBackground);
            View navigationBar = getActivity().findViewById(android.R.id.navigationBarBackground);

            // Create pairs that represent the transition elements
            Pair<View, String> statusBarPair = Pair.create(statusBar, "android:status:background");
            Pair<View, String> navigationBarPair = Pair.create(navigationBar, "android:navigation:background");

            viewNamePairList.add(statusBarPair);
            viewNamePairList.add(navigationBarPair);
        }

        // The system bars are left out of the Fade; shared elements enter with ChangeBounds.
        if (DeviceUtils.supportsTransitions()) {
            TransitionUtils.excludeSystemBarsFromTransition(getActivity(), new Fade(), appBar);
            getActivity().getWindow().setSharedElementEnterTransition(new ChangeBounds());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered on detach or in onDestroy. Only the listed actions
        // reach the receiver.
        receiverRegistered = true;
        BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver,
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH",
                                                "com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED",
                                                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH");
    }

    @Override
    public void onDestroy() {
        // Unregisters without checking receiverRegistered, and drops queued posts such as reaction
        // reverts.
        BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
        receiverRegistered = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean isScrollingToTop = false;

    @Override
    public void onNewIntent(Intent intent, boolean shouldShowLoading) {
        super.onNewIntent(intent, shouldShowLoading);

        // After the first call, the feed resets (from scratch when loading is shown) and top
        // searches reload when loading is shown.
        if (attachedOnce) {
            updateFeedState(shouldShowLoading, true);
            if (shouldShowLoading) {
                setupSearchBar();
            }

        } else {
            attachedOnce = true;
        }

    }

    public void updateFeedState(boolean fromScratch, boolean scrollToTop) {
        // Only fromScratch reaches the adapter, as the argument of resetFeed.
        feedAdapter.resetFeed(fromScratch);
    }

    private void showEmojiPicker(final JSONObject item, final int position) {
        // The listener is replaced on each open, so the picker acts on the last item tapped; it
        // dismisses before the login check.
        emojiPicker.setEmojiconListener(new EmojiconGridView.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emojicon emojicon) {
                emojiPicker.dismiss();
                getBaseActivity().runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        String reactionName = emojicon.getEmoji();
                        if (!JsonUtils.hasReaction(item, SessionManager.getInstance().getUserIdValue(), reactionName)) {
                            ReactionCache.setCurrentReaction(item, reactionName);
                            submitItemReaction(item, position, reactionName);
                        }
                    }
                });
            }
        });
        emojiPicker.show();
    }

    private void submitItemReaction(final JSONObject item, final int position, final String reactionName) {

        // The returned value tells whether this user already had the reaction; the request uses it
        // to remove or add. Calling applyReaction again with the same values is how the failure
        // paths undo the change.
        final boolean isReactionInCurrentReactions = ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), reactionName);
        // Only a visible card is redrawn now; a card off screen picks up the change when it is
        // bound.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        if (viewHolder instanceof FeedAdapter.FeedItemViewHolder) {
            ((FeedAdapter.FeedItemViewHolder) viewHolder).updateReactions(item);
        }

        // The request runs on the app's single executor, off the UI thread.
        CraftApplication.singleExecutor.submit(() -> {
            try {
                ApiResponse response = ApiHelper.reactTo(item, reactionName, isReactionInCurrentReactions).execute();
                // An API failure is undone on the UI thread only while an activity exists, and its
                // error is shown.
                if (response.getFailure() != null) {
                    if (getActivity() != null) {
                        // revert the local reaction change
                        getActivity().runOnUiThread(() -> {
                            ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), reactionName);
                            feedAdapter.notifyItemChanged(position);
                            DialogHelper.showResponseError(getActivity(), response.getFailure());
                        });
                    }
                } else if (!isReactionInCurrentReactions) {
                    // Only an added reaction is indexed, as a LikeAction.
                    AppIndexingService.indexSearchOrCraftItem(item);
                    AppIndexingService.indexUrlAction(item, "LikeAction");
                }

            } catch (Exception e) {
                CrashReporter.logException(e);
                // After an exception, the undo is posted through handler, with or without an
                // activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ReactionCache.applyReaction(item, SessionManager.getInstance().getUserIdValue(), reactionName);
                        feedAdapter.notifyItemChanged(position);
                    }
                });
            }

        });


    }

    @Override
    public void onItemToggled(JSONObject item, JSONObject itemState, int state) {

    }

    @Override
    public void onDismissed(JSONObject item) {
        // After the popup closes, the item's card is refreshed.
        feedAdapter.refreshItem(item);
    }

    @Override
    public void onUserVisible(boolean isVisible) {
        super.onUserVisible(isVisible);

        // The adapter resumes when either the hint or the passed flag says visible.
        if (getUserVisibleHint() || isVisible) {
            feedAdapter.onResume();
        }
    }


    public void setSearchText(String value) {
        // With speech support, the mic shows on empty text and the clear icon on any text. Without
        // it, the whole right container shows only while there is text.
        if (TextUtils.isEmpty(value)) {
            searchEditText.setText("");
            if (hasSpeechSupport) {
                clearIcon.setVisibility(View.GONE);
                micIcon.setVisibility(View.VISIBLE);
            } else {
                rightIconsContainer.setVisibility(View.GONE);
            }
        } else {
            searchEditText.setText(value);
            if (hasSpeechSupport) {
                clearIcon.setVisibility(View.VISIBLE);
                micIcon.setVisibility(View.GONE);
            } else {
                rightIconsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * scrollToTop calls onReady once the header is out of the way and search can open.
     */
    public interface OnSearchReadyListener {
        void onReady();
    }
}

/*
 * Runs the app's main screen: a five-tab bottom bar over a view pager, a search overlay with
 * autocomplete and voice input, an item overlay that fades in over the feed, and an onboarding
 * follow panel. Intents, launcher shortcuts, web and app links and Branch sessions are routed
 * through handleIntent, handleAppLink and onStart to search, the editor, items, threads or
 * collection invites. Shared flags such as searchOpen, feedVisible, tabsVisible and
 * itemOverlayShown, and the unread counts, are written by broadcasts, lifecycle callbacks and
 * animation end listeners and read by onBackPressed, which closes the topmost layer first. The tab
 * bar follows the feed's app bar and list scrolling through two listeners that fragments attach,
 * and tab widths animate so the selected tab is wider. initViews needs onboardParent, which
 * onCreate finds before calling it, because the collections panel is built on it.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IdParser;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.DigestFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.fragments.TabFragment;
import com.garralix.android.fragments.onboarding.FollowSuggestionsFragment;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.EaseInOutQuintInterpolator;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StartupHelper;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.gcm.CraftGcmRegistrationIntentService;
import com.garralix.android.views.CustomViewPager;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.adapters.AutoCompleteAdapter;
import com.garralix.android.views.adapters.HomePagerAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.collections.SearchViewController;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ReactionsContainerView;
import com.garralix.android.views.components.SearchEditTextBody;
import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.json.JSONObject;

/**
 * The home screen activity; it also serves as the follow-suggestions listener for the onboarding
 * panel, the item-open listener for the item overlay fragment, and the favorites listener that
 * passes choices from the collections panel on to whichever popup opened it.
 */
public class HomeActivity extends BaseActivity implements FollowSuggestionsFragment.FollowActionListener, CraftItemFragment.ItemOpenListener, ActionsView.FavoriteSelectorListener {

    /**
     * Custom URL scheme read from resources on the first handleIntent call and reused after that;
     * shortcut links are recognized by this scheme before their host is read.
     */
    String branchScheme;

    /**
     * Set only in debug mode, at the end of onCreate; being static, it keeps pointing at the last
     * instance created.
     */
    public static HomeActivity activeInstance;
    AnimatedVectorDrawable searchIconDrawable;
    /**
     * The animated search-to-back icon is used from Lollipop on; older versions show the plain
     * back icon instead.
     */
    boolean animatedSearchIcon = DeviceUtils.isLollipopOrLater();
    /**
     * Height of the tab layout plus its divider, taken from layout params in setupTabs; hideTabs
     * moves the bar down by this much.
     */
    private int tabsHeight;
    /**
     * Gates both scroll listeners: while false they leave the tab bar where it is. Set by
     * setHeaderRevealed, showTabs, hideTabs and setTabsVisibility.
     */
    private boolean tabsVisible = false;
    /**
     * Unread notification and private message counts; the profile tab badge shows their sum
     * through getTotalUnreadCount.
     */
    private int unreadNotificationCount = 0;
    private int unreadMessageCount = 0;
    private TabLayout tabLayout;
    private HomePagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private RelativeLayout searchContainer;
    private SearchEditTextBody searchEditText;
    private AutoCompleteAdapter autoCompleteAdapter;
    private View tabsDivider;
    private int toolbarHeight = 0;
    private int bottomBarSize = 0;
    private View tabsContainer;
    /**
     * True only from the end of the search fade-in to the end of the fade-out, so it is still
     * false while the overlay is appearing.
     */
    private boolean searchOpen = false;
    /**
     * Cleared while the speech recognizer is up so the keyboard closing then does not exit search
     * in onKeyboardHidden; onActivityResult sets it back.
     */
    private boolean keyboardAllowed = true;
    /**
     * Taken from the reduced-motion preference; when true, closing the item overlay replays the
     * feed search bar animation after a delay, and opening an item cancels that pending replay.
     */
    private boolean feedResetEnabled;
    private String profilePictureTransitionName, profileBackgroundTransitionName;
    /**
     * False from onStop until onResume finds no keyboard, or until the next keyboard hide; while
     * false, a keyboard hide does not close search and a tab refresh after sign-in is deferred.
     */
    private boolean feedVisible = true;
    private boolean appInitialized = false;
    private boolean viewsReady = false;
    private SessionManager session;
    /**
     * Set when sign-in finishes while the screen is hidden; onResume then runs the deferred
     * refresh of the tab at position 3.
     */
    private boolean pendingTabRefresh = false;
    /**
     * Static tab widths in pixels, computed once by the first CustomTabView created (-1 means not
     * yet) and then shared by every instance in the process.
     */
    static int tabWidth = -1;
    static int selectedTabWidth = -1;
    static int bottomBarHeight = -1;
    private LoadingOverlay loadingOverlay;
    /**
     * Animation set of the onboarding reveal or hide; a new show or hide cancels a running one,
     * and onDestroy cancels it as well.
     */
    AnimatorSet tabAnimatorSet;
    /**
     * Handler on the thread that created the activity, used to post and remove feedResetRunnable.
     */
    private Handler uiHandler = new Handler();
    /**
     * Fragment of the current tab that receives scroll-up, scroll-down and focus callbacks; it
     * starts as page 0 and is set to null when a tab without feed scrolling is chosen.
     */
    private TabFragment feedFragment;
    /**
     * Set by a refresh intent and read by the feed through shouldShowCategories; nothing in this
     * class clears it.
     */
    private boolean openHomeAndRefresh;
    /**
     * Posted 600 ms after the item overlay starts closing when feedResetEnabled is set; does
     * nothing when the feed fragment is gone.
     */
    private Runnable feedResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (pagerAdapter.getFeedFragment() != null) {
                pagerAdapter.getFeedFragment().animateSearchBar();
            }
        }
    };
    /**
     * Listens for changes in appbar vertical offset, to apply the same offset value to the bottom tabs
     */
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {

        // True until a scroll-down is reported; it makes onScrollDown and onScrollUp fire once per
        // change of direction rather than on every offset event.
        private boolean scrollDownReady = true;
        // Last value sent to the external listener; it lets the clamped full-height value be sent
        // only once.
        private int lastTranslation = 0;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // Maps the app bar's collapse onto the tab bar. The offset runs from 0 down to minus
            // the collapse range, so with toolbarHeight 168 and bottomBarSize 160 an offset of -84
            // gives 80 px and -168 gives 160, the tabs fully out of view.
            int translation = (int) Math.floor(-((double) verticalOffset / toolbarHeight) * bottomBarSize);

            // The tab translation follows the app bar only while tabs are tracking; the direction
            // callbacks below run either way.
            if (tabsVisible) {
                tabsContainer.setTranslationY(translation);

                if (externalOffsetListener != null) {
                    // Values below full hiding go through on every call; values at or past
                    // bottomBarSize are clamped to it and sent only when the last value differed,
                    // so a bar held collapsed does not flood the external listener.
                    if (translation < bottomBarSize) {
                        externalOffsetListener.onOffsetChanged(null, translation);
                        lastTranslation = translation;
                    } else if (lastTranslation != bottomBarSize) {
                        externalOffsetListener.onOffsetChanged(null, bottomBarSize);
                        lastTranslation = bottomBarSize;
                    }
                }
            }

            // Any downward translation counts as scrolled down and zero as back at the top;
            // scrollDownReady turns the stream of offsets into one call per direction change.
            if (translation > 0) {
                if (feedFragment != null && scrollDownReady) {
                    feedFragment.onScrollDown();
                    scrollDownReady = false;
                }
            } else {
                if (feedFragment != null && !scrollDownReady) {
                    feedFragment.onScrollUp();
                    scrollDownReady = true;
                }
            }
        }
    };
    View bottomTooltipView;

    /**
     * Listens for scroll events on the fragment and animates the tabs up or down.
     */
    private RecyclerView.OnScrollListener tabsScrollListener = new RecyclerView.OnScrollListener() {
        // Sum of every dy received, i.e. how far the list is from where scrolling began; zero
        // means back at that point.
        private int scrollDistance = 0;
        private boolean atTop = true;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Nothing moves while the tabs are not tracking or scroll animation is turned off, and
            // dy is not summed then either.
            if (!tabsVisible || !AccessRoles.scrollAnimationEnabled) {
                return;
            }

            scrollDistance += dy;

            // Back at the starting scroll position the offset is left as it is and the method
            // returns early.
            if (scrollDistance == 0) {
                lastScrollOffset = scrollDistance;
                if (!atTop) {
                    hideTabsAnimated();
                }
                return;
            }

            // The translation applied is the offset from the previous event, clamped first; dy is
            // added afterwards, so the bar trails by one event. Example with bottomBarSize 160:
            // offset 150 and dy 30 shows 150 and leaves 180, which the next event clamps to 160.
            clampTabsOffset();
            tabsContainer.setTranslationY(tabsScrollOffset);

            // The offset only grows while below bottomBarSize and scrolling down, and only shrinks
            // while above zero and scrolling up, so it cannot run far past either end.
            if ((tabsScrollOffset < bottomBarSize && dy > 0) || (tabsScrollOffset > 0 && dy < 0)) {
                tabsScrollOffset += dy;
            }

            lastScrollOffset = scrollDistance;
        }

        // Slides the tabs fully out over the shared animation duration and tells the focused tab
        // fragment it has scrolled down.
        private void hideTabsAnimated() {

            tabsContainer.animate().setDuration(AccessRoles.animDuration).translationY(bottomBarSize);

            if (feedFragment != null) {
                feedFragment.onScrollDown();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * Constrains the values of tabsScrollOffset variable between zero and bottomBarSize
         */
        private void clampTabsOffset() {
            if (tabsScrollOffset > bottomBarSize) {
                tabsScrollOffset = bottomBarSize;
            } else if (tabsScrollOffset < 0) {
                tabsScrollOffset = 0;
            }
        }
    };
    /**
     * Set in onResume on tablets when the feed header could not be reset yet;
     * restoreProfileTabAlpha applies the reset and clears it.
     */
    private boolean profileAlphaPending;
    /**
     * Read on the first favorite animation; 0 means not read yet.
     */
    int statusBarHeight;
    /**
     * Set through setOffsetListener; it receives the tab translation, clamped to bottomBarSize,
     * with a null app bar.
     */
    private AppBarLayout.OnOffsetChangedListener externalOffsetListener;
    /**
     * Taken from the craft type in onCreate: onboardingEnabled allows sign-up onboarding and the
     * resume splash, communityEnabled adds the forums tab and its badge.
     */
    private boolean onboardingEnabled;
    private Timer searchDebounceTimer;
    private boolean communityEnabled;
    /**
     * Created in setupTabs; forumsTab exists only when communityEnabled is true, which is why
     * updateForumsBadge returns early otherwise.
     */
    private CustomTabView forumsTab;
    private CustomTabView favoritesTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Both flags are read before initViews, because setupTabs picks the second tab from
        // communityEnabled.
        CraftType craftType = CraftApplication.getInstance().getCraftType();
        communityEnabled = craftType.isIncluded();
        onboardingEnabled = craftType.isPublished();


        // The onboarding views are looked up before initViews, because the collections panel built
        // there and the search controller below both attach to onboardParent.
        ViewStub collapsedStub = (ViewStub) findViewById(R.id.search_box_stub);
        onboardContainer = (FrameLayout) findViewById(R.id.onboard_follow_fragment_container);
        // Uses contentView when it is a ViewGroup, otherwise the onboarding container's parent; a
        // failure is only reported, leaving onboardParent null.
        try {
            if (this.contentView != null && ViewGroup.class.isInstance(contentView)) {
                onboardParent = (ViewGroup) this.contentView;
            } else {
                onboardParent = (ViewGroup) onboardContainer.getParent();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // The search popup controller inflates its collapsed search box from the stub; the
        // activity forwards back presses, pause, resume and stop to it.
        popupManager = new SearchViewController(getActivity(), this, onboardParent, null, collapsedStub, null);
        followIconSize = AppResources.getDimensionPixelSize(R.dimen.follow_button_icon_size);
        // Ratio of follow-button icon size to bottom-tab icon size, e.g. 36 px over 48 px gives
        // 0.75.
        iconScaleRatio = (float) AppResources.getDimensionPixelSize(R.dimen.follow_button_icon_size) / AppResources.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size);
        tabIconSizeDouble = AppResources.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size_double);
        // Gap from the edge of a double-size icon box to a normal icon inside it: with a 96 px box
        // and a 48 px icon it is 48 - 24 = 24 px. animateFavoriteFrom uses it to line up the
        // flying icon.
        iconInset = tabIconSizeDouble / 2 - (AppResources.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size) / 2);
        animFavoriteIconView = findViewById(R.id.anim_favorite_icon_image_view);
        animFavoriteContainer = findViewById(R.id.anim_favorite_icon_image_view_container);
        animFavoriteCircle = (CircleView) findViewById(R.id.anim_favorite_icon_circle_view);
        animFavoriteDots = (DotsView) findViewById(R.id.anim_favorite_icon_dots_view);
        animFavoriteDots.setMaxDotSize(7.0f);

        UiHelper.setStatusBarColor(this, AppResources.getColor(R.color.status_bar_color_overwrite));

        subAccentColor = ContextCompat.getColor(this, R.color.subaccent);
        // A non-empty app id from the craft type is only logged here.
        String appSeeKey = CraftApplication.fromContext(this).getCraftType().getAppId();
        if (!TextUtils.isEmpty(appSeeKey)) {
            Logger.log("AppSee Key set");
        }

        // A white window background sits behind the pager and its overlays.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        toolbarHeight = AppResources.getDimensionPixelOffset(R.dimen.toolbar_size);
        // The distance the tab bar travels to hide, the bar height plus 4 dp; the scroll listeners
        // clamp the tab translation to it.
        bottomBarSize = AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size) + DisplayUtils.dpToPx(this, 4);
        profilePictureTransitionName = StringResources.getString(R.string.transition_profile_picture);
        profileBackgroundTransitionName = StringResources.getString(R.string.transition_profile_background);
        session = SessionManager.getInstance();
        initViews();
        // handleIntent runs after initViews because its branches use the search container, tab
        // layout and pager adapter.
        handleIntent(getIntent(), false);

        // appInitialized starts false in each new instance, so the request goes out once per
        // created activity.
        if (!appInitialized) {
            CraftAuthIntentReceiver.sendRequestedAt(this);
            appInitialized = true;
        }

        // Logged-out users see sign-up onboarding once: the flag is stored before starting it, so
        // a recreated activity does not open it again.
        if (!SessionManager.getInstance().isLoggedIn()) {
            if (onboardingEnabled) {
                if (SessionManager.getInstance().shouldShowOnboarding()) {
                    SessionManager.getInstance().setDidShowOnboarding(true);
                    OnboardingSignupActivity.start(this, true);
                }
            }
        }

        // Launcher shortcuts exist only from Android 7.1.
        if (DeviceUtils.isNougatMr1OrLater()) {
            setupShortcuts();
        }

        if (Logger.debugMode) {
            activeInstance = this;
        }

        StartupHelper.init(this);

        // The forums badge needs forumsTab, created in setupTabs during initViews.
        updateForumsBadge();
    }

    /**
     * Opens an item tapped in the feed in the overlay. The card's current image becomes the
     * overlay placeholder so something shows before the item loads; the last two flags passed to
     * setItemData depend on whether the overlay container is already visible.
     */
    public void onFeedItemClick(JSONObject data, int position, RecyclerView.ViewHolder holder) {
        if (profileFragment != null) {

            // A feed-bar replay pending from closing an earlier overlay would otherwise run under
            // the new one.
            if (feedResetEnabled) {
                uiHandler.removeCallbacks(feedResetRunnable);
            }

            if (holder != null) {
                // The holder is cast to the feed card type, so callers pass only feed card holders
                // or null.
                FeedAdapter.FeedItemViewHolder cardHolder = (FeedAdapter.FeedItemViewHolder) holder;
                profileFragment.placeholderDrawable = cardHolder.getImageView().getDrawable();
            } else {
                profileFragment.placeholderDrawable = null;
            }

            itemOverlayShown = true;
            profileFragment.setItemData(data, true, fragmentContainer.getVisibility() == View.VISIBLE, true, fragmentContainer.getVisibility() != View.VISIBLE);
        }
    }

    @Override
    public boolean canShowClipboardPrompt() {
        return SessionManager.getInstance().shouldShowOnboarding() || SessionManager.getInstance().isLoggedIn();
    }

    /**
     * Shows an item in the overlay. When the container is hidden it fades in over 200 ms, with the
     * overlay's scrolling locked until the fade ends; when already visible, only the data is
     * swapped in place. The card holder is kept so closing can animate back into that card.
     */
    public void openCraftItem(final JSONObject root, int type, RecyclerView.ViewHolder holder) {

        if (profileFragment != null) {
            // Running feed animations are stopped before the overlay covers the feed.
            pagerAdapter.getFeedFragment().cancelAnimations();


            if (fragmentContainer.getVisibility() != View.VISIBLE) {

                profileFragment.scrollView.scrollLocked = true;
                // onFeedItemClick has already given the item when it opened the overlay; any
                // other open (openItem) gives it here, once the fragment may render it.
                if (!itemOverlayShown) {
                    itemOverlayShown = true;
                    profileFragment.setItemData(root, true, false, true, true);
                }
                profileFragment.onLayoutReady();

                itemOverlayShown = true;

                // A null holder keeps the previous pendingCardHolder; onBackPressed clears it when
                // the overlay closes.
                FeedAdapter.FeedItemViewHolder cardHolder = (FeedAdapter.FeedItemViewHolder) holder;
                if (cardHolder != null) {
                    pendingCardHolder = cardHolder;
                }

                // A running fade, or the closing set that onBackPressed stores in the same field,
                // is cancelled so two animations do not fight over the container's alpha.
                if (fadeAnimator != null && fadeAnimator.isRunning()) {
                    fadeAnimator.cancel();
                }
                fadeAnimator = ObjectAnimator.ofFloat(fragmentContainer, "alpha", 0.0f, 1.0f);
                fadeAnimator.setDuration(200);
                fadeAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        profileFragment.onRefreshDone();
                        profileFragment.scrollView.scrollLocked = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visibility switches at the start of the fade, so the container appears
                        // only once alpha starts rising from 0.
                        fragmentContainer.setVisibility(View.VISIBLE);
                    }
                });
                fadeAnimator.start();
            } else {
                profileFragment.scrollView.scrollLocked = false;
                itemOverlayShown = true;
                profileFragment.setItemData(root, true, true, false, true);
            }

            // The screen stays on while the overlay is open; the close path in onBackPressed turns
            // this off again.
            profileFragment.setKeepScreenOn(true);
        }
    }

    /**
     * Finds views and wires listeners for the pager, tabs, search bar, autocomplete and
     * broadcasts. Called from onCreate after sizes such as toolbarHeight and bottomBarSize are
     * set; later methods assume the view fields assigned here are non-null.
     */
    private void initViews() {
        feedResetEnabled = DeviceUtils.prefersReducedMotion(getApplicationContext());

        fragmentContainer = findViewById(R.id.fragment_container);

        try {
            JSONObject data = new JSONObject();
            data.put("languageTag", CraftLocale.getDefault().getLanguageTag());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        tabsContainer = findViewById(R.id.tabs_container);

        // The collections panel is attached to onboardParent, which onCreate set before calling
        // here.
        setActionsView(new ActionsView(this, onboardParent, this));


        Intent intent = getIntent();

        if (intent != null) {
            // After sign-up the spoken-languages dialog opens; the feed reloads only if the choice
            // changed.
            boolean refresh = intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.FROM_SIGNUP", false);
            if (refresh) {
                LanguageDialogs.showCancellableSpokenLanguagesDialog(this, false, new LanguageDialogs.LanguageSelectionListener() {
                    @Override
                    public void onLanguagesSelected(Set<CraftLocale> languages, boolean changed) {
                        if (pagerAdapter != null && changed) {
                            pagerAdapter.refreshFeed();
                        }
                    }
                });
            }
        }

        contentView = findViewById(R.id.container);
        loadingOverlay = new LoadingOverlay(this);

        tabIconColor = AppResources.getColor(R.color.home_tab_icon_color);
        tabIconColorSelected = AppResources.getColor(R.color.home_tab_icon_color_selected);
        tabIconSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_icon_size);
        tabTextSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_text_size);
        tabTextSelectedSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_text_selected_size);
        // Scale of the selected tab label, e.g. 36 px over 30 px gives 1.2.
        tabTextScale = (float) tabTextSelectedSize / (float) tabTextSize;
        tabSpacing = DisplayUtils.dpToPx(this, 12);

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.container);
        // Up to four pages on each side of the current one stay in memory, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabsDivider = findViewById(R.id.divider);

        // setupTabs needs the pager adapter and tab layout found above.
        setupTabs();

        // Registers sign-in and sign-out handling for this screen's lifetime; see setOverlayPanel.
        setOverlayPanel(new AuthAwareRunnable() {
            @Override
            public void onLoggedOut() {
                refreshTabBadges();
                setUnreadNotificationCount(0);
                setUnreadMessageCount(0);

                // Position 3 is the favorites tab in setupTabs order, which needs an account, so a
                // sign-out there returns to the feed and clears that tab's highlight by hand.
                if (tabLayout.getSelectedTabPosition() == 3) {
                    tabLayout.getTabAt(0).select();
                    ((TabSelectable) tabLayout.getTabAt(3).getCustomView()).setTabSelected(false);
                }
            }

            @Override
            public void onLoggedIn() {
                refreshAfterSignup();
            }
        });

        searchBarView = findViewById(R.id.search_bar_view);
        // The home search bar hides its top searches strip, bottom divider and static search icon.
        searchBarView.findViewById(R.id.top_searches_scroll_view).setVisibility(View.GONE);
        searchBarView.findViewById(R.id.bottom_divider_view).setVisibility(View.GONE);
        searchContainer = (RelativeLayout) findViewById(R.id.search_container);
        searchEditText = (SearchEditTextBody) findViewById(R.id.search_bar_edit_text);
        backIconView = (IconTextView) findViewById(R.id.icon_back);
        findViewById(R.id.icon_search).setVisibility(View.GONE);


        // Closing the keyboard from the search box also closes the search overlay.
        searchEditText.setOnSearchEditTextBodyKeyboardDismissedListener(new SearchEditTextBody.KeyboardDismissedListener() {
            @Override
            public void onKeyboardDismissed() {
                if (searchOpen) {
                    exitSearch();
                }
            }
        });

        // From Lollipop on, the animated icon container replaces the back icon and closes search
        // when tapped.
        if (animatedSearchIcon) {
            animatedSearchImage = (AppCompatImageView) searchBarView.findViewById(R.id.image_view_animation);
            animatedSearchContainer = searchBarView.findViewById(R.id.image_view_animation_container);
            animatedSearchContainer.setVisibility(View.VISIBLE);
            animatedSearchContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSearch();
                }
            });
            backIconView.setVisibility(View.GONE);
            animatedSearchImage.setVisibility(View.VISIBLE);
            searchIconDrawable = (AnimatedVectorDrawable) ContextCompat.getDrawable(this, R.drawable.ic_search_to_back_animated);
        } else {
            backIconView.setVisibility(View.VISIBLE);
        }

        autoCompleteRecycler = (RecyclerView) findViewById(R.id.recycler_view_auto_complete);
        autoCompleteAdapter = new AutoCompleteAdapter(autoCompleteRecycler);
        autoCompleteAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject root, int type, RecyclerView.ViewHolder holder) {
                // A find-friends suggestion opens the friend finder with its query, and an empty
                // query opens nothing; any other suggestion runs a search. If the box is empty
                // afterwards, the list is redrawn.
                String suggestionType = root.optString("type");

                if ("_find_friends".equals(suggestionType)) {
                    String query = root.optString("query");
                    if (!TextUtils.isEmpty(query)) {
                        FindFriendsActivity.start(getActivity(), query);
                    }
                } else {
                    search(root.optString("query"));
                    if (TextUtils.isEmpty(searchEditText.getText())) {
                        autoCompleteAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action with non-empty text is consumed; anything else
                // returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchEditText.getText())) {
                    String query = searchEditText.getText().toString();
                    search(query);
                    handled = true;
                }
                return handled;
            }
        });


        // The mic icon is shown only when a speech recognizer is present.
        speechEnabled = DeviceUtils2.hasSpeechRecognizer(this);

        micIconView = findViewById(R.id.search_bar_mic_icon);
        if (speechEnabled) {
            micIconView.setVisibility(View.VISIBLE);
        } else {
            micIconView.setVisibility(View.GONE);
        }

        micIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });


        searchBarClearIcon = findViewById(R.id.search_bar_clear_icon);
        searchBarClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });



        // Swaps the clear and mic icons: an empty box fades the clear icon out and the mic in,
        // typed text does the reverse. Alpha animations start from each view's current alpha so
        // quick typing does not make them jump.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(searchEditText.getText())) {
                    ViewAnimations.fadeOutIfVisible(searchBarClearIcon);
                    if (speechEnabled) {
                        ViewAnimations.animateAlpha(micIconView, 200, 1.0f, micIconView.getAlpha(), null);
                    }
                } else {
                    ViewAnimations.animateAlpha(searchBarClearIcon, 200, 1.0f, searchBarClearIcon.getAlpha(), null);
                    if (speechEnabled) {
                        ViewAnimations.fadeOutIfVisible(micIconView);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        backIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exitSearch();
            }
        });

        // A vertical-link config cached before this screen started is handled once and cleared, so
        // recreating the activity does not open it again.
        if (IntentCache.getCurrentConfig() != null) {
            IntentLauncher.handleVerticalLink(this, IntentCache.getCurrentConfig());
            IntentCache.setCurrentConfig((JSONObject) null);
        }

        // The nine actions handled by broadcastReceiver; onDestroy unregisters it.
        BroadcastManagerHelper.registerReceiver(this, broadcastReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE"
        );

        // Wide screens get side padding on views tagged as inner containers;
        // onConfigurationChanged repeats this for tablets.
        if (DeviceUtils2.isWideScreen(this)) {
            UiHelper.applyPaddingToTagged(this, onboardParent, false, StringResources.getString(R.string.tag_inner_container));
        }
    }

    /**
     * Brings the screen up to date after sign-in: avatar, user data and counts, the profile page,
     * and the tab at position 3 when it is the one showing. While the screen is hidden, that tab's
     * refresh waits for onResume through pendingTabRefresh.
     */
    private void refreshAfterSignup() {
        refreshProfileAvatar(SessionManager.getInstance().getUser());
        refreshUserData();
        pagerAdapter.refreshProfile();
        // also on a start with a saved session, which sends no log-in broadcast
        ApiService.startInitialize(this);
        if (tabLayout.getSelectedTabPosition() == 3) {
            if (feedVisible) {
                ((TabFragment) pagerAdapter.getItem(3)).refreshOnFocus();
            } else {
                pendingTabRefresh = true;
            }
        }
    }

    public void search(final String query) {
        searchFrom(query, "home");
    }

    /**
     * Starts a search on the home tab, tagged with where it came from. An empty or null query does
     * nothing; when the overlay is open it fades out first and the search starts at the end of the
     * fade, so results open after the overlay is gone.
     */
    public void searchFrom(final String query, final String fromName) {
        if (!TextUtils.isEmpty(query)) {
            if (searchOpen) {
                hideSearch(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SearchResultsFragment2.startSearch(pagerAdapter.getHomeTab(), query, fromName);
                    }
                });
            } else {
                SearchResultsFragment2.startSearch(pagerAdapter.getHomeTab(), query, fromName);
            }
        }
    }

    /**
     * First text watcher on the search box: each edit cancels any scheduled debounce timer and
     * passes the whole current text to the autocomplete adapter.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (searchDebounceTimer != null) {
                searchDebounceTimer.cancel();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            autoCompleteAdapter.updateQuery(searchEditText.getText().toString());
        }
    };

    /**
     * Focuses the search box and opens the keyboard; used after the fade-in ends and again on
     * resume.
     */
    public void focusSearch() {
        searchEditText.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), searchEditText);
    }

    public void openSearch() {
        showSearch((Animator.AnimatorListener) null);
    }

    public void showSearch(final Animator.AnimatorListener listener) {
        showSearch(listener, false);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /**
     * Fades in the search overlay; fullReset empties the box first. searchOpen becomes true only
     * when the fade ends, after which the box is focused, the caller's listener runs and the
     * search-to-back icon animates.
     */
    public void showSearch(final Animator.AnimatorListener listener, boolean fullReset) {
        if (fullReset) {
            searchEditText.setText("");
        }

        Drawable iconDrawable;
        if (animatedSearchIcon) {
            // A fresh drawable is set on each open so the icon animation starts from its first
            // frame.
            iconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_search_to_back_animated);
            animatedSearchImage.setImageDrawable(iconDrawable);
        } else {
            iconDrawable = null;
        }

        // The suggestion list goes back to its top on each open.
        autoCompleteRecycler.scrollTo(0, 0);

        final Drawable startDrawable = iconDrawable;
        ViewAnimations.fadeInFully(searchContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchOpen = true;
                focusSearch();

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }

                if (animatedSearchIcon && startDrawable != null) {
                    ((AnimatedVectorDrawable) startDrawable).start();
                }
            }
        });
    }

    public void exitSearch() {
        hideSearch((Animator.AnimatorListener) null);
    }

    /**
     * Fades out the search overlay. The current text is copied to the feed fragment and the
     * keyboard hidden on every call, even when search is closed or already closing; the fade
     * itself runs only when search is open and no hide is in progress.
     */
    public void hideSearch(final Animator.AnimatorListener listener) {
        Drawable iconDrawable = null;

        HomeFragment fragment = pagerAdapter.getFeedFragment();

        if (fragment != null) {
            String query = searchEditText.getText().toString();
            fragment.setSearchText(query);

            if (animatedSearchIcon && fragment.isSearchable()) {
                // The feed's back-to-search icon animates at the end of the fade when the feed
                // supports search.
                iconDrawable = fragment.getBackToSearchDrawable();
            }
        }

        KeyboardUtils.hideKeyboard(searchEditText);

        if (!searchOpen || searchAnimating) {
            return;
        }

        // Blocks a second hide and makes back presses wait until the fade ends.
        searchAnimating = true;

        final Drawable startDrawable = iconDrawable;
        ViewAnimations.fadeOut(searchContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // searchOpen is cleared before the caller's listener runs, so a search started
                // from it sees the overlay as closed.
                searchOpen = false;

                if (animatedSearchIcon && startDrawable != null) {
                    ((AnimatedVectorDrawable) startDrawable).start();
                }

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                searchAnimating = false;
            }
        });

    }

    /**
     * Cleanup sits in a try so super.onDestroy always runs. The receiver and the sign-in
     * subscription are dropped and running animators are cancelled so no callbacks reach views
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        try {
            if (popupManager != null) {
                popupManager.cancelPendingActions();
            }
            // The cached vertical-link config is dropped so a later instance's initViews does not
            // act on it.
            IntentCache.setCurrentConfig((JSONObject) null);
            BroadcastManagerHelper.unregisterReceiver(this, broadcastReceiver);
            CraftApplication.getInstance().unsubscribe(this);
            if (tabAnimatorSet != null && tabAnimatorSet.isRunning()) {
                tabAnimatorSet.cancel();
            }
            if (revealAnimatorSet != null && revealAnimatorSet.isRunning()) {
                revealAnimatorSet.cancel();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Receives the nine actions registered in initViews; each callback updates a badge, the
     * avatar, collections or the feed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {

        @Override
        public void onUnreadForumThreadsUpdate(Intent intent) {
            updateForumsBadge();
        }

        @Override
        public void onUnreadNotificationsCountUpdate(Intent intent) {
            // The sent count replaces the current one, defaulting to 0 when the extra is missing.
            setUnreadNotificationCount(intent.getIntExtra("unreadCount", 0));
        }

        @Override
        public void onUserUpdate(Intent intent) {
            JSONObject user = SessionManager.getInstance().getUser();
            // The avatar is refreshed only when a user is stored.
            if (user != null) {
                refreshProfileAvatar(user);
            }
        }

        @Override
        public void onItemUpdate(Intent intent, long id, long parentId, long userId) {
        }

        @Override
        public void onItemDelete(Intent intent, long id, long parentId, long userId, boolean isUnFavorite) {
            refreshCollections();
        }

        @Override
        public void onNotificationReceived(Intent intent, String message, String type) {
            // A push of the private-message type adds one to the message count, any other type one
            // to the notification count; both totals feed the profile badge.
            if (AccessRoles.PRIVATE_MESSAGE_TYPE.equals(type)) {
                setUnreadMessageCount(unreadMessageCount + 1);
            } else {
                setUnreadNotificationCount(unreadNotificationCount + 1);
            }
        }

        @Override
        public void onLanguageListUpdate(Intent intent, boolean changed) {
            // Feed and user data reload only when the language list actually changed.
            if (pagerAdapter != null && changed) {
                pagerAdapter.refreshFeed();
                refreshUserData();
            }
        }

        @Override
        public void onFollowingsUpdate(Intent intent) {
        }

        private void refreshCollections() {
            ApiService.startRefreshCollections(getActivity());
        }

        @Override
        public void onDraftTooltipShouldShow(Intent intent) {
            // Nothing is shown here; onResume shows the tooltip after a delay the next time the
            // screen resumes.
            draftTooltipPending = true;
        }
    };
    boolean draftTooltipPending = false;
    boolean tooltipShowing = false;

    /**
     * Inflates the bottom tooltip on first use, places it by the profile tab and reuses it
     * afterwards. measure(0, 0) passes unspecified specs, so the sizes read are the tooltip's
     * natural size before layout. The offset is half the tab's width less the inset and half the
     * arrow's width: a 205 px tab, an 8 px inset and a 24 px arrow give 102 - 8 - 12 = 82 px. In
     * RTL the tooltip starts left of the tab's left edge; otherwise the right arrow shows and the
     * tooltip ends at the tab's right edge less that offset.
     */
    private View getBottomTooltipView() {
        if (bottomTooltipView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.bottom_tooltip_container);
            bottomTooltipView = stub.inflate();
            bottomTooltipView.measure(0, 0);
            bottomTooltipView.requestLayout();

            View arrowLeft = bottomTooltipView.findViewById(R.id.bottom_tooltip_arrow_view_left);
            View arrowRight = bottomTooltipView.findViewById(R.id.bottom_tooltip_arrow_view_right);
            View tabParent = (View) profileTabView.getParent();
            int inset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
            int tooltipOffset = tabParent.getMeasuredWidth() / 2 - inset - (arrowLeft.getMeasuredWidth() / 2);
            int tooltipX;

            if (isRtlLayout()) {
                tooltipX = tabParent.getLeft() - tooltipOffset;
            } else {
                arrowLeft.setVisibility(View.GONE);
                arrowRight.setVisibility(View.VISIBLE);
                tooltipX = tabParent.getRight() - bottomTooltipView.getMeasuredWidth() - tooltipOffset;

                RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(arrowLeft.getLayoutParams());

                // ALIGN_PARENT_END exists from API 17; ALIGN_PARENT_RIGHT is added as well for
                // older versions.
                if (DeviceUtils.isSdkAtLeast(17)) {
                    bottomParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                arrowLeft.setLayoutParams(bottomParams);
            }

            bottomTooltipView.setTranslationX(tooltipX);
            // Stays hidden until onResume animates it in.
            bottomTooltipView.setVisibility(View.GONE);
        }

        return bottomTooltipView;
    }

    boolean toggled = false;

    boolean searchAnimating = false;
    private RecyclerView autoCompleteRecycler;
    private View searchBarView;
    private AppCompatImageView animatedSearchImage;
    private View animatedSearchContainer;
    /**
     * Created lazily in onResume for the draft tooltip; its pending callbacks are cleared before
     * each new tooltip is scheduled.
     */
    Handler handler;
    private IconTextView backIconView;

    /**
     * Starts the home screen as the root of a new task, clearing the task it starts in. The
     * caller's extras are copied first, so the five home flags always take the values written here
     * even when extras carry the same keys. showWelcomeDialog becomes FROM_SIGNUP, which opens the
     * languages dialog in initViews, and expandToolbar becomes SHOW_NOTIFICATIONS.
     */
    public static void start(Context context, boolean showWelcomeDialog, boolean expandToolbar, Bundle extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.garralix.android.activities.HomeActivity.FROM_SIGNUP", showWelcomeDialog);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", expandToolbar);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        context.startActivity(intent);
    }

    /**
     * Intent that opens the profile tab's notifications after sign-in; only SHOW_NOTIFICATIONS is
     * true, and handleIntent checks it after the search, editor and refresh flags.
     */
    public static Intent createNotificationsIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        return intent;
    }

    /**
     * Intent for a private message thread; handleIntent reads userId and, on first delivery only,
     * fetches the thread with that user and opens it.
     */
    public static Intent createMessagesIntent(Context context, long privateMessageUserId, long userId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        intent.putExtra("forumThreadId", privateMessageUserId);
        intent.putExtra("userId", userId);
        return intent;
    }

    /**
     * Intent without task flags that opens an item from its JSON when given, or a new editor when
     * not; handleIntent copies fromEditorNotification into the item JSON.
     */
    public static Intent createEditorIntent(Context context, JSONObject data) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        intent.putExtra("fromEditorNotification", true);
        if (data != null) {
            intent.putExtra("craftItem", data.toString());
        }
        return intent;
    }

    /**
     * Intent that restarts the home screen in a fresh task and asks the feed to refresh through
     * OPEN_HOME_AND_REFRESH.
     */
    public static Intent createRefreshIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", true);
        intent.putExtra("fromEditorNotification", false);
        return intent;
    }

    /**
     * Bottom tab with icon, title and badge. A non-null iconTint fixes the unselected colour, as
     * for the add tab; null uses the shared tab icon colour.
     */
    private class CustomTabView extends FrameLayout implements TabSelectable {

        View container;
        AppCompatImageView iconView;
        TextView titleView;
        TextView badgeView;
        Integer tintColor;
        AnimatorSet selectAnimator;

        public CustomTabView(Context context, @DrawableRes int imageResourceId, @StringRes int stringResourceId) {
            this(context, imageResourceId, stringResourceId, null);
        }

        public CustomTabView(Context context, @DrawableRes int imageResourceId, @StringRes int stringResourceId,
                             Integer iconTint) {
            super(context);
            init(imageResourceId, stringResourceId, iconTint);
        }

        private void init(@DrawableRes int imageResourceId, @StringRes int stringResourceId, Integer iconTint) {

            inflate(getContext(), R.layout.view_custom_tab, this);
            tintColor = iconTint;
            container = findViewById(R.id.container);
            iconView = (AppCompatImageView) findViewById(R.id.icon_image_view);
            iconView.setImageResource(imageResourceId);
            titleView = (TextView) findViewById(R.id.text_view);

            if (iconTint != null) {
                titleView.setTextColor(iconTint);
                iconView.setColorFilter(iconTint);
            } else {
                titleView.setTextColor(tabIconColor);
                iconView.setColorFilter(tabIconColor);
            }

            // The title string is shown in title case.
            String title = getBaseContext().getResources().getString(stringResourceId);
            title = StringUtils.toTitleCase(title);

            titleView.setText(title);
            titleView.setTextColor(tabIconColorSelected);
            badgeView = (TextView) findViewById(R.id.badge);
            // Only the first tab created computes the widths, from the screen width at that
            // moment.
            if (tabWidth == -1) {
                int screenWidth = DisplayUtils.getScreenWidth(getActivity());
                tabWidth = screenWidth / 5;

                // The selected tab is 20% wider than an even fifth, and the other width is taken
                // from what remains divided by four. Example: a 1080 px screen gives 216, then
                // selectedTabWidth = 216 + 43 = 259, then tabWidth = (1080 - 259) / 4 = 205.
                selectedTabWidth = (int) (tabWidth + (tabWidth * 0.2f));
                tabWidth = (screenWidth - selectedTabWidth) / 4;
                bottomBarHeight = AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);

            }
        }

        public void setBadgeCount(int count) {
            badgeView.setText(String.valueOf(count));
        }

        public void setBadgeVisibility(int visibility) {
            badgeView.setVisibility(visibility);
        }

        /**
         * FIT_XY stretches the icon to the new square size; only the layout params change here.
         */
        public void setIconSize(int size) {
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.getLayoutParams().height = size;
            iconView.getLayoutParams().width = size;
        }

        /**
         * Selected tabs take the selected colour; unselected ones go back to their own tint, or
         * the shared colour when none was given. The earlier selection animation is handed in so
         * it is cancelled first.
         */
        @Override
        public void setTabSelected(boolean selected) {
            final int color = selected
                    ? tabIconColorSelected
                    : (tintColor != null ? tintColor : HomeActivity.this.tabIconColor);
            iconView.setColorFilter(color);

            selectAnimator = animateTabSelection(selected, selectAnimator, titleView, iconView, this);
        }
    }

    /**
     * Animation sets of the flying favorite icon: expand moves it, dots plays the burst, and
     * revealAnimatorSet runs them in that order.
     */
    AnimatorSet expandAnimatorSet;
    AnimatorSet dotsAnimatorSet;

    /**
     * Animates tab widths for a selection and returns the set so the caller can cancel it next
     * time. Selecting grows this tab's parent to selectedTabWidth and shrinks each other tab not
     * already at tabWidth, all together over 200 ms. With isSelected false no width animators are
     * added, so the call only cancels the tab's earlier animation.
     */
    public AnimatorSet animateTabSelection(boolean isSelected, final AnimatorSet animator, final View titleView, final View iconView, final View container) {

        if (animator != null) {
            animator.cancel();
        }

        float currentYOffset = iconView.getTranslationY();

        ArrayList<Animator> tabAnimators = new ArrayList<Animator>();

        if (isSelected) {

            final View tabParent = (View) container.getParent();
            if (tabParent != null && isSelected) {

                // Each frame writes the width into the parent's layout params and requests layout,
                // since a width in layout params is not an animatable view property.
                final ValueAnimator tabAnimator = ValueAnimator.ofInt(tabParent.getLayoutParams().width, selectedTabWidth);
                tabAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        tabParent.getLayoutParams().width = value;
                        tabParent.requestLayout();
                    }
                });

                tabAnimators.add(tabAnimator);

                int length = tabLayout.getTabCount();
                for (int i = 0; i < length; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (tab != null) {
                        View otherContainer = tab.getCustomView();
                        // The tab's own view is skipped; comparing custom views identifies it.
                        if (!otherContainer.equals(container)) {

                            final View otherParent = (View) otherContainer.getParent();
                            // Tabs already at tabWidth get no animator.
                            if (otherParent.getLayoutParams().width != tabWidth) {

                                final ValueAnimator widthAnimator = ValueAnimator.ofInt(otherParent.getLayoutParams()
                                        .width, tabWidth);
                                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int value = (Integer) animation.getAnimatedValue();
                                        otherParent.getLayoutParams().width = value;
                                        otherParent.requestLayout();
                                    }
                                });

                                tabAnimators.add(widthAnimator);
                            }
                        }
                    }
                }
            }
        }


        if (isSelected) {
            currentYOffset = -DisplayUtils.dpToPx(this, 10);
        }

        final AnimatorSet selectAnimation = new AnimatorSet();
        selectAnimation.setDuration(200);
        selectAnimation.playTogether(tabAnimators);
        selectAnimation.start();
        return selectAnimation;
    }

    private CircleView animFavoriteCircle;
    private View animFavoriteContainer;
    private View animFavoriteIconView;
    private DotsView animFavoriteDots;
    /**
     * Running item-overlay fade, or the closing set that onBackPressed stores here; each open or
     * close cancels the other.
     */
    Animator fadeAnimator;

    /**
     * Returns the onboarding container, adding the follow-suggestions fragment to it on the first
     * call. commitAllowingStateLoss lets this run from onResume or after state has been saved.
     */
    public FrameLayout getOnboardContainer() {
        if (onboardFragment == null) {
            onboardFragment = FollowSuggestionsFragment.newInstance();
            onboardFragment.setActionListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.onboard_follow_fragment_container, onboardFragment).commitAllowingStateLoss();
        }
        return onboardContainer;
    }

    /**
     * Parent of the onboarding views and of the collections panel, chosen in onCreate; focus moves
     * to it on resume when search is closed.
     */
    private ViewGroup onboardParent;
    private int followIconSize;
    private int iconInset;
    /**
     * Tab translation driven by list scrolling, in pixels from 0 (shown) to bottomBarSize
     * (hidden); setBottomBarOffset writes it directly.
     */
    private int tabsScrollOffset = 0;
    private int lastScrollOffset = 0;
    int subAccentColor;

    private View searchBarClearIcon;

    private View micIconView;
    float iconScaleRatio;
    private int tabIconSizeDouble;
    /**
     * Target of the flying favorite icon, cached by animateFavoriteFrom; onTabSelected clears it
     * because tab widths, and with them the favorites icon's position, change.
     */
    Rect tabsBounds;
    /**
     * Screen rectangle of the card a favorite animation starts from, reused between calls.
     */
    Rect viewRect = new Rect();
    private Point anchorPoint;
    AnimatorSet revealAnimatorSet;
    private ProfileTabView profileTabView;
    /**
     * Card the item overlay opened from; closing animates back into it and then clears it.
     */
    private FeedAdapter.FeedItemViewHolder pendingCardHolder;
    boolean speechEnabled;
    private View fragmentContainer;
    /**
     * Fragment in the item overlay; each use checks it for null first.
     */
    private CraftItemFragment profileFragment;
    /**
     * Whether the item overlay holds an item: set on each open, cleared when back starts closing
     * it. Keyboard and permission callbacks reach the overlay only while it is set.
     */
    private boolean itemOverlayShown;

    @Override
    protected void onStop() {
        if (popupManager != null) {
            popupManager.onStop();
        }
        super.onStop();
        // Marks the feed hidden until onResume; see feedVisible.
        feedVisible = false;

    }

    @Override
    protected void onPause() {

        if (popupManager != null) {
            popupManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In debug mode the rest of resume handling, including deep links and tooltips, is
        // skipped.
        if (Logger.debugMode) {
            return;
        }

        if (popupManager != null) {
            popupManager.onResume();
        }

        // A collection invite cached while away is redeemed now or after sign-in.
        handlePendingDeepLink();

        if (!Logger.debugMode && onboardingEnabled) {
            // The onboarding panel reappears on resume for craft types that need a purchase, when
            // a signed-in user has a refresh pending or the search splash is due. On tablets the
            // feed header is made fully visible, or marked pending when the feed or its header is
            // not there yet.
            if (CraftApplication.fromContext(this).getCraftType().requiresPurchase() && (((Logger.refreshOnResume && SessionManager.getInstance().isLoggedIn()) || SessionManager.getInstance().shouldShowSearchSplash()))) {
                if (DeviceUtils.isTablet()) {
                    if (pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
                        View toolbarView = pagerAdapter.getFeedFragment().getHeaderView();
                        if (toolbarView != null) {
                            toolbarView.setAlpha(1.0f);
                            toolbarView.setVisibility(View.VISIBLE);
                        } else {
                            profileAlphaPending = true;
                        }
                    } else {
                        profileAlphaPending = true;
                    }
                }

                getOnboardContainer().setVisibility(View.VISIBLE);
                getOnboardFragment().setCheckboxVisible(false);
                getOnboardFragment().prepareShow();
                // The splash flag and, below, the refresh flag are cleared so the panel shows once
                // per request.
                SessionManager.getInstance().setSearchSplashOpened(false);

                if (pagerAdapter != null) {
                    HomeFragment fragment = pagerAdapter.getFeedFragment();

                    if (fragment != null) {
                        fragment.animateSearchTransition(true, null);
                    }
                }
                Logger.refreshOnResume = false;
            }


        }

        if (draftTooltipPending) {

            // Pending tooltip callbacks are dropped so only one tooltip is scheduled. It appears
            // 500 ms later, sliding down from its own height above and fading in over 200 ms, then
            // after 5 s slides back up and fades out.
            if (handler == null) {
                handler = new Handler();
            }
            draftTooltipPending = false;

            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!tooltipShowing) {
                        final View tooltip = getBottomTooltipView();
                        tooltip.setAlpha(0f);
                        tooltip.setTranslationY(-tooltip.getMeasuredHeight());
                        tooltip.setVisibility(View.VISIBLE);
                        tooltip.animate()
                                .setDuration(200)
                                .setInterpolator(new AccelerateInterpolator(1.5f))
                                .translationY(0)
                                .alpha(1f);


                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tooltip.animate()
                                        .setDuration(200)
                                        .setInterpolator(new AccelerateInterpolator(1.5f))
                                        .translationY(-tooltip.getMeasuredHeight())
                                        .alpha(0f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            // Runs whether the hide ends or is cancelled; the
                                            // listener is removed because the view's property
                                            // animator keeps its listener for later animations of
                                            // the same view.
                                            void hideTooltip() {
                                                tooltip.animate().setListener(null);
                                                tooltip.setVisibility(View.GONE);
                                                tooltipShowing = false;
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                hideTooltip();
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                hideTooltip();
                                            }
                                        });
                            }
                        }, 5000);
                    }
                }
            }, 500);
        }


        // With search open the box is refocused after 150 ms; otherwise the keyboard is hidden and
        // focus moved to onboardParent after 100 ms, so no text field takes focus and opens the
        // keyboard.
        if (searchOpen) {
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusSearch();
                }
            }, 150);
        } else {
            onboardParent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboardFor(getActivity());
                    onboardParent.requestFocus();
                }
            }, 100);
        }


        // Runs the tab refresh that refreshAfterSignup deferred while the screen was hidden.
        if (pendingTabRefresh) {
            pendingTabRefresh = false;
            ((TabFragment) pagerAdapter.getItem(3)).refreshOnFocus();
        }

        // The invite-friends home card flag is set one second after resume when the preference
        // exists.
        if (session != null && session.hasInviteFriendsHomeCardPref()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionManager.getInstance().setShowInviteFriendsHomeCard(true);
                }
            }, 1000);
        }

        // The feed counts as visible again unless the keyboard is still up; in that case the next
        // keyboard hide sets it.
        if (!isKeyboardVisible()) {
            feedVisible = true;
        }
    }

    /**
     * A closing keyboard also closes the search popup. With the feed visible and search open it
     * exits search, unless voice search is running. The first hide after the screen was hidden
     * only marks the feed visible again.
     */
    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();

        if (popupManager != null) {
            popupManager.close();
        }

        if (feedVisible) {
            if (searchOpen) {
                if (keyboardAllowed) {
                    exitSearch();
                }
            }
        } else {
            feedVisible = true;
        }

        // The item overlay, while it holds an item, is notified through onMediaStopped.
        if (itemOverlayShown && profileFragment != null) {
            profileFragment.onMediaStopped();

        }
    }

    @Override
    protected void onKeyboardShown(int height) {
        super.onKeyboardShown(height);
        // A keyboard opening over an item overlay that holds an item calls its onCancelled.
        if (itemOverlayShown && profileFragment != null) {
            profileFragment.onCancelled();
        }
    }

    /**
     * Reloads the profile tab's avatar from the session; the tab may not exist yet.
     */
    private void refreshProfileAvatar(JSONObject user) {
        if (profileTabView != null) profileTabView.refreshAvatar();
    }

    /**
     * Only the avatar is reloaded; the badge is set by the unread count setters.
     */
    private void refreshTabBadges() {
        if (profileTabView != null) profileTabView.refreshAvatar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_logout) {
            logout();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Routes an incoming intent, from onCreate with fromNewIntent false and from onNewIntent with
     * true. Checks run in a fixed order and only the first match acts: search flag or shortcut,
     * editor shortcut, editor flag, home refresh, notifications, messages, custom-scheme show
     * links, then web links. An intent with several flags set therefore does only the earliest
     * one.
     */
    private void handleIntent(Intent intent, Boolean fromNewIntent) {
        if (intent == null) {
            return;
        }

        if (branchScheme == null) {
            branchScheme = StringResources.getString(R.string.branch_scheme);
        }

        // App shortcuts arrive as branch scheme links whose host names the action
        boolean openEditorShortcut = false;
        boolean openSearchShortcut = false;
        if (branchScheme.equals(intent.getScheme()) && intent.getData() != null) {
            String host = intent.getData().getHost();
            if (AccessRoles.searchShortcutHost.equals(host)) {
                openSearchShortcut = true;
            } else if (AccessRoles.editorShortcutHost.equals(host)) {
                openEditorShortcut = true;
            }
        }

        // Search opens after 200 ms, and the method returns so no other flag is handled.
        if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false) || openSearchShortcut) {
            if (searchContainer != null) {
                searchContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSearch();
                    }
                }, 200);
            }
            return;
        }

        if (openEditorShortcut) {
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    IntentLauncher.openNewEditor(getActivity(), "shortcut");
                }
            }, 300);
        } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false)) {
            // A notification carrying item JSON opens that item, with the notification flag copied
            // in; without JSON a new editor opens. Bad JSON is reported, not thrown.
            try {
                String itemJson = intent.getStringExtra("craftItem");
                if (!TextUtils.isEmpty(itemJson)) {
                    JSONObject item = new JSONObject(itemJson);
                    item.put("fromEditorNotification", intent.getBooleanExtra("fromEditorNotification", false));
                    IntentLauncher.openCraftItem(this, item);
                } else {
                    IntentLauncher.openNewEditor(this, "dinnernotification");
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false)) {
            // On a fresh start only the flag is set, and the feed reads it through
            // shouldShowCategories.
            // When the activity already exists, the adapter is told directly. The extra is then
            // cleared so handling the same Intent again does not log another open.
            openHomeAndRefresh = true;
            if (fromNewIntent && pagerAdapter != null) {
                pagerAdapter.setFeedRefreshing(openHomeAndRefresh);
            }
            AnalyticsHelper.logEvent("Daily Digest Open");
            intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
            AnalyticsHelper.trackStats(new Object[]{"type", "kpi", "id", "notification", "metric", "open", "count", 1});
        } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false)) {
            // Notifications need an account: after sign-in, and 250 ms later, the profile tab is
            // selected and its notifications shown.
            runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabLayout.getTabAt(HomePagerAdapter.TAB_PROFILE).select();
                            pagerAdapter.showNotifications();
                        }
                    }, 250);
                }
            });
        } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false) && !fromNewIntent) {
            // Only on first delivery; a message intent reaching an existing screen is ignored. A
            // missing or non-positive userId does nothing; otherwise the private thread with that
            // user is fetched after sign-in, the message count reset and the thread opened.
            final long userId = intent.getLongExtra("userId", -1L);
            if (userId > 0) {
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        ApiHelper.getUnsecured("/api/secure/forum/thread/private/get.json", "userId", userId)
                                .enqueue(new ContextApiCallback() {
                                    @Override
                                    public void onError(ApiResponse response) {
                                        ToastUtils.showErrorToast(HomeActivity.this, response.getFailure());
                                    }

                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        JSONObject thread = response.getResult();
                                        setUnreadMessageCount(0);
                                        PrivateMessageListActivity.start(getActivity(), thread);
                                    }
                                });
                    }
                });
            }
        } else if (!"http".equals(intent.getScheme()) && (!"https".equals(intent.getScheme()) || intent.getData() == null)) {
            // Reached for any scheme but http, and for https without data. Example: http, or https
            // with a link, goes to the web branch; a custom-scheme link with host show goes to
            // handleAppLink; anything else is ignored.
            if (intent.getData() != null && "show".equals(intent.getData().getHost())) {
                handleAppLink(intent.getData());
            }
        } else {
            // Only web links from the listed hosts are handled, and the last path segment drives
            // the choice.
            Uri data = intent.getData();
            if (data.getHost().equals("sample.example") || data.getHost().equals("www.sample.example")
                    || data.getHost().equals("api.sample.example")) {
                String path = data.getPath();
                String lastPathSegment = data.getLastPathSegment();
                if (!TextUtils.isEmpty(lastPathSegment)) {
                    if (path.contains("explore")) {
                        // An explore link searches its last segment with dashes as spaces:
                        // red-wool-scarf searches red wool scarf.
                        SearchResultsActivity.startSearch(this, lastPathSegment.replaceAll("-", " "), false);
                    } else if (path.contains("discussions")) {
                        try {
                            // A discussion link fetches the thread named by the last segment; a
                            // loading dialog shows meanwhile and dismissing it cancels the call.
                            // Both outcomes close the dialog, and an error toast shows only while
                            // the screen is not finishing.
                            final ApiCall call = ApiHelper.getUnsecured("/api/forum/thread/get.json", "threadId", lastPathSegment);
                            call.enqueue(new ContextApiCallback() {
                                @Override
                                public void onSuccess(ApiResponse response) {
                                    hideLoadingDialog();
                                    try {
                                        JSONObject thread = response.getResult();
                                        ForumThreadCommentsListActivity.startWithHeader(getActivity(), thread, -1L,
                                                CraftLocale.getDefault().toString());
                                    } catch (Exception e) {
                                        CrashReporter.logException(e);
                                    }
                                }

                                @Override
                                public void onError(ApiResponse response) {
                                    hideLoadingDialog();
                                    if (!isFinishing()) {
                                        ToastUtils.showErrorToast(getActivity(), response.getFailure());
                                    }
                                }
                            });
                            showLoadingDialog(dialog -> {
                                try {
                                    call.cancel();
                                } catch (Exception e) {
                                    CrashReporter.logException(e);
                                }
                            });
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    } else {
                        // Item links end with "-<id>"
                        int lastIndexOf = lastPathSegment.lastIndexOf("-");
                        if (lastIndexOf != -1) {
                            // Example: for knitted-hat-1234 the text after the last dash, 1234, is
                            // parsed; a result of 0 or less opens nothing.
                            lastIndexOf++;
                            long itemId = IdParser.parseId(lastPathSegment.substring(lastIndexOf));
                            if (itemId > 0) {
                                IntentLauncher.openCraftItem(this, itemId);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Common selection hook of both tab views; the tab listener casts each tab's custom view to
     * it.
     */
    interface TabSelectable {
        void setTabSelected(boolean selected);
    }

    /**
     * Profile tab showing the user's avatar in a circle and the total unread badge. Selection
     * swaps the circle background between accent and muted and runs the shared width animation
     * with the avatar group.
     */
    private class ProfileTabView extends FrameLayout implements TabSelectable {
        View container;
        CustomImageView avatarView;
        TextView badgeView;
        TextView titleView;
        View avatarGroup;
        AnimatorSet selectAnimator;

        public ProfileTabView(@NonNull Context context) {
            super(context);
            init();
        }

        private void init() {
            inflate(getContext(), R.layout.view_custom_tab_profile, this);
            container = findViewById(R.id.image_view_container);
            avatarView = (CustomImageView) findViewById(R.id.image_view_avatar);
            avatarView.removeTouchFeedbackView();
            badgeView = (TextView) findViewById(R.id.text_view_badge);
            titleView = (TextView) findViewById(R.id.text_view);
            titleView.setTextColor(tabIconColorSelected);
            avatarGroup = findViewById(R.id.image_view_group);
            // The badge starts from the counts at construction; later changes arrive through the
            // unread count setters.
            refreshAvatar();
            setBadgeCount(getTotalUnreadCount());
        }

        @Override
        public void setTabSelected(boolean selected) {
            if (selected) {
                container.setBackgroundResource(R.drawable.bg_core_accent_circle);
            } else {
                container.setBackgroundResource(R.drawable.bg_home_tab_circle_muted);
            }

            selectAnimator = animateTabSelection(selected, selectAnimator, titleView, avatarGroup, this);
        }

        public void refreshAvatar() {
            // Signed out, the default avatar is loaded by passing no user.
            if (SessionManager.getInstance().isLoggedIn()) {
                UserAvatarUtils.loadCurrentUserAvatar(avatarView);
            } else {
                UserAvatarUtils.loadAvatarForView(avatarView, null);
            }
        }

        public void setBadgeCount(int count) {
            // A count of zero or less hides the badge.
            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens content from an app link. Links starting with craft-show, or whose first segment is
     * item, open an item: the id is the last segment for craft-show and the second otherwise, so
     * item/1234 gives 1234, with a loading dialog until the request ends. Other links containing
     * /explore search the third segment with dashes as spaces. Any parse or index failure is
     * caught and shown as a toast with the exception's message.
     */
    protected void handleAppLink(Uri appLinkData) {
        try {
            String link = appLinkData.toString();
            List<String> pathSegments = appLinkData.getPathSegments();
            // Links without path segments do nothing.
            if (pathSegments.size() > 0) {
                String firstSegment = pathSegments.get(0);
                if (!link.startsWith("craft-show") && !"item".equals(firstSegment)) {
                    if (link.contains("/explore")) {
                        String query = pathSegments.get(2);
                        if (!TextUtils.isEmpty(query)) {
                            SearchResultsActivity.startSearch(this, query.replaceAll("-", " "), "applink");
                        }
                    } else if ("collection".equals(firstSegment)) {
                    }
                } else {
                    Long itemId = link.startsWith("craft-show")
                            ? Long.valueOf(Long.parseLong(pathSegments.get(pathSegments.size() - 1)))
                            : Long.valueOf(Long.parseLong(pathSegments.get(1)));
                    showLoadingDialog(null);
                    IntentLauncher.openCraftItem(this, itemId.longValue(), new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            hideLoadingDialog();
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            hideLoadingDialog();
                            ToastUtils.showErrorToast(getActivity(), response.getFailure());
                        }
                    });
                }
            }
        } catch (Exception e) {
            ToastUtils.showToast(this, e.getLocalizedMessage());
        }
    }

    /**
     * Redeems a collection invite stored in IntentCache, now when signed in or after sign-in
     * otherwise. The cache is cleared at once because both onStart and onResume call this, and the
     * invite must be redeemed only once.
     */
    public void handlePendingDeepLink() {
        final JSONObject data = IntentCache.getCurrentUser();
        if (data != null) {
            if (SessionManager.getInstance().isLoggedIn()) {
                handleCollectionInvite(data);
            } else {
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        handleCollectionInvite(data);
                    }
                });

            }
            IntentCache.setCurrentUser((JSONObject) null);
        }
    }

    /**
     * Handles cached invites, then opens a Branch session for the intent's data; the callback
     * routes by the link's feature and deep-link path, and does nothing when the session returned
     * an error.
     */
    @Override
    public void onStart() {
        super.onStart();


        handlePendingDeepLink();

        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(final JSONObject params, BranchError error) {
                if (error == null) {
                    String feature = params.optString("~feature");
                    String deepLinkPath = params.optString("$android_deeplink_path");

                    if (!TextUtils.isEmpty(feature)) {

                        if ("collection_invite".equals(feature)) {

                            final String inviteToken = params.optString("collection_invite_token");

                            // Signed in: redeem with the link's token, or with cached params when
                            // the link has none. Signed out: the inviting user is fetched and the
                            // invite onboarding opened, and the params are cached so
                            // handlePendingDeepLink redeems them when this screen starts or
                            // resumes after sign-in.
                            if (SessionManager.getInstance().isLoggedIn()) {
                                if (!TextUtils.isEmpty(inviteToken)) {
                                    handleCollectionInvite(params);
                                } else {
                                    JSONObject data = IntentCache.getCurrentUser();
                                    if (data != null) {
                                        handleCollectionInvite(data);
                                        IntentCache.setCurrentUser((JSONObject) null);
                                    }
                                }
                            } else {

                                showLoadingDialog(null);
                                ApiHelper.getUnsecured("/api/user/get.json", "id", params.optString("user_id"))
                                        .enqueue(new ApiCallback() {
                                            @Override
                                            public void onSuccess(ApiResponse response) {
                                                hideLoadingDialog();
                                                JSONObject result = response.getResult();
                                                if (result != null) {
                                                    CollectionInviteOnboardingActivity.start(getActivity(), result, inviteToken);
                                                    IntentCache.setCurrentUser(params);
                                                }
                                            }

                                            @Override
                                            public void onError(ApiResponse response) {
                                                hideLoadingDialog();
                                                if (response.getFailure() != null) {
                                                    DialogHelper.showResponseError(getActivity(), response.getFailure());
                                                }
                                            }

                                            @Override
                                            public void onStart(ApiRequest request) {

                                            }
                                        });
                            }
                        } else if ("open_craft_item".equals(feature)) {
                            try {
                                // Backslashes are stripped from the embedded JSON before parsing,
                                // and the item id is recorded as known before the item opens.
                                String itemJson = params.optString("craft_item_json").replaceAll("\\\\", "");
                                JSONObject jsonObject = new JSONObject(itemJson);
                                SessionManager.addKnownCraftItemId(Long.valueOf(jsonObject.optLong("id")));
                                CraftItemActivity.start(HomeActivity.this, jsonObject);
                            } catch (Exception e) {
                                // When the JSON fails, the plain item id is tried; with neither,
                                // the error is logged and shown.
                                long itemId = params.optLong("craft_item_id", 0);
                                if (itemId > 0) {
                                    IntentLauncher.openCraftItem(getActivity(), itemId);
                                } else {
                                    CrashReporter.logException(e);
                                    ToastUtils.showToast(HomeActivity.this, e.getLocalizedMessage());
                                }
                            }
                        }

                    }

                    // A deep-link path is handled as an app link, independent of the feature
                    // branches above.
                    if (!TextUtils.isEmpty(deepLinkPath)) {
                        Uri uri = Uri.parse(deepLinkPath);
                        handleAppLink(uri);
                    }

                    Logger.log("=========BRANCH - deep link data: " + params.toString());

                    if (Logger.verboseLogging)
                        Log.d(Logger.logTag, "HomeActivity params[" + params.toString() + "]");
                }
            }
        }, getIntent().getData(), this);
    }

    /**
     * Redeems the invite token for the named collection, switches to the favorites tab at position
     * 3 in setupTabs order, and logs the redemption with inviter, collection, token and the
     * current user id, which is null when no user is stored.
     */
    private void handleCollectionInvite(JSONObject params) {
        CollectionFolderCache.redeemInvite(this, params.optString("collection_invite_token"), params.optString
                ("collection_name"));

        if (tabLayout.getSelectedTabPosition() != 3) {
            tabLayout.getTabAt(3).select();
            pagerAdapter.getItem(3);
        }

        JSONObject user = SessionManager.getInstance().getUser();
        String id = user != null ? user.optString("id") : null;

        AnalyticsHelper.logEventAsync("Collection Redeem Invite", new Object[]{"User ID", params.optString
                ("user_id"), "Collection ID", params.optString("collection_id"), "Collection Name",
                params.optString("collection_name"), "Invite Token",
                params.optString("collection_invite_token"), "Invited User ID", id});
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first so later getIntent calls, such as the Branch session in onStart,
        // see the new intent.
        this.setIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * Closes one layer per press, in this order: search popup, collections panel, onboarding
     * panel, search overlay, pager pages, a non-feed tab, then the item overlay over the feed;
     * only with none of these open does the activity go back by default.
     */
    @Override
    public void onBackPressed() {

        if (popupManager != null) {
            if (popupManager.onBackPressed()) {
                return;
            }
        }

        if (dismissOverlayIfShowing()) {
            return;
        }

        // Back on the onboarding panel hides it and logs the skip.
        if (onboardContainer.getVisibility() == View.VISIBLE) {
            hideProfileOverlay();
            onboardFragment.logBackPressSkip();
            return;
        }

        // While search is fading the press is swallowed without starting another hide.
        if (searchOpen || searchAnimating) {
            if (!searchAnimating) {
                exitSearch();
            }
            return;
        }

        if (pagerAdapter != null) {
            if (pagerAdapter.onBackPressed()) {
                return;
            }
        }

        // On any tab but the feed, the current page handles back and the feed tab is selected.
        if (tabLayout.getSelectedTabPosition() > 0) {
            ((BaseFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).handleBackPress();
            selectFeedTab();
        } else {

            // A feed transition still running absorbs the press.
            if (pagerAdapter.getFeedFragment().getUserVisibleHint() && pagerAdapter.getFeedFragment().isTransitionPending()) {
                return;
            }

            if (profileFragment != null && fragmentContainer.getVisibility() == View.VISIBLE) {


                // The overlay fragment gets the press first.
                if (profileFragment.handleBackPress()) {
                    return;
                }


                pagerAdapter.getFeedFragment().cancelAnimations();
                itemOverlayShown = false;

                if (profileFragment != null) {
                    profileFragment.stopPlaybackAfter(0);
                }

                if (fadeAnimator != null && fadeAnimator.isRunning()) {
                    fadeAnimator.cancel();
                }

                // The overlay fades from its current alpha over 300 ms, together with the card's
                // collapse when transitions are supported and the source card is known. At the end
                // the container is hidden, the card dropped, the locale restored and the fragment
                // reattached if the item's language differs, and the fragment reset.
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(300);
                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fragmentContainer.setVisibility(View.GONE);
                        pendingCardHolder = null;
                        if (profileFragment != null) {
                            CraftLocale profileLocale = profileFragment.getCurrentLanguage();
                            if (!getLocale().equals(profileLocale)) {
                                reapplyLocale();
                                reattachProfileFragment();
                            }
                        }
                        profileFragment.resetState();
                        profileFragment.setKeepScreenOn(false);
                    }
                });

                ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(fragmentContainer, "alpha", fragmentContainer
                        .getAlpha(), 0f);

                if (DeviceUtils.supportsTransitions() && pendingCardHolder != null) {
                    Animator returnAnimation = pendingCardHolder.animateToCollapsed(null);
                    animatorSet.playTogether(fadeAnimator, returnAnimation);
                } else {
                    animatorSet.playTogether(fadeAnimator);
                }

                // Kept in fadeAnimator so an open during the close cancels it.
                this.fadeAnimator = animatorSet;
                this.fadeAnimator.start();

                // With reduced motion preferred, the feed search bar animation replays 600 ms
                // after closing starts.
                if (feedResetEnabled) {
                    uiHandler.postDelayed(feedResetRunnable, 600);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Force reattach profile fragment after a locale change so that it sets correct locale
     */
    public void reattachProfileFragment() {
        if (profileFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(profileFragment).attach(profileFragment).commitAllowingStateLoss();
        }
    }

    public void hideRemoveSearchOption() {
    }

    public boolean shouldShowCategories() {
        return openHomeAndRefresh;
    }

    public void selectFeedTab() {
        tabLayout.getTabAt(0).select();
    }

    /**
     * Puts a digest fragment for the collection in the forum page and rebuilds the pager's pages.
     */
    public void showDigest(JSONObject collection) {
        DigestFragment f = DigestFragment.newInstance(collection, true);
        pagerAdapter.setForumFragment(f);
        pagerAdapter.notifyDataSetChanged();
    }

    private SearchViewController popupManager;

    public void updateForumsBadge() {
        if (!communityEnabled) {
            return;
        }

        // The badge shows the pending offline count and hides at 0.
        if (SessionManager.getPendingOfflineCount() > 0) {
            forumsTab.setBadgeVisibility(View.VISIBLE);
            forumsTab.setBadgeCount(SessionManager.getPendingOfflineCount());
        } else {
            forumsTab.setBadgeVisibility(View.GONE);
        }
    }

    /**
     * Stores the notification count, updates the profile badge with the new total and broadcasts
     * the change.
     */
    public void setUnreadNotificationCount(int count) {
        unreadNotificationCount = count;
        if (count > 0) {
            String.valueOf(count);
        }
        if (profileTabView != null) {
            profileTabView.setBadgeCount(getTotalUnreadCount());
        }
        BroadcastManagerHelper.triggerUnreadNotificationsUpdate(this);
    }

    public int getTotalUnreadCount() {
        return unreadNotificationCount + unreadMessageCount;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    /**
     * Same as setUnreadNotificationCount for private messages; 3 notifications and 2 messages show
     * 5 on the profile badge.
     */
    public void setUnreadMessageCount(int count) {
        this.unreadMessageCount = count;
        if (count > 0) {
            String.valueOf(count);
        }
        if (profileTabView != null) {
            profileTabView.setBadgeCount(getTotalUnreadCount());
        }
        BroadcastManagerHelper.triggerUnreadNotificationsUpdate(this);
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Signed in: fetches the private user record, stores it, refreshes analytics and the avatar,
     * takes both unread counts from it (0 when missing), registers for push and broadcasts the
     * user update; errors are ignored. Signed out: push registration runs directly.
     */
    private void refreshUserData() {
        if (SessionManager.getInstance().isLoggedIn()) {
            ApiHelper.getUnsecured("/api/secure/user/get-private.json", "id", SessionManager.getInstance().getUser().optLong("id"))
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            JSONObject user = response.getResult();
                            if (user != null) {
                                SessionManager.getInstance().saveUser(user);
                                AnalyticsHelper.refreshUser();
                                AnalyticsHelper.logUserProfile(user);
                                refreshProfileAvatar(user);
                                int notificationCount = user.optInt("unreadNotificationCount", 0);
                                setUnreadNotificationCount(notificationCount);
                                setUnreadMessageCount(user.optInt("unreadPrivateMessageCount", 0));
                                CraftGcmRegistrationIntentService.startRegistration(HomeActivity.this);
                                BroadcastManagerHelper.triggerUserUpdate(getApplicationContext());
                            }
                        }

                        @Override
                        public void onError(ApiResponse response) {
                        }

                        @Override
                        public void onStart(ApiRequest request) {
                        }
                    });
        } else {
            CraftGcmRegistrationIntentService.startRegistration(this);
        }
    }

    /**
     * Builds the five bottom tabs, in order feed, forums or discover, add, favorites, profile, and
     * their selection logic. The listener never calls its pager-syncing base methods, so pages
     * change only through its explicit setCurrentItem calls; the add tab opens the editor instead
     * of a page, and favorites and profile switch only after sign-in.
     */
    private void setupTabs() {
        CustomTabView homeTabView = new CustomTabView(this, R.drawable.ic_nav_bar_home, R
                .string.tab_feed);
        // The feed tab starts selected; its width is set when the layout listener below runs.
        homeTabView.setTabSelected(true);
        homeTabView.setTag("homeFeedTabView");

        final CustomTabView addTabView = new CustomTabView(this, R.drawable.ic_nav_bar_plus_circle, R.string.new_project, AppResources.getColor(R.color.home_tab_icon_color_add));
        addTabView.setIconSize(AppResources.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size_plus_icon));
        final CustomTabView discoverTabView = new CustomTabView(this, R.drawable.ic_nav_bar_search, R.string.explore_header);
        profileTabView = new ProfileTabView(this);
        profileTabView.setTag("homeProfileTabView");

        //Add forums tab if forums are enabled
        if (communityEnabled) {
            forumsTab = new CustomTabView(this, R.drawable.ic_community_bottom_bar, R.string.tab_forums);
        }

        favoritesTab = new CustomTabView(this, R.drawable.ic_favorite_off_white, R.string.tab_favorites);
        favoritesTab.setBadgeVisibility(View.GONE);

        /* insert tabs to the tab layout */
        tabLayout.addTab(tabLayout.newTab().setCustomView(homeTabView), true);
        if (communityEnabled) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(forumsTab));
        } else {
            tabLayout.addTab(tabLayout.newTab().setCustomView(discoverTabView));
        }
        tabLayout.addTab(tabLayout.newTab().setCustomView(addTabView));
        tabLayout.addTab(tabLayout.newTab().setCustomView(favoritesTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(profileTabView));

        // The feed page starts as the focused tab fragment.
        feedFragment = (TabFragment) pagerAdapter.getItem(0);

        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            // Time of the first reselect of a tap pair, or -1 when none is pending; each new
            // selection resets it.
            long lastTabTapTime;

            private TabLayout.Tab previousTab = null;
            int lastSelectedPosition = 0;
            private TabLayout.Tab selectedTab = null;


            // Two reselects within 600 ms count as a double tap.
            long doubleTapWindow = 600;

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

                boolean doubleTap = false;
                final int position = tab.getPosition();

                // Position 2 holds the add tab in setupTabs order; a reselect there is treated as
                // a fresh selection.
                if (position != 2) {
                    if (position != HomePagerAdapter.TAB_PROFILE
                            && position != HomePagerAdapter.TAB_CREATE
                            && position != HomePagerAdapter.TAB_FAVORITES) {
                        ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                    } else if (position == HomePagerAdapter.TAB_CREATE) {
                        openNewProject();
                    } else {
                        runAfterLogin(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(position, true);
                                ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                            }
                        });
                    }

                    // Example: selecting favorites sets -1; a reselect records the time; a second
                    // reselect 400 ms later is a double tap and resets to -1. The first reselect
                    // after creation compares with 0 and is not a double tap.
                    if (lastTabTapTime == -1) {
                        lastTabTapTime = System.currentTimeMillis();
                    } else {
                        doubleTap = ((System.currentTimeMillis() - lastTabTapTime) <= doubleTapWindow);
                        lastTabTapTime = -1;
                    }
                } else {
                    onTabSelected(tab);
                }

                // A double tap on favorites or profile goes to the adapter's reselect handling;
                // any other reselect only loads the tab if it is visible.
                if (doubleTap && (position == HomePagerAdapter.TAB_FAVORITES || position == HomePagerAdapter.TAB_PROFILE)) {
                    pagerAdapter.onTabReselected(position);
                } else {
                    pagerAdapter.loadTabIfVisible(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                // Only tabs whose page can show are remembered: positions up to explore, or
                // favorites and profile when signed in. The tab remembered before is unhighlighted
                // now, and the one just left is kept for onTabSelected to unhighlight.
                if (tab.getPosition() <= HomePagerAdapter.TAB_EXPLORE
                        || SessionManager.getInstance().isLoggedIn()
                        && (tab.getPosition() == HomePagerAdapter.TAB_PROFILE
                        || tab.getPosition() == HomePagerAdapter.TAB_FAVORITES)) {

                    if (previousTab != null) {
                        ((TabSelectable) previousTab.getCustomView()).setTabSelected(false);
                    }

                    previousTab = tab;
                }

            }

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {

                selectedTab = tab;
                lastTabTapTime = -1;

                // Tab widths are about to change, so the favorite animation's cached target is
                // dropped.
                tabsBounds = null;

                final int position = tab.getPosition();

                if (lastSelectedPosition != position) {

                    // The add tab opens the editor without a page, so it is not recorded as the
                    // last selected position.
                    if (position != HomePagerAdapter.TAB_CREATE) {
                        lastSelectedPosition = position;
                    }

                    // Feed-like tabs, those up to explore plus favorites and profile when signed
                    // in, keep a focused fragment for scroll callbacks; any other tab clears it.
                    if (AccessRoles.feedScrollEnabled && (
                            ((position <= HomePagerAdapter.TAB_EXPLORE)) ||
                                    ((position == HomePagerAdapter.TAB_PROFILE || position == HomePagerAdapter.TAB_FAVORITES) && SessionManager.getInstance().isLoggedIn())
                            )) {
                        if (feedFragment == null) {
                            feedFragment = (TabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                        }

                        if (feedFragment != null) {
                            feedFragment.onFocusGained();
                        }
                    } else {
                        feedFragment = null;
                    }


                    // Ordinary tabs highlight and switch page at once, the add tab opens the
                    // editor, and favorites and profile wait for sign-in.
                    if (position != HomePagerAdapter.TAB_PROFILE
                            && position != HomePagerAdapter.TAB_CREATE
                            && position != HomePagerAdapter.TAB_FAVORITES) {
                        ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                        viewPager.setCurrentItem(position, true);
                    } else if (position == HomePagerAdapter.TAB_CREATE) {
                        openNewProject();
                    } else {
                        runAfterLogin(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(position, true);
                                ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                            }
                        });
                    }


                    if (AccessRoles.feedScrollEnabled && feedFragment != null) {
                        feedFragment = (TabFragment) pagerAdapter.getItem(position);
                        feedFragment.refreshOnFocus();
                    }

                    if (previousTab != null && feedFragment != null) {
                        ((TabSelectable) previousTab.getCustomView()).setTabSelected(false);
                        previousTab = null;
                    }

                    if (feedFragment != null) {
                        feedFragment.onFocusLost();
                    }
                }
            }
        });

        // Taken from layout params rather than measured sizes, so it is known before the first
        // layout pass.
        tabsHeight = tabLayout.getLayoutParams().height + tabsDivider.getLayoutParams().height;
        // The bar stays gone until prepareHomeScreen shows it.
        tabsContainer.setVisibility(View.GONE);

        // Runs once after the first layout, removing itself first: the feed tab's parent gets
        // selectedTabWidth and each other tab tabWidth, matching the widths animateTabSelection
        // later animates between.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    UiHelper.removeLayoutListener(tabLayout, this);

                    int length = tabLayout.getTabCount();
                    for (int i = 0; i < length; i++) {
                        View container = (View) tabLayout.getTabAt(i).getCustomView().getParent();
                        if (i == 0) {
                            container.getLayoutParams().width = selectedTabWidth;
                        } else {
                            container.getLayoutParams().width = tabWidth;
                        }
                    }

                    tabLayout.requestLayout();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }

    private int tabIconSize;
    private int tabIconColor;
    private int tabIconColorSelected;
    private int tabTextSize;
    private int tabTextSelectedSize;
    private int tabSpacing;
    private float tabTextScale;

    @Override
    public void onDataLoaded(final JSONObject data, final JSONObject analyticsData, final int id) {
        super.onDataLoaded(data, analyticsData, id);
    }

    @Override
    public void onItemAdded(JSONObject data) {
        super.onItemAdded(data);

        if (data != null) {
            // A new item goes to the feed only while the feed page is showing.
            if (viewPager.getCurrentItem() == 0) {
                pagerAdapter.addFeedItem(data);
            } else if (viewPager.getCurrentItem() == 3) {
            }
        }
    }

    /**
     * Fragments attach these to their app bar and list so the tabs follow scrolling.
     */
    public AppBarLayout.OnOffsetChangedListener getTabsOffsetListener() {
        return appBarOffsetListener;
    }

    public RecyclerView.OnScrollListener getTabsScrollListener() {
        return tabsScrollListener;
    }

    @Override
    public void onOpenItem(Long id, CraftLocale language, CraftItemFragment.JsonFilter jsonFilter) {
        openItem(id, language, jsonFilter, false);
    }

    /**
     * Fetches an item in the given language and opens it in the overlay. The cache is bypassed
     * when refresh is asked or the overlay's viewer is the item's author. A non-null filter must
     * match the result, and when the language differs from the activity's, the locale is applied
     * and the overlay fragment reattached first.
     */
    public void openItem(final Long id, final CraftLocale language, final CraftItemFragment.JsonFilter jsonFilter, final boolean refresh) {
        ApiHelper.getUnsecured("/api/item/get.json", "id", id, "languageTag", language.toString(),
                "refreshCache", (profileFragment != null && profileFragment.isViewerAuthor()) || refresh ? "true" : null).enqueue(new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject result = response.getResult();
                if (jsonFilter == null || jsonFilter.matches(result)) {
                    if (result != null) {
                        if (!language.equals(getLocale())) {
                            applyLocale(language);
                            reattachProfileFragment();
                        }
                        openCraftItem(result, 0, null);
                    }
                }
            }

            @Override
            public void onError(ApiResponse response) {
                if (response.getFailure() != null) {
                    DialogHelper.showResponseError(getActivity(), response.getFailure());
                }
            }
        });
    }

    public void openNewProject() {
        IntentLauncher.openNewEditor(this, "bottombar");
    }

    public boolean isProfileReloadPending() {
        return itemOverlayShown;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (DeviceUtils2.isTablet(this)) {
            UiHelper.applyPaddingToTagged(this, onboardParent, false, StringResources.getString(R.string.tag_inner_container));
        }
    }

    FrameLayout onboardContainer;
    FollowSuggestionsFragment onboardFragment;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go on to the item overlay while it holds an item.
        if (profileFragment != null && itemOverlayShown) {
            profileFragment.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates the fragment through getOnboardContainer when needed, so callers get a non-null
     * fragment.
     */
    public FollowSuggestionsFragment getOnboardFragment() {
        if (onboardFragment == null) {
            getOnboardContainer();
        }

        return onboardFragment;
    }

    public void setOffsetListener(AppBarLayout.OnOffsetChangedListener listener) {
        this.externalOffsetListener = listener;
    }

    public void onTopSearchesLoaded() {
        // Resets the autocomplete list when it is empty, once top searches are available.
        autoCompleteAdapter.resetIfEmpty();
    }

    /**
     * Publishes search and upload launcher shortcuts as view intents on the branch scheme, which
     * handleIntent checks before reading the host. Nothing happens when dynamic shortcuts already
     * exist; when pinned shortcuts exist they are updated rather than set. Any throwable,
     * including a missing service, is only reported.
     */
    private void setupShortcuts() {
        try {
            if (DeviceUtils.isNougatMr1OrLater()) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                if (shortcutManager.getDynamicShortcuts().size() == 0) {
                    List shortcuts = Arrays.asList(new ShortcutInfo[]{new ShortcutInfo.Builder(this, "search_shortcut")
                            .setShortLabel(StringResources.getString(R.string.search))
                            .setLongLabel(StringResources.getString(R.string.search))
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_search))
                            .setIntent(new Intent("android.intent.action.VIEW",
                                    Uri.parse(StringResources.getString(R.string.branch_scheme) + "://open-search"))).build(),
                            new ShortcutInfo.Builder(this, "upload_shortcut")
                                    .setShortLabel(StringResources.getString(R.string.upload))
                                    .setLongLabel(StringResources.getString(R.string.upload))
                                    .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_plus))
                                    .setIntent(new Intent("android.intent.action.VIEW",
                                            Uri.parse(StringResources.getString(R.string.branch_scheme) + "://open-editor"))).build()});
                    if (shortcutManager.getPinnedShortcuts().size() > 0) {
                        shortcutManager.updateShortcuts(shortcuts);
                    } else {
                        shortcutManager.setDynamicShortcuts(shortcuts);
                    }
                }
            }
        } catch (Throwable e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * The feed is being built: the bottom tabs show, but follow its scrolling only once the feed
     * header has been revealed (setHeaderRevealed).
     */
    public void prepareHomeScreen() {
        setTabsVisibility(View.VISIBLE);
        setHeaderRevealed(false);
    }

    /**
     * Turns tab tracking of feed scrolling on or off without moving the bar.
     */
    public void setHeaderRevealed(boolean visible) {
        tabsVisible = visible;
    }

    /**
     * Moves the bottom tabs down by offset pixels; 0 shows them fully.
     */
    public void setBottomBarOffset(int offset) {
        tabsScrollOffset = offset;
        tabsContainer.setTranslationY(offset);
    }

    /**
     * Moves the bar down by tabsHeight at once, and only if it was tracking scrolling.
     */
    public void hideTabs() {
        if (tabsVisible) {
            tabsVisible = false;
            tabsContainer.setTranslationY(tabsHeight);
        }
    }

    /**
     * Slides the bar back to 0 over 200 ms and resumes tracking.
     */
    public void showTabs() {
        tabsVisible = true;
        tabsContainer.animate().setDuration(200).translationY(0f);
    }

    /**
     * Showing resets translation and alpha so a bar left hidden or faded appears in full; any
     * other visibility stops tracking.
     */
    public void setTabsVisibility(int visibility) {
        tabsVisible = visibility == View.VISIBLE;
        if (visibility == View.VISIBLE) {
            tabsContainer.setTranslationY(0f);
            tabsContainer.setAlpha(1f);
        }
        tabsContainer.setVisibility(visibility);
    }

    public void inviteFriends(ApiCallback callback) {
        ExperienceLauncher.inviteFriends(this, loadingOverlay, callback);
    }

    /**
     * keyboardAllowed is set to false so that the keyboard hiding when the recognizer appears does
     * not close search through onKeyboardHidden. It is set back to true when the recognizer
     * returns.
     */
    public void startVoiceSearch() {
        keyboardAllowed = false;
        if (searchOpen) {
            startSpeechRecognition();
        } else {
            // With search closed the feed scrolls to top first, and the recognizer starts once its
            // search is ready.
            pagerAdapter.getFeedFragment().scrollToTop(new HomeFragment.OnSearchReadyListener() {
                @Override
                public void onReady() {
                    startSpeechRecognition();
                }
            });
        }
    }

    /**
     * The recognizer gets the app locale's language tag, falling back to the device default when
     * there is no app locale or it has no Java locale. Request code 1017 matches onActivityResult;
     * a device without a recognizer activity gets a toast.
     */
    private void startSpeechRecognition() {
        CraftLocale craftLocale = getLocale();
        Locale locale = craftLocale != null
                ? (craftLocale.getLocale() == null ? Locale.getDefault() : craftLocale.getLocale())
                : Locale.getDefault();
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE", locale.toLanguageTag());
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.PROMPT", StringResources.getString(R.string.speech_to_text_prompt_msg));
        try {
            startActivityForResult(intent, 1017);
        } catch (Exception e) {
            ToastUtils.showToast(getApplicationContext(), "Sorry! Speech recognition is not supported in this device.");
        }
    }

    /**
     * Voice results (1017) restore keyboardAllowed whatever the outcome. A visible search fragment
     * takes the result itself; otherwise the first recognized phrase fills the box with the cursor
     * at its end, which also updates the autocomplete. Request 1019 with result 667 or OK
     * refreshes the signed-in state off the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1017) {
            keyboardAllowed = true;
            if (resultCode == RESULT_OK && data != null) {
                if (pagerAdapter != null && pagerAdapter.getVisibleSearchFragment() != null
                        && pagerAdapter.getVisibleSearchFragment().getUserVisibleHint()) {
                    pagerAdapter.getVisibleSearchFragment().onActivityResult(requestCode, resultCode, data);
                } else {
                    String spokenText = data.getStringArrayListExtra("android.speech.extra.RESULTS").get(0);
                    if (!TextUtils.isEmpty(spokenText)) {
                        searchEditText.setText(spokenText);
                        Editable text = searchEditText.getText();
                        Selection.setSelection(text, text.length());
                    }
                }
            }
        } else if (requestCode == 1019 && (resultCode == 667 || resultCode == RESULT_OK)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int attempts = 0;
                    try {
                        // Wait up to 8 seconds for the signed-in user to become available
                        while (SessionManager.getInstance().getUser() == null && attempts < 8) {
                            Thread.sleep(1000);
                            attempts++;
                        }
                        // The refresh runs on the UI thread and only if sign-in completed; after
                        // eight empty polls nothing happens.
                        if (SessionManager.getInstance().isLoggedIn()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAfterSignup();
                                }
                            });
                        }
                    } catch (Throwable e) {
                        CrashReporter.logException(e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onSkip() {
        // Skipping and submitting the follow panel both close it the same way.
        hideProfileOverlay();
    }

    @Override
    public void onSubmit() {
        hideProfileOverlay();
    }

    /**
     * Hides the onboarding panel with the reverse of how it was shown. On large screens the feed
     * shows its refresh spinner and onProfileHidden runs when the reveal ends; otherwise
     * onProfileHidden runs when the slide ends.
     */
    public void hideProfileOverlay() {

        if (DeviceUtils.isTablet()) {
            if (pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
                pagerAdapter.getFeedFragment().hideAnimated(null);
            }

            if (profileAlphaPending) {
                restoreProfileTabAlpha();
            }

            if (tabAnimatorSet != null && tabAnimatorSet.isRunning()) {
                tabAnimatorSet.cancel();
            }

            // The panel collapses into the display centre, radius down to 0, while its content
            // fades, over 800 ms.
            final Point revealCenter = DisplayUtils.getDisplayCenter(this);
            Animator collapseFollowButtonAnimator = ViewAnimations.circularRevealFor(this,
                    getOnboardContainer(), revealCenter.x, revealCenter.y, 0f);
            List<Animator> fromMenuAnimatorList = new ArrayList<Animator>();

            if (collapseFollowButtonAnimator != null) {
                fromMenuAnimatorList.add(collapseFollowButtonAnimator);
            }

            if (onboardFragment != null) {
                View onboardContent = onboardFragment.getContentContainer();

                ObjectAnimator settingsHideAnimator = ObjectAnimator.ofFloat(onboardContent, View.ALPHA,
                        onboardContent.getAlpha(), 0f);
                fromMenuAnimatorList.add(settingsHideAnimator);
            }

            playOnboardingTransition(fromMenuAnimatorList, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getOnboardContainer().setVisibility(View.GONE);

                    if (pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
                        pagerAdapter.getFeedFragment().showRefreshing();
                        onProfileHidden();
                    } else {
                        onProfileHidden();
                    }
                }
            });
        } else {
            ViewAnimations.slideDownOut(getOnboardContainer(), 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onProfileHidden();
                }
            });
        }
    }

    /**
     * Pending follow queries from the panel reload the feed and are synced; without any, and with
     * the panel still visible, the feed's pending updates are applied 100 ms later.
     */
    public void onProfileHidden() {
        if (SessionManager.getInstance().getPendingFollowQueries().size() > 0) {
            final HomeFragment fragment = pagerAdapter.getFeedFragment();
            if (fragment != null) {
                fragment.reloadFeed();
            }
            FollowApi.syncPendingSearchQueries();
        } else if (onboardFragment != null && onboardFragment.isVisible()) {
            scheduleOnboardingFinished();
        }
    }

    private void scheduleOnboardingFinished() {
        runDelayed(() -> {
            if (pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
                pagerAdapter.getFeedFragment().applyPendingUpdates();
            }
        }, 100);
    }


    public boolean isOnboardingShowing() {
        // True only when the fragment and container exist, the container is visible and the
        // fragment reports itself visible.
        return onboardFragment != null && onboardContainer != null &&
                onboardContainer.getVisibility() == View.VISIBLE && onboardFragment.isVisible();
    }

    /**
     * Shows the follow panel. On tablets it expands as a circle from the display centre to twice
     * the larger centre coordinate, which reaches the corners: a 540,960 centre gives a 1920 px
     * radius while the corners are about 1101 px away. The content starts hidden and the checkbox
     * appears when the reveal ends. Elsewhere the panel slides up and refreshes its items at the
     * end.
     */
    public void showOnboardingOverlay() {

        if (DeviceUtils.isTablet()) {
            if (tabAnimatorSet != null && tabAnimatorSet.isRunning()) {
                tabAnimatorSet.cancel();
            }

            final Point revealCenter = DisplayUtils.getDisplayCenter(this);
            getOnboardContainer().setVisibility(View.VISIBLE);

            Animator settingsRevealAnimator = ViewAnimations.circularReveal(getOnboardContainer(), revealCenter.x,
                    revealCenter.y, 0f, Math.max(revealCenter.x * 2, revealCenter.y * 2));
            List<Animator> toMenuAnimatorList = new ArrayList<Animator>();

            if (settingsRevealAnimator != null) {
                toMenuAnimatorList.add(settingsRevealAnimator);
            }
            if (getOnboardFragment() != null) {
                getOnboardFragment().setSource("onboardingsquaresettings");
                getOnboardFragment().hideContent(false);
            }

            getOnboardContainer().setVisibility(View.VISIBLE);

            getOnboardFragment().showCheckbox();

            playOnboardingTransition(toMenuAnimatorList, true, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getOnboardFragment() != null) {
                        getOnboardFragment().setCheckboxVisible(true);
                    }
                }
            });

        } else {
            ViewAnimations.slideUpIn(getOnboardContainer(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getOnboardFragment().refreshItems();
                }
            });
        }

        // getOnboardContainer above created the fragment, so it is non-null here.
        onboardFragment.prepareShow();
    }

    /**
     * Replaces tabAnimatorSet so show and hide can cancel each other; showing eases in and out,
     * hiding uses a quintic curve.
     */
    public void playOnboardingTransition(List<Animator> animatorList, boolean show, Animator.AnimatorListener listener) {
        this.tabAnimatorSet = new AnimatorSet();
        tabAnimatorSet.setDuration(800);

        if (show) {
            tabAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            tabAnimatorSet.setInterpolator(new EaseInOutQuintInterpolator());
        }

        tabAnimatorSet.addListener(listener);
        tabAnimatorSet.playTogether(animatorList);
        tabAnimatorSet.start();
    }

    /**
     * Fades the tab bar from its current alpha, so an interrupted fade continues without a jump.
     */
    public Animator createTabsAlphaAnimator(final boolean hide) {

        Animator animator;

        if (hide) {
            animator = ObjectAnimator.ofFloat(tabsContainer, View.ALPHA, tabsContainer.getAlpha(), 0f);
        } else {
            animator = ObjectAnimator.ofFloat(tabsContainer, View.ALPHA, tabsContainer.getAlpha(), 1f);
        }

        return animator;
    }

    /**
     * Applies the header reset that onResume could not, and repositions the settings control; does
     * nothing unless pending and the feed exists.
     */
    public void restoreProfileTabAlpha() {
        if (profileAlphaPending && pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
            HomeFragment fragment = pagerAdapter.getFeedFragment();
            View toolbarView = fragment.getHeaderView();
            if (toolbarView != null) {
                toolbarView.setAlpha(1.0f);
                toolbarView.setVisibility(View.VISIBLE);
            }
            fragment.updateSettingsPosition();
            profileAlphaPending = false;
        }
    }

    /**
     * Flies the favorite icon from a card to the favorites tab, then plays the circle and dots
     * burst there. The move takes 400 ms with deceleration and the burst follows it. A given
     * listener runs at the end, after which the icon fades unless the activity is finishing.
     */
    public void animateFavoriteFrom(View cardView, final Animator.AnimatorListener endListener) {
        if (viewRect == null) {
            viewRect = new Rect();
        }

        if (revealAnimatorSet != null && revealAnimatorSet.isRunning()) {
            revealAnimatorSet.cancel();
        }

        if (statusBarHeight == 0) {
            statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        }
        // Rectangles from getGlobalVisibleRect include the status bar, so it is taken off together
        // with the icon inset.
        int offsetV = iconInset + statusBarHeight;

        // The target is computed once per tab layout: the bottom of the visible content raised by
        // half the bar plus half a double icon, less 1 dp, and the left edge of the favorites
        // icon.
        if (tabsBounds == null) {
            tabsBounds = new Rect(0, 0, 0, 0);
            anchorPoint = new Point();
            contentView.getLocalVisibleRect(tabsBounds);
            tabsBounds.bottom -= (bottomBarSize / 2f + tabIconSizeDouble / 2f - DisplayUtils.dpToPx(this, 1));

            Rect targetViewRect = new Rect();
            favoritesTab.iconView.getGlobalVisibleRect(targetViewRect);
            targetViewRect.offset(-iconInset, -offsetV);
            tabsBounds.left = targetViewRect.left;
        }

        new Point();
        cardView.getGlobalVisibleRect(viewRect);
        viewRect.offset(-iconInset, -offsetV);
        viewRect.top += statusBarHeight;

        animFavoriteContainer.setAlpha(1f);
        animFavoriteContainer.setVisibility(View.VISIBLE);
        animFavoriteContainer.setTranslationY(viewRect.top);
        animFavoriteContainer.setTranslationX(viewRect.left);
        animFavoriteCircle.setInnerCircleRadiusProgress(0f);
        animFavoriteCircle.setOuterCircleRadiusProgress(0f);
        animFavoriteDots.setCurrentProgress(0f);

        ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(animFavoriteCircle, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        outerCircleAnimator.setDuration(250);
        outerCircleAnimator.setInterpolator(ReactionsContainerView.decelerateInterpolator);

        ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(animFavoriteCircle, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        innerCircleAnimator.setDuration(200);
        innerCircleAnimator.setStartDelay(200);
        innerCircleAnimator.setInterpolator(ReactionsContainerView.decelerateInterpolator);

        ObjectAnimator dotsProgressAnimator = ObjectAnimator.ofFloat(animFavoriteDots, DotsView.DOTS_PROGRESS, 0f, 1f);
        dotsProgressAnimator.setDuration(600);
        dotsProgressAnimator.setStartDelay(50);
        dotsProgressAnimator.setInterpolator(ReactionsContainerView.accelerateDecelerateInterpolator);

        ObjectAnimator dotsRotationAnimator = ObjectAnimator.ofFloat(animFavoriteDots, DotsView.ROTATION, 0f, 45f);
        dotsRotationAnimator.setDuration(600);
        dotsRotationAnimator.setStartDelay(50);
        dotsRotationAnimator.setInterpolator(ReactionsContainerView.accelerateDecelerateInterpolator);

        dotsAnimatorSet = new AnimatorSet();
        dotsAnimatorSet.playTogether(outerCircleAnimator, innerCircleAnimator, dotsProgressAnimator, dotsRotationAnimator);

        expandAnimatorSet = new AnimatorSet();
        expandAnimatorSet.setInterpolator(new DecelerateInterpolator());
        expandAnimatorSet.setDuration(400);

        ValueAnimator xAnimator = ValueAnimator.ofFloat(viewRect.left, tabsBounds.left);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (tabsBounds != null && viewRect != null) {
                    float value = (Float) animation.getAnimatedValue();
                    // Progress from 0 to 1 along the horizontal move.
                    float progress = (value - viewRect.left) / (tabsBounds.left - viewRect.left);

                    // Extra horizontal offset that peaks halfway through the movement
                    float interpolation = (progress > 0.5f ? 0.5f - (progress - 0.5f) : progress) * 0.71428573f;

                    if (interpolation <= 0f) {
                        interpolation = 0f;
                    } else if (interpolation > 0.71428573f) {
                        interpolation = 0.71428573f;
                    }

                    // Example: moving from 100 to 500 px, halfway the value is 300, progress 0.5
                    // and the factor about 0.357, so the icon sits near 407 px; at both ends the
                    // factor is 0 and the icon is on the straight line.
                    animFavoriteContainer.setTranslationX(interpolation * value + value);
                }
            }
        });

        float yTarget = tabsBounds.bottom;

        ValueAnimator yAnimator = ValueAnimator.ofFloat(viewRect.top, yTarget);

        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                animFavoriteContainer.setTranslationY(value);
            }
        });

        expandAnimatorSet.playTogether(xAnimator, yAnimator);

        revealAnimatorSet = new AnimatorSet();
        // The burst starts only after the move ends.
        revealAnimatorSet.play(dotsAnimatorSet).after(expandAnimatorSet);

        if (endListener != null) {
            revealAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    if (endListener != null) {
                        endListener.onAnimationEnd(animation);
                    }

                    if (!getActivity().isFinishing()) {
                        ViewAnimations.fadeOutIfVisible(animFavoriteContainer);
                    }
                }
            });
        }

        revealAnimatorSet.start();
    }

    /**
     * Opens the collection popup for an item; for an item already saved, the favorite icon first
     * flies to the tab and the popup opens when that ends.
     */
    @Override
    public void showCollectionPopupForViewWithCallback(final JSONObject item, final String collectionName, View cardView, final ActionsView.FavoriteSelectorListener callback) {

        final View finalCardView = cardView;
        if (!CollectionFolderCache.isSavedObject(item)) {
            showCollectionPopupWithCallback(item, collectionName, callback);
        } else {

            animateFavoriteFrom(finalCardView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    showCollectionPopupWithCallback(item, collectionName, callback);
                }
            });
        }
    }

    private ActionsView actionsView;
    /**
     * Listener of the popup currently open in the panel; replaced on each show and cleared on
     * dismiss.
     */
    private ActionsView.FavoriteSelectorListener collectionPopupListener;

    /**
     * The collections panel laid over this screen; collection popups open in it rather than in
     * a screen of their own.
     */
    public void setActionsView(ActionsView actionsView) {
        this.actionsView = actionsView;
    }

    @Override
    public void showCollectionPopupWithCallback(JSONObject item, String from, ActionsView.FavoriteSelectorListener listener) {
        // Without a panel the base class shows its own popup.
        if (actionsView == null) {
            super.showCollectionPopupWithCallback(item, from, listener);
            return;
        }
        collectionPopupListener = listener;
        actionsView.show(item, from);
    }

    /**
     * Passes the panel's choices on to the listener of the popup that is open.
     */
    @Override
    public void onItemToggled(JSONObject object, JSONObject folder, int type) {
        if (collectionPopupListener != null) {
            collectionPopupListener.onItemToggled(object, folder, type);
        }
    }

    @Override
    public void onDismissed(JSONObject object) {
        // Cleared before the call so a listener that opens a new popup keeps that popup's listener
        // registered.
        ActionsView.FavoriteSelectorListener listener = collectionPopupListener;
        collectionPopupListener = null;
        if (listener != null) {
            listener.onDismissed(object);
        }
    }

    /**
     * Closes the collections panel when it is open; true when it was, so back goes no further.
     */
    public boolean dismissOverlayIfShowing() {
        if (actionsView != null && actionsView.isVisible()) {
            actionsView.hide();
            return true;
        }
        return false;
    }

    /**
     * Runs the action now and again each time the user signs in or out, until this screen is
     * destroyed.
     */
    public void setOverlayPanel(AuthAwareRunnable action) {
        CraftApplication.getInstance().subscribe(this, action);
    }

    public void openSearchPopup(View view, String hint, SearchViewController.SearchCallback callback) {
        // Does nothing until onCreate has built the controller.
        if (popupManager != null) {
            popupManager.open(view, hint, callback);
        }
    }
}

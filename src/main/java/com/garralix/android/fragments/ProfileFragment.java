/*
 * Shows a user's profile: a collapsing header with picture, name, about text, location, social
 * links and follow and message buttons, above a tab strip and a ViewPager of lists. onCreate takes
 * the user from saved state or arguments through setProfile, which also decides ownProfile by
 * comparing ids with the session user. onCreateView then builds the views and wires behaviour that
 * differs between the own profile and other users. An AppBarLayout offset listener drives the
 * collapse from cached measurements; these stay 0 until first computed and are reset to 0 on login
 * and after a profile fetch. Content loads through loadTabs, which creates the pager adapter and
 * fetches the fresh profile, and a broadcast receiver keeps the own profile's counts current.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.activities.NotificationListActivity;
import com.garralix.android.activities.PrivateMessageListActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.UserProfileEditActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.adapters.TabPagerAdapter;
import com.garralix.android.views.collections.SearchViewController;
import com.garralix.android.views.components.TextIconDrawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the OnboardingParent through isVisibleOnParent, getProfileData, notifyProfileVisible
 * and notifyProfileLoaded, which report the own profile, hand out the user JSON and hide or show
 * the create button.
 */
public class ProfileFragment extends HomeBaseFragment implements OnboardingParent {

  /**
   * Pixel sizes for the header layout; most are read from resources in onCreateView, while the
   * translation and title fields are computed in bindProfile and the offset listener.
   */
  int spacingInset;
  int spacingInsetHalf;
  int spacingInsetQuarter;
  int toolbarSize;
  int titleTranslation;
  int textSizeLarge;
  int collapsedTranslation;
  int buttonsTranslation;
  /**
   * The name's natural width; 0 means not yet measured, so the offset listener measures it on its
   * next call, and onLoggedIn resets it to 0.
   */
  int titleBaseWidth = 0;
  int locationBottomMargin;
  int pictureTitleSpacing;
  int aboutTopPadding;
  int collapsedPictureLeft;
  int collapsedPictureRight;
  int buttonsTopPadding;
  int followButtonHeight;
  int buttonsCollapsedMargin;
  int collapsedTextSize;
  /**
   * Room for the collapsed name in the toolbar, worked out once by the offset listener while 0 and
   * reset to 0 on login.
   */
  int titleMaxWidth;
  int titleMarginStart;
  int titleTopOffset;
  int smallSpacing;
  private AppBarLayout appBarLayout;
  private CollapsingToolbarLayout collapsingToolbar;
  private Toolbar toolbar;
  private TextView followButton;
  private TextView followPlaceholder;
  private TextView messageButton;
  private View messagePlaceholder;
  private View buttonsContainer;
  private View buttonsPlaceholder;
  private TextView aboutView;
  private View locationContainer;
  /**
   * The location row's layout height and top margin, saved so bindProfile can restore them after
   * shrinking the row to 0 for an empty location.
   */
  private int locationHeight;
  private int locationTopMargin;
  private TextView locationView;
  private View aboutContainer;
  private View headerContainer;
  /**
   * The header's measured height, which is the full collapse distance; 0 until the offset listener
   * measures it, and reset after each fetch and on login so it is measured again.
   */
  private int headerHeight;
  /**
   * Distance from the screen centre to the toolbar avatar's centre, computed lazily by the offset
   * listener while 0.
   */
  private int avatarCenterOffset;
  private int buttonsOffsetX;
  private int screenWidth;
  private int imageHeight;
  private View pictureContainer;
  private View pictureTouchFeedback;
  private int pictureSize;
  private int avatarSize;
  /**
   * Toolbar avatar size over big picture size, the scale the picture reaches when fully collapsed.
   */
  private float avatarScale;
  private View toolbarAvatarAnchor;
  View avatarSettingsButton;
  private int screenDimension;
  private UserAvatarImageView toolbarAvatar;
  private View rootView;
  /**
   * The running fade of the toolbar name and avatar, passed back into createAlphaSet each time the
   * next fade is built.
   */
  private AnimatorSet headerAnimator;
  protected UserAvatarImageView pictureView;
  protected TabLayout tabLayout;
  protected ViewPager viewPager;
  protected View listContainer;

  protected ProfileTabView bookmarksTab;
  protected ProfileTabView projectsTab;
  protected ProfileTabView followersTab;
  protected ProfileTabView followingTab;
  protected ProfileTabView reactionsTab;

  boolean firstShownDone = false;
  /**
   * Set once the loader has been cross-faded to the list, so revealContent animates only once;
   * showLoadedProfile clears it.
   */
  boolean contentRevealed = false;

  /**
   * Listens for user updates, follow toggles, item deletions and publications; registered in
   * onActivityCreated and unregistered in onDetach, and each handler acts only on the own profile.
   */
  BroadcastManagerHelper.ActionReceiver receiver = new BroadcastManagerHelper.ActionReceiver(
      "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
      "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
      "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
      "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED") {
    @Override
    public void onUserUpdate(Intent intent) {
      if (ownProfile) {
        // Rebinds from the session user without touching the tab counts, because applyProfile
        // binds with bindCounts false.
        applyProfile(SessionManager.getInstance().getUser());
      }
    }

    @Override
    public void onToggleFollow(Intent intent, String subjectType, String id, boolean following) {
      // The following count is read from FollowApi's local tally, not derived from the toggled id
      // or flag.
      if (ownProfile && followingTab != null) {
        followingTab.setCount(String.valueOf(FollowApi.countFollowing()));
      }
    }

    @Override
    public void onItemDelete(Intent intent, long itemId, long rootId, long offlineId, boolean isPublished) {
      if (user != null && ownProfile && isPublished) {
        // Only deleting a published item lowers the published count. E.g. 5 becomes 4, while 0
        // stays 0 so the count never goes negative.
        Long count = user.optLong("publishedItemCount", 0);
        if (count > 0) count--;
        updatePublishedCount(count);
      }
    }

    @Override
    public void onItemPublished(Intent intent, long itemId, long rootId, long offlineId) {
      if (user != null && ownProfile) {
        // Publishing raises the cached count by one, e.g. 4 becomes 5, and a missing count starts
        // from 0 and becomes 1.
        Long count = user.optLong("publishedItemCount", 0) + 1;
        updatePublishedCount(count);
      }
    }

    // Writes the count to both the projects tab and the cached user JSON, so the next delete or
    // publish starts from the new value; a failed put is logged, not thrown.
    private void updatePublishedCount(long count) {
      projectsTab.setCount(String.valueOf(count));
      try {
        user.put("publishedItemCount", count);
      } catch (Exception e) {
        CrashReporter.logException(e);
      }
    }
  };
  private TextView nameView;
  private boolean buttonsAnimate = false;

  /**
   * True when the shown user's id matches the session user's id, or for an embedded instance while
   * logged out; set in setProfile and read throughout to choose own-profile views.
   */
  private boolean ownProfile = false;

  /**
   * Tab to open first: "projects", "followings", "reactions" or "bookmarks"; any other value
   * selects page 0 in selectInitialTab.
   */
  String initialTab = "projects";

  /**
   * Size of the shared element's picture on tablets; bindProfile loads the picture at this size
   * while it is above 0, and reloadPicture sets it back to 0.
   */
  int placeholderSize = 0;

  boolean sharedElementTransition = false;

  /**
   * Id taken from the user JSON; it stays null until setProfile receives a user.
   */
  Long userId;

  private JSONObject user;

  /**
   * Cached private thread with this user, filled by PrivateThreadCallback; while it is non-null, a
   * tap on the message button opens it without a request.
   */
  JSONObject privateThread;

  private TabPagerAdapter pagerAdapter;

  /**
   * Set when a tablet shared-element entry ends, so loading waits for the transition only the
   * first time.
   */
  boolean entryAnimated = false;

  /**
   * Lets the first successful fetch select the initial tab; later fetches leave the current tab
   * alone.
   */
  boolean tabSelected = false;

  private boolean compactLayout;

  /**
   * Without a user no arguments are set, so onCreate keeps the field defaults and userId stays
   * null. The user travels through IntentCache, and the other three values go under the keys that
   * onCreate reads back.
   */
  public static ProfileFragment newInstance(JSONObject user, String initialTab, int placeholderSize, boolean sharedElementEnter) {
    ProfileFragment profileFragment = new ProfileFragment();
    if (user != null) {
      Bundle args = new Bundle();
      IntentCache.putUserInBundle(args, user);
      args.putString("tabToOpen", initialTab);
      args.putInt("placeholderSize", placeholderSize);
      args.putBoolean("usingSharedElementTransition", sharedElementEnter);
      profileFragment.setArguments(args);
    }
    return profileFragment;
  }

  @Override
  public String getTrackingName() {
    return ownProfile ? "My Profile View" : "Profile View";
  }

  @Override
  public Object[] getTrackingArgs() {
    // Username is empty when no user is loaded.
    return new Object[]{"User ID", userId, "Username", user!=null?user.optString("username"):""};
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (user != null) {
      outState.putString("user", user.toString());
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    compactLayout = CraftApplication.getInstance().getCraftType().isCompactLayout();
    // A saved state takes priority over arguments for the user. The tab, placeholder and
    // transition settings are always read from the arguments.
    if (savedInstanceState != null) {
      try {
        // A missing "user" entry becomes "{}", so setProfile gets an empty object and userId
        // becomes 0; a parse error is logged and the profile stays unset.
        String stateUser = savedInstanceState.getString("user", "{}");
        setProfile(new JSONObject(stateUser));
      } catch (Exception e) {
        CrashReporter.logException(e);
      }
    }
    if (getArguments() != null) {
      Bundle args = getArguments();
      // Only without saved state, so the argument copy does not replace the restored user.
      if (savedInstanceState == null) {
        setProfile(IntentCache.getUserFromBundle(args));
      }
      initialTab = args.getString("tabToOpen", "projects");
      placeholderSize = args.getInt("placeholderSize", 0);
      sharedElementTransition = args.getBoolean("usingSharedElementTransition", false);
    }
  }

  /**
   * Uses the width on tablets or in portrait and the height otherwise, so the layout math always
   * uses the screen's shorter side on phones. imageHeight is the 16:9 height for it, e.g. 1080
   * gives round(1080 / 1.7778) = 608.
   */
  private void updateScreenSizes() {
    DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
    boolean portrait = (isTabletLayout() || dm.heightPixels >= dm.widthPixels);
    screenDimension = portrait ? DisplayUtils.getDisplayMetrics(getContext()).widthPixels : DisplayUtils.getDisplayMetrics(getContext()).heightPixels;
    screenWidth = screenDimension;
    imageHeight = Math.round((float) screenDimension / (16f / 9f));
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When the fragment sits in a parent container and its view already exists, the view is reused
    // instead of inflated again; the own profile is rebound from the session user so edits made
    // elsewhere show.
    if (hasParentContainer() && rootView != null) {
      if (ownProfile) {
        user = SessionManager.getInstance().getUser();
        if (user != null) {
          applyProfile(user);
        }
      }
      return rootView;
    }
    rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

    // Sizes are cached in fields because the offset listener reads them on every scroll step.
    locationBottomMargin = AppResources.getDimensionPixelOffset(R.dimen.profile_location_bottom_margin);
    pictureTitleSpacing = AppResources.getDimensionPixelOffset(R.dimen.profile_picture_title_spacing);
    aboutTopPadding = AppResources.getDimensionPixelOffset(R.dimen.profile_about_container_top_padding);
    collapsedPictureLeft = AppResources.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_left_spacing);
    collapsedPictureRight = AppResources.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_right_spacing);
    buttonsTopPadding = AppResources.getDimensionPixelOffset(R.dimen.profile_buttons_container_top_padding);
    followButtonHeight = AppResources.getDimensionPixelOffset(R.dimen.follow_button_height);
    buttonsCollapsedMargin = AppResources.getDimensionPixelOffset(R.dimen.profile_buttons_container_collapsed_margin);
    collapsedTextSize = AppResources.getDimensionPixelSize(R.dimen.user_profile_text_size_collapsed);
    spacingInset = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
    spacingInsetHalf = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
    spacingInsetQuarter = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_quarter);
    toolbarSize = AppResources.getDimensionPixelOffset(R.dimen.toolbar_size);
    textSizeLarge = AppResources.getDimensionPixelSize(R.dimen.text_size_large);

    socialIconsContainer = rootView.findViewById(R.id.social_icons_container);
    instagramIcon = socialIconsContainer.findViewById(R.id.icon_instagram_link);
    youtubeIcon = socialIconsContainer.findViewById(R.id.icon_youtube_link);
    personalIcon = socialIconsContainer.findViewById(R.id.icon_personal_link);

    searchIcon = (TextView) rootView.findViewById(R.id.toolbar_search_icon);

    // The toolbar copy of the name starts invisible and fades in only when the header is fully
    // collapsed.
    nameViewPlaceholder = (TextView) rootView.findViewById(R.id.text_view_user_name_toolbar_placeholder);
    nameViewPlaceholder.setAlpha(0f);
    nameView = (TextView) rootView.findViewById(R.id.text_view_user_name);
    // Pivot at the top-left corner, so the offset listener's scaling shrinks the name toward its
    // start rather than around its centre.
    nameView.setPivotX(0f);
    nameView.setPivotY(0f);

    buttonsContainer = rootView.findViewById(R.id.buttons_container);
    buttonsPlaceholder = rootView.findViewById(R.id.buttons_container_placeholder);

    pictureSize = AppResources.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);
    avatarSize = AppResources.getDimensionPixelSize(R.dimen.avatar_size_medium);
    // E.g. a 40px avatar over a 120px picture gives 0.333.
    avatarScale = ((float) avatarSize) / pictureSize;
    loaderContainer = rootView.findViewById(R.id.loader_container);
    listContainer = rootView.findViewById(R.id.list_container);

    appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
    collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
    // The collapsing layout's own title is off, because nameView and its toolbar placeholder show
    // the name instead.
    collapsingToolbar.setTitleEnabled(false);

    TextIconDrawable arrowIcon = TextIconDrawable.createArrowIcon(getContext(), isLocaleRtl());

    toolbarButtonsContainer = rootView.findViewById(R.id.toolbar_buttons_container);
    toolbarPictureSpace = rootView.findViewById(R.id.toolbar_profile_picture_space);
    messagesButton = toolbarButtonsContainer.findViewById(R.id.btn_private_messages);
    messageIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_icon);
    messageBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_text_view_badge);
    notificationsButton = toolbarButtonsContainer.findViewById(R.id.btn_notifications);
    notificationIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_icon);
    notificationBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_text_view_badge);
    avatarSettingsButton = rootView.findViewById(R.id.avatar_btn_settings);
    settingsButton = toolbarButtonsContainer.findViewById(R.id.btn_settings);
    settingsIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_settings_icon);
    // Other users' profiles hide the settings and account buttons and get a search box inflated
    // from its stub. The own profile hides search and wires notifications and messages.
    if (!ownProfile) {
      avatarSettingsButton.setVisibility(View.GONE);
      toolbarButtonsContainer.setVisibility(View.GONE);
      toolbarPictureSpace.setVisibility(View.GONE);
      searchIcon.setVisibility(View.VISIBLE);
      View searchStub = ((ViewStub) rootView.findViewById(R.id.search_box_stub)).inflate();
      searchController = new SearchViewController(getActivity(), this, rootView,
          searchIcon, searchStub.findViewById(R.id.search_box_overlay),
          (FloatingSearchView) searchStub.findViewById(R.id.floating_search_view), "profile");
    } else {
      searchIcon.setVisibility(View.GONE);
      notificationsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getBaseActivity().runAfterLogin(new Runnable() {
            @Override
            public void run() {
              openNotifications();
            }
          });
        }
      });
      messagesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getBaseActivity().runAfterLogin(new Runnable() {
            @Override
            public void run() {
              openMessages();
            }
          });
        }
      });
    }
    toolbarAvatar = (UserAvatarImageView) rootView.findViewById(R.id.toolbar_avatar_image_view);
    toolbarAvatar.setAlpha(0f);
    toolbarAvatar.removeTouchFeedback();
    // The toolbar avatar is the anchor for the title-width and avatar-offset math in the offset
    // listener.
    toolbarAvatarAnchor = toolbarAvatar;
    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

    Toolbar.LayoutParams toolbarAvatarParams;
    // Avatar width plus its spacing on both sides, e.g. 16 + 40 + 8 = 64, aligned to the start
    // side of the toolbar for the locale.
    int toolbarAvatarTotalWidth = collapsedPictureRight + collapsedPictureLeft + avatarSize;
    toolbarAvatarParams = new Toolbar.LayoutParams(toolbarAvatarTotalWidth, avatarSize);
    toolbarAvatarParams.gravity = (isLocaleRtl())
        ? Gravity.RIGHT | Gravity.CENTER_VERTICAL
        : Gravity.LEFT | Gravity.CENTER_VERTICAL;

    if (getActivity() instanceof HomeActivity) {
      setAppBar(appBarLayout);
    }

    // As isEmbedded is defined here it returns false, so the toolbar gets the back arrow. The
    // embedded path drops the toolbar's start inset instead.
    if (isEmbedded()) {
      setupToolbarWithTitle(toolbar, null, false);
      toolbar.setContentInsetsRelative(0, toolbar.getContentInsetEnd());
      toolbar.setContentInsetStartWithNavigation(0);
    } else {
      // Layout direction on a view exists from API 17, so older devices keep the default
      // direction.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
      }
      toolbar.setNavigationIcon(arrowIcon);
    }

    followButton = (TextView) rootView.findViewById(R.id.toolbar_icon_follow);
    followPlaceholder = (TextView) rootView.findViewById(R.id.toolbar_icon_follow_placeholder);
    messagePlaceholder = rootView.findViewById(R.id.toolbar_icon_message_placeholder);
    messageButton = (TextView) rootView.findViewById(R.id.toolbar_icon_message);
    messageButton.setOnClickListener(new PrivateThreadClickListener(this));
    // -1 stands for a missing userId in the session-id comparison and the follow check.
    long userIdValue = (userId != null) ? userId : -1;
    // The message button shows only for another user whom the session follows; the own profile and
    // users who are not followed hide both the button and its placeholder.
    if (SessionManager.getInstance().getUserIdValue() == userIdValue) {
      messageButton.setVisibility(View.GONE);
      messagePlaceholder.setVisibility(View.GONE);
    } else if (!FollowApi.isUserFollowed(userIdValue)) {
      messageButton.setVisibility(View.GONE);
      messagePlaceholder.setVisibility(View.GONE);
    } else {
      messageButton.setVisibility(View.VISIBLE);
      messagePlaceholder.setVisibility(View.VISIBLE);
    }
    headerContainer = rootView.findViewById(R.id.header_container);
    aboutContainer = rootView.findViewById(R.id.about_container);
    updateScreenSizes();
    pictureContainer = rootView.findViewById(R.id.profile_picture_container);
    pictureView = (UserAvatarImageView) rootView.findViewById(R.id.profile_picture);
    pictureView.removeTouchFeedback();
    pictureTouchFeedback = rootView.findViewById(R.id.profile_picture_touch_feedback);
    // setForeground on a plain View needs API 23, so older versions put the ripple in the
    // background instead.
    if (DeviceUtils.isMarshmallowOrLater()) {
      pictureTouchFeedback.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.touch_feedback_borderless));
    } else {
      pictureTouchFeedback.setBackgroundResource(R.drawable.touch_feedback_borderless);
    }
    locationContainer = rootView.findViewById(R.id.location_container);
    // Saved before any bind, so the original height and margin are known even if the first bind
    // shrinks the row.
    locationHeight = locationContainer.getLayoutParams().height;
    locationTopMargin = ((ViewGroup.MarginLayoutParams) locationContainer.getLayoutParams()).topMargin;
    locationView = (TextView) rootView.findViewById(R.id.text_view_user_location);
    // measure(0, 0) measures with an unspecified size, giving the text a height before the first
    // layout pass.
    if (locationView.getMeasuredHeight() == 0) {
      locationView.measure(0, 0);
    }
    final int aboutTappedTriggerOffset = DisplayUtils.dpToPx(getContext(), 130);
    int colorBlue = AppResources.getColor(R.color.craft_blue);
    int colorWhite = AppResources.getColor(R.color.white);
    arrowIcon.setColor(colorBlue);
    searchIcon.setTextColor(colorBlue);
    // On the own profile the settings button and the picture open the editor, and the follow and
    // message buttons are hidden. On other profiles a tap on the picture opens a preview of the
    // avatar URL, and the buttons are shown.
    if (ownProfile) {
      settingsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openEditor(false);
        }
      });
      pictureTouchFeedback.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openEditor(true);
        }
      });
      buttonsContainer.setVisibility(View.GONE);
      buttonsPlaceholder.setVisibility(View.GONE);
    } else {
      pictureTouchFeedback.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ImagePreviewActivity.startWithRatio(getActivity(), user.optString("avatarUrl"), -1f, null);
        }
      });
      buttonsContainer.setVisibility(View.VISIBLE);
      buttonsPlaceholder.setVisibility(View.VISIBLE);
      // The initial state comes from FollowApi's local record of followed users.
      setFollowState(FollowApi.isUserFollowed(userIdValue));
    }

    int textSizeMediumPx = AppResources.getDimensionPixelSize(R.dimen.text_size_medium);
    // Scale the name reaches when fully collapsed, e.g. a 14px collapsed size over an 18px medium
    // size gives 0.78.
    final float nameScale = (float) collapsedTextSize / textSizeMediumPx;
    // Same view as nameViewPlaceholder; its measured height is used to centre the collapsed title.
    nameMeasureView = (TextView) rootView.findViewById(R.id.text_view_user_name_toolbar_placeholder);
    smallSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_xsmall);
    final int tabElevation = DisplayUtils.dpToPx(getContext(), 3);

    // Called on every app bar scroll. verticalOffset is 0 when expanded and negative while
    // collapsing, so offsetFraction runs from 0 to 1 over headerHeight; e.g. -150 on a 300px
    // header gives 0.5, which lifts the tabs by half of tabCollapseRange and fades the tab counts
    // to 0.
    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      // Width last forced on nameView, so setWidth is called only when the target width changes.
      int savedWidth = 0;
      // Whether the toolbar name and avatar have been faded in for the fully collapsed state, so
      // each crossing of full collapse starts only one fade.
      boolean titleAnimated = false;

      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Measured on the first call after headerHeight was reset to 0.
        if (headerHeight == 0) headerHeight = headerContainer.getMeasuredHeight();
        int absOffset = Math.abs(verticalOffset);
        float offsetDistance = absOffset;
        float offsetFraction = offsetDistance / headerHeight;
        // The tab strip moves up by at most tabCollapseRange, and the pager's top padding shrinks
        // by the same amount, so the list stays right under the tabs.
        tabLayoutContainer.setTranslationY(-(tabCollapseRange * offsetFraction));
        // Counts fade twice as fast as the collapse and are gone from the halfway point.
        setTabsAlpha(1f - offsetFraction * 2);
        viewPager.setPadding(0, Math.round(tabLayoutHeight - tabCollapseRange * offsetFraction), 0, 0);
        boolean switchTitleWidth = true;
        // The name's full width is taken once, on the first call after titleBaseWidth is 0.
        if (titleBaseWidth == 0) {
          savedWidth = titleBaseWidth;
          titleBaseWidth = nameView.getMeasuredWidth();
        }

        // Room for the collapsed name: the gap between the toolbar avatar and the account buttons.
        // In RTL locales the avatar sits on the right, so the subtraction is reversed. Other
        // profiles measure from the avatar to the screen edge.
        if (titleMaxWidth == 0) {
          if (ownProfile) {
            if (isLocaleRtl()) {
              titleMaxWidth = toolbarAvatarAnchor.getLeft() - toolbarButtonsContainer.getRight();
            } else {
              titleMaxWidth = toolbarButtonsContainer.getLeft() - toolbarAvatarAnchor.getRight();
            }
          } else {
            int anchorX;
            if (isLocaleRtl()) {
              anchorX = toolbarAvatarAnchor.getLeft();
            } else {
              anchorX = toolbarAvatarAnchor.getRight();
            }
            titleMaxWidth = screenDimension - anchorX;
          }
        }

        // A name wider than the collapsed toolbar space gets its width switched while collapsing
        if (titleBaseWidth > titleMaxWidth) {
          switchTitleWidth = true;
        } else {
          switchTitleWidth = false;
        }

        if (switchTitleWidth) {
          // From 90% collapse on, the name is narrowed to the toolbar space; below that it gets
          // its full width back.
          if (offsetFraction >= 0.9) {
            if (savedWidth != titleMaxWidth) {
              savedWidth = titleMaxWidth;
              nameView.setWidth(savedWidth);
            }
          } else {
            if (savedWidth != titleBaseWidth) {
              savedWidth = titleBaseWidth;
              nameView.setWidth(savedWidth);
            }
          }
        }
        // E.g. a 1080px screen with the avatar's left at 16 and a size of 40 gives 540 - (16 + 20)
        // = 504.
        if (avatarCenterOffset == 0) {
          if (toolbarAvatarAnchor.getLeft() == 0) {
            toolbarAvatarAnchor.measure(0, 0);
          }
          int toolbarAvatarTargetLeft = toolbarAvatarAnchor.getLeft();
          avatarCenterOffset = screenDimension / 2 - (toolbarAvatarTargetLeft + avatarSize / 2);
        }
        // Recomputed on every call while the width is being switched, since the width in use
        // changes; otherwise it is computed once. E.g. LTR with a 1080px screen, the avatar's
        // right at 56, a 200px title and 4px spacing gives 540 - (56 + 100) - 4 = 380.
        if (titleMarginStart == 0 || switchTitleWidth) {
          int titleWidth;
          if (switchTitleWidth) {
            titleWidth = nameView.getWidth();
          } else {
            titleWidth = nameView.getMeasuredWidth();
          }
          if (isLocaleRtl()) {
            titleMarginStart = screenDimension / 2 - (toolbarAvatarAnchor.getLeft() - titleWidth / 2) - smallSpacing;
          } else {
            titleMarginStart = (screenDimension / 2 - (toolbarAvatarAnchor.getRight() + titleWidth / 2) - smallSpacing);
          }
        }

        if (absOffset > 0) {
          if (offsetFraction >= 1) {
            // The elevation is set only at full collapse and cleared only at offset 0; between the
            // two it keeps its last value.
            ViewCompat.setElevation(tabLayout, tabElevation);
          }

          // The picture's scale falls linearly from 1 to avatarScale, e.g. avatarScale 0.333 at
          // fraction 0.5 gives 0.667.
          float scale = 1f - (1f - avatarScale) * offsetFraction;
          float targetX = avatarCenterOffset * offsetFraction;
          float targetY = toolbarSize / 2f - avatarSize / 2f;
          // Half the size lost by scaling, e.g. 120px at 0.667 loses 40px, giving 20px.
          float shrinkOffset = (pictureSize - scale * pictureSize) / 2f;
          // Tracks the scroll distance while the resting offset collapsedTranslation shrinks away
          // with the fraction.
          float pictureY = offsetDistance + collapsedTranslation * (1f - offsetFraction);
          // The picture follows pictureY, less the shrink offset, plus the share of targetY, the
          // offset that centres an avatar vertically in the toolbar.
          pictureContainer.setTranslationY(pictureY - (shrinkOffset / pictureY) * pictureY + targetY * offsetFraction);
          // Move that brings the buttons from the centre to the end edge, keeping
          // buttonsCollapsedMargin, e.g. a 1080px screen, 200px of buttons and a 16px margin give
          // 540 - (100 + 16) = 424.
          buttonsOffsetX = screenDimension / 2 - (buttonsContainer.getMeasuredWidth() / 2 + buttonsCollapsedMargin);
          if (buttonsAnimate) {
            targetY = toolbarSize / 2 - followButtonHeight / 2;
            // buttonsTranslation stays 0 until the header layout listener in bindProfile sets it,
            // so until then the buttons are not moved vertically.
            if (buttonsTranslation > 0) {
              buttonsContainer.setTranslationY(buttonsTranslation - (buttonsTranslation - targetY) * offsetFraction);
            }
            targetX = buttonsOffsetX * offsetFraction;
            buttonsContainer.setTranslationX(targetX);
          }
          // Vertical offset that centres the measure view in the toolbar, taken once while 0.
          if (titleTopOffset == 0) {
            titleTopOffset = toolbarSize / 2 - nameMeasureView.getMeasuredHeight() / 2;
          }

          // The name scales from 1 toward nameScale in step with the collapse.
          nameView.setScaleX(1f - (1f - nameScale) * offsetFraction);
          nameView.setScaleY(1f - (1f - nameScale) * offsetFraction);
          // The name rises at half the scroll speed from its resting titleTranslation.
          nameView.setTranslationY(titleTranslation - absOffset * 0.5f);

          // Name, picture and header fade 1.2 times as fast as the collapse and reach 0 at about
          // 83%, clamped there; e.g. fraction 0.5 gives 0.4.
          float alpha = 1 - offsetFraction * 1.2f;
          if (alpha < 0) alpha = 0;
          nameView.setAlpha(alpha);
          pictureContainer.setAlpha(alpha);
          headerContainer.setAlpha(alpha);
        } else {
          // At offset 0 every translation, alpha and the tab elevation return to their expanded
          // values.
          ViewCompat.setElevation(tabLayout, 0f);
          pictureContainer.setTranslationY(collapsedTranslation);
          pictureContainer.setAlpha(1f);
          nameView.setTranslationY(titleTranslation);
          nameView.setAlpha(1);
          headerContainer.setAlpha(1f);
          if (buttonsAnimate) {
            buttonsContainer.setTranslationY(buttonsTranslation);
            buttonsContainer.setTranslationX(0);
          }
        }

        // At full collapse the toolbar name and avatar are shown and faded in once. Any offset
        // short of full collapse fades them out again.
        if (offsetFraction == 1 && !titleAnimated) {
          titleAnimated = true;
          nameViewPlaceholder.setVisibility(View.VISIBLE);
          toolbarAvatar.setVisibility(View.VISIBLE);
          headerAnimator = ViewAnimations.createAlphaSet(headerAnimator, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              headerAnimator.removeListener(this);
            }
          }, nameViewPlaceholder, 1f, toolbarAvatar, 1f);
          headerAnimator.start();
        } else if (offsetFraction != 1 && titleAnimated) {
          titleAnimated = false;
          headerAnimator = ViewAnimations.createAlphaSet(headerAnimator, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              // They are hidden only after the fade-out ends, so the fade stays visible.
              headerAnimator.removeListener(this);
              nameViewPlaceholder.setVisibility(View.GONE);
              toolbarAvatar.setVisibility(View.GONE);
            }
          }, nameViewPlaceholder, 0f, toolbarAvatar, 0f);
          headerAnimator.start();
        }
      }
    });


    viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
    // With the four tabs shown while hasBookmarks is false, a limit of 3 keeps every other page
    // alive from any page.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // A swipe selects the matching tab, so the tab strip follows the pager.
        tabLayout.getTabAt(position).select();
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    bottomFabContainer = rootView.findViewById(R.id.fab_container_bottom);
    createFab = (FloatingActionButton) rootView.findViewById(R.id.fab_create);
    TextIconDrawable plusIcon = new TextIconDrawable(getContext(), R.string.icon_plus).setColorRes(R.color.white);
    createFab.setImageDrawable(plusIcon);
    createFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CollectionsPopupActivity.start(getFragment(), null, "userprofilefragment");
      }
    });
    if (!ownProfile) createFab.setVisibility(View.GONE);

    tabLayoutContainer = rootView.findViewById(R.id.tab_layout_container);
    tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
    tabLayoutHeight = AppResources.getDimensionPixelSize(R.dimen.user_profile_tab_layout_height);
    tabLayoutCollapsedHeight = AppResources.getDimensionPixelSize(R.dimen.user_profile_tab_layout_collapsed_height);
    tabLayoutContainerHeight = AppResources.getDimensionPixelSize(R.dimen.user_profile_tab_layout_container_height);
    // The distance the tab strip collapses, e.g. 48 - 32 = 16.
    tabCollapseRange = tabLayoutHeight - tabLayoutCollapsedHeight;
    tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
      // Position recorded by the first selection or by a reselect of another tab; -1 before any
      // selection.
      int lastSelected = -1;

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        int tabPosition = tab.getPosition();
        // A reselect scrolls to the top only when it hits the recorded position; otherwise it just
        // records it. E.g. select 0, select 2, reselect 2 records 2, and a second reselect of 2
        // scrolls.
        if (lastSelected == tabPosition) {
          ((ProfileTabView) tab.getCustomView()).setSelectedState(true);
          BaseListFragment frg = (BaseListFragment) pagerAdapter.getFragmentAt(tab.getPosition());
          frg.scrollToTop();
        } else {
          lastSelected = tabPosition;
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        ((ProfileTabView) tab.getCustomView()).setSelectedState(false);
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        ((ProfileTabView) tab.getCustomView()).setSelectedState(true);
        int tabPosition = tab.getPosition();
        viewPager.setCurrentItem(tabPosition, true);
        if (lastSelected == -1) {
          lastSelected = tabPosition;
        }
        // Tabs selected while being added in onCreateView come before loadTabs creates the
        // adapter, so they skip tracking.
        if (pagerAdapter != null) {
          BaseFragment frg = (BaseFragment) pagerAdapter.getItem(tabPosition);
          if (frg != null) frg.trackScreen();
        }
      }
    });
    // Tabs start with empty counts, which bindProfile and fetchProfile fill in.
    projectsTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.projects));
    // As hasBookmarks is defined here it returns false, so bookmarksTab stays null and the
    // bookmarks tab is not added.
    if (hasBookmarks()) {
      String rootCount = String.valueOf(CollectionFolderCache.countRootsOfType(2));
      bookmarksTab = new ProfileTabView(getActivity(), rootCount, StringResources.getString(R.string.bookmarks));
    }
    followersTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.followers));
    followingTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.following));
    reactionsTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.reactions));
    // RTL locales add the same tabs in reverse order. selectInitialTab and refreshActiveTab
    // mirror page indices to match.
    if (isLocaleRtl()) {
      // The second argument selects the tab matching initialTab as it is added. RTL adds the same
      // tabs in reverse.
      tabLayout.addTab(tabLayout.newTab().setCustomView(followingTab), "followings".equals(initialTab));
      tabLayout.addTab(tabLayout.newTab().setCustomView(followersTab));
      tabLayout.addTab(tabLayout.newTab().setCustomView(reactionsTab), "reactions".equals(initialTab));
      if (hasBookmarks()) {
        tabLayout.addTab(tabLayout.newTab().setCustomView(bookmarksTab));
      }
      tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), "projects".equals(initialTab));
    } else {
      tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), "projects".equals(initialTab));
      if (hasBookmarks()) {
        tabLayout.addTab(tabLayout.newTab().setCustomView(bookmarksTab));
      }
      tabLayout.addTab(tabLayout.newTab().setCustomView(reactionsTab), "reactions".equals(initialTab));
      tabLayout.addTab(tabLayout.newTab().setCustomView(followersTab));
      tabLayout.addTab(tabLayout.newTab().setCustomView(followingTab), "followings".equals(initialTab));
    }

    aboutView = (TextView) rootView.findViewById(R.id.text_view_user_about);
    // Binds whatever user is already known, loading the pictures, before any fetch.
    updateHeader(true);
    // Inside HomeActivity, loading waits for loadIfVisible. Elsewhere it starts now, except on
    // tablets with a shared-element entry, where it starts when the transition ends and
    // reloadPicture then drops the placeholder size.
    if (!(getActivity() instanceof HomeActivity)) {
      if (sharedElementTransition && DeviceUtils.isTablet() && !entryAnimated) {
        TransitionUtils.addSharedElementEndListener(getActivity(), new TransitionUtils.OnEndListener() {
          @Override
          public void onEnd() {
            entryAnimated = true;
            loadContent();
            reloadPicture();
          }
        });
      } else {
        loadContent();
      }
    }
    // Records whether a session existed when the view was built, so a later login knows whether to
    // fetch.
    loggedInAtCreate = SessionManager.getInstance().isLoggedIn();
    // On login the cached measurements go back to 0 so the offset listener measures again, and the
    // profile is fetched only if the view was built logged out. Logging out clears the flag, so
    // the next login fetches.
    registerViewEvent(new AuthAwareRunnable() {
      @Override
      public void onLoggedIn() {
        headerHeight = 0;
        titleBaseWidth = 0;
        titleMaxWidth = 0;
        avatarCenterOffset = 0;
        titleTopOffset = 0;
        titleMarginStart = 0;
        if (!loggedInAtCreate) refreshProfile();
      }

      @Override
      public void onLoggedOut() {
        loggedInAtCreate = false;
      }
    });
    if (getActivity() instanceof BaseActivity) {
      if (!isEmbedded()) ((BaseActivity) getActivity()).setupToolbar(toolbar, true);
      updateToolbarTitle();
    }
    return rootView;
  }

  private AppCompatImageView notificationIcon;
  private View toolbarPictureSpace;
  private View settingsButton;
  private AppCompatImageView settingsIcon;
  private TextView searchIcon;
  private TextView notificationBadge;
  private View notificationsButton;
  private FloatingActionButton createFab;
  private AppCompatImageView messageIcon;
  private TextView messageBadge;
  private View messagesButton;
  private View bottomFabContainer;

  int tabLayoutHeight;
  int tabLayoutCollapsedHeight;
  int tabLayoutContainerHeight;
  int tabCollapseRange;
  private SearchViewController searchController;
  private TextView nameViewPlaceholder;
  private View tabLayoutContainer;
  private TextView nameMeasureView;
  private View socialIconsContainer;
  private View instagramIcon;
  private View youtubeIcon;
  private View personalIcon;

  private View toolbarButtonsContainer;

  /**
   * Shows the message list inside the parent container when there is one, else as its own
   * activity. It then zeroes the home screen's unread count and broadcasts an unread-thread
   * update.
   */
  public void openMessages() {
    if (hasParentContainer()) {
      PrivateMessageListFragment.showIn(this);
    } else {
      PrivateMessageListActivity.start(getActivity());
    }
    if (getActivity() instanceof HomeActivity) {
      ((HomeActivity) getActivity()).setUnreadMessageCount(0);
    }
    BroadcastManagerHelper.triggerUnreadForumThreadsUpdate(getActivity());
  }

  /**
   * Same routing as openMessages; only the home screen's unread notification count is reset.
   */
  public void openNotifications() {
    if (hasParentContainer()) {
      NotificationListFragment.showIn(this);
    } else {
      NotificationListActivity.start(getActivity());
    }
    if (getActivity() instanceof HomeActivity) {
      ((HomeActivity)getActivity()).setUnreadNotificationCount(0);
    }
  }

  /**
   * loadTabs may start a fetch whose success also selects the initial tab, so the selection can
   * run twice.
   */
  protected void loadContent() {
    loadTabs();
    selectInitialTab();
  }

  /**
   * selectedTab uses the left-to-right order: projects, [bookmarks,] reactions, followers,
   * following. It is mirrored in RTL locales. E.g. with 4 pages in an RTL locale, projects (0)
   * maps to page 3. pagerAdapter is null until loadTabs runs; exceptions are logged, not thrown.
   */
  protected void selectInitialTab() {
    try {
      // 1 is the default, which lands on reactions when there are no bookmarks and on bookmarks
      // when there are.
      int selectedTab = 1;
      if ("projects".equals(initialTab)) {
        projectsTab.setSelectedState(true);
        selectedTab = 0;
      } else if ("followings".equals(initialTab)) {
        followingTab.setSelectedState(true);
        // Following is always the last page, e.g. 4 pages give 3, which RTL mirrors to 0.
        selectedTab = pagerAdapter.getCount() - 1;
      } else if ("reactions".equals(initialTab)) {
        reactionsTab.setSelectedState(true);
        if (hasBookmarks()) selectedTab = 2;
      } else if ("bookmarks".equals(initialTab)) {
        bookmarksTab.setSelectedState(true);
      } else {
        selectedTab = 0;
      }
      // Tabs are added in reverse order in RTL locales
      int pageIndex = isLocaleRtl() && pagerAdapter != null ? pagerAdapter.getCount() - 1 - selectedTab : selectedTab;
      viewPager.setCurrentItem(pageIndex);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }

  /**
   * Set by loadIfVisible so the tabs load only once per instance.
   */
  boolean contentLoaded = false;

  private void openEditor(boolean avatarTapped) {
    launchEditor(avatarTapped, false);
  }

  /**
   * A host activity that implements OnProfileLoadedListener receives the user instead of an editor
   * opening. Otherwise both flags are written into the user JSON, where they remain, and the JSON
   * is passed to UserProfileEditActivity.
   */
  private void launchEditor(boolean toChangeAvatar, boolean toChangeAbout) {
    if (loadedListener != null) {
      loadedListener.onProfileLoaded(user);
    } else {
      try {
        user.put("userEditChangeAbout", toChangeAbout);
        user.put("userEditChangeAvatar", toChangeAvatar);
      } catch (JSONException e) {
        CrashReporter.logException(e);
      }
      UserProfileEditActivity.start(getActivity(), user);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // Paired with unregisterReceiver in onDetach.
    BroadcastManagerHelper.registerReceiver(getActivity(), receiver, receiver.getActions());
    super.onActivityCreated(savedInstanceState);

  }

  public void refreshProfile() {
    fetchProfile(false);
  }

  /**
   * With refreshTabs false, the fetch is skipped when there is no user or its id is 0;
   * refreshProfile always passes false.
   */
  protected void fetchProfile(boolean refreshTabs) {
    if (!refreshTabs && (user == null || user.optLong("id", 0) == 0)) {
      return;
    }
    ApiCall call = ApiHelper.getUnsecured("/api/user/profile/get.json", "id", user.optLong("id"));
    call.enqueue(new ApiCallback() {
      @Override
      public void onStart(ApiRequest request) {

      }

      @Override
      public void onSuccess(ApiResponse response) {
        JSONObject source = response.getResult();
        // A null result changes nothing and leaves the loader in place.
        if (source != null) {
          user = source;
          ProfileFragment.this.updateHeader(false);
          if (!tabSelected) {
            tabSelected = true;
            selectInitialTab();
          }

          revealContent();
          projectsTab.setCount(user.optString("publishedItemCount", "0"));
          followersTab.setCount(user.optString("followersCount", "0"));
          followingTab.setCount(user.optString("followingCount", "0"));
          reactionsTab.setCount(user.optString("reactionCount", "0"));
          // Reset so the offset listener measures the header again for the new text.
          headerHeight = 0;
          avatarCenterOffset = 0;
        }
      }

      @Override
      public void onError(ApiResponse response) {
        // On error the list is revealed anyway and the initial tab selected, so the loader does
        // not stay up.
        revealContent();
        selectInitialTab();
      }
    });
  }

  private View loaderContainer;

  /**
   * contentRevealed makes the cross-fade from loader to list happen once, however many fetches
   * succeed.
   */
  private void revealContent() {
    if (!contentRevealed) {
      contentRevealed = true;
      ViewAnimations.crossFade(listContainer, loaderContainer);
      listContainer.setAlpha(0f);
    }
  }

  /**
   * Clearing placeholderSize makes later bindProfile calls load the full pictureSize as well.
   */
  public void reloadPicture() {
    placeholderSize = 0;
    pictureView.setUser(user, pictureSize, pictureSize, true).clearTransformation();
  }

  private void updateHeader(boolean loadPicture) {
    bindProfile(loadPicture, true);
  }

  /**
   * A null user binds nothing. bindCounts is true from updateHeader and also binds the tab counts
   * from the profile. applyProfile passes false and leaves the counts as they are.
   */
  private void bindProfile(boolean loadPicture, boolean bindCounts) {
    final JSONObject profile = user;
    if (profile != null) {
      // The host activity is cast to BaseActivity without a check, so it must be one.
      if (getActivity()!=null && ((BaseActivity)getActivity()).getSupportActionBar() != null) {
        updateToolbarTitle();
      }
      int actualPictureSize = pictureSize;
      // On tablets during a shared-element entry, the picture loads at the placeholder's size.
      if (DeviceUtils.isTablet() && sharedElementTransition && placeholderSize > 0) {
        actualPictureSize = placeholderSize;
      }
      if (loadPicture) {
        pictureView.setUser(user, actualPictureSize, actualPictureSize, true).clearTransformation();
        toolbarAvatar.setUser(user, avatarSize, avatarSize, true).clearTransformation();
      }

      // An empty or missing about text hides the view. On the own profile a tap opens the editor
      // at the about field; other profiles show the text in a dialog.
      final String about = profile.optString("about");
      if (TextUtils.isEmpty(about)) {
        aboutView.setVisibility(View.GONE);
      } else {
        aboutView.setText(about);
        if (ownProfile) {
          aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              launchEditor(false, true);
            }
          });
        } else {
          aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              DialogHelper.showMessage(getContext(), about);
            }
          });
        }
        aboutView.setVisibility(View.VISIBLE);
      }

      if (ownProfile) refreshBookmarksCount();

      if (bindCounts) {
        String projectsCount = profile.optString("publishedItemCount", "0");
        String followersCount = profile.optString("followersCount", "0");
        String followingCount = profile.optString("followingCount", "0");
        String reactionsCount = profile.optString("reactionCount", "0");
        projectsTab.setCount(projectsCount);
        followersTab.setCount(followersCount);
        followingTab.setCount(followingCount);
        reactionsTab.setCount(reactionsCount);
      }
      String location;

      location = profile.optString("location");

      // Where the name rests below the picture: picture + toolbar + the header's top padding +
      // pictureTitleSpacing, e.g. 120 + 56 + 8 + 16 = 200. collapsedTranslation is then 200 - (120
      // + 16) = 64.
      titleTranslation = pictureSize + toolbarSize;
      titleTranslation += headerContainer.getPaddingTop();

      // Empty defaults hide the icon of any missing link; the container shows if at least one link
      // is present.
      String instagram = profile.optString("instagramLink", "");
      String youtube = profile.optString("youtubeLink", "");
      String personal = profile.optString("personalLink", "");
      boolean hasIcons = false;
      hasIcons |= bindLink(instagramIcon, instagram);
      hasIcons |= bindLink(youtubeIcon, youtube);
      hasIcons |= bindLink(personalIcon, personal);
      if (hasIcons) {
        socialIconsContainer.setVisibility(View.VISIBLE);
      } else {
        socialIconsContainer.setVisibility(View.GONE);
      }

      int addOffset = 0;

      // An empty location shrinks the row to 0 height and no margin, and the saved values come
      // back once a location appears.
      if (!TextUtils.isEmpty(location)) {
        locationView.setText(location);
        locationContainer.getLayoutParams().height = locationHeight;
        ((ViewGroup.MarginLayoutParams)locationContainer.getLayoutParams()).topMargin = locationTopMargin;
        locationContainer.setVisibility(View.VISIBLE);
        locationContainer.requestLayout();
      } else {
        locationContainer.setVisibility(View.INVISIBLE);
        locationContainer.getLayoutParams().height = 0;
        ((ViewGroup.MarginLayoutParams)locationContainer.getLayoutParams()).topMargin = 0;
      }
      titleTranslation += addOffset + pictureTitleSpacing;
      collapsedTranslation = titleTranslation - (pictureSize + pictureTitleSpacing);
      pictureContainer.setTranslationY(collapsedTranslation);
      // For other users the buttons are placed after the header's next layout, once its height is
      // known: header height + toolbar - (bottom padding + button height), e.g. 300 + 56 - (16 +
      // 36) = 304.
      if (!ownProfile) {
        headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // The listener removes itself, so it runs once per bind.
            UiHelper.removeLayoutListener(headerContainer, this);
            buttonsTranslation = headerContainer.getMeasuredHeight() + toolbarSize - (headerContainer.getPaddingBottom() + followButtonHeight);
            buttonsContainer.setTranslationY(buttonsTranslation);
          }
        });
      }
      nameView.setTranslationY(titleTranslation);

      try {
        // the toolbar becomes the action bar only after the header is first bound
        if (isOwnProfile() && ((BaseActivity) getActivity()).getSupportActionBar() != null) {
          updateToolbarTitle();
        }
      } catch (Exception e) {
        CrashReporter.logException(e);
      }
    }
  }

  /**
   * Returns true only when the link is non-empty and its icon is shown; a failure opening the
   * browser is logged.
   */
  private boolean bindLink(View socialIcon, final String link) {
    if (TextUtils.isEmpty(link)) {
      socialIcon.setVisibility(View.GONE);
    } else {
      socialIcon.setVisibility(View.VISIBLE);
      socialIcon.setOnClickListener(v -> {
        try {
          IntentLauncher.openUrlInBrowser(getActivity(), link);
        } catch (Exception e) {
          CrashReporter.logException(e);
        }
      });
      return true;
    }
    return false;
  }

  public void refreshBookmarksCount() {
    if (hasBookmarks() && bookmarksTab != null) {
      bookmarksTab.setCount(String.valueOf(CollectionFolderCache.countRootsOfType(2)));
    }
  }

  /**
   * Runs after every follow request finishes, success or failure, so the message button matches
   * the final follow state.
   */
  public void updateMessageButton() {
    if (FollowApi.isUserFollowed(userId)) {
      messageButton.setVisibility(View.VISIBLE);
      messagePlaceholder.setVisibility(View.VISIBLE);
    } else {
      messageButton.setVisibility(View.GONE);
      messagePlaceholder.setVisibility(View.GONE);
    }
  }

  /**
   * Set in onAttach when the context implements the interface, and cleared in onDetach.
   */
  private OnProfileLoadedListener loadedListener;

  public interface OnProfileLoadedListener {
    void onProfileLoaded(JSONObject user);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnProfileLoadedListener) {
      loadedListener = (OnProfileLoadedListener) context;
    }

    // Inside HomeActivity the bottom create button moves with the activity's app bar offset;
    // onDetach removes this listener.
    if (getActivity() instanceof HomeActivity) {
      ((HomeActivity)getActivity()).setOffsetListener(new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
          bottomFabContainer.setTranslationY(verticalOffset);
        }
      });
    }
  }

  @Override
  public void onDetach() {
    // Releases what onAttach and onActivityCreated set up while getActivity is still available,
    // before super detaches.
    loadedListener = null;
    BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);

    if (getActivity() instanceof HomeActivity) {
      ((HomeActivity)getActivity()).setOffsetListener((AppBarLayout.OnOffsetChangedListener) null);
    }

    if (searchController != null) {
      searchController.cancelPendingActions();
    }

    super.onDetach();
  }

  /**
   * Sets both the button and its placeholder, then installs a tap action for the opposite change.
   * A tap flips the UI at once and disables the button; the callback restores the old state on
   * error and re-enables the button. Each flip calls setFollowState again, which replaces the
   * listener.
   */
  private void setFollowState(final boolean following) {
    UiHelper.setFollowState(followButton, following);
    UiHelper.setFollowState(followPlaceholder, following);
    if (following) {
      followButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getBaseActivity().runAfterLogin(new Runnable() {
            @Override
            public void run() {
              setFollowState(!following);

              followButton.setEnabled(false);
              FollowApi.unfollowUser(userId, "profileheader", new FollowApi.FollowCallback() {
                @Override
                public void onResult(JSONObject response, ApiFailure error) {
                  if (error != null) {
                    setFollowState(following);
                  }
                  followButton.setEnabled(true);
                  updateMessageButton();
                }
              });
            }
          });
        }
      });
    } else {
      followButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getBaseActivity().runAfterLogin(new Runnable() {
            @Override
            public void run() {
              setFollowState(!following);
              followButton.setEnabled(false);
              FollowApi.followUser(userId, "profileheader", new FollowApi.FollowCallback() {
                @Override
                public void onResult(JSONObject response, ApiFailure error) {
                  if (error != null) {
                    setFollowState(following);
                  }
                  followButton.setEnabled(true);
                  updateMessageButton();
                }
              });
            }
          });
        }
      });
    }
  }

  /**
   * When logged in, ownProfile is whether the session user's id equals this id. When logged out it
   * becomes true only when embedded and otherwise keeps its value. A null user inside a
   * UserProfileActivity that is not finishing shows a toast and closes the activity.
   */
  public void setProfile(JSONObject userData) {
    if (userData != null) {
      user = userData;
      userId = user.optLong("id");
      if (SessionManager.getInstance().isLoggedIn()) {
        ownProfile = SessionManager.getInstance().getUser().optLong("id") == userId;
      } else if (isEmbedded()) {
        ownProfile = true;
      }
    } else if (getActivity() != null && getActivity() instanceof UserProfileActivity && !getActivity().isFinishing()) {
      ToastUtils.showUserUnavailable(getAppContext());
      getActivity().finish();
    }
  }

  /**
   * Returns false as written, which selects the back-arrow toolbar path in onCreateView and the
   * action bar title reset in updateToolbarTitle.
   */
  public boolean isEmbedded() {
    return false;
  }

  public void applyProfile(JSONObject userData) {
    setProfile(userData);
    bindProfile(true, false);
  }

  /**
   * Rebinds with the given user without changing counts and clears contentRevealed so a later
   * reveal can animate again. It then reattaches the current adapter and switches straight to the
   * list without a fade.
   */
  public void showLoadedProfile(JSONObject userData) {
    if (userData != null) {
      updateToolbarTitle();
      applyProfile(userData);
      contentRevealed = false;
      viewPager.setAdapter(pagerAdapter);
      loaderContainer.setVisibility(View.GONE);
      listContainer.setVisibility(View.VISIBLE);
    }
  }

  public boolean isOwnProfile() {
    return ownProfile;
  }

  public JSONObject getUser() {
    return user;
  }

  /**
   * Only the own profile reports itself visible on the parent.
   */
  @Override
  public boolean isVisibleOnParent() {
    return ownProfile;
  }

  @Override
  public JSONObject getProfileData() {
    return user;
  }

  /**
   * A tab shown on the own profile hides the create button while it loads its list.
   */
  @Override
  public void notifyProfileVisible() {
    hideBottomFab();
  }

  /**
   * Works with hideBottomFab through bottomFabShown, so repeated calls do nothing.
   */
  @Override
  public void notifyProfileLoaded() {
    showBottomFab();
  }

  /**
   * Both name views get the same text. When not embedded, the action bar title is cleared so only
   * these views show the name.
   */
  public void updateToolbarTitle() {
    if (user != null) {
      nameView.setText(user.optString("name"));
      nameViewPlaceholder.setText(user.optString("name"));
    } else {
      nameView.setText("");
      nameViewPlaceholder.setText("");
    }
    if (!isEmbedded()) {
      ((BaseActivity) getActivity()).getSupportActionBar().setTitle(null);
    }
  }

  Handler uiHandler = new Handler();

  /**
   * Each visibility change restarts a 600 ms timer before loadIfVisible, so quick page flips load
   * only a page that stays visible.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    uiHandler.removeCallbacksAndMessages(null);
    uiHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        loadIfVisible();
      }
    }, 600);
    if (getActivity() instanceof HomeActivity) {
      createFab.setTranslationY(0f);
      // When the own profile becomes visible in HomeActivity and the session's avatar URL differs
      // from the shown one, the session user is applied.
      if (isVisibleToUser && ownProfile) {
        JSONObject sessionUser = SessionManager.getInstance().getUser();
        if (user != null && sessionUser != null && !TextUtils.equals(sessionUser.optString("avatarUrl"), user.optString("avatarUrl"))) {
          applyProfile(sessionUser);
        }
      }
    }
  }

  /**
   * A new adapter is created on each call. Online, the fetch handles tab selection and the reveal.
   * Offline, the initial tab is selected at once and only the own profile reveals its list, so
   * other users keep the loader.
   */
  private void loadTabs() {
    pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), ownProfile, isLocaleRtl());
    viewPager.setAdapter(pagerAdapter);
    if (isNetworkConnected()) {
      refreshProfile();
    } else {
      selectInitialTab();
      if (ownProfile) {
        revealContent();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    KeyboardUtils.hideKeyboardFor(getActivity());
    if (searchController != null) {
      searchController.onResume();
    }
    if (Logger.debugEnabled) {
      postDelayed(800L, () -> {
        getAppBarLayout().requestFocus();
      });
    }
  }

  /**
   * Starts false, so hideBottomFab does nothing until showBottomFab has run once.
   */
  boolean bottomFabShown = false;

  public void hideBottomFab() {
    if (bottomFabShown) {
      bottomFabShown = false;
      hideView(bottomFabContainer);
    }
  }
  public void showBottomFab() {
    if (!bottomFabShown) {
      bottomFabShown = true;
      showView(bottomFabContainer);
    }
  }

  /**
   * Any running fade is cancelled first, then the view fades out over 300 ms and is set GONE at
   * the end; null or already gone views are left alone.
   */
  public void hideView(final View view) {
    if (view == null || view.getVisibility() == View.GONE) return;
    view.animate().cancel();
    view.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.animate().setListener(null);
        view.setVisibility(View.GONE);
      }
    });
  }

  /**
   * The view is made visible before the 600 ms delayed fade-in. The listener is cleared at the end
   * because the view's ViewPropertyAnimator is reused by later animations.
   */
  public void showView(final View view) {
    if (view == null || view.getVisibility() == View.VISIBLE) return;
    view.animate().cancel();
    view.setVisibility(View.VISIBLE);
    view.animate().setStartDelay(600).setDuration(300).alpha(1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.animate().setListener(null);
      }
    });
  }

  /**
   * Reads the count back from the tab text, so an empty count is left as is, and keeps it at 0 or
   * more, e.g. 0 with removed stays 0.
   */
  public void adjustReactionCount(boolean removed) {
    if (reactionsTab != null) {
      String countStr = reactionsTab.titleView.getText().toString();
      if (!TextUtils.isEmpty(countStr)) {
        int count = Integer.parseInt(countStr);
        count += removed ? -1 : 1;
        if (count < 0) count = 0;
        reactionsTab.setCount(String.valueOf(count));
      }
    }
  }

  /**
   * Only the count lines fade; the labels stay visible. Negative alphas from the offset listener
   * are clamped to 0.
   */
  public void setTabsAlpha(float alpha) {
    if (alpha < 0) alpha = 0;
    projectsTab.titleView.setAlpha(alpha);
    reactionsTab.titleView.setAlpha(alpha);
    followersTab.titleView.setAlpha(alpha);
    if (followingTab != null) followingTab.titleView.setAlpha(alpha);
    if (bookmarksTab != null) bookmarksTab.titleView.setAlpha(alpha);
  }

  /**
   * Badges show only for positive unread counts taken from HomeActivity; outside it nothing
   * changes.
   */
  @Override
  public void updateBadges() {
    if (getActivity() instanceof HomeActivity) {
      if (notificationBadge != null) {
        int notificationsUnreadCount = ((HomeActivity)getActivity()).getUnreadNotificationCount();
        if (notificationsUnreadCount > 0) {
          notificationBadge.setVisibility(View.VISIBLE);
          notificationBadge.setText(String.valueOf(notificationsUnreadCount));
        } else {
          notificationBadge.setVisibility(View.GONE);
        }
      }
      if (messageBadge != null) {
        int messagesUnreadCount = ((HomeActivity)getActivity()).getUnreadMessageCount();
        if (messagesUnreadCount > 0) {
          messageBadge.setVisibility(View.VISIBLE);
          messageBadge.setText(String.valueOf(messagesUnreadCount));
        } else {
          messageBadge.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onPagesChanged() {

  }

  @Override
  public void onPause() {
    super.onPause();
    if (searchController != null) {
      searchController.onPause();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (searchController != null) {
      searchController.onPause();
    }
  }

  @Override
  public boolean handleBackPress() {
    // The search controller gets the back press first; if it returns false the base class decides.
    return searchController != null && searchController.onBackPressed() || super.handleBackPress();
  }

  /**
   * Loads the tabs once, and only when the fragment is both hinted visible and actually shown.
   */
  public void loadIfVisible() {
    if (!contentLoaded && getUserVisibleHint() && isVisible()) {
      contentLoaded = true;
      loadTabs();
    }
  }

  @Override
  public void onFirstVisible() {
    if (!firstShownDone) {
      loadIfVisible();
      firstShownDone = true;
    }
  }

  public void refreshActiveTab() {
    try {
      if (viewPager != null) {
        // Projects is page 3 in RTL locales (4 tabs, reversed) and page 0 otherwise.
        int startTab = isLocaleRtl() ? 3 : 0;
        final Fragment fragment = pagerAdapter.fragments[startTab];
        // The first page's fragment gets clearState 300 ms later when the pager must scroll there
        // first, or straight away on the UI thread when it is already there.
        final Runnable clearStateCallback = fragment != null && BaseFragment.class.isInstance(fragment) ? () -> {
          ((BaseFragment) fragment).clearState();
        } : null;
        if (viewPager.getCurrentItem() != startTab) {
          viewPager.setCurrentItem(startTab, true);
          ((ProfileTabView) tabLayout.getTabAt(startTab).getCustomView()).setSelectedState(true);
          if (clearStateCallback != null) {
            postDelayed(300L, clearStateCallback);
          }
        } else if (clearStateCallback != null) {
          runOnUiThread(clearStateCallback);
        }
      }
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }

  @Override
  public boolean shouldTrack() {
    return !isHomeActivity();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1036 && resultCode == Activity.RESULT_OK) {
      try {
        Fragment fragment = pagerAdapter.getFragmentAt(0);
        // Only the first page is refreshed, and only when it is a ProfileOverviewFragment.
        if (fragment != null && ProfileOverviewFragment.class.isInstance(fragment)) {
          ((ProfileOverviewFragment)fragment).refreshItems();
        }
      } catch (Exception e) {
        CrashReporter.logException(e);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public boolean hasBookmarks() {
    return false;
  }

  public AppBarLayout getAppBarLayout() {
    return appBarLayout;
  }

  /**
   * Tab view with a count line in titleView above a lower-case label in subtitleView. Its colour
   * comes from the selected and collapsed flags; collapsed starts false.
   */
  private class ProfileTabView extends FrameLayout {

    View container;
    TextView titleView;
    TextView subtitleView;

    boolean selected = false;
    boolean collapsed = false;

    /**
     * Overrides View.isSelected with the tab's own flag, which setSelectedState keeps.
     */
    @Override
    public boolean isSelected() {
      return selected;
    }

    public ProfileTabView(Context context, String title, String subtitle) {
      super(context);
      bind(title, subtitle);
    }

    private void bind(String title, String subtitle) {
      inflate(getContext(), R.layout.view_tab_profile, this);
      container = findViewById(R.id.container);
      titleView = (TextView) findViewById(R.id.text_view_title);
      titleView.setTextColor(tabColorUnselected);
      titleView.setText(title);
      subtitleView = (TextView) findViewById(R.id.text_view_subtitle);
      subtitleView.setTextColor(tabColorUnselected);
      subtitleView.setText(subtitle.toLowerCase());
    }

    public void setSelectedState(boolean selected) {
      this.selected = selected;
      // Selected tabs use the accent colour, or white when collapsed; unselected tabs use the
      // matching unselected colour.
      int color = selected ? (collapsed ? whiteColor : accentColor) : (collapsed ? tabColorUnselectedCollapsed : tabColorUnselected);
      titleView.setTextColor(color);
      subtitleView.setTextColor(color);
    }

    public void setCount(String count) {
      titleView.setText(count);
    }
  }

  /**
   * Read when the fragment is constructed, before onCreateView creates any tab view that uses
   * them.
   */
  private int tabColorUnselected = AppResources.getColor(R.color.profile_tab_unselected);
  private int tabColorUnselectedCollapsed = AppResources.getColor(R.color.profile_tab_unselected_collapsed);
  private int accentColor = AppResources.getColor(R.color.accent);
  private int whiteColor = AppResources.getColor(R.color.white);

  /**
   * Set in onCreateView and cleared on logout; onLoggedIn fetches the profile only while it is
   * false.
   */
  private boolean loggedInAtCreate;

}

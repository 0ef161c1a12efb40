package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.activities.NotificationListActivity;
import com.garralix.android.activities.PrivateMessageListActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.UserProfileEditActivity;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.Language;
import com.garralix.android.network.api.ApiCall;
import com.garralix.android.network.api.ApiCallback;
import com.garralix.android.network.api.ApiCallback2;
import com.garralix.android.network.api.ApiError;
import com.garralix.android.network.api.ApiFailure;
import com.garralix.android.network.api.ApiRequest;
import com.garralix.android.network.api.ApiResponse;
import com.garralix.android.util.AvatarLoader;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.BundleUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FragmentRequest;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LayoutUtils;
import com.garralix.android.util.PendingRequests;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TransitionHelper;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.adapters.ProfileTabsAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconDrawable;
import com.garralix.android.views.search.SearchBoxView;
import com.squareup.picasso.e;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends HomeBaseFragment {

    /**
     * Id of the displayed user, copied from the profile's "id" by setProfile (optLong yields 0
     * when the key is absent); stays null if no profile was ever set. Used for follow and
     * unfollow, the private-thread request and analytics.
     */
    Long userId;

    /**
     * Private conversation thread with this user, cached after the first successful request so
     * later taps on the message button open it without another network call.
     */
    JSONObject privateThread;
    /**
     * Reference to view pager
     */
    protected ViewPager viewPager;

    /**
     * Profile tab layout
     */
    protected TabLayout tabLayout;

    /**
     * Profile picture
     */
    protected CustomImageView profilePicture;

    /**
     * Projects tab
     */
    protected ProfileTabView projectsTab;

    /**
     * Followers tab
     */
    protected ProfileTabView followersTab;

    /**
     * Following tab
     */
    protected ProfileTabView followingTab;

    /**
     * Reactions tab
     */
    protected ProfileTabView reactionsTab;

    /**
     * Displayed user profile
     */
    private JSONObject profile;

    /**
     * List container
     */
    protected View listContainer;

    /**
     * Tabs adapter
     */
    private ProfileTabsAdapter tabsAdapter;

    /**
     * True when the signed-in user's id equals userId, or when nobody is signed in and
     * isEmbedded() returns true. It decides which toolbar controls, click actions, buttons and
     * broadcast reactions apply.
     */
    private boolean selfProfile = false;

    private TextView toolbarNameText, nameText;

    private View headerContainer;

    private AppBarLayout appBarLayout;

    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Measured height of the header container, read lazily on the first offset change after a
     * reset; it is the divisor of the collapse progress. Zero means it must be measured again,
     * which is why the login handler and a successful fetch set it back to 0.
     */
    private int headerHeight;

    /**
     * Measured width of the name text, filled lazily by the offset listener and reset to 0 on
     * login so it is measured again.
     */
    int titleWidth = 0;

    /**
     * Horizontal space the name may use once the header is collapsed, computed once from the
     * toolbar avatar and button positions; 0 means not yet computed.
     */
    int titleMaxWidth = 0;

    /**
     * Horizontal distance from the center of the collapsed toolbar avatar to the screen center,
     * computed lazily. With a 1080 px screen, avatar left 48 and a 96 px medium avatar it is 540 -
     * (48 + 48) = 444.
     */
    private int avatarCenterOffset;

    private int avatarSizeMedium;

    private View toolbarAvatarView;

    private CustomImageView toolbarAvatarImage;

    private Toolbar toolbar;

    private View profilePictureContainer;

    private View profileTouchFeedback;

    private int pictureSize;

    private TextView locationText;

    /**
     * Vertical translation of the profile picture container while the header is fully expanded;
     * set in bindProfile and used as the starting point of the collapse movement.
     */
    int avatarOffsetY;

    /**
     * Vertical translation of the large name text while expanded, derived in bindProfile from the
     * picture size, toolbar size, header top padding and picture-to-title spacing.
     */
    int nameOffsetY;

    private View locationContainer;

    private View socialIconsContainer;

    private View instagramIcon;

    private View youtubeIcon;

    private View personalIcon;

    /**
     * Vertical translation that places the follow and message buttons at the bottom of the header;
     * computed after a layout pass because it needs the header's measured height.
     */
    int buttonsOffsetY;

    private View buttonsContainer;

    private View buttonsPlaceholder;

    private int followButtonCenterX;

    private boolean buttonsAnimated = false;

    private View tabLayoutContainer;

    private View privateMessagesButton;

    private TextView privateMessagesBadge;

    private View notificationsButton;

    private TextView notificationsBadge;

    private View toolbarButtonsContainer;

    private View settingsButton;

    View avatarSettingsButton;

    private AppCompatImageView privateMessagesIcon;

    private AppCompatImageView notificationsIcon;

    private AppCompatImageView settingsIcon;

    private View rootView;

    private View fabContainer;

    private FloatingActionButton createFab;

    private TextView toolbarNamePlaceholder;

    private AnimatorSet nameAnimator;

    int titleCenterOffset;

    int toolbarNameOffsetY;

    /**
     * Ratio of the collapsed avatar size to the full profile picture size, the scale the avatar
     * reaches at full collapse; 96 px over 288 px gives about 0.333.
     */
    private float avatarScale;

    /**
     * Tab to open first; compared as plain strings against "projects", "reactions" and
     * "followings", so any other value selects no tab in selectInitialTab and leaves the pager on
     * index 0 (phone) or the last index (tablet).
     */
    String initialTab = "projects";

    /**
     * Size of the avatar thumbnail on the previous screen. When it is above 0 and a shared-element
     * transition is used, the first avatar load uses this size; updateAvatar sets it back to 0.
     */
    int placeholderSize = 0;

    boolean sharedElementTransition = false;

    private OnProfileChangedListener loadListener;

    /**
     * Guards loadIfVisible so that setupAdapter runs from it at most once per fragment instance.
     */
    boolean contentLoaded = false;

    /**
     * Set when the shared-element enter transition has ended, so a rebuilt view does not wait for
     * the transition again.
     */
    boolean transitionDone = false;

    /**
     * Becomes true on the first successful profile fetch so that selectInitialTab runs from
     * fetchProfile only that once.
     */
    boolean profileLoaded = false;

    /**
     * Tab strip heights in pixels; tabLayoutHeightDelta is how far the strip shrinks and moves up
     * over a full collapse, for example 96 - 56 = 40.
     */
    int tabLayoutHeight, tabLayoutCollapsedHeight, tabLayoutHeightDelta, tabLayoutContainerHeight;

    /**
     * Tab label colors, resolved once when the fragment instance is constructed and applied by
     * ProfileTabView according to its selected and collapsed state.
     */
    private int unselectedTabColor = ResourceUtils.getColor(R.color.profile_tab_unselected),
            unselectedCollapsedTabColor = ResourceUtils.getColor(R.color.profile_tab_unselected_collapsed),
            selectedTabColor = ResourceUtils.getColor(R.color.accent),
            whiteColor = ResourceUtils.getColor(R.color.white);

    // extras
    int smallSpacing, insetSpacing, insetHalfSpacing, insetQuarterSpacing;

    private boolean loggedIn;

    private int screenSizeRef;

    /**
     * Reference screen dimension used by the collapse math for centering: the screen width on
     * phone layouts and in portrait, the shorter height on a non-phone layout in landscape.
     */
    private int screenSize;

    private TextView toolbarSearchIcon;

    private SearchBoxView searchBox;

    private View toolbarPictureSpace;

    /**
     * Set by loadOnFirstShow so that its visibility-gated load is attempted only on the first
     * show.
     */
    boolean initialLoadDone = false;

    private int coverHeight;

    private View loaderContainer;

    private View messageButtonPlaceholder;
    private TextView messageButton, followButtonPlaceholder, followButton, aboutText;
    private View aboutContainer;

    int locationBottomMargin, pictureTitleSpacing, aboutTopPadding, collapsedPictureLeftSpacing,
            collapsedPictureRightSpacing, buttonsTopPadding, followButtonHeight, collapsedNameTextSize;

    int buttonsCollapsedMargin, toolbarSize, textSizeLarge;


    /**
     * Builds the fragment; arguments are attached only when a profile is given, so with a null
     * profile onCreate finds no arguments and every field keeps its default.
     */
    public static UserProfileFragment newInstance(JSONObject profile, String tabToOpen, int placeholderSize, boolean sharedElementTransition) {
        UserProfileFragment f = new UserProfileFragment();

        if (profile != null) {
            Bundle args = new Bundle();
            BundleUtils.putJson(args, profile);
            args.putString("tabToOpen", tabToOpen);
            args.putInt("placeholderSize", placeholderSize);
            args.putBoolean("usingSharedElementTransition", sharedElementTransition);

            f.setArguments(args);
        }

        return f;
    }


    @Override
    public String getAnalyticsName() {
        // Own profile and other users' profiles are reported under different screen names, which
        // depends on selfProfile having been set by setProfile first.
        return selfProfile ? "My Profile View" : "Profile View";
    }

    @Override
    public Object[] getAnalyticsParams() {
        // Analytics pairs are name followed by value; the username falls back to an empty string
        // when no profile is loaded.
        return new Object[] {
                "User ID", userId,
                "Username", (profile != null ? profile.optString("username") : "")};
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the profile JSON is saved; onCreate restores it from the "user" key.
        super.onSaveInstanceState(outState);

        if (profile != null) {
            outState.putString("user", profile.toString());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (savedInstance != null) {
            try {
                // The profile is restored through setProfile, which sets userId and selfProfile
                // too; initialTab and the transition flags keep their field defaults. The "{}"
                // default gives an empty profile. A parse failure is logged and leaves profile null.
                String userJson = savedInstance.getString("user", "{}");
                setProfile(new JSONObject(userJson));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        } else if (getArguments() != null) {
            // First creation: the profile, the tab to open, the thumbnail size and the transition
            // flag come from the arguments written by newInstance, with "projects", 0 and false as
            // defaults.
            Bundle args = getArguments();

            setProfile(BundleUtils.getJson(args));
            initialTab = args.getString("tabToOpen", "projects");
            placeholderSize = args.getInt("placeholderSize", 0);
            sharedElementTransition = args.getBoolean("usingSharedElementTransition", false);
        }
    }

    
    /**
     * Chooses the reference dimension and derives a 16:9 cover height from it. A non-phone layout
     * in landscape uses the shorter height, so a 1920 x 1200 screen gives screenSize 1200 and
     * coverHeight round(1200 / 1.7777778) = 675; phone layouts always use the width.
     */
    private void updateDimensions() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getContext());

        if (!isPhoneLayout() && metrics.heightPixels < metrics.widthPixels) {
            screenSize = DisplayUtils.getDisplayMetrics(getContext()).heightPixels;
        } else {
            screenSize = DisplayUtils.getDisplayMetrics(getContext()).widthPixels;
        }

        screenSizeRef = screenSize;

        coverHeight = Math.round((float) screenSize / 1.7777778f);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // When navigation returns to an existing view, the whole view and its listeners are reused
        // and only the own profile is refreshed from the session; everything below runs only on
        // the first inflation.
        if (hasNavigationParent() && rootView != null) {
            if (selfProfile) {
                this.profile = SessionManager.getInstance().getUser();

                if (profile != null) {
                    updateProfile(profile);
                }
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

            // Dimension resources are read once per inflation into fields, because the offset
            // listener and bindProfile use them on every scroll step and every rebind.
            locationBottomMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_location_bottom_margin);
            pictureTitleSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_picture_title_spacing);
            aboutTopPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_about_container_top_padding);
            collapsedPictureLeftSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_left_spacing);
            collapsedPictureRightSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_right_spacing);
            buttonsTopPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_buttons_container_top_padding);
            followButtonHeight = ResourceUtils.getDimensionPixelOffset(R.dimen.follow_button_height);
            buttonsCollapsedMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_buttons_container_collapsed_margin);
            collapsedNameTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_text_size_collapsed);
            insetSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset);
            insetHalfSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
            insetQuarterSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_quarter);
            toolbarSize = ResourceUtils.getDimensionPixelOffset(R.dimen.toolbar_size);
            textSizeLarge = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_large);

            socialIconsContainer = rootView.findViewById(R.id.social_icons_container);
            instagramIcon = socialIconsContainer.findViewById(R.id.icon_instagram_link);
            youtubeIcon = socialIconsContainer.findViewById(R.id.icon_youtube_link);
            personalIcon = socialIconsContainer.findViewById(R.id.icon_personal_link);

            toolbarSearchIcon = (TextView) rootView.findViewById(R.id.toolbar_search_icon);

            toolbarNameText = (TextView) rootView.findViewById(R.id.text_view_user_name_toolbar_placeholder);
            // The toolbar copy of the name starts transparent and is faded in only when the header
            // is fully collapsed.
            toolbarNameText.setAlpha(0);

            nameText = (TextView) rootView.findViewById(R.id.text_view_user_name);
            // A top-left pivot makes the scale applied during collapse shrink the name toward its
            // top-left corner, so its left edge stays in place while it moves up.
            nameText.setPivotX(0);
            nameText.setPivotY(0);

            buttonsContainer = rootView.findViewById(R.id.buttons_container);
            buttonsPlaceholder = rootView.findViewById(R.id.buttons_container_placeholder);

            pictureSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);
            avatarSizeMedium = ResourceUtils.getDimensionPixelSize(R.dimen.avatar_size_medium);

            // Target scale of the avatar at full collapse; the offset listener interpolates from 1
            // down to this value.
            avatarScale = (float) avatarSizeMedium / (float) pictureSize;

            loaderContainer = rootView.findViewById(R.id.loader_container);
            listContainer = rootView.findViewById(R.id.list_container);

            appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
            collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
            // The collapsing toolbar's own title is disabled because the name is drawn by nameText
            // and toolbarNameText instead.
            collapsingToolbar.setTitleEnabled(false);

            IconDrawable backArrowIcon = IconDrawable.createBackIcon(getContext(), isTabletLayout());

            toolbarButtonsContainer = rootView.findViewById(R.id.toolbar_buttons_container);
            toolbarPictureSpace = rootView.findViewById(R.id.toolbar_profile_picture_space);

            privateMessagesButton = toolbarButtonsContainer.findViewById(R.id.btn_private_messages);
            privateMessagesIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_icon);
            privateMessagesBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_text_view_badge);

            notificationsButton = toolbarButtonsContainer.findViewById(R.id.btn_notifications);
            notificationsIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_icon);
            notificationsBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_text_view_badge);

            avatarSettingsButton = rootView.findViewById(R.id.avatar_btn_settings);

            settingsButton = toolbarButtonsContainer.findViewById(R.id.btn_settings);
            settingsIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_settings_icon);


            // Other users' profiles hide the own-profile toolbar buttons and settings icon and
            // inflate the search box stub instead. searchBox is created only here, so it stays
            // null on the own profile and every lifecycle call on it is null-checked.
            if (!selfProfile) {
                avatarSettingsButton.setVisibility(View.GONE);
                toolbarButtonsContainer.setVisibility(View.GONE);
                toolbarPictureSpace.setVisibility(View.GONE);
                toolbarSearchIcon.setVisibility(View.VISIBLE);

                ViewStub stub = (ViewStub) rootView.findViewById(R.id.search_box_stub);
                View stubView = stub.inflate();

                searchBox = new SearchBoxView(
                        getActivity(),
                        this,
                        rootView,
                        toolbarSearchIcon,
                        stubView.findViewById(R.id.search_box_overlay),
                        (FloatingSearchView) stubView.findViewById(R.id.floating_search_view),
                        "profile"
                );

            } else {
                toolbarSearchIcon.setVisibility(View.GONE);

                // Own profile only: the notification and private-message buttons open their lists
                // through runOnActivity.
                notificationsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                openNotifications();
                            }
                        });
                    }
                });

                privateMessagesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                openPrivateMessages();
                            }
                        });
                    }
                });
            }

            toolbarAvatarImage = (CustomImageView) rootView.findViewById(R.id.toolbar_avatar_image_view);
            toolbarAvatarImage.setAlpha(0);
            toolbarAvatarImage.setCircular();

            toolbarAvatarView = toolbarAvatarImage;

            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

            Toolbar.LayoutParams lp = new Toolbar.LayoutParams(avatarSizeMedium + collapsedPictureRightSpacing + collapsedPictureLeftSpacing, avatarSizeMedium);
            lp.gravity = isTabletLayout() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL;

            // Only HomeActivity shares its app bar with this fragment; other hosts keep the app
            // bar local to this layout.
            if (getActivity() instanceof HomeActivity) {
                attachAppBar(appBarLayout);
            }

            // isEmbedded() returns false here, so the else branch runs: the toolbar gets a back
            // arrow and follows the locale's layout direction on API 17 and above.
            if (isEmbedded()) {
                setupToolbar(toolbar, false);
                toolbar.setContentInsetsRelative(0, toolbar.getContentInsetEnd());
                toolbar.setContentInsetStartWithNavigation(0);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                }
                toolbar.setNavigationIcon(backArrowIcon);
            }

            followButton = (TextView) rootView.findViewById(R.id.toolbar_icon_follow);
            followButtonPlaceholder = (TextView) rootView.findViewById(R.id.toolbar_icon_follow_placeholder);

            messageButtonPlaceholder = rootView.findViewById(R.id.toolbar_icon_message_placeholder);
            messageButton = (TextView) rootView.findViewById(R.id.toolbar_icon_message);

            // Opens the private conversation with this user. Without a cached thread it first
            // requests it by userId, caches the result and opens it only if the fragment is still
            // active; a failure shows the server's error message. The cancel listener lets the
            // pending call be cancelled.
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (privateThread != null) {
                        ForumThreadCommentsListActivity.start(getActivity(), privateThread, -1, Language.getCurrent().toString());
                    } else {
                        final ApiCall call = ApiRequest.create("/api/secure/forum/thread/private/get.json",
                                "userId", userId);

                        call.execute(new ApiCallback2() {
                            @Override
                            public void onFailure(ApiResponse response) {
                                ToastUtils.show(getActivity(), response.getErrorMessage());
                            }

                            @Override
                            public void onSuccess(ApiResponse response) {
                                privateThread = response.getJson();

                                if (isActive()) {
                                    ForumThreadCommentsListActivity.start(getActivity(), privateThread, -1, Language.getCurrent().toString());
                                }
                            }
                        });

                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                call.cancel();
                            }
                        });
                    }
                }
            });

            // A missing userId maps to -1 for the session and follow checks. The message button is
            // shown only on another user's profile that the signed-in user currently follows.
            long viewingUserId = userId != null ? userId : -1;

            if (SessionManager.getInstance().getUserId() == viewingUserId) {
                messageButton.setVisibility(View.GONE);
                messageButtonPlaceholder.setVisibility(View.GONE);
            } else if (!PendingRequests.isFollowing(viewingUserId)) {
                messageButton.setVisibility(View.GONE);
                messageButtonPlaceholder.setVisibility(View.GONE);
            } else {
                messageButton.setVisibility(View.VISIBLE);
                messageButtonPlaceholder.setVisibility(View.VISIBLE);
            }

            headerContainer = rootView.findViewById(R.id.header_container);
            aboutContainer = rootView.findViewById(R.id.about_container);

            // Must run before the offset listener fires, since screenSize feeds titleMaxWidth,
            // avatarCenterOffset and followButtonCenterX.
            updateDimensions();

            profilePictureContainer = rootView.findViewById(R.id.profile_picture_container);
            profilePicture = (CustomImageView) rootView.findViewById(R.id.profile_picture);
            profilePicture.setCircular();

            profileTouchFeedback = rootView.findViewById(R.id.profile_picture_touch_feedback);

            // The borderless touch ripple goes on the foreground where that is supported,
            // otherwise on the background.
            if (VersionUtils.supportsForeground()) {
                profileTouchFeedback.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.touch_feedback_borderless));
            } else {
                profileTouchFeedback.setBackgroundResource(R.drawable.touch_feedback_borderless);
            }

            locationContainer = rootView.findViewById(R.id.location_container);
            locationText = (TextView) rootView.findViewById(R.id.text_view_user_location);

            // Measuring with unspecified specs gives the location text a measured height before
            // the first layout pass.
            if (locationText.getMeasuredHeight() == 0) {
                locationText.measure(0, 0);
            }

            final int collapseScrollOffset = DisplayUtils.dpToPx(getContext(), 130);
            int primaryColor = ResourceUtils.getColor(R.color.craft_blue);
            final int secondaryColor = ResourceUtils.getColor(R.color.white);

            backArrowIcon.setColor(primaryColor);
            toolbarSearchIcon.setTextColor(primaryColor);

            // Own profile: the settings button opens the editor, tapping the avatar opens it with
            // the avatar-change flag, and the follow and message buttons are hidden. Other users:
            // tapping the avatar previews its image URL, and the follow button starts in the state
            // PendingRequests reports.
            if (selfProfile) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfileEdit(false);
                    }
                });

                profileTouchFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfileEdit(true);
                    }
                });

                buttonsContainer.setVisibility(View.GONE);
                buttonsPlaceholder.setVisibility(View.GONE);
            } else {
                profileTouchFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePreviewActivity.start(getActivity(), profile.optString("avatarUrl"), -1, null);
                    }
                });

                buttonsContainer.setVisibility(View.VISIBLE);
                buttonsPlaceholder.setVisibility(View.VISIBLE);

                updateFollowButton(PendingRequests.isFollowing(viewingUserId));
            }

            int fontSize = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_medium);
            // Scale the name reaches at full collapse, collapsed text size over medium text size;
            // for example 14 px over 18 px is about 0.78.
            final float collapseNameScaleFactor = (float) collapsedNameTextSize / fontSize;

            toolbarNamePlaceholder = (TextView) rootView.findViewById(R.id.text_view_user_name_toolbar_placeholder);
            smallSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xsmall);

            final int elevation = DisplayUtils.dpToPx(getContext(), 3);

            // Drives the whole collapse animation from the app bar offset. lastTitleWidth and
            // titleShown live in this listener and persist between calls, so width changes and the
            // toolbar-title fade happen only when their state actually changes.
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                int lastTitleWidth = 0;
                boolean titleShown = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if (headerHeight == 0) {
                        headerHeight = headerContainer.getMeasuredHeight();
                    }

                    final int scrollOffset = Math.abs(verticalOffset);

                    // verticalOffset is zero or negative, so the progress is the scrolled share of
                    // the header: a 600 px header scrolled by 300 px gives 0.5, fully collapsed
                    // gives 1.
                    final float collapseProgress = (float) scrollOffset / headerHeight;

                    // The tab strip moves up by its height delta times the progress, and the tab
                    // count labels fade twice as fast as the collapse: progress 0.25 gives alpha
                    // 0.5, and from 0.5 on they are fully transparent (setToolbarAlpha clamps
                    // negatives to 0).
                    tabLayoutContainer.setTranslationY(- (float) tabLayoutHeightDelta * collapseProgress);
                    setToolbarAlpha(1 - collapseProgress * 2);

                    // Keeps the pager's top padding equal to the current tab strip height; with 96
                    // and 56 px strips it goes from 96 at progress 0 to 76 at 0.5 to 56 at 1.
                    viewPager.setPadding(0, Math.round(tabLayoutHeight - (float) tabLayoutHeightDelta * collapseProgress), 0, 0);

                    if (titleWidth == 0) {
                        lastTitleWidth = titleWidth;
                        titleWidth = nameText.getMeasuredWidth();
                    }

                    // Available name width: on the own profile it is the gap between the toolbar
                    // avatar and the toolbar buttons, in either order because tablet layouts put
                    // the avatar on the right; on other profiles it runs from the avatar edge to
                    // the screen edge.
                    if (titleMaxWidth == 0) {
                        if (selfProfile) {
                            if (isTabletLayout()) {
                                titleMaxWidth = toolbarAvatarView.getLeft() - toolbarButtonsContainer.getRight();
                            } else {
                                titleMaxWidth = toolbarButtonsContainer.getLeft() - toolbarAvatarView.getRight();
                            }
                        } else {
                            titleMaxWidth = screenSize - (isTabletLayout() ? toolbarAvatarView.getLeft() : toolbarAvatarView.getRight());
                        }
                    }

                    boolean isTitleExceedingMaxWidth = (titleWidth > titleMaxWidth);

                    // A name wider than the available space is clamped to titleMaxWidth once
                    // progress reaches 0.9 and given back its full measured width below that;
                    // lastTitleWidth avoids calling setWidth again with the same value.
                    if (isTitleExceedingMaxWidth) {
                        if (collapseProgress >= 0.9) {
                            if (lastTitleWidth != titleMaxWidth) {
                                lastTitleWidth = titleMaxWidth;
                                nameText.setWidth(lastTitleWidth);
                            }
                        } else {
                            if (lastTitleWidth != titleWidth) {
                                lastTitleWidth = titleWidth;
                                nameText.setWidth(lastTitleWidth);
                            }
                        }
                    }


                    // If the toolbar avatar has not been laid out yet (left is 0), it is measured
                    // first; the offset is then kept until something resets it to 0.
                    if (avatarCenterOffset == 0) {
                        if (toolbarAvatarView.getLeft() == 0) {
                            toolbarAvatarView.measure(0, 0);
                        }

                        int avatarLeft = toolbarAvatarView.getLeft();

                        avatarCenterOffset = screenSize / 2 - (avatarLeft + (avatarSizeMedium / 2));
                    }

                    // Recomputed on every call while the name is too wide, because its width then
                    // switches between clamped and full.
                    if (titleCenterOffset == 0 || isTitleExceedingMaxWidth) {
                        int titleDistance;

                        if (isTitleExceedingMaxWidth) {
                            titleDistance = nameText.getWidth();
                        } else {
                            titleDistance = nameText.getMeasuredWidth();
                        }

                        if (isTabletLayout()) {
                            titleCenterOffset = screenSize / 2 - (toolbarAvatarView.getLeft() - titleDistance / 2) - smallSpacing;
                        } else {
                            titleCenterOffset = screenSize / 2 - (titleDistance / 2 + toolbarAvatarView.getRight()) - smallSpacing;
                        }
                    }

                    // Any scroll past the top applies the interpolated collapse; the tab strip
                    // gets its elevation only once the header is fully collapsed.
                    if (scrollOffset > 0) {
                        if (collapseProgress >= 1) {
                            ViewCompat.setElevation(tabLayout, elevation);
                        }

                        // Avatar scale goes linearly from 1 to avatarScale: with avatarScale 0.333
                        // and progress 0.5 it is 1 - 0.667 * 0.5 = 0.667. avatarPaddingY is half
                        // the size lost at that scale, 48 px for a 288 px picture.
                        float avatarScaleFactor = 1 - ((1 - avatarScale) * collapseProgress);
                        float avatarOffsetX = avatarCenterOffset * collapseProgress;
                        float toolbarAvatarOffsetY = toolbarSize / 2.0f - avatarSizeMedium / 2.0f;
                        float avatarPaddingY = (pictureSize - avatarScaleFactor * pictureSize) / 2;

                        // The picture container follows the scroll while its expanded offset fades
                        // out with progress. For non-zero avatarY the next line reduces to avatarY
                        // - avatarPaddingY plus the toolbar-centering offset times progress, so at
                        // full collapse it sits vertically centered in the toolbar.
                        float avatarY = (scrollOffset + avatarOffsetY * (1 - collapseProgress));

                        profilePictureContainer.setTranslationY(avatarY - (avatarPaddingY / avatarY) * avatarY + toolbarAvatarOffsetY * collapseProgress);

                        // Horizontal translation that moves the buttons container's center to the
                        // screen center, less the collapsed margin.
                        followButtonCenterX = screenSize / 2 - (buttonsContainer.getMeasuredWidth() / 2 + buttonsCollapsedMargin);

                        if (buttonsAnimated) {
                            int buttonsFollowedOffsetY = toolbarSize / 2 - followButtonHeight / 2;
                            int y = buttonsOffsetY;

                            if (buttonsOffsetY > 0) {
                                buttonsContainer.setTranslationY(y - (y - buttonsFollowedOffsetY) * collapseProgress);
                            }

                            float x = (followButtonCenterX * collapseProgress);

                            buttonsContainer.setTranslationX(x);
                        }

                        // Vertical offset that would center the toolbar name placeholder, computed
                        // once its height is measured and reset to 0 on login.
                        if (toolbarNameOffsetY == 0) {
                            toolbarNameOffsetY = toolbarSize / 2 - toolbarNamePlaceholder.getMeasuredHeight() / 2;
                        }

                        // The name scales from 1 to collapseNameScaleFactor and moves up at half
                        // the scroll speed: with nameOffsetY 512 and a scroll of 200 it sits at
                        // 412.
                        float nameScaleFactor = 1 - ((1 - collapseNameScaleFactor) * collapseProgress);
                        nameText.setScaleX(nameScaleFactor);
                        nameText.setScaleY(nameScaleFactor);
                        nameText.setTranslationY(nameOffsetY - (0.5f * scrollOffset));

                        // Header content fades out 1.2 times faster than the collapse and is fully
                        // transparent from progress 1/1.2 (about 0.83) on; the clamp stops alpha
                        // from going negative.
                        float textAlpha = 1 - (1.2f * collapseProgress);
                        if (textAlpha < 0) textAlpha = 0;
                        nameText.setAlpha(textAlpha);

                        profilePictureContainer.setAlpha(textAlpha);

                        headerContainer.setAlpha(textAlpha);
                    } else {
                        ViewCompat.setElevation(tabLayout, 0);
                        profilePictureContainer.setTranslationY(avatarOffsetY);

                        profilePictureContainer.setAlpha(1);

                        nameText.setTranslationY(nameOffsetY);
                        nameText.setAlpha(1);

                        headerContainer.setAlpha(1);

                        if (buttonsAnimated) {
                            buttonsContainer.setTranslationY(buttonsOffsetY);
                            buttonsContainer.setTranslationX(0);
                        }
                    }

                    // The toolbar name and avatar fade in only at exactly full collapse and fade
                    // out as soon as progress leaves 1; titleShown makes each fade start once per
                    // change. The previous animator is passed back to ViewUtils.animateAlpha, and
                    // each end listener removes itself so it runs only for its own animation;
                    // after fading out both views are set GONE.
                    if (collapseProgress == 1 && !titleShown) {
                        titleShown = true;
                        toolbarNameText.setVisibility(View.VISIBLE);
                        toolbarAvatarImage.setVisibility(View.VISIBLE);

                        nameAnimator = ViewUtils.animateAlpha(nameAnimator, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                nameAnimator.removeListener(this);
                            }
                        }, toolbarNameText, 1.0f, toolbarAvatarImage, 1.0f);

                        nameAnimator.start();
                    } else if (collapseProgress != 1 && titleShown) {
                        titleShown = false;

                        nameAnimator = ViewUtils.animateAlpha(nameAnimator, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                nameAnimator.removeListener(this);

                                toolbarNameText.setVisibility(View.GONE);
                                toolbarAvatarImage.setVisibility(View.GONE);
                            }
                        }, toolbarNameText, 0.0f, toolbarAvatarImage, 0.0f);

                        nameAnimator.start();
                    }

                    if (scrollOffset >= collapseScrollOffset) {
                    }
                }
            });



            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            // An offscreen limit of 3 keeps the current page and three neighbours, which with four
            // tabs keeps every tab's fragment alive.
            viewPager.setOffscreenPageLimit(3);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // A swipe selects the matching tab, and selecting a tab sets the pager's item
                    // in onTabSelected, keeping both in step.
                    tabLayout.getTabAt(position).select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });


            fabContainer = rootView.findViewById(R.id.fab_container_bottom);

            createFab = (FloatingActionButton) rootView.findViewById(R.id.fab_create);
            IconDrawable createIcon = (new IconDrawable(getContext(), R.string.icon_plus)).setColorResource(R.color.white);
            createFab.setImageDrawable(createIcon);

            // The create button opens the collections popup and is hidden on other users'
            // profiles.
            createFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionsPopupActivity.start(asFragment(), null, "userprofilefragment");
                }
            });

            if (!selfProfile) {
                createFab.setVisibility(View.GONE);
            }


            tabLayoutContainer = rootView.findViewById(R.id.tab_layout_container);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            tabLayoutHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_height);
            tabLayoutCollapsedHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_collapsed_height);
            tabLayoutContainerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_container_height);
            tabLayoutHeightDelta = tabLayoutHeight - tabLayoutCollapsedHeight;

            // The base listener's methods are all overridden without calling super, so paging
            // follows tab taps only through the setCurrentItem call in onTabSelected. A reselect
            // scrolls the tab's list to the top only on the tab recorded in lastPosition: start on
            // tab 0, select tab 2, and the first reselect of tab 2 just records 2 while the second
            // one scrolls.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                int lastPosition = -1;

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    int position = tab.getPosition();

                    if (lastPosition == position) {
                        ((ProfileTabView) tab.getCustomView()).setTabSelected(true);

                        ((BaseListFragment) tabsAdapter.getFragment(tab.getPosition())).scrollToTop();
                    } else {
                        lastPosition = position;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    ((ProfileTabView) tab.getCustomView()).setTabSelected(false);
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    ((ProfileTabView) tab.getCustomView()).setTabSelected(true);

                    int position = tab.getPosition();
                    viewPager.setCurrentItem(position, true);


                    if (lastPosition == -1) {
                        lastPosition = position;
                    }

                    if (selfProfile) {
                    }

                    if (tabsAdapter != null) {
                        // The selected tab's fragment reports its own screen view, once the
                        // adapter exists.
                        BaseFragment frag = (BaseFragment) tabsAdapter.getItem(position);

                        if (frag != null) {
                            frag.trackScreen();
                        }
                    }
                }
            });

            // Each tab shows a count as its title (empty until bound) over a fixed label that is
            // lowercased in setup.
            projectsTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.projects));
            followersTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.followers));
            followingTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.following));
            reactionsTab = new ProfileTabView(getActivity(), "", StringResources.getString(R.string.reactions));

            // add ordered data
            if (isTabletLayout()) {
                // Tablet layouts reverse the tab order (following, followers, reactions, projects)
                // against phones (projects, reactions, followers, following). The boolean selects
                // the tab when it is added; the followers tab is never preselected by initialTab.
                tabLayout.addTab(tabLayout.newTab().setCustomView(followingTab), "followings".equals(initialTab));
                tabLayout.addTab(tabLayout.newTab().setCustomView(followersTab));

                tabLayout.addTab(tabLayout.newTab().setCustomView(reactionsTab), "reactions".equals(initialTab));
                tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), "projects".equals(initialTab));
            } else {
                tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), "projects".equals(initialTab));
                tabLayout.addTab(tabLayout.newTab().setCustomView(reactionsTab), "reactions".equals(initialTab));

                tabLayout.addTab(tabLayout.newTab().setCustomView(followersTab));
                tabLayout.addTab(tabLayout.newTab().setCustomView(followingTab), "followings".equals(initialTab));
            }

            aboutText = (TextView) rootView.findViewById(R.id.text_view_user_about);

            // bind profile data
            bindProfileViews(true);

            // Outside HomeActivity the content loads right away, or, with a supported
            // shared-element transition, only after the enter transition ends, at which point the
            // avatar is also reloaded at full size. Inside HomeActivity loading waits for
            // loadIfVisible.
            if (!(getActivity() instanceof HomeActivity)) {
                if (sharedElementTransition && VersionUtils.supportsSharedElements() && !transitionDone) {
                    TransitionHelper.waitForEnterTransition(getActivity(), new TransitionHelper.TransitionListener() {
                        @Override
                        public void onTransitionEnd() {
                            transitionDone = true;

                            loadContent();
                            updateAvatar();
                        }
                    });
                } else {
                    loadContent();
                }
            }

            // Login state is captured here and only ever cleared by onLogout, so any later login
            // while it is false reloads the profile, and every later login does too.
            loggedIn = SessionManager.getInstance().isLoggedIn();

            // The login handler clears the lazily measured layout values so the offset listener
            // measures them again on its next call.
            registerListener(new FragmentRequest() {
                @Override
                public void onLogin() {
                    // Reset values
                    headerHeight = 0;
                    titleWidth = 0;
                    titleMaxWidth = 0;
                    avatarCenterOffset = 0;
                    toolbarNameOffsetY = 0;
                    titleCenterOffset = 0;

                    if (!loggedIn) {
                        reloadProfile();
                    }
                }

                @Override
                public void onLogout() {
                    loggedIn = false;
                }
            });

            // Set title if base activity
            if (getActivity() instanceof BaseActivity) {
                // A non-embedded fragment hands its toolbar to the host activity; the title is
                // then set through updateTitle.
                if (!isEmbedded()) {
                    ((BaseActivity) getActivity()).setupToolbar(toolbar, true);
                }

                updateTitle();
            }
        }

        return rootView;
    }

    /**
     * Opens the private message list inside the navigation parent when there is one, otherwise as
     * an activity, then clears the home badge count and broadcasts that the messages were opened.
     */
    public void openPrivateMessages() {
        if (hasNavigationParent()) {
            PrivateMessageListFragment.open(this);
        } else {
            PrivateMessageListActivity.start(getActivity());
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setPrivateMessageCount(0);
        }

        BroadcastManagerHelper.onPrivateMessagesOpened(getActivity());
    }

    /**
     * Same routing as openPrivateMessages for the notification list, clearing the home
     * notification count; no broadcast is sent.
     */
    public void openNotifications() {
        if (hasNavigationParent()) {
            NotificationListFragment.open(this);
        } else {
            NotificationListActivity.start(getActivity());
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setNotificationCount(0);
        }
    }

    /**
     * Creates the pager adapter and selects the initial tab; setupAdapter may already have
     * selected it or started a profile reload.
     */
    protected void loadContent() {
        setupAdapter();
        selectInitialTab();
    }

    /**
     * Select initial tab
     */
    protected void selectInitialTab() {
        // x is the phone index of the tab: projects 0, reactions 1, followings the last index.
        // Tablets mirror it as count - 1 - x, so with four tabs reactions becomes 2 and followings
        // 0, matching the reversed order. Any exception, for instance before the adapter exists,
        // is logged and ignored.
        try {
            int x = 0;

            // select correct tab and position on view pager
            if ("projects".equals(initialTab)) {
                projectsTab.setTabSelected(true);
            } else if ("followings".equals(initialTab)) {
                followingTab.setTabSelected(true);

                x = tabsAdapter.getCount() - 1;
            } else if ("reactions".equals(initialTab)) {
                reactionsTab.setTabSelected(true);

                x = 1;
            }

            viewPager.setCurrentItem((isTabletLayout() && tabsAdapter != null ? tabsAdapter.getCount() - 1 - x : x));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void openProfileEdit(boolean startWithAvatarChange) {
        startProfileEdit(startWithAvatarChange, false);
    }

    /**
     * A host implementing OnProfileChangedListener receives the profile instead. Otherwise the two
     * start flags are written into the shared profile JSON itself and passed to the edit activity.
     */
    private void startProfileEdit(boolean startWithAvatarChange, boolean startWithAboutChange) {
        if (loadListener != null) {
            loadListener.onProfileChanged(profile);
        } else {
            try {
                profile.put("userEditChangeAbout", startWithAboutChange);
                profile.put("userEditChangeAvatar", startWithAvatarChange);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }

            UserProfileEditActivity.start(getActivity(), profile);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The receiver is registered before super so it is listening before the rest of activity
        // creation runs; onDetach unregisters it.
        BroadcastManagerHelper.register(getActivity(), actionReceiver, actionReceiver.getActions());

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Refreshes only when the current profile has a non-zero id.
     */
    protected void reloadProfile() {
        fetchProfile(false);
    }

    /**
     * Fetches the profile from the API and rebinds the views with the result.
     */
    protected void fetchProfile(final boolean ignoreProfileCheck) {
        // id is 0 without a profile or without an "id" key; unless ignoreProfileCheck is set, that
        // case sends no request at all.
        long id = profile != null ? profile.optLong("id", 0) : 0;

        if (ignoreProfileCheck || (profile != null && id != 0)) {
            ApiRequest.create("/api/user/profile/get.json", "id", profile.optLong("id")).execute(new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    // On success the fresh profile replaces the field directly, bypassing
                    // setProfile, so userId and selfProfile keep their values; the views are
                    // rebound without reloading the avatars.
                    JSONObject newProfile = response.getJson();

                    if (newProfile != null) {
                        profile = newProfile;
                        bindProfileViews(false);

                        if (!profileLoaded) {
                            profileLoaded = true;

                            // Load initial tab(s)
                            selectInitialTab();
                        }

                        // Flip loaded stuff
                        ViewUtils.crossFade(listContainer, loaderContainer);

                        listContainer.setAlpha(0);

                        // Tab counts are set again from the fresh profile, with "0" when a key is
                        // missing.
                        projectsTab.setTabTitle(profile.optString("publishedItemCount", "0"));
                        followersTab.setTabTitle(profile.optString("followersCount", "0"));
                        followingTab.setTabTitle(profile.optString("followingCount", "0"));
                        reactionsTab.setTabTitle(profile.optString("reactionCount", "0"));

                        // Reset header height and avatar offset
                        headerHeight = 0;
                        avatarCenterOffset = 0;
                    }
                }

                @Override
                public void onFailure(ApiResponse response) {
                    // On failure only the own profile swaps the loader for the list; the initial
                    // tab is selected in both cases.
                    if (selfProfile) {
                        // Flip loaded stuff
                        ViewUtils.crossFade(listContainer, loaderContainer);

                        listContainer.setAlpha(0);
                    }

                    // Load initial tab(s)
                    selectInitialTab();
                }

                @Override
                public void onError(ApiError error) {

                }
            });
        }
    }

    /**
     * Update user avatar
     */
    public void updateAvatar() {
        // Clearing placeholderSize makes later binds load the avatar at full pictureSize. The
        // drawable currently shown is kept as the placeholder while the full image loads; an empty
        // URL cancels any load and shows the circular default picture.
        placeholderSize = 0;

        String avatarUrl = (profile.optString("avatarUrl"));

        if (!TextUtils.isEmpty(avatarUrl)) {
            profilePicture.placeholder(profilePicture.getDrawable()).load(avatarUrl, (int) pictureSize, (int) pictureSize);

            profilePicture.prepareImage();
            profilePicture.invalidateImage();
        } else {
            profilePicture.cancelLoad();

            profilePicture.setPlaceholder(R.drawable.user_picture_placeholder_circular);
        }
    }

    private void bindProfileViews(boolean firstTime) {
        bindProfile(firstTime, true);
    }

    /**
     * Bind all views according to previously added user profile
     *
     * @param firstTime Load the avatar images
     * @param full Update the tab counters
     */
    private void bindProfile(boolean firstTime, boolean full) {
        // Binds every header view from the profile JSON; a null profile leaves the views
        // untouched. The host activity is cast to BaseActivity here.
        if (profile != null) {
            int canUseSize = pictureSize;
            e callback = null;

            if (getActivity() != null && ((BaseActivity) getActivity()).getSupportActionBar() != null) {
                updateTitle();
            }

            // With a supported shared-element transition and a known thumbnail size, the first
            // avatar load uses that smaller size; updateAvatar loads the full size once the
            // transition has ended.
            if (VersionUtils.supportsSharedElements() && sharedElementTransition && placeholderSize > 0) {
                canUseSize = placeholderSize;
                callback = new e() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void b() {

                    }
                };
            }

            // Avatars are loaded only on a first-time bind, both the large picture and the toolbar
            // copy at the medium size.
            if (firstTime) {
                AvatarLoader.load(profilePicture, profile, canUseSize, canUseSize, true, callback);
                AvatarLoader.load(toolbarAvatarImage, profile, avatarSizeMedium, avatarSizeMedium, true, callback);
            }

            // about
            final String about = profile.optString("about");

            // An empty about text hides the row. On the own profile a tap opens the editor with
            // the about flag; on other profiles it shows the full text in a dialog.
            if (TextUtils.isEmpty(about)) {
                aboutText.setVisibility(View.GONE);
            } else {
                aboutText.setText(about);

                if (selfProfile) {
                    aboutText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startProfileEdit(false, true);
                        }
                    });
                } else {
                    aboutText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.showText(getContext(), about);
                        }
                    });
                }

                aboutText.setVisibility(View.VISIBLE);
            }

            if (selfProfile) {
                onOwnProfileBound();
            }

            // Update content related values
            if (full) {
                // Counts are read as strings and default to "0"; they are skipped when full is
                // false, as in updateProfile.
                final String postsCount = profile.optString("publishedItemCount", "0");
                final String followerCount = profile.optString("followersCount", "0");
                final String followingCount = profile.optString("followingCount", "0");
                final String reactionsCount = profile.optString("reactionCount", "0");

                projectsTab.setTabTitle(postsCount);
                followersTab.setTabTitle(followerCount);
                followingTab.setTabTitle(followingCount);
                reactionsTab.setTabTitle(reactionsCount);
            }

            final String location = profile.optString("location");

            // nameOffsetY adds picture size, toolbar size, header top padding and picture-to-title
            // spacing; avatarOffsetY then subtracts picture size and spacing again, leaving
            // toolbar size plus top padding. With 288, 168, 24 and 32 px that gives 512 and 192.
            nameOffsetY = pictureSize + toolbarSize;
            nameOffsetY += headerContainer.getPaddingTop();

            final String instagramLink = profile.optString("instagramLink", "");
            final String youtubeLink = profile.optString("youtubeLink", "");
            final String personalLink = profile.optString("personalLink", "");

            boolean shouldShowSocialLinks = false;

            // bindLink is called before the OR, so all three icons are bound even after one link
            // is found; the container shows if any link is non-empty.
            shouldShowSocialLinks = bindLink(instagramIcon, instagramLink) || shouldShowSocialLinks;
            shouldShowSocialLinks = bindLink(youtubeIcon, youtubeLink) || shouldShowSocialLinks;
            shouldShowSocialLinks = bindLink(personalIcon, personalLink) || shouldShowSocialLinks;

            if (shouldShowSocialLinks) {
                socialIconsContainer.setVisibility(View.VISIBLE);
            } else {
                socialIconsContainer.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(location)) {
                locationText.setText(location);
                locationContainer.setVisibility(View.VISIBLE);
            } else {
                // An empty location stays invisible and also gets zero height and zero top margin,
                // so it takes no space in the header.
                locationContainer.setVisibility(View.INVISIBLE);
                locationContainer.getLayoutParams().height = 0;

                ((ViewGroup.MarginLayoutParams) locationContainer.getLayoutParams()).topMargin = 0;
            }

            nameOffsetY += 0 + pictureTitleSpacing;


            avatarOffsetY = nameOffsetY - (pictureSize + pictureTitleSpacing);

            profilePictureContainer.setTranslationY(avatarOffsetY);

            // Set follow button position after measuring content view
            if (!selfProfile) {
                // Other users only: after the next layout the buttons are placed at the bottom of
                // the header, measured height plus toolbar size minus bottom padding and button
                // height. The listener removes itself, so each bind positions them once.
                headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LayoutUtils.removeOnGlobalLayoutListener(headerContainer, this);

                        buttonsOffsetY = headerContainer.getMeasuredHeight() + toolbarSize - (headerContainer.getPaddingBottom() + followButtonHeight);
                        buttonsContainer.setTranslationY(buttonsOffsetY);
                    }
                });
            }

            nameText.setTranslationY(nameOffsetY);

            // Errors while updating the title on the own profile are logged so they cannot abort
            // the bind.
            try {
                if (isOwnProfile()) {
                    updateTitle();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Shows the icon and opens the URL on tap when the link is non-empty, hides it otherwise, and
     * returns whether it was shown; errors opening the link are logged.
     */
    private boolean bindLink(View v, final String url) {
        boolean found = false;

        if (TextUtils.isEmpty(url)) {
            v.setVisibility(View.GONE);
        } else {
            found = true;
            v.setVisibility(View.VISIBLE);

            v.setOnClickListener(v1 -> {
                try {
                    ItemNavigator.openLink(getActivity(), url);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            });
        }

        return found;
    }

    /**
     * Called at the end of the own-profile part of each bind; its body is empty here.
     */
    public void onOwnProfileBound() {

    }

    /**
     * Shows the message button and its placeholder according to the current follow state alone;
     * called after each follow request completes.
     */
    public void updateMessageButton() {
        if (PendingRequests.isFollowing(userId)) {
            messageButton.setVisibility(View.VISIBLE);
            messageButtonPlaceholder.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
            messageButtonPlaceholder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that implements OnProfileChangedListener takes over profile editing from
        // startProfileEdit; the reference is dropped in onDetach.
        if (context instanceof OnProfileChangedListener) {
            loadListener = (OnProfileChangedListener) context;
        }

        // In HomeActivity the shared app bar's offset moves the bottom FAB container by the same
        // amount; onDetach removes the listener.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setAppBarOffsetListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout p, int verticalOffset) {
                    fabContainer.setTranslationY(verticalOffset);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        loadListener = null;

        BroadcastManagerHelper.unregister(getActivity(), actionReceiver);

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setAppBarOffsetListener((AppBarLayout.OnOffsetChangedListener) null);
        }

        if (searchBox != null) {
            searchBox.destroy();
        }

        super.onDetach();
    }

    /**
     * Sets both follow views to the given state and replaces the click listener with one for that
     * state. A tap flips the button at once, disables it and sends the follow or unfollow request;
     * a failure flips it back. For example, following is true, a tap shows the unfollowed state
     * and sends unfollow, and on failure it shows following again; in either case the button is
     * re-enabled and the message button updated.
     */
    private void updateFollowButton(final boolean following) {
        LayoutUtils.setToggled(followButton, following);
        LayoutUtils.setToggled(followButtonPlaceholder, following);

        if (following) {
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnActivity(new Runnable() {
                        @Override
                        public void run() {
                            updateFollowButton(!following);

                            followButton.setEnabled(false);

                            PendingRequests.unfollow(userId, "profileheader",
                                new PendingRequests.RequestCallback() {
                                @Override
                                public void onComplete(JSONObject response, ApiFailure failure) {
                                    if (failure != null) {
                                        updateFollowButton(following);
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
                    runOnActivity(new Runnable() {
                        @Override
                        public void run() {
                            updateFollowButton(!following);

                            followButton.setEnabled(false);

                            PendingRequests.follow(userId, "profileheader", new PendingRequests.RequestCallback() {
                                @Override
                                public void onComplete(JSONObject response, ApiFailure failure) {
                                    if (failure != null) {
                                        updateFollowButton(following);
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
     * A non-null profile sets userId and, when signed in, compares it with the session user's id;
     * when signed out only an embedded fragment counts as its own profile, otherwise selfProfile
     * keeps its previous value. A null profile inside a UserProfileActivity that is not already
     * finishing shows an error toast and closes it.
     */
    public void setProfile(JSONObject profile) {
        if (profile != null) {
            this.profile = profile;
            this.userId = this.profile.optLong("id");

            if (SessionManager.getInstance().isLoggedIn()) {
                this.selfProfile = SessionManager.getInstance().getUser().optLong("id") == userId;
            } else if (isEmbedded()) {
                selfProfile = true;
            }
        } else if (getActivity() != null && getActivity() instanceof UserProfileActivity && !getActivity().isFinishing()) {
            ToastUtils.showError(getAppContext());

            getActivity().finish();
        }
    }

    /**
     * Returns false here; every isEmbedded check in this class follows its false branch.
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Rebinds with avatar reloads but without tab counts, which is why the count updates elsewhere
     * do not pass through here.
     */
    public void updateProfile(JSONObject profile) {
        setProfile(profile);
        bindProfile(true, false);
    }

    /**
     * Replaces the profile, reattaches the current adapter and shows the list in place of the
     * loader; a null profile does nothing.
     */
    public void showProfile(JSONObject profile) {
        if (profile != null) {
            updateTitle();
            updateProfile(profile);

            viewPager.setAdapter(tabsAdapter);

            loaderContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    public boolean isOwnProfile() {
        return selfProfile;
    }

    public JSONObject getProfile() {
        return profile;
    }

    /**
     * Both name views get the profile's "name" or are cleared; the action bar title is set to null
     * so only these views show the name, which requires a BaseActivity host when not embedded.
     */
    public void updateTitle() {
        if (profile != null) {
            nameText.setText(profile.optString("name"));
            toolbarNameText.setText(profile.optString("name"));
        } else {
            nameText.setText("");
            toolbarNameText.setText("");
        }

        if (!isEmbedded()) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each visibility change cancels the pending check and schedules a new one 600 ms later,
        // so several changes within 600 ms lead to a single loadIfVisible call.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIfVisible();
            }
        }, 600);

        if (getActivity() instanceof HomeActivity) {
            createFab.setTranslationY(0);

            // When the own profile becomes visible in HomeActivity it is rebound from the session
            // user if the avatar URL has changed.
            if (isVisibleToUser && selfProfile) {
                JSONObject updatedProfile = SessionManager.getInstance().getUser();

                if (profile != null && updatedProfile != null) {
                    if (!TextUtils.equals(updatedProfile.optString("avatarUrl"), profile.optString("avatarUrl"))) {
                        updateProfile(updatedProfile);
                    }
                }
            }
        }
    }

    /**
     * Created with the fragment instance, so it posts to the looper of the thread that constructed
     * the fragment.
     */
    Handler handler = new Handler();

    private void setupAdapter() {
        // A new adapter is built on every call, with the own-profile flag and tablet layout
        // deciding its pages.
        tabsAdapter = new ProfileTabsAdapter(getChildFragmentManager(), selfProfile, isTabletLayout());

        viewPager.setAdapter(tabsAdapter);

        // With pending work the profile is reloaded and the tab is selected when the response
        // arrives; otherwise the tab is selected now and the own profile swaps the loader for the
        // list.
        if (hasPendingWork()) {
            reloadProfile();
        } else {
            selectInitialTab();

            if (selfProfile) {
                ViewUtils.crossFade(listContainer, loaderContainer);
                listContainer.setAlpha(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KeyboardUtils.hideKeyboard(getActivity());

        if (searchBox != null) {
            searchBox.resume();
        }
    }

    /**
     * The flag alternates: showBottomBar acts only while it is false and sets it true,
     * hideBottomBar acts only while it is true and sets it false, so repeated calls in the same
     * direction do nothing.
     */
    boolean fabHidden = false;

    public void hideBottomBar() {
        if (fabHidden) {
            fabHidden = false;

            fadeOutView(fabContainer);
        }
    }

    public void showBottomBar() {
        if (!fabHidden) {
            fabHidden = true;

            fadeInView(fabContainer);
        }
    }

    /**
     * Cancels any running animation, fades to 0 over 300 ms and then sets GONE. The listener is
     * cleared at the end because a view's property animator keeps its listener for later
     * animations.
     */
    public void fadeOutView(final View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            view.animate().cancel();
            view.animate().setDuration(300).alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        view.setVisibility(View.GONE);
                    }
                });
        }
    }

    /**
     * Makes the view visible at its current alpha and fades it in after a 600 ms delay over 300
     * ms; an already visible view is left alone.
     */
    public void fadeInView(final View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);

            view.animate().setStartDelay(600).setDuration(300).alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                    }
                });
        }
    }

    /**
     * Adjusts the count on the reactions tab by one, down or up, and never below zero: "5" with
     * decrement gives 4, "0" with decrement stays 0. An empty label is left unchanged.
     */
    public void updateFollowerCount(boolean decrement) {
        if (reactionsTab != null) {
            String count = reactionsTab.titleText.getText().toString();

            if (!TextUtils.isEmpty(count)) {
                int value = Integer.parseInt(count);
                value = value + (decrement ? -1 : 1);

                if (value < 0) value = 0;

                reactionsTab.setTabTitle(String.valueOf(value));
            }
        }
    }

    /**
     * Applies the alpha to the four tab count labels only; negative values are clamped to 0.
     */
    public void setToolbarAlpha(float value) {
        if (value < 0) {
            value = 0;
        }

        projectsTab.titleText.setAlpha(value);
        reactionsTab.titleText.setAlpha(value);
        followersTab.titleText.setAlpha(value);

        if (followingTab != null) {
            followingTab.titleText.setAlpha(value);
        }
    }

    @Override
    public void refreshBadges() {
        // Badge counts come from HomeActivity; a count of zero or less hides the badge. Other
        // hosts leave the badges unchanged.
        if (getActivity() instanceof HomeActivity) {
            if (notificationsBadge != null) {
                int notificationBadge = ((HomeActivity) getActivity()).getNotificationCount();

                if (notificationBadge > 0) {
                    notificationsBadge.setVisibility(View.VISIBLE);
                    notificationsBadge.setText(String.valueOf(notificationBadge));
                } else {
                    notificationsBadge.setVisibility(View.GONE);
                }
            }

            if (privateMessagesBadge != null) {
                int privateBadge = ((HomeActivity) getActivity()).getPrivateMessageCount();

                if (privateBadge > 0) {
                    privateMessagesBadge.setVisibility(View.VISIBLE);
                    privateMessagesBadge.setText(String.valueOf(privateBadge));
                } else {
                    privateMessagesBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void collapseAppBar() {

    }

    @Override
    public void onPause() {
        super.onPause();
        
        if (searchBox != null) {
            searchBox.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchBox != null) {
            searchBox.stop();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // An open search box handles Back first; only when it does not is the default handling
        // used.
        boolean handled = false;

        if (searchBox != null) {
            handled  = searchBox.handleBackPressed();
        }

        if (!handled) {
            handled = super.handleBackPressed();
        }

        return handled;
    }

    /**
     * Sets up the adapter at most once, and only while the fragment is both marked visible to the
     * user and actually visible.
     */
    public void loadIfVisible() {
        if (!contentLoaded && getUserVisibleHint() && isVisible()) {
            contentLoaded = true;

            setupAdapter();
        }
    }

    @Override
    public void loadOnFirstShow() {
        if (!initialLoadDone) {
            loadIfVisible();

            initialLoadDone = true;
        }
    }

    /**
     * The projects tab is index 0 on phones and 3 on tablets because of the reversed order. When
     * the pager has to move, the tab is marked selected and the fragment preloads 300 ms later;
     * otherwise it preloads at once. Failures are logged.
     */
    public void scrollToFirstTab() {
        try {
            if (viewPager != null) {
                int pos = 0;

                if (isTabletLayout()) {
                    pos = 3;
                }

                final Fragment f = tabsAdapter.fragments[pos];

                Runnable r = null;

                if (f != null && BaseFragment.class.isInstance(f)) {
                    r = () -> ((BaseFragment) f).onPreload();
                }

                if (viewPager.getCurrentItem() != pos) {
                    viewPager.setCurrentItem(pos, true);

                    ProfileTabView tab = (ProfileTabView) tabLayout.getTabAt(pos).getCustomView();

                    tab.setTabSelected(true);

                    if (r != null) {
                        runOnUiDelayed(300L, r);
                    }
                } else if (r != null) {
                    runOnUi(r);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean shouldTrackOnStart() {
        return !isHomeActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1036 with RESULT_OK is handled: the fragment at adapter position 0 is
        // preloaded when it is a UserCollectionsFragment. Every result is then passed on to super.
        switch (requestCode) {
            case 1036:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        try {
                            Fragment f = tabsAdapter.getFragment(0);

                            if (f != null) {
                                if (UserCollectionsFragment.class.isInstance(f)) {
                                    ((UserCollectionsFragment) f).onPreload();
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        break;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Custom tab view with the count as title and a lowercased label as subtitle; both text views
     * always share one color chosen from the selected and collapsed flags.
     */
    private class ProfileTabView extends FrameLayout {

        /**
         * Title text view
         */
        TextView titleText;

        /**
         * Subtitle text view
         */
        TextView subtitleText;


        boolean selected = false;

        boolean collapsed = false;

        View container;

        public ProfileTabView(Context context, String title, String subtitle) {
            super(context);

            setup(title, subtitle);
        }

        private void setup(String title, String subtitle) {
            inflate(getContext(), R.layout.view_tab_profile, this);

            container = findViewById(R.id.container);

            titleText = (TextView) findViewById(R.id.text_view_title);
            titleText.setTextColor(unselectedTabColor);
            titleText.setText(title);

            subtitleText = (TextView) findViewById(R.id.text_view_subtitle);
            subtitleText.setTextColor(unselectedTabColor);
            subtitleText.setText(subtitle.toLowerCase());
        }

        /**
         * Color table: selected and expanded uses the accent color, selected and collapsed white,
         * unselected and expanded the unselected color, unselected and collapsed its collapsed
         * variant.
         */
        public void setTabSelected(boolean value) {
            selected = value;

            int titleColor;

            if (value) {
                if (collapsed) {
                    titleColor = whiteColor;
                } else {
                    titleColor = selectedTabColor;
                }
            } else {
                if (collapsed) {
                    titleColor = unselectedCollapsedTabColor;
                } else {
                    titleColor = unselectedTabColor;
                }
            }

            titleText.setTextColor(titleColor);
            subtitleText.setTextColor(titleColor);
        }

        /**
         * Reports the tab's own selected flag instead of the view's built-in selected state.
         */
        @Override
        public boolean isSelected() {
            return selected;
        }

        public void setTabTitle(String title) {
            titleText.setText(title);
        }
    }

    /**
     * Implemented by a host activity that wants to handle profile edits itself; see
     * startProfileEdit.
     */
    public interface OnProfileChangedListener {
        void onProfileChanged(JSONObject profile);
    }

    /**
     * Listens for user updates, follow toggles, item deletions and item publications. Every
     * handler acts only on the own profile, keeping its tab counts and data current without a new
     * fetch.
     */
    BroadcastManagerHelper.ActionReceiver actionReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED"
    ) {
        @Override
        public void onUserUpdate(Intent intent) {
            if (selfProfile) {
                updateProfile(SessionManager.getInstance().getUser());
            }
        }

        @Override
        public void onToggleFollow(Intent intent, String key, String value, boolean state) {
            // The following count is taken from PendingRequests rather than from the profile JSON.
            if (selfProfile && followingTab != null) {
                followingTab.setTabTitle(String.valueOf(PendingRequests.getFollowingCount()));
            }
        }

        @Override
        public void onItemDeleted(Intent intent, long itemId, long itemUserId, long itemTag, boolean isActive) {
            // Only deletions flagged as active lower the published count, and the count never goes
            // below zero: 3 becomes 2, 0 stays 0.
            if (profile != null && selfProfile && isActive) {
                Long count = profile.optLong("publishedItemCount", 0);

                if (count > 0) {
                    count = count - 1;
                }

                setPublishedCount(count);
            }
        }

        @Override
        public void onItemPublished(Intent intent, long itemId, long itemUserId, long itemTag) {
            if (profile != null && selfProfile) {
                Long count = profile.optLong("publishedItemCount", 0);
                setPublishedCount(++count);
            }
        }

        // Writes the count into both the projects tab and the profile JSON, so the next delete or
        // publish event starts from the updated value.
        private void setPublishedCount(long count) {
            projectsTab.setTabTitle(String.valueOf(count));

            try {
                profile.put("publishedItemCount", count);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    };
}

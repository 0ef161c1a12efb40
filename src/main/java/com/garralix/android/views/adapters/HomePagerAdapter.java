/*
 * Supplies the five pages of the home screen's pager. The feed, explore, favorites and profile
 * positions each get a NavigationFragment wrapping a root content fragment; both are created on
 * the first getItem for that position, reused afterwards, and the wrapper is recorded in the
 * fragments array. Position 2 gets a new blank fragment on every call. When the craft type's forum
 * flag is set, the explore page roots on the forum fragment instead of ExploreFragment, and
 * getItemPosition lets the pager rebuild that page after setForumFragment swaps it. The remaining
 * methods pass refresh, back, reselect and notification requests to whichever of these fragments
 * already exist.
 */
package com.garralix.android.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.fragments.BookmarksFragment;
import com.garralix.android.fragments.ExploreFragment;
import com.garralix.android.fragments.ForumContentFragment;
import com.garralix.android.fragments.ForumFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.fragments.NavigationFragment;
import com.garralix.android.fragments.ProfileFragment;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.util.SessionManager;

import org.json.JSONObject;

public class HomePagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * These indices must match the position checks in getItem and the hard-coded cases in
     * getPageTitle.
     */
    public static int TAB_FEED = 0;
    public static int TAB_EXPLORE = 1;
    public static int TAB_CREATE = 2; //pseudo
    public static int TAB_FAVORITES = 3;
    public static int TAB_PROFILE = 4;

    private ProfileFragment userProfileFragment;
    private HomeFragment feedFragment;
    private ExploreFragment exploreFragment;
    private BookmarksFragment bookmarksFragment;
    private Fragment forumFragment;
    private NavigationFragment homeTab;
    private NavigationFragment exploreTab;
    private NavigationFragment bookmarksTab;
    private NavigationFragment profileTab;
    private String username = null;

    /**
     * Read once per adapter, so a change to the craft type later does not switch the explore page
     * between forum and explore.
     */
    private final boolean forumEnabled = CraftApplication.getInstance().getCraftType().isIncluded();

    public HomePagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
        // The forum fragment exists from construction, so setRootFragment in getItem and
        // setForumFragment always have one to use.
        if (forumEnabled)
        {
            forumFragment = ForumFragment.newInstance();
        }
    }

    @Override
    public int getCount()
    {
        return 5;
    }

    /**
     * Indexed by position, but only the four navigation tabs are stored, each once when first
     * created. Index 2 stays null, so loadTabIfVisible does nothing for it.
     */
    Fragment[] fragments = new Fragment[5];

    @Override
    public Fragment getItem(int position)
    {
        // Any position outside 0 to 4 matches no branch and returns null.
        Fragment rawFragment = null;

        if (position == TAB_FEED)
        {
            if(feedFragment == null)
            {
                feedFragment = HomeFragment.newInstance();
            }
            // The feed wrapper alone gets the accent background and has its home layout disabled.
            if(homeTab == null) {
                homeTab = NavigationFragment.newInstance();
                homeTab.setBackgroundColor(AppResources.getColor(R.color.accent));
                homeTab.setHomeLayoutDisabled(true);
                homeTab.setRootFragment(feedFragment, "home");
                fragments[position] = homeTab;
            }
            rawFragment = homeTab;
        }
        else if (position == TAB_EXPLORE)
        {
            // ExploreFragment is built only when the forum is off, so getExploreFragment returns
            // null while the forum flag is set.
            if (!forumEnabled && exploreFragment == null)
            {
                exploreFragment = ExploreFragment.newInstance();
            }
            if(exploreTab == null)
            {
                exploreTab = NavigationFragment.newInstance();
                if (forumEnabled)
                {
                    exploreTab.setRootFragment(forumFragment, "forum");
                }
                else
                {
                    exploreTab.setRootFragment(exploreFragment, "explore");
                }
                fragments[position] = exploreTab;
            }

            rawFragment = exploreTab;
        }
        else if (position == TAB_CREATE)
        {
            // Not cached or stored, so each call for this position gets a fresh empty fragment.
            rawFragment = new Fragment();
        }
        else if (position == TAB_FAVORITES)
        {
            if(bookmarksFragment == null)
            {
                bookmarksFragment = BookmarksFragment.newInstance();
            }
            if(bookmarksTab == null) {
                bookmarksTab = NavigationFragment.newInstance();
                bookmarksTab.setRootFragment(bookmarksFragment, "bookmarks");
                fragments[position] = bookmarksTab;
            }
            rawFragment = bookmarksTab;
        }
        else if (position == TAB_PROFILE)
        {
            if(userProfileFragment == null)
            {
                // The tab shows the signed-in user's own profile.
                userProfileFragment = ProfileFragment.newInstance(SessionManager.getInstance().getUser(), null, 0, false);
            }
            if(profileTab == null) {
                profileTab = NavigationFragment.newInstance();
                profileTab.setRootFragment(userProfileFragment, "userprofile");
                fragments[position] = profileTab;
            }
            rawFragment = profileTab;
        }

        return rawFragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // handle forum fragment swap
        if ( object instanceof ForumFragment || object instanceof NavigationFragment
                        && ((NavigationFragment)object).getRootFragment() instanceof ForumContentFragment)
        {
            // POSITION_NONE tells the pager the page is gone, so it is removed and built again
            // through getItem. POSITION_UNCHANGED keeps the current page.
            if(forumFragment instanceof ForumContentFragment)
            {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        String text = null;
        // Positions 0 to 4 follow the TAB constants. Any other position leaves the title null.
        switch(position)
        {
            case 0:
                text = StringResources.getString(R.string.tab_feed);
                break;
            case 1:
                text = StringResources.getString(R.string.explore_header);
                break;
            case 2:
                text = StringResources.getString(R.string.tab_create);
                break;
            case 3:
                text = StringResources.getString(R.string.tab_favorites);
                break;
            case 4:
                text = StringResources.getString(R.string.tab_profile);
                break;
        }
        return text;
    }

    public void refreshFeed()
    {
        // Always shows the feed loading state with animation.
        setFeedRefreshing(true);
    }

    public void setFeedRefreshing(boolean refreshing)
    {
        setFeedRefreshing(refreshing, true);
    }

    public void setFeedRefreshing(boolean refreshing, boolean animated)
    {
        // Does nothing until the feed page has been created by getItem.
        if(feedFragment != null)
        {
            feedFragment.updateFeedLoading(refreshing, animated);
        }
    }

    public void addFeedItem(JSONObject item)
    {
        if(feedFragment != null && item != null)
        {
            feedFragment.addItemToFeed(item);
        }
    }

    public void setForumFragment(Fragment fragment)
    {
        // The fragment is stored even when the forum is off. It is only applied to the explore
        // wrapper when the forum is on and the wrapper already exists; otherwise getItem picks it
        // up when the wrapper is first built.
        forumFragment = fragment;
        if (forumEnabled && exploreTab != null)
        {
            exploreTab.setRootFragment(forumFragment, "forum");
        }
    }

    public HomeFragment getFeedFragment()
    {
        return feedFragment;
    }

    public ExploreFragment getExploreFragment()
    {
        return exploreFragment;
    }

    public boolean onBackPressed()
    {
        // Tabs are tried in order and the chain stops at the first visible tab whose onBackPressed
        // returns true. It returns false when no created, visible tab handles the press.
        return (homeTab != null && homeTab.getUserVisibleHint() && homeTab.onBackPressed()
                || exploreTab != null && exploreTab.getUserVisibleHint() && exploreTab.onBackPressed()
                || bookmarksTab != null && bookmarksTab.getUserVisibleHint() && bookmarksTab.onBackPressed()
                || profileTab != null && profileTab.getUserVisibleHint() && profileTab.onBackPressed());
    }

    public NavigationFragment getHomeTab()
    {
        return homeTab;
    }

    /**
     * The search results page on top of the home tab, or null while the tab shows something else.
     */
    public Fragment getVisibleSearchFragment()
    {
        // The child fragment manager is only read while the home wrapper is attached.
        if (homeTab != null && homeTab.isAdded())
        {
            Fragment top = homeTab.getChildFragmentManager().findFragmentById(homeTab.getContainerId());
            if (top instanceof SearchResultsFragment2)
            {
                return top;
            }
        }
        return null;
    }

    /**
     * Opens the notifications list from the profile tab.
     */
    public void showNotifications()
    {
        if (userProfileFragment != null)
        {
            userProfileFragment.openNotifications();
        }
    }

    public void loadTabIfVisible(int position)
    {
        // There is no bounds check: a position outside 0 to 4 throws, and position 2 or a tab not
        // yet created finds null and does nothing.
        Fragment fragment = fragments[position];
        if(fragment != null && fragment.getUserVisibleHint() && NavigationFragment.class.isInstance(fragment))
        {
            NavigationFragment navigationFragment = (NavigationFragment)fragment;
            // try to pop to root
            if(!navigationFragment.popIfBackStack())
            {
                // notify current (for case, when the fragment is the root)
                navigationFragment.notifyCurrentFragment();
            }
        }
    }

    /**
     * Made while signed out, the tab's profile has no user: after log-in the tab gets the
     * signed-in user's own profile.
     */
    public void refreshProfile()
    {
        // The profile wrapper is created in the same getItem branch as this fragment, so it is
        // non-null whenever this check passes. A profile that already has a user is left
        // unchanged.
        if(userProfileFragment != null && userProfileFragment.getUser() == null)
        {
            userProfileFragment = ProfileFragment.newInstance(SessionManager.getInstance().getUser(), null, 0, false);
            profileTab.setRootFragment(userProfileFragment, "userprofile");
        }
    }

    public void onTabReselected(final int position)
    {
        // Only the favorites and profile tabs react to a reselect, and only once their fragments
        // exist.
        if(position == TAB_FAVORITES && bookmarksFragment != null)
        {
            bookmarksFragment.onTabReselected();
        }
        else if(position == TAB_PROFILE && userProfileFragment != null)
        {
            userProfileFragment.onTabReselected();
        }
    }

}

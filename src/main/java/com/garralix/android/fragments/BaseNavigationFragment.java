/*
 * Hosts a stack of child fragments in one container through the child fragment manager.
 * showFragment sets the root fragment without a back stack entry, and defers the replace until
 * onCreateView when the host is not yet added. pushFragmentWithAnimation layers further fragments
 * on the back stack and records their tags in tagStack. A back stack listener registered in
 * onCreateView trims tagStack and resets currentTag after pops, so handleBackPressed and
 * setUserVisibleHint can find the top fragment by currentTag; onDestroyView unregisters that
 * listener.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.AnimatorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.util.ErrorLogger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

public class BaseNavigationFragment extends HomeBaseFragment  {

    /**
     * Tag and instance of the root fragment last passed to showFragment; pushing fragments never
     * changes them.
     */
    String currentFragmentTag;
    Fragment currentFragment;

    private View rootView;
    /**
     * Back stack size seen at the last change, compared with the new size to detect a pop.
     */
    int backStackCount = 0;
    int backgroundColor;

    /**
     * Tags of pushed fragments, newest at the head; after each pop its size is trimmed down to the
     * back stack entry count.
     */
    Deque<String> tagStack = new LinkedList<>();
    /**
     * Tag of the fragment on top: the newest pushed tag, or the root tag when the back stack is
     * empty.
     */
    String currentTag;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Set when showFragment runs before this fragment is added; onCreateView then performs the
     * deferred replace.
     */
    boolean pendingReplace;
    private boolean pendingVisibleHint;
    boolean homeLayoutDisabled;

    private CraftItemFragment pendingCraftItemFragment;

    public static BaseNavigationFragment newInstance() {
        Bundle args = new Bundle();
        BaseNavigationFragment fragment = new BaseNavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The plain layout is used when the home layout is disabled or the host activity is absent or
     * not a HomeActivity. Only the home layout gets the background color, and 0 means none was
     * set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(homeLayoutDisabled || getActivity() == null || !HomeActivity.class.isInstance(getActivity())) {
            rootView = inflater.inflate(R.layout.fragment_base_navigation, null);
        } else {
            rootView = inflater.inflate(R.layout.fragment_base_navigation_home, null);
            if(backgroundColor != 0) {
                rootView.setBackgroundColor(backgroundColor);
            }
        }
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int nextStackCount = getChildFragmentManager().getBackStackEntryCount();
                // Only a shrinking count is treated as a pop. Example: tags [C, B] with count 2;
                // one pop gives count 1, so C is polled and currentTag becomes B; popping again
                // empties tagStack and currentTag falls back to the root tag.
                if(backStackCount > nextStackCount) {
                    while(tagStack.size() > nextStackCount) {
                        tagStack.poll();
                    }
                    if(nextStackCount > 0) {
                        currentTag = tagStack.peek();
                    } else {
                        currentTag = currentFragmentTag;
                    }
                }
                backStackCount = nextStackCount;
            }
        };
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        // Replays a showFragment call made before the view existed, then hands the root any
        // visibility hint that arrived too early.
        if(pendingReplace && currentFragment != null) {
            pendingReplace = false;
            showFragment(currentFragment, currentFragmentTag);
            if(pendingVisibleHint) {
                pendingVisibleHint = false;
                currentFragment.setUserVisibleHint(getUserVisibleHint());
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Replaces the root with no back stack entry; commitAllowingStateLoss lets this run after
     * state is saved, at the cost that the change may not be restored.
     */
    public void showFragment(Fragment fragment, String tag) {
        currentFragment = fragment;
        currentFragmentTag = tag;
        currentTag = tag;
        if(isAdded()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, fragment, tag)
                    .commitAllowingStateLoss();
        } else {
            pendingReplace = true;
        }
    }

    public void addFragment(Fragment fragment, String tag) {
        pushFragment(fragment, tag);
    }

    public void pushFragment(Fragment fragment, String tag) {
        pushFragmentWithAnimation(fragment, tag, 0, 0, 0, 0);
    }

    /**
     * Animations are applied only in pairs: enter and exit must both be positive, and pop
     * animations are added only when all four are. pushFragment passes zeros, so it uses none.
     */
    public void pushFragmentWithAnimation(
            Fragment fragment,
            String tag,
            @AnimRes @AnimatorRes int enter,
            @AnimRes @AnimatorRes int exit,
            @AnimRes @AnimatorRes int popEnter,
            @AnimRes @AnimatorRes  int popExit
    ) {
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true);
        if(enter > 0 && exit > 0) {
            if(popEnter > 0 && popExit > 0) {
                transaction.setCustomAnimations(enter, exit, popEnter, popExit);
            } else {
                transaction.setCustomAnimations(enter, exit);
            }
        }
        // Raised ahead of the asynchronous commit; the listener later overwrites it with the real
        // entry count.
        backStackCount ++;
        // The back stack entry is named with the tag of the fragment being covered, and currentTag
        // moves to the new tag only after the commit call.
        transaction
                .replace(R.id.fragment_container,
                        fragment,
                        tag)
                .addToBackStack(currentTag)
                .commitAllowingStateLoss();
        currentTag = tag;
        tagStack.push(tag);
    }

    /**
     * Lets the top fragment, found by currentTag, consume the press first; otherwise pops one back
     * stack entry. Only with an empty stack, an unattached host or an exception does it defer to
     * the superclass.
     */
    @Override
    public boolean handleBackPressed() {
        try {
            if(isAdded()) {
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag(currentTag);

                if (currentFragment != null &&
                        BaseFragment.class.isInstance(currentFragment)) {

                    BaseFragment baseFragment = (BaseFragment) currentFragment;
                    if (baseFragment.handleBackPressed()) {
                        return true;
                    }
                }
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return super.handleBackPressed();
    }

    /**
     * Returns false without touching anything when the stack is already empty; otherwise it clears
     * the whole stack, not just the top entry.
     */
    public boolean popFragment() {
        int count = getChildFragmentManager().getBackStackEntryCount();
        if(count > 0) {
            popFirstBackStackEntry();
            return true;
        }
        return false;
    }

    /**
     * popBackStackImmediate runs synchronously, so the stack is empty on return, and with the
     * listener registered currentTag is reset to the root tag.
     */
    public void popFirstBackStackEntry() {
        // Pops every entry down to and including the first one
        try {
            FragmentManager.BackStackEntry lifoBackStackEntry = getChildFragmentManager().getBackStackEntryAt(0);
            getChildFragmentManager().popBackStackImmediate(lifoBackStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Acts on the root fragment from showFragment, not on a pushed one.
     */
    public void notifyCurrentFragmentShown() {
        if(currentFragment != null && BaseFragment.class.isInstance(currentFragment)) {
            BaseFragment fragment = (BaseFragment) currentFragment;
            fragment.onPreload();
        }
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    /**
     * Forwards only to the root fragment, and only when it is a HomeBaseFragment.
     */
    @Override
    public void refreshHome() {
        if(currentFragment != null &&
                HomeBaseFragment.class.isInstance(currentFragment)) {
            HomeBaseFragment homeBaseFragment = (HomeBaseFragment) currentFragment;
            homeBaseFragment.refreshHome();
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * With no back stack the hint goes to the root, or is held in pendingVisibleHint if the root
     * isn't added yet; otherwise it goes to the fragment tagged currentTag. A hint arriving before
     * this fragment is added is kept only as a flag, and the value applied later is read from
     * getUserVisibleHint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if(isAdded()) {
                if (currentFragment != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                    if(currentFragment.isAdded()) {
                        currentFragment.setUserVisibleHint(isVisibleToUser);
                    } else {
                        pendingVisibleHint = true;
                    }
                } else if (currentTag != null && !TextUtils.isEmpty(currentTag)) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTag);
                    if (fragment != null) {
                        fragment.setUserVisibleHint(isVisibleToUser);
                    }
                }
                if (isPendingItemStale()) {
                    pendingCraftItemFragment = null;
                }
            } else {
                pendingVisibleHint = true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void setHomeLayoutDisabled(boolean homeLayoutDisabled) {
        this.homeLayoutDisabled = homeLayoutDisabled;
    }

    /**
     * True only while this fragment is added and the pending item exists, is not added, and has no
     * fragment under its token tag in the child manager.
     */
    public boolean isPendingItemStale() {
        return isAdded() && pendingCraftItemFragment != null && !pendingCraftItemFragment.isAdded() && getChildFragmentManager().findFragmentByTag(pendingCraftItemFragment.getToken()) == null;
    }

    /**
     * Removed here because onCreateView registers a new listener each time the view is created.
     */
    @Override
    public void onDestroyView() {
        if(backStackListener != null) {
            getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Uses the same staleness check as setUserVisibleHint and drops the pending item when pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(isPendingItemStale()) {
            pendingCraftItemFragment = null;
        }
    }
}

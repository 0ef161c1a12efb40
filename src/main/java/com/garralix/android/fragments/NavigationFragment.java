/*
 * Hosts a stack of child fragments inside one container: a root fragment set through
 * setRootFragment, with further fragments pushed onto the child back stack by
 * replaceFragmentAnimated. currentTag names the top fragment and tagStack mirrors the pushed tags;
 * a listener registered in onCreateView trims both when the child back stack shrinks. Back
 * presses, visibility hints and tab callbacks are forwarded to the top child or to the root. A
 * root set before this fragment is added is held as pending and committed once the view is
 * created.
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
import com.garralix.android.util.CrashReporter;

import java.util.Deque;
import java.util.LinkedList;

public class NavigationFragment extends HomeBaseFragment implements TabFragment {
    private View rootView;
    Fragment rootFragment;
    String rootTag;
    String currentTag;
    /**
     * True when setRootFragment ran before this fragment was added; onCreateView then commits the
     * root and clears the flag.
     */
    boolean pendingShow;
    int backgroundColor;
    /**
     * Set when a visibility hint arrives before this fragment or its root is added; onCreateView
     * replays the current hint to the root once.
     */
    private boolean pendingVisibility;
    boolean homeLayoutDisabled;
    private CraftItemFragment pendingFragment;

    /**
     * Last known child back stack size; replaceFragmentAnimated bumps it before the commit lands,
     * so the listener only sees a drop on real pops.
     */
    int backStackCount = 0;

    /**
     * Pushed tags with the newest at the head (push, peek and poll all use the head), so its size
     * follows the back stack depth.
     */
    Deque<String> tagStack = new LinkedList<>();

    public static NavigationFragment newInstance() {
        Bundle args = new Bundle();
        NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A backgroundColor of 0 counts as unset and keeps the layout's own background.
        if (!homeLayoutDisabled && getActivity() != null && HomeActivity.class.isInstance(getActivity())) { //inside a HomeActivity use the home layout unless disabled
            rootView = inflater.inflate(R.layout.fragment_base_navigation_home, null);
            if (backgroundColor != 0) {
                rootView.setBackgroundColor(backgroundColor);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_base_navigation ,null);
        }

        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int newCount = getChildFragmentManager().getBackStackEntryCount();
                // Example: three pushes give a count of 3 and tagStack [c, b, a]; one pop gives
                // newCount 2, c is polled and currentTag becomes b. At newCount 0 the stack
                // empties and currentTag falls back to rootTag. Growth needs no work because
                // replaceFragmentAnimated already updated the tags.
                if (backStackCount > newCount) {
                    //we popped back from a back stack change, pop the tag stack
                    while (tagStack.size() > newCount) {
                        tagStack.poll();
                    }
                    if (newCount > 0) {
                        currentTag = tagStack.peek();
                    } else {
                        //set root tag as we are on the underlying fragment
                        currentTag = rootTag;
                    }
                }
                backStackCount = newCount;
            }
        });

        // Replays an early setRootFragment call; isAdded is now true, so this time the transaction
        // is committed.
        if(pendingShow && rootFragment != null) {
            pendingShow = false;
            setRootFragment(rootFragment, rootTag);
            if(pendingVisibility) {
                pendingVisibility = false;
                rootFragment.setUserVisibleHint(getUserVisibleHint());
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
     * Resets currentTag to the root tag. commitAllowingStateLoss lets this run after the host
     * state is saved without throwing, though such a commit can be lost if the state is restored.
     */
    public void setRootFragment(Fragment fragment, String tag) {
        rootFragment = fragment;
        rootTag = tag;
        currentTag = tag;

        if(isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, fragment, tag)
                    .commitAllowingStateLoss();
        } else {
            // shown later from onCreateView
            pendingShow = true;
        }
    }

    public void replaceFragment(Fragment fragment, String tag) {
        replaceFragmentNoAnim(fragment, tag);
    }

    public void replaceFragmentNoAnim(Fragment fragment, String tag) {
        replaceFragmentAnimated(fragment, tag, 0, 0, 0, 0);
    }

    /**
     * Animations are set only when enter and exit are both positive; pop animations need both pop
     * ids positive as well, so the 0, 0, 0, 0 from replaceFragmentNoAnim sets none.
     */
    public void replaceFragmentAnimated(Fragment fragment, String tag, @AnimRes @AnimatorRes int enter, @AnimRes @AnimatorRes int exit, @AnimRes @AnimatorRes int popEnter, @AnimRes @AnimatorRes int popExit) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                .setReorderingAllowed(true);

        if(enter > 0 && exit > 0) {
            if(popEnter > 0 && popExit > 0) {
                ft.setCustomAnimations(enter, exit, popEnter, popExit);
            } else {
                ft.setCustomAnimations(enter, exit);
            }
        }
        backStackCount++;
        // The back stack entry is named after the tag being left; currentTag then moves to the new
        // tag, which is also pushed onto tagStack.
        ft.replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(currentTag)
                .commitAllowingStateLoss();
        currentTag = tag;
        tagStack.push(tag);
    }

    @Override
    public boolean onBackPressed() {
        try {
            if (isAdded()) {
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag(currentTag);
                if (currentFragment != null && BaseFragment.class.isInstance(currentFragment)) {
                    if (((BaseFragment) currentFragment).handleBackPress()) {
                        return true;
                    }
                }
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();
                    return true;
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        return super.onBackPressed();
    }

    public boolean popIfBackStack() {
        // The count check keeps popBackStackTop from indexing an empty stack.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            popBackStackTop();
            return true;
        }
        return false;
    }

    public void popBackStackTop() {
        try {
            // Entry 0 is the oldest, so popping it inclusive clears the whole child stack at once
            // and returns to the root; without entries the lookup throws and is logged.
            getChildFragmentManager().popBackStackImmediate(getChildFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void notifyCurrentFragment() {
        if(rootFragment != null && BaseFragment.class.isInstance(rootFragment)) {
            ((BaseFragment)rootFragment).clearState();
        }
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void refreshHome() {
        if(rootFragment != null && HomeBaseFragment.class.isInstance(rootFragment)) {
            ((HomeBaseFragment)rootFragment).refreshHome();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // With an empty child stack the root receives the hint, or is marked pending if not yet
        // added; otherwise the fragment found by currentTag receives it.
        super.setUserVisibleHint(isVisibleToUser);

        try {
            if (isAdded()) {
                if (rootFragment != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                    if (rootFragment.isAdded()) {
                        rootFragment.setUserVisibleHint(isVisibleToUser);
                    } else {
                        pendingVisibility = true;
                    }
                } else if (currentTag != null && !TextUtils.isEmpty(currentTag)) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTag);
                    if (fragment != null) {
                        fragment.setUserVisibleHint(isVisibleToUser);
                    }
                }

                if (isPendingStale()) {
                    pendingFragment = null;
                }
            } else {
                pendingVisibility = true;
            }
        } catch(Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void setHomeLayoutDisabled(boolean homeLayoutDisabled) {
        this.homeLayoutDisabled = homeLayoutDisabled;
    }

    public boolean isPendingStale() {
        // Stale means this fragment is added while pendingFragment is neither added nor findable
        // under its session id as a tag.
        return isAdded() && pendingFragment != null
                && !pendingFragment.isAdded() && getChildFragmentManager().findFragmentByTag(pendingFragment.getSessionId()) == null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a stale pending fragment on pause, as setUserVisibleHint does on each hint.
        if (isPendingStale()) {
            pendingFragment = null;
        }
    }

    /**
     * The bottom tab bar of the home screen holding this stack; null on other screens.
     */
    public View getBottomBar() {
        return getActivity() != null ? getActivity().findViewById(R.id.tabs_container) : null;
    }

    public Fragment getRootFragment() {
        return rootFragment;
    }

    /**
     * The tab calls reach the root fragment when it is a TabFragment itself.
     */
    @Override
    public void refreshOnFocus() {
        if (rootFragment instanceof TabFragment) {
            ((TabFragment) rootFragment).refreshOnFocus();
        }
    }

    @Override
    public void onFocusGained() {
        if (rootFragment instanceof TabFragment) {
            ((TabFragment) rootFragment).onFocusGained();
        }
    }

    @Override
    public void onFocusLost() {
        if (rootFragment instanceof TabFragment) {
            ((TabFragment) rootFragment).onFocusLost();
        }
    }

    @Override
    public void onScrollDown() {
        if (rootFragment instanceof TabFragment) {
            ((TabFragment) rootFragment).onScrollDown();
        }
    }

    @Override
    public void onScrollUp() {
        if (rootFragment instanceof TabFragment) {
            ((TabFragment) rootFragment).onScrollUp();
        }
    }
}

package com.garralix.android.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;

/**
 * Base of the fragments the home screen shows in its tabs and navigation stacks. On top of
 * BaseFragment it tells a fragment when it is first seen, when its tab is tapped again, when the
 * activity gets a new intent and when it should refresh, and it lets the tab take back presses.
 */
public class HomeBaseFragment extends BaseFragment {

    private boolean firstVisibleDone;
    private boolean refreshPending;

    @Override
    public void onResume() {
        super.onResume();
        checkFirstVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (changed && isResumed()) {
            onUserVisible(isVisibleToUser);
        }
        checkFirstVisible();
    }

    private void checkFirstVisible() {
        if (!firstVisibleDone && isResumed() && getUserVisibleHint()) {
            firstVisibleDone = true;
            onFirstVisible();
        }
    }

    /**
     * Runs once, the first time the fragment is both resumed and shown to the user; fragments
     * load their content here.
     */
    public void onFirstVisible() {
    }

    /**
     * The tab takes a back press; true means consumed. By default the fragment's own back
     * handling decides.
     */
    public boolean onBackPressed() {
        return handleBackPress();
    }

    /**
     * Where the fragment shows its children.
     */
    public int getContainerId() {
        return R.id.fragment_container;
    }

    /**
     * Refreshes the content; asked before the view exists, the refresh is kept for later (see
     * hasPendingWork).
     */
    public void refreshHome() {
        if (getView() == null) {
            refreshPending = true;
        } else {
            reload();
        }
    }

    /**
     * Whether a refresh was asked for before the view existed; answering clears it.
     */
    public boolean hasPendingWork() {
        boolean pending = refreshPending;
        refreshPending = false;
        return pending;
    }

    public void updateBadges() {
    }

    public void onPagesChanged() {
    }

    /**
     * The activity got a new intent while this fragment is shown.
     */
    public void onNewIntent(Intent intent, boolean shouldShowLoading) {
    }

    /**
     * The fragment's tab was tapped while already selected.
     */
    public void onTabReselected() {
        onScrollToTopRequested();
    }

    public void onScrollToTopRequested() {
    }

    public boolean canAnimate() {
        return DeviceUtils.supportsAnimations() && isAdded() && getView() != null;
    }

    public boolean isLoggedIn() {
        return SessionManager.getInstance().isLoggedIn();
    }

    public boolean isOnline() {
        return NetworkUtils.isAnyNetworkConnected(getAppContext());
    }

    /**
     * Covered by another screen, or hidden.
     */
    public boolean isObscured() {
        return !isResumed() || isHidden();
    }

    /**
     * The list whose scrolling slides the home screen's bottom tabs away and back.
     */
    public void setScrollableView(RecyclerView recyclerView) {
        if (recyclerView != null && getActivity() instanceof HomeActivity) {
            recyclerView.addOnScrollListener(((HomeActivity) getActivity()).getTabsScrollListener());
        }
    }

    public void scrollToTopOfList(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Applies the splash title (splash_title) of the screen holding the view, if it has one.
     */
    public void applySplashTitle(View view) {
        if (view != null && view.getRootView().findViewById(R.id.splash_title) != null) {
            setupSplash(view.getRootView());
        }
    }
}

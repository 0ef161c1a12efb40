package com.garralix.android.fragments;

/**
 * A page of the home pager. HomeActivity tells the page of a selected tab that it gains or loses
 * focus, and asks it to refresh its content when it is shown again (after a tab change or a
 * sign-up); it also tells it when scrolling moves the bottom tabs away and back.
 */
public interface TabFragment {

    void refreshOnFocus();

    void onFocusGained();

    void onFocusLost();

    /**
     * The bottom tabs slid away because the page was scrolled down.
     */
    void onScrollDown();

    /**
     * The bottom tabs came back because the page was scrolled up.
     */
    void onScrollUp();
}

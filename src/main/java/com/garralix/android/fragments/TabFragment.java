package com.garralix.android.fragments;

/**
 * A page of the home pager. HomeActivity tells the page of a selected tab that it gains or loses
 * focus, and asks it to refresh its content when it is shown again (after a tab change or a
 * sign-up).
 */
public interface TabFragment {

    void refreshOnFocus();

    void onFocusGained();

    void onFocusLost();
}

package com.garralix.android.fragments;

/**
 * Base of the fragments that show one list of content.
 */
public class BaseContentFragment extends BaseFragment {

    /**
     * Whether a pull refreshes the content.
     */
    public boolean isRefreshEnabled() {
        return true;
    }
}

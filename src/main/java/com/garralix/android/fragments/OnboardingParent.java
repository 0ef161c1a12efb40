package com.garralix.android.fragments;

import org.json.JSONObject;

/**
 * A profile screen that hosts OnboardingProfileFragment tabs in its child fragment manager. The tabs
 * read the shown profile from it in onCreate, and tell it when they become visible so it can hide
 * or show its bottom bar.
 */
public interface OnboardingParent {

    /**
     * True when the tabs' onboarding empty states apply, that is on the signed-in user's own
     * profile.
     */
    boolean isVisibleOnParent();

    JSONObject getProfileData();

    void notifyProfileVisible();

    void notifyProfileLoaded();
}

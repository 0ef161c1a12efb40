/*
 * Onboarding profile list page that reads its visibility flag and profile data from an
 * OnboardingParent parent when created, and reports to that parent whenever it becomes visible to
 * the user. setUserVisibleHint chooses between the loaded and the visible notification. Either one
 * is sent only while the parent reports itself visible on its parent and this fragment holds the
 * visible hint.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.R;

import org.json.JSONObject;

public class OnboardingProfileFragment extends BaseListFragment {
    protected AppCompatImageView profileImageView;
    protected TextView profileTextView;
    protected TextView profileButton;
    protected boolean visibleOnParent;
    protected JSONObject profileData;
    protected long itemId;
    protected boolean loaded = false;
    boolean deferLoad = true;

    public void bindViews(View view) {
        if (view != null) {
            profileImageView = (AppCompatImageView) view.findViewById(R.id.onboarding_profile_image_view);
            profileTextView = (TextView) view.findViewById(R.id.onboarding_profile_text_view);
            profileButton = (TextView) view.findViewById(R.id.onboarding_profile_button);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an OnboardingParent parent, visibleOnParent, profileData and itemId keep false,
        // null and 0; optLong also yields 0 when "id" is missing or not numeric.
        if (getParentFragment() instanceof OnboardingParent) {
            OnboardingParent parent = (OnboardingParent) getParentFragment();
            visibleOnParent = parent.isVisibleOnParent();
            profileData = parent.getProfileData();

            if (profileData != null) {
                itemId = profileData.optLong("id");
            }
        }
    }

    public boolean isSkippable() {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isLazyLoadEnabled returns false here, so requestNext runs only in subclasses that
        // override it and clear deferLoad; otherwise each visible hint calls requestPrevious.
        if (isVisibleToUser) {
            if (isLazyLoadEnabled() && !deferLoad) {
                requestNext();
            } else {
                requestPrevious();
            }
        }
    }

    public boolean isLazyLoadEnabled() {
        return false;
    }

    public boolean hasOnboardingParent() {
        return getParentFragment() instanceof OnboardingParent && ((OnboardingParent) getParentFragment()).isVisibleOnParent();
    }

    public void requestPrevious() {
        // The instanceof check repeats the one in hasOnboardingParent, so the cast below cannot
        // fail; a hidden fragment sends nothing.
        if (hasOnboardingParent() && getUserVisibleHint() && getParentFragment() instanceof OnboardingParent) {
            ((OnboardingParent) getParentFragment()).notifyProfileVisible();
        }
    }

    public void requestNext() {
        if (hasOnboardingParent() && getUserVisibleHint() && getParentFragment() instanceof OnboardingParent) {
            ((OnboardingParent) getParentFragment()).notifyProfileLoaded();
        }
    }
}

/*
 * Base for list tabs inside a UserProfileFragment. onCreate copies the parent's ownership flag and
 * profile JSON, and each time the tab becomes visible it shows or hides the parent's bottom bar.
 * Both bar actions happen only when the parent is a UserProfileFragment showing the user's own
 * profile.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.R;

import org.json.JSONObject;

public class BaseProfileListFragment extends BaseListFragment {

    protected boolean isOwnProfile;
    protected JSONObject userJson;
    protected long userId;

    protected AppCompatImageView profileImageView;
    protected TextView profileTextView;
    protected TextView profileButton;

    protected boolean hasLoaded = false;
    /**
     * Starts true; while it stays true, becoming visible always takes the hide path.
     */
    boolean pendingFirstLoad = true;

    /**
     * A null view leaves the three fields as they were.
     */
    public  void bindProfileViews(View v) {
        if(v != null) {
            profileImageView = (AppCompatImageView) v.findViewById(R.id.onboarding_profile_image_view);
            profileTextView = (TextView) v.findViewById(R.id.onboarding_profile_text_view);
            profileButton = (TextView) v.findViewById(R.id.onboarding_profile_button);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getParentFragment() instanceof UserProfileFragment) {
            UserProfileFragment parentFragment = (UserProfileFragment) getParentFragment();
            isOwnProfile = parentFragment.isOwnProfile();
            userJson = parentFragment.getProfile();
            if(userJson != null) {
                // optLong yields 0 when the profile has no id.
                userId = userJson.optLong("id");
            }
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Shows the bottom bar only for tabs that override shouldLoadLater to return true and
            // have pendingFirstLoad cleared; every other visible transition hides it.
            if(shouldLoadLater() && !pendingFirstLoad) {
                resumeParentProfile();
            } else {
                refreshParentProfile();
            }
        }
    }

    /**
     * Returns false here, so unless a subclass overrides it the hide path is taken.
     */
    public boolean shouldLoadLater() {
        return false;
    }

    public boolean isParentOwnProfile() {
        if(getParentFragment() instanceof UserProfileFragment) {
            return ((UserProfileFragment) getParentFragment()).isOwnProfile();
        }
        return false;
    }

    /**
     * The getUserVisibleHint check sees the hint just stored by setUserVisibleHint.
     */
    public void refreshParentProfile() {
        if(isParentOwnProfile() && getUserVisibleHint() && getParentFragment() instanceof UserProfileFragment) {
            ((UserProfileFragment)getParentFragment()).hideBottomBar();
        }
    }

    public void resumeParentProfile() {
        if (isParentOwnProfile() && getUserVisibleHint() && getParentFragment() instanceof UserProfileFragment) {
            ((UserProfileFragment) getParentFragment()).showBottomBar();
        }
    }

}

/*
 * Receives the follow or unfollow result for its FollowClickListener. It re-enables the follow
 * button and, on failure, shows the inverted following flag on the button and passes it to the
 * row's listener.
 */
package com.garralix.android.views.cards;

import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.UiHelper;

import org.json.JSONObject;

class FollowResultCallback implements FollowApi.FollowCallback {
    final FollowClickListener  owner;

    FollowResultCallback(FollowClickListener owner) {
        this.owner = owner;
    }

    /**
     * @param apiFailure non-null when the request failed; the button state is then reverted
     */
    @Override
    public void onResult(JSONObject result, ApiFailure apiFailure) {
        // The flag is inverted on every result, so after a failure it holds the state from before
        // the tap.
        owner.following = !owner.following;
        if (apiFailure != null) {
            UiHelper.setFollowState(owner.holder.followButton, owner.following);
            if (owner.holder.followListener != null) {
                owner.holder.followListener.onFollowChanged(owner.following);
            }
        }
        owner.holder.followButton.setEnabled(true);
    }
}

/*
 * Handles a tap on a row's follow button by inverting the follow state for one type and target. It
 * updates the button and the row's listener at once, disables the button, and sends the follow or
 * unfollow request whose result FollowResultCallback applies.
 */
package com.garralix.android.views.cards;

import android.view.View;

import com.garralix.android.util.FollowApi;
import com.garralix.android.util.UiHelper;

class FollowClickListener implements View.OnClickListener {
    final SearchQueryFollowHolder holder;
    final String type;final String target;
     boolean following;
     FollowApi.FollowCallback callback;

    FollowClickListener(SearchQueryFollowHolder holder, String type, String target) {
        this.holder = holder;
        this.type = type;
        this.target = target;
        this.callback = new FollowResultCallback(this);
    }

    @Override
    public void onClick(View v) {
        // With a fragment, the toggle runs through runAfterLogin; otherwise it runs immediately.
        if(holder.fragment != null) {
            holder.fragment.runAfterLogin(new FollowRetryRunnable(this));
        } else {
            toggleFollow();
        }
    }

    final void toggleFollow() {
        // The request chosen depends on the state before the tap, while the UI shows the state
        // after it.
        boolean isFollowing = FollowApi.isFollowing(type, target);
        following = !isFollowing;

        UiHelper.setFollowState(holder.followButton, following);
        if(holder.followListener != null) {
            holder.followListener.onFollowChanged(following);
        }

        // The button stays disabled until the callback re-enables it, so a second tap cannot send
        // another request meanwhile.
        holder.followButton.setEnabled(false);

        if (isFollowing) {
            FollowApi.unfollow(type, target, null, callback);
        } else {
            FollowApi.follow(type, target, null, callback);
        }
    }
}

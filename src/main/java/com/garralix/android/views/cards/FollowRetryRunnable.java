/*
 * Runs the owning listener's follow toggle, so the toggle can be passed to runAfterLogin.
 */
package com.garralix.android.views.cards;

class FollowRetryRunnable implements Runnable {
    final  FollowClickListener owner;
    FollowRetryRunnable(FollowClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.toggleFollow();
    }
}

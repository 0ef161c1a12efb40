/*
 * Opens the private message thread with the profile's user when the message button is tapped. A
 * thread already cached on ProfileFragment opens at once. Otherwise the thread is requested by
 * userId, the reply goes to PrivateThreadCallback, and a loading dialog appears whose cancel stops
 * the call.
 */
package com.garralix.android.fragments;

import android.view.View;

import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;

class PrivateThreadClickListener implements View.OnClickListener {

  final ProfileFragment profileFragment;

  PrivateThreadClickListener(ProfileFragment profileFragment) {
    this.profileFragment = profileFragment;
  }

  final void openPrivateThread() {
    ForumThreadCommentsListActivity.startWithHeader(profileFragment.getActivity(), profileFragment.privateThread, -1L, CraftLocale.getDefault().toString());
  }

  @Override
  public void onClick(View v) {
    if (profileFragment.privateThread != null) {
      openPrivateThread();
    } else {
      ApiCall call = ApiHelper.getUnsecured("/api/secure/forum/thread/private/get.json", "userId", profileFragment.userId);
      call.enqueue(new PrivateThreadCallback(this));
      profileFragment.showLoadingDialog(new PrivateThreadCancelListener(this, call));
    }

  }
}

/*
 * Handles the reply to the private-thread request that PrivateThreadClickListener starts. An error
 * shows a toast on the profile's activity. A result is cached in ProfileFragment.privateThread,
 * and the thread opens only while the activity is still active.
 */
package com.garralix.android.fragments;

import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.ToastUtils;

class PrivateThreadCallback extends ContextApiCallback {

  final PrivateThreadClickListener clickListener;

  PrivateThreadCallback(PrivateThreadClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onError(ApiResponse response) {
    ToastUtils.showErrorToast(clickListener.profileFragment.getActivity(), response.getFailure());
  }

  @Override
  public void onSuccess(ApiResponse response) {
    clickListener.profileFragment.privateThread = response.getResult();
    if (clickListener.profileFragment.isActivityActive()) {
      clickListener.openPrivateThread();
    }
  }
}

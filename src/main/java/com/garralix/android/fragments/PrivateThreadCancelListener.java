/*
 * Cancels the pending private-thread request when the user dismisses the loading dialog that
 * PrivateThreadClickListener shows while that request runs.
 */
package com.garralix.android.fragments;

import android.content.DialogInterface;

import com.garralix.android.http.helper.ApiCall;

class PrivateThreadCancelListener implements DialogInterface.OnCancelListener {

  final PrivateThreadClickListener clickListener;
  final ApiCall apiCall;

  PrivateThreadCancelListener(PrivateThreadClickListener clickListener, ApiCall apiCall) {
    this.clickListener = clickListener;
    this.apiCall = apiCall;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    apiCall.cancel();
  }
}

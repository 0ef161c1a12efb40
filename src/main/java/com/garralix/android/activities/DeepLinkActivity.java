/*
 * Receives deep links through the Branch SDK and routes them by the link's ~feature value. On
 * start it opens a Branch session for the launching intent's data URI. A collection_invite link
 * with a non-empty invite token triggers a fetch of the inviting user; on success it opens the
 * collection invite onboarding screen and caches the full link parameters in IntentCache. An
 * open_craft_item link caches its parameters directly. From onCreate until destroy or the first
 * matching broadcast, it also listens for the user-authenticated broadcast and then calls
 * onUserAuthenticated.
 */
package com.garralix.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.Logger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Activity that handles deep links from Branch.
 */
public class DeepLinkActivity extends BaseActivity {

    /**
     * True while authReceiver is registered; both onDestroy and the receiver check and clear it,
     * so the receiver is unregistered at most once.
     */
    private boolean authReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate rather than onStart, so the receiver stays active across stop and
        // start cycles until the authentication broadcast arrives or the activity is destroyed.
        BroadcastManagerHelper.registerReceiver(this, authReceiver, "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED");
        authReceiverRegistered = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Branch branchInstance = Branch.getInstance();

        // initSession runs on every onStart, so returning to this screen reads the link again; the
        // callback receives the link parameters as JSON, and nothing happens when error is
        // non-null.
        branchInstance.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(final JSONObject params, BranchError error) {
                if (error == null) {
                    // optString returns an empty string when the key is absent, so a link without
                    // ~feature skips all routing and is only logged.
                    String feature = params.optString("~feature");

                    if (!TextUtils.isEmpty(feature)) {
                        if ("collection_invite".equals(feature)) {
                            final String token = params.optString("collection_invite_token");
                            // Without an invite token nothing is fetched and no onboarding screen
                            // opens.
                            if (!TextUtils.isEmpty(token)) {

                                // user_id identifies the inviter and is passed as the id argument
                                // of the user lookup.
                                String userId = params.optString("user_id");
                                String collectionId = params.optString("collection_id");

                                // Get Inviting User Data
                                ApiHelper.get("/api/user/get.json", "", userId).enqueue(new ApiCallback() {
                                    @Override
                                    public void onStart(ApiRequest request) {
                                    }

                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        JSONObject jUser = response.getResult();
                                        // A success response with no result object is ignored
                                        // without any feedback.
                                        if (jUser != null) {
                                            // Show CollectionInviteOnboardingActivity
                                            CollectionInviteOnboardingActivity.start(getActivity(), jUser, token);

                                            // Keep the Branch parameters (invite token, user_id, collection_id)
                                            IntentCache.setCurrentUser(params);
                                        }
                                    }

                                    @Override
                                    public void onError(ApiResponse response) {
                                        // Only responses carrying a failure show a dialog; other
                                        // errors are dropped silently.
                                        if (response.getFailure() != null) {
                                            DialogHelper.showResponseError(getActivity(), response.getFailure());
                                        }
                                    }
                                });

                            }

                        } else if ("open_craft_item".equals(feature)) {
                            // For open_craft_item the parameters are cached immediately, with no
                            // network call.
                            IntentCache.setCurrentUser(params);
                        }
                    }

                    // Logging runs for every successful session, including links with no feature.
                    Logger.log("=========BRANCH - OnboardingBaseActivity - deep link data: " + params.toString());
                    if (Logger.debugEnabled) {
                        Log.d(Logger.tag, "OnboardingBaseActivity params[" + params.toString() + "]");
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Clears the cached config and unregisters the receiver if it is still registered, then lets
     * the base class finish teardown last.
     */
    @Override
    protected void onDestroy() {
        // Clear the cached config
        IntentCache.setCurrentConfig((JSONObject) null);

        // The guard avoids unregistering a receiver that the broadcast handler already removed.
        if (authReceiverRegistered) {
            BroadcastManagerHelper.unregisterReceiver(this, authReceiver);
            authReceiverRegistered = false;
        }

        super.onDestroy();
    }

    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED".equals(intent.getAction())) {

                // Unregistering here makes the callback one-shot: later broadcasts while this
                // activity lives are not delivered.
                if (authReceiverRegistered) {
                    // Unregister the authReceiver
                    BroadcastManagerHelper.unregisterReceiver(getActivity(), authReceiver);
                    authReceiverRegistered = false;
                }
                onUserAuthenticated();
            }
        }
    };

    /**
     * Runs once the user has signed in or signed up while this screen was open.
     */
    public void onUserAuthenticated() {
    }

}

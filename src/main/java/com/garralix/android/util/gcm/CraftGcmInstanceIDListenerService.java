/*
 * Restarts device push registration each time Firebase reports a refreshed instance token.
 */
package com.garralix.android.util.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class CraftGcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // triggers registration!
        CraftGcmRegistrationIntentService.startRegistration(this);
    }
}

/*
 * Passes the install broadcast to Branch's InstallListener first. Then, only when debug logging is
 * on, it logs the referrer extra.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garralix.android.util.Logger;

import io.branch.referral.InstallListener;

public class CraftInstallListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // forward the install broadcast to Branch
        new InstallListener().onReceive(context, intent);

        // Logging happens after forwarding. A missing referrer extra is printed as "null".
        if (Logger.debugEnabled) {
            String referrer = intent.getStringExtra("referrer");
            Log.d(Logger.logTag, "InstallListener referrer[" + referrer + "]");
        }
    }
}

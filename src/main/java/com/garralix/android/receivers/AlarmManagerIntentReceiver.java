/*
 * Broadcast receiver whose onReceive does nothing, so every matching broadcast is accepted and
 * dropped.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

package com.garralix.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garralix.android.receivers.CraftGlobalIntentReceiver;

/**
 * Sets up the app's recurring work. Alarms do not survive a reboot or an update, so this runs at
 * every home start and again after BOOT_COMPLETED and MY_PACKAGE_REPLACED.
 */
public class StartupHelper {

    /**
     * Schedules the daily cleanup of the screen grab directory, done by CraftGlobalIntentReceiver
     * on ACTION_CLEANUP_SCREENSHOTS. Scheduling again replaces the earlier alarm.
     */
    public static void init(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, CraftGlobalIntentReceiver.class)
                .setAction(CraftGlobalIntentReceiver.actionCleanupScreenshots);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}

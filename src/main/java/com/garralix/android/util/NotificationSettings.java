/*
 * Holds notification toggles. Because setting a toggle is a no-op, enabling the defaults below
 * changes nothing.
 */
package com.garralix.android.util;

import android.content.Context;

public class NotificationSettings {
    public static void setNotificationEnabled(Context context, String notificationType, boolean enabled) {
        // Intentionally does nothing.
    }

    /**
     * Switches on three notification types in turn: daily digest, weekly digest and dinner.
     */
    public static void enableDefaultNotifications(Context context) {
        setNotificationEnabled(context, "com.garralix.android.NOTIFICATION_DAILY_DIGEST",   true);
        setNotificationEnabled(context, "com.garralix.android.NOTIFICATION_WEEKLY_DIGEST",  true);
        setNotificationEnabled(context, "com.garralix.android.NOTIFICATION_DINNER",         true);
    }
}

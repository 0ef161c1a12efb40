package com.garralix.android;

import com.garralix.android.common.crafts.CookingCraft;

public final class AppConstants {
    /**
     * Single shared instance; CraftApplication reads it as its CraftType when each application
     * object is built.
     */
    public static final CookingCraft settings = new CookingCraft();

    /**
     * The newsletter digest a user gets until they pick "daily", "weekly" or "off" in the
     * notification settings.
     */
    public static final class NotificationDefaults {
        public static String getDefault() {
            return "daily";
        }
    }
}

package com.garralix.android;

import com.garralix.android.common.crafts.CookingCraft;

public final class AppConstants {
    /**
     * Single shared instance; CraftApplication reads it as its CraftType when each application
     * object is built.
     */
    public static final CookingCraft settings = new CookingCraft();
}

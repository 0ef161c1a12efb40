package com.garralix.android.common.crafts;

/**
 * The cooking vertical, the one this app is built for.
 */
public class CookingCraft extends CraftType {

    public CookingCraft() {
        super(cookingCraft, "com.garralix.android", cookingCraft, true, true);
    }

    /**
     * Cooks pick their diet during onboarding.
     */
    @Override
    public boolean isDietEnabled() {
        return true;
    }
}

package com.garralix.android.common.crafts;

import com.garralix.android.AppConstants;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;

/**
 * A craft vertical: cooking, woodwork and so on. Each vertical is its own app; this app is the one
 * AppConstants.settings describes, and items of another vertical are handed to that app through
 * intents whose actions start with its bundle id.
 */
public class CraftType {
    public static final String cookingCraft = "cooking";
    public static final String woodworkCraft = "woodwork";
    /**
     * The vertical whose items show no reactions.
     */
    public static final String INGREDIENTS_CRAFT = "ingredients";

    private final String craftName;
    private final String bundleId;
    private final String apiKey;
    private final boolean included;
    private final boolean published;

    /**
     * @param craftName the vertical name items carry in "vertical"
     * @param bundleId package of the vertical's app
     * @param apiKey key of the vertical's app for deep-link requests
     * @param included whether the vertical has its community screens
     * @param published whether new users go through its onboarding
     */
    protected CraftType(String craftName, String bundleId, String apiKey, boolean included, boolean published) {
        this.craftName = craftName;
        this.bundleId = bundleId;
        this.apiKey = apiKey;
        this.included = included;
        this.published = published;
    }

    /**
     * The vertical of that name, or null for a name no app is known for.
     */
    public static CraftType find(String vertical) {
        if (AppConstants.settings.getCraftName().equals(vertical)) {
            return AppConstants.settings;
        }
        if (woodworkCraft.equals(vertical)) {
            return new CraftType(woodworkCraft, "com.garralix.woodwork", woodworkCraft, false, false);
        }
        return null;
    }

    public String getCraftName() {
        return craftName;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isIncluded() {
        return included;
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Whether the home screen holds new users on the onboarding panel until they follow
     * something; on for the verticals that publish their onboarding.
     */
    public boolean requiresPurchase() {
        return published;
    }

    /**
     * Scheme of this app's own links, as in "garralix://show/item/42".
     */
    public String getDeepLinkScheme() {
        return StringResources.getString(R.string.branch_scheme);
    }

    /**
     * The row layout of a craft item in lists, looked up by name in the given R.layout class:
     * "list_item_craft_item".
     */
    public int getListItemLayout(Class<?> layoutClass) {
        return AppResources.getStaticIntField("list_item_craft_item", layoutClass);
    }

    /**
     * Installs from before onboarding existed; such users are never shown it.
     */
    public boolean isLegacyInstall() {
        return false;
    }

    /**
     * Whether profiles have their extra tab.
     */
    public boolean isFeatureEnabled() {
        return false;
    }

    public boolean showNotificationSwitch() {
        return true;
    }

    public boolean isAccountMenuEnabled() {
        return true;
    }

    /**
     * Whether onboarding offers the diet choice.
     */
    public boolean isDietEnabled() {
        return false;
    }

    public boolean isCompactLayout() {
        return false;
    }

    /**
     * Key of the session-recording service; empty, as no such service is set up.
     */
    public String getAppId() {
        return "";
    }
}

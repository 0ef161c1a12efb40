/*
 * Builds the job tag for an item's offline save, cancels queued SaveCraftJob entries that carry
 * it, and checks through SessionManager whether an item id is stored offline.
 */
package com.garralix.android.util;

import com.garralix.android.CraftApplication;
import com.garralix.android.jobqueue.SaveCraftJob;

import org.json.JSONObject;

public class OfflineCraftHelper {

    /**
     * Cancels the queued SaveCraftJob entries tagged with the item's offline key.
     */
    public static void cancelOfflineCraftSave(JSONObject craftItem) {
        // A missing offlineId gives 0, so the tag becomes craft_item_0.
        long offlineId = craftItem.optLong("offlineId");
        String id = "craft_item_" + offlineId;

        SaveCraftJob.cancelByTags(CraftApplication.getInstance().getJobQueue(), id);
    }

    public static boolean isCraftItemSaved(final JSONObject item) {
        return SessionManager.getInstance().hasOfflineItemById(item.optLong("id", 0));
    }

    public static String offlineCraftKey(long offlineId) {
        return "craft_item_" + offlineId;
    }
}

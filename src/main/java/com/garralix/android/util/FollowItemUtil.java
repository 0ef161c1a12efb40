/*
 * Derives per-app keys for followable JSON items and fills in fields that the client builds
 * itself: a stored related-query id, a placeholder favorite board and a media object with an image
 * url. The methods that take no appName use the app name from CraftApplication.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowItemUtil {

    public static String buildCacheKey(JSONObject item) {
        return buildCacheKeyFor(item, CraftApplication.getInstance().getAppName());
    }

    /**
     * Uses canonical, or query when canonical is empty or missing. Example: app "x", no canonical
     * and query "pasta" give "x#pasta". If both are missing the key is "x#", because optString
     * returns "".
     */
    public static String buildCacheKeyFor(JSONObject item, String appName) {
        String canonical = item.optString("canonical");
        if (TextUtils.isEmpty(canonical)) canonical = item.optString("query");
        return appName + "#" + canonical;
    }

    public static String getRelatedQueryId(JSONObject item) {
        return getRelatedQueryIdFor(item, CraftApplication.getInstance().getAppName());
    }

    /**
     * Computes the id once per app and stores it on the item under "_relatedQueryId_" plus the app
     * name. Later calls return the stored value even if canonical or query change. This modifies
     * the item. If put fails, the error is reported and the computed id is still returned.
     */
    public static String getRelatedQueryIdFor(JSONObject item, String appName) {
        String key = "_relatedQueryId_" + appName;
        String id = item.optString(key, null);
        if (id == null) {
            id = buildCacheKeyFor(item, appName);
            try {
                item.put(key, id);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        return id;
    }

    public static JSONObject createFavoriteBoardPlaceholder() {
        final JSONObject item = new JSONObject();
        try {
            String title = StringResources.getString(R.string.new_favorite_board_hint, CraftApplication.getInstance().getCraftType().getCraftName());
            // Uses a negative, time-based id, and "_placeholder" marks the item as a placeholder.
            item.put("id", -System.currentTimeMillis());
            item.put("name", title);
            item.put("type", "collection_folder");
            item.put("folderType", 2);
            item.put("craftItemRootIds", new JSONArray());
            item.put("coverMedias", new JSONArray());
            item.put("_placeholder", true);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return item;
    }

    /**
     * Returns the item's media object. If it has none, builds one whose url comes from
     * ImageHelper.buildMediaUrl and stores it in the item; a null locale falls back to
     * CraftLocale.getDefault(). If a put throws, the returned object may lack the url or may not
     * be attached to the item.
     */
    public static JSONObject getOrCreateMedia(CraftLocale locale, JSONObject item) {
        JSONObject media = item.optJSONObject("media");
        if (media == null) {
            try {
                media = new JSONObject();
                media.put("url",  ImageHelper.buildMediaUrl(locale != null ? locale : CraftLocale.getDefault(), item));
                item.put("media", media);
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
        return media;
    }
}

/*
 * Builds web, deep-link and image urls from JSON items and the app's craft type. buildMediaUrl
 * picks a slug and passes it to buildMediaUrlPath, which chooses the country segment.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class ImageHelper {

    public static String buildCraftUrl(String slug) {
        return ApiRequest.host("https://site.example") + slug;
    }

    /**
     * Example: type "craft_item" with id 42 gives the scheme plus "://show/item/42". A
     * "search_query" with a slug gives show/<country>/explore/<slug>, where country is "" when the
     * item has none. Returns null for a null item, for other types, for an id of 0 or less and for
     * an empty slug.
     */
    public static String buildDeepLink(JSONObject relatedItem) {
        if (relatedItem != null) {
            String scheme = CraftApplication.getInstance().getCraftType().getDeepLinkScheme();
            if ("craft_item".equals(relatedItem.optString("type", ""))) {
                if (relatedItem.optLong("id", 0) > 0) {
                    return scheme + "://show/item/" + relatedItem.optLong("id", 0);
                }
            } else if ("search_query".equals(relatedItem.optString("type", ""))) {
                String slug = relatedItem.optString("slug", "");
                if (!TextUtils.isEmpty(slug)) {
                    return scheme + "://show/" + relatedItem.optString("country") + "/explore/" + slug;
                }
            }
        }

        return null;
    }

    public static String buildMediaUrl(CraftLocale locale, JSONObject item) {
        String slug = item.optString("slug", null);
        // Only a missing slug falls back to slugifying query. An empty slug is kept as it is.
        if (slug == null) slug = StringUtils.slugify(locale, item.optString("query"));
        return buildMediaUrlPath(locale, item.optString("language"), item.optString("vertical", null), slug);
    }

    /**
     * Takes the country from the item's language when CraftLocale knows that language, otherwise
     * from locale (or the default locale), and otherwise uses "us". A null type becomes the app
     * name. Example: a language whose locale has country "DE" gives /m/e/de/<type>/<slug>.
     */
    public static String buildMediaUrlPath(CraftLocale locale, String language, String type, String slug) {
        if (type == null) type = CraftApplication.getInstance().getAppName();
        String country = null;
        if (language != null) {
            CraftLocale itemLocale = CraftLocale.forLanguage(language);
            if (itemLocale != null) {
                country = itemLocale.getLocale().getCountry().toLowerCase();
            }
        }
        if (TextUtils.isEmpty(country)) {
            if (locale == null) locale = CraftLocale.getDefault();

            if (!TextUtils.isEmpty(locale.getLocale().getCountry())) {
                country = locale.getLocale().getCountry().toLowerCase();
            } else {
                country = "us";
            }
        }

        return CustomImageView.buildImageUrl("/m/e/" + country + "/" + type + "/" + slug);
    }
}

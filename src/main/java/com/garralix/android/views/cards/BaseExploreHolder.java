/*
 * Abstract base for the explore card holders. Each subclass fills its views from a JSON item in
 * bind. The base gives each holder an image loader built from the item view's context, helpers
 * that set the item view's layout direction from a locale, a language tag or a JSON field, and a
 * lookup that swaps an item for its offline copy.
 */
package com.garralix.android.views.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * Base class for explore cards
 */
public abstract class BaseExploreHolder extends RecyclerView.ViewHolder {
    ImageLoader imageLoader;

    public BaseExploreHolder(View itemView) {
        super(itemView);
        imageLoader = new ImageLoader(itemView.getContext());
    }

    public abstract void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener);

    public void bindLocale(CraftLocale locale) {
        UiHelper.applyLayoutDirection(itemView, locale);
    }

    public void bindLanguage(JSONObject json) {
        UiHelper.applyLayoutDirectionFromJson(itemView, json, "languageTag");
    }

    public void bindLocaleTag(String localeTag) {
        CraftLocale locale = CraftLocale.forLanguageTag(localeTag);
        bindLocale(locale);
    }

    /**
     * Returns the offline copy only when the item is non-null, the session holds offline items,
     * the type is "craft_item" and a copy with the same id exists. In every other case, including
     * a null item, the input is returned unchanged.
     */
    public JSONObject resolveCraftItem(JSONObject item) {
        JSONObject result = item;
        if (result != null) {
            SessionManager session = SessionManager.getInstance();
            if (session.hasOfflineItems() && "craft_item".equals(result.optString("type"))) {
                JSONObject offlineItem = session.getOfflineItemById(result.optLong("id"));
                if (offlineItem != null) {
                    result = offlineItem;
                }
            }
        }
        return result;
    }

}

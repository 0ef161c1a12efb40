package com.garralix.android.views.adapters;

import org.json.JSONObject;

/**
 * Callback for item taps, with a variant that also passes a tag.
 */
public interface ItemActionListener {
    void onItemTap(JSONObject data, int position);

    void onItemTapWithTag(JSONObject data, int position, String tag);
}

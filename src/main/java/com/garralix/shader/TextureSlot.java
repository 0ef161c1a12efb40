/*
 * Binds a named texture slot to a ShaderAsset and writes the slot as its name plus the asset id.
 */
package com.garralix.shader;

import com.garralix.android.util.CrashReporter;

import org.json.JSONObject;

public class TextureSlot {
    public String name;

    public ShaderAsset asset;

    public TextureSlot(String name, ShaderAsset asset) {
        this.asset = asset;
        this.name = name;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        // Errors are reported through CrashReporter and swallowed. With a null asset, "name" is
        // already set when the id lookup fails, so the returned object has no "assetId".
        try {
            obj.put("name", name);
            obj.put("assetId", asset.assetId);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return obj;
    }
}

/*
 * Root of the shader types: toJson writes the id and type that subclasses provide.
 */
package com.garralix.shader;

import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Shader {
    public abstract String getType();
    public abstract String getId();
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", getId());
        obj.put("type", getType());
        return obj;
    }

    /**
     * Does nothing by default, so shaders that don't override it, such as VertexShader, add no
     * assets.
     */
    public void addAssets(LinkedHashSet<ShaderAsset> assets) {

    }
}

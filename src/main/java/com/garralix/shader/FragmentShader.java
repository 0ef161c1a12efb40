/*
 * A shader with source code, uniform declarations and optional texture slots. toJson builds on
 * Shader's id and type and adds the code, each ShaderUniform and each TextureSlot. addAssets
 * resolves every slot's asset through the ShaderAsset registry, so the caller collects full asset
 * records separately from the slot references.
 */
package com.garralix.shader;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FragmentShader extends Shader {

    public abstract String getCode();
    public abstract List<ShaderUniform> getParameters();
    /// No textures by default; shaders that sample textures override this.
    public Set<TextureSlot> getTextures() { return null; }

    @Override
    public String getType() {
        return "fragmentShader";
    }

    @Override
    public void addAssets(LinkedHashSet<ShaderAsset> assets) {
        Set<TextureSlot> textures = getTextures();
        if (textures != null) {
            for (TextureSlot slot : textures) {
                // The lookup goes by id rather than adding slot.asset directly, so the set
                // receives the registered instance. An id that was never registered yields null,
                // and LinkedHashSet accepts that null.
                assets.add(ShaderAsset.ASSETS_BY_ID.get(slot.asset.assetId));
            }
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("code", getCode());

        List<ShaderUniform> parameters = getParameters();
        // A null list omits "parameters", while an empty list writes an empty array.
        if (parameters != null) {
            JSONArray array = new JSONArray();
            for (ShaderUniform parameter : parameters) array.put(parameter.toJson());
            json.put("parameters", array);
        }

        Set<TextureSlot> textures = getTextures();
        // Slots are written with only a name and an asset id, so the asset's type and URL are not
        // part of this object.
        if (textures != null) {
            JSONArray array = new JSONArray();
            for (TextureSlot parameter : textures) array.put(parameter.toJson());
            json.put("textures", array);
        }

        return json;
    }
}

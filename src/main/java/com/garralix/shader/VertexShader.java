/*
 * A shader with source code and uniform declarations, written as Shader's id and type plus the
 * code and each ShaderUniform. Unlike FragmentShader it has no textures and keeps Shader's no-op
 * addAssets.
 */
package com.garralix.shader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VertexShader extends Shader {

    public abstract String getCode();
    public abstract List<ShaderUniform> getParameters();

    @Override
    public String getType() {
        return "vertexShader";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("code", getCode());

        List<ShaderUniform> parameters = getParameters();
        // A null list from getParameters omits "parameters", while an empty list writes an empty
        // array.
        if (parameters != null) {
            JSONArray array = new JSONArray();
            for (ShaderUniform parameter : parameters) array.put(parameter.toJson());
            json.put("parameters", array);
        }
        return json;
    }
}

/*
 * One uniform declaration with a name, a type string and a default value, written to JSON with the
 * default in a form chosen by the type.
 */
package com.garralix.shader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShaderUniform {
    public String name, type;
    public Object defaultValue;

    public ShaderUniform(String name, String type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        // For these two types, defaultValue must be a non-null float[] because it is cast and its
        // length is read. Any other object throws ClassCastException, and null throws
        // NullPointerException. The strings match the types of FloatArrayParameter and
        // Matrix4fParameter.
        if ("floatArray".equals(type) || "matrix4f".equals(type)) {
            // We should convert the float array into a JSONArray
            float[] floatArray = (float[]) defaultValue;
            int len = floatArray.length;
            JSONArray array = new JSONArray();
            for (int i = 0; i < len; i++) {
                // Converts to double
                array.put(floatArray[i]);
            }

            obj.put("defaultValue", array);
        } else {
            obj.put("defaultValue", defaultValue);
        }

        obj.put("type", type);

        return obj;
    }
}

/*
 * A named parameter whose value is a sparse list of index and value pairs; toJson writes each
 * IndexedFloat in list order.
 */
package com.garralix.animation.parameter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatArrayParameter extends AnimationParameter {
    public FloatArrayParameter(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "floatArray";
    }

    /**
     * This may stay null. Matrix4fParameter reuses both this field and its serialization.
     */
    public List<IndexedFloat> pairs;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null list and an empty list both leave "pairs" out, so a reader sees the same output
        // for either.
        if (pairs != null && pairs.size() > 0) {
            JSONArray array = new JSONArray();
            for (IndexedFloat pair : pairs) {
                array.put(pair.toJson());
            }
            json.put("pairs", array);
        }
        return json;
    }
}

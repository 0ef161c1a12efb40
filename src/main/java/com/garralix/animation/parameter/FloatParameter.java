/*
 * A named parameter that holds one float, written under "value" after the base type and name keys.
 */
package com.garralix.animation.parameter;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatParameter extends AnimationParameter {
    public FloatParameter(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "float";
    }

    /**
     * Defaults to zero until assigned, so an unset parameter is written as zero.
     */
    public float value;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("value", value);
        return json;
    }
}

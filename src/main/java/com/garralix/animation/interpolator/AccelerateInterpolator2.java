/*
 * An Interpolator2 that carries one acceleration value, which toJson adds to the base type, start
 * and end entries.
 */
package com.garralix.animation.interpolator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelerateInterpolator2 extends Interpolator2 {
    public float acceleration;

    public AccelerateInterpolator2(float acceleration) {
        this.acceleration = acceleration;
    }

    @Override
    public String getType() {
        return "accelerate";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starting from super.toJson keeps the type and the start and end arrays, so only the
        // extra key is added here.
        JSONObject obj = super.toJson();
        obj.put("acceleration", acceleration);
        return obj;
    }
}

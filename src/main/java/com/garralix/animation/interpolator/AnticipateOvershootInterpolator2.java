/*
 * Extends the anticipate interpolator, so its JSON has the inherited "tension" key plus a second
 * value under "extraTension".
 */
package com.garralix.animation.interpolator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnticipateOvershootInterpolator2 extends AnticipateInterpolator2 {
    public AnticipateOvershootInterpolator2(float tension) {
        super(tension);
    }

    /**
     * The constructor does not set this, so it stays 1.5 unless assigned afterwards.
     */
    public float overshootTension = 1.5f;

    @Override
    public String getType() {
        return "anticipateOvershoot";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        // The key differs from the field name: overshootTension is written as "extraTension".
        obj.put("extraTension", overshootTension);
        return obj;
    }
}

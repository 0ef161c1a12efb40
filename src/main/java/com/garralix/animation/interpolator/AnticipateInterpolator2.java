/*
 * An Interpolator2 that carries one tension value, which toJson adds to the base type, start and
 * end entries.
 */
package com.garralix.animation.interpolator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnticipateInterpolator2 extends Interpolator2 {
    public float tension;

    public AnticipateInterpolator2(float tension) {
        this.tension = tension;
    }

    @Override
    public String getType() {
        return "anticipate";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Building on super.toJson keeps the base keys, and AnticipateOvershootInterpolator2 in
        // turn builds on this output.
        JSONObject obj = super.toJson();
        obj.put("tension", tension);
        return obj;
    }
}

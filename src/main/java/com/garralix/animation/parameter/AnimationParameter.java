/*
 * Base class for animated parameters: each subclass supplies a type string, and toJson writes it
 * together with the name.
 */
package com.garralix.animation.parameter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnimationParameter {
    public String name;

    public AnimationParameter(String name) {
        this.name = name;
    }

    public abstract String getType();

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", getType());
        // The name is stored under the key "parameter", not "name".
        obj.put("parameter", name);
        return obj;
    }

}

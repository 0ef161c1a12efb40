/*
 * Base class for the interpolators. Each subclass supplies a type string, and toJson writes that
 * type together with the start and end parameter lists. Subclasses add their own keys by calling
 * super.toJson and putting extra values on the result.
 */
package com.garralix.animation.interpolator;

import com.garralix.animation.parameter.AnimationParameter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Interpolator2 {
    public abstract String getType();

    /**
     * Both lists are created with the object, so toJson always writes "start" and "end", as empty
     * arrays when nothing was added.
     */
    public List<AnimationParameter> start = new ArrayList<>();
    public List<AnimationParameter> end = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", getType());
        JSONArray startArray = new JSONArray();
        for (AnimationParameter parameter : start) startArray.put(parameter.toJson());
        obj.put("start", startArray);
        JSONArray endArray = new JSONArray();
        for (AnimationParameter parameter : end) endArray.put(parameter.toJson());
        obj.put("end", endArray);
        return obj;
    }
}

/*
 * Describes one timed animation of a shader, identified by its id, and turns it into a JSON
 * object. Parameters and range changes are gathered through the two add methods. Each item then
 * writes itself through its own toJson, so the output nests AnimationParameter and Interpolator2
 * objects in the order they were added.
 */
package com.garralix.animation;

import com.garralix.animation.parameter.AnimationParameter;
import com.garralix.animation.interpolator.Interpolator2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShaderAnimation {
    public String shaderId;
    public long startTime, duration;
    private List<AnimationParameter> parameters;
    private List<Interpolator2> rangeChanges;

    public void addParameter(AnimationParameter parameter) {
        // The list is created on the first add, so it is either null or holds at least one item;
        // rangeChanges follows the same rule.
        if (parameters == null) parameters = new ArrayList<>();
        parameters.add(parameter);
    }

    public void addRangeChange(Interpolator2 rangeChange) {
        if (rangeChanges == null) rangeChanges = new ArrayList<>();
        rangeChanges.add(rangeChange);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("shaderId", shaderId);
        json.put("startTime", startTime);
        json.put("duration", duration);
        // A null list leaves its key out entirely, so an empty array never appears here.
        if (parameters != null) {
            JSONArray array = new JSONArray();
            for (AnimationParameter parameter : parameters) array.put(parameter.toJson());
            json.put("parameters", array);
        }
        if (rangeChanges != null) {
            JSONArray array = new JSONArray();
            for (Interpolator2 rangeChange : rangeChanges) array.put(rangeChange.toJson());
            json.put("rangeChanges", array);
        }
        return json;
    }
}

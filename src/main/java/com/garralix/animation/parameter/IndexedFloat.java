/*
 * One index and value pair of a float array parameter, written as an object with "index" and
 * "value".
 */
package com.garralix.animation.parameter;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexedFloat {
    /**
     * Package-private, so after construction only code in this package can read or change these.
     */
    int index;
    float value;

    public IndexedFloat(int index, float value) {
        this.value = value;
        this.index = index;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("index", index);
        json.put("value", value);
        return json;
    }
}

/*
 * Uses the same pair list and JSON as FloatArrayParameter; only the type string "matrix4f"
 * differs.
 */
package com.garralix.animation.parameter;

public class Matrix4fParameter extends FloatArrayParameter {
    public Matrix4fParameter(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "matrix4f";
    }
}

package com.garralix.android.util.render;

import android.opengl.Matrix;

import org.json.JSONObject;

/**
 * The project's "transform" filter: vertex code that moves, scales and turns the picture through
 * the transformMatrix uniform (identity until automations change it) and an orthographicMatrix
 * that keeps the output's aspect ratio, over an unchanged fragment.
 */
public class TransformFilter extends ShaderFilter {

    public TransformFilter(String vertexCode, JSONObject json) {
        super(vertexCode, NO_FILTER_FRAGMENT_SHADER, json, null);
        addTransform(this);
    }

    /**
     * Declares the two matrices a transform vertex shader reads when its JSON does not.
     */
    static void addTransform(ShaderFilter filter) {
        for (String name : new String[]{"transformMatrix", "orthographicMatrix"}) {
            if (filter.getParameter(name) == null) {
                float[] identity = new float[16];
                Matrix.setIdentityM(identity, 0);
                filter.addParameter(new Parameter(name, "matrix4f", identity));
            }
        }
    }

    /**
     * Width-relative orthographic projection: a 1280x720 output maps y in +-0.5625.
     */
    static void updateProjection(ShaderFilter filter, int width, int height) {
        Parameter projection = filter.getParameter("orthographicMatrix");
        if (projection != null && width > 0) {
            float[] matrix = new float[16];
            Matrix.orthoM(matrix, 0, -1f, 1f, -1f * height / width, 1f * height / width, -1f, 1f);
            projection.value = matrix;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateProjection(this, width, height);
    }
}

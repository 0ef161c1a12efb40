package com.garralix.video.effects.engine;

import com.garralix.animation.interpolator.Interpolator2;
import com.garralix.animation.interpolator.LinearInterpolator2;
import com.garralix.animation.parameter.IndexedFloat;
import com.garralix.animation.parameter.Matrix4fParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Values for the "transformMatrix" uniform of the transform shader, which moves and zooms the
 * picture. The matrix is column-major: indices 0 and 5 scale x and y, 12 and 13 translate them.
 */
public class TransformFactory {
    public static final String TRANSFORM_MATRIX = "transformMatrix";
    /**
     * Largest zoom a transform uses; 1.15 leaves room to move up to 0.15 each way without showing
     * an edge.
     */
    static final float MAX_ZOOM = 1.15f;

    /**
     * A slow push-in from the full picture to the largest zoom, centred.
     */
    public static final Interpolator2 DEFAULT_RANGE = new LinearInterpolator2();
    static {
        DEFAULT_RANGE.start.add(transform(1f, 0f, 0f));
        DEFAULT_RANGE.end.add(transform(MAX_ZOOM, 0f, 0f));
    }

    /**
     * A still framing: a zoom between 1 and the largest, shifted by at most what that zoom
     * leaves on each side. For example, zoom 1.1 allows shifts up to 0.1.
     */
    public static Matrix4fParameter randomTransform(Random random) {
        float zoom = 1f + random.nextFloat() * (MAX_ZOOM - 1f);
        float range = zoom - 1f;
        return transform(zoom, (random.nextFloat() * 2f - 1f) * range, (random.nextFloat() * 2f - 1f) * range);
    }

    static Matrix4fParameter transform(float zoom, float x, float y) {
        Matrix4fParameter parameter = new Matrix4fParameter(TRANSFORM_MATRIX);
        parameter.pairs = new ArrayList<>(Arrays.asList(
                new IndexedFloat(0, zoom), new IndexedFloat(5, zoom),
                new IndexedFloat(12, x), new IndexedFloat(13, y)));
        return parameter;
    }
}

package com.lyft.android.scissors;

/**
 * A mutable 2D point or offset in view pixels, as TouchManager tracks pointers and the image
 * position with it.
 */
public class Vector2 {
    private float x;
    private float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 copyFrom(Vector2 other) {
        return set(other.x, other.y);
    }

    public Vector2 add(Vector2 other) {
        return set(x + other.x, y + other.y);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * A new vector from b to a, e.g. (5, 5) minus (2, 1) gives (3, 4).
     */
    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return new Vector2(a.x - b.x, a.y - b.y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

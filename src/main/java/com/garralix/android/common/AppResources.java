/*
 * Keeps one application Context in a static field and uses its resources to look up drawables,
 * colors, integers, dimensions and color state lists by id. It also reads int constants from a
 * class by reflection. init must run before any getter, because every getter reads the static
 * context directly.
 */
package com.garralix.android.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntegerRes;
import android.util.Log;

import java.lang.reflect.Field;

public class AppResources {
    /**
     * Stays null until init runs, and is written only once after that.
     */
    static Context context;

    public static void init(Context context) {
        // Only the first call stores a context and later calls are ignored. The application
        // context is kept rather than the object the caller passed in.
        if (AppResources.context == null) {
            AppResources.context = context.getApplicationContext();
        }
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return context.getResources().getDrawable(id);
    }

    public static int getColor(@ColorRes int id) {
        // On a failed lookup the error is logged and -1 is returned. -1 is also the packed ARGB
        // value of opaque white, so the return value alone can't tell a failure apart from that
        // color.
        int result = -1;
        try {
            result = context.getResources().getColor(id);
        }
        catch (Exception e) {
            Log.e("craft", "error loading " + id, e);
        }
        return result;
    }

    public static int getInteger(@IntegerRes int id) {
        int result = -1;
        try {
            result = context.getResources().getInteger(id);
        }
        catch (Exception e) {
            Log.e("craft", "error loading " + id, e);
        }
        return result;
    }

    public static float getDimension(@DimenRes int id) {
        // Dimension lookups use the same fallback: a failure is logged under the same tag and the
        // sentinel -1 is returned.
        float result = -1;
        try {
            result = context.getResources().getDimension(id);
        }
        catch (Exception e) {
            Log.e("craft", "error loading " + id, e);
        }
        return result;
    }

    public static int getDimensionPixelSize(@DimenRes int id) {
        int result = -1;
        try {
            result = context.getResources().getDimensionPixelSize(id);
        }
        catch (Exception e) {
            Log.e("craft", "error loading " + id, e);
        }
        return result;

    }

    public static int getDimensionPixelOffset(@DimenRes int id) {
        int result = -1;
        try {
            result = context.getResources().getDimensionPixelOffset(id);
        }
        catch (Exception e) {
            Log.e("craft", "error loading " + id, e);
        }
        return result;

    }

    public static ColorStateList getColorStateList(int id) {
        return context.getResources().getColorStateList(id);
    }

    /**
     * Reads a public static int field by name from resourceClass. Any failure, such as a missing
     * field or a field that is not an int, is rethrown as Resources.NotFoundException carrying the
     * original message.
     */
    public static int getStaticIntField(String fieldName, Class<?> resourceClass) throws Resources.NotFoundException {
        int result;
        try {
            Field field = resourceClass.getField(fieldName);
            field.setAccessible(true);
            result = field.getInt(null);
        }
        catch (Exception e) {
            throw new Resources.NotFoundException(e.getMessage());
        }

        return result;
    }
}

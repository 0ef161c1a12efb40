/*
 * Returns the typeface for a font file. It looks the file's path up in the static map and, when
 * there is no entry, creates the typeface from the file with Typeface.createFromFile.
 */
package com.garralix.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

public class TypefaceCache {

    final static HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * context is not read.
     */
    public static Typeface loadTypeface(Context context, File file) {
        Typeface typeface = cache.get(file.getPath());
        if (typeface == null) {
            typeface = Typeface.createFromFile(file);
        }
        return typeface;
    }

}

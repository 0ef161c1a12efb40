/*
 * Converts JSON arrays to Java collections and takes index windows from any collection, returning
 * null for a null array.
 */
package com.garralix.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public class CollectionUtils {

    public static <T> List<T> slice(Collection<T> listOfAll, int startAt, int limit) {
        List<T> slice = new ArrayList<T>();
        int index = 0;
        for(T item : listOfAll) {
            // Walks the whole collection and keeps indices from startAt up to but not including
            // startAt + limit; for a, b, c, d, e with 1 and 2 the result is b, c.
            if(index >= startAt && index < startAt + limit) {
                slice.add(item);
            }
            ++index;
        }
        return slice;
    }

    public static LinkedHashSet<Long> toLongSet(JSONArray jsonArray) {
        LinkedHashSet<Long> list;
        if(jsonArray == null) {
            list = null;
        } else {
            list = new LinkedHashSet<Long>();
            for(int i = 0, length = jsonArray.length(); i < length; ++i) {
                // Non-numeric entries become -1 and duplicates collapse, so the set can be shorter
                // than the array.
                list.add(jsonArray.optLong(i, -1L));
            }
        }
        return list;
    }

    public static <T> ArrayList<T> toList(JSONArray jsonArray) {
        ArrayList<T> list;
        if(jsonArray == null) {
            list = null;
        } else {
            list = new ArrayList<T>();
            for(int i = 0, length = jsonArray.length(); i < length; ++i) {
                // The cast is unchecked, so a wrong element type fails only where an element is
                // later used.
                list.add((T) jsonArray.opt(i));
            }
        }
        return list;
    }
}

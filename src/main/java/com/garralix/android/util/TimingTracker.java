/*
 * Offers clear, add and toString for timing messages. In this code, clear and add leave the list
 * untouched, and toString returns an empty string.
 */
package com.garralix.android.util;

import java.util.ArrayList;
import java.util.List;

public class TimingTracker {

    private final List<String> items = new ArrayList<>();

    public void clear() {
    }

    public void add(String msg) {
    }

    @Override
    public String toString() {
        return "";
    }
}

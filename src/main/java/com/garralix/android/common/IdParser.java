package com.garralix.android.common;

/**
 * Reads ids out of link paths, where a malformed id must open nothing rather than fail.
 */
public class IdParser {

    /**
     * "1234" gives 1234; null, empty or non-numeric text gives -1.
     */
    public static long parseId(String text) {
        if (text != null) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return -1;
    }
}

package com.garralix.android.emojicon.emoji;

/**
 * One emoji, held as the text it is written with. The emoji are drawn by the system font as
 * text, so the string is all there is to it; reactions send the same string to the server.
 */
public class Emojicon {

    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public static Emojicon fromChars(String chars) {
        return new Emojicon(chars);
    }

    /**
     * Builds one emoji per code point, in order, for the category tables.
     */
    static Emojicon[] fromCodePoints(int... codePoints) {
        Emojicon[] result = new Emojicon[codePoints.length];
        for (int i = 0; i < codePoints.length; i++) {
            result[i] = fromCodePoint(codePoints[i]);
        }
        return result;
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}

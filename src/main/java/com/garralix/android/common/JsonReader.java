package com.garralix.android.common;

import android.util.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Streaming reader for API responses, so long lists can be shown item by item while the body is
 * still arriving (see JsonUtils.parseListResult). It reads through android.util.JsonReader and adds
 * nextNumber, which gives numbers the types org.json would give them.
 */
public class JsonReader implements Closeable {
    private final android.util.JsonReader reader;

    public JsonReader(Reader in) {
        reader = new android.util.JsonReader(in);
    }

    public void beginArray() throws IOException {
        reader.beginArray();
    }

    public void endArray() throws IOException {
        reader.endArray();
    }

    public void beginObject() throws IOException {
        reader.beginObject();
    }

    public void endObject() throws IOException {
        reader.endObject();
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public JsonToken peek() throws IOException {
        return reader.peek();
    }

    public String nextName() throws IOException {
        return reader.nextName();
    }

    public String nextString() throws IOException {
        return reader.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return reader.nextBoolean();
    }

    public void nextNull() throws IOException {
        reader.nextNull();
    }

    /**
     * An Integer when the number is whole and fits, a Long when it is whole and larger, and a
     * Double otherwise: 42 gives 42, 3000000000 gives 3000000000L and 1.5 gives 1.5.
     */
    public Number nextNumber() throws IOException {
        String text = reader.nextString();
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long value = Long.parseLong(text);
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return (int) value;
                }
                return value;
            } catch (NumberFormatException e) {
                // too large for a long: read as a double below
            }
        }
        return Double.parseDouble(text);
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}

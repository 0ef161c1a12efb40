package com.garralix.android.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.style.ReplacementSpan;

/**
 * Finds the emoji in a text and gives each one a span that draws it, as text, at the emoji size
 * of the view showing it. Alignment 0 sets the emoji on the bottom of the line, any other value on
 * the text baseline; a spacing of 0 or more adds that many pixels after each emoji (-1 adds none).
 */
public final class EmojiconHandler {

    private static final int VARIATION_SELECTOR = 0xFE0F;
    private static final int ZERO_WIDTH_JOINER = 0x200D;

    private EmojiconHandler() {
    }

    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int spacing) {
        int length = text.length();
        // Spans from an earlier pass are dropped, so the text can be passed through again with
        // other values.
        for (EmojiSpan old : text.getSpans(0, length, EmojiSpan.class)) {
            text.removeSpan(old);
        }
        int i = 0;
        while (i < length) {
            int codePoint = Character.codePointAt(text, i);
            if (!isEmoji(codePoint)) {
                i += Character.charCount(codePoint);
                continue;
            }
            int end = i + Character.charCount(codePoint);
            // A variation selector, or a joiner with the emoji after it, belongs to this emoji.
            while (end < length) {
                int next = Character.codePointAt(text, end);
                if (next == VARIATION_SELECTOR) {
                    end += Character.charCount(next);
                } else if (next == ZERO_WIDTH_JOINER && end + 1 < length && isEmoji(Character.codePointAt(text, end + 1))) {
                    end += 1 + Character.charCount(Character.codePointAt(text, end + 1));
                } else {
                    break;
                }
            }
            text.setSpan(new EmojiSpan(emojiSize, alignment, spacing), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = end;
        }
    }

    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || codePoint == 0x203C || codePoint == 0x2049 || codePoint == 0x2122 || codePoint == 0x2139
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
    }

    /**
     * Draws its characters with the paint of the text at the emoji size.
     */
    static class EmojiSpan extends ReplacementSpan {
        private final int size;
        private final int alignment;
        private final int spacing;

        EmojiSpan(int size, int alignment, int spacing) {
            this.size = size;
            this.alignment = alignment;
            this.spacing = spacing;
        }

        private Paint sized(Paint paint) {
            Paint p = new Paint(paint);
            if (size > 0) {
                p.setTextSize(size);
            }
            return p;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint p = sized(paint);
            if (fm != null) {
                Paint.FontMetricsInt metrics = p.getFontMetricsInt();
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
            return Math.round(p.measureText(text, start, end)) + Math.max(0, spacing);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Paint p = sized(paint);
            float baseline = alignment == 0 ? bottom - p.getFontMetrics().descent : y;
            canvas.drawText(text, start, end, x, baseline, p);
        }
    }
}

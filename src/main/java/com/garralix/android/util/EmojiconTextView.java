/*
 * TextView that passes its text through EmojiconHandler.addEmojis on each setText, using the
 * view's emoji size, alignment and spacing. These three values come from Emojicon XML attributes,
 * or default to the text size, 0 and -1.
 */
package com.garralix.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garralix.android.emojicon.EmojiconHandler;
import com.garralix.android.emojicon.R;
import com.garralix.android.views.components.TextViewBody;

public class EmojiconTextView extends TextViewBody {
    private int emojiAlignment = 0;
    private int emojiSize;
    private int emojiSpacing = -1;

    public EmojiconTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            this.emojiSize = (int) getTextSize();
        } else {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            this.emojiSize = (int) ta.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            this.emojiAlignment = ta.getInteger(R.styleable.Emojicon_emojiconAlignment, 0);
            this.emojiSpacing = ta.getInteger(R.styleable.Emojicon_emojiconSpacing, -1);
            ta.recycle();
        }
        // Text set during the superclass constructor was handled before these fields held their
        // values, so it is run through setText again with them.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // null is treated as empty text so the handler always gets a builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        EmojiconHandler.addEmojis(getContext(), builder, this.emojiSize, this.emojiAlignment, this.emojiSpacing);
        super.setText(builder, type);
    }

    public void setEmojiconSize(int pixels) {
        // Only later setText calls use the new size; text already shown keeps its old emoji size.
        this.emojiSize = pixels;
    }
}

package com.garralix.android.emojicon;

import android.content.Context;

import com.garralix.android.emojicon.emoji.Emojicon;

/**
 * Told of every emoji tapped in a grid, so that it can be kept among the recents.
 */
public interface EmojiconClickListener {
    void onEmojiconClicked(Context context, Emojicon emojicon);
}

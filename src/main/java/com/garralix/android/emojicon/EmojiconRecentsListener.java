package com.garralix.android.emojicon;

/**
 * The owner of a set of emoji grids (the dialog or the popup): a grid asks it, at each tap, for
 * the listener that the tapped emoji goes to, so a listener set later still gets it.
 */
public interface EmojiconRecentsListener {
    EmojiconGridView.EmojiSelectListener getEmojiSelectListener();
}

package com.garralix.android.emojicon;

import android.content.Context;

import com.garralix.android.emojicon.emoji.Emojicon;

/**
 * The first picker page: the recently picked emoji. Every emoji tapped on the other pages comes
 * here through onEmojiconClicked, is stored in EmojiconRecentsManager and shown first.
 */
public class EmojiconRecentsPage extends EmojiconGridView implements EmojiconClickListener {

    /**
     * The emoji array is not used: the page always shows the stored recents.
     */
    public EmojiconRecentsPage(Context context, Emojicon[] emojicons, EmojiconClickListener recents, EmojiconRecentsListener owner) {
        super(context, null, recents, owner);
        this.emojicons.addAll(EmojiconRecentsManager.getInstance(context).getRecents());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEmojiconClicked(Context context, Emojicon emojicon) {
        EmojiconRecentsManager manager = EmojiconRecentsManager.getInstance(context);
        manager.push(emojicon);
        emojicons.clear();
        emojicons.addAll(manager.getRecents());
        adapter.notifyDataSetChanged();
    }
}

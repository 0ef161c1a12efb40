/*
 * Loads the recents once, when the single shared instance is first built, by splitting the stored
 * string on the delimiter; from then on the in-memory list is what counts, and each push writes
 * the whole list back as one string. The page number is not cached: it is read from and written to
 * preferences on every call. Callers get copies of the list, so only push changes it.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garralix.android.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently picked emoji, newest first, and the picker page last shown. Both are kept in
 * shared preferences, so the next picker opens where the last one was left.
 */
public class EmojiconRecentsManager {

    private static final String PREFERENCE_NAME = "emojicon";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String PREF_PAGE = "recent_page";
    private static final String DELIMITER = "~";
    /**
     * push trims the list to this many entries, dropping the oldest from the end.
     */
    private static final int MAX_RECENTS = 40;

    private static EmojiconRecentsManager instance;

    private final SharedPreferences prefs;
    private final List<Emojicon> recents = new ArrayList<>();

    private EmojiconRecentsManager(Context context) {
        // Holding the application context keeps the shared instance from keeping the activity that
        // first asked for it.
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_RECENTS, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String emoji : stored.split(DELIMITER)) {
                // Empty pieces are skipped, so "a~~b" gives two entries, not three.
                if (!emoji.isEmpty()) {
                    recents.add(Emojicon.fromChars(emoji));
                }
            }
        }
    }

    /**
     * The first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized EmojiconRecentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiconRecentsManager(context);
        }
        return instance;
    }

    public int getRecentPage() {
        // With nothing stored yet this gives 0, the first page.
        return prefs.getInt(PREF_PAGE, 0);
    }

    public void setRecentPage(int page) {
        prefs.edit().putInt(PREF_PAGE, page).apply();
    }

    public int size() {
        return recents.size();
    }

    public List<Emojicon> getRecents() {
        // A copy, so a page showing it can clear and refill its own list freely.
        return new ArrayList<>(recents);
    }

    /**
     * Moves the emoji to the front (adding it if new) and drops the oldest beyond the limit.
     */
    public void push(Emojicon emojicon) {
        // Emojicon.equals compares the strings, so a re-picked emoji moves instead of appearing
        // twice: [b, a, c] after push(a) becomes [a, b, c].
        recents.remove(emojicon);
        recents.add(0, emojicon);
        while (recents.size() > MAX_RECENTS) {
            recents.remove(recents.size() - 1);
        }
        // Joins with the delimiter only between entries, so [a, b] is stored as "a~b" with no
        // trailing delimiter.
        StringBuilder sb = new StringBuilder();
        for (Emojicon e : recents) {
            if (sb.length() > 0) {
                sb.append(DELIMITER);
            }
            sb.append(e.getEmoji());
        }
        prefs.edit().putString(PREF_RECENTS, sb.toString()).apply();
    }
}

/*
 * Keeps an in-memory, process-wide index of reactions, keyed first by item type and then by id as
 * a string, and applies reaction toggles to item JSON. loadReactions fills the index from the
 * server and replaces it wholesale. updateReaction and toggleReaction flip single entries locally,
 * and hasReaction and isReacted read them. Items map to a (type, id) key through getCacheKeyFor.
 * applyReaction edits the item's own count or user list, updates the index only in the count form,
 * and broadcasts the change through an executor.
 */
package com.garralix.android.util;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionCache {

    /**
     * Maps type to id string to a set of strings. It stays null until getCache or a successful
     * load creates it, and goes back to null after a failed load.
     */
    static HashMap<String, HashMap<String, HashSet<String>>> cache;

    /**
     * Cleared by clearCache and by a failed load. Together with a non-null cache, it makes
     * loadReactions skip the request.
     */
    static boolean loaded = false;

    /**
     * Empties the existing maps rather than replacing them, and resets loaded so the next
     * loadReactions fetches again.
     */
    public static void clearCache() {
        if (cache != null) {
            cache.clear();
        }
        loaded = false;
    }

    /**
     * Only writes the emoji into the item under "_currentEmojiReaction"; the index is not touched.
     */
    public static void setCurrentReaction(final JSONObject item, final String emoji) {
        try {
            item.put("_currentEmojiReaction", emoji);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Fetches only for a logged-in user, and only unless a cache exists and is marked loaded. The
     * response is read as an object of types, each an object of ids, each an array of strings, and
     * every non-empty string is added to that id's set.
     */
    public static void loadReactions(final Context context) {
        if(cache != null && loaded) {
            return;
        }
        if (SessionManager.getInstance().isLoggedIn()) {
            loaded = true;
            ApiHelper.getUnsecured("/api/secure/reaction/list-by-user.json").enqueue(new ContextApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    try {
                        // Builds the result in a local map and assigns it at the end, so readers
                        // never see a half-filled index. Any local toggles made during the request
                        // are overwritten.
                        HashMap<String, HashMap<String, HashSet<String>>> cache = new HashMap<>();
                        JSONObject object = response.getResult();
                        if (object != null) {
                            Iterator<String> iterator = object.keys();
                            while (iterator.hasNext()) {
                                String type = iterator.next();
                                JSONObject typeObj = object.optJSONObject(type);
                                if (typeObj != null) {
                                    HashMap<String, HashSet<String>> typeMap = cache.get(type);
                                    if (typeMap == null) {
                                        typeMap = new HashMap<>();
                                    }
                                    Iterator<String> typeIterator = typeObj.keys();
                                    while (typeIterator.hasNext()) {
                                        String id = typeIterator.next();
                                        JSONArray array = typeObj.optJSONArray(id);
                                        if (array != null) {
                                            int length = array.length();
                                            HashSet<String> set = typeMap.get(id);
                                            if (set == null) {
                                                set = new HashSet<>();
                                            }
                                            for (int i = 0; i < length; i++) {
                                                String userId = array.optString(i, null);
                                                if (!TextUtils.isEmpty(userId)) {
                                                    set.add(userId);
                                                }
                                            }
                                            typeMap.put(id, set);
                                        }
                                    }
                                    cache.put(type, typeMap);
                                }
                            }
                            // Listeners are notified only when the result object was present. A
                            // null result still installs an empty index below.
                            BroadcastManagerHelper.triggerReactionsManagerUpdated(context);
                        }
                        ReactionCache.cache = cache;
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }

                @Override
                public void onError(ApiResponse response) {
                    // Here cache is the static field, so the next call starts over from nothing.
                    loaded = false;
                    cache = null;
                }
            });
        }
    }

    //toggle reaction of item in cache
    public static void toggleReaction(final JSONObject originalItem, final String emoji) {
        if (originalItem != null) {
            Pair<String, Long> key = getCacheKey(originalItem);
            ReactionCache.updateReaction(key.first, key.second, emoji);
        }
    }

    //update reaction in cache
    public static void updateReaction(final String type, final long id, final String emoji) {
        // Ignores an empty type, or an id of 0 or less, which is what items missing those fields
        // produce. Otherwise it adds the emoji if absent and removes it if present, creating the
        // type and id entries on demand.
        if (TextUtils.isEmpty(type) || id <= 0) {
            return;
        }
        if (ReactionCache.isReacted(type, id, emoji)) {
            ReactionCache.getCacheForKey(type, Long.toString(id)).remove(emoji);
        } else {
            ReactionCache.getCacheForKey(type, Long.toString(id)).add(emoji);
        }
    }

    /**
     * Never returns null; creates an empty index on first use.
     */
    public static HashMap<String, HashMap<String, HashSet<String>>> getCache() {
        if (cache == null) {
            cache = new HashMap<>();
        }
        return cache;
    }

    public static HashMap<String, HashSet<String>> getCacheForType(final String type) {
        HashMap<String, HashSet<String>> result = getCache().get(type);
        if(result == null) {
            result = new HashMap<>();
            getCache().put(type, result);
        }
        return result;
    }

    /**
     * Returns the live set for the key, creating and storing empty maps and sets along the way, so
     * adding to the returned set changes the index.
     */
    public static HashSet<String> getCacheForKey(final String type, final String idStr) {
        HashSet<String> result = getCacheForType(type).get(idStr);
        if(result == null) {
            result = new HashSet<>();
            getCacheForType(type).put(idStr, result);
        }
        return result;
    }

    public static boolean hasReaction(final JSONObject item, final String emoji) {
        boolean result = false;
        if (item != null) {
            Pair<String, Long> key = getCacheKey(item);
            result = ReactionCache.isReacted(key.first, key.second, emoji);
        }
        return result;
    }

    /**
     * HashSet order is unspecified, so with several reactions "first" can be any one of them.
     * Returns null when the item has no cached reactions.
     */
    public static String getFirstReaction(final JSONObject item) {
        String result = null;
        HashSet<String> reactions = ReactionCache.getReactionSet(item);
        if (reactions != null) {
            Iterator<String> iterator = reactions.iterator();
            if (iterator.hasNext()) {
                result = iterator.next();
            }
        }
        return result;
    }

    /**
     * Unlike getCacheForKey, this never creates entries and returns null for an unknown key. The
     * returned set is the cached one, not a copy.
     */
    public static HashSet<String> getReactionSet(final JSONObject item) {
        HashSet<String> result = null;
        Pair<String, Long> key = getCacheKey(item);
        if (key.first != null && key.second != null) {
            HashMap<String, HashSet<String>> typeCache = getCache().get(key.first);
            if (typeCache != null) {
                result = typeCache.get(key.second.toString());
            }
        }
        return result;
    }

    public static Pair<String, Long> getCacheKey(final JSONObject item) {
        return getCacheKeyFor(item, true);
    }

    /**
     * For "craft_item", the key uses rootId, and the type becomes "craft_item_root" when isRoot is
     * set. {"type":"craft_item","id":12,"rootId":7} gives ("craft_item_root", 7), or
     * ("craft_item", 7) with isRoot false. Other types use their own id. Missing fields give ""
     * and 0, which the lookups reject.
     */
    public static Pair<String, Long> getCacheKeyFor(final JSONObject item, final boolean isRoot) {
        String type = item.optString("type");
        long id;
        if("craft_item".equals(type)) {
            if(isRoot) {
                type = "craft_item_root";
            }
            id = item.optLong("rootId");
        } else {
            id = item.optLong("id");
        }
        return Pair.create(type, id);
    }

    /**
     * False when there is no cache, when type or emoji is empty, or when id is 0 or less.
     * Otherwise true only if that emoji is in the set for the type and id.
     */
    public static boolean isReacted(final String type, final long id, final String emoji) {
        boolean result = false;
        if (cache == null) {
            return false;
        }
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (id <= 0) {
            return false;
        }
        if (TextUtils.isEmpty(emoji)) {
            return false;
        }
        HashMap<String, HashSet<String>> typeCache = cache.get(type);
        if (typeCache != null) {
            HashSet<String> idCache = typeCache.get(Long.toString(id));
            if (idCache != null) {
                if (idCache.contains(emoji)) {
                    result = true;
                }
            }
        }
        return result;
    }

    //Toggle emoji reaction of user userId on originalItem; returns whether it had already been reacted
    public static boolean applyReaction(final JSONObject originalItem, final long userId, final String emoji) {
        boolean result = false;
        try {
            JSONObject reactionsObj;
            boolean isReactionCount = false;
            // Handles two item shapes: "reactionsCount" maps each emoji to a count, and
            // "reactions" maps each emoji to an array of user ids.
            if (originalItem.has("reactionsCount")) {
                reactionsObj = originalItem.optJSONObject("reactionsCount");
                isReactionCount = true;
            } else {
                reactionsObj = originalItem.optJSONObject("reactions");
            }
            // A missing or non-object value is replaced by an empty object stored under
            // "reactions".
            if (reactionsObj == null) {
                reactionsObj = new JSONObject();
                originalItem.put("reactions", reactionsObj);
            }
            if (isReactionCount) {
                // In the count form, the previous state comes from the index, because the item
                // holds no user list.
                result = hasReaction(originalItem, emoji);
                if (reactionsObj.has(emoji)) {
                    // An already-reacted count of 3 becomes 2, and a count of 1 becomes 0, never
                    // going negative. An unreacted count of 3 becomes 4.
                    int reactionCount = reactionsObj.optInt(emoji);
                    if (result) {
                        if (reactionCount > 1) {
                            reactionCount--;
                        } else {
                            reactionCount = 0;
                        }
                    } else {
                        reactionCount++;
                    }
                    reactionsObj.put(emoji, reactionCount);
                } else {
                    // A missing count with no prior reaction starts at 1. A missing count with a
                    // prior reaction is left absent.
                    if (!result) {
                        reactionsObj.put(emoji, 1);
                    }
                }
                // Flips the index so it matches the count just written.
                toggleReaction(originalItem, emoji);
            } else {
                // The list form does not touch the index. Whether the user's own id is in the
                // array decides the prior state.
                JSONArray userReactions = reactionsObj.optJSONArray(emoji);
                if (userReactions == null) {
                    userReactions = new JSONArray();
                    reactionsObj.put(emoji, userReactions);
                }
                int length = userReactions.length();
                if (length <= 0) {
                    userReactions.put(userId);
                    result = false;
                } else {
                    result = false;
                    JSONArray newUserReactions = new JSONArray();
                    // Rebuilds the array without userId: [5, 9] with userId 9 gives [5] and true,
                    // while userId 4 gives [5, 9, 4] and false. Entries that are not numbers are
                    // copied as -1, and a userId of 0 or less is never counted as found.
                    for (int i = 0; i < length; i++) {
                        long uid = userReactions.optLong(i, -1);
                        if (uid > 0 && uid == userId) {
                            result = true;
                        } else {
                            newUserReactions.put(uid);
                        }
                    }
                    if (!result) {
                        newUserReactions.put(userId);
                    }
                    reactionsObj.put(emoji, newUserReactions);
                }
            }
            // A final copy for the runnable, carrying the state from before this toggle.
            final boolean wasReacted = result;
            // The broadcast is queued on CraftApplication.singleExecutor instead of running on the
            // calling thread, and it receives the same item object.
            CraftApplication.singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    BroadcastManagerHelper.triggerToggleReaction(CraftApplication.getInstance(), originalItem, emoji, wasReacted);
                }
            });
        } catch (Exception ex) {
            // On any failure, the result reached so far is returned, and the broadcast may not
            // have been queued.
            CrashReporter.logException(ex);
        }
        return result;
    }


}

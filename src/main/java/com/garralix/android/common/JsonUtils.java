/*
 * Helpers for org.json data: reading and toggling per-user reactions, matching and locating items
 * by id, converting arrays to sets, lists and strings, and streaming parses of response payloads.
 * The parse methods pull values from the reader one at a time through readValue, readObject and
 * readArrayWithCallback, and build JSONObject trees as they go. Each list item, extras block and
 * finished array is passed to a ParseCallback as soon as it is read. Each top-level parse swallows
 * exceptions, so the caller gets whatever was built before a failure, and onComplete still fires.
 * Mutating helpers such as toggleReaction and findInArray change the passed objects in place.
 */
package com.garralix.android.common;

import android.text.TextUtils;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.util.JsonToken.BEGIN_ARRAY;
import static android.util.JsonToken.BEGIN_OBJECT;
import static android.util.JsonToken.BOOLEAN;
import static android.util.JsonToken.NULL;
import static android.util.JsonToken.NUMBER;
import static android.util.JsonToken.STRING;

public class JsonUtils {

    /**
     * In preview mode, draft languages come before published ones, so a tag present in both lists
     * appears twice. Otherwise only approved languages are returned. A missing languages object
     * yields an empty list.
     */
    public static ArrayList<String> getLanguages(JSONObject article, boolean preview) {
        ArrayList<String> languages = new ArrayList<String>();
        JSONObject languagesJson = article.optJSONObject("languages");
        if (languagesJson != null) {
            if (preview) {
                addStrings(languagesJson, "draft", languages);
                addStrings(languagesJson, "published", languages);
            } else {
                addStrings(languagesJson, "approved", languages);
            }
        }

        return languages;
    }

    public static boolean hasLong(String name, JSONObject json, long value) {
        if (json == null)
            return false;

        // A missing or non-numeric value reads as -1, so hasLong(name, json, -1) is true when the
        // field is absent.
        long jsonValue = json.optLong(name, -1L);
        return jsonValue == value;
    }

    public static boolean isSameItem(JSONObject item1, JSONObject item2) {
        // we use 0 as the default value for testing the first item id and -1 for the second
        // so that two items both missing an id don't count as the same
        //
        return item1 != null && item2 != null &&
            (item1.optLong("id", 0) == item2.optLong("id", -1) ||
                item1.optLong("offlineId", 0) == item2.optLong("offlineId", -1));
    }

    public static boolean isOwner(JSONObject item, JSONObject user) {
        boolean result = false;
        if (user != null && item != null) {
            JSONObject owner = item.optJSONObject("user");
            // A missing owner id defaults to -1 and a missing user id to 0, so two objects that
            // both lack an id never match.
            if (owner != null && owner.optLong("id", -1) == user.optLong("id")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks up the array named type under reactions and checks whether it holds userId. A missing
     * article, reactions object or array gives false.
     */
    public static boolean hasReaction(JSONObject article, long userId, String type) {
        boolean result = false;
        if (article != null) {
            JSONObject reactions = article.optJSONObject("reactions");
            if (reactions != null) {
                JSONArray reactionsList = reactions.optJSONArray(type);
                result = containsId(reactionsList, userId);
            }
        }
        return result;
    }

    public static boolean containsId(JSONArray array, long id) {
        boolean result = false;
        if (array != null) {
            int length = array.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    // Only positive ids can match because non-numeric entries read as -1. So
                    // containsId with an id of 0 or a negative id always returns false.
                    long listId = array.optLong(i, -1);
                    if (listId > 0 && listId == id) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when userId was removed and false when it was added. The reactions object and
     * the type array are created on first use. Exceptions are printed, and the return value then
     * reflects only what happened before the failure.
     */
    public static boolean toggleReaction(JSONObject article, long userId, String type) {
        boolean removed = false;
        try {
            JSONObject reactionsJson = article.optJSONObject("reactions");
            if (reactionsJson == null) {
                reactionsJson = new JSONObject();
                article.put("reactions", reactionsJson);
            }
            JSONArray reactionsList = reactionsJson.optJSONArray(type);
            if (reactionsList == null) {
                reactionsList = new JSONArray();
                reactionsJson.put(type, reactionsList);
            }

            // Toggle approval: if the list had the user in it, we remove them; otherwise
            // we add them.
            //
            int originalLength = reactionsList.length();
            // For a non-empty list a new array is built and stored under type, so a caller holding
            // the old JSONArray won't see the change. Every entry equal to userId is dropped.
            // Example: [5,7] with userId 7 becomes [5] and the method returns true; with userId 9
            // the list becomes [5,7,9] and the method returns false.
            if (originalLength > 0) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < originalLength; i++) {
                    long listId = reactionsList.optLong(i, -1);
                    if (listId > 0 && listId == userId) {
                        removed = true;
                    } else {
                        newArray.put(listId);
                    }
                }
                if (!removed) {
                    newArray.put(userId);
                }
                reactionsList = newArray;
                reactionsJson.put(type, reactionsList);
            } else {
                // An empty list is appended to in place, so the array already stored under type
                // receives the id.
                reactionsList.put(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return removed;
    }

    public static boolean setReactions(JSONObject article, JSONObject reactions, String type) {
        return putObjectField(article, reactions, type, "reactions");
    }

    /**
     * Stores field under fieldName and returns true. A null article or null field leaves article
     * unchanged and returns false.
     */
    public static boolean putObjectField(JSONObject article, JSONObject field, String type, String fieldName) {
        boolean result = false;
        if (article != null && field != null) {
            try {
                article.put(fieldName, field);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Event sink for the streaming parsers. onItem receives object elements of a parsed list,
     * onExtras an extras object, and onArrayParsed a finished array. onComplete always comes last,
     * once per parse, with the possibly partial result.
     */
    public static interface ParseCallback {
        public void onListStart(String property);
        public void onArrayParsed(JSONArray array);
        public void onExtras(JSONObject extrasObject);
        public void onItem(JSONObject item);

        /**
         * Called once parsing has ended, with whatever was parsed.
         * @param result The resulting JSONObject
         */
        public void onComplete(JSONObject result);
    }

    /**
     * Parses a payload shaped like {result:{sections:[{..., page:{list:[...]}}]}}. Each object in
     * a section's page list is passed to onItem with a section field added. A section whose list
     * is empty instead reports one placeholder item. Once the sections array closes, it is stored
     * and sent to onArrayParsed. All other members, at any level, are read generically and kept
     * where they were found.
     */
    public static JSONObject parseSectionedResult(JsonReader reader, final ParseCallback callback) {
        JSONObject result = new JSONObject();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                final String name = reader.nextName();

                if ("result".equals(name)) {
                    if (reader.peek() == BEGIN_OBJECT) {
                        JSONObject json = new JSONObject();
                        reader.beginObject();
                        while(reader.hasNext()) {
                            String jsonName = reader.nextName();
                            if ("sections".equals(jsonName)) {
                                if (reader.peek() == BEGIN_ARRAY) {
                                    JSONArray array = new JSONArray();
                                    reader.beginArray();
                                    while(reader.hasNext()) {
                                        if (reader.peek() == BEGIN_OBJECT) {
                                            JSONObject item = new JSONObject();
                                            reader.beginObject();
                                            while(reader.hasNext()) {
                                                String itemName = reader.nextName();
                                                if ("page".equals(itemName)) {
                                                    if (reader.peek() == BEGIN_OBJECT) {
                                                        JSONObject page = new JSONObject();
                                                        reader.beginObject();
                                                        while(reader.hasNext()) {
                                                            String pageName = reader.nextName();
                                                            if ("list".equals(pageName)) {
                                                                if (reader.peek() == BEGIN_ARRAY) {
                                                                    if (callback != null)
                                                                        callback.onListStart(name);

                                                                    // The snapshot holds only the members read before
                                                                    // page, because item is still being filled. The copy
                                                                    // is shallow, so nested values are shared with item.
                                                                    final JSONObject section = JsonUtils.copyObject(item);
                                                                    // The wrapper forwards only onItem, adding the
                                                                    // section to each object. The outer callback's other
                                                                    // hooks are not called for list contents.
                                                                    JSONArray list = readArrayWithCallback(reader, new ParseCallback() {
                                                                        @Override
                                                                        public void onListStart(String property) {
                                                                        }

                                                                        @Override
                                                                        public void onArrayParsed(JSONArray array) {

                                                                        }

                                                                        @Override
                                                                        public void onExtras(JSONObject extras) {

                                                                        }

                                                                        @Override
                                                                        public void onItem(JSONObject item) {
                                                                            try {
                                                                                // Every item in the list gets a reference to the
                                                                                // same section object, not its own copy.
                                                                                item.put("section", section);
                                                                                if (callback != null)
                                                                                    callback.onItem(item);
                                                                            }
                                                                            catch (Exception e) {
                                                                                // Ignore
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onComplete(JSONObject result) {

                                                                        }
                                                                    });

                                                                    if (list == null) {
                                                                        list = new JSONArray();
                                                                    }

                                                                    // If the list is empty (and is not null, since it was initialized above),
                                                                    // then we report a placeholder item for the section.
                                                                    //
                                                                    if (list != null) {
                                                                        if (list.length() == 0) {
                                                                            // Example: an empty list in a section with
                                                                            // languageTag "en" reports {section,
                                                                            // languageTag:"en", type:"placeholder"}, and a
                                                                            // missing tag becomes an empty string. The
                                                                            // placeholder only reaches the callback; the stored
                                                                            // list stays empty.
                                                                            JSONObject placeholder = new JSONObject();
                                                                            placeholder.put("section", section);
                                                                            placeholder.putOpt("languageTag", section.optString("languageTag", ""));
                                                                            placeholder.putOpt("type", "placeholder");
                                                                            if (callback != null)
                                                                                callback.onItem(placeholder);
                                                                        }
                                                                        page.putOpt(pageName, list);
                                                                    }
                                                                } else {
                                                                    // A list member that is not an array is stored as a
                                                                    // plain value and fires no callbacks.
                                                                    page.putOpt(pageName, readValue(reader));
                                                                }
                                                            } else {
                                                                page.putOpt(pageName, readValue(reader));
                                                            }
                                                        }
                                                        reader.endObject();
                                                        item.putOpt("page", page);
                                                    } else {
                                                        item.putOpt(itemName, readValue(reader));
                                                    }
                                                } else {
                                                    item.putOpt(itemName, readValue(reader));
                                                }
                                            }
                                            reader.endObject();
                                            array.put(item);
                                        } else {
                                            // Section entries that are not objects are kept as
                                            // plain values and skip page handling.
                                            array.put(readValue(reader));
                                        }
                                    }

                                    reader.endArray();

                                    json.put("sections", array);
                                    if (callback != null) {
                                        callback.onArrayParsed(array);
                                    }
                                } else {
                                    json.putOpt(jsonName, readValue(reader));
                                }
                            } else {
                                json.putOpt(jsonName, readValue(reader));
                            }
                        }
                        reader.endObject();
                        result.putOpt("result", json);
                    } else {
                        result.putOpt(name, readValue(reader));
                    }
                } else {
                    result.putOpt(name, readValue(reader));
                }
            }
            reader.endObject();
        }
        catch (Exception e) {
            // Ignore exceptions; whatever was parsed so far is still returned.
        }
        // onComplete runs even after a parse failure, receiving the result built up to that point.
        if (callback != null)
            callback.onComplete(result);

        return result;
    }

    /**
     * Parses {extras:{...}, result:[...]}. An extras object goes to onExtras, and every object in
     * a result array goes to onItem. A result that is not an array, and every other member, is
     * read generically. onListStart and onArrayParsed are never called here.
     */
    public static JSONObject parseExtrasResult(JsonReader reader, ParseCallback callback) {
        JSONObject result = new JSONObject();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                final String name = reader.nextName();
                if ("extras".equals(name)) {
                    Object value = readValue(reader);
                    // An extras value that is not an object is still stored but is not reported.
                    if (value != null && value instanceof JSONObject) {
                        callback.onExtras((JSONObject)value);
                    }
                    result.putOpt(name, value);
                }
                else if ("result".equals(name) && reader.peek() == BEGIN_ARRAY) {
                    result.putOpt(name, readArrayWithCallback(reader, callback));
                } else{
                    result.putOpt(name, readValue(reader));
                }
            }
            reader.endObject();
        }
        catch (Exception e) {
            // Ignore exceptions; whatever was parsed so far is still returned.
        }
        if (callback != null)
            callback.onComplete(result);

        return result;
    }

    /**
     * Parses {extras:{...}, result:{list:[...]}}. It reports the extras object, then
     * onListStart("list"), then each object item, and finally the finished list through
     * onArrayParsed.
     */
    public static JSONObject parseListResult(JsonReader reader, ParseCallback callback) {
        JSONObject result = new JSONObject();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                final String name = reader.nextName();
                if ("extras".equals(name)) {
                    Object value = readValue(reader);
                    if (callback != null && value instanceof JSONObject) {
                        callback.onExtras((JSONObject)value);
                    }
                    result.putOpt(name, value);
                }
                else if ("result".equals(name)) {
                    if (reader.peek() == BEGIN_OBJECT) {
                        JSONObject json = new JSONObject();
                        reader.beginObject();
                        while(reader.hasNext()) {
                            final String jsonName = reader.nextName();
                            if ("list".equals(jsonName)) {
                                if (callback != null)
                                    callback.onListStart(jsonName);

                                // A list value that is not an array makes readArrayWithCallback
                                // throw, which ends the whole parse through the outer catch.
                                JSONArray array = readArrayWithCallback(reader, callback);

                                json.putOpt(jsonName, array);

                                if (callback != null) {
                                    callback.onArrayParsed(array);
                                }

                            } else {
                                json.putOpt(jsonName, readValue(reader));
                            }
                        }
                        reader.endObject();
                        result.putOpt(name, json);
                    } else {
                        result.putOpt(name, readValue(reader));
                    }
                }
                else {
                    result.putOpt(name, readValue(reader));
                }
            }
            reader.endObject();
        }
        catch (Exception e) {
            // Ignore exceptions; whatever was parsed so far is still returned.
        }

        if (callback != null)
            callback.onComplete(result);

        return result;
    }

    /**
     * Reads one object member by member. Members whose value is JSON null or an unhandled token
     * are left out, because putOpt skips null values.
     */
    public static JSONObject readObject(JsonReader reader) throws Exception {
        JSONObject result = new JSONObject();
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            result.putOpt(name, readValue(reader));
        }
        reader.endObject();
        return result;
    }

    public static JSONArray readArray(JsonReader reader) throws Exception {
        return readArrayWithCallback(reader, null);
    }

    /**
     * Null values are dropped rather than stored, so indices shift: [1,null,2] becomes [1,2].
     * onItem fires for each object element before it is added. Objects inside nested arrays are
     * not reported, because readValue reads those arrays without a callback.
     */
    public static JSONArray readArrayWithCallback(JsonReader reader, ParseCallback callback) throws Exception {
        JSONArray result = new JSONArray();
        reader.beginArray();

        while(reader.hasNext()) {
            Object value = readValue(reader);
            if (value != null) {
                if (callback != null && value instanceof JSONObject) {
                    callback.onItem((JSONObject)value);
                }
                result.put(value);
            }
        }

        reader.endArray();

        return result;
    }

    /**
     * Maps the next token to a Java value: a string, boolean, number, JSONObject or JSONArray. A
     * null or any other token is consumed and null is returned, so the reader advances past
     * exactly one value in every case.
     */
    public static Object readValue(JsonReader reader) throws Exception {
        Object value = null;
        JsonToken token = reader.peek();
        if (STRING.equals(token)) {
            value = reader.nextString();
        }
        else if (BOOLEAN.equals(token)) {
            value = reader.nextBoolean();
        }
        else if (NUMBER.equals(token)) {
            value = reader.nextNumber();
        }
        else if (BEGIN_OBJECT.equals(token)) {
            value = readObject(reader);
        }
        else if (BEGIN_ARRAY.equals(token)) {
            value = readArray(reader);
        }
        else if (reader.peek() == NULL) {
            reader.nextNull();
        }
        else {
            reader.skipValue();
        }

        return value;
    }

    /**
     * Keeps only object elements, so the result can be shorter than the array. A null array gives
     * null.
     */
    public static ArrayList<JSONObject> toObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> result = null;
        if (jsonArray == null) {
            result = null;
        }
        else {
            int count = jsonArray.length();
            result = new ArrayList<JSONObject>(count);
            for(int i = 0; i < count; i++) {
                JSONObject value = jsonArray.optJSONObject(i);
                if (value != null)
                    result.add(value);
            }
        }

        return  result;
    }

    /**
     * This is a shallow copy: nested objects and arrays are shared with the source.
     */
    public static JSONObject copyObject(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        copyFields(jsonObject, result);
        return result;
    }
    /**
     * Appends each element of from to the end of to and leaves from unchanged.
     */
    public static void appendAll(JSONArray from, JSONArray to) {
        int count = from.length();
        for(int i = 0; i < count; i++) {
            to.put(from.opt(i));
        }
    }

    /**
     * Copies each value by reference. Keys already in toObject are overwritten, and keys found
     * only in toObject are kept.
     */
    public static void copyFields(JSONObject fromObject, JSONObject toObject) {
        try {
            Iterator iterator = fromObject.keys();
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                toObject.putOpt(key, fromObject.opt(key));
            }
        }
        catch(JSONException ex) {
            // Ignore
        }
    }

    public static void clearKeys(JSONObject json) {
        try {
            // Collect the keys first so that removing them doesn't disturb the iteration
            List<String> keys = new ArrayList<String>();
            Iterator iterator = json.keys();
            while(iterator.hasNext()) {
                keys.add((String)iterator.next());
            }
            for (String key : keys) {
                json.remove(key);
            }
        }
        catch (Exception e) {
            // Ignore
        }
    }

    public static Set<Long> toLongSet(JSONArray array) {
        // Keeps insertion order and the first occurrence of each value. Non-numeric entries become
        // 0, so [3,"x",3] gives {3, 0}.
        Set<Long> result = new LinkedHashSet<Long>(array.length());
        addLongs(array, result);
        return result;
    }

    public static void addLongs(JSONArray array, Set<Long> result) {
        if (array != null) {
            int length = array.length();
            for(int i = 0; i < length; i++) {
                Long id = array.optLong(i);
                if (id != null) {
                    result.add(id);
                }
            }
        }
    }
    public static Set<String> toStringSet(JSONArray array) {
        Set<String> result = null;
        if (array == null) {
            result = null;
        }
        else {
            // Each element is stored in its string form, without duplicates and in first-seen
            // order.
            result = new LinkedHashSet<String>(array.length());
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String id = array.optString(i);
                if (id != null) {
                    result.add(id);
                }
            }
        }

        return result;
    }

    /**
     * Returns a new array and leaves the input untouched. Non-object elements are dropped first,
     * so index counts only object elements, and an out-of-range index throws.
     */
    public static JSONArray removeAt(int index, JSONArray array) {
        List<JSONObject> list = JsonUtils.toObjectList(array);
        list.remove(index);

        JSONArray newArray = new JSONArray();
        for(JSONObject item : list) {
            newArray.put(item);
        }

        return newArray;
    }

    /**
     * Comma-joins the string form of each element and skips empty ones: ["a","",3] gives "a,3".
     */
    public static String joinStrings(JSONArray array) {
        int count = array.length();
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < count; i++) {
            String value = array.opt(i).toString();
            if (!TextUtils.isEmpty(value)) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(value);
            }
        }

        return builder.toString();
    }

    public static void putLongIfAbsent(JSONObject json, String name, long value) {
        try {
            // Missing, non-numeric, zero and negative values all count as absent. So {"id":0} is
            // overwritten, while {"id":4} is kept.
            long existingValue = json.optLong(name, -1);
            if (existingValue <= 0)
                json.put(name, value);
        }
        catch (JSONException e) {
            // Ignore
        }
    }

    public static JSONArray toJsonArray(Collection values) {
        return toJsonArray(values, false);
    }

    /**
     * Iterates while holding the collection's monitor, which is the same lock that
     * Collections.synchronized wrappers use. Null elements are skipped. When toStrings is true,
     * each value's toString is stored instead of the value.
     */
    public static JSONArray toJsonArray(Collection values, boolean toStrings) {
        JSONArray result = new JSONArray();
        if (values != null) {
            synchronized (values) {
                for (Object value : values) {
                    if (value != null) {
                        if (toStrings)
                            result.put(value.toString());
                        else
                            result.put(value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the non-empty elements of the array stored under key as string values directly to a collection.
     */
    public static void addStrings(JSONObject json, String key, Collection<String> values) {
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            int length = array.length();
            for(int i = 0; i < length; i++) {
                // Missing or non-string elements are read through optString, and empty results are
                // skipped.
                String value = array.optString(i);
                if (!TextUtils.isEmpty(value))
                    values.add(value);
            }
        }
    }

    /**
     * Finds the item whose idName value equals desiredId within an array, searching the
     * nested arrays named children of each item recursively.
     *
     * @param parent object holding the array under parentName; used when removing
     * @param parentName property name of the array within parent
     * @param children name of the nested array to search in each item
     * @param remove true to replace the containing array in its parent with a copy lacking the item
     * @return the found item, or null
     */
    public static JSONObject findInArray(JSONObject parent, String parentName, JSONArray array, String children, String idName, long desiredId, boolean remove) throws JSONException {
        JSONObject result = null;
        if (array != null) {
            int size = array.length();
            for(int i = 0; i < size; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // The search is depth-first: an item's children are searched before its later
                    // siblings, and the first match wins.
                    if (item.optLong(idName, -1) == desiredId) {
                        if (remove) {
                            // The containing array is replaced in parent by a copy without the
                            // item, so parent must be non-null when remove is true. The original
                            // array object is not modified.
                            parent.put(parentName, JsonUtils.removeAt(i, array));
                        }
                        result = item;
                        break;
                    }
                    else {
                        JSONArray subArray = item.optJSONArray(children);
                        if (subArray != null) {
                            // On recursion the item becomes the parent and children becomes the
                            // property name. Removal therefore replaces the nested array inside
                            // the item that holds it.
                            result = findInArray(item, children, subArray, children, idName, desiredId, remove);
                            if (result != null)
                                break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static float[] toFloatArray(JSONArray array) {
        float[] result = null;
        if (array == null) {
            result = null;
        }
        else {
            int length = array.length();
            result = new float[length];
            for(int i = 0; i < length; i++) {
                // Non-numeric entries become 0, and the result has the same length as the array.
                result[i] = (float)array.optDouble(i, 0);
            }
        }

        return result;
    }

    /**
     * Returns true if the object's "vertical" value is missing or an empty string.
     */
    public static boolean isVerticalEmpty(JSONObject object) {
        // A null object gives false.
        return object == null ? false : "".equals(object.optString("vertical"));
    }

    /**
     * Builds the object {type:"subscribe_switch", subscribed:subscribe}.
     */
    public static JSONObject buildSubscribeSwitch(boolean subscribe) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", "subscribe_switch");
            result.put("subscribed", subscribe);
        } catch (JSONException e) {
        }
        return result;
    }
}

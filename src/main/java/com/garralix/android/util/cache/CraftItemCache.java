/*
 * Keeps crafted items as JSON objects on disk under the "craft_item" directory, with a small index
 * entry per item that holds the fields used for lookups and sorting. Callers get the shared
 * instance through getInstance and store items through the inherited put methods. query,
 * getByRootIds and findByField scan the index and load the full objects through get. The
 * comparator orders items by "lastUpdated", newest first; getIds applies it, and so does the
 * inherited save, which rewrites the index in that order.
 */
package com.garralix.android.util.cache;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CraftItemCache extends JsonObjectCache {
    /**
     * Lazily created by getInstance. FolderCache and LastOpenedCache keep their own instance
     * fields, so getInstance only ever builds a plain CraftItemCache.
     */
    private static CraftItemCache instance = null;
    /**
     * Built on the first getComparator call. LastOpenedCache reuses this field for its own
     * ordering.
     */
    protected Comparator<JSONObject> comparator;

    @Override
    public JSONObject deserialize(byte[] data) {
        return parse(data);
    }

    @Override
    protected String getDirName() {
        return "craft_item";
    }

    /**
     * Copies only the fields used for searching and sorting. A missing number becomes 0, and a
     * missing object or array field is put as null, which org.json leaves out of the entry. The
     * saved index is re-keyed by this "id", so an item without an id is filed under "0".
     */
    @Override
    public JSONObject toIndexEntry(String key, JSONObject t) {
        JSONObject entry = new JSONObject();
        try{
            entry.put("lastUpdated",t.optLong("lastUpdated"));
            entry.put("reactionsCount",t.optJSONObject("reactionsCount"));
            entry.put("published", t.optLong("published"));
            entry.put("personalFolderIds",t.optJSONArray("personalFolderIds"));
            entry.put("rootId",t.optLong("rootId"));
            entry.put("id",t.optLong("id"));
        }catch(Exception e){
            CrashReporter.logException(e);
        }
        return entry;
    }

    /**
     * The unlocked check serves later calls, and the locked re-check keeps two threads from both
     * constructing an instance. It throws before the application exists because construction loads
     * the index from the application's files directory.
     */
    public static CraftItemCache getInstance(){
        CraftItemCache result;
        if (instance != null) {
            result = instance;
        } else {
            synchronized (CraftItemCache.class) {
                if (instance == null) {
                    if (CraftApplication.getInstance() == null) {
                        throw new NullPointerException("Can't get Session instance because application context is null");
                    }
                    instance = new CraftItemCache();
                }
            }
            result = instance;
        }
        return result;
    }

    /**
     * Same as query with no ids, so it returns every indexed item whose object can still be read.
     */
    public ArrayList<JSONObject> getItems(){
        return query(-1, -1);
    }

    // With no positive id given, returns every item; otherwise keeps items not matching the given ids
    public ArrayList<JSONObject> query(long id, long offlineId){
        ArrayList<JSONObject> crafts = new ArrayList<>();
        synchronized (entries) {
            // An item is left out only when it matches every positive id given. With id 5 and
            // offlineId 0, an item with id 5 fails the first test and the second test is skipped,
            // so it is dropped, while every item with another id is returned.
            boolean includeAll = id <= 0 && offlineId <=0;
            for(Map.Entry<String, JSONObject> entry:entries.entrySet()){
                // Reads through get, so each object may be loaded from disk. Keys whose file is
                // missing or unreadable are skipped.
                JSONObject craft = get(entry.getKey());
                if(craft == null){continue;}
                if(includeAll){
                    crafts.add(craft);
                }else {
                    if (id > 0 && craft.optLong("id") != id) {
                        crafts.add(craft);
                        continue;
                    }
                    if (offlineId > 0 && craft.optLong("offlineId") != offlineId) {
                        crafts.add(craft);
                    }
                }
            }
        }
        return crafts;
    }

    /**
     * Finds one item per root id, taking the first index entry whose "rootId" matches. Null ids
     * and ids with no match add nothing, and a null set gives an empty list.
     */
    public ArrayList<JSONObject> getByRootIds(Set<Long> rootIds){
        ArrayList<JSONObject> crafts = new ArrayList<>();
        if(rootIds != null) {
            for (Long rootId : rootIds) {
                if (rootId != null) {
                    JSONObject craft = findByField("rootId", rootId);
                    if (craft != null) {
                        crafts.add(craft);
                    }
                }
            }
        }
        return crafts;
    }

    public ArrayList<Long> getIds(){
        // Sorts the index entries rather than the full objects. This works because toIndexEntry
        // keeps "lastUpdated" and "id", and the result is ids ordered newest first.
        List<JSONObject> items = new ArrayList<>(entries.values());
        Collections.sort(items,getComparator());

        ArrayList<Long> ids = new ArrayList<>();
        for(JSONObject item:items){
            if(item != null){
                ids.add(item.optLong("id"));
            }
        }
        return ids;
    }

    /**
     * Decodes with the platform default charset. Unparsable data is logged and null is returned,
     * which get then treats as a miss.
     */
    @Override
    public JSONObject parse(byte[] data){
        JSONObject json = null;
        try{
            json = new JSONObject(new String(data));
        }catch(Exception e){
            CrashReporter.logException(e);
        }
        return json;
    }

    @Override
    public Comparator<JSONObject> getComparator(){
        // Newest "lastUpdated" comes first: 200 sorts before 100 because the second value is
        // compared against the first. A missing field counts as 0, and a null on either side
        // compares equal.
        if(comparator == null){
            comparator = new Comparator(){
                @Override
                public int compare(Object o1, Object o2) {return compareItems((JSONObject)o1,(JSONObject)o2);}
                public int compareItems(JSONObject c1, JSONObject c2){
                    if(c1 != null && c2 != null){
                        Long lU1 = c1.optLong("lastUpdated",0);
                        Long lU2 = c2.optLong("lastUpdated",0);
                        return lU2.compareTo(lU1);
                    }
                    return 0;
                }
            };
        }
        return comparator;
    }
}

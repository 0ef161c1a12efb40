/*
 * Holds recently opened items in their own directory, indexed like CraftItemCache but saved in
 * most-recently-opened order. getLastOpenedInstance creates the singleton. toIndexEntry adds
 * "last_opened" so that the comparator, which the inherited save applies to index entries, has a
 * value to sort by.
 */
package com.garralix.android.util.cache;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.CrashReporter;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Separate singleton and directory with CraftItemCache's index fields and "last_opened", ordered
 * by "last_opened".
 */
public class LastOpenedCache extends CraftItemCache{
    /**
     * Its own singleton field, kept apart from CraftItemCache's and FolderCache's instances.
     */
    private static LastOpenedCache instance = null;

    /**
     * Throws before the application exists, because construction reads the index from the
     * application's files directory.
     */
    public static LastOpenedCache getLastOpenedInstance(){
        LastOpenedCache result;
        if (instance != null) {
            result = instance;
        } else {
            synchronized (LastOpenedCache.class) {
                if (instance == null) {
                    if (CraftApplication.getInstance() == null) {
                        throw new NullPointerException("Can't get Session instance because application context is null");
                    }
                    instance = new LastOpenedCache();
                }
            }
            result = instance;
        }
        return result;
    }

    @Override
    protected String getDirName(){
        return "last_opened_favorites_items";
    }

    /**
     * Builds on the parent's entry, so lookups by "rootId" or "id" still work on this cache.
     */
    @Override
    public JSONObject toIndexEntry(String key, JSONObject t) {
        JSONObject entry = super.toIndexEntry(key, t);
        try{
            entry.put("last_opened", t.optLong("last_opened"));
        }catch(Exception e){
            CrashReporter.logException(e);
        }
        return entry;
    }

    @Override
    public Comparator<JSONObject> getComparator(){
        if(comparator == null){
            comparator = new Comparator(){
                @Override
                public int compare(Object o1, Object o2) {return compareItems((JSONObject)o1,(JSONObject)o2);}
                public int compareItems(JSONObject c1, JSONObject c2){
                    if(c1 != null && c2 != null){
                        Long lU1 = c1.optLong("last_opened",0);
                        Long lU2 = c2.optLong("last_opened",0);
                        return lU2.compareTo(lU1);
                    }
                    return 0;
                }
            };
        }
        return comparator;
    }
}

/*
 * Stores folders as a separate cache in the "collection_folder" directory. It reuses the item
 * cache's querying and disk handling but keeps a slimmer index entry. getFolderInstance creates
 * its own singleton, and both getItems and the index save order folders by "lastUpdated", newest
 * first.
 */
package com.garralix.android.util.cache;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class FolderCache extends CraftItemCache{
    /**
     * Separate from CraftItemCache's instance field, so getInstance and getFolderInstance return
     * different caches.
     */
    private static FolderCache instance = null;
    private Comparator<JSONObject> folderComparator;

    /**
     * Uses the same locked re-check as CraftItemCache.getInstance. It throws before the
     * application exists because construction reads the index from the application's files
     * directory.
     */
    public static FolderCache getFolderInstance(){
        FolderCache result;
        if (instance != null) {
            result = instance;
        } else {
            synchronized (FolderCache.class) {
                if (instance == null) {
                    if (CraftApplication.getInstance() == null) {
                        throw new NullPointerException("Can't get Session instance because application context is null");
                    }
                    instance = new FolderCache();
                }
            }
            result = instance;
        }
        return result;
    }

    @Override
    public ArrayList<JSONObject> getItems(){
        // query returns items in index order, so they are sorted here. The list holds no nulls
        // because query skips them, and this comparator relies on that since it does not check for
        // null.
        ArrayList<JSONObject> folders = super.getItems();
        Collections.sort(folders, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((JSONObject)o1, (JSONObject)o2);
            }
            public int compareItems(JSONObject f1, JSONObject f2){
                Long lU1 = f1.optLong("lastUpdated",0);
                Long lU2 = f2.optLong("lastUpdated",0);
                return lU2.compareTo(lU1);
            }
        });
        return folders;
    }

    @Override
    protected String getDirName(){
        return "collection_folder";
    }

    /**
     * Keeps only "lastUpdated", "id" and "folderType". "lastUpdated" must stay because
     * getComparator sorts these index entries when the index is saved.
     */
    @Override
    public JSONObject toIndexEntry(String key, JSONObject t) {
        JSONObject entry = new JSONObject();
        try{
            entry.put("lastUpdated",t.optLong("lastUpdated"));
            entry.put("id",t.optLong("id"));
            entry.put("folderType",t.optLong("folderType"));
        }catch(Exception e){
            CrashReporter.logException(e);
        }
        return entry;
    }

    /**
     * Same newest-first ordering as the parent's, held in its own field. For example, lastUpdated
     * 50 sorts before 10, and a missing value counts as 0.
     */
    @Override
    public Comparator<JSONObject> getComparator(){
        if(folderComparator == null){
            folderComparator = new Comparator(){
                @Override
                public int compare(Object o1, Object o2) {return compareItems((JSONObject)o1,(JSONObject)o2);}
                public int compareItems(JSONObject f1, JSONObject f2){
                    if(f1 != null && f2 != null){
                        Long lU1 = f1.optLong("lastUpdated",0);
                        Long lU2 = f2.optLong("lastUpdated",0);
                        return lU2.compareTo(lU1);
                    }
                    return 0;
                }
            };
        }
        return folderComparator;
    }
}

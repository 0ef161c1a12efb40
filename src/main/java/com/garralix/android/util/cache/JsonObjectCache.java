/*
 * Supplies JSON text storage for caches of JSONObject values: serialize and deserialize turn
 * objects into bytes and back, and putAll stores an array of objects in one batch. Its save first
 * reorders the in-memory index with the subclass comparator, if there is one, then hands off to
 * PersistentCache to write the file.
 */
package com.garralix.android.util.cache;

import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonObjectCache extends PersistentCache<JSONObject>{

    @Override
    public JSONObject deserialize(byte[] bytes) {
        return parse(bytes);
    }

    @Override
    public byte[] serialize(JSONObject item) {
        return toBytes(item);
    }

    /**
     * Each item is keyed by its "id". The index is written once at the end rather than once per
     * item, while object files are still queued one per item.
     */
    public void putAll(JSONArray array){
        for(int i=0, n=array.length(); i<n; i++) {
            JSONObject item = array.optJSONObject(i);
            putEntry(String.valueOf(item.optLong("id")), item, false);
        }
        save();
    }

    public byte[] toBytes(JSONObject item){
        byte[] data;
        // The item is locked and a copy is serialized, so the text is not read from an object that
        // other code is changing while holding the same lock.
        synchronized (item) {
            JSONObject copy = JsonUtils.copyObject(item);
            data = copy.toString().getBytes();
        }
        return data;
    }

    public JSONObject parse(byte[] data){
        JSONObject json = null;
        try{
            json = new JSONObject(new String(data));
        }catch(Exception e){
            CrashReporter.logException(e);
        }
        return json;
    }

    public Comparator<JSONObject> getComparator(){
        return null;
    }

    // Reorders the index by the comparator, if any, before writing it
    @Override
    protected void save(){
        Comparator<JSONObject> comparator = getComparator();
        if(comparator != null) {
            synchronized (entries) {
                List<JSONObject> folders = new ArrayList<>(entries.values());
                // After sorting, entries are re-added under each entry's own "id". The map's
                // iteration order, and so the saved file, then follows the comparator.
                Collections.sort(folders, comparator);
                entries.clear();
                for (JSONObject f : folders) {
                    String folderId = String.valueOf(f.optLong("id"));
                    entries.put(folderId, f);
                }
            }
        }
        super.save();
    }
}

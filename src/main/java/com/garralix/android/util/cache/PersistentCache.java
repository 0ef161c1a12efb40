/*
 * Two-level cache of values keyed by string. Each value lives in its own file under an app files
 * subdirectory, a bounded LruCache holds recent values in memory, and a LinkedHashMap index of
 * small JSON entries, saved to a single "index" file, records which keys exist. The constructor
 * loads the index; put and remove change the index and memory cache at once and queue file writes
 * and deletes on CraftApplication.singleExecutor. get falls back from memory to disk. Subclasses
 * choose the directory, the index entry and the byte format.
 */
package com.garralix.android.util.cache;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class PersistentCache<T> {

    /**
     * Maps each key to the entry built by toIndexEntry. Its insertion order is the order that is
     * saved and scanned, and code that changes it synchronizes on the map itself.
     */
    protected LinkedHashMap<String,JSONObject> entries = new LinkedHashMap<>();
    /**
     * Null when getMaxSize is not positive, and each use checks for that.
     */
    private LruCache<String,T> memoryCache;
    /**
     * Set once the directory has been made, so later writes skip the check. clear resets it.
     */
    private boolean dirCreated;

    /**
     * Calls getMaxSize, getDirName and load before subclass fields are initialized, so those
     * overrides must not depend on subclass state.
     */
    public PersistentCache(){
        if(getMaxSize() > 0) {
            memoryCache = new LruCache<>(getMaxSize());
        }
        load();
    }

    public interface EntryFilter {
        boolean accept(String key, JSONObject value);
    }

    /**
     * Counts entries, not bytes, since the LruCache is built without a sizeOf override.
     */
    public int getMaxSize(){
        return 500;
    }

    protected abstract String getDirName();

    protected String getIndexName(){
        return "index";
    }

    private File getIndexFile(){
        return getFile(getIndexName());
    }

    /**
     * Builds the path from the application's files directory on each call. An empty name gives the
     * cache directory itself, which ensureDirectory and clear use.
     */
    protected File getFile(String fileName){
        return new File(CraftApplication.getInstance().getFilesDir().getAbsolutePath()+File.separator
                +getDirName()+File.separator+fileName);
    }

    public void put(final String key, final T value) {
        putEntry(key,value, true);
    }

    /**
     * The index and memory cache change before this returns, while the file write runs later on
     * the executor. A null value drops the memory copy and writes nothing, but an index entry is
     * still recorded.
     */
    public void putEntry(final String key, final T value, boolean saveIndex){
        synchronized (entries){
            entries.put(key, toIndexEntry(key, value));
        }
        if(memoryCache != null) {
            synchronized (memoryCache) {
                if(value != null) {
                    memoryCache.put(key, value);
                }else{
                    memoryCache.remove(key);
                }
            }
        }
        CraftApplication.singleExecutor.execute(()->{
            if(value != null){
                if(!dirCreated){ensureDirectory();}
                try{StorageUtils.writeBytesToFile(getFile(key),serialize(value));}
                catch(ConcurrentModificationException e){
                    CrashReporter.logException(e);
                    try{
                        Thread.sleep(1000);
                        StorageUtils.writeBytesToFile(getFile(key),serialize(value));
                    }catch(Exception e1){
                        CrashReporter.logException(e1);
                    }
                }
            }
        });
        // putAll passes false and saves the index once at the end.
        if(saveIndex){
            save();
        }
    }

    public void remove(final String key){
        // save runs even when the key is absent, so removing an unknown key still rewrites the
        // index.
        if(entries.keySet().contains(key)){
            if(memoryCache != null && memoryCache.get(key) != null){
                synchronized (memoryCache){
                    memoryCache.remove(key);
                }
            }
            synchronized (entries) {
                entries.remove(key);
            }
            // The file is deleted only after the index entry is gone. get does not consult the
            // index, so a get in between can still read the value from disk.
            CraftApplication.singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        File f = getFile(key);
                        if (f.exists()) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        }
        save();
    }

    /**
     * Checks memory first, then the file, and puts a value read from disk back into memory. A
     * missing file, a deserialize that returns null, or a logged I/O error all give null.
     */
    public T get(final String key) {
        T t = null;
        if(memoryCache !=  null){
            t = memoryCache.get(key);
        }else{
            t = null;
        }
        if(t == null) {
            try {
                File cacheFile = getFile(key);
                if (cacheFile.exists()) {
                    t = deserialize(StorageUtils.readFileBytes(cacheFile));
                    if (t != null && memoryCache != null) {
                        synchronized (memoryCache) {
                            memoryCache.put(key, t);
                        }
                    }
                }
            }catch (Exception e){
                CrashReporter.logException(e);
            }
        }
        return t;
    }

    /**
     * Keys with no readable value are skipped, so the result can be shorter than the number of
     * keys.
     */
    public List<T> getAll(String... keys){
        List<T> values = new ArrayList<>(keys.length);
        for(String key:keys){
            T t = get(key);
            if(t != null){
                values.add(t);
            }
        }
        return values;
    }

    /**
     * Returns a copy in index order, with a null filter copying everything. Callers can change the
     * result without touching the index.
     */
    public LinkedHashMap<String,JSONObject> filter(final EntryFilter filter){
        LinkedHashMap<String,JSONObject> entries;
        if(filter == null){
            entries = new LinkedHashMap<>(this.entries);
        }else{
            synchronized (this.entries){
                entries = new LinkedHashMap<>();
                for(Map.Entry<String,JSONObject> entry:this.entries.entrySet()){
                    if(filter.accept(entry.getKey(), entry.getValue())){
                        entries.put(entry.getKey(),entry.getValue());
                    }
                }
            }
        }
        return entries;
    }

    public abstract JSONObject toIndexEntry(String key, T t);

    public abstract byte[] serialize(T t);

    public abstract T deserialize(byte[] bytes);

    private void ensureDirectory(){
        File f = getFile("");
        if(!f.exists()){
            f.mkdir();
        }
        dirCreated = true;
    }

    /**
     * A missing or empty index file starts an empty index, and a corrupt one is logged and leaves
     * the index empty. A key whose value is not an object is kept with a null entry.
     */
    private void load() {
        try {
            if(!dirCreated){ensureDirectory();}
            String strContent = StorageUtils.readFileText(getIndexFile());
            if (TextUtils.isEmpty(strContent)) {
                strContent = "{}";
            }
            JSONObject mainObject = new JSONObject(strContent);
            Iterator<String> keys = mainObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = mainObject.optJSONObject(key);
                entries.put(key, value);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Copies the index under the lock so the background write never iterates the live map. The
     * file therefore reflects the index at the moment of the call.
     */
    protected void save() {
        final LinkedHashMap<String, JSONObject> snapshot;
        synchronized (entries) {
            snapshot = new LinkedHashMap<>(entries);
        }
        CraftApplication.singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(!dirCreated){ensureDirectory();}
                JSONObject mainObject = new JSONObject();
                for (Map.Entry<String, JSONObject> entry : snapshot.entrySet()) {
                    String key = entry.getKey();
                    try {
                        mainObject.put(key, entry.getValue());
                    } catch (Throwable e) {
                        CrashReporter.logException(e);
                    }
                }
                try {
                    StorageUtils.writeBytesToFile(getIndexFile(), mainObject.toString().getBytes());
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }

    // Returns the first cached value whose index entry has the given field value
    public T findByField(String fieldName, Object fieldValue) {
        // Reads the field with the type of fieldValue: a Long 7 matches a stored 7 through
        // optLong, while an Integer 7 goes through optInt. Missing numeric fields read as -1. Only
        // the first match in index order is loaded, so if its file is gone the result is null even
        // when a later entry also matches.
        T object = null;
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            JSONObject json = entry.getValue();
            Object objectValue;
            if(fieldValue instanceof Long){
                objectValue = json.optLong(fieldName,-1);
            }else if(fieldValue instanceof Integer){
                objectValue = json.optInt(fieldName,-1);
            }else if(fieldValue instanceof Double){
                objectValue = json.optDouble(fieldName,-1);
            }else if(fieldValue instanceof String){
                objectValue = json.optString(fieldName,null);
            }else{
                objectValue = json.opt(fieldName);
            }
            if (objectValue != null && objectValue.equals(fieldValue)) {
                String key = entry.getKey();
                object = get(key);
                break;
            }
        }
        return object;
    }

    public void clear(){
        try{
            File dir = getFile("");
            // The whole clear, including emptying the index, runs on the executor, so until it
            // runs get and query still see the old entries. Resetting dirCreated makes the next
            // write recreate the directory.
            CraftApplication.singleExecutor.execute(()->{
                if(memoryCache != null){
                    synchronized (memoryCache) {
                        memoryCache.evictAll();
                    }
                }
                synchronized (entries) {
                    entries.clear();
                }
                dirCreated = false;
                StorageUtils.deleteRecursively(dir);
            });
        }catch(Exception e){
            CrashReporter.logException(e);
        }
    }
}

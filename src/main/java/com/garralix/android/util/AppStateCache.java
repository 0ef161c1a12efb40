package com.garralix.android.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.cache.JsonObjectCache;

/**
 * Cache for app state entries, each storing a list of JSON items under an id.
 */
public class AppStateCache extends JsonObjectCache {

	/* ------------------------------------------------------------- *
	 * Static Fields
	 * ------------------------------------------------------------- */

	private static volatile AppStateCache instance;

	/* ------------------------------------------------------------- *
	 * Public Methods
	 * ------------------------------------------------------------- */

	/**
	 * Gets the singleton instance.
	 */
	public static AppStateCache getInstance() {
		if(instance != null) {
			return instance;
		}

		synchronized(AppStateCache.class) {
			if(instance == null) {
				instance = new AppStateCache();
			}
		}

		return instance;
	}

	/**
	 * @see com.garralix.android.util.cache.JsonObjectCache#getDirName()
	 */
	@Override
	protected String getDirName() {
		return "app_state_cache";
	}

	/**
	 * @see com.garralix.android.util.cache.PersistentCache#toIndexEntry(String, Object)
	 */
	@Override
	public JSONObject toIndexEntry(String key, JSONObject value) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("id", value.optString("id"));
		}
		catch(Exception ex) {
			CrashReporter.logException(ex);
		}

		return obj;
	}

	@Override
	public int getMaxSize() {
		return 0;
	}

	/**
	 * Saves the given list of items as a single entry.
	 */
	public void saveItems(String key, List<JSONObject> items) {
		try {
			JSONArray array = new JSONArray();

			for(JSONObject item : items) {
				array.put(item);
			}

			JSONObject result = new JSONObject();
			result.put("id", key);
			result.put("items", array);
			putEntry(key, result, true);
		}
		catch(Exception ex) {
			CrashReporter.logException(ex);
		}
	}

	/**
	 * Gets the list of items stored at the given entry.
	 */
	public ArrayList<JSONObject> getItems(String key) {
		JSONObject value = get(key);

		return value != null ? JsonUtils.toObjectList(value.optJSONArray("items")) : null;
	}

}

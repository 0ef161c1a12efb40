package com.garralix.android.util.cache;

import com.garralix.android.AppTestBase;
import com.garralix.android.CraftApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The disk caches behind the favourites and offline crafts: what is put after a clear (as a log-out
 * clears them) is still on disk at the next start.
 */
public class PersistentCacheTest extends AppTestBase {

    @Test
    public void craftPutAfterAClearIsReadAtTheNextStart() throws Exception {
        LastOpenedCache cache = LastOpenedCache.getLastOpenedInstance();
        cache.put("1012", new JSONObject().put("title", "Apple pie"));
        cache.clear();
        cache.put("1013", new JSONObject().put("title", "Lemon tart"));
        CraftApplication.singleExecutor.submit(() -> { }).get();

        ReflectionHelpers.setStaticField(LastOpenedCache.class, "instance", null);
        LastOpenedCache next = LastOpenedCache.getLastOpenedInstance();
        assertEquals("Lemon tart", next.get("1013").getString("title"));
        assertNull(next.get("1012"));
    }

    /** The crafts last opened are listed by when they were opened, the latest first. */
    @Test
    public void lastOpenedCraftsAreListedLatestFirst() throws Exception {
        LastOpenedCache cache = LastOpenedCache.getLastOpenedInstance();
        cache.putAll(new JSONArray().put(new JSONObject().put("id", 1012).put("last_opened", 100))
                .put(new JSONObject().put("id", 1013).put("last_opened", 300)));
        assertEquals(Arrays.asList(1013L, 1012L), cache.getIds());
    }
}

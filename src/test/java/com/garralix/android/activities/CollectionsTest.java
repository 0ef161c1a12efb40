package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 15, collections: from a craft the user opens the collections popup, names a new collection
 * and the craft is saved in it on the server; the collection then lists the craft.
 */
public class CollectionsTest extends AppTestBase {

    /** The signed-in member's collection of that name the server holds, or null. */
    private Model.Folder folder(String name) {
        Map<Long, Model.Folder> folders = ReflectionHelpers.getField(server.getStore(), "folders");
        for (Model.Folder f : folders.values()) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    private JSONObject findCraft(String words) throws Exception {
        return api("/api/search/query.json", "q", words).getJSONObject("result").getJSONArray("list").getJSONObject(0);
    }

    @Test
    public void craftIsSavedToANewCollection() throws Exception {
        signIn("maria");
        runStartedServices();
        JSONObject craft = findCraft("sourdough");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionsPopupActivity.start(host, craft, "craft_item");
        ShadowActivity.IntentForResult request = Shadows.shadowOf(host).getNextStartedActivityForResult();
        Activity popup = Robolectric.buildActivity(CollectionsPopupActivity.class, request.intent).setup().get();
        String create = popup.getString(R.string.create_new_collection);
        assertTrue(waitFor(() -> texts(popup).contains(create)));
        RecyclerView list = popup.findViewById(R.id.recycler_view_collections);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.touch_view).performClick();
        ((EditText) popup.findViewById(R.id.collections_container_add_edit_text)).setText("Breads");
        popup.findViewById(R.id.collections_container_add_button).performClick();
        assertTrue(waitFor(() -> folder("Breads") != null && folder("Breads").entries.size() == 1 && popup.isFinishing()));
        assertEquals(craft.getLong("rootId"), folder("Breads").entries.get(0).rootId);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(popup).getResultCode());
    }
}

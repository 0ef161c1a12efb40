package com.garralix.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Collections: from a craft the user opens the collections popup, which lists theirs, names
 * a new collection and the craft is saved in it on the server; a collection lists its crafts, is
 * renamed in its settings, and there deleted by its owner or left by a member.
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
        JSONObject session = signIn("maria");
        collectionWith("Soups", findCraft("miso"));
        loadHerCollections(session);
        JSONObject craft = findCraft("sourdough");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionsPopupActivity.start(host, craft, "craft_item");
        Activity popup = next(host, CollectionsPopupActivity.class);
        String create = popup.getString(R.string.create_new_collection);
        assertTrue(waitFor(() -> texts(popup).contains("Soups") && texts(popup).contains(create)));
        RecyclerView list = popup.findViewById(R.id.recycler_view_collections);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.touch_view).performClick();
        ((EditText) popup.findViewById(R.id.collections_container_add_edit_text)).setText("Breads");
        popup.findViewById(R.id.collections_container_add_button).performClick();
        assertTrue(waitFor(() -> folder("Breads") != null && folder("Breads").entries.size() == 1 && popup.isFinishing()));
        assertEquals(craft.getLong("rootId"), folder("Breads").entries.get(0).rootId);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(popup).getResultCode());
    }

    /** Told of the log-in, the app loads the member's collections in the background. */
    private void loadHerCollections(JSONObject session) throws Exception {
        BroadcastManagerHelper.triggerUserAuthenticated(RuntimeEnvironment.getApplication(),
                session.getJSONObject("user").toString(), session.getJSONObject("authToken").toString());
        assertTrue(waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        runStartedServices();
    }

    /** Her collections loaded again forget a craft taken out of one elsewhere: it no longer counts as saved. */
    @Test
    public void reloadedCollectionsForgetACraftTakenOutElsewhere() throws Exception {
        JSONObject session = signIn("maria");
        JSONObject craft = findCraft("miso");
        JSONObject soups = collectionWith("Soups", craft);
        loadHerCollections(session);
        assertTrue(waitFor(() -> CollectionFolderCache.isSavedObject(craft)));
        ApiHelper.post("/api/secure/collection/item/delete.json", "folderId", soups.getLong("id"), "craftItemRootId", craft.getLong("rootId")).loadResponse();
        ApiService.startRefreshCollections(RuntimeEnvironment.getApplication());
        runStartedServices();
        assertTrue(waitFor(() -> !CollectionFolderCache.isSavedObject(craft)));
    }

    /** A personal collection's add button slides in the search for crafts to add. */
    @Test
    public void personalCollectionsAddButtonShowsTheCraftSearch() throws Exception {
        JSONObject session = signIn("maria");
        long id = ApiHelper.post("/api/secure/collection/folder/create.json", "type", 4, "name", "Mine").loadResponse().getJson().getLong("id");
        loadHerCollections(session);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionItemsActivity.start(host, ApiHelper.get("/api/secure/collection/folder/get.json", "id", id).loadResponse().getResult());
        Intent intent = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
        Activity items = Robolectric.buildActivity(CollectionItemsActivity.class, intent).setup().visible().get();
        items.findViewById(R.id.fab_create).performClick();
        ViewGroup container = items.findViewById(R.id.attachment_search_view_container);
        assertTrue(waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0).isShown()
                && container.getChildAt(0).getAlpha() == 1f));
    }

    /** A collection of the signed-in member holding the craft, made through the app's API client, as the server lists it. */
    static JSONObject collectionWith(String name, JSONObject craft) throws Exception {
        long id = ApiHelper.post("/api/secure/collection/folder/create.json", "type", 2, "name", name).loadResponse().getJson().getLong("id");
        ApiHelper.post("/api/secure/collection/item/save.json", "folderId", id, "craftItemRootId", craft.getLong("rootId")).loadResponse();
        return ApiHelper.get("/api/secure/collection/folder/get.json", "id", id).loadResponse().getResult();
    }

    /** Starts the activity the last screen asked for, with its request. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the collection as a list of it does, waits for the craft in it, and opens its settings. */
    private CollectionSettingsActivity settingsOf(JSONObject collection, String craftTitle) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionItemsActivity.start(host, collection);
        Activity items = next(host, CollectionItemsActivity.class);
        assertTrue(waitFor(() -> texts(items).contains(craftTitle)));
        items.findViewById(R.id.toolbar_settings_icon).performClick();
        return next(items, CollectionSettingsActivity.class);
    }

    @Test
    public void collectionListsItsCraftAndIsRenamedInItsSettings() throws Exception {
        signIn("maria");
        CollectionSettingsActivity settings = settingsOf(collectionWith("Breads", findCraft("sourdough")), "Sourdough bread");
        settings.findViewById(R.id.toolbar_icon_edit).performClick();
        Activity edit = next(settings, CollectionNameEditActivity.class);
        EditText name = edit.findViewById(R.id.edit_text_name);
        name.setText("");
        edit.findViewById(R.id.btn_ok).performClick(); // an empty name is not sent
        assertTrue(!waitFor(edit::isFinishing, 1) && folder("Breads") != null);
        name.setText("Good breads");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> edit.isFinishing() && folder("Good breads") != null));
        Shadows.shadowOf(settings).receiveResult(edit.getIntent(), Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        assertEquals("Good breads", settings.getSupportActionBar().getTitle());
    }

    /** A collection lists each craft with the reaction the member gave it. */
    @Test
    public void collectionListsItsCraftsWithHerReactions() throws Exception {
        JSONObject craft = findCraft("sourdough");
        apiAs("seed-token-maria", "/api/secure/reaction/react.json", "subjectType", "craft_item",
                "subjectId", craft.getString("rootId"), "reaction", "\u2764");
        signIn("maria");
        ReactionCache.loadReactions(RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> ReactionCache.isReacted("craft_item_root", craft.getLong("rootId"), "\u2764")));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionItemsActivity.start(host, collectionWith("Breads", craft));
        Activity items = next(host, CollectionItemsActivity.class);
        assertTrue(waitFor(() -> texts(items).contains("Sourdough bread")));
        assertTrue(waitFor(() -> texts(items).contains("\u2764")));
    }

    /** The settings' button reads as the owner's "delete" or a member's "leave"; confirmed, it does that on the server. */
    @Test
    public void ownerDeletesACollectionAndAMemberLeavesOne() throws Exception {
        signIn("maria");
        JSONObject breads = collectionWith("Breads", findCraft("sourdough"));
        JSONObject soups = collectionWith("Soups", findCraft("miso"));
        String token = ApiHelper.get("/api/secure/collection/folder/create-invite.json", "folderId", soups.getLong("id")).loadResponse().getResult().getString("token");
        CollectionSettingsActivity settings = settingsOf(breads, "Sourdough bread");
        confirm(settings, R.string.delete_collection);
        assertTrue(waitFor(() -> folder("Breads") == null));

        SessionManager.getInstance().logout(settings);
        signIn("tom");
        JSONObject joined = ApiHelper.get("/api/secure/collection/folder/redeem-invite.json", "token", token).loadResponse().getResult();
        long tom = server.getStore().findUser("tom").id;
        assertTrue(folder("Soups").access.containsKey(tom));
        confirm(settingsOf(joined, "Miso soup"), R.string.leave_collection);
        assertTrue(waitFor(() -> !folder("Soups").access.containsKey(tom)));
    }

    /** Presses the settings' bottom button, which must read as given, confirms, and waits for the screen to close as gone. */
    private void confirm(CollectionSettingsActivity settings, int label) throws Exception {
        Button button = settings.findViewById(R.id.btn_delete);
        assertEquals(settings.getString(label), button.getText().toString());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(settings::isFinishing));
        assertEquals(6667, Shadows.shadowOf(settings).getResultCode());
    }
}

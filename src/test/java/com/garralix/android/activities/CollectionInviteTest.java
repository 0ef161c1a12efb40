package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Inviting to a collection: from the collection's members row the owner picks how to
 * invite, and a friend she picks becomes a member on the server; an invite link made from the
 * settings, opened on the phone, makes a signed-in person a member, and shows a signed-out one
 * the collection, who joins once signed in.
 */
public class CollectionInviteTest extends AppTestBase {

    /** A collection of the signed-in member holding the craft found by the words, as the server gives it. */
    private JSONObject collectionWith(String name, String words) throws Exception {
        return CollectionsTest.collectionWith(name, api("/api/search/query.json", "q", words).getJSONObject("result").getJSONArray("list").getJSONObject(0));
    }

    private Model.Folder folder(long id) {
        Map<Long, Model.Folder> folders = ReflectionHelpers.getField(server.getStore(), "folders");
        return folders.get(id);
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        Shadows.shadowOf(to).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    @Test
    public void ownerAddsAFriendFoundBySearch() throws Exception {
        signIn("maria");
        JSONObject soups = collectionWith("Soups", "miso");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionItemsActivity.start(host, soups);
        Activity items = CollectionsTest.next(host, CollectionItemsActivity.class);
        assertTrue(waitFor(() -> texts(items).contains("Miso soup")));
        RecyclerView members = items.findViewById(R.id.recycler_view_friends);
        members.getChildAt(members.getChildCount() - 1).performClick();

        Activity options = CollectionsTest.next(items, CollectionInviteOptionsActivity.class);
        options.findViewById(R.id.btn_users).performClick();
        back(items, options);
        Activity search = CollectionsTest.next(items, UserSearchActivity.class);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Tom", true);
        RecyclerView found = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> texts(found).contains("Tom Baker")));
        found.getChildAt(0).findViewById(R.id.touch_feedback_view).performClick();
        back(items, search);
        long tom = server.getStore().findUser("tom").id;
        // the members row then shows both, beside its add button
        assertTrue(waitFor(() -> folder(soups.getLong("id")).access.containsKey(tom) && members.getAdapter().getItemCount() == 3));
    }

    @Test
    public void invitedPeopleJoinThroughTheLink() throws Exception {
        signIn("maria");
        JSONObject soups = collectionWith("Soups", "miso");
        // the settings as the collection's screen opens them
        Intent intent = new Intent(Robolectric.buildActivity(Activity.class).get(), CollectionSettingsActivity.class);
        IntentCache.attachCollection(intent, soups);
        ActivityController<CollectionSettingsActivity> controller = Robolectric.buildActivity(CollectionSettingsActivity.class, intent).setup();
        Activity settings = controller.get();
        settings.findViewById(R.id.text_view_invite).performClick();
        // the share sheet hands on the invitation with its link, and the app she picks takes the screen
        Intent[] share = new Intent[1];
        assertTrue(waitFor(() -> (share[0] = Shadows.shadowOf(settings).getNextStartedActivity()) != null));
        String text = share[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.lastIndexOf(" - ") + 3);
        controller.pause().stop();
        SessionManager.getInstance().logout(settings);

        // tom, signed in, opens it and joins
        signIn("tom");
        ActivityController<HomeActivity> home = DeepLinkTest.open(link);
        long tom = server.getStore().findUser("tom").id;
        assertTrue(waitFor(() -> folder(soups.getLong("id")).access.containsKey(tom)));
        home.pause().stop().destroy();
        SessionManager.getInstance().logout(home.get());

        // ana, signed out, sees what she is invited to; signed in and back home, she joins
        ActivityController<HomeActivity> anas = DeepLinkTest.open(link);
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(anas.get()).getNextStartedActivity()) != null
                && CollectionInviteOnboardingActivity.class.getName().equals(next[0].getComponent().getClassName())));
        Activity invite = Robolectric.buildActivity(CollectionInviteOnboardingActivity.class, next[0]).setup().get();
        assertTrue(waitFor(() -> texts(invite).contains("Soups") && texts(invite).contains("1 item")));
        signIn("ana");
        anas.stop().start();
        long ana = server.getStore().findUser("ana").id;
        assertTrue(waitFor(() -> folder(soups.getLong("id")).access.containsKey(ana)));
    }
}

package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16, inviting to a collection: from the collection's members row the owner picks how to
 * invite, and a friend she picks becomes a member on the server; an invite made from the
 * settings shows the collection to the invited person, who redeems it and joins.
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
    public void invitedPersonSeesTheCollectionAndJoinsIt() throws Exception {
        signIn("maria");
        JSONObject soups = collectionWith("Soups", "miso");
        // the settings as the collection's screen opens them
        Intent intent = new Intent(Robolectric.buildActivity(Activity.class).get(), CollectionSettingsActivity.class);
        IntentCache.attachCollection(intent, soups);
        Activity settings = Robolectric.buildActivity(CollectionSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.text_view_invite).performClick();
        Map<String, Long> invites = ReflectionHelpers.getField(server.getStore(), "invites");
        assertTrue(waitFor(() -> invites.size() == 1));
        String token = invites.keySet().iterator().next();
        // the app hands the invite on (a share sheet, or a toast where no link can be made) before she signs out
        assertTrue(waitFor(() -> Shadows.shadowOf(settings).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0));
        JSONObject maria = SessionManager.getInstance().getUser();
        SessionManager.getInstance().logout(settings);

        // the invited person, signed out, sees what they are invited to
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionInviteOnboardingActivity.start(host, maria, token);
        Intent onboarding = Shadows.shadowOf(host).getNextStartedActivity();
        Activity invite = Robolectric.buildActivity(CollectionInviteOnboardingActivity.class, onboarding).setup().get();
        assertTrue(waitFor(() -> texts(invite).contains("Soups") && texts(invite).contains("1 item")));

        // signed in, they redeem it and join
        signIn("tom");
        Shadows.shadowOf(host).clearNextStartedActivities();
        CollectionFolderCache.redeemInvite(host, token, "Soups");
        long tom = server.getStore().findUser("tom").id;
        assertTrue(waitFor(() -> Shadows.shadowOf(host).peekNextStartedActivity() != null));
        assertTrue(folder(soups.getLong("id")).access.containsKey(tom));
        assertEquals(CollectionItemsActivity.class.getName(), Shadows.shadowOf(host).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Soups"));
        CollectionFolderCache.redeemInvite(host, "no-such-invite", "Soups");
        assertTrue(waitFor(() -> "This invitation is no longer valid.".equals(ShadowToast.getTextOfLatestToast())));
    }
}

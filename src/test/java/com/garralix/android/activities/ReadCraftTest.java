package com.garralix.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Read a craft: a link names a craft by id; IntentLauncher fetches it
 * (item/get-by-item) and opens it in CraftItemTabActivity, which shows its title and steps, counts
 * the view on the server (item/view) and, as the reader scrolls on, recommended crafts.
 */
public class ReadCraftTest extends AppTestBase {

    @Test
    public void craftOpenedFromALinkShowsItsStepsAndIsCounted() throws Exception {
        signIn("maria");
        JSONObject craft = findCraft("sourdough");
        // as HomeActivity does with a craft's link
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openCraftItem(home, craft.getLong("id"));
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null));
        assertEquals(CraftItemTabActivity.class.getName(), next[0].getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CraftItemTabActivity.class, next[0]).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Sourdough bread")
                && texts(screen).contains("Shape, proof overnight and bake hot.")));
        // home's unread count, sent as it changes, leaves the open craft shown
        BroadcastManagerHelper.triggerUnreadNotificationsUpdate(home);
        assertTrue(waitFor(() -> findCraft("sourdough").getInt("viewCount") == 1));
        assertTrue(texts(screen).contains("Sourdough bread"));
        // scrolling on brings in the recommended crafts (recommendation/craft-item/list); at the
        // very end the page holds new rows back, so the reader stops just before it
        View scroll = screen.findViewById(R.id.content_scroll_view);
        assertTrue(waitFor(() -> {
            scroll.scrollTo(0, ((ViewGroup) scroll).getChildAt(0).getHeight() - scroll.getHeight() - 1);
            return texts(screen).contains("Miso soup");
        }));
    }

    /** A craft in two languages: picking the other one in the toolbar loads and shows that version. */
    @Test
    public void pickingAnotherLanguageShowsThatVersion() throws Exception {
        JSONObject craft = findCraft("sourdough");
        JSONObject version = apiAs("seed-token-tom", "/api/secure/item/save.json", "rootId", craft.getString("rootId"),
                "languageTag", "pt-BR", "title", "Pão de fermentação natural",
                "coverMediaUploadId", craft.getJSONObject("coverMedia").getString("id")).getJSONObject("result");
        apiAs("seed-token-tom", "/api/secure/item/publish.json", "itemId", version.getString("id"));
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        CraftItemTabActivity.start(base, findCraft("sourdough"), true);
        Activity screen = Robolectric.buildActivity(CraftItemTabActivity.class,
                Shadows.shadowOf(base).getNextStartedActivity()).setup().get();
        Spinner languages = screen.findViewById(R.id.toolbar_language_spinner);
        assertTrue(waitFor(() -> languages.isShown() && languages.getCount() == 2));
        waitFor(() -> languages.getOnItemSelectedListener() != null);
        languages.setSelection(1 - languages.getSelectedItemPosition());
        assertTrue(waitFor(() -> texts(screen).contains("Pão de fermentação natural")));
    }

    /** A craft of another vertical, whose app the phone lacks, opens once confirmed as a web link to it. */
    @Test
    public void craftOfAMissingAppOpensAsAWebLink() throws Exception {
        signIn("maria");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentLauncher.handleVerticalLink(home, findCraft("sourdough").put("vertical", "woodwork").put("type", "craft_item"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] browser = new Intent[1];
        assertTrue(waitFor(() -> (browser[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertTrue(browser[0].getDataString().startsWith("https://site.example/l/"));
    }

    /** The first craft a search for the words finds, as the server gives it out. */
    private JSONObject findCraft(String words) throws Exception {
        return api("/api/search/query.json", "q", words).getJSONObject("result").getJSONArray("list").getJSONObject(0);
    }
}

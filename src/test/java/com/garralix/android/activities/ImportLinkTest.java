/*
 * Drives the add popup under Robolectric against the test server, and checks the result through
 * the server's API. Each import test starts a local HttpServer that serves one page with Open
 * Graph title and description tags, signs maria in, types that page's address into the popup's
 * link field and presses add. openLinkPanel builds HomeActivity, starts BottomPopupActivity from
 * it and builds the popup from the captured intent, so tests that need a session call signIn
 * first. Each test that starts the local site stops it in a finally block, so its port is released
 * even when an assertion fails.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Importing a link: from the add popup the user pastes a web page's link; the server reads
 * the page and keeps it as her craft, and the craft opens; imported from a collection, it is filed
 * there.
 */
public class ImportLinkTest extends AppTestBase {

    /** Opens the add popup as the search screen's button does (from the activity it shows in), on its link panel. */
    private Activity openLinkPanel() throws Exception {
        // setup() takes the activity through create, start and resume; the home activity is there
        // only to give BottomPopupActivity.start a context whose started intents Robolectric
        // records.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomPopupActivity.start(home);
        // Robolectric records a started activity but doesn't launch it; getNextStartedActivity
        // pops the recorded intent, which is then built by hand so the popup gets whatever extras
        // start put in it.
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        Activity popup = Robolectric.buildActivity(BottomPopupActivity.class, intent).setup().get();
        // waitFor's boolean is asserted, so a link option that never appears fails the test here
        // rather than at the click.
        assertTrue(waitFor(() -> popup.findViewById(R.id.add_popup_option_new_link).isShown()));
        popup.findViewById(R.id.add_popup_option_new_link).performClick();
        assertTrue(waitFor(() -> popup.findViewById(R.id.add_popup_link_input_edit_text).isShown()));
        return popup;
    }

    /** The crafts of the signed-in user the server holds. */
    private JSONArray ownCrafts() {
        // The tests compare this list's length before and after an import, so the count reflects
        // crafts stored on the server.
        return ApiHelper.get("/api/secure/item/list-for-offline.json").loadResponse().getResultArray();
    }

    /** A web page of a recipe, served on this machine. */
    private static HttpServer figJamSite() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // the second 0 keeps the default backlog.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/fig-jam", exchange -> {
            // The page carries only og:title and og:description meta tags, the two values
            // importedPageBecomesACraft later expects as the craft's title and description.
            byte[] page = ("<html><head><meta property=\"og:title\" content=\"Fig jam\">"
                    + "<meta property=\"og:description\" content=\"Figs, sugar and lemon\"></head></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 page, so the response goes out with a
            // fixed length rather than chunked.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // start() serves requests on a thread of its own, so the page answers while the test
        // thread is busy in waitFor.
        site.start();
        return site;
    }

    @Test
    public void importedPageBecomesACraft() throws Exception {
        HttpServer site = figJamSite();
        try {
            signIn("maria");
            // Counting first lets the check below require exactly one new craft, however many
            // maria already owns.
            int before = ownCrafts().length();
            Activity popup = openLinkPanel();
            ((EditText) popup.findViewById(R.id.add_popup_link_input_edit_text))
                    .setText("http://127.0.0.1:" + site.getAddress().getPort() + "/fig-jam");
            popup.findViewById(R.id.add_popup_link_btn_add).performClick();

            // the popup closes and the imported craft opens
            assertTrue(waitFor(() -> popup.isFinishing() && Shadows.shadowOf(popup).peekNextStartedActivity() != null));
            assertEquals(CraftItemTabActivity.class.getName(), Shadows.shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
            JSONArray crafts = ownCrafts();
            assertEquals(before + 1, crafts.length());
            // The new craft is taken as the last entry, which relies on the server listing a
            // member's crafts with the newest last.
            JSONObject craft = crafts.getJSONObject(crafts.length() - 1);
            assertEquals("Fig jam", craft.getString("title"));
            assertEquals("Figs, sugar and lemon", craft.getString("description"));
        } finally {
            // stop(0) closes the listener at once, without waiting for open exchanges to finish.
            site.stop(0);
        }
    }

    @Test
    public void linkImportedIntoACollectionIsFiledThere() throws Exception {
        HttpServer site = figJamSite();
        try {
            signIn("maria");
            // The created folder's id is used both to open the popup on it and to query its item
            // count afterwards.
            JSONObject board = ApiHelper.post("/api/secure/collection/folder/create.json", "type", 2, "name", "Jams").loadResponse().getResult();
            // The folder is put in the app's local folder cache as well as on the server, before
            // the popup is opened with its id.
            CollectionFolderCache.addFolder(RuntimeEnvironment.getApplication(), board);
            // the collection's add button opens the popup on its link panel
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Unlike openLinkPanel, no link option is clicked: given an empty string and the
            // folder id, the popup is expected to show its link panel directly.
            BottomPopupActivity.start(home, "", board.getLong("id"));
            Activity popup = Robolectric.buildActivity(BottomPopupActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            assertTrue(waitFor(() -> popup.findViewById(R.id.add_popup_link_input_edit_text).isShown()));
            ((EditText) popup.findViewById(R.id.add_popup_link_input_edit_text))
                    .setText("http://127.0.0.1:" + site.getAddress().getPort() + "/fig-jam");
            popup.findViewById(R.id.add_popup_link_btn_add).performClick();

            // Filing is checked on the server, polled until the folder reports one item; the
            // folder was created empty in this test, so that one item is the imported craft.
            assertTrue(waitFor(() -> ApiHelper.get("/api/secure/collection/folder/get.json", "id", board.getLong("id"))
                    .loadResponse().getResult().getInt("itemCount") == 1));
        } finally {
            site.stop(0);
        }
    }

    /** Back on the popup's options closes it. */
    @Test
    public void backClosesThePopup() throws Exception {
        signIn("maria");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomPopupActivity.start(home);
        Activity popup = Robolectric.buildActivity(BottomPopupActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> popup.findViewById(R.id.add_popup_option_new_link).isShown()));
        popup.onBackPressed();
        assertTrue(waitFor(popup::isFinishing));
    }

    @Test
    public void textThatIsNoLinkIsNotSent() throws Exception {
        signIn("maria");
        int before = ownCrafts().length();
        Activity popup = openLinkPanel();
        ((EditText) popup.findViewById(R.id.add_popup_link_input_edit_text)).setText("fig jam");
        popup.findViewById(R.id.add_popup_link_btn_add).performClick();
        // Instead of waitFor, the main looper is idled once to run any queued work; the popup must
        // then still be open and the server's craft count unchanged.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isFinishing());
        assertEquals(before, ownCrafts().length());
    }
}

package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Open an external link: a craft imported from a web page opens in CustomWebViewActivity,
 * which loads the page, names its host and shares the craft; its favourite opens the collections popup.
 */
public class OpenExternalLinkTest extends AppTestBase {

    /** An imported craft, opened in the web view as the app opens one. */
    private Activity openImported(JSONObject item) throws Exception {
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        CustomWebViewActivity.start(base, item);
        return Robolectric.buildActivity(CustomWebViewActivity.class, Shadows.shadowOf(base).getNextStartedActivity()).setup().get();
    }

    @Test
    public void importedLinkOpensInTheWebViewAndShares() throws Exception {
        signIn("maria");
        String page = server.getBaseUrl() + "/pages/lemon-curd";
        JSONObject item = apiAs("seed-token-maria", "/api/secure/search/crawler/import.json", "url", page).getJSONObject("result");
        Activity screen = openImported(item);
        assertTrue(waitFor(() -> page.equals(Shadows.shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl())));
        assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.toolbar_subtitle_text_view)).getText().toString());

        screen.findViewById(R.id.toolbar_share_icon_view).performClick();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.getString("url")));
    }

    /** The page's favourite opens the collections popup over it, which offers a new collection. */
    @Test
    public void favouriteOpensTheCollectionsPopup() throws Exception {
        signIn("maria");
        Activity screen = openImported(apiAs("seed-token-maria", "/api/secure/search/crawler/import.json",
                "url", server.getBaseUrl() + "/pages/lemon-curd").getJSONObject("result"));
        screen.findViewById(R.id.btn_favorite).performClick();
        assertTrue(waitFor(() -> texts(screen.findViewById(R.id.collections_container)).contains(screen.getString(R.string.create_new_collection))));
    }
}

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
 * Job 26, open an external link: a craft imported from a web page opens in CustomWebViewActivity,
 * which loads the page, names its host and shares the craft.
 */
public class OpenExternalLinkTest extends AppTestBase {

    @Test
    public void importedLinkOpensInTheWebViewAndShares() throws Exception {
        signIn("maria");
        String page = server.getBaseUrl() + "/pages/lemon-curd";
        JSONObject item = apiAs("seed-token-maria", "/api/secure/search/crawler/import.json", "url", page).getJSONObject("result");
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        CustomWebViewActivity.start(base, item);
        Activity screen = Robolectric.buildActivity(CustomWebViewActivity.class,
                Shadows.shadowOf(base).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> page.equals(Shadows.shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl())));
        assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.toolbar_subtitle_text_view)).getText().toString());

        screen.findViewById(R.id.toolbar_share_icon_view).performClick();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.getString("url")));
    }
}

/*
 * Opens image and attachment screens directly with Robolectric from a bare Activity and checks
 * them by their visible texts. The gallery test takes a real photo URL from the server's search
 * results, builds three steps that share it, and starts ImagePreviewActivity at index 1. The link
 * test imports a page of the test server over plain HTTP with maria's seeded token and opens the
 * result through IntentLauncher. findPager and tap serve the gallery: the first finds the
 * ViewPager among a container's direct children, the second sends a touch-down and touch-up pair.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Look at images: a craft's step photos in ImagePreviewActivity's gallery (page, zoom,
 * close) and a link attachment in AttachmentPreviewActivity. Cropping (ImageCropActivity) runs in
 * EditProfileTest, where the app opens it.
 */
public class LookAtImagesTest extends AppTestBase {

    @Test
    public void galleryPagesZoomsAndCloses() throws Exception {
        // each step shows the photo of a craft on the server
        String photo = api("/api/search/query.json", "q", "sourdough").getJSONObject("result").getJSONArray("list")
                .getJSONObject(0).getJSONObject("coverMedia").getString("url");
        // Three steps numbered 1 to 3 share one media URL, so the gallery's pages differ only in
        // their step text and number.
        JSONArray steps = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            steps.put(new JSONObject().put("description", "Step text " + i).put("directionNumber", i)
                    .put("media", new JSONObject().put("url", photo)));
        }
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is the second of three steps, which is why the screen shows Step text 2 and 2/3;
        // 1.5f is the scale the double tap later reaches, and the remaining arguments are not
        // checked by this test.
        ImagePreviewActivity.startInGallery(base, photo, 1, steps, 1.5f, 600, 400, null, true);
        // visible() attaches the activity's window, so views report being shown and receive touch
        // events.
        ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class,
                Shadows.shadowOf(base).getNextStartedActivity()).setup().visible().get();
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Step text 2", "2/3")));

        ViewPager pager = findPager((ViewGroup) screen.findViewById(R.id.views_container));
        // the photo shown counts its download up to 100%
        CustomImageView shown = pager.findViewWithTag(1);
        // Polls the progress text until it reads 100%, which needs the photo at the server's URL
        // to have downloaded.
        assertTrue(waitFor(() -> "100%".contentEquals(shown.getProgressViewTextView().getText())));
        pager.setCurrentItem(2);
        // The result is ignored; with an always-true condition the call only lets waitFor run
        // before the texts of the third page are read.
        waitFor(() -> true);
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Step text 3", "3/3")));

        // a double tap zooms the page shown to 1.5
        View page = pager.findViewWithTag(2);
        // Two taps at the same point, one straight after the other, make the double tap.
        tap(pager, 300, 300);
        tap(pager, 300, 300);
        // Checked within 0.01 rather than exactly, as the scale is a float.
        assertTrue(waitFor(() -> Math.abs(page.getScaleX() - 1.5f) < 0.01f));

        screen.findViewById(R.id.btn_close).performClick();
        // The close button finishes the screen during the click, so no waitFor is needed.
        assertTrue(screen.isFinishing());
    }

    /** A craft imported from a web page: its link opens the attachment preview, whose Open button goes to the browser. */
    @Test
    public void linkAttachmentShowsItsPageAndOpensIt() throws Exception {
        signIn("maria");
        // The page is served by the test server itself, so its address is known beforehand and is
        // expected back as the browser intent's data.
        String page = server.getBaseUrl() + "/pages/lemon-curd";
        JSONObject craft = importLink(page);
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        // openItemDetails gets the craft's externalLink object; the intent it starts is built as
        // an AttachmentPreviewActivity once it has been recorded.
        IntentLauncher.openItemDetails(base, craft.getJSONObject("externalLink"));
        assertTrue(waitFor(() -> Shadows.shadowOf(base).peekNextStartedActivity() != null));
        Activity screen = Robolectric.buildActivity(AttachmentPreviewActivity.class,
                Shadows.shadowOf(base).getNextStartedActivity()).setup().visible().get();
        assertTrue(texts(screen).contains(craft.getString("title")));

        screen.findViewById(R.id.btn_open).performClick();
        Intent browser = Shadows.shadowOf(screen).getNextStartedActivity();
        // The Open button's intent carries the page URL as its data, and the preview finishes as
        // it opens it.
        assertEquals(page, String.valueOf(browser.getData()));
        assertTrue(screen.isFinishing());
    }

    private static ViewPager findPager(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) group.getChildAt(i);
            }
        }
        // Fails the test when no direct child is a ViewPager; deeper descendants are not searched.
        throw new AssertionError("no gallery pager");
    }

    private static void tap(View view, float x, float y) {
        // Both events share one down time, and the up event is stamped 20 ms after it, with no
        // meta keys pressed.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        SystemClock.sleep(60);
    }

    /** Imports a web page as a craft for the signed-in maria (secure/search/crawler/import). */
    private JSONObject importLink(String url) throws Exception {
        // Posts straight to the server with HttpURLConnection, not through the app's ApiHelper,
        // using maria's seeded token; setDoOutput turns the request into a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/secure/search/crawler/import.json").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Token seed-token-maria");
        // The body is a single form field, url, holding the URL-encoded address.
        http.getOutputStream().write(("url=" + URLEncoder.encode(url, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // The result object of the response is the imported craft, whose title and externalLink
        // the test reads.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
    }
}

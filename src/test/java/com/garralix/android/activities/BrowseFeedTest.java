/*
 * Drives the app's screens in Robolectric against the stub server that AppTestBase starts fresh
 * for each test. Each test seeds or changes the server's store, signs in, opens a screen, acts on
 * its views (scrolling, clicks, a drag, connectivity broadcasts) and then lets the main looper run
 * through waitFor until the expected title shows up in the views or the adapter. asMaria sends GET
 * requests with a fixed session token, while the base class's api posts a form without one.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.adapters.HomePagerAdapter;
import com.garralix.stubserver.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Browsing: a feed section longer than a page ends in "see more", which opens the section's
 * next page in the home tab; pulling the feed down loads it again, with what was published since;
 * the favourites tab lists the crafts last opened from a collection.
 */
public class BrowseFeedTest extends AppTestBase {

    private HomeActivity home() {
        // An explicit intent, run through Robolectric's setup, brings the activity up to visible,
        // so its feed starts loading at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void seeMoreOpensTheSectionsNextPage() throws Exception {
        // thirteen new crafts in English: that section now runs past its first page
        JSONArray crafts = new JSONArray();
        // Each craft gets lena as its author, and lena is loaded in the same call, so every craft
        // has a user behind it.
        for (int i = 1; i <= 13; i++) {
            crafts.put(new JSONObject().put("author", "lena").put("title", "Cookie " + i)
                    .put("colors", new JSONArray().put("#aa6633")));
        }
        server.getStore().load(new JSONObject().put("crafts", crafts)
                .put("users", new JSONArray().put(new JSONObject().put("username", "lena"))));
        signIn("maria");
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        FeedAdapter feed = (FeedAdapter) list.getAdapter();
        // The feed arrives from the server asynchronously, so the test waits until the adapter
        // holds more than 12 items.
        assertTrue(waitFor(() -> feed.getItems().size() > 12));
        int footer = -1;
        // There is no break, so the last item of type "footer" wins; if there is none, footer
        // stays -1, no holder is ever found, and the wait below fails.
        for (int i = 0; i < feed.getItems().size(); i++) {
            if ("footer".equals(feed.getItems().get(i).optString("type"))) {
                footer = i;
            }
        }
        // Copied into a final local so the lambda can capture it.
        final int at = footer;
        assertTrue(waitFor(() -> {
            // The RecyclerView binds only the rows on screen, so it scrolls 200 px per round until
            // the footer's row has a holder.
            list.scrollBy(0, 200);
            return list.findViewHolderForAdapterPosition(at) != null;
        }));
        // The third cookie is not shown before the click, so its appearance afterwards has to come
        // from the next page.
        assertFalse(texts(home).contains("Cookie 3"));
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.text_view_title).performClick();
        // the next page: the thirteenth newest craft on, the third cookie among them
        assertTrue(waitFor(() -> texts(home).contains("Cookie 3")));
    }

    @Test
    public void pullingTheFeedDownLoadsItAgain() throws Exception {
        signIn("maria");
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        FeedAdapter feed = (FeedAdapter) list.getAdapter();
        assertTrue(waitFor(() -> texts(home).contains("Miso soup")));
        // Shortbread is added after the first load, so only a reload can bring it into the feed.
        server.getStore().load(new JSONObject().put("users", new JSONArray().put(new JSONObject().put("username", "lena")))
                .put("crafts", new JSONArray().put(new JSONObject().put("author", "lena").put("title", "Shortbread")
                        .put("colors", new JSONArray().put("#e0c080")))));
        // The drag is dispatched to the list's parent, not to the list itself.
        ViewGroup pull = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position at x 100: press at 100, a 40 px move, then on to
        // 700 and release there, 600 px down in all.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 140}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] move : moves) {
            // Each event's time is 50 ms after the previous one's, because t is advanced inside
            // the call.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, move[0], 100, move[1], 0));
        }
        // Robolectric draws nothing, so the spinner's animation, whose end starts the refresh, is ended here
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected in View, so it is opened by reflection before the call.
        animationEnd.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i).getAnimation() != null) {
                animationEnd.invoke(pull.getChildAt(i));
            }
        }
        assertTrue(waitFor(() -> {
            // The adapter's items are checked, not the texts on screen.
            for (JSONObject item : feed.getItems()) {
                if ("Shortbread".equals(item.optString("title"))) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** An item list loads again when the network, gone for a while, comes back. */
    @Test
    public void itemListLoadsAgainWhenTheNetworkComesBack() throws Exception {
        signIn("maria");
        // The store keeps its crafts in a private map, read here by reflection; get() throws if
        // the seed has no "Lemon tart".
        Map<Long, Model.Craft> crafts = ReflectionHelpers.getField(server.getStore(), "crafts");
        Model.Craft tart = crafts.values().stream().filter(c -> "Lemon tart".equals(c.title)).findFirst().get();
        // A bare activity serves as the caller, and the intent that start records on it builds the
        // list screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CraftItemListActivity.start(from, "Tarts", "en-US", "/api/item/get-list.json?ids=" + tart.rootId, "");
        Activity list = Robolectric.buildActivity(CraftItemListActivity.class, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> texts(list).contains("Lemon tart")));

        // The store's title changes before each broadcast, so a new title on screen shows the list
        // was fetched again.
        tart.title = "Lemon tart, gone offline";
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY set to true says the network is
        // gone; the one at 622 carries no such flag.
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(waitFor(() -> texts(list).contains("Lemon tart, gone offline")));
        tart.title = "Lemon tart, back online";
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only 5 s are allowed here instead of the default 30.
        assertTrue(waitFor(() -> texts(list).contains("Lemon tart, back online"), 5));
    }

    @Test
    public void favouritesTabListsTheCraftsLastOpened() throws Exception {
        signIn("maria");
        String folder = asMaria("/api/secure/collection/folder/create.json", "name", "Sweet").getString("id");
        // Sent as a signed-out caller; the first search hit's rootId identifies the tart.
        long tart = api("/api/search/query.json", "q", "lemon tart").getJSONObject("result").getJSONArray("list")
                .getJSONObject(0).getLong("rootId");
        asMaria("/api/secure/collection/item/open.json", "folderId", folder, "craftItemRootId", String.valueOf(tart));
        HomeActivity home = home();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(HomePagerAdapter.TAB_FAVORITES).select();
        ViewPager pager = home.findViewById(R.id.container);
        Fragment favourites = ((HomePagerAdapter) pager.getAdapter()).getItem(HomePagerAdapter.TAB_FAVORITES);
        // The fragment's view exists only once the pager has created it, so the test checks for it
        // before reading its texts.
        assertTrue(waitFor(() -> favourites.getView() != null && texts(favourites.getView()).contains("Lemon tart")));
    }

    /** Asks the server with maria's seeded session, as the app does for her. */
    private JSONObject asMaria(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // Pairs run name, value; the first one opens the query with "?", and an odd trailing name
        // is dropped because i + 1 must stay below the length.
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // No output is set, so HttpURLConnection sends a GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path + query).openConnection();
        connection.setRequestProperty("Authorization", "Token seed-token-maria");
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}

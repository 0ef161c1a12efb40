/*
 * Each test signs in where the screen needs a member, builds the activity with Robolectric and
 * polls with waitFor until server-fed text appears. The home test goes through the feed's search
 * bar, picks a suggestion and then reads the server's top queries. The results test starts
 * SearchResultsActivity while signed out, and the user search test reads the result that
 * UserSearchActivity sets before finishing.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Search: what is typed into the home search bar brings suggestions, a suggestion shows the
 * crafts that match it and counts as a search on the server; a search without matches says so;
 * the user search finds a member by name and hands back their id.
 */
public class SearchTest extends AppTestBase {

    @Test
    public void typedQueryShowsSuggestionsThenResults() throws Exception {
        signIn("maria");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits for the feed to load before the search bar is used.
        assertTrue(waitFor(() -> texts(home).contains("Miso soup")));
        // tapping the feed's search bar opens the search box
        home.findViewById(R.id.container).findViewById(R.id.search_bar_view).performClick();
        assertTrue(waitFor(home::isSearchOpen));
        // The editable field lives in search_container, apart from the bar that was tapped in the
        // feed's container.
        EditText field = home.findViewById(R.id.search_container).findViewById(R.id.search_bar_edit_text);
        field.setText("sou");
        RecyclerView suggestions = home.findViewById(R.id.recycler_view_auto_complete);
        // The prefix brings up both the craft title and the plain suggestion "soup".
        assertTrue(waitFor(() -> texts(suggestions).contains("Sourdough bread") && texts(suggestions).contains("soup")));
        View soup = null;
        // List.contains compares whole strings, so only a row whose text is exactly "soup"
        // matches, not "Tomato soup"; that row's main_layout takes the click.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            if (texts(suggestions.getChildAt(i)).contains("soup")) {
                soup = suggestions.getChildAt(i).findViewById(R.id.main_layout);
            }
        }
        soup.performClick();
        // Picking the suggestion closes the search box and shows the matching crafts in place of
        // the feed.
        assertTrue(waitFor(() -> !home.isSearchOpen() && texts(home).contains("Tomato soup") && texts(home).contains("Miso soup")));
        // the search counts among the top searches
        JSONArray top = api("/api/search/top-queries.json").getJSONArray("result");
        // Expects soup second among the top queries with a count of exactly 31, so the check
        // breaks if the seeded searches or the counting of this search change.
        assertEquals("soup", top.getJSONObject(1).getString("query"));
        assertEquals(31, top.getJSONObject(1).getInt("count"));
    }

    @Test
    public void searchWithoutMatchesSaysSo() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SearchResultsActivity.startSearch(from, "quinoa", "applink");
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Activity results = Robolectric.buildActivity(SearchResultsActivity.class, next).setup().get();
        assertTrue(waitFor(() -> texts(results).contains("No results found for \"quinoa\"")));
    }

    @Test
    public void userSearchHandsBackTheMemberPicked() throws Exception {
        signIn("maria");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserSearchActivity.class);
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class, intent).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("tom", true);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> texts(list).contains("Tom Baker")));
        list.getChildAt(0).findViewById(R.id.touch_feedback_view).performClick();
        // Picking a row finishes the screen with RESULT_OK and puts the member's id under the key
        // UserSearchActivity.USER_ID; the default of -1 makes a missing extra fail.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());
        long tom = server.getStore().findUser("tom").id;
        assertEquals(tom, Shadows.shadowOf(search).getResultIntent().getLongExtra("UserSearchActivity.USER_ID", -1));
    }
}

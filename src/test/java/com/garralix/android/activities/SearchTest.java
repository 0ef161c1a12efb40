package com.garralix.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, search: what is typed into the home search bar brings suggestions, a suggestion shows the
 * crafts that match it and counts as a search on the server; the user search finds a member by
 * name and hands back their id.
 */
public class SearchTest extends AppTestBase {

    @Test
    public void typedQueryShowsSuggestionsThenResults() throws Exception {
        signIn("maria");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(home).contains("Miso soup")));
        // tapping the feed's search bar opens the search box
        home.findViewById(R.id.container).findViewById(R.id.search_bar_view).performClick();
        View box = home.findViewById(R.id.search_container);
        assertTrue(waitFor(home::isSearchOpen));
        android.widget.EditText field = box.findViewById(R.id.search_bar_edit_text);
        field.setText("sou");
        RecyclerView suggestions = home.findViewById(R.id.recycler_view_auto_complete);
        assertTrue(waitFor(() -> texts(suggestions).contains("soup")));
        System.out.println("TEXTS " + texts(suggestions));
        View soup = null;
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            if (texts(suggestions.getChildAt(i)).contains("soup")) {
                soup = suggestions.getChildAt(i).findViewById(R.id.main_layout);
            }
        }
        soup.performClick();
        assertTrue(waitFor(() -> texts(home).contains("Tomato soup") && !home.isSearchOpen()));
        System.out.println("TEXTS " + texts(home));
        // the search counts for the top searches
        JSONArray top = api("/api/search/top-queries.json").getJSONArray("result");
        assertEquals(31, top.getJSONObject(1).getInt("count"));
    }
}

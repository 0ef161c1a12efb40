package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.views.adapters.TabPagerAdapter;
import com.garralix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * See a profile: UserProfileActivity, opened as the app opens it from a member's card,
 * shows the header and counts from user/profile/get and, in its tabs, the member's crafts,
 * followers and followings as the server has them.
 */
public class SeeProfileTest extends AppTestBase {

    /** Opens the profile of a seeded member as UserProfileActivity.start does from another screen. */
    static UserProfileActivity openProfile(StubServer server, String username) throws Exception {
        JSONObject user = server.signIn(username).getJSONObject("user");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileActivity.start(from, user);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().visible().get();
    }

    /** The texts of one profile tab: 0 crafts, 1 reactions, 2 followers, 3 following. */
    static List<String> tab(Activity profile, int index) {
        ViewPager pager = profile.findViewById(R.id.view_pager);
        return texts(((TabPagerAdapter) pager.getAdapter()).getFragmentAt(index).getView());
    }

    @Test
    public void profileShowsHeaderCountsAndTabs() throws Exception {
        signIn("maria");
        UserProfileActivity profile = openProfile(server, "tom");

        assertTrue(waitFor(() -> texts(profile).containsAll(List.of("Tom Baker", "Leeds", "Bread and pies.",
                "2", "projects", "0", "reactions", "1", "followers", "following"))));
        assertTrue(waitFor(() -> tab(profile, 0).containsAll(List.of("Sourdough bread", "Apple pie"))));
        assertTrue(waitFor(() -> tab(profile, 2).contains("Maria Lopes") && tab(profile, 3).contains("Maria Lopes")));
    }

    /** Opened from a card that carries no location, the profile shows the member's location once the server's profile is in. */
    @Test
    public void locationShowsOnceTheProfileIsFetched() throws Exception {
        signIn("maria");
        JSONObject card = server.signIn("tom").getJSONObject("user");
        card.remove("location");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileActivity.start(from, card);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().visible().get();
        View location = profile.findViewById(R.id.location_container);
        assertTrue(waitFor(() -> texts(profile).contains("Leeds") && location.getHeight() > 0));
    }
}

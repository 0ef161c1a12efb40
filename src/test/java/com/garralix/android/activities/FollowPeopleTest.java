package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.views.adapters.TabPagerAdapter;
import com.garralix.stubserver.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.garralix.android.activities.SeeProfileTest.openProfile;
import static com.garralix.android.activities.SeeProfileTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Follow people: the follow button of a profile follows the member on the server
 * (secure/graph/follow/create), who then lists the follower; a second tap unfollows. Members to
 * follow are also found in the suggestions (graph/follow/recommendation) and by name, and from
 * the Find people button of the member's own empty following tab.
 */
public class FollowPeopleTest extends AppTestBase {

    private boolean follows(String who, String whom) {
        long from = server.getStore().findUser(who).id;
        String to = String.valueOf(server.getStore().findUser(whom).id);
        List<Model.Follow> follows = ReflectionHelpers.getField(server.getStore(), "follows");
        synchronized (server.getStore()) {
            return follows.stream().anyMatch(f -> f.userId == from && f.type.equals("user") && f.subjectId.equals(to));
        }
    }

    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        signIn("ana");
        UserProfileActivity profile = openProfile(server, "tom");
        assertTrue(waitFor(() -> tab(profile, 2).contains("Maria Lopes")));
        View follow = profile.findViewById(R.id.toolbar_icon_follow);

        follow.performClick();
        assertTrue(waitFor(() -> follows("ana", "tom") && tab(profile, 2).contains("Ana Souza")));
        assertTrue(texts(follow).contains("Following"));

        follow.performClick();
        assertTrue(waitFor(() -> !follows("ana", "tom") && !tab(profile, 2).contains("Ana Souza")));
        assertTrue(texts(follow).contains("Follow"));
    }

    /**
     * Find people (UsersToFollowListActivity) lists the members she doesn't follow yet, on a screen
     * tall enough to show them all; the button on a card follows that member.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void suggestedMemberIsFollowedFromTheList() throws Exception {
        signIn("ana");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UsersToFollowListActivity.start(from);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(UsersToFollowListActivity.class, intent).setup().visible().get();
        assertTrue(waitFor(() -> texts(list).containsAll(List.of("Tom Baker", "Kenji Mori"))));
        assertFalse(texts(list).contains("Maria Lopes"));

        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        View card = null;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            card = texts(recycler.getChildAt(i)).contains("Kenji Mori") ? recycler.getChildAt(i) : card;
        }
        card.findViewById(R.id.btn_follow).performClick();
        assertTrue(waitFor(() -> follows("ana", "kenji")));
        assertFalse(follows("ana", "tom"));
    }

    /** Her own following tab, empty, offers Find people, which opens the members to follow. */
    @Test
    public void emptyFollowingTabOffersFindPeople() throws Exception {
        signIn("ana");
        apiAs("seed-token-ana", "/api/secure/graph/follow/delete.json", "subjectType", "user",
                "subjectId", String.valueOf(server.getStore().findUser("maria").id));
        UserProfileActivity profile = openProfile(server, "ana");
        String findPeople = profile.getString(R.string.find_people);
        assertTrue(waitFor(() -> tab(profile, 3).contains(findPeople)));
        ViewPager pager = profile.findViewById(R.id.view_pager);
        ((TabPagerAdapter) pager.getAdapter()).getFragmentAt(3).getView().findViewById(R.id.onboarding_profile_button).performClick();
        assertEquals(UsersToFollowListActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Find friends, from a search, lists the members matching the query (user/search), or says it
     * found nobody; an empty query closes it.
     */
    @Test
    public void findFriendsListsMatchingMembers() throws Exception {
        signIn("ana");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FindFriendsActivity.start(from, "kenji");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity found = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().visible().get();
        assertTrue(waitFor(() -> texts(found).contains("Kenji Mori")));
        assertFalse(texts(found).contains("Tom Baker"));

        FindFriendsActivity.start(from, "zzqx");
        Activity none = Robolectric.buildActivity(FindFriendsActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        assertTrue(waitFor(() -> texts(none).contains("No results found for \"zzqx\"")));

        FindFriendsActivity.start(from, "");
        Activity empty = Robolectric.buildActivity(FindFriendsActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertTrue(empty.isFinishing());
    }

    /** The onboarding's follow screen shows the categories to follow (search/top-queries), not only Skip. */
    @Test
    public void onboardingFollowShowsSuggestions() throws Exception {
        signIn("ana");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(() -> texts(home).contains("Bread")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingFollowActivity.class);
        Activity follow = Robolectric.buildActivity(OnboardingFollowActivity.class, intent).setup().visible().get();
        assertTrue(waitFor(() -> texts(follow).contains("Bread")));

        // one category picked already offers to follow it
        RecyclerView categories = follow.findViewById(R.id.recycler_view);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (texts(categories.getChildAt(i)).contains("Bread")) {
                categories.getChildAt(i).findViewById(R.id.touch_feedback_view).performClick();
            }
        }
        assertTrue(waitFor(() -> texts(follow).contains("Follow 1 category")));
    }
}

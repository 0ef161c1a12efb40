package com.garralix.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.emojicon.EmojiconGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * React: on an open craft the reader picks an emoji from the reactions row's picker; the
 * page counts it at once and the server keeps it (secure/reaction/react); tapping the reaction
 * again takes it back on both. A reaction picked on a comment's row is kept and counted the same way.
 */
public class ReactTest extends AppTestBase {

    @Test
    public void pickedReactionCountsOnTheServerAndATapTakesItBack() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/search/query.json", "q", "sourdough").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        Activity screen = Robolectric.buildActivity(CraftItemActivity.class,
                CraftItemActivity.createIntent(base, craft, true)).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Sourdough bread")));

        screen.findViewById(R.id.btn_add_new_reaction).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker != null && picker.isShowing());
        assertTrue(waitFor(() -> firstGrid(picker.getWindow().getDecorView()) != null));
        EmojiconGridView grid = firstGrid(picker.getWindow().getDecorView());
        String emoji = texts(grid.getChildAt(0)).get(0);
        grid.performItemClick(null, 0, 0);

        assertTrue(waitFor(() -> texts(screen).contains(emoji + " 1")));
        assertTrue(waitFor(() -> reactions(craft).optInt(emoji) == 1));

        ViewGroup row = screen.findViewById(R.id.reactions_container_list);
        row.getChildAt(0).performClick();
        assertTrue(waitFor(() -> !reactions(craft).has(emoji)));
        assertTrue(!texts(screen).contains(emoji + " 1"));
    }

    /**
     * A reaction given earlier (from another phone) is known as hers once she logs in
     * (secure/reaction/list-by-user), so a tap on it takes it back rather than counting it twice.
     */
    @Test
    public void reactionGivenEarlierIsHersAfterLogIn() throws Exception {
        JSONObject craft = reactedEarlier();
        LogInTest.logIn();
        tapTakesItBack(craft);
    }

    /** So it is after a start with her saved session, which sends no log-in broadcast. */
    @Test
    public void reactionGivenEarlierIsHersAfterAStart() throws Exception {
        JSONObject craft = reactedEarlier();
        signIn("maria");
        StartTest.launch();
        waitFor(() -> true);
        tapTakesItBack(craft);
    }

    /** The sourdough craft, which maria gave a heart from another phone. */
    private JSONObject reactedEarlier() throws Exception {
        JSONObject craft = api("/api/search/query.json", "q", "sourdough").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        apiAs("seed-token-maria", "/api/secure/reaction/react.json", "subjectType", "craft_item",
                "subjectId", craft.getString("rootId"), "reaction", "\u2764");
        return craft;
    }

    /** Opens the craft, which shows her heart once, and taps it: the server no longer has it. */
    private void tapTakesItBack(JSONObject craft) throws Exception {
        runStartedServices();
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        Activity screen = Robolectric.buildActivity(CraftItemActivity.class,
                CraftItemActivity.createIntent(base, api("/api/item/get.json", "id", craft.getString("id")).getJSONObject("result"), true)).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("\u2764 1")));
        ((ViewGroup) screen.findViewById(R.id.reactions_container_list)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> !reactions(craft).has("\u2764")));
    }

    /** A reaction picked on a comment of a discussion is kept on the server and counted on its row. */
    @Test
    public void reactionPickedOnACommentIsKept() throws Exception {
        signIn("maria");
        String forum = api("/api/forum/list.json").getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("id");
        JSONObject thread = api("/api/forum/thread/list.json", "forumId", forum).getJSONObject("result").getJSONArray("list").getJSONObject(0);
        Activity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, ForumThreadCommentsListActivity.createIntent(
                RuntimeEnvironment.getApplication(), thread, thread.getLong("forumId"), thread.getString("languageTag"), true, false, -1, -1)).setup().get();
        JSONObject first = api("/api/forum/thread/comment/list.json", "threadId", thread.getString("id")).getJSONObject("result").getJSONArray("list").getJSONObject(0);
        assertTrue(waitFor(() -> texts(screen).contains(first.getString("message"))));
        View row = rowOf(screen.getWindow().getDecorView(), first.getString("message"));
        row.findViewById(R.id.btn_add_new_reaction).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && firstGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null));
        EmojiconGridView grid = firstGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String emoji = texts(grid.getChildAt(0)).get(0);
        grid.performItemClick(null, 0, 0);

        assertTrue(waitFor(() -> api("/api/forum/thread/comment/list.json", "threadId", thread.getString("id")).getJSONObject("result")
                .getJSONArray("list").getJSONObject(0).getJSONObject("reactions").optJSONArray(emoji) != null));
        // the row counts what the server answered
        assertTrue(waitFor(() -> texts(rowOf(screen.getWindow().getDecorView(), first.getString("message"))).contains(emoji + " 1")));
    }

    /** The comment row (the view holding its reactions) that shows the message. */
    private static View rowOf(View view, String message) {
        if (view instanceof ViewGroup && view.findViewById(R.id.btn_add_new_reaction) != null && texts(view).contains(message)
                && ((ViewGroup) view).getChildCount() > 0 && view.getId() == R.id.root) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowOf(((ViewGroup) view).getChildAt(i), message);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The craft's reaction counts as the server gives them out. */
    private JSONObject reactions(JSONObject craft) throws Exception {
        return api("/api/item/get.json", "id", craft.getString("id")).getJSONObject("result").getJSONObject("reactionsCount");
    }

    private static EmojiconGridView firstGrid(View view) {
        if (view instanceof EmojiconGridView && ((EmojiconGridView) view).getChildCount() > 0) {
            return (EmojiconGridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EmojiconGridView found = firstGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

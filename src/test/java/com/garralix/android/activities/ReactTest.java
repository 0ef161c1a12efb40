package com.garralix.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.util.BroadcastManagerHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * Job 8, react: on an open craft the reader picks an emoji from the reactions row's picker; the
 * page counts it at once and the server keeps it (secure/reaction/react); tapping the reaction
 * again takes it back on both.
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
        String emoji = grid.getEmojicons().get(0).getEmoji();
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
        JSONObject craft = api("/api/search/query.json", "q", "sourdough").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        apiAs("seed-token-maria", "/api/secure/reaction/react.json", "subjectType", "craft_item",
                "subjectId", craft.getString("rootId"), "reaction", "\u2764");
        JSONObject session = signIn("maria");
        // as LoginActivity tells the app after a log-in
        BroadcastManagerHelper.triggerUserAuthenticated(RuntimeEnvironment.getApplication(),
                session.getJSONObject("user").toString(), session.getJSONObject("authToken").toString());
        waitFor(() -> true);
        runStartedServices();
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        Activity screen = Robolectric.buildActivity(CraftItemActivity.class,
                CraftItemActivity.createIntent(base, api("/api/item/get.json", "id", craft.getString("id")).getJSONObject("result"), true)).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("\u2764 1")));
        ((ViewGroup) screen.findViewById(R.id.reactions_container_list)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> !reactions(craft).has("\u2764")));
    }

    /** The craft's reaction counts as the server gives them out. */
    private JSONObject reactions(JSONObject craft) throws Exception {
        return api("/api/item/get.json", "id", craft.getString("id")).getJSONObject("result").getJSONObject("reactionsCount");
    }

    private static EmojiconGridView firstGrid(View view) {
        if (view instanceof EmojiconGridView && ((EmojiconGridView) view).getEmojicons().size() > 0) {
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

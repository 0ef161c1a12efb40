package com.garralix.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.LoadingOverlay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Forums and threads: the forums tab of the home screen lists the server's forums; a
 * forum opens its threads, and a thread started there is on the server and shows in the list.
 */
public class ForumsTest extends AppTestBase {

    /** The row of a list that shows the text (the text view itself outside a list). */
    static View row(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), text);
                if (found != null) {
                    return root instanceof RecyclerView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    private long bakingId() throws Exception {
        org.json.JSONArray forums = api("/api/forum/list.json").getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < forums.length(); i++) {
            if ("Baking".equals(forums.getJSONObject(i).getString("title"))) {
                return forums.getJSONObject(i).getLong("id");
            }
        }
        return 0;
    }

    @Test
    public void newThreadShowsInTheForumsList() throws Exception {
        signIn("maria");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(waitFor(() -> texts(home).contains("Baking")));
        // with the flag of its language
        assertNotNull(((ImageView) row(home.getWindow().getDecorView(), "Baking").findViewById(R.id.flag)).getDrawable());
        row(home.getWindow().getDecorView(), "Baking").performClick();

        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ForumThreadListActivity.class.getName(), next.getComponent().getClassName());
        Activity forum = Robolectric.buildActivity(ForumThreadListActivity.class, next).setup().get();
        assertTrue(waitFor(() -> texts(forum).contains("My starter smells of nail polish")));

        forum.findViewById(R.id.fab_create).performClick();
        Intent create = Shadows.shadowOf(forum).peekNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(ForumThreadEditActivity.class, create).setup().get();
        ((TextView) edit.findViewById(R.id.edit_text_title)).setText("Rye or spelt?");
        ((TextView) edit.findViewById(R.id.edit_text_message)).setText("Which flour for a first loaf?");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());

        // the server has it in the forum, and the list shows it once the form is back
        assertTrue(api("/api/forum/thread/list.json", "forumId", String.valueOf(bakingId())).toString().contains("Which flour for a first loaf?"));
        Shadows.shadowOf(forum).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> texts(forum).contains("Rye or spelt?")));
    }

    /** A thread needs a title and a message; the form says so and stays open. */
    @Test
    public void threadWithoutTitleOrMessageIsRefused() throws Exception {
        signIn("maria");
        Intent create = new Intent(RuntimeEnvironment.getApplication(), ForumThreadEditActivity.class).putExtra("forumId", bakingId());
        Activity edit = Robolectric.buildActivity(ForumThreadEditActivity.class, create).setup().get();
        edit.findViewById(R.id.btn_ok).performClick();
        String required = edit.getString(R.string.validation_error_required_field);
        assertEquals(required, ((TextInputLayout) edit.findViewById(R.id.edit_text_title_container)).getError().toString());
        assertEquals(required, ((TextInputLayout) edit.findViewById(R.id.edit_text_message_container)).getError().toString());
        assertFalse(edit.isFinishing());
    }

    /** Signs tom in and returns the first Baking thread, which he wrote. */
    private JSONObject tomsThread() throws Exception {
        signIn("tom");
        return api("/api/forum/thread/list.json", "forumId", String.valueOf(bakingId()))
                .getJSONObject("result").getJSONArray("list").getJSONObject(0);
    }

    /** Opens the thread's screen and waits for its first comment. */
    private ForumThreadCommentsListActivity openThread(JSONObject thread) throws Exception {
        Intent intent = ForumThreadCommentsListActivity.createIntent(RuntimeEnvironment.getApplication(), thread,
                thread.getLong("forumId"), "en-US", true, false, -1, -1);
        ForumThreadCommentsListActivity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Is it dead?")));
        return screen;
    }

    /** The author's menu offers no flag but a delete, which after confirming removes the thread. */
    @Test
    public void authorDeletesThreadFromItsMenu() throws Exception {
        JSONObject thread = tomsThread();
        Activity screen = openThread(thread);
        Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_flag).isVisible());
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(screen::isFinishing));
        assertFalse(api("/api/forum/thread/get.json", "threadId", thread.getString("id")).getBoolean("success"));
    }

    /** Cancelled at its confirmation, the delete leaves the thread, and its screen not covered by the loading overlay. */
    @Test
    public void cancelledDeleteLeavesTheThreadScreenUsable() throws Exception {
        JSONObject thread = tomsThread();
        ForumThreadCommentsListActivity screen = openThread(thread);
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoadingOverlay overlay = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("list"), "loadingIndicator");
        assertFalse(overlay.isOverlayVisible());
        assertTrue(api("/api/forum/thread/get.json", "threadId", thread.getString("id")).getBoolean("success"));
    }

    /** Switched on by a visitor who is not signed in, the forum's subscription is refused by the server and the switch goes back off. */
    @Test
    public void refusedSubscriptionTurnsTheSwitchBackOff() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ForumThreadListActivity.start(from, api("/api/forum/list.json").getJSONObject("result").getJSONArray("list").getJSONObject(0));
        Activity forum = Robolectric.buildActivity(ForumThreadListActivity.class, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> forum.findViewById(R.id.switch_compat) != null));
        forum.findViewById(R.id.switch_compat).performClick();
        assertTrue(((SwitchCompat) forum.findViewById(R.id.switch_compat)).isChecked());
        assertTrue(waitFor(() -> !((SwitchCompat) forum.findViewById(R.id.switch_compat)).isChecked()));
    }
}

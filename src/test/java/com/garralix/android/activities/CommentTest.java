package com.garralix.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Comments: a thread's comments screen shows the server's comments and counts the view;
 * a comment typed and sent shows in the list and is on the server; the comment form answers a
 * comment and deletes the member's own; a reply edited in it changes on the replies screen; a
 * craft's thread offers Reply on its comments, and its author a row to write one; a craft's page
 * leads to its first comment; a comment's photos show in the order they were posted.
 */
public class CommentTest extends AppTestBase {

    /** The seeded thread of the "Baking" forum, as the forum's list hands it on. */
    private JSONObject starterThread() throws Exception {
        org.json.JSONArray forums = api("/api/forum/list.json").getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < forums.length(); i++) {
            if ("Baking".equals(forums.getJSONObject(i).getString("title"))) {
                return api("/api/forum/thread/list.json", "forumId", forums.getJSONObject(i).getString("id"))
                        .getJSONObject("result").getJSONArray("list").getJSONObject(0);
            }
        }
        throw new AssertionError("no Baking forum");
    }

    @Test
    public void sentCommentShowsInTheListAndIsOnTheServer() throws Exception {
        signIn("maria");
        JSONObject thread = starterThread();
        String threadId = thread.getString("id");
        Intent intent = ForumThreadCommentsListActivity.createIntent(RuntimeEnvironment.getApplication(), thread,
                thread.getLong("forumId"), thread.getString("languageTag"), true, false, -1, -1);
        Activity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("It is hungry. Feed it twice a day for a few days.")));
        // an English comment offers an English reader no translation
        assertFalse(texts(screen).contains(screen.getString(R.string.see_translation)));
        // the visit is counted on the server
        assertTrue(waitFor(() -> api("/api/forum/thread/get.json", "threadId", threadId).getJSONObject("result").getInt("viewCount") == 1));

        TextView message = screen.findViewById(R.id.edit_text_message);
        message.setText("Mine took a week to wake up.");
        // the send button beside the message (rows have reaction buttons of the same id)
        ((View) message.getParent()).findViewById(R.id.buttons_container).performClick();
        assertTrue(waitFor(() -> texts(screen).contains("Mine took a week to wake up.")
                && api("/api/forum/thread/comment/list.json", "threadId", threadId).toString().contains("Mine took a week to wake up.")));
        assertEquals("", message.getText().toString());
    }

    /** A craft's thread, opened as the craft's page opens it, offers Reply on a comment: it opens the form for an answer to it. */
    @Test
    public void replyLinkOfACraftsCommentOpensTheForm() throws Exception {
        signIn("maria");
        String threadId = sourdoughThread("seed-token-tom");
        long commentId = apiAs("seed-token-tom", "/api/secure/forum/thread/comment/create.json", "threadId", threadId,
                "message", "Feed the starter the night before.").getJSONObject("result").getLong("id");
        apiAs("seed-token-ana", "/api/secure/forum/thread/comment/create.json", "threadId", threadId,
                "message", "Rye works too.", "parentId", String.valueOf(commentId));
        Activity screen = sourdoughThreadScreen();
        assertTrue(waitFor(() -> texts(screen).contains("Rye works too.")));
        View row = ForumsTest.row(screen.getWindow().getDecorView(), "Feed the starter the night before.");
        View reply = row.findViewById(R.id.text_view_reply);
        assertTrue(reply.isShown());
        // the date stands apart from Reply, a reply's author from its text, and the header's "by" from the author's name
        assertTrue(((View) reply.getParent()).findViewById(R.id.comment_date).getRight() < reply.getLeft());
        View replyText = ForumsTest.row(row.findViewById(R.id.reply_container), "Rye works too.");
        assertTrue(((View) replyText.getParent()).findViewById(R.id.comment_username).getRight() < replyText.getLeft());
        assertTrue(screen.findViewById(R.id.by_text_view).getRight() < screen.findViewById(R.id.user_text_view).getLeft());
        reply.performClick();
        Intent form = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ForumThreadCommentFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(commentId, form.getLongExtra("parentId", -1));
    }

    /** The craft's author sees, under a comment nobody has answered, a "Write a reply" row with its text right of its avatar. */
    @Test
    public void craftsAuthorIsOfferedAReplyRowBesideTheAvatar() throws Exception {
        signIn("tom");
        String threadId = sourdoughThread("seed-token-maria");
        apiAs("seed-token-maria", "/api/secure/forum/thread/comment/create.json", "threadId", threadId, "message", "Such an open crumb.");
        Activity screen = sourdoughThreadScreen();
        String write = screen.getString(R.string.write_reply);
        assertTrue(waitFor(() -> texts(screen).contains(write)));
        ViewGroup replies = ForumsTest.row(screen.getWindow().getDecorView(), "Such an open crumb.").findViewById(R.id.reply_container);
        int[] avatar = new int[2];
        int[] text = new int[2];
        View avatarView = replies.getChildAt(0).findViewById(R.id.profile_picture);
        avatarView.getLocationInWindow(avatar);
        ForumsTest.row(replies, write).getLocationInWindow(text);
        assertTrue(avatar[0] + avatarView.getWidth() <= text[0]);
    }

    /** Tom's sourdough bread, as the server's search gives it out. */
    private JSONObject sourdough() throws Exception {
        return api("/api/search/query.json", "q", "sourdough").getJSONObject("result").getJSONArray("list").getJSONObject(0);
    }

    /** The id of the sourdough bread's thread, made by the member of the token as a first comment makes it. */
    private String sourdoughThread(String token) throws Exception {
        return apiAs(token, "/api/secure/forum/thread/create-by-subject.json", "subjectType", "craft_item",
                "subjectId", sourdough().getString("rootId")).getJSONObject("result").getString("id");
    }

    /** The sourdough bread's thread, opened as the craft's page opens it. */
    private Activity sourdoughThreadScreen() throws Exception {
        JSONObject craft = api("/api/item/get.json", "id", sourdough().getString("rootId")).getJSONObject("result");
        Intent intent = ForumThreadCommentsListActivity.createIntent(RuntimeEnvironment.getApplication(),
                craft.getJSONObject("threadReference"), -1L, craft.getString("languageTag"), true, false, -1, -1);
        return Robolectric.buildActivity(ForumThreadCommentsListActivity.class, intent).setup().get();
    }

    /** A comment's photos show side by side in the order they were posted. */
    @Test
    public void commentsPhotosShowInTheOrderPosted() throws Exception {
        signIn("maria");
        org.json.JSONArray mine = apiAs("seed-token-maria", "/api/secure/upload/list-by-user.json").getJSONObject("result").getJSONArray("list");
        org.json.JSONArray medias = apiAs("seed-token-maria", "/api/secure/forum/thread/comment/create.json", "threadId", sourdoughThread("seed-token-maria"),
                "message", "Three loaves.", "mediaIds", mine.getJSONObject(0).getString("id") + "," + mine.getJSONObject(1).getString("id")
                        + "," + mine.getJSONObject(2).getString("id")).getJSONObject("result").getJSONArray("medias");
        Activity screen = sourdoughThreadScreen();
        assertTrue(waitFor(() -> texts(screen).contains("Three loaves.")));
        ViewGroup photos = ForumsTest.row(screen.getWindow().getDecorView(), "Three loaves.").findViewById(R.id.image_list_layout);
        assertEquals(3, photos.getChildCount());
        for (int i = 0; i < 3; i++) {
            JSONObject shown = ReflectionHelpers.getField(photos.getChildAt(i), "json");
            assertEquals(medias.getJSONObject(i).getString("url"), shown.getString("url"));
        }
    }

    /** A craft nobody has commented on shows its comments on its page, where the first comment is written. */
    @Test
    public void firstCommentOnACraftIsWrittenFromItsPage() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/search/query.json", "q", "apple pie").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        Activity page = Robolectric.buildActivity(CraftItemActivity.class, CraftItemActivity.createIntent(base, craft, true)).setup().get();
        View comments = page.findViewById(R.id.btn_show_all_comments);
        assertTrue(waitFor(comments::isShown));
        comments.performClick();
        Activity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        TextView message = screen.findViewById(R.id.edit_text_message);
        message.setText("The lattice held.");
        ((View) message.getParent()).findViewById(R.id.buttons_container).performClick();
        assertTrue(waitFor(() -> api("/api/item/get.json", "id", craft.getString("id")).getJSONObject("result").getInt("commentCount") == 1));
    }

    /** A reply edited in the form changes on the replies screen that shows it. */
    @Test
    public void editedReplyChangesOnTheRepliesScreen() throws Exception {
        signIn("maria");
        JSONObject thread = starterThread();
        String threadId = thread.getString("id");
        long hungry = api("/api/forum/thread/comment/list.json", "threadId", threadId)
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getLong("id");
        JSONObject reply = apiAs("seed-token-maria", "/api/secure/forum/thread/comment/create.json", "threadId", threadId,
                "message", "Mine woke up on day three.", "parentId", String.valueOf(hungry)).getJSONObject("result");
        Intent replies = ForumThreadCommentsListActivity.createIntent(RuntimeEnvironment.getApplication(), thread,
                thread.getLong("forumId"), thread.getString("languageTag"), false, false, hungry, -1);
        Activity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, replies).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Mine woke up on day three.")));

        // the form as the replies screen opens it for her reply
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ForumThreadCommentFormActivity.class)
                .putExtra("forumThreadId", Long.parseLong(threadId)).putExtra("parentId", hungry);
        IntentCache.attachForumThreadComment(edit, reply);
        Activity form = Robolectric.buildActivity(ForumThreadCommentFormActivity.class, edit).setup().get();
        ((TextView) form.findViewById(R.id.edit_text_message)).setText("Mine woke up on day two.");
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(form::isFinishing));
        assertTrue(waitFor(() -> texts(screen).contains("Mine woke up on day two.")));
    }

    /** The form as a reply opens it: an empty message is refused, a written one is saved under its parent. */
    @Test
    public void formAnswersACommentAndDeletesOwnComment() throws Exception {
        signIn("maria");
        String threadId = starterThread().getString("id");
        JSONObject hungry = api("/api/forum/thread/comment/list.json", "threadId", threadId)
                .getJSONObject("result").getJSONArray("list").getJSONObject(0);
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), ForumThreadCommentFormActivity.class)
                .putExtra("forumThreadId", Long.parseLong(threadId)).putExtra("parentId", hungry.getLong("id"));
        Activity form = Robolectric.buildActivity(ForumThreadCommentFormActivity.class, reply).setup().get();
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(form.getString(R.string.validation_error_required_field),
                ((TextInputLayout) form.findViewById(R.id.edit_text_message_container)).getError().toString());

        ((TextView) form.findViewById(R.id.edit_text_message)).setText("Twice a day worked for me too.");
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(form::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        assertEquals("Twice a day worked for me too.", api("/api/forum/thread/comment/list.json", "threadId", threadId)
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getJSONArray("subComments").getJSONObject(0).getString("message"));

        // her own comment, opened for editing, is deleted after she confirms
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ForumThreadCommentFormActivity.class)
                .putExtra("forumThreadId", Long.parseLong(threadId));
        IntentCache.attachForumThreadComment(edit, hungry);
        Activity editForm = Robolectric.buildActivity(ForumThreadCommentFormActivity.class, edit).setup().get();
        editForm.findViewById(R.id.toolbar_icon_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(editForm::isFinishing));
        assertFalse(api("/api/forum/thread/comment/list.json", "threadId", threadId).toString().contains("It is hungry."));
    }
}

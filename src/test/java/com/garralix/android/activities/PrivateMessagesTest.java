/*
 * Drives the private-message screens against the stub server while a second member acts outside
 * the app. callAs signs that member in on the server and makes authenticated GET calls as them, so
 * tom's side is set up or checked over HTTP while maria's side runs through the app's activities.
 * The first test has tom open a thread with maria and comment in it before maria's list is built,
 * then follows a row click into the thread. The second sends a message from tom's profile as maria
 * and confirms through tom's calls that the server holds it.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Private messages: the list shows the member's private threads from the server, and a
 * thread opens with its messages.
 */
public class PrivateMessagesTest extends AppTestBase {

    /** Calls the server as another member would from their own phone. */
    private JSONObject callAs(String username, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder(path);
        // Params are read as name, value pairs, and a trailing odd one is dropped. For "userId",
        // "7" the query becomes path?userId=7, with later pairs joined by &, and only the values
        // are URL-encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // Signs in afresh on every call and takes the token from authToken.token in the sign-in
        // answer.
        String token = server.signIn(username).getJSONObject("authToken").getString("token");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + query).openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        // getInputStream throws on an error status, so a failed call fails the test;
        // try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void listShowsTheServersThreadsAndOneOpens() throws Exception {
        String mariaId = String.valueOf(server.getStore().findUser("maria").id);
        String threadId = callAs("tom", "/api/secure/forum/thread/private/get.json", "userId", mariaId)
                .getJSONObject("result").getString("id");
        assertTrue(callAs("tom", "/api/secure/forum/thread/comment/create.json", "threadId", threadId,
                "message", "Coming to the bake sale?").getBoolean("success"));
        // The app signs in only after tom's thread and comment exist, so the list's first load
        // already holds them.
        signIn("maria");

        Activity list = Robolectric.buildActivity(PrivateMessageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivateMessageListActivity.class)).setup().get();
        // The reply count of 1 is tom's one comment.
        assertTrue(waitFor(() -> texts(list).contains("Tom Baker") && texts(list).contains("1 replies")));

        ForumsTest.row(list.findViewById(R.id.recycler_view), "Tom Baker").performClick();
        // Robolectric records the started intent instead of launching it; getNextStartedActivity
        // takes it so the thread screen can be built with the same extras.
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ForumThreadCommentsListActivity.class.getName(), next.getComponent().getClassName());
        Activity thread = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, next).setup().get();
        assertTrue(waitFor(() -> texts(thread).contains("Coming to the bake sale?")));
    }

    /** The message button on a followed member's profile opens the private thread with them, where a message is sent. */
    @Test
    public void messageFromAProfileReachesTheMember() throws Exception {
        signIn("maria");
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("tabToOpen", "projects");
        IntentCache.attachUser(profile, api("/api/user/get.json", "id", String.valueOf(server.getStore().findUser("tom").id)).getJSONObject("result"));
        Activity tomsProfile = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        tomsProfile.findViewById(R.id.toolbar_icon_message).performClick();
        // peek leaves the intent in place, so the get below still finds it.
        assertTrue(waitFor(() -> Shadows.shadowOf(tomsProfile).peekNextStartedActivity() != null));
        Activity thread = Robolectric.buildActivity(ForumThreadCommentsListActivity.class,
                Shadows.shadowOf(tomsProfile).getNextStartedActivity()).setup().get();
        TextView message = thread.findViewById(R.id.edit_text_message);
        message.setText("See you at the bake sale!");
        ((View) message.getParent()).findViewById(R.id.buttons_container).performClick();
        // Takes tom's first private thread to be the one with maria.
        assertTrue(waitFor(() -> texts(thread).contains("See you at the bake sale!")
                && callAs("tom", "/api/secure/forum/thread/private/list.json").getJSONObject("result").getJSONArray("list")
                        .getJSONObject(0).getInt("commentCount") == 1));
        String threadId = callAs("tom", "/api/secure/forum/thread/private/list.json").getJSONObject("result").getJSONArray("list")
                .getJSONObject(0).getString("id");
        assertTrue(callAs("tom", "/api/forum/thread/comment/list.json", "threadId", threadId).toString().contains("See you at the bake sale!"));
    }
}

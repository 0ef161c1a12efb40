/*
 * Tests push notifications end to end under Robolectric against the stub server. Other members act
 * on the server with their own tokens through callAs; push messages are delivered by starting
 * CraftGcmListenerService with the message as intent extras. What the app shows is read from the
 * shadow NotificationManager and from the notification list found by walking the view tree.
 * Effects on the server, such as read marks, registered devices and tracked events, are checked by
 * reading the store's private fields through ReflectionHelpers. signIn comes before any push or
 * screen, so the app holds ana's session.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garralix.android.AppTestBase;
import com.garralix.android.util.gcm.CraftGcmListenerService;
import com.garralix.android.util.gcm.CraftGcmRegistrationIntentService;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Notifications: a push message is shown in the status bar; tapping it opens the
 * notification list of the profile tab, filled from the server; tapping a row opens its subject
 * and marks it read on the server; a push while the list is open shows in it. The home screen
 * registers the device for pushes.
 */
public class NotificationsTest extends AppTestBase {

    /**
     * The Robolectric application, used as the context for push intents and to reach the
     * notification service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Calls the server as another member would from their own phone. */
    private JSONObject callAs(String username, String pathAndQuery) throws Exception {
        // Signs the member in on the server directly, so the token is theirs and the app's own
        // session is left as it is.
        String token = server.signIn(username).getJSONObject("authToken").getString("token");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + pathAndQuery).openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read as UTF-8 and parsed as one JSON object; an error status makes
            // getInputStream throw an IOException instead.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Delivers a push message as Firebase does: the listener service started with the data as extras. */
    private void push(Intent message) {
        // create followed by startCommand with flags 0 and start id 1 runs the service once for
        // this single message.
        Robolectric.buildService(CraftGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private List<Notification> shown() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification list among a screen's views. */
    private static RecyclerView find(android.view.View view) {
        // Only a RecyclerView whose adapter is a NotificationAdapter matches, so other lists on
        // the screen are passed over.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof com.garralix.android.views.adapters.NotificationAdapter) {
            return (RecyclerView) view;
        }
        // Searches the children depth first and returns the first match, or null when the subtree
        // holds none.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pushOpensTheNotificationListAndARowIsRead() throws Exception {
        long anaId = server.getStore().findUser("ana").id;
        // tom follows ana on the server, which gives ana a follow notification to list; the
        // follow's success is asserted so a failed call stops the test here.
        assertTrue(callAs("tom", "/api/secure/graph/follow/create.json?subjectType=user&subjectId=" + anaId).getBoolean("success"));
        signIn("ana");

        // The extras mimic a push payload: ck names the event, notificationType its kind, and
        // notification is a JSON string with the title and body to show.
        push(new Intent(app, CraftGcmListenerService.class).putExtra("ck", "follow_" + server.getStore().findUser("tom").id)
                .putExtra("notificationType", "follow")
                .putExtra("notification", "{\"title\": \"Tom Baker\", \"body\": \"Tom Baker started following you\"}"));
        assertTrue(waitFor(() -> shown().size() == 1));
        Notification notification = shown().get(0);
        assertEquals("Tom Baker", Shadows.shadowOf(notification).getContentTitle().toString());

        // contentIntent is a PendingIntent; its saved intent is what a tap would launch, so
        // HomeActivity is built from it as a tapped notification would open it.
        Intent tapped = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        Activity home = Robolectric.buildActivity(HomeActivity.class, tapped).setup().get();
        // The row text comes from the list loaded from the server, showing that the tap led to the
        // notification list.
        assertTrue(waitFor(() -> texts(home).contains("Tom Baker started following you")));

        // the home screen registered this phone for pushes
        Intent registration;
        // Pops started services until the registration service comes up, skipping any intent with
        // no component; the loop expects that service to be among those the home screen started.
        do {
            registration = Shadows.shadowOf(home).getNextStartedService();
        } while (registration.getComponent() == null
                || !CraftGcmRegistrationIntentService.class.getName().equals(registration.getComponent().getClassName()));
        // Robolectric records the started service without running it, so the intent service is
        // built and run by hand on the captured intent.
        Robolectric.buildIntentService(CraftGcmRegistrationIntentService.class, registration).create().handleIntent();
        // The store's private devices map is keyed by user id, so registration shows as ana's id
        // appearing among its keys.
        Map<Long, List<JSONObject>> devices = ReflectionHelpers.getField(server.getStore(), "devices");
        assertTrue(waitFor(() -> devices.containsKey(anaId)));

        RecyclerView list = find(home.getWindow().getDecorView());
        // Clicks the first row, the follow from tom, which is expected to open
        // UserProfileActivity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        List<Model.Notification> stored = ReflectionHelpers.getField(server.getStore(), "notifications");
        // A read value above 0 means the stored notification was marked read after the row was
        // clicked.
        assertTrue(waitFor(() -> stored.get(0).read > 0));

        // a push that comes while the list is open shows in it
        long kenjiId = server.getStore().findUser("kenji").id;
        // A second follow, by kenji, puts a second notification on the server before its push
        // arrives.
        callAs("kenji", "/api/secure/graph/follow/create.json?subjectType=user&subjectId=" + anaId);
        push(new Intent(app, CraftGcmListenerService.class).putExtra("ck", "follow_" + kenjiId)
                .putExtra("notificationType", "follow")
                .putExtra("notification", "{\"title\": \"Kenji Mori\", \"body\": \"Kenji Mori started following you\"}"));
        // The already open list must reach two rows; the push is delivered while the activity is
        // live and the list is not rebuilt by the test.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
    }

    /** A stats notification that names neither a member nor a craft is still read when tapped. */
    @Test
    public void statsNotificationWithNoSubjectIsRead() throws Exception {
        long anaId = server.getStore().findUser("ana").id;
        // Calls the store's private notify directly to make a stats notification for ana with no
        // member id; each ClassParameter names the exact parameter type, which reflection needs to
        // find the method, nulls included.
        ReflectionHelpers.callInstanceMethod(server.getStore(), "notify", ClassParameter.from(long.class, anaId),
                ClassParameter.from(Long.class, null), ClassParameter.from(String.class, "stats"),
                ClassParameter.from(String.class, "stats_week"), ClassParameter.from(String.class, "Your week"),
                ClassParameter.from(String.class, "Your crafts were seen 12 times"),
                ClassParameter.from(String.class, null), ClassParameter.from(long.class, 0L));
        signIn("ana");
        // The list screen is opened on its own here, not through a tapped push.
        Activity screen = Robolectric.buildActivity(NotificationListActivity.class,
                new Intent(app, NotificationListActivity.class)).setup().get();
        assertTrue(waitFor(() -> texts(screen).contains("Your crafts were seen 12 times")));

        find(screen.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        List<Model.Notification> stored = ReflectionHelpers.getField(server.getStore(), "notifications");
        // The stats notification is the only one stored, so index 0 is the row just clicked.
        assertTrue(waitFor(() -> stored.get(0).read > 0));
    }

    @Test
    public void dailyDigestShowsTheNewestCraft() throws Exception {
        signIn("ana");
        // The message holds only the ck key, so the title and text checked below are not taken
        // from the push itself.
        push(new Intent(app, CraftGcmListenerService.class).putExtra("ck", "dailydigest"));
        assertTrue(waitFor(() -> shown().size() == 1));
        // the newest craft that she didn't write
        assertEquals("Miso soup", Shadows.shadowOf(shown().get(0)).getContentTitle().toString());
        assertEquals("Dashi, tofu and wakame", Shadows.shadowOf(shown().get(0)).getContentText().toString());
        // and the app counted the shown notification in its statistics
        List<JSONObject> tracked = ReflectionHelpers.getField(server.getStore(), "trackedEvents");
        // Reads the tracked events under the store's lock, as the server thread may add to the
        // list at the same time.
        assertTrue(waitFor(() -> {
            synchronized (server.getStore()) {
                return tracked.toString().contains("\"metric\":\"show\"");
            }
        }));
    }
}

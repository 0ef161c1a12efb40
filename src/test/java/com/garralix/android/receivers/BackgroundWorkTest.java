/*
 * Drives the app's broadcast receivers directly and checks what they leave behind in the session,
 * the caches and the stub server. The broadcast helper addresses each intent to one receiver class
 * and drains the main looper, so the receiver has run before the next assertion. Work that goes on
 * after that, such as service calls to the server, is polled for with waitFor.
 */
package com.garralix.android.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.garralix.android.AppTestBase;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.cache.CraftItemCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Background work: a session handed over by a sibling app signs the member in, and the
 * sign-in loads her own crafts and followings for offline use; a logout broadcast ends the session.
 * After a reboot the daily screenshot cleanup is scheduled and the phone is registered for pushes.
 */
public class BackgroundWorkTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a broadcast to one of the app's receivers, as broadcastToReceivers does. */
    private void broadcast(Class<?> receiver, Intent intent) {
        // Setting the class name makes the intent explicit, so only the named receiver gets it.
        app.sendBroadcast(intent.setClassName(app, receiver.getName()));
        // Delivery is queued on the main looper, and idling it runs the receiver now, before the
        // caller checks anything.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void handedOverSessionSignsInAndLoadsOfflineData() throws Exception {
        JSONObject session = server.signIn("maria");
        broadcast(CraftAuthIntentReceiver.class, new Intent(CraftAuthIntentReceiver.actionReceiveAt)
                .putExtra("vertical", "woodwork")
                .putExtra("authToken", session.getJSONObject("authToken").toString())
                .putExtra("user", session.getJSONObject("user").toString()));
        assertEquals("maria", SessionManager.getInstance().getUser().optString("username"));

        // Robolectric records started services without running them, so the test looks for the
        // ApiService intent itself.
        Intent initialize;
        // Other services may have been started first, so intents are skipped until one names
        // ApiService; if none is left, the null intent ends the test with an exception.
        do {
            initialize = Shadows.shadowOf(app).getNextStartedService();
        } while (initialize.getComponent() == null || !ApiService.class.getName().equals(initialize.getComponent().getClassName()));
        // Delivering one command runs the work the sign-in asked of ApiService.
        Robolectric.buildService(ApiService.class, initialize).create().startCommand(0, 1);
        long tom = server.getStore().findUser("tom").id;
        // Per the stub server's data, both of maria's crafts are cached and tom is followed.
        assertTrue(waitFor(() -> CraftItemCache.getInstance().getItems().size() == 2 && FollowApi.isUserFollowed(tom)));

        broadcast(CraftAuthIntentReceiver.class, new Intent(CraftAuthIntentReceiver.actionLogout));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void bootSchedulesScreenshotCleanupAndRegistersThePhone() throws Exception {
        signIn("ana");
        File screenGrabs = StorageUtils.getScreenGrabDir(app);
        // mkdirs gives false when the folder already exists, so this also checks that the test
        // starts without it; the file gives the cleanup something to delete.
        assertTrue(new File(screenGrabs, "shot.png").getParentFile().mkdirs() && new File(screenGrabs, "shot.png").createNewFile());

        broadcast(CraftGlobalIntentReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The store's own devices map is read, not a copy, so registrations that arrive later show
        // up while waitFor polls.
        Map<Long, List<JSONObject>> devices = ReflectionHelpers.getField(server.getStore(), "devices");
        long ana = server.getStore().findUser("ana").id;
        assertTrue(waitFor(() -> devices.containsKey(ana)));

        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm cleanup = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, cleanup.getIntervalMs());
        // Firing the alarm's PendingIntent runs the cleanup as the daily alarm would, and the test
        // then waits for the whole folder to go.
        cleanup.operation.send();
        assertTrue(waitFor(() -> !screenGrabs.exists()));
    }
}

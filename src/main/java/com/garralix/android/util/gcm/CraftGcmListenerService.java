/*
 * Handles incoming Firebase messages by the "ck" key in the data payload. Digest keys show a
 * newsletter notification only. Forum thread keys show a push notification, then broadcast that
 * the thread was read and, if present, its new comment. Any other non-null key shows a push
 * notification. Every non-digest message also broadcasts a notification-received event.
 */
package com.garralix.android.util.gcm;

import android.util.Log;

import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CraftGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            message.getFrom();
            Map<String, String> data = message.getData();

            String ck = data.get("ck");

            // Stays false for digest messages, so they never fire the notification-received
            // broadcast.
            boolean triggerNotification = false;

            if (ck != null) {

                if (ck.equals("dailydigest") || ck.equals("weeklydigest")) {
                    NotificationHelper.showNewsletterNotification(this, ck, "fcm");
                } else {
                    if (ck.startsWith("forum_thread_id_")) {
                        NotificationHelper.showPushNotification(this, data, ck);

                        // A missing or non-numeric forum_thread_id throws here after the
                        // notification is already shown; the catch below reports it and the later
                        // broadcasts are skipped.
                        long threadId = Long.parseLong(data.get("forum_thread_id"));

                        BroadcastManagerHelper.triggerForumThreadRead(this, threadId);

                        if (data.get("forum_comment") != null) {
                            BroadcastManagerHelper.triggerForumComment(this, threadId, data.get("forum_comment"));
                        } else {
                            Log.i("craft", "got gcm message but forum comment was empty");
                        }
                    } else {
                        NotificationHelper.showPushNotification(this, data, ck);
                    }

                    triggerNotification = true;
                }

                if (triggerNotification) {
                    BroadcastManagerHelper.triggerNotificationReceived(this, ck, data.get("notificationType"));
                }
            }
        } catch (Exception e) {
            // Failures are reported and logged, not rethrown, so one bad payload does not escape
            // this callback.
            CrashReporter.logException(e);
            Log.e("craft", "error receiving message", e);
        }
    }
}

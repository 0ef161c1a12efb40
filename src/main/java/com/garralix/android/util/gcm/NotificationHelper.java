/*
 * Builds and posts Android notifications for push messages, item publish and collection results,
 * upload progress and newsletter digests, and cancels them again. Each notification is keyed by a
 * string tag that maps to an int id in one of two static maps, with every id drawn from one shared
 * counter, so reposting a tag replaces the shown notification instead of adding another.
 * createBuilder and applyChannel give the common styling and, on Oreo or later, create each
 * channel at most once per process. Images load on a single-thread executor, and each caller
 * blocks on get() until its bitmap is ready.
 */
package com.garralix.android.util.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.views.components.CustomImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class NotificationHelper {
    /**
     * Tag-to-id map for every role except the private-message one. Writers and the bulk cancel
     * lock on the map itself, so the read-then-insert in getNotificationId is atomic.
     */
    private static final ConcurrentHashMap<String, Integer> notificationIds = new ConcurrentHashMap<>();
    /**
     * Tag-to-id map used when the role equals AccessRoles.PRIVATE_MESSAGE_TYPE. It is locked the
     * same way as the general map.
     */
    private static final ConcurrentHashMap<String, Integer> pmNotificationIds = new ConcurrentHashMap<>();
    /**
     * Channel ids already created in this process. Only whether a key is present is checked; the
     * stored value is never read.
     */
    private static final ConcurrentHashMap<String, Boolean> createdChannels = new ConcurrentHashMap<>();
    /**
     * Shared by both maps, so an id handed out for one map is never handed out for the other.
     * Because incrementAndGet is used, the first id is 1.
     */
    private static AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * One worker thread, so bitmap loads from all callers run one at a time, and each caller waits
     * on the returned future.
     */
    public static final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();

    /**
     * A value of -1 means the dimension has not been read yet; the getters below fill it in on
     * first use.
     */
    static int iconWidth = -1;
    static int iconHeight = -1;

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the platform large-icon height in pixels on the first call and caches it. Later calls
     * return the cached value and ignore the context.
     */
    public static int getIconHeight(Context context) {
        if (iconHeight == -1) {
            iconHeight = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_height);
        }
        return iconHeight;
    }

    public static int getIconWidth(Context context) {
        if (iconWidth == -1) {
            iconWidth = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_width);
        }
        return iconWidth;
    }

    /**
     * Builds the notification from data["notification"], which is parsed as JSON. Any failure that
     * reaches the outer catch is only logged, and nothing is posted. The "beep" key adds the
     * default sound only when it is exactly "true". The "vibrate" key turns vibration off only
     * when it is exactly "false". A missing key keeps the builder defaults.
     */
    public static void showPushNotification(Context context, Map<String, String> data, String notificationKey) {
        int iconWidth = getIconWidth(context);
        int iconHeight = getIconHeight(context);

        try {
            // A payload that does not parse as a JSON object throws here, so the whole
            // notification is dropped.
            JSONObject notificationObj = new JSONObject(data.get("notification"));

            String title = notificationObj.optString("title", "");
            String body = notificationObj.optString("body", "");

            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_craft_status_bar)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.accent));

            String sound = data.get("beep");

            if ("true".equals(sound)) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            String vibrate = data.get("vibrate");

            if ("false".equals(vibrate)) {
                // A pattern of a single zero entry means no delay and no buzz, so the notification
                // does not vibrate.
                notificationBuilder.setVibrate(new long[] { 0 });
            }

            JSONObject fromUser = null;

            if (fromUser == null) {
                // If the sender JSON fails to parse, the failure is logged and fromUser stays
                // null, so the notification still shows, just without an avatar.
                try {
                    if (data != null && data.containsKey("fromUser")) {
                        fromUser = new JSONObject(data.get("fromUser"));
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            if (fromUser != null) {
                try {
                    String imageUrl = fromUser.optString("avatarUrl");

                    // The avatar is fetched synchronously on imageExecutor. A load failure or an
                    // interrupted wait is logged, and the notification keeps no large icon.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        notificationBuilder.setLargeIcon(
                            imageExecutor.submit(
                                CustomImageView.createBitmapCallable(context, imageUrl, iconWidth, iconHeight, 0, false)).get()
                        );
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            String accessRole = "";

            // A private message opens the messages screen for its thread and sender. A missing
            // thread id or sender becomes -1. A sender without "id" gives 0 from optLong. A thread
            // id that is not numeric throws NumberFormatException, and the whole notification is
            // dropped.
            if ("pm".equals(data.get("notificationType"))) {
                Intent intent = HomeActivity.createMessagesIntent(context,
                    data.get("forum_thread_id") != null ? Long.parseLong(data.get("forum_thread_id")) : -1,
                    fromUser != null ? fromUser.optLong("id") : -1
                );

                // A unique action makes each Intent differ under filterEquals, so getActivity
                // builds a fresh PendingIntent rather than matching one left from an earlier
                // message with the same request code.
                intent.setAction(Long.toString(System.currentTimeMillis()));

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1022, intent, PendingIntent.FLAG_ONE_SHOT);

                notificationBuilder.setContentIntent(pendingIntent);
                applyChannel(context, notificationBuilder, "private_message", -1);

                // Passed to getNotificationId to choose which map holds this key.
                accessRole = "pm";
            } else {
                Intent intent = HomeActivity.createNotificationsIntent(context);
                intent.setAction(Long.toString(System.currentTimeMillis()));

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1023, intent, PendingIntent.FLAG_ONE_SHOT);

                notificationBuilder.setContentIntent(pendingIntent);
                applyChannel(context, notificationBuilder, "notification", -1);
            }

            // Posting again with the same notificationKey reuses its id, so the new notification
            // replaces the old one.
            int id = NotificationHelper.getNotificationId(notificationKey, accessRole);
            getNotificationManager(context).notify(id, notificationBuilder.build());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Uses a null role, so the general map is always used.
     */
    public static int getNotificationId(String tag) {
        return getNotificationId(tag, null);
    }

    public static int getNotificationId(String tag, String accessRole) {
        int id;
        // The map is chosen by comparing the role with AccessRoles.PRIVATE_MESSAGE_TYPE. Any other
        // value, including null, goes to notificationIds. Example: tags "a" and "b" get 1 and 2;
        // "a" again gets 1; once "a" is cancelled and removed, the next "a" gets 3.
        ConcurrentHashMap<String, Integer> ids = AccessRoles.PRIVATE_MESSAGE_TYPE.equals(accessRole) ? pmNotificationIds : notificationIds;

        // Reuse the id already assigned to this tag, otherwise assign a new one
        synchronized (ids) {
            Integer notificationId = ids.get(tag);

            if (notificationId == null) {
                id = idCounter.incrementAndGet();
                ids.put(tag, id);
            } else {
                id = notificationId;
            }

            return id;
        }
    }

    /**
     * Type 1 takes the favourite error title; any other type takes the published title. optLong
     * returns 0 for an item without "id", so all such items share one tag.
     */
    public static void showPublishNotification(Context context, int type, String message, JSONObject item) {
        try {
            String tag = "craft_item_publish_" + item.optLong("id");

            String title = "";

            if (type == 1) {
                title = StringResources.getString(R.string.error_message_favorite);
            } else {
                title = StringResources.getString(R.string.published);
            }

            Bitmap coverImage = null;

            JSONObject coverMedia = item.optJSONObject("coverMedia");

            if (coverMedia != null) {
                String imageUrl = coverMedia.optString("url");
                // A failed cover download propagates to the outer catch, so no publish
                // notification is shown.
                coverImage = imageExecutor.submit(
                        CustomImageView.createBitmapCallable(context, imageUrl, getIconWidth(context), getIconHeight(context), -1, false)).get();
            }

            // Progress -1 means no progress bar. With a null cover, createBuilder falls back to
            // the launcher icon.
            NotificationCompat.Builder notificationBuilder = createBuilder(context, title, message, coverImage, -1, "craft_item");

            Intent intent = HomeActivity.createEditorIntent(context, item);
            intent.setAction(Long.toString(System.currentTimeMillis()));

            // Request code 1020 separates this PendingIntent from those of the other notification
            // kinds.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1020, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);

            getNotificationManager(context).notify(getNotificationId(tag), notificationBuilder.build());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * The tag comes from the id argument, not from the item's own "id" field.
     */
    public static void showCollectionNotification(Context context, String message, long id, JSONObject item) {
        try {
            String tag = "collection_toggle_" + id;

            String title = StringResources.getString(R.string.error_message_favorite);
            Bitmap coverImage = null;

            JSONObject coverMedia = item.optJSONObject("coverMedia");

            if (coverMedia != null) {
                String imageUrl = coverMedia.optString("url");

                // Cover URLs containing "/m/v" are not fetched, so createBuilder uses the launcher
                // icon instead.
                if (!imageUrl.contains("/m/v")) {
                    coverImage = imageExecutor.submit(
                            CustomImageView.createBitmapCallable(context, imageUrl, getIconWidth(context), getIconHeight(context), -1, false)).get();
                }
            }

            NotificationCompat.Builder notificationBuilder = createBuilder(context, title, message, coverImage, -1, "craft_item");

            Intent intent = HomeActivity.createEditorIntent(context, item);
            intent.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1021, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(pendingIntent);

            getNotificationManager(context).notify(getNotificationId(tag), notificationBuilder.build());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Builds the same tag format as showPublishNotification, so the two must stay in step to find
     * the notification.
     */
    public static void cancelPublishNotification(Context context, long itemId) {
        String tag = "craft_item_publish_" + itemId;
        cancelNotification(context, tag);
    }

    /**
     * Looks up the tag in the general map only.
     */
    public static void cancelForumThreadNotification(Context context, long threadId) {
        String tag = "forum_thread_id_" + threadId;
        cancelNotification(context, tag);
    }

    public static void cancelNotification(Context context, String tag) {
        cancelNotification(context, tag, null);
    }

    /**
     * A null tag or a tag with no id is a no-op. The notification is cancelled first and then the
     * mapping is removed, so a later post under the same tag gets a new id.
     */
    public static void cancelNotification(Context context, String tag, String accessRole) {
        if (tag != null) {
            ConcurrentHashMap<String, Integer> ids = AccessRoles.PRIVATE_MESSAGE_TYPE.equals(accessRole) ? pmNotificationIds : notificationIds;

            Integer id = ids.get(tag);

            if (id != null) {
                getNotificationManager(context).cancel(id);

                synchronized (ids) {
                    ids.remove(tag);
                }
            }
        }
    }

    /**
     * Must build the same tag as showProgressNotification to hit the same id.
     */
    public static void cancelProgressNotification(Context context, long itemId) {
        String tag = "progress_" + "craft_item" + "_" + itemId;
        cancelNotification(context, tag);
    }

    /**
     * On the first call (null builder), builds the full notification and returns the builder.
     * Later calls pass that builder back, only the bar moves, and reposting under the same id
     * updates it in place. Example: first call at 0%, then a call with the builder at 40 gives
     * setProgress(100, 40, false). The success/total count text is set only on the first call. If
     * that first call fails before createBuilder, null is returned.
     */
    public static NotificationCompat.Builder showProgressNotification(Context context, long itemId, JSONObject item,
                                        int totalFiles, int successFiles, int percentProgress, NotificationCompat.Builder notificationBuilder) {
        String tag = "progress_" + "craft_item" + "_" + itemId;

        try {
            if (notificationBuilder == null) {
                String title = item.optString("title");

                if (TextUtils.isEmpty(title)) {
                    title = "Uploading...";
                }

                Bitmap coverImage = null;

                JSONObject coverMedia = item.optJSONObject("coverMedia");

                if (coverMedia != null) {
                    String imageUrl = coverMedia.optString("url");

                    if (!imageUrl.contains("/m/v/")) {
                        // Tells the bitmap loader whether the URL points to a local file.
                        boolean isFileUrl = StorageUtils.isFileUrl(imageUrl);

                        coverImage = imageExecutor.submit(
                                CustomImageView.createBitmapCallable(context, imageUrl, getIconWidth(context), getIconHeight(context), -1, isFileUrl)).get();
                    }
                }

                String message = StringResources.getString(R.string.medias_upload_progress_message,
                        successFiles, totalFiles);

                notificationBuilder = createBuilder(context, title,
                        message, coverImage, percentProgress, "craft_item");

                // Clearing defaults and zeroing vibration keeps the repeated progress updates
                // silent on older devices.
                notificationBuilder.setDefaults(0);
                notificationBuilder.setVibrate(new long[]{0});

                Intent notificationIntent;

                notificationIntent = HomeActivity.createEditorIntent(context, item);
                // The action is the per-item tag, so each item gets its own PendingIntent.
                // FLAG_CANCEL_CURRENT replaces that item's earlier one with the new extras.
                notificationIntent.setAction(tag);

                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        1024, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.setContentIntent(contentIntent);
            } else {
                notificationBuilder.setProgress(100, percentProgress, false);
            }

            getNotificationManager(context).notify(getNotificationId(tag), notificationBuilder.build());
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        return  notificationBuilder;
    }

    /**
     * Clears only the general map. The size check runs outside the lock, while cancelling and
     * clearing run under it, so an insert made in getNotificationId cannot slip in between.
     */
    public static void cancelAllItemNotifications(Context context) {
        if (context != null && notificationIds.size() > 0) {
            NotificationManager manager = getNotificationManager(context);

            synchronized (notificationIds) {
                for (Integer id : notificationIds.values()) {
                    if (id != null) {
                        manager.cancel(id);
                    }
                }

                notificationIds.clear();
            }
        }
    }

    /**
     * Same as cancelAllItemNotifications, but for the private-message map only.
     */
    public static void cancelAllPmNotifications(Context context) {
        if (context != null && pmNotificationIds.size() > 0) {
            NotificationManager manager = getNotificationManager(context);

            synchronized (pmNotificationIds) {
                for (Integer id : pmNotificationIds.values()) {
                    if (id != null) {
                        manager.cancel(id);
                    }
                }

                pmNotificationIds.clear();
            }
        }
    }

    /**
     * A null icon becomes the launcher bitmap, which can itself be null when that drawable is not
     * a BitmapDrawable. An empty title or message is left unset. A progress other than -1 gives a
     * determinate bar out of 100.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String title, String message,
                                                           Bitmap largeIcon, int progress, String channelId) {
        if (largeIcon == null) {
            largeIcon = getDefaultLargeIcon(context);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_craft_status_bar)
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon)
                    .setColor(ContextCompat.getColor(context, R.color.accent));

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }

        if (progress != -1) {
            builder.setProgress(100, progress, false);
        }

        // Progress is forwarded so that a craft_item channel first created during an upload is
        // made silent.
        applyChannel(context, builder, channelId, progress);

        return builder;
    }

    public static void applyChannel(Context context, NotificationCompat.Builder builder, String channelId, int progress) {
        applyChannel(context, builder, channelId, progress, false);
    }

    /**
     * Works only on Oreo or later with a non-empty id. Channel settings are fixed by whichever
     * call creates the channel first in the process. The system also keeps an existing channel's
     * sound and vibration, so later calls cannot change them. An unknown id gets an empty name.
     * Only the newsletter channel is created with high importance.
     */
    public static void applyChannel(Context context, NotificationCompat.Builder builder, String channelId, int progress, boolean silent) {
        if (DeviceUtils.isOreoOrLater() && !TextUtils.isEmpty(channelId)) {
            if (createdChannels.get(channelId) == null) {
                String name = "";

                if ("craft_item".equals(channelId)) {
                    name = "Craft item";
                } else if ("newsletter".equals(channelId)) {
                    name = "Newsletter";
                } else if ("notification".equals(channelId)) {
                    name = StringResources.getString(R.string.notifications);
                } else if ("private_message".equals(channelId)) {
                    name = StringResources.getString(R.string.private_messages);
                }

                int importance = "newsletter".equals(channelId) ? NotificationManager.IMPORTANCE_HIGH
                        : NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);

                // Silent channels get no vibration, sound or lights.
                if (("craft_item".equals(channelId) && progress != -1) || silent) {
                    notificationChannel.setVibrationPattern(new long[]{0});
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableVibration(false);
                    notificationChannel.enableLights(false);
                }

                getNotificationManager(context).createNotificationChannel(notificationChannel);
                createdChannels.put(channelId, true);
            }

            builder.setChannelId(channelId);
        }
    }

    /**
     * Returns null for launcher drawables that are not bitmaps.
     */
    public static Bitmap getDefaultLargeIcon(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        return null;
    }

    /**
     * "dailydigest" maps to "daily" and "weeklydigest" to "weekly"; any other tag maps to "". The
     * request is made only if the session reports that type as a default digest type. A "send"
     * stat is tracked before the request and a "show" stat after posting. A null tag throws at the
     * equals call, and the outer catch logs it.
     */
    public static void showNewsletterNotification(Context context, String tag, String url) {
        try {
            SessionManager sessionManager = SessionManager.getInstance();

            String notificationType = "";

            if (tag.equals("dailydigest")) {
                notificationType = "daily";
            } else if (tag.equals("weeklydigest")) {
                notificationType = "weekly";
            }

            if (sessionManager.isDefaultDigestNotificationType(notificationType)) {
                AnalyticsHelper.trackStats("type", "kpi", "id", "notification", "metric", "send", "count", 1);

                ApiHelper.getUnsecured("/api/recommendation/home/notification.json",
                    "type", notificationType, "from", url).enqueue(new ContextApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse apiResponse) {
                        JSONObject notification = apiResponse.getResult();

                        if (notification != null) {
                            // Cancelling first removes the mapping, so the digest is posted under
                            // a new id.
                            cancelNotification(context, tag);

                            String title = notification.optString("title", "");
                            String message = notification.optString("message", "");

                            NotificationCompat.Builder notificationBuilder = createBuilder(context, title, message, null, -1, "newsletter");

                            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.view_image_notification);

                            contentView.setTextViewText(R.id.text_view_title, title);
                            contentView.setTextViewText(R.id.text_view_subtitle, message);
                            contentView.setImageViewResource(R.id.icon_image_view, R.mipmap.ic_launcher);

                            String imageUrl = notification.optString("imageUrl", "");
                            int screenWidth = DisplayUtils.getScreenWidth(context);
                            // The banner is screen width divided by 2.75. For example, a 1080 px
                            // screen gives 1080 / 2.75 = 392.7, truncated to 392 px.
                            int imageHeight = (int) ((float) screenWidth / 2.75f);

                            // Throwable is caught so that a failed or out-of-memory image load
                            // still lets the text-only digest post.
                            try {
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    contentView.setImageViewBitmap(R.id.image_view, imageExecutor.submit(
                                        CustomImageView.createBitmapCallable(context,
                                            imageUrl, screenWidth, imageHeight, -1, false)).get());
                                }
                            } catch (Throwable e) {
                                CrashReporter.logException(e);
                            }

                            Intent notificationIntent = HomeActivity.createRefreshIntent(context);
                            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                            PendingIntent contentIntent = PendingIntent.getActivity(context, 1030, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                            // PRIORITY_MAX applies on devices before Oreo; from Oreo on, the
                            // channel's importance governs. The action button reuses the same
                            // PendingIntent as tapping the body.
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setCustomBigContentView(contentView)
                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent);

                            notificationBuilder.addAction(0, StringResources.getString(R.string.view_projects), contentIntent);

                            getNotificationManager(context).notify(getNotificationId(tag), notificationBuilder.build());

                            AnalyticsHelper.trackStats("type", "kpi", "id", "notification", "metric", "show", "count", 1);
                        }
                    }

                    // Errors get only the base callback handling, so no notification is posted.
                    @Override
                    public void onError(ApiResponse response) {
                        super.onError(response);
                    }
                });
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}

/*
 * Sends the app's broadcasts and turns received ones into calls of typed hooks. Each trigger
 * method builds an Intent through BroadcastBuilder: the action, a "limitFrom" or "from" extra
 * holding this app's package name, and typed extras, with JSON objects sent as strings. It sends
 * the Intent from the context returned by ContextUtils.orApplicationContext. Screens subclass
 * ActionReceiver, override the hooks they need, and register it through registerReceiver. That
 * method builds the filter from the receiver's own actions or from DISPATCHED_ACTIONS.
 * ActionReceiver.onReceive drops broadcasts limited to another package, then calls at most one
 * hook per action, reading missing extras as -1, false or null.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.CraftApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide broadcasts: the trigger* methods send them, and ActionReceiver turns each action and
 * its extras into a call of the matching hook.
 */
public class BroadcastManagerHelper {
    /**
     * Sends a bare Intent with neither "from" nor "limitFrom", so every ActionReceiver treats it
     * as unlimited. Nothing is sent when no context is available.
     */
    public static void sendBroadcast(Context context, String action) {
        context = ContextUtils.orApplicationContext(context);

        if (context != null) context.sendBroadcast(new Intent(action));
    }

    /**
     * Sent with limitFrom false, so only "from" is set. A receiver accepts it whatever package it
     * runs in, because onReceive checks nothing but "limitFrom".
     */
    public static void triggerHomeShouldRefresh(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH", false).send();
    }

    public static void triggerTopQueriesRefreshed(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED", false).send();
    }

    public static void triggerTopQueriesShouldRefresh(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH", false).send();
    }

    /**
     * A null extras object sends nothing. The receiver parses the "extras" string back and skips
     * the hook when it is empty or missing.
     */
    public static void triggerTopQueriesUpdated(Context context, JSONObject extras) {
        if (extras != null) {
            new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED", false).putExtra("extras", extras.toString()).send();
        }
    }

    /**
     * Limited to this package: onReceive drops it in any receiver whose package name differs.
     */
    public static void triggerCloseAllInfoNotifications(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS", true).send();
    }

    public static void triggerCloseAllPmNotifications(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS", true).send();
    }

    public static void triggerDraftTooltip(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP", false).send();
    }

    public static void triggerHideMainFragment(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT", false).send();
    }

    /**
     * A receiver reads a missing hasChanged as false.
     */
    public static void triggerLanguageListUpdate(Context context, boolean hasChanged) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE", false).putExtra("hasChanged", hasChanged).send();
    }

    /**
     * Unlike the comment triggers, subject is not null-checked before its toString call. On the
     * receiving side, a subject that fails to parse is logged through CrashReporter and the hook
     * is not called.
     */
    public static void triggerToggleReaction(Context context, JSONObject subject, String emoji, boolean isDeleted) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION", false)
                .putExtra("subject", subject.toString())
                .putExtra("emoji", emoji)
                .putExtra("isDeleted", isDeleted)
                .send();
    }

    /**
     * Read back by the follow branch of onReceive, which passes id and subjectType as given (null
     * when absent) and following with a default of false. ProfileContentFragment reloads its
     * followers list on this broadcast.
     */
    public static void triggerToggleFollow(Context context, String subjectType, String id, boolean following) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW", true)
                .putExtra("id", id)
                .putExtra("subjectType", subjectType)
                .putExtra("following", following)
                .send();
    }

    public static void triggerUserCraftItemsSuccess(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS", true).send();
    }

    /**
     * The message reaches onUserCraftItemsError as a plain string, null if it was absent.
     */
    public static void triggerUserCraftItemsError(Context context, String errorMessage) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR", false).putExtra("errorMessage", errorMessage).send();
    }

    /**
     * A null comment sends nothing. The receiver also skips its hook when the comment string is
     * missing, and logs through CrashReporter when the string fails to parse.
     */
    public static void triggerCommentCreate(Context context, long forumThreadId, JSONObject comment) {
        if (comment != null) {
            new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE", false)
                    .putExtra("forumThreadId", forumThreadId)
                    .putExtra("forumThreadComment", comment.toString())
                    .send();
        }
    }

    /**
     * Same extras and null handling as triggerCommentCreate; only the action differs.
     */
    public static void triggerCommentUpdate(Context context, long forumThreadId, JSONObject comment) {
        if (comment != null) {
            new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE", false)
                    .putExtra("forumThreadId", forumThreadId)
                    .putExtra("forumThreadComment", comment.toString())
                    .send();
        }
    }

    /**
     * Same extras and null handling as triggerCommentCreate; only the action differs.
     */
    public static void triggerCommentDelete(Context context, long forumThreadId, JSONObject comment) {
        if (comment != null) {
            new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE", false)
                    .putExtra("forumThreadId", forumThreadId)
                    .putExtra("forumThreadComment", comment.toString())
                    .send();
        }
    }

    public static void triggerReactionsManagerUpdated(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER", true).send();
    }

    /**
     * Keyed by offlineId. A receiver reads a missing offlineId as -1 and a missing error as null.
     */
    public static void triggerMediaUploadError(Context context, long offlineId, String error) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR", false)
                .putExtra("offlineId", offlineId)
                .putExtra("error", error)
                .send();
    }

    /**
     * The id extra is sent, but the success hook receives only offlineId; a hook that needs id
     * reads it from the intent.
     */
    public static void triggerMediaUploadSuccess(Context context, long id, long offlineId) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS", false)
                .putExtra("offlineId", offlineId)
                .putExtra("id", id)
                .send();
    }

    /**
     * A receiver reads a missing offlineId or progress as -1.
     */
    public static void triggerMediaProgress(Context context, long offlineId, int progress) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS", false)
                .putExtra("offlineId", offlineId)
                .putExtra("progress", progress)
                .send();
    }

    public static void triggerUserUpdate(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE", true).send();
    }

    /**
     * onUnreadNotificationsCountUpdate receives only the intent, so a hook reads "unreadCount"
     * from it itself.
     */
    public static void triggerUnreadNotificationsCount(Context context, int unreadCount) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT", true).putExtra("unreadCount", unreadCount).send();
    }

    public static void triggerUnreadNotificationsUpdate(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE", true).send();
    }

    /**
     * Broadcasts only when SessionManager.removePendingOfflineId returns true for this id.
     * triggerForumThreadRead adds ids through addPendingOfflineId, so this pairs with an earlier
     * read of the same thread.
     */
    public static void triggerUnreadForumThreadsIfCounted(Context context, long forumThreadOfflineId) {
        if (SessionManager.getInstance().removePendingOfflineId(forumThreadOfflineId)) {
            triggerUnreadForumThreadsUpdate(context);
        }
    }

    /**
     * The id is recorded before the broadcast goes out, so a receiver handling it already sees the
     * pending id.
     */
    public static void triggerForumThreadRead(Context context, long forumThreadOfflineId) {
        SessionManager.getInstance().addPendingOfflineId(forumThreadOfflineId);
        triggerUnreadForumThreadsUpdate(context);
    }

    public static void triggerUnreadForumThreadsUpdate(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE", true).send();
    }

    /**
     * Both strings go to onNotificationReceived as given, null if absent.
     */
    public static void triggerNotificationReceived(Context context, String collapseKey, String notificationType) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED", true)
                .putExtra("collapseKey", collapseKey)
                .putExtra("notificationType", notificationType)
                .send();
    }

    /**
     * The receiver passes forumThreadId boxed into the hook's Long parameter, or -1 when it is
     * missing.
     */
    public static void triggerForumThreadDelete(Context context, long forumThreadId) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE", true)
                .putExtra("forumThreadId", forumThreadId)
                .send();
    }

    /**
     * forumThread must be non-null, since toString is called on it. The update hook receives only
     * the id, so a hook that needs the thread reads "forumThread" from the intent.
     */
    public static void triggerForumThreadUpdate(Context context, long forumThreadId, JSONObject forumThread) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE", true)
                .putExtra("forumThreadId", forumThreadId)
                .putExtra("forumThread", forumThread.toString())
                .send();
    }

    /**
     * result must be non-null, since toString is called on it. The receiver parses
     * "forumThreadReactionResult" back through IntentCache.parseJsonExtra before calling
     * onForumThreadReaction.
     */
    public static void triggerForumThreadReaction(Context context, long forumThreadId, JSONObject result, String emoji) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION", true)
                .putExtra("forumThreadId", forumThreadId)
                .putExtra("forumThreadReactionResult", result.toString())
                .putExtra("forumThreadReactionEmoji", emoji)
                .send();
    }

    /**
     * The comment travels as a plain string, and onForumComment receives only the intent.
     */
    public static void triggerForumComment(Context context, long forumThreadId, String comment) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT", true)
                .putExtra("forumThreadId", forumThreadId)
                .putExtra("forumThreadComment", comment)
                .send();
    }

    /**
     * This app's package name. BroadcastBuilder writes it into "from" or "limitFrom", onReceive
     * compares "limitFrom" with it, and triggerUserAuthenticated sets it as the Intent's package.
     */
    public static String getPackageName() {
        return CraftApplication.getInstance().getPackageName();
    }

    public static void triggerUserLogout(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT", true).send();
    }

    /**
     * ProfileExtraFragment rebuilds its bookmark list from CollectionFolderCache on this
     * broadcast.
     */
    public static void triggerCollectionsUpdate(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE", true).send();
    }

    public static void triggerFollowingsUpdate(Context context) {
        new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE", true).send();
    }

    /**
     * A null context only logs; nothing is sent. The ids and language tag are always put, using
     * optLong and optString defaults when a key is missing from the JSON.
     */
    public static void triggerItemPublished(Context context, JSONObject craftItem) {
        if (context == null) {
            Log.e("craft", "context is null when triggerItemPublished " + craftItem + " " + craftItem.optLong("offlineId"));
        }
        else {
            BroadcastBuilder builder = new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED", true)
                    .putExtra("ApiService.CRAFT_ITEM_ID", craftItem.optLong("id"))
                    .putExtra("ApiService.CRAFT_ITEM_ROOT_ID", craftItem.optLong("rootId"))
                    .putExtra("ApiService.CRAFT_ITEM_LANGUAGE_TAG", craftItem.optString("languageTag"));

            // offlineId is put only when it is above zero. For an item with offlineId 0, the extra
            // is absent and onItemPublished receives -1, the receiver's default.
            if (craftItem.optLong("offlineId", 0) > 0) {
                builder.putExtra("ApiService.OFFLINE_ID", craftItem.optLong("offlineId"));
            }

            JSONArray personalFolderIds = craftItem.optJSONArray("personalFolderIds");

            // The folder id array is sent as a JSON string, and only when it has at least one
            // entry.
            if (personalFolderIds != null && personalFolderIds.length() > 0) {
                builder.putExtra("ApiService.CRAFT_ITEM_PERSONAL_FOLDER_IDS", personalFolderIds.toString());
            }

            builder.send();
        }
    }

    /**
     * updatePage defaults to true.
     */
    public static void triggerItemUpdate(Context context, JSONObject craftItem, long offlineId) {
        triggerItemUpdate(context, craftItem, offlineId, true);
    }

    /**
     * Unlike triggerItemPublished, offlineId is always put, and the full item JSON and the
     * updatePage flag go along too. onItemUpdate receives only the ids, so a hook reads
     * CRAFT_ITEM_JSON and UPDATE_CRAFT_ITEM_PAGE from the intent.
     */
    public static void triggerItemUpdate(Context context, JSONObject craftItem, long offlineId, boolean updatePage) {
        if (context == null || craftItem == null) {
            Log.e("craft", "context is null when triggerItemUpdate " + craftItem + " " + offlineId);
        }
        else {
            BroadcastBuilder builder = new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE", true)
                    .putExtra("ApiService.OFFLINE_ID", offlineId)
                    .putExtra("ApiService.CRAFT_ITEM_JSON", craftItem.toString())
                    .putExtra("ApiService.CRAFT_ITEM_ID", craftItem.optLong("id"))
                    .putExtra("ApiService.CRAFT_ITEM_ROOT_ID", craftItem.optLong("rootId"))
                    .putExtra("ApiService.CRAFT_ITEM_LANGUAGE_TAG", craftItem.optString("languageTag"))
                    .putExtra("ApiService.UPDATE_CRAFT_ITEM_PAGE", updatePage);

            JSONArray personalFolderIds = craftItem.optJSONArray("personalFolderIds");

            if (personalFolderIds != null && personalFolderIds.length() > 0) {
                builder.putExtra("ApiService.CRAFT_ITEM_PERSONAL_FOLDER_IDS", personalFolderIds.toString());
            }

            builder.send();
        }
    }

    /**
     * Besides limitFrom, only this trigger sets the Intent's package, which restricts delivery to
     * receivers in this app. The intent null check covers a builder that had no context.
     */
    public static void triggerUserAuthenticated(Context context, String userJson, String authTokenJson) {
        BroadcastBuilder builder = new BroadcastBuilder(context).setAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED", true)
                .putExtra("ApiService.USER_JSON", userJson)
                .putExtra("ApiService.AUTH_TOKEN_JSON", authTokenJson);
        if (builder.intent != null) builder.intent.setPackage(getPackageName());
        builder.send();
    }

    /**
     * Passes -1 as offlineId, the same value a receiver reads when that extra is missing.
     */
    public static void triggerItemDelete(Context context, long craftItemId, long rootId, boolean isPublished) {
        triggerItemDelete(context, craftItemId, rootId, -1, isPublished);
    }

    public static void triggerItemDelete(Context context, long craftItemId, long rootId, long offlineId, boolean isPublished) {
        sendItemBroadcast(context, "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE", craftItemId, rootId, offlineId, isPublished);
    }

    /**
     * Shared by the delete triggers. All four extras are always put, and a receiver reads a
     * missing isPublished as false.
     */
    private static void sendItemBroadcast(Context context, String action, long craftItemId, long rootId, long offlineId, boolean isPublished) {
        new BroadcastBuilder(context).setAction(action, true)
                .putExtra("ApiService.OFFLINE_ID", offlineId)
                .putExtra("ApiService.CRAFT_ITEM_ID", craftItemId)
                .putExtra("ApiService.CRAFT_ITEM_ROOT_ID", rootId)
                .putExtra("ApiService.CRAFT_ITEM_PUBLISHED", isPublished)
                .send();
    }

    /**
     * Explicit actions always win. With none given, the filter comes from the receiver itself, and
     * a plain BroadcastReceiver gets an empty filter.
     */
    public static void registerReceiver(Activity activity, BroadcastReceiver broadcastReceiver, String ... actions) {
        try {
            IntentFilter intentFilter = new IntentFilter();

            // Given no actions, an ActionReceiver listens to the ones it was created with, and one
            // created with none to every action it dispatches.
            if (actions.length == 0 && broadcastReceiver instanceof ActionReceiver) {
                // For example, ProfileContentFragment's receiver, created with the follow action
                // alone, gets a filter of that one action, while new ActionReceiver() gets every
                // action in DISPATCHED_ACTIONS.
                actions = ((ActionReceiver) broadcastReceiver).getActions();
                if (actions.length == 0) {
                    actions = ActionReceiver.DISPATCHED_ACTIONS;
                }
            }

            for (String action: actions) {
                intentFilter.addAction(action);
            }

            // From Android 13 (API 33), the receiver is registered as not exported, so broadcasts
            // from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                activity.registerReceiver(broadcastReceiver, intentFilter);
            }
        }
        catch (Throwable e) {

        }
    }

    /**
     * A null receiver is skipped. Any Throwable, such as the one for a receiver that is not
     * registered, is swallowed, so a second unregister has no effect.
     */
    public static void unregisterReceiver(Activity activity, BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            }
            catch (Throwable e) {

            }
        }
    }

    /**
     * Behaves exactly like unregisterReceiver.
     */
    public static void unregisterReceiverQuietly(Activity activity, BroadcastReceiver broadcastReceiver) {
        unregisterReceiver(activity, broadcastReceiver);
    }

    /**
     * Fluent builder for one broadcast. setAction must come first: extras put before it are
     * dropped, because intent is still null. With no context, intent is never created, and every
     * later call does nothing.
     */
    public static class BroadcastBuilder {
        Context context;
        Intent intent;

        public BroadcastBuilder(Context context) {
            this.context = ContextUtils.orApplicationContext(context);
        }

        public BroadcastBuilder setAction(String action, boolean limitFrom) {
            if (context != null) {
                // Each call creates a fresh Intent, so calling setAction twice discards the extras
                // put so far.
                intent = new Intent(action);

                // "limitFrom" restricts handling to receivers of this package; "from" only tags the sender
                if (limitFrom) {
                    intent.putExtra("limitFrom", getPackageName());
                }
                else {
                    intent.putExtra("from", getPackageName());
                }
            }

            return this;
        }

        /**
         * All putExtra overloads drop the value silently when no intent exists yet.
         */
        public BroadcastBuilder putExtra(String key, String value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }

            return this;
        }

        public BroadcastBuilder putExtra(String key, Long value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }

            return this;
        }

        public BroadcastBuilder putExtra(String key, Integer value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }

            return this;
        }

        public BroadcastBuilder putExtra(String key, Boolean value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }

            return this;
        }

        /**
         * Sends nothing if there was no context or no action was set.
         */
        public void send() {
            if (context != null && intent != null) {
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Base receiver whose hooks do nothing by default; subclasses override only the ones they
     * need. The constructor's actions are used only by registerReceiver to build the filter, while
     * onReceive picks a hook from the action of whatever arrives.
     */
    public static class ActionReceiver extends BroadcastReceiver {
        /** The actions onReceive hands to a hook. */
        static final String[] DISPATCHED_ACTIONS = {
            ConnectivityManager.CONNECTIVITY_ACTION,
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_GRAPH_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH",
            "com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES"
        };

        /**
         * The actions given to the constructor; an empty array makes registerReceiver fall back to
         * DISPATCHED_ACTIONS.
         */
        String[] actions;

        public ActionReceiver(String ... actions) {
            this.actions = actions;
        }

        public String[] getActions() {
            return actions;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored before any hook runs.
            if (intent == null || intent.getAction() == null) return;

            String limitFrom = intent.getStringExtra("limitFrom");
            String action = intent.getAction();
            String packageName = getPackageName();

            // Ignore broadcasts limited to another package
            if (limitFrom == null || limitFrom.equals(packageName)) {
                // The generic hook runs first for every accepted broadcast, even one whose action
                // matches no branch below. After it, at most one action-specific hook runs.
                onReceive(intent);
                if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE".equals(action)) {
                    onUnreadForumThreadsUpdate(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE".equals(action)) {
                    onUnreadNotificationsUpdate(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT".equals(action)) {
                    onUnreadNotificationsCountUpdate(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE".equals(action)) {
                    onUserUpdate(intent);
                }
                else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // hasConnectivity is the negation of EXTRA_NO_CONNECTIVITY. A broadcast
                    // without that extra reads as connected.
                    onConnectivityChange(intent, !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT".equals(action)) {
                    onUserLogout(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED".equals(action)) {
                    onUserAuthenticated(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS".equals(action)) {
                    onMediaProgress(intent, intent.getLongExtra("offlineId", -1), intent.getIntExtra("progress", -1));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS".equals(action)) {
                    onMediaUploadSuccess(intent, intent.getLongExtra("offlineId", -1));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR".equals(action)) {
                    onMediaUploadError(intent, intent.getLongExtra("offlineId", -1), intent.getStringExtra("error"));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE".equals(action)) {
                    onCollectionsUpdate(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE".equals(action)) {
                    // Exceptions from the item hooks are logged through CrashReporter instead of
                    // leaving onReceive. Hooks called outside a try, such as onCollectionsUpdate,
                    // let exceptions propagate.
                    try {
                        onItemUpdate(intent, intent.getLongExtra("ApiService.CRAFT_ITEM_ID", -1), intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1), intent.getLongExtra("ApiService.OFFLINE_ID", -1));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR".equals(action)) {
                    try {
                        onItemUpdateError(intent, intent.getLongExtra("ApiService.CRAFT_ITEM_ID", -1), intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1), intent.getLongExtra("ApiService.OFFLINE_ID", -1));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE".equals(action)) {
                    try {
                        onItemDelete(intent, intent.getLongExtra("ApiService.CRAFT_ITEM_ID", -1), intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1), intent.getLongExtra("ApiService.OFFLINE_ID", -1), intent.getBooleanExtra("ApiService.CRAFT_ITEM_PUBLISHED", false));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED".equals(action)) {
                    try {
                        onItemPublished(intent, intent.getLongExtra("ApiService.CRAFT_ITEM_ID", -1), intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1), intent.getLongExtra("ApiService.OFFLINE_ID", -1));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE".equals(action)) {
                    onForumThreadUpdate(intent, intent.getLongExtra("forumThreadId", -1));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT".equals(action)) {
                    onForumComment(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE".equals(action)) {
                    onForumThreadDelete(intent, intent.getLongExtra("forumThreadId", -1));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE".equals(action)) {
                    // The thread is parsed from its "forumThread" string by
                    // IntentCache.parseJsonExtra before the hook is called.
                    JSONObject thread = IntentCache.parseJsonExtra(intent, "forumThread");

                    onForumThreadCreate(intent, intent.getLongExtra("forumThreadId", -1), thread);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION".equals(action)) {
                    JSONObject reactionResult = IntentCache.parseJsonExtra(intent, "forumThreadReactionResult");

                    onForumThreadReaction(intent, intent.getLongExtra("forumThreadId", -1), reactionResult, intent.getStringExtra("forumThreadReactionEmoji"));
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER".equals(action)) {
                    onReactionsManagerUpdated(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE".equals(action)) {
                    try {

                        // A missing comment string skips the hook. A string that fails to parse
                        // throws a JSONException, which is logged through CrashReporter.
                        long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                        String json = intent.getStringExtra("forumThreadComment");

                        if (json != null) {
                            onCommentCreate(forumThreadId, new JSONObject(json));
                        }
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE".equals(action)) {
                    try {
                        long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                        String json = intent.getStringExtra("forumThreadComment");

                        if (json != null) {
                            onCommentUpdate(forumThreadId, new JSONObject(json));
                        }
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE".equals(action)) {
                    try {
                        long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                        String json = intent.getStringExtra("forumThreadComment");

                        if (json != null) {
                            onCommentDelete(forumThreadId, new JSONObject(json));
                        }
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS".equals(action)) {
                    onUserCraftItemsSuccess();
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR".equals(action)) {
                    onUserCraftItemsError(intent.getStringExtra("errorMessage"));
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_GRAPH_UPDATE".equals(action)) {
                    onUserGraphUpdate(intent);
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED".equals(action)) {
                    onNotificationReceived(intent, intent.getStringExtra("collapseKey"), intent.getStringExtra("notificationType"));
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE".equals(action)) {
                    onLanguageListUpdate(intent, intent.getBooleanExtra("hasChanged", false));
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP".equals(action)) {
                    onDraftTooltipShouldShow(intent);
                } else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION".equals(action)) {
                    try {
                        String subjectJson = intent.getStringExtra("subject");

                        // A subject that fails to parse is logged, and onToggleReaction is not
                        // called.
                        onToggleReaction(intent, new JSONObject(subjectJson), intent.getStringExtra("emoji"), intent.getBooleanExtra("isDeleted", false));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW".equals(action)) {
                    try {
                        String id = intent.getStringExtra("id");
                        String subjectType = intent.getStringExtra("subjectType");

                        onToggleFollow(intent, subjectType, id, intent.getBooleanExtra("following", false));
                    }
                    catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT".equals(action)) {
                    onHideMainFragment(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS".equals(action)) {
                    onCloseAllInfoNotifications(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS".equals(action)) {
                    onCloseAllPmNotifications(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED".equals(action)) {
                    String extras = intent.getStringExtra("extras");

                    // Both a missing and an empty extras string skip the hook; a string that fails
                    // to parse is logged.
                    if (extras != null && !TextUtils.isEmpty(extras)) {
                        try {
                            onTopQueriesUpdated(intent, new JSONObject(extras));
                        }
                        catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE".equals(action)) {
                    onFollowingsUpdate(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED".equals(action)) {
                    onTopQueriesRefreshed(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH".equals(action)) {
                    onTopQueriesShouldRefresh(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH".equals(action)) {
                    onHomeShouldRefresh(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED".equals(action)) {
                    onLocaleChanged(intent);
                }
                else if ("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES".equals(action)) {
                    onLastOpenedFavoritesRefresh(intent);
                }
            }
        }

        /**
         * Called first for every broadcast this receiver takes, whatever its action.
         */
        public void onReceive(Intent intent) {
        }

        public void onLanguageListUpdate(Intent intent, boolean hasChanged) {
        }

        public void onCollectionsUpdate(Intent intent) {
        }

        /**
         * Each id is -1 when its extra is missing; triggerItemUpdate always puts offlineId.
         */
        public void onItemUpdate(Intent intent, long craftItemId, long rootId, long offlineId) {
        }

        /**
         * offlineId is -1 when the item was deleted through the four-argument triggerItemDelete.
         */
        public void onItemDelete(Intent intent, long craftItemId, long rootId, long offlineId, boolean isPublished) {
        }

        public void onItemUpdateError(Intent intent, long craftItemId, long rootId, long offlineId) {
        }

        /**
         * offlineId is -1 when triggerItemPublished found no positive offlineId on the item.
         */
        public void onItemPublished(Intent intent, long craftItemId, long rootId, long offlineId) {
        }

        /**
         * True unless the connectivity broadcast carries EXTRA_NO_CONNECTIVITY set to true.
         */
        public void onConnectivityChange(Intent intent, boolean hasConnectivity) {
        }

        public void onUnreadForumThreadsUpdate(Intent intent) {
        }

        public void onUnreadNotificationsUpdate(Intent intent) {
        }

        public void onUnreadNotificationsCountUpdate(Intent intent) {
        }

        public void onUserUpdate(Intent intent) {
        }

        /**
         * Receives only the intent; a hook reads the "ApiService.USER_JSON" and
         * "ApiService.AUTH_TOKEN_JSON" extras from it.
         */
        public void onUserAuthenticated(Intent intent) {
        }

        public void onUserLogout(Intent intent) {
        }

        public void onMediaUploadSuccess(Intent intent, long offlineId) {
        }

        public void onMediaUploadError(Intent intent, long offlineId, String error) {
        }

        public void onMediaProgress(Intent intent, long offlineId, int progress) {
        }

        public void onForumThreadUpdate(Intent intent, long forumThreadId) {
        }

        public void onForumComment(Intent intent) {
        }

        /**
         * Never null when called from onReceive, which boxes getLongExtra with its default of -1.
         */
        public void onForumThreadDelete(Intent intent, Long forumThreadId) {
        }

        /**
         * forumThread is whatever IntentCache.parseJsonExtra returned for the "forumThread" extra.
         */
        public void onForumThreadCreate(Intent intent, Long forumThreadId, JSONObject forumThread) {
        }

        public void onForumThreadReaction(Intent intent, Long forumThreadId, JSONObject result, String emoji) {
        }

        public void onReactionsManagerUpdated(Intent intent) {
        }

        public void onCommentCreate(long forumThreadId, JSONObject comment) {
        }

        public void onCommentUpdate(long forumThreadId, JSONObject comment) {
        }

        public void onCommentDelete(long forumThreadId, JSONObject comment) {
        }

        public void onUserCraftItemsSuccess() {
        }

        public void onUserCraftItemsError(String errorMessage) {
        }

        public void onUserGraphUpdate(Intent intent) {
        }

        public void onNotificationReceived(Intent intent, String collapseKey, String notificationType) {
        }

        public void onToggleReaction(Intent intent, JSONObject subject, String emoji, boolean isDeleted) {
        }

        /**
         * The flag arrives as the "following" extra, with a default of false.
         */
        public void onToggleFollow(Intent intent, String subjectType, String id, boolean isFollowing) {
        }

        public void onDraftTooltipShouldShow(Intent intent) {
        }

        public void onHideMainFragment(Intent intent) {
        }

        public void onCloseAllInfoNotifications(Intent intent) {
        }

        public void onCloseAllPmNotifications(Intent intent) {
        }

        /**
         * Called only with a non-empty, parsed extras object.
         */
        public void onTopQueriesUpdated(Intent intent, JSONObject extras) {
        }

        public void onFollowingsUpdate(Intent intent) {
        }

        public void onTopQueriesRefreshed(Intent intent) {
        }

        public void onTopQueriesShouldRefresh(Intent intent) {
        }

        public void onHomeShouldRefresh(Intent intent) {
        }

        public void onLocaleChanged(Intent intent) {
        }

        public void onLastOpenedFavoritesRefresh(Intent intent) {
        }
    }
}

/*
 * Shares a login session between sibling apps through broadcasts. An app sends
 * ACTION_REQUESTED_AT, and any logged-in app answers with ACTION_RECEIVE_AT, which carries its
 * auth token and user as JSON strings. The app that gets the answer stores that session, replies
 * with ACTION_SUCCESS_MULTI_AT, and fires the user-authenticated event when the token is new to
 * it. A logout broadcast clears the local session. Every outgoing intent goes through
 * broadcastToReceivers, which sends an explicit copy only to receivers in packages whose signature
 * matches this app's.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;

import java.util.List;

import org.json.JSONObject;

public class CraftAuthIntentReceiver extends BroadcastReceiver {

    /**
     * Action names used both by the senders and by onReceive. They are public and non-final, so
     * reassigning one changes what is sent and what is matched.
     */
    public static String actionRequestedAt = "com.garralix.android.receivers.ACTION_REQUESTED_AT";
    public static String actionLogout = "com.garralix.android.receivers.ACTION_LOGOUT";
    public static String actionReceiveAt = "com.garralix.android.receivers.ACTION_RECEIVE_AT";
    public static String actionSuccessMultiAt = "com.garralix.android.receivers.ACTION_SUCCESS_MULTI_AT";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (intent != null) {
                String sent_from_vertical = intent.getStringExtra("vertical");
                String broadcast_authToken = intent.getStringExtra("authToken");
                String broadcast_user = intent.getStringExtra("user");

                // Used only in the log message for a token mismatch.
                String current_vertical = CraftApplication.fromContext(context).getCraftType().getCraftName();
                String session_authToken = null;
                String session_user = null;

                // The login state and the session strings are read once, before any branch changes
                // the session. The ReceiveAt comparison therefore uses the state as it was when
                // the broadcast arrived.
                boolean is_logged_in = SessionManager.getInstance().isLoggedIn();
                if (is_logged_in) {
                    session_authToken = SessionManager.getInstance().getAuthToken().toString();
                    session_user = SessionManager.getInstance().getUser().toString();
                }

                String action = intent.getAction();

                // The constant is the receiver of equals, so a null action matches no branch and
                // nothing happens.
                if (actionRequestedAt.equals(action)) {
                    // A logged-out app stays silent, so the requester gets no reply from it.
                    if (is_logged_in) {
                        Intent responseIntent = new Intent(actionReceiveAt);
                        responseIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        responseIntent.putExtra("authToken", session_authToken);
                        responseIntent.putExtra("user", session_user);
                        broadcastToReceivers(context, responseIntent);

                    }

                } else if (actionLogout.equals(action)) {

                    if (is_logged_in) {
                        //end current session
                        SessionManager.getInstance().clearSession(context, false);
                    }

                } else if (actionReceiveAt.equals(action)) {

                    // A missing token is only logged: nothing is saved and nothing is sent.
                    if (broadcast_authToken == null) {
                        CrashReporter.log("got empty auth token message");
                    } else {
                        boolean should_fire_event = true;

                        // Three cases. Logged in with the same token: the session is saved again
                        // and success is still broadcast, but no event fires. Logged in with a
                        // different token: the local user is logged out, then replaced by the
                        // broadcast session, and the event fires. Logged out: the broadcast
                        // session is saved and the event fires.
                        if (is_logged_in) {
                            if (session_authToken.equals(broadcast_authToken)) {
                                should_fire_event = false;
                            } else {
                                //error
                                CrashReporter.log("different broadcast[" + sent_from_vertical + "] authToken from  current[" + current_vertical + "] authToken");
                                SessionManager.getInstance().logout(context);
                            }
                        }

                        // Parsing comes after the logout in the mismatch case. A payload that
                        // fails to parse therefore leaves the local session logged out and ends in
                        // the catch below.
                        JSONObject broadcastAuthToken = new JSONObject(broadcast_authToken);
                        JSONObject broadcastUser = new JSONObject(broadcast_user);

                        SessionManager.getInstance().saveSession(broadcastUser, broadcastAuthToken);

                        {
                            // Goes to every receiver whose signature matches, which can include
                            // this app's own receiver.
                            sendAction(context, actionSuccessMultiAt);
                        }

                        if (should_fire_event) {
                            BroadcastManagerHelper.triggerUserAuthenticated(context, broadcast_user, broadcast_authToken);
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any failure is logged, so the receiver never throws.
            CrashReporter.logException(e);
        }
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps in the stopped state receive the broadcast.
     */
    public static void sendAction(Context context, String action) {
        Intent authTokenIntent = new Intent(action);
        authTokenIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastToReceivers(context, authTokenIntent);
    }

    public static void sendRequestedAt(Context context) {
        sendAction(context, actionRequestedAt);
    }

    /**
     * Builds the same intent as sendAction(context, actionLogout).
     */
    public static void sendLogout(Context context) {
        Intent authTokenIntent = new Intent(actionLogout);
        authTokenIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastToReceivers(context, authTokenIntent);
    }

    /**
     * queryBroadcastReceivers lists receivers declared in manifests for the intent's action. Each
     * one that passes the signature check gets its own copy of the intent, addressed to its
     * component. Example: if the packages resolved are A and B, which share this app's signature,
     * and C, which does not, two broadcasts are sent and C is skipped.
     */
    private static void broadcastToReceivers(Context context, Intent authTokenIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(authTokenIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (packageManager.checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH) {
                continue;
            }
            // The copy keeps the action, flags and extras. setComponent then makes it an explicit
            // broadcast to one receiver.
            Intent intent = new Intent(authTokenIntent);
            intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            context.sendBroadcast(intent);
        }
    }
}

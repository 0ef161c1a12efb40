/*
 * Registers this device's push token with the backend. Callers start the intent service, and its
 * worker thread calls registerDevice. That method reads the current Firebase token, saves it in
 * the session, and posts it with the device id, model and time zone. A shared lock keeps
 * concurrent registrations one at a time.
 */
package com.garralix.android.util.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.SessionManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.TimeZone;

public class CraftGcmRegistrationIntentService extends IntentService {

    /**
     * Static so every caller of registerDevice shares one monitor, including direct calls from
     * outside the service.
     */
    static Object lock = new Object();
    public CraftGcmRegistrationIntentService() {
        super("CraftGcmRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, not the main thread.
        registerDevice(this);
    }

    /**
     * Needs only a Context; the intent carries no extras because registerDevice gathers everything
     * it sends.
     */
    public static void startRegistration(Context context) {
        Intent service = new Intent(context, CraftGcmRegistrationIntentService.class);
        context.startService(service);
    }

    public static void registerDevice(Context context) {
        synchronized (lock) {
            try {
                // In the (unlikely) event that multiple refresh operations occur simultaneously,
                // ensure that they are processed sequentially.

                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                String token = instanceID.getToken();
                SessionManager sessionManager = SessionManager.getInstance();
                // The token is saved before the request is sent, so it stays stored even if the
                // post later fails.
                sessionManager.savePushToken(token);
                final String deviceId = sessionManager.getDeviceId(context);

                // A failed request is reported; nothing else acts on the outcome of the request. A
                // later token refresh posts again.
                ApiHelper.post("/api/secure/notification/device/register.json",
                        "type", 2,
                        "deviceId", deviceId,
                        "token", token,
                        "appVersion", "1.0.1.587",
                        "deviceModel", DeviceUtils2.getDeviceName(),
                        "timezone", TimeZone.getDefault().getID()).enqueue(new ContextApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        CrashReporter.logException(new Exception("Device registration request failed"));
                    }
                });
            } catch (Exception e) {
                // Exceptions from the token lookup or from building the request are reported and
                // swallowed, so the service finishes normally.
                CrashReporter.logException(e);
            }
        }
    }
}

/*
 * Sends app analytics events to three SDKs at once: Facebook app events, Firebase Analytics and
 * Answers. Callers queue an event name with name/value argument pairs through logEvent or
 * logEventAsync. A single background thread waits until a Facebook user-properties update has
 * completed. sendEvent then picks a typed or custom event and adds device, locale and login
 * properties, writing them to a Bundle, a JSONObject and the Answers event before logging to each
 * SDK. initialize must run first, since the send paths do nothing while the instance is null, and
 * trackStats separately posts parameters to a stats endpoint on its own thread.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AnalyticsHelper {

    /**
     * Set by initListener when the Facebook user-properties update completes; queued events spin
     * on it, and volatile makes the write from the callback thread visible to the tracking thread.
     */
    static volatile boolean sdkInitialized;
    static String vertical = null;
    /**
     * Memo of normalizeEventName keyed by the raw name, so each distinct name is normalized once.
     */
    static final HashMap<String, String> nameCache = new HashMap<>();
    private static AnalyticsHelper instance;

    private static AppEventsLogger appEventsLogger;
    /**
     * Single thread used only by trackStats, separate from trackExecutor so stats requests do not
     * queue behind waiting events.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * The initial capacity of 9 only sizes the backing array; the initializer block adds eleven
     * names and the list grows to hold them.
     */
    private static List<String> eventNames = new ArrayList<String>(9){

        {
            add("Signup");
            add("Item Language Changed");
            add("Item Created");
            add("Item Published");
            add("Item Translate");
            add("Item Create Translation");
            add("Collection Redeem Invite");
            add("Personal Collection Created");
            add("Favorite Collection Created");
            add("Editor View");
            add("Onboarding");
        }
    };

    /**
     * Completion callback for updateUserProperties; it sets sdkInitialized without looking at the
     * response, so success or failure both release the queued events.
     */
    static com.facebook.GraphRequest.Callback initListener = new  com.facebook.GraphRequest.Callback(){
        @Override
        public void onCompleted(com.facebook.GraphResponse response) {
            sdkInitialized = true;
        }
    };


    /**
     * Must run before any logging: logEvent, sendEvent, identifyUser and logUserProfile all return
     * early while the instance is null.
     */
    public static void initialize(Context context) {
        instance = new AnalyticsHelper(context);
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    public AnalyticsHelper(Context context) {
    }

    public static void activateAppEvents() {
        logAppActivation((AppEventsLogger) null);


    }

    /**
     * Publishes user properties to Facebook app events: a fixed Vertical of cooking, the number of
     * user locales, and for logged-in users their id, name and username. The logged-in id also
     * becomes the Firebase user id. The Facebook user id is set to the device id with an aid_
     * prefix, and the push token is registered when one exists. Any exception is reported, never
     * thrown.
     */
    public static void logAppActivation(AppEventsLogger logger) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("Vertical", "cooking");

            Set<CraftLocale> userLocales = SessionManager.getInstance().getLocales();
            // Only the count is sent, e.g. two locales give UserLanguages 2; an empty or null set
            // omits the key.
            if(userLocales != null && userLocales.size() > 0) {
                bundle.putString("UserLanguages", String.valueOf(userLocales.size()));
            }
            AppEventsLogger.setUserID(getDeviceUserId());
            if(logger != null) {
                AppEventsLogger.setUserID(getDeviceUserId());
            }

            if (SessionManager.getInstance().hasPushToken()) {
                AppEventsLogger.setPushNotificationsRegistrationId(SessionManager.getInstance().getPushToken());
            }


            if (SessionManager.getInstance().isLoggedIn()) {
                JSONObject userJson = SessionManager.getInstance().getUser();
                String id = SessionManager.getInstance().getUserId();
                AnalyticsHelper.getInstance();
                AnalyticsHelper.getFirebaseAnalytics().setUserId(id);
                bundle.putString("UserID", id);
                bundle.putString("Name", userJson.optString("name"));
                bundle.putString("Username", userJson.optString("username"));

            }

            // initListener fires once this update completes, which is what lets logEventAsync
            // tasks proceed.
            AppEventsLogger.updateUserProperties(bundle, initListener);
            if(logger != null) {
                AppEventsLogger.updateUserProperties(bundle, initListener);
            }
        } catch(Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void logEvent(String name) {
        try {
            if (getInstance() != null) {
                // The empty String array is cast to Object[] so it becomes the varargs array
                // itself, giving sendEvent zero arguments rather than one argument holding the
                // array.
                logEventAsync(name, (Object[]) new String[0]);
            }
        } catch(Exception e) {
            Log.e("craft", "error logging " + name,  e);
        }
    }

    /**
     * Queues the event; args must alternate property name and value. Failures inside the task go
     * to CrashReporter rather than to the caller.
     */
    public static void logEventAsync(final String s, final Object... args) {
        trackExecutor.submit(new Runnable(){
            @Override
            public void run() {

                try {
                    //make sure the sdk has been initialized before sending events
                    while(!sdkInitialized) {
                        Thread.sleep(200);
                    }

                    sendEvent(s, args);
                } catch(Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }
    static ExecutorService trackExecutor = Executors.newSingleThreadExecutor();



    /**
     * Builds one event and logs it to Facebook, Firebase and Answers. args are read as name/value
     * pairs, and fixed pairs are appended after them, so an odd-length args list shifts every
     * appended name into a value slot. Later pairs overwrite earlier ones with the same name in
     * the Bundle and JSON, so a caller's own Vertical or Device Id is replaced.
     */
    public static void sendEvent(final String name, final Object... args) {

        try {
            AnalyticsHelper helper = getInstance();
            if (helper != null) {
                Bundle bundle = null;
                AnswersEvent event = null;

                // Known commerce, signup and share names get typed Answers events with fixed
                // sample values of 1.0 USD; every other name becomes a CustomEvent. The casts in
                // the final Answers chain depend on these same name checks.
                if("Add To Cart".equals(name)) {
                    event = new AddToCartEvent()
                            .putItemPrice(BigDecimal.valueOf(1.0))
                            .putCurrency(Currency.getInstance("USD"))
                            .putItemName("Craft Item")
                            .putItemType("craft-item")
                            .putItemId("sku-craft-item");
                } else if("Start checkout".equals(name)) {
                    event = new StartCheckoutEvent()
                            .putTotalPrice(BigDecimal.valueOf(1.0))
                            .putCurrency(Currency.getInstance("USD"))
                            .putItemCount(1);
                } else if("Purchase".equals(name)) {
                    event = new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(1.0))
                            .putCurrency(Currency.getInstance("USD"))
                            .putItemName("Craft Item")
                            .putItemType("craft-item")
                            .putItemId("sku-craft-item")
                            .putSuccess(true);

                } else if("Signup".equals(name)) {
                    event = new SignUpEvent()
                            .putSuccess(true);

                } else if("Share Craft Item".equals(name) || "Share Experience".equals(name)) {

                    // e.g. Share Experience gives method share_experience and Share Craft Item
                    // gives share.
                    String method = "Share Craft Item".equals(name) ? "share" : "share_experience";
                    event = new ShareEvent()
                            .putMethod(method)
                            .putContentType("craft-item");

                } else {
                    event = new CustomEvent(name);

                }

                ArrayList properties = new ArrayList();
                if(args != null) {
                    properties.addAll(Arrays.asList(args));
                }

                bundle = new Bundle();
                JSONObject jsonAttributes = new JSONObject();

                //add vertical and user locale property
                String normalizedName;
                properties.add("Vertical");
                properties.add(getVertical());

                properties.add("User Locale");
                properties.add(SessionManager.getInstance().getCurrentLocale().getLanguageTag());
                // Each block catches its own failures, so a lookup that throws drops only the
                // remaining properties of that block and the event is still sent.
                try {
                    if("Signup Action".equals(name)) {
                        properties.add("Has Facebook App");
                        properties.add(DeviceUtils2.hasFacebookApp(CraftApplication.getInstance()));
                    }

                    properties.add("Android Version");
                    // The SDK level is added as an Integer; it goes into the Bundle and Answers
                    // attributes through toString and into the JSON as a number.
                    properties.add(Build.VERSION.SDK_INT);
                    properties.add("Device Id");
                    properties.add(SessionManager.getInstance().getDeviceId(CraftApplication.getInstance()));
                    properties.add("Device Manufacturer");
                    properties.add(Build.MANUFACTURER);
                    properties.add("Device Model");
                    properties.add(Build.MODEL);

                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

                try {
                    //add registered data
                    boolean registered = SessionManager.getInstance().isLoggedIn();
                    properties.add("Registered");
                    properties.add(registered);
                    if(registered) {
                        //add username
                        properties.add("Username");
                        properties.add(SessionManager.getInstance().getUser().optString("username"));

                        properties.add("User ID");
                        properties.add(SessionManager.getInstance().getUser().optString("id"));

                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

                //properties must come in Name/Value pairs
                for(int i=0; i<properties.size(); i++) {
                    // Values sit at odd indices with their names just before them; even indices
                    // and pairs with a null name or value are skipped. E.g. args Item ID, 42 give
                    // index 1 with name Item ID and value 42.
                    if (i % 2 <= 0 || properties.get(i) == null || properties.get(i - 1) == null) {
                        //do nothing
                    } else {
                        String propertyName = properties.get(i - 1).toString();
                        Object propertyValue = properties.get(i);
                        if (propertyValue instanceof Collection) {
                            // Collections become a JSON array for the JSON and Answers attribute
                            // but are left out of the Bundle.
                            propertyValue = JsonUtils.toJsonArray((Collection) propertyValue);
                        } else {
                            // Bundle keys are the names with spaces removed, e.g. Item ID becomes
                            // ItemID, while the JSON and Answers attributes keep the original
                            // names.
                            normalizedName = normalizeEventName(propertyName);
                            bundle.putString(normalizedName, propertyValue.toString());
                        }
                            try {
                                if(propertyValue != null) {
                                    jsonAttributes.putOpt(propertyName, propertyValue);
                                }

                                if(propertyValue != null) {
                                    event.putCustomAttribute(propertyName, propertyValue.toString());
                                    // Share events also take their content id and name from the
                                    // Item ID and Item Title pairs.
                                    if(event != null && event instanceof ShareEvent) {
                                        ShareEvent shareEvent = (ShareEvent)event;
                                        if("Item ID".equals(propertyName)) {
                                            shareEvent.putContentId(propertyValue.toString());
                                        } else if("Item Title".equals(propertyName)) {
                                            shareEvent.putContentName(propertyValue.toString());
                                        }
                                    }
                                }

                            }catch (Exception e) {
                                CrashReporter.logException(e);
                            }
                    }
                }

                if(bundle == null) {
                    bundle = new Bundle();
                }

                if("Signup".equals(name)) {
                    // Reads back the normalized SignupMethod value stored by the loop, or an empty
                    // string when no Signup Method pair was passed.
                    bundle.putString("fb_registration_method", bundle.getString(normalizeEventName("Signup Method"), ""));
                    AnalyticsHelper.getFacebookLogger().logEvent("fb_mobile_complete_registration", bundle);
                } else if("Item View".equals(name)) {
                    bundle.putString("fb_content_id",  bundle.getString(normalizeEventName("Item ID"), ""));
                    bundle.putString("fb_content_type", "craft_item");
                    AnalyticsHelper.getFacebookLogger().logEvent("fb_mobile_content_view", bundle);
                } else if("Search Results".equals(name)) {
                    // query is read as given, since a lowercase single-word name is unchanged by
                    // normalization.
                    bundle.putString("fb_search_string", bundle.getString("query", ""));
                    AnalyticsHelper.getFacebookLogger().logEvent("fb_mobile_search", bundle);
                } else if("Add To Cart".equals(name)) {
                    AnalyticsHelper.getFacebookLogger().logEvent("fb_mobile_add_to_cart", bundle);
                } else if("Start checkout".equals(name)) {
                    AnalyticsHelper.getFacebookLogger().logEvent("fb_mobile_initiated_checkout", bundle);
                } else if("Purchase".equals(name)) {
                    // Purchases go through logPurchase with a fixed amount of 1 USD instead of a
                    // named event.
                    AnalyticsHelper.getFacebookLogger().logPurchase(BigDecimal.ONE, Currency.getInstance("USD"), bundle);
                } else {
                    AnalyticsHelper.getFacebookLogger().logEvent(normalizeEventName(name), bundle);
                }
                AnalyticsHelper.getInstance();
                // Firebase receives the same Bundle under the normalized event name, including any
                // fb_ keys just added for Facebook.
                AnalyticsHelper.getFirebaseAnalytics().logEvent(normalizeEventName(name), bundle);
                if("Signup".equals(name)) {
                    SignUpEvent signupEvent = (SignUpEvent)event;
                    // The method comes from the JSON, which keeps the un-normalized Signup Method
                    // key.
                    signupEvent.putMethod(jsonAttributes.optString("Signup Method"));
                    Answers.getInstance().logSignUp(signupEvent);
                } else if("Add To Cart".equals(name)) {
                    Answers.getInstance().logAddToCart((AddToCartEvent)event);
                } else if("Start checkout".equals(name)) {
                    Answers.getInstance().logStartCheckout((StartCheckoutEvent)event);
                } else if("Purchase".equals(name)) {
                    Answers.getInstance().logPurchase((PurchaseEvent)event);
                } else if("Share Craft Item".equals(name) || "Share Experience".equals(name)) {
                    Answers.getInstance().logShare((ShareEvent)event);
                } else {
                    Answers.getInstance().logCustom((CustomEvent)event);
                }
            }
        } catch(Throwable e) {
            // Catches Throwable, so any failure, Errors included, is reported and never reaches
            // the tracking thread.
            CrashReporter.logException(e);
        }
    }

    /**
     * Reads the app name once and reuses it for every event.
     */
    private static Object getVertical() {
        if (vertical == null) {
            vertical = CraftApplication.getInstance().getAppName();
        }
        return vertical;
    }



    /**
     * Creates the logger on first use and publishes user properties through it; later calls return
     * the same logger.
     */
    public static AppEventsLogger getFacebookLogger() {
        if(appEventsLogger == null) {
            appEventsLogger = AppEventsLogger.newLogger((Context) CraftApplication.getInstance());
            logAppActivation(appEventsLogger);
        }
        return appEventsLogger;
    }

    public static void refreshUser() {
        AnalyticsHelper helper = getInstance();
        if (helper != null) {

        }
    }

    /**
     * Switches Firebase and Facebook to the aid_ device id, clears the crash reporter's user, then
     * republishes user properties. If a user is still logged in, that republish sets the Firebase
     * id back to the user id.
     */
    public static void identifyUser() {
        AnalyticsHelper helper = getInstance();
        if (helper != null) {
            if(AnalyticsHelper.getInstance().getFirebaseAnalytics() != null) {
                AnalyticsHelper.getInstance().getFirebaseAnalytics().setUserId(getDeviceUserId());
            }
            //reset the reported user so that events are associated with the general device user
            CrashReporter.clearUserInfo();

            AppEventsLogger.clearUserID();
            activateAppEvents();
        }
    }

    public static String getDeviceUserId() {
        return "aid_" + SessionManager.getInstance().getDeviceId(CraftApplication.getInstance());
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }


    /**
     * Records the profile with the crash reporter and republishes user properties; a null profile
     * or an uninitialized helper does nothing.
     */
    public static void logUserProfile(JSONObject userProfile) {
        if(userProfile != null) {
            AnalyticsHelper helper = getInstance();
            if (helper != null) {
                String id = Long.toString(userProfile.optLong("id"));

                CrashReporter.setUserInfo(userProfile);
                AnalyticsHelper.getInstance().activateAppEvents();
            }
        }
    }

    /**
     * Removes every space, then trims other leading or trailing whitespace, e.g. Signup Method
     * becomes SignupMethod. The result is cached per raw name, and a null name throws from
     * replaceAll.
     */
    public static String normalizeEventName(String name) {
        String cached = nameCache.get(name);
        if (cached != null) {
            return cached;
        }
        String normalized = name.replaceAll(" ", "").trim();
        nameCache.put(name, normalized);
        return normalized;
    }

    /**
     * Each label is the inclusive upper bound divided by 1000: 3000 gives <3, 4500 gives <5,
     * 600000 gives <600 and anything larger gives >600.
     */
    public static String getTimeBucket(long duration) {
        if (duration <= 3000) {
            return "<3";
        }
        if (duration <= 5000) {
            return "<5";
        }
        if (duration <= 10000) {
            return "<10";
        }
        if (duration <= 15000) {
            return "<15";
        }
        if (duration <= 20000) {
            return "<20";
        }
        if (duration <= 30000) {
            return "<30";
        }
        if (duration <= 40000) {
            return "<40";
        }
        if (duration <= 60000) {
            return "<60";
        }
        return duration <= 600000 ? "<600" : ">600";
    }

    /**
     * Sends params as a request to the stats endpoint on the executor thread. On failure the
     * params are rebuilt into a query string and reported with the failure's cause, never thrown.
     */
    public static void trackStats(final Object... params) {
        executor.submit(new Runnable(){
            @Override
            public void run() {
                ApiResponse response = ApiHelper.getUnsecured("/api/stats/track.json", params).execute();
                if (response.getFailure() != null) {
                    CrashReporter.logException(new TrackStatsException("Error tracking stats - params: " + StringUtils.buildQuery(params), response.getFailure().getCause()));
                }
            }
        });
    }

    public static class TrackStatsException extends Exception {
        public TrackStatsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

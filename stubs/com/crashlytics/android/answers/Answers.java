// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): events go to
// Logcat instead of an analytics backend.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Receives the app's analytics events and writes each to Logcat.
 */
public class Answers extends Kit {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    private void log(AnswersEvent event) {
        Log.d("Answers", String.valueOf(event));
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log(event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logShare(ShareEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }
}

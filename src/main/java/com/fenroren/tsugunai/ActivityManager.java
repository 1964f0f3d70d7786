/*
 * Reports a completed purchase to Firebase Analytics as the standard purchase event, keyed by item
 * ID, currency and value, using the activity it was built with.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ActivityManager {
    private final Activity activity;

    public ActivityManager(Activity activity) {
        this.activity = activity;
    }

    public void sendPurchaseEvent(String productId, String currency, float price, String data, String signature) {
        Bundle params = new Bundle();
        params.putString("item_id", productId);
        params.putString("currency", currency);
        // The float price is widened to a double, the type the value parameter is stored as.
        params.putDouble("value", price);
        FirebaseAnalytics.getInstance(activity).logEvent("purchase", params);
    }
}

// Stand-in for Firebase Analytics, which sends nothing here and is not rebuilt: it keeps the last event of each name.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    public static final Map<String, Bundle> events = new HashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.put(name, params);
    }
}

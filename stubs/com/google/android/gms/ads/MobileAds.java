// Stand-in for Google Mobile Ads, which serves no ads here and is not rebuilt: it starts at once, every load succeeds
// and a shown ad is dismissed at once (a rewarded one after granting its reward), each reported on the main looper's
// next turn. It keeps "load adUnitId" and "show adUnitId" in log.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class MobileAds {
    public static final List<String> log = new ArrayList<>();

    /**
     * Ignores the context, and the status passed on holds no adapter states, which the real one
     * reports.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

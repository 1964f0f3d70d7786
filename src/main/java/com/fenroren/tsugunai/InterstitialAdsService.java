/*
 * Loading and showing are separate steps: loadAd fetches one ad and calls onLoaded when it is
 * ready, and show plays it and reports through onClose. Both callbacks must be set before these
 * calls. Each loaded ad is shown once and then dropped, so a new loadAd is needed before the next
 * show. RewardedAdsService reuses the callbacks, fields and closeCallback, and changes only what
 * counts as completed.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads and shows one interstitial ad at a time. OnClose gets whether the ad completed: false when none was ready or
 * it failed to show.
 */
public class InterstitialAdsService {
    public interface OnLoad {
        void invoke();
    }
    public interface OnClose {
        void invoke(boolean completed);
    }

    /**
     * Package-visible so the rewarded subclass logs under the same tag.
     */
    static final String TAG = "AdsService";
    protected final Activity activity;
    /**
     * Must be set before loadAd; the subclass loads with the same ID.
     */
    protected String adUnitId;
    protected OnLoad onLoaded;
    protected OnClose onClose;
    private InterstitialAd interstitialAd;

    public InterstitialAdsService(Activity activity) {
        this.activity = activity;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setOnLoaded(OnLoad onLoaded) {
        this.onLoaded = onLoaded;
    }

    public void setOnClose(OnClose onClose) {
        this.onClose = onClose;
    }

    public void loadAd() {
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                onLoaded.invoke();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load only logs: onLoaded never fires, and any ad already held is left
                // as it was.
                Log.e(TAG, "Failed to load an ad: " + loadAdError);
            }
        });
    }

    // Whether a dismissed ad completed.
    protected boolean isCompleted() {
        // An interstitial has no goal to miss, so any dismissal counts as completed.
        return true;
    }

    protected FullScreenContentCallback closeCallback() {
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Asks isCompleted at dismissal, so a subclass can decide using state gathered
                // while the ad was on screen.
                onClose.invoke(isCompleted());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onClose.invoke(false);
            }
        };
    }

    public void show() {
        if (interstitialAd == null) {
            // Even with no ad ready, onClose fires, so callers waiting on it always hear back.
            onClose.invoke(false);
            return;
        }
        // The callback is attached before show so that both dismissal and a failure to show are
        // reported.
        interstitialAd.setFullScreenContentCallback(closeCallback());
        interstitialAd.show(activity);
        // Dropped right after showing so the same ad is never shown twice.
        interstitialAd = null;
    }
}

/*
 * Rewarded variant of InterstitialAdsService: the same load, show and close flow, except that
 * onClose reports completed only when the user earned the reward. The rewarded flag is the state
 * shared between show's reward listener and the inherited close callback.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdsService extends InterstitialAdsService {
    private RewardedAd rewardedAd;
    /**
     * Stays readable through isRewarded after the ad closes, until the next show resets it.
     */
    private boolean rewarded;

    public RewardedAdsService(Activity activity) {
        super(activity);
    }

    public boolean isRewarded() {
        return rewarded;
    }

    @Override
    protected boolean isCompleted() {
        // Dismissal counts as completed only after onUserEarnedReward has run, e.g. closing the ad
        // early reports false.
        return rewarded;
    }

    @Override
    public void loadAd() {
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                onLoaded.invoke();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e(TAG, "Failed to load a rewarded ad: " + loadAdError);
            }
        });
    }

    @Override
    public void show() {
        // Reset before anything else so a reward from an earlier ad cannot mark this one,
        // including when no ad is ready.
        rewarded = false;
        if (rewardedAd == null) {
            onClose.invoke(false);
            return;
        }
        rewardedAd.setFullScreenContentCallback(closeCallback());
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                rewarded = true;
            }
        });
        // Dropped after showing, as in the parent, so each rewarded ad plays once.
        rewardedAd = null;
    }
}

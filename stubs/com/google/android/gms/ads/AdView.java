// Stand-in for Google Mobile Ads: see MobileAds.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only records the load: unlike the real view, nothing is fetched or displayed and no listener
     * is told.
     */
    public void loadAd(AdRequest adRequest) {
        MobileAds.log.add("load " + adUnitId);
    }
}

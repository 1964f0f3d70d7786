/*
 * Places one banner ad along the bottom centre of the activity's window, using the banner unit ID
 * from the config, unless the shop reports banner ads removed.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdExtensionFragment {
    private final Activity activity;
    private final ConfigModel configModel;
    private final ShopService shopService;

    public AdExtensionFragment(Activity activity, ConfigModel configModel, ShopService shopService) {
        this.activity = activity;
        this.configModel = configModel;
        this.shopService = shopService;
    }

    public void showBannerAd() {
        // Checked on every call, so a purchase that removes banners only affects banners not yet
        // shown.
        if (shopService.isBannerAdsRemoved()) {
            return;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(configModel.getBannerAdUnitID());
        // addContentView lays the banner over the existing content rather than replacing it, and
        // each call adds another AdView on top of any earlier one.
        activity.addContentView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        adView.loadAd(new AdRequest.Builder().build());
    }
}

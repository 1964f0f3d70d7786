/*
 * Reads the bundled config.json asset once, at construction, and serves its fields through plain
 * getters. When the asset is missing or is not valid JSON, the error is only logged and config
 * stays an empty object, so string getters then return an empty string and array getters return
 * null. Every read goes through the opt methods, so an absent key never throws.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel {
    private static final String TAG = "ConfigModel";
    /**
     * Starts as an empty object so the getters still answer when loading fails.
     */
    private JSONObject config = new JSONObject();

    public ConfigModel(Context context) {
        try {
            InputStream st = context.getAssets().open("config.json");
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty file makes next() throw, which lands in the catch.
            config = new JSONObject(new Scanner(st, "UTF-8").useDelimiter("\\A").next());
            st.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read config.json: " + e.toString());
        }
    }

    public String[] getIapProductStrings() {
        JSONArray products = config.optJSONArray("iap_products");
        String[] productIds = new String[products.length()];
        for (int i = 0; i < productIds.length; i++) {
            // Non-string entries come back as their text form, e.g. 42 becomes "42".
            productIds[i] = products.optString(i);
        }
        return productIds;
    }

    public JSONArray getRewardedAdsRemoves() {
        return config.optJSONArray("rewarded_ads_removes");
    }

    public JSONArray getForcedAdsRemoves() {
        return config.optJSONArray("forced_ads_removes");
    }

    public JSONArray getSponsorTiers() {
        return config.optJSONArray("sponsor_tiers");
    }

    public JSONArray getTags() {
        return config.optJSONArray("tags");
    }

    public String getInterstitialAdUnitID() {
        return config.optString("interstitial_ad_unit_id");
    }

    public String getRewardedAdUnitID() {
        return config.optString("rewarded_ad_unit_id");
    }

    public String getBannerAdUnitID() {
        return config.optString("banner_ad_unit_id");
    }

    public String getNewsUrl() {
        return config.optString("news_url");
    }

    public String getPrivacyPolicyUrl() {
        return config.optString("privacy_policy_url");
    }

    public String getCreditsUrl() {
        return config.optString("credits_url");
    }
}

/*
 * Connects the in-app purchase manager to the user model. It fetches localized prices for the
 * configured products, restores and acknowledges owned purchases, buys new products, and answers
 * ad-removal and sponsor-tier questions from the stored purchases. Every store call is
 * asynchronous and wraps resolve and reject callbacks in a Promise. A restore runs
 * getAvailableItems, then acknowledges each purchase, then maps them into an object keyed by
 * productId. purchaseProduct always restores first, so it decides whether to buy from fresh store
 * data. Setting the delegate starts a price sync, which retries every minute until it succeeds.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopService {
    /**
     * Receives an object mapping each product id to its localized price string after each
     * successful sync.
     */
    public interface PriceUpdateDelegate {
        void updatedIAPPrices(JSONObject prices);
    }
    private final String TAG = "ShopService";
    private ConfigModel configModel;
    private ActivityManager activityManager;
    private IAPManager iapManager;
    private UserModel userModel;
    private PriceUpdateDelegate delegate;

    public ShopService(ActivityManager activityManager, IAPManager iapManager,
                ConfigModel configModel, UserModel userModel) {
        this.configModel = configModel;
        this.activityManager = activityManager;
        this.iapManager = iapManager;
        this.userModel = userModel;
    }

    /**
     * Assigning a delegate starts a sync right away, and every call starts another sync chain, so
     * the delegate gets prices as soon as the store answers.
     */
    public void setDelegate(PriceUpdateDelegate delegate) {
        this.delegate = delegate;
        syncPrices();
    }

    private void syncPrices() {
        // Fetch products' price from the store.
        Log.v(TAG, "Start syncing IAP price");
        ShopService self = this;
        iapManager.getItems(
                configModel.getIapProductStrings(),
                new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        Log.v(TAG, "Successfully sync prices");
                        JSONObject prices = new JSONObject();
                        JSONArray items = (JSONArray) data;
                        try {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.optJSONObject(i);
                                // Each store item becomes one productId to localizedPrice entry;
                                // for example, the item {"productId":"a","localizedPrice":"120"}
                                // adds "a":"120". An exception ends the loop, but the entries
                                // gathered so far are still passed to the delegate.
                                prices.put(item.optString("productId"), item.optString("localizedPrice"));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }

                        if (self.delegate != null) {
                            self.delegate.updatedIAPPrices(prices);
                        }
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String errorCode, String errorMessage, Object nativeError) {
                        Log.w(TAG, errorCode + " : " + errorMessage);
                        // The retry is posted on a main-looper Handler after 60000 ms, so a
                        // failing store is asked again once a minute with no retry limit.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                self.syncPrices();
                            }
                        }, 60000); //Millis to retry sync (delay)1 minute
                    }
                }));
    }

    /**
     * Builds the shape stored in UserModel: productId, orderId, and a receipt holding the Android
     * data and signature. Missing fields become empty strings through optString, so a purchase
     * that has only a productId maps to an empty orderId and empty receipt values.
     */
    private JSONObject mapPurchase(JSONObject purchase) {
        JSONObject mappedPurchase = new JSONObject();
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchase.optString("dataAndroid"));
            receipt.put("signature", purchase.optString("signatureAndroid"));
            mappedPurchase.put("productId", purchase.optString("productId"));
            mappedPurchase.put("orderId", purchase.optString("orderId"));
            mappedPurchase.put("receipt", receipt);
        } catch (Exception e) {
            Log.e(TAG, "Failed to map purchaases: " + e.toString());
        }
        return mappedPurchase;
    }

    /**
     * A purchase already marked as acknowledged resolves at once with null and never reaches the
     * store. Otherwise its purchase token is sent with a null second argument, and the outcome
     * goes straight to the given callbacks.
     */
    private void acknowledgePurchase(JSONObject purchase, ResolveCallback resolve, RejectCallback reject) {
        if (purchase.optBoolean("isAcknowledgedAndroid")) {
            resolve.invoke(null);
            return;
        }
        iapManager.acknowledgePurchase(purchase.optString("purchaseToken"), null, new Promise(resolve, reject));
    }

    /**
     * Counts resolved acknowledgements for the batch in progress and is reset to zero when each
     * batch starts.
     */
    private int counter;
    /**
     * Resolves once every purchase in the array is acknowledged, whether that happens at once
     * (already acknowledged) or later; an empty array resolves immediately. Any single rejection
     * is forwarded to reject, and the counter then never reaches the length, so resolve is not
     * reached for that batch.
     */
    private void acknowledgePurchases(final JSONArray purchases, final ResolveCallback resolve, RejectCallback reject) {
        if (purchases.length() == 0) {
            // Nothing to acknowledge
            resolve.invoke(null);
        } else {
            counter = 0;
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.optJSONObject(i);
                acknowledgePurchase(purchase, new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        counter++;
                        // For example, with three purchases the third resolution brings counter to
                        // 3, which equals the length, and only then is resolve called.
                        if (counter == purchases.length()) {
                            resolve.invoke(null);
                        }
                    }
                }, reject);
            }
        }
    }

    /**
     * Fetches owned items, acknowledges them all, then builds an object keyed by productId whose
     * values come from mapPurchase. It does not write to UserModel, so callers choose what to
     * store. A purchase without productId makes getString throw, which rejects the whole restore
     * with "restore_purchases_error". Duplicate productIds keep the last entry.
     */
    private void _restorePurchases(final ResolveCallback resolve, final RejectCallback reject) {
        final ShopService self = this;
        iapManager.getAvailableItems(new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object data) {
                final JSONArray purchases = (JSONArray) data;
                self.acknowledgePurchases(purchases, new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        JSONObject purchasesJSON = new JSONObject();

                        try {
                            for (int i = 0; i < purchases.length(); i++) {
                                JSONObject purchase = purchases.optJSONObject(i);
                                purchasesJSON.put(purchase.getString("productId"), self.mapPurchase(purchase));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "restorePurchases: " + e.toString());
                            reject.invoke("restore_purchases_error", e.toString(), null);
                            return;
                        }
                        resolve.invoke(purchasesJSON);
                    }
                }, reject);
            }
        }, reject));
    }

    /**
     * Restores, then saves the result in UserModel. It resolves with the purchases if the save
     * succeeded and with null otherwise, so callers see a failed save as a null result, not as a
     * rejection.
     */
    public void restorePurchases(final ResolveCallback resolve, final RejectCallback reject) {
        final ShopService self = this;
        _restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object data) {
                JSONObject purchases = (JSONObject)data;
                if (self.userModel.updatePurchases(purchases)) {
                    resolve.invoke(purchases);
                } else {
                    resolve.invoke(null);
                }
            }
        }, reject);
    }

    /**
     * Buys productId and acknowledges it. It then adds the mapped purchase to the caller's
     * purchases object, changing it in place, sends a purchase event, saves to UserModel and
     * resolves with the whole updated object.
     */
    public void _purchaseProduct(final String productId, final JSONObject purchases,
                         final ResolveCallback resolve, final RejectCallback reject) {
        // Purchase the product and store it in purchases
        final ShopService self = this;
        iapManager.buyItem(productId, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object data) {
                final JSONObject purchaseResult = (JSONObject) data;
                self.acknowledgePurchase(purchaseResult, new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        try {
                            purchases.put(productId, self.mapPurchase(purchaseResult));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to put productID" + e.toString());
                        }

                        // Send purchase event
                        SkuDetails skuDetails = iapManager.getSkuDetails(productId);
                        // The price is converted from micros to units; for example, 1200000000
                        // micros / 1000000.0 gives 1200.0. getSkuDetails needs details for
                        // productId, and purchaseProduct fetches them with getItems before buying.
                        self.activityManager.sendPurchaseEvent(
                                productId,
                                skuDetails.getPriceCurrencyCode(),
                                (skuDetails.getPriceAmountMicros() / 1000000.0f),
                                purchaseResult.optString("dataAndroid"),
                                purchaseResult.optString("signatureAndroid"));
                        self.userModel.updatePurchases(purchases);
                        resolve.invoke(purchases);
                    }
                }, reject);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String errorCode, String errorMessage, Object nativeError) {
                // An already-owned product is recorded with only a productId, so its stored entry
                // has an empty orderId and receipt, and no purchase event is sent for it.
                if (errorCode.equals("E_ALREADY_OWNED")) {
                    // If the product is already owned, we just regist the owned product to User Model
                    // and invoke resolve as if the purchase is succeeded.
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("productId", productId);
                        purchases.put(productId, self.mapPurchase(purchase));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to put productID" + e.toString());
                    }
                    self.userModel.updatePurchases(purchases);
                    resolve.invoke(purchases);
                } else {
                    reject.invoke(errorCode, errorMessage, nativeError);
                }
            }
        }));
    }

    /**
     * Restores first so the purchases reflect the store, then fetches this product's details, then
     * looks for a restored purchase whose productId field matches. If there is none, it buys; if
     * there is one, it skips the store and resolves with the restored purchases.
     */
    public void purchaseProduct(final String productId, final ResolveCallback resolve, final RejectCallback reject) {
        final ShopService self = this;
        self._restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object data) {
                final JSONObject purchases = (JSONObject)data;
                iapManager.getItems(new String[]{productId}, new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        JSONObject purchase = null;

                        Iterator<String> iterator = purchases.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject obj = purchases.optJSONObject(key);
                            if (productId.equals(obj.optString("productId"))) {
                                purchase = obj;
                            }
                        }
                        if (purchase == null) {
                            // If there's no current purchase, then proceed with buy.
                            self._purchaseProduct(productId, purchases, resolve, reject);
                        } else {
                            // Tiers are 1-based positions in the config's sponsor tier list, and
                            // -1 means the product is not listed. getHighestTier still reads the
                            // purchases UserModel held before this restore, because the restored
                            // ones are saved only after this check. So the nickname is reset when
                            // this product ranks above the tier stored before.
                            int tier = getSponsorTierByProduct(productId);
                            if (tier > getHighestTier()) {
                                // Reset credit nickname if it's a higher tier purchase.
                                self.userModel.setCreditNickname("", tier);
                            }
                            // If there is already a current purchase,
                            // just proceed with the future resolve process.
                            self.userModel.updatePurchases(purchases);
                            resolve.invoke(purchases);
                        }
                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String errorCode, String errorMessage, Object nativeError) {
                        reject.invoke(errorCode, errorMessage, nativeError);
                    }
                }));
            }
        }, reject);
    }

    /**
     * True as soon as any product id in the config's rewarded-ad removal list has a stored
     * purchase; an empty list gives false.
     */
    public boolean isRewardedAdsRemoved() {
        final JSONArray rewardedAdsRemoves = configModel.getRewardedAdsRemoves();
        for (int i = 0; i < rewardedAdsRemoves.length(); i++) {
            String productId = rewardedAdsRemoves.optString(i);
            if (userModel.getPurchase(productId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same check against the forced-ad removal list. Interstitial and banner removal both
     * depend only on this result.
     */
    public boolean isForcedAdsRemoved() {
        final JSONArray forcedAdsRemoves = configModel.getForcedAdsRemoves();
        for (int i = 0; i < forcedAdsRemoves.length(); i++) {
            String productId = forcedAdsRemoves.optString(i);
            if (userModel.getPurchase(productId) != null) {
                return true;
            }
        }
        return false;
    }

    // Use these methods to determine whether a type of ad should be removed.
    public boolean isInterstitialAdsRemoved() {
        // Interstitial ADs are removed when Forced ADs are removed.
        return isForcedAdsRemoved();
    }
    public boolean isBannerAdsRemoved() {
        // Banner ADs are removed when Forced ADs are removed.
        return isForcedAdsRemoved();
    }

    /**
     * Returns the 1-based tier of the highest owned sponsor product, or -1 when none is owned.
     */
    public int getHighestTier() {
        JSONObject purchase = getHighestTierPurchase();
        if (purchase == null) return -1;
        return purchase.optInt("tier", -1);
    }

    /**
     * Scans the sponsor tier list from the end, so later entries rank higher. The first owned
     * entry is returned with "tier" set to index + 1; for example, owning indexes 0 and 2 of a
     * three-entry list returns the purchase at index 2 with tier 3. The tier is written into the
     * object that UserModel returned.
     */
    public JSONObject getHighestTierPurchase() {
        final JSONArray sponsorTiers = configModel.getSponsorTiers();
        for (int i = sponsorTiers.length() - 1; i >= 0; i--) {
            JSONObject result = userModel.getPurchase(sponsorTiers.optString(i));
            if (result != null) {
                try {
                    result.put("tier", i + 1);
                } catch (Exception e) {
                    Log.e("Failed to put tier", e.toString());
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the position of productId in the sponsor tier list plus one, so the second entry
     * gives 2; an unlisted product gives -1.
     */
    private int getSponsorTierByProduct(String productId) {
        final JSONArray sponsorTiers = configModel.getSponsorTiers();
        for (int i = sponsorTiers.length() - 1; i >= 0; i--) {
            if (sponsorTiers.optString(i).equals(productId)) return i + 1;
        }
        return -1;
    }
}

/*
 * Every public call runs through connect, which opens the billing connection on first use and
 * again after the service disconnects, then runs the queued work. getItems must succeed before
 * buyItem, because it fills skuDetailsMap, the only source of the SkuDetails that a billing flow
 * needs. A purchase's outcome arrives through the single PurchasesUpdatedListener rather than from
 * launchBillingFlow, so buyPromise carries the caller's Promise across that gap. Purchases become
 * JSONObjects with the field names callers read, and failures become short error codes.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps Google Play Billing: products, owned purchases, the billing flow and acknowledgement, each answered through a
 * Promise. The client connects before its first call.
 */
public class IAPManager {
    private static final String TAG = "IAPManager";
    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * Filled by getItems and keyed by product ID; entries are replaced but never removed, so a
     * product stays buyable once fetched.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Set only by connect's callbacks; it is false before the first connection and after a failed
     * setup or a disconnect.
     */
    private boolean connected;
    /**
     * Holds the promise of the purchase flow in progress, or null when no flow is in progress.
     */
    private Promise buyPromise;

    public IAPManager(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Takes and clears the pending promise first, so each promise is settled at most
                // once and an update with no flow in progress is ignored.
                Promise promise = buyPromise;
                buyPromise = null;
                if (promise == null) {
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only the first purchase in the list is reported, since each flow is launched
                    // for a single SkuDetails.
                    promise.resolve(toJSON(purchases.get(0)));
                } else {
                    reject(promise, billingResult);
                }
            }
        }).enablePendingPurchases().build();
    }

    /**
     * When already connected, the work runs at once; otherwise it runs once setup finishes, even
     * when setup failed, leaving the billing call inside to answer with its own result.
     */
    private void connect(final Runnable work) {
        if (connected) {
            work.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                work.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next call reconnect before doing its work.
                connected = false;
            }
        });
    }

    private static void reject(Promise promise, BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        // Already owned and user cancelled get codes of their own; every other response, e.g. a
        // network error, becomes E_UNKNOWN.
        String errorCode = code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ? "E_ALREADY_OWNED"
                : code == BillingClient.BillingResponseCode.USER_CANCELED ? "E_USER_CANCELLED" : "E_UNKNOWN";
        promise.reject(errorCode, billingResult.getDebugMessage(), billingResult);
    }

    private static JSONObject toJSON(Purchase purchase) {
        JSONObject item = new JSONObject();
        try {
            // A purchase may cover several SKUs; only the first is kept as productId.
            item.put("productId", purchase.getSkus().get(0));
            item.put("orderId", purchase.getOrderId());
            item.put("purchaseToken", purchase.getPurchaseToken());
            item.put("dataAndroid", purchase.getOriginalJson());
            item.put("signatureAndroid", purchase.getSignature());
            item.put("isAcknowledgedAndroid", purchase.isAcknowledged());
        } catch (Exception e) {
            Log.e(TAG, "Failed to map purchase: " + e.toString());
        }
        // Always returns an object, partly filled if mapping stopped early.
        return item;
    }

    /**
     * Returns null for a product that getItems has not fetched.
     */
    public SkuDetails getSkuDetails(String productId) {
        return skuDetailsMap.get(productId);
    }

    public void getItems(final String[] productIds, final Promise promise) {
        connect(new Runnable() {
            @Override
            public void run() {
                // Queries only one-time in-app products, not subscriptions.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(productIds))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            reject(promise, billingResult);
                            return;
                        }
                        JSONArray items = new JSONArray();
                        try {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // Caches each detail so buyItem can later start a flow for it.
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                // Each item carries its ID and the store's formatted, localised
                                // price string.
                                items.put(new JSONObject().put("productId", skuDetails.getSku())
                                        .put("localizedPrice", skuDetails.getPrice()));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to map products: " + e.toString());
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    public void getAvailableItems(final Promise promise) {
        connect(new Runnable() {
            @Override
            public void run() {
                // Lists the in-app purchases the account currently owns, each mapped by toJSON,
                // including its acknowledged flag.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            reject(promise, billingResult);
                            return;
                        }
                        JSONArray items = new JSONArray();
                        for (Purchase purchase : purchases) {
                            items.put(toJSON(purchase));
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    public void buyItem(final String productId, final Promise promise) {
        connect(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = skuDetailsMap.get(productId);
                // Rejects without contacting the store when getItems has not fetched this product.
                if (skuDetails == null) {
                    promise.reject("E_ITEM_UNAVAILABLE", "Unknown product: " + productId, null);
                    return;
                }
                // Stored before launching so the listener can find it when the result arrives.
                buyPromise = promise;
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            }
        });
    }

    public void acknowledgePurchase(final String purchaseToken, String developerPayload, final Promise promise) {
        connect(new Runnable() {
            @Override
            public void run() {
                // Only the purchase token goes into the acknowledgement.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Success carries no data, so the promise resolves with null.
                            promise.resolve(null);
                        } else {
                            reject(promise, billingResult);
                        }
                    }
                });
            }
        });
    }
}

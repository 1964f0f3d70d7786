/*
 * Requests that need the screen, such as URLs, ads, alerts and the credit popup, go to the
 * RuntimeView delegate, which later calls a finish method with the same ID; purchases, restores
 * and URL checks get a Finisher passed through as both callbacks. setDelegate must run before any
 * request arrives. The constructor registers listeners on UserModel, so every change to purchases
 * or the credit nickname is pushed to the runtime without the runtime asking.
 */
package com.fenroren.tsugunai;

import android.os.Bundle;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Answers the runtime's requests: each goes to the view, the shop or the user model, and each finishes through
 * Mobile.finishRequest. Purchases and the credit nickname reach the runtime as platform data.
 */
public class RequesterImpl implements Requester {
    public enum RequestType {
        RequestTypeOpenApp,
        RequestTypeOpenURL,
        RequestTypeOpenStore,
        RequestTypeOpenReview,
        RequestTypeShowInterstitial,
        RequestTypeShowRewarded,
    }

    private final UserModel userModel;
    private final ShopService shopService;
    private RuntimeView delegate;

    public RequesterImpl(ConfigModel configModel, LocalizeModel localizeModel, final UserModel userModel,
                         CreditService creditService, ShopService shopService) {
        this.userModel = userModel;
        this.shopService = shopService;
        userModel.setOnPurchaseUpdate(new UserModel.OnPurchaseUpdate() {
            @Override
            public void invoke() {
                // Each purchase change republishes the full list of owned product IDs under the
                // purchases key.
                setPlatformDataWithKey("purchases", UserModel.extractProductIDs(userModel.getPurchases()).toString());
            }
        });
        userModel.setOnCreditInfoUpdate(new UserModel.OnCreditInfoUpdate() {
            @Override
            public void invoke() {
                setPlatformDataWithKey("credit_nickname", userModel.getCreditNickname());
            }
        });
    }

    /**
     * Finishes one request: a resolve with its data as text, a reject with its error code.
     */
    private static class Finisher implements ResolveCallback, RejectCallback {
        /**
         * Both overloads finish this same request ID.
         */
        private final long requestID;

        Finisher(long requestID) {
            this.requestID = requestID;
        }

        @Override
        public void invoke(Object data) {
            // A null result finishes with an empty string; any other object sends its toString,
            // e.g. a JSONArray of purchases arrives as its JSON text.
            Mobile.finishRequest(requestID, data == null ? "" : data.toString(), null);
        }

        @Override
        public void invoke(String errorCode, String errorMessage, Object nativeError) {
            // Only the error code reaches the runtime; the message and the native error are
            // dropped.
            Mobile.finishRequest(requestID, "", errorCode);
        }
    }

    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    public void setPlatformDataWithKey(String key, String value) {
        Mobile.setPlatformData(key, value);
    }

    /**
     * The open requests finish with an empty result and no error code.
     */
    public void finishOpenApp(int requestID) {
        Mobile.finishRequest(requestID, "", null);
    }

    public void finishOpenURL(int requestID) {
        Mobile.finishRequest(requestID, "", null);
    }

    public void finishOpenStore(int requestID) {
        Mobile.finishRequest(requestID, "", null);
    }

    public void finishOpenReview(int requestID) {
        Mobile.finishRequest(requestID, "", null);
    }

    public void finishInterstitialAds(int requestID, boolean completed) {
        // The boolean is sent as the text true or false.
        Mobile.finishRequest(requestID, String.valueOf(completed), null);
    }

    public void finishRewardedAds(int requestID, boolean rewarded) {
        Mobile.finishRequest(requestID, String.valueOf(rewarded), null);
    }

    public void finishCreditPostPopup(long requestID) {
        Mobile.finishRequest(requestID, "", null);
    }

    @Override
    public void requestOpenURL(long requestID, String url) {
        // Four requests share openURL; the RequestType tells the view which kind it is serving.
        delegate.openURL(requestID, RequestType.RequestTypeOpenURL, url);
    }

    @Override
    public void requestOpenApp(long requestID, String url) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenApp, url);
    }

    @Override
    public void requestOpenStore(long requestID, String url) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenStore, url);
    }

    @Override
    public void requestOpenReview(long requestID, String url) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenReview, url);
    }

    @Override
    public void requestInterstitialAds(long requestID) {
        delegate.showInterstitialAds(requestID);
    }

    @Override
    public void requestRewardedAds(long requestID, boolean allowSkip) {
        delegate.showRewardedAds(requestID, allowSkip);
    }

    @Override
    public void requestCreditPostPopup(long requestID) {
        delegate.showCreditPostPopup(requestID);
    }

    @Override
    public void requestPurchase(long requestID, String productID) {
        Finisher finisher = new Finisher(requestID);
        // The same Finisher serves as both callbacks, so the request ends whether the purchase
        // succeeds or fails.
        shopService.purchaseProduct(productID, finisher, finisher);
    }

    @Override
    public void requestRestorePurchases(long requestID) {
        Finisher finisher = new Finisher(requestID);
        shopService.restorePurchases(finisher, finisher);
    }

    @Override
    public void requestCanOpenURL(long requestID, String url) {
        Finisher finisher = new Finisher(requestID);
        // The view answers through the Finisher, so the result text is whatever the view resolves
        // or rejects with.
        delegate.canOpenURL(url, finisher, finisher);
    }

    @Override
    public void requestAlert(long requestID, String title, String body) {
        // showAlert takes only a resolve callback, so the request finishes when the view resolves
        // it.
        delegate.showAlert(title, body, new Finisher(requestID));
    }

    @Override
    public void requestChangeLanguage(String lang) {
        // No request ID and no reply; later LocalizeModel lookups read the new value because they
        // ask UserModel on every call.
        userModel.setLanguage(lang);
    }

    @Override
    public void requestSendAnalytics(String event, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        // The runtime's event name goes to Firebase unchanged, with its value under the key value;
        // the view supplies the Context.
        FirebaseAnalytics.getInstance(delegate.getContext()).logEvent(event, params);
    }
}

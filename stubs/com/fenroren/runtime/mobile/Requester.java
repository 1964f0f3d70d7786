// Stand-in for the game runtime's interface of the requests it makes of its host, which the host implements.
package com.fenroren.runtime.mobile;

public interface Requester {
    void requestOpenURL(long requestID, String url);

    void requestOpenApp(long requestID, String url);

    void requestOpenStore(long requestID, String url);

    void requestOpenReview(long requestID, String url);

    void requestInterstitialAds(long requestID);

    void requestRewardedAds(long requestID, boolean allowSkip);

    void requestCreditPostPopup(long requestID);

    void requestPurchase(long requestID, String productID);

    void requestRestorePurchases(long requestID);

    void requestCanOpenURL(long requestID, String url);

    void requestAlert(long requestID, String title, String body);

    void requestChangeLanguage(String lang);

    void requestSendAnalytics(String event, String value);
}

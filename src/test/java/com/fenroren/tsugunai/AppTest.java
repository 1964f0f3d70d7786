/*
 * Robolectric tests that start MainActivity and check what it passes on: the fields and lists it
 * fills on the Mobile class, the entries in MobileAds.log and FirebaseAnalytics.events, the values
 * saved in KeyValueDB, and the state of BillingClient's purchases. All of these are static, so
 * newProcess resets them before each test to act like a fresh process. The credit server, however,
 * is started once per JVM. Calls the runtime would make go through Mobile.requester, and their
 * outcomes are read back from Mobile.finishedRequests. Work queued on the main looper runs through
 * idle, and work on other threads, such as HTTP calls to the credit server, is awaited with
 * waitFor.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fenroren.creditserver.CreditServer;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Ad unit IDs the app is expected to use; count matches them against MobileAds.log entries
     * such as "show " followed by the ID.
     */
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String REWARDED = "ca-app-pub-3940256099942544/5224354917";
    private static final String BANNER = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Static so that one server serves every test in the JVM; see newProcess.
     */
    private static HttpServer creditServer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // A new process: the runtime not started, the stand-ins empty, the credit server stand-in running.
    @Before
    public void newProcess() throws Exception {
        // These flags are static and outlive a test, so they are cleared here so that each launch
        // starts as it would in a new process.
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        Mobile.assetBytes.reset();
        Mobile.platformData.clear();
        Mobile.finishedRequests.clear();
        Mobile.newsPopups.clear();
        FirebaseAnalytics.events.clear();
        MobileAds.log.clear();
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        // Only the tier keys are removed, so credits put or posted by an earlier test do not reach
        // this one.
        for (String tier : Const.Tiers) {
            CreditServer.credits.remove(tier);
        }
        // Started once and kept, because a second start would try to bind the same port while the
        // first server still holds it.
        if (creditServer == null) {
            creditServer = StartApp.startCreditServer();
        }
        // KeyValueDB is only re-initialised, not cleared, so values set earlier in the same test
        // survive a call to this method; changedLanguageIsTheNextStartsLanguage relies on that.
        KeyValueDB.init(RuntimeEnvironment.getApplication());
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and idle then runs the
        // main-looper tasks those steps queued. Tests pass null when they need no extras.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about 5 s. It idles the main looper on each
     * turn so that callbacks queued from other threads, such as credit server replies, can run.
     * The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void addProduct(String productId, String micros) throws Exception {
        // The price text is "$" plus the micros string, so addProduct("remove_ads", "199") gives
        // the price "$199" with 199 micros; pricesReachTheRuntime expects that text.
        BillingClient.products.add(new SkuDetails("{\"productId\":\"" + productId + "\",\"price\":\"$" + micros
                + "\",\"price_currency_code\":\"USD\",\"price_amount_micros\":" + micros + "}"));
    }

    private static void ownInStore(String productId) throws Exception {
        // Every purchase added here gets the token "t" and no acknowledged field, so it starts out
        // unacknowledged.
        BillingClient.purchases.add(new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\"}", "s"));
    }

    private static String purchase(String productId) {
        // Builds the shape the saved purchases take, keyed by product ID: purchase("sponsor_2")
        // gives {"sponsor_2":{"productId":"sponsor_2"}}.
        return "{\"" + productId + "\":{\"productId\":\"" + productId + "\"}}";
    }

    private static JSONObject savedPurchases() throws Exception {
        return new JSONObject(KeyValueDB.get("purchases", "{}"));
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog the app queued on the main looper exists before it is
        // looked up.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static long count(String logEntry) {
        return Collections.frequency(MobileAds.log, logEntry);
    }

    private boolean hasBanner() {
        // The banner is expected to be the last child of the content view; any other last child
        // counts as no banner.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1) instanceof AdView;
    }

    @Test
    public void startHandsTheRuntimeItsDataThenServices() throws Exception {
        // Progress is stored as Base64 text, and the runtime must receive the decoded bytes.
        KeyValueDB.set("progress", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT));
        KeyValueDB.set("purchases", purchase("sponsor_2"));
        CreditServer.credits.put("gold", new JSONArray("[\"Ann\"]")).put("bronze", new JSONArray("[\"Bo\"]"));
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("news_key", "n1"));

        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes reach the runtime in dp, rounded up: a view 320 px wide at density 1.5 gives
        // 213.33, which becomes 214.
        assertEquals((long) Math.ceil(activity.runtimeView.getWidth() / density), Mobile.width);
        assertEquals((long) Math.ceil(activity.runtimeView.getHeight() / density), Mobile.height);
        assertArrayEquals(new byte[] {(byte) 0x80}, Mobile.projectData);
        assertArrayEquals(new byte[] {(byte) 0x80}, Mobile.assetBytes.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3}, Mobile.progress);
        // The product IDs come from the keys of the saved purchases.
        assertEquals("[\"sponsor_2\"]", new String(Mobile.productIDs));
        assertEquals("[\"android\"]", new String(Mobile.tags));
        assertEquals("{\"lang\":\"en\",\"news_url\":\"https:\\/\\/example.com\\/news\",\"privacy_policy_url\":"
                + "\"https:\\/\\/example.com\\/privacy\"}", new String(Mobile.argument));
        assertEquals("en", FirebaseAnalytics.events.get("bootup_language").getString("value"));
        assertEquals("true", Mobile.platformData.get("interstitial_ads_loaded"));
        assertEquals("true", Mobile.platformData.get("rewarded_ads_loaded"));
        // There is no banner right after launch; the banner, the news popup call and the credits
        // entry are checked only after the 100 ms of main-looper time below.
        assertFalse(hasBanner());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("n1 true"), Mobile.newsPopups);
        assertTrue(Mobile.platformData.containsKey("credits"));
        assertTrue(hasBanner());
        assertEquals(1, count("load " + BANNER));

        // The credits arrive from the credit server on another thread, so the test polls until Ann
        // appears.
        waitFor(() -> Mobile.platformData.get("credits").contains("Ann"));
        // silver has no entry on the server, yet it is listed between gold and bronze with no
        // names.
        assertEquals("{\"sections\":[{\"title\":\"gold\",\"names\":[\"Ann\"]},{\"title\":\"silver\",\"names\":[]},"
                + "{\"title\":\"bronze\",\"names\":[\"Bo\"]}]}", Mobile.platformData.get("credits"));
    }

    @Test
    public void runtimeStorageOutlivesRecreation() {
        launch(null);
        Mobile.localStorage.set("save", "slot 1".getBytes());
        // Cleared the same way newProcess clears it, so the recreation runs like a launch in a new
        // process.
        RuntimeView.isRunGameCalled = false;
        controller.recreate();
        idle();
        assertEquals("slot 1", new String(Mobile.localStorage.get("save")));
    }

    @Test
    public void backKeyReachesTheRuntime() {
        launch(null);
        activity.onBackPressed();
        assertEquals("true", Mobile.platformData.get("backbutton"));
    }

    @Test
    public void openURLFinishesWhenTheActivityResumes() {
        launch(null);
        // The request only starts the viewer; it stays unfinished until the activity resumes.
        Mobile.requester.requestOpenURL(1, "https://example.com/");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());
        assertTrue(Mobile.finishedRequests.isEmpty());
        controller.pause().resume();
        // Entries read "id result error", so an empty result and a null error give "1  null" with
        // two spaces.
        assertEquals(List.of("1  null"), Mobile.finishedRequests);
        // With no app to open it, the request fails at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        Mobile.requester.requestOpenURL(2, "https://example.com/");
        assertEquals(List.of("1  null", "2  unknown"), Mobile.finishedRequests);
    }

    @Test
    public void canOpenURLRejectsAnEmptyURL() {
        launch(null);
        Mobile.requester.requestCanOpenURL(2, "");
        assertEquals(List.of("2  invalid_url"), Mobile.finishedRequests);
    }

    @Test
    public void alertFinishesWhenOKIsTapped() {
        launch(null);
        Mobile.requester.requestAlert(3, "Title", "Body");
        AlertDialog dialog = latestDialog();
        // The request stays open while the dialog is shown.
        assertTrue(Mobile.finishedRequests.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("3  null"), Mobile.finishedRequests);
    }

    @Test
    public void changedLanguageIsTheNextStartsLanguage() throws Exception {
        launch(null);
        Mobile.requester.requestChangeLanguage("ja");
        // newProcess clears only static fields, so the language must come back from what the app
        // stored.
        newProcess();
        launch(null);
        assertEquals("ja", new JSONObject(new String(Mobile.argument)).getString("lang"));
    }

    @Test
    public void pricesReachTheRuntime() throws Exception {
        addProduct("remove_ads", "199");
        addProduct("sponsor_1", "99");
        launch(null);
        assertEquals("{\"remove_ads\":\"$199\",\"sponsor_1\":\"$99\"}", Mobile.platformData.get("prices"));
    }

    @Test
    public void purchaseFailsUnpaidThenIsAcknowledgedSavedLoggedAndRemovesAds() throws Exception {
        addProduct("remove_ads", "1990000");
        launch(null);
        // The store answers USER_CANCELED to an unpaid flow, so the app finishes the request with
        // error E_USER_CANCELLED and saves nothing.
        Mobile.requester.requestPurchase(4, "remove_ads");
        assertEquals(List.of("4  E_USER_CANCELLED"), Mobile.finishedRequests);
        assertEquals(0, savedPurchases().length());

        // The store pays for this one flow, adds the new purchase to its list and clears the flag.
        BillingClient.payNextFlow = true;
        Mobile.requester.requestPurchase(5, "remove_ads");
        // The list was empty, so index 0 holds the purchase just made.
        Purchase paid = BillingClient.purchases.get(0);
        assertTrue(paid.isAcknowledged());
        assertEquals(paid.getOrderId(), savedPurchases().getJSONObject("remove_ads").getString("orderId"));
        assertTrue(Mobile.finishedRequests.get(1).startsWith("5 {\"remove_ads\":"));
        assertEquals("USD", FirebaseAnalytics.events.get("purchase").getString("currency"));
        // A price of 1990000 micros is logged as the value 1.99, in USD.
        assertEquals(1.99, FirebaseAnalytics.events.get("purchase").getDouble("value"), 1e-6);
        assertEquals("[\"remove_ads\"]", Mobile.platformData.get("purchases"));
        // remove_ads takes away both the interstitial and the banner ads.
        assertTrue(activity.shopService.isInterstitialAdsRemoved() && activity.shopService.isBannerAdsRemoved());
    }

    @Test
    public void buyingAProductTheStoreOwnsResolvesAsOwned() throws Exception {
        addProduct("sponsor_1", "99");
        // Because the store already owns sponsor_1, the billing flow answers ITEM_ALREADY_OWNED,
        // and the purchase still resolves and is saved.
        ownInStore("sponsor_1");
        launch(null);
        JSONObject[] resolved = new JSONObject[1];
        // Calls the shop service directly so the resolved data can be checked. The one-slot array
        // holds what the lambda sets, and the reject callback fails the test.
        activity.shopService._purchaseProduct("sponsor_1", new JSONObject(),
                data -> resolved[0] = (JSONObject) data, (code, message, error) -> { throw new AssertionError(code); });
        assertTrue(resolved[0].has("sponsor_1"));
        assertTrue(savedPurchases().has("sponsor_1"));
    }

    @Test
    public void restoreSavesTheStoresPurchases() throws Exception {
        ownInStore("sponsor_3");
        launch(null);
        // Restoring takes the purchases the store owns, acknowledges them, saves them and returns
        // them as the result of the request.
        Mobile.requester.requestRestorePurchases(6);
        assertTrue(savedPurchases().has("sponsor_3"));
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
        assertTrue(Mobile.finishedRequests.get(0).startsWith("6 {\"sponsor_3\":"));
    }

    @Test
    public void ownedHigherSponsorTierResetsTheNickname() throws Exception {
        KeyValueDB.set("purchases", purchase("sponsor_1"));
        addProduct("sponsor_2", "499");
        ownInStore("sponsor_2");
        launch(null);
        // A tier 1 nickname is set; once sponsor_2 resolves as owned, it must be reset to empty.
        activity.userModel.setCreditNickname("Me", 1);
        Mobile.requester.requestPurchase(7, "sponsor_2");
        assertEquals("", activity.userModel.getCreditNickname());
    }

    @Test
    public void interstitialIsShownOnceThenReloadedUnlessRemoved() throws Exception {
        launch(null);
        Mobile.requester.requestInterstitialAds(8);
        // The ad is shown at once, but the request finishes only after the next idle.
        assertEquals(1, count("show " + INTERSTITIAL));
        idle();
        assertEquals(List.of("8 true null"), Mobile.finishedRequests);
        // Two loads in all: one at launch and one after the show.
        assertEquals(2, count("load " + INTERSTITIAL));

        activity.userModel.updatePurchases(new JSONObject(purchase("remove_ads")));
        // With remove_ads saved, the request finishes as true without showing the ad.
        Mobile.requester.requestInterstitialAds(9);
        assertEquals(List.of("8 true null", "9 true null"), Mobile.finishedRequests);
        assertEquals(1, count("show " + INTERSTITIAL));
    }

    @Test
    public void rewardedIsSkippedOnlyWhenRemovedAndNotSkippable() throws Exception {
        launch(null);
        Mobile.requester.requestRewardedAds(10, false);
        idle();
        activity.userModel.updatePurchases(new JSONObject(purchase("remove_ads")));
        // With ads removed and false passed, the request finishes without a show, so the count
        // stays at 1.
        Mobile.requester.requestRewardedAds(11, false);
        assertEquals(1, count("show " + REWARDED));
        // With true, the ad is still shown even though ads are removed.
        Mobile.requester.requestRewardedAds(12, true);
        idle();
        assertEquals(2, count("show " + REWARDED));
        assertEquals(List.of("10 true null", "11 true null", "12 true null"), Mobile.finishedRequests);
    }

    @Test
    public void interstitialPendingAtResumeIsFinishedOnce() {
        launch(null);
        Mobile.requester.requestInterstitialAds(13);
        // Pausing and resuming while the ad request is open must not finish it twice, so the list
        // holds one entry.
        controller.pause().resume();
        idle();
        assertEquals(List.of("13 true null"), Mobile.finishedRequests);
    }

    @Test
    public void noBannerWithAForcedAdsRemovingPurchase() {
        KeyValueDB.set("purchases", purchase("remove_ads"));
        launch(null);
        // The same 100 ms that brings the banner in for startHandsTheRuntimeItsDataThenServices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(hasBanner());
    }

    private EditText showCreditPostPopup(long requestID) throws Exception {
        // sponsor_2 posts to the silver tier, as the assertions in the tests below show.
        KeyValueDB.set("purchases", purchase("sponsor_2"));
        CreditServer.credits.put("silver", new JSONArray("[\"Ann\",\"Bo\"]"));
        launch(null);
        // The popup is requested only after the credits loaded from the server include silver.
        waitFor(() -> activity.userModel.getSponsorCredits().has("silver"));
        Mobile.requester.requestCreditPostPopup(requestID);
        // The dialog's content view is the nickname field.
        return (EditText) shadowOf(latestDialog()).getView();
    }

    @Test
    public void postedNicknameReachesServerCreditsAndRuntime() throws Exception {
        showCreditPostPopup(14).setText("Cy");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The post goes over HTTP on another thread, so the test waits for the request to finish.
        waitFor(() -> !Mobile.finishedRequests.isEmpty());
        assertEquals(List.of("14  null"), Mobile.finishedRequests);
        // The server adds the posted name last, while the runtime's credits list it first.
        assertEquals("[\"Ann\",\"Bo\",\"Cy\"]", CreditServer.credits.getJSONArray("silver").toString());
        assertTrue(Mobile.platformData.get("credits").contains("\"silver\",\"names\":[\"Cy\",\"Ann\",\"Bo\"]"));
        assertEquals("Cy", Mobile.platformData.get("credit_nickname"));
    }

    @Test
    public void emptyNicknameIsNotPosted() throws Exception {
        showCreditPostPopup(15);
        // Tapping OK with the field left empty finishes the request but posts nothing.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("15  null"), Mobile.finishedRequests);
        assertEquals("[\"Ann\",\"Bo\"]", CreditServer.credits.getJSONArray("silver").toString());
    }

    @Test
    public void newNicknameReplacesThePreviousInPlace() throws Exception {
        // Built with null; only the credits and the nickname are used here.
        UserModel userModel = new UserModel(null);
        userModel.setSponsorCredits(new JSONObject("{\"gold\":[\"Ann\",\"Bo\"]}"));
        // Tier 3 is the gold list here, and the first nickname goes to the front.
        userModel.setCreditNickname("Me", 3);
        // A second nickname replaces the first in its place instead of being added.
        userModel.setCreditNickname("You", 3);
        assertEquals("[\"You\",\"Ann\",\"Bo\"]", userModel.getSponsorCredits().getJSONArray("gold").toString());
        // As loaded from the server, which adds a posted nickname last.
        userModel.setSponsorCredits(new JSONObject("{\"gold\":[\"Ann\",\"You\"]}"));
        // The previous nickname is replaced where the server put it, which is last.
        userModel.setCreditNickname("Me", 3);
        assertEquals("[\"Ann\",\"Me\"]", userModel.getSponsorCredits().getJSONArray("gold").toString());
        userModel.setSponsorCredits(new JSONObject("{\"gold\":[]}"));
        // With no names in the list, the nickname becomes the only entry.
        userModel.setCreditNickname("You", 3);
        assertEquals("[\"You\"]", userModel.getSponsorCredits().getJSONArray("gold").toString());
    }
}

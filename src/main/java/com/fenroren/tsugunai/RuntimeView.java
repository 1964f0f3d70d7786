/*
 * Hosts the game runtime inside an Android view and connects it to the platform services. On the
 * first layout pass it reads the project and asset data from the app's assets and saved progress
 * from the key-value store, then starts the runtime through Mobile.start. After that, ad, price,
 * credit and back-key events reach the runtime as platform data or request completions through the
 * requester. A single waitingRequestID/waitingRequestType pair tracks the request that is waiting
 * for an ad to close or for the user to come back from another app. That request is completed
 * either by the ad close callbacks or by resumeGame.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the price-update delegate because the constructor registers this view with the shop
 * service, so new in-app prices are forwarded to the runtime as "prices" platform data.
 */
public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {
    static final String TAG = "RuntimeView";
    private final Object mutex = new Object();
    /**
     * Zero means the display density has not been read yet; pxToDp fills it in on first use.
     */
    private double mDeviceScale = 0;

    /**
     * Layout size in dp, rounded up, captured in onLayout before runGame passes it to
     * Mobile.start.
     */
    private int mWidth;
    private int mHeight;

    private Activity activity;
    private UserModel userModel;
    private ConfigModel configModel;
    private CreditService creditService;
    private ShopService shopService;
    private String bootupLanguage;

    /**
     * 16384-byte buffer size shared by both stream readers below.
     */
    static final int READ_CHUNK_SIZE = 16 * 1024;

    /**
     * These flags are static, so they are shared by every instance in the process. A recreated
     * view therefore never starts the runtime a second time, and onStart sees the state set by the
     * first instance.
     */
    static boolean isRuntimeInitialized = false;
    static boolean isRunGameCalled = false;
    /**
     * Set by handleError on the first error and never reset in this class.
     */
    static boolean hasCrashed = false;

    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;
    /**
     * Only one request can wait at a time: a value of 0 or less means none, and a new request
     * overwrites any earlier one.
     */
    private long waitingRequestID;
    private RequesterImpl.RequestType waitingRequestType;

    RequesterImpl mRequester;
    CreditPostPopupController mCreditPostPopupController;

    public RuntimeView(Activity activity, ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        super(activity);

        this.activity = activity;
        this.configModel = configModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;

        // init requester
        mRequester = new RequesterImpl(configModel, localizeModel, userModel, creditService, shopService);
        // The requester reports back to this view, which is how runtime requests reach methods
        // such as showInterstitialAds and openURL.
        mRequester.setDelegate(this);

        // init credit popup controller
        mCreditPostPopupController = new CreditPostPopupController(activity, localizeModel, userModel, creditService, shopService);

        bootupLanguage = localizeModel.getLanguage();

        shopService.setDelegate(this);

        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(configModel.getInterstitialAdUnitID());
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean completed) {
                // The guard keeps an ad from being completed twice, because resumeGame may already
                // have finished it and cleared the id. The ad is reloaded so that the next show
                // request has one ready.
                if (waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, completed);
                    waitingRequestID = 0;
                    interstitialAdsService.loadAd();
                }
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });
        // Ads are preloaded only when the matching removal has not been bought.
        if (!shopService.isInterstitialAdsRemoved()) {
            interstitialAdsService.loadAd();
        }

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(configModel.getRewardedAdUnitID());
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean completed) {
                if (waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, completed);
                    waitingRequestID = 0;
                    rewardedAdsService.loadAd();
                }
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });
        if (!shopService.isRewardedAdsRemoved()) {
            rewardedAdsService.loadAd();
        }

        // Each credits change is pushed to the runtime again as fresh "credits" platform data.
        this.userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });
    }

    /**
     * Reads until read returns -1, so an empty stream yields an empty array. The caller is
     * responsible for closing the stream.
     */
    private static byte[] inputStreamToByteArray(InputStream st) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buff = new byte[READ_CHUNK_SIZE];
        while (true) {
            int l = st.read(buff, 0, buff.length);
            if (l == -1) {
                break;
            }
            os.write(buff, 0, l);
        }
        os.flush();
        return os.toByteArray();
    }

    // Streams the asset data to the runtime in chunks.
    private static void appendAssetBytes(InputStream st) throws IOException {
        byte[] buff = new byte[READ_CHUNK_SIZE];
        while (true) {
            int l = st.read(buff, 0, buff.length);
            if (l == -1) {
                break;
            }

            byte[] subBuff;
            // A full buffer is passed as is, while a short read is copied to its exact length so
            // the runtime only receives bytes that were actually read. For example, a 40000-byte
            // stream that fills the buffer each time is sent as chunks of 16384, 16384 and 7232
            // bytes.
            if (l == buff.length) {
                subBuff = buff;
            } else {
                subBuff = Arrays.copyOfRange(buff, 0, l);
            }

            Mobile.appendAssetBytes(subBuff);
        }
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void pressBackKey() {
        // The back key is not a request; it is signalled by setting the "backbutton" platform data
        // flag.
        mRequester.setPlatformDataWithKey("backbutton", "true");
    }

    public void onStart() {
        // Before the runtime has started, the news popup is left to initService, which shows it
        // with true after boot.
        if (!RuntimeView.isRuntimeInitialized) {
            return;
        }

        userModel.showNewsPopupIfNeeded(false);
    }

    @Override
    public void resumeGame() {
        // Reached when the app comes back from another activity or an ad. It completes whichever
        // request was waiting, looked up by its type. The open-type requests are finished by the
        // requester with the id narrowed to int. An interstitial always counts as completed, while
        // a rewarded ad reports whether the reward was earned.
        super.resumeGame();

        if (waitingRequestID <= 0) {
            return;
        }
        switch (waitingRequestType) {
            case RequestTypeOpenApp:
                mRequester.finishOpenApp((int) waitingRequestID);
                break;
            case RequestTypeOpenURL:
                mRequester.finishOpenURL((int) waitingRequestID);
                break;
            case RequestTypeOpenStore:
                mRequester.finishOpenStore((int) waitingRequestID);
                break;
            case RequestTypeOpenReview:
                mRequester.finishOpenReview((int) waitingRequestID);
                break;
            case RequestTypeShowInterstitial:
                interstitialAdsClosed(waitingRequestID,true);
                interstitialAdsService.loadAd();
                break;
            case RequestTypeShowRewarded:
                rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                rewardedAdsService.loadAd();
                break;
        }

        // Clearing the id keeps a later resume or ad callback from completing the same request
        // again.
        waitingRequestID = 0;
    }

    public void startAds() {
        rewardedAdsService.loadAd();
    }

    @Override
    protected void onErrorOnGameUpdate(Exception e) {
        handleError(e);
    }

    private void handleError(Exception e) {
        // Errors are only logged and flagged. The calling steps carry on, so runGame can start the
        // runtime with some inputs left null.
        Log.e("Go Error", e.toString());
        if (!hasCrashed) {
            hasCrashed = true;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Converts the pixel size to dp before delegating, then calls runGame, which does its work
        // only once. For example, 1081 px at density 3.0 gives 360.33, which ceil rounds up to 361
        // dp.
        mWidth = (int)Math.ceil(pxToDp(right - left));
        mHeight = (int)Math.ceil(pxToDp(bottom - top));
        super.onLayout(changed, left, top, right, bottom);
        runGame();
    }

    public void showAlert(String title, String body, ResolveCallback resolve) {
        RuntimeView self = this;
        // The dialog is built on the main looper whatever thread calls this method. Because it
        // cannot be cancelled, resolve fires only through the OK button, and always with null.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(self.getContext()).setTitle(title)
                        .setMessage(body).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resolve.invoke(null);
                            }
                        }).setCancelable(false).show();
            }
        });
    }

    private void interstitialAdsLoaded() {
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long requestID, boolean completed) {
        mRequester.finishInterstitialAds((int)requestID, completed);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long requestID, boolean completed) {
        mRequester.finishRewardedAds((int)requestID, completed);
    }

    public void showInterstitialAds(long requestID) {
        // When interstitials have been removed by purchase, the request is finished at once as
        // completed and no ad is shown.
        if (shopService.isInterstitialAdsRemoved()) {
            mRequester.finishInterstitialAds((int)requestID, true);
            return;
        }

        waitingRequestID = requestID;
        waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
        interstitialAdsService.show();
    }

    public void showRewardedAds(long requestID, boolean allowSkip) {
        // The rewarded ad is shown unless rewarded ads are removed and skipping is not allowed.
        // With allowSkip true it is shown even after the removal purchase. When removed and
        // allowSkip is false, the request is finished as completed.
        if (allowSkip || !shopService.isRewardedAdsRemoved()) {
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
            rewardedAdsService.show();
        } else {
            mRequester.finishRewardedAds((int)requestID, true);
        }
    }

    @Override
    public void updatedIAPPrices(JSONObject prices) {
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    private void updateCredits() {
        // Wraps the sections array as {"sections": [...]}. If building it fails, the failure is
        // only logged and no credits data is sent.
        JSONArray sections = creditService.generateFullCredits();
        JSONObject data = new JSONObject();
        try {
            data.put("sections", sections);
            mRequester.setPlatformDataWithKey("credits", data.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to create credit data");
        }
    }

    public void showCreditPostPopup(long requestID) {
        // The popup request is finished only after the controller resolves, whatever value it
        // resolves with.
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                mRequester.finishCreditPostPopup(requestID);
            }
        });
    }

    public void openURL(long requestID, RequesterImpl.RequestType requestType, String url) {
        // If no activity handles the URL, the request is finished immediately with the error
        // "unknown". Otherwise it is stored as waiting, so resumeGame finishes it according to
        // requestType.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity can open URL '" + url + "': " + e.getMessage());
            Mobile.finishRequest(requestID, "", "unknown");
            return;
        }
        waitingRequestID = requestID;
        this.waitingRequestType = requestType;
    }

    public void canOpenURL(String url, ResolveCallback resolve, RejectCallback reject) {
        // A null or empty URL is rejected with "invalid_url". Otherwise the method resolves with a
        // boolean telling whether any installed activity can handle a view intent for the URL.
        if ((url == null) || (url.isEmpty())) {
            reject.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resolve.invoke(intent.resolveActivity(activity.getPackageManager()) != null);
        } catch (Exception e) {
            reject.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    /**
     * Runs 100 ms after Mobile.start: it sends the credits, shows the news popup for the boot case
     * and shows the banner ad.
     */
    private void initService() {
        updateCredits();
        userModel.showNewsPopupIfNeeded(true);

        GameExtManager.getInstance().getAdExtensionFragment().showBannerAd();
    }

    private void runGame() {
        // The static guard lets only the first layout in the process start the game. The work is
        // posted to the main looper, so it runs after the current layout pass has finished. Each
        // input is loaded in its own try block, so one failure leaves that input null and loading
        // continues.
        if (RuntimeView.isRunGameCalled) {
            return;
        }

        RuntimeView.isRunGameCalled = true;

        final AssetManager assetManager = getContext().getAssets();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] projectData = null;
                try {
                    // The project stream is not closed if reading it throws.
                    InputStream projectSt = assetManager.open("data/project.msgpack");
                    projectData = inputStreamToByteArray(projectSt);
                    projectSt.close();
                } catch (Exception e) {
                    handleError(e);
                }

                try {
                    try {
                        InputStream assetsSt = assetManager.open("data/assets.msgpack");
                        appendAssetBytes(assetsSt);
                        assetsSt.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] progress = null;
                    try {
                        // Progress is stored as Base64 text and decoded to raw bytes here; a
                        // missing key leaves it null.
                        String progressString = KeyValueDB.get("progress", null);
                        if (progressString != null) {
                            progress = Base64.decode(progressString, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] permanent = null;
                    try {
                        String permanentString = KeyValueDB.get("permanent", null);
                        if (permanentString != null) {
                            permanent = Base64.decode(permanentString, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] productIDsData = null;
                    try {
                        // Purchased product IDs are serialized as JSON text and encoded with the
                        // platform default charset.
                        productIDsData = UserModel.extractProductIDs(userModel.getPurchases()).toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] tags = null;
                    try {
                        tags = configModel.getTags().toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] argument = null;
                    try {
                        // The boot argument is a JSON object with the language captured at
                        // construction plus the news and privacy policy URLs from the config.
                        JSONObject configObj = new JSONObject();
                        configObj.put("lang", bootupLanguage);
                        configObj.put("news_url", configModel.getNewsUrl());
                        configObj.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        argument = configObj.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    // The runtime receives the dp size from onLayout, the requester for platform
                    // calls, the loaded inputs, the cache directory path and a storage bridge.
                    Mobile.start(mWidth, mHeight, mRequester, projectData, progress, permanent, productIDsData,
                            tags, argument, getContext().getCacheDir().getAbsolutePath(), new LocalStorageImpl());

                    // Setting this flag after start allows onStart to show the news popup on later
                    // starts.
                    RuntimeView.isRuntimeInitialized = true;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initService();
                        }
                    }, 100);

                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Density is read once and cached. For example, 1000 px at density 2.5 gives 400 dp.
     */
    private double pxToDp(double px) {
        if (mDeviceScale == 0) {
            mDeviceScale = getResources().getDisplayMetrics().density;
        }
        return (px / mDeviceScale);
    }

    /**
     * Bridges the runtime's key-value storage to KeyValueDB by storing values as UTF-8 text. A
     * missing key or an error gives null.
     */
    class LocalStorageImpl implements LocalStorage {
        public byte[] get(String key) {
            try {
                String value = KeyValueDB.get(key, null);
                if (value == null) {
                    return null;
                }
                return value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                handleError(e);
            }

            return null;
        }

        /**
         * A null value makes the String constructor throw inside the try block, so it ends up in
         * handleError instead of being stored.
         */
        public void set(String key, byte[] value) {
            try {
                KeyValueDB.set(key, new String(value, StandardCharsets.UTF_8));
            } catch (Exception e) {
                handleError(e);
            }
        }
    }
}

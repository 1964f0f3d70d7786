/*
 * Entry activity that builds the object graph once in onCreate, in dependency order, and gives the
 * finished RuntimeView the screen. Shared models are passed by reference, so the UserModel and
 * ShopService the view sees are the same instances the services update. Lifecycle and back-key
 * events are forwarded to the view.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends Activity {
    UserModel userModel;
    ShopService shopService;
    RuntimeView runtimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyValueDB.init(this);
        ActivityManager activityManager = new ActivityManager(this);
        ConfigModel configModel = new ConfigModel(this);
        userModel = new UserModel(activityManager);
        LocalizeModel localizeModel = new LocalizeModel(this, userModel);
        shopService = new ShopService(activityManager, new IAPManager(this), configModel, userModel);
        CreditService creditService = new CreditService(configModel, userModel);
        // Registered before RuntimeView exists, so code reaching it through GameExtManager finds
        // it from the start.
        GameExtManager.getInstance().setAdExtensionFragment(new AdExtensionFragment(this, configModel, shopService));
        runtimeView = new RuntimeView(this, configModel, localizeModel, userModel, creditService, shopService);
        setContentView(runtimeView);
        // When the launch intent has no news_key extra, null is passed on.
        userModel.notifyNews(getIntent().getStringExtra("news_key"));

        // Ads start only after the Mobile Ads SDK finishes initialising, which may be after the
        // view is already running.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                runtimeView.startAds();
            }
        });
        // Fetched in the background; the answer reaches UserModel later, on the main thread.
        creditService.loadSponsorCredits();
    }

    @Override
    protected void onStart() {
        super.onStart();
        runtimeView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runtimeView.resumeGame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        runtimeView.suspendGame();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system never finishes the activity on back; the view decides
        // what back does.
        runtimeView.pressBackKey();
    }
}

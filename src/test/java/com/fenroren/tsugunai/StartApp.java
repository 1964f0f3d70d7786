/*
 * Runs one start of MainActivity and prints what the runtime received: its width and height in dp,
 * the boot argument as text, and the platform data map. It first lets 100 ms of main-looper time
 * pass so that delayed startup work completes, then checks RuntimeView.isRuntimeInitialized.
 * AppTest.newProcess also calls startCreditServer once.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenroren.creditserver.CreditServer;
import com.fenroren.runtime.mobile.Mobile;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, as the launcher does, with the credit server stand-in running:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Takes the port from the app's own credits URL so the app's requests reach this server. A URL
     * without a port gives -1, which InetSocketAddress rejects.
     */
    static HttpServer startCreditServer() throws Exception {
        URL creditsUrl = new URL(new ConfigModel(RuntimeEnvironment.getApplication()).getCreditsUrl());
        return CreditServer.start(creditsUrl.getPort());
    }

    @Test
    public void start() throws Exception {
        startCreditServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("Runtime started: " + Mobile.width + "x" + Mobile.height + " dp, boot argument "
                + new String(Mobile.argument) + ", platform data " + Mobile.platformData);
        assertTrue(RuntimeView.isRuntimeInitialized);
    }
}

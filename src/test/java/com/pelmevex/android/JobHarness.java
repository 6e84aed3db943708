/*
 * Sets up each test's device and service and gives the tests their shared steps. One ad server
 * serves the whole class, while each test gets a fresh ServiceController and its own broadcast
 * receiver; the receiver and the listener both write to heard as "event:zone". Actions reach the
 * service the way Android would deliver them: the started intent is taken from the shadow
 * application and passed to onStartCommand. waitFor keeps running the main looper while the
 * library's own threads work, so asynchronous results can be checked.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.pelmevex.android.api.PelmeVexAPIListener;
import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.stubs.AdServer;
import com.pelmevex.android.workflow.AdState;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: the stand-in ad server, the app's broadcast receiver and listener (both
 * record what they hear as "event:zone"), and the service driven as Android drives it.
 */
public abstract class JobHarness {
    protected static AdServer server;
    /**
     * Size of the server's request log when this test began. requested looks only at later
     * entries, since the server is shared by the class.
     */
    private int seen;
    protected Application app;
    protected ServiceController<PelmeVexService> service;
    protected ActivityController<AdViewActivity> shown;
    /**
     * Thread-safe lists, because the library's worker threads add to them while the test thread
     * reads them.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();
    protected final List<AdState> states = new CopyOnWriteArrayList<AdState>();
    /**
     * Start ids passed to onStartCommand, counting up from 1 within each test.
     */
    private int startId;

    /**
     * onAdDidLoad also keeps the state, so that a test can show the loaded ad.
     */
    protected final PelmeVexAPIListener listener = new PelmeVexAPIListener() {
        public void onAdDidLoad(AdState state) {
            states.add(state);
            heard.add("onAdDidLoad:" + state.getZone());
        }

        public void onAdDidFail(AdState state) {
            heard.add("onAdDidFail:" + state.getZone());
        }

        public void onAdClosed(AdState state, boolean clickedin, HashMap<String, String> excludeAds) {
            heard.add("onAdClosed:" + state.getZone());
        }

        public void onServiceStarted() {
            heard.add("onServiceStarted:");
        }
    };

    /**
     * One server for the class: the library's singletons keep its URL from test to test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and getUrl then gives the address the library
        // must use.
        server = new AdServer(0, new File("stubs/server/data"));
        // The library is pointed at this server through the pelmevex.server system property.
        System.setProperty("pelmevex.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startDevice() throws Exception {
        seen = server.getRequests().size();
        app = RuntimeEnvironment.getApplication();
        // The device: mounted storage and an id of its own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2e9a01c4d7b388");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An error broadcast records its code and any other broadcast records its adunit:
                // code 10 is heard as "error:10", and engine-started with no adunit is heard as
                // "engine-started:null".
                heard.add(intent.getAction() + ":" + (intent.hasExtra("error-code")
                        ? intent.getIntExtra("error-code", 0) : intent.getStringExtra("adunit")));
            }
        };
        // The service registers the receiver for its own broadcasts. The ad's shown, closed and
        // reward events come through LocalBroadcastManager, hence the second registration.
        PelmeVexService.registerBroadcastReceiver(app, receiver);
        IntentFilter adEvents = new IntentFilter("ad-closed");
        adEvents.addAction("ad shown");
        adEvents.addAction("reward-confirmation");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, adEvents);
        // The service is only created here. Each action reaches it later through onStartCommand.
        service = Robolectric.buildService(PelmeVexService.class).create();
    }

    /**
     * PelmeVexService.action, and the started intent handed to the service as Android does.
     */
    protected void action(String action, Bundle data) {
        PelmeVexService.action(app, action, data);
        // getNextStartedService takes the intent that PelmeVexService.action queued. The service
        // only sees that intent because it is handed over here by hand.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        idle();
    }

    protected void deviceInit(String appId) {
        Bundle init = new Bundle();
        init.putString("server-url", server.getUrl() + "/manifest");
        init.putString("app-id", appId);
        action("device-init", init);
    }

    /**
     * device-init, and the wait for this app's manifest.
     */
    protected void startService(String appId) throws InterruptedException {
        deviceInit(appId);
        // The developer code is checked, not just that a manifest exists, because the server gives
        // each app the code "code-" plus its id. For app1, the service is ready only once
        // code-app1 has been read.
        assertTrue(waitFor(() -> PelmeVexService.getManifestManager() != null
                && PelmeVexService.getManifestManager().getManifest() != null
                && PelmeVexService.getManifestManager().getManifest().getDeveloper().getCode().equals("code-" + appId)));
    }

    protected Bundle zone(String zone) {
        Bundle data = new Bundle();
        data.putString("adunit", zone);
        return data;
    }

    protected boolean requested(String start) {
        List<String> requests = server.getRequests();
        // Only requests made since this test began are searched, and they match by prefix, so "GET
        // /ad/nowhere" matches whatever query follows it.
        for (String request : requests.subList(seen, requests.size())) {
            if (request.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * showAd, and the activity that it starts, bound to the service as Android binds it.
     */
    protected AdViewActivity show(AdState state) {
        // Robolectric only binds a service when it is told which binder to hand out, so the
        // service's own onBind result is registered before showAd binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PelmeVexService.class),
                service.get().onBind(null));
        PelmeVex.getInstance().showAd(app, state);
        // showAd only starts the activity. The activity is built and set up here from that intent,
        // and the looper is run so that its page loads.
        shown = Robolectric.buildActivity(AdViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AdViewActivity activity = shown.get();
        idle();
        return activity;
    }

    /**
     * What the ad's JavaScript does: a command through the page, answered by a script.
     */
    protected String adCommand(WebView page, String command) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://command?cmd=" + command);
        idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the library's threads run until done, at most 20 seconds.
     */
    protected static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 20000 ms is the 20-second limit. done is asked once more after the loop, so a condition
        // that turns true at the very end still counts.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The 20 ms sleep gives the library's threads time between looper runs.
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}

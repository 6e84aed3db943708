/*
 * Runs the library once the way an app would, inside Robolectric and against the local AdServer,
 * and prints what happens instead of asserting anything. It starts PelmeVexService and hands it
 * each intent through action, then loads an ad through the PelmeVex core. If that ad loads, it
 * shows it in AdViewActivity and plays the page's commands. After that, the service loads an ad of
 * its own and receives pause, resume and stop, and the run ends by printing the requests the
 * server recorded. The listener and the receiver write to volatile fields, which waitFor polls
 * while it drains the main looper.
 */
package com.pelmevex.android.example;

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

import com.integralads.avid.library.pelmevex.session.AvidAdSessionManager;
import com.moat.analytics.mobile.mbrx.MoatAnalytics;
import com.pelmevex.android.api.PelmeVexAPIListener;
import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.stubs.AdServer;
import com.pelmevex.android.workflow.AdState;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's part, with Robolectric as the device: starts the stand-in ad server, drives
 * PelmeVexService with its actions and core.PelmeVex with loadManifest, loadAd and showAd, plays
 * the shown ad's page (a click out, then close) and prints every callback, broadcast and request
 * that the server recorded. Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String APP_ID = "demo-app";
    private static final String ZONE = "lobby";
    /**
     * Set in run before the first call to action, which uses it to deliver each command.
     */
    private ServiceController<PelmeVexService> service;
    /**
     * Goes up by one for each delivered command, so every onStartCommand call gets a new id.
     */
    private int startId;
    /**
     * volatile because the listener can be called on another thread while waitFor reads these
     * fields on the test thread.
     */
    private volatile boolean started;
    private volatile AdState loaded;
    private volatile AdState failed;

    @Test
    public void run() throws Exception {
        // The stub.port property fixes the port, while 0 lets the system pick a free one. The data
        // folder is resolved against the working directory.
        AdServer server = new AdServer(Integer.getInteger("stub.port", 0), new File("stubs/server/data"));
        System.setProperty("pelmevex.server", server.getUrl());
        print("ad server stand-in at " + server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Gives the Robolectric device mounted external storage, an Android id and a version name,
        // so that these device queries return set values.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2e9a01c4d7b388");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adds the adunit and error-code extras only when the intent has them, so the
                // default of 0 is never printed.
                print("broadcast " + intent.getAction() + (intent.hasExtra("adunit") ? " adunit=" + intent.getStringExtra("adunit") : "")
                        + (intent.hasExtra("error-code") ? " error-code=" + intent.getIntExtra("error-code", 0) : ""));
            }
        };
        PelmeVexService.registerBroadcastReceiver(app, receiver);
        IntentFilter adEvents = new IntentFilter("ad-closed");
        adEvents.addAction("ad shown");
        adEvents.addAction("reward-confirmation");
        // The same receiver also listens on the LocalBroadcastManager for these three actions.
        // Each name, including the space in "ad shown", must match the sent action exactly.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, adEvents);
        PelmeVexAPIListener listener = new PelmeVexAPIListener() {
            public void onAdDidLoad(AdState state) {
                print("onAdDidLoad zone=" + state.getZone() + " type=" + state.getType() + " creative=" + state.getCreativeId());
                loaded = state;
            }

            public void onAdDidFail(AdState state) {
                print("onAdDidFail zone=" + state.getZone());
                failed = state;
            }

            public void onAdClosed(AdState state, boolean clickedin, HashMap<String, String> excludeAds) {
                print("onAdClosed zone=" + state.getZone() + " rewarded=" + clickedin);
            }

            public void onServiceStarted() {
                print("onServiceStarted");
                started = true;
            }
        };

        // The service, started and driven by its actions.
        service = Robolectric.buildService(PelmeVexService.class).create();
        // device-init carries the manifest URL and the app id.
        Bundle init = new Bundle();
        init.putString("server-url", server.getUrl() + "/manifest");
        init.putString("app-id", APP_ID);
        init.putBoolean("loggy", false);
        action(app, "device-init", init);
        // Both conditions are checked because the manager can exist before it holds a manifest.
        waitFor("service manifest", () -> PelmeVexService.getManifestManager() != null
                && PelmeVexService.getManifestManager().getManifest() != null);
        action(app, "engine-start", new Bundle());

        // The core: manifest, then an ad for the zone.
        PelmeVex pelmeVex = PelmeVex.getInstance();
        // The listener is registered before loadManifest so that onServiceStarted cannot come
        // before anyone is listening.
        pelmeVex.setServiceListener(app, listener, false);
        pelmeVex.loadManifest(app, server.getUrl() + "/manifest", APP_ID);
        waitFor("onServiceStarted", () -> started);
        pelmeVex.loadAd(app, ZONE);
        // Either callback ends the wait. If neither comes within 30 s, waitFor only prints, loaded
        // stays null and the show step is skipped.
        waitFor("onAdDidLoad", () -> loaded != null || failed != null);

        if (loaded != null) {
            // Show it: the activity that the library starts, bound to the service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PelmeVexService.class),
                    service.get().onBind(null));
            // The app listener is taken out while the ad is shown and put back afterwards.
            pelmeVex.setServiceListener(app, null, true);
            pelmeVex.showAd(app, loaded);
            // Robolectric records the started activity instead of launching it, so the intent is
            // taken here and the activity is built from it by hand. setup takes it through create,
            // start and resume.
            Intent show = shadowOf(app).getNextStartedActivity();
            print("started " + show.getComponent().getShortClassName() + " adunit=" + show.getStringExtra("adunit"));
            ActivityController<AdViewActivity> activity = Robolectric.buildActivity(AdViewActivity.class, show).setup();
            idle();
            WebView page = activity.get().getWebView();
            // The ad's page: it makes a delegate, opens its click-through, then closes.
            String id = adCommand(page, "{\"kind\":\"Create\",\"namespace\":\"pelmevex\",\"type\":\"DelegateFuncs\",\"index\":1,\"arguments\":[]}");
            // Keeps only the last quoted argument of the reply, which is the new delegate's id.
            id = id.replaceAll(".*'([^']*)'\\)$", "$1");
            adCommand(page, "{\"kind\":\"Method\",\"id\":\"" + id + "\",\"name\":\"openURL\",\"arguments\":"
                    + "[{\"name\":\"stringParam0\",\"value\":\"" + server.getUrl() + "/click?crid=101\"}]}");
            // A click-through is expected to start another activity; if it starts none, the run
            // prints nothing instead of failing.
            Intent click = shadowOf(app).getNextStartedActivity();
            print("started " + (click == null ? "nothing" : click.getComponent().getShortClassName() + " url=" + click.getStringExtra("url")));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
            print("ad activity finishing=" + activity.get().isFinishing());
            // Ends the activity's lifecycle before the viewability events are printed, so that any
            // events from its teardown appear in the lists.
            activity.pause().stop().destroy();
            print("viewability: Moat " + MoatAnalytics.EVENTS + ", iAS " + AvidAdSessionManager.EVENTS);
            pelmeVex.setServiceListener(app, listener, false);
            // Binding to the service is recorded as a start; it carries no action.
            shadowOf(app).clearStartedServices();
        }

        // The service loads an ad of its own, and hears the app pause and resume.
        Bundle ad = new Bundle();
        ad.putString("adunit", ZONE);
        // This time only adunit is given, and the wait is on the service's own state for the zone
        // reporting loaded.
        action(app, "init-ad", ad);
        waitFor("service ad", () -> PelmeVexService.getByZone(ZONE) != null && PelmeVexService.getByZone(ZONE).isLoaded());
        action(app, "app-paused", new Bundle());
        action(app, "app-resumed", new Bundle());
        action(app, "engine-stop", new Bundle());
        // engine-stop counts as done once the service no longer has a state for the zone.
        waitFor("engine-stopped", () -> PelmeVexService.getByZone(ZONE) == null);
        // The extra half second and the looper drain let late requests reach the server before the
        // list is read.
        Thread.sleep(500);
        idle();

        List<String> requests = server.getRequests();
        print("the server recorded " + requests.size() + " requests:");
        for (String request : requests) {
            // Requests longer than 160 characters are cut to 160 and marked with "...".
            print("  " + (request.length() > 160 ? request.substring(0, 160) + "..." : request));
        }
        server.stop();
    }

    /**
     * What Android does with PelmeVexService.action: the started intent reaches onStartCommand.
     */
    private void action(Context context, String action, Bundle data) {
        // getNextStartedService takes the oldest recorded start, which is why run clears the start
        // recorded by binding before it sends the next action.
        PelmeVexService.action(context, action, data);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        print("action " + action);
        service.get().onStartCommand(intent, 0, ++startId);
        idle();
    }

    /**
     * The ad's JavaScript sends a command through the page; the answer is the script it gets back.
     */
    private static String adCommand(WebView page, String command) {
        // The command JSON goes into the URL without encoding. The reply is read as the WebView's
        // last loaded URL after the looper drains, so a command that loads nothing returns
        // whatever URL was loaded before it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://command?cmd=" + command);
        idle();
        String answer = shadowOf(page).getLastLoadedUrl();
        // Only the kind is printed (for example Create), not the whole command.
        print("ad command " + command.replaceAll(".*\"kind\":\"(\\w+)\".*", "$1") + " -> " + answer);
        return answer;
    }

    private static void idle() {
        // Runs what is due on the main looper now without moving the clock, unlike the idleFor
        // call in WorkflowJobTest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and drains the main looper on each pass so that callbacks posted to
        // the main thread can run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // A timeout only prints a line, so run goes on and the later steps see the unmet state.
        if (!done.getAsBoolean()) {
            print("no " + what + " within 30 s");
        }
    }

    private static void print(String line) {
        // The [example] prefix sets these lines apart from the library's own output.
        System.out.println("[example] " + line);
    }
}

/*
 * Downloads and refreshes an ad manifest on background threads, in two phases that hand off to
 * each other. loadManifestInit checks the network and credentials, sends bootstrap metrics and
 * asks the init endpoint whether the device ID may be tracked, then calls loadManifest.
 * loadManifest downloads and parses the manifest, registers it with the manifest manager, deletes
 * cached assets the manifest no longer defines, posts the loaded events, tells the listener it has
 * started, and schedules loadManifestInit again after the manifest's TTL. Both phases share the
 * attempts counter and retry with growing delays when they fail, and getManifest returns the
 * latest result.
 */
package com.pelmevex.android.core;

import android.content.Context;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.network.AdServerService;
import com.pelmevex.android.network.ManifestService;
import com.pelmevex.android.properties.App;
import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.impl.StorageManagerImpl;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestLoader {
    private String appID;
    private String baseURL;
    private Context context;
    private IAdEventsListener listener;
    /**
     * Set back to null at the start of every download attempt, so readers on other threads can see
     * null from the start of a refresh until it parses successfully.
     */
    private Manifest manifest;
    /**
     * Shared retry budget for both phases: each failure schedules a retry after 20 seconds times
     * the count taken before the increment, and scheduling stops once attempts exceeds maxRetry.
     * With the starting values, consecutive failures wait 0, 20, 40 … 180 seconds, and the
     * eleventh failure in a row schedules nothing.
     */
    int maxRetry = 10;
    int attempts = 0;

    public ManifestLoader(Context aContext, String aBaseURL, String anAppID, IAdEventsListener aListener) {
        this.context = aContext;
        this.baseURL = aBaseURL;
        this.appID = anAppID;
        this.listener = aListener;
    }

    public void loadManifestInit() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The first failure retries immediately, because the delay uses attempts
                    // before it is incremented.
                    if (!Utils.isNetworkConnected(context) || !areManifestCredentialsValid()) {
                        Loggy.manifest("Failed to download loadManifestInit: ");
                        attemptToLoadManifestInit(20 * attempts++);
                        return;
                    }
                    // Any exception from the metric calls lands in the catch below and retries the
                    // whole bootstrap phase, not just the failed step.
                    sendTrackingEventForBootStrapRequested();
                    boolean canTrack = canTrackDeviceID();
                    // Passes the server's answer to the Device singleton before the manifest is
                    // requested.
                    Device.getInstance().getTrackStatus(canTrack);
                    sendTrackingEventForOnBootstrapReturned(String.valueOf(canTrack));
                    // Resetting the counter after a successful bootstrap gives the manifest
                    // download its own full retry budget.
                    maxRetry = 10;
                    attempts = 0;
                    loadManifest();
                } catch (Exception e) {
                    Loggy.manifest("Failed to download loadManifestInit: ", e);
                    attemptToLoadManifestInit(20 * attempts++);
                }
            }
        }.start();
    }

    /**
     * Returns false when the init response lacks the canTrack key or when anything throws. In the
     * throwing case it first reports the exception message as an OnBootstrapFailed metric, and if
     * that report also throws it is swallowed, so the result is still false and no exception
     * reaches loadManifestInit.
     */
    private boolean canTrackDeviceID() {
        try {
            JSONObject initJSON = ManifestService.canTrackID(Utils.atServer("https://mobile.ads.example/init/"), this.appID, this.context);
            if (!initJSON.has("canTrack")) {
                return false;
            }
            return initJSON.getBoolean("canTrack");
        } catch (Exception e) {
            try {
                sendTrackingEventForOnBootstrapFailed(e.getMessage());
                return false;
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * The delay is in seconds. Each call creates a new executor for its one run, and nothing runs
     * once attempts is above maxRetry.
     */
    private void attemptToLoadManifestInit(long aDelay) {
        if (this.attempts <= this.maxRetry) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    loadManifestInit();
                }
            }, aDelay, TimeUnit.SECONDS);
            // The scheduled run still happens; the executor's thread ends after it.
            executor.shutdown();
        }
    }

    public void loadManifest() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!Utils.isNetworkConnected(context) || !areManifestCredentialsValid()) {
                        // Retries from this phase go back to loadManifest, not to the bootstrap
                        // phase.
                        attemptToRedownloadManifest(20 * attempts++);
                        return;
                    }
                    sendTrackingEventForOnManifestRequested();
                    // fetchManifest stores its result in the field, so the null check below reads
                    // the field rather than the return value.
                    fetchManifest();
                    if (manifest != null) {
                        // Asset cleanup reads the new manifest, so it must stay after
                        // fetchManifest and inside the null check.
                        reconcileAssetDifferences();
                        sendTrackingEventsForManifestLoaded();
                        // A success resets the budget before the refresh is scheduled, so the next
                        // bootstrap starts again from 0 attempts.
                        attempts = 0;
                        // Schedules the next full cycle after the manifest's TTL, which the
                        // scheduler treats as seconds; the loader keeps refreshing this way for as
                        // long as downloads succeed.
                        attemptToLoadManifestInit(manifest.getTTL());
                        if (listener != null) {
                            listener.onStarted("");
                        }
                        return;
                    }
                    // Reached when the download returned no JSON.
                    attemptToRedownloadManifest(20 * attempts++);
                } catch (Exception e) {
                    Loggy.manifest("Failed to download manifest: ", e);
                    attemptToRedownloadManifest(20 * attempts++);
                }
            }
        }.start();
    }

    /**
     * True when either the base URL or the app ID passes Utils.isValidString.
     */
    private boolean areManifestCredentialsValid() {
        return Utils.isValidString(this.baseURL) || Utils.isValidString(this.appID);
    }

    private Manifest fetchManifest() throws JSONException {
        // Clearing first means a download that returns null leaves no stale manifest behind, and
        // loadManifest counts that as a failure.
        this.manifest = null;
        JSONObject manifestJSON = ManifestService.downloadManifest(this.baseURL, this.appID, this.context);
        if (manifestJSON != null) {
            this.manifest = new Manifest();
            // If read throws a JSONException, registration below is skipped and the exception goes
            // to loadManifest's catch, which schedules a retry.
            this.manifest.read(manifestJSON);
            // The workflows and the ad source providers read the manifest from the manifest manager.
            ManifestManagerImpl.getInstance(this.context).setManifest(this.manifest, manifestJSON);
        }
        return this.manifest;
    }

    private void reconcileAssetDifferences() {
        File assetDir = StorageManagerImpl.getInstance(this.context).getAssetBasePath();
        // Nothing is removed when the base path is null, missing, or holds no files.
        if (assetDir != null && assetDir.exists()) {
            Loggy.manifest("reconciling assets in base path: " + assetDir);
            File[] assets = assetDir.listFiles();
            if (assets != null && assets.length > 0) {
                for (File file : assets) {
                    String aID = file.getName();
                    // Each file name is treated as an asset ID, and files whose ID the current
                    // manifest does not define are deleted.
                    if (aID != null && !this.manifest.isAssetDefined(aID)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Posts three tracker events in a fixed order once a manifest has loaded and its assets have
     * been reconciled.
     */
    private void sendTrackingEventsForManifestLoaded() {
        TrackerManager.getInstance().postEvent("OnInit", "", null);
        TrackerManager.getInstance().postEvent("OnManifestLoaded", "ext", null);
        TrackerManager.getInstance().postEvent("OnStarted", "ext", null);
    }

    private void sendTrackingEventForBootStrapRequested() throws Exception {
        // All query fields are empty except the app key, SDK version and build, OS, action,
        // timestamp and session; the URL goes through Utils.atServer and is sent with
        // getAdFromAdServer, and any exception propagates to the caller.
        String metricsUrl = "https://metrics.ads.example/v2/metrics/?adsvrLineItemID=&adsvrAdvertiserID=&adsvrOrderID=&adsvrCreativeID=&adsvrPropertyAdUnit=&adsvrZoneAdUnit=&mbrixAppKey=" + this.appID + "&mbrixDeviceID=&mbrixVideoDuration=&mbrixHost=&mbrixSDKVersion=" + "1.8.3" + "&mbrixSDKBuild=" + "001" + "&mbrixOS=" + "Android" + "&mbrixPlatform=" + "" + "&mbrixAction=" + "OnBootstrapRequested" + "&mbrixClientTimeStamp=" + Utils.getEpochTime() + "&mbrixClientWidth=&mbrixClientHeight=" + "&mbrixAppSession=" + App.getInstance().getSessionId() + "&mbrixValue=";
        AdServerService.getAdFromAdServer(Utils.atServer(metricsUrl));
    }

    private void sendTrackingEventForOnBootstrapReturned(String value) throws Exception {
        if (value == null) {
            value = "";
        }
        // The value is appended as it is; loadManifestInit passes "true" or "false".
        String metricsUrl = "https://metrics.ads.example/v2/metrics/?adsvrLineItemID=&adsvrAdvertiserID=&adsvrOrderID=&adsvrCreativeID=&adsvrPropertyAdUnit=&adsvrZoneAdUnit=&mbrixAppKey=" + this.appID + "&mbrixDeviceID=&mbrixVideoDuration=&mbrixHost=&mbrixSDKVersion=" + "1.8.3" + "&mbrixSDKBuild=" + "001" + "&mbrixOS=" + "Android" + "&mbrixPlatform=" + "" + "&mbrixAction=" + "OnBootstrapReturned" + "&mbrixClientTimeStamp=" + Utils.getEpochTime() + "&mbrixClientWidth=&mbrixClientHeight=" + "&mbrixAppSession=" + App.getInstance().getSessionId() + "&mbrixValue=" + value;
        AdServerService.getAdFromAdServer(Utils.atServer(metricsUrl));
    }

    private void sendTrackingEventForOnBootstrapFailed(String value) throws Exception {
        if (value == null) {
            value = "";
        }
        // An exception message can hold any text, so it is URL-encoded as UTF-8 before it becomes
        // the last query value; a null message is sent as an empty value.
        String metricsUrl = "https://metrics.ads.example/v2/metrics/?adsvrLineItemID=&adsvrAdvertiserID=&adsvrOrderID=&adsvrCreativeID=&adsvrPropertyAdUnit=&adsvrZoneAdUnit=&mbrixAppKey=" + this.appID + "&mbrixDeviceID=&mbrixVideoDuration=&mbrixHost=&mbrixSDKVersion=" + "1.8.3" + "&mbrixSDKBuild=" + "001" + "&mbrixOS=" + "Android" + "&mbrixPlatform=" + "" + "&mbrixAction=" + "OnBootstrapFailed" + "&mbrixClientTimeStamp=" + Utils.getEpochTime() + "&mbrixClientWidth=&mbrixClientHeight=" + "&mbrixAppSession=" + App.getInstance().getSessionId() + "&mbrixValue=" + URLEncoder.encode(value, "UTF-8");
        AdServerService.getAdFromAdServer(Utils.atServer(metricsUrl));
    }

    private void sendTrackingEventForOnManifestRequested() throws Exception {
        String metricsUrl = "https://metrics.ads.example/v2/metrics/?adsvrLineItemID=&adsvrAdvertiserID=&adsvrOrderID=&adsvrCreativeID=&adsvrPropertyAdUnit=&adsvrZoneAdUnit=&mbrixAppKey=" + this.appID + "&mbrixDeviceID=&mbrixVideoDuration=&mbrixHost=&mbrixSDKVersion=" + "1.8.3" + "&mbrixSDKBuild=" + "001" + "&mbrixOS=" + "Android" + "&mbrixPlatform=" + "" + "&mbrixAction=" + "OnManifestRequested" + "&mbrixClientTimeStamp=" + Utils.getEpochTime() + "&mbrixClientWidth=&mbrixClientHeight=" + "&mbrixAppSession=" + App.getInstance().getSessionId() + "&mbrixValue=";
        AdServerService.getAdFromAdServer(Utils.atServer(metricsUrl));
    }

    /**
     * Uses the same budget check and seconds-based delay as attemptToLoadManifestInit, but the
     * retry reruns only the manifest download phase.
     */
    private void attemptToRedownloadManifest(long aDelay) {
        if (this.attempts <= this.maxRetry) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    loadManifest();
                }
            }, aDelay, TimeUnit.SECONDS);
            // The scheduled run still happens; the executor's thread ends after it.
            executor.shutdown();
        }
    }

    /**
     * Null before the first success, during a refresh, and after a failed one; PelmeVex.loadAd
     * checks for this.
     */
    public Manifest getManifest() {
        return this.manifest;
    }
}

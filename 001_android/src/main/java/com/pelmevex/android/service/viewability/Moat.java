/*
 * Connects one ad view activity to the Moat viewability library. startMoatAnalytics has to run
 * first, because it is the only place that sets isEnabled, and every other method does nothing
 * while that flag is false. Web ads go through startWebTracking and stopAdTracker. Native video
 * goes through createVideoTracker, then trackVideoAd, then videoComplete. One MoatFactory is
 * created on first use and shared by the web and video trackers.
 */
package com.pelmevex.android.service.viewability;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.workflow.AdState;
import com.moat.analytics.mobile.mbrx.MoatAdEvent;
import com.moat.analytics.mobile.mbrx.MoatAdEventType;
import com.moat.analytics.mobile.mbrx.MoatAnalytics;
import com.moat.analytics.mobile.mbrx.MoatFactory;
import com.moat.analytics.mobile.mbrx.MoatOptions;
import com.moat.analytics.mobile.mbrx.NativeVideoTracker;
import com.moat.analytics.mobile.mbrx.WebAdTracker;

import java.util.HashMap;

public class Moat {

    private AdViewActivity adViewActivity;
    /**
     * isEnabled keeps the isMoatEnabled result from startMoatAnalytics. videoStarted is set once
     * and never cleared, so each instance registers at most one video.
     */
    private boolean isEnabled, videoStarted;
    private MoatFactory moatFactory;
    private WebAdTracker adTracker;
    private NativeVideoTracker moatVideoTracker;

    public Moat(AdViewActivity adViewActivity) {
        this.adViewActivity = adViewActivity;
    }


    /**
     * Returns true if Moat is enabled in the developer manifest and the API level is at least 16
     */
    public static boolean isMoatEnabled() {
        boolean useMoat = false;
        // Both conditions must hold: API level 16 or newer, and the Moat flag set in the developer
        // manifest. Because && short-circuits, the manifest is only read on devices that pass the
        // API check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && PelmeVexService.getManifestManager().getManifest().getDeveloper().getMoat()) {
            useMoat = true;
        }
        return useMoat;
    }


    /**
     * Checking if Google Play Services advertising id is available
     */
    private static boolean canUseGPS() {
        try {
            // Looking the class up by name tells whether the advertising id library is on the
            // classpath without linking to it at compile time. Any exception counts as absent.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (Exception e) {
            Log.d("PELMEVEX SDK", "Please add com.google.android.gms:play-services-ads:9.6.1 to dependencies");
            return false;
        }
    }


    /**
     * Initializing MoatAnalytics
     */
    public void startMoatAnalytics() {
        isEnabled = isMoatEnabled();
        if (isEnabled) {
            Loggy.adViewGroup("Starting Moat");
            // Ad id collection and location services are switched off when
            // PelmeVexService.isMbcdBool() is true or the advertising id class is missing;
            // otherwise Moat starts with its defaults. Because || short-circuits, canUseGPS and
            // its log line run only when that flag is false.
            if (PelmeVexService.isMbcdBool() || !canUseGPS()) {
                MoatOptions options = new MoatOptions();
                options.disableAdIdCollection = true;
                options.disableLocationServices = true;
                MoatAnalytics.getInstance().start(options, adViewActivity.getApplication());
            } else {
                MoatAnalytics.getInstance().start(adViewActivity.getApplication());
            }

        }
    }


    /**
     * Track the basic view metrics for this impression.
     */
    public void startWebTracking() {
        if (isEnabled) {
            if (moatFactory == null) {
                moatFactory = MoatFactory.create();
            }
            // Each call builds a new web tracker that replaces the previous one, so stopAdTracker
            // stops only the latest.
            adTracker = moatFactory.createWebAdTracker(adViewActivity.getWebView());
            Loggy.adViewGroup("startWebTracking");
            adTracker.startTracking();
        }
    }


    /**
     * Creates a Video tracker
     */
    public void createVideoTracker() {
        if (isEnabled) {
            if (moatFactory == null) {
                moatFactory = MoatFactory.create();
            }
            moatVideoTracker = moatFactory.createNativeVideoTracker("YOUR_MOAT_PARTNER_CODE");
        }
    }


    /**
     * Track native video ads
     */
    public void trackVideoAd(AdState ad, MediaPlayer mp, PelmeVexVideoView videoView) {
        // moatVideoTracker is used without a null check, so createVideoTracker must have run
        // first.
        if (isEnabled && !videoStarted) {
            String crid = null, orderId = null, lineItemId = null, adverID = null, zone = null, prop = null;
            try {
                crid = ad.getCreativeId();
                orderId = ad.getOrderId();
                lineItemId = ad.getLineItemId();
                adverID = ad.getAdId();
                zone = ad.getZone();
                prop = ad.getCode();
            } catch (Exception e) {
                if (crid == null) {
                    crid = "0";
                }
                if (orderId == null) {
                    orderId = "0";
                }
                if (lineItemId == null) {
                    lineItemId = "0";
                }
                if (adverID == null) {
                    adverID = "0";
                }
                if (zone == null) {
                    zone = "";
                }
                if (prop == null) {
                    prop = "";
                }
            }
            HashMap<String, String> adIds = new HashMap<>();
            adIds.put("level1", adverID); // Advertiser ID
            adIds.put("level2", orderId); // Insertion Order ID
            adIds.put("level3", lineItemId); // Line Item ID
            adIds.put("level4", crid); // Creative ID
            adIds.put("slicer1", prop); // Ad code
            adIds.put("slicer2", zone); // Zone
            // The flag is set before the tracker call, so a later call does not register the ad
            // again even if this call throws.
            videoStarted = true;
            moatVideoTracker.trackVideoAd(adIds, mp, videoView);
        }
    }

    /**
     * Notify Moat that the video ad has completed
     */
    public void videoComplete() {
        if (isEnabled) {
            MoatAdEvent event = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE);
            // The completion event is dispatched while the tracker is still tracking, and only
            // then is tracking stopped.
            moatVideoTracker.dispatchEvent(event);
            moatVideoTracker.stopTracking();
        }
    }

    /**
     * Stop Moat ad tracking
     */
    public void stopAdTracker() {
        if (isEnabled) {
            if (adTracker != null) {
                adTracker.stopTracking();
            }
        }
    }
}

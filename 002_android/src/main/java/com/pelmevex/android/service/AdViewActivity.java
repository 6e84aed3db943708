package com.pelmevex.android.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.service.viewability.Moat;
import com.pelmevex.android.service.viewability.VolumeContentObserver;
import com.pelmevex.android.service.viewability.iAS;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Shows the ad of the zone in the "adunit" extra, which AdState.show starts: a full screen
 * AdViewGroup (the ad's WebView and its video player), with Moat and iAS sessions and the volume
 * observer for as long as it is shown. Closing it closes the ad.
 */
public class AdViewActivity extends Activity {
    private RelativeLayout relativeLayout;
    private AdViewGroup adViewGroup;
    private AdState adState;
    private Moat moat;
    private iAS ias;
    private VolumeContentObserver volumeObserver;

    /**
     * What the ad's JavaScript gets as "sessionInfo": the device and app of this session.
     */
    public static HashMap<String, String> getMapSession() {
        HashMap<String, String> session = new HashMap<String, String>();
        session.put("udid", PelmeVexService.getDeviceIdentifier());
        session.put("sid", PelmeVexService.getSessionId());
        session.put("appid", PelmeVexService.getAppId());
        session.put("bundleIdentifier", PelmeVexService.getAppBundle());
        return session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String zone = getIntent().getStringExtra("adunit");
        adState = zone == null ? null : PelmeVexService.getByZone(zone);
        if (adState == null) {
            Loggy.activity("no ad for zone " + zone);
            finish();
            return;
        }
        relativeLayout = new RelativeLayout(this);
        setContentView(relativeLayout);
        adState.notifyShow();
        adViewGroup = new AdViewGroup(this, relativeLayout, zone, new Handler(Looper.getMainLooper()), adState.getMbrixVars());
        adState.notifyAdShown(this);
        moat = new Moat(this);
        moat.startMoatAnalytics();
        moat.startWebTracking();
        ias = new iAS(this, false);
        ias.startiASSession();
        volumeObserver = new VolumeContentObserver(new Handler(Looper.getMainLooper()), this);
        volumeObserver.registerService();
    }

    public WebView getWebView() {
        return adViewGroup == null ? null : adViewGroup.getWebView();
    }

    public RelativeLayout getRelativeLayout() {
        return relativeLayout;
    }

    /**
     * Tells the ad's JavaScript the media volume, 0 to 1.
     */
    public void setVolumeForJS(float volume) {
        ScriptManager.getInstance().execJS("if (window.pelmevex && pelmevex.setVolume) pelmevex.setVolume(" + volume + ");");
    }

    @Override
    public void finish() {
        if (adState != null && !isFinishing()) {
            adState.notifyClose();
            com.pelmevex.android.workflow.Notifier.getInstance().notifyClosed(this, adState);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (adViewGroup != null) {
            adViewGroup.release();
        }
        if (volumeObserver != null) {
            volumeObserver.unregisterService();
        }
        if (moat != null) {
            moat.stopAdTracker();
        }
        if (ias != null) {
            ias.stopiASSession();
        }
        super.onDestroy();
    }
}

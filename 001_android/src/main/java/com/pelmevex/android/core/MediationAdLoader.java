/*
 * Runs one mediation attempt for an ad state and, when an ad comes back, loads it as a VAST ad.
 * Each attempt posts tracker events in order: OnMediationRequested, then either OnMediationFailed
 * or OnMediationReturned with the server's status text. Failure is reported only by throwing, and
 * once a payload has been returned the state already carries the new ad source, even if the load
 * then fails.
 */
package com.pelmevex.android.core;

import com.pelmevex.android.network.MediationService;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.MediationResponse;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.VastWorkflow;

import org.json.JSONObject;

/**
 * Asks the mediation server for an ad; a returned VAST payload is loaded through VastWorkflow.
 * Any other outcome throws, and Adloader then loads the ad server's own answer.
 */
public class MediationAdLoader {
    private final Manifest manifest;
    private final Adloader adloader;

    MediationAdLoader(Manifest manifest, Adloader adloader) {
        this.manifest = manifest;
        this.adloader = adloader;
    }

    public void getMediationAd(MediationSource mediationSource, AdState state) throws Exception {
        TrackerManager.getInstance().postEvent("OnMediationRequested", "", state);
        MediationResponse response = MediationService.getMediationResponse(mediationSource.getAdCallUri(), mediationSource.getJson());
        // A null payload means no ad, whatever the status says; the status text still goes to the
        // tracker and into the exception message.
        if (response.getPayload() == null) {
            TrackerManager.getInstance().postEvent("OnMediationFailed", response.getStatus(), state);
            throw new Exception("mediation returned no ad: " + response.getStatus());
        }
        TrackerManager.getInstance().postEvent("OnMediationReturned", response.getStatus(), state);
        // The new VAST source takes its settings from the mediation source's JSON. The payload set
        // on it makes VastWorkflow.process parse that payload instead of fetching the ad call URI.
        VastAdSource vastAdSource = new VastAdSource();
        vastAdSource.read(new JSONObject(mediationSource.getJSONObject()));
        vastAdSource.setPayload(response.getPayload());
        state.setAdSource(vastAdSource);
        PelmeVexRuntime rt = new PelmeVexRuntime(DeviceManagerImpl.getInstance(PelmeVexService.getLoadedContext()));
        // process casts the state to VastAdState, so state must be one. No MediationFailed
        // callback is set here, so a failure goes through workflowFailed and is seen here through
        // isFailed.
        if (new VastWorkflow().process(state, rt).isFailed()) {
            throw new Exception("mediation ad could not be loaded");
        }
    }
}

package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.PretioAdState;
import com.pelmevex.android.workflow.VastAdState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * init-ad through the workflow that the ad's type picks.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowJobTest extends JobHarness {

    private AdState load(String appId, String zone) throws Exception {
        startService(appId);
        action("init-ad", zone(zone));
        assertTrue(waitFor(() -> heard.contains("ad-did-load:" + zone) || heard.contains("ad-did-fail:" + zone)));
        assertTrue(heard.toString(), heard.contains("ad-did-load:" + zone));
        return PelmeVexService.getByZone(zone);
    }

    @Test
    public void adCallFillsItsPlaceholdersWhenTheDeviceGrantsNoFeature() throws Exception {
        load("app1", "lobby");
        assertTrue(server.getRequests().toString(), requested("GET /ad/lobby?property=code-app1&feat=&sz=notAvailable&t=bar%20run"));
    }

    @Test
    public void vastAdGetsItsMediaFile() throws Exception {
        VastAdState state = (VastAdState) load("app1", "video");
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
    }

    @Test
    public void defaultAnswerIsServedByTheZonesAdditionalSource() throws Exception {
        VastAdState state = (VastAdState) load("app1", "backfill");
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
        assertTrue(requested("GET /ad/video"));
    }

    @Test
    public void defaultAnswerWithNoSourceLeftFailsWithError311() throws Exception {
        startService("app1");
        action("init-ad", zone("spent"));
        assertTrue(waitFor(() -> heard.contains("ad-did-fail:spent") && heard.contains("error:311")));
    }

    @Test
    public void pretioAdAsksForTheOfferAndDownloadsIt() throws Exception {
        PretioAdState state = (PretioAdState) load("app1", "reward");
        assertTrue(requested("POST /ad/pretio-offer"));
        assertTrue(requested("GET /assets/offer.html"));
        assertTrue(state.getReplacedHtml().contains("\"code\": 200"));
    }

    @Test
    public void mediatedAdComesFromTheMediationPayload() throws Exception {
        VastAdState state = (VastAdState) load("mediated", "lobby");
        assertTrue(requested("POST /mediation"));
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
    }
}

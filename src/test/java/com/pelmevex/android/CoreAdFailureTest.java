/*
 * Checks that loadAd ends in the listener's onAdDidFail in three cases: a load asked for before
 * this PelmeVex instance's own loadManifest call, a zone the ad server has no ad for, and a null
 * zone. The unknown zone must still be requested from the server as GET /ad/nowhere, so that
 * failure follows the server's answer.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertTrue;

import com.pelmevex.android.core.PelmeVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreAdFailureTest extends JobHarness {

    @Test
    public void noManifestOrNoAdForTheZoneReachesOnAdDidFail() throws Exception {
        startService("app1");
        PelmeVex pelmeVex = PelmeVex.getInstance();
        pelmeVex.setServiceListener(app, listener, false);
        pelmeVex.loadAd(app, "lobby");
        assertTrue(waitFor(() -> heard.contains("onAdDidFail:lobby")));

        pelmeVex.loadManifest(app, server.getUrl() + "/manifest", "app1");
        assertTrue(waitFor(() -> heard.contains("onServiceStarted:")));
        pelmeVex.loadAd(app, "nowhere");
        assertTrue(waitFor(() -> heard.contains("onAdDidFail:nowhere")));
        assertTrue(requested("GET /ad/nowhere"));
        pelmeVex.loadAd(app, null);
        assertTrue(waitFor(() -> heard.contains("onAdDidFail:")));
    }
}

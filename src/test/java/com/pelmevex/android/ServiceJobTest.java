/*
 * Sends PelmeVexService actions through the harness as started intents and checks their results,
 * mostly in the broadcasts heard and in the ad server's request log. It also covers device-init
 * without a server URL or app id, and device-init without mounted storage.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.pelmevex.android.service.PelmeVexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest extends JobHarness {

    @Test
    public void eachActionDoesItsWorkAndAnswersByBroadcast() throws Exception {
        startService("app7");
        assertEquals("app7", PelmeVexService.getAppId());

        // engine-started carries no adunit, so the receiver records it as engine-started:null.
        action("engine-start", new Bundle());
        assertTrue(waitFor(() -> heard.contains("engine-started:null")));

        Bundle vars = new Bundle();
        vars.putString("achievementText", "level 3");
        action("set-social-vars", vars);
        // The social vars are checked straight after the action, with no wait, so they must be
        // stored while the action is handled.
        assertEquals("level 3", PelmeVexService.getSocialVars().get("achievementText"));

        action("app-paused", new Bundle());
        action("app-resumed", new Bundle());
        // Pausing and resuming must each send a tracker request, OnPause and OnResume.
        assertTrue(waitFor(() -> requested("GET /track?event=OnPause") && requested("GET /track?event=OnResume")));

        action("engine-stop", new Bundle());
        assertTrue(waitFor(() -> heard.contains("engine-stopped:null")));
    }

    @Test
    public void deviceInitWithoutServerOrAppStartsNoManifestManager() throws Exception {
        action("device-init", new Bundle());
        // the device id task, then its step on the main thread
        Thread.sleep(1000);
        // After the wait, one looper run lets the main-thread step finish before the checks that
        // no manager was made and no manifest was posted.
        idle();
        assertNull(PelmeVexService.getManifestManager());
        assertFalse(requested("POST /manifest"));
    }

    @Test
    public void withoutStorageDeviceInitBroadcastsErrorTen() throws Exception {
        // With storage reported as removed, device-init must fail with error code 10, heard as
        // error:10.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        deviceInit("app7");
        assertTrue(waitFor(() -> heard.contains("error:10")));
    }
}

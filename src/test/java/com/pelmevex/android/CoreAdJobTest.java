package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.integralads.avid.library.pelmevex.session.AvidAdSessionManager;
import com.moat.analytics.mobile.mbrx.MoatAnalytics;
import com.pelmevex.android.core.ClickOutActivity;
import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.workflow.AdState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's calls on core.PelmeVex: manifest, an ad for a zone, the shown ad and its click-through.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAdJobTest extends JobHarness {

    /**
     * removeStarted runs before the listener is set, and loadAd waits for onServiceStarted, so the
     * ad is only asked for once the manifest given by URL is in. The state returned is the first
     * one onAdDidLoad delivered. If none comes, the assertion message lists everything heard.
     */
    private AdState loadLobbyAd() throws Exception {
        startService("app1");
        PelmeVex pelmeVex = PelmeVex.getInstance();
        pelmeVex.removeStarted();
        pelmeVex.setServiceListener(app, listener, false);
        pelmeVex.loadManifest(app, server.getUrl() + "/manifest", "app1");
        assertTrue(waitFor(() -> heard.contains("onServiceStarted:")));
        pelmeVex.loadAd(app, "lobby");
        assertTrue(heard.toString(), waitFor(() -> !states.isEmpty()));
        return states.get(0);
    }

    /**
     * The Create command makes the page's DelegateFuncs object, and the answer script that the
     * page then loads ends in a quoted id and a closing parenthesis. The regex keeps only the text
     * between those last quotes, so an answer ending in ('d7') gives d7. Method commands name that
     * id to reach the delegate.
     */
    private String delegate(WebView page) {
        return adCommand(page, "{\"kind\":\"Create\",\"namespace\":\"pelmevex\",\"type\":\"DelegateFuncs\",\"index\":1,\"arguments\":[]}")
                .replaceAll(".*'([^']*)'\\)$", "$1");
    }

    @Test
    public void manifestAndAdReachTheListenerWithTheirTrackers() throws Exception {
        AdState state = loadLobbyAd();
        assertEquals("101", state.getCreativeId());
        assertEquals("pelmevex", state.getType());
        assertTrue(state.isLoaded());
        assertTrue(requested("GET /assets/banner.png?v=1"));
        // Asset links in the HTML are expected to be rewritten so that no server URL is left in
        // it, even though the banner itself was fetched as /assets/banner.png?v=1.
        assertFalse(state.getReplacedHtml().contains(server.getUrl()));
        // The OnAdReady tracker may go out after onAdDidLoad, so it is waited for rather than
        // checked at once.
        assertTrue(waitFor(() -> requested("GET /track?event=OnAdReady&zone=lobby&crid=101&app=app1")));
    }

    @Test
    public void shownAdRewardsClosesAndIsReportedClosed() throws Exception {
        AdViewActivity activity = show(loadLobbyAd());
        assertTrue(waitFor(() -> heard.contains("ad shown:lobby")));
        // Showing the ad is expected to have logged web:start in MoatAnalytics.EVENTS and
        // video:start in AvidAdSessionManager.EVENTS.
        assertTrue(MoatAnalytics.EVENTS.contains("web:start"));
        assertTrue(AvidAdSessionManager.EVENTS.contains("video:start"));

        WebView page = activity.getWebView();
        // The reward is claimed the way the ad would claim it, by calling rewardConfirmation on
        // the delegate, and it comes back as a local broadcast.
        adCommand(page, "{\"kind\":\"Method\",\"id\":\"" + delegate(page) + "\",\"name\":\"rewardConfirmation\",\"arguments\":[]}");
        assertTrue(waitFor(() -> heard.contains("reward-confirmation:lobby")));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // Setting the volume is not seen by itself: the settings change notice and a looper run
        // carry it to the page, where volume 9 is expected to arrive as setVolume(0.6).
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("setVolume(0.6)"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
        assertTrue(activity.isFinishing());
        assertTrue(waitFor(() -> heard.contains("ad-closed:lobby")));
        // onAdClosed is checked with no wait right after the listener is set again, so setting the
        // listener is what hands the close to it.
        PelmeVex.getInstance().setServiceListener(app, listener, false);
        assertTrue(heard.contains("onAdClosed:lobby"));
    }

    @Test
    public void adLeftWithBackUnbindsAndLeavesTheNextAdItsOwnView() throws Exception {
        AdState state = loadLobbyAd();
        // Finishing the activity directly, as the back key does, must still broadcast ad-closed.
        show(state).finish();
        assertTrue(waitFor(() -> heard.contains("ad-closed:lobby")));
        shown.destroy();
        // Destroying the activity must unbind the one service connection that show made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Clearing states means the wait below sees only the second load's state.
        states.clear();
        PelmeVex.getInstance().loadAd(app, "lobby");
        assertTrue(waitFor(() -> !states.isEmpty()));
        // The second ad must get a WebView of its own, not null.
        WebView page = show(states.get(0)).getWebView();
        assertNotNull(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
    }

    @Test
    public void clickThroughOpensInClickOutActivity() throws Exception {
        WebView page = show(loadLobbyAd()).getWebView();
        String url = server.getUrl() + "/click?crid=101";
        // openURL takes the link in stringParam0. The started intent must name ClickOutActivity
        // and carry the link as its url extra.
        adCommand(page, "{\"kind\":\"Method\",\"id\":\"" + delegate(page) + "\",\"name\":\"openURL\",\"arguments\":"
                + "[{\"name\":\"stringParam0\",\"value\":\"" + url + "\"}]}");
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(ClickOutActivity.class.getName(), click.getComponent().getClassName());
        assertEquals(url, click.getStringExtra("url"));
        // Built with that intent, ClickOutActivity must stay open rather than finish at once.
        assertFalse(Robolectric.buildActivity(ClickOutActivity.class, click).setup().get().isFinishing());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
    }
}

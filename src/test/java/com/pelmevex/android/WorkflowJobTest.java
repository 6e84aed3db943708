/*
 * Drives the service's init-ad action against the harness's ad server and checks which workflow
 * state each zone ends in. The cases are an HTML ad call with its placeholders filled, VAST ads
 * with a downloaded video and a rewritten template page, the fallback to a zone's additional
 * source, a Pretio offer, a mediated ad and the failure paths. Most tests go through load: it
 * starts the service for an app id, sends init-ad for a zone, waits for a load or fail event in
 * heard and then returns the state the service keeps for that zone. Some tests also work directly
 * with shared singletons such as Macros, AdSourceFactory, StorageManagerImpl and PelmeVex.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.PretioAdState;
import com.pelmevex.android.workflow.VastAdState;

import com.pelmevex.android.service.impl.StorageManagerImpl;
import com.pelmevex.android.service.manifest.AdSourceFactory;
import com.pelmevex.android.service.manifest.DfpAdSource;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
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
        // The wait ends on either outcome, so a failure returns at once instead of running out the
        // timeout. The next assert then fails with the whole list of heard events as its message.
        assertTrue(waitFor(() -> heard.contains("ad-did-load:" + zone) || heard.contains("ad-did-fail:" + zone)));
        assertTrue(heard.toString(), heard.contains("ad-did-load:" + zone));
        // Callers cast the returned state to the workflow type they expect, so an ad that went
        // through the wrong workflow shows up as a ClassCastException.
        return PelmeVexService.getByZone(zone);
    }

    @Test
    public void adCallFillsItsPlaceholdersWhenTheDeviceGrantsNoFeature() throws Exception {
        load("app1", "lobby");
        // The query must match exactly, including the empty feat value, the literal notAvailable
        // and the %20 encoding of the space. These are the values the placeholders take on a
        // device that grants no feature.
        assertTrue(server.getRequests().toString(), requested("GET /ad/lobby?property=code-app1&feat=&sz=notAvailable&t=bar%20run"));

        // A doubleclick source built from only a type and base URI must not produce properties
        // that begin with the text null, which an absent field joined into the string would cause.
        DfpAdSource dfp = (DfpAdSource) AdSourceFactory.getInstance().create(new JSONObject("{\"source_type\":\"doubleclick\",\"base_uri\":\"http://a/\"}"));
        assertFalse(dfp.getUriProperties().startsWith("null"));
        Macros macros = Macros.getInstance();
        // Macros is a shared singleton, so its map is edited directly: CRID gets 101 and ORDID is
        // removed. The expected string shows that a macro with no value becomes empty (ord=) and
        // that %ZONE% becomes lobby, the zone just loaded.
        macros.macros.put(Macros.CRID, "101");
        macros.macros.remove(Macros.ORDID);
        assertEquals("http://a/t?zone=lobby&crid=101&ord=", macros.findAndReplace("http://a/t?zone=%ZONE%&crid=%CRID%&ord=%ORDID%"));
    }

    @Test
    public void vastAdGetsItsMediaFileAndATemplatePageWithTheLocalVideo() throws Exception {
        VastAdState state = (VastAdState) load("app1", "video");
        // The media URL stays on the server, while the template page must point at the downloaded
        // file, carry the duration as 00:00:15 and keep no URL of the server at all.
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
        assertTrue(state.getVideoFile().isFile());
        assertTrue(state.getReplacedHtml().contains("Config.video.mp4 = \"" + state.getVideoFile().getAbsolutePath() + "\";"));
        assertTrue(state.getReplacedHtml().contains("Config.video.duration = \"00:00:15\";"));
        assertFalse(state.getReplacedHtml().contains(server.getUrl()));
    }

    @Test
    public void shownVastAdPlaysItsLocalVideoWhenThePageAsks() throws Exception {
        // The engine is started before the ad loads, as StartExample also does before it shows an
        // ad.
        action("engine-start", new Bundle());
        VastAdState state = (VastAdState) load("app1", "video");
        AdViewActivity activity = show(state);
        WebView page = activity.getWebView();
        // Reads the video path back out of the HTML that the WebView was given by capturing the
        // quoted value after Config.video.mp4 = . The (?s) flag lets .* run across line breaks.
        String path = shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*Config\\.video\\.mp4 = \"([^\"]*)\".*", "$1");
        // The reply to Create is a script whose last quoted argument is the new object's id: a
        // reply ending in ('p1') gives p1.
        String player = adCommand(page, "{\"kind\":\"Create\",\"namespace\":\"pelmevex\",\"type\":\"VideoFuncs\",\"index\":1,\"arguments\":[]}")
                .replaceAll(".*'([^']*)'\\)$", "$1");
        adCommand(page, "{\"kind\":\"Method\",\"id\":\"" + player + "\",\"name\":\"newPlayer\",\"arguments\":"
                + "[{\"name\":\"stringParam0\",\"value\":\"" + path + "\"}]}");
        // Advances the main looper by one second so that work newPlayer posted to the main thread
        // runs before the layout is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VideoView video = videoIn(activity.getRelativeLayout());
        assertEquals(state.getVideoFile().getAbsolutePath(), shadowOf(video).getVideoURIString());
        // setFrame declares int parameters but receives -20.4. That value must arrive as a left
        // margin of -20, so the fraction is dropped and the negative offset is kept rather than
        // clamped.
        adCommand(page, "{\"kind\":\"Method\",\"id\":\"" + player + "\",\"name\":\"setFrame\",\"arguments\":[{\"name\":\"intParam0\",\"value\":-20.4},"
                + "{\"name\":\"intParam1\",\"value\":0},{\"name\":\"intParam2\",\"value\":320},{\"name\":\"intParam3\",\"value\":180}]}");
        assertEquals(-20, ((ViewGroup.MarginLayoutParams) video.getLayoutParams()).leftMargin);
        // Closes the ad through the page's close URL, the same way the page itself would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
    }

    /**
     * Depth-first search that returns the first VideoView in the tree, or null if there is none.
     * The loop condition checks instanceof on every pass, so a view that is not a group skips the
     * loop entirely.
     */
    private static VideoView videoIn(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = videoIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void htmlAdWithNoPlaceForTheScriptFailsOnly() throws Exception {
        startService("app1");
        action("init-ad", zone("noscript"));
        assertTrue(waitFor(() -> heard.contains("ad-did-fail:noscript")));
        // After the failure, waits 300 ms and drains the main looper so that a late load event
        // would still be caught. The ad must fail and never also load.
        Thread.sleep(300);
        idle();
        assertFalse(heard.contains("ad-did-load:noscript"));
    }

    @Test
    public void downloadSetLargerThanThePoolFailsInsteadOfThrowing() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        DownloadSet set = new DownloadSet(() -> { }, () -> failed.set(true));
        // The socket binds with a backlog of 500 and never accepts, so all 300 requests connect
        // but get no answer. Going by the test name, 300 is more than the storage manager's pool,
        // and fetch must end in the fail callback rather than throw.
        try (ServerSocket silent = new ServerSocket(0, 500, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 300; i++) {
                set.add(new DownloadItem("http://127.0.0.1:" + silent.getLocalPort() + "/" + i, new File(app.getCacheDir(), "item" + i).getPath(), 0));
            }
            StorageManagerImpl.getInstance(app).fetch(set);
        }
        assertTrue(failed.get());
    }

    @Test
    public void defaultAnswerIsServedByTheZonesAdditionalSource() throws Exception {
        // The backfill zone's default answer hands off to the zone's additional source, the video
        // ad. That is why the same media file and a request for /ad/video are expected.
        VastAdState state = (VastAdState) load("app1", "backfill");
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
        assertTrue(requested("GET /ad/video"));
    }

    @Test
    public void defaultAnswerWithNoSourceLeftFailsWithError311() throws Exception {
        startService("app1");
        action("init-ad", zone("spent"));
        // When no source is left, the fail event must come together with error 311.
        assertTrue(waitFor(() -> heard.contains("ad-did-fail:spent") && heard.contains("error:311")));
    }

    @Test
    public void pretioAdAsksForTheOfferAndDownloadsIt() throws Exception {
        PretioAdState state = (PretioAdState) load("app1", "reward");
        // The offer is fetched by POST and its page downloaded; the page must carry the 200 code
        // and no server URL for the banner.
        assertTrue(requested("POST /ad/pretio-offer"));
        assertTrue(requested("GET /assets/offer.html"));
        assertTrue(state.getReplacedHtml().contains("\"code\": 200"));
        assertFalse(state.getReplacedHtml().contains(server.getUrl() + "/assets/banner.png"));
    }

    @Test
    public void mediatedAdComesFromTheMediationPayload() throws Exception {
        VastAdState state = (VastAdState) load("mediated", "lobby");
        assertTrue(requested("POST /mediation"));
        // The creative id 101 must come from the payload that the mediation endpoint returned.
        assertEquals("101", state.getCreativeId());

        // Loads the same app again through the PelmeVex core instead of the service action. states
        // is cleared first so that the check reads only the state this loadAd delivers.
        PelmeVex pelmeVex = PelmeVex.getInstance();
        pelmeVex.setServiceListener(app, listener, false);
        pelmeVex.loadManifest(app, server.getUrl() + "/manifest", "mediated");
        assertTrue(waitFor(() -> heard.contains("onServiceStarted:")));
        states.clear();
        pelmeVex.loadAd(app, "lobby");
        assertTrue(waitFor(() -> !states.isEmpty()));
        assertEquals("101", states.get(0).getCreativeId());
        assertEquals(server.getUrl() + "/assets/clip.mp4", state.getMediaFile());
    }
}

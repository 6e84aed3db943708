/*
 * Tests the OfflineMetrics queue of tracker URLs: how entries are stored, sent by
 * runMetricsQueueThread and then dropped or kept, and how the sender stops when there is no
 * network. The queue comes from getInstance(app). An entry the server refuses is deleted at the
 * end of its test, so the queue is left empty.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelmevex.android.trackers.OfflineMetrics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest extends JobHarness {

    @Test
    public void queuedOfflineMetricIsSentOnceThenDropped() throws Exception {
        OfflineMetrics metrics = OfflineMetrics.getInstance(app);
        String url = server.getUrl() + "/metrics?event=OnAdClosed";
        metrics.addMetricURLToDB(url);
        // The same URL added twice is stored only once.
        metrics.addMetricURLToDB(url);
        assertTrue(metrics.getMetricsList().size() == 1);
        metrics.runMetricsQueueThread();
        // After a send the entry must leave the list, so both the request and the empty list are
        // waited for.
        assertTrue(waitFor(() -> requested("GET /metrics?event=OnAdClosed") && metrics.getMetricsList().isEmpty()));
    }

    @Test
    public void queuedMetricThatTheServerRefusesIsKept() throws Exception {
        OfflineMetrics metrics = OfflineMetrics.getInstance(app);
        // /ad/none is a path the server refuses, so the send fails and the entry must stay.
        metrics.addMetricURLToDB(server.getUrl() + "/ad/none?event=OnAdClosed");
        metrics.runMetricsQueueThread();
        assertTrue(waitFor(() -> requested("GET /ad/none?event=OnAdClosed")));
        // The pause gives the sender time to act on the answer before the list is read.
        Thread.sleep(300);
        assertEquals(1, metrics.getMetricsList().size());
        metrics.deleteMetricURL(metrics.getMetricsList().get(0));
    }

    @Test
    public void senderThatStaysOfflineGivesUpAndCanRunAgain() throws Exception {
        OfflineMetrics metrics = OfflineMetrics.getInstance(app);
        // With no active network, the sender starts but cannot send.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        metrics.runMetricsQueueThread();
        assertTrue(waitFor(metrics::isRunning));
        // Twelve minutes of clock pass in one-minute steps, each after a short sleep, so the
        // sender's thread sees the time go by. The sender must then stop, and isRunning turning
        // false shows that it can be started again.
        for (int minute = 0; minute < 12; minute++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        }
        assertTrue(waitFor(() -> !metrics.isRunning()));
    }
}

package com.pelmevex.android;

import static org.junit.Assert.assertTrue;

import com.pelmevex.android.trackers.OfflineMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest extends JobHarness {

    @Test
    public void queuedOfflineMetricIsSentOnceThenDropped() throws Exception {
        OfflineMetrics metrics = OfflineMetrics.getInstance(app);
        String url = server.getUrl() + "/metrics?event=OnAdClosed";
        metrics.addMetricURLToDB(url);
        metrics.addMetricURLToDB(url);
        assertTrue(metrics.getMetricsList().size() == 1);
        metrics.runMetricsQueueThread();
        assertTrue(waitFor(() -> requested("GET /metrics?event=OnAdClosed") && metrics.getMetricsList().isEmpty()));
    }
}

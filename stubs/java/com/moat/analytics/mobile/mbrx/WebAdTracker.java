/*
 * Stand-in for the WebAdTracker class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

public class WebAdTracker {
    public void startTracking() {
        MoatAnalytics.EVENTS.add("web:start");
    }

    public void stopTracking() {
        MoatAnalytics.EVENTS.add("web:stop");
    }
}

/*
 * Stand-in for the MoatAnalytics class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();
    /** What the library reported, in order: "start", "web:start", "video:track", ... */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
    public MoatOptions options;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
        EVENTS.add("start");
    }

    public void start(Application application) {
        start(new MoatOptions(), application);
    }
}

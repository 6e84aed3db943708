/*
 * Stand-in for the NativeVideoTracker class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

public class NativeVideoTracker {
    public boolean trackVideoAd(Map<String, String> adIds, MediaPlayer player, View view) {
        MoatAnalytics.EVENTS.add("video:track " + adIds.get("level4"));
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        MoatAnalytics.EVENTS.add("video:" + event.eventType);
    }

    public void stopTracking() {
        MoatAnalytics.EVENTS.add("video:stop");
    }
}

/*
 * Stand-in for the AvidManagedVideoAdSession class of the IAS AVID SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.integralads.avid.library.pelmevex.session;

import android.app.Activity;
import android.view.View;

public class AvidManagedVideoAdSession {
    private final PlaybackListener listener = new PlaybackListener();

    public void registerAdView(View view, Activity activity) {
    }

    public PlaybackListener getAvidVideoPlaybackListener() {
        return listener;
    }

    public void endSession() {
        AvidAdSessionManager.EVENTS.add("managed:end");
    }

    public static class PlaybackListener {
        private void record(String event) {
            AvidAdSessionManager.EVENTS.add("managed:" + event);
        }

        public void recordAdLoadedEvent() { record("loaded"); }
        public void recordAdStartedEvent() { record("started"); }
        public void recordAdStoppedEvent() { record("stopped"); }
        public void recordAdUserCloseEvent() { record("close"); }
        public void recordAdPlayingEvent() { record("playing"); }
        public void recordAdPausedEvent() { record("paused"); }
        public void recordAdVideoStartEvent() { record("videostart"); }
        public void recordAdClickThruEvent() { record("click"); }
        public void recordAdCompleteEvent() { record("complete"); }
    }
}

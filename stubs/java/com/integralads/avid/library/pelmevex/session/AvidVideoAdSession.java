/*
 * Stand-in for the AvidVideoAdSession class of the IAS AVID SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.integralads.avid.library.pelmevex.session;

import android.app.Activity;
import android.view.View;

public class AvidVideoAdSession {
    public View adView;

    public void registerAdView(View view, Activity activity) {
        adView = view;
    }

    public void registerFriendlyObstruction(View view) {
    }

    public AvidVideoAdSession getAvidDeferredAdSessionListener() {
        return this;
    }

    public void recordReadyEvent() {
        AvidAdSessionManager.EVENTS.add("video:ready");
    }

    public void endSession() {
        AvidAdSessionManager.EVENTS.add("video:end");
    }
}

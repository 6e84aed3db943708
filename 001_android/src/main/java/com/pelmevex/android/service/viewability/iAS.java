/*
 * Runs an AVID viewability session for one ad view in one of two modes, fixed at construction.
 * Native video uses a managed video session. Other ads use a plain video session around the web
 * view, with the activity's layout registered as a friendly obstruction. startiASSession must run
 * before the event methods, which use the managed session without a null check. Every method
 * checks the manifest flag again on each call. Most session calls are posted to the web view, so
 * they run on the UI thread in the order they were posted.
 */
package com.pelmevex.android.service.viewability;

import com.integralads.avid.library.pelmevex.session.AvidAdSessionManager;
import com.integralads.avid.library.pelmevex.session.AvidManagedVideoAdSession;
import com.integralads.avid.library.pelmevex.session.AvidVideoAdSession;
import com.integralads.avid.library.pelmevex.session.ExternalAvidAdSessionContext;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

public class iAS {

    private AvidVideoAdSession avidVideoAdSession;
    private AvidManagedVideoAdSession avidManagedVideoAdSession;
    private AdViewActivity adViewActivity;
    /**
     * Picks one of the two session types for the object's whole life. When it is false, the
     * native-only event methods do nothing.
     */
    private boolean isNativeVideo;
    /**
     * Set by iAsVideoStartedEvent and never cleared, so the video-start event is recorded at most
     * once per instance.
     */
    private boolean videoStarted;


    public iAS(AdViewActivity adViewActivity, boolean isNativeVideo) {
        this.adViewActivity = adViewActivity;
        this.isNativeVideo = isNativeVideo;
    }

    /**
     * This will check if iAS is enabled in the developer manifest
     */
    public static boolean isiASEnabled() {
        return PelmeVexService.getManifestManager().getManifest().getDeveloper().getIas();
    }

    /**
     * Start an iAS session
     */
    public void startiASSession() {
        if (isiASEnabled()) {
            // The context is final so that the posted Runnable can capture it.
            final ExternalAvidAdSessionContext avidAdSessionContext = new ExternalAvidAdSessionContext("1.8.2002", true);
            if (isNativeVideo) {
                // In native mode the managed session is created inside a posted Runnable, so
                // avidManagedVideoAdSession stays null until the UI thread runs it. The loaded and
                // started events are recorded right after the view is registered.
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        avidManagedVideoAdSession = AvidAdSessionManager.startAvidManagedVideoAdSession(adViewActivity.getApplicationContext(), avidAdSessionContext);
                        avidManagedVideoAdSession.registerAdView(adViewActivity.getWebView(), adViewActivity);
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdLoadedEvent(); // Custom AdLoaded event
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdStartedEvent(); // Custom AdStarted event
                    }
                });
            } else {
                Loggy.adViewGroup("AVID IAS");
                // The plain session starts at once on the caller's thread, unlike the native path.
                avidVideoAdSession = AvidAdSessionManager.startAvidVideoAdSession(adViewActivity, avidAdSessionContext);
                avidVideoAdSession.registerAdView(adViewActivity.getWebView(), adViewActivity);
                avidVideoAdSession.registerFriendlyObstruction(adViewActivity.getRelativeLayout());
            }
        }
    }


    /**
     * Record an Opt In event with iAS
     */
    public void recordOptIn() {
        if (isiASEnabled()) {
            // The ready event goes through the deferred listener of the plain session only. In
            // native mode avidVideoAdSession stays null, so the Runnable only logs.
            adViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Loggy.adViewGroup("AVID IAS2");
                if (avidVideoAdSession != null) {
                    avidVideoAdSession.getAvidDeferredAdSessionListener().recordReadyEvent();
                }
                }
            });
        }
    }

    /**
     * End iAS session
     */
    public void stopiASSession() {
        if (isiASEnabled()) {
            if(isNativeVideo){
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        // The stopped and user-close events are recorded before endSession ends
                        // the same session.
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdStoppedEvent();
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdUserCloseEvent();
                        avidManagedVideoAdSession.endSession();
                    }});
            }else{
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (avidVideoAdSession != null) {
                    avidVideoAdSession.endSession();
                }
                }});
            }
        }
    }

    public void iASResumeEvent() {
        if (isiASEnabled() && isNativeVideo) {
            // Unlike the other event methods, this call is not posted; it uses the session on the
            // caller's thread.
            avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdPlayingEvent();
        }
    }

    public void iASPauseEvent() {
        if (isiASEnabled() && isNativeVideo) {
            adViewActivity.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    if (avidManagedVideoAdSession.getAvidVideoPlaybackListener() != null) {
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdPausedEvent();
                    }
                }
            });
        }
    }

    public void iAsVideoStartedEvent() {
        if (isiASEnabled() && !videoStarted && isNativeVideo) {
            // The flag is set before posting, so a second call made before the first Runnable runs
            // is still dropped.
            videoStarted = true;
            adViewActivity.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdVideoStartEvent(); // Custom AdVideoStart event
                }
            });
        }
    }

    public void iASClickEvent() {
        if (isiASEnabled() && isNativeVideo) {
            adViewActivity.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdClickThruEvent();
                }
            });
        }
    }

    public void iASCompletionEvent() {
        if (isiASEnabled() && isNativeVideo) {
            adViewActivity.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdCompleteEvent();
                }
            });
        }
    }

}

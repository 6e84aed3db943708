package com.pelmevex.android.properties;

import android.content.Context;

import java.util.UUID;

/**
 * The App class holds what the library knows of the app that loads it: its id on the ad server,
 * its package, and the session that this process started.
 */
public class App
{
    private static App app = null;
    private String appId;
    private String bundle;
    private String sessionId;
    private boolean trackLatLon = true;

    public synchronized static App getInstance() {
        if (app == null) {
            app = new App();
        }
        return app;
    }

    /**
     * A new session id is made on the first call only, so it lasts as long as the process.
     */
    public void setAppProperties(Context context, String appId)
    {
        this.appId = appId;
        this.bundle = context.getPackageName();
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    /**
     * False once the server says the device may not be tracked; lat/lon are then not sent.
     */
    public void canTrackLatLon(boolean canTrack) { this.trackLatLon = canTrack; }

    public boolean isTrackLatLon() { return trackLatLon; }

    public String getAppId() { return appId; }

    public String getBundle() { return bundle; }

    public String getSessionId() { return sessionId == null ? "" : sessionId; }
}

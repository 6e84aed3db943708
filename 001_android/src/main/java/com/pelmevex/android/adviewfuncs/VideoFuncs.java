package com.pelmevex.android.adviewfuncs;

import com.pelmevex.android.service.DisplayHost;

/**
 * The functions that the ad's JavaScript calls on the video player, registered into the
 * ScriptManager under "pelmevex". Each one goes to the view that shows the ad; before a view is
 * set they do nothing.
 */
public class VideoFuncs {
    private static DisplayHost displayHost;

    public static void setDisplayHost(DisplayHost host) {
        displayHost = host;
    }

    public void newPlayer(String url) {
        if (displayHost != null) {
            displayHost.newPlayer(url);
        }
    }

    public void play() {
        if (displayHost != null) {
            displayHost.play();
        }
    }

    public void pause() {
        if (displayHost != null) {
            displayHost.pause();
        }
    }

    public void stop() {
        if (displayHost != null) {
            displayHost.stop();
        }
    }

    public void setFrame(int x, int y, int width, int height) {
        if (displayHost != null) {
            displayHost.setFrame(x, y, width, height);
        }
    }

    public float getCurrentPlaybackTime() {
        return displayHost == null ? 0f : displayHost.getCurrentPlaybackTime();
    }

    public void setControlStyle(int controlStyle) {
        if (displayHost != null) {
            displayHost.setControlStyle(controlStyle);
        }
    }

    public int getControlStyle() {
        return displayHost == null ? 0 : displayHost.getControlStyle();
    }
}

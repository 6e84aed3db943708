package com.pelmevex.android.service;

import java.util.HashMap;

/**
 * What the ad's JavaScript may ask of the view that shows it (AdViewGroup), through DelegateFuncs
 * and VideoFuncs.
 */
public interface DisplayHost {
    void rewardConfirmation();

    void openURL(String url);

    HashMap<String, String> getSession();

    HashMap<String, String> getSocialVars();

    void vibrateDevice(long time);

    void newPlayer(String url);

    void play();

    void pause();

    void stop();

    void setFrame(int x, int y, int width, int height);

    float getCurrentPlaybackTime();

    void setControlStyle(int controlStyle);

    int getControlStyle();
}

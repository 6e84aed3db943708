/*
 * Extends AndroidDelegate and ProxyInterface, so one object handles both directions of the bridge.
 * The added methods cover startup, assets, orientation, moving between background and foreground,
 * player events and closing.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.AndroidDelegate;

import java.util.Map;

import com.pelmevex.android.mdos.ProxyInterface;

/**
 * Interface containing all of the Android to JavaScript callbacks.
 */
public interface JSDelegate extends ProxyInterface, AndroidDelegate {

    Map<String, String> getAssets();

    void start();

    void orientationWillChange();

    /**
     * Carries the new orientation code together with the widths before and after the change.
     */
    void orientationDidChange(int orientation, int fromWidth, int toWidth);

    void applicationDidEnterBackground();

    void applicationWillEnterForeground();

    void playerPlaybackDidFinish();

    void playerPlaybackStateDidChange();

    void playerDurationAvailable();

    void onWillClose();

    void shouldRotateToOrientation(String orientationStr);
}

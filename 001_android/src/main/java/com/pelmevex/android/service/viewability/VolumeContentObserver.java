/*
 * Listens to every change under Settings.System and, on each one, sends the music-stream volume as
 * a fraction to the ad view through setVolumeForJS. Calls to registerService and unregisterService
 * should be paired; both use the application context's content resolver.
 */
package com.pelmevex.android.service.viewability;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.impl.Loggy;

/**
 * Observes system settings changes and passes the current media volume to the ad view
 */
public class VolumeContentObserver extends ContentObserver {
    private AudioManager audioManager;
    private AdViewActivity adViewActivity;

    public VolumeContentObserver(Handler handler, AdViewActivity adViewActivity) {
        super(handler);
        this.adViewActivity = adViewActivity;
        audioManager = (AudioManager) adViewActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns current device volume
     */
    public float currentVolumeRightNow(){
        // The stream volume is divided by the stream's maximum: level 9 of 15 gives 0.6.
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume /= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return currentVolume;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning false leaves out notifications that name this observer as their origin.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume /= 15.0F;
        adViewActivity.setVolumeForJS(currentVolume);
        Loggy.adViewGroup("Volume now " + currentVolume);
    }

    public void registerService() {
        // Passing true for notifyForDescendants makes any change under Settings.System call
        // onChange, not only volume changes, so the same value may be sent again.
        adViewActivity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregisterService() {
        adViewActivity.getApplicationContext().getContentResolver().unregisterContentObserver(this);
    }
}

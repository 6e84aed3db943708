package com.pelmevex.android.service.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Wrapper around a VideoView that will trigger a playback event to trigger when the 
 * respective methods are called.  
 * Specifically:
 * 1.  Starting playback via start trigger a playback started event.
 * 2.  Pausing playback triggers a playback paused event.
 * 3.  Stopping playback triggers a playback stopped event.
 */

public class PelmeVexVideoView extends VideoView {

    /**
     * Optional. When it is null, the overridden methods only call the VideoView behaviour.
     */
    private PlaybackListener playbackListener;

    public PelmeVexVideoView(Context context) {
        super(context);
    }

    public PelmeVexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelmeVexVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlaybackListener (PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void start() {
        // The listener is told only after the VideoView call has returned.
        super.start();
        if (playbackListener != null) {
            playbackListener.onPlaybackStarted();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playbackListener != null) {
            playbackListener.onPlaybackPaused();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        if (playbackListener != null) {
            playbackListener.onPlaybackStopped();
        }
    }

    // Reports a forward or backward seek, relative to the current position, before seeking.
    @Override
    public void seekTo(int msec) {
        // Compares against the current position before the seek. An equal position fires no event.
        if (playbackListener != null) {
            if (msec > getCurrentPosition()) {
                playbackListener.onSeekForwardStarted();
            } else if (msec < getCurrentPosition()){
                playbackListener.onSeekBackwardStarted();
            }
        }
        super.seekTo(msec);
    }
}

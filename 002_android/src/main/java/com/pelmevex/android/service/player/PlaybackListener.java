package com.pelmevex.android.service.player;

/**
 * Listener interface providing hooks for playback related directives.  These should be
 * implemented by clients interested in payback coordination.
 * 
 * Correspond to the following playback directives:
 * 1.  start 
 * 2.  pause
 * 3.  stopPlayback
 * 4.  seekTo
 */

public interface PlaybackListener {

    /**
     * PelmeVexVideoView calls each method after the matching VideoView call, except the seek
     * calls, which come before it.
     */
    public void onPlaybackStarted();
    public void onPlaybackPaused();
    public void onPlaybackStopped();
    public void onSeekForwardStarted();
    public void onSeekBackwardStarted();
    public void onSeekStopped();
}

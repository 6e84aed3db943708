/*
 * Callbacks for playback start, pause, stop, and for seeking starting or stopping.
 */
package com.pelmevex.android.player;

public interface PlaybackListener
{
     void onPlaybackStarted();
     void onPlaybackPaused();
     void onPlaybackStopped();
     void onSeekForwardStarted();
     void onSeekBackwardStarted();
     void onSeekStopped();
}

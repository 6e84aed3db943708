package com.pelmevex.android.service.player;

/**
 * Constants defining possible playback states of the Player.
 */

public interface PlaybackState {

    /**
     * Plain int constants shared with Player, which starts in STOPPED. playbackStateToString needs
     * a new case when a value is added here.
     */
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int INTERRUPTED = 3;
    public static final int SEEKING_FORWARD = 4;
    public static final int SEEKING_BACKWARD = 5;

}

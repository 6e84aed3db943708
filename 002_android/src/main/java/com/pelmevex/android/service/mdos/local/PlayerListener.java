/*
 * Receives the commands a Player forwards. currentPlaybackTime reports milliseconds, which Player
 * divides by 1000 to get seconds.
 */
package com.pelmevex.android.service.mdos.local;

public interface PlayerListener {
    public void play();

    public void pause();
    
    public void stop();

    public void setFullscreen();
    
    public void setControlStyle(int style);
    
    public void setFrame(int x, int y, int width, int height);
    
    public int currentPlaybackTime();
}

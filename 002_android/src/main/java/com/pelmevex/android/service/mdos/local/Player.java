/*
 * Holds the state of one video player: its URL, frame, duration, playback time, playback state and
 * control style. Play, pause and stop go to an attached PlayerListener when one is set; without
 * one, the Player records the resulting state itself. Fields are volatile so values written on one
 * thread are seen on others. Times are stored as integer milliseconds and reported as float
 * seconds.
 */
package com.pelmevex.android.service.mdos.local;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PlaybackState;

public class Player {

	// control style values shared with the JS player API
	private static final int CONTROL_STYLE_DEFAULT = 1;
	/**
	 * Stored by setFullscreen whether or not a listener is attached.
	 */
	private static final int CONTROL_STYLE_FULLSCREEN = 2;

	private final PelmeVexService context;
	private final String url;
    private volatile PlayerListener listener;
    private volatile int x;
    private volatile int y;
    private volatile int width;
    private volatile int height;
    private volatile int duration;
    private volatile int currentPlaybackTime;
    private volatile int playbackState;
    private volatile int controlStyle;
    /**
     * Turns stored milliseconds into seconds, so a duration of 2500 is returned by duration() as
     * 2.5.
     */
    private static final int TIME_FACTOR = 1000;
    public Player(PelmeVexService context, String url) {
		this.context = context;
		this.url = url;
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		duration = 0;
		currentPlaybackTime = 0;
		playbackState = PlaybackState.STOPPED;
		controlStyle = CONTROL_STYLE_DEFAULT;
	}

	public String getUrl() {
		return url;
	}
	
	public void setlistener(PlayerListener listener){
		this.listener = listener;
	}
	
	public void play(){
		Loggy.player("play()");
		// With a listener attached, playbackState is not changed here; it changes only through
		// setPlaybackState. The same holds for pause and stop.
		if (listener != null) {
			listener.play();
		}else {
			playbackState = PlaybackState.PLAYING;
		}
		
	}
	
	public void pause(){
		Loggy.player("pause()");
		if (listener != null) {
			listener.pause();
		}else{
			playbackState = PlaybackState.PAUSED;
		}
	}
	
	public void stop(){
		Loggy.player("stop()");
		if (listener != null) {
			listener.stop();
		}else {
			playbackState = PlaybackState.STOPPED;
		}
	}
	
	public void setFullscreen(){
		Loggy.player("setFullscreen()");
		if (listener != null) {
			listener.setFullscreen();
		}
		controlStyle = CONTROL_STYLE_FULLSCREEN;
	}

	/**
	 * Unlike play, pause and stop, the style is stored even when a listener takes the call, so
	 * getControlStyle returns the last requested style.
	 */
	public void controlStyle(int style){
		if (listener != null) {
			listener.setControlStyle(style);
		}
		controlStyle = style;
	}
	
	public int getControlStyle() {
		return controlStyle;
	}
	
	public void setPlaybackState(int state){
		playbackState = state;
	}
	
	private String playbackStateToString(int state) {
		switch (state) {
		case PlaybackState.STOPPED:
			return "Stopped";
		case PlaybackState.PLAYING:
			return "Playing";
		case PlaybackState.PAUSED:
			return "Paused";
		case PlaybackState.INTERRUPTED:
			return "Interrupted";
		case PlaybackState.SEEKING_FORWARD:
			return "Seeking forward";
		case PlaybackState.SEEKING_BACKWARD:
			return "Seeking backward";
		}
		// Unknown codes fall through to their number, so a state of 7 logs as "7".
		return "" + state;
	}
	
	public int playbackState(){
		Loggy.player("playbackState(): " + playbackStateToString(playbackState));
		return playbackState;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public float duration(){
		// The log uses integer division, so 2500 logs as 2 while the returned value is 2.5.
		Loggy.player("duration():" + duration/TIME_FACTOR);
		return duration/(float)TIME_FACTOR;
	}
	
	public float currentPlaybackTime(){
		if (listener != null) {
			// The listener's value is cached in the field, so after the listener is detached the
			// last value read is still returned.
			currentPlaybackTime = listener.currentPlaybackTime();
			Loggy.player("currentPlaybackTime(" + currentPlaybackTime/(float)TIME_FACTOR +")");
			return currentPlaybackTime/(float)TIME_FACTOR;
		}else{
			Loggy.player("currentPlaybackTime((" + currentPlaybackTime/(float)TIME_FACTOR +"))");
			return currentPlaybackTime/(float)TIME_FACTOR;
		}
	}
	
	/**
	 * Moves the playback time to the full duration, as at the end of playback.
	 */
	public void setEndPlaybackTime() {
		currentPlaybackTime = duration;
	}
	
	public int getCurrentPlaybackTime() {
		return currentPlaybackTime;
	}

	/**
	 * Stores the frame before forwarding it; without a listener the values are only kept for the
	 * getters.
	 */
	public void _setFrame(int x, int y, int width, int height){
		Loggy.player("setFrame(" + x + ", " + y + ", " + width + ", " + height+")");
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		if (this.listener != null) {
			this.listener.setFrame(this.x, this.y, this.width, this.height);
		}
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

package com.pelmevex.android;

/**
 * Screen orientation as the ad's JavaScript receives it: getValue() is the number it is sent as.
 */
public enum Orientation {
	PORTRAIT(0), LANDSCAPE(1);

	private final int value;

	Orientation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

package com.pelmevex.android.api;

import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Callbacks from the ad service. Each ad event passes the AdState of the ad it concerns.
 */
public interface PelmeVexAPIListener {
	/**
	 * Called when an ad is ready to launch.
	 */
	public abstract void onAdDidLoad(AdState state);

	/**
	 * Called when a pre-load of an ad fails.
	 */
	public abstract void onAdDidFail( AdState state );

	/**
	 * Called when an ad has been closed.
	 */
	public abstract void onAdClosed( AdState state, boolean clickedin, HashMap<String, String> excludeAds);

	/**
	 * Called when service has been successfully initialized.
	 */
	public abstract void onServiceStarted();
}

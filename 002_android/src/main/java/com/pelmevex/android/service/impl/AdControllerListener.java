package com.pelmevex.android.service.impl;

import java.util.HashMap;

/**
 * Listens to events from ad controller
 */
public class AdControllerListener {

	/**
	 * The ad loaded, but it is not yet known whether it can be shown.
	 */
	public void onAdDidLoad() {

	}

	/**
	 * Loading or displaying the ad failed.
	 */
	public void onAdDidFail() {

	}

	/**
	 * Ad is loaded, we are ready to show UI.
	 */
	public void onAdReady() {

	}

	/**
	 * User is seeing the ad right now.
	 */
	public void onAdShow() {

	}

	/**
	 * User just closed the ad.
	 */
	public void onAdClose() {

	}

	/**
	 * Sent just before the ad is cleaned up, hanging on to a reference is
	 * not recommended as the underlying object may or may not be in a safe
	 * state.
	 */
	public void onAdWillCleanup() {

	}
	
	/**
	 * The ad is being unloaded.
	 */
	public void onAdDestroy() {

	}
	
	/**
	 * Called when the reward for the ad is confirmed.
	 * 
	 * @param rewards reward data for the ad.
	 **/
	public void onRewardConfirmation(HashMap<String, String> rewards) {
			
	}
}

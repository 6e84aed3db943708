/*
 * Receives a Delegate's ready, new-player and reward-confirmation events.
 */
package com.pelmevex.android.service.impl;

public interface DelegateListener {
	
	public void onDelegateReady(Delegate d);

	public void onNewPlayer(String url);
	
	public void onRewardConfirmation();
	
}

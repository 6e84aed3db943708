package com.pelmevex.android.api;

/**
 * Events that ManifestLoader and the ad states report to the core, each for one zone.
 */
public interface IAdEventsListener {
	void onStarted(String initUrl);

	void onAdReady(String aZone);

	void onAdUnavailable(String aZone);

	void onAdShown(String aZone);

	void onAdClicked(String aZone);

	void onAdClosed(String aZone);

	void onAdRewardConfirmation(String aZone);
}

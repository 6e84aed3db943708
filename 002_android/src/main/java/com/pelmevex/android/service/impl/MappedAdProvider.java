/*
 * Provider for the "mapped" ad source: the zone selects a URL from the source's zone map, and that
 * URL's content is the ad.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.MappedAdSource;

/**
 * Fetches the ad that the manifest maps to the zone.
 */
public class MappedAdProvider extends AdProviderBase<MappedAdSource> {
	@Override
	public String getAd(String code, String zone) {
		String url = getUrl(code, zone);
		// No extra headers are sent; a zone missing from the map gives null without any request.
		return url == null ? null : retrieve(url, null);
	}

	@Override
	public String getUrl(String code, String zone) {
		if (props == null) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}
		// Null for a zone that has no entry in the manifest's zone_map.
		return props.getUrlForZone(zone);
	}

	@Override
	public String getLogicalUrl(String code, String zone) {
		return getUrl(code, zone);
	}
}

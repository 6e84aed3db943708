/*
 * Declares how ad source providers are looked up: the default one, one by creative id within a
 * Manifest, or one by source type. It also declares calls that fetch an ad or build its URL for a
 * given source type.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;

public interface AdSourceManager {

	AdSourceProvider getDefaultProvider();
	AdSourceProvider getAdProviderByCreativeId(Long creativeId, Manifest m);
	AdSourceProvider getAdProviderBySourceType(String sourceType);

	String getAd(String sourceType, String adCallUri, String adCallRequestArgs);
	void setAdSourceProperties(AdSource adSource);
	String getUrlForAdSource(String type, String adCallUri, String adCallRequestArgs);
}

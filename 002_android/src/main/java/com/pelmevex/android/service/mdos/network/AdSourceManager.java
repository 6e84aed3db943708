/*
 * Chooses an AdSourceProvider by source type, by creative id within a Manifest, or as a default.
 * It also fetches ads or builds ad URLs from an endpoint, targets and an asset string.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;

public interface AdSourceManager {

	public AdSourceProvider   getAdProviderBySourceType(final String type);

	public AdSourceProvider   getDefaultProvider();

	public AdSourceProvider   getAdProviderByCreativeId(Long creativeId, Manifest manifest);

	public String getAd(final String endpoint, final String targets, final String asset);

	public void setAdSourceProperties(AdSource adSource);
	
	public String getUrlForAdSource(final String endpoint, final String targets, final String asset); 
}

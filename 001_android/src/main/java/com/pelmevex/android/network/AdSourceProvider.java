/*
 * A per-type provider that fetches ads and builds plain and logical URLs, configured with an ad
 * source of type T.
 */
package com.pelmevex.android.network;

public interface AdSourceProvider<T> {

	String getAd(String adCallUri, String adCallRequestArgs);
	String getUrl(String adCallUri, String adCallRequestArgs);
	String getLogicalUrl(String adCallUri, String adCallRequestArgs);
	void setAdSourceProperties(T adSource);
}

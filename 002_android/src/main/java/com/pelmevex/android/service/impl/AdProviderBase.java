/*
 * Base for ad source providers: keeps the last properties set, for subclasses, and fetches URIs
 * with headers via Fetcher.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.Map;

public abstract class AdProviderBase<T> implements AdSourceProvider<T> {
	
	protected T props = null;

	@Override
	public void setAdSourceProperties(T props) {
		this.props = props;
	}
	
	public String retrieve(String uri, Map<String, String> headers) {
		return Fetcher.get(uri, headers);
	}

}

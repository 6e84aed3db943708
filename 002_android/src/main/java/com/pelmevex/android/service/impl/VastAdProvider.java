/*
 * Provider for VAST sources: getUrl builds the request URL from the source's ad call URI and args,
 * and getAd fetches it with the source's ad call headers.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.trackers.Macros;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Fetches a VAST document from the ad source's ad call URI, its request args added as query
 * parameters with macros expanded.
 */
public class VastAdProvider extends AdProviderBase<VastAdSource> {
	@Override
	public String getAd(String code, String zone) {
		String url = getUrl(code, zone);
		// props is not null here, because getUrl returns null whenever it is unset.
		return url == null ? null : retrieve(url, props.getAdCallHeaders());
	}

	@Override
	public String getUrl(String code, String zone) {
		if (props == null || props.getAdCallUri() == null) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}
		StringBuilder url = new StringBuilder(props.getAdCallUri());
		Map<String, String> args = props.getAdCallRequestArgs();
		if (args != null) {
			char separator = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> arg : args.entrySet()) {
				// An arg value that is a key in the macro map is replaced by that macro's value;
				// any other value is sent as written. Keys are not encoded, values are
				// URL-encoded, so "a b" becomes "a+b".
				Object value = Macros.getInstance().macros.get(arg.getValue());
				String text = value == null ? arg.getValue() : value.toString();
				try {
					url.append(separator).append(arg.getKey()).append('=').append(URLEncoder.encode(text, "UTF-8"));
				} catch (Exception e) {
					// A single failed encoding discards the whole URL, so getAd fetches nothing.
					return null;
				}
				separator = '&';
			}
		}
		return url.toString();
	}

	@Override
	public String getLogicalUrl(String code, String zone) {
		return getUrl(code, zone);
	}
}

/*
 * Two HTTP helpers for the providers and workflows. get makes a one-off GET and reports every
 * failure as null, so callers only test for null. mediationPost forwards to MediationService, and
 * its exceptions reach the caller.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.network.MediationService;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.MediationResponse;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Plain HTTP calls of the service: GETs through org.apache.http, and the mediation POST.
 */
public class Fetcher {

	/**
	 * Returns the body of a 200 answer, or null for any other status or a failure.
	 */
	public static String get(String uri, Map<String, String> headers) {
		// A new client is made for each call, and the finally block shuts its connection manager
		// down, so no connection outlives the call on success, on a non-200 status or on an
		// exception.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(uri);
			if (PelmeVexService.getUserAgent() != null) {
				get.setHeader("User-Agent", PelmeVexService.getUserAgent());
			}
			// These headers are set after the User-Agent and setHeader replaces earlier values, so
			// a "User-Agent" entry in headers overrides the service's one.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					get.setHeader(header.getKey(), header.getValue());
				}
			}
			HttpResponse response = client.execute(get);
			// The body is read whatever the status; for a non-200 answer only the status line is
			// logged and the body is dropped.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				Loggy.adsource("GET " + uri + " answered " + response.getStatusLine());
				return null;
			}
			return body;
		} catch (Exception e) {
			Loggy.adsource("GET " + uri + " failed", e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static MediationResponse mediationPost(String uri, JSONObject json, Context context) throws Exception {
		return MediationService.getMediationResponse(uri, json);
	}
}

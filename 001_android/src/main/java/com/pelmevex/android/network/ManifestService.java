/*
 * Downloads two manifest documents over HTTP and returns the parsed JSON. On any failure it logs
 * through Loggy and returns null instead of throwing. canTrackID sends a GET to baseURL followed
 * directly by appID. downloadManifest writes the ManifestRequest built from the Context as the
 * body to baseURL/appID and, on status 200, also stores the address from the response headers
 * through PelmeVexService.
 */
package com.pelmevex.android.network;

import android.content.Context;

import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.manifest.ManifestRequest;
import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ManifestService extends PelmeVexNetworkService {

	public ManifestService() { }

	/**
	 * The app id is appended with no separator, so baseURL must already end with one; for example,
	 * base "x/init/" and id "42" give "x/init/42".
	 */
	public static JSONObject canTrackID(String baseURL, String appID, Context c)
	{
		JSONObject init					= null;

		try {
			URL url = new URL(baseURL+appID);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try
			{

				urlConnection.setRequestProperty("User-Agent", Device.getInstance().getUserAgent());
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				init= new JSONObject(Utils.convertStreamToString(inputStream));
			} finally 
			{
				urlConnection.disconnect();
			}
		}
		catch (Exception e){
			Loggy.manifest("Failed to download initmanifest: ",e);
		} 

		return init;
	}

	public static JSONObject downloadManifest(String baseURL, String appID, Context c) {

		JSONObject manifest 			= null;

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(baseURL+"/"+appID);
			urlConnection = (HttpURLConnection) url.openConnection();
			setHeadersForConnection(urlConnection);

			ManifestRequest manifestRequest = new ManifestRequest(c);
			String manifestRequestString = manifestRequest.toString();
			writeStream(urlConnection, manifestRequestString);

			// Any status other than 200 returns null without reading the body.
			if (urlConnection.getResponseCode() == 200) 
			{
				manifest = new JSONObject(readStream(urlConnection));
				// The address from the response headers is stored for Macros only after a
				// successful download.
				getLocationFromHeaders(urlConnection);
			}
			urlConnection.disconnect();

		} catch (Exception e){
			Loggy.manifest("Failed to download manifest: ",e);
			// The null check covers failures in new URL or openConnection, which happen before a
			// connection exists.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return manifest;
	}

	/**
	 * Parses the response headers into a new Address, which replaces the one held by
	 * PelmeVexService.
	 */
	private static void getLocationFromHeaders(HttpURLConnection urlConnection)
	{
		Address addr=new Address();
		addr.parseHeaders(urlConnection);
		PelmeVexService.setAddress(addr);
	}
}

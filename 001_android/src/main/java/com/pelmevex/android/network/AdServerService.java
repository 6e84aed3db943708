/*
 * Fetches an ad with a plain GET that sends the device user agent, and returns the whole response
 * body as a string.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdServerService {
	/**
	 * Any failure propagates to the caller, including an error status, which makes getInputStream
	 * throw. The connection is disconnected in finally either way.
	 */
	public static String getAdFromAdServer(String adServerURL) throws Exception
	{
		String response="";
		URL url = new URL(adServerURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try 
		{
			urlConnection.setRequestProperty("User-Agent", Device.getInstance().getUserAgent());
			InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
			response=Utils.convertStreamToString(inputStream);

		} finally {
			urlConnection.disconnect();
		}

		return response;
	}
}

package com.pelmevex.android.network;

import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * What the JSON services share: a JSON POST with the device's User-Agent, and reading the answer,
 * gzip or not.
 */
public class PelmeVexNetworkService {

	protected static void setHeadersForConnection(HttpURLConnection urlConnection) throws Exception
	{
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		if (Device.getInstance().getUserAgent() != null)
		{
			urlConnection.setRequestProperty("User-Agent", Device.getInstance().getUserAgent());
		}
	}

	protected static void writeStream(HttpURLConnection urlConnection, String body) throws Exception
	{
		OutputStream out = urlConnection.getOutputStream();
		try
		{
			out.write(body.getBytes("UTF-8"));
		} finally
		{
			out.close();
		}
	}

	/**
	 * Reads the body of any status; an error status has its body in the error stream.
	 */
	protected static String readStream(HttpURLConnection urlConnection) throws Exception
	{
		InputStream in = urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
		if (in == null)
		{
			return "";
		}
		in = new BufferedInputStream(in);
		if (isGzipped(urlConnection))
		{
			in = new GZIPInputStream(in);
		}
		return Utils.convertStreamToString(in);
	}

	protected static boolean isGzipped(HttpURLConnection urlConnection)
	{
		return "gzip".equalsIgnoreCase(urlConnection.getContentEncoding());
	}
}

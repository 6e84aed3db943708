/*
 * Performs the mediation ad call and downloads VAST documents. getMediationResponse writes the
 * request JSON as the body, reads the reply, and parseResponse turns it into a MediationResponse
 * with a status and an optional payload stream. getVastStream downloads a VAST document, unzips it
 * when isGzipped reports gzip, and returns it fully buffered in memory. Both disconnect in finally
 * and let exceptions reach the caller.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.workflow.MediationResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class MediationService extends PelmeVexNetworkService {

	public MediationService() { }
	
	public static MediationResponse getMediationResponse(String uri, JSONObject json) throws Exception
	{
		MediationResponse mediationResponse = new MediationResponse();
		URL url = new URL(uri);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			setHeadersForConnection(urlConnection);

			writeStream(urlConnection, json.toString());
			String response = readStream(urlConnection);
			parseResponse(response, mediationResponse, urlConnection);
		}
		finally 
		{
			urlConnection.disconnect();
		}
		return mediationResponse;
	}
	
	private static void parseResponse(String response, MediationResponse mediationResponse, HttpURLConnection urlConnection) throws Exception
	{
		/*
		 * ad_call returns json
		 * get status from json
		 * if code is not 200, no payload
		*/
		
		JSONObject jsonPOST 	= new JSONObject(response);
		// Status is recorded before the response code is checked, so an error reply still carries
		// its Status, or an empty string when there is none. The body is parsed as JSON first, so
		// a non-JSON reply throws JSONException before any status is set.
		if (jsonPOST.has("Status"))
		{
			String status = jsonPOST.getString("Status");
			mediationResponse.setStatus(status);
		}
		else
		{
			mediationResponse.setStatus("");
		}
		if (urlConnection.getResponseCode() != 200) 
		{
			mediationResponse.setPayload(null);
			return;
		}
				
		if (jsonPOST.has("Payload"))
		{
			String payload= jsonPOST.getString("Payload");
			// A missing payload, an empty one or the literal text "null" all leave the payload
			// null. Any other payload has its UTF-8 bytes wrapped in a new stream.
			if(payload.equals("null")||payload.isEmpty())
			{
				mediationResponse.setPayload(null);	
				return;
			}
			InputStream stream = new ByteArrayInputStream(payload.getBytes("UTF-8"));
			mediationResponse.setPayload(stream);
		}
		else
		{
			mediationResponse.setPayload(null);	
		}
	}

	public static InputStream getVastStream(String vastURL, Map<String, String> headers) throws Exception 
	{
		// headers are not sent with the request
		
		InputStream inputStream 		= null;

		URL url = new URL(vastURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try 
		{
			urlConnection.setRequestProperty("User-Agent", Device.getInstance().getUserAgent());
			inputStream = new BufferedInputStream(urlConnection.getInputStream());

			// A code other than 200 becomes an exception carrying the URL and the code.
			if (urlConnection.getResponseCode() != 200) 
			{
				throw new Exception(vastURL+" failed to download. HttpResponse: "+urlConnection.getResponseCode());
			}
			
			if (isGzipped(urlConnection))
			{
				inputStream = new GZIPInputStream(inputStream);
			}
			
			// The whole body is copied into a byte array, so the returned stream stays readable
			// after disconnect closes the connection.
			byte[] temp = Utils.toByteArray(inputStream);
			inputStream = new ByteArrayInputStream( temp );
		} finally 
		{
			urlConnection.disconnect();
		}

		return inputStream;
	}
}

/*
 * Reads a VAST ad source from a manifest entry. Base fields come from AdSource, followed by the
 * call URI, request arguments, headers and any extra call parameters for the current device type.
 * toJSON writes back the URI and any non-empty argument and header maps on top of the base fields,
 * but not the extra parameters or the payload, so a write-then-read round trip drops them.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.properties.Device;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAdSource extends AdSource {

	private static final long serialVersionUID = 119446177512073790L;
	private String adCallUri;
	private Map<String, String> adCallRequestArgs;
	private Map<String, String> adCallHeaders;
	private Map<String, AdCallParams> extraAdCallParams;
	public static final String TYPE				= "vast";
	
	/**
	 * Stays null until setPayload is called; read never fills it.
	 */
	private InputStream payload 		= null;
	
	public VastAdSource() 
	{
		super(TYPE);
	}
	
	public void setAdCallUri(String adCallUri)
	{
		this.adCallUri = adCallUri;
	}
	
	public String getAdCallUri() 
	{
		return adCallUri;
	}
	
	public Map<String, String> getAdCallRequestArgs() 
	{
		return adCallRequestArgs;
	}
	
	public Map<String, String> getAdCallHeaders() 
	{
		return adCallHeaders;
	}

	public Map<String, AdCallParams> getExtraAdCallParams()
	{
		return this.extraAdCallParams;
	}
	
	public void setPayload(InputStream payload)
	{
		this.payload = payload;
	}
	
	public InputStream getPayload()
	{
		return payload;
	}
	
	@Override
	public void read (JSONObject json) throws JSONException {
		// Base fields are read first. Each optional key below replaces its field only when
		// present, so an absent key keeps the earlier value.
		super.read(json);
		if (json.has("ad_call_uri"))
		{
			this.adCallUri = json.getString("ad_call_uri");
		} 
		if (json.has("ad_call_request_args")) 
		{
			adCallRequestArgs = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_request_args");
			JSONArray a = o.names();
			if (a != null) 
			{
				for (int i = 0; i < a.length(); i++) 
				{
					String key = a.getString(i);
					String value = o.getString(key);
					adCallRequestArgs.put(key, value);
				}
			}
		}
		if (json.has("ad_call_headers")) 
		{
			adCallHeaders = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_headers");
			JSONArray a = o.names();
			if (a != null)
			{
				for (int i = 0; i < a.length(); i++)
				{
					String key = a.getString(i);
					String value = o.getString(key);
					adCallHeaders.put(key, value);
				}
			}
		}

		// The device type is looked up once and compared with each entry's device value.
		String deviceTypeName = Device.getInstance().getDeviceType();
		if (json.has("additional_ad_call_params"))
		{
			// The map is created whenever the key is present, so if no entry matches this device
			// it ends up empty rather than null.
			this.extraAdCallParams = new HashMap<String, AdCallParams>();
			JSONArray ja=json.getJSONArray("additional_ad_call_params");
			for (int i=0; i<ja.length(); i++)
			{
				JSONObject o=ja.getJSONObject(i);
				// Entries without a device, or for another device type, are skipped.
				if (o.has("device"))
				{
					AdCallParams param = new AdCallParams();
					String device=o.getString("device");
					if (device.equals(deviceTypeName))
					{
						JSONArray names = o.names();
						if (names != null)
						{
							for (int j = 0; j < names.length(); j++)
							{
								String key = names.getString(j);
								String value = o.getString(key);
								// Every other key of a matching entry becomes a parameter, and the
								// device key itself is left out. For example,
								// {"device":"X","w":"300"} on device type X gives X -> {w=300}.
								if (!key.equals("device"))
								{
									param.Add(key, value);
								}
							}
						}
						// Entries are keyed by device name, so a later matching entry for the same
						// device replaces an earlier one.
						this.extraAdCallParams.put(device, param);
					}
				}

			}
		}


	}
	
	@Override
	public void toJSON (JSONObject json) throws JSONException 
	{
		super.toJSON(json);

		if (adCallUri != null)
		{
			json.put("ad_call_uri", adCallUri);
		}
		// Empty maps are not written, so an empty ad_call_request_args object that was read in
		// comes back without the key.
		if (adCallRequestArgs != null && adCallRequestArgs.size() > 0)
		{
			JSONObject o = new JSONObject();
			for(Map.Entry<String, String> kv : adCallRequestArgs.entrySet())
			{
				o.put(kv.getKey(), kv.getValue());
			}

			json.put("ad_call_request_args", o);
		}
		if (adCallHeaders != null && adCallHeaders.size() > 0) 
		{
			JSONObject o = new JSONObject();
			for(Map.Entry<String, String> kv : adCallHeaders.entrySet())
			{
				o.put(kv.getKey(), kv.getValue());
			}

			json.put("ad_call_headers", o);
		}

	}

}

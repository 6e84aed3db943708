/*
 * Holds a mediation ad source read from manifest JSON and turns its request arguments into either
 * a JSON request body or a query string. read fills the URI, call method, argument and header maps
 * and keeps the raw JSON text. getJson resolves argument values through the shared Macros
 * singleton into a new object, while replaceMapMacros resolves them in place, so calling
 * replaceMapMacros before getURL puts resolved values into the URL. read sets the mediation
 * workflow flag when ad_call_uri is present, and the setter can override it later.
 */
package com.pelmevex.android.manifest;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationSource extends AdSource implements Serializable{

	private static final long serialVersionUID = 7526471155622776147L;
	/**
	 * Stays null until read finds ad_call_uri; while null, read leaves mediationWorkflow unset and
	 * getJson and getURL use it as is.
	 */
	private String adCallUri = null;
	private String call_method;
	private Map<String, String> adCallRequestArgs;
	private Map<String, String> adCallHeaders;
	public static String TYPE		= "mediation";
	/**
	 * Raw text of the last JSON object passed to read, returned unchanged by getJSONObject.
	 */
	private String jsonObj;
	private boolean mediationWorkflow;
	public String getAdCallUri() 
	{
		return adCallUri;
	}
	
	public String getCall_method()
	{
		return call_method;
	}
	
	public Map<String, String> getAdCallRequestArgs()
	{
		return adCallRequestArgs;
	}
	
	public Map<String, String> getAdCallHeaders() 
	{
		return adCallHeaders;
	}
	
	public String getJSONObject() 
	{
		return this.jsonObj;
	}

	@Override
	public void read(JSONObject json) throws JSONException 
	{
		jsonObj = json.toString();
		if (json.has("ad_call_uri")) 
		{
			this.adCallUri = json.getString("ad_call_uri");
		}
		if (json.has("call_method"))
		{
			this.call_method = json.getString("call_method");
		}
		if (json.has("ad_call_request_args")) 
		{
			// Each map is created only when its key is present, so an absent key leaves it null
			// while an empty object gives an empty map.
			this.adCallRequestArgs = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_request_args");
			JSONArray a = o.names();
			if (a != null) 
			{
				for (int i = 0; i < a.length(); i++) 
				{
					String key = a.getString(i);
					String value = o.getString(key);
					this.adCallRequestArgs.put(key, value);
				}
			}
		}
		if (json.has("ad_call_headers")) 
		{
			this.adCallHeaders = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_headers");
			JSONArray a = o.names();
			if (a != null) 
			{
				for (int i = 0; i < a.length(); i++) 
				{
					String key = a.getString(i);
					String value = o.getString(key);
					this.adCallHeaders.put(key, value);
				}
			}
		}

		// read only ever raises the flag and never clears it, so a later read without ad_call_uri
		// keeps an earlier true value.
		if (this.adCallUri != null)
		{
			this.mediationWorkflow=true;
		}

	}
	/**
	 * Builds the request body from the arguments plus an adUri entry. When there are no arguments
	 * it returns an empty object without adUri.
	 */
	public JSONObject getJson() throws JSONException
	{
		JSONObject o=new JSONObject(); 
		if (this.adCallRequestArgs!=null && this.adCallRequestArgs.size()>0)
		{
			Map<String, Object> mac=Macros.getInstance().macros;

			for(Map.Entry<String, String> kv : this.adCallRequestArgs.entrySet())
			{
				
				// A timestamp key always gets a fresh Utils.getTimeStamp value, whatever value the
				// manifest gave it.
				if (kv.getKey().equals("timestamp"))
				{
					o.put(kv.getKey(), Utils.getTimeStamp());
				}
				else
				{
					// A value that names a macro is replaced by that macro's current value, under
					// the same key.
					if (mac.containsKey(kv.getValue()))
					{
						o.put(kv.getKey(), mac.get(kv.getValue()));
					}
					else if (kv.getKey().equals("location"))
						{
							// A location argument whose value is not a macro becomes the %LAT% and
							// %LONG% macros joined by a comma; for example, 48.1 and 11.5 give
							// "48.1,11.5".
							o.put(kv.getKey(), mac.get("%LAT%")+","+mac.get("%LONG%"));
						}
					else
						{
							o.put(kv.getKey(),kv.getValue());
						}

				}
			}
			o.put("adUri",this.adCallUri);

		}

		return o;

	}
	
	/**
	 * Each argument whose value is a macro key is overwritten with the macro's value, cast to
	 * String. A put on an existing key only replaces the value, so iterating the entry set is not
	 * disturbed.
	 */
	public void replaceMapMacros()
	{
		if (this.adCallRequestArgs!=null && this.adCallRequestArgs.size()>0)
		{
			Map<String, Object> mac=Macros.getInstance().macros;

			for(Map.Entry<String, String> kv : this.adCallRequestArgs.entrySet())
			{
				if (mac.containsKey(kv.getValue()))
				{
					this.adCallRequestArgs.put(kv.getKey(), (String) mac.get(kv.getValue()));
				}
			}
		}
	}
	
	/**
	 * Appends each key=value pair straight after adCallUri, joined by '&', with no '?' or encoding
	 * added; pair order follows HashMap iteration. For example, "base?" with a=1 and b=2 gives
	 * "base?a=1&b=2" or "base?b=2&a=1".
	 */
	public String getURL()
	{
		StringBuilder url=new StringBuilder();
		url.append(this.adCallUri);
		int count=0;
		
		if (this.adCallRequestArgs != null)
		for(Map.Entry<String, String> kv : this.adCallRequestArgs.entrySet())
		{
			// Comparing with size-1 leaves the '&' off the last pair.
			if (count != this.adCallRequestArgs.size()-1)
			{
				url.append(kv.getKey()+"="+kv.getValue() +"&");	
			}
			else
			{
				url.append(kv.getKey()+"="+kv.getValue());	
			}
			count++;
		}
		
		return url.toString();
	}

	public void setMediationWorkflow(boolean mediationWorkflow) {
		this.mediationWorkflow = mediationWorkflow;
	}

	public boolean getMediationWorkflow() {
		return mediationWorkflow;
	}

	

}

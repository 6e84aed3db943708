/*
 * Reads a mediation entry of the manifest: the ad call URI, the call method, request arguments and
 * headers, and the raw JSON text. getJson, getURL and replaceMapMacros then turn the arguments
 * into a request, resolving any value that names a key in the shared Macros map. The mediation
 * workflow flag turns on when an ad call URI is present.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.Macros;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationSource extends AdSource implements Serializable{

	private static final long serialVersionUID = 7526471155622776147L;
	private String adCallUri = null;
	private String call_method;
	private Map<String, String> adCallRequestArgs;
	private Map<String, String> adCallHeaders;
	private String jsonObj;
	private boolean mediationWorkflow;
	public static String TYPE = "mediation";

	public String getAdCallUri() {
		return adCallUri;
	}

	public String getCall_method() {
		return call_method;
	}

	public Map<String, String> getAdCallRequestArgs() {
		return adCallRequestArgs;
	}

	public Map<String, String> getAdCallHeaders() {
		return adCallHeaders;
	}

	public String getJSONObject() {
		return jsonObj;
	}

	@Override
	public void read(JSONObject json) throws JSONException {

		// The raw text is stored before any parsing, so getJSONObject returns the input even if a
		// later step throws.
		this.jsonObj = json.toString();
		
		if (json.has("ad_call_uri")) {
			this.adCallUri = json.getString("ad_call_uri");
		}

		if (json.has("call_method")) {
			this.call_method = json.getString("call_method");
		}

		// Each value is read with getString, so non-string values are turned into text. An empty
		// object gives an empty map, while an absent key leaves the map unchanged.
		if (json.has("ad_call_request_args")) {
			this.adCallRequestArgs = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_request_args");
			JSONArray a = o.names();
			if (a != null) {
				for (int i = 0; i < a.length(); i++) {
					String key = a.getString(i);
					String value = o.getString(key);
					this.adCallRequestArgs.put(key, value);
				}
			}
		}
		if (json.has("ad_call_headers")) {
			this.adCallHeaders = new HashMap<String, String>();
			JSONObject o = json.getJSONObject("ad_call_headers");
			JSONArray a = o.names();
			if (a != null) {
				for (int i = 0; i < a.length(); i++) {
					String key = a.getString(i);
					String value = o.getString(key);
					this.adCallHeaders.put(key, value);
				}
			}
		}

		
		// read only ever sets this flag to true, so an entry without ad_call_uri keeps the earlier
		// value.
		if (adCallUri != null){
			mediationWorkflow = true;
		}

	}

	/**
	 * Branch order matters. A timestamp key always gets a fresh Utils.getTimeStamp value.
	 * Otherwise a value that names a macro is replaced by that macro, a location key becomes
	 * %LAT%,%LONG%, and anything else is copied as is. adUri is added only when arguments exist,
	 * so with no arguments the object is empty.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject o = new JSONObject();
		if (this.adCallRequestArgs != null && this.adCallRequestArgs.size() > 0) {
			Map<String, Object> mac = Macros.getInstance().macros;
			for (Map.Entry<String, String> kv : this.adCallRequestArgs
					.entrySet()) {
				if (kv.getKey().equals("timestamp")) {
						o.put(kv.getKey(), Utils.getTimeStamp());
				} else if (mac.containsKey(kv.getValue())) {
						o.put(kv.getKey(), mac.get(kv.getValue()));
				} else if(kv.getKey().equals("location")){
					o.put(kv.getKey(), mac.get("%LAT%")+","+mac.get("%LONG%"));
				}else {	
						o.put(kv.getKey(), kv.getValue());
				}	
					
			}
			o.put("adUri", this.adCallUri);
		}

		return o;
	}

	/**
	 * Overwrites in place each argument whose value names a macro, so later calls see the resolved
	 * text. Putting a new value under an existing key leaves the HashMap's structure unchanged, so
	 * the loop can continue. The cast requires every matched macro value to be a String.
	 */
	public void replaceMapMacros() {
		if (this.adCallRequestArgs != null && this.adCallRequestArgs.size() > 0) {
			Map<String, Object> mac = Macros.getInstance().macros;
			for (Map.Entry<String, String> kv : this.adCallRequestArgs
					.entrySet()) {
				if (mac.containsKey(kv.getValue())) {
					this.adCallRequestArgs.put(kv.getKey(),
							(String) mac.get(kv.getValue()));
				}
			}
		}
	}

	/**
	 * Pairs are appended straight after adCallUri, joined by & and in the map's iteration order,
	 * with no separator before the first one. For example, uri u with a=1 and b=2 gives ua=1&b=2,
	 * though the order may differ. With no arguments, only the URI is returned, or the text null
	 * if the URI is unset.
	 */
	public String getURL() {

		StringBuilder url = new StringBuilder();
		url.append(this.adCallUri);

		int count = 0;
		if (adCallRequestArgs != null)
		for (Map.Entry<String, String> kv : adCallRequestArgs.entrySet()) {

			if (count != adCallRequestArgs.size() - 1) {
				url.append(kv.getKey() + "=" + kv.getValue() + "&");
			} else {
				url.append(kv.getKey() + "=" + kv.getValue());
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

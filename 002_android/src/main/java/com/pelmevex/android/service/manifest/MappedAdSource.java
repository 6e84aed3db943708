/*
 * Holds the zone-to-URL map of a mapped ad source. read fills it from the manifest JSON and toJSON
 * writes it back in the same shape.
 */
package com.pelmevex.android.service.manifest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad source whose ad URL is looked up by zone in the manifest's "zone_map" object.
 */
public class MappedAdSource extends AdSource {
	private static final long serialVersionUID = 5301842710236154871L;
	public static final String TYPE = "mapped";
	private final Map<String, String> zoneMap = new HashMap<String, String>();

	public MappedAdSource() {
		super(TYPE);
	}

	public String getUrlForZone(String zone) {
		return zoneMap.get(zone);
	}

	@Override
	public void read(JSONObject json) throws JSONException {
		super.read(json);
		// Clearing first makes a second read replace the map instead of merging into it; a JSON
		// without zone_map leaves it empty.
		zoneMap.clear();
		if (json.has("zone_map")) {
			JSONObject map = json.getJSONObject("zone_map");
			Iterator<String> keys = map.keys();
			while (keys.hasNext()) {
				String zone = keys.next();
				zoneMap.put(zone, map.getString(zone));
			}
		}
	}

	@Override
	public void toJSON(JSONObject json) throws JSONException {
		super.toJSON(json);
		// "zone_map" is always written, as {} when empty, so reading this output restores the same
		// map.
		json.put("zone_map", new JSONObject(zoneMap));
	}
}

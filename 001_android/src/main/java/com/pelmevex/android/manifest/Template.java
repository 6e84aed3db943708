/*
 * Models a manifest template, made up of an id, an optional type, a URI and a list of asset
 * strings. read loads it from JSON and toJSON writes it back under the same keys.
 */
package com.pelmevex.android.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Template implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = 1465522719592371767L;
	Long id;
	String templateType;
	String templateUri;
	List<String> assets		= new ArrayList<String>();
	
	public Long getId() { return id; }
	public String getTemplateType() { return templateType; }
	public String getTemplateUri() { return templateUri; }
	public List<String> getAssets() { return assets; }
	
	/**
	 * id, template_uri and assets are required, and a missing one throws JSONException;
	 * template_type is optional and becomes null. assets is replaced by a new list rather than
	 * appended to.
	 */
	public void read(JSONObject json) throws JSONException {
		id = json.getLong("id");
		templateType = json.has("template_type") ? json.getString("template_type") : null;
		templateUri = json.getString("template_uri");
		
		JSONArray array = json.getJSONArray("assets");
		assets = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			String url = array.getString(i);
			assets.add(url);
		}
	}
	
	public void toJSON(JSONObject json) throws JSONException {
		json.put("id", id);
		// A null templateType leaves the template_type key out, because org.json's put with a null
		// value removes the mapping.
		json.put("template_type", templateType);
		json.put("template_uri", templateUri);
		JSONArray array = new JSONArray(assets);
		json.put("assets", array);
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		toJSON(o);
		return o;
	}
	
	/**
	 * Returns the fixed text "<invalid json>" when serialisation throws.
	 */
	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (Exception e) {
			return "<invalid json>";
		}
	}
}

package com.pelmevex.android.manifest.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * read(json) fills the object from the given JSON; the counterpart of StringifiedJSON.
 */
public interface JSONReader
{
	public void read(JSONObject json) throws JSONException;
}

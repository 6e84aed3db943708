/*
 * Contract for objects that serialise themselves either into a JSONObject the caller supplies or
 * into a new one.
 */
package com.pelmevex.android.manifest.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface StringifiedJSON 
{

	public void toJSON(JSONObject json) throws JSONException;
	public JSONObject toJSON() throws JSONException;
	
}

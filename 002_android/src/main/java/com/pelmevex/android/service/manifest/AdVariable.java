/*
 * Holds per-product ad variables read from JSON of the form {Product, Vars}, where Vars is an
 * array of small objects that each pair a variable name with its value. read() builds a map from
 * the one product name to a name-to-value map.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdVariable implements JSONReader, StringifiedJSON, Serializable {
	private static final long serialVersionUID = 2188941837336731921L;
	public HashMap<String,HashMap<String,String>> productVars; //Product , key, value
	public AdVariable(){}
	/**
	 * Parse errors are printed and swallowed, so the object may end up with no map or with a
	 * partly filled one.
	 */
	public AdVariable(JSONObject json) {
		
		try {
			
			read(json);
			
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void read( JSONObject json ) throws JSONException
	{
		if( json.has( "Product" )){
						
			String product = json.getString("Product");
			
			// Each read replaces the whole map, so a second read drops the products from the
			// first. Without a Product key the map is left as it was, which is null on a new
			// object.
			this.productVars = new HashMap<String,HashMap<String,String>>();
			JSONArray ja =  json.getJSONArray("Vars");
			HashMap<String,String> vars = new HashMap<String,String>();
			this.getProductVars().put(product, vars );
			for(int i=0;i<ja.length();i++)
			{						
				JSONObject jObj = ja.getJSONObject(i);
				@SuppressWarnings("unchecked")
				Iterator<String> iter = jObj.keys();
	            
				// each object holds two entries: the first value is the variable name, the second its value
				while (iter.hasNext()){
					String nameKey = iter.next();
					String name = jObj.getString(nameKey);
					String valueKey = iter.next();
					String value = jObj.getString(valueKey);				
					// A repeated name, whether in the same object or a later one, overwrites the
					// earlier value.
					vars.put(name, value);
				}
			
				
			}	

		}
		
	}

	
	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{	
	
	
	}
	
	
	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		toJSON( o );
		return o;
	}

	public HashMap<String, HashMap<String, String>> getProductVars() {
		return productVars;
	}

	public void setProductVars(
			HashMap<String, HashMap<String, String>> productVars) {
		this.productVars = productVars;
	}

	

}

/*
 * Holds a developer's id, name and code, all three required by read(), plus two flags with
 * different defaults when absent: ias falls back to false through optBoolean, while moat falls
 * back to true. toJSON() writes id, name, code and moat.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Developer implements JSONReader, StringifiedJSON, Serializable
{
	private static final long serialVersionUID = -4716091564508015518L;
	private String id;
	private String name;
	private String code;
	private boolean moat;
	private boolean ias;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getCode()
	{
		return code;
	}
	
	public boolean getIas()
	{
		return ias;
	}

	public boolean getMoat()
	{
		return moat;
	}

	@Override
	public void read( JSONObject json ) throws JSONException
	{
		id = json.getString( "id" );
		name = json.getString( "name" );
		code = json.getString( "code" );
		
		// optBoolean also yields false when ias holds a value that is not a boolean.
		ias = json.optBoolean( "ias", false );
		// A moat key that is present must parse as a boolean; otherwise getBoolean throws and
		// read() fails.
		if( json.has( "moat" )){
			moat = json.getBoolean( "moat" ) ;		
		}else{
			moat = true;
		}		
	}

	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{
		json.put( "id", id );
		json.put( "name", name );
		json.put( "code", code );
		json.put( "moat", moat );
	}

	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		toJSON( o );
		return o;
	}

	@Override
	public String toString()
	{
		return null;
	}

}

/*
 * Describes one creative from the manifest. read() takes id, name, offline_expiration and an
 * assets array of URLs, with product_type, last_modified and source_type optional. It keeps each
 * asset only as the id that Manifest.createIdFromURL derives from its URL. getAssets then resolves
 * those ids against a Manifest to the Asset objects it holds, so a creative and its assets are
 * joined only through the manifest. toJSON() writes the optional keys only when they are set.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements JSONReader, StringifiedJSON, Serializable
{
	private static final long serialVersionUID = 2816338122112235144L;
	Long id;
	String productType;
	String name;
	String sourceType;
	Calendar lastModified;
	Calendar offlineExpiration;
	/**
	 * Holds asset ids, not URLs; the set keeps a single entry when two URLs give the same id.
	 */
	HashSet<String> assets = new HashSet<String>();
	
	public Long getId()
	{
		return id;
	}

	public String getProductType()
	{
		return productType;
	}

	public String getName()
	{
		return name;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public Calendar getLastModified()
	{
		return lastModified;
	}

	public Calendar getOfflineExpiration()
	{
		return offlineExpiration;
	}

	public Map<String, Asset> getAssets( Manifest manifest )
	{
		HashMap<String, Asset> assets = new HashMap<String, Asset>();
		for( String id : this.assets )
		{
			assets.put( id, manifest.getAsset( id ));
		}
		return assets;
	}
	
	@Override
	public void read( JSONObject json ) throws JSONException
	{
		id = json.getLong( "id" );
		productType = json.has( "product_type" ) ? json.getString( "product_type" ) : null;
		name = json.getString( "name" );
		lastModified = json.has( "last_modified" ) ? Manifest.parseDatetime( json.getString( "last_modified" )) : null;
		offlineExpiration = Manifest.parseDatetime( json.getString( "offline_expiration" ));
		JSONArray array = json.getJSONArray( "assets" );
		sourceType = json.has( "source_type" ) ? json.getString( "source_type" ) : DfpAdSource.TYPE; // defaults to dfp if not specified
		// A fresh set, so reading again replaces the asset list rather than merging into it.
		assets = new HashSet<String>();
		for( int i = 0; i < array.length(); i++ )
		{
			String aurl = array.getString( i );
			// All whitespace is stripped first, so "a b.png" becomes "ab.png" before the id is
			// derived.
			aurl = aurl.replaceAll("\\s", "");
			try{
				assets.add( Manifest.createIdFromURL(aurl));
			}catch(MalformedURLException mue){
				// A bad URL is logged and skipped, so the creative still loads with its other
				// assets.
				Loggy.manifest("malformed asset url in creative " + id + " url " + aurl );
			}
		}
	}

	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{
		json.put( "id", id );
		if( productType != null ){ json.put( "product_type", productType );}
		json.put( "source_type", sourceType );
		json.put( "name", name );
		if( lastModified != null ){  json.put( "last_modified", Manifest.toDateString( lastModified ));}
		json.put( "offline_expiration", Manifest.toDateString( offlineExpiration ));
		// Writes the stored ids, not the original URLs.
		JSONArray array = new JSONArray( assets );
		json.put( "assets", array );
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
		try
		{
			return toJSON().toString();
		}
		catch( Exception e )
		{
			return "<invalid json>";
		}
	}

}

/*
 * Describes one downloadable asset listed in the manifest. read() requires url, content_type,
 * size, always_cache, expiration_date and last_modified; it derives the id from the url through
 * Manifest.createIdFromURL and parses the dates with Manifest.parseDatetime. toJSON() writes the
 * same keys plus the id. The downloaded flag is not part of the JSON: it is set through
 * setDownloaded and survives only Java serialization.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements JSONReader,StringifiedJSON, Serializable
{
	private static final long serialVersionUID = -3221329198240778668L;
	String id;
	String url;
	String contentType;
	long size;
	boolean alwaysCache;
	Calendar expirationDate;
	Calendar lastModified;
	boolean downloaded;

	public String getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public String getContentType()
	{
		return contentType;
	}

	public long getSize()
	{
		return size;
	}

	public boolean isAlwaysCache()
	{
		return alwaysCache;
	}

	public Calendar getExpirationDate()
	{
		return expirationDate;
	}

	public Calendar getLastModified()
	{
		return lastModified;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public void setDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}

	@Override
	public void read( JSONObject json ) throws JSONException
	{
		url = json.getString( "url" );
		try{
			id = Manifest.createIdFromURL(url);
		}catch(MalformedURLException mue){
			// A bad url is rethrown as JSONException so that callers deal with a single failure
			// type from read().
			throw new JSONException( "malformed url for asset " + url );
		}
		
		contentType = json.getString( "content_type" );
		size = json.getLong( "size" );
		
		long ac = json.getLong( "always_cache" );
		// Only the value 1 means true; 0, 2 or -1 all give false.
		alwaysCache = ac == 1;
		
		expirationDate = Manifest.parseDatetime( json.getString( "expiration_date" ));
		lastModified = Manifest.parseDatetime( json.getString( "last_modified" ));
	}

	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{
		// read() ignores this key and recomputes the id from url.
		json.put( "id", id );
		json.put( "url", url );
		json.put( "content_type", contentType );
		json.put( "size", size );
		json.put( "always_cache", alwaysCache ? 1 : 0 );
		json.put( "expiration_date", Manifest.toDateString( expirationDate ));
		json.put( "last_modified", Manifest.toDateString( lastModified ));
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

/*
 * Singleton that turns one ad_source JSON object into the AdSource subclass its source_type names
 * (doubleclick, vast or mapped) and lets that object read the rest. An unknown type, or any
 * exception while parsing, is logged and yields null.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONObject;

public class AdSourceFactory
{

	private final static AdSourceFactory instance = new AdSourceFactory();
	
	public final static AdSourceFactory getInstance()
	{
		return instance;
	}
	
	private AdSourceFactory() {}

	public AdSource create(JSONObject jo)
	{
		try
		{
			// A missing source_type throws here and ends in the catch, which returns null.
			String type = jo.getString("source_type");
			
			if( DfpAdSource.TYPE.equals(type) )
			{
				DfpAdSource s = new DfpAdSource();
				s.read( jo );
				return s;
			}
			else if( "vast".equals(type) )
			{
				VastAdSource s = new VastAdSource();
				s.read( jo );
				return s;	
			}
			else if( "mapped".equals(type) )
			{
				MappedAdSource s = new MappedAdSource();
				s.read( jo );
				return s;
			}
		}
		catch( Exception e )
		{
			Loggy.manifest("problem encountered attempting to parse ad_source json " + jo, e );
			return null;
		}
		
		Loggy.manifest( "warning unknown ad_source type... returning null " + jo );
		return null;
		
	}
}

/*
 * DoubleClick ad source. On top of the AdSource fields it reads the optional base_uri,
 * uri_properties and ad_server_url. It builds a targeting query by feeding the service keywords,
 * then the developer's extra keywords and features from PelmeVexService, into a DfpEncodeQuery.
 * getUriProperties prefixes that query with the manifest's uri_properties and also stores the
 * result as the %DFP_ARGS% macro, while getDFPargs returns the bare query with no side effect.
 * uri_mapping is written by toJSON but not read back.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.workflow.DfpEncodeQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable
{
	private static final long serialVersionUID = 212264964251945848L;
	public static final String TYPE = "doubleclick";
	
	private String baseURI;
	private String uriProperties;
	private String adServerUrl;
	/**
	 * Created empty in the constructor and filled by callers through getUriMapping, which hands
	 * out this same map; read() never touches it.
	 */
	private HashMap<String, String> uriMapping;
	
	
	
	
	public DfpAdSource()
	{
		// The source type is doubleclick before any read; super.read later sets it from the JSON.
		super(TYPE);
		adServerUrl = null;
		uriMapping = new HashMap<String, String>();
	}
	
	
	public String getBaseURI()
	{
		Loggy.adsource("BASE = " + baseURI);
		return baseURI;
	}

	public String getAdServerUrl()
	{
		return adServerUrl;
	}

	
	public String getUriPropertiesFromManifest()
	{
		if(uriProperties == null)
		{
			return "notAvailable";
		}
		// Strips every semicolon and stores the result back, so "a=1;b=2;" becomes "a=1b=2" both
		// here and in later getUriProperties and toJSON calls.
		uriProperties = uriProperties.replaceAll(";", "");
		Loggy.adsource("DfpAdSource uriProperties =" + uriProperties);
		return uriProperties;
		
	}


	
	public String getFeatures()
	{
		Map<String, String> features = PelmeVexService.getAdditionalTargetingFeatures();
		// Yields the feat entry, or an empty string when the features map or that entry is
		// missing.
		String featuresStr = features == null ? null : features.get("feat");
		if(featuresStr==null)
		{
			featuresStr = "";
		}
		return  featuresStr; 
	}
	
	
	/**
	 * Adds service keywords, then developer keywords, then features, and returns uri_properties
	 * (none when the manifest gave none) plus the encoding plus ";". It also stores that string as
	 * the %DFP_ARGS% macro, so each call has that side effect.
	 */
	public String getUriProperties()
	{
	
		// A new encoder on each call, so items from earlier calls never carry over.
		DfpEncodeQuery dfp=new DfpEncodeQuery();
		
		dfp.setItems(PelmeVexService.getKeywords());  //pelmevex keywords
		
		Map<String, String> keywords = PelmeVexService.getAdditionalTargetingKeywords();
		if(keywords != null)
			dfp.setItems(keywords,false);  //developer added
				
		Map<String, String> features = PelmeVexService.getAdditionalTargetingFeatures();
		Loggy.adsource("DfpAdSource feat= " + features);
		
		if(features != null)
			dfp.setItems(features,false);  //developer added
		
					
			
		String properties = uriProperties == null ? "" : uriProperties;
		Loggy.adsource("DFP " + properties + dfp.toString() + ";");
		Macros.getInstance().macros.put( "%DFP_ARGS%", properties + dfp.toString() + ";" );
		
		return properties + dfp.toString() + ";";
		
	}
	
	public String getDFPargs() {
		
		// Adds the same items in the same order as getUriProperties, but without uri_properties,
		// the trailing semicolon or the macro update.
		DfpEncodeQuery dfp=new DfpEncodeQuery();
		
		dfp.setItems(PelmeVexService.getKeywords());  //pelmevex keywords
		
		Map<String, String> keywords = PelmeVexService.getAdditionalTargetingKeywords();
		if(keywords != null)
			dfp.setItems(keywords,false);  //developer added
		
		Map<String, String> features = PelmeVexService.getAdditionalTargetingFeatures();
		
		if(features != null)
			dfp.setItems(features,false);  //developer added
			
		return dfp.toString();
	}
	
	public Map<String,String> getUriMapping()
	{
		if(uriMapping == null)
			uriMapping = new HashMap<String, String>();
		return uriMapping;
	}
	
	@Override
	public void read( JSONObject json ) throws JSONException
	{
		// Reads the parent fields first; each key absent here leaves its field as it was, which is
		// null on a new object.
		super.read( json );
		
		if( json.has( "base_uri" ))
		{
			baseURI = json.getString( "base_uri" );
		}
		
		if( json.has( "uri_properties" ))
		{
			uriProperties = json.getString( "uri_properties" );
		}
		if( json.has( "ad_server_url" ))
		{
			Loggy.adsource("DfpAdSource jadserver_url =" + json.getString("ad_server_url"));
			adServerUrl = json.getString( "ad_server_url" );
		}		
		
   }
	
	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{
		super.toJSON( json );
		if( baseURI != null )
		{
			json.put( "base_uri", baseURI );
		}
		if( uriProperties != null )
		{
			json.put( "uri_properties", uriProperties );
		}
		if(adServerUrl != null )
		{
			Loggy.adsource("dfpserver url not nil");
			json.put( "ad_server_url" , adServerUrl );
		}
		
		// uri_mapping is written as a nested object, and only when the map has entries.
		if((uriMapping != null) && (uriMapping.size() > 0))
		{
			JSONObject o = new JSONObject();
			
			for(Map.Entry<String, String> kv: uriMapping.entrySet())
			{
				o.put(kv.getKey(), kv.getValue());
			}
			
			json.put("uri_mapping", o);
		}
		
	}
	
}

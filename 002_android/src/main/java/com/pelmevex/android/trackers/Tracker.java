/*
 * Builds and sends one HTTP GET per event from a URL template, and for "OnTargeting" turns the
 * reply into keywords. postEvent returns early when this tracker honours the ad tracking opt-out
 * and it is set. Otherwise it makes a client with timeouts, sets headers with buildHeader, then
 * fills the URL placeholders with buildUrl, which takes ad values from the AdState map kept in
 * Macros under "%ADSTATE%" or blanks them through stateIsNull. A targeting reply goes through
 * getResponseAsText and getResponseAsDictionary to PelmeVexService, and the per-call client is
 * then shut down.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tracker {
    
    /**
     * Holds the URL with %TRACKER_TYPE% already filled in; the event, value, random and ad
     * placeholders stay for buildUrl to fill per request.
     */
    String templatedURL;
    final String type;
    /**
     * Values wrapped in % are macro names resolved on each request; other values are sent as they
     * are. Null means no custom headers.
     */
    Map<String, String> header = null;    
    /**
     * When true, postEvent sends nothing while PelmeVexService reports the ad tracking opt-out
     * flag.
     */
    final boolean noSendOnDoNotTrack;
    
    public  String getType () {return type;}
    
    
    public Tracker(String type, String urlTemplate, Map<String, String> header, boolean noSendOnDoNotTrack) {
            this.type = type;           
            this.noSendOnDoNotTrack = noSendOnDoNotTrack;
            
            // Only the type is filled here, since it is fixed for the tracker's whole life.
            this.templatedURL = urlTemplate.replace("%TRACKER_TYPE%", type);
            this.header = header;

    }
    
    public void postEvent(String event, String level, Macros macro, AdState state) throws Exception {
    	if ( noSendOnDoNotTrack && PelmeVexService.getAdTrackingOptOutFlag())
    		return;

        HttpParams params = new BasicHttpParams();
        // Connect timeout is 2 * 60 * 1000 = 120000 ms; socket read timeout is 60000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 2 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpClient client = new DefaultHttpClient(params);
        HttpRequestBase request = new HttpGet();
        
        // Exceptions from buildUrl, such as an encoding error or a URISyntaxException, propagate
        // out of postEvent to the caller.
        buildHeader(event, macro, state, request);
        
        buildUrl(event, level, state, request);
        
            HttpResponse response = client.execute(request);
            
        // Only this event's reply is read; a non-200 status, an IO error or bad JSON hands a null
        // map to setAdditionalTargetingKeywords.
        if ("OnTargeting".equals(event))
        	
            PelmeVexService.setAdditionalTargetingKeywords(getResponseAsDictionary(response, event));
        // The client is this event's alone: shutting it down releases its connection.
        client.getConnectionManager().shutdown();
    }

	private String getResponseAsText (HttpResponse response, String event) {            	
		try { 
		    int status = response.getStatusLine().getStatusCode();  
		    // A 304 and any other non-200 status give null, so no keywords are parsed.
		    if (status == 304) {
		    	Loggy.log("TRACKERS","status 304 not modified received... doing nothing... " );
		    	return null;
		    } else if (status != 200) {
		    	Loggy.log("TRACKERS","invalid status code " + status ); 
		    	return null;
		    }	    
		    
		    HttpEntity entity = response.getEntity();
		    InputStream input = entity.getContent();
		    
		    BufferedReader stream = new BufferedReader(new InputStreamReader(input));
		    StringWriter writer = new StringWriter();
		    char intermBuff[] = new char[4096];
		    // Reads 4096-char chunks until read returns -1, using the default charset of
		    // InputStreamReader.
		    for (int len = stream.read(intermBuff); len >= 0; len = stream.read(intermBuff)) {
		        writer.write(intermBuff, 0, len);
		    }
		    stream.close();
		    return writer.toString();
		    
		} catch (IOException e) {
			Loggy.log("TRACKERS","io exception occured processing response for " + event );
		}
		
		return null;
	}
	
	private Map<String, String> getResponseAsDictionary (HttpResponse response, String event) {
		String txt = getResponseAsText (response, event);
		if  (txt == null) return null;
		
		try {
			Map<String, String> keywords = new Hashtable<String, String>();
			// Expects an array of objects with "key" and "val"; [{"key":"a","val":"b"}] gives
			// {a=b}. A later duplicate key overwrites an earlier one, and one missing field makes
			// the whole result null.
			JSONArray jsonArray = new JSONArray(txt);
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String key = jsonObject.getString("key");
				String value = jsonObject.getString("val");
				keywords.put(key, value);
			}

			return keywords;
		} 
		catch (Exception e) {
			Loggy.log("TRACKERS","could not parse targeting json properly for " + event );
		}
		return null;
	}
    

    private void buildUrl (String event, String level, AdState state, HttpRequestBase request) throws URISyntaxException, UnsupportedEncodingException {
        Loggy.tracker( "TRACKER event " + event  );
        
        /* put values into the url */
        String url = this.templatedURL.replace("%EVENT_NAME%", event);
        url = url.replace("%VALUE%", level);
        // Each request gets a fresh value from Macros.random().
        url = url.replace("%RAND%", Macros.random());
        
        /* put adstate values into the url */
        if ( state == null) {
        	url = stateIsNull (url);
        } else if ( Macros.getInstance().macros.containsKey("%ADSTATE%")) {
	        	HashMap<String, AdState> stateMacro = (HashMap<String, AdState>)Macros.getInstance().macros.get("%ADSTATE%");
	        	// The passed state only supplies the zone; every value written below comes from
	        	// the AdState stored for that zone.
	        	AdState zoneState = (stateMacro.containsKey(state.getZone()))?stateMacro.get(state.getZone()): null;
	        	if ( zoneState != null) {
	                // Each value is URL-encoded as UTF-8, and %VIDEO_DURATION% is always blanked.
	                url = url.replace("%ZONE%", URLEncoder.encode(zoneState.getZone(),"UTF-8") );
	                url = url.replace("%LINE_ITEM_ID%", URLEncoder.encode(zoneState.getLineItemId(),"UTF-8") );
	                url = url.replace("%ORDID%", URLEncoder.encode(zoneState.getOrderId(),"UTF-8") );
	                url = url.replace("%ADVERTISER_ID%", URLEncoder.encode(zoneState.getAdId(),"UTF-8") );
	                url = url.replace("%CRID%", URLEncoder.encode(zoneState.getCreativeId(),"UTF-8") );
	                url = url.replace("%VIDEO_DURATION%", "");
	                url = url.replace("%DFP_URL%", URLEncoder.encode(zoneState.getLocalUrl(),"UTF-8") );
	        		
	        	} else {
	                url = stateIsNull (url);	
	        	}
        	
        } else {
            // Without a stored "%ADSTATE%" map the URL is handled as if no state were given.
            url = stateIsNull (url);
        }
        
 
        // new URI throws URISyntaxException if characters left in the filled URL are not valid.
        request.setURI(new URI(url));
    }


	private String stateIsNull(String url) throws UnsupportedEncodingException {
		// %ZONE% falls back to the zone kept in Macros, or to an empty string, and each
		// APPTRAK_FIELDS placeholder is then removed, so no placeholder text is left in the URL.
		String zone = (Macros.getInstance().macros.containsKey("%ZONE%"))? (String) Macros.getInstance().macros.get("%ZONE%"): "";
		url = url.replace("%ZONE%",  URLEncoder.encode(zone,"UTF-8"));
		for ( String field : Macros.APPTRAK_FIELDS) {
			url = url.replace(field, "");
		}
		return url;
	}
    
	private  void buildHeader(String event, Macros macro, AdState state, HttpRequestBase request) {
		if (this.header == null) return;
        
        /* if the tracker specifies custom headers, use them */
        for (Map.Entry<String, String> entry : this.header.entrySet()) {            

        		String v = entry.getValue();
        		if ( v ==null) continue;
        		int length = v.length();
        		if ( length == 0) continue;
        		// A one-character value cannot be a %...% macro, so it is sent literally.
        		if ( length < 2) {
        			request.setHeader(entry.getKey(), v);    
        			continue;       			
        		}

                // "%EVENT_NAME%" is treated as a macro, while "%abc" or "abc%" is sent literally.
                if ( (v.charAt(0) != '%') ||  (v.charAt(length-1) != '%')) {
                	request.setHeader(entry.getKey(), v);
                	continue;
                }
                /* resolve the macro from the macros, then the ad state, then the tracker's own values */
                String substitution = macro.get(v);
                if ( substitution == null &&  state != null) {
	                substitution = state.get(v);
                }
	                if (substitution == null) {
	                    // These last fallbacks cover the two names this tracker knows itself; each
	                    // line keeps the earlier result when the name does not match.
	                    substitution = v.equals("%EVENT_NAME%") ? event : substitution; 
	                    substitution = v.equals("%TRACKER_TYPE%") ? type: substitution; 
	                }
                
                // A macro that resolves to nothing leaves that header off the request instead of
                // sending the raw macro text.
                if (substitution == null) {
                	Loggy.log("TRACKERS","unknown macro " + v + " can't replace");
                		continue;
                }
                
                request.setHeader(entry.getKey(), substitution);
            }
	}
	
	public String getTemplatedURL() {return this.templatedURL;}
    
}

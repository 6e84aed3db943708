/*
 * Ad state for "pretio" ads. It holds the ad call query, a URL-to-local-file substitution map, and
 * fields for the response JSON, iframe markup and file, URL and response code. getReplacedHtml
 * returns the replacedHtml field from AdState.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class PretioAdState extends AdState {
	
	private final EncodedKeyValues adCallQuery;
  private final Map<String,String> substitutions;
  private String pretioJSON;
  private String pretioIFrame;
  private String pretioURL;
  private int pretioResponse;
  private File iframeFile;

	
	public PretioAdState( AdLoadRequestEvent request ) {
		super( request, "pretio" );
    	adCallQuery = new UrlEncodeQuery();
    	// A Hashtable rejects null keys and values, so addSubstitution throws NullPointerException
    	// on a null url.
    	substitutions = new Hashtable<String, String>();
    	pretioJSON = null;
    	// The iframe and URL start as empty strings and the JSON starts as null, while the
    	// response code starts at 0.
    	pretioIFrame = "";
    	pretioURL = "";
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
    	return super.clone();
	}
	
	public Map<String,String> getSubstitutions() {
		return substitutions;
	}
	
	@Override
	public String getReplacedHtml() {
		return replacedHtml;
	}
	
	public void addSubstitution( String url, String fileName ) {
		substitutions.put( url, "file://" + fileName );
	}
	
	public String getPretioURL(){
		return this.pretioURL;
	}
	
	public void setPretioURL( String pretioURL ){
		this.pretioURL = pretioURL;
	}
	
	public String getPretioJSON(){
		return this.pretioJSON;
	}
	
	public void setPretioJSON( String json ){
		this.pretioJSON = json;
	}
	
	public int getPretioResponse(){
		return this.pretioResponse;
	}
	
	public void setPretioResponse( int response ){
		this.pretioResponse = response;
	}
	
	public String getPretioIFrame(){
		return this.pretioIFrame;
	}
	public void setPretioIFrame( String pretioIFrame ){
		this.pretioIFrame = pretioIFrame;
	}
	
	public void setIFrameFile( File iframefile ){
		this.iframeFile = iframefile;
	}
	
	public File getIFrameFile(){
		return this.iframeFile;
	}
	
	public EncodedKeyValues getAdCallQuery() {
		return adCallQuery;
  }


	
}

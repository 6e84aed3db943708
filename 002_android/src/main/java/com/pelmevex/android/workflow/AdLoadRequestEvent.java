/*
 * Holds the parameters of one ad load request: the zone (taken from the Bundle's "adunit" key), a
 * mutable map of extra string variables, and creation and show timestamps. AdState keeps this
 * object and merges its variable updates into the same map.
 */
package com.pelmevex.android.workflow;

import android.os.Bundle;

import com.pelmevex.android.service.mdos.local.Utils;

import java.util.HashMap;

public class AdLoadRequestEvent {

	private final String zone;
	private final HashMap<String, String> mbrixVars;
	private final long creationTime;
	/**
	 * Stays 0 until show() is called.
	 */
	private long showTime;
	private String _code;

	public AdLoadRequestEvent(Bundle options) {
		this(options.getString("adunit"),Utils.bundleToHashMap(options));
	}

	public AdLoadRequestEvent(String zone, HashMap<String, String> mbrixVars) {
		this.zone = zone;
		// Stored by reference, not copied, so AdState.setMbrixVars() changes are visible through
		// this object.
		this.mbrixVars = mbrixVars;
		this.creationTime = System.currentTimeMillis();
	}

	public String getZone() {
		return zone;
	}
	
	public String getCode() {
		
		return _code;
		
	}
	
	public void setCode(String code) {
		
		_code = code;
		
	}

	public HashMap<String, String> getMbrixVars() {
		return mbrixVars;
	}

	public static final String getZone(Bundle options) {
		return options.getString("adunit");
	}

	public final long getCreationTime() {
		return creationTime;
	}

	public final void show() {
		showTime = System.currentTimeMillis();
	}

	public final long getShowTime() {
		return showTime;
	}

}

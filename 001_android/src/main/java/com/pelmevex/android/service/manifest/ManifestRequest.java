/*
 * Builds the JSON body of a manifest request from a session id, an application id, fixed library
 * version strings, and device info gathered from a Context at construction.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;

import com.pelmevex.android.manifest.interfaces.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestRequest implements StringifiedJSON {
	

	public static final String LIBRARY_VERSION = "1.8.2";
	public static final String LIBRARY_BUILD_VERSION = "002";

	final DeviceInfo deviceInfo;
	String sessionId;
	String applicationId;

	public ManifestRequest(Context context) {
		deviceInfo = new DeviceInfo(context);

	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getBuildVersion() {
		return LIBRARY_BUILD_VERSION;
	}

	public String getVersion() {
		return LIBRARY_VERSION;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = toJSON();
			return json.toString();
		} catch (JSONException e) {
			// A serialization failure yields an empty string instead of an exception.
			return "";
		}
	}

	@Override
	public void toJSON(JSONObject json) throws JSONException {
		// putOpt skips null values, so session and application_id are left out until their setters
		// are called. sdk joins the two constants, which gives 1.8.2.002.
		json.putOpt("session", getSessionId());
		json.putOpt("version", getVersion());
		json.putOpt("sdk", this.getVersion() + "." + this.getBuildVersion());
		json.putOpt("application_id", this.getApplicationId());
		json.putOpt("device_info", deviceInfo.toJSON());
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		toJSON(json);
		// Every call logs the full request body through Loggy.
		Loggy.manifest(json + "");
		return json;
	}
}

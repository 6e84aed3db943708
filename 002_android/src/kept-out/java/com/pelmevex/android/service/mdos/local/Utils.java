package com.pelmevex.android.service.mdos.local;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * @return boolean
	 * return true if the SD card is present
	 */
	public static boolean isSdCardPresent() {
		// True only for MEDIA_MOUNTED. A read-only mount reports false.
		final boolean sdCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return sdCardPresent;
	}

	/**
	 * converts a Bundle to HashMap<String,String>
	 * @param data in Bundle
	 * @return HashMap<String,String> 
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle data) {
		HashMap<String, String> map = new HashMap<String, String>();
		// TODO deal with nested hashes. For now continue
		if (data == null) {
			return map;
		}
		final Set<String> keys = data.keySet();
		for (String key : keys) {
			// Bundle.getString returns null for values that are not strings, so such keys map to
			// null.
			map.put(key, data.getString(key));
		}
		
		return map;
	}
	
	/**
	 * converts a Bundle to HashMap<String,String>, keeping only the keys that start with the prefix
	 * @param data bundle to convert
	 * @param prefix the keys must start with
	 * @return HashMap<String,String>
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle data, String prefix) {
		HashMap<String, String> map = new HashMap<String, String>();
		// TODO deal with nested hashes. For now continue
		if (data == null) {
			return map;
		}
		final Set<String> keys = data.keySet();
		for (String key : keys) {
			// Prefix matching is case sensitive, and the prefix stays in the copied key.
			if (key.startsWith(prefix)) {
				map.put(key, data.getString(key));
			}
		}
		return map;
	}
	
	/**
	 * converts a HashMap<Strig,String> to Bundle
	 * @param map to convert
	 * @return Bundle
	 */
	public static Bundle hashMapToBundle(Map<String, String> map) {
		Bundle data = new Bundle();
		if (null == map) return data; 
		final Set<String> keys = map.keySet();
		for (String key : keys) {
			data.putString(key, map.get(key));
		}
		return data;
	}
	
	/**
	 * puts a HashMap<Strig,String> into a Bundle, appending the given string to the end of all the keys
	 * @param map the entries to put
	 * @param data the bundle to fill
	 * @param prefix the string appended to all the keys
	 * @return Bundle the filled bundle
	 */
	public static Bundle hashMapToBundle(Map<String, String> map, Bundle data, String prefix) {
		if (null == map) return data;
		final Set<String> keys = map.keySet();
		for (String key : keys) {
			// The prefix string is added after the key, e.g. key "id" with "_x" becomes "id_x".
			data.putString(key + prefix, map.get(key));
		}
		return data;
	}
	
	public static Bundle hashMapToBundle(Map<String, String> map, Bundle data) {
		if (null == map) return data; 
		final Set<String> keys = map.keySet();
		for (String key : keys) {
			data.putString(key, map.get(key));
		}
		return data;
	}


	/**
	 * Returns true if two HashMaps have the same content
	 * @param map1
	 * @param map2
	 * @return boolean
	 */
	public static boolean targetsEqual(Map<String, String> map1, Map<String, String> map2) {
		// Every map1 key is looked up in map2. A key missing from map2 gives null, and the maps
		// are unequal.
		if (map1.size() != map2.size()) return false;
		final Set<String> keys = map1.keySet();
		for (String key : keys) {
			if (map1.get(key) == null ? map2.get(key) != null : !map1.get(key).equals(map2.get(key))) return false;
		}
		return true;
	}


	/**
	 * @return String with the device timestamp
	 */
	public static String getTimeStamp() {
		// Uses the default pattern, locale and time zone of the device.
		final SimpleDateFormat sdf = new SimpleDateFormat();
		final String utcTime = sdf.format(new Date());
		return utcTime;

	}
	
	/**
	 * Gets the timezone currently set on the device
	 * @return String timezone name
	 */
	public static String getTimeZone() {
		// Returns TimeZone.toString(), the full description, not just the ID.
		final String timeZone = TimeZone.getDefault().toString();
		return timeZone;
	}
	
	public static String getDeviceOrientation(Context context) {
		final int orientationInt = context.getResources().getConfiguration().orientation;
		String orientation;
		// Any value other than portrait, including undefined, is reported as "landscape".
		if (orientationInt == Configuration.ORIENTATION_PORTRAIT) {
			orientation = "portrait";
		} else {
			orientation = "landscape";
		}
		return orientation;
	}
	
	public static String getDeviceResolution(Context webViewContext) {
		// The context must be an Activity, or the cast throws ClassCastException. The result is
		// height first, e.g. "1920x1080".
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) webViewContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int height = displaymetrics.heightPixels;
		final int width = displaymetrics.widthPixels;
		final String deviceResolution = Integer.toString(height) + "x" + Integer.toString(width);
		return deviceResolution;
		
	}
	
	/**
	 * Gets the millisecond field (0-999) of the current device time
	 */
	public static String getTimeMiliSeconds(){
		final Calendar rightNow = Calendar.getInstance();
		final long miliSeconds = rightNow.get(Calendar.MILLISECOND);
		return Long.toString(miliSeconds);
	}


	public static JSONObject isDFPReponseJSON(String HTML) {
		try {
			// Returns the parsed object, or null when the text is not a JSON object.
			JSONObject jsonObject = new JSONObject (HTML);
			return jsonObject;	
		} catch (JSONException ex) {
			return null;
		}
	}

	public static boolean isValidURL(String url) {
		try {
			// Only checks URL syntax and a known protocol. Nothing is fetched.
			new URL(url);

		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

}

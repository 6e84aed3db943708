/*
 * Keeps an on-device record of ad impressions and a count of profile posts, and decides when to
 * send a device-and-ads profile to a remote HTTPS endpoint. The records and the count live in one
 * JSON object that all instances share through a static field; it is persisted as a serialized
 * string in a file under the app cache dir. addRecordForAd appends a timestamped record.
 * updateBackendIfNeeded consults shouldUpdate and, when it passes, builds the profile from device
 * fields plus the distinct ad values and posts it on the AppTrak dispatcher thread. Every attempt
 * that reaches the dispatcher raises the post count and clears the records afterwards.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.os.Build;

import com.pelmevex.android.service.PelmeVexService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

	/**
	 * These static values are computed once when the class loads, so carrier, connection type and
	 * session id keep their load-time values for the life of the process.
	 */
	private 	static String 	sname = 	"Android"; // Platform Name
	private 	static String 	sv = 		AppTrak.URLEncode(Build.VERSION.RELEASE); // OS Version Number
	private 	static String 	model = 	AppTrak.URLEncode(Build.MODEL); // Model Number OS Information
	private 	static String 	car = 		AppTrak.URLEncode(PelmeVexService.getCarrier()); // Carrier OS Information
	private 	static String 	con = 		AppTrak.URLEncode(PelmeVexService.getConnectionType()); // Connection Type Network Information
	private 	static String 	lang = 		AppTrak.URLEncode(Locale.getDefault().getLanguage()); // Locale Language
	private 	static String 	man = 		AppTrak.URLEncode(Build.MANUFACTURER); // The device type Manufacturer OS Information
	private 	static String 	v = 		"1.8.2"; // Version Number
	private 	static String 	app = 		PelmeVexService.getAppId(); // Application id
	private 	static String 	sess = 		PelmeVexService.getSessionId(); // Session id
	private 	static String 	guid = 		PelmeVexService.getDeviceIdentifier(); // Device id
	
	// Store local copy of profile builder in memory
	private static JSONObject 	json = null;
	
	final static private String 	USERPROFILE_SCHEME = "https";
	final static private String 	USERPROFILE_HOST = "profiles.example";
	final static private String 	USERPROFILE_PATH = "mprofiles";

	static final String
		POSTCOUNT_KEY = "postCount";

	private Context
		context;

	public UserProfile(Context c) {
		this.context = c;
	}


	static private long timeStamp() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
	}

	/**
	 * The file name joins .up with host and path, giving .upprofiles.example.mprofiles inside the
	 * app's internal cache dir.
	 */
	private File userProfileFile() {
		String name = ".up" + USERPROFILE_HOST + "." + USERPROFILE_PATH;
		File d = this.context.getCacheDir();
		d.mkdirs();
		return new File(d, name);
	}

	// returns non-null JSONObject
	private JSONObject readJSONFile(File file) {
		// The file is read only while nothing is cached in memory; after that the static object is
		// returned as is, so every caller changes the same shared instance. An unreadable or
		// corrupt file is deleted and an empty object is used instead.
		if (file.exists() && UserProfile.json == null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				final ObjectInputStream jsonInputStream = new ObjectInputStream(fis);
				final String jsonString = (String) jsonInputStream.readObject();
				jsonInputStream.close();
				UserProfile.json = new JSONObject(jsonString);
			} catch (Exception e) {
				Loggy.tracker("Error reading user profiles", e);
				try {
					if (fis != null) fis.close();
				} catch (IOException e1) { }
				file.delete();
			}
		}

		if (UserProfile.json == null) {
			UserProfile.json = new JSONObject();
		}
		return UserProfile.json;
	}

	/**
	 * The static cache is replaced with the given object only after a successful write; callers
	 * usually pass that same cached instance anyway.
	 */
	private boolean writeJSONFile(JSONObject json) {
		boolean success = true;
		File file = userProfileFile();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				// ignore
				success = false;
			}
		}
		if (success) {
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				final ObjectOutputStream jsonOutputStream = new ObjectOutputStream(fOut);
				// Stored as a Java-serialized String, which is the form readJSONFile reads back
				// through readObject.
				jsonOutputStream.writeObject(json.toString());
				jsonOutputStream.close();
				fOut.close();
			} catch (FileNotFoundException e) {
				Loggy.tracker("Error writing attribution", e);
				success = false;
			} catch (IOException e) {
				Loggy.tracker("Error writing attribution", e);
				try {
					if (fOut != null) fOut.close();
				} catch (IOException e1) { }
				success = false;
			}
		}
		if (success) {
			UserProfile.json = json;
		}
		return success;
	}

	public JSONArray adRecords() {
		final JSONObject json = readJSONFile(userProfileFile());
		JSONArray result = null;
		// An empty profile yields a new empty array. A non-empty profile without an "ads" array,
		// for example one holding only postCount, makes getJSONArray throw, and the result is then
		// null.
		if (0 != json.length()) {
			try {
				result = json.getJSONArray("ads");
			} catch (JSONException e) {
				Loggy.tracker("Failed gettig ads", e);
			}
		} else {
			result = new JSONArray();
		}
		return result;
	}

	public void saveAdRecords(JSONArray adRecords) {
		final JSONObject json = readJSONFile(userProfileFile());
		try {
			// With a null array putOpt leaves the object unchanged, and the write still happens.
			json.putOpt("ads", adRecords);
		} catch (JSONException e) {
			Loggy.tracker("Failed setting ads", e);
		}
		writeJSONFile(json);
	}

	public void addRecordForAd(String zone, String ord, String li, String cr) {
		final JSONArray array = adRecords();

		final JSONObject adRecord = new JSONObject();
		try {
			adRecord.putOpt("zone", zone);
			adRecord.putOpt("ord", ord);
			adRecord.putOpt("li", li);
			adRecord.putOpt("cr", cr);
			// The ts value is whole seconds since the epoch in UTC; earliestTimeStampForRecords
			// and the one-day check compare it with the current time.
			adRecord.put("ts", timeStamp());
		} catch (JSONException e) {
			Loggy.tracker("Failed setting ad Record", e);
		}
		array.put(adRecord);

		saveAdRecords(array);
	}

	// Long.MAX_VALUE if none, earliest timeStamp otherwise
	public static Long earliestTimeStampForRecords(JSONArray jsonArray) {
		// An empty array returns Long.MAX_VALUE. A record without a readable ts is compared using
		// the previous record's ts, or 0 if it is the first record.
		long min = Long.MAX_VALUE;
		long tsec = 0L;
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				final JSONObject obj = jsonArray.getJSONObject(i);
				tsec = obj.getLong("ts");
			} catch (JSONException e) {
				Loggy.tracker("Failed setting timestamp", e);
			}

			if (min > tsec) {
				min = tsec;
			}
		}

		return min;
	}

	public void removeAllAdRecords() {
		saveAdRecords(new JSONArray());
	}

	public int postCount() {
		final JSONObject json = readJSONFile(userProfileFile());
		int result = 0;
		try {
			if (json.has(POSTCOUNT_KEY)) {
				result = json.getInt(POSTCOUNT_KEY);
			}
		} catch (JSONException e) {
			Loggy.tracker("Failed gettig post count", e);
			e.printStackTrace();
		}
		return result;
	}

	public void incrementPostCount() {
		final JSONObject json = readJSONFile(userProfileFile());
		// A missing key starts the count at 1, and an existing 3 becomes 4.
		int count = 1;
		try {
			if (json.has(POSTCOUNT_KEY)) {
				count = json.getInt(POSTCOUNT_KEY);
				count++;
			}
			json.put(POSTCOUNT_KEY, count);
			writeJSONFile(json);
		} catch (JSONException e) {
			Loggy.tracker("Failed incrementing post count", e);
			e.printStackTrace();
		}
	}

	public JSONObject deviceProfileJSONObject() {
		final JSONObject json = new JSONObject();
		final JSONObject info = new JSONObject();

		// add info to json
		try {
			info.putOpt("sname", sname);
			info.putOpt("sv", sv);
			info.putOpt("model", model);
			info.putOpt("car", car);
			info.putOpt("con", con);
			info.putOpt("lang", lang);
			info.putOpt("man", man);

			json.putOpt("info", info);
			json.putOpt("v", v);
			json.putOpt("app", app);
			json.putOpt("sess", sess);
			json.putOpt("guid", guid);
		} catch (JSONException e) {
			Loggy.tracker("Failed to create UserProfile", e);
		}
		return json;
	}
	
	/**
	 * Merges the chosen keys of each record into result as arrays of distinct values. For example,
	 * records {zone:"a",li:1} and {zone:"a",li:2} give zone:["a"] and li:[1,2]. Values match only
	 * when both class and equals agree, so 1 and "1" stay separate. An element that is not an
	 * object ends the whole pass, and the values collected so far are returned.
	 */
	public JSONObject collectValuesFromKeysOfArray(JSONObject result, JSONArray jsonArray, HashSet<String> keysToExportFromJSONArray){
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject record;
			try {
				record = jsonArray.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return result;
			}
			Iterator<String> keys = record.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!keysToExportFromJSONArray.contains(key)) {
					//this is a key we don't care about
					continue;
				}
				JSONArray values;
				// If result already holds a non-array value under this key, getJSONArray throws
				// and the key is skipped for this record.
				if (result.has(key)){
					try {
						values = result.getJSONArray(key);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				} else {
					values = new JSONArray();
					try {
						result.put(key, values);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				}
				
				Object newValue = null;
				Object exisingValue = null;
				boolean foundValue = false;
				try {
					newValue = record.get(key);
					for(int j = 0; j < values.length(); j++) {
						exisingValue = values.opt(j);
						if ((exisingValue.getClass().equals(newValue.getClass()))
							&& (exisingValue.equals(newValue))){
							foundValue = true;
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				if (!foundValue){
					values.put(newValue);
				}
			}
		}
		return result;
	}

	/**
	 * Each record's ts is left out, so record times never reach the profile; only the profile's
	 * own ts is sent.
	 */
	private final HashSet<String> keyToExportFromAdRecord = new HashSet<String>(Arrays.asList(new String[]{"li", "cr", "ord", "zone"}));

	/**
	 * Device fields go in first, then the distinct ad values under zone, ord, li and cr, then the
	 * current time as ts.
	 */
	public JSONObject userProfile() {
		final JSONObject json = deviceProfileJSONObject();
		JSONArray adRecords = adRecords();
		collectValuesFromKeysOfArray(json, adRecords, keyToExportFromAdRecord);
		try {
			json.putOpt("ts", timeStamp());
		} catch (JSONException e) {
			Loggy.tracker("Failed adding time stamp to user profile", e);
			e.printStackTrace();
		}
		return json;
	}

	static private int SECONDS_PER_DAY = 60 * 60 * 24;
	public static boolean isEarliestTimeStampOkForSending(long earliestTimeStampSec) {
		// True once the earliest record is more than 86 400 s old; a record stamped 1000 passes
		// only after the current time exceeds 87 400.
		return earliestTimeStampSec + SECONDS_PER_DAY < timeStamp();
	}


	public boolean shouldUpdate() {
		JSONArray adRecords = adRecords();
		int postCount = postCount();
		int adRecordsCount = adRecords.length();
		// Sends as soon as no post has been made and any record exists. Otherwise it waits until
		// the oldest record is over a day old and there are at least 5 records after the first
		// post, or at least 10 after later posts. For example, postCount 1 with 6 records older
		// than a day gives true, and postCount 2 with the same 6 gives false.
		boolean tmpShouldUpdate = postCount == 0 && adRecordsCount > 0;
		
		if (!tmpShouldUpdate) {
			long earliestTS = earliestTimeStampForRecords(adRecords);
			boolean needToSend = isEarliestTimeStampOkForSending(earliestTS);
			if(needToSend){
				tmpShouldUpdate = (postCount == 1 && adRecordsCount >= 5) || (postCount > 1 && adRecordsCount >= 10);
			}
		}
		return tmpShouldUpdate;
	}

	public void updateBackendIfNeeded() {
		//now let's see if we need to call to USERPROFILE_HOST
		if (shouldUpdate()) {
			if ("https".equals(USERPROFILE_SCHEME)) {
				String baseURL = USERPROFILE_SCHEME + "://" + USERPROFILE_HOST + "/" + USERPROFILE_PATH;
				securePost(baseURL, userProfile());
			}
		}
	}
	
	public void securePost(final String uri, final JSONObject body){
		// wait for the thread to be created (in say 5s)
		synchronized(AppTrak.monitor){
			// Waits up to 5000 ms for another thread to notify on the monitor once the dispatcher
			// exists; the second check covers a timeout or a wake-up without setup.
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					AppTrak.monitor.wait(5000L);
				} catch (InterruptedException e) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return;
			}
		}
		
		// The network call runs on the dispatcher thread, so securePost returns before the request
		// is made.
		AppTrak.dispatcher.post(new Runnable() {

			@Override
			public void run() {
				Loggy.tracker("Sending UserProfile " + body.toString());
				URL url = null;
				try {
					url = new URL(uri);
				} catch(MalformedURLException e){
					Loggy.tracker("Failed to parse URL: " + uri, e);
					return;
				}

				HttpsURLConnection urlConnection = null;
				DataOutputStream wr = null;
				try {
					urlConnection = (HttpsURLConnection)url.openConnection();
					urlConnection.setDoOutput(true);
					// Both timeouts are 240 000 ms, which is four minutes.
					urlConnection.setConnectTimeout(240000);
					urlConnection.setReadTimeout(240000);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());
					urlConnection.setRequestProperty("Content-Type","application/json");
					urlConnection.setRequestProperty("Accept","application/json");
					urlConnection.connect();

					wr = new DataOutputStream(urlConnection.getOutputStream());
					// writeBytes sends only the low byte of each character, one byte per char of
					// the JSON text.
					wr.writeBytes(body.toString());
					wr.flush();
					wr.close();
					
					Loggy.tracker("UserProfile Response: " + urlConnection.getResponseCode());
				} catch (Exception e) {
					try {
						wr.flush();
						wr.close();
					} catch (Exception ex) {
						// ignore
					}
					Loggy.tracker("Failed to complete UserProfile", e);
				} finally {
					urlConnection.disconnect();
					incrementPostCount();
					removeAllAdRecords();
				}
			}
		});
	}
}

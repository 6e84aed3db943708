/*
 * Stores ad click attribution per target app in a file on external storage and reports clicks and
 * app activations to a server as JSON. appendAttributionData records the newest click for a target
 * app and posts it together with any earlier stored click; activate later takes the entry stored
 * under this app's own id, deletes the file and posts it with activation data. Device id, app id
 * and session id are read once when the class initializes and are shared by all instances. Posts
 * run on AppTrak's dispatcher thread, so both public methods return before any network result.
 */
package com.pelmevex.android.service.impl;

import android.os.Environment;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attribution {
	
	private static String guid;
	private static String appID;
	private static String sessionID;
	
	private static long timeStamp()
	{
		// Integer division truncates: 1700000123456 ms gives 1700000123 s.
		long timeStamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		//Attribution api expects this as a valid unix timestamp - but java puts out milliseconds and not seconds
		//so just divide by 1000 to place decimal at the right spot.
		return timeStamp/1000L;
	}	
	
	static{
		guid = PelmeVexService.getDeviceIdentifier();
		appID = PelmeVexService.getAppId();
		sessionID = PelmeVexService.getSessionId();
	}

     private static final String ATTRIBUTIONSTOREURL = Utils.atServer("https://cpi.adtracker.example/cpi/attribution");
	private static final String ACTIVATIONSTOREURL = Utils.atServer("https://cpi.adtracker.example/cpi/activation");
	 
	/**
	 * Each target app gets its own file, the .atrb prefix plus its id, in a temp folder on
	 * external storage that is created if missing.
	 */
	private File attributionFile(String trgAppId) {
		String attributionFileName = ".atrb" + trgAppId;
		String filePath = Environment.getExternalStorageDirectory()+ "/temp";
		File dir = new File(filePath);
		dir.mkdirs();		
		return new File(filePath, attributionFileName);
	}
	
	/**
	 * Returns an empty object when the file is missing or unreadable, never null. The object
	 * stream resolves only java.lang.String, rejecting any other class or proxy, and that string
	 * is parsed as JSON; on any failure the file is deleted.
	 */
	private JSONObject readJSONFile(File readFile) {
		JSONObject result = null;
		if (readFile.exists()) {
			FileInputStream fileInStream = null;
			try {
				fileInStream = new FileInputStream(readFile);
				ObjectInputStream jsonInputStream = new ObjectInputStream(fileInStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class in attribution file");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("unexpected proxy class in attribution file");
					}
				};
				String jsonString = (String) jsonInputStream.readObject();
				jsonInputStream.close();
				result = new JSONObject(jsonString);
			} catch (Exception e){
				Loggy.tracker("Error reading attribution",e);
				try {
					if (fileInStream != null) fileInStream.close();
				} catch (IOException e1) { }
				readFile.delete();
				// currently we'll leave this to the condition below.
			}
		} else {
			result = new JSONObject();
		}
		
		if (result == null) {
			result = new JSONObject();
		}		
		return result;
	}
	
	/**
	 * Writes the JSON as one serialized String, the form readJSONFile expects; returns false if
	 * the file cannot be created or written.
	 */
	private boolean writeJSONFile(JSONObject jsonObject, File writeFile) {
		boolean result = true;
		if (!writeFile.exists()) {
			try {
				writeFile.createNewFile();
			} catch (IOException e) {
				result = false;		    // currently we'll leave this to the conditions below
			}	
		} 
			
		if (result) {
			FileOutputStream fileOutStream = null;
			try {
				fileOutStream = new FileOutputStream(writeFile);
				ObjectOutputStream objOutStream = new ObjectOutputStream(fileOutStream);
				objOutStream.writeObject(jsonObject.toString());
				objOutStream.close();
				fileOutStream.close();
			} catch (FileNotFoundException e) {
				Loggy.tracker("Error writing attribution",e);
				result = false;
			} catch (IOException e) {
				Loggy.tracker("Error writing attribution",e);
				try {
					if (fileOutStream != null) fileOutStream.close();
				} catch (IOException e1) { }
				result = false;
			}
		}
		
		return result;
	}
		
	/**
	 * Reads the file named for this app, removes the entry keyed by this app's id and deletes the
	 * whole file, so the stored click is not read again; returns null when no such entry exists.
	 */
	private JSONObject popThisAppsAttributionFromStorageIfThere() {
		File file = attributionFile(appID);
		JSONObject head = readJSONFile(file);
		JSONObject thisAppsAttributionData = (JSONObject) head.remove(appID);
		file.delete();
		return thisAppsAttributionData;
	}
	
	/**
	 * Returns a non-null object in every case. With no stored click, a new object gets a timestamp
	 * and this session's id as transaction; either way the device attributes, activation time and
	 * this app's id are added, overwriting same-named keys.
	 */
	private JSONObject addActivationData(JSONObject to) {
		try {
			if (to == null || to.length() == 0) {
				to = new JSONObject();
				to.putOpt("ts", timeStamp());
				to.putOpt("transaction", sessionID);
			} 
			to.putOpt("attrs", createDeviceIDAttributes());
			to.putOpt("activationts", timeStamp());
			to.putOpt("trg", appID);
		} catch (JSONException e) {
			Loggy.tracker("CPI - JSON Error ", e);
		}
		return to;
	}
	
	/**
	 * Builds three name/value pairs: guid, screen and ipaddress.
	 */
	private JSONArray createDeviceIDAttributes() throws JSONException {
		JSONArray attrs = new JSONArray();

		JSONObject uniqueid = new JSONObject();
		uniqueid.putOpt("name", "guid");
		uniqueid.putOpt("value", guid);
		attrs.put(uniqueid);

		JSONObject size = new JSONObject();
		size.putOpt("name", "screen");
		size.putOpt("value", PelmeVexService.getScreenSize());
		attrs.put(size);

		JSONObject ipadd = new JSONObject();
		ipadd.putOpt("name", "ipaddress");
		ipadd.putOpt("value", PelmeVexService.getIPAddress());
		attrs.put(ipadd);
	
		return attrs;
	}
	
	// posts on the AppTrak dispatcher thread
	private static void postURL(final String uri,final JSONObject json) {
		// Waits for the handler at most once, up to 5000 ms, and drops the post if it is still
		// missing or the wait is interrupted.
		synchronized (AppTrak.monitor) {
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					AppTrak.monitor.wait(5000);
				}
				catch (InterruptedException ie) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}
			
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return;
			}
		}
		
		// The request runs later on the dispatcher thread; the response code and any failure are
		// only logged, so the caller gets no result.
		AppTrak.dispatcher.post(new Runnable() {
			@Override
			public void run() {
				Loggy.tracker("Sending CPI " + json.toString());
				URL url = null;
				try {	
					 url = new URL(uri);
				} catch (MalformedURLException me) {
					Loggy.tracker("Failed to parse URL: " + uri,me);
					return;
				}
				HttpURLConnection urlConnection = null;
				DataOutputStream wr = null;

				try 	{
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					// Connect and read timeouts are 240000 ms each, four minutes, during which the
					// shared dispatcher thread runs nothing else, including metric hits queued by
					// AppTrak.
					urlConnection.setConnectTimeout(240000);
					urlConnection.setReadTimeout(240000);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.connect();
						
					wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.write(json.toString().getBytes("UTF-8"));
					wr.flush();
					wr.close();
						
					Loggy.tracker("CPI Response: " + urlConnection.getResponseCode());
				}
				catch (Exception ec)  {
					try {
						wr.flush();
						wr.close();
					} catch (Exception e) { }
					Loggy.tracker("Failed to complete CPI",ec);
				}	finally
					{
						urlConnection.disconnect();
					}
				}
		});
	}
	
	/**
	 * trg, cr_id and transaction must be non-empty, or nothing is done and false is returned.
	 * Without an SD card the inputs are only checked, nothing is stored or sent, and true is
	 * returned.
	 */
	public boolean appendAttributionData(String trg, String cr_id, String transaction, String li_id, String or_id,String cu0,String cu1,String cu2,String cu3)
	{
		boolean isValid = true;
		
		if (trg == null || trg.equals(""))
			isValid = false;
		if (isValid && (cr_id == null || cr_id.equals("")))
			isValid = false;
		if (isValid && (transaction == null || transaction.equals("")))
			isValid = false;
		
		if (isValid && Utils.isSdCardPresent())
		{		
			File file = attributionFile(trg);
			JSONObject head = readJSONFile(file);
			JSONObject currentAttribution = null;
			JSONObject appendAttribution = new JSONObject();		
			try 		
			{			
				// Only the newest click per target app is kept: the previous entry is taken out
				// here and replaced by the new one.
				currentAttribution = (JSONObject) head.remove(trg);
				appendAttribution.putOpt("cr_id", cr_id);
				appendAttribution.putOpt("or_id", or_id);
				appendAttribution.putOpt("li_id", li_id);
				appendAttribution.putOpt("ts", timeStamp());
				appendAttribution.putOpt("src", appID);
				appendAttribution.putOpt("transaction", transaction);
				appendAttribution.putOpt("cu0", cu0);
				appendAttribution.putOpt("cu1", cu1);
				appendAttribution.putOpt("cu2", cu2);
				appendAttribution.putOpt("cu3", cu3);
				head.putOpt(trg, appendAttribution);
			} 
			catch (JSONException e)	
			{
				isValid = false;
			}
		
			if (isValid){
				isValid = writeJSONFile(head, file);
			}
		
			if (!isValid){			// if saving the attribution data failed, erase the file
				file.delete();
			}
		
			if (isValid) 
			{
				// The post lists the earlier stored click first, if any, then the new one; after a
				// second click on the same target app the clicks array has two entries while the
				// file keeps only the second.
				JSONObject jsonObject = new JSONObject();
				JSONArray clicks = new JSONArray();
				if (currentAttribution != null)
				{
					clicks.put(currentAttribution);
				}
				clicks.put(appendAttribution);

				try 
				{			
					jsonObject.putOpt("attrs", createDeviceIDAttributes());	
					jsonObject.putOpt("trg", trg);					
					jsonObject.putOpt("clicks", clicks);	
				}
				catch (JSONException e) 
				{
					isValid = false;
				}
			
				if (isValid) 
				{
					postURL(ATTRIBUTIONSTOREURL,jsonObject);
				}
			}
		}	
		return isValid;
	}

	/**
	 * Posts whenever the built body is non-empty and returns true whenever it is non-null, which
	 * addActivationData ensures.
	 */
	public boolean activate() {
		JSONObject postBodyJSON = popThisAppsAttributionFromStorageIfThere();
		postBodyJSON = addActivationData(postBodyJSON);
		if (postBodyJSON != null && postBodyJSON.length() != 0) {
			postURL(ACTIVATIONSTOREURL,postBodyJSON);
		}
			
		return postBodyJSON != null;
	}
}

/*
 * Implements AndroidDelegate, answering calls with system, session and social data as string maps,
 * opening URLs, creating media players and recording click attribution. Ready, new-player and
 * reward events go to one static DelegateListener shared by all instances, so setting it affects
 * every delegate. The adId, orientation and social map are plain fields that outside code sets and
 * this class returns.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelmevex.android.Orientation;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.AndroidDelegate;
import com.pelmevex.android.service.mdos.local.Player;
import com.pelmevex.android.service.mdos.network.JSDelegate;

import java.util.HashMap;

public class Delegate implements AndroidDelegate {
	private static final String SYSTEM_NAME_KEY = "systemName";
	private static final String SYSTEM_VERSION_KEY = "systemVersion";
	private static final String MODEL_KEY = "model";
	private static final String UID_KEY = "UID";

	private static final String UDID_KEY = "udid";
	private static final String SID_KEY = "sid";
	private static final String APPID_KEY = "appid";
	private static final String BUNDLE_KEY = "bundleIdentifier";
	private static final String OPT_OUT_KEY = "trk";
	private static final String LAT_KEY = "lat";
	private static final String LONG_KEY = "long";
	private static final String CARRIER_KEY = "carrier";
	private static final String MANU_KEY = "manu";

	private static final String OSVER_KEY = "osver";
	private static final String SDKVER_KEY = "sdkver";
	private static final String VIBRATE_KEY = "vibrate";

	private static final String CAMERA_KEY = "camera";
	private static final String CALENDAR_KEY = "calendar";

	private static final String PUBLIC_IP_ADDRESS = "public_ip_address";
	private boolean ready = false;

	private final PelmeVexService context;

	private String adId;

	private JSDelegate that;

	private Orientation orientation;

	private volatile Player player;

	/**
	 * Static, so the last listener set is used by every Delegate; while it is null, events are
	 * dropped.
	 */
	private static DelegateListener listener;

	private HashMap<String, String> socialVars;

	public static void setListener(DelegateListener l) {
		listener = l;
	}

	public Delegate(PelmeVexService context) {
		this.context = context;
		orientation = Orientation.PORTRAIT;
		this.socialVars = new HashMap<String, String>();
	}

	public JSDelegate getThat() {
		return that;
	}

	public String getAdId() {
		return this.adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void ready() {
		Loggy.delegate("ready()");
		// Nothing hands this delegate its script-side object, so there may be none to start.
		if (that != null) {
			that.start();
		}
		// The flag becomes true even when that is null, and the listener is told only after it is
		// set, so isReady already returns true inside onDelegateReady.
		ready = true;
		if (listener != null) {
			listener.onDelegateReady(this);
		}
	}

	@Override
	public void close() {
		Loggy.delegate("close()");
		// Closing only sends an ad-closed notification with an empty Bundle through the service.
		context.notify("ad-closed", new Bundle());
	}

	@Override
	public Player _newPlayer(String URL) {
		Loggy.delegate("newPlayer(" + URL + ")");
		// Each call replaces the held player; the field is volatile so getPlayer on another thread
		// sees the newest one.
		player = new Player(context, URL);

		if (listener != null) {
			listener.onNewPlayer(URL);
		}

		return player;
	}

	public Player getPlayer() {
		return player;
	}

	public Context getContext() {
		Loggy.delegate("getContext()");
		return context;
	}

	private String getWiFiMacAddress() {
		// TODO: get wifi mac address or guid
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	@Override
	public HashMap<String, String> getSystemInfo() {
		HashMap<String, String> m = new HashMap<String, String>();
		// systemName carries the numeric API level, for example "23", while systemVersion carries
		// the release string; UID is the device's ANDROID_ID setting.
		m.put(SYSTEM_NAME_KEY, Build.VERSION.SDK_INT + "");
		m.put(SYSTEM_VERSION_KEY, Build.VERSION.RELEASE);
		m.put(UID_KEY, getWiFiMacAddress());

		// hardcoded iPad here !!
		// large and bigger screens are reported as tablets
		if ((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			m.put(MODEL_KEY, "iPad " + Build.MODEL);
		} else {
			m.put(MODEL_KEY, Build.MODEL);
		}

		return m;
	}

	@Override
	public HashMap<String, String> getSession() {
		Loggy.delegate("getSession()");
		// Values are turned into strings with + "", so booleans become "true" or "false" and a
		// null public IP address becomes the text "null"; the carrier is stored as returned,
		// without that conversion.
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(UDID_KEY, PelmeVexService.getDeviceIdentifier());
		m.put(SID_KEY, PelmeVexService.getSessionId());
		m.put(APPID_KEY, PelmeVexService.getAppId());
		m.put(BUNDLE_KEY, PelmeVexService.getAppBundle());
		m.put(OPT_OUT_KEY, PelmeVexService.getAdTrackingOptOutFlag() + "");
		m.put(LAT_KEY, PelmeVexService.getLatitude() + "");
		m.put(LONG_KEY, PelmeVexService.getLongitude() + "");
		m.put(CARRIER_KEY, PelmeVexService.getCarrier());
		m.put(MODEL_KEY, Build.MODEL);
		m.put(MANU_KEY, Build.MANUFACTURER);
		m.put(OSVER_KEY, Build.VERSION.RELEASE);
		m.put(SDKVER_KEY, "1.8.1");
		m.put(VIBRATE_KEY, PelmeVexService.canVibrate() + "");
		m.put(CAMERA_KEY, PelmeVexService.canTakePhoto()+"");
		m.put(CALENDAR_KEY, PelmeVexService.canWriteCalendar()+"");
		m.put(PUBLIC_IP_ADDRESS, PelmeVexService.getPublicIpAddress()+"");
		Loggy.delegate("sessionMap: " + m);		
		
		return m;
	}

	public void setSocialVars(HashMap<String, String> socialVars) {
		this.socialVars = socialVars;
	}

	@Override
	public HashMap<String, String> getSocialVars() {
		Loggy.delegate("getMbrixVars()");	
		// Returns the held map itself, so changes the caller makes to it show up here later.
		return this.socialVars;
	}

	@Override
	public boolean twitterCanTweet() {
		Loggy.delegate("twitterCanTweet()");	
		// always reported as available
		return true;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Returns the enum's numeric value; the orientation is PORTRAIT until setOrientation changes
	 * it.
	 */
	@Override
	public int getOrientation() {
		Loggy.delegate("getOrientation");
		return orientation.getValue();
	}

	@Override
	public void openURL(String URL) {
		Loggy.delegate("openUrl(" + URL + ")");
		Intent browserIntent = new Intent("android.intent.action.VIEW");
		// Opens the URL with whatever handles a VIEW intent, in a new task.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(URL));
		context.startActivity(browserIntent);
	}

	@Override
	public void rewardConfirmation() {
		Loggy.delegate("rewardConfirmation()");
		
		if (listener != null) {
			listener.onRewardConfirmation();
		}
		
	}

	@Override
	public boolean attribution(HashMap<String, String> attributionMap) {
		// Missing keys come through as null, and Attribution rejects the call if trg, cr_id or
		// transaction is null or empty. A new Attribution per call is enough since its device and
		// app ids are static.
		Loggy.delegate("attribution(" + attributionMap.toString() + ")");	
		
		boolean result;
		String trg = attributionMap.get("trg");
		String transaction = attributionMap.get("transaction");
		String cr_id = attributionMap.get("cr_id");
		String li_id = attributionMap.get("li_id");
		String or_id = attributionMap.get("or_id");
		
		String cu0 = attributionMap.get("cu0");
		String cu1 = attributionMap.get("cu1");
		String cu2 = attributionMap.get("cu2");
		String cu3 = attributionMap.get("cu3");

		Attribution attribution = new Attribution();
		result = attribution.appendAttributionData(trg, cr_id, transaction, li_id, or_id,cu0,cu1,cu2,cu3);
		
		return result;
	}
}

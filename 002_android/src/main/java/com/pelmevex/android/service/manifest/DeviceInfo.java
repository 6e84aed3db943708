package com.pelmevex.android.service.manifest;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;
import com.pelmevex.android.service.geography.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers device fields for JSON. Getters that need the context return null when it is null, and
 * putOpt skips null values, so those keys are left out.
 */
public class DeviceInfo implements StringifiedJSON {

	final Context context;
	
	public DeviceInfo(Context context){
		this.context = context;
	}
	
	
    // "system_API" - The version of the Android API level on device
	public String getSystemAPI(){
		// API level as a string; level 19 gives "19".
		return ""+android.os.Build.VERSION.SDK_INT;
	}
	
    // "system_version" - The version of Android on device
	public String getSystemVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
    // "model" - The model of phone or tablet
	public String getModel(){
		return android.os.Build.MODEL;
	}
	
    // "system_name" - The device OS
	public String getSystemName(){
		return "Android";
	}

    // "manufacturer" - The device manufacturer.
	public String getManufacturer(){
		return android.os.Build.MANUFACTURER;
	}
	
	// "UID" - The device unique identifier
	public String getUID(){
		return PelmeVexService.getDeviceIdentifier();
	}
	
    // "trk" - The tracking flag
	public int getTrackingFlag(){
		// check, if the user has disabled ad-tracking
	        if (PelmeVexService.getAdTrackingOptOutFlag()) {
	            //it's disabled
	            return 0;
	        } else {
	            //it's allowed
	            return 1;
	        }
	}

	// "language" - The device's language
	public String getLanguage(){
		return java.util.Locale.getDefault().getLanguage();
	}
	
	// "connection_type" - WiFi, Mobile <network type> or None
	public String getConnectionType(){
		if( context == null ){ return null;}
		
		TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that is reported as
		// "None".
		NetworkInfo nInfo = conMgr.getActiveNetworkInfo();
		if( nInfo == null ){
			return "None";
		}
		else{
			int netType = nInfo.getType();
			if( netType == ConnectivityManager.TYPE_WIFI ){
				return "WiFi";
			}
			else{
				// Every type other than WiFi, ethernet included, is labelled Mobile and followed
				// by the integer from getNetworkType().
				return "Mobile " + teleMgr.getNetworkType();
			}
		}
	}
	
	
	
	// "screen_size" - screen size class: small, normal, large, xlarge or unknown
	public String getScreenSize(){
		if( context == null ){ return null;}
		
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Masks out the other screenLayout bits so that only the size class reaches the switch.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    return  "xlarge";
		default:
		    return "unknown";
		}
	}
	
	
	// "screen_DPI" - just DPI
	public String getScreenDPI(){
		if( context == null ){ return null;}
		// densityDpi as a string; 320 gives "320".
		return context.getResources().getDisplayMetrics().densityDpi + "";
	}
	
	
	// "carrier" - the carrier network
	public String getCarrier(){
		if( context == null ){ return null;}
		return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	// "public_ip_address" - external IP address for the network. 
	public String getPublicIpAddress(){
		Address address = PelmeVexService.getAddress();	
		if( address == null ){ return null;}
		return address.ipAddress;
	}
	
	// "package_name" - name of the app
	public String getPackageName(){
		if( context == null ){ return null;}
		return context.getPackageName();
	}
	
	@Override
	public void toJSON( JSONObject json ) throws JSONException{
		json.putOpt("public_ip_address", getPublicIpAddress());
		json.putOpt("package_name", getPackageName());
		json.putOpt("system_API", getSystemAPI());
		json.putOpt("system_name", getSystemName());
		json.putOpt("system_version", getSystemVersion());	
		json.putOpt("model", getModel());
		json.putOpt("UID", getUID());
		// Sent as an int: 0 when the user opted out of ad tracking, 1 otherwise.
		json.putOpt("trk", getTrackingFlag());
		json.putOpt("screen_size", getScreenSize());
		json.putOpt("screen_DPI", getScreenDPI());
		json.putOpt("carrier", getCarrier());
		json.putOpt("connection_type", getConnectionType());
		json.putOpt("language", getLanguage());
		json.putOpt("manufacturer", getManufacturer());
		
		// Location comes from the service, not from this object's context.
		json.putOpt("latitude", PelmeVexService.getLatitude() );
		json.putOpt("longitude", PelmeVexService.getLongitude() );
	}

	
	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		toJSON( json );
		return json;
	}

}

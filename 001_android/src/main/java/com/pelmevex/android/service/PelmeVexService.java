/*
 * Runs as an Android service that gathers device, app and network facts into static fields, starts
 * the manifest manager once a device id is known, and loads ads per zone on request. Callers send
 * intents whose action names handleAction dispatches, and the service answers through in-process
 * local broadcasts sent by notify. The device-init action must come first: it stores the app id,
 * server URL and context, fills the device fields in a set order, and then a background task
 * resolves the device id before the manifest manager starts. Each ad request runs on a thread
 * pool. It fetches a response from the default ad source, fills tracking macros, may try
 * mediation, and hands the result to the workflow registered for its type. Ad states live in
 * static concurrent maps keyed by zone, which other code reads and purges through static methods.
 */
package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.AdvertisingIdClient;
import com.pelmevex.android.AdvertisingIdClient.AdInfo;
import com.pelmevex.android.GPSHelper;
import com.pelmevex.android.adviewfuncs.DelegateFuncs;
import com.pelmevex.android.adviewfuncs.VideoFuncs;
import com.pelmevex.android.scripting.Logger;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.AdStateFactory;
import com.pelmevex.android.workflow.BackfillWorkflow;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.MediationFailed;
import com.pelmevex.android.workflow.MediationResponse;
import com.pelmevex.android.workflow.VastWorkflow;
import com.pelmevex.android.workflow.Workflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class PelmeVexService extends Service {

    /**
     * Returns the application context that deviceInit stores. It stays null until device-init has
     * run, and isTablet and getScreenOrientation dereference it without a check.
     */
    public static Context getLoadedContext() {
        return loadedContext;
    }

    public static void setLoadedContext(Context loadedContext) {
        PelmeVexService.loadedContext = loadedContext;
    }

    /**
     * Lets a client bound in the same process get the running service object directly.
     */
    public class PelmeVexServiceBinder extends Binder {

        PelmeVexService getService() {
            return PelmeVexService.this;
        }
    }

    /**
     * Every bind returns the same binder, created once per service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Static, so the version banner is logged at most once per process even if the service is
     * destroyed and created again.
     */
    private static boolean versionLogged = false;
    /**
     * Set by the constructor. getManifestManager and setAdState treat a null value as "service
     * never created".
     */
    public static PelmeVexService instance;

    /**
     * Extra targeting maps for other code to read. The features map is rebuilt by
     * checkDevicePermissions and can also be replaced through setAdditionalTargetingFeatures.
     */
    private static Map<String, String> additionalTargetingKeywords = null;
    private static Map<String, String> additionalTargetingFeatures = null;

    private final IBinder binder = new PelmeVexServiceBinder();

    /**
     * While this flag is true, setDeviceId, setLatitude and setLongitude ignore their arguments
     * and store fixed zero values.
     */
    private static boolean mbcdBool = false;
    private static String deviceId;

    /**
     * Returns an empty string rather than null before device-init has stored an app id.
     */
    public static String getAppId() {
        if (appId != null) {
            return appId;
        }
        return "";
    }

    private static String appId;

    private static Context loadedContext;

    /**
     * The session id is regenerated each time the service object is constructed. Two random hex
     * strings are joined and cut at 8, 12, 16 and 20 characters, giving a UUID-like 8-4-4-4-rest
     * layout; two 16-digit halves make 32 characters split as 8-4-4-4-12.
     */
    public PelmeVexService() {
        instance = this;
        socialVars = new HashMap<String, String>();
        String s = createRandomLongHexString() + createRandomLongHexString();
        sessionId = s.substring(0,8) + "-" + s.substring(8,12) + "-" + s.substring(12,16) + "-" + s.substring(16,20) + "-" + s.substring(20);
        Loggy.service("generated session id: " + s + " mapped to: " + sessionId);
    }

    /**
     * Scales a uniform random number in [-0.5, 0.5) by the full width of the long range, giving a
     * value of either sign. %08X pads to at least eight hex digits, and a negative long prints as
     * its 16-digit two's-complement form.
     */
    private String createRandomLongHexString() {
        double max = Long.MAX_VALUE;
        double min = Long.MIN_VALUE;
        String s = String.format("%08X", (long)((max - min) * (Math.random() - 0.5)));
        Loggy.service("partial session id created: " + s);
        return s;
    }

    /**
     * Null until GetDeviceIdThenManifest finishes, so callers that run early, such as getKeywords,
     * can see null.
     */
    public static String getDeviceIdentifier() {
        return deviceId;
    }

    /**
     * Set with the device id. It is false whenever the id falls back to ANDROID_ID.
     */
    public static boolean getAdTrackingOptOutFlag() {
    	return advertisingOptOutEnabled;
    }

    /**
     * Resolves the device id off the main thread, then starts the manifest manager on the main
     * thread in onPostExecute. Because of that order, the manifest manager never starts before an
     * id has been stored.
     */
    private class GetDeviceIdThenManifest extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                final GPSHelper helper = new GPSHelper();
                boolean hasId = helper.getIdThread(getApplicationContext());
                if (hasId) {
                    PelmeVexService.setDeviceId(helper.getId());
                    PelmeVexService.advertisingOptOutEnabled = helper.getFlag();
                    PelmeVexService.idMethod = 1;
                    return null;
                } else {
                    // Each try stores whatever id it got before the check. So after three rejected
                    // tries the last value is briefly visible, until the ANDROID_ID below
                    // overwrites it.
                    for (int i = 0; i < 3; i++) {
                        final AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        PelmeVexService.setDeviceId(adInfo.getId());
                        PelmeVexService.advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();
                        if (PelmeVexService.getDeviceIdentifier() != null && !PelmeVexService.getDeviceIdentifier().equals("null")) {
                            PelmeVexService.idMethod = 2;
                            return null;
                        }
                    }

                    PelmeVexService.setDeviceId(Secure.getString(PelmeVexService.this.getContentResolver(),
                            Secure.ANDROID_ID));
                    PelmeVexService.advertisingOptOutEnabled = false;
                    PelmeVexService.idMethod = 3;
                    return null;

                }
            } catch (Exception e) {
                PelmeVexService.setDeviceId(Secure.getString(PelmeVexService.this.getContentResolver(),
                        Secure.ANDROID_ID));
                PelmeVexService.advertisingOptOutEnabled = false;
                PelmeVexService.idMethod = 3;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The manifest manager starts only after the device id is known. If it fails, it gets
            // one more try after 3 seconds, posted so that the main thread isn't held meanwhile.
            try {
                initManifestManager(serverUrl, appId);
            } catch (final Exception e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // Emergency Fetch Manifest
                            initManifestManager(serverUrl, appId);
                        } catch (Exception e1) {
                            Loggy.service("initManifestManager failed", e);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Never returns null to callers, although the constructor always sets a value.
     */
    public static String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        }
        return "";
    }

    /**
     * Device and app facts below are static, so they outlive a single service instance and are
     * read through static getters from anywhere. Most are filled only by deviceInit.
     */
    private static String sessionId;
    private static String serverUrl;
    private static String carrier;
    private static String connection;
    private static String screenSize;
    private static int height;
    private static int width;
    private static boolean advertisingOptOutEnabled;

    public static String getCarrier() {
        return carrier;
    }

    public static String getConnectionType() {
        return connection;
    }

    public static String getScreenSize() {
        return screenSize;
    }

    public static int getHeight() {
        return height;
    }

    public static int getWidth() {
        return width;
    }

    public static String getAppBundle() {
        return appBundle;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String getExternalIp() {
        return externalIp;
    }

    public static void setExternalIp(String address) {
        PelmeVexService.externalIp = address;
    }

    public static void setAddress(Address address) {
        PelmeVexService.address = address;
    }

    public static Address getAddress() {
        return address;
    }

    private static String appBundle;
    private static String appDisplayName;
    private static String appVersion;
    private static double latitude;
    private static double longitude;

    private static boolean geolocation;
    private static boolean vibrate;
    private static boolean camera;
    private static boolean calendar;

    private static String userAgent;
    private static String externalIp;
	private static Address address;
	
	private static int idMethod;

    /**
     * Volatile only guards the reference. getSocialVars hands out this same map, which
     * setSocialVars clears and refills in place.
     */
    private static volatile HashMap<String, String> socialVars;

    /**
     * From API 17 the default agent string is read without a view. Older versions build a
     * throwaway WebView only to read its agent string and then destroy it. WebView needs the main
     * thread, which is where onStartCommand and therefore deviceInit run.
     */
    @SuppressLint("NewApi")
    public void setUserAgent() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
        } else {
            WebView webViewForUA = new WebView(getApplicationContext());
            userAgent = webViewForUA.getSettings().getUserAgentString();
            webViewForUA.destroy();
        }
    }

    /**
     * 1 = GPSHelper, 2 = advertising id client, 3 = secure ANDROID_ID. It stays 0 until the id
     * task has run.
     */
    public static int getIdMethod() {
    	return idMethod;
    }
    
    public void setAppInfo() {
        appBundle = getApplicationContext().getPackageName();

        try {
            appDisplayName = getApplicationContext().getResources().getString(getApplicationContext().getApplicationInfo().labelRes);
            Loggy.service("@string " + appDisplayName);
        } catch (Exception e) {
            try {
                CharSequence label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0));
                appDisplayName = label.toString();
                Loggy.service("Raw string" + appDisplayName);
            } catch (Exception notFound) {
                appDisplayName = "No_Display_Name";
                Loggy.service("label not found");
            }
        }

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            Loggy.log("pelmevex", "could not find application version for package name " + getPackageName(), e);
            appVersion = "0.0.0.0";
        }
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppDisplayName() {
        return appDisplayName;
    }

    /**
     * Counts both the large and the xlarge screen layout buckets as tablets, so only small and
     * normal screens report as phones.
     */
    public static boolean isTablet() {
    	final Context context = getLoadedContext();
        // Requires setLoadedContext to have been called first.
        final boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        final boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static String deviceTypeName() {
        if (isTablet()) {
            return "AndroidTablet";
        } else {
            return "AndroidPhone";
        }

    }

    /**
     * Stored as height first, e.g. a 1080-wide, 1920-tall display gives "1920x1080". The values
     * follow the current orientation of the default display.
     */
    public void setScreenSize() {

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        screenSize = height + "x" + width;
    }

    /**
     * Any active network other than Wi-Fi, such as mobile data or Ethernet, is reported as
     * "Carrier". No active network gives "None".
     */
    public void setConnectionType() {

        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = conMgr.getActiveNetworkInfo();

        if (nInfo == null) {
            connection = "None";
        } else {
            int netType = nInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                connection = "WiFi";
            } else {
                connection = "Carrier";
            }
        }
    }

    /**
     * Reads only the last location cached by the network provider and never requests a fresh fix.
     * If no location is cached, the null result throws inside the try and lands in the catch,
     * which zeroes the coordinates and clears geolocation.
     */
    public void setLocation() {
        try {
            PackageManager pm = getPackageManager();
            // Either coarse or fine permission is enough.
            if (pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED ||
                pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {

                LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                setLongitude(location.getLongitude());
                setLatitude(location.getLatitude());
                geolocation = true;
                
            } else {
                setLongitude(0);
                setLatitude(0);
                geolocation = false;
            }
        } catch (Exception e) {
            setLongitude(0);
            setLatitude(0);
            geolocation = false;
        }


    }

    public static double getLongitude() {
    	return longitude;
    }

    public static double getLatitude() {
    	return latitude;
    }

    /**
     * Must run after setLocation, because the "geo" feature is taken from the geolocation flag
     * that setLocation sets. Camera support is judged by whether any activity can handle an
     * image-capture intent, not by a permission.
     */
    public void checkDevicePermissions() {
        PackageManager pm = getPackageManager();
        vibrate = pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        calendar = pm.checkPermission(android.Manifest.permission.WRITE_CALENDAR, getPackageName()) == PackageManager.PERMISSION_GRANTED;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            camera = true;
        } else {
            camera = false;
        }

        ArrayList<String> feat = new ArrayList<String>();
        if (geolocation) {
        	feat.add("geo");
        }
        if (calendar) {
        	feat.add("cal");
        }
        if (camera) {
        	feat.add("cam");
        }
        if (vibrate) {
        	feat.add("vib");
        }

        // No features leaves the map null. Otherwise the flags are joined in a fixed order with
        // commas, e.g. geolocation and camera give feat="geo,cam". This overwrites any map set
        // through setAdditionalTargetingFeatures.
        if (feat.size() == 0) {
            additionalTargetingFeatures = null;
        } else {
            additionalTargetingFeatures = new HashMap<String,String>();
            if (feat.size() == 1) {
                additionalTargetingFeatures.put("feat", feat.get(0));
            } else {
                StringBuffer out = new StringBuffer();
                for (int i = 0; i < feat.size() - 1; i++) {
                	out.append(feat.get(i));
                	out.append(",");
                }
                out.append(feat.get(feat.size()-1));
                additionalTargetingFeatures.put("feat", out.toString());
            }
        }
    }

    public static boolean canVibrate() {
        return vibrate;
    }
    public static boolean canWriteCalendar() {
    	return calendar;
    }
    /**
     * Requires setAddress to have been called, since the stored Address is dereferenced directly.
     */
    public static String getPublicIpAddress() {
    	return getAddress().ipAddress;
    }
    public static boolean canTakePhoto() {
    	return camera;
    }

    /**
     * Returns the first non-loopback address found, IPv4 or not. An IPv6 address is uppercased and
     * its zone cut at '%', so "fe80::1%wlan0" becomes "FE80::1". Errors and a device with no
     * address give an empty string.
     */
    public static String getIPAddress2() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (isIPv4)
                            return sAddr;
                        int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                        return delim<0 ? sAddr : sAddr.substring(0, delim);
                    }
                }
            }
        }
        catch (Exception e) {
        	Loggy.tracker("unable to read ip address", e);
        }
        return "";
    }
    /**
     * Unlike getIPAddress2, this keeps scanning after an IPv6 hit. It returns the first IPv4
     * address on any interface, and only when none exists does it return the last IPv6 address
     * seen, trimmed of its zone suffix.
     */
    public static String getIPAddress() {
    	String ipAddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (isIPv4) {
                            return sAddr;
                        }
                        int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                        ipAddress = delim<0 ? sAddr : sAddr.substring(0, delim);
                    }
                }
            }
        }
        catch (Exception e) {
        	Loggy.tracker("unable to read ip address", e);
        }
        return ipAddress;
    }

    /**
     * Builds a fresh map on every call. carrier, connect and deviceid are null before device-init
     * and the id task have run.
     */
    public static Map<String,String> getKeywords() {
        Map<String,String> keywords = new HashMap<String,String>();
        keywords.put("carrier", getCarrier());
        keywords.put("device", android.os.Build.MODEL);
        keywords.put("os", "android" + android.os.Build.VERSION.RELEASE);
        keywords.put("connect", getConnectionType());
        keywords.put("manu", android.os.Build.MANUFACTURER);
        keywords.put("lang", Locale.getDefault().getLanguage());
        keywords.put("sdk", "1.8.2");
        keywords.put("deviceid", getDeviceIdentifier());
        return keywords;
    }    

    // controller maps //////////////////////////////////

    private static ConcurrentHashMap<String, AdState> adStateByZone = new ConcurrentHashMap<String, AdState>();

    /**
     * Separate from adStateByZone: this holds states registered by addAdStateForListener, and
     * getAdStateListners returns only those that have loaded or failed.
     */
    private static ConcurrentHashMap<String, AdState> adStateListenerMap = new ConcurrentHashMap<String, AdState>();

    /**
     * Used as a flag, not a map: a single "init" key marks initialization. The started map works
     * the same way with a "started" key.
     */
    private static ConcurrentHashMap<String, Boolean> initListenerMap = new ConcurrentHashMap<String, Boolean>();

    private static ConcurrentHashMap<String, Boolean> startedListenerMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * The maps are concurrent, but every method also locks on the map object itself, so scans such
     * as purgeClosedControllers cannot interleave with single puts and removes.
     */
    public static AdState getByZone(String zone) {
        synchronized (adStateByZone) {
            return adStateByZone.get(zone);
        }

    }

    /**
     * Takes a snapshot list, so the caller can iterate it while other threads change the map.
     */
    public static ArrayList<AdState> getRewardedControllers() {
        ArrayList<AdState> rewardedControllers = new ArrayList<AdState>();

        synchronized (adStateByZone) {
            for (AdState controller : adStateByZone.values()) {

                if (controller == null) {
                	continue;
                }

                if (!controller.hasRewardedConfirmation()) {
                	continue;
                }

                rewardedControllers.add(controller);
            }
        }
        return rewardedControllers;
    }

    /**
     * Returns a list holding one true when the init flag is set and an empty list otherwise, so
     * callers test for emptiness. hasStarted follows the same convention.
     */
    public static ArrayList<Boolean> hasInit() {
    	ArrayList<Boolean> init = new ArrayList<Boolean>();

        synchronized (initListenerMap) {
            if (!initListenerMap.isEmpty()) {
                init.add(true);
            }
        }

        return init;
    }

    public static void setHasInit() {
        synchronized (initListenerMap) {
            initListenerMap.put("init", true);
        }
    }

    public static void setHasStarted() {
        synchronized (startedListenerMap) {
            startedListenerMap.put("started", true);
        }
    }

    public static void removeHasStarted() {
        synchronized (startedListenerMap) {
            if (!startedListenerMap.isEmpty()) {
                if (startedListenerMap.containsKey("started")) {
                    startedListenerMap.remove("started");
                }
            }
        }
    }

    public static void removeHasInit() {
        synchronized (initListenerMap) {
            if (!initListenerMap.isEmpty()) {
                if (initListenerMap.containsKey("init")) {
                    initListenerMap.remove("init");
                }
            }
        }
    }

    public static ArrayList<Boolean> hasStarted() {
        ArrayList<Boolean> started = new ArrayList<Boolean>();
        synchronized (startedListenerMap) {
            if (!startedListenerMap.isEmpty()) {
                started.add(true);
            }
        }
        return started;
    }

    public static ArrayList<AdState> getClosedControllers() {
        Loggy.service("getClosedControllers");
        ArrayList<AdState> closedControllers = new ArrayList<AdState>();

        synchronized (adStateByZone) {
            for (AdState controller : adStateByZone.values()) {

                if (controller == null) {
                    continue;
                }
                if (!controller.isClosed()) {
                    continue;
                }
                closedControllers.add(controller);
            }
        }

        return closedControllers;
    }

    /**
     * One listener state per zone; registering another state for the same zone replaces the
     * earlier one.
     */
    public static void addAdStateForListener(AdState controller) {
        synchronized (adStateListenerMap) {
            adStateListenerMap.put(controller.getZone(), controller);
        }
    }

    public static void removeAdStateForListener(AdState controller) {
        synchronized (adStateListenerMap) {
            if (adStateListenerMap.containsKey(controller.getZone())) {
                adStateListenerMap.remove(controller.getZone());
            }
        }
    }

    /**
     * States that are still pending, meaning neither loaded nor failed, are left out of the
     * returned snapshot.
     */
    public static ArrayList<AdState> getAdStateListners() {
        Loggy.service("getClosedControllers");
        ArrayList<AdState> adControllers = new ArrayList<AdState>();

        synchronized (adStateListenerMap) {
            for (AdState controller: adStateListenerMap.values()) {

                if (controller == null) {
                    continue;
                }
                if (!controller.isLoaded() && !controller.isFailed()) {
                    continue;
                }
                adControllers.add(controller);
            }
        }
        return adControllers;
    }

    /**
     * Copies the keys first so entries can be removed while looping. Null entries and closed
     * states are both dropped.
     */
    public static void purgeClosedControllers() {
        Loggy.service("purgeClosedControllers");
        synchronized (adStateByZone) {
            ArrayList<String> zones = new ArrayList<String>(adStateByZone.keySet());
            for (String zone : zones) {
            	AdState controller = adStateByZone.get(zone);
                if (controller == null) {
                    adStateByZone.remove(zone);
                    continue;
                }
                if (controller.isClosed())
                    adStateByZone.remove(zone);
            }
        }
    }

    public static void removeByZone(String zone) {
        Loggy.service("removeByZone " + zone);
        synchronized (adStateByZone) {
            adStateByZone.remove(zone);
        }
    }

    /**
     * Each state is told it will be cleaned up and then destroyed, in that order, before the map
     * is emptied. The listener map and the flag maps are left as they are.
     */
    public static void removeAll() {
        Loggy.service("removeAll");
        synchronized (adStateByZone) {
            for (AdState controller : adStateByZone.values()) {
            	controller.notifyWillCleanup();
            	controller.notifyDestroy();
            }
            adStateByZone.clear();
        }
    }

    /**
     * Registers with LocalBroadcastManager, so the receiver only gets broadcasts sent inside this
     * app's process. notify uses the same manager to send them. The receiver must later be passed
     * to unregisterBroadcastReceiver with the same context's manager.
     */
    public static final void registerBroadcastReceiver(Context context, BroadcastReceiver receiver) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("device-initialized");
        filter.addAction("engine-started");
        filter.addAction("engine-stopped");
        filter.addAction("ad-initialized");
        filter.addAction("ad-did-load");
        filter.addAction("ad-did-fail");
        filter.addAction("ad-ready");
        filter.addAction("ad-enter-background");
        filter.addAction("ad-enter-foreground");
        filter.addAction("app-paused");
        filter.addAction("app-resumed");
        filter.addAction("error");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, filter);
    }

    public static final void unregisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * A cached pool grows a thread per concurrent init-ad request and reuses idle ones, so ad
     * downloads never block the main thread that onStartCommand runs on.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * A null intent is handled as engine-start. Exceptions from any action, including a null
     * action string that fails in handleAction, are logged and swallowed. START_NOT_STICKY keeps
     * the system from recreating the service after it is killed with no pending intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Loggy.service("onStartCommend: " + intent);

        if (!versionLogged) {

            String stringVer = "1.8.2" ;
            String stringVerRelease = "002";

            Loggy.service("PelmeVex - Starting Version : " + stringVer + " , Release : " + stringVerRelease );
            versionLogged = true;
        }

        if (intent != null) {
            try {
                handleAction(intent.getAction(), intent.getExtras());
            } catch (final Exception e) {
            	Loggy.service("handleAction failed", e);
                e.printStackTrace();
            }
        } else {
            try {
                handleAction("engine-start", null);
            } catch (final Exception e) {
                Loggy.service("handleAction (re)start failed", e);
                e.printStackTrace();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Starting the service is the way commands reach it: each call delivers one intent to
     * onStartCommand, and the service is created first if it is not running.
     */
    public static final void action(final Context context, final String action) {
        if (context != null) {
            Intent actionIntent = new Intent(context, PelmeVexService.class);
            actionIntent.setAction(action);
            context.startService(actionIntent);
        }
    }

    public static final void action(final Context context, final String action, final Bundle data) {
        if (context != null) {
            Intent actionIntent = new Intent(context, PelmeVexService.class);
            actionIntent.setAction(action);
            actionIntent.putExtras(data);
            context.startService(actionIntent);
        }
    }

    /**
     * Unknown actions are ignored. device-init needs a bundle carrying server-url and app-id (plus
     * an optional loggy flag), and those keys are removed from the bundle after use. init-ad is
     * handed to the thread pool because downloadAd does network fetches.
     */
    private void handleAction(final String action, final Bundle data) {
        Loggy.service("handleAction:" + action);
        if (action.equals("device-init")) {
            Loggy.service("ACTION_DEVICE_INIT");
            deviceInit(data.getString("server-url"), data.getString("app-id"), data.getBoolean("loggy", false));
            data.remove("server-url");
            data.remove("app-id");
            data.remove("loggy");
        } else if (action.equals("engine-start")) {
            Loggy.service("ACTION_ENGINE_START");
            engineStart();
        } else if (action.equals("engine-stop")) {
            engineStop();
        } else if (action.equals("set-social-vars")) {
            setSocialVars(data);
        } else if (action.equals("init-ad")) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    downloadAd(data);
                }
            });
        } else if ("app-paused".equals(action)) {
        	TrackerManager.getInstance().postEvent("OnPause", "", null);
        } else if ("app-resumed".equals(action)) {
        	TrackerManager.getInstance().postEvent("OnResume", "", null);
        }
    }

    /**
     * Sent as a local "error" broadcast carrying the message and numeric code, e.g. code 10 when
     * no SD card is mounted.
     */
    public void notifyError(int code, String description) {
        Bundle errorData = new Bundle();
        errorData.putString("error-message", description);
        errorData.putInt("error-code", code);
        notify("error", errorData);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void notify(final String action, final Bundle data) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(action);
        intent.putExtras(data);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The development flag, passed from the "loggy" extra, switches all logging on or off. Without
     * an SD card the engine is stopped, an error is broadcast and nothing else is set up. The
     * steps after that must keep their order: context and URL are stored first, setLocation runs
     * before checkDevicePermissions, and deviceManager must exist before the id task's
     * onPostExecute calls initManifestManager.
     */
    private void deviceInit(String serverUrl, String appId, boolean development) {

        if (development) {
        	Loggy.showAll();
        } else {
        	Loggy.hideAll();
        }

        if (!Utils.isSdCardPresent()) {
            engineStop();
            notifyError(10, "SD card is not mounted");
            return;
        }

        PelmeVexService.appId = appId;
        setLoadedContext(getApplicationContext());
        PelmeVexService.serverUrl = serverUrl;

        carrier = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        // An empty operator name, as on devices without a SIM, is stored as "no-carrier" so the
        // keyword is never blank.
        if (carrier.equals(""))
            carrier = "no-carrier";
        setConnectionType();
        setScreenSize();
        setAppInfo();
        setLocation();
        checkDevicePermissions();
        setUserAgent();
        deviceManager = DeviceManagerImpl.getInstance(instance);
        
        new GetDeviceIdThenManifest().execute();        
    }

    /**
     * Volatile because ad downloads on pool threads read these, while the main thread sets them in
     * deviceInit and onPostExecute and clears them in onDestroy.
     */
    private volatile DeviceManager deviceManager;
    private volatile ManifestManager manager;

    /**
     * Null before the service is created, and also before onPostExecute has set the manager.
     */
    public static ManifestManager getManifestManager() {
        if (instance == null)
            return null;
        return instance.manager;
    }

    /**
     * Adds a trailing slash before appending the app id, so "srv" with app id "42" becomes
     * "srv/42", while "srv/" is left as it is. An empty URL gets no slash, leaving the URI as the
     * bare app id. The asset path, ad source manager, URI and app id are all set before start().
     */
    private void initManifestManager(String serverURL, String appId) {
        if (serverURL.length() > 0 && (!serverURL.substring(serverURL.length() - 1).equals("/")))
            serverURL = serverURL + "/";
        if (deviceManager != null) {
            manager = deviceManager.getManifestManager();
            if (manager != null) {
                manager.setAssetBasePath(deviceManager.getStorageManager().getAssetBasePath());
                manager.setAdSourceManager(deviceManager.getAdSourceManager());
                manager.setServerURI(serverURL + appId);
                manager.setAppId(appId);
                manager.start();
            }
        }
    }


    /**
     * Replaces the whole set each time. Only String values from the bundle are kept, so numbers or
     * booleans passed as social vars are dropped.
     */
    private static void setSocialVars(Bundle data) {
        socialVars.clear();
        for (String var : data.keySet()) {
            if (data.get(var) instanceof String)
                socialVars.put(var, (String)data.get(var));
        }
    }

    public static HashMap<String,String> getSocialVars() {
        return socialVars;
    }



    /**
     * Reports failure through the state itself, passing the service, and returns the same state so
     * callers can return it directly.
     */
    private AdState notifyAdFailed(AdState controller) {
        controller.notifyFailed(instance, controller);
        return controller;
    }

    /**
     * Runs on a pool thread for each init-ad intent. The request fetches a response from the
     * default ad source, derives tracking ids from it into shared macros, optionally tries a POST
     * mediation call, and otherwise hands off to useDFPworkflow. Any failure before the mediation
     * step returns a null state that has been reported as failed.
     */
    private AdState downloadAd(Bundle params) {
        AdLoadRequestEvent request = new AdLoadRequestEvent(params);
        PelmeVexRuntime rt = new PelmeVexRuntime(deviceManager);

        AdSourceManager adSourceManager;
        try {
            adSourceManager = rt.getAdSourceManager();
        } catch (final Exception e) {
            Loggy.service("primary workflow failed", e);
            AdState state = AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(state);
        }
        final AdSourceProvider adSourceProvider = adSourceManager.getDefaultProvider();

        if (adSourceProvider == null) {
            AdState controller = AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(controller);
        }

        String code;
        String url;
        String delayedResponse;
        Map<String,Object> macroMap;
        long time = 0;
        JSONObject dfpJSON;
        final String html;
        String type;
        String crid;
        String orderId;
        String lineItemId;
        String adverID;
        try {

        	code = rt.getManifestManager().getManifest().getDeveloper().getCode();
        	// The macro map is shared through a singleton, so these zone, property and id entries
        	// are overwritten by each request and concurrent requests on other threads write to
        	// the same map.
        	macroMap = Macros.getInstance().macros;
        	macroMap.put("%ZONE%", request.getZone());
        	macroMap.put("%PROPERTY%", code);
            url = adSourceProvider.getUrl(code, request.getZone());
            Loggy.service("ad call url: " + url);
            TrackerManager.getInstance().postEvent("OnAdRequested", "", null);
            request.setCode(code);
            // Starting from the negated start time and later adding the end time leaves the
            // elapsed nanoseconds. That sum is only completed on the non-POST path below.
            time = -System.nanoTime();
            delayedResponse = adSourceManager.getDefaultProvider().getAd(code, request.getZone());

            // A JSON answer may carry url_route, meaning the real ad is at that address. The
            // fetched body then replaces the first response before the type is decided.
            JSONObject dfpJSONHolder = Utils.isDFPReponseJSON(delayedResponse);
            if (dfpJSONHolder != null) {
                String urlRoute = dfpJSONHolder.has("url_route") ? dfpJSONHolder.getString("url_route"): null;
                if (urlRoute != null) {
                    // change delayedResponse to fetched route
                    delayedResponse = Fetcher.get(urlRoute, null);
                }
            }

            // The final response is either JSON, kept in dfpJSON with html null, or anything else,
            // kept as html with dfpJSON null. Exactly one of the two is non-null from here on.
            if (Utils.isDFPReponseJSON(delayedResponse) == null) {
                dfpJSON = null;
                html = delayedResponse;
            } else {
                dfpJSON = Utils.isDFPReponseJSON(delayedResponse);
                html = null;
            }

            JSONObject endUserUserInfo = null;

            if (dfpJSON != null) {

                endUserUserInfo = dfpJSON.has("payload") ? dfpJSON.getJSONObject("payload") : null;

            }

            // Each id is read from the html with the matching regex when the answer was markup, or
            // by key from the JSON. The type comes from the top-level JSON, while the four
            // tracking ids come from its "payload" object, which may be absent and then null.
            type = PelmeVexRuntime.getStringFromDFPResponse(html, dfpJSON, AD_TYPE_REGEX, "sdkType");
            crid = PelmeVexRuntime.getStringFromDFPResponse(html, endUserUserInfo, CREATIVE_ID_MATCHER_PATTERN, "adsvrCreativeID");
            orderId = PelmeVexRuntime.getStringFromDFPResponse(html, endUserUserInfo, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
            lineItemId = PelmeVexRuntime.getStringFromDFPResponse(html, endUserUserInfo, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
            adverID = PelmeVexRuntime.getStringFromDFPResponse(html, endUserUserInfo, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");

            // crid
            if (crid == null) {
            	macroMap.put("%CRID%", "0");
            } else {
            	macroMap.put("%CRID%", crid);
            }

            // line item id
            if (lineItemId == null) {
            	macroMap.put("%LINE_ITEM_ID%", "0");
            } else {
            	macroMap.put("%LINE_ITEM_ID%", lineItemId);
            }

            // orderId
            if (orderId == null) {
            	macroMap.put("%ORDID%", "0");
            } else {
            	macroMap.put("%ORDID%", orderId);
            }

            // adverID
            if (adverID == null) {
            	macroMap.put("%ADVERTISER_ID%", "0");
            } else {
            	macroMap.put("%ADVERTISER_ID%", adverID);
            }

        } catch (final Exception e) {

            Loggy.service("primary workflow failed", e);
            AdState state = AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(state);
        }

        // See if the Ad is returnable by Mediation
        MediationSource mSource = rt.getManifestManager().getManifest().getMediationSource();

        // If there is mediation:
        if (mSource != null) {


            // Only the POST call method makes a mediation request. Any other method just expands
            // the source's URL macros and falls through to the regular type-based workflow.
            if (mSource.getCall_method().equals("POST")) {
            	AdState state = null;
                try {

                    // The mediation state is filled with the ids and html already parsed and
                    // registered with the macros before the request, so the requested, failed and
                    // returned events can report against it.
                    state = AdStateFactory.getInstance().create(MediationSource.TYPE, request);

                    state.adId = adverID;
                    state.lineItemId = lineItemId;
                    state.orderId = orderId;
                    state.creativeId = crid;
                    state.localUrl = url;
                    state.setHtml(html);

                    Macros.getInstance().addStateforZone(state);
                    TrackerManager.getInstance().postEvent("OnMediationRequested", "", state);
                    MediationResponse mediationResponse = Fetcher.mediationPost(mSource.getAdCallUri(), mSource.getJson(),PelmeVexService.getLoadedContext());
                    InputStream payload = mediationResponse.getPayload();

                    String status = "";

                    if (mediationResponse != null) {
                    	// The status is URL-encoded for the tracking event, with '+' turned into
                    	// "%20", so "No Fill" is posted as "No%20Fill".
                    	status = URLEncoder.encode(mediationResponse.getStatus(), "UTF-8").replaceAll("\\+", "%20");
                    }

                    // No payload means mediation had no ad, and the request falls back to the
                    // type-based workflow using the response already fetched.
                    if (payload == null) {
                        TrackerManager.getInstance().postEvent("OnMediationFailed", status, state);

                        return useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);
                    } else {

                        TrackerManager.getInstance().postEvent("OnMediationReturned", status, state);
                        VastAdSource vastAdSource = new VastAdSource();
                        try {
                            // The VAST source settings come from the manifest's mediation JSON;
                            // the ad body itself is the mediation payload attached next. A config
                            // that cannot be read sends the request to the fallback workflow.
                            JSONObject obj = new JSONObject(mSource.getJSONObject());
                            vastAdSource.read(obj);

                        } catch (Exception e) {
                        	return useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);
                        }
                        vastAdSource.setPayload(payload);
                        state.setAdSource(vastAdSource);
                        state.setLocalUrl(url);
                        VastWorkflow vastWorkflow = new VastWorkflow();
						// If the VAST workflow reports mediation failure later, the regular
						// workflow runs from this callback. The state it produces is not returned
						// to anyone here.
						vastWorkflow.setMediationFailed(new MediationFailed() {

							@Override
							public void MediationHasFailed() {
                                useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);
							}
						});


                        try {
                        	vastWorkflow.process(state, rt);
                            return state;
                        } catch (Exception e) {
                        	return useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);
                        }
                    }
                } catch (Exception e) {

                	return useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);

                }  // end try/catch for the POST
            } else {
            	mSource.replaceMapMacros();
                Loggy.service("URL MEDIA Test equals:" + mSource.getURL());
            }
        }
        time += System.nanoTime();
        // Dividing nanoseconds by 1e9 gives seconds, e.g. 250,000,000 ns is logged as 0.25.
        Loggy.service("Ad Provider Response Time " + (time / 1000000000.f) + " seconds. type=" + type);


        return useDFPworkflow(type, html, dfpJSON, code, rt, request, adSourceManager);

    }



    /**
     * Picks the ad state and workflow by the response's type. A missing type, an unknown type or a
     * missing workflow each give a failed state that carries the html when there is any. The
     * "default" type goes to backfill. Every other type runs its registered workflow, and an
     * exception there is reported as a failure.
     */
    private AdState useDFPworkflow(String type, final String html, JSONObject dfpJSON, String code, PelmeVexRuntime rt, AdLoadRequestEvent request, AdSourceManager adSourceManager) {
        AdState controller;
        Workflow workflow;
        String url;
        // Old-style creatives carry no type comment. An <html id="..."> tag marks them as type
        // "pelmevex".
        if (type == null) {
            Loggy.service("warning... type field is null... will check for id field assuming old style pelmevex ad...");
            // Looks for a greedy match of the whole html start tag's id attribute, e.g. <html
            // id="x12">. Finding one is enough to treat the creative as the built-in type.
            final String id = PelmeVexRuntime.getRegEx(html, "<html\\s*id=\"(.*)\"\\s*>", 1);
            if (id != null) {
                type = "pelmevex";
                Loggy.service("id found invoking pelmevex workflow for creative: " + id);
            }
        }

        if (type == null) {
            controller = AdStateFactory.getInstance().createNull(request);
            controller.setHtml(html);
            return notifyAdFailed(controller);
        }

        // A "default" answer goes to the zone's additional ad sources through BackfillWorkflow;
        // with none left it fails the same as when no ad was returned.
        if (DEFAULT_TYPE.equals(type)) {
            Loggy.service("default ad detected using type field. invoking backfill workflow.");
            controller = AdStateFactory.getInstance().createDefault(request);
            controller.setHtml(html);
            return new BackfillWorkflow(request.getZone()).process(controller, rt);
        }

        // Returns null for type strings the factory has no state class for.
        controller = AdStateFactory.getInstance().create(type, request);
        if (controller == null) {
            Loggy.service("this api does not understand template type=" + type);
            controller = AdStateFactory.getInstance().createNull(request);
            controller.setHtml(html);
            return notifyAdFailed(controller);
        }

        // The logical URL is set on the state here, replacing the request URL that downloadAd
        // logged. The body goes in as html or as JSON, whichever the response was.
        url = adSourceManager.getDefaultProvider().getLogicalUrl(code, request.getZone());
        controller.setLocalUrl(url);
        if (dfpJSON == null) {
            controller.setHtml(html);
        } else {
            controller.setDfpJSON(dfpJSON);
        }
        workflow = WorkflowRegistry.getInstance().retrieve(type);
        if (workflow == null) {
            Loggy.service("could not find workflow for type=" + type);
            return notifyAdFailed(controller);
        }
        // No failure workflow is attached, so a failure surfaces here as an exception and is
        // turned into a failed state by the catch below.
        workflow.setFailureWorkflow(null);
        try {
            workflow.process(controller, rt);
            return controller;
        } catch (final Exception e) {
            Loggy.service("primary workflow failed", e);
            return notifyAdFailed(controller);
        }


    }

    /**
     * Registers the script-callable classes under one namespace, posts the started event, sets the
     * started flag, then broadcasts engine-started, so receivers see the flag already set.
     */
    private boolean engineStart() {
        ScriptManager.getInstance().register("pelmevex", Logger.class);
        ScriptManager.getInstance().register("pelmevex", DelegateFuncs.class);
        ScriptManager.getInstance().register("pelmevex", VideoFuncs.class);
        TrackerManager.getInstance().postEvent("OnStarted", "", null);
        setHasStarted();
        notify("engine-started", new Bundle());
        return true;
    }

    /**
     * Work runs on a new thread: every ad state is notified and cleared, engine-stopped is
     * broadcast, and only then is the service stopped, which leads to onDestroy.
     */
    public void engineStop() {
        Loggy.service("engineStop()");
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                removeAll();
                PelmeVexService.this.notify("engine-stopped", new Bundle());
                stopSelf();
            }
        });
        t.start();
    }

    /**
     * Stops the manifest manager, logging any failure, and the storage manager, then drops both
     * references. The static device fields and ad state maps are left as they were.
     */
    @Override
    public void onDestroy() {
        Loggy.service("onDestroy()");

        TrackerManager.getInstance().postEvent("OnDestroyed", "", null);

        if (manager != null) {
            try {
                manager.stop();
            } catch (final Exception e) {
                Loggy.service("error on onDestroy()", e);
            }
            manager = null;
        }
        
        if (deviceManager != null) {
            StorageManager storage = deviceManager.getStorageManager();
            if (storage != null)
                storage.stop();
        }
        deviceManager = null;
    }

    /**
     * Ignored when no service object exists. Otherwise one state is kept per zone, and a newer
     * state replaces the older one for the same zone.
     */
    public static void setAdState(AdState adState) {
        if (instance == null)
            return;
        synchronized (adStateByZone) {
            adStateByZone.put(adState.getZone(), adState);
        }
    }

    /**
     * Null maps are ignored, so these setters cannot clear a map. The getters return the stored
     * map itself, under the class lock.
     */
    public static synchronized void setAdditionalTargetingKeywords(Map<String, String> keywords) {
        if (keywords == null)
            return;
        Loggy.log("TARGETING", "keywords set to " + keywords);
        PelmeVexService.additionalTargetingKeywords = keywords;
    }

    public static synchronized void setAdditionalTargetingFeatures(Map<String, String> features) {
        if (features == null)
            return;
        Loggy.log("TARGETING", "features set to " + features);
        PelmeVexService.additionalTargetingFeatures = features;
    }

    public static synchronized Map<String, String> getAdditionalTargetingKeywords() {
        return additionalTargetingKeywords;
    }

    public static synchronized Map<String, String> getAdditionalTargetingFeatures() {
        return additionalTargetingFeatures;
    }

    private static final String DEFAULT_TYPE = "default";
    /**
     * Matches an HTML comment such as <!-- type = "video" --> and captures the quoted type. The
     * greedy group runs to the last quote before "-->".
     */
    private static final String AD_TYPE_REGEX = "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->";
    /**
     * These patterns take the first quoted value after a JSON-style key in markup, e.g. crid":
     * "123" gives 123. The non-greedy group stops at the next quote. Line items are read from the
     * adid key and orders from the euui key.
     */
    private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";
    private static final String CREATIVE_ID_MATCHER_PATTERN = "crid\"\\s*:\\s*\"(.*?)\"";
    private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
    private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";



    /**
     * With the flag set, any id passed in is replaced by a constant of all zeros.
     */
    public static void setDeviceId(String deviceId) {
        if (PelmeVexService.isMbcdBool()) {
        	PelmeVexService.deviceId =  "00000000-0000-0000-0000-000000000000";
        } else {
            PelmeVexService.deviceId = deviceId;
        }

    }

    public static void setLatitude(double latitude) {
        if (PelmeVexService.isMbcdBool()) {
        	PelmeVexService.latitude =  0;
        } else {
        	PelmeVexService.latitude = latitude;
        }

    }

    public static boolean isMbcdBool() {
        return mbcdBool;
    }

    public static void setMbcdBool(boolean mbcdBool) {
    	PelmeVexService.mbcdBool = mbcdBool;
    }

    public static void setLongitude(double longitude) {
        if (PelmeVexService.isMbcdBool()) {
        	PelmeVexService.longitude =  0;
        } else {
        	PelmeVexService.longitude = longitude;
        }

    }

    /**
     * Anything other than portrait, including an undefined orientation, is reported as landscape.
     * Requires setLoadedContext to have run.
     */
    public static String getScreenOrientation() {

    	final Context context = getLoadedContext();
        int orientationInt = context.getResources().getConfiguration().orientation;
        String orientation;

        if (orientationInt == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }

        return orientation;
    }

}

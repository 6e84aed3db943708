/*
 * Keeps a table from event names to the trackers registered for them and sends each posted event
 * to every tracker for that name on a thread pool. configure reads tracker entries from a JSON
 * array, fills static macro values into each URL template, and registers the resulting Tracker
 * under each of its trigger names through add, which drops names outside EventNames. A default
 * tracker is added when no entry has type "apptrak". postEvent copies the ad state once and queues
 * one task per tracker, so posting returns before any request is sent. One process-wide instance
 * is reached through the synchronized static accessors.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles tracking implementation
 */
public class TrackerManager implements Cloneable {

	/**
	 * Created lazily by getInstance or newInstance under the class lock, or replaced outright by
	 * setConfiguredInstance.
	 */
	private static TrackerManager singleton;
	public static final String TRACKERS_TAG = "TRACKERS";

	public static final String OnInit = "OnInit";
	public static final String OnStarted = "OnStarted";
	public static final String OnResume = "OnResume";
	public static final String OnPause = "OnPause";

	public static final String OnAdRequested = "OnAdRequested";
	/**
	 * The string value, not the constant's name, is what a configured trigger must match to
	 * register for this event.
	 */
	public static final String OnAdReturned = "AdReturned";
	public static final String OnMediationRequested = "OnMediationRequested";
	public static final String OnMediationReturned = "OnMediationReturned";
	public static final String OnMediationFailed = "OnMediationFailed";
	public static final String OnAdReady = "OnAdReady";
	public static final String OnAdShowing = "OnAdShowing";
	public static final String OnAdClosed = "OnAdClosed";
	public static final String OnAdRewarded = "OnAdRewarded";
	public static final String OnDestroyed = "OnDestroyed";
	public static final String OnManifestLoaded = "OnManifestLoaded";
	public static final String OnAdProviderChange = "OnAdProviderChange";
	
	public static final String OnAdUnavailable = "OnAdUnavailable";
	public static final String OnBackPressed = "OnBackPressed";

	public static final String OnTargeting = "OnTargeting";
	
	//event names trackers may be registered for
	public static final HashSet<String> EventNames = new HashSet<String>();
	static {
		// add rejects any name not in this set, and addAppTrak registers its default tracker under
		// every name here except OnTargeting.
		EventNames.add(OnInit);
		EventNames.add(OnStarted);
		EventNames.add(OnResume);
		EventNames.add(OnPause);
		EventNames.add(OnAdRequested);
		EventNames.add(OnAdReturned);
		EventNames.add(OnMediationRequested);
		EventNames.add(OnMediationReturned);
		EventNames.add(OnMediationFailed);
		EventNames.add(OnAdReady);
		
		EventNames.add(OnAdShowing);
		EventNames.add(OnAdClosed);
		EventNames.add(OnAdRewarded);
		EventNames.add(OnDestroyed);
		EventNames.add(OnManifestLoaded);
		EventNames.add(OnAdProviderChange);
		EventNames.add(OnAdUnavailable);
		EventNames.add(OnBackPressed);
		EventNames.add(OnTargeting);
	}
	
	//thread pool executors
	private static int NUMBER_OF_CORES =
		        Runtime.getRuntime().availableProcessors();
	
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private static final int EXECUTOR_MAX_POOL_SIZE = 8;
	
	/**
	 * Unbounded, so tasks wait here once all core threads are busy instead of being rejected.
	 */
	private LinkedBlockingQueue linkedBlockingQueue;
	private ThreadPoolExecutor threadPoolExecutor;
	
	
	private boolean onInitCalled = false;
	
	/**
	 * Holds the raw template of the first "apptrak" entry, or the default template, before any
	 * macro substitution.
	 */
	private String URL;
	
	/**
	 * Once true, later "apptrak" entries leave URL alone and configure no longer adds the default
	 * tracker. The flag lasts across configure calls on the same instance.
	 */
	private boolean hasAppTrak;
	
	/**
	 * A tracker is appended once per trigger it names, and nothing prevents the same tracker being
	 * added twice under one event.
	 */
	public Hashtable<String,ArrayList<Tracker>> events = new Hashtable<String, ArrayList<Tracker>>(); 

	public TrackerManager(){
		onInitCalled = false;
		linkedBlockingQueue = new LinkedBlockingQueue();
		// Because the queue is unbounded, the executor queues extra tasks instead of growing past
		// the core size. At most NUMBER_OF_CORES trackers, and no more than 8, send at once.
		threadPoolExecutor = new ThreadPoolExecutor(Math.min(NUMBER_OF_CORES, EXECUTOR_MAX_POOL_SIZE), EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, linkedBlockingQueue);
	}

	/**
	 * The list for an event is created on its first registration. Unknown names are logged and
	 * ignored rather than thrown.
	 */
	public void add(String event, Tracker tracker){
		if(!EventNames.contains(event)){
			Loggy.log(TRACKERS_TAG, "undefined event name "+event+". Not registering tracker "+tracker.getType());
			return;
		}
		
		//if listener list doesn't exist, create one
		ArrayList<Tracker> trackers = events.get(event);
		if(trackers == null){
			trackers = new ArrayList<Tracker>();
			events.put(event, trackers);
		}
		Loggy.log(TRACKERS_TAG, "adding tracker with url "+tracker.getTemplatedURL()+" at event "+event);
		trackers.add(tracker);
	}
	
	/**
	 * All tasks for one call share a single copy of the ad, or null when ad is null. If the copy
	 * fails, no tracker gets this event.
	 */
	public void postEvent(final String event, final String value, AdState ad){
		final ArrayList<Tracker> trackers = events.get(event);
		if(trackers == null){
			Loggy.log(TRACKERS_TAG, "no trackers set for event "+event);
			return;
		}
		
		try {
			// AdState.clone is Object.clone, a shallow copy: fields are copied, but the macro map,
			// request and JSON are still shared with the live ad.
			final AdState state = ad!=null ? (AdState) ad.clone() : null;
			for(final Tracker tracker : trackers){
				threadPoolExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						try{
							Loggy.tracker("TRACKER "+tracker.getType());
							
							// Macros.getInstance() is read when the task runs on a worker, not
							// when the event is posted.
							tracker.postEvent(event, value, Macros.getInstance(), state);
						} catch (Throwable t){
							Loggy.log(TRACKERS_TAG, "problem encountered dispatching tracking event ", t);
						}
					}
				});
			}	
		} catch (CloneNotSupportedException e) {
			Loggy.log(TRACKERS_TAG, "unable to duplicate ad state object for trackers. not posting events", e);
		}
	}
	
	
	public String getURL() {
		return URL;
	}
	public void setURL(String uRL) {
		URL = uRL;
	}
	
	/**
	 * Each entry is handled in its own try, so an entry missing tracker_type, url, method or
	 * triggers is logged and skipped while the others still load.
	 */
	public void configure(JSONArray trackers){
		for(int i=0; i<trackers.length(); i++){
			try{
				JSONObject tracker = trackers.getJSONObject(i);
				String tracker_type = tracker.getString("tracker_type");
				
				// This runs before the method check, so an "apptrak" entry with a non-GET method
				// still sets URL and hasAppTrak even though no tracker is built from it.
				if(!hasAppTrak && tracker_type.equals("apptrak")){
					hasAppTrak = true;
					URL = tracker.getString("url");
				}
				
				String url = tracker.getString("url");
				String method = tracker.getString("method");
				// Defaults to false when the key is absent.
				boolean noSendOnDoNotTrack = tracker.has("no_send_on_do_not_track") ? tracker.getBoolean("no_send_on_do_not_track") : false;
				if(!"GET".equalsIgnoreCase(method)){
					//error state
					Loggy.log(TRACKERS_TAG, "unsupported method "+method+" received for tracker "+tracker_type);
					continue;
				}
				
				//read header object
				Map<String, String> header = null;
				// header stays null when the entry has no "header" object. Its values are copied
				// as they are, without macro substitution.
				if(tracker.has("header")){
					header = new Hashtable<String, String>();
					
					JSONObject headerObject = tracker.getJSONObject("header");
					Iterator<String> keys = headerObject.keys();
					while(keys.hasNext()){
						String name = keys.next();
						String value = headerObject.getString(name);
						header.put(name, value);
					}
				}
			
				Macros macros = Macros.getInstance();
				// Every occurrence of each static macro key is replaced. A null value removes the
				// key, and other values are form-encoded, so "a b" becomes "a+b". Keys outside
				// STATIC_FIELDS stay in the URL unchanged.
				for (String k:Macros.STATIC_FIELDS)
				{
					String v = macros.get(k);
					
					if (v == null)
					{
						url = url.replace(k, "");
					}
					else
					{
						url = url.replace(k, URLEncoder.encode(v, "UTF-8"));
					}
						
				}
				Loggy.tracker("Tracker URL " + url);
			
				// One Tracker object is shared by all of its triggers, so each registered event
				// points at the same instance.
				Tracker newTracker = new Tracker(tracker_type, url, header, noSendOnDoNotTrack);
				
				//read events list
				JSONArray triggers = tracker.getJSONArray("triggers");
				for(int j=0; j<triggers.length(); j++){
					JSONObject event = triggers.getJSONObject(j);
					String trigger = event.getString("event");
					// A trigger name that add rejects is skipped, and the entry's other triggers
					// still register.
					add(trigger, newTracker);
				}
			} catch (Exception e){
				//not crashing the journey here
				Loggy.log(TRACKERS_TAG, "problem encountered processing tracker", e);
			}
		}
		
		// Runs even when every entry failed, so a tracker set always ends up with the default
		// tracker unless an "apptrak" entry was read.
		if(!hasAppTrak){
			addAppTrak();
		}
	}
	
	/**
	 * The User-Agent header keeps its placeholder because only the URL goes through macro
	 * substitution here. hasAppTrak is set only after every registration succeeds, though URL is
	 * already assigned if an exception occurs later.
	 */
	private void addAppTrak(){
		try{
			String tracker_type = "apptrak";
			String url = "https://metrics.example/v2/metrics/?adsvrLineItemID=%LINE_ITEM_ID%&adsvrAdvertiserID=%ADVERTISER_ID%&adsvrOrderID=%ORDID%&adsvrCreativeID=%CRID%&adsvrPropertyAdUnit=%PROPERTY%&adsvrZoneAdUnit=%ZONE%&mbrixAppKey=%APP_ID%&mbrixDeviceID=%DEVICE_ID%&mbrixVideoDuration=%VIDEO_DURATION%&mbrixHost=%DFP_URL%&mbrixSDKVersion=%SDK_VERSION%&mbrixSDKBuild=%SDK_BUILD_VERSION%&mbrixOS=%OS%&mbrixPlatform=%PLATFORM%&mbrixAction=%EVENT_NAME%&mbrixClientTimeStamp=%TIME_STAMP%&mbrixClientWidth=%SCREEN_WIDTH%&mbrixClientHeight=%SCREEN_HEIGHT%&mbrixAppSession=%SESSION_ID%&mbrixValue=%VALUE%";
			URL = url;
			String method = "GET";
			boolean noSendOnDoNotTrack = false;
			//read header object
			Map<String, String> header = new HashMap<String, String>();
			header.put("User-Agent", "%USER_AGENT%");
		
			Macros macros = Macros.getInstance();
			for (String k:Macros.STATIC_FIELDS)
			{
				String v = macros.get(k);
				
				if (v == null)
				{
					url = url.replace(k, "");
				}
				else
				{
					url = url.replace(k, URLEncoder.encode(v, "UTF-8"));
				}
					
			}
			
			Tracker appTrakTracker = new Tracker(tracker_type, url, header, noSendOnDoNotTrack);
			
			// HashSet iteration order is unspecified. It only affects where this tracker sits in
			// each event's list.
			for(String trigger : EventNames){
				if(!trigger.equals(OnTargeting)){
					add(trigger, appTrakTracker);
				}
			}
			hasAppTrak = true;
			
		} catch (Exception e){
			//not crashing the journey here
			Loggy.log(TRACKERS_TAG, "problem encountered processing tracker", e);
		}
	}
	
	/**
	 * Callers that already hold the previous instance keep using it, and only later getInstance
	 * calls see the new one.
	 */
	public static synchronized void setConfiguredInstance(TrackerManager instance){
		singleton = instance;
	}
	
	public static synchronized TrackerManager newInstance(){
		if (singleton==null) { 
			singleton = new TrackerManager();
		}
		return singleton;
	}
	/**
	 * Behaves the same as newInstance: both return the existing instance and create one only when
	 * none is set.
	 */
	public static synchronized TrackerManager getInstance(){
		if (singleton==null) { 
			singleton = new TrackerManager();
		}
		return singleton;
	}
}

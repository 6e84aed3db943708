/*
 * Routes named ad lifecycle events to HTTP trackers that are configured from a JSON array.
 * configure() builds one Tracker per entry and registers it under each trigger event. If no
 * "apptrak" entry is present, it adds a default tracker for all but one event. postEvent() takes
 * one snapshot of the ad state and hands each tracker registered for the event its own Runnable on
 * a Dispatcher. A process-wide started instance backs getInstance(), and newInstance() returns
 * copies that share its dispatcher but start with an empty event table.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerManager implements Cloneable {
	
	public static final String TRACKERS_TAG ="TRACKERS";
	public static final String OnInit = "OnInit";
	public static final String OnStarted = "OnStarted";
	public static final String OnResume = "OnResume";
	public static final String OnPause = "OnPause";
	public static final String OnAdRequested = "OnAdRequested";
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
	
	
	/**
	 * Whitelist checked by add(). Keys are the constant values, not the field names: OnAdReturned
	 * registers under "AdReturned".
	 */
	public static final HashSet<String> EventNames = new HashSet<String>();
	
	static {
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
	
	/**
	 * Lazily created and started by getInstance()/newInstance(). setConfiguredInstance() can
	 * replace it.
	 */
	private static TrackerManager singleton;

	//see 'configure' for assignment
	private String URL;


	/**
	 * Maps an event name to its trackers in registration order. One Tracker instance may sit in
	 * several lists, one for each of its triggers.
	 */
	public Hashtable<String, ArrayList<Tracker>> events; 

	private boolean onInitCalled;

	/**
	 * Once true, configure() does not add the default tracker, and later "apptrak" entries do not
	 * overwrite URL.
	 */
	private boolean hasAppTrak;

	private final Dispatcher dispatcher;

	public TrackerManager() {
		dispatcher = new Dispatcher();
		onInitCalled = false;
		events = new Hashtable<String,ArrayList<Tracker>>();
	}
	
	/**
	 * Shares the dispatcher and onInitCalled with the source, but not its trackers, URL or
	 * hasAppTrak. The copy posts nothing until configure() or add() fills it.
	 */
	public TrackerManager(final TrackerManager previous) {
		dispatcher = previous.dispatcher;
		this.onInitCalled = previous.onInitCalled;
		events = new Hashtable<String,ArrayList<Tracker>>();
	}
	
	public void add(String event, Tracker tracker) {

		// Names outside EventNames are logged and dropped, so a typo in a configured trigger
		// silently registers nothing.
		if (! EventNames.contains(event)) {
			
			Loggy.log(TRACKERS_TAG, "undefined event name " + event + ". Not registering tracker " + tracker.getType() );
			
			return;
		}

		ArrayList<Tracker> trackers = events.get(event);

		if (trackers == null) {
			trackers = new ArrayList<Tracker>();
			events.put(event, trackers);
		}

		Loggy.log(TRACKERS_TAG,"adding tracker with url "+tracker.getTemplatedURL() + " at event "+event);

		trackers.add(tracker);

	}

	public void postEvent(String event, final String value, AdState ad) {
		
		// Events with no registered list return at once, before any clone of the ad state.
		final ArrayList<Tracker> trackers = events.get(event);

		
		//drop the event if we have no trackers.
		if (trackers == null) {

			Loggy.log(TRACKERS_TAG,"no trackers set for event " + event);
			return;
			
		}
		
		try {
			
		    // Cloned once per post, so every tracker for this event sees the same field values
		    // even if the live ad changes later. AdState.clone() is Object's field copy, so the
		    // macros map and request are still shared.
		    final AdState state = ad != null ? (AdState)ad.clone() : null;
		

		// Each tracker gets its own Runnable on the dispatcher, so a slow or failing tracker is
		// isolated from the rest. Macros.getInstance() is read when the Runnable runs, not when
		// the event is posted.
		for (final Tracker t : trackers) {
		
			Runnable r = new Runnable() {
			
				@Override
				public void run() {
					try {
						Loggy.tracker("TRACKER " + t.getType());					
						t.postEvent(event, value, Macros.getInstance(),state);
					//anything we tried to post out should not throw an error
					} catch (Throwable e) {
						Loggy.log(TRACKERS_TAG, 
							"problem encountered dispatching tracking event ", e);
						}
					}
			
			};				
			dispatcher.postEvent(r); 		
		}
		
		} catch (CloneNotSupportedException e) {

			// A failed clone means none of this event's trackers receive it.
			Loggy.log(TRACKERS_TAG,"unable to duplicate ad state object for trackers. not posting events",e);

		}

	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	/**
	 * Each array element is processed inside its own try, so one malformed entry is logged and
	 * skipped without stopping the rest. "tracker_type", "url", "method" and "triggers" are
	 * required; "header" and "no_send_on_do_not_track" are optional.
	 */
	public void configure(JSONArray trackers){


		for (int  i=0; i<trackers.length(); i++)  {

			try {

				JSONObject tracker=trackers.getJSONObject(i);

				String tracker_type = tracker.getString("tracker_type");

				// The first "apptrak" entry's url becomes URL. This happens before the method
				// check, so it applies even if that entry is later skipped as non-GET.
				if (!hasAppTrak && tracker_type.equals("apptrak")) {
					hasAppTrak = true;
					URL = tracker.getString("url");
				}

				String url = tracker.getString("url");
				String method = tracker.getString("method");

				boolean noSendOnDoNotTrack = false;

				if (tracker.has("no_send_on_do_not_track")) { // defaults to false
					
					noSendOnDoNotTrack = tracker.getBoolean("no_send_on_do_not_track");
					
				}
				

				// Only GET passes (any letter case). Other methods skip the entry before a Tracker
				// is built, so none of its triggers get registered.
				if (!"GET".equalsIgnoreCase(method)) {

					Loggy.log(TRACKERS_TAG, "unsupported method " + method +
							" received for tracker " + tracker_type);

					continue;
				}

				Map<String, String> header = null;

				if (tracker.has("header")) {

					header = new Hashtable<String, String>();

					JSONObject headerJSON=tracker.getJSONObject("header");

					Iterator<String> keys = headerJSON.keys();

					while (keys.hasNext()) {

						String name = keys.next();
						String value = headerJSON.getString(name);

						header.put(name, value);

					}

				}

				Macros macros = Macros.getInstance();

				// Static macros are substituted once, here. A missing value removes the
				// placeholder. A present value is URL-encoded as UTF-8, so "a b" becomes "a+b".
				// Placeholders not listed in STATIC_FIELDS stay in the URL.
				for (String key : Macros.STATIC_FIELDS) {
					
					String value = macros.get(key);
					
					if (value == null) {
						
						url = url.replace(key, "");
						
					} else {
						
						url = url.replace(key, URLEncoder.encode(value, "UTF-8"));

					}

				}

				Loggy.tracker("Tracker URL " + url);

				Tracker trackerInstance = new Tracker(tracker_type, url, header, noSendOnDoNotTrack);

				JSONArray triggers = tracker.getJSONArray("triggers");

				// The same Tracker instance is registered for every trigger, and add() rejects
				// unknown event names.
				for( int j=0; j<triggers.length(); j++) {

					JSONObject t = triggers.getJSONObject(j);
					String trigger = t.getString("event");
					add(trigger, trackerInstance);
				}

			} catch (Exception e) {
				Loggy.log(TRACKERS_TAG, "problem encountered processing tracker",e);
			}

		}

		// The default tracker is added only when no configured entry had type "apptrak".
		if (!hasAppTrak) {

			addAppTrak();

		}

	}


	/**
	 * Builds the default tracker. Static macros are substituted the same way as in configure(), it
	 * adds a User-Agent header placeholder, and it is registered on every event except
	 * OnTargeting. hasAppTrak is set only after all steps succeed, so a thrown exception leaves it
	 * false.
	 */
	private void addAppTrak() {

		try {

			String tracker_type = "apptrak";

			String url = "https://metrics.adtracker.example/v2/metrics/"+
	                "?adsvrLineItemID=%LINE_ITEM_ID%"+
	                "&adsvrAdvertiserID=%ADVERTISER_ID%"+
	                "&adsvrOrderID=%ORDID%"+
	                "&adsvrCreativeID=%CRID%"+
	                "&adsvrPropertyAdUnit=%PROPERTY%"+
	                "&adsvrZoneAdUnit=%ZONE%"+
	                "&mbrixAppKey=%APP_ID%"+
	                "&mbrixDeviceID=%DEVICE_ID%"+
	                "&mbrixVideoDuration=%VIDEO_DURATION%"+
	                "&mbrixHost=%DFP_URL%"+
	                "&mbrixSDKVersion=%SDK_VERSION%"+
	                "&mbrixSDKBuild=%SDK_BUILD_VERSION%"+
	                "&mbrixOS=%OS%"+
	                "&mbrixPlatform=%PLATFORM%"+
	                "&mbrixAction=%EVENT_NAME%"+
	                "&mbrixClientTimeStamp=%TIME_STAMP%"+
	                "&mbrixClientWidth=%SCREEN_WIDTH%"+
	                "&mbrixClientHeight=%SCREEN_HEIGHT%"+
	                "&mbrixAppSession=%SESSION_ID%"+
	                "&mbrixValue=%VALUE%";
			url = com.pelmevex.android.service.mdos.local.Utils.atServer(url);


			// URL keeps the unsubstituted template, while the Tracker receives the copy with
			// static macros filled in below.
			URL = url;

			boolean noSendOnDoNotTrack = false;

			Map<String, String> header = new HashMap<String, String>();

			header.put("User-Agent", "%USER_AGENT%");

			Macros macros = Macros.getInstance();

			for (String key : Macros.STATIC_FIELDS) {
				
				String value = macros.get(key);
				
				if (value == null) {
					
					url = url.replace(key, "");
					
				} else {
					
					url = url.replace(key, URLEncoder.encode(value, "UTF-8"));

				}

			}

			Tracker trackerInstance = new Tracker(tracker_type, url, header, noSendOnDoNotTrack);

			for (String event : EventNames) {
				
				// This compares against the literal "OnTargeting", which equals the OnTargeting
				// constant.
				if (!event.equals("OnTargeting")) {
					
					add(event, trackerInstance);
					
				}
			}

			hasAppTrak = true;

		} catch (Exception e) {

			Loggy.log(TRACKERS_TAG, "problem encountered processing tracker",e);

		}

	}

	/**
	 * Safe to call repeatedly, because an already started dispatcher is left alone.
	 */
	public void start() {

		if (dispatcher.isStarted()) {
			return;
		}

	  	dispatcher.start();

	}

	/**
	 * Replaces the shared instance as given. It does not call start() on it.
	 */
	public static synchronized void setConfiguredInstance(final TrackerManager m) {

		singleton = m;

	}


	/**
	 * Each call returns a new manager with an empty event table, sharing the singleton's started
	 * dispatcher.
	 */
	public static synchronized TrackerManager newInstance() {

		if (singleton == null) {
			singleton = new TrackerManager();
			singleton.start();
		}

		return new TrackerManager(singleton);
	}

	public static synchronized TrackerManager getInstance() {

		if (singleton == null) {
			singleton = new TrackerManager();
			singleton.start();
		}

		return singleton;
	}

}

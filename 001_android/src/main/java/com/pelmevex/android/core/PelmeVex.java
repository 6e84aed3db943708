/*
 * Singleton entry point that starts the SDK, routes ad requests and relays ad events to one
 * app-supplied listener. loadManifest sets up app, device and scripting registrations, then starts
 * a ManifestLoader whose callbacks come back here, and loadAd needs that loader's manifest before
 * it hands a zone to an Adloader. Ad states live in two concurrent maps keyed by zone:
 * adStateByZone holds the states for requested zones, and adStateListenerMap holds those already
 * reported as ready or unavailable. setServiceListener replays the started flag and the ready,
 * failed and closed states to a newly set listener, so callbacks that fired before it was set are
 * not lost.
 */
package com.pelmevex.android.core;

import android.content.Context;

import com.pelmevex.android.adviewfuncs.DelegateFuncs;
import com.pelmevex.android.adviewfuncs.VideoFuncs;
import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmeVexAPIListener;
import com.pelmevex.android.properties.App;
import com.pelmevex.android.properties.Device;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.scripting.Logger;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.Notifier;
import com.pelmevex.android.workflow.NullAdState;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PelmeVex implements IAdEventsListener {
    private static PelmeVex instance = null;
    private PelmeVexAPIListener serviceListener;
    private ManifestLoader manifestLoader = null;
    /**
     * Works as a flag set: onStarted puts the "started" key, removeStarted removes it, and
     * setServiceListener replays onServiceStarted while it is present.
     */
    public ConcurrentHashMap<String, String> callbackMap = new ConcurrentHashMap<>();
    /**
     * Multi-step operations on this map and on the listener map below are wrapped in synchronized
     * blocks on the map itself, so those methods do not interleave with each other;
     * ConcurrentHashMap alone only makes single calls atomic.
     */
    private ConcurrentHashMap<String, AdState> adStateByZone = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, AdState> adStateListenerMap = new ConcurrentHashMap<>();

    /**
     * Creates the one instance lazily; the lock keeps two first callers from each creating their
     * own.
     */
    public static synchronized PelmeVex getInstance() {
        if (instance == null) {
            instance = new PelmeVex();
        }
        return instance;
    }

    public void initializeProperties(final Context aContext, final String anAppID) {
        // Only the application context is passed on, not the context the caller supplied.
        PelmeVexService.setLoadedContext(aContext.getApplicationContext());
        App.getInstance().setAppProperties(aContext, anAppID);
        Device.getInstance().setDeviceProperties(aContext);
        // Registers three classes under the same "pelmevex" name with the script manager.
        ScriptManager.getInstance().register("pelmevex", Logger.class);
        ScriptManager.getInstance().register("pelmevex", DelegateFuncs.class);
        ScriptManager.getInstance().register("pelmevex", VideoFuncs.class);
    }

    public void loadManifest(final Context aContext, final String aBaseURL, final String anAppID) {
        // Property setup runs on a new thread ahead of the loader, and loadManifestInit then
        // starts its own thread, so this call returns at once and completion is reported later
        // through onStarted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initializeProperties(aContext, anAppID);
                // Passing this instance as the listener is what routes onStarted back into
                // callbackMap.
                manifestLoader = new ManifestLoader(aContext, aBaseURL, anAppID, PelmeVex.this);
                manifestLoader.loadManifestInit();
            }
        }).start();
    }

    public void loadAd(Context aContext, String aZone) {
        // With no loader yet, or a loader whose manifest is null before its first success or
        // during a refresh, the zone fails at once instead of waiting.
        if (this.manifestLoader == null || this.manifestLoader.getManifest() == null) {
            // Without a manifest, the failure goes through the state for the requested zone.
            getAdStateForCallback(aZone).notifyFailed(aContext, getAdStateForCallback(aZone));
        } else if (aZone != null) {
            // Each request gets a new Adloader built on the manifest that is current at the moment
            // of the call.
            new Adloader(this.manifestLoader.getManifest()).downloadAd(aZone);
        } else {
            // A null zone also fails; getAdStateForCallback returns a NullAdState for it.
            getAdStateForCallback(aZone).notifyFailed(aContext, getAdStateForCallback(aZone));
        }
    }

    public void showAd(Context aContext, AdState anAdState) {
        anAdState.show(aContext, false);
    }

    @Override
    public void onAdClosed(String aZone) {
    }

    @Override
    public void onAdRewardConfirmation(String aZone) {
    }

    @Override
    public void onAdShown(String aZone) {
    }

    @Override
    public void onAdClicked(String aZone) {
    }

    @Override
    public void onStarted(String initUrl) {
        this.callbackMap.put("started", "");
        if (this.serviceListener != null) {
            this.serviceListener.onServiceStarted();
        }
    }

    @Override
    public void onAdReady(String aZone) {
        // The state is kept for replay in setServiceListener; if the zone was never stored in
        // adStateByZone, a new NullAdState is what gets kept and passed on.
        AdState adController = getAdStateForCallback(aZone);
        this.adStateListenerMap.put(aZone, adController);
        if (this.serviceListener != null) {
            this.serviceListener.onAdDidLoad(adController);
        }
    }

    @Override
    public void onAdUnavailable(String aZone) {
        AdState adController = getAdStateForCallback(aZone);
        // ConcurrentHashMap rejects null keys, so a null zone is still reported to the listener
        // but not kept for replay.
        if (aZone != null) {
            this.adStateListenerMap.put(aZone, adController);
        }
        if (this.serviceListener != null) {
            this.serviceListener.onAdDidFail(adController);
        }
    }

    /**
     * Never returns null: a null zone, or a zone with no stored state, gets a fresh NullAdState
     * wrapping a request for that zone with empty parameters, so callers always have a state to
     * notify.
     */
    private AdState getAdStateForCallback(String zone) {
        AdState adController = null;
        if (zone != null && this.adStateByZone.containsKey(zone)) {
            adController = this.adStateByZone.get(zone);
        } else {
            adController = new NullAdState(new AdLoadRequestEvent(zone, new HashMap<String, String>()));
        }
        return adController;
    }

    /**
     * A non-null listener gets the pending state replayed and then OnResume is posted unless an ad
     * is showing; a null listener posts OnPause under the same condition. Closed states are purged
     * from adStateByZone after the replay, so a later call does not report them again. Loaded and
     * failed states stay in adStateListenerMap until removeAdStateForListener, so they are
     * replayed on every later call.
     */
    public void setServiceListener(Context aContext, PelmeVexAPIListener aListener, boolean isAdShowing) {
        Loggy.service("setServiceListener:listener:" + aListener);
        this.serviceListener = aListener;
        if (this.serviceListener != null) {
            if (this.callbackMap.containsKey("started")) {
                this.serviceListener.onServiceStarted();
            }
            ArrayList<AdState> adStates = getAdStateListners();
            for (int i = 0; i < adStates.size(); i++) {
                Loggy.service("setListeners for adReady or adFailed");
                // Failed is checked first, so a state that reports both failed and loaded is
                // delivered as a failure.
                if (adStates.get(i).isFailed()) {
                    this.serviceListener.onAdDidFail(adStates.get(i));
                } else if (adStates.get(i).isLoaded()) {
                    this.serviceListener.onAdDidLoad(adStates.get(i));
                }
            }
            ArrayList<AdState> adStatesToBeRemoved = getClosedControllers();
            Loggy.activity("AdClosedControllers size " + adStatesToBeRemoved.size());
            for (int i = 0; i < adStatesToBeRemoved.size(); i++) {
                Loggy.service("setServiceListener:adController:" + adStatesToBeRemoved.get(i));
                this.serviceListener.onAdClosed(adStatesToBeRemoved.get(i), adStatesToBeRemoved.get(i).hasRewardedConfirmation(), adStatesToBeRemoved.get(i).getMbrixVars());
                // Each closed ad adds one delayed offline metric, but only when
                // canRunMetrics() allows it.
                if (OfflineMetrics.getInstance(aContext).canRunMetrics()) {
                    OfflineMetrics.getInstance(aContext).addDelayed();
                }
            }
            purgeClosedControllers();
            if (!isAdShowing) {
                appWillEnterForeground();
            }
            return;
        }
        if (!isAdShowing) {
            appWillEnterBackground();
        }
    }

    /**
     * Copies the loaded or failed states into a new list under the map's lock, so the caller can
     * iterate over it while callbacks change the map.
     */
    public ArrayList<AdState> getAdStateListners() {
        Loggy.service("getClosedControllers");
        ArrayList<AdState> adStates = new ArrayList<>();
        synchronized (this.adStateListenerMap) {
            for (AdState adController : this.adStateListenerMap.values()) {
                if (adController != null && (adController.isLoaded() || adController.isFailed())) {
                    adStates.add(adController);
                }
            }
        }
        return adStates;
    }

    /**
     * Returns a copy of the closed states without removing them; purgeClosedControllers does the
     * removal.
     */
    public ArrayList<AdState> getClosedControllers() {
        ArrayList<AdState> adStates = new ArrayList<>();
        synchronized (this.adStateByZone) {
            for (AdState adController : this.adStateByZone.values()) {
                if (adController != null && adController.isClosed()) {
                    adStates.add(adController);
                }
            }
        }
        return adStates;
    }

    public void purgeClosedControllers() {
        Loggy.service("purgeClosedControllers");
        synchronized (this.adStateByZone) {
            // Go through AbstractMap.keySet() so the call resolves on older runtimes too
            ArrayList<String> keys = new ArrayList<>(((AbstractMap<String, AdState>) this.adStateByZone).keySet());
            // Iterating a copy of the keys lets entries be removed inside the loop without
            // touching the map's own iteration.
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String zone = it.next();
                AdState adController = this.adStateByZone.get(zone);
                if (adController == null) {
                    this.adStateByZone.remove(zone);
                } else if (adController.isClosed()) {
                    this.adStateByZone.remove(zone);
                }
            }
        }
    }

    /**
     * Adds the state for its zone or replaces the one already there; later requests for that zone
     * find it through getByZone.
     */
    public void setAdState(AdState anAdState) {
        if (instance != null) {
            synchronized (this.adStateByZone) {
                this.adStateByZone.put(anAdState.getZone(), anAdState);
            }
        }
    }

    public void removeByZone(String aZone) {
        Loggy.service("removeByZone " + aZone);
        synchronized (this.adStateByZone) {
            this.adStateByZone.remove(aZone);
        }
    }

    /**
     * Once removed, the state is no longer replayed by setServiceListener.
     */
    public void removeAdStateForListener(AdState adState) {
        synchronized (this.adStateListenerMap) {
            if (this.adStateListenerMap.containsKey(adState.getZone())) {
                this.adStateListenerMap.remove(adState.getZone());
            }
        }
    }

    public AdState getByZone(String aZone) {
        AdState adState;
        synchronized (this.adStateByZone) {
            adState = this.adStateByZone.get(aZone);
        }
        return adState;
    }

    /**
     * Each state is told to clean up and then to destroy before the map is cleared;
     * adStateListenerMap is left as it is.
     */
    public void removeAll() {
        Loggy.service("removeAll");
        synchronized (this.adStateByZone) {
            for (AdState adController : this.adStateByZone.values()) {
                adController.notifyWillCleanup();
                adController.notifyDestroy();
            }
            this.adStateByZone.clear();
        }
    }

    public void removeStarted() {
        this.callbackMap.remove("started");
    }

    public void appWillEnterForeground() {
        TrackerManager.getInstance().postEvent("OnResume", "", null);
    }

    public void appWillEnterBackground() {
        TrackerManager.getInstance().postEvent("OnPause", "", null);
    }

    public void initAdController(Context context, AdLoadRequestEvent adRequest) {
        Loggy.service("adLoadReqeust()");
        AdState adController = getAdController(adRequest.getZone());
        if (adController != null) {
            long age = System.currentTimeMillis() - adController.getTimeCreated();
            // A state is replaced when it is closed, failed, or older than 1,800,000 ms (30
            // minutes); one created 31 minutes ago has an age of 1,860,000 and is removed and
            // reloaded. A fresh loaded state is announced again instead, and a state that is
            // neither is left alone, so a repeated request does not start a second load.
            if (adController.isClosed() || adController.isFailed() || age > 1800000) {
                removeByZone(adRequest.getZone());
                loadAd(context, adRequest.getZone());
            } else if (adController.isLoaded()) {
                adController.notifyReady();
                Notifier.getInstance().notifyLoaded(adController, false);
            }
            return;
        }
        // No state exists for the zone yet, so this is treated as a first request.
        loadAd(context, adRequest.getZone());
    }

    /**
     * Returns null when the zone has no stored state.
     */
    public AdState getAdController(String aZone) {
        return getByZone(aZone);
    }
}

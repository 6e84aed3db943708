package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.network.ManifestService;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.trackers.TrackerManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Keeps the service's manifest: start() downloads it from the server URI, hands its ad source to
 * the ad source manager and its trackers to a new TrackerManager, and downloads it again when its
 * TTL (seconds, kept between Manifest.MIN_TTL and MAX_TTL milliseconds) has passed. A failed
 * download is tried again after 20 seconds. A manifest that ManifestLoader loaded can be handed in
 * with setManifest.
 */
public class ManifestManagerImpl implements ManifestManager {
	private static ManifestManagerImpl instance;
	private final Context context;
	private volatile Manifest manifest;
	private String serverUri;
	private String appId;
	private File assetBasePath;
	private AdSourceManager adSourceManager;
	private ScheduledExecutorService scheduler;

	private ManifestManagerImpl(Context context) {
		this.context = context;
	}

	public static synchronized ManifestManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new ManifestManagerImpl(context);
		}
		return instance;
	}

	/**
	 * Null until a context has made the instance.
	 */
	public static synchronized ManifestManagerImpl getInstance() {
		return instance;
	}

	@Override
	public Map<String, Asset> getAssetsForCreativeId(String creativeId) {
		Manifest m = manifest;
		if (m == null || creativeId == null) {
			return null;
		}
		try {
			Creative creative = m.getCreative(Long.valueOf(creativeId));
			return creative == null ? null : creative.getAssets(m);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void setServerURI(String serverUri) {
		this.serverUri = serverUri;
	}

	@Override
	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void setAssetBasePath(File basePath) {
		this.assetBasePath = basePath;
	}

	@Override
	public void setAdSourceManager(AdSourceManager adSourceManager) {
		this.adSourceManager = adSourceManager;
	}

	@Override
	public synchronized void start() {
		stop();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		schedule(0);
	}

	@Override
	public synchronized void stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	private synchronized void schedule(long delayMillis) {
		if (scheduler == null) {
			return;
		}
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				schedule(load() ? ttlMillis() : 20000);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	private long ttlMillis() {
		long ttl = manifest.getTTL() * 1000;
		return Math.max(Manifest.MIN_TTL, Math.min(Manifest.MAX_TTL, ttl));
	}

	/**
	 * serverUri is the server URL and the app id joined by "/", as ManifestService asks them apart.
	 */
	private boolean load() {
		String base = serverUri;
		if (appId != null && base != null && base.endsWith("/" + appId)) {
			base = base.substring(0, base.length() - appId.length() - 1);
		}
		JSONObject json = ManifestService.downloadManifest(base, appId, context);
		if (json == null) {
			return false;
		}
		try {
			Manifest m = new Manifest();
			m.read(json);
			setManifest(m, json);
			return true;
		} catch (Exception e) {
			Loggy.manifest("unable to read manifest", e);
			return false;
		}
	}

	/**
	 * Makes m the current manifest: its ad source becomes the default provider's, and the
	 * "trackers" of its JSON configure the tracker manager.
	 */
	public void setManifest(Manifest m, JSONObject json) {
		AdSourceManager sources = adSourceManager != null ? adSourceManager : AdSourceManagerImpl.getInstance(context);
		if (m.getAdSource() != null) {
			sources.setAdSourceProperties(m.getAdSource());
		}
		if (json != null && json.has("trackers")) {
			TrackerManager trackers = TrackerManager.newInstance();
			trackers.configure(json.optJSONArray("trackers"));
			TrackerManager.setConfiguredInstance(trackers);
		}
		manifest = m;
		Loggy.manifest("manifest loaded, version " + m.getVersion());
	}

	@Override
	public Manifest getManifest() {
		return manifest;
	}

	@Override
	public void reset() {
		manifest = null;
	}

	public File getAssetBasePath() {
		return assetBasePath;
	}
}

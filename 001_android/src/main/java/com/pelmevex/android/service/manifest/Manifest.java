/*
 * Holds the server's ad configuration: a timestamp, a lifetime, a version, primary and per-zone ad
 * sources, an optional mediation source, developer data, and id-keyed maps of templates, creatives
 * and assets. read fills all of these from one JSON object and replaces each collection with a new
 * one. While it reads, it also pushes flags into PelmeVexService, Macros and OfflineMetrics, so
 * reading a manifest changes process-wide state. toJSON writes only part of this back out, and
 * toString renders that part or returns a fixed error text.
 */
package com.pelmevex.android.service.manifest;

import android.annotation.SuppressLint;

import com.pelmevex.android.manifest.Template;
import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.OfflineMetrics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest implements JSONReader, StringifiedJSON, Serializable {
	private static final long serialVersionUID = 3812575675479971658L;

	public static long MIN_TTL = 300000;
	public static long MAX_TTL = 3600000;
	public static String MBCD_STR = "mbcd";

	public ConcurrentMap<String, List<AdVariable>> getAd_variables() {
		return ad_variables;
	}

	public void setAd_variables(
			ConcurrentMap<String, List<AdVariable>> ad_variables) {
		this.ad_variables = ad_variables;
	}

	/**
	 * Shared by parseDatetime and toDateString, which both lock on it because SimpleDateFormat
	 * keeps mutable parse state and is not thread-safe.
	 */
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Starts from the current UTC time plus one day, and returns that when dt is null or does not
	 * match yyyy-MM-dd HH:mm. For example, parseDatetime("bad") yields tomorrow at the current
	 * time of day. A successful parse replaces the instant but keeps the UTC calendar.
	 */
	public static Calendar parseDatetime(String dt) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.add(Calendar.DAY_OF_YEAR, 1);
		if (dt == null)
			return c;
		synchronized (dateFormat) {
			try {
				Date date = dateFormat.parse(dt);
				c.setTime(date);
				return c;
			} catch (ParseException e) {
				return c;
			}
		}
	}

	public static String toDateString(Calendar c) {
		synchronized (dateFormat) {
			return dateFormat.format(c.getTime());
		}
	}

	String etag = null;
	String session;
	Calendar date;
	long ttl;
	String version;

	private boolean offlineMetrics;
	AdSource adSource;
	MediationSource mediationSource;
	Developer developer;
	/**
	 * read assigns a new instance to each of these maps instead of clearing it, so a map reference
	 * taken from a getter keeps its old content.
	 */
	ConcurrentMap<String, Asset> assets = new ConcurrentHashMap<String, Asset>();
	ConcurrentMap<Long, Creative> creatives = new ConcurrentHashMap<Long, Creative>();
	ConcurrentMap<Long, Template> templates = new ConcurrentHashMap<Long, Template>();
	ConcurrentMap<String, List<AdSource>> additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
	private ConcurrentMap<String, List<AdVariable>> ad_variables = new ConcurrentHashMap<String, List<AdVariable>>();

	public void setETag(String etag) {
		this.etag = etag;
	}

	public String getETag() {
		return this.etag;
	}

	public Asset getAsset(String id) {
		return assets.get(id);
	}

	public Creative getCreative(Long id) {
		return creatives.get(id);
	}

	/**
	 * Recreates the map if it is null, so the lookup returns null instead of throwing.
	 */
	public Template getTemplate(Long id) {
		if (templates == null) {
			templates = new ConcurrentHashMap<Long, Template>();
		}
		return this.templates.get(id);
	}

	public ConcurrentMap<String, Asset> getAssets() {
		return assets;
	}

	public ConcurrentMap<Long, Creative> getCreatives() {
		return creatives;
	}

	public AdSource getAdSource() {
		return adSource;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public Calendar getDate() {
		return date;
	}

	public long getTTL() {
		return this.ttl;
	}

	public String getVersion() {
		return version;
	}

	public Developer getDeveloper() {
		return developer;
	}

	public MediationSource getMediationSource() {
		return mediationSource;
	}

	public boolean hasOfflineMetrics() {
		return offlineMetrics;
	}

	/**
	 * Required keys are date, ttl, version, ad_source, developer, creatives and assets; a missing
	 * one throws JSONException. Fields are assigned in order, so a throw partway leaves earlier
	 * fields updated and later ones from the previous read. This method also changes static state
	 * in PelmeVexService and Macros.
	 */
	@Override
	public void read(JSONObject json) throws JSONException {
		JSONObject jo;
		if (json.has("session"))
			session = json.getString("session");
		date = parseDatetime(json.getString("date"));
		ttl = json.getLong("ttl");

		if (json.has("offlineMetrics")) {
			offlineMetrics = json.getBoolean("offlineMetrics");
		} else {
			offlineMetrics = false;
		}
		// The metrics queue thread starts only when offlineMetrics is true and PelmeVexService
		// already has a loaded context.
		if (PelmeVexService.getLoadedContext() != null) {
			if (offlineMetrics) {
				OfflineMetrics.getInstance(
						PelmeVexService.getLoadedContext())
						.runMetricsQueueThread();
			}
		}

		version = json.getString("version");

		// The flag is reset first so that a manifest without the mbcd key turns it off rather than
		// keeping the previous value. When the flag is true, the location and device id in
		// PelmeVexService are overwritten with zero values.
		PelmeVexService.setMbcdBool(false);
		if (json.has(MBCD_STR)) {
			PelmeVexService.setMbcdBool(json.getBoolean(MBCD_STR));
		}
		if (PelmeVexService.isMbcdBool()) {
			PelmeVexService.setLongitude(0.0);
			PelmeVexService.setLatitude(0.0);
			PelmeVexService
					.setDeviceId("00000000-0000-0000-0000-000000000000");
		}
		// Publishes the flag as the text true or false under %MBCOPPA% in the shared macro map.
		Macros.getInstance().macros.put("%MBCOPPA%",
				Boolean.toString(PelmeVexService.isMbcdBool()));
		setAd_variables(new ConcurrentHashMap<String, List<AdVariable>>());
		// Uses the capitalized keys Ad_Variables, Zone and Product_Variables. Each zone's list is
		// put into the map before it is filled, and a repeated zone replaces the earlier list.
		if (json.has("Ad_Variables")) {
			JSONArray ja = json.getJSONArray("Ad_Variables");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject zoned_sources = ja.getJSONObject(i);
				String zone = zoned_sources.getString("Zone");
				JSONArray json_vars = zoned_sources
						.getJSONArray("Product_Variables");
				List<AdVariable> vars = new ArrayList<AdVariable>();
				this.getAd_variables().put(zone,
						vars);
				for (int j = 0; j < json_vars.length(); j++) {
					AdVariable as = new AdVariable(
							json_vars.getJSONObject(j));
					vars.add(as);
				}
			}
		}

		jo = json.getJSONObject("ad_source");
		adSource = AdSourceFactory.getInstance().create(jo);

		// mediationSource is assigned only when the key is present, so an absent key leaves the
		// value from an earlier read.
		if (json.has("mediation_source")) {
			mediationSource = new MediationSource();
			mediationSource.read(json.getJSONObject("mediation_source"));
		}

		additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
		if (json.has("additional_ad_sources")) {
			JSONArray ja = json.getJSONArray("additional_ad_sources");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject zoned_sources = ja.getJSONObject(i);
				String zone = zoned_sources.getString("zone");
				JSONArray json_sources = zoned_sources.getJSONArray("sources");
				List<AdSource> sources = new ArrayList<AdSource>();
				additional_ad_sources.put(zone, sources);
				// Sources for which the factory returns null are dropped. Each zone's list is then
				// sorted with AdSourceSourceOrderComparer, and a duplicate zone keeps only its
				// last list.
				for (int j = 0; j < json_sources.length(); j++) {
					AdSource as = AdSourceFactory.getInstance().create(
							json_sources.getJSONObject(j));
					if (as != null)
						sources.add(as);
				}
				// sort by source order
				Collections.sort(sources,
						AdSource.AdSourceSourceOrderComparer);
			}
		}

		jo = json.getJSONObject("developer");
		developer = new Developer();
		developer.read(jo);

		templates = new ConcurrentHashMap<Long, Template>();
		if (json.has("templates")) {
			JSONArray ja = json.getJSONArray("templates");
			for (int i = 0; i < ja.length(); i++) {
				Template template = new Template();
				template.read(ja.getJSONObject(i));
				// Templates, creatives and assets are keyed by their own id, so when two entries
				// share an id only the later one is kept.
				templates.put(template.getId(), template);
			}
		}

		creatives = new ConcurrentHashMap<Long, Creative>();
		JSONArray ja = json.getJSONArray("creatives");
		for (int i = 0; i < ja.length(); i++) {
			Creative creative = new Creative();
			creative.read(ja.getJSONObject(i));
			creatives.put(creative.getId(), creative);
		}

		assets = new ConcurrentHashMap<String, Asset>();
		ja = json.getJSONArray("assets");
		for (int i = 0; i < ja.length(); i++) {
			Asset asset = new Asset();
			asset.read(ja.getJSONObject(i));
			assets.put(asset.getId(), asset);
		}
	}

	@Override
	public void toJSON(JSONObject json) throws JSONException {
		// org.json removes the session key when session is null. Templates, mediation_source,
		// offlineMetrics, Ad_Variables and mbcd are not written, so reading this output back sets
		// offlineMetrics and mbcd to false and leaves templates and Ad_Variables empty.
		json.put("session", session);
		json.put("date", toDateString(date));
		json.put("ttl", ttl);
		json.put("version", version);
		json.put("ad_source", adSource.toJSON());

		// The key is written only when at least one zone exists. Zones follow the map's iteration
		// order, and each list keeps its sorted order.
		if (additional_ad_sources.size() > 0) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Map.Entry<String, List<AdSource>> entry : additional_ad_sources
					.entrySet()) {
				JSONObject o = new JSONObject();
				o.put("zone", entry.getKey());
				List<JSONObject> sources = new ArrayList<JSONObject>();
				for (AdSource as : entry.getValue()) {
					sources.add(as.toJSON());
				}
				o.put("sources", new JSONArray(sources));
				items.add(o);
			}
			json.put("additional_ad_sources", new JSONArray(items));
		}

		json.put("developer", developer.toJSON());
		List<JSONObject> items = new ArrayList<JSONObject>();
		// Creatives and assets are written in map iteration order, not in the order they were
		// read.
		for (Creative c : creatives.values())
			items.add(c.toJSON());
		json.put("creatives", new JSONArray(items));
		items = new ArrayList<JSONObject>();
		for (Asset a : assets.values())
			items.add(a.toJSON());
		json.put("assets", new JSONArray(items));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		toJSON(o);
		return o;
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			Loggy.manifest(
					"problem encountered rendering manifest to json string", e);
			return "<unable to render json format>";
		}
	}

	public boolean isAssetDefined(String id) {
		return assets.containsKey(id);
	}

	public static String createIdFromURL(String url)
			throws MalformedURLException {
		URL u = new URL(url);
		return u.getPath().replace("/", ".");
	}

	/**
	 * Never returns null. An unknown zone yields a new empty list that is not stored, so adding to
	 * it does not change the manifest.
	 */
	public List<AdSource> getAdditionalAdSources(String zone) {
		if (additional_ad_sources == null) {
			additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
		}
		List<AdSource> sources = additional_ad_sources.get(zone);
		return sources != null ? sources : new ArrayList<AdSource>();
	}
}

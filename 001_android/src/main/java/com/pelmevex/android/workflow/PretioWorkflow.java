/*
 * Turns a creative's HTML into a reward ad backed by a remote offer service. process reads the
 * creative id and values from HTML comment markers, then setPretioKeywords builds the request URL.
 * loadPretioJSON posts to that URL and records the response code, iframe URL and JSON body. When
 * the code is 200, fetchAssets queues the iframe page and the manifest assets for download and
 * records each remote-to-local path substitution. The success continuation of that download set
 * calls enrichHtml, which writes the final HTML and reports success; this order is required
 * because each step reads state that the one before it set.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class PretioWorkflow extends WorkflowBase {
	public static final String TYPE = "pretio";

	/**
	 * Group 1 is the id attribute of the html tag, so <html id="abc"> yields abc; the greedy group
	 * runs to the last quote before the closing bracket.
	 */
	public static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";

	// Pretio HTML tag parsing patterns
	private static final String LINE_ID_MATCHER_PATTERN = "adid\" : \"(.*?)\"";
	/**
	 * The lazy group stops at the first closing quote, so euui" : "42" yields 42.
	 */
	private static final String ORDER_ID_MATCHER_PATTERN = "euui\" : \"(.*?)\"";
	/**
	 * These marker patterns read values written as HTML comments such as <!-- pretio_width = "320"
	 * -->, which yields 320.
	 */
	private static final String PRETIO_URL_MATCHER_PATTERN = "<!--\\s*pretio_url\\s*=\\s*\"(.*)\"\\s*-->";
	private static final String PRETIO_WIDTH_MATCHER_PATTERN = "<!--\\s*pretio_width\\s*=\\s*\"(.*)\"\\s*-->";
	private static final String PRETIO_HEIGHT_MATCHER_PATTERN = "<!--\\s*pretio_height\\s*=\\s*\"(.*)\"\\s*-->";
	private static final String PRETIO_CALLBACK_MATCHER_PATTERN = "<!--\\s*pretio_callback\\s*=\\s*\"(.*)\"\\s*-->";
	private static final String PRETIO_REDIRECT_MATCHER_PATTERN = "<!--\\s*pretio_default_redirect\\s*=\\s*\"(.*)\"\\s*-->";
	
	public PretioWorkflow() {
		super(TYPE);
	}

	public AdState process(AdState ad, PelmeVexRuntime rt) {
		PretioAdState state = (PretioAdState) ad;
		try {
			String html = state.getHtml();
			String adUrl = state.getURL();
			String adId = PelmeVexRuntime.getRegEx(html, AD_ID_MATCHER_PATTERN, 1);
			if (adId == null) {
				Loggy.service("could not extract creative id from url: " + adUrl);
				Loggy.service("html: " + html);
				workflowFailed(state, rt);
				return state;
			}
			state.setLocalAdId(adId);

			// Get Pretio info
			String pretioURL = PelmeVexRuntime.getRegEx(html, PRETIO_URL_MATCHER_PATTERN, 1);
			state.setPretioURL(pretioURL);
			String orderId = PelmeVexRuntime.getRegEx(html, ORDER_ID_MATCHER_PATTERN, 1);
			state.setOrderId(orderId);
			String lineItemId = PelmeVexRuntime.getRegEx(html, LINE_ID_MATCHER_PATTERN, 1);
			state.setLineItemId(lineItemId);

			// Setup and ping Pretio
			EncodedKeyValues query = state.getAdCallQuery();
			// This must run before the post, because it sets the URL and items that
			// query.toString() turns into the request URL.
			setPretioKeywords(query, state, rt);
			loadPretioJSON(state, query.toString());
			
			// Only code 200 goes on; any other code is treated as no reward and fails the
			// workflow.
			if (state.getPretioResponse() != 200) {
				Loggy.service("No Pretio reward avail. Response:" + state.getPretioResponse());
				workflowFailed(state, rt);
				return state;
			}
			
			// Assets are keyed by file name, and each key becomes the local file name under the
			// storage base directory.
			Map<String, Asset> assets = rt.getManifestManager().getAssetsForCreativeId(adId);
			if (assets == null) {
				workflowFailed(state, rt);
				return state;
			}
			if (Utils.isSdCardPresent()) {
				state.setHtml(html);
				fetchAssets(state, rt, assets);
			} else {
				workflowHardFailure(state, rt, 10, "SD card is not available");
				return state;
			}
		} catch (Exception e) {
			Loggy.service("loadDone() failed", e);
			workflowFailed(state, rt);
			return state;
		}

		return state;
	}

	private void fetchAssets(final PretioAdState state, final PelmeVexRuntime rt, Map<String, Asset> assets) throws MalformedURLException {
		StorageManager storage = rt.getStorageManager();
		String baseDir = storage.baseDir();
		if (baseDir == "") {
			workflowHardFailure(state, rt, 10, "SD card is not available");
			return;
		} 
		
		// Neither continuation runs here; the download set is given both, and enrichHtml runs only
		// through success.
		Continuation success = new Continuation() {
			public void proceed() {
				Loggy.log("workflow", "proceeding with enrichhtml pretioworkflow!");
				enrichHtml(state, rt);
			}
		};
		Continuation failure = new Continuation() {
			public void proceed() {
				Loggy.log("workflow", "workflow failed enrichhtml skipped pretioworkflow!");
				workflowFailed(state, rt);
			}
		};
		
		DownloadSet items = new DownloadSet(success, failure); 
		
		// The iframe page is saved under a name built from its URL and queued with size 0.
		String fileName = Manifest.createIdFromURL(state.getPretioIFrame());
		File iframe = new File(baseDir, fileName); // file name derived from the iframe URL
		state.setIFrameFile(iframe);
		items.add(new DownloadItem(state.getPretioIFrame(), iframe.getAbsolutePath(), 0));
		Loggy.log("workflow", "iframe file name is: " + iframe.getAbsolutePath());
		// Each asset's remote URL is recorded against its local absolute path, so enrichHtml can
		// point the HTML at the downloaded copy.
		for (String filename : assets.keySet()) {
			Asset asset = assets.get(filename);
			if (asset == null) {
				Loggy.storage("unable to find asset with id " + filename);
				continue;
			}
			String url = asset.getUrl();
			File f = new File(baseDir, filename).getAbsoluteFile();
			DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), asset.getSize());
			state.addSubstitution(url, f.getAbsolutePath());
			items.add(item);
		}

		storage.fetch(items);
	}

	public void enrichHtml(final PretioAdState state, PelmeVexRuntime rt) {
		String replaced = state.getHtml();
		
		// Do Pretio replacement steps
		replaced = replaced.replaceAll("\\^#pretio_iframe_url#\\^", state.getPretioIFrame());
		// Splitting on the JSON marker and joining the pieces around the JSON puts the response
		// body where the marker stood.
		String[] parts = replaced.split("\\^#pretio_json#\\^");
		replaced = parts[0] + state.getPretioJSON() + parts[1];
		
		Set<String> substitutionKeys = state.getSubstitutions().keySet();
		for (String key : substitutionKeys) {
			String substitution = state.getSubstitutions().get(key);
			// replace is literal, not a regex, so dots and question marks in asset URLs match as
			// written.
			replaced = replaced.replace(key, substitution);
		}
		// emit the javascript functions and objects
		String scriptTxt = ScriptManager.getInstance().emit(false);
		// The emitted script text goes in at the <!--INJECT_JAVASCRIPT--> marker.
		replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->", scriptTxt);
		state.setReplacedHtml(replaced);
		workflowSucceeded(state,rt);
	}

	public void loadPretioJSON(PretioAdState state, String url) throws Exception {
		InputStream is = null;
		String result = "";
		JSONObject jsonObject = null;
		 
        // Making HTTP request
        HttpParams httpParams = new BasicHttpParams();
        // The connection timeout is 120000 ms (two minutes) and the read timeout is 60000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        
        // defaultHttpClient
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(url);
     
        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity httpEntity = httpResponse.getEntity();
        is = httpEntity.getContent();           
         
        // Read the response returned from Pretio and convert it to String
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringWriter sw = new StringWriter();
        // Reads in 4096-char chunks; read returns -1 at end of stream, which ends the loop.
        final char[] buffer = new char[0x1000];
        int count;
        while ((count = reader.read(buffer)) >= 0) {
            sw.write(buffer, 0, count);
        }
        reader.close();
        // The client is this call's alone: shutting it down releases its connection.
        httpClient.getConnectionManager().shutdown();
        result = sw.toString();           

        // Parsing Pretio JSON and setting state
        jsonObject = new JSONObject(result);
        
        Loggy.service("Pretio JSON:" + jsonObject.toString());
        
        // Newlines, tabs and carriage returns are removed before the body is stored for splicing
        // into HTML. getInt and getString throw when "code" or "url" is missing, and process
        // catches that and fails the workflow.
        state.setPretioJSON(result.replaceAll("\n", "").replaceAll("\t","").replaceAll("\r", ""));
        state.setPretioResponse(jsonObject.getInt("code"));
        state.setPretioIFrame(jsonObject.getString("url"));
	}
	/**
	 * Fills the request query with device, placement and location details, the reward text and
	 * icon, and a callback URL.
	 */
	public void setPretioKeywords(EncodedKeyValues query, PretioAdState state, PelmeVexRuntime rt) {
		query.setUrl(state.getPretioURL());
		query.setItem("user_id", PelmeVexService.getDeviceIdentifier());
		query.setItem("ip", PelmeVexService.getIPAddress());
		query.setItem("user_agent", PelmeVexService.getUserAgent());
		query.setItem("width", PelmeVexRuntime.getRegEx(state.getHtml(), PRETIO_WIDTH_MATCHER_PATTERN, 1));
		query.setItem("height", PelmeVexRuntime.getRegEx(state.getHtml(), PRETIO_HEIGHT_MATCHER_PATTERN, 1));
		query.setItem("publisher_id", rt.getManifestManager().getManifest().getDeveloper().getCode());
		
		query.setItem("event_name", state.getMbrixVars().get("achievementText"));
		query.setItem("icon", state.getMbrixVars().get("rewardIcon"));
		
		// A latitude of exactly 0.0 is taken as no location, and then both lat and long are left
		// out.
		if (PelmeVexService.getLatitude() != 0.0) {
			query.setItem("lat", PelmeVexService.getLatitude() + "");
			query.setItem("long", PelmeVexService.getLongitude() + "");
		}
		
		// Localization
		query.setItem("country_code", Locale.getDefault().getCountry());
		
		// Callback
		String call_back = PelmeVexRuntime.getRegEx(state.getHtml(), PRETIO_CALLBACK_MATCHER_PATTERN, 1);

    	// The callback's ^#zone#^, ^#site#^ and ^#session#^ markers are replaced with the zone,
    	// the developer code and the session id.
    	call_back = call_back.replaceAll("\\^#zone#\\^", state.getZone());
    	call_back = call_back.replaceAll("\\^#site#\\^", rt.getManifestManager().getManifest().getDeveloper().getCode());
    	call_back = call_back.replaceAll("\\^#session#\\^", PelmeVexService.getSessionId());
    	query.setItem("call_back", call_back);
		
    	// Skip
    	query.setItem("default_redirect", PelmeVexRuntime.getRegEx(state.getHtml(), PRETIO_REDIRECT_MATCHER_PATTERN, 1));
		Loggy.service("Pretio IFrame URL:" + query.toString());
	}
}

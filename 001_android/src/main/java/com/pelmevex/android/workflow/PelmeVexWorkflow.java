/*
 * Turns an ad-server response, either raw HTML or a JSON object, into a creative whose remote URLs
 * point at locally downloaded files. process pulls ids out of the response, resolves an optional
 * VAST URL through fetchVAST, derives a product type to copy manifest ad variables into the zone's
 * variables, and then calls fetchAssets. fetchAssets queues every download in one DownloadSet
 * whose success continuation runs enrichHtml and whose failure continuation runs workflowFailed.
 * enrichHtml rewrites URLs using the state's substitution map (remote URL to local path), which
 * the fetch helpers fill. The vastAdState field is written by fetchVAST and read by fetchAssets,
 * so fetchVAST has to run first within a process call.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.manifest.AdVariable;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PelmeVexWorkflow extends WorkflowBase {
	
	public PelmeVexWorkflow() {
		super(TYPE);
	}
	public static final String TYPE = "pelmevex";
	/**
	 * Captures the id attribute of the opening html tag, used as the creative id when the HTML
	 * form is scanned.
	 */
	public static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";
	private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
	private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";
	private static final String VAST_ID_PATTERN = "Config\\.video\\.vast\\s=\\s\"(.*)\";";

	/**
	 * Used with replaceAll in fetchVAST to rewrite the whole mp4 assignment, not just the quoted
	 * value; the greedy group stops at the last matching quote-semicolon on the line.
	 */
	static final String VIDEO_MP4 = "Config\\.video\\.mp4\\s*=\\s*\"(.*)\";";
	static final String VIDEO_DURATION = "Config\\.video\\.duration\\s*=\\s*\"(.*)\";";
	
	private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";
	private static final String BRAND_ID_PATTERN = "brandName\\s*:\\s*'(.*?)'";
	/**
	 * Key searched for in raw HTML when the response has no JSON; see the substring trace in
	 * process.
	 */
	private static final String PRODUCT_TYPE = "product_type";
	
	/**
	 * Set by fetchVAST and read by fetchAssets to queue the VAST video download.
	 */
	private VastAdState vastAdState = null;
	
	/**
	 * Maps the JSON structure.type to a product id for updateSocialVars; any type not listed
	 * yields a null product type.
	 */
	private static final Map<String,String> AD_PRODUCT_MAP = new HashMap<String,String>() {
		 {
		put("rally","flex");
		put("rescue","views");
		put("reward","rewards");
		 }
	};

	@Override
	public AdState process(AdState ad, PelmeVexRuntime rt) {
		// The cast is outside the try, so a state of another type throws ClassCastException out of
		// process instead of failing the workflow.
		PelmeVexAdState state = (PelmeVexAdState)ad;
		try {
			final String html = state.getHtml();
			final String adUrl = state.getURL();
			JSONObject jsonObject = state.getDfpJSON();
			JSONObject asset = null;
			JSONObject payload = null;
			JSONObject copyNode = null;
			if (jsonObject != null) {
				// payload and asset are set only when both keys are present; otherwise both stay
				// null.
				if (jsonObject.has("payload") && jsonObject.has("assets")){
				payload = jsonObject.getJSONObject("payload");
				asset = jsonObject.getJSONObject("assets");
				}
			}
			if (jsonObject !=null) {
				if (jsonObject.has("copy")) {
					copyNode = jsonObject.getJSONObject("copy");
				}
			}
			
									
			// pull the ad id out of the returned HTML or JSON payload
			final String adId = PelmeVexRuntime.getStringFromDFPResponse(html,payload,AD_ID_MATCHER_PATTERN,"adsvrCreativeID");
			final String advertiserID = PelmeVexRuntime.getStringFromDFPResponse(html,payload,ADVERTISER_ID_PATTERN,"adsvrAdvertiserID");
			final String orderID = PelmeVexRuntime.getStringFromDFPResponse(html,payload,ORDER_ID_MATCHER_PATTERN,"adsvrOrderID");
			final String lineItemID = PelmeVexRuntime.getStringFromDFPResponse(html,payload,LINE_ID_MATCHER_PATTERN,"adsvrLineItemID");
			// The brand name comes from the copy node, not the payload.
			final String brandName = PelmeVexRuntime.getStringFromDFPResponse(html,copyNode,BRAND_ID_PATTERN,"brandName");
			// The VAST URL comes from the assets node.
			final String vast = PelmeVexRuntime.getStringFromDFPResponse(html,asset,VAST_ID_PATTERN,"vastSrc");
			
			if (adId == null) {
				Loggy.service("could not extract creative id from url: " + adUrl);
				Loggy.service("html: " + html);
				workflowFailed(state,rt);
				return state;
			} else {
				// A null or empty VAST URL skips the VAST step; a VAST URL that cannot be resolved
				// fails the whole ad.
				if (vast!=null) {
					if (!vast.isEmpty()){
						if (!fetchVAST(vast, state, html,rt)) {
							workflowFailed(state,rt);
							return state;
						}
					}
				}
				state.setLocalAdId(adId);
				state.setCreativeId(adId);
				state.setOrderId(orderID);
				state.setLineItemId(lineItemID);
				state.setAdId(advertiserID);
				state.setBrandName(brandName);
				// Registered with Macros only after all ids are set on the state.
				Macros.getInstance().addStateforZone(state);
				String productType = null;
				
				if(jsonObject == null) {
					// An index of 0 is treated like not found; only a match after the first
					// character counts.
					int prodIdIndex = html.indexOf(PRODUCT_TYPE);
								
					if(prodIdIndex > 0)
					{
						// Example: from the text product_type": "views", the part after the colon
						// is `: "views",`; the comma is at index 9, so substring(3, 8) skips the
						// colon, space and opening quote, drops the closing quote, and yields
						// views. This needs exactly one space after the colon and a following
						// comma; with no comma, indexOf gives -1, substring throws, and the outer
						// catch fails the workflow.
						String html2 = html.substring(prodIdIndex);
						prodIdIndex = html2.indexOf(":");
						html2 = html2.substring(prodIdIndex);
						int newLineIndex = html2.indexOf(",");
						productType = html2.substring(3, newLineIndex - 1);
					}
					
					if(productType == null || productType.length() < 1 )
					{
						Loggy.service("could not extract product from html: " + html);
						workflowFailed(state,rt);
						return state;
					}
				} else {
					// getJSONObject throws rather than returning null for a missing key, so the
					// has check is what routes a missing structure to the logged failure.
					if (!jsonObject.has("structure") || jsonObject.getJSONObject("structure") == null) {
						Loggy.service("could not extract type from JSON");
						workflowFailed(state,rt);
						return state;
					}
					// A missing type key throws and is handled by the outer catch.
					productType = AD_PRODUCT_MAP.get(jsonObject.getJSONObject("structure").getString("type"));
				}
				
				// Runs before fetchAssets, so the zone variables are updated before any URL-valued
				// variables are queued for download.
				updateSocialVars(productType, state.getZone());
			
				Map<String, Asset> assets = rt.getManifestManager().getAssetsForCreativeId(adId);
				// A null manifest entry is tolerated for JSON ads, because the JSON assets node
				// supplies the downloads.
				if (assets == null && jsonObject==null) {
					workflowFailed(state,rt);
					return state;
				} else {
					try {
						fetchAssets(state, rt, assets);
					} catch(Exception e) {
						workflowFailed(state,rt);
						return state;
					}
						
					// This check runs only after fetchAssets has returned; a missing card gives
					// hard failure code 10.
					if (!Utils.isSdCardPresent()) {
						Loggy.workflow("No SD Present");
						String errorMessage = "SD card is not available";
						workflowHardFailure(state, rt,10, errorMessage);						return state;
					}
					return state;
				}
			}
		} catch (Exception e) {
			Loggy.service("loadDone() failed",e);
			workflowFailed(state,rt);
			return state;
		}
	}
	
	/**
	 * Fetching VAST dynamically and pointing the ad's video source and duration at it.
	 * @return false if the VAST response or the ad's JSON lacks the needed data
	 */
	private boolean fetchVAST (String vast, AdState state, String html, PelmeVexRuntime rt) throws Exception {
		// goto the vast url and parse for video to be locally stored
		VastAdSource vastAdSource = new VastAdSource();
		vastAdSource.setAdCallUri(vast);
		// A separate VAST state built from the same request event carries the VAST fetch, so the
		// main state is not altered by it.
		final AdState vastState = AdStateFactory.getInstance().createVastAdState(state.getRequestEvent());
		vastState.setHtml(html);
		vastState.setAdSource(vastAdSource);
		VastWorkflow vastWorkflow = new VastWorkflow();
		// Kept in the field so fetchAssets can queue the media file download.
		vastAdState = vastWorkflow.getVASTinfo(vast, vastState, rt);
		// With no media file, false is returned and process fails the ad.
		if (vastAdState.getMediaFile() != null) {
			JSONObject jsonObject = state.getDfpJSON();
			if (jsonObject==null) {
			// The local html variable now holds the mp4 rewrite; it is stored on the state only in
			// the duration branch below, after both rewrites are applied.
			html = html.replaceAll(VIDEO_MP4, "Config.video.mp4 = \""+vastAdState.getMediaFile()+"\";");
			Loggy.workflow("vast video = Config.video.mp4 = \""+vastAdState.getMediaFile()+"\";");
			}
			else {
				JSONObject asset = null;
				if (jsonObject.has("assets")){
				    asset = jsonObject.getJSONObject("assets");
				 }
					else {
						return false;
					}

					// For JSON ads, the video source goes into assets.videoSrc, and the remote URL
					// is later swapped for the local path by enrichHtml.
					asset.put("videoSrc",vastAdState.getMediaFile());
					jsonObject.put("assets", asset);
					state.setDfpJSON(jsonObject);
					
				
			}
			// A missing duration returns false even though the media file was applied, so the ad
			// fails.
			if (vastAdState.getDuration() != null) {
							
				String seconds = vastAdState.getDuration();
											
					JSONObject jsonObject1 = state.getDfpJSON();
					if (jsonObject1==null) {
					html = html.replaceAll(VIDEO_DURATION, "Config.video.duration = \""+seconds+"\";");
					state.setHtml(html);
					Loggy.workflow("vast duration = Config.video.duration = \""+seconds+"\";");
					}
					else {
						JSONObject structure = null;
						// JSON ads must have a structure node to receive videoDuration; without
						// one the VAST step fails.
						if (!jsonObject1.has("structure") || jsonObject1.getJSONObject("structure") == null) {
							return false;
						}
						structure = jsonObject1.getJSONObject("structure");
						structure.put("videoDuration",seconds);
						jsonObject1.put("structure", structure);
						state.setDfpJSON(jsonObject1);
						
					}
				// Only reached with both a media file and a duration written into the HTML or
				// JSON.
				return true;
			}
			return false;
			
		}
		return false;
	}
	
	/**
	 * Update macros for Social
	 * @param productType product whose variables are copied
	 * @param zoneId zone whose variables are updated
	 */
		
	private void updateSocialVars(String productType, String zoneId) {
		// Mutates the variables of the zone's ad controller state, looked up by zone id, not the
		// state passed to process.
		AdState adState = PelmeVex.getInstance().getAdController(zoneId);
			HashMap<String , String> localzoneMbrixVars =adState.getMbrixVars();
			
			ManifestManager manifestManager = ManifestManagerImpl.getInstance();
			
			if(manifestManager != null)
			{
				Manifest manifest = manifestManager.getManifest();
			
    			if(manifest != null)
				{
    				// Keyed by zone id; each AdVariable's productVars maps a product id to a map
    				// of scheme ids and replacement codes.
    				ConcurrentMap<String, List<AdVariable>>  ad_variables = manifest.getAd_variables();
        				
    				if(ad_variables != null)
    				{
    					Iterator<?> ad_varIter =  ad_variables.entrySet().iterator();
    					
    					//iterates through Zone(s)
    					while(ad_varIter.hasNext())
    					{
    					
    						Map.Entry<?,?> zone_entry =  (Map.Entry<?,?>)ad_varIter.next();
    						String key = (String)zone_entry.getKey();
    						List<AdVariable> adMacrosList = (List<AdVariable>)zone_entry.getValue();
    										
    						//iterating through each zones Ad_vars
    						Iterator<AdVariable> adMacroIter = adMacrosList.iterator();
    						
    				 		 while(adMacroIter.hasNext())
    				 		 {
    				 			 AdVariable adVar = adMacroIter.next();
    				 		 
    				 			 if(adVar.productVars != null)
    									{
    				 				 		Iterator<?> prod_var_Iter = adVar.productVars.entrySet().iterator();
    				 				 		
    										while(prod_var_Iter.hasNext())
    										{
    											Map.Entry<?,?> prodBlock = (Map.Entry<?, ?>) prod_var_Iter.next();
    											String productId = (String)prodBlock.getKey();
    												
    											// equalsIgnoreCase returns false for null, so a null
    											// product type copies nothing.
    											if(productId.equalsIgnoreCase(productType))
    											{
    												
    												// Matching is case-insensitive for both product and
    												// zone; a later entry with the same scheme id
    												// overwrites an earlier one.
    												HashMap<String, String> prodVars = (HashMap<String, String>)prodBlock.getValue();
    												Iterator<?>prodVarIter = prodVars.entrySet().iterator();
    												
    												while(prodVarIter.hasNext())
    												{
    													Map.Entry<?,?>prodVarsEntry =(Map.Entry<?,?>) prodVarIter.next();
    													String scheme_id = (String)prodVarsEntry.getKey();
    													String replCode = (String)prodVarsEntry.getValue();
    													//only variables of the requested zone are copied
    													
    													if(zoneId.equalsIgnoreCase(key))
    														localzoneMbrixVars.put(scheme_id, replCode);
    													
    										
    												}
    											}
    										}
    									}
    				 		 }
    					}
    					// The map was changed in place and is stored back on the controller's
    					// state.
    					adState.setMbrixVars(localzoneMbrixVars);
    	}
			}
		}
	}

	private void fetchAssets(final PelmeVexAdState state, final PelmeVexRuntime rt, Map<String, Asset> assets) throws Exception {
		StorageManager storage = rt.getStorageManager();
		final String baseDir = storage.baseDir();
		if(baseDir == ""){
			String message = "SD card is not available";
			workflowHardFailure(state, rt,10, message);
			return;
		}
		
		// Handed to the DownloadSet: success leads to enrichHtml, which finishes the workflow, and
		// failure marks it failed.
		Continuation success = new Continuation() {
			@Override
			public void proceed() {
				enrichHtml(state,rt);
			}
		};
		
		Continuation failure = new Continuation() {
			@Override
			public void proceed() {
				workflowFailed(state,rt);				
			}
		};
		
		DownloadSet items = new DownloadSet(success, failure);
		if (assets != null) {
			for (String filename: assets.keySet()) {
				Asset asset = assets.get(filename);
				if (asset == null) {
					Loggy.storage("unable to find asset with id " + filename);
					continue;
				} 
				String url = asset.getUrl();

				// Manifest assets are stored under their manifest file name in the base directory.
				File f = (new File(baseDir,filename)).getAbsoluteFile();
				DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), asset.getSize());
				// Records remote URL to local path; enrichHtml and checkVarsURLforLocalStorage use
				// these pairs to rewrite content.
				state.addSubstitution(url, f.getAbsolutePath());
				items.add(item);
			}
		}
		if (state.getDfpJSON() !=null) {
			fetchJSONCreativesToDownload(items, state, baseDir);
		} 
		fetchAssestsFromPubVarsHTML(items, state, baseDir);
		if (vastAdState != null) {
			String url = vastAdState.getMediaFile();
			String fileName = Manifest.createIdFromURL(vastAdState.getMediaFile());
			// shorten overly long file names derived from the video URL
			if (fileName.length() > 160) {
				fileName = fileName.substring(0, 100) + ".mp4";
			}
			final File video = new File(baseDir, fileName);
			vastAdState.setVideoFile(video);
			DownloadItem item = new DownloadItem(url, video.getAbsolutePath(),0);
			state.addSubstitution(url, video.getAbsolutePath());
			items.add(item);
		}
		// Every queued item, from the manifest, the JSON, the variables and the VAST video, goes
		// in one fetch, so the continuations see the set as a whole.
		storage.fetch(items);
	}

	private void fetchAssestsFromPubVarsHTML(DownloadSet items, final PelmeVexAdState state, String baseDir)
			throws Exception {
		// Any variable whose value is a valid URL is downloaded and added as a substitution, so
		// its value can later be pointed at the local file.
		if (state.getMbrixVars() != null){
			for( String key : state.getMbrixVars().keySet() ) {
				if (Utils.isValidURL(state.getMbrixVars().get(key))) {
					final String url = state.getMbrixVars().get(key);
					final String fileName = Manifest.createIdFromURL(url);
					File f = new File(baseDir, fileName);
					DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), 0);
					state.addSubstitution(url, f.getAbsolutePath());
					items.add(item);	
				}
			}
		}
	}

	private void fetchJSONCreativesToDownload(DownloadSet items, final PelmeVexAdState state, String baseDir)
			throws Exception {
		// creative_tag is required; a missing key throws, and process treats the throw as a failed
		// ad.
		final String creativeTag = state.getDfpJSON().getString("creative_tag");
		final String creativeFileName = Manifest.createIdFromURL(creativeTag);
		File creativeFile = new File(baseDir, creativeFileName);
		// No substitution is added for the template; getHTMLCreativeTemplate finds it on disk by
		// the same createIdFromURL name.
		DownloadItem creativeItem = new DownloadItem(creativeTag, creativeFile.getAbsolutePath(), 0);
		items.add(creativeItem);
		if (state.getDfpJSON().has("assets")) {
			JSONObject jsonObjectAssets= state.getDfpJSON().getJSONObject("assets");
			for (Iterator<?> assetIterator = jsonObjectAssets.keys();assetIterator.hasNext();){
				String assetKey = (String) assetIterator.next();
				// These two keys are never downloaded; VAST media is queued from vastAdState
				// instead.
				if (assetKey.equals("vastSrc") || assetKey.equals("sdkIosSrc")) {
					continue;
				}
				String urlAsset = jsonObjectAssets.getString(assetKey);
				if (!urlAsset.isEmpty()) {
					if (Utils.isValidURL(urlAsset)){
					final String assetFileName = Manifest.createIdFromURL(urlAsset);
					File assetFile = new File(baseDir, assetFileName);
					DownloadItem assetItem = new DownloadItem(urlAsset, assetFile.getAbsolutePath(), 0);
					state.addSubstitution(urlAsset, assetFile.getAbsolutePath());
					items.add(assetItem);
					}
				}
			}
			
		}
		else{ throw new RuntimeException("No Assets Node"); }
	}
	


	private void setCreativeURLTemplate(PelmeVexAdState state) throws JSONException {
		JSONObject adJSON = state.getDfpJSON();
		// The current local URL is kept in the JSON as dfpURL before the local URL is replaced by
		// the creative tag.
		adJSON.put("dfpURL",state.getLocalUrl());
			
		String creativeURL = state.getDfpJSON().getString("creative_tag");
		
		// Must run before getHTMLCreativeTemplate, which derives the template's file name from
		// this local URL.
		state.setLocalUrl(creativeURL);
	}
	
	private String getHTMLCreativeTemplate(PelmeVexAdState state, PelmeVexRuntime rt) throws Exception {
		
		 final String creativeFileName = Manifest.createIdFromURL(state.getLocalUrl());
		 final File creativeFile = new File(rt.getStorageManager().baseDir(), creativeFileName);
		 // A missing template file returns null, and enrichHtml then fails the ad.
		 if (creativeFile.exists()) {
		        StringBuilder text = new StringBuilder();
			    BufferedReader br = new BufferedReader(new FileReader(creativeFile));    
			    String line;

			    while ((line = br.readLine()) != null) {
			        // A newline follows every line read, so the text ends with a newline even if
			        // the file does not.
			        text.append(line);
			        text.append('\n');
			    }
			    	    
				br.close();
				return text.toString();   
		 }
		
		return null;
	}

	public void enrichHtml(PelmeVexAdState state, PelmeVexRuntime rt) {
		JSONObject jsonObject = null;
		if (state.getDfpJSON() != null) {
			try {
				setCreativeURLTemplate(state);
				String html = getHTMLCreativeTemplate(state,rt);
				if (html==null) {
					workflowFailed(state, rt);
					return;
				}
				// A missing sdkAndroidSrc throws, and the catch below fails the ad.
				String androidBridgeUrl = state.getDfpJSON().getJSONObject("assets").getString("sdkAndroidSrc");
				// The bridge script must have been queued for download; if it has no local path,
				// the ad fails.
				if (state.getSubstitutions().containsKey(androidBridgeUrl)) {
					String cachedBridge =  state.getSubstitutions().get(androidBridgeUrl);
					
					// Every backslash is removed, since in a replaceAll replacement a backslash
					// escapes the next character.
					cachedBridge = cachedBridge.replaceAll("\\\\", "");	
					
				    html = html.replaceAll("<!--BRIDGE_SRC-->",cachedBridge);
				    state.setHtml(html);
					// The JSON's escaped slashes ("\/") become plain slashes again, so its URLs
					// match the substitution keys. Other escapes stay.
					String replacedJSON = state.getDfpJSON().toString().replace("\\/", "/");	
					String replacedHTML = state.getHtml();

				    Set<String> substitutionKeys = state.getSubstitutions().keySet();
					// Literal replacements are applied to both the JSON text and the HTML, so each
					// downloaded URL points at its local path in both.
					for (String key : substitutionKeys) {
						String substitution = state.getSubstitutions().get(key);
						replacedJSON = replacedJSON.replace(key, substitution);
						replacedHTML = replacedHTML.replace(key, substitution);
					}

					// Runs before the variables are serialized as zoneVars below, so those carry
					// local paths.
					checkVarsURLforLocalStorage(state);
										
					// Re-parsing fails if a substitution broke the JSON text; the catch then fails
					// the ad.
					jsonObject  = new JSONObject(replacedJSON);
					jsonObject.put("sdkVars", new JSONObject(Macros.getInstance().macros));
					jsonObject.put("zoneVars", new JSONObject(state.getMbrixVars()));
					jsonObject.put("sessionInfo", new JSONObject(AdViewActivity.getMapSession()));
					state.setDfpJSON(jsonObject);
					state.setReplacedHtml(replacedHTML);
					workflowSucceeded(state, rt);
				} else {
					workflowFailed(state, rt);
				}
			} catch (Exception e) {
				Loggy.service("Exception ", e);
				workflowFailed(state,rt);
			}
		}
		
		else {
			// HTML ads: substitutions are applied, then the script from ScriptManager is injected
			// at the marker; a response without the marker fails.
			String replaced = state.getHtml();
			Set<String> substitutionKeys = state.getSubstitutions().keySet();
			for (String key : substitutionKeys) {
				String substitution = state.getSubstitutions().get(key);
				replaced = replaced.replace(key, substitution);
			}
			String scriptTxt = ScriptManager.getInstance().emit(false);
			Loggy.service("SCRIPT"+scriptTxt);		
			if(replaced.contains("<!--INJECT_JAVASCRIPT-->"))
				replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->", scriptTxt);
			else 
			{
				workflowFailed(state, rt);
				return;
			}
			state.setReplacedHtml(replaced);
			checkVarsURLforLocalStorage(state);
			workflowSucceeded(state, rt);
		}

	}

	private void checkVarsURLforLocalStorage(PelmeVexAdState state) {
		// Each variable whose value is a downloaded URL gets its local path; only existing keys
		// are given new values, so no key is added while the key set is iterated.
		for (String mbrixVarKey : state.getMbrixVars().keySet()) {
			String urlMbrixVar = state.getMbrixVars().get(mbrixVarKey);
			if (state.getSubstitutions().containsKey(urlMbrixVar)){
				String substitution = state.getSubstitutions().get(urlMbrixVar);
				state.getMbrixVars().put(mbrixVarKey, substitution);
			}
		}
	}
}

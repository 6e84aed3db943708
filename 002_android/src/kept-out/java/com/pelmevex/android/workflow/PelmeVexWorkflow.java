/*
 * process drives one ad load. It reads ids by regex from the HTML creative, or from the DFP JSON
 * payload, and may rewrite the video settings from a VAST response. It then merges the manifest's
 * zone variables and queues every remote file into one DownloadSet. fetchVAST sets the vastAdState
 * field, and fetchAssets reads it to queue the VAST video. Each queued URL is usually recorded as
 * a substitution, and enrichHtml, run by the success continuation, swaps those URLs for local
 * paths before calling workflowSucceeded.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.PelmeVex;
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
import com.rollbar.android.mbrx.Rollbar;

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

/**
 * Workflow for "pelmevex" ads. Ids come from the HTML creative or the DFP JSON payload, and any
 * VAST source is resolved. Zone vars are then filled and assets downloaded; enrichHtml reports the
 * result once the downloads finish.
 */
public class PelmeVexWorkflow extends WorkflowBase {
	
	public static final String TYPE = "pelmevex";
	/**
	 * The group here is greedy, so it runs to the last quote before the closing '>'. The lazy
	 * (.*?) patterns below stop at the first closing quote.
	 */
	public static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";
	private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
	private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";
	/**
	 * This pattern needs exactly one whitespace character on each side of '=', while the mp4 and
	 * duration patterns accept any amount.
	 */
	private static final String VAST_ID_PATTERN = "Config\\.video\\.vast\\s=\\s\"(.*)\";";
	/**
	 * fetchVAST passes this to replaceAll, so the whole mp4 assignment is overwritten, not just
	 * its value.
	 */
	private static final String VIDEO_MP4 = "Config\\.video\\.mp4\\s*=\\s*\"(.*)\";";
	private static final String VIDEO_DURATION = "Config\\.video\\.duration\\s*=\\s*\"(.*)\";";
	private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";
	/**
	 * In HTML creatives this key is found by plain text search, not by regex.
	 */
	private static final String PRODUCT_TYPE = "product_type";
	
	public PelmeVexWorkflow() {
		super(TYPE);
	}
	/**
	 * Only fetchVAST assigns this field. While it is null, fetchAssets queues no VAST video.
	 */
	private VastAdState vastAdState = null;
	/**
	 * Maps the DFP structure "type" to a product key. A type not listed here gives a null product.
	 */
	private static final Map<String, String> AD_PRODUCT_MAP = new HashMap<String, String>() {{
		put("rally", "flex");
		put("rescue", "views");
		put("reward", "rewards");
	}};
	
	@Override
	public AdState process(AdState ad, PelmeVexRuntime rt) {
		PelmeVexAdState state = (PelmeVexAdState) ad;
		try {
			String html = state.getHtml();
		    String url = state.getURL();
		    JSONObject dfpJSON = state.getDfpJSON();
		    JSONObject asset = null;
	        JSONObject payload = null;
		    // Both keys must be present. If either is missing, payload and asset both stay null,
		    // and only null is passed for the JSON argument below.
		    if( dfpJSON != null && dfpJSON.has("payload") && dfpJSON.has("assets") ){
	        	payload = dfpJSON.getJSONObject("payload");
	        	asset =  dfpJSON.getJSONObject("assets");
		    }
	        String adId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, AD_ID_MATCHER_PATTERN, "adsvrCreativeID");
	        String advertiserID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");
	        String orderID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
	        String lineItemID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
	        // The VAST source is read from the assets node under vastSrc, not from the payload.
	        String vast = PelmeVexRuntime.getStringFromDFPResponse(html, asset, VAST_ID_PATTERN, "vastSrc");

	        // The creative id is the only id that must be found. The other ids are stored even
	        // when they are null.
	        if (adId == null) {
	            Loggy.service("could not extract creative id from url: "+url);
	            Loggy.service("html: "+ html);
	            workflowFailed(state, rt);
	            return state;
	        }
	        // fetchVAST may rewrite the HTML or DFP JSON, so it runs before the ids are stored and
	        // the state is registered with Macros.
	        if (vast != null && !vast.isEmpty()) {
	        	if (!fetchVAST(vast, state, html, rt)) {
	        		workflowFailed(state, rt);
		            return state;
	        	}
	        }
	        state.setLocalAdId(adId);
	        state.setCreativeId(adId);
	        state.setOrderId(orderID);
	        state.setLineItemId(lineItemID);
	        state.setAdId(advertiserID);
	       
	        Macros.getInstance().addStateforZone(state);
	        String productType = null;
	        // Without DFP JSON, the product is read from the raw HTML text.
	        if( dfpJSON == null ){
		        int prodIdIndex = html.indexOf(PRODUCT_TYPE);
		        // If the key is missing, or found at index 0, productType stays null and the
		        // workflow fails below.
		        if (prodIdIndex > 0) {
		        	String html2 = html.substring(prodIdIndex);
		        	prodIdIndex = html2.indexOf(":");
		    		html2 = html2.substring(prodIdIndex);
		    		int newLineIndex = html2.indexOf(",");
		    		// Example: for html2 = `: "flex",` the ':' is at 0, 'f' at 3 and ',' at 8, so
		    		// substring(3, 7) gives "flex". The 3 skips `: "` and the -1 drops the closing
		    		// quote.
		    		productType = html2.substring(3,newLineIndex-1);
		        }
		        
		        if (productType == null || productType.length() < 1) {
		        	Loggy.service("could not extract product from html: "+ html);
		            workflowFailed(state, rt);
		            return state;
		        }
	        }else{
	        	// A structure type that is missing from AD_PRODUCT_MAP leaves productType null
	        	// without failing. In updateSocialVars a null product then matches no manifest
	        	// product.
	        	if( dfpJSON.has("structure") && dfpJSON.getJSONObject("structure") != null ) {
		        	JSONObject structure = dfpJSON.getJSONObject("structure");
		        	productType = AD_PRODUCT_MAP.get(structure.getString("type"));
	        	}else{
	        		Loggy.service("could not extract type from JSON");
		            workflowFailed(state, rt);
		            return state;
	        	}
	        }
	        updateSocialVars(productType, state.getZone());
	        // With DFP JSON, a null result is allowed, because fetchJSONCreativesToDownload
	        // supplies the URLs instead.
	        Map<String,Asset> assets = rt.getManifestManager().getAssetsForCreativeId(adId);
	        if(assets == null && dfpJSON == null){
	        	Rollbar.reportMessage("PelmeVexWorkflow: Could not get assets for creative with id: "+adId );
	        	workflowFailed(state, rt);
	        	return state;
	        } else {
	        	// If fetchAssets throws, for example when the JSON has no assets node, the
	        	// workflow fails before storage.fetch is reached.
	        	try{
	        		fetchAssets(state, rt, assets);
	        	}catch(Exception e){
	        		workflowFailed(state, rt);
	            	return state;
	        	}
	        }
	        // This check runs after fetchAssets has already passed the downloads to storage. Both
	        // branches return the state.
	        if (Utils.isSdCardPresent()) {
	            return state;
	        } else {
	            Loggy.workflow("No SD Present"); 
                workflowHardFailure(state, rt, 10, "SD card is not available") ;
	            return state;
	        }
		}catch(Exception e) {
			Rollbar.reportException(e,"critical","MBW Ad Failed: caught exception");
			Loggy.service("loadDone() failed", e);
			workflowFailed(state, rt);
			return state;
		}
	}
	
	/**
	 * Returns true only when VAST gives both a media file and a duration, and the target exists:
	 * the HTML, or the JSON assets and structure nodes. The caller fails the workflow on false.
	 */
	private boolean fetchVAST(String vast, AdState state, String html, PelmeVexRuntime rt) throws Exception {
		VastAdSource vastAdSource = new VastAdSource();
		vastAdSource.setAdCallUri(vast);
		
    	// A separate VAST state is built that shares the request event and HTML, so the VAST
    	// workflow does not touch the caller's state.
    	AdState vastState = AdStateFactory.getInstance().createVastAdState(state.getRequestEvent());
    	vastState.setHtml(html);
        vastState.setAdSource(vastAdSource);
        
	    VastWorkflow vastWorkflow = new VastWorkflow();
	    vastAdState = vastWorkflow.getVASTinfo(vast, vastState, rt);
	    if(vastAdState.getMediaFile() != null) {
	    	JSONObject dfpJSON = state.getDfpJSON();
	    	if( dfpJSON == null ){
		    	// The mp4 rewrite changes only the local html. It is stored at the setHtml call
		    	// below, together with the duration rewrite.
		    	html = html.replaceAll(VIDEO_MP4, "Config.video.mp4 = \"" + vastAdState.getMediaFile() + "\";");
		    	Loggy.workflow("vast video = Config.video.mp4 = \"" + vastAdState.getMediaFile() + "\";");
	    	}else{
	    		JSONObject asset = dfpJSON.has("assets") ? dfpJSON.getJSONObject("assets") : null;
	    		if( asset == null ){
	    			return false;
	    		}else{
	    			// Once stored under videoSrc, the media URL is also queued by
	    			// fetchJSONCreativesToDownload, because only vastSrc and sdkIosSrc are skipped
	    			// there.
	    			asset.put("videoSrc",vastAdState.getMediaFile());
	    			dfpJSON.put("assets",asset);
	    			state.setDfpJSON(dfpJSON);
	    		}
	    	}
	    	if(vastAdState.getDuration() != null) {
	    		String seconds = vastAdState.getDuration();
	    		JSONObject dfpJSON2 = state.getDfpJSON();
		    	if( dfpJSON2 == null ){
		    		html = html.replaceAll(VIDEO_DURATION, "Config.video.duration = \"" + seconds + "\";");
		    		state.setHtml(html);
			    	Loggy.workflow("vast duration = Config.video.duration = \"" + seconds + "\";");
		    	}else{
		    		if( dfpJSON2.has("structure") && dfpJSON2.getJSONObject("structure") != null ) {
			        	JSONObject structure = dfpJSON2.getJSONObject("structure");
			        	// On the JSON path, the VAST duration string is stored as
			        	// structure.videoDuration.
			        	structure.put("videoDuration", seconds);
			        	dfpJSON2.put("structure",structure);
		    			state.setDfpJSON(dfpJSON2);
		        	}else{
		        		return false;
		        	}
		    	}
	    	}
	    	else {
	    		return false;
	    	}
	    }else {
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * Copies variables from the manifest into the zone controller's mbrixVars. It walks zone →
	 * AdVariable list → productVars (product → variables) and keeps only entries for this zone and
	 * product, both compared ignoring case. If the manager, the manifest or ad_variables is null,
	 * it returns and leaves the map unchanged.
	 */
	private void updateSocialVars(String productType, String zone) {
		AdState adState = PelmeVex.getAdController(zone);
		// The map is changed in place and then set back on the same controller state.
		HashMap<String,String> mbrixVars = adState.getMbrixVars();
		ManifestManager manager = ManifestManagerImpl.getInstance();
		if(manager == null) return;
		Manifest m = manager.getManifest();
		if(m == null) return;
		ConcurrentMap<String, List<AdVariable>> ad_variables = m.getAd_variables();
		if(ad_variables == null) return;
		Iterator it = ad_variables.entrySet().iterator();
        ad_variables.entrySet().size();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String zoneFromManifest = (String) pair.getKey();
            List<AdVariable> advar = (List) pair.getValue();
            Iterator<AdVariable> i = advar.iterator();
            while( i.hasNext() ){
            	AdVariable av = i.next();
            	if (av.productVars != null) {
            		Iterator it2 = av.productVars.entrySet().iterator();
            		while (it2.hasNext()) {
            			Map.Entry pair2 = (Map.Entry)it2.next();
            			String product = (String) pair2.getKey();
            			// equalsIgnoreCase(null) is false, so a null productType copies nothing.
            			if (product.equalsIgnoreCase(productType)) {
            				HashMap<String,String> vars = (HashMap<String, String>) pair2.getValue();
            				Iterator it3 = vars.entrySet().iterator();
            				while (it3.hasNext()) {
            					Map.Entry pair3 = (Map.Entry)it3.next();
            					String key3 = (String) pair3.getKey();
            					String value3 = (String) pair3.getValue();
            					// The zone test sits inside the innermost loop, so variables for
            					// other zones are walked but skipped.
            					if(zone.equalsIgnoreCase(zoneFromManifest)) {
            						// If several matching entries share a key, the last one
            						// iterated wins.
            						mbrixVars.put(key3, value3);
            					}
            				}
            			}
            		}
            	}
            }
        }

        adState.setMbrixVars(mbrixVars);
	}

	
	private void fetchAssets(final PelmeVexAdState state, final PelmeVexRuntime rt, Map<String,Asset> assets) throws Exception {
	    StorageManager storage = rt.getStorageManager();
	    String baseDir = storage.baseDir();
	    // An empty base directory ends the workflow as a hard failure with code 10. Nothing is
	    // queued, and neither continuation below runs.
	    if( "".equals(baseDir) ){
            workflowHardFailure(state, rt, 10, "SD card is not available") ;
	    }else{
		    // DownloadSet holds these two callbacks: success leads to enrichHtml and failure to
		    // workflowFailed.
		    Continuation success = new Continuation() {
		        @Override
		        public void proceed() {
		            enrichHtml(state, rt);
		        }
		    };
		
		    Continuation failure = new Continuation() {
		        @Override
		        public void proceed() {
		            workflowFailed(state, rt);
		        }
		    };
		
		    DownloadSet items = new DownloadSet(success, failure);
		    if(assets != null) {
			    // Each manifest asset is stored under its manifest key as the file name in
			    // baseDir. Only these items pass a real size; all other items pass 0.
			    for (String filename : assets.keySet()) {
			    	
			        Asset asset = assets.get(filename);
			        if (asset == null) {
			            Loggy.storage("unable to find asset with id "+ filename);
			        }
			        else {
				        String url = asset.getUrl();
				        File f = new File(baseDir, filename).getAbsoluteFile();
				        DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), asset.getSize());
				        // Recording the substitution as each item is queued lets enrichHtml later
				        // map the remote URL to its local file.
				        state.addSubstitution(url, f.getAbsolutePath());
						items.add(item);
			        }
			    }
		    }
		    if( state.getDfpJSON() != null ){
		    	fetchJSONCreativesToDownload(items,state,baseDir);
		    }
		    fetchAssestsFromPubVarsHTML(items,state,baseDir);
		    if(vastAdState != null) {
		    	String url = vastAdState.getMediaFile();
		    	String fileName = Manifest.createIdFromURL(vastAdState.getMediaFile());
		    	// Long ids are cut short. For example, a 200-character id becomes its first 100
		    	// characters plus ".mp4", 104 characters in all.
		    	if( fileName.length() > 160 ){
		    		fileName = fileName.substring(0,100)+".mp4";
		    	}
		        File video = new File(baseDir, fileName);

	            vastAdState.setVideoFile(video);
	            DownloadItem item = new DownloadItem(url, video.getAbsolutePath(), 0);
	            state.addSubstitution(url, video.getAbsolutePath());
	            items.add(item);
		    }
		    // The whole set is handed over in one call, so the continuations see every item from
		    // every source.
		    storage.fetch(items);
	    }
	}
	
	/**
	 * Queues each zone variable whose value is a valid URL, saved under the name createIdFromURL
	 * gives it. checkVarsURLforLocalStorage later points that variable at the local file.
	 */
	private void fetchAssestsFromPubVarsHTML(DownloadSet items, PelmeVexAdState state, String baseDir ) throws Exception{
		if(state.getMbrixVars() != null){
		    for (String key : state.getMbrixVars().keySet()) {
		    	if( Utils.isValidURL( state.getMbrixVars().get(key) ) ){
		    		String url = state.getMbrixVars().get(key);
			        String fileName = Manifest.createIdFromURL(url);
			        File f = new File(baseDir, fileName);
			        DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), 0);
			        state.addSubstitution(url, f.getAbsolutePath());
					items.add(item);
		    	}
		    }
		}
	}
	
	private void fetchJSONCreativesToDownload(DownloadSet items, PelmeVexAdState state, String baseDir) throws Exception{
		// The creative itself gets no substitution. enrichHtml finds it on disk through
		// setCreativeURLTemplate and getHTMLCreativeTemplate, which build the same file name.
		String creativeTag = state.getDfpJSON().getString("creative_tag");
		String creativeFileName = Manifest.createIdFromURL(creativeTag);
    	File creativeFile = new File(baseDir, creativeFileName);
    	DownloadItem creativeItem = new DownloadItem(creativeTag, creativeFile.getAbsolutePath(), 0);
		items.add(creativeItem);
		// This throw comes after the creative has been queued. process catches it and fails the
		// workflow.
		if(!state.getDfpJSON().has("assets")){
			throw new RuntimeException("No Assets Node");
		}
		JSONObject assets = state.getDfpJSON().getJSONObject("assets");
		Iterator<String> assetIterator = assets.keys();
		while (assetIterator.hasNext()) {
			String assetKey = assetIterator.next();
			// sdkAndroidSrc is not skipped, so it gets the substitution that enrichHtml needs to
			// inject the bridge.
			if( !assetKey.equals("vastSrc") && !assetKey.equals("sdkIosSrc") ){
				String urlAsset = assets.getString(assetKey);
				if( !urlAsset.isEmpty() && Utils.isValidURL(urlAsset) ){
					String assetFileName = Manifest.createIdFromURL(urlAsset);
		        	File assetFile = new File(baseDir, assetFileName);
		        	DownloadItem assetItem = new DownloadItem(urlAsset, assetFile.getAbsolutePath(), 0);
		        	state.addSubstitution(urlAsset, assetFile.getAbsolutePath());
					items.add(assetItem);
				}
			}
		}
	}

	private void setCreativeURLTemplate(PelmeVexAdState state) throws JSONException{
		// Saves the current local URL under dfpURL, then points the local URL at creative_tag so
		// the next method can find the downloaded creative.
		state.getDfpJSON().put("dfpURL", state.getLocalUrl());
    	String creativeURL = state.getDfpJSON().getString("creative_tag");
    	state.setLocalUrl(creativeURL);
	}

	private String getHTMLCreativeTemplate(PelmeVexAdState state,PelmeVexRuntime rt) throws Exception{
    	// Builds the file name exactly as fetchJSONCreativesToDownload did. Returns null if that
    	// file is not on disk.
    	String creativeFileName = Manifest.createIdFromURL(state.getLocalUrl());
    	File creativeFile = new File(rt.getStorageManager().baseDir(), creativeFileName);
        if( creativeFile.exists() ){
        	StringBuilder text = new StringBuilder();
        	BufferedReader br = new BufferedReader(new FileReader(creativeFile));
        	String line;
        	while ((line = br.readLine()) != null) {
        	    // A '\n' is appended after every line, so the text always ends with a newline.
        	    text.append(line);
        	    text.append('\n');
        	}
        	br.close();
        	return text.toString();
        }
        return null;
	}
	
	public void enrichHtml(PelmeVexAdState state, PelmeVexRuntime rt) {
		if( state.getDfpJSON() != null ){
			try{
				setCreativeURLTemplate(state);
				String html = getHTMLCreativeTemplate(state,rt);
				if(html == null){
	            	workflowFailed(state, rt);
	            	return;
				}
				// Inject the locally cached Android bridge into the creative
				JSONObject assets = state.getDfpJSON().getJSONObject("assets");
				String androidBridgeUrl = assets.getString("sdkAndroidSrc");
				// The workflow fails unless the Android bridge URL was queued and substituted.
				if(state.getSubstitutions().containsKey(androidBridgeUrl)){
					String cachedBridge = state.getSubstitutions().get(androidBridgeUrl);
					// This regex matches a single backslash, so every backslash is stripped from
					// the local path before it is placed into the HTML.
					cachedBridge = cachedBridge.replaceAll("\\\\","");
					html = html.replaceAll("<!--BRIDGE_SRC-->", cachedBridge);
					state.setHtml(html);
		            // JSONObject.toString writes '/' as '\/'. Turning those back into '/' lets the
		            // URL keys match; other escapes stay.
		            String replacedJSON = state.getDfpJSON().toString().replace("\\/","/");
		            String replacedHTML = state.getHtml();
		            Set<String> substitutionKeys = state.getSubstitutions().keySet();
		            // Each key is replaced as literal text in both the JSON and the HTML. Keys are
		            // taken in the map's iteration order.
		            for (String key : substitutionKeys) {
		            	final String substitution = state.getSubstitutions().get(key);
		            	replacedJSON = replacedJSON.replace(key, substitution);
		            	replacedHTML = replacedHTML.replace(key, substitution);
		            }
		            // This runs before zoneVars is built, so zone variables that hold downloaded
		            // URLs are exported as local paths.
		            checkVarsURLforLocalStorage(state);
		            JSONObject dfpJSON = new JSONObject(replacedJSON);
		            // These objects are added after the substitution pass, so their values are
		            // never rewritten.
		            dfpJSON.put("sdkVars", new JSONObject(Macros.getInstance().macros));
		            dfpJSON.put("zoneVars", new JSONObject(state.getMbrixVars()));
		            dfpJSON.put("sessionInfo", new JSONObject(AdViewActivity.getMapSession()));
		            state.setDfpJSON(dfpJSON);
		            state.setReplacedHtml(replacedHTML);
		            workflowSucceeded(state, rt);
				}else{
					workflowFailed(state, rt);
				}
			} catch (Exception e) {
				Loggy.service("Exception ", e);
	            workflowFailed(state, rt);
			}
		}
		else{
			String replaced = state.getHtml();
	        Set<String> substitutionKeys = state.getSubstitutions().keySet();
	        for (String key : substitutionKeys) {
	            final String substitution = state.getSubstitutions().get(key);
	            replaced = replaced.replace(key, substitution);
	        }
	
	        /* Get the JavaScript injection */
	        String scriptTxt = ScriptManager.getInstance().emit(false);
	        Loggy.service("SCRIPT"+scriptTxt);
	        
	        // The workflow fails if the placeholder for the script is missing.
	        if(replaced.contains("<!--INJECT_JAVASCRIPT-->")) {
	            replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->", scriptTxt);
	        }
	        else {
	            workflowFailed(state, rt);
	            return;
	        }
	
	        state.setReplacedHtml(replaced);
	        checkVarsURLforLocalStorage(state);
	        workflowSucceeded(state, rt);
		}
    }
    
    private void checkVarsURLforLocalStorage(PelmeVexAdState state) {
    	// Only exact matches change. A value equal to a queued URL becomes its local path, while a
    	// value that merely contains a URL is left as it is.
    	for (String varKey : state.getMbrixVars().keySet()) {
        	String varValue = state.getMbrixVars().get(varKey);
        	if (state.getSubstitutions().containsKey(varValue)) {
        		String substitution = state.getSubstitutions().get(varValue);
        		state.getMbrixVars().put(varKey, substitution);
        	}
    	}
    }
}

/*
 * Runs one ad load per downloadAd call on a pooled background thread. The sequence is: get the
 * default ad source provider, fetch a response for the zone, follow a JSON "url_route" redirect
 * once, store the response as HTML or as JSON, then pull the type and ID fields out of it. Those
 * IDs are written into the shared Macros map, and the built AdState goes either to the mediation
 * loader or to the Workflow registered for the ad type. The steps pass their results through
 * instance fields (HTML, adJSON, adType and the IDs), so each step depends on the ones before it
 * having run. Every failure path ends in adfailed, which sends a failure notification on a null
 * state.
 */
package com.pelmevex.android.core;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.AdSourceManagerImpl;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.network.AdServerService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.AdStateFactory;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.Workflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Adloader {
    private Manifest manifest;
    /**
     * A cached pool makes threads on demand and reuses idle ones, so downloadAd returns at once
     * and the network work runs off the caller's thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * This is the Macros singleton's own map, not a copy, so the %ZONE%, %PROPERTY%, %CRID% and
     * other entries written here can be seen by any other code that reads Macros.
     */
    private Map<String, Object> macro = Macros.getInstance().macros;

    /**
     * After checkIfResponseIsHTMLorJSON, exactly one of HTML and adJSON is non-null, and later
     * steps branch on which one it is.
     */
    private String HTML;
    private JSONObject adJSON;
    private String adType;
    private String creativeID;
    private String orderID;
    private String lineItemID;
    private String advertisingID;


    private static final String DEFAULT_TYPE = "default";
    /**
     * Captures the quoted value in a marker such as <!-- type = "video" -->. The greedy group runs
     * to the last quote before the closing marker.
     */
    private static final String AD_TYPE_REGEX = "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->";
    /**
     * This pattern and the three below read a quoted value after a key in raw text. The lazy group
     * stops at the first closing quote, so crid":"123","x":"y" yields 123.
     */
    private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";
    private static final String CREATIVE_ID_MATCHER_PATTERN = "crid\"\\s*:\\s*\"(.*?)\"";
    private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
    private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";


    Adloader(Manifest manifest) {
        this.manifest = manifest;
    }


    /**
     * The step order matters: the URL and macros come first, then the fetch, the redirect, the
     * HTML or JSON split, and ID extraction, with mediation or the workflow last.
     */
    public void downloadAd(final String zone) {
        executorService.execute(new Runnable() {
            public void run() {
                AdLoadRequestEvent request = new AdLoadRequestEvent(zone, new HashMap<String, String>());
                if (request != null) {
                    try {
                        AdSourceProvider adSourceProvider = getAdSourceProvider();
                        String adServerURL = createAdServerURL(adSourceProvider, request, zone);
                        String response = getResponseFromAdServer(zone, adSourceProvider);
                        response = getRedirectResponse(response);
                        checkIfResponseIsHTMLorJSON(response);
                        getAndputIDsFromResponse();
                        mediateElseProcessAd(request, adServerURL);
                    } catch (Exception e) {
                        adfailed(null, request);
                    }

                }
            }
        });
    }

    private AdSourceProvider getAdSourceProvider() {
        AdSourceManager adSourceManager = AdSourceManagerImpl.getInstance(PelmeVexService.getLoadedContext());
        return adSourceManager.getDefaultProvider();
    }

    /**
     * Records the developer code on the request and in the macros. The returned URL is only stored
     * in the AdState's localUrl, because the actual response comes from getAd.
     */
    private String createAdServerURL(AdSourceProvider provider, AdLoadRequestEvent request, String zone) {
        String property = manifest.getDeveloper().getCode();
        request.setCode(property);
        macro.put("%ZONE%", zone);
        macro.put("%PROPERTY%",property);
        return provider.getUrl(property, zone);
    }

    private String getResponseFromAdServer(String zone, AdSourceProvider adSourceProvider) {
        // The OnAdRequested tracking event is posted before the provider is asked for the ad.
        TrackerManager.getInstance().postEvent("OnAdRequested", "", null);
        return adSourceProvider.getAd(manifest.getDeveloper().getCode(), zone);
    }

    /**
     * If the response parses as JSON and has a url_route, the content fetched from that URL
     * replaces it. Only one hop is followed, and any error keeps the original response.
     */
    private String getRedirectResponse(String response) {
        JSONObject adJSON = Utils.isDFPReponseJSON(response);
        String dfpJSONURLRoute;
        if (adJSON != null) {
            try {
                if (adJSON.has("url_route")) {
                    dfpJSONURLRoute = adJSON.getString("url_route");
                } else {
                    dfpJSONURLRoute = null;}
                if (dfpJSONURLRoute != null) {
                    response = AdServerService.getAdFromAdServer(dfpJSONURLRoute);
                }
            } catch (Exception e) {
                Loggy.adsource("Unable to redirect to url_route ", e);
                return response;
            }
        }
        return response;
    }

    private void checkIfResponseIsHTMLorJSON(String response) {
        if (Utils.isDFPReponseJSON(response) == null) {
            HTML = response;
            adJSON = null;
        } else {
            HTML = null;
            adJSON = Utils.isDFPReponseJSON(response);
        }
    }


    private void getAndputIDsFromResponse() {
        getIDsFromResponse();
        putIDsInMacros();
    }


    /**
     * adType is read from the top-level "sdkType" key or from the HTML marker, while the IDs are
     * read from the nested payload object or from the HTML patterns.
     */
    private void getIDsFromResponse() {
        JSONObject payload = getPayloadFromAdJSON();
        adType = PelmeVexRuntime.getStringFromDFPResponse(HTML, adJSON, AD_TYPE_REGEX, "sdkType");
        creativeID = PelmeVexRuntime.getStringFromDFPResponse(HTML, payload, CREATIVE_ID_MATCHER_PATTERN, "adsvrCreativeID");
        orderID = PelmeVexRuntime.getStringFromDFPResponse(HTML, payload, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
        lineItemID = PelmeVexRuntime.getStringFromDFPResponse(HTML, payload, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
        advertisingID = PelmeVexRuntime.getStringFromDFPResponse(HTML, payload, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");
    }

    /**
     * Returns null when there is no JSON, when there is no "payload" key, or when the payload is
     * not an object, because the JSONException is swallowed.
     */
    private JSONObject getPayloadFromAdJSON(){
        JSONObject payload = null;
        if (adJSON != null) {
            try {
                if (adJSON.has("payload"))
                    payload = adJSON.getJSONObject("payload");
            } catch (JSONException e) {}
        }
        return payload;
    }



    /**
     * Any ID that is missing is stored as "0", so these four macro keys are never null after a
     * load. For example, HTML without an advertiserID gives %ADVERTISER_ID% = "0".
     */
    private void putIDsInMacros() {
        if (creativeID == null) {
            macro.put("%CRID%", "0");
        } else {
            macro.put("%CRID%", creativeID);
        }
        if (lineItemID == null) {
            macro.put("%LINE_ITEM_ID%", "0");
        } else {
            macro.put("%LINE_ITEM_ID%", lineItemID);
        }
        if (orderID == null) {
            macro.put("%ORDID%", "0");
        } else {
            macro.put("%ORDID%", orderID);
        }
        if (advertisingID == null) {
            macro.put("%ADVERTISER_ID%", "0");
        } else {
            macro.put("%ADVERTISER_ID%", advertisingID);
        }
    }


    /**
     * If the mediation path throws, it falls back to normal processing with the same request and
     * URL.
     */
    private void mediateElseProcessAd(AdLoadRequestEvent request, String adServerURL) {
        if (willMediate()) {
            try {
                getMediationAd(request, adServerURL);
                return;
            } catch (Exception e) {processAd(request,adServerURL);}
            }
         else {processAd(request, adServerURL);
        }
    }


    /**
     * The mediation path is chosen only by whether the manifest has a mediation source.
     */
    private boolean willMediate() {
        MediationSource mediationSource = manifest.getMediationSource();
        if (mediationSource != null)
            return true;
        else
            return false;
    }


    private void getMediationAd(AdLoadRequestEvent request, String adServerURL) throws Exception {
        MediationSource mediationSource = manifest.getMediationSource();
        if (mediationSource != null) {
            AdState state = getAdState(MediationSource.TYPE, request, adServerURL);
            MediationAdLoader mediationAdLoader = new MediationAdLoader(manifest, this);
            mediationAdLoader.getMediationAd(mediationSource, state);
        }
    }

    /**
     * isValidAd may rewrite adType to "pelmevex", so the workflow lookup below uses the updated
     * value. An exception thrown inside the workflow becomes a failure notification.
     */
    public void processAd(AdLoadRequestEvent request, String adServerURL ) {
        if (isValidAd(request)) {
            AdState state = getAdState( adType, request, adServerURL );
            if( state != null ) {
                Workflow workflow = WorkflowRegistry.getInstance().retrieve( adType );
                try {
                    workflow.process( state, new PelmeVexRuntime(DeviceManagerImpl.getInstance(PelmeVexService.getLoadedContext())));
                } catch (Exception e) {
                    adfailed(null,request);
                }
                return;
            }
            else
                adfailed(null,request);
        }
        else
            adfailed(null, request);
    }


    /**
     * Returns false when there is no type, the default type, or no creative ID. A missing type
     * with a creative ID is treated as a pelmevex ad, and adType is changed to match.
     */
    private boolean isValidAd(AdLoadRequestEvent request) {
        //no type found, but creative id found: treat as old style pelmevex ad
        if (adType == null) {
            Loggy.service("warning... type field is null... will check for id field assuming old style pelmevex ad...");

            if (creativeID != null) {
                adType = "pelmevex";
                Loggy.service("id found invoking pelmevex workflow for creative: " + creativeID);
            }
        }
        //no type found
        if (adType == null) {
            AdState state = AdStateFactory.getInstance().createNull(request);
            state.setHtml(HTML);
            return false;
        }
        //default type is returned
        if (DEFAULT_TYPE.equals(adType)) {
            Loggy.service("default ad detected using type field. invoking backfill workflow.");
            AdState state = AdStateFactory.getInstance().createDefault(request);
            state.setHtml(HTML);
            return false;
        }
        //creative id is missing
        if (creativeID == null) {
            Loggy.service("could not extract creative id");
            AdState state = AdStateFactory.getInstance().createNull(request);
            state.setHtml(HTML);
            return false;
        }
        return true;
    }



    /**
     * Copies every extracted ID into the new state and attaches either the raw HTML or the JSON,
     * never both. It then registers the state with Macros for its zone.
     */
    private AdState getAdState( String adType, AdLoadRequestEvent request, String adServerURL){
        AdState state = AdStateFactory.getInstance().create(adType, request);
        state.adId = advertisingID;
        state.lineItemId = lineItemID;
        state.orderId = orderID;
        state.creativeId = creativeID;
        state.localUrl = adServerURL;
        if (adJSON == null) {
            state.setHtml(HTML);
        } else{
            state.setDfpJSON(adJSON);
        }
        Macros.getInstance().addStateforZone(state);
        return state;
    }

    /**
     * When no state is given, it builds a null state that carries the stored HTML, so a failure
     * can be reported before any ad state exists.
     */
    private void adfailed(AdState state,AdLoadRequestEvent request) {
        if (state == null) {
            state =  AdStateFactory.getInstance().createNull(request);
            state.setHtml(HTML);
        }
        state.notifyFailed(PelmeVexService.getLoadedContext(), state);
    }
}

/*
 * Holds one ad response's identifiers, HTML, DFP JSON and ad source, its lifecycle State, and a
 * per-ad macro map that several setters update alongside their fields. The notify methods move the
 * state, and isLoaded, isClosed and isFailed each test a group of states. show needs the READY
 * state and an SD card. Otherwise it reports failure through notifyFailed, and when both hold it
 * posts OnAdShowing to the shared TrackerManager and launches AdViewActivity the first time only.
 * Subclasses supply getReplacedHtml, and clone gives the shallow copy that TrackerManager hands to
 * its workers.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stores the ad events for each ad response.  
 *
 */
public abstract class AdState implements Cloneable {
	private final String type;
	private final AdLoadRequestEvent request;
    /**
     * Written without locking from the notify methods, which may run on different threads. Only
     * notifyFailed is synchronized.
     */
    protected volatile State state;
	protected boolean rewardedConfirmation;
	protected volatile String html;
	private volatile JSONObject dfpJSON;
	protected String replacedHtml;
	//when the ad was created
	protected Long created;
	
	public String localUrl;
	public String localAdId;
	
	public String lineItemId;
	public String orderId;
	public String adId;
	public String creativeId;
	public String productType;
	public String brandName;
	
	public boolean clicked;
	/**
	 * Set by show before the activity starts so later calls do not open it again. Nothing in this
	 * class clears it.
	 */
	public boolean showing;
	
	//ad source for this particular ad state
	private AdSource adSource;
	
	public JSONObject getDfpJSON() {
		return dfpJSON;
	}

	public void setDfpJSON(JSONObject dfpJSON) {
		this.dfpJSON = dfpJSON;
	}
	
	//macros and their values for this ad
	private HashMap<String,String> macros = new HashMap<String, String>();

	/**
	 * Constructs a new instance of the class with the states variables set to their starting positions.
	 * 
	 * @param type
	 *            the ad type
	 */
	public AdState(AdLoadRequestEvent request, String type) {
		// request must not be null, because its zone is read here. %WORKFLOW% and %ZONE% are the
		// only macros set at construction.
		this.type = type;
		this.request = request;
		state = State.CREATED;
		rewardedConfirmation = false;
		created = System.currentTimeMillis();
		macros.put("%WORKFLOW%", type);
		macros.put("%ZONE%", request.getZone());
	}

	/**
	 * Each state carries a number from -1 for CREATED to 6 for DESTROYED, returned by getValue.
	 */
	public static enum State {
		CREATED(-1), DID_LOAD(0), DID_FAIL(1), READY(2), SHOW(3), CLOSE(4), WILL_CLEANUP(5), DESTROYED(6);

		final int state;

		State(int state) {
			this.state = state;
		}

		public int getValue() {
			return state;
		}
	}

	/**
	 * Gets the ad type
	 * 
	 * @return the ad type
	 */
	public String getType() {
		return type;
	}

	public void loadHTML(Context context) {
		Notifier.getInstance().loadHtml(context, this);
	}

	/**
	 * Writes into the request's own map, so the changes are visible to everything that shares the
	 * request. A null argument clears that map. Otherwise keys are merged and overwritten but
	 * never removed.
	 */
	public void setMbrixVars(HashMap<String, String> mbrixVars) {
		if (mbrixVars == null) {
			request.getMbrixVars().clear();
			return;
		}
		Set<String> keys = mbrixVars.keySet();
		for (String key : keys) {
				request.getMbrixVars().put(key, mbrixVars.get(key));
		}
	}

	public HashMap<String, String> getMbrixVars() {
		return request.getMbrixVars();
	}

	/**
	 * Falls back to "" when there is no request or zone, while getCode has no such guard.
	 */
	public String getZone() {
		if (request != null && request.getZone() != null)
			return request.getZone();
		return "";
	}

	public String getCode() {
		return request.getCode();
	}
	
	public void setLocalUrl(String url)
	{
		localUrl = url;
	}
	
	public String getLocalUrl()
	{
		if (localUrl != null)
		{
			return localUrl;
		}
		return "";
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
		// A null orderId is stored as a null value, so get("%ORDID%") then returns null.
		macros.put("%ORDID%", orderId);
	}

	public String getOrderId() {
		if(orderId == null) return "";
		return orderId;
	}
	
	
	public void setAdId(String adId) {
		this.adId = adId;
		// setLineItemId writes the same macro key, so the later call wins: setAdId("1") then
		// setLineItemId("2") leaves get("%LINE_ITEM_ID%") at "2".
		macros.put("%LINE_ITEM_ID%", adId);
	}

	public String getAdId() {
		if(adId == null) return "";
		return adId;
	}
	
	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
		// setLocalAdId and setAd also write %CRID%, so whichever setter runs last decides the
		// macro value.
		macros.put("%CRID%", creativeId);
	}

	public String getCreativeId() {
		if(creativeId == null) return "";
		return creativeId;
	}

	public void setLineItemId(String lineItemId)
	{
		this.lineItemId = lineItemId;
		macros.put("%LINE_ITEM_ID%", lineItemId);
	}
	
	public void setBrandName(String brandName)
	{
		this.brandName = brandName;
	}
	
	public String getBrandName()
	{
		if(brandName == null) return "";
		return brandName;
	}
	
	public boolean isClicked(){
		return clicked;
	}
	
	public  String getLineItemId() {
		if(lineItemId == null) return "";
		return lineItemId;
	}
	
	public void setProductType(String productType)
	{
		this.productType = productType;
	}
	public String getProductType()
	{
		return productType;
	}
	
	public boolean hasRewardedConfirmation() {
		return rewardedConfirmation;
	}

	public boolean isClosed() {
		Loggy.controller("url: " + getLocalUrl() + ", isClosed: " + (state == State.CLOSE || state == State.WILL_CLEANUP || state == State.DESTROYED));
		return (state == State.CLOSE || state == State.WILL_CLEANUP || state == State.DESTROYED);
	}
	
	/**
	 * SHOW counts as neither loaded nor closed, and CREATED counts as none of the three groups.
	 */
	public boolean isLoaded() {
		Loggy.controller("url: " + getLocalUrl() + ", isReady: " + (state == State.DID_LOAD || state == State.READY));
		return (state == State.DID_LOAD || state == State.READY);
	}

	public boolean isFailed() {
		Loggy.controller("url: " + getLocalUrl() + ", isFailed: " + (state == State.DID_FAIL));
		return (state == State.DID_FAIL);
	}

	/**
	 * Synchronized so that only the first of several concurrent calls notifies. The Notifier gets
	 * this object, but the service listener gets the adState argument, which show passes as this.
	 */
	public synchronized void notifyFailed(Context context, AdState adState) {
		if (state == State.DID_FAIL) {
			Loggy.controller("ad already failed. dropping additional - notifyFailed call");
			return;
		}
		state = State.DID_FAIL;
		Loggy.controller("notifyFailed");
		Notifier.getInstance().notifyFailed(context, this);
		PelmeVexService.addAdStateForListener(adState);
	}

	/**
	 * The notify methods set the state whatever it was before and do not check the order of
	 * transitions.
	 */
	public void notifyShow() {
		Loggy.controller("notifyShow");
		state = State.SHOW;
	}

	public void notifyClose() {
		Loggy.controller("notifyClose");
		state = State.CLOSE;
	}

	public void notifyWillCleanup() {
		Loggy.controller("notifyWillCleanup");
		state = State.WILL_CLEANUP;
	}

	public void notifyDestroy() {
		Loggy.controller("notifyDestroy");
		state = State.DESTROYED;
	}

	public void notifyRewardConfirmation(Context context) {
		Loggy.controller("notifyRewardConfirmation");
		rewardedConfirmation = true;
		Notifier.getInstance().notifyRewardConfirmation(context, this);
	}

	public void notifyAdShown(Context context) {
		Loggy.controller("adShown");
		Notifier.getInstance().notifyAdShown(context, this);
	}

	public void setHtml(String html) {
		this.html = html;
	}
	public String getHtml() {
		return html;
	}

	public String getURL() {
		return getLocalUrl();
	}
	
	public abstract String getReplacedHtml();

	/**
	 * Sets the local ad id
	 * 
	 * @param adId
	 *            the ad id
	 */
	public void setAd(String adId) {
		setLocalAdId(adId);
	}

	/**
	 * Test to see if the request to load the html is complete
	 * 
	 * @return the state of the loading of the html
	 */
	public boolean loadDone() {
		return true;
	}

	public void setReplacedHtml(String cachedReplacedHtml) {
		this.replacedHtml = cachedReplacedHtml;
	}
	
	public long getTimeCreated(){
		return created;
	}

	public void setLocalAdId(String adId) {
		macros.put("%CRID%", adId);
		this.localAdId = adId;
	}
	
	public String getLocalAdId() {
		return localAdId;
	}
	
	public void show(Context context) {
		show(context, false);
	}

	/**
	 * The checks run in order: state first, then SD card. A call that passes both posts
	 * OnAdShowing with getType() as its value even when showing is already true, so a second show
	 * sends the event again without starting the activity again.
	 */
	public void show(Context context, boolean newTask) {

		if (state != State.READY) {
			notifyFailed(context, this);
			return;
		}
		
		if(!Utils.isSdCardPresent()){
			notifyFailed(context, this);
			return;
			
		}
		
		TrackerManager.getInstance().postEvent(TrackerManager.OnAdShowing, getType(), this);

		Loggy.controller("show");
		if (!showing) {
			showing = true;
			Intent intent = new Intent(context, AdViewActivity.class);
			intent.putExtra("url", localUrl);
			if (newTask)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("adunit", getZone());
			intent.putExtra("socialrewards", true);
			
			context.startActivity(intent);
		}
	}

	public void notifyReady() {
		state = State.READY;
	}

	public final AdLoadRequestEvent getRequestEvent() {
		return request;
	}

	public void setAdSource(AdSource source){
		this.adSource = source;
	}
	public AdSource getAdSource(){
		return this.adSource;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }
	
	/**
	 * Returns null for a macro that was never set, such as %ORDID% before setOrderId is called.
	 */
	public String get(String macro){
		return macros.get(macro);
	}
}

/*
 * Base class for one loaded ad. It carries lifecycle state, ad identifiers and a
 * placeholder-to-value macro map. Setters for order, creative and line item IDs also write the
 * matching macro key, and get() reads that map back. The notify* methods move the State value, and
 * show() and load() act only when it is READY. Subclasses supply getReplacedHtml(). TrackerManager
 * clones instances so that posted events carry a snapshot.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.AdViewGroup;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public abstract class AdState implements Cloneable {

	/**
	 * The codes run from -1 to 6 through getValue(). Transitions are made only by the notify*
	 * methods, and none of them check the previous state except notifyFailed.
	 */
	public enum State {
        CREATED(-1),
        DID_LOAD(0),
		DID_FAIL(1),
		READY(2),
		SHOW(3),
		CLOSE(4),
		WILL_CLEANUP(5),
		DESTROYED(6);

		final int state;

		State(int state) {
			this.state = state;
		}

        public int getValue() {
            return state;
        }

	};

  private volatile JSONObject dfpJSON;

  public JSONObject getDfpJSON() {
    return dfpJSON;
  }

  public void setDfpJSON(JSONObject dfpJSON) {
    this.dfpJSON = dfpJSON;
  }

  private final AdLoadRequestEvent request;

	/**
	 * Placeholder keys such as "%CRID%" map to values read through get(). The constructor seeds
	 * "%WORKFLOW%" and "%ZONE%".
	 */
	private HashMap<String, String> macros;

	protected volatile State state;
	protected boolean rewardedConfirmation;
	
	//nullable
	protected volatile String html;

	//nullable
	protected String replacedHtml;

	private final String type;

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

	private AdSource adSource;
	
	public abstract String getReplacedHtml();

  /**
   * request must be non-null, because its zone is read here.
   */
  public AdState(AdLoadRequestEvent request, String type) {

    macros = new HashMap<String, String>();

		this.type = type;
		this.request = request;

		state = State.CREATED;
    rewardedConfirmation = false;
    created = System.currentTimeMillis();

		//initalize macros blindly

    macros.put("%WORKFLOW%", type);
    macros.put("%ZONE%", request.getZone());

	}

	public String getType() {
		return type;
	}

  public void loadHTML(Context context) {
    Notifier.getInstance().loadHtml(context,this);
  }

  /**
   * Merges keys into the request's own map, overwriting any that already exist. A null argument
   * clears that map instead.
   */
  public void setMbrixVars(HashMap<String, String> mbrixVars) {
    //request is immutable we have to update it on the original object
    if (mbrixVars == null) {
      this.request.getMbrixVars().clear();
      return;
    }

    Set<String> keys = mbrixVars.keySet();

    for (String key : keys) {
      this.request.getMbrixVars().put(key, mbrixVars.get(key));
    }
  }

  public HashMap<String, String> getMbrixVars() {
    return this.request.getMbrixVars();
  }

  public String getZone() {
	  // Falls back to an empty string when there is no request or zone.
	  if (request == null || request.getZone() == null) return "";
	  return request.getZone();
  }

  public String getCode() {

	  return request.getCode();

  }

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getLocalUrl() {
		if (this.localUrl != null) return this.localUrl;
		return "";
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
		this.macros.put("%ORDID%", orderId);
	}

	public String getOrderId() {
		if (this.orderId == null) return "";
		return this.orderId;
	}

	/**
	 * This writes the same macro key as setLineItemId, so the later call wins. For example,
	 * setAdId("a") then setLineItemId("b") makes get("%LINE_ITEM_ID%") return "b".
	 */
	public void setAdId(String adId) {
		this.adId = adId;
		macros.put("%LINE_ITEM_ID%", adId);
	}

	public String getAdId() {
		if (this.adId == null) return "";
		return this.adId;
	}

	/**
	 * This shares "%CRID%" with setLocalAdId (and so with setAd), and whichever runs last sets the
	 * macro.
	 */
	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
		macros.put("%CRID%", creativeId);
	}

	public String getCreativeId() {
		if (this.creativeId == null) return "";
		return this.creativeId;
	}

	public void setLineItemId(String lineItemId) {
		this.lineItemId = lineItemId;
		macros.put("%LINE_ITEM_ID%", lineItemId);
	}

	public boolean isClicked() {
		return clicked;
	}

	public String getLineItemId() {
		if (this.lineItemId == null) return "";
		return this.lineItemId;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getBrandName() {
		return brandName == null ? "" : brandName;
	}

	public String getProductType() {
		return this.productType;
	}

  public boolean hasRewardedConfirmation() {
    return this.rewardedConfirmation;
  }

	/**
	 * Counts CLOSE, WILL_CLEANUP and DESTROYED as closed. The check is logged on every call.
	 */
	public boolean isClosed() {

		Loggy.controller("url: " + getLocalUrl() + ", " + "isClosed: " +
				(state == State.CLOSE || state == State.WILL_CLEANUP 
				|| state == State.DESTROYED));
		
		return state == State.CLOSE || state == State.WILL_CLEANUP 
				|| state == State.DESTROYED;
		
	}
  	
	/**
	 * Both DID_LOAD and READY count as loaded, but show() and load() still require READY.
	 */
	public boolean isLoaded() {

		Loggy.controller("url: " + getLocalUrl() + ", " + "isReady: " + (state == State.DID_LOAD || state== State.READY));

		return (state == State.DID_LOAD || state== State.READY);
		
	}

	public boolean isFailed() {

		Loggy.controller("url: " + getLocalUrl() + ", " + "isFailed: " + (state == State.DID_FAIL));

		return (state == State.DID_FAIL);

	}

	/**
	 * Synchronized so that concurrent failures report once. A second call while in DID_FAIL is
	 * dropped. Notifier receives this object, and the listener registration receives the adState
	 * argument.
	 */
	public synchronized void notifyFailed(Context context, AdState adState) {

		if (state == State.DID_FAIL) {
			Loggy.controller("ad already failed. dropping additional - notifyFailed call");
			return;
		}

		state = State.DID_FAIL;

		Loggy.controller("notifyFailed");
		Notifier.getInstance().notifyFailed(context,this);

		PelmeVexService.addAdStateForListener(adState);

	}

	/**
	 * This and the following notify methods overwrite state without checking it. For example,
	 * notifyClose() after a failure makes isFailed() return false.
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
    // The flag is set before Notifier runs, so anything it triggers already sees
    // hasRewardedConfirmation() as true.
    this.rewardedConfirmation = true;
    Notifier.getInstance().notifyRewardConfirmation(context, this);

	}

	public void notifyAdShown(Context context) {

		Loggy.controller("adShown");
		
		Notifier.getInstance().notifyAdShown(context,this);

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

	public void setAd(String adId) {
		setLocalAdId(adId);
	}

	public boolean loadDone() {
		
		return true;
		
	}

	public void setReplacedHtml(String cachedReplacedHtml) {

		this.replacedHtml	= cachedReplacedHtml;

	}

	public long getTimeCreated() {
		
		return created;

	}

	public void setLocalAdId(String localAdId) {
		
		macros.put("%CRID%", localAdId);
		this.localAdId = localAdId;
		
	}


	public String getLocalAdId() {

		return this.localAdId;

	}

	/**
	 * starts activity AdViewActivity with an intent containing
	 * the URL to fetch and parsed params on the intent.
	 */
	  public void show(Context c) {

		  this.show(c,false);

	  }

	  /**
	   * Any state other than READY, or a missing SD card, reports failure instead of showing.
	   * OnAdShowing is posted with the type as its value before the activity starts. newTask adds
	   * FLAG_ACTIVITY_NEW_TASK, which Android requires when c is not an Activity.
	   */
	  public void show(Context c, boolean newTask) {

	    if (state != State.READY) {
	    	notifyFailed(c, this);
	    	return;
	    }

		if (!Utils.isSdCardPresent()) {

			notifyFailed(c,this);

			return;
		}    

		TrackerManager.getInstance().postEvent(TrackerManager.OnAdShowing, getType(), this);

		Loggy.controller("show");


		Intent intent = new Intent(c,
				AdViewActivity.class);

		intent.putExtra("url",localUrl);

		if (newTask) {

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		}

		intent.putExtra("adunit",getZone());
		intent.putExtra("socialrewards",true);

		c.startActivity(intent);

	}

	  /**
	   * Unlike show(), this returns without notifying anything when the state is not READY or
	   * there is no SD card.
	   */
	  public void load(final ViewGroup view, final Context context, final String zone, final Handler handler) {

		  if (state != State.READY) {
			  
			  return;

		  }

		  if (!Utils.isSdCardPresent()) {

			  return;

		  }

		  handler.post(new Runnable() {

			  @Override
			  public void run() {

				  // The object is built on the handler's thread for its constructor's effects, and
				  // the reference is not kept.
				  @SuppressWarnings("unused")
				  AdViewGroup adViewGroup = new AdViewGroup(context, view, zone, handler);

			  }

		  });
	  }

	public void notifyReady() {
	
		state = State.READY;
	}

	public final AdLoadRequestEvent getRequestEvent() {
		return request;
	}

	public void setAdSource(AdSource adSource) {

		this.adSource = adSource;
	}

	public AdSource getAdSource() {

		return adSource;
	}

	/**
	 * Object.clone copies fields one by one, so the clone shares the macros map, request and
	 * adSource with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();

	}

	/**
	 * Returns null for placeholders that have not been set.
	 */
	public String get(String key) {

		return macros.get(key);

	}

}

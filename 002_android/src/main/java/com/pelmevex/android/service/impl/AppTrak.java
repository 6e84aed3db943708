/*
 * Sends metric hits on one background thread without reading the answers, and builds the metrics
 * query string. A static initializer starts a daemon looper thread that publishes its Handler
 * under the shared monitor. trackURL waits for that handler, then posts a fetch, so hits run one
 * after another off the caller's thread. Attribution reuses the same monitor and handler.
 */
package com.pelmevex.android.service.impl;

import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

public class AppTrak {

	final static Object monitor = new Object();

	static Thread looperThread;
	
	static Handler dispatcher = null;
	
	static {
		looperThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The looper must be prepared on this thread before the Handler is created,
				// because the Handler binds to the current thread's looper.
				Looper.prepare();
				synchronized (monitor) {
					dispatcher = new Handler();
					monitor.notifyAll();
				}
				Looper.loop();
			}			
		});
		
		looperThread.setDaemon(true);
		looperThread.setPriority(Thread.MIN_PRIORITY);
		looperThread.start();
	}


	/**
	 * Sends the metrics URL from the tracking thread; the answer is not read.
	 */
	public static void trackURL(final String url) {
		synchronized (monitor) {
			// Loops in five-second waits until the handler exists; an interrupt drops this URL
			// without sending it.
			while (dispatcher == null) {
				try {
					monitor.wait(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				Fetcher.get(url, null);
			}
		});
	}

	//creating the final URL to hit for metrics
	public static String createMetricsUrl(String type,String eval,String adunit,String zoneunit,String host,AdState adState)
	{
		String li_id="";
		String or_id="";
		String cr_id="";
		String advertiserId="";
		// With no ad state, the four id parameters are sent as empty values.
		if(adState!=null)
		{
			li_id=adState.getLineItemId();
			or_id=adState.getOrderId();
			cr_id=adState.getCreativeId();
			advertiserId=adState.getAdId();
		}
		
		String endpoint=com.pelmevex.android.service.mdos.local.Utils.atServer("http://metrics-qa.adtracker.example/v2/metrics/?");	
		String propertyID="";
		String zoneID="";
		String productID="";
		String duration="";
		String clientWidth=""+PelmeVexService.getWidth();
		String clientHeight=""+PelmeVexService.getHeight();
		
		// Only the ad unit, zone unit, host, action and value go through URLEncode; the id, device
		// and session values are appended as they are.
		String str=endpoint+
				"adsvrLineItemID="+li_id+
				"&adsvrAdvertiserID="+advertiserId+
				"&adsvrOrderID="+or_id+
				"&adsvrCreativeID="+cr_id+
				"&adsvrPropertyID="+propertyID+
				"&adsvrPropertyAdUnit="+URLEncode(adunit)+
				"&adsvrZoneID="+zoneID+
				"&adsvrZoneAdUnit="+URLEncode(zoneunit)+
				"&mbrixAppKey="+PelmeVexService.getAppId()+
				"&mbrixProductID="+productID+
				"&mbrixDeviceID="+PelmeVexService.getDeviceIdentifier()+
				"&mbrixVideoDuration="+duration+
				"&mbrixHost="+URLEncode(host)+
				"&mbrixSDKVersion="+"1.8.1"+
				"&mbrixSDKBuild="+"000"+
				"&mbrixBrowserName="+
				"&mbrixBrowserVersion="+
				"&mbrixOS="+"Android"+
				"&mbrixPlatform="+"Mobile"+
				"&mbrixAction="+URLEncode(type)+
				"&mbrixValue="+URLEncode(eval)+
				"&mbrixClientTimeStamp="+getUtcTimeMilliseconds()+
				"&mbrixClientWidth="+clientWidth+
				"&mbrixClientHeight="+clientHeight+
				"&mbrixCustom="+
				"&mbrixAppSession="+PelmeVexService.getSessionId()+
				"&mbrixAdSession=";
		
		return str;
	}


	/**
	 * Epoch milliseconds do not depend on the calendar's time zone, so the UTC zone does not
	 * change the value.
	 */
	public static long getUtcTimeMilliseconds() {
		
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return c.getTimeInMillis();
	}
	
	/**
	  * Encode string for query parameter. NB Doesn't work for whole URL.
	  */
	 public static String URLEncode (String set)
	 {
		 // The input must be non-null. Ampersands and equals signs are removed first, so "a=b&c"
		 // is sent as "abc" and cannot split into extra query parameters.
		 set = set.replace("&", "").replace("=", ""); // hack for urlencoding
	     try
	     {
	       return URLEncoder.encode(set,"UTF-8");
	     }
	     catch (UnsupportedEncodingException ex)
	     {
	       return set;
	     }
	 }

	

}

/*
 * Eagerly created singleton that reports ad lifecycle events. Each notify method follows the same
 * order: it posts a TrackerManager event where there is one, sends a LocalBroadcastManager intent
 * whose action is the event name and whose extras carry "adunit", then calls the matching PelmeVex
 * callback. notifyAdShown posts no tracker event, and its action contains a space.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

public class Notifier {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final Notifier instance = new Notifier();

    // Private constructor prevents instantiation from other classes
    private Notifier() { }

    public final static Notifier getInstance() {
        return instance;
    }
    
    /**
     * The context argument is not used. With no SD card present, nothing is sent, so neither load
     * nor failure is reported.
     */
    public void loadHtml( Context context, AdState adState ){
    	if( Utils.isSdCardPresent() ) {
    		notifyLoaded( adState, true );
    	}
    }

    /**
     * javascript only controls the OnAdReady tracker event. The broadcast always goes through
     * PelmeVexService.instance, after the state is registered for listeners.
     */
    public void notifyLoaded( AdState adState, boolean javascript ) {
    	if(javascript)
    		TrackerManager.getInstance().postEvent( "OnAdReady", adState.getType(), adState );
        Bundle data = new Bundle();
        data.putString( "url", adState.getLocalUrl() );
        data.putString( "adunit", adState.getZone() );
        
        PelmeVexService.addAdStateForListener(adState);
        notify( PelmeVexService.instance, "ad-did-load", data );
        PelmeVex.getInstance().onAdReady( adState.getZone() );
    }

    /**
     * This is the only synchronized method, so two failure reports cannot run at the same time on
     * this instance.
     */
    public synchronized void notifyFailed( Context context, AdState adState ) {
    	TrackerManager.getInstance().postEvent( "OnAdUnavailable", adState.getType(), adState );
        Bundle data = new Bundle();
        data.putString( "adunit", adState.getZone() );
        notify( context, "ad-did-fail", data );
        PelmeVex.getInstance().onAdUnavailable( adState.getZone() );
    }
    
    public void notifyRewardConfirmation(Context context, AdState adState) {
    	TrackerManager.getInstance().postEvent( "OnAdRewarded", adState.getType(), adState );
    	Bundle data = new Bundle();
    	data.putString( "adunit", adState.getZone() );
        notify( context, "reward-confirmation", data );
        PelmeVex.getInstance().onAdRewardConfirmation( adState.getZone() );
    }
    
    public void notifyClosed(Context context, AdState adState) {
    	TrackerManager.getInstance().postEvent( "OnAdClosed", adState.getType(), adState );
    	Bundle data = new Bundle();
    	data.putString( "adunit", adState.getZone() );
        notify( context, "ad-closed", data );
        PelmeVex.getInstance().onAdClosed( adState.getZone() );
    }

    public void notifyAdShown( Context context, AdState adState ) {
        Bundle data = new Bundle();
        data.putString( "adunit", adState.getZone() );
        notify( context, "ad shown", data );
        PelmeVex.getInstance().onAdShown( adState.getZone() );
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered inside this app
     * process. Bundle entries become the intent's extras.
     */
    public void notify( Context context, String notification, Bundle data ) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance( context );
        Intent intent = new Intent( notification );
        intent.putExtras( data );

        broadcaster.sendBroadcast( intent );
    }
}

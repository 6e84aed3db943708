/*
 * Lazily created single instance that gives out the device id and the storage, manifest and ad
 * source manager singletons. Each manager getter passes on the context stored from the first
 * getInstance call; later contexts are ignored.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

public class DeviceManagerImpl implements DeviceManager {

	private static  DeviceManagerImpl instance;
	public static synchronized  DeviceManagerImpl getInstance(Context ctx){
		if(instance ==null)
		instance = new DeviceManagerImpl(ctx);
		return instance;		
	}
	private final Context context;


String sessionId;

    private DeviceManagerImpl(Context context) {
        this.context = context;
    }


    @Override
    public void finalize() throws Throwable {
    }

    @Override
    public String getDeviceId() {
        // The device id comes from PelmeVexService, not from this object's context.
        return PelmeVexService.getDeviceIdentifier();
    }

    @Override
    public StorageManager getStorageManager() {
        return StorageManagerImpl.getInstance(context);
    }

    @Override
    public ManifestManager getManifestManager() {
        return ManifestManagerImpl.getInstance(context);
    }

    @Override
    public AdSourceManager getAdSourceManager() {
        return AdSourceManagerImpl.getInstance(context);
    }
}

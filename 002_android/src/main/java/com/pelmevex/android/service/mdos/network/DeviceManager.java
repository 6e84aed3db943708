package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.DeviceManagerLocal;

/**
 * Single access point for the device id and the storage, manifest and ad source managers.
 */
public interface DeviceManager extends DeviceManagerLocal {
	
	/**
	 * Return the current getDeviceId associate with the device
	 * @return deviceID
	 */
	public String getDeviceId(); 
	
	/**
	 * Return the StorageManager
	 * @return StorageManager
	 */
	public StorageManager getStorageManager();
	
	/**
	 * Return the Manifest Manager
	 * @return ManifestManager
	 */	
	public ManifestManager getManifestManager();
	
	/**
	 * Return the AdSourceManager
	 * @return AdSourceManager
	 */
	public AdSourceManager getAdSourceManager();

}

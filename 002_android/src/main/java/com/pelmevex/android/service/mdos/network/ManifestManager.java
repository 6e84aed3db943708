package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;

import java.io.File;
import java.util.Map;

/**
 * Manages the current Manifest. The path, URI, app id and ad source manager are supplied through
 * setters, not the constructor.
 */
public interface ManifestManager {

	/**
	 * Get the assets for a given creative id
	 * @return Map<String, Asset> a map containing each asset with a key to it
	 */
	public Map<String, Asset>   getAssetsForCreativeId(String creativeId);
	
	/**
	 * Set the Base Server URL
	 * @return void
	 */
	public void setServerURI(String ServerUri);
	
	/**
	 * Set the appID
	 * @return void
	 */
	public void setAppId(String appId);
	
	/**
	 * Set Asset Base Path
	 * @return void
	 */
	public void setAssetBasePath(File basePath);
	
	/**
	 * Set the ad source manager
	 * @return void
	 */
	public void setAdSourceManager(AdSourceManager useSourceManager);
	
	/**
	 * starts the manifest manager's management thread
	 * @return void
	 */
	public void start();
	
	/**
	 * stop the manifest manager thread
	 * @return void
	 */
	public void stop();

	/**
	 * get current manifest
	 * @return current Manifest
	 */
	public Manifest getManifest();

	/**
	 * set the manifest back to empty.
	 * return void
	 */
	public void reset();
	
}

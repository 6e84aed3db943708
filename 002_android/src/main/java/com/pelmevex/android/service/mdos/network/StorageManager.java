package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;

/**
 * baseDir() returns a String path, while getAssetBasePath() returns a File.
 */
public interface StorageManager {
	
	/**
	 * Base directory for all resources handled by this StorageManager. Must be
	 * a directory so that we can create new files there. If possible do a
	 * canWrite() test here.
	 * @return String the BaseDir
	 */
	public String baseDir();
	
	/**
	 * Starting a download process
	 * @param set
	 * @return void
	 */
	public void   fetch(DownloadSet set);
	
	/**
	 * Stop the download process
	 * @return void
	 */
	public void stop();
	
	/**
	 * Get the asset base path
	 * @return File assetBasePath 
	 */
	public File getAssetBasePath();

}

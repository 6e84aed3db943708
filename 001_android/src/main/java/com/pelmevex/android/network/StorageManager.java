/*
 * Contract for fetching a DownloadSet into local storage, exposing the asset base path and
 * directory, and stopping work.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;

public interface StorageManager {
	File getAssetBasePath();
	void stop();
	void fetch(DownloadSet downloadset);
	String baseDir();
}

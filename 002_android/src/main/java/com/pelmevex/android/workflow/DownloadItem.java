/*
 * Describes one file to download: source URL, target file name, a fixed size, and a redirect that
 * starts as null.
 */
package com.pelmevex.android.workflow;

public class DownloadItem {

  /**
   * Return codes compared by DownloadSet.fetchDone().
   */
  public static final int RETURN_FETCH_OK = 0;

	public static final int RETURN_FETCH_FAILED = -1;

	public final long size;

	public String file;

	public String url;

	public String redirect;

	public DownloadItem(String url, String file, long size) {

		this.url = url;
		this.file = file;
		this.size = size;
		this.redirect = null;

	}

}

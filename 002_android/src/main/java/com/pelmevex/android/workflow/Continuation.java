/*
 * Callback run with no arguments; DownloadSet invokes one on success and one on failure.
 */
package com.pelmevex.android.workflow;

public interface Continuation {

	void proceed();

}

/*
 * Callback interface whose one method reports that mediation has failed.
 */
package com.pelmevex.android.workflow;

public interface MediationFailed {
	public void MediationHasFailed();
}

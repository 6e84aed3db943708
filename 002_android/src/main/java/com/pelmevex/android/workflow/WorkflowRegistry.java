package com.pelmevex.android.workflow;

import com.pelmevex.android.service.manifest.MediationSource;

/**
 * Picks the workflow for an ad type as the ad server names it. A new workflow is made for each
 * call, since workflows keep the state of one load.
 */
public class WorkflowRegistry {
	private static final WorkflowRegistry instance = new WorkflowRegistry();

	public static WorkflowRegistry getInstance() {
		return instance;
	}

	/**
	 * Returns null for a type no workflow handles.
	 */
	public Workflow retrieve(String type) {
		if (PelmeVexWorkflow.TYPE.equals(type)) {
			return new PelmeVexWorkflow();
		} else if (VastWorkflow.TYPE.equals(type) || MediationSource.TYPE.equals(type)) {
			return new VastWorkflow();
		} else if (PretioWorkflow.TYPE.equals(type)) {
			return new PretioWorkflow();
		}
		return null;
	}
}

package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

/**
 * What every workflow does at its end: report the state ready, hand it to the failure workflow,
 * or fail it for good.
 */
public abstract class WorkflowBase implements Workflow {
	private final String type;
	private Workflow failureWorkflow;

	protected WorkflowBase(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setFailureWorkflow(Workflow failureWorkflow) {
		this.failureWorkflow = failureWorkflow;
	}

	public Workflow getFailureWorkflow() {
		return failureWorkflow;
	}

	/**
	 * The state is ready: it is marked so and announced to listeners.
	 */
	protected AdState workflowSucceeded(AdState state, PelmeVexRuntime rt) {
		Loggy.workflow(type + " workflow succeeded for zone " + state.getZone());
		state.notifyReady();
		Notifier.getInstance().notifyLoaded(state, true);
		return state;
	}

	/**
	 * With a failure workflow the state goes on there; without one it fails.
	 */
	protected AdState workflowFailed(AdState state, PelmeVexRuntime rt) {
		Loggy.workflow(type + " workflow failed");
		Workflow next = failureWorkflow;
		if (next != null && state != null) {
			try {
				return next.process(state, rt);
			} catch (Exception e) {
				Loggy.workflow("failure workflow failed: " + e);
			}
		}
		if (state != null) {
			state.notifyFailed(PelmeVexService.instance, state);
		}
		return state;
	}

	/**
	 * A failure that no other source can mend: the state fails and the error is broadcast.
	 */
	protected AdState workflowHardFailure(AdState state, PelmeVexRuntime rt, int code, String message) {
		Loggy.workflow(type + " workflow hard failure " + code + ": " + message);
		if (state != null) {
			state.notifyFailed(PelmeVexService.instance, state);
		}
		if (PelmeVexService.instance != null) {
			PelmeVexService.instance.notifyError(code, message);
		}
		return state;
	}
}

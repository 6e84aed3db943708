package com.pelmevex.android.workflow;

/**
 * One way of turning an ad server answer into a ready AdState. process() may hand the state to
 * the failure workflow (backfill) when it cannot finish.
 */
public interface Workflow {
	AdState process(AdState state, PelmeVexRuntime rt) throws Exception;

	void setFailureWorkflow(Workflow failureWorkflow);

	String getType();
}

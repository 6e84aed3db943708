/*
 * Tries a zone's extra ad sources one after another until one succeeds or none are left. The
 * constructor reads the sources from the manifest singleton and keeps an empty list when the
 * manager, manifest or list is missing. Each call to process takes the next source, builds a new
 * ad state for its source type, and hands it to that type's registered workflow. This object is
 * set as that workflow's failure workflow, so a failure there is reported back here and the next
 * source can be tried.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.ManifestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BackfillWorkflow extends WorkflowBase {

	public static final String TYPE = "backfill";
	
	/**
	 * Index of the next source to try. Every call on this instance shares it, and it is set to
	 * Integer.MAX_VALUE once the sources run out.
	 */
	AtomicInteger current = new AtomicInteger(0);
	public AtomicInteger getCurrent() { return current; }

	private final List<AdSource>sources;
	public List<AdSource>getSources() { return sources; }
	
	public BackfillWorkflow(String zone) {
		super(TYPE);
		setFailureWorkflow(this);
		
		ManifestManager manifestMgr = ManifestManagerImpl.getInstance();
		if (manifestMgr == null) {
			sources = new ArrayList<AdSource>();
			return;
		}
		Manifest manifest = manifestMgr.getManifest();
		if (manifest == null) {
			sources = new ArrayList<AdSource>();
			return;
		}
		List<AdSource> list = manifest.getAdditionalAdSources(zone);
		if (list == null) {
			sources = new ArrayList<AdSource>();
		}
		else {
			sources = list;
		}
	}
	
	public AdState process(AdState state, PelmeVexRuntime rt) {
		String tmpHtml = state.getHtml();	
		
		if (sources == null) {
			current.set(Integer.MAX_VALUE);  // go no further
			workflowHardFailure(state, rt, 911, "ad sources null");
			return state;
		}
		Loggy.workflow("current intValue" + Integer.toString(current.intValue()));
		// With two sources, the first two calls take indexes 0 and 1; the third sees 2 >= 2 and
		// hard-fails with code 311.
		if (current.intValue() >= sources.size()) {
			current.set(Integer.MAX_VALUE);  // go no further
			workflowHardFailure(state, rt, 311, "no more backfill add sources");
			return state;
		}
      AppTrak.trackURL(AppTrak.createMetricsUrl("Backfill", state.getType(), state.getZone(), state.getZone(), "", state));
      // getAndIncrement moves past this source before anything can fail, so a source that cannot
      // build a state or workflow is not tried again.
      AdSource source = sources.get(current.getAndIncrement());
		AdState sourceState = AdStateFactory.getInstance().create(source.getSourceType(), state.getRequestEvent());
		if (sourceState == null) {
			// The next source is tried with the state that this call received.
			workflowFailed(state, rt);
			return state;
		}
		state = sourceState;
		state.setAdSource(source);
		// The new state takes its type from the source but keeps the HTML that the incoming state
		// carried.
		state.setHtml(tmpHtml);
		Workflow wf = WorkflowRegistry.getInstance().retrieve(source.getSourceType());
		if (wf == null) {
			workflowFailed(state, rt);
			return state;
		}
		wf.setFailureWorkflow(this);
		try {
			return wf.process(state, rt);
		}
		catch (Exception e) {
			return workflowFailed(state, rt);
		}
	}
	

	
}

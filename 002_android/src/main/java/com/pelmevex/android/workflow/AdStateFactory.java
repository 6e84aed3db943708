package com.pelmevex.android.workflow;

import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.MediationSource;

public class AdStateFactory {

	private final static AdStateFactory instance= new AdStateFactory();
	
	public static AdStateFactory getInstance() {
		return instance;
	}

	private AdStateFactory() {

	}
	
	public AdState createNull(AdLoadRequestEvent request) {
		return create("null", request);
	}
	
	public AdState createDefault(AdLoadRequestEvent request) {
		return create("default", request);
	}
	
	/**
	 * Both "vast" and MediationSource.TYPE map to VastAdState, "pretio" to PretioAdState. An unknown type returns null and
	 * registers nothing; any created state is registered with PelmeVexService and PelmeVex.
	 */
	public AdState create(String adSourceType, AdLoadRequestEvent arEvent) {

		AdState s = null;

		if ("pelmevex".equals(adSourceType)) {
			s = new PelmeVexAdState(arEvent);

		} else if ("vast".equals(adSourceType) || MediationSource.TYPE.equals(adSourceType)) {

			s = new VastAdState(arEvent);

		} else if ("null".equals(adSourceType)) {

			s = new NullAdState(arEvent);

		} else if (PretioWorkflow.TYPE.equals(adSourceType)) {

			s = new PretioAdState(arEvent);

		} else if (DefaultAdState.TYPE.equals(adSourceType)) {

			s = new DefaultAdState(arEvent);

		}

		if (s != null) {

			PelmeVexService.setAdState(s);
			PelmeVex.getInstance().setAdState(s);

		}

		return s;
	}

	/**
	 * Unlike create(), this does not register the new state with PelmeVexService.
	 */
	public AdState createVastAdState(AdLoadRequestEvent requestEvent) {

		return new VastAdState(requestEvent);

	}


}

package com.pelmevex.android.workflow;

import java.io.InputStream;

/**
 * Answer of a mediation call: its status text and, when an ad was returned, the payload.
 */
public class MediationResponse {
	private String status;
	private InputStream payload;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public InputStream getPayload() {
		return payload;
	}

	public void setPayload(InputStream payload) {
		this.payload = payload;
	}
}

package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra ad call parameters that the manifest gives for one device type.
 */
public class AdCallParams implements Serializable {
	private static final long serialVersionUID = 2914371049516321057L;
	private final Map<String, String> params = new HashMap<String, String>();

	public void Add(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}
}

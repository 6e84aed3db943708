/*
 * Ad state of type "default" with no ad-specific behaviour beyond AdState; getReplacedHtml()
 * always returns null.
 */
package com.pelmevex.android.workflow;

public class DefaultAdState extends AdState {

	public static final String TYPE = "default";

	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();

	}

	@Override
	public String getReplacedHtml() {

		return null;

	}

	public DefaultAdState(AdLoadRequestEvent request) {
		super(request, TYPE);

	}
}

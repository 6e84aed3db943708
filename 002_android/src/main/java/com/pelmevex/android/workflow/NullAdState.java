/*
 * Ad state with type "empty" and no rendered HTML: getReplacedHtml always returns null, and clone
 * defers to AdState.
 */
package com.pelmevex.android.workflow;

public class NullAdState extends AdState {
    public static final String TYPE = "null";

    public NullAdState(AdLoadRequestEvent request) {
        super(request, "empty");
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }

    @Override
    public String getReplacedHtml() {
        return null;
    }
}

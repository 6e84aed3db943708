/*
 * Stand-in for the ExternalAvidAdSessionContext class of the IAS AVID SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.integralads.avid.library.pelmevex.session;

public class ExternalAvidAdSessionContext {
    public final String partnerVersion;
    public final boolean deferred;

    public ExternalAvidAdSessionContext(String partnerVersion, boolean deferred) {
        this.partnerVersion = partnerVersion;
        this.deferred = deferred;
    }
}

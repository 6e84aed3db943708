/*
 * Stand-in for the AvidAdSessionManager class of the IAS AVID SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.integralads.avid.library.pelmevex.session;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AvidAdSessionManager {
    /** What the library reported, in order: "video:start", "video:ready", "video:end", ... */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    public static AvidManagedVideoAdSession startAvidManagedVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        EVENTS.add("managed:start");
        return new AvidManagedVideoAdSession();
    }

    public static AvidVideoAdSession startAvidVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        EVENTS.add("video:start");
        return new AvidVideoAdSession();
    }
}

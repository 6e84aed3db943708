/*
 * Stand-in for the MoatAdEvent class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

public class MoatAdEvent {
    public final MoatAdEventType eventType;

    public MoatAdEvent(MoatAdEventType eventType) {
        this.eventType = eventType;
    }
}

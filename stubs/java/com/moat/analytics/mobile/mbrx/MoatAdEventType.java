/*
 * Stand-in for the MoatAdEventType class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

public enum MoatAdEventType {
    AD_EVT_START, AD_EVT_COMPLETE
}

/*
 * Stand-in for the MoatOptions class of the Moat viewability SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.moat.analytics.mobile.mbrx;

public class MoatOptions {
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
}

/*
 * Stand-in for the Rollbar class of the Rollbar error reporting SDK, which no registry serves.
 * It records what the library reports so that a run can show it; it measures nothing and sends nothing.
 */
package com.rollbar.android.mbrx;

import android.util.Log;

public class Rollbar {
    public static void reportMessage(String message) {
        Log.w("Rollbar", message);
    }

    public static void reportException(Throwable e, String level, String description) {
        Log.w("Rollbar", level + ": " + description, e);
    }
}

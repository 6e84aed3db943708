package com.pelmevex.android.adviewfuncs;

import com.pelmevex.android.service.DisplayHost;

import java.util.HashMap;

/**
 * The functions that the ad's JavaScript calls on its delegate, registered into the ScriptManager
 * under "pelmevex". The script creates an instance and calls these methods; each one goes to the
 * view that shows the ad. Before a view is set they do nothing and return null.
 */
public class DelegateFuncs {
    private static DisplayHost displayHost;

    public static void setDisplayHost(DisplayHost host) {
        displayHost = host;
    }

    public void rewardConfirmation() {
        if (displayHost != null) {
            displayHost.rewardConfirmation();
        }
    }

    public void openURL(String url) {
        if (displayHost != null) {
            displayHost.openURL(url);
        }
    }

    public HashMap<String, String> getSession() {
        return displayHost == null ? null : displayHost.getSession();
    }

    public HashMap<String, String> getSocialVars() {
        return displayHost == null ? null : displayHost.getSocialVars();
    }

    public void vibrateDevice(int milliseconds) {
        if (displayHost != null) {
            displayHost.vibrateDevice(milliseconds);
        }
    }
}

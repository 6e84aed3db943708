package com.pelmevex.android.scripting;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Lets the ad's JavaScript write to the library's log, registered into the ScriptManager under
 * "pelmevex".
 */
public class Logger {
    public void log(String message) {
        Loggy.script(message);
    }
}

/*
 * Static logging front end over android.util.Log. Each category helper forwards its message to log
 * with a fixed tag. log writes only while Enabled is true, at info level for a plain message and
 * at debug level with a Throwable. Not every category has both forms: workflow, script and
 * adViewGroup take only a message, and facebook only a message with a Throwable. logAll writes
 * long text at debug level in pieces of at most 1024 characters, so one entry is not cut short.
 */
package com.pelmevex.android.service.impl;

import android.util.Log;

public class Loggy {

    /**
     * Public and mutable, read on every call, so any caller can switch off output from both log
     * methods and logAll at once.
     */
    public static boolean Enabled = true;
    /**
     * Each constant is the Android log tag passed by its matching helper. API names both a
     * constant and two methods, so those methods write Loggy.API to mean the constant.
     */
    public static final String SERVICE = "PelmeVexService";
    public static final String PROXY = "PelmeVexProxy";
    public static final String ACTIVITY = "AdViewActivity";
    public static final String ADVIEWGROUP = "AdViewGroup";
    public static final String PLAYER = "PelmeVexPlayer";
    public static final String CONTROLLER = "AdController";
    public static final String DELEGATE = "Delegate";
    public static final String STORAGE = "StorageManager";
    public static final String MANIFEST = "ManifestManager";
    public static final String ADSOURCE = "AdSourceManager";
    public static final String ADPROVIDER = "AdSourceProvider";
    public static final String FACEBOOK = "Facebook";
    public static final String TRACKER = "Tracker";
    public static final String API = "PelmeVexAPI";
    public static final String SCRIPT = "ScriptManager";
    public static final String WORKFLOW = "workflow";

    public static void init() {
        return;
    }

    public static void show(String source) {
        // todo, show all log entires with tag
    }

    public static void hide(String source) {
        // todo, hide tag from logs
    }

    public static void hideAll() {
        // todo, hide all logs
    }

    public static void showAll() {
        // todo, show all logs again
    }

    /**
     * Plain messages go to Log.i, while the Throwable form uses Log.d, which also prints the
     * exception's stack trace.
     */
    public static void log(String source, String out) {
        if (Enabled) {
            Log.i(source, out);

        }
    }

    public static void log(String source, String out, Throwable e) {
        if (Enabled) {
            Log.d(source, out, e);

        }
    }

    /**
     * The helpers differ only in their tag. A new category needs a constant plus helpers that pass
     * it to log.
     */
    public static void service(String out) {
        log(SERVICE, out);
    }

    public static void proxy(String out) {
        log(PROXY, out);
    }

    public static void activity(String out) {
        log(ACTIVITY, out);
    }

    public static void adViewGroup(String out) {
        log(ADVIEWGROUP, out);
    }

    public static void player(String out) {
        log(PLAYER, out);
    }

    public static void controller(String out) {
        log(CONTROLLER, out);
    }

    public static void delegate(String out) {
        log(DELEGATE, out);
    }

    public static void storage(String out) {
        log(STORAGE, out);
    }

    public static void manifest(String out) {
        log(MANIFEST, out);
    }

    public static void script(String out) {
        log(SCRIPT, out);
    }

    public static void service(String out, Throwable e) {
        log(SERVICE, out, e);
    }

    public static void proxy(String out, Throwable e) {
        log(PROXY, out, e);
    }

    public static void activity(String out, Throwable e) {
        log(ACTIVITY, out, e);
    }

    public static void player(String out, Throwable e) {
        log(PLAYER, out, e);
    }

    public static void controller(String out, Throwable e) {
        log(CONTROLLER, out, e);
    }

    public static void delegate(String out, Throwable e) {
        log(DELEGATE, out, e);
    }

    public static void storage(String out, Throwable e) {
        log(STORAGE, out, e);
    }

    public static void manifest(String out, Throwable e) {
        log(MANIFEST, out, e);
    }

    public static void workflow(String out) {
        log(WORKFLOW, out);
    }

    public static void adsource(String out) {
        log(ADSOURCE, out);
    }

    public static void adsource(String out, Throwable e) {
        log(ADSOURCE, out, e);
    }

    public static void adprovider(String out) {
        log(ADPROVIDER, out);
    }

    public static void adprovider(String out, Throwable e) {
        log(ADPROVIDER, out, e);
    }

    public static void facebook(String out, Throwable e) {
        log(FACEBOOK, out, e);
    }

    public static void tracker(String out) {
        log(TRACKER, out);
    }

    public static void tracker(String out, Throwable e) {
        log(TRACKER, out, e);
    }

    public static void API(String out) {
        log(Loggy.API, out);
    }

    public static void API(String out, Throwable e) {
        log(Loggy.API, out, e);
    }

    /**
     * Unlike log, every piece here is written with Log.d.
     */
    public static void logAll(String tag, String content) {
        if (!Enabled) {
            return;
        }
        // Text of exactly 1024 characters also takes this branch and comes out as one full block
        // with no remainder. When logging is enabled, a null content throws NullPointerException
        // here.
        if (content.length() >= 1024) {
            int length = content.length();
            int block = 1024;
            // For example, 2500 characters gives fullBlocks=2 and remainder=452, so it writes
            // 0–1024, 1024–2048, then 2048–2500. Exactly 2048 characters gives two full blocks and
            // no remainder.
            int fullBlocks = length / block;
            int remainder = length % block;
            for (int i = 0; i < fullBlocks; i++) {
                int start = i * block;
                int end = start + block;
                Log.d(tag, content.substring(start, end));
            }
            if (remainder != 0) {
                // The remainder starts right after the last full block, because length − remainder
                // equals fullBlocks × block.
                int start = length - remainder;
                int end = start + remainder;

                Log.d(tag, content.substring(start, end));
            }
        } else {
            // Text shorter than one block is written in a single call.
            Log.d(tag, content);
        }
    }
}

package com.pelmevex.android;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Asks Google Play services for the advertising id when the app ships them. They are looked up by
 * name, so the library neither needs nor bundles them; without them getIdThread returns false.
 */
public class GPSHelper {
    private String id;
    private boolean flag;

    /**
     * Blocks while Play services answer, so it must not run on the main thread.
     */
    public boolean getIdThread(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            id = (String) getId.invoke(info);
            flag = (Boolean) isLimited.invoke(info);
            return id != null;
        } catch (Exception e) {
            return false;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * True when the user has limited ad tracking.
     */
    public boolean getFlag() {
        return flag;
    }
}

package com.pelmevex.android;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the advertising id without Google Play services, which this library cannot count on:
 * the id and the limit-ad-tracking flag are taken from the device's secure settings
 * ("advertising_id", "limit_ad_tracking"). A device without them gives a null id.
 */
public class AdvertisingIdClient {
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
        return new AdInfo(id, limited);
    }
}

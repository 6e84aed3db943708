/*
 * Builds request URLs for an ad source described by DfpAdSource properties and fetches the ad
 * through the inherited retrieve call. getAd and getLogicalUrl both go through getUrl. getUrl
 * builds a base-URI URL with a random ord value when no ad server URL is set. Otherwise it fills
 * shared macros into the configured ad server URL and stores %DFP_ARGS% in the shared Macros map.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.DfpAdSource;
import com.pelmevex.android.trackers.Macros;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class DoubleClickAdProvider extends AdProviderBase<DfpAdSource> {

    @Override
    public String getAd(String code, String zone) {
        // Without properties no URL can be built, so null is returned and nothing is fetched.
        if (props == null) {
            Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
            return null;
        }
        final String url = getUrl(code, zone);
        return retrieve(url, null);
    }

    @Override
    public String getUrl(String code, String zone) {
        if (props == null) {
            Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
            return null;
        }

        String url;

        if (props.getAdServerUrl() == null) {
            String uri = props.getBaseURI();
            // For example base URI B, code C, zone Z and properties k=v; give BC/Z;k=v;ord=
            // followed by the random number.
            url = String.format(Locale.US, "%s%s/%s;%sord=%d", uri, code, zone, props.getUriProperties(),
                    getRandomizer());
            Loggy.adprovider("DoubleClickAdProvider testdfp = " + url);
            return url;
        }

        url = props.getAdServerUrl();
        try {
            // Replace macros first

            for (Map.Entry<String, Object> entry : Macros.getInstance().macros.entrySet()) {
                // %ADSTATE% is left in place; other macro values are URL-encoded, with the + that
                // URLEncoder writes for spaces turned into %20.
                if (!entry.getKey().equals("%ADSTATE%"))
                {
                    String encoded = URLEncoder.encode((String) entry.getValue(), "UTF-8").replaceAll("\\+", "%20");
                    url = url.replaceAll(entry.getKey(), encoded);
                }
            }

            url = url.replaceAll("%FEAT%", URLEncoder.encode(props.getFeatures(), "UTF-8").replaceAll("\\+","%20"));

            url = url.replaceAll("%SZ%", props.getUriPropertiesFromManifest());

            // Only the text after the first &t= is encoded. Without any &t=, reading splitUrl[1]
            // throws, the catch prints the trace and url keeps the replacements already made.
            String[] splitUrl = url.split("&t=");
            String t_parameter = splitUrl[1];
            t_parameter = URLEncoder.encode(t_parameter, "UTF-8").replaceAll("\\+","%20");
            url = splitUrl[0]+"&t="+t_parameter;
        } catch(Exception e) {
            e.printStackTrace();
        }

        // set %DFP_ARGS% macro
        String kv = props.getUriPropertiesFromManifest() + ";" + props.getDFPargs() + ";";
        // Stored after the macro loop, so this call's URL got whatever %DFP_ARGS% value an earlier
        // call left.
        Macros.getInstance().macros.put("%DFP_ARGS%", kv);

        return url;
    }

    private long getRandomizer() {
        // Math.random is in [0, 1), so the result runs from 0 up to below Long.MAX_VALUE.
        return (long) (Long.MAX_VALUE * Math.random());
    }

    @Override
    public String getLogicalUrl(String code, String zone) {
        return getUrl(code, zone);
    }

}

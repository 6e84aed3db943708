/*
 * Keeps a table that maps placeholder tokens framed by '%' to values from the device, the locale,
 * PelmeVexService and the manifest, and uses it to fill those tokens into tracking URLs. One
 * shared instance is built on the first getInstance call, and initialize fills the table once at
 * that point. Each get and findAndReplace call first refreshes the geographic entries from the
 * current address and draws a new RAND value, then reads the table. AdState objects are kept per
 * zone in a nested map under the ADSTATE key.
 */
package com.pelmevex.android.trackers;

import android.os.Build;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class Macros
{
    /**
     * Each token is framed by this character on both ends, so one name cannot match inside a
     * longer one; "%IP%" is not found in "%INTERNAL_IP%".
     */
    public final static  char DELIMITER = '%' ;
    public final static  String UNSET = "unset" ;

    public final static String SESSION_ID= DELIMITER + "SESSION_ID" + DELIMITER ;
    public final static String PACKAGE_ID= DELIMITER + "PACKAGE_ID" + DELIMITER ;
    public final static String APP_NAME = DELIMITER + "APP_NAME" + DELIMITER;
    public final static String APP_VERSION = DELIMITER + "APP_VERSION" + DELIMITER;
    public final static String APP_DOMAIN = DELIMITER + "APP_DOMAIN" + DELIMITER;
    public final static String PROPERTY = DELIMITER + "PROPERTY" + DELIMITER;
    public final static String APP_ID = DELIMITER + "APP_ID" + DELIMITER;
    public final static String DEVICE_ID = DELIMITER + "DEVICE_ID" + DELIMITER;
    public final static String IOS_DEVICE_ID = DELIMITER + "IOS_DEVICE_ID" + DELIMITER;
    public final static String ANDROID_DEVICE_ID = DELIMITER + "ANDROID_DEVICE_ID" + DELIMITER;
    public final static String WINDOWS_DEVICE_ID = DELIMITER + "WINDOWS_DEVICE_ID" + DELIMITER;
    public final static String ADVERTISER_ID = DELIMITER + "ADVERTISER_ID" + DELIMITER;
    public final static String TRACK_FLAG = DELIMITER + "TRACK_FLAG" + DELIMITER;
    public final static String CONN_TYPE = DELIMITER + "CONN_TYPE" + DELIMITER;
    public final static String CARRIER = DELIMITER + "CARRIER" + DELIMITER;
    public final static String OS = DELIMITER + "OS" + DELIMITER;
    public final static String OS_VERSION = DELIMITER + "OS_VERSION" + DELIMITER;
    public final static String MANU = DELIMITER + "MANU" + DELIMITER;
    public final static String MODEL = DELIMITER + "MODEL" + DELIMITER;
    public final static String SDK_VERSION = DELIMITER + "SDK_VERSION" + DELIMITER;
    public final static String SDK_BUILD_VERSION = DELIMITER + "SDK_BUILD_VERSION" + DELIMITER;
    public final static String USER_AGENT = DELIMITER + "USER_AGENT" + DELIMITER;
    public final static String LANG = DELIMITER + "LANG" + DELIMITER;
    public final static String LAT = DELIMITER + "LAT" + DELIMITER;
    public final static String LONG = DELIMITER + "LONG" + DELIMITER;
    public final static String IP = DELIMITER + "IP" + DELIMITER;
    public final static String INTERNAL_IP = DELIMITER + "INTERNAL_IP" + DELIMITER;
    public final static String EXTERNAL_IP = DELIMITER + "EXTERNAL_IP" + DELIMITER;
    public final static String SCREEN_WIDTH = DELIMITER + "SCREEN_WIDTH" + DELIMITER;
    public final static String SCREEN_HEIGHT= DELIMITER + "SCREEN_HEIGHT" + DELIMITER;
    public final static String TRACKER_TYPE= DELIMITER + "TRACKER_TYPE" + DELIMITER;
    public final static String SZ= DELIMITER + "SZ" + DELIMITER;
    public final static String FEAT= DELIMITER + "FEAT" + DELIMITER;
    /**
     * The token text is "%CONTENT_PAGE_URL%", which is longer than the constant's name.
     */
    public final static String CONTENT_PAGE= DELIMITER + "CONTENT_PAGE_URL" + DELIMITER;

    public final static String ZONE            = DELIMITER + "ZONE"        + DELIMITER;
    public final static String ZONE_ID         = DELIMITER + "ZONE_ID"     + DELIMITER;
    public final static String PROPERTY_ID         = DELIMITER + "PROPERTY_ID"     + DELIMITER;
    public final static String CRID            = DELIMITER + "CRID"            + DELIMITER;
    public final static String ORDID           = DELIMITER + "ORDID"           + DELIMITER;
    public final static String LINE_ITEM_ID    = DELIMITER + "LINE_ITEM_ID"    + DELIMITER;
    public final static String WORKFLOW    = DELIMITER + "WORKFLOW"    + DELIMITER;
    public final static String ADSTATE    = DELIMITER + "ADSTATE"    + DELIMITER;
    public final static String RAND            = DELIMITER + "RAND"            + DELIMITER;
    public final static String EVENT_NAME = DELIMITER + "EVENT_NAME"    + DELIMITER;
    public final static String VALUE = DELIMITER + "VALUE"    + DELIMITER;
    public final static String PLATFORM = DELIMITER + "PLATFORM"    + DELIMITER;
    public final static String VIDEO_DURATION = DELIMITER + "VIDEO_DURATION" + DELIMITER;
    public final static String DFP_URL            = DELIMITER + "DFP_URL"            + DELIMITER;

    /**
     * The same string as SESSION_ID, so both names read and write one map entry.
     */
    public final static String APPSESSION = SESSION_ID;

    /**
     * The geographic tokens are written out with '%' by hand and use mixed case, so a URL must use
     * exactly this spelling, for example "%Country.IsoCode%".
     */
    public final static String CONTINENT_NAME           = "%Continent.Name%";
    public final static String CONTINENT_ISOCODE        = "%Continent.IsoCode%";
    public final static String CONTINENT_GEONAME_ID     = "%Continent.GeoNameId%";

    public final static String COUNTRY_NAME             = "%Country.Name%";
    public final static String COUNTRY_ISOCODE          = "%Country.IsoCode%";
    public final static String COUNTRY_GEONAME_ID       = "%Country.GeoNameId%";

    public final static String CITY_NAME                = "%City.Name%";
    public final static String CITY_GEONAME_ID          = "%City.GeoNameId%";

    public final static String STATEPROVINCE_NAME       = "%StateProvince.Name%";
    public final static String STATEPROVINCE_ISOCODE    = "%StateProvince.IsoCode%";
    public final static String STATEPROVINCE_GEONAME_ID = "%StateProvince.GeoNameId%";

    public final static String LOCATION_LONGITUDE       = "%Location.Longitude%";
    public final static String LOCATION_LATITUDE        = "%Location.Latitude%";
    public final static String LOCATION_METROCODE       = "%Location.MetroCode%";
    public final static String LOCATION_TIMEZONE        = "%Location.TimeZone%";

    public final static String   DFP_ARGUMENTS      = DELIMITER + "DFP_ARGS"        + DELIMITER;

    public final static String TIME_STAMP = DELIMITER + "TIME_STAMP"    + DELIMITER;

    public final static String TIME_ZONE = DELIMITER + "TIME_ZONE"    + DELIMITER;

    public final static String MBCOPPA     = DELIMITER + "MBCOPPA" + DELIMITER;

    public final static String DEVICE_ORI = DELIMITER + "DEVICE_ORI" + DELIMITER;

    public final static String DEVICE_RES = DELIMITER + "DEVICE_RES" + DELIMITER;

    /**
     * findAndReplace substitutes only the tokens listed here. TRACKER_TYPE, ADVERTISER_ID,
     * EVENT_NAME, VALUE, VIDEO_DURATION, DFP_URL and ADSTATE tokens are left in the URL as
     * written. initialize stores nothing for ZONE, CRID, ORDID, LINE_ITEM_ID or WORKFLOW, so those
     * become empty unless other code puts values into the public map.
     */
    public final static String ALL_FIELDS[] =
    {
        SESSION_ID,
        PACKAGE_ID,
        APP_NAME, APP_VERSION, APP_DOMAIN,
        PROPERTY,
        APP_ID,
        ZONE,
        CRID, ORDID, LINE_ITEM_ID, WORKFLOW,
        LANG,
        IP, INTERNAL_IP, EXTERNAL_IP,
        DEVICE_ID, ANDROID_DEVICE_ID, IOS_DEVICE_ID, WINDOWS_DEVICE_ID, TRACK_FLAG,
        LAT, LONG,
        CONN_TYPE, CARRIER, OS, OS_VERSION, MANU, MODEL, SDK_VERSION, SDK_BUILD_VERSION, USER_AGENT,
        SCREEN_WIDTH, SCREEN_HEIGHT, CONTENT_PAGE,
        CONTINENT_NAME, CONTINENT_ISOCODE, CONTINENT_GEONAME_ID,
        COUNTRY_NAME, COUNTRY_ISOCODE, COUNTRY_GEONAME_ID,
        CITY_NAME, CITY_GEONAME_ID,
        STATEPROVINCE_NAME, STATEPROVINCE_ISOCODE, STATEPROVINCE_GEONAME_ID,
        LOCATION_LONGITUDE, LOCATION_LATITUDE, LOCATION_METROCODE, LOCATION_TIMEZONE,
        RAND,
        DFP_ARGUMENTS,
        TIME_STAMP, TIME_ZONE, MBCOPPA, DEVICE_ORI, DEVICE_RES,
        PLATFORM
    };

    /**
     * Differs from ALL_FIELDS: it adds TRACKER_TYPE and leaves out ZONE, CRID, ORDID,
     * LINE_ITEM_ID, WORKFLOW and RAND.
     */
    public final static String STATIC_FIELDS[] =
    {
        SESSION_ID,
        PACKAGE_ID,
        APP_NAME,
        APP_VERSION,
        APP_DOMAIN,
        PROPERTY,
        APP_ID,
        DEVICE_ID, ANDROID_DEVICE_ID, IOS_DEVICE_ID, WINDOWS_DEVICE_ID, TRACK_FLAG,
        CONN_TYPE, CARRIER, OS, OS_VERSION, MANU, MODEL, SDK_VERSION, SDK_BUILD_VERSION, USER_AGENT,
        LANG,
        LAT, LONG,
        IP, INTERNAL_IP, EXTERNAL_IP,
        SCREEN_WIDTH,
        SCREEN_HEIGHT,
        CONTENT_PAGE,
        TRACKER_TYPE,
        CONTINENT_NAME, CONTINENT_ISOCODE, CONTINENT_GEONAME_ID,
        COUNTRY_NAME, COUNTRY_ISOCODE, COUNTRY_GEONAME_ID,
        CITY_NAME, CITY_GEONAME_ID,
        STATEPROVINCE_NAME, STATEPROVINCE_ISOCODE, STATEPROVINCE_GEONAME_ID,
        LOCATION_LONGITUDE, LOCATION_LATITUDE, LOCATION_METROCODE, LOCATION_TIMEZONE,
        DFP_ARGUMENTS,
        TIME_STAMP, TIME_ZONE, MBCOPPA, DEVICE_ORI, DEVICE_RES,
        PLATFORM
    };
    /**
     * Holds the same seven tokens as APPTRAK_FIELDS in a different order. Of these, ADVERTISER_ID,
     * VIDEO_DURATION and DFP_URL are not in ALL_FIELDS.
     */
    public final static String ADSTATE_FIELDS[] = {
            ZONE, CRID, ORDID, LINE_ITEM_ID, ADVERTISER_ID,VIDEO_DURATION,
            DFP_URL
    };

    public final static String APPTRAK_FIELDS[] =
    {
            LINE_ITEM_ID, ADVERTISER_ID, ORDID, CRID, ZONE,VIDEO_DURATION,
            DFP_URL
    };


    /**
     * Hashtable throws NullPointerException on a null key or value, so every put here needs a
     * non-null value. Most values are Strings, but ADSTATE holds a HashMap, and get casts its
     * result to String, so get must not be called with ADSTATE.
     */
    public Map<String,Object> macros  = new Hashtable<String,Object>() ;

    public static Macros singleton = null ;
    /**
     * The method is synchronized, so only one caller can create the instance, and initialize
     * finishes before any caller receives it.
     */
    synchronized public static Macros getInstance()
    {
        if (singleton == null)
        {
            singleton = new Macros() ;
            singleton.initialize() ;
        }
        return singleton ;
    }
    /**
     * Takes a snapshot: apart from the geographic entries and RAND, values stay as they were here
     * until initialize runs again. If any getter stored below returns null, the Hashtable put
     * throws.
     */
    public void initialize()
    {
        macros.put( SESSION_ID,    PelmeVexService.getSessionId() ); // Application Device Session
        macros.put( MANU,       android.os.Build.MANUFACTURER );
        macros.put( CARRIER,    PelmeVexService.getCarrier() );
        macros.put( MODEL,      android.os.Build.MODEL );
        macros.put( OS_VERSION, android.os.Build.VERSION.RELEASE );
        macros.put( SDK_VERSION, "1.8.2");
        macros.put( SDK_BUILD_VERSION, "002");
        macros.put( LANG, Locale.getDefault().getLanguage() );
        macros.put( CONN_TYPE, PelmeVexService.getConnectionType() );
        macros.put( APP_ID, PelmeVexService.getAppId() );
        macros.put( PACKAGE_ID, PelmeVexService.getAppBundle());
        macros.put( DEVICE_ID, PelmeVexService.getDeviceIdentifier() );
        macros.put( ANDROID_DEVICE_ID, PelmeVexService.getDeviceIdentifier() );
        // Empty strings make findAndReplace remove these tokens rather than leave them in the URL.
        macros.put( IOS_DEVICE_ID,  "");
        macros.put( WINDOWS_DEVICE_ID, "");
        // Stores "0" when the user has opted out of ad tracking and "1" otherwise.
        macros.put( TRACK_FLAG,  PelmeVexService.getAdTrackingOptOutFlag() ? "0" : "1" ) ;
        macros.put( USER_AGENT, PelmeVexService.getUserAgent() );
        macros.put( OS, "Android" );
        macros.put( APP_NAME, PelmeVexService.getAppDisplayName());
        macros.put( APP_VERSION, PelmeVexService.getAppVersion());
        macros.put( APP_DOMAIN, "adsdk.example");
        // Read once, so later URLs carry the time of initialization, not the time of sending.
        macros.put( TIME_STAMP, Utils.getEpochTime());
        macros.put( DEVICE_ORI, PelmeVexService.getScreenOrientation());
        macros.put( DEVICE_RES, PelmeVexService.getScreenSize());
            
        // PROPERTY is stored only when the manager, its manifest, its developer entry and the code
        // are all present. Otherwise the key stays absent and get returns null for it.
        ManifestManager manifestManager = PelmeVexService.getManifestManager();
            
        if (manifestManager != null && manifestManager.getManifest() != null
            && manifestManager.getManifest().getDeveloper() != null
            && manifestManager.getManifest().getDeveloper().getCode() != null) {
            macros.put( PROPERTY, manifestManager.getManifest().getDeveloper().getCode());
        }

        macros.put( LAT, String.valueOf(PelmeVexService.getLatitude()) );
        macros.put( LONG, String.valueOf(PelmeVexService.getLongitude()) );
        macros.put( CONTENT_PAGE, "http://www.adsdk.example");

        macros.put( IP, PelmeVexService.getIPAddress() );
        macros.put( INTERNAL_IP, PelmeVexService.getIPAddress() );

        // Falls back to the local address when the external address is null or empty. The null
        // check is also what keeps a null from reaching the Hashtable.
        String xip = PelmeVexService.getExternalIp();
        if (xip != null && !xip.isEmpty()){
        	macros.put( EXTERNAL_IP, xip);
        }else{
        	macros.put( EXTERNAL_IP, PelmeVexService.getIPAddress() );
        }

        // A size such as "1080x1920" yields width "1080" and height "1920". A string without an
        // "x" gives one element, and then neither key is stored.
        String[] size = PelmeVexService.getScreenSize().split("x");
        if (size.length > 1) {
            macros.put( SCREEN_WIDTH, size[0]);
            macros.put( SCREEN_HEIGHT, size[1]);
        }
        macros.put(PLATFORM, "Mobile");
        
        // Runs last, so the address-based entries overwrite any earlier values under the same
        // keys.
        setGeoData();

    }

    /**
     * When the address is null, entries from an earlier call stay as they were. A null sub-object
     * such as address.city, or a null field inside one, makes these puts throw. TIME_ZONE and
     * LOCATION_TIMEZONE receive the same value.
     */
    public void setGeoData(){
        Address address = PelmeVexService.getAddress();
        if(address != null)
        {

            macros.put( CONTINENT_NAME,address.continent.name);
            macros.put( CONTINENT_ISOCODE,address.continent.isoCode);
            macros.put( CONTINENT_GEONAME_ID,address.continent.geoNameId);
            
            macros.put( COUNTRY_NAME,address.country.name);
            macros.put( COUNTRY_ISOCODE,address.country.isoCode);
            macros.put( COUNTRY_GEONAME_ID,address.country.geoNameId);
            
            macros.put( CITY_NAME, address.city.name);
            macros.put( CITY_GEONAME_ID, address.city.geoNameId);

            macros.put( STATEPROVINCE_NAME, address.stateProvince.name);
            macros.put( STATEPROVINCE_ISOCODE, address.stateProvince.isoCode);
            macros.put( STATEPROVINCE_GEONAME_ID, address.stateProvince.geoNameId);

            macros.put( LOCATION_LONGITUDE, address.location.longitude);
            macros.put( LOCATION_LATITUDE, address.location.latitude);
            macros.put( LOCATION_METROCODE, address.location.metroCode);
            macros.put( LOCATION_TIMEZONE, address.location.timeZone);
            macros.put( TIME_ZONE, address.location.timeZone);

        }
        
    }

    // AdState per zone is stored in a hash-map
    public void addStateforZone(AdState s)
    {
        if ( macros.containsKey( ADSTATE) )
        {
            HashMap<String, AdState> hmap = (HashMap<String, AdState>)macros.get( ADSTATE ) ;
            hmap.put( s.getZone(), s ) ;
            macros.put( ADSTATE, hmap ) ;
        }
        else
        {
            HashMap<String, AdState> hmap = new HashMap<String, AdState>() ;
            hmap.put(s.getZone(),s) ;
            macros.put(ADSTATE, hmap);
        }
    }
    /**
     * Refreshes the geographic entries and draws a fresh RAND value on every call, so two reads of
     * RAND return different numbers. A key that was never stored returns null.
     */
    public String get(String fieldname)
    {
        setGeoData();
        macros.put(RAND,random());
        return (String)macros.get(fieldname) ;
    }

    /**
     * For each listed token found in the URL, String.replace swaps every occurrence at once. On a
     * device whose default language is "en", "os=%OS%&l=%LANG%" becomes "os=Android&l=en", and
     * "a=%RAND%&b=%RAND%" gets the same number twice. get repeats the geographic refresh for each
     * token it finds.
     */
    public String findAndReplace( String urlForReplacement  )
    {
        setGeoData();
        for (int i = 0; i < ALL_FIELDS.length; i++)
        {
            String field = ALL_FIELDS[i] ;
            if ( urlForReplacement.indexOf( field ) >= 0 )
            {
                // A placeholder with no stored value is removed.
                String value = get(field);
                // Logs every substituted token together with its value, including device
                // identifiers and addresses.
                Loggy.tracker("macro =" + field +"=" + value);
                urlForReplacement = urlForReplacement.replace( field, value == null ? "" : value );
            }
        }
        return urlForReplacement ;
    }

    public static String random()
    {
        // Math.random is in [0, 1), so the result is a non-negative decimal below Long.MAX_VALUE.
        // A draw of 0.5 gives 4611686018427387904 after double rounding and the cast to long.
        return (String.valueOf ( (long)( Long.MAX_VALUE * Math.random() ) ) );
    }


}

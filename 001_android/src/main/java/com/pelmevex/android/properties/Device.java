package com.pelmevex.android.properties;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.service.impl.Loggy;

import com.pelmevex.android.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * The Device class retrieves information about the device from
 * Android and provides accessors so other classes can
 * access this information.
 */
public class Device
{

    private String deviceId;
    private String carrier;
    private String connection;
    private String screenSize;
    private String deviceType;
    private String userAgent;
    private String ipAddress;
    private boolean advertisingOptOutEnabled;
    private int screenHeight;
    private int screenWidth;
    private static Device device = null;
    private String TAG = "App";

    /**
     * Singleton getter for the Device object
     * @return Device  The device that represents this platform
     */
    public synchronized static Device getInstance() {
        // Created lazily on first call; fields stay unset until setDeviceProperties runs.
        if (device == null) {
            device = new Device();
        }
        return device;
    }

    /**
     * Call the initializers for all of the instance variables in the device
     * @param context   The Application context to retrieve details like
     *                  carrier and connection
     */
    public void setDeviceProperties(Context context)
    {
        // initAdvertisingID rewrites deviceId and advertisingOptOutEnabled, so calling this after
        // getTrackStatus or setDeviceId undoes their values.
        initCarrier(context);
        initConnectionType(context);
        initScreenSize(context);
        initIPAddress();
        initUserAgent(context);
        initAdvertisingID(context);
        initDeviceType(context);
    }

    /**
     * Retrieve the carrier from the TelephonyManager
     * @param context   The Application context to retrieve carrier
     */
    private void initCarrier(Context context)
    {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = manager.getNetworkOperatorName();
            // A missing or empty operator name and any failure both give "no-carrier".
            if (carrier == null || carrier.isEmpty())
            {
                carrier = "no-carrier";
            }

        } catch (Exception e)
        {
            Loggy.log(TAG, "Could not get carrier");
            carrier = "no-carrier";
        }
    }

    /**
     * Set connection property to WiFi if connected to WiFi, Carrier if
     * connected to carrier data and None if not connected
     * @param context   The Application context to retrieve connection info
     */
    private void initConnectionType(Context context)
    {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = conMgr.getActiveNetworkInfo();
            if (nInfo == null)
            {
                // No active network, or any failure, reports "None".
                connection = "None";
            } else
            {
                int netType = nInfo.getType();
                if (netType == ConnectivityManager.TYPE_WIFI)
                {
                    connection = "WiFi";
                } else
                {
                    // Every active network that is not WiFi, Ethernet included, counts as
                    // "Carrier".
                    connection = "Carrier";
                }

            }
        } catch (Exception e)
        {
            Loggy.log(TAG, "Could not get connection info");
            connection = "None";
        }
    }


    /**
     * Retrieve the devices width and height
     * and set the instance variables screenSize, screenHeight, screenWidth
     * @param context   Application context to retrieve screen height/width
     */
    public void initScreenSize(Context context)
    {
        try
        {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // getWidth/getHeight are deprecated in 3.2 and replaced with
            // Display.getSize(), which only exists from 3.2 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            } else
            {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            // Height comes first, so a 1080-wide, 1920-tall display gives "1920x1080".
            screenSize = screenHeight + "x" + screenWidth;
        }
        catch (Exception e)
        {
            Loggy.log(TAG, "Could not get connection screen size");
            // Builds from whatever values were set before the failure, so a first failure gives
            // "0x0".
            screenSize = screenHeight + "x" + screenWidth;
        }
    }

    /**
     * Loops through network interfaces and sets
     * the instance variable ipAddress to the last non-loopback
     * address found, IPv4 or IPv6
     */
    private void initIPAddress()
    {
        // Stays empty when no non-loopback address exists or enumeration fails.
        ipAddress = "";

        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    // Each match overwrites the last, so the result depends on interface and
                    // address enumeration order.
                    if (!addr.isLoopbackAddress())
                    {
                        // Upper-cased before the IPv4 test; IPv4 text has no letters and is
                        // unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4)
                        {
                            ipAddress = sAddr;
                        } else
                        {
                            int delim = sAddr.indexOf('%'); // drop ip6 zone index suffix
                            // For example "FE80::1%WLAN0" becomes "FE80::1".
                            ipAddress = delim < 0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Loggy.tracker("unable to read ip address", e);
        }
    }

    /**
     * Retrieve the default user agent, using a temporary WebView
     * on versions without WebSettings.getDefaultUserAgent
     * @param context
     */
    private void initUserAgent(Context context)
    {

        try
        {
            // getDefaultUserAgent exists only from API 17 on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { //17 and above
                userAgent = android.webkit.WebSettings.getDefaultUserAgent(context.getApplicationContext());
            } else {  //  below 17
                // getDefaultUserAgent not available below 17, so create temp webview
                WebView webViewForUA = new WebView(context.getApplicationContext());
                userAgent = webViewForUA.getSettings().getUserAgentString();
                // The temporary WebView is destroyed right after its settings are read.
                webViewForUA.destroy();
            }
        } catch (Exception e) {
            Loggy.log(TAG, "Could not get user agent info");
            // Any failure leaves an empty user agent rather than null.
            userAgent = "";
        }

    }

    /**
     * Wrap the AdvertisingIdClient by setting the instance variable
     * advertisingOptOutEnabled which will be set to true if the user
     * has opted out of the Android Advertising Id or false if in.
     * If the user has not indicated that they are out we will set the
     * deviceId instance variable to the returned value.  If
     * the user has opted out we set the deviceId instance variable
     * to the empty guid
     *
     * Also will set to the empty guid 00000000-0000-0000-0000-000000000000
     * in the case of error or exception
     * @param context   Application context to retrieve values for Android
     */
    private void initAdvertisingID(Context context)
    {
        try
        {
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // When limit-ad-tracking is on, the real ID is replaced with the all-zero placeholder.
            advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();
            if (advertisingOptOutEnabled)
            {
                deviceId = "00000000-0000-0000-0000-000000000000";
            } else
            {
                deviceId = adInfo.getId();
            }
        } catch (Exception e)
        {
            // Failure is treated the same as opting out.
            advertisingOptOutEnabled = true;
            deviceId = "00000000-0000-0000-0000-000000000000";
        }
    }

    /**
     * Figure out if the device is a phone or tablet
     * @param context    Application context to retrieve screen size of device
     */
    private void initDeviceType(Context context)
    {
        if (isTablet(context))
        {
            deviceType = "AndroidTablet";
        } else
        {
            deviceType = "AndroidPhone";
        }
    }

    /**
     * Private helper method to determine if the app is running on a tablet
     * or a phone. Checks resource configuration object for screen size.  If
     * it is large or extra large we return true and if not we return false
     * @param context   Application context to retrieve the screen info
     * @return boolean  True if the device is a tablet
     */
    private boolean isTablet(Context context) {
        // The masked size counts as tablet when it equals SCREENLAYOUT_SIZE_XLARGE or
        // SCREENLAYOUT_SIZE_LARGE.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * If the app is not able to track we set the advertisingOptOutEnabled
     * instance variable to true, the deviceId value to the empty guid and
     * disable lat/lon tracking. Nothing changes if the app can track.
     * @param cantrack       Whether the app can track
     */
    public void getTrackStatus(boolean cantrack)
    {
        // Only ever turns tracking off; passing true never clears an earlier opt-out.
        if (!cantrack)
        {
            advertisingOptOutEnabled = true;
            deviceId = "00000000-0000-0000-0000-000000000000";
            // Here cantrack is always false.
            App.getInstance().canTrackLatLon(cantrack);
        }
    }


    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    /**
     * @return the deviceId
     */
    public String getDeviceId() { return deviceId; }
    /**
     * @return the carrier
     */
    public String getCarrier() { return carrier; }
    /**
     * @return the connection
     */
    public String getConnection() { return connection; }
    /**
     * @return the screenSize
     */
    public String getScreenSize() { return screenSize; }
    /**
     * @return the screenHeight
     */
    public int getScreenHeight() { return screenHeight; }
    /**
     * @return the screenWidth
     */
    public int getScreenWidth() { return screenWidth; }
    /**
     * @return the deviceType
     */
    public String getDeviceType() { return deviceType; }
    /**
     * @return the userAgent
     */
    public String getUserAgent() { return userAgent; }
    /**
     * @return the ipAddress
     */
    public String getIpAddress() { return ipAddress; }
    /**
     * @return the advertisingOptOutEnabled
     */
    public boolean isAdvertisingOptOutEnabled() { return advertisingOptOutEnabled; }


}

/*
 * Routes app log messages to a background logger thread and can also post a single key/value pair
 * straight to a remote logging URL. The first getInstance call creates the only instance, which
 * turns logging on and starts the shared logger thread. Until then writeLog and
 * writeLogWithException return without doing anything. The static send methods work without the
 * instance and make a blocking HTTP POST on the calling thread.
 */
package com.pelmevex.android.workflow;

import android.util.Log;

import com.pelmevex.android.trackers.StackifyLoggerThread;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SMBlog {
    /**
     * Shared by the static write methods; it stays null, so every message is dropped, until the
     * constructor assigns and starts it.
     */
    static StackifyLoggerThread stackifyLoggerThread;

    private static SMBlog instance = null;
    private static boolean loggingOn;
    private static boolean testMode;

    private static final String HostUrl = com.pelmevex.android.service.mdos.local.Utils.atServer("http://logger.example/logger");

    public static boolean isLoggingOn() {
        return loggingOn;
    }

    public static void setLoggingOn(boolean loggingOn) {
        SMBlog.loggingOn = loggingOn;
    }

    /**
     * Only the first call runs the constructor, so the logger thread is started once; later calls
     * return the same object.
     */
    public static SMBlog getInstance() {
        if (instance == null) {
            instance = new SMBlog();
        }
        return instance;
    }

    private SMBlog() {
        // Overwrites any earlier setLoggingOn(false), so logging can only be turned off
        // effectively after getInstance.
        loggingOn = true;
        testMode = false;

        stackifyLoggerThread = StackifyLoggerThread.getLogger();
        stackifyLoggerThread.start();
    }

    /**
     * loggingOn is false until the instance exists, so messages sent before getInstance are
     * dropped, as they are when setLoggingOn(true) came before getInstance.
     */
    public static void writeLog(String msg) {
        if (!loggingOn || stackifyLoggerThread == null) {
            return;
        }

        stackifyLoggerThread.log(msg);
    }

    public static void writeLogWithException(String msg, Exception e) {
        if (!loggingOn || stackifyLoggerThread == null) {
            return;
        }

        try {
            // Appends the stack trace after a " : " separator, so the thread receives one combined
            // string.
            msg += " : " + Log.getStackTraceString(e);
        }
        catch (Exception ex) {
            // keep msg unchanged
        }

        stackifyLoggerThread.log(msg);
    }

    public static void sendToStackify(String value) {
        sendToStackify("AndroidSDK", value);
    }

    /**
     * Ignores loggingOn and the logger thread. Each call builds its own client and blocks the
     * caller for up to 20 seconds to connect and 10 seconds per read, since both timeouts are in
     * milliseconds.
     */
    public static void sendToStackify(String key, String value) {
        // In test mode, log to console instead of sending
        if (testMode) {
            Log.d("SMBlog", key + ":" + value);
            return;
        }
        try {
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpPost post = new HttpPost();
            post.setHeader("Accept", "application/json; charset=UTF-8");
            post.setHeader("Accept-Language", "en-US,en;q=0.8");
            post.setURI(new URI(HostUrl));

            // Not used; the form-encoded NameValuePair list is sent instead
            StringEntity requestEntity = new StringEntity(value);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair(key, value));
            // Sends the pair as a form field; for example, key "AndroidSDK" with value "a b"
            // becomes AndroidSDK=a+b.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // send and ignore the response
            httpClient.execute(post);
            httpClient.getConnectionManager().shutdown();
        }
        catch (Exception ex) {
            // Failures are printed and swallowed, so callers never see an exception from this
            // method.
            ex.printStackTrace();
        }
    }
}

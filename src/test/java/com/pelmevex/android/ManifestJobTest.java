/*
 * Tests ManifestService.downloadManifest against a small HttpServer on a free local port that
 * answers /manifest/<appId>. The app id in the path picks the answer: "missing" gets 404, "broken"
 * gets cut-off JSON, and any other id gets a full manifest whose developer code is "code-" plus
 * the id. Every answer carries an X-Geo-Country-Name header.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmevex.android.network.ManifestService;
import com.pelmevex.android.service.PelmeVexService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestJobTest {
    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/manifest/", exchange -> {
            // The id is the rest of the path after /manifest/, so a request for /manifest/app1
            // gives app1.
            String appId = exchange.getRequestURI().getPath().substring("/manifest/".length());
            String body = "{\"date\":\"2026-12-24 10:00\",\"ttl\":600,\"version\":\"7\","
                    + "\"ad_source\":{\"source_type\":\"doubleclick\",\"ad_server_url\":\"http://127.0.0.1/ad\"},"
                    + "\"developer\":{\"id\":\"d1\",\"name\":\"Dev\",\"code\":\"code-" + appId + "\"},"
                    + "\"creatives\":[],\"assets\":[]}";
            // For "broken" only the opening of the JSON is sent, so parsing it must fail.
            byte[] bytes = (appId.equals("broken") ? "{\"date\":" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Geo-Country-Name", "Narnia");
            // The length sent in the headers matches the bytes written below.
            exchange.sendResponseHeaders(appId.equals("missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The base URL ends at /manifest. The code-app1 check shows that downloadManifest adds the
        // app id as the next part of the path.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAndReadsTheManifestOfTheApp() throws Exception {
        JSONObject json = ManifestService.downloadManifest(baseUrl, "app1", RuntimeEnvironment.getApplication());
        assertEquals("code-app1", json.getJSONObject("developer").getString("code"));
        // The country comes from the answer's header and is read into the service's address.
        assertEquals("Narnia", PelmeVexService.getAddress().country.name);
    }

    @Test
    public void anErrorAnswerABrokenBodyOrNoServerGivesNoManifest() {
        assertNull(ManifestService.downloadManifest(baseUrl, "missing", RuntimeEnvironment.getApplication()));
        assertNull(ManifestService.downloadManifest(baseUrl, "broken", RuntimeEnvironment.getApplication()));
        // Port 1 is expected to have nothing listening, so the connection fails and no manifest
        // comes back.
        assertNull(ManifestService.downloadManifest("http://127.0.0.1:1/manifest", "app1", RuntimeEnvironment.getApplication()));
    }
}

package com.pelmevex.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad server, which cannot be had: a small HTTP server on 127.0.0.1 that answers
 * from the files of a data folder (stubs/server/data) and records every request it receives.
 * "${server}" in a file becomes this server's URL and "${app}" the app id of the request.
 * <ul>
 * <li>/manifest/{app}: manifest-{app}.json, else manifest.json;</li>
 * <li>/ad/{zone}: ads/{zone}.html, .json or .xml, 404 when the zone has none;</li>
 * <li>/assets/{name}: assets/{name}, as it is unless it is a page;</li>
 * <li>/mediation: mediation.json (the status and VAST payload of a mediated ad);</li>
 * <li>/mobile.ads.example/init/{app}: init.json;</li>
 * <li>anything else (metrics, trackers, attribution, logging): recorded, answered 200 and empty.</li>
 * </ul>
 */
public class AdServer {
    private final HttpServer server;
    private final File data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Each request as "METHOD path?query" followed by " <- body" when it had one.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.length == 0 ? "" : " <- " + new String(body, StandardCharsets.UTF_8)));
        String[] parts = path.substring(1).split("/");
        String last = parts[parts.length - 1];
        File file = null;
        String type = "text/plain";
        switch (parts[0]) {
            case "manifest":
                file = new File(data, "manifest-" + last + ".json");
                file = file.isFile() ? file : new File(data, "manifest.json");
                type = "application/json";
                break;
            case "ad":
                for (String ext : new String[] {".html", ".json", ".xml"}) {
                    File candidate = new File(data, "ads/" + last + ext);
                    if (candidate.isFile()) {
                        file = candidate;
                        type = ext.equals(".html") ? "text/html" : ext.equals(".json") ? "application/json" : "text/xml";
                    }
                }
                break;
            case "assets":
                file = new File(data, "assets/" + last);
                type = last.endsWith(".html") ? "text/html" : "application/octet-stream";
                break;
            case "mediation":
                file = new File(data, "mediation.json");
                type = "application/json";
                break;
            case "mobile.ads.example":
                file = new File(data, "init.json");
                type = "application/json";
                break;
            default:
                answer(exchange, 200, type, new byte[0]);
                return;
        }
        if (file == null || !file.isFile()) {
            answer(exchange, 404, type, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        if (!type.equals("application/octet-stream")) {
            content = new String(content, StandardCharsets.UTF_8).replace("${server}", getUrl())
                    .replace("${app}", parts[0].equals("ad") ? "" : last).getBytes(StandardCharsets.UTF_8);
        }
        answer(exchange, 200, type, content);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}

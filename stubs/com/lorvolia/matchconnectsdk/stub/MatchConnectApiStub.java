/*
 * Keeps acquaintances in memory per application ID and host user ID, read from query parameters,
 * and answers every call with a JSON object. handle is synchronized, so requests are served one at
 * a time; a GET without user_id still lists acquaintances, while any other call without it gets
 * 400.
 */
package com.lorvolia.matchconnectsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the MatchConnect web API, which can't be had here. It keeps each application's and host user's
 * acquaintances in memory: POST /api/acquaintances adds one, GET /api/acquaintances lists them and
 * GET /api/acquaintances/check tells whether one was posted. A call without its credentials is refused (401).
 * It serves on a free port of this machine's loopback address only.
 */
public class MatchConnectApiStub implements HttpHandler {

    private final HttpServer server;
    private final Map<String, Set<String>> acquaintances = new HashMap<String, Set<String>>();

    public MatchConnectApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/acquaintances", this);
        server.start();
    }

    /** @return the base URL to point the SDK's setting at */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String userId = query.get("user_id");
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (query.get("application_id") == null || query.get("secret_key") == null || query.get("host_user_id") == null) {
                status = 401;
                answer.put("error", "missing credentials");
            } else {
                String owner = query.get("application_id") + "\n" + query.get("host_user_id");
                if (!acquaintances.containsKey(owner)) {
                    acquaintances.put(owner, new LinkedHashSet<String>());
                }
                Set<String> known = acquaintances.get(owner);
                if (call.equals("GET /api/acquaintances")) {
                    JSONArray list = new JSONArray();
                    for (String id : known) {
                        list.put(new JSONObject().put("id", id));
                    }
                    answer.put("acquaintances", list);
                } else if (userId == null) {
                    status = 400;
                    answer.put("error", "user_id missing");
                } else if (call.equals("POST /api/acquaintances")) {
                    known.add(userId);
                } else if (call.equals("GET /api/acquaintances/check")) {
                    answer.put("acquainted", known.contains(userId));
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

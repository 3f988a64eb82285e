/*
 * Stand-in for the app's dispatch backend (admin.dispatch.example, dispatch.example,
 * service-host.example and admin.service-host.example), which no machine here reaches. It is not
 * part of the app: the tests and the start run it in their own JVM, on 127.0.0.1:443, where
 * stubs/hosts sends the four names. It keeps a real in-memory list of notifications, newest first.
 */
package com.norraren.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchServer {

    private final HttpsServer server;
    private final List<JSONObject> notifications = new ArrayList<>();
    private int lastId = 0;

    private DispatchServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Serves on 127.0.0.1:443 with the key in the keystore that the test JVM also trusts
     * (javax.net.ssl.trustStore, made by the build for the four host names).
     */
    public static DispatchServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        DispatchServer dispatch = new DispatchServer(https);
        https.createContext("/", dispatch::handle);
        https.start();
        return dispatch;
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a notification under the next id, as the newest, and returns it. */
    public synchronized JSONObject add(String title, String body) throws JSONException {
        JSONObject item = new JSONObject().put("id", String.valueOf(++lastId)).put("title", title).put("body", body);
        notifications.add(0, item);
        return item;
    }

    private synchronized JSONArray newestFirst() {
        return new JSONArray(notifications);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            JSONObject ok = new JSONObject().put("success", true);
            if ("GET".equals(method) && "/api/notifications/live".equals(path)) {
                answer = ok.put("notifications", newestFirst()).toString();
            } else if ("GET".equals(method) && "/api/live-sync".equals(path)) {
                answer = ok.put("data", new JSONObject().put("notifications", newestFirst())).toString();
            } else if ("POST".equals(method) && "/api/notifications".equals(path)) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = ok.put("notification", add(request.optString("title"), request.optString("body"))).toString();
                status = 201;
            } else {
                status = 404;
                answer = "{\"success\":false,\"error\":\"Not found\"}";
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"success\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package com.ixlazo.api;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the app's API server, on this machine. It serves a folder of web bundles: each
 * bundle is a zip named by its configuration id ("7.zip", or "7-critical.zip" for a critical
 * one). GET /v4/api/applications/configuration/latest-version.json answers with the newest
 * bundle, and /bundles/NAME serves each file of the folder.
 *
 * Run: java -cp CLASSPATH com.ixlazo.api.ApiServer FOLDER [PORT]
 */
public class ApiServer {

    public static final String LATEST_VERSION_PATH = "/v4/api/applications/configuration/latest-version.json";

    private final HttpServer server;
    private final File folder;

    public ApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(LATEST_VERSION_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                latestVersion(exchange);
            }
        });
        server.createContext("/bundles/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(ApiServer.this.folder, new File(exchange.getRequestURI().getPath()).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.toByteArray(file) : new byte[0]);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static long configurationId(File file) {
        String digits = file.getName().split("[^0-9]", 2)[0];
        return file.getName().endsWith(".zip") && !digits.isEmpty() ? Long.parseLong(digits) : -1;
    }

    private void latestVersion(HttpExchange exchange) throws IOException {
        File newest = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (configurationId(file) >= 0 && (newest == null || configurationId(file) > configurationId(newest))) {
                newest = file;
            }
        }
        if (newest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        JsonObject version = new JsonObject();
        version.addProperty("configurationId", configurationId(newest));
        version.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bundles/" + newest.getName());
        version.addProperty("modificationTime", rfc822.format(new Date(newest.lastModified())));
        version.addProperty("critical", newest.getName().contains("critical"));
        version.addProperty("hash", Files.asByteSource(newest).hash(Hashing.sha256()).toString());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, version.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8787;
        new ApiServer(new File(args[0]), port);
        System.out.println("API server stand-in on http://localhost:" + port + " serving " + args[0]);
    }
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's sync service (https://sync.example/interface/v1.0/): HTTPS with a
 * self-signed certificate for sync.example (stubs/sync.jks). It keeps the rows stored per table
 * and device (the IMEI of each form body), answers lastSync with the highest stored id per table,
 * getSettings with the settings file it is started with, and optOut by dropping the device's rows.
 */
public class SyncStub {

    public static final String PREFIX = "/interface/v1.0/";

    protected final HttpsServer server;
    protected final String settingsFile;
    /** device -> table -> rows */
    protected final Map<String, Map<String, List<JSONObject>>> stored = new HashMap<>();

    public SyncStub(String host, int port, String keyStore, String settingsFile) throws Exception {
        this.settingsFile = settingsFile;
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, exchange -> {
            String answer;
            try {
                answer = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), form(exchange));
            } catch (JSONException e) {
                answer = "{\"success\":false,\"error\":\"" + e.getMessage().replace('"', '\'') + "\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    protected synchronized String answer(String function, Map<String, String> form) throws JSONException, IOException {
        String device = form.get("IMEI");
        switch (function) {
            case "sync/lastSync": {
                JSONObject last = new JSONObject();
                for (Map.Entry<String, List<JSONObject>> table : tables(device).entrySet()) {
                    long max = -1;
                    for (JSONObject row : table.getValue()) max = Math.max(max, row.getLong("id"));
                    if (max >= 0) last.put(table.getKey(), max);
                }
                return last.toString();
            }
            case "sync/getSettings":
                return new JSONObject().put("params",
                        new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8))).toString();
            case "sync/optOut":
                stored.remove(device);
                return "{\"success\":true}";
            default:
                String table = table(function);
                if (table == null || form.get("data") == null) {
                    return "{\"success\":false,\"error\":\"unknown function " + function + "\"}";
                }
                JSONArray rows = new JSONArray(form.get("data"));
                List<JSONObject> kept = tables(device).computeIfAbsent(table, t -> new ArrayList<>());
                for (int i = 0; i < rows.length(); i++) kept.add(rows.getJSONObject(i));
                return "{\"success\":true}";
        }
    }

    /** The table a store function fills, by the app's table names. */
    protected static String table(String function) {
        switch (function) {
            case "speedTest/store": return "speed_test";
            case "radio/store": return "radio_report";
            case "call/store": return "call";
            case "usage/store": return "usage";
            default: return null;
        }
    }

    protected Map<String, List<JSONObject>> tables(String device) {
        return stored.computeIfAbsent(String.valueOf(device), d -> new HashMap<>());
    }

    /** The rows stored for a device in a table. */
    public synchronized List<JSONObject> rows(String device, String table) {
        List<JSONObject> rows = stored.containsKey(device) ? stored.get(device).get(table) : null;
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    protected static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public void stop() {
        server.stop(0);
    }
}

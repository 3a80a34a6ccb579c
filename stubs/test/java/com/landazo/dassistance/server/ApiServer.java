// Stand-in for the app's API server: car catalogue, firmware versions and download, users and log uploads.
package com.landazo.dassistance.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the endpoints of ApiEndpoints on 127.0.0.1. The car catalogue and the firmware come from
 * server/catalogue.json and server/firmware.json on the classpath; users and log uploads are kept
 * in memory for the tests to read.
 */
public class ApiServer {
    private static final String[] USER_FIELDS = {"osVersion", "appVersion", "firmwareVersion", "deviceToken"};

    private final HttpServer http;
    private final JSONObject catalogue;
    private final String firmwareVersion;
    private final String firmwareName;
    private final byte[] firmware;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, List<JSONObject>> uploads = new HashMap<>();

    private ApiServer(int port) throws IOException, JSONException {
        catalogue = new JSONObject(new String(readResource("server/catalogue.json"), StandardCharsets.UTF_8));
        JSONObject fw = new JSONObject(new String(readResource("server/firmware.json"), StandardCharsets.UTF_8));
        firmwareVersion = fw.getString("version");
        firmwareName = fw.getString("file");
        firmware = readResource("server/" + firmwareName);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws IOException, JSONException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized List<JSONObject> uploads(String item) {
        List<JSONObject> list = uploads.get(item);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    public synchronized List<String> sids() {
        return new ArrayList<>(users.keySet());
    }

    public synchronized JSONObject user(String sid) {
        return users.get(sid);
    }

    public byte[] firmware() {
        return firmware.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        try {
            if (path.length == 2 && path[0].equals("firmware") && path[1].equals(firmwareName) && method.equals("GET")) {
                send(ex, 200, "application/octet-stream", firmware);
                return;
            }
            if (path.length < 2 || !path[0].equals("api")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = answer(method, path, method.equals("GET") ? null : readBody(ex), host(ex));
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returns the JSON answer for an /api/... request, or null when no endpoint matches. */
    private synchronized JSONObject answer(String method, String[] path, JSONObject body, String host) throws JSONException {
        JSONObject result = new JSONObject().put("result", "success");
        String route = method + " " + path[1] + (path.length > 2 ? "/*" : "");
        switch (route) {
            case "GET manufacturer": {
                JSONArray items = new JSONArray();
                JSONArray brands = catalogue.getJSONArray("brands");
                for (int i = 0; i < brands.length(); i++) {
                    items.put(new JSONArray().put(brands.getJSONObject(i).getString("code")).put(brands.getJSONObject(i).getString("name")));
                }
                return result.put("ver", catalogue.get("ver")).put("items", items);
            }
            case "GET carlist/*": {
                JSONArray items = new JSONArray();
                JSONArray brands = catalogue.getJSONArray("brands");
                for (int i = 0; i < brands.length(); i++) {
                    if (brands.getJSONObject(i).getString("code").equals(path[2])) {
                        items = brands.getJSONObject(i).getJSONArray("items");
                    }
                }
                return result.put("ver", catalogue.get("ver")).put("items", items);
            }
            case "GET versions":
                return result.put("firmware-version", firmwareVersion)
                        .put("firmware-url", "http://" + host + "/firmware/" + firmwareName)
                        .put("firmware-size", String.valueOf(firmware.length));
            case "POST users": {
                String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                users.put(sid, body.put("_id", sid));
                return result.put("token", sid);
            }
            case "GET users/*": {
                JSONObject user = users.get(path[2]);
                if (user == null) {
                    return new JSONObject().put("result", "fail");
                }
                result.put("_id", user.getString("_id"));
                for (String field : USER_FIELDS) {
                    if (user.has(field)) {
                        result.put(field, user.get(field));
                    }
                }
                return result;
            }
            case "PUT users/*": {
                JSONObject user = users.get(path[2]);
                if (user == null) {
                    return new JSONObject().put("result", "fail");
                }
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.put(key, body.get(key));
                }
                return result;
            }
            case "POST logs": {
                String item = body.getString("item");
                if (!uploads.containsKey(item)) {
                    uploads.put(item, new ArrayList<JSONObject>());
                }
                uploads.get(item).add(body);
                return result;
            }
            default:
                return null;
        }
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + port();
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream is = ApiServer.class.getClassLoader().getResourceAsStream(name);
        if (is == null) {
            throw new IOException("missing resource " + name);
        }
        return readAll(is);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        is.close();
        return baos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("ApiServer listening on 127.0.0.1:" + server.port());
    }
}

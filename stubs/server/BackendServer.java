/*
 * Stand-in for the app's back-end API (https://service.example/api/v1 cannot be had here): a small
 * HTTP server on this machine that keeps its state in memory and serves the calls the app makes,
 * GET /config, POST /app/register, GET /app/inbox, POST /app/reply, POST /app/read, POST /app/test
 * and GET /app/state, answering as the app reads them. A device is known by its X-Example-Device
 * header and, once registered, must show the key it was given. POST /admin/message (a message for
 * a device), /admin/config (app versions, links, poll minutes) and /admin/link (a device linked to
 * an account) let a run put input in. The app reaches it when the system property valrodex.api is
 * http://127.0.0.1:<port>/api/v1.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    /** What the server keeps of one device. */
    public static final class Device {
        public final String key = UUID.randomUUID().toString();
        public JSONObject registration;
        public boolean linked;
        public final List<JSONObject> inbox = new ArrayList<>();
        public final List<JSONObject> replies = new ArrayList<>();
        public final List<JSONObject> reads = new ArrayList<>();
        final Set<String> unreadChats = new LinkedHashSet<>();
        final Set<String> unreadNotices = new LinkedHashSet<>();
    }

    private final HttpServer http;
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final JSONObject app = new JSONObject();
    private int pollMinutes = 30;
    private int nextId = 1;

    private BackendServer(int port) throws IOException, JSONException {
        app.put("min", "3.0.0").put("latest", "3.0.1").put("update_url", "https://app.example/app");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) throws IOException, JSONException {
        return new BackendServer(port);
    }

    /** The address to give the app as valrodex.api. */
    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject answer = new JSONObject();
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/api/v1", "");
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            synchronized (this) {
                code = route(ex.getRequestMethod() + " " + path, ex, body, answer);
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private int route(String call, HttpExchange ex, JSONObject body, JSONObject answer) throws JSONException {
        if (call.equals("GET /config")) {
            answer.put("app", new JSONObject(app.toString()))
                    .put("tagline", "خرید و فروش بی‌واسطه")
                    .put("site", "https://app.example");
            return 200;
        }
        if (call.startsWith("POST /admin/")) {
            return admin(call.substring("POST /admin/".length()), body, answer);
        }
        String id = ex.getRequestHeaders().getFirst("X-Example-Device");
        if (id == null || id.isEmpty()) {
            answer.put("message", "دستگاه ناشناس است.");
            return 400;
        }
        Device d = devices.get(id);
        String key = ex.getRequestHeaders().getFirst("X-Example-Device-Key");
        if (d != null && d.registration != null && !d.key.equals(key)) {
            return 401;
        }
        if (call.equals("POST /app/register")) {
            d = devices.computeIfAbsent(id, k -> new Device());
            d.registration = body;
            answer.put("key", d.key).put("linked", d.linked).put("fcm", !body.optString("token").trim().isEmpty());
            return 200;
        }
        if (d == null || d.registration == null) {
            answer.put("message", "دستگاه ثبت نشده است.");
            return 404;
        }
        switch (call) {
            case "GET /app/inbox":
                answer.put("poll", pollMinutes).put("items", new JSONArray(d.inbox));
                d.inbox.clear();
                return 200;
            case "POST /app/reply":
                if (body.optLong("conv") <= 0 || body.optString("body").trim().isEmpty()) {
                    answer.put("message", "گفتگو پیدا نشد.");
                    return 400;
                }
                d.replies.add(body);
                return 200;
            case "POST /app/read":
                d.reads.add(body);
                d.unreadChats.remove(body.optString("conv"));
                d.unreadNotices.remove(body.optString("notice"));
                return 200;
            case "POST /app/test":
                if (!d.linked) {
                    return 401;
                }
                queue(d, new JSONObject().put("cat", "account").put("title", "اعلان آزمایشی")
                        .put("body", "اعلان‌ها درست کار می‌کنند."));
                answer.put("message", "اعلان آزمایشی فرستاده شد.");
                return 200;
            case "GET /app/state":
                answer.put("chat", d.unreadChats.size()).put("notices", d.unreadNotices.size());
                return 200;
            default:
                return 404;
        }
    }

    private int admin(String what, JSONObject body, JSONObject answer) throws JSONException {
        if (what.equals("config")) {
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (k.equals("poll")) {
                    pollMinutes = body.getInt(k);
                } else {
                    app.put(k, body.get(k));
                }
            }
            answer.put("app", app).put("poll", pollMinutes);
            return 200;
        }
        Device d = devices.get(body.optString("device"));
        if (d == null) {
            answer.put("message", "no such device");
            return 404;
        }
        if (what.equals("link")) {
            d.linked = body.optBoolean("linked", true);
            return 200;
        }
        if (what.equals("message")) {
            answer.put("id", queue(d, body.getJSONObject("item")));
            return 200;
        }
        return 404;
    }

    /** Queues an item for the device's inbox, with an id and a time if it has none, and counts it unread. */
    private String queue(Device d, JSONObject item) throws JSONException {
        if (!item.has("id")) {
            item.put("id", "m" + nextId++);
        }
        if (!item.has("ts")) {
            item.put("ts", System.currentTimeMillis() / 1000);
        }
        if (item.has("conv")) {
            d.unreadChats.add(item.getString("conv"));
        } else if (item.getString("id").startsWith("n")) {
            d.unreadNotices.add(item.getString("id").substring(1));
        }
        d.inbox.add(item);
        return item.getString("id");
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back-end stand-in at " + server.apiUrl());
    }
}

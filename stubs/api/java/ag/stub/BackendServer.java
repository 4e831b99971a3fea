// Stand-in for the app's backend (NOT the real service): a small loopback HTTP server written
// from the app's own calls. It answers the API under /v2/, the metrics calls under /metrics/,
// VAST ad documents under /vast/, a media clip under /media/ and read-only test state under
// /debug/, all computed from the seed (/ag/stub/seed.json) and from earlier calls.
package ag.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** Entry point and HTTP plumbing of the stand-in backend; binds 127.0.0.1 only. */
public final class BackendServer {
    public static final int DEFAULT_PORT = 18024;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    final Store store;
    private final List<Route> routes = new ArrayList<>();
    /** Faults a test sets through PATCH /debug/fault: path -> {status (0: answer as usual), delay ms}. */
    final Map<String, long[]> faults = new java.util.concurrent.ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::handle);
        store.register(this);
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) and returns it running. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer s = start(port);
        System.out.println("[stub-backend] stand-in backend listening on http://127.0.0.1:" + s.port()
                + "/v2/ (metrics /metrics/, ads /vast/, media /media/clip.mp4, debug /debug/state)");
    }

    // ---------------------------------------------------------------- routing

    interface Handler { Object run(Req r, String[] vars); }

    private static final class Route {
        final String method; final String[] pattern; final Handler h;
        Route(String method, String pattern, Handler h) { this.method = method; this.pattern = pattern.split("/"); this.h = h; }
        String[] match(String method, String[] seg) {
            if (!this.method.equals(method) || seg.length != pattern.length) return null;
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < seg.length; i++) {
                if (pattern[i].equals("*")) vars.add(seg[i]);
                else if (!pattern[i].equals(seg[i])) return null;
            }
            return vars.toArray(new String[0]);
        }
    }

    /** Registers a handler; "*" in the pattern matches one path segment and is passed in vars. */
    void on(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h)); }

    /** An error answered as the JSON body the app parses into its Message model. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** A non-JSON answer (media, XML, HTML, images). */
    static final class Raw {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Raw(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    /** One request: method, path segments (after the prefix), raw-tolerant query and body. */
    static final class Req {
        String method; String path; String[] seg; String base; String rawQuery;
        final Map<String, String> q = new LinkedHashMap<>();
        JsonElement body = JsonNull.INSTANCE;
        Map<String, List<String>> headers;

        JsonObject obj() { return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }

        /** A parameter from the query, else from a JSON/form body; null when absent. */
        String p(String k) {
            if (q.containsKey(k)) return q.get(k);
            JsonElement e = obj().get(k);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        String p(String k, String def) { String v = p(k); return v == null || v.isEmpty() ? def : v; }
        long l(String k, long def) {
            String v = p(k);
            try { return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return def; }
        }
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        Object out;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.headers = ex.getRequestHeaders();
            r.base = "http://127.0.0.1:" + port();             // absolute URLs follow the port the server really has
            r.path = ex.getRequestURI().getRawPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            parseQuery(r.rawQuery, r.q);
            parseBody(ex, r);
            long[] fault = faults.get(r.path);
            if (fault != null) {
                try { Thread.sleep(fault[1]); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                if (fault[0] > 0) throw new ApiError((int) fault[0], "debug_fault", "Fault set by /debug/fault");
            }
            out = dispatch(r);
        } catch (ApiError e) {
            out = error(e.status, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = error(500, "internal_error", String.valueOf(e));
        }
        send(ex, r, out);
    }

    private Object dispatch(Req r) {
        String p = r.path == null ? "/" : r.path;
        String prefix;
        if (p.startsWith("/v2/")) prefix = "/v2/";
        else if (p.startsWith("/metrics/")) prefix = "/metrics/";
        else if (p.startsWith("/vast/")) prefix = "/vast/";
        else if (p.startsWith("/media/")) prefix = "/media/";
        else if (p.startsWith("/debug/")) prefix = "/debug/";
        else if (p.startsWith("/pay/")) prefix = "/pay/";
        else throw new ApiError(404, "not_found", "Unknown path " + p);
        String rest = p.substring(prefix.length());
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        List<String> seg = new ArrayList<>();
        seg.add(prefix.substring(1, prefix.length() - 1));
        for (String s : rest.split("/")) if (!s.isEmpty()) seg.add(decode(s));
        r.seg = seg.toArray(new String[0]);
        boolean known = false;
        for (Route route : routes) {
            String[] vars = route.match(r.method, r.seg);
            if (vars != null) {
                synchronized (store) { return route.h.run(r, vars); }
            }
            if (route.match(route.method, r.seg) != null) known = true;
        }
        if (known) throw new ApiError(405, "method_not_allowed", r.method + " not allowed on " + p);
        throw new ApiError(404, "not_found", "Unknown path " + p);
    }

    /** The error body the app parses as its Message: error.message, errorCode / error_code, status_code. */
    static JsonObject error(int status, String code, String message) {
        JsonObject err = J.o("message", message, "code", code);
        JsonObject o = J.o("error", err, "errorCode", code, "error_code", code, "status_code", status);
        o.addProperty("__status", status);
        return o;
    }

    private static void send(HttpExchange ex, Req r, Object out) throws IOException {
        Raw raw;
        if (out instanceof Raw) raw = (Raw) out;
        else {
            JsonElement je = out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out);
            int status = 200;
            if (je.isJsonObject() && je.getAsJsonObject().has("__status")) {
                status = je.getAsJsonObject().remove("__status").getAsInt();
            }
            raw = new Raw(status, "application/json; charset=utf-8", GSON.toJson(je));
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        for (Map.Entry<String, String> h : raw.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean head = "HEAD".equals(r.method);
        ex.sendResponseHeaders(raw.status, head || raw.body.length == 0 ? -1 : raw.body.length);
        if (!head && raw.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(raw.body); }
        ex.close();
    }

    // ---------------------------------------------------------------- parsing

    static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Parses a query tolerantly: params may arrive raw (not URL-encoded), so bad escapes are kept as is. */
    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            try { k = URLDecoder.decode(k, StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { }
            try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { }
            into.put(k, v);
        }
    }

    private static void parseBody(HttpExchange ex, Req r) throws IOException {
        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            data = bo.toByteArray();
        }
        if (data.length == 0) return;
        String text = new String(data, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(r.header("Content-Type")).toLowerCase();
        if (type.contains("json") || text.startsWith("{") || text.startsWith("[")) {
            try { r.body = JsonParser.parseString(text); return; } catch (RuntimeException ignored) { }
        }
        JsonObject o = new JsonObject();
        if (type.contains("multipart/")) {
            // multipart form: take the plain name="..." parts as strings
            for (String part : text.split("--[^\\r\\n]*\\r?\\n")) {
                int n = part.indexOf("name=\""), sep = part.indexOf("\r\n\r\n");
                if (n < 0 || sep < 0) continue;
                String name = part.substring(n + 6, part.indexOf('"', n + 6));
                o.addProperty(name, part.substring(sep + 4).replaceAll("\\r?\\n$", ""));
            }
        } else {
            Map<String, String> m = new LinkedHashMap<>();
            parseQuery(text, m);
            m.forEach(o::addProperty);
        }
        r.body = o;
    }

    /** Small JSON builders shared by the stand-in's files. */
    static final class J {
        static JsonElement v(Object x) {
            if (x == null) return JsonNull.INSTANCE;
            if (x instanceof JsonElement) return (JsonElement) x;
            if (x instanceof String) return new JsonPrimitive((String) x);
            if (x instanceof Number) return new JsonPrimitive((Number) x);
            if (x instanceof Boolean) return new JsonPrimitive((Boolean) x);
            if (x instanceof Iterable) { JsonArray a = new JsonArray(); for (Object e : (Iterable<?>) x) a.add(v(e)); return a; }
            return GSON.toJsonTree(x);
        }
        static JsonObject o(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], v(kv[i + 1]));
            return o;
        }
        static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
        static long l(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsLong(); }
        static double d(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
        static boolean b(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
        static JsonArray a(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray(); }
        static List<Long> ids(JsonObject o, String k) { List<Long> r = new ArrayList<>(); for (JsonElement e : a(o, k)) r.add(e.getAsLong()); return r; }
        static JsonObject copy(JsonObject o) { return o.deepCopy(); }
    }
}

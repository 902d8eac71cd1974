/*
 * Stand-in for the app's API server (hosts api, api1, api2, link under .service.example): serves
 * a content folder over HTTPS and keeps what the app sends. JDK only, run from source:
 *
 *   java stubs/server/ApiServer.java <contentDir> <port> <keystore> [adminPort]
 *
 * The key store (password changeit) comes from tools/stub-host.sh. With adminPort, the /_stub/
 * paths are also served over plain HTTP on 127.0.0.1:adminPort. HTTP/1.1, one request per
 * connection.
 *
 * App requests (any host that reaches the port; the query never picks the file):
 *   GET, HEAD  the file <contentDir><path>, or <path>.json, <path>.xml, <path>/index.json, e.g.
 *              /apps/FRVBDN/setup from apps/FRVBDN/setup.json; a resource the app stored with
 *              PUT/POST is answered from the store; a deleted path answers 404; JSON files leave
 *              out the array entries whose "url" names a deleted path (a deleted note drops from
 *              its list)
 *   POST       to a JSON content file: each {"k": v} of the body sets "value" of the objects
 *              with "key": "k" (settings), later GETs see the change, the answer is the updated
 *              file; to another content file: that file is the answer; elsewhere (metrics, play
 *              tracking, ...): the body is kept under the path and echoed
 *   PUT        keeps the body under the path
 *   DELETE     forgets the path (200, or 204 when nothing was there)
 * Every request is logged: seq, time, method, host, path, query, headers, body (text), status
 * (0 when the connection was dropped).
 *
 * Test switches (JSON bodies), all under /_stub/:
 *   GET    /_stub/ping                     "ok"
 *   GET    /_stub/requests[?path=P&method=M&since=N]  the log as a JSON array (path: a prefix;
 *                                          since: only seq > N)
 *   DELETE /_stub/requests                 clears the log
 *   GET    /_stub/stored                   the stored resources, path -> body
 *   POST   /_stub/rule {path, prefix?, method?, host?, status, headers?, body?, contentType?,
 *                       times?, delayMs?}   answer matching requests so, newest rule first
 *                                          (status 0 drops the connection; times: how often,
 *                                          default for ever; contentType "": no Content-Type)
 *   DELETE /_stub/rules                    removes all rules
 *   POST   /_stub/auth {path, prefix?, loginPath, status?, headers?}
 *                                          the path answers status (401) with the headers until
 *                                          a request to loginPath has arrived
 *   DELETE /_stub/auth                     removes the auth switches
 *   POST   /_stub/down {"on":true|false}   close the HTTPS port: connections are refused, as
 *                                          from an unreachable server (the /_stub/ paths stay
 *                                          on the admin port)
 *   POST   /_stub/reset                    clears log, store, switches; reloads the content rules
 *   POST   /_stub/content  body: a folder  serves another content folder (and resets)
 *   POST   /_stub/stop                     ends the server
 * A content folder may hold _stub/rules.json, a JSON array of rules loaded at start and reset
 * (e.g. short links: HEAD answered with X-Sap-Short-Url, then a redirect to a SAP link).
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    private Path content;
    private final List<Map<String, Object>> log = new ArrayList<>();
    private final Map<String, byte[]> stored = new LinkedHashMap<>();
    private final Map<String, String> storedTypes = new LinkedHashMap<>();
    private final Map<String, byte[]> docs = new LinkedHashMap<>();
    private final List<String> deleted = new ArrayList<>();
    private final List<Map<String, Object>> rules = new ArrayList<>();
    private final List<Map<String, Object>> auths = new ArrayList<>();
    private boolean down;
    private SSLContext ssl;
    private int port;
    private ServerSocket listener;
    private int seq;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java ApiServer.java <contentDir> <port> <keystore> [adminPort]");
            System.exit(2);
        }
        ApiServer server = new ApiServer();
        server.content = Paths.get(args[0]).toAbsolutePath().normalize();
        server.reset();

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[2])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server.ssl = ssl;
        server.port = Integer.parseInt(args[1]);
        server.listen();
        if (args.length > 3) {
            server.serve(new ServerSocket(Integer.parseInt(args[3]), 50, InetAddress.getLoopbackAddress()));
        }
        System.out.println("ApiServer: serving " + server.content + " on port " + args[1]
                + (args.length > 3 ? ", admin http port " + args[3] : ""));
    }

    /**
     * Accepts connections on its own thread, one thread per connection, one request per
     * connection ("Connection: close"). Written on sockets rather than com.sun.net.httpserver,
     * because that one rewrites response header names (X-Sap-Short-Url goes out as
     * X-sap-short-url) and the app looks some headers up by their exact names.
     */
    private void serve(ServerSocket socket) {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    Thread w = new Thread(() -> handle(c));
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /** Opens the HTTPS port (again, after "down"). */
    private synchronized void listen() throws IOException {
        if (listener != null && !listener.isClosed()) return;
        ServerSocket socket = ssl.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(System.getenv().getOrDefault("STUB_HOST_IP", "127.0.0.1"), port), 50);
        listener = socket;
        serve(socket);
    }

    /**
     * "down": the HTTPS port is closed, so connections are refused as from an unreachable server;
     * up again it reopens. Requests already accepted are dropped unanswered.
     */
    private synchronized void setDown(boolean on) throws IOException {
        down = on;
        if (on && listener != null) {
            listener.close();
        } else if (!on && ssl != null) {
            listen();
        }
    }

    private void handle(Socket c) {
        Exchange ex = null;
        try {
            c.setSoTimeout(30000);
            ex = Exchange.read(c);
            if (ex == null) return;
            if (ex.rawPath.startsWith("/_stub/")) {
                control(ex, ex.rawPath.substring("/_stub/".length()));
            } else {
                app(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (ex != null && !ex.sent) send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
            } catch (Exception ignored) {
            }
        } finally {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One request read from a connection, and whether an answer went out. */
    static final class Exchange {
        String method;
        String rawPath;
        String rawQuery;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> lower = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        OutputStream out;
        boolean sent;

        static Exchange read(Socket c) throws IOException {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = line(in);
            if (line == null || line.isEmpty()) return null;
            String[] parts = line.split(" ");
            Exchange ex = new Exchange();
            ex.method = parts[0].toUpperCase();
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            ex.rawPath = q < 0 ? target : target.substring(0, q);
            ex.rawQuery = q < 0 ? null : target.substring(q + 1);
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int i = h.indexOf(':');
                if (i <= 0) continue;
                String name = h.substring(0, i).trim();
                String value = h.substring(i + 1).trim();
                ex.headers.merge(name, value, (a, b) -> a + "," + b);
                ex.lower.merge(name, value, (a, b) -> a + "," + b);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(ex.lower.get("Transfer-Encoding"))) {
                for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                        size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    body.write(in.readNBytes(size));
                    line(in);
                }
                for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) { }
            } else if (ex.lower.get("Content-Length") != null) {
                body.write(in.readNBytes(Integer.parseInt(ex.lower.get("Content-Length"))));
            }
            ex.body = body.toByteArray();
            ex.out = c.getOutputStream();
            return ex;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1 && ch != '\n') {
                if (ch != '\r') b.write(ch);
            }
            if (ch == -1 && b.size() == 0) return null;
            return b.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /** One request of the app: log it, then answer from the switches, the store or the files. */
    private void app(Exchange ex) throws Exception {
        String method = ex.method;
        String path = URLDecoder.decode(ex.rawPath, StandardCharsets.UTF_8);
        String query = ex.rawQuery;
        String host = ex.lower.get("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        byte[] body = ex.body;

        Map<String, Object> entry = new LinkedHashMap<>();
        Map<String, Object> headers = new LinkedHashMap<>(ex.headers);
        Map<String, Object> rule;
        Map<String, Object> auth;
        boolean isDown;
        synchronized (this) {
            entry.put("seq", ++seq);
            entry.put("time", System.currentTimeMillis());
            entry.put("method", method);
            entry.put("host", host);
            entry.put("path", path);
            entry.put("query", query);
            entry.put("headers", headers);
            entry.put("body", body.length > 0 ? new String(body, StandardCharsets.UTF_8) : null);
            log.add(entry);
            // a request to a login path opens the paths it guards
            for (Map<String, Object> a : auths) {
                if (path.equals(a.get("loginPath"))) {
                    a.put("loggedIn", true);
                }
            }
            isDown = down;
            rule = isDown ? null : takeRule(method, host, path);
            auth = isDown || rule != null ? null : blockingAuth(path);
        }
        System.out.println("ApiServer: " + method + " " + host + path + (query != null ? "?" + query : ""));

        if (isDown) {
            status(entry, 0);
            return;
        }
        if (rule != null) {
            answerRule(ex, entry, rule);
            return;
        }
        if (auth != null) {
            int status = num(auth.get("status"), 401);
            status(entry, status);
            send(ex, status, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8),
                    map(auth.get("headers")));
            return;
        }

        switch (method) {
            case "GET":
            case "HEAD": {
                byte[] data;
                String type;
                synchronized (this) {
                    data = stored.get(path);
                    type = storedTypes.get(path);
                    if (data == null && deleted.contains(path)) {
                        status(entry, 404);
                        send(ex, 404, "application/json", "{\"error\":\"deleted\"}".getBytes(StandardCharsets.UTF_8), null);
                        return;
                    }
                }
                if (data == null) {
                    Path file = findFile(path);
                    if (file == null) {
                        status(entry, 404);
                        send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
                        return;
                    }
                    data = document(path, file);
                    type = contentType(file.getFileName().toString());
                }
                status(entry, 200);
                send(ex, 200, type, data, null);
                return;
            }
            case "POST": {
                // to a JSON content file: {"k": v} sets "value" of the objects with "key": k,
                // and the updated document is the answer; elsewhere the body is kept
                Path file = findFile(path);
                Object values = parseOrNull(body);
                if (file != null && file.getFileName().toString().endsWith(".json")) {
                    byte[] doc;
                    synchronized (this) {
                        Object json = Json.parse(new String(document(path, file), StandardCharsets.UTF_8));
                        if (values instanceof Map) {
                            setValues(json, map(values));
                        }
                        doc = Json.write(json).getBytes(StandardCharsets.UTF_8);
                        docs.put(path, doc);
                    }
                    status(entry, 200);
                    send(ex, 200, contentType(file.getFileName().toString()), doc, null);
                    return;
                }
                if (file != null) {
                    status(entry, 200);
                    send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file), null);
                    return;
                }
                // fall through: kept like a PUT
            }
            case "PUT": {
                String type = ex.lower.get("Content-Type");
                synchronized (this) {
                    stored.put(path, body);
                    storedTypes.put(path, type != null ? type : "application/octet-stream");
                    deleted.remove(path);
                }
                status(entry, 200);
                send(ex, 200, type != null ? type : "application/json", body, null);
                return;
            }
            case "DELETE": {
                boolean known;
                synchronized (this) {
                    known = stored.remove(path) != null | findFile(path) != null;
                    storedTypes.remove(path);
                    docs.remove(path);
                    if (!deleted.contains(path)) {
                        deleted.add(path);
                    }
                }
                // deleting something never stored still succeeds, as an idempotent DELETE
                status(entry, known ? 200 : 204);
                send(ex, known ? 200 : 204, "application/json", known ? "{}".getBytes(StandardCharsets.UTF_8) : null, null);
                return;
            }
            default:
                status(entry, 405);
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /**
     * A content file as served now: its updated copy after POSTs, and for JSON without the array
     * entries that point ("url") at a resource deleted since.
     */
    private synchronized byte[] document(String path, Path file) throws IOException {
        byte[] data = docs.containsKey(path) ? docs.get(path) : Files.readAllBytes(file);
        if (deleted.isEmpty() || !file.getFileName().toString().endsWith(".json")) {
            return data;
        }
        Object json = Json.parse(new String(data, StandardCharsets.UTF_8));
        return dropDeleted(json) ? Json.write(json).getBytes(StandardCharsets.UTF_8) : data;
    }

    /** Removes array entries that refer to a deleted path; true if any went. */
    private boolean dropDeleted(Object json) {
        boolean changed = false;
        if (json instanceof List) {
            List<?> list = (List<?>) json;
            for (int k = list.size() - 1; k >= 0; k--) {
                if (refersToDeleted(list.get(k))) {
                    list.remove(k);
                    changed = true;
                } else {
                    changed |= dropDeleted(list.get(k));
                }
            }
        } else if (json instanceof Map) {
            for (Object v : ((Map<?, ?>) json).values()) {
                changed |= dropDeleted(v);
            }
        }
        return changed;
    }

    private boolean refersToDeleted(Object json) {
        if (json instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                if ("url".equals(e.getKey()) && e.getValue() instanceof String && deleted.contains(urlPath((String) e.getValue()))) {
                    return true;
                }
                if (e.getValue() instanceof Map && refersToDeleted(e.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String urlPath(String url) {
        try {
            return new java.net.URI(url).getPath();
        } catch (Exception e) {
            return url;
        }
    }

    /** Sets "value" in every object whose "key" is one of the given keys. */
    private static void setValues(Object json, Map<String, Object> values) {
        if (json instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) json;
            if (m.get("key") instanceof String && values.containsKey(m.get("key"))) {
                m.put("value", values.get(m.get("key")));
            }
            for (Object v : m.values()) setValues(v, values);
        } else if (json instanceof List) {
            for (Object v : (List<?>) json) setValues(v, values);
        }
    }

    private static Object parseOrNull(byte[] body) {
        try {
            return body.length > 0 ? Json.parse(new String(body, StandardCharsets.UTF_8)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void status(Map<String, Object> entry, int status) {
        entry.put("status", status);
    }

    private void answerRule(Exchange ex, Map<String, Object> entry, Map<String, Object> rule) throws Exception {
        int delay = num(rule.get("delayMs"), 0);
        if (delay > 0) {
            Thread.sleep(delay);
        }
        int status = num(rule.get("status"), 200);
        status(entry, status);
        if (status == 0) {
            // close without an answer: the client sees a broken connection
            return;
        }
        Object body = rule.get("body");
        String type = rule.get("contentType") != null ? (String) rule.get("contentType") : "application/json";
        send(ex, status, type, body != null ? String.valueOf(body).getBytes(StandardCharsets.UTF_8) : null, map(rule.get("headers")));
    }

    /** The first rule that matches; counts down its "times". Caller holds the lock. */
    private Map<String, Object> takeRule(String method, String host, String path) {
        for (Map<String, Object> r : rules) {
            if (r.get("method") != null && !method.equalsIgnoreCase((String) r.get("method"))) continue;
            if (r.get("host") != null && !((String) r.get("host")).equalsIgnoreCase(host)) continue;
            if (!matches(r, path)) continue;
            int times = num(r.get("times"), -1);
            if (times == 0) continue;
            if (times > 0) r.put("times", times - 1);
            return r;
        }
        return null;
    }

    /** The auth switch that still guards this path. Caller holds the lock. */
    private Map<String, Object> blockingAuth(String path) {
        for (Map<String, Object> a : auths) {
            if (!Boolean.TRUE.equals(a.get("loggedIn")) && matches(a, path)) {
                return a;
            }
        }
        return null;
    }

    private static boolean matches(Map<String, Object> r, String path) {
        String p = (String) r.get("path");
        if (p == null) return true;
        return Boolean.TRUE.equals(r.get("prefix")) ? path.startsWith(p) : path.equals(p);
    }

    private void control(Exchange ex, String what) throws Exception {
        String method = ex.method;
        String body = new String(ex.body, StandardCharsets.UTF_8).trim();
        Map<String, String> q = queryMap(ex.rawQuery);
        String answer;
        synchronized (this) {
            switch (what) {
                case "ping":
                    answer = "\"ok\"";
                    break;
                case "requests":
                    if (method.equals("DELETE")) {
                        log.clear();
                        answer = "{}";
                    } else {
                        List<Object> out = new ArrayList<>();
                        int since = q.containsKey("since") ? Integer.parseInt(q.get("since")) : 0;
                        for (Map<String, Object> e : log) {
                            if (q.containsKey("path") && !((String) e.get("path")).startsWith(q.get("path"))) continue;
                            if (q.containsKey("method") && !q.get("method").equalsIgnoreCase((String) e.get("method"))) continue;
                            if ((Integer) e.get("seq") <= since) continue;
                            out.add(e);
                        }
                        answer = Json.write(out);
                    }
                    break;
                case "stored": {
                    Map<String, Object> out = new LinkedHashMap<>();
                    for (Map.Entry<String, byte[]> e : stored.entrySet()) {
                        out.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                    }
                    answer = Json.write(out);
                    break;
                }
                case "rule":
                    rules.add(0, map(Json.parse(body)));
                    answer = "{}";
                    break;
                case "rules":
                    rules.clear();
                    answer = "{}";
                    break;
                case "auth":
                    if (method.equals("DELETE")) {
                        auths.clear();
                    } else {
                        auths.add(map(Json.parse(body)));
                    }
                    answer = "{}";
                    break;
                case "down":
                    setDown(Boolean.TRUE.equals(map(Json.parse(body)).get("on")));
                    answer = "{}";
                    break;
                case "reset":
                    reset();
                    answer = "{}";
                    break;
                case "content":
                    content = Paths.get(body).toAbsolutePath().normalize();
                    reset();
                    answer = "{}";
                    break;
                case "stop":
                    send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), null);
                    System.out.println("ApiServer: stopped");
                    System.exit(0);
                    return;
                default:
                    send(ex, 404, "text/plain", ("no switch " + what).getBytes(StandardCharsets.UTF_8), null);
                    return;
            }
        }
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8), null);
    }

    private synchronized void reset() throws IOException {
        log.clear();
        stored.clear();
        storedTypes.clear();
        docs.clear();
        deleted.clear();
        rules.clear();
        auths.clear();
        setDown(false);
        Path file = content.resolve("_stub/rules.json");
        if (Files.isRegularFile(file)) {
            for (Object r : (List<?>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
                rules.add(map(r));
            }
        }
    }

    /** The content file for a request path, or null. Paths never leave the content folder. */
    private Path findFile(String path) {
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.startsWith("_stub")) return null;
        for (String candidate : new String[] {rel, rel + ".json", rel + ".xml", rel + "/index.json"}) {
            if (candidate.isEmpty()) continue;
            Path p = content.resolve(candidate).normalize();
            if (p.startsWith(content) && Files.isRegularFile(p)) {
                return p;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m3u8")) return "application/x-mpegURL";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(Exchange ex, int status, String type, byte[] body, Map<String, Object> headers) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        if (type != null && !type.isEmpty()) h.put("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, Object> e : headers.entrySet()) {
                h.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        boolean noBody = body == null || status == 204 || status == 304;
        if (!noBody) h.put("Content-Length", Integer.toString(body.length));
        else if (status != 204 && status != 304) h.put("Content-Length", "0");
        h.put("Connection", "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (Map.Entry<String, String> e : h.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        head.append("\r\n");
        ex.out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody && !"HEAD".equals(ex.method)) {
            ex.out.write(body);
        }
        ex.out.flush();
        ex.sent = true;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    private static Map<String, String> queryMap(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            out.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static int num(Object o, int dflt) {
        return o instanceof Number ? ((Number) o).intValue() : dflt;
    }

    /** A small JSON reader and writer: objects become LinkedHashMaps, arrays Lists, numbers Doubles or Longs. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + start);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, v);
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                quote(b, String.valueOf(o));
            }
        }

        private static void quote(StringBuilder b, String v) {
            b.append('"');
            for (int k = 0; k < v.length(); k++) {
                char c = v.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}

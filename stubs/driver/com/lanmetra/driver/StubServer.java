/*
 * Runs the ApiServer script as a child Java process that serves the content folder over HTTPS on
 * port 443, and controls it through /_stub/ calls on a loopback admin port chosen at start; every
 * public method goes through call(), which turns any status of 400 or more into an IOException.
 */
package com.lanmetra.driver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops the API server stand-in (stubs/server/ApiServer.java) as its own process on
 * port 443, and talks to its /_stub/ switches over plain HTTP on a loopback admin port.
 * For tests and the device driver:
 *
 * <pre>
 *   StubServer server = StubServer.start("stubs/server/content");
 *   ... run the app ...
 *   List&lt;Map&lt;String, Object&gt;&gt; posts = server.requests("/metrics");
 *   server.stop();
 * </pre>
 *
 * Each request of the log is a map with seq, time, method, host, path, query, headers (a map),
 * body (text or null) and status (0 = dropped). The JVM needs the hosts file and trust store of
 * tools/stub-host.sh (the pom's surefire argLine passes them); start() runs that script when its
 * files are missing.
 */
public class StubServer {
    private static final String HOST_DIR = "target/stub-host";

    private final Process process;
    private final int adminPort;

    private StubServer(Process process, int adminPort) {
        this.process = process;
        this.adminPort = adminPort;
    }

    /** Starts a server for the content folder and waits until it answers. */
    public static StubServer start(String contentDir) throws IOException, InterruptedException {
        if (!new File(HOST_DIR, "server.jks").isFile() || !new File(HOST_DIR, "hosts").isFile()) {
            Process p = new ProcessBuilder("bash", "tools/stub-host.sh").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("tools/stub-host.sh failed");
            }
        }
        int adminPort;
        try (ServerSocket free = new ServerSocket(0)) {
            adminPort = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "stubs/server/ApiServer.java",
                new File(contentDir).getAbsolutePath(), "443", HOST_DIR + "/server.jks", Integer.toString(adminPort));
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(HOST_DIR, "server.log")));
        Process process = pb.start();
        StubServer server = new StubServer(process, adminPort);

        // Polls ping every 200 ms for up to 60 seconds, and fails at once with the exit code if
        // the child process dies; the shutdown hook that kills the process when the JVM exits is
        // added only after the first answer.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                server.call("GET", "ping", null);
                break;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    throw new IOException("ApiServer ended with " + process.exitValue() + " (port 443 in use?), see "
                            + HOST_DIR + "/server.log");
                }
                if (System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IOException("ApiServer did not answer, see " + HOST_DIR + "/server.log");
                }
                Thread.sleep(200);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return server;
    }

    /** Ends the server process. */
    public void stop() throws InterruptedException {
        try {
            call("POST", "stop", "");
        } catch (IOException ignored) {
            // it may close before answering
        }
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroy();
            process.waitFor();
        }
    }

    /** Every request the app made, oldest first. */
    public List<Map<String, Object>> requests() throws IOException {
        return parseList(call("GET", "requests", null));
    }

    /** The requests whose path starts with the prefix. */
    public List<Map<String, Object>> requests(String pathPrefix) throws IOException {
        return parseList(call("GET", "requests?path=" + java.net.URLEncoder.encode(pathPrefix, "UTF-8"), null));
    }

    /** The number of requests logged so far. */
    public int requestCount() throws IOException {
        return requests().size();
    }

    /**
     * Waits (really, the app's HTTP runs on its own threads) for a request of the method (null:
     * any) whose path starts with the prefix, and returns it, or null after the timeout.
     */
    public Map<String, Object> awaitRequest(String method, String pathPrefix, long timeoutMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 50 ms; the body runs once even with a timeout of zero or less, and the
        // earliest matching request in the log is returned.
        do {
            for (Map<String, Object> r : requests(pathPrefix)) {
                if (method == null || method.equalsIgnoreCase((String) r.get("method"))) {
                    return r;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void clearRequests() throws IOException {
        call("DELETE", "requests", null);
    }

    /** What the app stored with PUT/POST, path to body. */
    public Map<String, Object> stored() throws IOException {
        return new Gson().fromJson(call("GET", "stored", null), new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * Adds an answer rule, e.g. {"method":"HEAD","path":"/s/x","status":200,
     * "headers":{"X-Sap-Short-Url":"https://..."}}, or {"host":"api.service.example","path":"/apps/",
     * "prefix":true,"status":500,"times":1}. Status 0 drops the connection.
     */
    public void rule(String json) throws IOException {
        call("POST", "rule", json);
    }

    public void clearRules() throws IOException {
        call("DELETE", "rules", null);
    }

    /**
     * Makes a path answer 401 (or "status") until a request to loginPath arrives, e.g.
     * {"path":"/feeds/secure.json","loginPath":"/auth/login","headers":{"sap_login_provider_ids":"church"}}.
     */
    public void auth(String json) throws IOException {
        call("POST", "auth", json);
    }

    public void clearAuth() throws IOException {
        call("DELETE", "auth", null);
    }

    /** With true, the HTTPS port is closed: connections are refused, as from an unreachable server. */
    public void down(boolean on) throws IOException {
        call("POST", "down", "{\"on\":" + on + "}");
    }

    /** Clears the log, the stored resources and the switches. */
    public void reset() throws IOException {
        call("POST", "reset", "");
    }

    /** Serves another content folder (and resets). */
    public void content(String contentDir) throws IOException {
        call("POST", "content", new File(contentDir).getAbsolutePath());
    }

    /** Posts a JSON body to any switch, /_stub/&lt;name&gt;, and returns the answer. */
    public String control(String name, String json) throws IOException {
        return call("POST", name, json);
    }

    private String call(String method, String what, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + adminPort + "/_stub/" + what).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        if (body != null) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String answer = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
        c.disconnect();
        if (status >= 400) {
            throw new IOException("/_stub/" + what + ": " + status + " " + answer);
        }
        return answer;
    }

    private static List<Map<String, Object>> parseList(String json) {
        List<Map<String, Object>> list = new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
        return list != null ? list : new ArrayList<Map<String, Object>>();
    }
}

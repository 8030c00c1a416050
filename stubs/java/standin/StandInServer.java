/*
 * Stand-in for the servers the code talks to and that can't be had here: the stat SDK's
 * report/update server (form posts p, k, content = gzip+Base64 JSON), the ad server (activation
 * with an encrypted 'c' field and its CRC32 'r', ad events), the A/B-test server (experiments for
 * an app key, control parameters under /su/index.php), the anti-spam config, upload, error-report
 * and patch servers, and the watcher server (p=msdk). A JDK HttpServer on loopback and a free
 * port: it decodes and keeps what the clients send and answers from the data a run or test gives
 * it. Runs and tests point the clients' address settings at url(...).
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements Closeable {

    /** One request as the server received it, with what it answered. */
    public static final class Received {
        public final String method, path, query;
        /** Header names in lower case, first value. */
        public final Map<String, String> headers;
        /** Query-string parameters, URL-decoded. */
        public final Map<String, String> params;
        /** Form fields of the body, URL-decoded (empty when the body is no form). */
        public final Map<String, String> form;
        public final byte[] body;
        /** Payloads decoded from the body: each form 'content' (Base64, gunzipped when gzip), or a plain text body. */
        public final List<String> decoded;
        public final int status;
        public final String reply;

        Received(String method, String path, String query, Map<String, String> headers, Map<String, String> params,
                 Map<String, String> form, byte[] body, List<String> decoded, int status, String reply) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.params = params;
            this.form = form;
            this.body = body;
            this.decoded = decoded;
            this.status = status;
            this.reply = reply;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status
                    + (form.isEmpty() ? "" : " form" + form.keySet()) + (decoded.isEmpty() ? "" : " " + decoded);
        }
    }

    /**
     * Takes cv whether quoted or bare: both "cv":"2" and "cv":2 give 2.
     */
    private static final Pattern CV = Pattern.compile("\"cv\"\\s*:\\s*\"?([^\",}\\s]*)");

    private final HttpServer server;
    private final ExecutorService executor;
    private Certificate certificate;
    /**
     * All mutable state below is guarded by this, shared by handler threads and the test thread.
     */
    private final List<Received> received = new ArrayList<>();
    private final Map<String, byte[]> served = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, String> abTests = new HashMap<>();
    private String abControl;
    private String holmesConfig;
    private int cloudNum;

    private StandInServer(HttpServer server) {
        this.server = server;
        // Daemon threads, so a server that is never closed does not keep the JVM running.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port. */
    public static StandInServer start() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /** Starts an HTTPS server on a free loopback port, with a self-signed certificate made by the JDK's keytool. */
    public static StandInServer startHttps() throws Exception {
        // A temp file is made and replaced by a directory of that name to get a unique directory.
        File dir = File.createTempFile("standin", "");
        dir.delete();
        dir.mkdirs();
        File store = new File(dir, "server.p12");
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so keytool cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        // The store file is only needed until the key store is loaded.
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers, so clients are not asked for certificates.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer s = new StandInServer(https);
        s.certificate = keyStore.getCertificate("server");
        return s;
    }

    /** The HTTPS server's certificate (null for plain HTTP). */
    public Certificate certificate() {
        return certificate;
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        // Interrupts handlers still running.
        executor.shutdownNow();
    }

    /** GET and POST on path answer this body (a control config, patch info, ...). */
    public synchronized void serve(String path, String body) {
        // Served data wins over built-in answers and the checks for a valid body, but not over
        // fail().
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** GET and POST on path answer these bytes (a patch file, ...). */
    public synchronized void serve(String path, byte[] body) {
        served.put(path, body);
    }

    /** Experiments for appKey: a JSON array of tests, or the whole data object {testList, tests}. */
    public synchronized void abTests(String appKey, String testsJson) {
        String json = testsJson.trim();
        // A bare array is wrapped: [t1,t2] becomes {"tests":[t1,t2]}.
        abTests.put(appKey, json.startsWith("[") ? "{\"tests\":" + json + "}" : json);
    }

    /** A/B control parameters: the 'd' object, e.g. {"cv":"2","c":{"g":{"t":24,"ab_tui":120,"ab_tmr":3}}}. */
    public synchronized void abControl(String json) {
        abControl = json.trim();
    }

    /** The anti-spam cloud config; each call is a new config version (cloud_num). */
    public synchronized void holmesConfig(String configJson) {
        holmesConfig = configJson;
        // The first call gives version 1, the second 2, and so on.
        cloudNum++;
    }

    /** The next times requests on path answer status. */
    public synchronized void fail(String path, int status, int times) {
        // Each request on path uses up one of times; after that normal answers resume. A later
        // call replaces the count.
        failures.put(path, new int[]{status, times});
    }

    public synchronized List<Received> received() {
        // A copy, so callers can iterate while handlers keep adding.
        return new ArrayList<>(received);
    }

    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits for the first request on path; null when none came within timeoutMs. */
    public synchronized Received await(String path, long timeoutMs) throws InterruptedException {
        // Also returns a request that came before the call. wait releases the lock and handle's
        // notifyAll wakes it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // Any wakeup loops back to search again, and the time left is recomputed.
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                // Only the first value is kept. Names are lower-cased so lookups such as
                // content-type work whatever the client's casing.
                headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            Map<String, String> params = parseForm(query);
            String text = new String(body, StandardCharsets.UTF_8);
            String type = headers.getOrDefault("content-type", "");
            // A body shaped like key=... counts as a form even without the form content type.
            Map<String, String> form = type.contains("x-www-form-urlencoded") || text.matches("(?s)[A-Za-z0-9_.$-]+=.*")
                    ? parseForm(text) : new LinkedHashMap<>();
            List<String> decoded = new ArrayList<>();
            boolean valid = true;
            // A content field must decode and be a JSON object, or the request gets a 400 unless a
            // failure or served data applies. The payload is kept even when it is not JSON.
            if (form.containsKey("content")) {
                String payload = decode(form.get("content"));
                valid = payload != null && payload.trim().startsWith("{");
                if (payload != null) {
                    decoded.add(payload);
                }
            } else if (form.isEmpty() && body.length > 0) {
                decoded.add(text);
            }
            int status = 200;
            byte[] reply;
            // Order matters: failure, then served data, then validity, then the built-in answer.
            // Recording happens under the same lock await waits on.
            synchronized (this) {
                int[] failure = failures.get(path);
                if (failure != null && failure[1] > 0) {
                    // The count is decremented in the array held by the map.
                    failure[1]--;
                    status = failure[0];
                    reply = new byte[0];
                } else if (served.containsKey(path)) {
                    reply = served.get(path);
                } else if (!valid || !crcMatches(form)) {
                    status = 400;
                    reply = new byte[0];
                } else {
                    reply = answer(path, params, form).getBytes(StandardCharsets.UTF_8);
                }
                // Failed and rejected requests are recorded too.
                received.add(new Received(method, path, query, Collections.unmodifiableMap(headers),
                        Collections.unmodifiableMap(params), Collections.unmodifiableMap(form), body,
                        Collections.unmodifiableList(decoded), status, new String(reply, StandardCharsets.UTF_8)));
                notifyAll();
            }
            Headers out = exchange.getResponseHeaders();
            out.set("Content-Type", reply.length > 0 && reply[0] == '{' ? "application/json; charset=utf-8" : "application/octet-stream");
            // -1 sends no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(reply);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** What the server answers a request that no served data or failure covers. */
    private String answer(String path, Map<String, String> params, Map<String, String> form) {
        // Form fields override query parameters of the same name.
        Map<String, String> all = new HashMap<>(params);
        all.putAll(form);
        if (all.containsKey("cloudnum") || all.containsKey("gorganization")) {
            // anti-spam cloud config: code 0 with the config Base64 in data, 3 when the client holds
            // this version already, 2 when there is no config for it
            if (holmesConfig == null) {
                return "{\"code\":2}";
            }
            // A missing or non-numeric cloudnum counts as 0. After two configs cloudNum is 2:
            // cloudnum=2 gets code 3, cloudnum=1 gets the config.
            if (parseInt(all.get("cloudnum")) >= cloudNum) {
                return "{\"code\":3,\"cloud_num\":" + cloudNum + "}";
            }
            String data = Base64.getEncoder().encodeToString(holmesConfig.getBytes(StandardCharsets.UTF_8));
            return "{\"code\":0,\"data\":\"" + data + "\",\"cloud_num\":" + cloudNum + "}";
        }
        // Checked after the cloud config, so a holmes post carrying cloudnum gets the config
        // answer.
        if ("holmes".equals(form.get("p"))) {
            // anti-spam upload: the content is kept, the answer carries an id issued for it
            return "{\"code\":0,\"id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
        }
        if (path.endsWith("/su/index.php")) {
            // A/B control: {"d": control} unless the client already holds that control version
            if (abControl == null) {
                return "{}";
            }
            Matcher m = CV.matcher(abControl);
            // With control {"cv":"2",...}, a request with ?cv=2 gets {}. A control without cv is
            // always sent.
            if (m.find() && m.group(1).equals(params.get("cv"))) {
                return "{}";
            }
            return "{\"d\":" + abControl + "}";
        }
        // An empty form separates the experiments request from posts that carry appkey in the
        // query.
        if (params.containsKey("appkey") && form.isEmpty()) {
            // A/B experiments for the requesting app key
            String data = abTests.get(params.get("appkey"));
            if (data == null) {
                return "{\"success\":false,\"errorMsg\":\"no experiments for appkey\"}";
            }
            return "{\"success\":true,\"data\":" + data + "}";
        }
        // report, ad event, activation, watcher and error report: the 200 the clients check
        return "";
    }

    /** The activation's r is the CRC32 of its (encrypted, kept raw) c. */
    private static boolean crcMatches(Map<String, String> form) {
        // Requests without both fields pass.
        if (!form.containsKey("c") || !form.containsKey("r")) {
            return true;
        }
        CRC32 crc = new CRC32();
        // The CRC covers the UTF-8 bytes of c's Base64 text with '+' restored. r must be the
        // unsigned decimal value, 0 to 4294967295, with no sign or leading zeros.
        crc.update(base64Text(form.get("c")).getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue()).equals(form.get("r"));
    }

    /** Base64, gunzipped when it holds gzip, as UTF-8 text; null when it does not decode. */
    private static String decode(String value) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64Text(value));
            // 1f 8b is the gzip magic number. Anything else is taken as plain bytes.
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    bytes = out.toByteArray();
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The clients put Base64 into forms unescaped, so form decoding reads its '+' as ' '. */
    private static String base64Text(String value) {
        // Applied after URL decoding, so a real space in a value cannot survive.
        return value.replace(' ', '+');
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value. With duplicate keys the last
            // one wins.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // A malformed % escape keeps the raw pair.
                map.put(key, value);
            }
        }
        return map;
    }

    private static int parseInt(String s) {
        try {
            // A null or non-numeric value gives 0.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

/*
 * Backend stand-in (stubs/): a small replacement for the app's own server, which cannot be had
 * here. It answers, over HTTPS on this machine only, the three calls the app makes:
 *  - POST of a location (BbTrackerService.send) to any path: the JSON body is kept and printed as
 *    one line "location <n> <body>";
 *  - GET /api/drivers/offer-ping (BbTrackerService.pingOffers): {"top":[open offers]};
 *  - GET /api/notify/ping?s=&m= (BbNotifyJob.poll): {"maxS","maxM","support":[...],"msgs":[...]}
 *    with the items whose id is above the cursors.
 * Offers, support replies and messages come from a JSON data file, read anew on each request:
 *   {"offers":[{"c","from","to","price","km"}],"support":[{"id","text"}],"msgs":[{"id","text"}]}
 * Tokens are given at start as token[:role] (role driver when absent); another token gets 401, and
 * a token whose role is not driver gets 403 on the driver calls (location and offer-ping).
 *
 * Run: java stubs/BackendStub.java <data.json> <token>[,<token>...] <keystore.p12> [port]
 * It makes a new key for localhost into keystore.p12 (password changeit) with the JDK's keytool,
 * and prints "listening https://localhost:<port>" once it serves. A JVM trusts it with
 * -Djavax.net.ssl.trustStore=<keystore.p12> -Djavax.net.ssl.trustStorePassword=changeit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, String> roles = new HashMap<>();
    private static final List<String> reports = new ArrayList<>();
    private static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        for (String t : args[1].split(",")) {
            String[] tr = t.split(":", 2);
            roles.put(tr[0], tr.length > 1 ? tr[1] : "driver");
        }
        File keys = new File(args[2]);
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("listening https://localhost:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String role = auth != null && auth.startsWith("Bearer ") ? roles.get(auth.substring(7)) : null;
            String path = ex.getRequestURI().getPath();
            boolean driverCall = "POST".equals(ex.getRequestMethod()) || path.equals("/api/drivers/offer-ping");
            if (role == null) { reply(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            if (driverCall && !role.equals("driver")) { reply(ex, 403, "{\"error\":\"forbidden\"}"); return; }
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (reports) {
                    reports.add(body);
                    System.out.println("location " + reports.size() + " " + body);
                }
                reply(ex, 200, "{\"ok\":true}");
                return;
            }
            Map<String, Object> held = (Map<String, Object>) new Json(Files.readString(data)).value();
            Map<String, Object> out = new LinkedHashMap<>();
            if (path.equals("/api/drivers/offer-ping")) {
                out.put("top", held.getOrDefault("offers", List.of()));
            } else if (path.equals("/api/notify/ping")) {
                Map<String, String> q = new HashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) for (String kv : query.split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(p[0], p.length > 1 ? p[1] : "");
                }
                newer(held, "support", "maxS", Long.parseLong(q.getOrDefault("s", "0")), out);
                newer(held, "msgs", "maxM", Long.parseLong(q.getOrDefault("m", "0")), out);
            } else {
                reply(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            reply(ex, 200, Json.write(out));
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"bad_request\"}");
        }
    }

    /** Puts the newest id of the held list under maxKey and its items above the cursor under key. */
    private static void newer(Map<String, Object> held, String key, String maxKey, long cursor, Map<String, Object> out) {
        long max = 0;
        List<Object> items = new ArrayList<>();
        for (Object o : (List<Object>) held.getOrDefault(key, List.of())) {
            long id = ((Number) ((Map<String, Object>) o).get("id")).longValue();
            max = Math.max(max, id);
            if (id > cursor) items.add(o);
        }
        out.put(maxKey, max);
        out.put(key, items);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** Reads and writes the JSON of the data file and the answers: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String k = string();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            return w.contains(".") || w.contains("e") || w.contains("E") ? (Number) Double.valueOf(w) : (Number) Long.valueOf(w);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<?>) v) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(o));
                }
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}

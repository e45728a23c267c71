/*
 * STAND-IN for the site's backend (the API under https://cradmin.e-shops.jp/gate2 and
 * https://cradmin-world.e-shops.jp/gate2/<language>), which can't be had here. It listens on
 * 127.0.0.1:443 with the self-signed certificate in stubs/backend.p12 for both host names;
 * stubs/backend-hosts maps both names to 127.0.0.1 (see pom.xml's backend.args). It records each
 * request (host, path, form fields, Cookie, User-Agent) for the start and the tests to read and
 * answers every post. The push route .../push-notice/get-url/ answers with the URL of the site page
 * that the posted notice data names in "move_path" (on the same host and language), or "" if none.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteBackend {
    private static final String PUSH_MOVE_URL_ROUTE = "/sm/crayon/push-notice/get-url/";

    /** One request as the site received it. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> form;
        public final String cookie;
        public final String userAgent;

        Request(String host, String path, Map<String, String> form, String cookie, String userAgent) {
            this.host = host;
            this.path = path;
            this.form = form;
            this.cookie = cookie;
            this.userAgent = userAgent;
        }

        @Override
        public String toString() {
            return "POST https://" + host + path + " " + form + " Cookie=" + cookie + " User-Agent=" + userAgent;
        }
    }

    private static SiteBackend running;

    private final List<Request> received = new ArrayList<>();

    private SiteBackend() {
    }

    /** Starts the backend once for this JVM; later calls return the running one. */
    public static synchronized SiteBackend start() throws Exception {
        if (running != null) return running;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        SiteBackend backend = new SiteBackend();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form;
            try (InputStream body = exchange.getRequestBody()) {
                form = parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            Request request = new Request(host == null ? "" : host.replaceFirst(":\\d+$", ""), path, form,
                    exchange.getRequestHeaders().getFirst("Cookie"),
                    exchange.getRequestHeaders().getFirst("User-Agent"));
            String answer = path.endsWith(PUSH_MOVE_URL_ROUTE) ? moveUrl(request) : "{\"result\":\"ok\"}";
            backend.record(request);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        running = backend;
        return backend;
    }

    /** The site page that the notice data names, on the host and language of the request. */
    private static String moveUrl(Request request) {
        String notice = request.form.get("notice_data");
        if (notice == null) return "";
        try {
            String movePath = new JSONObject(notice).optString("move_path");
            if (movePath.isEmpty()) return "";
            String base = request.path.substring(0, request.path.length() - PUSH_MOVE_URL_ROUTE.length());
            return "https://" + request.host + base + "/" + movePath.replaceFirst("^/", "");
        } catch (JSONException e) {
            return "";
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    /** The app posts some fields unencoded: a value that isn't URL-encoded is kept as sent. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private synchronized void record(Request request) {
        received.add(request);
        notifyAll();
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    /** Waits up to timeoutMillis for count requests whose path ends with pathEnd; returns those received. */
    public synchronized List<Request> await(String pathEnd, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Request> matching = new ArrayList<>();
            for (Request request : received) {
                if (request.path.endsWith(pathEnd)) matching.add(request);
            }
            long left = end - System.currentTimeMillis();
            if (matching.size() >= count || left <= 0) return matching;
            wait(left);
        }
    }
}

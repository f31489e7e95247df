package loopback;

/*
 * PART OF THE STAND-INS in stubs/ (tile server, geocoder, sync server): what each of them is as a
 * server. Each listens on a free loopback port, and while it runs a system property names its base
 * URL, which points the app's code at it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LoopbackServer {
    private final String property;
    private final String basePath;
    private HttpServer server;

    /** [property] names the base URL while the server runs; [basePath] ends it (starts and ends with "/"). */
    protected LoopbackServer(String property, String basePath) {
        this.property = property;
        this.basePath = basePath;
    }

    /** Starts on a free loopback port and points the property at it. */
    protected final void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(property, baseUrl());
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
    }

    public void stop() {
        server.stop(0);
        if (baseUrl().equals(System.getProperty(property))) System.clearProperty(property);
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The parameters of a query string, their names in lower case. */
    protected static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}

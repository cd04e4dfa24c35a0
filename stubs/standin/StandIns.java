/*
 * One local HTTP server for the outside servers this app talks to and that can't be had here: the
 * app's backend (Backend), the ad SDK's ad server (AdServer) and Twitter's API (TwitterApi). It
 * listens on the host and port of the app's settings (src/main/assets/config.properties) and
 * serves the images in stubs/data/images. Tests and the start example start it in-process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class StandIns {
    private static StandIns running;

    public final Backend backend;
    public final AdServer adServer;
    public final TwitterApi twitter;
    /** While set, every request is answered 503, as by a server that is down. */
    public volatile boolean down;
    /** Each request as "METHOD path?query", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private StandIns(Properties config) throws IOException {
        String host = config.getProperty("hostname");
        int port = Integer.parseInt(config.getProperty("port"));
        String root = "http://" + host + ":" + port;
        backend = new Backend(config, root);
        adServer = new AdServer(root);
        Properties twitter4j = new Properties();
        try (InputStream in = StandIns.class.getResourceAsStream("/twitter4j.properties")) {
            twitter4j.load(in);
        }
        twitter = new TwitterApi(root, twitter4j);
        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-ins once per process on the app's settings, and answers them. */
    public static synchronized StandIns start() throws IOException {
        if (running == null) {
            Properties config = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
                config.load(in);
            }
            running = new StandIns(config);
        }
        return running;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            String raw = x.getRequestURI().getRawQuery();
            Map<String, String> query = Backend.form(raw == null ? "" : raw);
            String body = new String(read(x.getRequestBody()), StandardCharsets.UTF_8);
            if (down) {
                send(x, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                InputStream image = StandIns.class.getResourceAsStream("/stubdata" + path);
                if (image != null) {
                    send(x, 200, "image/png", read(image));
                    return;
                }
            } else if (backend.handle(x, path, query, body) || adServer.handle(x, path, query)
                    || twitter.handle(x, path, query)) {
                return;
            }
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}

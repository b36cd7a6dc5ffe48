/*
 * Stand-in for the backend that the config's <domain> names (that server can't be had).
 * A small HTTP server on loopback: GET/HEAD serve files from <folder> (downloads), POST/PUT store
 * the request body under <folder> at the request path (uploads) and answer with what was done;
 * a GET of a path it doesn't have answers 404.
 * Run: java stubs/backend/BackendServer.java <folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BackendServer {
    public static void main(String[] args) throws Exception {
        final File root = new File(args[0]).getCanonicalFile();
        root.mkdirs();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(root, exchange);
            } catch (Exception ex) {
                reply(exchange, 500, ("error: " + ex).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("backend stand-in serving " + root + " on 127.0.0.1:" + port);
    }

    static void handle(File root, HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").replaceFirst("^/+", "");
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            reply(exchange, 403, "outside the folder".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println(method + " /" + path + (exchange.getRequestHeaders().containsKey("id") ? " (with user token)" : ""));
        if (method.equals("POST") || method.equals("PUT")) {
            file.getParentFile().mkdirs();
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            String did = "{\"did\":\"stored\",\"path\":\"" + path + "\",\"bytes\":" + file.length() + "}";
            reply(exchange, 200, did.getBytes(StandardCharsets.UTF_8));
        } else if (file.isFile()) {
            reply(exchange, 200, method.equals("HEAD") ? null : Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, ("not found: /" + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

/*
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers every request, GET or POST, with the file of the same path under its folder
 * (stubs/appserver/www), and keeps what it is sent. The string resources that name the server's
 * URLs point at it.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppServer {
    public static final int PORT = 8765;
    private static HttpServer server;
    private static File root = new File("stubs/appserver/www");
    /** Every request received, as "METHOD /path body". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private AppServer() {
    }

    /**
     * Starts the server once per process; later calls do nothing. While another process holds the
     * port, it waits for it, up to ten minutes.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException busy) {
                if (tries == 1200) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", AppServer::handle);
        server.start();
    }

    /** Serves the files of another folder instead, e.g. one a test prepared. */
    public static void setRoot(File folder) {
        root = folder;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        received.add(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, "index");
        }
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] reply = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}

// Stand-in for the promotion web services and their images (not a defect): those servers
// can't be had, so a small local HTTP server answers every request with the file at the
// request's path under a folder; the JVM's proxy properties send the app's fixed URLs here.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebStandIn {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;

    private WebStandIn(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "WebStandIn");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server for the files under folder and points the JVM's HTTP proxy at it. */
    public static WebStandIn start(File folder) throws IOException {
        WebStandIn web = new WebStandIn(folder);
        web.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        System.clearProperty("http.nonProxyHosts");
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and clears the proxy properties that start() set. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            InputStream body = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            while (body.read(buffer) != -1) {
                // the request body is read and discarded
            }
            File file = fileFor(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private File fileFor(String path) throws IOException {
        if (path == null || path.contains("..")) {
            return null;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        if (name.endsWith(".php") || name.endsWith(".json") || name.endsWith(".txt")
                || name.endsWith(".html")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }
}

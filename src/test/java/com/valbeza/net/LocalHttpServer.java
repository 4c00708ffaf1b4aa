package com.valbeza.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on a free port of 127.0.0.1 that keeps each request it gets. A path holding
 * "missing" is answered 404, one holding "error" gets a page titled "Upload error".
 */
public class LocalHttpServer implements HttpHandler {

    /**
     * handle runs on server threads while the test thread reads the list, so a copy-on-write list
     * is used.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public LocalHttpServer() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Waits up to ten seconds for the number of requests to reach count.
     */
    public void awaitRequests(int count) throws InterruptedException {
        // Returns quietly if the count is never reached, so callers still have to check
        // requests.size().
        for (int i = 0; i < 100 && requests.size() < count; i++)
            Thread.sleep(100);
    }

    public void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read to its end (-1) before the answer is sent.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                body.write(buffer, 0, n);
            String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri + "\n" + body.toString("UTF-8"));
            // Both checks test the whole URI string, query included, so "error" or "missing"
            // anywhere in it changes the reply.
            byte[] page = ("<html><head><title>" + (uri.contains("error") ? "Upload error" : "Thanks")
                    + "</title></head></html>\n").getBytes("UTF-8");
            // Giving page.length as the length sends a fixed-length body rather than a chunked
            // one.
            exchange.sendResponseHeaders(uri.contains("missing") ? 404 : 200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        } catch (Exception e) {
            // A failure is recorded as an entry, so tests see it in requests instead of losing it.
            requests.add("failed: " + e);
        }
    }
}

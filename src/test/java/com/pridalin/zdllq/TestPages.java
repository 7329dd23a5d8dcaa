package com.pridalin.zdllq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pages for tests, served on 127.0.0.1; records each request as "METHOD path?query body". */
public class TestPages implements HttpHandler {
    private final HttpServer server;
    /**
     * Path to body: filled by page and file, read by handle on the server's threads.
     */
    private final Map<String, String> pages = new HashMap<String, String>();
    private final Map<String, String> types = new HashMap<String, String>();
    /**
     * A synchronized list, since handle adds to it from server threads while tests read its size
     * and entries.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public TestPages() throws IOException {
        // Port 0 lets the OS choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Serves html at path (text/html; charset=UTF-8) and returns its full URL. */
    public String page(String path, String html) {
        pages.put(path, html);
        // Registering the same path again replaces its body.
        return url(path);
    }

    /** Serves body at path with the given Content-Type and returns its full URL. */
    public String file(String path, String contentType, String body) {
        types.put(path, contentType);
        // The type is stored first; the body then goes in through page.
        return page(path, body);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The request body is read fully before logging; read returns -1 at the end, which ends
        // the loop.
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String query = ex.getRequestURI().getRawQuery();
        // For example "POST /f?x=1 a=b": the method, the path, "?query" if any, then the body
        // after a space if it is not empty.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query)
                + (body.size() > 0 ? " " + body.toString("UTF-8") : ""));
        String html = pages.get(ex.getRequestURI().getPath());
        byte[] data = (html == null ? "<html><body>not found</body></html>" : html).getBytes("UTF-8");
        String type = types.get(ex.getRequestURI().getPath());
        ex.getResponseHeaders().set("Content-Type", type == null ? "text/html; charset=UTF-8" : type);
        // The length is the byte count of the UTF-8 data, so responses here are never chunked.
        ex.sendResponseHeaders(html == null ? 404 : 200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}

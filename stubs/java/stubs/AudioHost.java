// Stand-in for the audio host that the playlist names (see the class comment and README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the audio host that the playlist's URLs name, which can't be had here: an HTTP
 * server on this machine serving the files of a folder, whatever host a request names. A folder
 * is answered with a listing of it as text/html, a missing file with 404. The device points the
 * JVM's HTTP proxy at it, so the URLs stay as they are written.
 */
public final class AudioHost {
    private final File folder;
    private final HttpServer server;

    public AudioHost(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        byte[] body;
        if (!file.toPath().startsWith(folder.toPath()) || !file.exists()) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, body.length);
        } else if (file.isDirectory()) {
            StringBuilder page = new StringBuilder("<html><body><ul>");
            for (String name : file.list()) {
                page.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");
            }
            body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the viewer library's content service: answers contents/&lt;id&gt; with the file
 * &lt;id&gt;.json of its folder, "{base}" in it standing for its own address, and serves the
 * folder's other files, such as the faces and thumbnails that the JSON names. Unknown ids and
 * files get 404.
 * Run: java -cp target/test-classes standin.ContentServer [port] [folder]
 */
public class ContentServer {
    private final HttpServer server;

    public ContentServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.startsWith("/contents/")) {
                        File json = new File(folder, path.substring("/contents/".length()) + ".json");
                        send(exchange, json, "http://localhost:" + getPort() + "/");
                    } else {
                        send(exchange, new File(folder, path), null);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Sends the file; with a base, as JSON with "{base}" replaced by it.
     */
    private static void send(HttpExchange exchange, File file, String base) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (base != null) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        new ContentServer(port, folder).start();
        System.out.println("content server on http://localhost:" + port + "/ serving " + folder);
    }
}

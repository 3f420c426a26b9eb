// Stand-in for the collector backend that the SDK posts its batches to: the plainest JDK HTTP server
// on loopback. It prints each request under /v1/observe/events/ (its path, its config header and its
// body, a line each) and answers 200; given CONFIG_FILE, a request that carries the config header gets
// that file (an SdkConfig JSON) as its answer. Not part of the SDK's build.
//
//     java stubs/collector/Collector.java PORT [CONFIG_FILE]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Collector {
    private static final String EVENTS_PATH = "/v1/observe/events/";
    private static final String CONFIG_HEADER = "X-Solralio-Observe-Config";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] config = args.length > 1 ? Files.readAllBytes(Path.of(args[1])) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, config));
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, byte[] config) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!path.startsWith(EVENTS_PATH)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new byte[0]);
            return;
        }
        String header = exchange.getRequestHeaders().getFirst(CONFIG_HEADER);
        synchronized (Collector.class) {
            System.out.println("path: " + path);
            System.out.println("config header: " + header);
            System.out.println("body: " + new String(body, StandardCharsets.UTF_8));
        }
        reply(exchange, 200, header != null && config != null ? config : new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

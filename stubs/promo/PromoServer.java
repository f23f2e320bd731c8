/*
 * Stand-in for the promo server behind GamePromo's fixed PROMO_URL: serves the promo text on 127.0.0.1
 * and points the JVM's HTTP proxy at it, so the code's URL stays.
 */
package promo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PromoServer {
    private static final Path PROMO_FILE = Path.of("stubs/promo/promo_coinsvszombies_android.txt");
    /** What the server answers; null answers 404. */
    public static volatile String text;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        text = Files.readString(PROMO_FILE);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = text;
                byte[] bytes = body == null ? new byte[0] : body.getBytes();
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }
}

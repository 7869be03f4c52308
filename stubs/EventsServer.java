// Stand-in for the events API, which can't be reached here: serves an events file over HTTPS on
// 127.0.0.1:443, or 404 without it, with the key pair that the build makes (javax.net.ssl.keyStore).
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class EventsServer {
    public static HttpsServer start(Path eventsFile) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/events", exchange -> {
            if (Files.exists(eventsFile)) {
                byte[] body = Files.readAllBytes(eventsFile);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}

// Stands in for the HTTP host that loads the application, written for this project's runs on the
// JDK's com.sun.net.httpserver server.
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.swagger.ApiProducerContext;
import org.braledex.opendj.rest2ldap.HdapHttpApplication;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;

/**
 * Serves {@link HdapHttpApplication} on 127.0.0.1 as its host would: starts the application, hands
 * every request under {@code /hdap/} to the handler that {@code start()} returns, with the path
 * after {@code /hdap/} as the remaining URI of a router context, and stops the application on
 * shutdown. Other paths get 404. Settings (system properties): {@code http.port} (default 8080);
 * with {@code https.port}, {@code https.keyStore} and {@code https.keyStorePassword} all set,
 * HTTPS is served too.
 */
public final class HttpHostStandIn {

    private static final String PREFIX = "/hdap";

    private HttpHostStandIn() {
        // Only main.
    }

    /**
     * Starts the application and the servers.
     *
     * @param args not used
     * @throws Exception when the application or a server cannot start
     */
    public static void main(String[] args) throws Exception {
        HdapHttpApplication application = new HdapHttpApplication();
        Handler handler = application.start();
        List<HttpServer> servers = new ArrayList<>();
        servers.add(HttpServer.create(address(Integer.getInteger("http.port", 8080)), 0));
        String httpsPort = System.getProperty("https.port");
        String keyStore = System.getProperty("https.keyStore");
        String password = System.getProperty("https.keyStorePassword");
        if (httpsPort != null && keyStore != null && password != null) {
            HttpsServer https = HttpsServer.create(address(Integer.parseInt(httpsPort)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(keyStore), password.toCharArray())));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.createContext("/", exchange -> serve(exchange, application, handler));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            String scheme = server instanceof HttpsServer ? "https" : "http";
            System.out.println("Serving " + scheme + "://127.0.0.1:" + server.getAddress().getPort() + PREFIX + "/");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.forEach(server -> server.stop(0));
            application.stop();
        }));
    }

    private static InetSocketAddress address(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    private static SSLContext sslContext(Path file, char[] password) throws IOException, GeneralSecurityException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".p12") || name.endsWith(".pfx") ? "PKCS12"
                : name.endsWith(".jks") ? "JKS" : KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange, HdapHttpApplication application, Handler handler)
            throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            if (!path.equals(PREFIX) && !path.startsWith(PREFIX + "/")) {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = new Request().setMethod(exchange.getRequestMethod()).setUri(uri);
            exchange.getRequestHeaders().forEach((name, values) ->
                    values.forEach(value -> request.getHeaders().add(name, value)));
            request.getEntity().setBytes(exchange.getRequestBody().readAllBytes());
            Context context = new ClientContext(new RootContext(),
                    exchange.getRemoteAddress().getAddress().getHostAddress(), exchange instanceof HttpsExchange);
            // The binding reads the resource path from the rest of the path, as a host's router leaves it.
            String rest = path.length() > PREFIX.length() ? path.substring(PREFIX.length() + 1) : "";
            context = new UriRouterContext(context, PREFIX.substring(1), rest, Map.of());
            context = new ApiProducerContext(context, application.getApiProducer());
            Response response = handler.handle(context, request).getOrThrow();
            for (String name : response.getHeaders().keySet()) {
                response.getHeaders().get(name).forEach(value -> exchange.getResponseHeaders().add(name, value));
            }
            send(exchange, response.getStatus().getCode(), response.getEntity().getBytes());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

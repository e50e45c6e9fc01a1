// Stand-in for the game's servers at https://*.example: one HTTPS server on 127.0.0.1:443.
package net.torbetec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's servers that the code names at fixed {@code https://*.example}
 * addresses: the cloud and its login page (cloud.example, sync.example: {@link StandInCloud}) and
 * the file hosts (downloads.example for game-data parts, the app update feed and APK and scout
 * movies; dl.event-feed.example for event and gift feeds; dl.content.example for content;
 * dl.offline-server.example, saves.offline-server.example and dl.creator-mirror.example for
 * creator content: {@link StandInFiles}).
 *
 * <p>One HTTPS server on 127.0.0.1:443 answers them all and dispatches by the Host header. The
 * JVM under test reaches it through a hosts file ({@code -Djdk.net.hosts.file}, every host above
 * to 127.0.0.1) and trusts its self-signed certificate ({@code -Djavax.net.ssl.trustStore}); the
 * same key store (password "standin", made by keytool at build time with a SAN entry per host)
 * is the server's key. The code's URLs stay as they are.
 *
 * <p>Run on its own (as root, for port 443):
 * {@code java -cp target/classes net.torbetec.standin.StandInServers target/standin.jks [files-dir]},
 * where files-dir holds {@code <host>/<path>} files to serve.
 */
public final class StandInServers implements AutoCloseable {
    public static final String PASSWORD = "standin";

    public final StandInFiles files = new StandInFiles();
    public final StandInCloud cloud = new StandInCloud();
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private StandInServers(File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream input = new FileInputStream(keyStore)) { keys.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        for (String host : StandInFiles.HOSTS) hosts.put(host, files);
        hosts.put(StandInCloud.API, cloud);
        hosts.put(StandInCloud.LOGIN, cloud);
        server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    host = host == null ? "" : host.replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
                    HttpHandler handler = hosts.get(host);
                    if (handler == null) send(exchange, 421, "text/plain", "Unknown host\n".getBytes(StandardCharsets.UTF_8));
                    else handler.handle(exchange);
                } catch (Exception failure) {
                    try { send(exchange, 500, "text/plain", "Stand-in failure\n".getBytes(StandardCharsets.UTF_8)); }
                    catch (Exception ignored) { /* the reply was already under way */ }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Waits up to three minutes while another run (another JVM) holds the port. */
    private static HttpsServer bind() throws Exception {
        for (long end = System.currentTimeMillis() + 180_000L; ; Thread.sleep(250)) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
    }

    /** Starts the servers with the key store named by -Djavax.net.ssl.trustStore. */
    public static StandInServers start() throws Exception {
        return new StandInServers(new File(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks")));
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    @Override public void close() { stop(); }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD") || status == 304 || status == 204;
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /** Reads a request body; more than limit bytes gives null. */
    static byte[] body(HttpExchange exchange, long limit) throws IOException {
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] block = new byte[65536];
            for (int read; (read = input.read(block)) != -1; ) {
                if (output.size() + read > limit) return null;
                output.write(block, 0, read);
            }
            return output.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers(new File(args.length > 0 ? args[0] : "target/standin.jks"));
        if (args.length > 1) {
            File root = new File(args[1]);
            for (String host : StandInFiles.HOSTS) {
                File base = new File(root, host);
                if (!base.isDirectory()) continue;
                for (File file : Files.walk(base.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new))
                    servers.files.put(host, "/" + base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'),
                            Files.readAllBytes(file.toPath()));
            }
        }
        System.out.println("Stand-in servers on https://127.0.0.1:443 for " + StandInFiles.HOSTS + ", "
                + StandInCloud.API + ", " + StandInCloud.LOGIN);
        Thread.currentThread().join();
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the three outside servers that the app names and these machines cannot reach
 * (files.example, raw.githubusercontent.com, stream.zeno.fm). JDK only. It answers on 127.0.0.1,
 * HTTPS on port 443 and HTTP on port 80, from the data files beside it:
 * <ul>
 * <li>/u/main/hexak.json: the station list, hexak.json;</li>
 * <li>/example-user/n/main/CODE.mp3: a station's file, mp3/CODE.mp3; 404 for any other code;</li>
 * <li>/tw6mt3k414zuv: the live stream, live.mp3 in a loop at its bit rate. A client that sends
 * "Icy-MetaData: 1" gets "icy-metaint" and, after every block of audio, the next title of
 * titles.txt as StreamTitle='Artist - Title';</li>
 * </ul>
 * The file stubs/hosts points the three names at 127.0.0.1 (-Djdk.net.hosts.file). Its key pair is made with keytool
 * at the first start, in target/standin/, with truststore.p12 for the clients.
 * On its own, as root from the project folder: java stubs/standin/StandInServer.java
 */
public final class StandInServer {
    static final Path DATA = Paths.get("stubs", "standin");
    static final Path KEYS = Paths.get("target", "standin");
    static final String PASSWORD = "standin";
    /** Audio bytes between two metadata blocks: one second of the 128 kbit/s loop. */
    static final int METAINT = 16000;

    private final HttpServer http;
    private final HttpsServer https;

    public static void main(String[] args) throws Exception {
        new StandInServer();
        System.out.println("stand-in server: http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    /** Starts a server here unless one already answers on port 80; returns null when one does. */
    public static StandInServer startUnlessRunning() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            return null;
        } catch (IOException notRunning) {
            return new StandInServer();
        }
    }

    public StandInServer() throws Exception {
        ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(threads);
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/u/main/hexak.json")) {
                send(exchange, "application/json", DATA.resolve("hexak.json"));
            } else if (path.startsWith("/example-user/n/main/") && path.endsWith(".mp3")) {
                send(exchange, "audio/mpeg", DATA.resolve("mp3").resolve(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.equals("/tw6mt3k414zuv")) {
                stream(exchange, "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")));
            } else {
                // Every other path gets 404 with no body, whatever the real hosts would serve
                // there.
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Loops live.mp3 until the client goes, one second of audio a second. */
    private static void stream(HttpExchange exchange, boolean withMetadata) throws IOException {
        byte[] audio = Files.readAllBytes(DATA.resolve("live.mp3"));
        List<String> titles = Files.readAllLines(DATA.resolve("titles.txt"), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (withMetadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int position = 0;
        int blocks = 0;
        try {
            while (true) {
                for (int sent = 0; sent < METAINT; ) {
                    int chunk = Math.min(Math.min(METAINT - sent, METAINT / 10), audio.length - position);
                    out.write(audio, position, chunk);
                    out.flush();
                    sent += chunk;
                    position = (position + chunk) % audio.length;
                    Thread.sleep(100L * chunk / (METAINT / 10));
                }
                if (withMetadata) {
                    // A full title block follows every second, even when the title has not
                    // changed; a block with length byte 0, which real ICY servers send when
                    // nothing changed, is never sent here.
                    out.write(metadata(titles.get(blocks++ % titles.size())));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException clientGone) {
            // The player closed the stream.
        }
    }

    /** One ICY metadata block: a length byte L, then L x 16 bytes, padded with zeros. */
    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[1 + length * 16];
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static SSLContext sslContext() throws Exception {
        Path keyStore = KEYS.resolve("server.p12");
        if (!Files.exists(keyStore)) {
            makeKeys(keyStore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        // Inside a Robolectric JVM Conscrypt comes first, and the JDK's own server TLS then fails.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    private static void makeKeys(Path keyStore) throws Exception {
        Files.createDirectories(KEYS);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Path certificate = KEYS.resolve("standin.cer");
        keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand-in",
                "-ext", "san=dns:files.example,dns:raw.githubusercontent.com,dns:stream.zeno.fm",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore.toString(),
                "-storepass", PASSWORD, "-rfc", "-file", certificate.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
                "-keystore", KEYS.resolve("truststore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD);
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(KEYS.toFile(), "keytool.log")).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: see " + KEYS.resolve("keytool.log"));
        }
    }
}

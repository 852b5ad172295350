/*
 * Stand-in for the vendor's servers, on the JDK's com.sun.net.httpserver alone, on loopback.
 * HTTPS (a self-signed certificate that keytool makes at start): POST /auth, the licence check,
 * always answers INVALID. HTTP: POST /report stores the report as a file in the folder and answers
 * OK; GET /version answers "version,sha256" of the folder's vguard.dba (its first line is the
 * version); GET /engine serves that file.
 *
 * Run: java stubs/server/VGuardServer.java HTTP_PORT HTTPS_PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VGuardServer {
    interface Answer {
        byte[] get(HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Path folder = Paths.get(args[2]);
        AtomicInteger reports = new AtomicInteger();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        serve(http, "/report", exchange -> {
            Path file = folder.resolve("report-" + System.currentTimeMillis() + "-" + reports.incrementAndGet() + ".txt");
            Files.write(file, exchange.getRequestBody().readAllBytes());
            return "OK".getBytes(StandardCharsets.UTF_8);
        });
        serve(http, "/version", exchange -> {
            byte[] data = Files.readAllBytes(folder.resolve("vguard.dba"));
            String version = new String(data, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
            String sum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
            return (version + "," + sum).getBytes(StandardCharsets.UTF_8);
        });
        serve(http, "/engine", exchange -> Files.readAllBytes(folder.resolve("vguard.dba")));

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[1])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        serve(https, "/auth", exchange -> {
            exchange.getRequestBody().readAllBytes();
            return "INVALID".getBytes(StandardCharsets.UTF_8);
        });

        http.start();
        https.start();
        System.out.println("listening on " + loopback.getHostAddress() + " http " + args[0] + " https " + args[1] + ", folder " + folder);
    }

    static void serve(HttpServer server, String path, Answer answer) {
        server.createContext(path, exchange -> {
            try (exchange) {
                byte[] body;
                int code = 200;

                try {
                    body = answer.get(exchange);
                } catch (Exception e) {
                    body = e.toString().getBytes(StandardCharsets.UTF_8);
                    code = 500;
                }

                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
            }
        });
    }

    static SSLContext selfSigned() throws Exception {
        char[] password = UUID.randomUUID().toString().toCharArray();
        Path store = Files.createTempDirectory("vguard-server").resolve("server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "365").inheritIO().start();

        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");

        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        return ssl;
    }
}

/*
 * Base for the SDK tests. Each test starts with a cleared client singleton and licence key, and
 * with the shared server child process running. The endpoint and ports point at that server, and
 * the device has a connected Wi-Fi network. Helpers save the state an accepted authentication
 * leaves, so tests can init a client with its licence already accepted.
 */
package kr.co.zenvenix.vguard2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the server stand-in once (its folder serves engine data 20230101), and gives each test a
 * new SDK pointed at it, with a connected network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static final String KEY = "0123456789abcdef-0123456789abcdef-01";
    static Path serverFolder;
    static int httpPort;
    static int httpsPort;
    static Process server;
    Context app;

    @Before
    public void newSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reflection nulls the private static instance field, so init builds a new client instead
        // of reusing the previous test's.
        Field instance = VGuardClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VGuardClient.licenseKey = "";
        startServer();
        VGuardClient.endpoint = "localhost";
        VGuardClient.httpPort = httpPort;
        VGuardClient.httpsPort = httpsPort;
        setNetwork(true);
    }

    /**
     * Static and synchronized, so the server starts at most once per test JVM and later calls
     * return at once.
     */
    static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }

        serverFolder = Files.createTempDirectory("vguard-server");
        Files.write(serverFolder.resolve("vguard.dba"), "20230101\n".getBytes());
        httpPort = freePort();
        httpsPort = freePort();
        // Runs the server as a single-file source program with this JVM's java, passing both ports
        // and the folder it serves from.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/VGuardServer.java",
                "" + httpPort, "" + httpsPort, serverFolder.toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints a line starting with "listening". If the server exits
        // first, the stream just ends and this returns without error.
        new BufferedReader(new InputStreamReader(server.getInputStream())).lines().filter(line -> line.startsWith("listening")).findFirst();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * SystemUtils.checkNetwork reads null active network info as no connection.
     */
    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Saves the state that an accepted authentication leaves, ageMillis ago.
     */
    void acceptedAuthentication(long ageMillis) {
        // initialize(false) resets memory only; setContext then reloads whatever earlier tests
        // saved, and these fields are overwritten and saved again.
        ScanInfo.initialize(false);
        ScanInfo.setContext(app);
        ScanInfo.setAuthenticated(true);
        ScanInfo.setLicenseInvalid(false);
        ScanInfo.setLastCheckAuth(Long.toString(System.currentTimeMillis() - ageMillis));
        ScanInfo.save(app);
    }

    VGuardClient initBehindLicence() throws Exception {
        VGuardClient.licenseKey = KEY;
        acceptedAuthentication(0);
        return VGuardClient.init(app);
    }
}

package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.Test;

public class ServerJobsTest extends SdkTest {
    @Test
    public void aReportReachesTheServer() throws Exception {
        ArrayList<common.ScanResult> results = new ArrayList<>();
        results.add(new common.ScanResult("/sdcard/x.apk", 9, "EICAR-Test-File"));
        // The server folder outlives each test, so a unique account picks this test's report out
        // of every file written there.
        String account = "account-" + System.nanoTime();

        initBehindLicence().uploadResult("com.example.app", "1.0", results, account);

        String report;
        try (Stream<Path> files = Files.list(serverFolder)) {
            report = files.map(file -> {
                try {
                    return new String(Files.readAllBytes(file));
                } catch (Exception e) {
                    return "";
                }
            }).filter(text -> text.contains("account=" + account)).findFirst().orElse("");
        }
        assertTrue(report, report.contains("key=" + KEY + "\n"));
        assertTrue(report, report.contains("package=" + app.getPackageName()));
        // Each result line is code|name|path, the form ReportSender writes.
        assertTrue(report, report.contains("\n9|EICAR-Test-File|/sdcard/x.apk\n"));
    }

    @Test
    public void updateInstallsNewerEngineData() throws Exception {
        VGuardClient client = initBehindLicence();

        // Expects the served 20230101 to be newer than what installedVersion reads before the
        // update.
        assertEquals(VGuardClient.UpdateResult.OLD_VERSION, client.getVersionStatus());
        assertEquals(VGuardClient.UpdateResult.OK, client.update(app));
        assertEquals(20230101, EngineLoader.installedVersion(app));
        assertEquals(0, EngineLoader.checkEngine(app));
        assertEquals(VGuardClient.UpdateResult.LAST_VERSION, client.getVersionStatus());
        assertEquals(VGuardClient.UpdateResult.LAST_VERSION, client.update(app));
    }

    @Test
    public void failuresAnswerTheirResult() throws Exception {
        VGuardClient client = initBehindLicence();
        // A freshly closed port has no listener, so the connection is refused.
        VGuardClient.httpPort = freePort();

        assertEquals(VGuardClient.UpdateResult.ERROR_SOCKET, client.update(app));
        assertEquals(VGuardClient.UpdateResult.ERROR_SOCKET, client.getVersionStatus());

        // Back on the right port, losing the network alone still gives ERROR_SOCKET.
        setNetwork(false);
        VGuardClient.httpPort = httpPort;
        assertEquals(VGuardClient.UpdateResult.ERROR_SOCKET, client.getVersionStatus());

        VGuardClient.licenseKey = "";
        // With an empty key, the update reports a licence error instead.
        assertEquals(VGuardClient.UpdateResult.ERROR_LICENSE, client.update(app));
    }
}

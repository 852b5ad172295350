/*
 * Checks two client features that need no server: writing log lines to files in the app's data
 * dir, and package lookup.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LocalJobsTest extends SdkTest {
    @Test
    public void writeLogAppendsStampedLines() throws Exception {
        VGuardClient client = initBehindLicence();
        String dataDir = app.getApplicationInfo().dataDir;

        client.writeLog(0, "first");
        client.writeLog(0, "second");
        client.writeLog(1, "error");
        // Both calls report success, yet the line counts below show they add no line: type 2
        // writes to neither file, and an empty message is not logged.
        assertTrue(client.writeLog(2, "nothing"));
        assertTrue(client.writeLog(1, ""));

        List<String> scans = Files.readAllLines(new File(dataDir, "VLog.txt").toPath());
        assertEquals(2, scans.size());
        // Each line is a timestamp in yyyy-MM-dd HH:mm:ss form, a comma, then the message.
        assertTrue(scans.get(1), scans.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,second"));
        assertEquals(1, Files.readAllLines(new File(dataDir, "ELog.txt").toPath()).size());
    }

    @Test
    public void isAppInstalledAsksThePackageManager() throws Exception {
        VGuardClient client = initBehindLicence();

        assertTrue(client.isAppInstalled(app, app.getPackageName()));
        assertFalse(client.isAppInstalled(app, "com.example.unknown"));
    }
}

/*
 * Drives the native engine through the client on Robolectric's shared storage, which each test
 * fills with three files, one holding the standard antivirus test string. It covers a
 * whole-storage scan polled to its end, single-file scans, detection names and the rooting check.
 * It also shows how one running operation makes the others refuse.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class ScanTest extends SdkTest {
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    VGuardClient client;
    File eicar;
    File clean;

    @Before
    public void sharedStorage() throws Exception {
        client = initBehindLicence();
        // The comma in this name puts a comma inside the reply's path, which getFileList must not
        // mistake for the trailing counts.
        eicar = write("ei,car.com", "test " + EICAR);
        clean = write("a.txt", "hello");
        write("sub/b.txt", "world");
    }

    File write(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void wholeScanFindsTheOneDetection() throws Exception {
        // The @Before step wrote three files, one in a subfolder, so the count includes nested
        // files.
        assertEquals(3, client.countScanFiles(0));
        client.startScan(0);

        String status = "";
        // Polls every 20 ms, at most 200 times (about 4 seconds), until the reply ends with 3 of 3
        // files scanned.
        for (int i = 0; i < 200 && !status.endsWith(",3,3"); i++) {
            Thread.sleep(20);
            status = client.getEngineStatus(0);
        }

        assertTrue(status, status.endsWith(",3,3"));
        assertEquals("NULL", client.getEngineStatus(0)); // the scan was released at its end
        ArrayList<common.ScanResult> found = client.getFileList(status);
        assertEquals(1, found.size());
        assertEquals(eicar.getAbsolutePath(), found.get(0).path);
        assertEquals("EICAR-Test-File", found.get(0).name);
        assertEquals("Virus", client.getDetectionName(found.get(0).detectionCode));
    }

    @Test
    public void scanObjectsScansOneFile() {
        ArrayList<common.ScanResult> found = client.getFileList(client.scanObjects(1, eicar.getPath()));

        assertEquals(1, found.size());
        assertEquals(eicar.getPath(), found.get(0).path);
        // A clean file gives only the counts, one scanned out of one, with no detection before
        // them.
        assertEquals(",1,1", client.scanObjects(65, clean.getPath()));
        assertEquals("", client.scanObjects(3, eicar.getPath()));
    }

    @Test
    public void detectionCodesNameTheirCategories() {
        assertEquals("Malware", client.getDetectionName(0x11));
        assertEquals("Trojan", client.getDetectionName(0x19));
        assertEquals("Trojan", client.getDetectionName(0x40));
        assertEquals("Adware", client.getDetectionName(0x21));
        assertEquals("Rootkit", client.getDetectionName(29));
        assertEquals("", client.getDetectionName(0));
    }

    @Test
    public void startScanNeedsACount() {
        // A fresh client has no count from countScanFiles, so starting a scan fails outright.
        assertThrows(NullPointerException.class, () -> client.startScan(0));
    }

    @Test
    public void checkRootedCountsTestKeys() throws Exception {
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(client.checkRooted(0));

        ShadowBuild.setTags("release-keys");
        assertFalse(client.checkRooted(1));
    }

    @Test
    public void oneBusyOperationBlocksAnother() throws Exception {
        client.countScanFiles(0);
        client.startScan(0); // busy until its end is read

        // While startScan holds the engine, a single-file scan returns empty, the rooting check
        // returns false and update returns ERROR_UNKNOWN.
        assertEquals("", client.scanObjects(1, eicar.getPath()));
        assertFalse(client.checkRooted(0));
        assertEquals(VGuardClient.UpdateResult.ERROR_UNKNOWN, client.update(app));

        client.getEngineStatus(1); // stops the scan and releases it
        assertEquals(1, client.getFileList(client.scanObjects(1, eicar.getPath())).size());
    }
}

/*
 * Tests VGuardClient.init through the inherited helpers: a start behind an accepted licence must
 * leave the engine installed and answering, while a refused key, a port with no answer, no
 * network, no licence key or a rewritten engine file must each make init throw its own exception
 * type.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartupTest extends SdkTest {
    @Test
    public void initBehindTheLicenceCheckInstallsAndStartsTheEngine() throws Exception {
        VGuardClient client = initBehindLicence();

        assertNotNull(client);
        assertEquals(0, EngineLoader.checkEngine(app));
        assertEquals(20221228, EngineLoader.installedVersion(app));
        assertFalse(client.checkRooted(0)); // an engine not started answers an error, which throws
    }

    @Test
    public void theServerRefusesTheKey() {
        VGuardClient.licenseKey = KEY;
        acceptedAuthentication(2 * 24 * 3600 * 1000L); // a day and more ago: init authenticates again

        assertThrows(common.LicenseInvalidException.class, () -> VGuardClient.init(app));
    }

    @Test
    public void noAnswerLetsNoNewInstallIn() throws Exception {
        VGuardClient.licenseKey = KEY;
        VGuardClient.httpsPort = freePort();

        assertThrows(common.LicenseInvalidException.class, () -> VGuardClient.init(app));
    }

    @Test
    public void initNamesWhatFailed() throws Exception {
        setNetwork(false);
        assertThrows(common.ConnectivityException.class, () -> VGuardClient.init(app));

        // With the network back, init gets past connectivity and next fails on the licence key,
        // which this test never sets.
        setNetwork(true);
        assertThrows(common.LicenseKeyNotFoundException.class, () -> VGuardClient.init(app));

        assertEquals(1, EngineLoader.addEngine(app, 1));
        // Rewrites the added engine file with other contents, which init must report as an
        // integrity failure.
        Files.write(new File(app.getFilesDir(), "vguard.dba").toPath(), "20991231\n".getBytes());
        assertThrows(common.IntegrityCheckException.class, this::initBehindLicence);
    }
}

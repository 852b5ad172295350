package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Compares the server's engine data version with the installed one.
 */
public class VersionChecker {
    private final Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    /**
     * 1 the server's data is newer, 2 the installed data is the latest, 0 no connection, -2 no
     * answer within 5 seconds (withTimeout; otherwise it waits as long as it takes).
     */
    public int check(boolean withTimeout) {
        try {
            String[] version = SystemUtils.request("http", VGuardClient.httpPort, "/version", null, withTimeout ? 5000 : 0).split(",");
            return Long.parseLong(version[0].trim()) > EngineLoader.installedVersion(context) ? 1 : 2;
        } catch (SocketTimeoutException e) {
            return -2;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }
}

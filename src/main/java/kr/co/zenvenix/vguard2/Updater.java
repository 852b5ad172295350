package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the server's engine data and installs it in the app's files dir.
 */
public class Updater {
    /**
     * 1 updated, 2 already the latest, 0 no connection, 3 the download did not match its checksum.
     * forced downloads the data whatever its version.
     */
    public int update(Context context, String key, boolean forced) {
        try {
            String query = "?key=" + URLEncoder.encode(key, "UTF-8");
            // "version,sha256 of the data"
            String[] version = SystemUtils.request("http", VGuardClient.httpPort, "/version" + query, null, 5000).trim().split(",");

            if (!forced && Long.parseLong(version[0]) <= EngineLoader.installedVersion(context)) {
                return 2;
            }

            String data = SystemUtils.request("http", VGuardClient.httpPort, "/engine" + query, null, 5000);
            return EngineLoader.install(context, data.getBytes(StandardCharsets.UTF_8), version[1]) ? 1 : 3;
        } catch (IOException e) {
            return 0;
        }
    }
}

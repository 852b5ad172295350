package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends a scan report to the report server over plain HTTP: the key, the system info and the
 * account, a line each, then one line a result as "code|name|path".
 */
public class ReportSender {
    public ReportSender(Context context) {
    }

    /**
     * With wait the report is sent on the calling thread, otherwise on a thread of its own.
     */
    public void send(String key, String systemInfo, ArrayList<common.ScanResult> results, String account, boolean wait) {
        StringBuilder body = new StringBuilder("key=" + key + "\nsystem=" + systemInfo + "\naccount=" + account + "\n");

        for (common.ScanResult result : results) {
            body.append(result.detectionCode).append('|').append(result.name).append('|').append(result.path).append('\n');
        }

        Runnable post = () -> {
            try {
                SystemUtils.request("http", VGuardClient.httpPort, "/report", body.toString(), 5000);
            } catch (IOException e) {
                System.err.println("report not sent: " + e);
            }
        };

        if (wait) {
            post.run();
        } else {
            new Thread(post).start();
        }
    }
}

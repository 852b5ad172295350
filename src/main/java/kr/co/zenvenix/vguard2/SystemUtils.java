/*
 * Helpers for the SDK: turning engine scan replies into ScanResult lists, naming detection
 * categories, describing the device, checking connectivity and installed packages. It also holds
 * the single HTTP call that AuthTask, ReportSender, Updater and VersionChecker all use.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {
    /**
     * The detections of an engine reply, in the format that EdexJNI describes.
     */
    public static ArrayList<common.ScanResult> getFileList(Context context, String reply) {
        ArrayList<common.ScanResult> list = new ArrayList<>();
        // Finds the second comma from the right, so commas inside paths do not matter. For
        // "9|EICAR|/a\n,3,3" the last comma is at 13, the one before at 11, and the detections are
        // "9|EICAR|/a\n". For ",3,3" end is 0. A reply with fewer than two commas, such as "NULL",
        // gives -1 and an empty list.
        int end = reply.lastIndexOf(',', reply.lastIndexOf(',') - 1);

        if (end < 0) {
            return list;
        }

        for (String line : reply.substring(0, end).split("\n")) {
            // Limit 3 keeps any further '|' inside the path. A short line, such as the empty one
            // left by ",3,3", is skipped. A non-numeric code makes parseInt throw.
            String[] field = line.split("\\|", 3);

            if (field.length == 3) {
                list.add(new common.ScanResult(field[2], Integer.parseInt(field[0]), field[1]));
            }
        }

        return list;
    }

    public static String getDetectionName(Context context, int category) {
        // Only the exact values 0, 1, 2, 4 and 8 have names; any other value, such as 3 or 9,
        // gives an empty string.
        switch (category) {
            case 0: return "Malware";
            case 1: return "Virus";
            case 2: return "Trojan";
            case 4: return "Adware";
            case 8: return "Rootkit";
            default: return "";
        }
    }

    public static String getSystemInfo(Context context) {
        return "model=" + Build.MODEL + ",android=" + Build.VERSION.RELEASE + ",sdk=" + VGuardClient.sdkVersion
                + ",package=" + context.getPackageName();
    }

    /**
     * 1 when a network is connected, 0 otherwise.
     */
    public static int checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as 0.
        return network != null && network.isConnected() ? 1 : 0;
    }

    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends body (a GET when null) to path on VGuardClient.endpoint and returns the answer.
     */
    static String request(String scheme, int port, String path, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(scheme + "://" + VGuardClient.endpoint + ":" + port + path).openConnection();
        // A timeout of 0 means no limit, which VersionChecker passes when called without a
        // timeout.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        try {
            if (body != null) {
                // Writing a body turns the request into a POST; with no body it stays a GET.
                connection.setDoOutput(true);

                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // For an error status such as 404, getInputStream throws an IOException, just as a
            // refused connection does.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}

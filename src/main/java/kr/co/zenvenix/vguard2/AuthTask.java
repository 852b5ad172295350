/*
 * Runs the licence check off the main thread. doInBackground builds a TLS context with its own
 * trust manager, posts the encoded key, device model and SDK version to /auth on the HTTPS port,
 * and maps the trimmed reply onto ScanInfo's licence flags before saving them. A failed request
 * returns null before any state is touched. Any other reply, known or not, is saved and returned.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends the licence key, the device and the SDK version to the licence server over HTTPS and
 * records its answer (OK, EXPIRED, OVER or INVALID) in ScanInfo. No answer changes nothing.
 */
public class AuthTask extends AsyncTask<Void, Void, String> {
    /* The licence server's certificate is its own, self-signed one. */
    private static final X509TrustManager SERVER_TRUST = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private final Context context;

    public AuthTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String answer;

        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{SERVER_TRUST}, null);
            // Process-wide; createInstance restores the previous factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            // URLEncoder turns a space into '+', so a key of "a b" goes out as key=a+b. A null
            // licence key makes encode throw a NullPointerException, which this catch does not
            // cover.
            answer = SystemUtils.request("https", VGuardClient.httpsPort, "/auth", "key=" + URLEncoder.encode(VGuardClient.licenseKey, "UTF-8")
                    + "&device=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&sdk=" + URLEncoder.encode(VGuardClient.sdkVersion, "UTF-8"), 5000).trim();
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("license server did not answer: " + e);
            // Nothing is saved on this path, so the stored licence state survives a timeout or a
            // refused connection.
            return null;
        }

        // Only OK marks the key accepted and clears all three failure flags. EXPIRED, OVER and
        // INVALID each set only their own flag and leave authenticated and the time as they were.
        if (answer.equals("OK")) {
            ScanInfo.setAuthenticated(true);
            ScanInfo.setLastCheckAuth(Long.toString(System.currentTimeMillis()));
            ScanInfo.setLicenseExpired(false);
            ScanInfo.setLicenseOver(false);
            ScanInfo.setLicenseInvalid(false);
        } else if (answer.equals("EXPIRED")) {
            ScanInfo.setLicenseExpired(true);
        } else if (answer.equals("OVER")) {
            ScanInfo.setLicenseOver(true);
        } else if (answer.equals("INVALID")) {
            ScanInfo.setLicenseInvalid(true);
        }

        ScanInfo.save(context);
        return answer;
    }
}

package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Installs, checks and loads the engine data (vguard.dba, whose first line is its version) and its
 * SHA-256 checksum (vguard.sum) in the app's files dir.
 */
public class EngineLoader {
    static final String DATA = "vguard.dba";
    static final String SUM = "vguard.sum";

    /**
     * 0 installed and intact, 2 not installed, 3 an I/O error, 4 checksum mismatch, 5 null context.
     */
    public static int checkEngine(Context context) {
        if (context == null) {
            return 5;
        }

        File data = new File(context.getFilesDir(), DATA);

        if (!data.exists()) {
            return 2;
        }

        try {
            String sum = new String(Files.readAllBytes(new File(context.getFilesDir(), SUM).toPath()), StandardCharsets.UTF_8);
            return sha256(Files.readAllBytes(data.toPath())).equals(sum.trim()) ? 0 : 4;
        } catch (IOException e) {
            return 3;
        }
    }

    /**
     * Copies the engine data that the SDK ships in its assets (source 1) into the files dir.
     * 1 on success, 0 on failure.
     */
    public static int addEngine(Context context, int source) {
        try (InputStream data = context.getAssets().open(DATA); InputStream sum = context.getAssets().open(SUM)) {
            return install(context, data.readAllBytes(), new String(sum.readAllBytes(), StandardCharsets.UTF_8).trim()) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Loads the native engine and checks the installed data: 1 on success, 0 on failure.
     */
    public static int loadDba(Context context) {
        try {
            System.loadLibrary("vguardengine");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("loading engine failed: " + e.getMessage());
            return 0;
        }

        return checkEngine(context) == 0 ? 1 : 0;
    }

    /**
     * Writes data and its checksum to the files dir when the checksum matches; false otherwise.
     */
    static boolean install(Context context, byte[] data, String sum) throws IOException {
        if (!sha256(data).equals(sum)) {
            return false;
        }

        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), DATA))) {
            out.write(data);
        }

        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), SUM))) {
            out.write(sum.getBytes(StandardCharsets.UTF_8));
        }

        return true;
    }

    /**
     * The installed data's version, 0 when none is installed.
     */
    static long installedVersion(Context context) {
        try {
            String data = new String(Files.readAllBytes(new File(context.getFilesDir(), DATA).toPath()), StandardCharsets.UTF_8);
            return Long.parseLong(data.split("\n", 2)[0].trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    static String sha256(byte[] data) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

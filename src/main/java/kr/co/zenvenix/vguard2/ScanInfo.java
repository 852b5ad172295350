/*
 * Keeps the SDK's state in static fields, with initialize, setContext and save taking the class
 * lock. setContext records the context that initialize(true) needs to clear saved data, and
 * overlays the saved values onto the current ones. save writes those same persisted fields back.
 * The four busy flags and the context never reach preferences, so the busy flags start false in
 * each new process.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's state. The busy flags live in this process only; the rest is kept by save(context) in
 * the app's SharedPreferences and read back when the context is set.
 */
public class ScanInfo {
    /**
     * Name of the private preferences file used by setContext, save and initialize.
     */
    private static final String PREFS = "vguard2";

    /**
     * Busy flags for the rooting check, whole scan, single-object scan and update, held in memory
     * only.
     */
    private static boolean rootingBusy;
    private static boolean scanBusy;
    private static boolean objectScanBusy;
    private static boolean updateBusy;

    private static int rootingState;
    private static boolean updateStarted;
    /* epoch milliseconds of the last accepted authentication, "" when none */
    private static String lastCheckAuth = "";
    private static boolean authenticated;
    private static boolean licenseExpired;
    private static boolean licenseOver;
    /* true until a server has accepted the licence key */
    private static boolean licenseInvalid = true;
    /**
     * Set only by setContext. initialize checks it, so saved state cannot be cleared until a
     * context is known.
     */
    private static Context context;

    /**
     * Resets the state to that of a new install; clearSaved also forgets what was saved.
     */
    public static synchronized void initialize(boolean clearSaved) {
        rootingBusy = scanBusy = objectScanBusy = updateBusy = false;
        rootingState = 0;
        updateStarted = authenticated = licenseExpired = licenseOver = false;
        licenseInvalid = true;
        lastCheckAuth = "";

        // With no context yet, the saved preferences stay, and a later setContext reads them back
        // over these defaults.
        if (clearSaved && context != null) {
            prefs(context).edit().clear().apply();
        }
    }

    public static synchronized void setContext(Context aContext) {
        context = aContext;
        SharedPreferences p = prefs(aContext);
        // Each saved value falls back to the current in-memory one, so a key never saved leaves
        // its field unchanged; for example, a fresh install keeps licenseInvalid true.
        rootingState = p.getInt("rootingState", rootingState);
        updateStarted = p.getBoolean("updateStarted", updateStarted);
        lastCheckAuth = p.getString("lastCheckAuth", lastCheckAuth);
        authenticated = p.getBoolean("authenticated", authenticated);
        licenseExpired = p.getBoolean("licenseExpired", licenseExpired);
        licenseOver = p.getBoolean("licenseOver", licenseOver);
        licenseInvalid = p.getBoolean("licenseInvalid", licenseInvalid);
    }

    public static synchronized void save(Context aContext) {
        // commit writes before returning, so a new process sees this state. The clear in
        // initialize uses apply, which writes in the background.
        prefs(aContext).edit()
                .putInt("rootingState", rootingState)
                .putBoolean("updateStarted", updateStarted)
                .putString("lastCheckAuth", lastCheckAuth)
                .putBoolean("authenticated", authenticated)
                .putBoolean("licenseExpired", licenseExpired)
                .putBoolean("licenseOver", licenseOver)
                .putBoolean("licenseInvalid", licenseInvalid)
                .commit();
    }

    private static SharedPreferences prefs(Context aContext) {
        return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRootingBusy() { return rootingBusy; }
    public static void setRootingBusy(boolean busy) { rootingBusy = busy; }
    public static boolean isScanBusy() { return scanBusy; }
    public static void setScanBusy(boolean busy) { scanBusy = busy; }
    public static boolean isObjectScanBusy() { return objectScanBusy; }
    public static void setObjectScanBusy(boolean busy) { objectScanBusy = busy; }
    public static boolean isUpdateBusy() { return updateBusy; }
    public static void setUpdateBusy(boolean busy) { updateBusy = busy; }

    public static void setRootingState(int state) { rootingState = state; }
    public static void setUpdateStarted(boolean started) { updateStarted = started; }
    public static String getLastCheckAuth() { return lastCheckAuth; }
    public static void setLastCheckAuth(String time) { lastCheckAuth = time; }
    public static boolean hasAuthenticated() { return authenticated; }
    public static void setAuthenticated(boolean value) { authenticated = value; }
    public static boolean isLicenseExpired() { return licenseExpired; }
    public static void setLicenseExpired(boolean value) { licenseExpired = value; }
    public static boolean isLicenseOver() { return licenseOver; }
    public static void setLicenseOver(boolean value) { licenseOver = value; }
    public static boolean isLicenseInvalid() { return licenseInvalid; }
    public static void setLicenseInvalid(boolean value) { licenseInvalid = value; }
}

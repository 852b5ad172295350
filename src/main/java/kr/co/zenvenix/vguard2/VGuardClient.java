/*
 * Sets up one shared client for a native scanning engine and exposes its scan, root check, update,
 * report and log operations. init takes a lock and calls createInstance only while no instance
 * exists. createInstance checks the network, the license asset, the engine files, the database
 * load and license authentication, and builds the instance only when all of them pass. The scan,
 * root check, object scan and update operations share four busy flags in ScanInfo.
 * isBusyElseAcquire claims a flag and setBusy releases it, so only one of these operations runs at
 * a time. A full scan needs countScanFiles, then startScan, then repeated getEngineStatus calls,
 * and most native calls retry once after reloading the database when they are not linked.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class VGuardClient {
    /*Server related*/
    /* endpoint */
    public static String endpoint = StringCrypt.decrypt("9e006f59fb8ae2cb92cfe189de02d5f7b06ebee6dfa9e7a61904b40e5170aa64");
    /* http Port */
    public static int httpPort = 8080;
    /* https Port */
    public static int httpsPort = 8443;
    /* vguard license key */
    public static String licenseKey = "";
    /* V-Guard Mobile SDK Version*/
    public static String sdkVersion = "2.000.20221228.40608";
    /* V-Guard Engine and DBA Status */
    public static byte engineState = 0;
    public static String extraInfo = "";
    public static boolean checkPending = false;
    public static boolean sdkReady = false;
    public static String logTag = "SDK"; // LogTag
    /* Key passed to the engine on start */
    private static String engineKey = "invalid";

    /**
     * Assigned in createInstance only after the network check passes; instance methods pass it to
     * the engine loader and helpers.
     */
    private static Context context; // Application context

    /* V-Guard Lock Using for Timeout Function*/
    private static Lock lock = new ReentrantLock();

    /*Singleton Instance*/
    private static VGuardClient instance; // Singleton Instance
    /**
     * Set to 1 after loadDba succeeds; it is static and never cleared in this class, so later
     * createInstance calls skip the load and take result 1 directly.
     */
    private static int dbaLoaded = 0;
    /**
     * Holds the file count from countScanFiles; startScan refuses to run while it is 0, and
     * getEngineStatus resets it once the engine reports that many files.
     */
    private static int totalFiles = 0;

    private VGuardClient() {

    }

    /**
     * Runs the startup checks in a fixed order and throws at the first failure; the instance is
     * built only when the database step leaves result at 1.
     */
    private static VGuardClient createInstance(Context aContext) throws IOException, TimeoutException {
        if (aContext == null) {
            System.err.println("Context is null, returning NullpointerException");
            throw new NullPointerException("Context is null, returning NullpointerException");
        }

        ConnectivityManager cm = (ConnectivityManager) aContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A missing or disconnected network fails startup before any shared state is touched.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            System.err.println("Network is net Connected, returning ConnectivityException"); // none of network is connected
            throw new common.ConnectivityException("Network is net Connected, returning ConnectivityException");
        }

        context = aContext; // context

        kr.co.zenvenix.vguard2.ScanInfo.initialize(false); // Initializing scanInfo instance
        kr.co.zenvenix.vguard2.ScanInfo.setContext(aContext); // set Context

        // Clears three busy flags so a flag left set earlier cannot block the new instance; the
        // scan flag is not reset here.
        kr.co.zenvenix.vguard2.ScanInfo.setObjectScanBusy(false);
        kr.co.zenvenix.vguard2.ScanInfo.setUpdateBusy(false);
        kr.co.zenvenix.vguard2.ScanInfo.setRootingBusy(false);

        VGuardClient.totalFiles = 0;

        // The key file is read only while licenseKey is empty; checkLicenseKey's 0, -1 and
        // -2-or-below map to the three exceptions, e.g. a 35-character key gives -1 and
        // LicenseInvalidException.
        if (licenseKey.equals("")) {
            int result = VGuardClient.checkLicenseKey(aContext);

            if (result == 0) {
                System.err.println("Context is checked to null, returning NullpointerException");
                throw new NullPointerException("Context is checked to null, returning NullpointerException");
            } else if (result == -1) {
                System.err.println("License key file's contents is Invalid condition 1, returning LicenseInvalidException"); // Invalid License Key
                throw new common.LicenseInvalidException("License key file's contents is Invalid condition 1, returning LicenseInvalidException");
            } else if (result <= -2) {
                System.err.println("License key file is not found, returning LicenseKeyNotFoundException"); // License key file missing
                throw new common.LicenseKeyNotFoundException("License key file is not found, returning LicenseKeyNotFoundException");
            }
        }

        // checkEngine codes: 0 continues, 2 adds the engine with one retry, 1, 3, 4 and 5 throw,
        // and any other value falls through without action.
        int result = EngineLoader.checkEngine(context);

        if (result == 0) {
            System.err.println("CheckEngine OK");
        } else if (result == 1) {
            System.err.println("CheckEngine Failed, returning TimeoutException");
            throw new TimeoutException();
        } else if (result == 2) {
            Log.i("VGuard2", "Add Engine");
            int added = EngineLoader.addEngine(context, 1);

            if (added == 0) {
                added = EngineLoader.addEngine(context, 1);

                if (added == 0) {
                    System.err.println("AddEngine Failed, returning IOException");
                    throw new IOException("AddEngine Failed");
                }
            }
        } else if (result == 3) {
            System.err.println("CheckEngine Failed, returning IOException");
            throw new IOException("CheckEngine Failed");
        } else if (result == 4) {
            System.err.println("CheckEngine Failed, returning IntegrityCheckException");
            throw new common.IntegrityCheckException("Can not checking V-Guard2.0 Files Integrity");
        } else if (result == 5) {
            System.err.println("CheckEngine Failed, returning NullPointerException");
            throw new NullPointerException();
        }

        // loadDba returning 0 counts as failure and is retried once; any nonzero value stays in
        // result, and only 1 later leads to an instance.
        if (dbaLoaded == 0) {
            result = EngineLoader.loadDba(context);

            if (result == 0) {
                result = EngineLoader.loadDba(context);

                if (result == 0) {
                    System.err.println("loading dba Failed, returning IOException");
                    throw new IOException("LoadDBA Failed");
                }
            }

            dbaLoaded = 1;
        } else {
            result = 1;
        }

        System.out.println("getLastcheckauth = " + kr.co.zenvenix.vguard2.ScanInfo.getLastCheckAuth());
        // The default socket factory is captured before authentication and restored in the finally
        // block, so the default in effect after this call is the one in place before the task ran.
        SSLSocketFactory sslSockFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        AuthTask task = null;

        // Authentication runs when the device never authenticated, when the stored check time is
        // empty, when at least one whole day has passed, or when the license is flagged expired or
        // over count.
        if (!kr.co.zenvenix.vguard2.ScanInfo.hasAuthenticated()) {
            Log.i("VGuard2", "Auth Start");
            task = (AuthTask) new AuthTask(context).execute();
        } else if (kr.co.zenvenix.vguard2.ScanInfo.getLastCheckAuth().equals("")) {
            Log.i("VGuard2", "Retry Auth");
            task = (AuthTask) new AuthTask(context).execute();
        } else {
            Log.i("VGuard2", "Normal Start, Engine OK");
            Date cal = new Date();
            long lastCheckTime = Long.parseLong(kr.co.zenvenix.vguard2.ScanInfo.getLastCheckAuth());
            Date lastdate = new Date(lastCheckTime);
            long diff = cal.getTime() - lastdate.getTime();
            // Integer division drops partial days: a check 30 hours ago gives 108,000,000 /
            // 86,400,000 = 1 and re-authenticates, while 20 hours gives 0.
            long diffDays = diff / (1000 * 60 * 60 * 24);

            if (diffDays > 0) {
                task = (AuthTask) new AuthTask(context).execute();
            } else {
                if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseExpired()) {
                    task = (AuthTask) new AuthTask(context).execute();
                }

                if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseOver()) {
                    task = (AuthTask) new AuthTask(context).execute();
                }
            }
        }

        try {
            if (task != null) {
                try {
                    // Waits 4000 ms below API 23 and 2000 ms otherwise; interruption, failure or
                    // timeout is only printed, and startup goes on with the license flags already
                    // stored.
                    task.get(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 4000 : 2000, TimeUnit.MILLISECONDS);	// Returns the result, waiting if necessary less than the given time for the computation to complete.
                } catch (InterruptedException e) {
                    System.out.println("license authrizing interrupt Exception");
                } catch (ExecutionException e) {
                    System.out.println("license authrizing Execution Exception");
                } catch (TimeoutException e) {
                    System.out.println("license authrizing Timeout Exception");
                }
            }
        } finally {
            if (sslSockFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSockFactory);
            }
        }

        if (result == 1) {
            System.out.println("expire, " + kr.co.zenvenix.vguard2.ScanInfo.isLicenseExpired());
            System.out.println("Over, " + kr.co.zenvenix.vguard2.ScanInfo.isLicenseOver());
            System.out.println("Invalid, " + kr.co.zenvenix.vguard2.ScanInfo.isLicenseInvalid());

            // Flags are tested in priority order, so a license both expired and over count reports
            // expiry.
            if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseExpired()) {
                System.err.println("LicenseExpireException");
                throw new common.LicenseExpireException("License expire!!");
            } else if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseOver()) {
                System.err.println("LicenseOverException");
                throw new common.LicenseOverException("License used count over!!");
            } else if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseInvalid()) {
                System.err.println("License key file's contents is Invalid condition 2, returning LicenseInvalidException");
                throw new common.LicenseInvalidException("License key file's contents is Invalid condition 2, returning LicenseInvalidException!!");
            }

            try {
                // Hands the context and engine key to the native side; if the library is not
                // linked the error is printed and the instance is still created.
                EdexJNI edex = new EdexJNI();
                edex.ContextCallHIGHT(context, VGuardClient.engineKey);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            instance = new VGuardClient();
            System.out.println("returning vg instance");
        } else {
            // instance is returned unchanged here, which is null on a first start.
            System.out.println("loadlibrary failed, returning Null instance");
        }

        return instance;
    }

    /**
     * Looks in the assets root for a file named vguard.key in any letter case and keeps its text,
     * without CR and LF, in licenseKey. Returns 0 for a null context, -2 when no such file exists,
     * -1 when the text is not exactly 36 characters, 1 when it is, and -3 on an I/O error; -1 and
     * -3 also clear licenseKey.
     */
    private static int checkLicenseKey(Context context) {
        // Check License Key file in assets folder
        int result = 0;
        String str = "";

        if (context == null) {
            licenseKey = "";
            return result;
        }

        AssetManager am = context.getResources().getAssets();

        try {
            String asset_files[] = am.list("");

            if (asset_files == null) {
                result = -2;
            } else {
                result = -2;

                // The loop does not stop at a match, so with several matching names the last one
                // read decides the result.
                for (int i = 0; i < asset_files.length; i++) {
                    if (asset_files[i].toLowerCase().equals("vguard.key")) {
                        InputStream licenseKeyInputStream = am.open(asset_files[i], AssetManager.ACCESS_BUFFER);
                        int size = (int) licenseKeyInputStream.available();
                        byte[] buffer = new byte[size];
                        licenseKeyInputStream.read(buffer);
                        licenseKeyInputStream.close();

                        // byte array to string and remove \r\n
                        licenseKey = new String(buffer, 0, size);
                        licenseKey = licenseKey.replace("\r", "");
                        licenseKey = licenseKey.replace("\n", "");

                        if (licenseKey.equals("") || licenseKey.length() != 36)
                        {
                            result = -1;
                            licenseKey = "";
                        } else {
                            result = 1;
                        }
                    }
                }
            }
        } catch (IOException e) {
            result = -3;
            licenseKey = "";
            str = e.getMessage();
        }

        if (result == -2) {
            System.err.println("[VGuard-CheckKey] Cannot Found vguard license key file.");
        } else if (result == -3) {
            System.err.println("[VGuard-CheckKey] IOException Occured by " + str);
        }

        return result;
    }

    /**
     * Creation runs under the lock only while no instance exists; after the first success, later
     * calls return the same object.
     */
    public static VGuardClient init(Context context) throws IOException, TimeoutException {
        try {
            lock.lock();

            if (instance == null) {
                instance = createInstance(context);
            }
        } catch (TimeoutException e) {
            throw new TimeoutException();
        } catch (IOException e) {
            throw new IOException();
        } catch (NullPointerException e) {
            throw new NullPointerException();
        } finally {
            lock.unlock();
        }

        // Runs on every init call, even when the instance already existed; the scan flag is left
        // as it was.
        ScanInfo.setObjectScanBusy(false);
        ScanInfo.setUpdateBusy(false);
        ScanInfo.setRootingBusy(false);

        return instance;
    }

    public static VGuardClient getInstance() {
        return instance;
    } // Get Singleton Instance

    /**
     * Check-and-set under this object's monitor: returns true and changes nothing if any of the
     * four operations is running, otherwise sets the requested flag (1 root check, 2 scan, 4
     * object scan, 8 update) and returns false. A type outside these four sets no flag but still
     * returns false.
     */
    private synchronized boolean isBusyElseAcquire(int type) {
        boolean rootStatus = ScanInfo.isRootingBusy();
        boolean scanStatus = ScanInfo.isScanBusy();
        boolean objectScanStatus = ScanInfo.isObjectScanBusy();
        boolean updateStatus = ScanInfo.isUpdateBusy();
        if (rootStatus || scanStatus || objectScanStatus || updateStatus) {
            System.out.println("[VGSync] get : " + type + "- already using");
            return true;
        } else {
            switch (type) {
                case 1:
                    ScanInfo.setRootingBusy(true);
                    break;
                case 2:
                    ScanInfo.setScanBusy(true);
                    break;
                case 4:
                    ScanInfo.setObjectScanBusy(true);
                    break;
                case 8:
                    ScanInfo.setUpdateBusy(true);
                    break;
            }
            System.out.println("[VGSync] get " + type + " - can using");
            return false;
        }
    }

    /**
     * Sets or clears one flag using the same type codes, and unknown types are ignored; callers
     * use it to release a flag claimed through isBusyElseAcquire.
     */
    private synchronized void setBusy(int type, boolean status) {
        switch (type) {
            case 1:
                ScanInfo.setRootingBusy(status);
                break;
            case 2:
                ScanInfo.setScanBusy(status);
                break;
            case 4:
                ScanInfo.setObjectScanBusy(status);
                break;

            case 8:
                ScanInfo.setUpdateBusy(status);
                break;
        }
    }

    /**
     * Runs a synchronous object scan under the object-scan flag; returns an empty string when the
     * option is not in the allowed set or another operation holds a flag.
     */
    public String scanObjects(int option, String filePath) {
        if (option != 1 && option != 2 && option != 4 && option != 5 && option != 64 && option != 65 && option != 66 && option != 68 && option != 69) {
            System.out.println("RealAsync_ScanThread - commanded option is not granted");
            return "";
        }

        String result = "";

        if (!isBusyElseAcquire(4)) {
            try {
                EdexJNI edex = new EdexJNI();
                result = edex.ScanObjectsEx(option, filePath);
            } catch (UnsatisfiedLinkError e) {
                EngineLoader.loadDba(context);
                EdexJNI edex = new EdexJNI();
                result = edex.ScanObjectsEx(option, filePath);
            }

            setBusy(4, false);
        }

        return result;
    }

    /* ---..--- ---..--- --- ---..--- ---..--- QuickScan thread : get Engine Status ---..--- ---..--- --- ---..--- ---..---  */
    public String getEngineStatus(int status) {
        if (status == 0 || status == 1) {
            String str = "";

            if (!ScanInfo.isScanBusy()) {
                return "NULL";
            }

            try {
                EdexJNI edex = new EdexJNI();
                str = edex.GetEngineStatus(status);
            } catch (UnsatisfiedLinkError e) {
                EngineLoader.loadDba(context);
                EdexJNI edex = new EdexJNI();
                str = edex.GetEngineStatus(status);
            }

            // For status 0 the second-to-last field is compared with the stored count: with
            // totalFiles 120, a reply ending ",120,x" ends the scan and resets the count, while
            // ",57,x" leaves it running. Replies with two or fewer fields never match.
            String[] result = str.split(",");

            if (status == 0) {
                if (result.length > 2 && result[result.length - 2].equals(Integer.toString(VGuardClient.totalFiles))) {
                    setBusy(2, false);
                    VGuardClient.totalFiles = 0;
                }
            }

            // Status 1 always releases the scan flag after the status is read.
            if (status == 1) {
                setBusy(2, false);
            }

            return str;
        }

        return "";
    }

    /**
     * Must follow countScanFiles; it starts the engine's threaded scan and leaves the scan flag
     * set for getEngineStatus to release. Does nothing when another operation holds a flag.
     */
    public void startScan(int option) {
        if (VGuardClient.totalFiles == 0) {
            throw new NullPointerException("Checkup_TotalFiles() needs to call first before Checkup_ScanThread() call.");
        }

        if (!isBusyElseAcquire(2)) {
            try {
                EdexJNI edex = new EdexJNI();
                edex.ScanObjectsThreadEx(option);
            } catch (UnsatisfiedLinkError e) {
                EngineLoader.loadDba(context);
                EdexJNI edex = new EdexJNI();
                edex.ScanObjectsThreadEx(option);
            }
        }
    }

    public enum UpdateMode {VERSION_CHECK, UPDATE, AUTO, NONUI, BackgroundNonUI}

    /**
     * OLD_VERSION and ERROR_TIMEOUT come only from getVersionStatus, and ERROR_LICENSE only from
     * updateEngine.
     */
    public enum UpdateResult {OK, OLD_VERSION, LAST_VERSION, ERROR_UNKNOWN, ERROR_SOCKET, ERROR_TIMEOUT, ERROR_LICENSE}

    public ArrayList<common.ScanResult> getFileList(String param) {
        return SystemUtils.getFileList(context, param);
    }

    /**
     * Returns -1 while a scan runs; otherwise records the engine's count for startScan and
     * getEngineStatus, and a count of 0 makes startScan throw.
     */
    public int countScanFiles(int option) {
        if (ScanInfo.isScanBusy()) {
            return -1;
        }

        int result = 0;

        try {
            EdexJNI edex = new EdexJNI();
            result = edex.GetScanFileCount(option);
        } catch (UnsatisfiedLinkError e) {
            EngineLoader.loadDba(context);
            EdexJNI edex = new EdexJNI();
            result = edex.GetScanFileCount(option);
        }

        VGuardClient.totalFiles = result;

        return result;
    }

    public String getSystemInfo() {
        return SystemUtils.getSystemInfo(context);
    }

    /**
     * Sends the stored license key, current system information and the given results through
     * ReportSender, with the last send argument fixed to true.
     */
    public void uploadResult(String appPackage, String versionName, ArrayList<common.ScanResult> param, String adDevAccountName) {
        ReportSender sender = new ReportSender(context);
        sender.send(licenseKey, getInstance().getSystemInfo(), param, adDevAccountName, true);
    }

    /**
     * Returns false without checking when context is null, the option is not 0 or 1, or another
     * operation holds a flag.
     */
    public boolean checkRooted(int aOption) throws Exception {
        if (context == null) {
            return false;
        }

        if (aOption != 0 && aOption != 1) {
            System.out.println("RootedCheck1 - commanded option is not granted");
            return false;
        }

        if (!isBusyElseAcquire(1)) {
            try {
                // Build.TAGS goes to the engine with the option; the root check state is 1 while
                // it runs, 2 on failure and 4 on a parsed reply, and is saved each time it ends.
                String result = Build.TAGS;
                ScanInfo.setRootingState(1);

                try {
                    EdexJNI edex = new EdexJNI();
                    result = edex.SystemCheck(aOption, result);
                } catch (UnsatisfiedLinkError e) {
                    EngineLoader.loadDba(context);
                    EdexJNI edex = new EdexJNI();
                    result = edex.SystemCheck(aOption, result);
                }

                // An empty reply means the engine could not run the check; the message depends on
                // the option.
                if (result.length() == 0) {

                    ScanInfo.setRootingState(2);
                    ScanInfo.save(context);
                    setBusy(1, false);

                    String errMsg = "";

                    if (aOption == 1) {
                        errMsg = "Cannot RootingCheck by EngineLoading, dlsym fail";
                    } else {
                        errMsg = "Cannot RootingCheck by EngineLoading fail";
                    }

                    throw new Exception(errMsg);
                } else if (result.charAt(0) == '*') {
                    // error
                    ScanInfo.setRootingState(2);
                    ScanInfo.save(context);
                    setBusy(1, false);

                    String errMsg = "";

                    // An error reply starting with '*' carries a letter at index 4: 's' and 'o'
                    // pick the two specific messages, and anything else picks the generic one.
                    if (result.charAt(4) == 's') {
                        errMsg = "Cannot RootingCheck by dlsym fail";
                    } else if (result.charAt(4) == 'o') {
                        errMsg = "Cannot RootingCheck by dlopen fail";
                    } else {
                        errMsg = "Cannot RootingCheck by Unknown";
                    }

                    throw new Exception(errMsg);
                } else {
                    // A normal reply is comma-separated, and a second field above zero means
                    // rooted: "x,3" returns true and "x,0" false.
                    String[] resultParse = result.split(",");

                    ScanInfo.setRootingState(4);
                    ScanInfo.save(context);

                    if (Integer.parseInt(resultParse[1]) > 0) {
                        setBusy(1, false);
                        return true;
                    } else {
                        setBusy(1, false);
                        return false;
                    }
                }
            } catch (Exception e) {
                System.out.println("result rooting = exception");
                String errMsg = "Cannot RootingCheck : " + e.getMessage();
                setBusy(1, false);
                throw new Exception(errMsg);
            }
        }

        return false;
    }

    public UpdateResult update(Context context) {
        return updateEngine(context, false);
    } // Update V-Guard Engine

    /**
     * Returns ERROR_UNKNOWN without work when another operation holds a flag, and ERROR_LICENSE
     * without calling the updater when the license is expired, over count, invalid or missing.
     */
    public UpdateResult updateEngine(Context context, boolean beForced) {
        UpdateResult result = UpdateResult.ERROR_UNKNOWN;

        if (!isBusyElseAcquire(8)) {
            try {
                kr.co.zenvenix.vguard2.ScanInfo.setUpdateStarted(true);
                if (kr.co.zenvenix.vguard2.ScanInfo.isLicenseExpired() || kr.co.zenvenix.vguard2.ScanInfo.isLicenseOver() || kr.co.zenvenix.vguard2.ScanInfo.isLicenseInvalid() || licenseKey.equals("")) {
                    // Clearing the last check time makes the next createInstance take the
                    // retry-auth branch.
                    kr.co.zenvenix.vguard2.ScanInfo.setLastCheckAuth("");
                    result = UpdateResult.ERROR_LICENSE;
                } else {
                    Updater updater = new Updater();
                    int updateResult = updater.update(context, licenseKey, beForced);

                    // Updater codes other than 0, 1 and 2 leave the result at ERROR_UNKNOWN.
                    if (updateResult == 0) { // 0 : Socket Fail || 1 : Update OK || 2 : Latest Version
                        result = UpdateResult.ERROR_SOCKET;
                    } else if (updateResult == 1) {
                        result = UpdateResult.OK;
                    } else if (updateResult == 2) {
                        result = UpdateResult.LAST_VERSION;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EXCEPTION", "Update Exception");
                result = UpdateResult.ERROR_UNKNOWN;
            } finally {
                // ScanInfo is saved and the update flag released whether the update finished,
                // failed or threw.
                kr.co.zenvenix.vguard2.ScanInfo.save(context);
                setBusy(8, false);
            }
        }

        return result;
    }

    /**
     * No network or checker code 0 gives ERROR_SOCKET, 1 OLD_VERSION, 2 LAST_VERSION and -2
     * ERROR_TIMEOUT; any other code gives ERROR_UNKNOWN.
     */
    public UpdateResult getVersionStatus() {
        UpdateResult result = UpdateResult.ERROR_UNKNOWN;
        int ni = SystemUtils.checkNetwork(context);

        if (ni == 0) {
            return UpdateResult.ERROR_SOCKET;
        }

        VersionChecker checker = new VersionChecker(context);
        int val = checker.check(true);

        if (val == 0) {
            result = UpdateResult.ERROR_SOCKET;
        } else if (val == 1) {
            result = UpdateResult.OLD_VERSION;
        } else if (val == 2) {
            result = UpdateResult.LAST_VERSION;
        } else if (val == -2) {
            result = UpdateResult.ERROR_TIMEOUT;
        }

        return result;
    }

    /**
     * Appends one line "timestamp,data" to VLog.txt for type 0 or ELog.txt for type 1 in the app
     * data directory. Returns true without writing for an unknown type, a null context, or null or
     * empty data, and false after a write attempt.
     */
    public boolean writeLog(int type, String data) // type 0 : Scan log,  type 1 : error log
    {
        boolean result = true;

        if (type != 0 && type != 1) {
            return result;
        }

        if (context == null) {
            return result;
        }

        String fullPathLog = context.getApplicationInfo().dataDir + "/";
        File file;
        String fullPathFile = "";

        if (type == 0) {
            fullPathFile = fullPathLog + "VLog.txt";
        } else if (type == 1) {
            fullPathFile = fullPathLog + "ELog.txt";
        }

        if (data == null) {
            return result;
        } else if (data.length() == 0) {
            return result;
        }

        data = SystemUtils.getTimeStamp() + "," + data + "\n";
        file = new File(fullPathFile);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file, true);
            fos.write(data.getBytes());
            result = false;
        } catch (Exception e) {
            System.out.println("creating Logfile is failed");
            result = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                System.out.println("file output stream closing failed");
            }
        }

        return result;
    }

    public void onStatus(String moduleName, boolean bSuccessFlag, int nStatusCode) {
        // Async listener
    }

    /**
     * Tests the code's bits in a fixed priority order and returns the name of the first category
     * that matches; a code matching none returns an empty string.
     */
    public String getDetectionName(int detectionCode) {

        String returnStr = "";

        // Picks the detection name category from the status bits
        int localCode = detectionCode & 0x11;
        int virusCode = detectionCode & 9;
        // maskedCode equals detectionCode & 0x19, and the first test adds bit 4, so it needs bits
        // 1, 4, 8 and 16 all set. So 29 selects category 8, 25 selects 2, 0x41 selects 2 through
        // bit 64, 0x11 selects 0, 9 selects 1 and 0x21 selects 4.
        int maskedCode = localCode | virusCode;

        if ((detectionCode & 4 | maskedCode) == 29) {
            returnStr = SystemUtils.getDetectionName(context, 8);
        } else if (maskedCode == 25) {
            returnStr = SystemUtils.getDetectionName(context, 2);
        } else if ((detectionCode & 0x40) == 64) {
            returnStr = SystemUtils.getDetectionName(context, 2);
        } else if (localCode == 17) {
            returnStr = SystemUtils.getDetectionName(context, 0);
        } else if (virusCode == 9) {
            returnStr = SystemUtils.getDetectionName(context, 1);
        } else if ((detectionCode & 0x21) == 33) {
            returnStr = SystemUtils.getDetectionName(context, 4);
        }

        return returnStr;
    }

    public boolean isAppInstalled(Context context, String aPkgname) {
        return SystemUtils.isAppInstalled(context, aPkgname);
    }
}

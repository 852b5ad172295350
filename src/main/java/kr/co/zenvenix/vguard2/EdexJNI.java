package kr.co.zenvenix.vguard2;

import android.content.Context;

/**
 * The native scan engine, loaded by EngineLoader.loadDba.
 *
 * Scan replies (ScanObjectsEx and GetEngineStatus alike) are the detections, one a line as
 * "code|name|path", then ",scanned,total": the count of files scanned is the second-to-last comma
 * field. A reply with no detection starts with the comma, as ",3,3".
 */
public class EdexJNI {
    /** Starts the engine with the key. */
    public native void ContextCallHIGHT(Context context, String key);

    /** Counts the regular files under the device's shared storage and keeps the count. */
    public native int GetScanFileCount(int option);

    /** Scans the counted files on a native thread. */
    public native void ScanObjectsThreadEx(int option);

    /** 0: the progress of that scan, 1: stops it; a scan reply either way. */
    public native String GetEngineStatus(int status);

    /** Scans the one file at path; a scan reply. */
    public native String ScanObjectsEx(int option, String path);

    /** "option,count" of the signs of rooting found, or an error starting with '*'. */
    public native String SystemCheck(int option, String tags);
}

/*
 * Holds one detection in three final fields, set once by the constructor: file path, numeric
 * detection code and name.
 */
package common;

/**
 * One detection from an engine reply.
 */
public class ScanResult {
    public final String path;
    public final int detectionCode;
    public final String name;

    public ScanResult(String path, int detectionCode, String name) {
        this.path = path;
        this.detectionCode = detectionCode;
        this.name = name;
    }
}

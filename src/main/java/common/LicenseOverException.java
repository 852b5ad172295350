/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class LicenseOverException extends RuntimeException {
    public LicenseOverException(String message) {
        super(message);
    }
}

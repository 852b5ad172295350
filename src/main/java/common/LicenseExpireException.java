/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class LicenseExpireException extends RuntimeException {
    public LicenseExpireException(String message) {
        super(message);
    }
}

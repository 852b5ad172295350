/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class LicenseKeyNotFoundException extends RuntimeException {
    public LicenseKeyNotFoundException(String message) {
        super(message);
    }
}

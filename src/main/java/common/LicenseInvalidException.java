/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class LicenseInvalidException extends RuntimeException {
    public LicenseInvalidException(String message) {
        super(message);
    }
}

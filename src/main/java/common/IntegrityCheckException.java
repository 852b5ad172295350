/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class IntegrityCheckException extends RuntimeException {
    public IntegrityCheckException(String message) {
        super(message);
    }
}

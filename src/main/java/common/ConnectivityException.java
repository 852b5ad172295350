/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package common;

public class ConnectivityException extends RuntimeException {
    public ConnectivityException(String message) {
        super(message);
    }
}

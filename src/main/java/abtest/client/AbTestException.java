/*
 * Checked exception that only wraps another throwable as its cause.
 */
package abtest.client;

public final class AbTestException extends Exception {

    public AbTestException(Throwable cause) {
        super(cause);
    }
}

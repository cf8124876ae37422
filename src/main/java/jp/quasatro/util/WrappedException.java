/*
 * Checked exception that carries another throwable as its cause.
 */
package jp.quasatro.util;

public final class WrappedException extends Exception {

    public WrappedException(Throwable originalException) {
        super(originalException);
    }

}

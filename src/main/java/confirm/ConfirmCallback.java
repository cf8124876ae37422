/*
 * Declares the two outcomes an implementer must handle: proceed and cancel.
 */
package confirm;

public interface ConfirmCallback {
    void proceed();
    void cancel();
}

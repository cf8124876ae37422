/*
 * Adds a third outcome, grant, alongside proceed and cancel.
 */
package confirm;

public interface GrantCallback extends ConfirmCallback {
    void grant();
}

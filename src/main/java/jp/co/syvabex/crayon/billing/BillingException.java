/*
 * Checked exception that carries only a text message and no cause.
 */
package jp.co.syvabex.crayon.billing;

public class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }
}

/*
 * Checked exception that wraps a BillingResult: the result's message becomes the exception message
 * and the result object is kept for getResult(). The int-and-message constructors first build a
 * BillingResult from their arguments.
 */
package jp.co.syvabex.crayon.billing;

/**
 * 課金結果の例外クラス.
 */
public class BillingResultException extends Exception {

    BillingResult result = null;

    public BillingResultException(BillingResult result) {
        this(result, null);
    }

    public BillingResult getResult() {
        return this.result;
    }

    public BillingResultException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * result must not be null, because its message is read in the super call before the field is
     * set.
     */
    public BillingResultException(
            BillingResult result, Exception cause) {

        super(result.getMessage(), cause);

        this.result = result;
    }

    public BillingResultException(
            int response, String message, Exception cause) {

        this(new BillingResult(response, message), cause);
    }

}

/*
 * Immutable pair of a billing response code and a message. The class exposes only success or
 * failure; the code itself appears only in toString.
 */
package jp.co.syvabex.crayon.billing;

/**
 * 課金サービスの応答コードとメッセージ.
 */
public class BillingResult {

    // Google Playの課金サービスが返す応答コード
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Only RESULT_OK counts as success. Every other code, including RESULT_USER_CANCELED, is a
     * failure.
     */
    public boolean isSuccess() {
        return this.response == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, a user cancel prints "BillingResult: User canceled. (response: 1)".
        return "BillingResult: " + this.message + " (response: " + this.response + ")";
    }
}

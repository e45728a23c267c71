/*
 * Holds a billing result, an integer category and an optional Purchase. The purchase data and
 * signature are returned either raw or passed through CrayonUtils.urlEncode, with an empty string
 * used when no purchase is held. A receipt counts as valid only when it has a purchase and its
 * result has not failed.
 */
package jp.co.syvabex.crayon.billing;

import java.util.Objects;

import jp.co.syvabex.crayon.CrayonUtils;

/**
 * 購入情報を格納し、レシートデータを保持する.
 */
public class PurchaseReceipt {

    private BillingResult result = null;
    private int category = 0;
    private Purchase purchase = null;

    public PurchaseReceipt(
            BillingResult result,
            int category,
            Purchase purchase) {
        super();

        // A null result throws NullPointerException here, which lets isValid() call
        // result.isFailure() without a null check; a null purchase is allowed.
        Objects.requireNonNull(result, "IabResult is null.");

        this.result = result;
        this.category = category;
        this.purchase = purchase;
    }

    /**
     * 種類を取得する.
     *
     * @return 種類
     */
    public int getCategory() {
        return this.category;
    }

    /**
     * JSONデータを取得する.
     *
     * @return JSONデータ
     */
    public String getPurchaseData() {
        return this.purchase == null ? "" : this.purchase.getPurchaseData();
    }

    /**
     * 購入情報を取得する.
     *
     * @return 購入情報
     */
    public Purchase getPurchase() {
        return this.purchase;
    }

    /**
     * 署名を取得する.
     *
     * @return 署名
     */
    public String getSignature() {
        return this.purchase == null ? "" : this.purchase.getSignature();
    }

    /**
     * エンコードしたJSONデータを取得する.
     *
     * @return エンコードしたJSONデータ
     */
    public String getDecodedPurchaseData() {
        // Passes the raw purchase data, or "" when there is no purchase, to CrayonUtils.urlEncode.
        return CrayonUtils.urlEncode(this.getPurchaseData());
    }

    /**
     * エンコードした署名を取得する.
     *
     * @return エンコードした署名
     */
    public String getDecodedSignature() {
        // Passes the signature, or "" when there is no purchase, to CrayonUtils.urlEncode.
        return CrayonUtils.urlEncode(this.getSignature());
    }

    /**
     * 有効な購入情報かどうかを判定する.
     *
     * @return 購入情報があり、結果が失敗でない場合はtrue
     */
    public boolean isValid() {
        return this.purchase != null && !this.result.isFailure();
    }

}

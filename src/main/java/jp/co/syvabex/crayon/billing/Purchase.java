/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature unchanged.
 * productId, orderId and purchaseToken are held as separate fields.
 */
package jp.co.syvabex.crayon.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアから受け取った購入情報(JSON)と署名.
 */
public class Purchase {

    private final String purchaseData;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String token;

    /**
     * @throws JSONException 購入情報がJSONとして読めない場合
     */
    public Purchase(String purchaseData, String signature) throws JSONException {
        // Parsing runs before any field is set, so text that is not a JSON object throws and no
        // Purchase is created.
        JSONObject json = new JSONObject(purchaseData);
        this.purchaseData = purchaseData;
        this.signature = signature;
        // optString turns a missing field into an empty string rather than an error.
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return this.sku;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * 受け取ったままの購入情報(JSON).
     */
    public String getPurchaseData() {
        return this.purchaseData;
    }

    public String getSignature() {
        return this.signature;
    }

    @Override
    public String toString() {
        // Prints the raw JSON but never the signature.
        return "Purchase: " + this.purchaseData;
    }
}

/*
 * Parses one product-details JSON in the constructor and keeps only its productId and price.
 * Missing fields become empty strings through optString, while text that is not a JSON object
 * throws.
 */
package jp.co.syvabex.crayon.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアから受け取った商品情報.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * @throws JSONException 商品情報がJSONとして読めない場合
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.sku = object.optString("productId");
        this.price = object.optString("price");
    }

    public String getSku() {
        return this.sku;
    }

    /**
     * 表示用の価格(通貨記号付き).
     */
    public String getPrice() {
        return this.price;
    }
}

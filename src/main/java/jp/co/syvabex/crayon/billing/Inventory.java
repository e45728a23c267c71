/*
 * Lookup tables from SKU to owned purchase and to product details. They are created and filled
 * only from this package and read by SKU.
 */
package jp.co.syvabex.crayon.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有している購入情報と、問い合わせた商品情報を商品IDごとに保持する.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * A later entry with the same SKU replaces the earlier one, and lookups of unknown SKUs return
     * null.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return this.skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return this.purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        this.skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }
}

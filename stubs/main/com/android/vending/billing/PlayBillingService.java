/*
 * STAND-IN for Google Play's billing service, which can't be had here (no Play Store on the host).
 * Called only by jp.co.syvabex.crayon.billing.BillingClient. It holds the store's listing of the
 * two products the app sells and the purchases this device owns (in the app's own SharedPreferences).
 * It answers unpaid: nothing is owned and its purchase screen returns canceled, until a test's own
 * call to recordBought(...) records a product as bought. A test, or the start, plays the purchase
 * screen's part with resultFor(...).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayBillingService {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The store's listing: product id, item type, price. */
    private static final String[][] LISTING = {
            {"crayon_light_plan_1000", "subs", "¥1,000"},
            {"crayon_new_domain", "inapp", "¥3,000"},
    };

    private final SharedPreferences owned;

    public PlayBillingService(Context context) {
        this.owned = context.getSharedPreferences("play_billing_stand_in", Context.MODE_PRIVATE);
    }

    public boolean isBillingSupported(String itemType) {
        for (String[] product : LISTING) {
            if (product[1].equals(itemType)) return true;
        }
        return false;
    }

    /** Product details JSON of the listed products of that type among skus. */
    public List<String> getSkuDetails(String itemType, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String[] product : LISTING) {
            if (!product[1].equals(itemType) || !skus.contains(product[0])) continue;
            try {
                details.add(new JSONObject().put("productId", product[0]).put("type", product[1])
                        .put("price", product[2]).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return details;
    }

    /** Owned purchases of that type, each {purchase data JSON, signature}. */
    public List<String[]> getPurchases(String itemType) {
        List<String[]> purchases = new ArrayList<>();
        for (String[] product : LISTING) {
            String data = owned.getString("data." + product[0], null);
            if (product[1].equals(itemType) && data != null) {
                purchases.add(new String[] {data, owned.getString("signature." + product[0], "")});
            }
        }
        return purchases;
    }

    /** The Intent that opens the purchase screen, or null for a product that isn't listed as that type. */
    public Intent getBuyIntent(String packageName, String sku, String itemType, String extraData) {
        if (!itemType.equals(typeOf(sku))) return null;
        return new Intent(ACTION_PURCHASE_SCREEN)
                .putExtra("packageName", packageName)
                .putExtra("productId", sku)
                .putExtra("type", itemType)
                .putExtra("developerPayload", extraData);
    }

    /** What the purchase screen hands back for a buy Intent: the purchase if the product is bought, else canceled. */
    public Instrumentation.ActivityResult resultFor(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("productId");
        String data = owned.getString("data." + sku, null);
        if (data == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", owned.getString("signature." + sku, "")));
    }

    /** Records a listed product as bought (and so owned). Only a test's own call does this. */
    public void recordBought(String sku) {
        if (typeOf(sku) == null) throw new IllegalArgumentException("Not listed: " + sku);
        long now = System.currentTimeMillis();
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA." + (now % 10000) + "-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("packageName", "jp.co.syvabex.crayon")
                    .put("productId", sku)
                    .put("purchaseTime", now)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.edit().putString("data." + sku, data).putString("signature." + sku, sign(data))
                .putString("token." + sku, token).commit();
    }

    /** Consumes the owned purchase with that token, so it is no longer owned. */
    public int consumePurchase(String purchaseToken) {
        for (String[] product : LISTING) {
            if (purchaseToken.equals(owned.getString("token." + product[0], null))) {
                owned.edit().remove("data." + product[0]).remove("signature." + product[0]).remove("token." + product[0]).commit();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String typeOf(String sku) {
        for (String[] product : LISTING) {
            if (product[0].equals(sku)) return product[1];
        }
        return null;
    }

    /** A digest of the purchase data stands for the store's signature. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Drives in-app purchases of two products through a BillingClient: a subscription light plan and a
 * consumable new-domain item. startSetup stores the completion listener and starts client setup,
 * and a successful setup queries the inventory to restore planReceipt and domainReceipt from
 * purchases already owned. launchPurchaseFlow starts a purchase whose outcome reaches
 * purchaseListener, which stores a receipt and notifies the listener. handleActivityResult
 * forwards the host activity's results to the client. consumeProduct and queryProductDetails use
 * the same client, and dispose releases it and sets it to null, which the other client uses test
 * before going on.
 */
package jp.co.syvabex.crayon.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.syvabex.crayon.MainActivity;

/**
 * アプリ内課金を管理するクラス.
 * インスタンスを生成し、{@link #startSetup(PurchaseCompletedListener)} で購入処理完了リスナーを設定した後、
 * {@link #launchPurchaseFlow(String, boolean)} を実行すればアプリ内課金が開始される。課金完了時にリスナーによって通知され、
 * {@link #getPlanReceipt()} で購入レシートの取得が可能。独自ドメインは消費型アイテムのため、
 * 項目消費を行う場合は {@link #consumeProduct(String)} の呼び出しが必要。<br>
 * 最後に {@link #dispose()} を実行しIabHelperの後始末を行う。
 */
public class InAppBillingManager {

    /**
     * Used to launch purchase flows and for MainActivity calls such as logging, opening pages and
     * toasts; each MainActivity use first checks the type with instanceof, while the purchase
     * launch passes it straight to the client.
     */
    private Activity activity = null;

    /**
     * Set to null by dispose(); every use of the client except the one in startSetup is preceded
     * by a null test that logs and returns, so those calls become no-ops once disposed.
     */
    private BillingClient billingClient = null;

    /**
     * Set in the constructor through enableLogging or disableLogging and only ever set to true or
     * false afterwards, so the many if (loggingEnabled) checks can unbox it without a null check.
     */
    private Boolean loggingEnabled = null;

    /**
     * Filled by the inventory query or a completed purchase and never cleared here: a later query
     * that does not find the plan leaves the old value, and a receipt that fails isValid() also
     * stays stored.
     */
    private PurchaseReceipt planReceipt = null;
    /**
     * Follows the same rules as planReceipt; consumeProduct reads it but leaves it in place after
     * a successful consumption.
     */
    private PurchaseReceipt domainReceipt = null;

    /**
     * Set by startSetup; if startSetup is never called it stays null, and purchases still complete
     * without anyone being notified.
     */
    private PurchaseCompletedListener completedListener = null;

    public InAppBillingManager(
            Activity activity, Boolean enableLogging) {

        this.activity = activity;
        // Built with the application context; getPublicKey() uses no instance fields, so calling
        // it inside the constructor is fine.
        this.billingClient = new BillingClient(activity.getApplicationContext(), this.getPublicKey());

        // enableLogging must not be null, because this if unboxes it. The client's own debug
        // logging is switched on only here, so a later enableLogging() call turns on this class's
        // logs but not the client's.
        if (enableLogging) {
            this.enableLogging();
            this.billingClient.enableDebugLogging(true);
        } else {
            this.disableLogging();
        }
    }

    /**
     * 公開鍵を取得する.
     *
     * @return 公開鍵
     */
    private String getPublicKey() {
        // 分割した公開鍵を連結する
        StringBuffer pubKey = new StringBuffer();
        List<String> pubKeyList = new ArrayList<>();

        pubKeyList.add("YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Joins the entries in insertion order with no separator; with the single entry added
        // above, the result is that entry unchanged.
        for (int i = 0; i < pubKeyList.size(); i++) {
            pubKey.append(pubKeyList.get(i));
        }

        return pubKey.toString();
    }


    /**
     * 通信の後始末を行う.
     */
    public void dispose() {
        // After the first dispose() the client is null, so repeated calls skip this block and only
        // assign null again.
        if (billingClient != null) {
            billingClient.dispose();

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "IabHelper dispose.");
            }
        }
        this.billingClient = null;
    }

    /**
     * 課金処理のログを有効にする.
     */
    public void enableLogging() {
        this.loggingEnabled = true;
    }

    /**
     * 課金処理のログを無効にする.
     */
    public void disableLogging() {
        this.loggingEnabled = false;
    }

    /**
     * ログを送信する.
     *
     * @param categoryKey ログ種別
     * @param productId 商品ID
     * @param message メッセージ
     */
    private void sendLogging(String categoryKey, String productId, String message) {
        // Logs go to the activity only when it is a MainActivity. The domain SKU uses
        // sendLogWithId, and the plan SKU or any other id, the empty string included, uses
        // sendLog. productId must not be null because equals is called on it; callers pass
        // literals or an itemId that defaults to "".
        if (activity != null && activity instanceof MainActivity) {
            if (productId.equals("crayon_light_plan_1000")) {
                ((MainActivity) activity).sendLog(categoryKey, message);
            } else if (productId.equals("crayon_new_domain")) {
                ((MainActivity) activity).sendLogWithId(categoryKey, message);
            } else {
                ((MainActivity) activity).sendLog(categoryKey, message);
            }
        } else {
            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "[sendLogging] Activity is null or invalid.");
            }
        }
    }

    // 以下ここからアプリ内課金用メソッド

    /**
     * 購入が完了した時のリスナー.
     */
    public interface PurchaseCompletedListener {

        /**
         * 購入完了時に呼び出されるリスナー.
         *
         * @param result 明細情報
         * @param receipt 領収書
         */
        void onPurchaseCompleted(
                BillingResult result, PurchaseReceipt receipt);

    }

    /**
     * ライトプランの領収書を取得する.
     *
     * @return 領収書
     */
    public PurchaseReceipt getPlanReceipt() {
        // Null until the inventory query or a purchase stores a receipt; a stored receipt may fail
        // isValid(), so callers need to check it.
        return this.planReceipt;
    }

    /**
     * 独自ドメインの領収書を取得する.
     *
     * @return 領収書
     */
    public PurchaseReceipt getDomainReceipt() {
        // Same rules as getPlanReceipt; a receipt consumed by consumeProduct is still returned.
        return this.domainReceipt;
    }

    /**
     * 課金イベントをAPIに伝搬する.
     *
     * @param requestCode リクエストコード
     * @param resultCode 処理結果コード
     * @param data データ
     * @return 処理完了済みの場合はtrue
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Once disposed, the result is always reported as unhandled.
        if (billingClient == null) {
            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "[handleActivityResult] IabHelper is null.");
            }
            return false;
        }

        // Whether the result counts as handled is up to the client; purchase flows started here
        // pass request codes 20001 and 30001.
        Boolean isHandled = billingClient.handleActivityResult(requestCode, resultCode, data);
        if (isHandled && loggingEnabled) {
            Log.d("CRAYON_IAB", "アプリ内課金処理終了(handleActivityResult).");
        }
        return isHandled;
    }

    /**
     * 課金処理を開始する準備をする.
     * 購入が完了した時に呼び出されるリスナーをインスタンスに登録する。
     *
     * @param cListener 購入完了時に呼び出されるリスナ－
     */
    public void startSetup(
            final PurchaseCompletedListener cListener
            ) {

        // The listener is stored before setup starts, so it is kept even if setup fails.
        // billingClient is not null-checked here, so this must be called before dispose().
        this.completedListener = cListener;

        billingClient.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult iabResult) {
                // On setup failure nothing else happens: there is no inventory query, the receipts
                // stay as they were and the listener is not told.
                if (!iabResult.isSuccess()) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "課金処理準備 - 失敗");
                    }
                    return;
                }

                // dispose() can run while setup is pending, so the client is checked again inside
                // the callback.
                if (billingClient == null) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "[startSetup] IabHelper is null.");
                    }
                    return;
                }

                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "課金処理準備 - 完了");
                }

                // 購入済みアイテムを取得する
                billingClient.queryInventoryAsync(inventoryListener);

            }
        });
    }

    /**
     * 購入済みのアイテムを取得するためのリスナー.
     */
    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        // Restores receipts for purchases already owned without calling completedListener, which
        // only purchaseListener notifies. As an instance field it is initialized before the
        // constructor body runs, so it is ready by the time startSetup's callback passes it to the
        // client.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "購入済み商品 - 取得処理受信");
            }

            // Covers a dispose() that happened while the query was running.
            if (billingClient == null) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "[GotInventoryListener] IabHelper is null.");
                }
                return;
            }

            // A failed query leaves both receipts unchanged.
            if (result.isFailure()) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "購入済み商品 - 取得失敗");
                }
                return;
            }

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "購入済み商品 - 取得成功");
            }

            // getPurchase gives null when the plan SKU is not owned, and in that case planReceipt
            // keeps its previous value.
            Purchase liteplanPurchase =
                    inventory.getPurchase("crayon_light_plan_1000");

            if (liteplanPurchase != null) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "ライトプラン購入済みです。");
                }
                try {
                    // Category 100 tags the plan receipt, the same value purchaseListener uses;
                    // the receipt keeps this query's result, which is already known not to have
                    // failed.
                    planReceipt = new PurchaseReceipt(
                            result, 100, liteplanPurchase);
                } catch (NullPointerException npe) {
                    planReceipt = null;
                }

                // A missing or invalid receipt is only logged; an invalid one stays stored in
                // planReceipt.
                if (planReceipt == null || !planReceipt.isValid()) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入済み商品 - 購入情報（レシート）取得失敗");
                    }
                }
            }

            final Purchase domainPurchase =
                    inventory.getPurchase("crayon_new_domain");

            // Checked separately from the plan, so one query can restore both receipts.
            if (domainPurchase != null) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "独自ドメイン購入済みです。");
                }

                // 独自ドメイン領収書
                try {
                    // Category 200 tags the domain receipt, the same value purchaseListener uses.
                    domainReceipt = new PurchaseReceipt(
                            result, 200, domainPurchase);
                } catch (NullPointerException npe) {
                    domainReceipt = null;
                }

                if (domainReceipt == null || !domainReceipt.isValid()) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入済み商品 - 購入情報（レシート）取得失敗");
                    }
                }
            }
        }

    };

    /**
     * 商品の消費処理を行う.
     * ドメイン購入など消費型商品を購入済みにした後、再購入可能にするために必要な処理。
     *
     * @param itemCategory アイテムのカテゴリ
     */
    public void consumeProduct(String itemCategory) {

        if (billingClient == null) {
            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "[launchConsumeProduct] IabHelper is null.");
            }
            return;
        }

        // Only the "newdomain" category can be consumed; null or any other value returns without
        // doing anything.
        if (itemCategory != null && itemCategory.equals("newdomain")) {

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "商品消費処理 - 独自ドメイン購入商品消費処理開始");
            }

            // Needs a receipt from the inventory query or from a completed purchase; without one
            // nothing is consumed.
            if (domainReceipt == null) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "[launchConsumeProduct] NewDomain receipt is null.");
                }
                return;
            }

            try {

                // The stored Purchase is handed to the client; an IllegalStateException thrown
                // while starting the consumption is caught below and only logged.
                billingClient.consumeAsync(domainReceipt.getPurchase()
                        , new BillingClient.ConsumeListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, BillingResult result) {
                        // A failed consumption is dropped without a log or notice; on success
                        // domainReceipt is not cleared either.
                        if (!result.isSuccess()) {
                            return;
                        }

                        if (activity != null && activity instanceof MainActivity) {
                            // The toast appears only when logging is on and the activity is a
                            // MainActivity; runOnUiThread makes sure it is shown on the UI thread,
                            // whatever thread delivers this callback.
                            if (loggingEnabled) {
                                final MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                mainActivity.getApplicationContext(),
                                                "独自ドメイン購入アイテムを消費しました。", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            if (loggingEnabled) {
                                Log.d("CRAYON_IAB", "[launchConsumeProduct] Activity is null or invalid.");
                            }
                        }

                    }
                }
                );
            } catch (IllegalStateException ise) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "商品消費処理 - 独自ドメイン購入消費処理失敗");
                }
            }
        }
    }


    /**
     * 商品情報を取得する.
     *
     * @param itemCategory アイテムのカテゴリ
     * @param subscription サブスクリプション定期購入の場合はtrue
     */
    public void queryProductDetails(final String itemCategory, boolean subscription) {
        if (billingClient == null) {
            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "[launchInAppBilling] IabHelper is null.");
            }
            return;
        }

        // 商品情報取得
        if (itemCategory != null) {
            // The subscription flag decides which category is accepted: true with "light" queries
            // the plan, and false with "newdomain" queries the domain item. Any other pairing, for
            // example ("newdomain", true), does nothing.
            if (subscription) {
                if (itemCategory.equals("light")) {

                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "商品情報取得処理 - ライトプラン情報取得処理開始");
                    }

                    try {
                        // The single-SKU list limits the details query to the plan.
                        List<String> skus = new ArrayList<>();
                        skus.add("crayon_light_plan_1000");

                        Collections.unmodifiableList(skus);

                        // Details arrive asynchronously; on success the plan price goes to
                        // MainActivity.openPlanUpgradePage, and a failed query is dropped
                        // silently.
                        billingClient.queryInventoryWithDetailsAsync(true, skus, new BillingClient.InventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                if (!result.isSuccess()) {
                                    return;
                                }

                                // Reads the plan's SkuDetails from the inventory returned by this
                                // query.
                                SkuDetails details = inventory.getSkuDetails("crayon_light_plan_1000");

                                if (activity != null && activity instanceof MainActivity) {
                                    ((MainActivity) activity).openPlanUpgradePage(details.getPrice());
                                } else {
                                    if (loggingEnabled) {
                                        Log.d("CRAYON_IAB", "[getProductDetail] Activity is null or invalid.");
                                    }
                                }
                            }
                        });

                    } catch (IllegalStateException ise) {
                        // An IllegalStateException from starting the query is only logged.
                        if (loggingEnabled) {
                            Log.d("CRAYON_IAB", "商品情報取得処理 - ライトプラン情報取得処理失敗");
                        }
                    }
                }
            } else {
                if (itemCategory.equals("newdomain")) {

                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "商品情報取得処理 - 独自ドメイン購入情報取得処理開始");
                    }

                    try {
                        List<String> skus = new ArrayList<>();
                        skus.add("crayon_new_domain");

                        Collections.unmodifiableList(skus);

                        // Same flow as the plan query, but the domain price goes to
                        // MainActivity.openNewDomainPage.
                        billingClient.queryInventoryWithDetailsAsync(true, skus, new BillingClient.InventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                if (!result.isSuccess()) {
                                    return;
                                }

                                SkuDetails details = inventory.getSkuDetails("crayon_new_domain");

                                if (activity != null && activity instanceof MainActivity) {
                                    ((MainActivity) activity).openNewDomainPage(details.getPrice());
                                } else {
                                    if (loggingEnabled) {
                                        Log.d("CRAYON_IAB", "[getProductDetail] Activity is null or invalid.");
                                    }
                                }
                            }
                        });

                    } catch (IllegalStateException ise) {
                        if (loggingEnabled) {
                            Log.d("CRAYON_IAB", "商品情報取得処理 - 独自ドメイン購入情報取得処理失敗");
                        }
                    }
                }
            }
        }

    }

    /**
     * 購入処理を開始する.
     *
     * @param category アイテムのカテゴリ
     * @param isSubs サブスクリプションの場合はtrue
     */
    public void launchPurchaseFlow(String category, boolean isSubs) {

        if (billingClient == null) {
            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "[launchInAppBilling] IabHelper is null.");
            }
            return;
        }

        if (category != null) {
            // Uses the same pairing rule as queryProductDetails: subscription with "light", or
            // non-subscription with "newdomain"; every other combination returns quietly.
            if (isSubs) {
                if (category.equals("light")) {
                    // On a device without subscription support the call ends here, before anything
                    // is logged to the activity and without notifying completedListener.
                    if (!billingClient.subscriptionsSupported()) {

                        if (loggingEnabled) {
                            Log.d("CRAYON_IAB", "購入処理 - あなたの端末ではサブスクリプション購入はできません。");
                        }

                        return;
                    }

                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入処理 - ライトプラン購入処理開始");
                    }

                    try {
                        // Key "4" is sent to the activity before the launch; key "6" marks the
                        // errors sent from the catch blocks below and from purchaseListener.
                        sendLogging(
                                "4",
                                "crayon_light_plan_1000",
                                "Start in app billing...");

                        // Item type "subs" and request code 20001 belong to the plan; the outcome
                        // arrives in purchaseListener, not as a return value.
                        billingClient.launchPurchaseFlow(
                                activity, "crayon_light_plan_1000", "subs",
                                20001, purchaseListener, null);

                    } catch (IllegalStateException ise) {

                        // The client's IllegalStateException is read as a purchase flow that is
                        // already running, so a second launch is logged and dropped rather than
                        // thrown to the caller.
                        if (loggingEnabled) {
                            Log.d("CRAYON_IAB", "購入処理 - 現在購入処理進行中（2重購入処理検知）");
                        }

                        sendLogging(
                                "6", "crayon_light_plan_1000",
                                "[Error] Already starting in app billing process.");
                    }
                }
            } else {
                if (category.equals("newdomain")) {

                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入処理 - 独自ドメイン購入処理開始");
                    }

                    try {
                        sendLogging(
                                "4",
                                "crayon_new_domain",
                                "Start in app billing...");
                        // Item type "inapp" and request code 30001 belong to the domain item; the
                        // outcome also goes to purchaseListener.
                        billingClient.launchPurchaseFlow(
                                activity, "crayon_new_domain", "inapp",
                                30001, purchaseListener, null);
                    } catch (IllegalStateException ise) {

                        if (loggingEnabled) {
                            Log.d("CRAYON_IAB", "購入処理 - 現在購入処理進行中（2重購入処理検知）");
                        }

                        sendLogging(
                                "6",
                                "crayon_new_domain",
                                "[Error] Already starting in app billing process.");
                    }
                }
            }
        }
    }

    /**
     * 支払い完了時の処理リスナー.
     */
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        // Handles the outcome of every flow started by launchPurchaseFlow. completedListener is
        // called only for a successful result whose receipt is valid; failures reach only the
        // logs.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "購入処理 - 処理受信");

                Log.d("CRAYON_IAB",
                        "購入処理 - 結果 result:" + result + ", purchase: " + purchase);
            }

            // Defaults to "" when the purchase or its SKU is missing, so sendLogging and the
            // equals calls below never see null; with "", neither product branch matches and
            // nothing is notified.
            final String itemId =
                    (purchase != null && purchase.getSku() != null) ? purchase.getSku() : "";

            // itemId is computed before this check so that even the disposed case is logged with
            // its SKU.
            if (billingClient == null) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "[PurchaseFinishedListener] IabHelper is null.");
                }
                sendLogging(
                        "6", itemId,
                        "In app purchase utility is null.");
                return;
            }

            // The client's message is sent to the activity log, and no receipt is stored.
            if (result.isFailure()) {
                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "購入処理 - 購入失敗");
                }
                sendLogging("6", itemId, result.getMessage());
                return;
            }

            if (loggingEnabled) {
                Log.d("CRAYON_IAB", "購入処理 - 購入成功");
            }

            if (itemId.equals("crayon_light_plan_1000")) {
                try {
                    // Replaces any plan receipt restored from inventory, even when the new one
                    // turns out to be invalid.
                    planReceipt = new PurchaseReceipt(
                            result, 100, purchase);
                } catch (NullPointerException npe) {
                    planReceipt = null;
                }

                // Invalid here means the purchase is null or the result failed; the listener is
                // then not called.
                if (planReceipt == null || !planReceipt.isValid()) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入処理 - 購入情報（レシート）取得失敗");
                    }
                    sendLogging(
                            "6", itemId,
                            "Completed purchase, but cannot receive receipt.");
                    return;
                }

                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "crayon_light_plan_1000を購入しました。");
                    Log.d("CRAYON_IAB", "OrderId: " + purchase.getOrderId());
                    Log.d("CRAYON_IAB", "INAPP_PURCHASE_DATA: " + purchase.getPurchaseData());
                }

                // Skipped when startSetup was never called; the receipt passed on is the one just
                // stored above.
                if (completedListener != null) {
                    completedListener.onPurchaseCompleted(result, getPlanReceipt());
                }

            } else if (itemId.equals("crayon_new_domain")) {

                try {
                    // Category 200, as in the inventory path; the new receipt replaces any earlier
                    // one, including one that was already consumed.
                    domainReceipt = new PurchaseReceipt(
                            result, 200, purchase);
                } catch (NullPointerException npe) {
                    domainReceipt = null;
                }

                if (domainReceipt == null || !domainReceipt.isValid()) {
                    if (loggingEnabled) {
                        Log.d("CRAYON_IAB", "購入処理 - 購入情報（レシート）取得失敗");
                    }
                    sendLogging(
                            "6",
                            itemId, "Completed purchase, but cannot receive receipt.");
                    return;
                }

                if (loggingEnabled) {
                    Log.d("CRAYON_IAB", "crayon_new_domainを購入しました。");
                    Log.d("CRAYON_IAB", "OrderId: " + purchase.getOrderId());
                    Log.d("CRAYON_IAB", "INAPP_PURCHASE_DATA: " + purchase.getPurchaseData());
                }

                // Skipped when startSetup was never called; the receipt passed on is the domain
                // receipt just stored.
                if (completedListener != null) {
                    completedListener.onPurchaseCompleted(result, getDomainReceipt());
                }
            }
        }

    };

    // 以上ここまでアプリ内課金用メソッド

}

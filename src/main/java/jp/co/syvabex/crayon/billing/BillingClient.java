/*
 * Wraps PlayBillingService calls behind callback methods. startSetup must succeed before the
 * inventory, purchase and consume methods, which otherwise throw IllegalStateException. Setup,
 * inventory and consume work runs synchronously on the caller's thread; only the listener call is
 * posted to the main looper through deliver, which drops it if dispose has run by then. A purchase
 * spans two calls: launchPurchaseFlow records the request code and listener and opens the store
 * screen, then the host activity must pass its result to handleActivityResult, which clears that
 * state and calls the listener directly.
 */
package jp.co.syvabex.crayon.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Google Playの課金サービスとのやり取りを行う.
 * {@link #startSetup(SetupListener)} の完了後に問い合わせ・購入・消費が行える。リスナーはメインスレッドで呼ばれ、
 * {@link #dispose()} の後は呼ばれない。
 */
public class BillingClient {

    /**
     * Item-type strings given to the service; inventory queries walk both, in-app first.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // 購入画面の結果Intentのキー
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * The purchase is non-null only when the result is a success.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;

    /**
     * 購入情報の署名を検証する公開鍵. 購入情報と署名はそのままサイトへ送られ、サイトで検証される。
     */
    private final String publicKey;

    /**
     * Every listener call except the purchase result goes through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created by startSetup and set back to null by dispose.
     */
    private PlayBillingService service = null;
    private boolean debugLogging = false;
    /**
     * Set only by a setup whose in-app check passed; every service call is guarded by it through
     * checkSetupDone.
     */
    private boolean setupDone = false;
    /**
     * Once true it stays true, because nothing clears it, so a disposed client can never be set up
     * again.
     */
    private boolean disposed = false;
    private boolean subscriptionsSupported = false;

    // 実行中の購入フロー
    private boolean purchaseFlowInProgress = false;
    /**
     * handleActivityResult accepts a result only while a flow is in progress and only when the
     * result carries this code.
     */
    private int pendingRequestCode = 0;
    private PurchaseListener pendingListener = null;

    public BillingClient(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    /**
     * 課金サービスに接続し、課金が利用できるかを確認する.
     */
    public void startSetup(final SetupListener listener) {
        checkNotDisposed();
        // A second setup is refused. A failed setup leaves setupDone false, so startSetup can be
        // retried with a fresh service.
        if (setupDone) throw new IllegalStateException("BillingClient is already set up.");

        service = new PlayBillingService(context);
        final BillingResult result;
        // Subscriptions are checked only when in-app billing works; a failed setup leaves
        // subscriptionsSupported unchanged.
        if (!service.isBillingSupported(ITEM_TYPE_INAPP)) {
            result = new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing is not available.");
        } else {
            subscriptionsSupported = service.isBillingSupported(ITEM_TYPE_SUBS);
            setupDone = true;
            result = new BillingResult(BillingResult.RESULT_OK, "Setup successful.");
        }
        logDebug("Setup finished: " + result);
        // The result goes through deliver even on failure, so the listener runs later on the main
        // thread, never inside this call, unless dispose comes first.
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * 所有している購入情報を取得する.
     */
    public void queryInventoryAsync(InventoryListener listener) {
        // Asks for purchases only: no SKU details are requested.
        queryInventoryWithDetailsAsync(false, null, listener);
    }

    /**
     * 所有している購入情報と、指定した商品の商品情報を取得する.
     *
     * @param querySkuDetails 商品情報も取得する場合はtrue
     * @param skus 商品情報を取得する商品ID
     */
    public void queryInventoryWithDetailsAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        // A client that is not set up throws here, rather than reporting the problem to the
        // listener.
        checkSetupDone("queryInventory");

        final Inventory inventory = new Inventory();
        BillingResult result = new BillingResult(BillingResult.RESULT_OK, "Inventory refresh successful.");
        try {
            // Both item types fill one Inventory keyed by SKU, so if an in-app and a subscription
            // item share a SKU, only the subscription entry is kept.
            for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                // Each owned entry is a pair of purchase JSON and its signature.
                for (String[] owned : service.getPurchases(itemType)) {
                    inventory.addPurchase(new Purchase(owned[0], owned[1]));
                }
                // Details are requested only when asked for and a SKU list is given; a null list
                // skips them even when querySkuDetails is true.
                if (querySkuDetails && skus != null) {
                    for (String details : service.getSkuDetails(itemType, skus)) {
                        inventory.addSkuDetails(new SkuDetails(details));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error stops both loops. Purchases parsed before it stay in the inventory,
            // which is still delivered along with the error result.
            result = new BillingResult(BillingResult.RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
        }

        final BillingResult finalResult = result;
        logDebug("Inventory query finished: " + result);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    /**
     * ストアの購入画面を開く. 結果は {@link #handleActivityResult(int, int, Intent)} に渡す。
     *
     * @throws IllegalStateException 準備ができていない、または購入フローが実行中の場合
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final PurchaseListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Only one flow may run at a time; a second call throws before the store is contacted.
        if (purchaseFlowInProgress) {
            throw new IllegalStateException("Can't start purchase flow for " + sku + " because another purchase flow is in progress.");
        }

        // 購入できない商品(サブスクリプション非対応の端末の定期購入を含む)には購入画面が無い
        Intent buyIntent = service.getBuyIntent(context.getPackageName(), sku, itemType, extraData);
        // With no buy intent, the failure is delivered with a null purchase and no flow state is
        // set, so another purchase can start at once.
        if (buyIntent == null) {
            final BillingResult failure = new BillingResult(BillingResult.RESULT_ITEM_UNAVAILABLE, "Unable to buy item: " + sku);
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFinished(failure, null);
                }
            });
            return;
        }

        // State is recorded before startActivityForResult, so any result for this request code
        // finds it.
        purchaseFlowInProgress = true;
        pendingRequestCode = requestCode;
        pendingListener = listener;
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * 購入画面の結果を処理し、購入フローのリスナーを呼ぶ.
     *
     * @return 実行中の購入フローの結果だった場合はtrue
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves results for other request codes, or results when no flow is
        // running, to the caller.
        if (!purchaseFlowInProgress || requestCode != pendingRequestCode) return false;

        // Flow state is cleared before the result is built, so the listener may start a new
        // purchase from inside its callback.
        PurchaseListener listener = pendingListener;
        purchaseFlowInProgress = false;
        pendingListener = null;

        BillingResult result;
        Purchase purchase = null;
        // Cancel is tested first, so a canceled result counts as a user cancel even when it
        // carries data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(BillingResult.RESULT_USER_CANCELED, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(BillingResult.RESULT_ERROR, "Null data in purchase result.");
        } else {
            // A missing RESPONSE_CODE is read as OK; success then depends on resultCode and on the
            // purchase data.
            int response = data.getIntExtra(RESPONSE_CODE, BillingResult.RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (resultCode != Activity.RESULT_OK || response != BillingResult.RESULT_OK) {
                // A failing resultCode with an OK response code is reported as RESULT_ERROR;
                // otherwise the store's own code is passed on. For example, resultCode RESULT_OK
                // with response 7 gives 7, while another failing resultCode with response 0 gives
                // 6.
                result = new BillingResult(response == BillingResult.RESULT_OK ? BillingResult.RESULT_ERROR : response,
                        "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new BillingResult(BillingResult.RESULT_ERROR, "Purchase data or signature is missing.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new BillingResult(BillingResult.RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(BillingResult.RESULT_ERROR, "Failed to parse purchase data.");
                }
            }
        }

        logDebug("Purchase finished: " + result);
        // Called directly on the thread that delivered the activity result, not posted through
        // deliver.
        if (!disposed && listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * 消費型アイテムを消費し、再購入できるようにする.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        checkSetupDone("consume");

        // The service's response code becomes the result unchanged, for both success and failure.
        int response = service.consumePurchase(purchase.getToken());
        final BillingResult result = response == BillingResult.RESULT_OK
                ? new BillingResult(response, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(response, "Error consuming sku " + purchase.getSku());
        logDebug("Consume finished: " + result);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * 課金サービスとの接続を終了する. 以後リスナーは呼ばれない。
     */
    public void dispose() {
        // Only flags and references are reset. Listener calls already posted by deliver see
        // disposed when they run and are dropped.
        disposed = true;
        setupDone = false;
        purchaseFlowInProgress = false;
        pendingListener = null;
        service = null;
    }

    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // disposed is read when the posted task runs, not when it was queued, so dispose
                // also silences callbacks already in the queue.
                if (!disposed) callback.run();
            }
        });
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingClient was disposed of.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        // A disposed client fails the first check with its own message, before the setup check.
        if (!setupDone) throw new IllegalStateException("BillingClient is not set up. Can't perform operation: " + operation);
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d("BillingClient", message);
    }
}

/*
 * Robolectric tests that drive MainActivity's upgrade, purchase and consume paths end to end. A
 * PlayBillingService built on the test application records bought items and answers buy intents.
 * SiteBackend collects the requests the app posts to the site. Each test launches the activity,
 * acts through app links or public methods, and then checks the loaded URL, the injected script,
 * the store's purchases or the posted logs.
 */
package jp.co.syvabex.crayon;

import static jp.co.syvabex.crayon.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.CookieManager;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.SiteBackend;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * A cookie is set for this host so the logged requests can be checked for it.
     */
    private static final String SITE = "https://cradmin-world.e-shops.jp";
    /**
     * Product ids that are recorded as bought in the store and expected in the buy intent's
     * productId extra.
     */
    private static final String PLAN = "crayon_light_plan_1000";
    private static final String DOMAIN = "crayon_new_domain";

    private SiteBackend backend;
    private PlayBillingService store;

    @Before
    public void setUp() throws Exception {
        backend = backend();
        // A separate service on the same application. The assertions rely on it sharing purchases
        // with the client the activity uses.
        store = new PlayBillingService(RuntimeEnvironment.getApplication());
    }

    /** The store's purchase screen answers the flow that BillingClient started. */
    private Intent playPurchaseScreen(MainActivity activity) {
        // Takes the intent BillingClient passed to startActivityForResult, asks the store for its
        // answer and feeds that back to the activity as an activity result. It then idles so that
        // posted callbacks run.
        Intent buyIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult answer = store.resultFor(buyIntent);
        shadowOf(activity).receiveResult(buyIntent, answer.getResultCode(), answer.getResultData());
        idle();
        return buyIntent;
    }

    private static String receiptQuery(String sku, List<String[]> owned) {
        for (String[] purchase : owned) {
            // Finds the SKU by substring in the raw purchase JSON and builds the query from the
            // same two extras, URL-encoded. Returns null when the SKU is not owned.
            if (purchase[0].contains("\"productId\":\"" + sku + "\"")) {
                return "?INAPP_PURCHASE_DATA=" + CrayonUtils.urlEncode(purchase[0])
                        + "&INAPP_DATA_SIGNATURE=" + CrayonUtils.urlEncode(purchase[1]);
            }
        }
        return null;
    }

    @Test
    public void changePlanTabAndUpgradeOpenPlanUpgradeWithPrice() {
        MainActivity activity = launch();
        // Nothing is owned, so both receipt fields are empty; the encoded plan price follows them.
        String expected = url(activity, Route.PLAN_UPGRADE) + "?INAPP_PURCHASE_DATA=&INAPP_DATA_SIGNATURE=&price_locale=%C2%A51%2C000";

        activity.findViewById(R.id.buttonChangePlan).performClick();
        idle();
        assertEquals(expected, loadedUrl(activity));

        // Navigating away first makes the second assertion see a fresh load from the upgrade link.
        webView(activity).loadUrl(url(activity, Route.TOP));
        assertTrue(open(activity, "hands-crayon-app://upgrade"));
        assertEquals(expected, loadedUrl(activity));
    }

    @Test
    public void unpaidPlanPurchaseEndsCanceledAndLogsStartThenError() throws Exception {
        MainActivity activity = launch();
        CookieManager.getInstance().setCookie(SITE, "sid=abc");
        assertTrue(open(activity, "hands-crayon-app://purchase?plan=light"));
        // Nothing was recorded as bought, so the store answers the flow with a cancel and the app
        // falls back to the login page.
        Intent buyIntent = playPurchaseScreen(activity);

        assertEquals(PLAN, buyIntent.getStringExtra("productId"));
        assertEquals(url(activity, Route.LOGIN), loadedUrl(activity));
        // Waits for both log posts: the start entry first, then the error entry carrying the
        // cancel message.
        List<SiteBackend.Request> logs = backend.await("/sm/crayon/android-app-log/", 2, 5000);
        assertEquals(2, logs.size());
        assertEquals("4", logs.get(0).form.get("log_id"));
        assertEquals("6", logs.get(1).form.get("log_id"));
        assertEquals("User canceled.", logs.get(1).form.get("msg"));
        assertEquals("sid=abc", logs.get(0).cookie);
        String userAgent = webView(activity).getSettings().getUserAgentString();
        // The logged user agent is the WebView's string without the app suffix.
        assertEquals(userAgent.replace(" hands-android-crayon-ver1.0.0", ""), logs.get(0).userAgent);
    }

    @Test
    public void boughtPlanOpensChangePlanUpgradeWithReceipt() {
        MainActivity activity = launch();
        // Recording the plan before the flow makes the store answer with a successful purchase.
        store.recordBought(PLAN);
        open(activity, "hands-crayon-app://purchase?plan=light");
        playPurchaseScreen(activity);

        // The expected query is rebuilt from the store's own subscription record, so the JSON and
        // signature must reach the URL unchanged.
        String receipt = receiptQuery(PLAN, store.getPurchases("subs"));
        assertEquals(url(activity, Route.CHANGE_PLAN_UPGRADE) + receipt, loadedUrl(activity));
    }

    @Test
    public void ownedPlanAtStartGoesIntoLoginFormAndUpgradePage() {
        // Bought before launch, so the startup inventory query already finds the plan.
        store.recordBought(PLAN);
        MainActivity activity = launch();
        // Finishing the first page makes the app fill the login form's hidden fields with the
        // owned receipt.
        pageFinished(activity, loadedUrl(activity));

        String[] owned = store.getPurchases("subs").get(0);
        // Both assignments are expected as one string, in this order, each with its own
        // javascript: prefix.
        assertEquals("javascript:document.forms['crayonLogin'].INAPP_PURCHASE_DATA.value = '" + owned[0] + "';"
                + "javascript:document.forms['crayonLogin'].INAPP_DATA_SIGNATURE.value = '" + owned[1] + "';",
                lastScript(activity));

        open(activity, "hands-crayon-app://upgrade");
        // The upgrade page receives the receipt first and then the price.
        assertEquals(url(activity, Route.PLAN_UPGRADE) + receiptQuery(PLAN, store.getPurchases("subs"))
                + "&price_locale=%C2%A51%2C000", loadedUrl(activity));
    }

    @Test
    public void newDomainPriceThenPurchaseThenConsume() throws Exception {
        MainActivity activity = launch();
        assertTrue(open(activity, "hands-crayon-app://orgdomain?type=new"));
        assertEquals(url(activity, Route.NEW_DOMAIN) + "?INAPP_PURCHASE_DATA=&INAPP_DATA_SIGNATURE=&price_locale=%C2%A53%2C000",
                loadedUrl(activity));

        store.recordBought(DOMAIN);
        // The receipt is taken before the flow, because the later consume removes the item from
        // the store.
        String receipt = receiptQuery(DOMAIN, store.getPurchases("inapp"));
        assertTrue(open(activity, "hands-crayon-app://purchase?item=newdomain"));
        playPurchaseScreen(activity);
        assertEquals(url(activity, Route.COMPLETED_NEW_DOMAIN) + receipt, loadedUrl(activity));
        // The start log reaches the site even though the purchase then succeeds.
        List<SiteBackend.Request> start = backend.await("/sm/crayon/origindomain-android/start/", 1, 5000);
        assertEquals("Start in app billing...", start.get(0).form.get("msg"));

        assertTrue(open(activity, "hands-crayon-app://consume-purchase"));
        // Consuming removes the only in-app purchase, so the store's list is left empty.
        assertTrue(store.getPurchases("inapp").isEmpty());
    }

    @Test
    public void secondFlowWhileOneRunsIsLoggedAsCanceled() throws Exception {
        MainActivity activity = launch();
        open(activity, "hands-crayon-app://purchase?item=newdomain");
        // No result was fed back after the first call, so this second request arrives while the
        // first flow is still open.
        open(activity, "hands-crayon-app://purchase?item=newdomain");

        // Only one store screen was started. The refused second call still posts a start log,
        // followed by a cancel log.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, backend.await("/sm/crayon/origindomain-android/start/", 2, 5000).size());
        List<SiteBackend.Request> cancel = backend.await("/sm/crayon/origindomain-android/cancel/", 1, 5000);
        assertEquals("[Error] Already starting in app billing process.", cancel.get(0).form.get("msg"));
    }

    @Test
    public void wrongCategoryAndTypePairingsDoNothing() throws Exception {
        MainActivity activity = launch();
        // Plan ids passed as items, item ids passed as plans, restores paired the same way, and
        // the old-domain link must not load a page, open the store or post to the site.
        activity.purchaseItem("light");
        activity.purchasePlan("newdomain");
        activity.restoreItem("light");
        activity.restorePlan("newdomain");
        open(activity, "hands-crayon-app://orgdomain?type=old");
        idle();

        assertEquals(url(activity, Route.LOGIN), loadedUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Gives any stray background post time to reach the backend before checking that it
        // received nothing.
        Thread.sleep(300);
        assertTrue(backend.received().isEmpty());
    }
}

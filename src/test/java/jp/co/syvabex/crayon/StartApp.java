package jp.co.syvabex.crayon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SiteBackend;

/**
 * The start, not part of the test run: Robolectric hosts the app as Android would (MyApplication from
 * the manifest, then MainActivity through create, start and resume), with the site's backend stand-in
 * running, and prints what the screen shows. The page then asks for the plan purchase, and the store's
 * purchase screen answers as it does for a user who doesn't pay. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SiteBackend backend = Harness.backend();
        MainActivity activity = Harness.launch();
        printScreen(activity);

        System.out.println("-- the login page finishes loading");
        Harness.pageFinished(activity, Harness.loadedUrl(activity));
        printScreen(activity);

        System.out.println("-- the page asks for the plan purchase: hands-crayon-app://purchase?plan=light");
        Harness.open(activity, "hands-crayon-app://purchase?plan=light");
        Intent buyIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult answer = new PlayBillingService(activity).resultFor(buyIntent);
        System.out.println("store's purchase screen answers result code " + answer.getResultCode());
        shadowOf(activity).receiveResult(buyIntent, answer.getResultCode(), answer.getResultData());
        Harness.idle();
        backend.await("/sm/crayon/android-app-log/", 2, 5000);

        System.out.println("== the site's backend stand-in received:");
        for (SiteBackend.Request request : backend.received()) {
            System.out.println("  " + request);
        }
    }

    private static void printScreen(MainActivity activity) {
        System.out.println("== screen");
        System.out.println("WebView URL: " + Harness.loadedUrl(activity));
        LinearLayout tabs = activity.findViewById(R.id.layoutBottomToolBar);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            labels.append(i == 0 ? "" : " | ").append(((Button) tabs.getChildAt(i)).getText());
        }
        System.out.println("tab bar: " + (tabs.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " [" + labels + "]");
        System.out.println("loading indicator: "
                + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}

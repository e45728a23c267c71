package jp.co.syvabex.crayon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import backend.SiteBackend;

/** Starts MainActivity as Android does and drives its WebView's client as the WebView would. */
final class Harness {
    private Harness() {
    }

    /** The site's backend stand-in, with what it received before cleared. */
    static SiteBackend backend() throws Exception {
        SiteBackend backend = SiteBackend.start();
        backend.clear();
        return backend;
    }

    /** A new app process: static state as at start, then create, start and resume. */
    static MainActivity launch(Intent intent) {
        AppUrls.currentLanguage = "";
        MainActivity.isReady = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The page's link or command, handed to the app's WebViewClient; true when the app took it. */
    static boolean open(MainActivity activity, String url) {
        WebView webView = webView(activity);
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    /** The WebView tells the app's WebViewClient that the page at url finished loading. */
    static void pageFinished(MainActivity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static String lastScript(MainActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static String url(MainActivity activity, Route route) {
        return AppUrls.getUrl(activity, route);
    }
}

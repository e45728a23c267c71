/*
 * Runs MainActivity under Robolectric through Harness and checks what the WebView loads or
 * evaluates, and how the tab bar, loading indicator, orientation and stored settings react to
 * launches, finished pages, tab clicks, links, hands-crayon-app commands, deep-link intents,
 * layout changes and back presses. Each test launches a fresh activity with the static language
 * and ready flag reset by Harness. Stored values such as language, credentials and UUID are read
 * back through CrayonUtils and AppUrls. Expected URLs start from WORLD unless Japanese is saved,
 * in which case they start from JAPAN.
 */
package jp.co.syvabex.crayon;

import static jp.co.syvabex.crayon.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A launch with no saved language is expected to load pages under this base.
     */
    private static final String WORLD = "https://cradmin-world.e-shops.jp/gate2/en-gb";
    private static final String JAPAN = "https://cradmin.e-shops.jp/gate2";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchLoadsLoginPageWithIndicatorAndNoTabBar() {
        MainActivity activity = launch();

        // A plain launch must show the login page under WORLD with the indicator up and the tab
        // bar hidden, lock portrait on this screen size, end the user agent with the app token and
        // version 1.0.0, and save that version as CRAYON_APP_VERSION in the CrayonHandsSU
        // preferences.
        assertEquals(WORLD + "/crayon/login/", loadedUrl(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
        assertEquals(View.GONE, visibility(activity, R.id.layoutBottomToolBar));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" hands-android-crayon-ver1.0.0"));
        assertEquals("1.0.0", context.getSharedPreferences("CrayonHandsSU", 0).getString("CRAYON_APP_VERSION", null));
    }

    @Test
    public void savedJapaneseLanguageUsesJapaneseServerAndLabels() {
        // Saving ja before launch must switch both the server base and the tab labels.
        CrayonUtils.saveLanguageCode(context, "ja");
        MainActivity activity = launch();

        assertEquals(JAPAN + "/crayon/login/", loadedUrl(activity));
        assertEquals("トップ", ((Button) activity.findViewById(R.id.buttonTop)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletKeepsOrientationFreeAndHidesTabBarInLandscape() {
        MainActivity activity = launch();

        // With the xlarge-land qualifier, orientation is left unspecified, and even a tab page
        // keeps the tab bar hidden; open returning false means the WebView loads the page itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(open(activity, WORLD + "/sm/crayon/"));
        assertEquals(View.GONE, visibility(activity, R.id.layoutBottomToolBar));
    }

    @Test
    public void loginPageFinishedFillsFormAndLogsInOnce() {
        AppUrls.registerAccount(context, "user'1", "pass");
        MainActivity activity = launch();
        String login = loadedUrl(activity);

        // With an account registered, the first finish of the login page runs login() and sets
        // isReady; a later finish of the same page with a retry query only fills the password and
        // hides the indicator, so login() runs once.
        pageFinished(activity, login);
        assertEquals("javascript:login();", lastScript(activity));
        assertTrue(MainActivity.isReady);

        pageFinished(activity, login + "?retry=1&next=%2Fsm%2Fcrayon%2F");
        assertEquals("javascript:document.forms['crayonLogin'].password.value = 'pass';", lastScript(activity));
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));
    }

    @Test
    public void firstRunFillsUserWithoutLoginAndPleskGetsLocaleFields() {
        // Saving credentials alone still counts as a first run: the finished login page neither
        // calls login() nor sets isReady, while the indicator is hidden.
        CrayonUtils.saveCredentials(context, "user'1", "pass");
        MainActivity activity = launch();

        pageFinished(activity, loadedUrl(activity));
        assertFalse(MainActivity.isReady);
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));

        pageFinished(activity, url(activity, Route.PLESKLOGIN));
        // On the Plesk login page the script must begin by setting the form language to ja and
        // must also set the country and timezone fields.
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("javascript:document.forms['crayonLogin'].language.value = 'ja';"));
        assertTrue(script, script.contains(".country.value = '") && script.contains(".timezone.value = '"));
    }

    @Test
    public void tabsLoadTheirPages() {
        MainActivity activity = launch();
        // The two arrays pair up by index: clicking buttons[i] must load WORLD plus paths[i] and
        // leave the tab bar shown.
        int[] buttons = {R.id.buttonTop, R.id.buttonBasicSetting, R.id.buttonEditPage, R.id.buttonOperation};
        String[] paths = {"/sm/crayon/", "/sm/crayon/access-up/", "/sm/crayon/page-list/", "/sm/crayon/operation/"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(WORLD + paths[i], loadedUrl(activity));
            assertEquals(View.VISIBLE, visibility(activity, R.id.layoutBottomToolBar));
        }
    }

    @Test
    public void tabBarFollowsUrlAndKeyboard() {
        MainActivity activity = launch();
        // A page under /sm/crayon/ shows the tab bar even with a query string.
        assertFalse(open(activity, WORLD + "/sm/crayon/operation/?x=1"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutBottomToolBar));

        // The root is laid out at a third of its height and a global layout is dispatched, as when
        // the soft keyboard takes the screen; the bar must hide, then return once the full height
        // is restored.
        View root = activity.findViewById(R.id.top_base_layout);
        int width = root.getWidth(), height = root.getHeight();
        root.layout(0, 0, width, height / 3);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, visibility(activity, R.id.layoutBottomToolBar));
        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutBottomToolBar));

        // The registration page is not a tab page: the bar hides and the indicator shows for the
        // new load.
        assertFalse(open(activity, WORLD + "/crayon-app-regist/"));
        assertEquals(View.GONE, visibility(activity, R.id.layoutBottomToolBar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
    }

    @Test
    public void linksStartDialerMailAndBrowserOrMoveThePage() {
        MainActivity activity = launch();
        // Each row is the URL the page opens, the expected intent action and the expected data;
        // the two preview schemes must become http and https with the same host and path.
        String[][] cases = {
                {"tel:0312345678", Intent.ACTION_DIAL, "tel:0312345678"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"hands-crayon-app-preview://example.com/p", Intent.ACTION_VIEW, "http://example.com/p"},
                {"hands-crayon-app-previews://example.com/p", Intent.ACTION_VIEW, "https://example.com/p"},
        };
        for (String[] c : cases) {
            assertTrue(open(activity, c[0]));
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(c[1], started.getAction());
            assertEquals(Uri.parse(c[2]), started.getData());
        }
        // The move-web-page scheme is taken by the app and turned into a script that sets
        // location.href to the https form of the same host and path.
        assertTrue(open(activity, "hands-crayon-app-move-web-page://example.com/p"));
        assertEquals("javascript:location.href = \"https://example.com/p\";", lastScript(activity));
    }

    @Test
    public void noNetworkAlertsAndLoadsNothing() {
        MainActivity activity = launch();
        // With no active network the app still takes the URL (true) but loads nothing, shows an
        // alert and keeps the bar hidden.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        assertTrue(open(activity, WORLD + "/sm/crayon/"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, visibility(activity, R.id.layoutBottomToolBar));
    }

    @Test
    public void settingsCommandAppliesLanguageAndRereadsTabLabels() {
        MainActivity activity = launch();
        // The settings command saves the language and relabels the tabs at once; an unknown code
        // such as xx leaves ja saved.
        assertTrue(open(activity, "hands-crayon-app://settings?language=ja"));

        assertEquals("ja", CrayonUtils.getLanguageCode(context));
        assertEquals("プラン変更", ((Button) activity.findViewById(R.id.buttonChangePlan)).getText().toString());

        assertTrue(open(activity, "hands-crayon-app://settings?language=xx"));
        assertEquals("ja", CrayonUtils.getLanguageCode(context));
    }

    @Test
    public void accountsAreSavedFromCommandsAndBridgeAndCleared() throws Exception {
        MainActivity activity = launch();
        // An id that is empty stores no user and leaves the first run in place; a full id and pass
        // are stored under user and key, end the first run and mark the server as overseas.
        assertTrue(open(activity, "hands-crayon-app://setaccount?id=&pass=p"));
        assertEquals("", CrayonUtils.loadCredential(context, "user"));
        assertFalse(AppUrls.isNotFirstRun(context));

        assertTrue(open(activity, "hands-crayon-app://setaccount?id=u1&pass=p1"));
        assertEquals("u1", CrayonUtils.loadCredential(context, "user"));
        assertEquals("p1", CrayonUtils.loadCredential(context, "key"));
        assertTrue(AppUrls.isNotFirstRun(context));
        assertTrue(AppUrls.isOverseasServer(context));

        assertTrue(open(activity, "hands-crayon-app://delaccount"));
        assertEquals("", CrayonUtils.loadCredential(context, "user"));

        // The object registered under androidBridgeCrayon is fetched and its submitLogin invoked
        // by reflection, with setAccessible so the call works whatever the class's access; it must
        // store credentials as setaccount does.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("androidBridgeCrayon");
        Method submitLogin = bridge.getClass().getDeclaredMethod("submitLogin", String.class, String.class);
        submitLogin.setAccessible(true);
        submitLogin.invoke(bridge, "u2", "p2");
        assertEquals("u2", CrayonUtils.loadCredential(context, "user"));
        assertEquals("p2", CrayonUtils.loadCredential(context, "key"));

        // Once the WebView has loaded a page off the site, setaccount is still taken (true) but
        // stores nothing, so the user stays u2.
        webView(activity).loadUrl("https://example.com/");
        assertTrue(open(activity, "hands-crayon-app://setaccount?id=u3&pass=p3"));
        assertEquals("u2", CrayonUtils.loadCredential(context, "user"));
    }

    @Test
    public void uuidIsMadeKeptAndRegenerated() {
        MainActivity activity = launch();
        // The first ask makes a 36-character UUID, saves it and assigns it to
        // crayon_app_variable['cur_app_uuid']; isRegenerate=false keeps it, true replaces it and
        // writes the new value to the page.
        assertTrue(open(activity, "hands-crayon-app://assign_uuid_to_variable?isRegenerate=false"));
        String uuid = AppUrls.getAppUuid(context);
        assertEquals(36, uuid.length());
        assertEquals("javascript:crayon_app_variable['cur_app_uuid'] = \"" + uuid + "\";", lastScript(activity));

        open(activity, "hands-crayon-app://assign_uuid_to_variable?isRegenerate=false");
        assertEquals(uuid, AppUrls.getAppUuid(context));
        open(activity, "hands-crayon-app://assign_uuid_to_variable?isRegenerate=true");
        assertNotEquals(uuid, AppUrls.getAppUuid(context));
        assertTrue(lastScript(activity).contains(AppUrls.getAppUuid(context)));
    }

    @Test
    public void deepLinksAtStartAndOnNewIntent() {
        // A reissue-password link at launch loads the reset page with its key; an oauth-callback
        // link re-encodes its query, so the space in a b becomes a+b; an unknown page changes
        // nothing; page=login loads the login page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("hands-crayon-app://open?page=reissue-password&key=k1"));
        MainActivity activity = launch(intent);
        assertEquals(WORLD + "/crayon-passwd-reset/reset/?key=k1", loadedUrl(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hands-crayon-app://open?page=oauth-callback&code=a b&state=s")));
        assertEquals(WORLD + "/oauth/callback/?code=a+b&state=s", loadedUrl(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hands-crayon-app://open?page=unknown")));
        assertEquals(WORLD + "/oauth/callback/?code=a+b&state=s", loadedUrl(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hands-crayon-app://open?page=login")));
        assertEquals(WORLD + "/crayon/login/", loadedUrl(activity));
    }

    @Test
    public void backGoesBackInWebViewElseCloses() {
        MainActivity activity = launch();
        // When the WebView can go back, back goes back once and the activity stays; when it can't,
        // the activity finishes.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeLogsScreenView() {
        launch();
        // Launch includes resume, so a single screen_view log line under this tag with the
        // expected screen name and class is enough to pass.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("screen_view") && item.msg.contains("screen_name=WebView - Android")
                    && item.msg.contains("screen_class=MainActivity");
        }
        assertTrue(logged);
    }
}

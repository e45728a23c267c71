/*
 * Checks location, push permission, push token and opened notices from the outside: tests open
 * hands-crayon-app commands or launch with a notice extra, and SiteBackend records the form posts
 * the app sends over HTTPS so fields and cookies can be read back. setUp clears what the backend
 * received before each test. The app's posts arrive from other threads, so tests idle the main
 * looper, wait through await or poll with sleeps.
 */
package jp.co.syvabex.crayon;

import static jp.co.syvabex.crayon.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import backend.SiteBackend;

@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {
    private static final String SITE = "https://cradmin-world.e-shops.jp";
    /**
     * The get-url route answers with the site URL named by move_path on the request's host and
     * language, so this notice should end on the operation page under WORLD's language path.
     */
    private static final String NOTICE = "{\"notice_id\":\"12\",\"move_path\":\"sm/crayon/operation/\"}";

    private SiteBackend backend;
    private ShadowApplication application;

    @Before
    public void setUp() throws Exception {
        backend = backend();
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * await returns once one matching post has arrived or after 5000 ms; the assertion, with the
     * path as its message, fails when none or more than one matched at that moment.
     */
    private SiteBackend.Request awaitOne(String path) throws InterruptedException {
        List<SiteBackend.Request> requests = backend.await(path, 1, 5000);
        assertEquals(path, 1, requests.size());
        return requests.get(0);
    }

    @Test
    public void getlocationWithPermissionPostsTheFix() throws Exception {
        // Both location permissions are granted before launch, so getlocation goes straight to
        // listening, and the cookie set for SITE must travel with the post.
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launch();
        CookieManager.getInstance().setCookie(SITE, "sid=loc");
        assertTrue(open(activity, "hands-crayon-app://getlocation"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        // The simulated fix reaches the app's listener and idle runs the resulting main-thread
        // work; 35.6812 and 139.7671 must be posted as those exact decimal strings.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        SiteBackend.Request post = awaitOne("/sm/crayon/location/save/");
        assertEquals("35.6812", post.form.get("latitude"));
        assertEquals("139.7671", post.form.get("longitude"));
        assertEquals("sid=loc", post.cookie);
    }

    @Test
    public void refusedLocationPermissionPostsEmptyValues() throws Exception {
        MainActivity activity = launch();
        open(activity, "hands-crayon-app://getlocation");
        // Without grants, getlocation requests two permissions with code 500; denying both must
        // still produce a post, with empty latitude and longitude.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(500, request.requestCode);
        activity.onRequestPermissionsResult(500, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        SiteBackend.Request post = awaitOne("/sm/crayon/location/save/");
        assertEquals("", post.form.get("latitude"));
        assertEquals("", post.form.get("longitude"));
    }

    @Test
    public void pushPermissionIsCheckedAndAskedFor() {
        MainActivity activity = launch();
        assertTrue(open(activity, "hands-crayon-app://check-push-permission"));
        // push_permission is 0 before the grant; the dialog command must request
        // POST_NOTIFICATIONS, and after the grant the check writes 1; show-app-badge is only
        // checked to be taken.
        assertEquals("javascript:crayon_app_variable['push_permission'] = 0;", lastScript(activity));

        assertTrue(open(activity, "hands-crayon-app://show-push-permission-dialog"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open(activity, "hands-crayon-app://check-push-permission");
        assertEquals("javascript:crayon_app_variable['push_permission'] = 1;", lastScript(activity));
        assertTrue(open(activity, "hands-crayon-app://show-app-badge"));
    }

    @Test
    public void setPushTokenPostsTokenWithUuid() throws Exception {
        MainActivity activity = launch();
        // The UUID is saved after launch and before the command; the posted token must equal the
        // token the messaging library returns in this environment.
        AppUrls.saveAppUuid(activity, "uuid-1");
        assertTrue(open(activity, "hands-crayon-app://set-push-token"));
        idle();

        SiteBackend.Request post = awaitOne("/sm/crayon/push-notice/set-push-token/");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), post.form.get("push_token"));
        assertEquals("uuid-1", post.form.get("uuid"));
    }

    @Test
    public void openedNoticeLoadsSitePageAndSendsItsData() throws Exception {
        AppUrls.saveAppUuid(RuntimeEnvironment.getApplication(), "uuid-2");
        // A first activity runs its whole life and is destroyed before a second is launched with
        // notice_data; its last load stays the login page, so only the new activity follows the
        // notice.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("notice_data", NOTICE));

        // The get-url post must carry the notice; set-notice-data is then polled up to 100 times,
        // 50 ms apart, about 5 seconds, idling the main looper each round, while await with a zero
        // timeout only reads what has arrived.
        assertEquals(NOTICE, awaitOne("/sm/crayon/push-notice/get-url/").form.get("notice_data"));
        SiteBackend.Request sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(50);
            idle();
            List<SiteBackend.Request> posts = backend.await("/sm/crayon/push-notice/set-notice-data/", 1, 0);
            if (!posts.isEmpty()) sent = posts.get(0);
        }
        assertNotNull(sent);
        assertEquals(NOTICE, sent.form.get("notice_data"));
        assertEquals("uuid-2", sent.form.get("uuid"));
        assertEquals(SITE + "/gate2/en-gb/sm/crayon/operation/", loadedUrl(activity));
        assertEquals(url(activity, Route.LOGIN), loadedUrl(closed));
    }

    @Test
    public void emptyNoticeOnNewIntentOnlyClears() throws Exception {
        MainActivity activity = launch();
        // An empty notice list on a new intent must post nothing within 300 ms and leave the login
        // page loaded.
        activity.onNewIntent(new Intent().putExtra("notice_data", "[]"));
        Thread.sleep(300);
        idle();

        assertTrue(backend.received().isEmpty());
        assertEquals(url(activity, Route.LOGIN), loadedUrl(activity));
    }
}

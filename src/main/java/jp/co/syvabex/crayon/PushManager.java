/*
 * Sends push notification data to the site by HTTPS POST and publishes the results to
 * PropertyChangeListeners. onPushReceived posts the payload on a worker thread, then on the main
 * thread stores it together with the URL the site returned and fires both property changes.
 * onPushOpened later sends the stored payload with the app UUID, and clearPending empties both
 * strings. Only the network call runs on worker threads. The permission methods branch on the
 * Android version.
 */
package jp.co.syvabex.crayon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Push通知の受信データを保持し、サイトとのやり取りを行う。
 * 結果は "moveToUrlString"(移動先URL)と "notificationJSONAppDataString"(通知データ)のプロパティ変更として
 * メインスレッドで通知する。
 */
public class PushManager {
    /**
     * Request code passed to requestPermissions; the user's answer reaches the activity's
     * permission-result callback with this code.
     */
    private static final int PUSH_PERMISSION_REQUEST_CODE = 600;

    private final Context context;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String moveToUrlString = "";
    /**
     * Both values start as empty strings, not null, and firePropertyChange compares new values
     * against them.
     */
    private String notificationJSONAppDataString = "";

    public PushManager(Context context) {
        // Keeps only the application context, so this long-lived object does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * 受信した通知データをサイトに送り、移動先URLを取得する
     *
     * @param userAgent     ユーザーエージェント
     * @param cookieManager クッキー
     * @param noticeData    通知データ(JSON)
     */
    public void onPushReceived(final String userAgent, CookieManager cookieManager, final String noticeData) {
        final String endpoint = AppUrls.getUrl(context, Route.API_ANDROID_GET_PUSH_MOVE_URL);
        // The endpoint and cookie are read on the caller's thread; the worker thread receives only
        // these strings.
        final String cookie = cookieManager.getCookie(endpoint);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // post returns the response body with line breaks dropped, or an empty string on
                // any failure. After a failure, the URL event fires only if the previous URL was
                // non-empty.
                final String url = post(endpoint, cookie, userAgent, "notice_data=" + CrayonUtils.urlEncode(noticeData));
                // State changes and listener calls are moved to the main thread, so listeners may
                // update views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String oldData = notificationJSONAppDataString;
                        notificationJSONAppDataString = noticeData;
                        // The payload event fires before the URL event. firePropertyChange skips
                        // an event when the old and new values are equal and non-null, so a
                        // repeated payload is not announced again.
                        changeSupport.firePropertyChange("notificationJSONAppDataString", oldData, noticeData);

                        String oldUrl = moveToUrlString;
                        moveToUrlString = url;
                        changeSupport.firePropertyChange("moveToUrlString", oldUrl, url);
                    }
                });
            }
        }).start();
    }

    /**
     * 保持している通知データをアプリUUIDとともにサイトへ送信する
     */
    public void onPushOpened(final String userAgent, CookieManager cookieManager) {
        final String endpoint = AppUrls.getUrl(context, Route.API_ANDROID_SEND_PUSH_DATA_JSON);
        final String cookie = cookieManager.getCookie(endpoint);
        // The body uses the payload held at call time, not when the thread runs. After
        // clearPending, notice_data is sent empty.
        final String body = "notice_data=" + CrayonUtils.urlEncode(notificationJSONAppDataString)
                + "&uuid=" + CrayonUtils.urlEncode(AppUrls.getAppUuid(context));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(endpoint, cookie, userAgent, body);
            }
        }).start();
    }

    /**
     * 保持している移動先URL・通知データを空にする
     */
    public void clearPending() {
        // Fires no events; the next onPushReceived compares its values against these empty
        // strings.
        moveToUrlString = "";
        notificationJSONAppDataString = "";
    }

    /**
     * 通知の表示が許可されているか
     */
    public boolean isPushPermissionGranted(Context context) {
        // From Android 13 (TIRAMISU), posting notifications is a runtime permission. Earlier
        // versions only have the per-app notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 通知の許可を求める。Android 13未満はアプリの通知設定画面を開く
     */
    public void showPushPermissionDialog(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result is not handled here; it reaches the activity's callback with
            // PUSH_PERMISSION_REQUEST_CODE.
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
            return;
        }
        // Before Android 13 there is no runtime prompt, so this opens this app's notification
        // settings screen instead.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    private static String post(String endpoint, String cookie, String userAgent, String body) {
        HttpsURLConnection connection = null;
        try {
            // The cast throws for a non-https endpoint, and the catch turns that into an empty
            // result.
            connection = (HttpsURLConnection) new URL(endpoint).openConnection();
            connection.setUseCaches(false);
            // Redirects are not followed, so the body of a 3xx reply itself becomes the result.
            connection.setInstanceFollowRedirects(false);
            if (cookie != null) connection.addRequestProperty("Cookie", cookie);
            if (userAgent != null) connection.addRequestProperty("User-Agent", userAgent);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                // The callers have already URL-encoded each value, so the body only needs
                // converting to UTF-8 bytes.
                os.write(body.getBytes("UTF-8"));
            }
            StringBuilder result = new StringBuilder();
            // getInputStream throws for status 400 and above, so error replies also end as an
            // empty string.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line body comes back joined
                    // without separators.
                    result.append(line);
                }
            }
            return result.toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on success and on failure alike, releasing the connection either way.
            if (connection != null) connection.disconnect();
        }
    }
}

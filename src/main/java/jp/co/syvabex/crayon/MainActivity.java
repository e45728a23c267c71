/*
 * Hosts the app's web pages in one WebView activity and connects them to native features: camera
 * and file picking, location reports, push notifications, in-app billing and server logging.
 * onCreate fixes the orientation, applies the saved locale, inflates the layout and starts billing
 * setup. It then wires the tab bar and keyboard watcher and sets pendingUrl to the login page or a
 * deep-link target. Only after that does it configure the WebView, which loads pendingUrl. A file
 * input on a page goes through onShowFileChooser, an optional storage-permission request and a
 * chooser started for result; onActivityResult then resolves and clears the shared
 * filePathCallback. Background AsyncTasks post form bodies to server endpoints, using the
 * WebView's cookies and the stored default user agent, and later intents are routed by onNewIntent
 * to deep-link loading or push-notice handling.
 */
package jp.co.syvabex.crayon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import jp.co.syvabex.crayon.billing.BillingResult;
import jp.co.syvabex.crayon.billing.InAppBillingManager;
import jp.co.syvabex.crayon.billing.PurchaseReceipt;

public class MainActivity extends AppCompatActivity {
    /**
     * Open WebView file-input request. It is set in onShowFileChooser and then answered and nulled
     * on each chooser path: picked result, cancel, no handling activity, denied permission, or
     * replacement by a newer request.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private String pendingMimeType;
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT. It becomes the result when the chooser
     * returns without a data URI, which is how a camera shot is told apart from a gallery pick.
     */
    private Uri cameraImageUri;
    /**
     * Filesystem path behind cameraImageUri, inside the temp directory. onActivityResult copies
     * this file into the picture folder and then deletes it.
     */
    private String cameraImagePath;

    /**
     * Created lazily by initLocationTracker, so a tracker exists before either location path calls
     * requestLocation on it.
     */
    private LocationTracker locationTracker;

    /**
     * URL the WebView should load next: the login page by default, replaced by handleDeepLink.
     * setupWebView loads it during creation and onNewIntent loads it for later deep links.
     */
    private String pendingUrl;

    /**
     * WebView default user agent without the app suffix added in setupWebView. The background
     * tasks and the push manager calls send this value. It is static, so it is shared by every
     * instance of the activity.
     */
    private static String userAgent;
    /**
     * Assigned in setupWebView. The tasks read cookies from it so their requests carry the same
     * session as the WebView.
     */
    private CookieManager cookieManager;

    public static boolean isReady = false;

    /**
     * Null before onCreate and after onDestroy. Every billing entry point below checks for null
     * and then does nothing.
     */
    private InAppBillingManager billingManager;

    private FirebaseAnalytics analytics;

    /**
     * Kept in a field so onDestroy can remove the same listener it registered with the push
     * manager.
     */
    private PropertyChangeListener pushListener;

    /**
     * 与えられた許可がすべて取得できているか
     *
     * @param permissions    許可設定一覧
     * @param grantResults 状態一覧
     * @return 一つでも取得されてない場合はfalse
     */
    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        // The permissions array is not consulted; only each grant result is checked, so an empty
        // result array returns true.
        for (int result: grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * 写真を選択、または外部ストレージから選択を促す
     */
    private void launchImageChooser() {
        try {
            launchImageCapture();
        } catch (ActivityNotFoundException e) {
            // The chooser could not be started. Answering with null tells the WebView the pick was
            // cancelled, and clearing the field lets the next onShowFileChooser start fresh.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * PDFを選択
     */
    private void launchPdfChooser() {
        try {
            launchPdfPicker();
        } catch (ActivityNotFoundException e) {
            // Same cancel path as launchImageChooser, used when no app can handle the PDF chooser.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * 撮影した画像を保存するディレクトリパスを取得
     *
     * @return ディレクトリパス
     */
    private String getCrayonDirectory() {
        // Builds a subfolder path under the app's external pictures directory and creates it when
        // it is missing. It returns an empty string when either the storage or the folder is not
        // writable, and callers build file paths on whatever comes back.
        File dir = null;
        File storage = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storage.canWrite()) {
            dir = new File(storage.getPath() + "/Crayon");
        }

        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (dir.canWrite()) return dir.getPath();
        }

        return "";
    }

    /**
     * カメラで撮影した画像一時保存ディレクトリパスを取得
     *
     * @return ディレクトリパス
     */
    private String getTempDirectory() {
        // Same scheme as getCrayonDirectory, but with the dot-prefixed .temp subfolder that holds
        // camera shots until onActivityResult moves them.
        File dir = null;
        File storage = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storage.canWrite()) {
            dir = new File(storage.getPath() + "/.temp");
        }

        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (dir.canWrite()) return dir.getPath();
        }

        return "";
    }

    /**
     * LocationTrackerを初期化
     */
    private void initLocationTracker() {
        // The guard keeps a single tracker across repeated permission results and location
        // requests.
        if (locationTracker == null) {
            locationTracker = new LocationTracker(getApplicationContext()) {
                @Override
                protected void notifyStatus(int grantResult) {
                    // The last known location is posted whatever grant result arrives;
                    // sendLocation turns a null location into two empty coordinates.
                    MainActivity.this.sendLocation(MainActivity.this.locationTracker.getLastLocation());
                }
            };
        }
    }

    /**
     * Push通知データを含むIntentの処理
     *
     * @param intent Intent
     */
    private void handleNoticeIntent(Intent intent) {
        // Intents without extras are ignored entirely, leaving any pending push state untouched.
        if (intent.getExtras() != null) {
            String noticeData = intent.getStringExtra("notice_data");
            // Null, empty or "[]" notice data counts as no notification, so the pending push is
            // cleared instead of processed.
            if (noticeData != null && !noticeData.isEmpty() && !noticeData.equals("[]")) {
                MyApplication.getInstance().getPushManager().onPushReceived(userAgent, cookieManager, noticeData);
            }
            else {
                MyApplication.getInstance().getPushManager().clearPending();
            }
        }
    }

    /**
     * ソフトキーボードの表示状態を監視し、フッターツールバーの表示を切り替えるリスナーを設定
     */
    private void setupKeyboardListener() {
        final ViewGroup contentView = findViewById(android.R.id.content);
        final View rootChild = contentView.getChildAt(0);
        rootChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // State kept per listener. previousKeyboardOpen detects transitions, and
            // toolbarHiddenByKeyboard records that this listener, not navigation, hid the toolbar,
            // so only that case restores it.
            boolean keyboardOpen;
            boolean previousKeyboardOpen;
            boolean toolbarHiddenByKeyboard;
            @Override
            public void onGlobalLayout() {
                int rootViewHeight = rootChild.getRootView().getHeight();
                int contentViewHeight = rootChild.getHeight();
                Rect r = new Rect();
                MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int statusBarHeight = r.top;
                Display display = MainActivity.this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;

                // Subtracts the content height, the status bar and any area below the usable
                // screen from the root height. Example: root 2000, content 1100, status bar 60,
                // screen 1900 gives 2000-1100-60-100 = 740, so the keyboard counts as open. With
                // content 1840 the result is 0.
                int keyboardHeight = rootViewHeight - contentViewHeight - statusBarHeight - (rootViewHeight - screenHeight);
                // A pixel threshold of 100 separates a keyboard from small inset changes.
                keyboardOpen = keyboardHeight > 100;

                // Acts only on a change, so repeated layout passes with the keyboard still open do
                // nothing.
                if (keyboardOpen != previousKeyboardOpen) {
                    previousKeyboardOpen = keyboardOpen;
                    if (keyboardOpen) {
                        LinearLayout toolbarLayout = findViewById(R.id.layoutBottomToolBar);
                        if (toolbarLayout.getVisibility() == View.VISIBLE) {
                            toolbarHiddenByKeyboard = true;
                            // Hidden at once without animation while the keyboard opens, and only
                            // if the bar was visible.
                            animateBottomToolbar(false, false, 0);
                        }
                    }
                    else if (toolbarHiddenByKeyboard) {
                        // Restored with a 500 ms fade only when the keyboard hid it. A toolbar
                        // already hidden for an external page stays hidden.
                        toolbarHiddenByKeyboard = false;
                        animateBottomToolbar(true, true, 500);
                    }
                }
            }
        });
    }

    /**
     * 写真を新規で取得するためのImageCaptureを起動
     */
    private void launchImageCapture() {
        // The current time in milliseconds names the file; for example, 1234567 ms gives
        // 1234567.jpg inside the temp directory.
        long now = System.currentTimeMillis();
        String filename = now + ".jpg";
        cameraImagePath = getTempDirectory() + "/" + filename;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, cameraImagePath);
        // The MediaStore added and modified columns take seconds, so 1234567 ms becomes 1234,
        // while DATE_TAKEN keeps milliseconds.
        long nowSec = now / 1000;
        values.put(MediaStore.Images.Media.DATE_ADDED, nowSec);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, nowSec);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        // The authority string must match the FileProvider declared for the app, otherwise
        // getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(this, "jp.co.syvabex.crayon.fileprovider", new File(cameraImagePath));
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // The gallery picker is the chooser's main target and the camera intent is added as an
        // extra initial option, so one dialog offers both.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "写真撮影・選択");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });

        // Request code 200 routes the result to the image branch of onActivityResult.
        startActivityForResult(chooserIntent, 200);
    }

    /**
     * PDFファイルを選択する
     */
    private void launchPdfPicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("application/pdf");
        i.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooserIntent = Intent.createChooser(i, "PDFファイル選択");
        // Request code 201 routes the result to the PDF branch of onActivityResult.
        startActivityForResult(chooserIntent, 201);
    }

    /**
     * Posts the device coordinates as a form body to the location endpoint off the main thread.
     * The endpoint URL is resolved when the task is built, so a malformed address fails in the
     * constructor, where sendLocation catches it.
     */
    public class SendLocationTask extends AsyncTask<String, Void, String> {
        private String endpoint;
        private URL endpointUrl;

        public SendLocationTask() throws MalformedURLException {
            this.endpoint = AppUrls.getUrl(getApplicationContext(), Route.API_ANDROID_SEND_LOCATION);

            try {
                this.endpointUrl = new URL(this.endpoint);
            } catch (MalformedURLException e) {
                throw e;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Expects latitude and then longitude; sendLocation always passes both, using empty
            // strings for an unknown location. More than two values returns an empty string
            // without a request.
            if (params.length < 1 || params.length > 2) return "";
            String latitude = "";
            String longitude = "";
            if (params[0] != null) latitude = params[0];
            if (params[1] != null) longitude = params[1];
            HttpsURLConnection connection = null;
            StringBuffer sb = new StringBuffer();
            // Values are appended unencoded; for example, 1.5 and -2.25 give
            // latitude=1.5&longitude=-2.25.
            sb.append("latitude=").append(latitude);
            sb.append("&").append("longitude=").append(longitude);
            try {
                connection = (HttpsURLConnection) this.endpointUrl.openConnection();
                // Reuses the WebView session by sending the cookies stored for the endpoint URL as
                // the Cookie header.
                String cookie = cookieManager.getCookie(this.endpoint);

                connection.setUseCaches(false);
                // Caching is off and redirects are not followed, so the endpoint itself must
                // answer.
                connection.setInstanceFollowRedirects(false);
                connection.addRequestProperty("Cookie", cookie);
                // The header is added only once setupWebView has stored the default agent.
                if (userAgent != null) connection.addRequestProperty("User-Agent", userAgent);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                outputStream.write(sb.toString().getBytes());
                outputStream.flush();
                outputStream.close();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                StringBuffer result = new StringBuffer();

                String line;
                // Response lines are joined without separators; for example, a two-line body "a"
                // and "b" comes back as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                    return "";
                }

                return result.toString();
            } catch (Exception e) {
                // Any failure, such as connecting, an HTTP error status or reading, yields an
                // empty string, so the caller never sees the error.
                return "";
            } finally {
                if (connection != null) {
                    // disconnect runs on every path, including the returns inside the try block.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The response is not used.
            return;
        }
    }

    private void sendLocation(Location lastLocation) {
        try {
            // A null location becomes two empty strings, so the server receives
            // latitude=&longitude=.
            new SendLocationTask().execute(lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : "", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : "");
        } catch (MalformedURLException e) {
            // A malformed endpoint drops the report silently.
            return;
        }
    }

    /**
     * Registers the FCM token together with the app UUID at the push-token endpoint, using the
     * same request handling as SendLocationTask.
     */
    private class SendPushTokenTask extends AsyncTask<String, Void, String> {
        private String endpoint;
        private URL endpointUrl;

        SendPushTokenTask() throws MalformedURLException {
            this.endpoint = AppUrls.getUrl(getApplicationContext(), Route.API_ANDROID_SEND_PUSH_DEVICE_TOKEN);
            try {
                this.endpointUrl = new URL(this.endpoint);
            } catch (MalformedURLException e) {
                throw e;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Exactly one value, the token, is accepted; zero values, or two or more, return an
            // empty string without a request.
            if (params.length < 1 || params.length >= 2) return "";

            String token = "";
            if (params[0] != null) token = params[0];
            HttpsURLConnection connection = null;
            StringBuilder sb = new StringBuilder();
            // Both values are appended unencoded; for example, token abc and uuid u1 give
            // push_token=abc&uuid=u1.
            sb.append("push_token=").append(token);
            sb.append("&").append("uuid=").append(AppUrls.getAppUuid(MainActivity.this.getApplicationContext()));
            try {
                connection = (HttpsURLConnection)endpointUrl.openConnection();
                String cookie = cookieManager.getCookie(endpoint);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.addRequestProperty("Cookie", cookie);
                if (MainActivity.userAgent != null) connection.addRequestProperty("User-Agent", MainActivity.userAgent);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(sb.toString().getBytes());
                os.flush();
                os.close();
                InputStream is = new BufferedInputStream(connection.getInputStream());
                StringBuffer result = new StringBuffer();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                try {
                    is.close();
                }
                catch (Exception e) {
                    return "";
                }

                return result.toString();
            }
            catch (Exception e) {
                 return "";
            }
            finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String s) {}
    }

    /**
     * FCMトークンをサーバへ送信
     * @param token FCMトークン
     */
    private void sendPushToken(String token) {
        try {
            // If the endpoint is malformed, construction fails and the token is not sent.
            new SendPushTokenTask().execute(token);
        }
        catch (MalformedURLException e) {}
    }

    /**
     * ページ読み込み中のインジケーターを表示・非表示に切り替える
     *
     * @param visible     表示するかどうか
     * @param maskVisible 不透明な部分を表示するかどうか
     */
    public void setLoadingVisible(final boolean visible, final boolean maskVisible) {
        // Looks up both views on each call.
        final ProgressBar progressBar = this.findViewById(R.id.progressBar);
        final View bgView = this.findViewById(R.id.progressBarBgView);
        if (visible) {
            // Only showing is guarded by maskVisible, so a mask that is already visible stays
            // visible when the spinner is shown again with maskVisible false.
            if (maskVisible && bgView.getVisibility() != View.VISIBLE) bgView.setVisibility(View.VISIBLE);
            if (progressBar.getVisibility() != View.VISIBLE) progressBar.setVisibility(View.VISIBLE);
        }
        else {
            // Hiding always takes down both the spinner and the mask.
            if (progressBar.getVisibility() != View.GONE) progressBar.setVisibility(View.GONE);
            if (bgView.getVisibility() != View.GONE) bgView.setVisibility(View.GONE);
        }
    }

    /**
     * 指定した言語を適用
     *
     * @param language 言語コード
     */
    public void applyLanguage(String language) {
        // サポートされている言語の場合は保存して反映
        if (AppUrls.isSupportedLanguage(language)) {
            // The language is saved before setLocale runs so that setLocale picks it up;
            // unsupported codes change nothing.
            AppUrls.saveLanguage(MainActivity.this, language);
            AppUrls.setLocale(MainActivity.this);
            final RelativeLayout root = findViewById(R.id.top_base_layout);
            // Posted to the root view's message queue, so the bottom bar labels are re-read from
            // the resources after setLocale has taken effect.
            root.post(new Runnable() {
                @Override
                public void run() {
                    ((Button)findViewById(R.id.buttonTop)).setText(R.string.bottom_bar_title_top);
                    ((Button)findViewById(R.id.buttonBasicSetting)).setText(R.string.bottom_bar_title_basic_setting);
                    ((Button)findViewById(R.id.buttonEditPage)).setText(R.string.bottom_bar_title_edit_page);
                    ((Button)findViewById(R.id.buttonOperation)).setText(R.string.bottom_bar_title_operation);
                    ((Button)findViewById(R.id.buttonChangePlan)).setText(R.string.bottom_bar_title_change_plan);
                    root.invalidate();
                }
            });
        }
    }

    /**
     * 指定したURL向けにToolbarを設定
     *
     * @param url URL
     */
    protected void updateToolbarForUrl(String url) {
        // The bottom toolbar is shown only for URLs that AppUrls counts as internal; external
        // pages hide it.
        if (AppUrls.isInternalUrl(getApplicationContext(), url)) {
            this.setBottomToolbarVisible(true);
        }
        else {
            this.setBottomToolbarVisible(false);
        }
    }

    /**
     * toolbarの可視状態を設定。アニメーションを自動で有効化する
     *
     * @param visible 表示状態
     */
    public void setBottomToolbarVisible(boolean visible) {
        // Always animates with a fixed 500 ms fade.
        this.animateBottomToolbar(visible, true, 500);
    }

    /**
     * フッターツールバーの可視状態を設定
     * @param visible 表示状態
     * @param animate アニメーション有効化
     * @param speed アニメーションの時間(ミリ秒)
     */
    public void animateBottomToolbar(boolean visible, boolean animate, int speed) {
        LinearLayout toolbarLayout = findViewById(R.id.layoutBottomToolBar);
        if (visible) {
            // Nothing happens when the bar is already in the requested state, so repeated calls
            // don't restart the fade.
            if (toolbarLayout.getVisibility() != View.VISIBLE) {
                if (animate) {
                    // Fades in from transparent to opaque over speed milliseconds; the visibility
                    // is switched right after the animation starts.
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(speed);
                    toolbarLayout.startAnimation(animation);
                }
                toolbarLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (toolbarLayout.getVisibility() != View.GONE) {
                if (animate) {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(speed);
                    toolbarLayout.startAnimation(animation);
                }
                // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
                toolbarLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * プランのレシートを取得。課金処理が初期化されていない場合はnullを返す。
     *
     * @return プランレシート
     */
    public PurchaseReceipt getPurchaseReceipt() {
        return this.billingManager == null ? null : this.billingManager.getPlanReceipt();
    }

    /**
     * アプリバージョン(versionName)を取得
     *
     * @return バージョンを表す文字列
     */
    public String getAppVersionName() {
        PackageManager pm = getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup throws NameNotFoundException, the empty string is returned.
            // onCreate stores that value and setupWebView appends it to the user agent.
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * DeepLink用Intentの処理
     *
     * @param intent 受け取ったIntent
     * @return このIntentを正常に利用出来たか
     */
    protected boolean handleDeepLink(Intent intent) {
        // DeepLink未検出
        Uri uri = intent.getData();
        // Returns true only for the three known page values. Each success path replaces
        // pendingUrl, and the caller decides when to load it.
        if (uri == null) return false;

        // ブラウザが投げたカスタムスキームへのアクセスではない
        String page;
        try {
            // getQueryParameter throws UnsupportedOperationException for opaque URIs such as
            // mailto:x, which counts as no deep link.
            page = uri.getQueryParameter("page");
        } catch (UnsupportedOperationException | NullPointerException e) {
            return false;
        }

        // パラメータが存在しない
        if (page == null || page.isEmpty()) return false;

        // ログイン画面表示
        if (page.equals("login")) {
            // Login links carry no parameters; only the route is stored.
            pendingUrl = AppUrls.getUrl(getApplicationContext(), Route.LOGIN);
            return true;
        }
        // パスワード再設定リンクをWebviewに転送
        else if (page.equals("reissue-password")) {
            String url = AppUrls.getUrl(getApplicationContext(), Route.RESET_PASSWORD_SCHEME);
            String key;
            try {
                key = uri.getQueryParameter("key");
            } catch (UnsupportedOperationException | NullPointerException e) {
                key = "";
            }
            // A reissue link with page=reissue-password&key=K becomes the reset route followed by
            // ?key= and the encoded K.
            pendingUrl = String.format("%s?key=%s", url, CrayonUtils.urlEncode(key));
            return true;
        } else if (page.equals("oauth-callback")) {
            String url = AppUrls.getUrl(getApplicationContext(), Route.OAUTH_CALLBACK_SCHEME);
            String code;
            String state;
            try {
                code = uri.getQueryParameter("code");
            } catch (UnsupportedOperationException | NullPointerException e) {
                code = "";
            }
            try {
                state = uri.getQueryParameter("state");
            } catch (UnsupportedOperationException | NullPointerException e) {
                state = "";
            }

            // An OAuth link with page=oauth-callback&code=C&state=S becomes the callback route
            // plus ?code= and &state=, with each value URL-encoded.
            pendingUrl = String.format("%s?code=%s&state=%s", url, CrayonUtils.urlEncode(code), CrayonUtils.urlEncode(state));
            return true;
        }

        // 未定義のページ
        return false;
    }

    /**
     * タブ作成・ボタンリスナー登録
     */
    protected void setupTabButtons() {
        // タブボタンがクリックされた時のリスナー
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                WebView webView = findViewById(R.id.webView);
                String url = "";
                // Each tab maps to one route. The change-plan tab starts a subscription purchase
                // of the fixed category "light" instead of loading a page, and returns early.
                switch (v.getId()) {
                    case R.id.buttonTop:
                        url = AppUrls.getUrl(getApplicationContext(), Route.TOP);
                        break;
                    case R.id.buttonBasicSetting:
                        url = AppUrls.getUrl(getApplicationContext(), Route.ACCESS_UP);
                        break;
                    case R.id.buttonEditPage:
                        url = AppUrls.getUrl(getApplicationContext(), Route.EDIT_PAGE);
                        break;
                    case R.id.buttonOperation:
                        url = AppUrls.getUrl(getApplicationContext(), Route.OPERATION);
                        break;
                    case R.id.buttonChangePlan:
                        purchasePlan("light");
                        return;
                }

                // The toolbar is updated before loading so it matches the target page. An unknown
                // view id leaves url empty, and nothing loads.
                if (!url.isEmpty()) {
                    updateToolbarForUrl(url);
                    webView.loadUrl(url);
                }
            }
        };

        final Button topButton = this.findViewById(R.id.buttonTop);
        topButton.setOnClickListener(onClickListener);
        final Button basicSettingButton = this.findViewById(R.id.buttonBasicSetting);
        basicSettingButton.setOnClickListener(onClickListener);
        final Button editPageButton = this.findViewById(R.id.buttonEditPage);
        editPageButton.setOnClickListener(onClickListener);
        final Button operationButton = this.findViewById(R.id.buttonOperation);
        operationButton.setOnClickListener(onClickListener);
        final Button changePlanButton = this.findViewById(R.id.buttonChangePlan);
        changePlanButton.setOnClickListener(onClickListener);
    }

    /**
     * WebView初期化・イベントリスナー登録
     */
    @SuppressLint("JavascriptInterface")
    protected void setupWebView() {
        final WebView webView = findViewById(R.id.webView);

        // デバッグを無効化
        WebView.setWebContentsDebuggingEnabled(false);

        // クッキーを有効化
        this.cookieManager = CookieManager.getInstance();
        // Third-party cookies and file-scheme cookies are accepted for this WebView.
        this.cookieManager.setAcceptThirdPartyCookies(webView, true);
        this.cookieManager.setAcceptCookie(true);
        this.cookieManager.setAcceptFileSchemeCookies(true);
        // Clears every stored cookie during setup, so each creation of the activity starts without
        // an earlier session; the tasks then only see cookies set afterwards.
        this.cookieManager.removeAllCookie();

        WebSettings webSettings = webView.getSettings();
        // JavaScriptを有効化
        webSettings.setJavaScriptEnabled(true);
        // Local Storageを有効化
        webSettings.setDomStorageEnabled(true);
        // Web上のリソースへの参照を処理する際に使用されるWebViewClientを設定
        webView.setWebViewClient(new CrayonWebViewClient(this));
        // WebChromeClientを設定
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> newFilePathCallback, FileChooserParams fileChooserParams) {
                // The ok flag records whether the chooser can open now or must wait for the
                // permission result.
                boolean ok = true;
                pendingMimeType = "";
                // A still-open earlier request is answered with null first, because the WebView
                // waits for an answer to each callback.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                filePathCallback = newFilePathCallback;

                // パーミッションが無い場合は許可を要求し、選択処理は許可後に行う
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6.0 and later without read-storage permission, the chooser is
                    // deferred: the matching type is stored and request code 210 asks the user,
                    // and onRequestPermissionsResult resumes from there.
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ok = false;
                        if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("image/*")) {
                            pendingMimeType = "image/*";
                        } else if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("application/pdf")) {
                            pendingMimeType = "application/pdf";
                        }
                        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 210);
                    }
                }

                // With permission, or below Android 6.0, the chooser opens now. An accept list
                // with neither type is cancelled immediately.
                if (ok) {
                    if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("image/*")) {
                        launchImageChooser();
                    } else if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("application/pdf")) {
                        launchPdfChooser();
                    } else {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                }

                // Returning true tells the WebView the app owns this request, so filePathCallback
                // is answered later by one of the paths above or in onActivityResult.
                return true;
            }

        });

        String defaultUserAgent = webSettings.getUserAgentString();
        String versionName = getAppVersionName();
        // Pages see the default agent plus an app suffix ending in the version name; for example,
        // versionName 1.2.3 ends the string with ver1.2.3.
        webSettings.setUserAgentString(defaultUserAgent + " hands-android-crayon-ver" + versionName);
        // The static field keeps the default string without the suffix.
        userAgent = defaultUserAgent;

        // Page scripts reach JsBridge through the window object named androidBridgeCrayon.
        webView.addJavascriptInterface(new JsBridge(), "androidBridgeCrayon");

        // This is where the initial page loads during onCreate, after handleDeepLink has had the
        // chance to replace the login URL.
        if (pendingUrl != null) {
            updateToolbarForUrl(pendingUrl);
            webView.loadUrl(pendingUrl);
        }
    }

    private class JsBridge {
        @JavascriptInterface
        public void submitLogin(String user, String password) {
            AppUrls.registerAccount(MainActivity.this, user, password);
        }
    }

    /**
     * Item(消耗品)を消費。
     *
     * @param itemCategory アイテムのカテゴリ
     */
    public void consumeItem(String itemCategory) {
        // Does nothing when billing is not set up; otherwise it shows the spinner without a mask
        // before consuming.
        if (billingManager == null) return;
        showLoading(true);
        billingManager.consumeProduct(itemCategory);
    }

    /**
     * Item(消耗品)を購入。
     *
     * @param itemCategory アイテムのカテゴリ
     */
    public void purchaseItem(String itemCategory) {
        if (billingManager == null) return;

        showLoading(true);

        // false selects a one-time item, as opposed to true for a subscription in purchasePlan.
        billingManager.queryProductDetails(itemCategory, false);
    }

    /**
     * Plan(サブスクリプション)を購入。
     *
     * @param planCategory プランのカテゴリ
     */
    public void purchasePlan(String planCategory) {
        if (billingManager == null) return;

        showLoading(true);

        // true marks the category as a subscription, so the product query looks for plans.
        billingManager.queryProductDetails(planCategory, true);
    }

    /**
     * Item(消耗品)レシートの復旧。
     *
     * @param itemCategory アイテムのカテゴリ
     */
    public void restoreItem(String itemCategory) {
        if (billingManager == null) return;

        // Unlike the purchase methods, this goes straight to launchPurchaseFlow and shows no
        // spinner.
        billingManager.launchPurchaseFlow(itemCategory, false);
    }

    /**
     * Plan(サブスクリプション)レシートの復旧。
     *
     * @param planCategory プランのカテゴリ
     */
    public void restorePlan(String planCategory) {
        if (billingManager == null) return;

        billingManager.launchPurchaseFlow(planCategory, true);
    }

    /**
     * PLAN_UPGRADE画面へ。
     *
     * @param priceLocale 価格のロケール
     */
    public void openPlanUpgradePage(String priceLocale) {
        WebView webView = findViewById(R.id.webView);
        String url = AppUrls.getUrl(getApplicationContext(), Route.PLAN_UPGRADE);
        // The toolbar is set from the bare route before the query string is added.
        updateToolbarForUrl(url);
        // Without billing or a plan receipt, both receipt parameters go out empty, so the page
        // always receives INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE and price_locale.
        if (billingManager == null || billingManager.getPlanReceipt() == null) {
            url = url + "?INAPP_PURCHASE_DATA=&INAPP_DATA_SIGNATURE=&" + "price_locale=" + CrayonUtils.urlEncode(priceLocale);
        }
        else {
            PurchaseReceipt receipt = billingManager.getPlanReceipt();
            // The receipt's decoded purchase data and signature are inserted as returned, while
            // the locale is URL-encoded.
            url = url + "?INAPP_PURCHASE_DATA=" + receipt.getDecodedPurchaseData() + "&INAPP_DATA_SIGNATURE=" + receipt.getDecodedSignature() + "&" + "price_locale=" + CrayonUtils.urlEncode(priceLocale);
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   {
        // The billing manager sees every result first and consumes its own. When billing is not
        // set up, the method returns before any file-chooser handling.
        if (billingManager == null || billingManager.handleActivityResult(requestCode, resultCode, data)) return;
        else {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 200 comes from launchImageCapture's combined camera and gallery
            // chooser.
            if (requestCode == 200){
                if (filePathCallback == null) return;
                // A cancelled chooser answers the page with null.
                if (resultCode != RESULT_OK) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return;
                }
                // No data URI means the camera app wrote to cameraImageUri rather than the user
                // picking from the gallery.
                boolean isCamera = data == null || data.getData() == null;
                Uri result = isCamera ? cameraImageUri : data.getData();
                if (result == null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return;
                }

                // A camera shot is copied from the temp folder into the picture folder, the temp
                // file is deleted, and a file URI of the copy is returned. A failed delete is
                // treated like a failed copy.
                if (isCamera) {
                    // 一時ファイル格納場所からcrayonフォルダに移動
                    File tmpFile = new File(cameraImagePath);
                    if (tmpFile.exists()) {
                        String name = tmpFile.getName();
                        File destFile = new File(getCrayonDirectory(), name);
                        try {
                            CrayonUtils.copyFile(tmpFile, destFile);
                            if (tmpFile.delete()) result = Uri.fromFile(destFile);
                            else throw new IOException();
                            // Registers the copy with the media scanner so galleries can list it.
                            MediaScannerConnection.scanFile(this, new String[]{destFile.getPath()}, new String[] {"image/jpeg"}, null);
                        } catch (IOException e) {
                            filePathCallback.onReceiveValue(null);
                            filePathCallback = null;
                            return;
                        }
                    } else {
                        // The camera reported success but no temp file exists, so the request is
                        // cancelled.
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                        return;
                    }
                }

                filePathCallback.onReceiveValue(new Uri[] { result });
                filePathCallback = null;
            }
            else if (requestCode == 201) {
                // Request code 201 comes from launchPdfPicker; the picked content URI is passed on
                // unchanged.
                if (filePathCallback == null) return;
                if (resultCode != RESULT_OK) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return;
                }

                Uri result = data.getData();
                filePathCallback.onReceiveValue(new Uri[] { result });
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(R.id.webView);
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets, whenever the new configuration does not report the keyboard as hidden,
        // toolbar visibility is reset from the current page's URL.
        if (newConfig.keyboardHidden != Configuration.KEYBOARDHIDDEN_YES
                && CrayonUtils.isTablet(this)) {
            WebView webView = findViewById(R.id.webView);
            this.setBottomToolbarVisible(AppUrls.isInternalUrl(this, webView.getUrl()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タブレット端末の場合は画面の向きを固定せず、それ以外は縦向きに固定
        if (CrayonUtils.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            // Phones are locked to portrait; tablets follow the sensor.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 保存された言語設定をアプリに適用
        AppUrls.setLocale(MainActivity.this);

        // The saved locale is applied before the layout is inflated, so the views use the saved
        // language.
        setContentView(R.layout.activity_main);

        // Used by onResume to log screen views.
        this.analytics = FirebaseAnalytics.getInstance(this);

        // 課金関連初期化
        this.billingManager = new InAppBillingManager(MainActivity.this, false);
        // Purchase completions are routed by receipt category: 100 opens the change-plan upgrade
        // page, 200 opens the completed new-domain page, and others are ignored.
        this.billingManager.startSetup(new InAppBillingManager.PurchaseCompletedListener(){
            @Override
            public void onPurchaseCompleted(BillingResult billingResult, PurchaseReceipt receipt) {
                // プラン変更フロー
                if (receipt.getCategory() == 100) {
                    openChangePlanUpgradePage(receipt);
                }
                // 新規ドメインフロー
                else if (receipt.getCategory() == 200) {
                    openCompletedNewDomainPage(receipt);
                }
            }
        });

        // タブ作成・設定
        setupTabButtons();

        // キーボード表示の監視
        setupKeyboardListener();

        // 位置情報取得の初期化
        initLocationTracker();

        // 保存されたバージョン番号を更新
        CrayonUtils.saveAppVersion(this, this.getAppVersionName());

        // 初期読み込みURLをセット
        pendingUrl = AppUrls.getUrl(getApplicationContext(), Route.LOGIN);

        // DeepLink受け取り。受け取った場合は、セットされた値をpendingUrlへ格納
        this.handleDeepLink(this.getIntent());

        // Must follow the deep-link step, because setupWebView loads whatever pendingUrl holds at
        // that moment.
        setupWebView();

        // MyApplication経由でPush通知を受け取った際に代理して処理
        pushListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only PushManager events are handled. Each handled property ends by clearing the
                // pending push so it is not processed twice.
                if (evt.getSource() instanceof PushManager) {
                    if (evt.getPropertyName().equals("moveToUrlString")) {
                        // moveToUrlString: a non-empty URL is loaded in the WebView, while an
                        // empty one is only cleared.
                        String url = evt.getNewValue().toString();
                        if (url != null) {
                            if (!url.isEmpty()) {
                                WebView webView = findViewById(R.id.webView);
                                webView.loadUrl(url);
                            }

                            MyApplication.getInstance().getPushManager().clearPending();
                        }
                    }
                    else if (evt.getPropertyName().equals("notificationJSONAppDataString")) {
                        // notificationJSONAppDataString: non-empty data triggers
                        // sendAppSessionInfo.
                        String json = evt.getNewValue().toString();
                        if (json != null) {
                            if (!json.isEmpty()) {
                                sendAppSessionInfo();
                            }
                            MyApplication.getInstance().getPushManager().clearPending();
                        }
                    }
                }
            }
        };
        // Registered before the launch intent's notice data is handed to the push manager.
        MyApplication.getInstance().getPushManager().addListener(pushListener);

        // Push通知データを含むIntentを受け取っていた場合は処理
        this.handleNoticeIntent(this.getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed so this activity stops receiving push events. The billing
        // manager is then disposed and nulled, which turns every billing method above into a
        // no-op.
        MyApplication.getInstance().getPushManager().removeListener(pushListener);
        // 課金処理の後始末
        billingManager.dispose();
        billingManager = null;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onNewIntent(Intent intent) {
        // A deep link loads at once, because the WebView already exists; any other intent is
        // treated as a possible push notice.
        if (this.handleDeepLink(intent)) {
            // 正常に処理出来た場合はDeepLinkのURLを読み込む
            if (pendingUrl != null) {
                WebView webView = findViewById(R.id.webView);
                updateToolbarForUrl(pendingUrl);
                webView.loadUrl(pendingUrl);
            }
        }
        else {
            // Push通知データを含むIntentを受け取っていた場合は処理
            this.handleNoticeIntent(intent);
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 210 is the storage permission for a deferred file chooser. Only the first
        // result is checked, since one permission was requested.
        if (requestCode == 210) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The stored type reopens the matching chooser. An empty type means the page
                // accepted neither, and the request is cancelled.
                if (this.pendingMimeType != null) {
                    if (this.pendingMimeType.equals("image/*")) {
                        launchImageChooser();
                    } else if (this.pendingMimeType.equals("application/pdf")) {
                        launchPdfChooser();
                    } else if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                }
            }
            else {
                // On denial, the pending file request is cancelled and an alert explains the
                // refusal.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                String alertTitle = getString(R.string.alert_title_info);
                String message = getString(R.string.alert_message_permission_denied);
                CrayonUtils.showAlertDialog(MainActivity.this, alertTitle, message);
            }
            return;
        }
        else if (requestCode == 500) {
            // Request code 500 comes from requestLocationPermission. A grant fetches a location,
            // while a denial still reports to the server with empty coordinates.
            if (allPermissionsGranted(permissions, grantResults)) {
                initLocationTracker();
                locationTracker.requestLocation();
            }
            else {
                sendLocation(null);
            }
            return;
        }
    }

    /**
     * Push通知のアプリデータ受信時の処理をPushManagerに委譲
     */
    public void sendAppSessionInfo() {
        // Passes the stored default agent and the WebView cookie manager so the push manager can
        // make requests with the same session.
        MyApplication.getInstance().getPushManager().onPushOpened(userAgent, cookieManager);
    }

    /**
     * FCMトークンを取得
     */
    public void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // Failed token fetches are dropped without a retry.
                if (!task.isSuccessful()) return;
                String token = task.getResult();
                sendPushToken(token);
            }
        });
    }

    /**
     * Posts a log id and an optional message to the logging endpoint, using the same request
     * handling as SendLocationTask.
     */
    public class SendLogTask extends AsyncTask<String, Void, String> {
        private String endpoint;
        private URL endpointUrl;

        public SendLogTask() throws MalformedURLException {
            this.endpoint = AppUrls.getUrl(getApplicationContext(), Route.API_ANDROID_SEND_LOGGING);

            try {
                this.endpointUrl = new URL(this.endpoint);
            } catch (MalformedURLException e) {
                throw e;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (params.length < 1 || params.length > 2) return "";

            String logId = "";
            if (params[0] != null) logId = params[0];
            // The second value is read directly, so callers pass two values; sendLog always does.
            String logText = params[1];
            HttpsURLConnection connection = null;
            StringBuffer sb = new StringBuffer();
            sb.append("log_id=").append(logId);
            // For example, id 3 with message M gives log_id=3&msg= plus the encoded M. A null
            // message omits the msg field, while the id goes in unencoded.
            if (logText != null) sb.append("&").append("msg=").append(CrayonUtils.urlEncode(logText));
            try {
                connection = (HttpsURLConnection) this.endpointUrl.openConnection();
                String cookie = cookieManager.getCookie(this.endpoint);

                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.addRequestProperty("Cookie", cookie);
                if (userAgent != null) connection.addRequestProperty("User-Agent", userAgent);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(sb.toString().getBytes());
                outputStream.flush();
                outputStream.close();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                StringBuffer result = new StringBuffer();

                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                    return "";
                }

                return result.toString();
            } catch (Exception e) {
                return "";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            return;
        }
    }

    /**
     * The log id chooses the endpoint instead of being sent, and the body carries only the msg
     * field.
     */
    public class SendLogWithIdTask extends AsyncTask<String, Void, String> {
        private String endpoint;
        private URL endpointUrl;

        public SendLogWithIdTask(String logId) throws MalformedURLException {
            if (logId != null) {
                // "4" selects the new-domain start endpoint and "6" the new-domain cancel
                // endpoint. Any other id, or null, leaves endpoint unset before the URL is built.
                if (logId.equals("4")) {
                    this.endpoint = AppUrls.getUrl(getApplicationContext(), Route.API_ANDROID_SEND_LOGGING_START_NEW_DOMAIN);
                }
                else if (logId.equals("6")) {
                    this.endpoint = AppUrls.getUrl(getApplicationContext(), Route.API_ANDROID_SEND_LOGGING_CANCEL_NEW_DOMAIN);
                }
            }

            try {
                this.endpointUrl = new URL(this.endpoint);
            } catch (MalformedURLException e) {
                throw e;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (params.length < 1 || params.length > 2) return "";

            String logId = "";
            if (params[0] != null) logId = params[0];
            String logText = params[1];
            // A null message is sent as an empty msg field.
            if (logText == null) logText = "";
            HttpsURLConnection connection = null;
            StringBuilder sb = new StringBuilder();
            sb.append("msg=").append(CrayonUtils.urlEncode(logText));
            try {
                connection = (HttpsURLConnection) this.endpointUrl.openConnection();
                String cookie = cookieManager.getCookie(this.endpoint);

                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.addRequestProperty("Cookie", cookie);
                if (userAgent != null) connection.addRequestProperty("User-Agent", userAgent);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(sb.toString().getBytes());
                outputStream.flush();
                outputStream.close();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                StringBuilder result = new StringBuilder();

                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                    return "";
                }

                return result.toString();
            } catch (Exception e) {
                return "";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            return;
        }
    }

    public void openCompletedNewDomainPage(PurchaseReceipt receipt) {
        // Loads the new-domain completion page with the receipt's decoded purchase data and
        // signature as query values. A null receipt sends both empty, and the toolbar is set from
        // the bare route first.
        WebView webView = findViewById(R.id.webView);
        String url = AppUrls.getUrl(getApplicationContext(), Route.COMPLETED_NEW_DOMAIN);
        updateToolbarForUrl(url);
        String purchaseData = "";
        String signatureData = "";
        if(receipt != null) {
            purchaseData = receipt.getDecodedPurchaseData();
            signatureData = receipt.getDecodedSignature();
        }
        url = url + "?INAPP_PURCHASE_DATA=" + purchaseData + "&INAPP_DATA_SIGNATURE=" + signatureData;
        webView.loadUrl(url);
    }

    /**
     * プラン変更後、アップグレード画面へ。
     */
    public void openChangePlanUpgradePage(PurchaseReceipt receipt) {
        // Same query layout as openCompletedNewDomainPage, but for the change-plan upgrade route
        // and without a price locale.
        WebView webView = findViewById(R.id.webView);
        String url = AppUrls.getUrl(getApplicationContext(), Route.CHANGE_PLAN_UPGRADE);
        updateToolbarForUrl(url);
        String purchaseData = "";
        String signatureData = "";
        if(receipt != null) {
            purchaseData = receipt.getDecodedPurchaseData();
            signatureData = receipt.getDecodedSignature();
        }
        url = url + "?INAPP_PURCHASE_DATA=" + purchaseData + "&INAPP_DATA_SIGNATURE=" + signatureData;
        webView.loadUrl(url);
    }

    /**
     * 新規ドメイン購入
     */
    public void openNewDomainPage(String priceLocale) {
        WebView webView = findViewById(R.id.webView);
        String url = AppUrls.getUrl(getApplicationContext(), Route.NEW_DOMAIN);
        updateToolbarForUrl(url);
        // Mirrors openPlanUpgradePage, but reads the domain receipt and uses the new-domain route.
        if (billingManager == null || billingManager.getDomainReceipt() == null) {
            url = url + "?INAPP_PURCHASE_DATA=&INAPP_DATA_SIGNATURE=&" + "price_locale=" + CrayonUtils.urlEncode(priceLocale);
        }
        else {
            PurchaseReceipt receipt = billingManager.getDomainReceipt();
            url = url + "?INAPP_PURCHASE_DATA=" + receipt.getDecodedPurchaseData() + "&INAPP_DATA_SIGNATURE=" + receipt.getDecodedSignature() + "&" + "price_locale=" + CrayonUtils.urlEncode(priceLocale);
        }
        webView.loadUrl(url);
    }

    public void requestLocationPermission() {
        boolean ready = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission is requested only when neither fine nor coarse location is granted, since
            // either one is enough. The answer arrives under request code 500; otherwise the
            // location is requested right away.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ready = false;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 500);
            }
        }

        if (ready) {
            this.initLocationTracker();
            locationTracker.requestLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // Logs a screen_view event each time the activity resumes, including returns from the
        // camera, pickers or billing screens.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView - Android");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void sendLog(String logId, String message) {
        try {
            // Both arguments go to the task; a malformed logging endpoint drops the log.
            new SendLogTask().execute(logId, message);
        } catch (MalformedURLException e) {
            return;
        }
    }

    public void sendLogWithId(String logId, String message) {
        try {
            // The id is passed twice: to the constructor to choose the endpoint, and to the task
            // as its first value.
            new SendLogWithIdTask(logId).execute(logId, message);
        } catch (MalformedURLException e) {
            return;
        }
    }

    /**
     * インジケーターを表示・非表示に切り替える(マスクは表示しない)
     */
    public void showLoading(final boolean visible) {
        // Spinner only; see setLoadingVisible for how an already visible mask behaves.
        setLoadingVisible(visible, false);
    }
}

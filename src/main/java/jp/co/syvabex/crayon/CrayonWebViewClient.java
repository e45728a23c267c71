/*
 * Drives the app's WebView. After each page load it fills the login forms with locale, timezone,
 * purchase receipt and saved credentials. Before each navigation it sends custom schemes to the
 * dialer, the mail app, an external viewer or MainActivity actions. Both callbacks act only when
 * the held activity is a MainActivity, and both compare URLs through AppUrls.stripQueryAndFragment
 * and AppUrls.getUrl. Results for the page go back through evaluateJavascript writes to the page's
 * form fields and crayon_app_variable, and the static MainActivity.isReady gates automatic login,
 * which sets it to true.
 */
package jp.co.syvabex.crayon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.syvabex.crayon.billing.PurchaseReceipt;

public class CrayonWebViewClient extends WebViewClient {
    /**
     * With null or an activity other than MainActivity, page loads do nothing extra and every
     * navigation is cancelled.
     */
    private Activity activity;

    public CrayonWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stops the load on the UI thread, but only for a MainActivity; in other cases it does
     * nothing, so callers still return true to cancel navigation.
     */
    private void stopPageLoading (final WebView webView) {
        if(activity != null) {
            if (activity instanceof MainActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.stopLoading();
                    }
                });
            }
        }

    }

    // JavaScriptのシングルクォート文字列に埋め込めるようにエスケープする
    private static String escapeJsString(String value) {
        // Backslashes are replaced first, because the later replacements insert backslashes that
        // must not be doubled again. Example: a'b becomes a\'b. The two Unicode line separators
        // are escaped because older JavaScript treats them as line ends inside string literals.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(activity != null) {
            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;
                String strippedUrl = AppUrls.stripQueryAndFragment(url);
                // Matching after stripping query and fragment means a login URL with parameters
                // still triggers the autofill.
                if (strippedUrl.equals(AppUrls.getUrl(activity, Route.LOGIN))) {
                    // JavaScript関数を実行し、WebView上のログインフォームに自動入力する

                    Locale locale = Locale.getDefault();
                    TimeZone timezone = TimeZone.getDefault();
                    // ログインフォームに非表示のフィールドに、言語、国、タイムゾーンの情報を入れる。
                    String setLanguageStr = "javascript:document.forms['crayonLogin'].language.value = '" + escapeJsString(AppUrls.getLanguage(mainActivity)) + "';";
                    String setCountryStr = "javascript:document.forms['crayonLogin'].country.value = '" + locale.getCountry() + "';";
                    String setTimezoneStr = "javascript:document.forms['crayonLogin'].timezone.value = '" + timezone.getID() + "';";
                    // The three assignments run as one script and expect a form named crayonLogin
                    // with language, country and timezone fields; a device set to Tokyo time sends
                    // the timezone "Asia/Tokyo".
                    view.evaluateJavascript(setLanguageStr + setCountryStr + setTimezoneStr, null);

                    // A receipt held by MainActivity is copied into the hidden purchase fields so
                    // it is sent with the login form.
                    PurchaseReceipt receipt = mainActivity.getPurchaseReceipt();

                    if (receipt != null) {
                        String setPurchaseData = "javascript:document.forms['crayonLogin'].INAPP_PURCHASE_DATA.value = '" + receipt.getPurchaseData() + "';";
                        String setDataSignature = "javascript:document.forms['crayonLogin'].INAPP_DATA_SIGNATURE.value = '" + receipt.getSignature() + "';";
                        view.evaluateJavascript(setPurchaseData + setDataSignature, null);
                    }

                    // Credentials come from storage, not from the URL, and the password is filled
                    // only when a non-empty user is also present.
                    String user = CrayonUtils.loadCredential(view.getContext(), "user");
                    String key = CrayonUtils.loadCredential(view.getContext(), "key");
                    Boolean loginFlag = false;
                    if (user != null) {
                        if (user.length() > 0) {
                            String setUserStr = "javascript:document.forms['crayonLogin'].username.value = '" + escapeJsString(user) + "';";
                            view.evaluateJavascript(setUserStr, null);

                            if (key != null && key.length() > 0) {
                                String setPassStr = "javascript:document.forms['crayonLogin'].password.value = '" + escapeJsString(key) + "';";
                                view.evaluateJavascript(setPassStr, null);
                                // Automatic submission happens only after the first run is done
                                // and while isReady is false. Setting isReady keeps later loads of
                                // the login page from submitting again. In the other case the
                                // loading indicator is hidden so the user can log in by hand.
                                if (AppUrls.isNotFirstRun(mainActivity) && !MainActivity.isReady) {
                                    view.evaluateJavascript("javascript:login();", null);
                                    MainActivity.isReady = true;
                                    loginFlag = true;
                                } else {
                                    mainActivity.showLoading(false);
                                }
                            }
                        }
                    }

                    // The loading indicator stays visible only after an automatic login on the
                    // overseas server. No automatic login, or an automatic login on the domestic
                    // server, hides it.
                    if (!loginFlag) {
                        mainActivity.showLoading(false);
                    } else if (!AppUrls.isOverseasServer(mainActivity)) {
                        mainActivity.showLoading(false);
                    }
                } else if (strippedUrl.equals(AppUrls.getUrl(activity, Route.PLESKLOGIN))) {
                    // Plesk拡張のログイン

                    Locale locale = Locale.getDefault();
                    TimeZone timezone = TimeZone.getDefault();
                    // ログインフォームに非表示のフィールドに、言語、国、タイムゾーンの情報を入れる。
                    String setLanguageStr = "javascript:document.forms['crayonLogin'].language.value = '" + escapeJsString(AppUrls.getLanguage(mainActivity)) + "';";
                    String setCountryStr = "javascript:document.forms['crayonLogin'].country.value = '" + locale.getCountry() + "';";
                    String setTimezoneStr = "javascript:document.forms['crayonLogin'].timezone.value = '" + timezone.getID() + "';";
                    view.evaluateJavascript(setLanguageStr + setCountryStr + setTimezoneStr, null);

                    // This second login form gets only the locale fields, with no receipt or
                    // credentials, and the loading indicator is hidden at once.
                    mainActivity.showLoading(false);
                } else {
                    // Any other page only hides the loading indicator.
                    mainActivity.showLoading(false);
                }
            }
        }
    }

    /**
     * Returning true cancels the WebView's own navigation; false lets the URL load normally. The
     * order matters: the network check comes first, then the scheme handlers, and only URLs left
     * after those update the loading indicator and toolbar.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        if(activity != null) {
            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;
                // While offline, navigation is cancelled and a confirmation alert is shown.
                if(!CrayonUtils.isNetworkConnected(view.getContext())) {
                    stopPageLoading(view);
                    String alert_title = activity.getString(R.string.alert_title_confirm);
                    String alert_message = activity.getString(R.string.alert_message_check_network_status);
                    CrayonUtils.showAlertDialog(activity, alert_title, alert_message);
                    return true;
                }

                String scheme = Uri.parse(url).getScheme();
                if (scheme.equals("tel")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    mainActivity.startActivity(intent);
                    return true;
                }
                if (scheme.equals("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mainActivity.startActivity(intent);
                    return true;
                }
                if (scheme.equals("hands-crayon-app-preview")) {
                    stopPageLoading(view);
                    String movedURL = "http:" + Uri.parse(url).getSchemeSpecificPart();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movedURL));
                    view.getContext().startActivity(intent);
                    return true;
                }
                if (scheme.equals("hands-crayon-app-previews")) {
                    stopPageLoading(view);
                    // Same as the preview case, but the target uses https.
                    String movedURL = "https:" + Uri.parse(url).getSchemeSpecificPart();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movedURL));
                    view.getContext().startActivity(intent);
                    return true;
                }
                if (scheme.equals("hands-crayon-app-move-web-page")) {
                    stopPageLoading(view);
                    // Unlike the preview schemes, the https target loads inside this WebView by
                    // assigning location.href. Escaping keeps quotes in the URL from ending the
                    // script string.
                    String movedURL = "https:" + Uri.parse(url).getSchemeSpecificPart();
                    String locationHrefStr = "javascript:location.href = \"" + escapeJsString(movedURL) + "\";";
                    view.evaluateJavascript(locationHrefStr, null);
                    return true;
                }
                if (scheme.equals("hands-crayon-app")) {
                    // アプリへの命令はサイトのページからのみ受け付ける
                    if (!AppUrls.isSitePage(view.getUrl())) {
                        stopPageLoading(view);
                        return true;
                    }
                    String host = Uri.parse(url).getHost();
                    // upgrade always starts the "light" plan purchase, whatever query the URL
                    // carries.
                    if (host.equals("upgrade")) {
                        stopPageLoading(view);
                        mainActivity.purchasePlan("light");
                        return true;
                    }
                    if (host.equals("purchase")) {
                        stopPageLoading(view);
                        // plan takes precedence over item. With neither parameter nothing is
                        // restored, but the navigation is still cancelled.
                        String planId = Uri.parse(url).getQueryParameter("plan");
                        if (planId != null) {
                            mainActivity.restorePlan(planId);
                        } else {
                            String itemId = Uri.parse(url).getQueryParameter("item");
                            if (itemId != null) {
                                mainActivity.restoreItem(itemId);
                            }
                        }
                        return true;
                    }
                    if (host.equals("settings")) {
                        stopPageLoading(view);
                        String language = Uri.parse(url).getQueryParameter("language");
                        if (language != null) {
                            mainActivity.applyLanguage(language);
                        }
                        return true;
                    }
                    if (host.equals("delaccount")) {
                        stopPageLoading(view);
                        // Only the stored credentials are cleared; the page shown is not reloaded
                        // here.
                        CrayonUtils.clearSavedCredentials(activity);
                        return true;
                    }
                    if (host.equals("setaccount")) {
                        stopPageLoading(view);
                        String user = "";
                        String pass = "";
                        // getQueryParameter throws UnsupportedOperationException for opaque URIs,
                        // and those failures are ignored. Registration needs both id and pass to
                        // be non-empty, so a URL with only ?id=u does nothing.
                        try {
                            user = Uri.parse(url).getQueryParameter("id");
                        } catch (UnsupportedOperationException | NullPointerException ignored) {
                        }
                        try {
                            pass = Uri.parse(url).getQueryParameter("pass");
                        } catch (UnsupportedOperationException | NullPointerException ignored) {
                        }
                        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                            AppUrls.registerAccount(activity, user, pass);
                        }
                        return true;
                    }

                    if (host.equals("getlocation")) {
                        stopPageLoading(view);
                        mainActivity.requestLocationPermission();

                        return true;
                    }

                    if (host.equals("orgdomain")) {
                        stopPageLoading(view);
                        String type = "";
                        try {
                            type = Uri.parse(url).getQueryParameter("type");
                        } catch (UnsupportedOperationException | NullPointerException ignored) {
                        }

                        // Only type=new starts a purchase, and the constant-first equals also
                        // copes with a missing type.
                        if ("new".equals(type)) {
                            mainActivity.purchaseItem("newdomain");
                        }

                        return true;
                    }

                    if (host.equals("consume-purchase")) {
                        stopPageLoading(view);
                        // Consumes the same "newdomain" item that orgdomain with type=new buys.
                        mainActivity.consumeItem("newdomain");
                        return true;
                    }

                    if (host.equals("check-push-permission")) {
                        // The permission state goes to the page as 1 or 0. Unlike the commands
                        // above, this one and the following ones do not stop the page load first.
                        boolean isEnabled = MyApplication.getInstance().getPushManager().isPushPermissionGranted(mainActivity);
                        String javascriptStr = "javascript:crayon_app_variable['push_permission'] = " + (isEnabled ? "1" : "0") + ";";
                        view.evaluateJavascript(javascriptStr, null);
                        return true;
                    }

                    if(host.equals("set-push-token")) {
                        mainActivity.fetchFcmToken();
                        return true;
                    }

                    if(host.equals("show-push-permission-dialog")) {
                        MyApplication.getInstance().getPushManager().showPushPermissionDialog(mainActivity);

                        return true;
                    }

                    // Accepted and cancelled without any action, so the page gets no reply.
                    if(host.equals("show-app-badge")) {
                        // アイコンバッジ数の表示要求だが、何もしない
                        return true;
                    }

                    if(host.equals("assign_uuid_to_variable")) {
                        String isRegenerate = null;
                        try {
                            isRegenerate = Uri.parse(url).getQueryParameter("isRegenerate");
                        } catch (UnsupportedOperationException | NullPointerException ignore) {}
                        // Without an isRegenerate parameter nothing is sent back. With it, a new
                        // random UUID is generated and saved when the value is "true" in any case
                        // or when none is stored. Otherwise the saved UUID is reused, so
                        // ?isRegenerate=false with a stored UUID sends that UUID to cur_app_uuid.
                        if(isRegenerate != null) {
                            String uuid = AppUrls.getAppUuid(mainActivity);
                            if(isRegenerate.toLowerCase().equals("true") || uuid == null || uuid.isEmpty()) {
                                uuid = UUID.randomUUID().toString();
                                // UUIDを保存
                                AppUrls.saveAppUuid(mainActivity, uuid);
                            }
                            String javascriptStr = "javascript:crayon_app_variable['cur_app_uuid'] = \"" + uuid + "\";";
                            view.evaluateJavascript(javascriptStr, null);
                        }

                        return true;
                    }
                }

                // A hands-crayon-app host not handled above also reaches this point and returns
                // false. The loading indicator is shown here, and onPageFinished hides it again on
                // every path except an overseas automatic login.
                if (AppUrls.stripQueryAndFragment(url).equals(AppUrls.getUrl(activity, Route.LOGIN))) {
                    mainActivity.setLoadingVisible(true, true);
                } else {
                    mainActivity.showLoading(true);
                }

                // The bottom toolbar appears only on pages isInternalUrl accepts, which excludes
                // the pre-login pages and every URL on a tablet in landscape.
                if (AppUrls.isInternalUrl(activity, url)) {
                    mainActivity.setBottomToolbarVisible(true);
                } else {
                    mainActivity.setBottomToolbarVisible(false);
                }

                return false;
            }
        }

        // Without a MainActivity, every navigation is cancelled.
        stopPageLoading(view);
        return true;
    }
}

/*
 * Resolves the app's language and server region and builds the web and API URLs from them, keeping
 * that state in the private "CrayonHandsSU" preferences and in a static cache. getLanguage fills
 * currentLanguage from a saved code, a saved user credential or the device locale. getUrl then
 * picks a base from that language and the overseas flag and appends a route path. isInternalUrl
 * and stripQueryAndFragment let callers compare any WebView URL against those routes.
 * registerAccount saves credentials, marks the first run as done and moves non-Japanese users to
 * the overseas server.
 */
package jp.co.syvabex.crayon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Locale;

public class AppUrls {
    /**
     * Maps the region-tagged codes back to bare language codes before building the Locale: a
     * stored "zh-cn" becomes "zh", while codes such as "ja" or "id" pass through unchanged.
     * updateConfiguration then applies the locale to this context's resources, so string lookups
     * through them follow the app language rather than the device language.
     */
    public static void setLocale(Context context) {
        String language = getLanguage(context);

        if (language.equals("en-gb")) {
            language = "en";
        } else if (language.equals("zh-cn")) {
            language = "zh";
        } else if (language.equals("pt-br")) {
            language = "pt";
        }

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(language.toLowerCase());

        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Codes accepted as the app language. normalizeLanguage turns anything not listed here into
     * "en-gb", and getUrl appends the chosen entry as a path segment of the overseas base URL, so
     * each entry ends up in request paths.
     */
    final static String [] LANGUAGES = {
            "ja",
            "en-gb",
            "zh-cn",
            "fr",
            "de",
            "it",
            "ko",
            "es",
            "nl",
            "ru",
            "da",
            "fi",
            "el",
            "id",
            "nb",
            "pt-br",
            "sv",
            "th",
            "tr",
            "vi",
            "pl",
            "uk",
            "ar",
            "he"
    };

    /**
     * Exact, case-sensitive match against LANGUAGES, so "EN-GB" or a bare "en" is rejected.
     */
    static public boolean isSupportedLanguage(String lang) {
        return Arrays.asList(AppUrls.LANGUAGES).contains(lang);
    }

    /**
     * Falls back to an empty string when no UUID has been saved yet.
     */
    public static String getAppUuid(Context context) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        return pref.getString("CRAYON_APP_UUID", "");
    }

    /**
     * Process-wide cache of the resolved language; an empty string means not yet resolved. It is
     * written only by saveLanguage, so a language change that skips saveLanguage is not seen by
     * getLanguage or getUrl.
     */
    static String currentLanguage = "";

    /**
     * Resolution order: the cached value, then the code saved through CrayonUtils, then "ja" if a
     * user credential is stored, else the normalized device language. Every uncached result is
     * written back through saveLanguage, so later calls return the cache. Example: no saved code,
     * no credential, device language "pt" becomes "pt-br", which is saved and returned.
     */
    public static String getLanguage(Context context) {
        if (!currentLanguage.isEmpty()) {
            return currentLanguage;
        }

        String language = CrayonUtils.getLanguageCode(context);
        if (language.isEmpty()) {
            String credential_user = CrayonUtils.loadCredential(context, "user");
            // A stored login with no saved language selects Japanese instead of the device
            // language.
            if (credential_user != null && !credential_user.isEmpty()) {
                language = "ja";
            } else {
                language = Locale.getDefault().getLanguage();
                language = normalizeLanguage(language);
            }
        }

        saveLanguage(context, language);
        return language;
    }

    /**
     * Turns the codes Locale reports into entries of LANGUAGES: "en", "zh" and "pt" gain their
     * region tag, and the old codes "in" and "iw" become "id" and "he". Anything still unsupported
     * becomes "en-gb", so "es" stays "es" while "ca" becomes "en-gb".
     */
    private static String normalizeLanguage(String language) {
        if (language.equals("en")) {
            language = "en-gb";
        } else if (language.equals("zh")) {
            language = "zh-cn";
        } else if (language.equals("pt")) {
            language = "pt-br";
        } else if (language.equals("in")) {
            language = "id";
        } else if (language.equals("iw")) {
            language = "he";
        }

        if (!isSupportedLanguage(language)) {
            language = "en-gb";
        }

        return language;
    }

    /**
     * Only "ja" on the domestic server uses the base without a language segment. Any other case,
     * including "ja" with the overseas flag set, uses the overseas base plus the language: for
     * "fr", TOP gives that base + "/fr" + "/sm/crayon/". The getLanguage call may save a language
     * as a side effect the first time it runs.
     */
    static public String getUrl(Context context, Route what) {
        String lang = getLanguage(context);
        String URLstr;
        if(lang.equals("ja") && !isOverseasServer(context)) {
            URLstr = "https://cradmin.e-shops.jp/gate2"; // 日本語版
        } else {
            URLstr = "https://cradmin-world.e-shops.jp/gate2/" + lang; // 海外版
        }
        switch(what) {
            case TOP:
                return URLstr + "/sm/crayon/";
            case BASIC_SETTING:
                return URLstr + "/sm/crayon/basic-info/";
            case EDIT_PAGE:
                return URLstr + "/sm/crayon/page-list/";
            case OPERATION:
                return URLstr + "/sm/crayon/operation/";
            case REGISTER_ACCOUNT:
                return URLstr + "/crayon-app-regist/";
            case RESET_PASSWORD:
                return URLstr + "/crayon-passwd-reset/";
            case RESET_PASSWORD_SCHEME:
                return URLstr + "/crayon-passwd-reset/reset/";
            case RESET_PASSWORD_THANKS:
                return URLstr + "/crayon-passwd-reset/thanks/";
            case RESET_PASSWORD_COMPLETE:
                return URLstr + "/crayon-passwd-reset/complete/";
            case SERVICE_START:
                return URLstr + "/sm/crayon/service-start/";
            case INIT_LAYOUT_PREVIEW_BASE:
                return URLstr + "/sm/crayon/init-layout-preview/new/";
            case PLAN_UPGRADE:
                return URLstr + "/sm/crayon/plan/android-app/";
            case CHANGE_PLAN_UPGRADE:
                return URLstr + "/sm/crayon/plan/upgrade/android-app/";
            case ACCESS_UP:
                return URLstr + "/sm/crayon/access-up/";
            case OAUTH_CALLBACK_SCHEME:
                return URLstr + "/oauth/callback/";
            case NEW_DOMAIN:
                return URLstr + "/sm/crayon/basic-info/url/origindomain/create-app/";
            case COMPLETED_NEW_DOMAIN:
                return URLstr + "/sm/crayon/origindomain-android/success/";
            case PLESKLOGIN:
                return URLstr + "/plesk-ext/login/";
            case LOGIN:
                return URLstr + "/crayon/login/";

                // 以下はAPIのURL
            case API_ANDROID_UPLOAD_IMAGE:
                return URLstr + "/sm/crayon/ajax/image/app/";
            case API_ANDROID_SEND_LOGGING:
                return URLstr + "/sm/crayon/android-app-log/";
            case API_ANDROID_SEND_LOCATION:
                return URLstr + "/sm/crayon/location/save/";
            case API_ANDROID_SEND_LOGGING_START_NEW_DOMAIN:
                return URLstr + "/sm/crayon/origindomain-android/start/";
            case API_ANDROID_SEND_LOGGING_CANCEL_NEW_DOMAIN:
                return URLstr + "/sm/crayon/origindomain-android/cancel/";
            case API_ANDROID_SEND_PUSH_DEVICE_TOKEN:
                return URLstr + "/sm/crayon/push-notice/set-push-token/";
            case API_ANDROID_SEND_PUSH_DATA_JSON:
                return URLstr + "/sm/crayon/push-notice/set-notice-data/";                
            case API_ANDROID_GET_PUSH_MOVE_URL:
                return URLstr + "/sm/crayon/push-notice/get-url/";
            case API_ANDROID_GET_PUSH_BADGE_NUM:
                return URLstr + "/sm/crayon/get-app-badge-num/";

            // Routes without a case here get the bare base URL.
            default:
                return URLstr;
        }
    }

    static public boolean isNotFirstRun(Context context) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        return pref.getBoolean("CRAYON_IS_NOT_APP_FIRST_RUN", false);
    }
    /**
     * Defaults to false, so Japanese users get the domestic base until setOverseasServer stores
     * true.
     */
    static public boolean isOverseasServer(Context context) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        return pref.getBoolean("CRAYON_IS_OVERSEAS_VER_SERVER", false);
    }
    // サイト(日本語版・海外版)のページかどうか
    static public boolean isSitePage(String url) {
        // Null becomes an empty string before parsing. Only https URLs on one of the two admin
        // hosts count as site pages, whatever their path.
        Uri uri = Uri.parse(url == null ? "" : url);
        return "https".equals(uri.getScheme())
                && ("cradmin.e-shops.jp".equals(uri.getHost()) || "cradmin-world.e-shops.jp".equals(uri.getHost()));
    }
    /**
     * Returns false for a tablet in landscape before any URL is checked. Otherwise it returns true
     * unless the URL, without query and fragment, is one of the pre-login pages below. Example:
     * the preview base followed by "12/3/" matches the digit pattern and yields false.
     */
    static public boolean isInternalUrl(Context context, String url) {
        if(CrayonUtils.isTablet(context)) {
            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false;
            }
        }

        // Stripping first lets variants of these pages with a query or fragment still compare
        // equal to the route URLs.
        url = stripQueryAndFragment(url);
        // 初期レイアウトのプレビューページ
        boolean path = url.matches(getUrl(context, Route.INIT_LAYOUT_PREVIEW_BASE) + "[0-9]+/[0-9]+/");
        // ログイン
        path = path || url.equals(getUrl(context, Route.LOGIN));
        // 登録
        path = path || url.equals(getUrl(context, Route.REGISTER_ACCOUNT));
        // パスワードリセット
        path = path || url.equals(getUrl(context, Route.RESET_PASSWORD));
        path = path || url.equals(getUrl(context, Route.RESET_PASSWORD_SCHEME));
        path = path || url.equals(getUrl(context, Route.RESET_PASSWORD_THANKS));
        path = path || url.equals(getUrl(context, Route.RESET_PASSWORD_COMPLETE));
        // OAuth認証
        path = path || url.equals(getUrl(context, Route.OAUTH_CALLBACK_SCHEME));
        // サービススタート
        path = path || url.equals(getUrl(context, Route.SERVICE_START));
        // Plesk拡張
        path = path || url.equals(getUrl(context, Route.PLESKLOGIN));

        // The match is inverted, so true means none of the listed pages matched.
        return !path;
    }
    /**
     * commit writes synchronously, so the UUID is stored by the time this returns.
     */
    public static void saveAppUuid(Context context, String uuid) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("CRAYON_APP_UUID", uuid);
        edit.commit();
    }

    /**
     * Updates the in-memory cache and the persisted code together so getLanguage and later
     * processes agree.
     */
    static public void saveLanguage(Context context, String lang) {
        currentLanguage = lang;
        CrayonUtils.saveLanguageCode(context, lang);
    }
    static public void setNotFirstRun(Context context, boolean isNotFirstRun) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("CRAYON_IS_NOT_APP_FIRST_RUN", isNotFirstRun);
        edit.commit();
    }
    // URLを渡すと、そのQueryパラメータやFragmentをstripして返す。クエリが無い場合はそのまま返す。
    public static String stripQueryAndFragment(String url) {
        if(Uri.parse(url).getEncodedQuery() != null) {
            url = url.replace("?" + Uri.parse(url).getEncodedQuery(), "");
        }

        if(Uri.parse(url).getEncodedFragment() != null) {
            url = url.replace("#" + Uri.parse(url).getEncodedFragment(), "");
        }

        return url;
    }

    /**
     * Stores the credentials and marks the first run as done. For any language other than "ja" it
     * also sets the overseas flag, so later getUrl calls use the language-specific base. The
     * preference writes go through the application context.
     */
    public static void registerAccount(Context context, String user, String pass) {
        CrayonUtils.saveCredentials(context, user, pass);
        AppUrls.setNotFirstRun(context.getApplicationContext(), true);
        if(!getLanguage(context.getApplicationContext()).equals("ja")) {
            AppUrls.setOverseasServer(context.getApplicationContext(), true);
        }
    }
    public static void setOverseasServer(Context context, boolean isOverseasServer) {
        SharedPreferences pref = context.getSharedPreferences("CrayonHandsSU", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("CRAYON_IS_OVERSEAS_VER_SERVER", isOverseasServer);
        edit.commit();
    }
}

/*
 * Static helpers shared across the app. Every preference method reads or writes the one private
 * SharedPreferences file named by PREF_NAME. The other methods check device state, show an OK-only
 * dialog, URL-encode form values and copy files. Each setter uses commit, so the write has reached
 * disk before the method returns, on the calling thread.
 */
package jp.co.syvabex.crayon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 設定の保存・端末状態の確認などの共通処理。設定は {@link AppUrls} と同じ "CrayonHandsSU" に保存する。
 */
public class CrayonUtils {
    /**
     * Every key below is stored in this one file, so renaming it would leave all previously saved
     * values unread.
     */
    private static final String PREF_NAME = "CrayonHandsSU";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存された言語コードを取得
     *
     * @return 言語コード。未保存の場合は空文字
     */
    public static String getLanguageCode(Context context) {
        // An empty string means no language has been saved yet; a saved value is returned
        // unchanged.
        return getPreferences(context).getString("CRAYON_LANGUAGE_CODE", "");
    }

    public static void saveLanguageCode(Context context, String language) {
        getPreferences(context).edit().putString("CRAYON_LANGUAGE_CODE", language).commit();
    }

    /**
     * 保存されたログイン情報を取得
     *
     * @param name "user"(ユーザー名) または "key"(パスワード)
     * @return 保存された値。未保存の場合は空文字
     */
    public static String loadCredential(Context context, String name) {
        // The key is built by appending name, so only "user" and "key" reach the entries that
        // saveCredentials writes. Any other name reads a key that no method here writes, and
        // yields the empty default.
        return getPreferences(context).getString("CRAYON_CREDENTIAL_" + name, "");
    }

    public static void saveCredentials(Context context, String user, String key) {
        // Both keys are put in one editor and committed together, so they change as a pair.
        getPreferences(context).edit()
                .putString("CRAYON_CREDENTIAL_user", user)
                .putString("CRAYON_CREDENTIAL_key", key)
                .commit();
    }

    public static void clearSavedCredentials(Context context) {
        // Removing an absent key is harmless, so this can be called when nothing was saved.
        getPreferences(context).edit()
                .remove("CRAYON_CREDENTIAL_user")
                .remove("CRAYON_CREDENTIAL_key")
                .commit();
    }

    public static void saveAppVersion(Context context, String version) {
        getPreferences(context).edit().putString("CRAYON_APP_VERSION", version).commit();
    }

    /**
     * タブレット端末(画面サイズがlarge以上)かどうか
     */
    public static boolean isTablet(Context context) {
        // screenLayout packs several fields into one int. Masking keeps only the size bits, whose
        // constants rise from small to xlarge, so the >= test accepts both large and xlarge
        // screens.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * ネットワークに接続されているかどうか
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline rather than throwing.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null, which also counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * OKボタンのみのアラートを表示
     */
    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * UTF-8でURLエンコードする。nullは空文字として扱う
     */
    public static String urlEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // try-with-resources closes both streams even when a read or write throws. An existing
        // destination is truncated and overwritten, not appended to.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file, which ends the loop. For example, a 20000-byte file
            // is written as 8192, 8192 and then 3616 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }
}

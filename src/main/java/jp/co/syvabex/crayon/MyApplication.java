/*
 * Process-wide holder. onCreate stores the Application object and creates its PushManager, so both
 * getters return null before onCreate has run.
 */
package jp.co.syvabex.crayon;

import android.app.Application;

/**
 * アプリ全体で共有するPushManagerを保持する。
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    private PushManager pushManager;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        pushManager = new PushManager(this);
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}

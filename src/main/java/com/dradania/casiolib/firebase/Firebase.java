/*
 * Stands in for the Firebase services. The constructor keeps the application context, init does
 * nothing, and every Analytics, Remote Config and Database method throws
 * UnsupportedOperationException. The two log-key getters return a constant string whatever watch
 * id they receive. The static constants pair each Remote Config key name with the fallback value
 * it is given here.
 */
package com.dradania.casiolib.firebase;

import android.content.Context;

import com.dradania.casiolib.util.IOnResultCallback;

import java.util.Map;

/**
 * Firebase機能を集約したラッパークラス。
 *
 * このクラスは Firebase 機能のダミー実装です。Firebase 機能の実装は本クラスによって集約されています。
 * Firebase 機能が必要な場合はこのクラスを差し替えてください。
 */
public final class Firebase {

    /**
     * Only stores the context; nothing is connected or started.
     */
    public Firebase(Context applicationContext) {
        mContext = applicationContext;
    }

    /**
     * Ignores the defaults map, so passing settings here has no effect.
     */
    public void init(Map<String, Object> defaultSettings) {
        // Firebaseが必要な場合はここで初期化。
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Callers must either avoid this call or catch the exception, because it is thrown
        // unconditionally.
        throw new UnsupportedOperationException("Firebase Analytics is not supported.");
    }

    public void fetchRemoteConfig() {
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }

    /**
     * 精度計測データを送信する
     *
     * @param key
     * @param watchid
     * @param data
     * @param period
     * @param callback
     */
    public void putAccurateTimeCollectLog(String key, String watchid, Object data, long period, Runnable callback) {
        // The exception is thrown before any work is done, so the callback is never run.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }

    /**
     * 時計接続ログデータを送信する
     *
     * @param key
     * @param watchid
     * @param data
     * @param period
     * @param callback
     */
    public void putWatchConnectionCollectLog(String key, String watchid, Object data, long period, Runnable callback) {
        // Likewise, the callback never runs and no data leaves the device through this method.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }


    /**
     * watchid に関連するデータの削除を要求する。
     *
     * @param watchid
     * @param callback
     */
    public void requestDeleteWatchidData(String watchid, IOnResultCallback callback) {
        // The IOnResultCallback is never invoked, so callers waiting on it get no result.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }

    public boolean getBoolean(String key) {
        // Throws instead of returning the matching *_DEFAULT constant, so callers must supply that
        // fallback themselves.
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }

    public long getLong(String key) {
        // The long defaults above count minutes; for example, 14 * 24 * 60 = 20160 for two weeks,
        // and 180 for three hours.
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }


    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY = "accurate_time_collect_hold";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT = 14 * 24 * 60;  // タイムラグ（2週間）

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY = "accurate_time_collect_send";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT = 7 * 24 * 60; // タイムラグ（1週間に1回）

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY = "accurate_time_collect_period";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT = 180; // タイムラグ（3時間）

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY = "accurate_time_collect_delay";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT = 180; // ３時間を設定

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY = "accurate_time_collect_enabled";
    // もしアクセスエラーが起きた場合の保障
    public static final boolean FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT = true; // 有効


    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY = "watch_connection_collect_hold";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_DEFAULT = 2 * 24 * 60;  // タイムラグ（2日間）

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY = "watch_connection_collect_send";
    // もしアクセスエラーが起きた場合の保障
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_DEFAULT = 24 * 60; // タイムラグ（1日に1回）

    // Remote Config のキー
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY = "watch_connection_collect_enabled";
    // もしアクセスエラーが起きた場合の保障
    public static final boolean FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_DEFAULT = true; // 有効

    // ロックオブジェクト
    private final Object mLockObject = new Object();

    // コンテキスト
    private final Context mContext;


    public String getAccurateTimeCollectLogKey(String watchid) {
        // Returns the same constant regardless of watchid, so keys built this way do not differ
        // between watches.
        return "";
    }

    public String getWatchConnectionCollectLogKey(String watchid) { return ""; }
}

package com.dradania.wac_app;

import android.util.Log;

/** ログ出力用クラス for Java */
public class PushLogger {
    /** パッケージタグ */
    private static String PACKAGE_TAG = "Push";

    /**
     * [DEBUG]ログ記録
     *
     * @param memo メモ
     */
    public static void d(String memo, String message) {
        // Debug and info lines are written only when the "Push" tag is loggable at that level.
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, memo + " " + message);
        }
    }

    /**
     * [INFO]ログ記録
     *
     * @param memo メモ
     */
    public static void i(String memo, String message) {
        if (Log.isLoggable(PACKAGE_TAG, Log.INFO)) {
            Log.i(PACKAGE_TAG, memo + " " + message);
        }
    }

    /**
     * [WARNING]ログ記録
     *
     * @param memo メモ
     */
    public static void w(String memo, String message) {
        // Warnings and errors are always written, without a loggable check.
        Log.w(PACKAGE_TAG, memo + " " + message);
    }

    /**
     * [ERROR]ログ記録
     *
     * @param memo メモ
     */
    public static void e(String memo, String message) {
        Log.e(PACKAGE_TAG, memo + " " + message);
    }
}

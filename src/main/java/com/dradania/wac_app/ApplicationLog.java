package com.dradania.wac_app;

import android.util.Log;

/** ログ出力用クラス for the application shell (MainActivity and its start). */
public class ApplicationLog {
    /** パッケージタグ */
    private static String PACKAGE_TAG = "Application";

    /**
     * [DEBUG]ログ記録. Written only when the "Application" tag is loggable at debug level.
     *
     * @param memo メモ
     */
    public static void d(String memo, String message) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, memo + " " + message);
        }
    }
}

/*
 * Writes debug, info, warning and error lines under one tag, each prefixed with the name of the
 * method that called the logger. Debug and info lines appear only when Log.isLoggable enables the
 * tag for that level, while warnings and errors are always written. A null message prints as
 * (null).
 */
package com.dradania.wac_app.data_transfer;

import android.util.Log;

public class DataTransferLogger {
    private static String PACKAGE_TAG = "DataTransfer";

    public static void d(String msg) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, getFunctionName() + ": " + nonNull(msg));
        }
    }

    public static void d(Exception ex) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            StackTraceElement[] stElement = ex.getStackTrace();
            // Adds the exception message and the last frame of its stack trace, which is the
            // outermost call on that stack.
            Log.d(PACKAGE_TAG, getFunctionName() + ": (Exception) : \n\t" + ex.getMessage()
                    + "\n\tat " + stElement[stElement.length-1]);
        }
    }

    public static void d(String msg, Exception ex) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            StackTraceElement[] stElement = ex.getStackTrace();
            Log.d(PACKAGE_TAG, getFunctionName() + ": " + nonNull(msg) + "\n\t" + ex.getMessage()
                    + "\n\tat " + stElement[stElement.length-1]);
        }
    }

    public static void start() {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            // The method name already ends in a space, so a call from load() prints "load()
            // START.".
            Log.d(PACKAGE_TAG, getFunctionName() + "START.");
        }
    }

    public static void start(String msg) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, getFunctionName() + "START : " + nonNull(msg));
        }
    }

    public static void end() {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, getFunctionName() + "END.");
        }
    }

    public static void end(String msg) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, getFunctionName() + "END  : " + nonNull(msg));
        }
    }

    public static void end_ret(String msg) {
        if (Log.isLoggable(PACKAGE_TAG, Log.DEBUG)) {
            Log.d(PACKAGE_TAG, getFunctionName() + "END  : RETURN :" + nonNull(msg));
        }
    }

    public static void i(String msg) {
        if (Log.isLoggable(PACKAGE_TAG, Log.INFO)) {
            Log.i(PACKAGE_TAG, getFunctionName() + ": " + nonNull(msg));
        }
    }

    public static void w(String msg) {
        // No isLoggable check here or in e, so warnings and errors are written whatever level the
        // tag is set to.
        Log.w(PACKAGE_TAG, getFunctionName() + ": " + nonNull(msg));
    }

    public static void e(String msg) {
        Log.e(PACKAGE_TAG, getFunctionName() + ": " + nonNull(msg));
    }

    private static String nonNull(String str) {
        return (str == null)? "(null)" : str;
    }

    /**
     * In the new stack, index 0 is this method and 1 is the public logging method, so 2 is the
     * code that called the logger. Routing a call through one more helper layer would make this
     * report the helper's name instead.
     */
    private static String getFunctionName() {
        return new Throwable().getStackTrace()[2].getMethodName() + "() ";
    }
}

/*
 * Static wrappers over android.util.Log. Debug and info messages are written only when
 * Log.isLoggable allows that level for the fixed package tag, whatever tag is passed in, while
 * warnings and errors are always written.
 */
package com.dradania.casio_aep_mobile;

import android.util.Log;

public class CasioAepLogger {


    private static String PACKAGE_TAG = "CasioAepMobile";
    public static void d(String tag , String msg){
        if(Log.isLoggable(PACKAGE_TAG, Log.DEBUG)){
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg){
        if(Log.isLoggable(PACKAGE_TAG, Log.INFO)){
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg){
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg){
        Log.e(tag, msg);
    }
}

/*
 * Writes each message at error level under the class's simple name, prefixed with "checkpoint ".
 */
package com.example.aarlib;

import android.util.Log;

public class BleRegLogTrace {
	private static final String TAG = BleRegLogTrace.class.getSimpleName();

	public static void print(String msg) {
		Log.e(TAG, "checkpoint " + msg);
	}
}

/*
 * Starts the library's foreground service when a broadcast arrives, passing the intent's action on
 * to CasioLibUtil.startForegroundService().
 */
package com.dradania.casiolib.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.OTHER, "BootCompletedReceiver.onReceive() aIntent=" + intent);

        Log.d(Log.Tag.OTHER, "WAC-11062 Case=B startForegroundService()");
        // On API 35 and later the service is not started without BLUETOOTH_CONNECT; the receiver
        // only logs a warning and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.OTHER, "BootCompletedReceiver.onReceive()  can't call CasioLibUtil.startForegroundService() because no foreground service type.");
                return;
            }
        }

        // Foreground service types exist only from API 29 (Q), so the connected-device type is
        // requested only there.
        boolean aUseForegroundServiceTypeConnectedDevice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        CasioLibUtil.startForegroundService(context, intent.getAction(), true, false, false, aUseForegroundServiceTypeConnectedDevice);
    }
}

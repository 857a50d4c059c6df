package com.dexterous.flutterlocalnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the foreground service of the Flutter plug-in flutter_local_notifications (a pub
 * package, not served from a Maven registry). Only the compiler's outline class in
 * com.dradania.wac_app names it; it calls Service.startForeground, which this inherits.
 */
public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

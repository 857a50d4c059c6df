/*
 * Thin static wrappers that each forward one call to an Android platform API on the object passed
 * in and return its result unchanged. They cover a permission check, system-service and
 * application-context lookups, a foreground-service start and type read, and a sized cursor
 * window. None of them adds checks, logic or state.
 */
package com.dradania.wac_app;

import android.app.Notification;
import android.content.Context;
import android.database.CursorWindow;
import android.widget.Toast.Callback;

import com.dradania.casio_watch_lib.CasioCompanionDeviceService;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dexterous.flutterlocalnotifications.ForegroundService;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * The cast throws ClassCastException when obj is not a Toast.Callback, while a null obj passes
     * through as null.
     */
    public static /* synthetic */ Callback toToastCallback(Object obj) {
        return (Callback) obj;
    }

    public static /* synthetic */ int checkPermission(CasioCompanionDeviceService casioCompanionDeviceService, String str) {
        return casioCompanionDeviceService.checkSelfPermission(str);
    }

    public static /* synthetic */ Object getSystemService(CasioCompanionDeviceService casioCompanionDeviceService, String str) {
        return casioCompanionDeviceService.getSystemService(str);
    }

    public static /* synthetic */ void startForeground(ForegroundService foregroundService, int i, Notification notification, int i2) {
        foregroundService.startForeground(i, notification, i2);
    }

    /**
     * The CursorWindow constructor that takes a size in bytes exists only from API 28.
     */
    public static /* synthetic */ CursorWindow createCursorWindow(String str, long j) {
        return new CursorWindow(str, j);
    }

    public static /* synthetic */ int getForegroundServiceType(GattClientService gattClientService) {
        return gattClientService.getForegroundServiceType();
    }

    public static /* synthetic */ Context getAppContext(CasioCompanionDeviceService casioCompanionDeviceService) {
        return casioCompanionDeviceService.getApplicationContext();
    }

}

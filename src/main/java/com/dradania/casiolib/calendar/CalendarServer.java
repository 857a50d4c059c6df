package com.dradania.casiolib.calendar;

import android.os.Handler;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

/**
 * The calendar-notification server of a watch that stays connected. The watch services of this
 * library offer no alert to send calendar events with, so it only reports the user's setting
 * when the watch is configured; the schedule timer is served by ScheduleTimerServer.
 */
public class CalendarServer implements ICasioLibServer {

    private final GattClientService mService;
    private final ConnectWatchClient mConnectWatchClient;

    public CalendarServer(GattClientService aService, ConnectWatchClient aConnectWatchClient, Handler aHandler) {
        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
        Log.d(Log.Tag.BLUETOOTH, "CalendarServer device=" + mConnectWatchClient.getDevice()
            + ", calendarNotification=" + CasioLibPrefs.isEnabledCalendarNotification(mService));
    }

    @Override
    public void close() {
        // Nothing is registered, so nothing is released.
    }
}

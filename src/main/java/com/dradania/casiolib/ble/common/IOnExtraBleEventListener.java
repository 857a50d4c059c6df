/*
 * Callback contract for Bluetooth events other than the connection state: connection-log and
 * connection-kind results, buzzer sync, GTS updates, live checks, schedule timer updates, step
 * count rewrites, app time zone changes and notification changes. An implementer that needs only
 * some of them can extend OnExtraBleEventListenerBase.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * 接続状態以外のBLEイベント通知
 */
public interface IOnExtraBleEventListener {
    /** アプリのタイムゾーン変更の種類 */
    enum ChangeTimeZoneType {
        CHANGE,
        CHANGE_CITY,
        CHANGE_UNKNOWN
    }

    /**
     * The history arrives as a list of Calendar stamps, together with the connection kind and
     * whether the update succeeded.
     */
    void onUpdateTimeConnectionLogHistory(BluetoothDevice aDevice, List<Calendar> aConnectionTimeLogHistory, int aKindsOfConnection, boolean aSuccess);

    void onFixedKindsOfConnection(BluetoothDevice aDevice, Calendar aConnectionTime, int aKindsOfConnection, boolean aSuccess);

    void onSynchronousBuzzerStateChanged(BluetoothDevice aDevice, boolean aStart, byte aType);

    void onGtsUpdated(boolean aSuccess);

    void onLiveCheckRequest();

    void onSetLiveCheckResult(boolean aResult);

    void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aSuccess);

    void onRewriteStepCountDataRequest();

    void onSetRewriteStepCountData(long aTime, List<Integer> aStepCountList);

    void onAppTimeZoneChanged(ChangeTimeZoneType aType, CityInfo aCityInfo);

    void onNotificationChanged();
}

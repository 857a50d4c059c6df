/*
 * Implements every IOnExtraBleEventListener callback as an empty body, so a subclass overrides
 * only the events it handles. No method keeps state or calls anything, so an event that is not
 * overridden is dropped.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * IOnExtraBleEventListener の空実装。必要な通知だけを上書きする。
 */
public class OnExtraBleEventListenerBase implements IOnExtraBleEventListener {
    /**
     * A subclass need not call super from any of these methods, since each body is empty.
     */
    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice aDevice, List<Calendar> aConnectionTimeLogHistory, int aKindsOfConnection, boolean aSuccess) {
    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice aDevice, Calendar aConnectionTime, int aKindsOfConnection, boolean aSuccess) {
    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice aDevice, boolean aStart, byte aType) {
    }

    @Override
    public void onGtsUpdated(boolean aSuccess) {
    }

    @Override
    public void onLiveCheckRequest() {
    }

    @Override
    public void onSetLiveCheckResult(boolean aResult) {
    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aSuccess) {
    }

    @Override
    public void onRewriteStepCountDataRequest() {
    }

    @Override
    public void onSetRewriteStepCountData(long aTime, List<Integer> aStepCountList) {
    }

    /**
     * The empty body never reads aType or aCityInfo, so a null argument cannot fail here.
     */
    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType aType, CityInfo aCityInfo) {
    }

    @Override
    public void onNotificationChanged() {
    }
}

/*
 * Client for the watch's Immediate Alert service. It enables or disables notification on
 * ALERT_LEVEL and passes both the descriptor-write outcome and each notified level to registered
 * listeners. Every callback loop runs over a copy of the listener list, and each event method
 * returns true only for ALERT_LEVEL of this service.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ウォッチから Alert Level を通知してくるサービスのクライアント
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {
    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteCasioImmediateAlertService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public void addListener(IRemoteCasioImmediateAlertServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteCasioImmediateAlertServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void writeEnabledAlertLevelNotification(boolean aEnable) {
        // When the descriptor write cannot be started, listeners hear GATT_FAILURE right away with
        // aResponse false; aResponse is true only for the watch's reply in onDescriptorWrite.
        if (!writeCccDescriptor(GattUuid.ALERT_LEVEL, cccValue(aEnable, false))) {
            for (IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onWriteAlertLevelCcc(BluetoothGatt.GATT_FAILURE, false);
            }
        }
    }

    @Override
    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, int aStatus) {
        if (aService == GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE && aCharacteristic == GattUuid.ALERT_LEVEL) {
            for (IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onWriteAlertLevelCcc(aStatus, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onCharacteristicChanged(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        if (aService == GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE && aCharacteristic == GattUuid.ALERT_LEVEL) {
            // A null or empty value yields a null level that is still delivered. Otherwise only
            // the first byte counts, masked to 0–255, so byte -1 is looked up as 255 rather than
            // as a negative number.
            final BleConstants.AlertLevel level = (aValue == null || aValue.length == 0) ? null : BleConstants.AlertLevel.fromValue(aValue[0] & 0xFF);
            for (IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onChangedAlertLevel(level);
            }
            return true;
        }
        return false;
    }

    public interface IRemoteCasioImmediateAlertServiceListener {
        void onWriteAlertLevelCcc(int aStatus, boolean aResponse);

        void onChangedAlertLevel(BleConstants.AlertLevel aAlertLevel);
    }
}

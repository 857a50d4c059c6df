/*
 * Client for the watch's Phone Alert Status service. It turns notification on or off for the
 * Ringer Control Point and forwards the write outcome and each notified control value to
 * listeners. A descriptor write that cannot start is reported immediately with GATT_FAILURE and
 * aResponse false. The watch's reply comes later through onDescriptorWrite with aResponse true.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ウォッチの Phone Alert Status サービスのクライアント(Ringer Control Point の通知)
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase {
    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteCasioPhoneAlertStatusService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public void addListener(IRemoteCasioPhoneAlertStatusServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteCasioPhoneAlertStatusServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void writeEnabledRingerControlPointNotification(boolean aEnable) {
        if (!writeCccDescriptor(GattUuid.RINGER_CONTROL_POINT, cccValue(aEnable, false))) {
            notifyOnWriteCcc(BluetoothGatt.GATT_FAILURE, false);
        }
    }

    @Override
    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, int aStatus) {
        // Matches on service and characteristic only; aDescriptor is not checked.
        if (aService == GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE && aCharacteristic == GattUuid.RINGER_CONTROL_POINT) {
            notifyOnWriteCcc(aStatus, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCharacteristicChanged(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        if (aService == GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE && aCharacteristic == GattUuid.RINGER_CONTROL_POINT) {
            // An empty or null notification reaches no listener but is still reported as handled
            // by returning true. Only the first byte is passed on, as a signed byte.
            if (aValue != null && aValue.length > 0) {
                for (IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<>(mListeners)) {
                    listener.onChangedRingerControlPoint(aValue[0]);
                }
            }
            return true;
        }
        return false;
    }

    private void notifyOnWriteCcc(int aStatus, boolean aResponse) {
        // Iterates a copy of the listeners, so registration changes made inside a callback apply
        // from the next event on.
        for (IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteRingerControlPointCcc(aStatus, aResponse);
        }
    }

    public interface IRemoteCasioPhoneAlertStatusServiceListener {
        void onWriteRingerControlPointCcc(int aStatus, boolean aResponse);

        void onChangedRingerControlPoint(byte aValue);
    }
}

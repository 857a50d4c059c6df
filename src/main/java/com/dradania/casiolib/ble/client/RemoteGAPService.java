/*
 * Reads the GAP device-name characteristic through the base class and hands the result to
 * registered listeners. readDeviceName starts the read. If the read cannot be issued, listeners
 * get GATT_FAILURE and a null name at once. Otherwise the overridden onCharacteristicRead decodes
 * the value as UTF-8 and passes it on.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GAP サービス(Device Name)のクライアント
 */
public class RemoteGAPService extends RemoteGattServiceBase {
    /**
     * A copy-on-write list lets listeners be added or removed from other threads while a
     * notification loop is running.
     */
    private final List<IRemoteGATServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteGAPService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.GAP_SERVICE);
    }

    public void addListener(IRemoteGATServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteGATServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void readDeviceName() {
        // A false return means no read was started, so no callback will arrive.
        if (!readCharacteristic(GattUuid.DEVICE_NAME)) {
            notifyOnReadDeviceName(BluetoothGatt.GATT_FAILURE, null);
        }
    }

    @Override
    public boolean onCharacteristicRead(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        // Returning true marks the callback as consumed. Returning false tells the caller it
        // belongs to another characteristic.
        if (aService == GattUuid.GAP_SERVICE && aCharacteristic == GattUuid.DEVICE_NAME) {
            // A null value becomes a null name, not an empty string.
            final String name = (aValue == null) ? null : new String(aValue, StandardCharsets.UTF_8);
            Log.d(Log.Tag.BLUETOOTH, "RemoteGAPService.onReadDeviceName() status=" + aStatus + ", name=" + name);
            notifyOnReadDeviceName(aStatus, name);
            return true;
        }
        return false;
    }

    private void notifyOnReadDeviceName(int aStatus, String aName) {
        // Looping over a copy lets a listener remove itself during the callback without changing
        // this pass.
        for (IRemoteGATServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onReadDeviceName(aStatus, aName);
        }
    }

    public interface IRemoteGATServiceListener {
        void onReadDeviceName(int aStatus, String aName);
    }
}

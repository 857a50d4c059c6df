/*
 * Client for the watch's virtual server service. It writes the phone's feature byte to
 * CASIO_VIRTUAL_SERVER_FEATURES, switches notification on or off for the two A-Not
 * characteristics, and relays write results and A-Not-W-Req-Not notifications to listeners. Each
 * write helper reports GATT_FAILURE at once if the request cannot be started; otherwise the result
 * arrives later through onCharacteristicWrite or onDescriptorWrite. listeners() gives every loop a
 * copy of the listener list.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ウォッチの仮想サーバーサービスのクライアント。
 * A-Not-W-Req-Not の通知値は [ハンドル, 値] の2バイト。
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {
    /** 電話側が提供する仮想サーバー機能(ビット0: 通知、ビット1: 着信状態) */
    private static final byte[] VIRTUAL_SERVER_FEATURE_VALUE = {0x03};

    private final List<IRemoteCasioVirtualServerServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteCasioVirtualServerService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    public void addListener(IRemoteCasioVirtualServerServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteCasioVirtualServerServiceListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * A copy is returned, so a listener added or removed during a callback affects only later
     * events.
     */
    private List<IRemoteCasioVirtualServerServiceListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public void writeCasioVirtualServerFeature() {
        // WRITE_TYPE_DEFAULT asks for a write with response, so the outcome is delivered through
        // onCharacteristicWrite rather than assumed.
        if (!writeCharacteristic(GattUuid.CASIO_VIRTUAL_SERVER_FEATURES, VIRTUAL_SERVER_FEATURE_VALUE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioVirtualServerFeature(BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    public void writeEnabledCasioANotWReqNotNotification(boolean aEnable) {
        // Failure to start the write gives aResponse false, while the watch's reply in
        // onDescriptorWrite gives true, so listeners can tell the two apart.
        if (!writeCccDescriptor(GattUuid.CASIO_A_NOT_W_REQ_NOT, cccValue(aEnable, false))) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioANotWReqNotCcc(BluetoothGatt.GATT_FAILURE, false);
            }
        }
    }

    public void writeEnabledCasioANotComSetNotNotification(boolean aEnable) {
        if (!writeCccDescriptor(GattUuid.CASIO_A_NOT_COM_SET_NOT, cccValue(aEnable, false))) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioANotComSetNotCcc(BluetoothGatt.GATT_FAILURE, false);
            }
        }
    }

    @Override
    public boolean onCharacteristicWrite(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        // aValue is not used here; listeners get only the status of the feature write.
        if (aService == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE && aCharacteristic == GattUuid.CASIO_VIRTUAL_SERVER_FEATURES) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioVirtualServerFeature(aStatus);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, int aStatus) {
        // Events from other services are rejected first, so the two characteristic checks below
        // run only for this service; aDescriptor is never examined.
        if (aService != GattUuid.CASIO_VIRTUAL_SERVER_SERVICE) {
            return false;
        }
        if (aCharacteristic == GattUuid.CASIO_A_NOT_W_REQ_NOT) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioANotWReqNotCcc(aStatus, true);
            }
            return true;
        }
        if (aCharacteristic == GattUuid.CASIO_A_NOT_COM_SET_NOT) {
            for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                listener.onWriteCasioANotComSetNotCcc(aStatus, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onCharacteristicChanged(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        if (aService == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE && aCharacteristic == GattUuid.CASIO_A_NOT_W_REQ_NOT) {
            // Values shorter than two bytes are dropped without a callback but still count as
            // handled, and bytes after the second are ignored. The handle is masked to 0–255, so
            // 0xF0 arrives as 240, while the value byte stays signed.
            if (aValue != null && aValue.length >= 2) {
                for (IRemoteCasioVirtualServerServiceListener listener : listeners()) {
                    listener.onChangedCasioANotWReqNot(aValue[0] & 0xFF, aValue[1]);
                }
            }
            return true;
        }
        // A-Not-Com-Set-Not notifications are claimed as handled without any listener callback;
        // every other characteristic returns false.
        return aService == GattUuid.CASIO_VIRTUAL_SERVER_SERVICE && aCharacteristic == GattUuid.CASIO_A_NOT_COM_SET_NOT;
    }

    public interface IRemoteCasioVirtualServerServiceListener {
        void onWriteCasioVirtualServerFeature(int aStatus);

        void onChangedCasioANotWReqNot(int aHandle, byte aValue);

        void onWriteCasioANotWReqNotCcc(int aStatus, boolean aResponse);

        void onWriteCasioANotComSetNotCcc(int aStatus, boolean aResponse);
    }
}

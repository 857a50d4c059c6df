/*
 * Writes Alert Level to the Link Loss service with a response and reports each outcome to
 * registered listeners. A request that cannot be sent is reported at once as GATT_FAILURE with
 * aResponse false. A completed write is reported from onCharacteristicWrite with the watch's
 * status and aResponse true.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Link Loss サービス(0x1803)のクライアント
 */
public class RemoteLinkLossService extends RemoteGattServiceBase {
    /**
     * A copy-on-write list lets listeners be added or removed from other threads while a
     * notification loop runs.
     */
    private final List<IRemoteLinkLossServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteLinkLossService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.LINK_LOSS_SERVICE);
    }

    public void addListener(IRemoteLinkLossServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteLinkLossServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void writeAlertLevel(BleConstants.AlertLevel aAlertLevel) {
        if (!writeCharacteristic(GattUuid.ALERT_LEVEL, new byte[]{(byte) aAlertLevel.getValue()}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            // Only a local failure is reported here. When the request is sent, the listeners hear
            // nothing until the write callback arrives.
            notifyOnWriteAlertLevel(BluetoothGatt.GATT_FAILURE, false);
        }
    }

    @Override
    public boolean onCharacteristicWrite(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        // The status is passed on as given, so listeners must check it for success themselves.
        if (aService == GattUuid.LINK_LOSS_SERVICE && aCharacteristic == GattUuid.ALERT_LEVEL) {
            notifyOnWriteAlertLevel(aStatus, true);
            return true;
        }
        return false;
    }

    private void notifyOnWriteAlertLevel(int aStatus, boolean aResponse) {
        // The loop runs over a snapshot, so listeners added or removed during the callbacks do not
        // change this round.
        for (IRemoteLinkLossServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteAlertLevel(aStatus, aResponse);
        }
    }

    public interface IRemoteLinkLossServiceListener {
        /** aResponse is true when the status came from the watch, false when the request could not be sent. */
        void onWriteAlertLevel(int aStatus, boolean aResponse);
    }
}

/*
 * Client for the watch's Alert Notification service that turns indication on or off for its
 * control point and reports the descriptor-write outcome to registered listeners. A write that
 * cannot be started is reported at once with aResponse false. The watch's answer arrives through
 * onDescriptorWrite with aResponse true.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ウォッチの Alert Notification サービスのクライアント(Control Point の指示を有効にする)
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {
    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteCasioAlertNotificationService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public void addListener(IRemoteCasioAlertNotificationServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteCasioAlertNotificationServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void writeEnabledAlertNotificationControlPointIndication(boolean aEnable) {
        // The second cccValue argument is true here, unlike the notification-based sibling
        // services, matching the indication this control point uses.
        if (!writeCccDescriptor(GattUuid.ALERT_NOTIFICATION_CONTROL_POINT, cccValue(aEnable, true))) {
            notifyOnWriteCcc(BluetoothGatt.GATT_FAILURE, false);
        }
    }

    @Override
    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, int aStatus) {
        // Returns true only for this service's control point, marking the event as handled here;
        // anything else returns false.
        if (aService == GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE && aCharacteristic == GattUuid.ALERT_NOTIFICATION_CONTROL_POINT) {
            notifyOnWriteCcc(aStatus, true);
            return true;
        }
        return false;
    }

    private void notifyOnWriteCcc(int aStatus, boolean aResponse) {
        // Listeners are iterated over a copy, so one that adds or removes listeners during its
        // callback changes only later notifications.
        for (IRemoteCasioAlertNotificationServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteAlertNotificationControlPointCcc(aStatus, aResponse);
        }
    }

    public interface IRemoteCasioAlertNotificationServiceListener {
        void onWriteAlertNotificationControlPointCcc(int aStatus, boolean aResponse);
    }
}

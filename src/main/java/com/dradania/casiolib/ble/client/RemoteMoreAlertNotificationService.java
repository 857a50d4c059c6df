/*
 * Ties the base client to MORE_ALERT_NOTIFICATION_SERVICE. It overrides no hook, so every callback
 * returns false and passes on to the next service.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * More Alert Notification サービスのクライアント(接続時に作られるだけで、要求は出さない)
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {
    public RemoteMoreAlertNotificationService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }
}

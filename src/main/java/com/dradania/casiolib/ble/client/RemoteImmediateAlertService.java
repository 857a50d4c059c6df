/*
 * Writes Alert Level bytes to the Immediate Alert service without a response and only logs whether
 * the request could be sent. No listener is told the result.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Immediate Alert サービス(0x1802)のクライアント。Alert Level は応答なしで書き込む。
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase {
    public RemoteImmediateAlertService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.IMMEDIATE_ALERT_SERVICE);
    }

    public void writeAlertLevel(byte aAlertLevel) {
        // The result of the write is only logged, so the caller cannot see a failed request.
        final boolean res = writeCharacteristic(GattUuid.ALERT_LEVEL, new byte[]{aAlertLevel}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(Log.Tag.BLUETOOTH, "RemoteImmediateAlertService.writeAlertLevel() level=" + aAlertLevel + ", success=" + res);
    }

    public void writeAlertLevel(BleConstants.AlertLevel aAlertLevel) {
        // The enum value is cast to a byte, so HIGH_ALERT goes out as the single byte 2.
        writeAlertLevel((byte) aAlertLevel.getValue());
    }

    @Override
    public boolean onCharacteristicWrite(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        // The write callback for this pair is claimed whatever its status, so it stops here and
        // reaches no other service.
        return aService == GattUuid.IMMEDIATE_ALERT_SERVICE && aCharacteristic == GattUuid.ALERT_LEVEL;
    }
}

/*
 * Base class for the clients of one watch-side GATT service. It holds the GATT wrapper, the device
 * type and the service UUID, and it finds characteristics through that service again on every
 * call. The read, write and CCC helpers log a warning and return false when the characteristic or
 * descriptor is missing, and return true once the request has gone to the wrapper. The callback
 * hooks return false by default, so a subclass claims an event only by overriding the hook for its
 * own service and characteristic.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * ウォッチ側の GATT サービス1つを扱うクライアントの基底クラス。
 * ConnectWatchClient は GATT の通知を各サービスへ順に渡し、true を返したサービスで止める。
 */
public abstract class RemoteGattServiceBase {
    private final BluetoothGattWrapper mBluetoothGatt;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Every characteristic lookup in getCharacteristic goes through this service UUID, so a
     * subclass reaches only characteristics of the service passed to the constructor.
     */
    private final GattUuid mServiceUuid;
    /**
     * Volatile, so a server set from one thread is seen by callbacks running on another.
     */
    private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer;

    protected RemoteGattServiceBase(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType, GattUuid aServiceUuid) {
        mBluetoothGatt = aBluetoothGatt;
        mDeviceType = aDeviceType;
        mServiceUuid = aServiceUuid;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    protected BluetoothGattWrapper getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void setAllFeaturesServer(RemoteCasioAllFeaturesServer aServer) {
        mAllFeaturesServer = aServer;
    }

    /**
     * Returning false means "not mine", and the event passes on to the next service. The
     * subclasses here return true only for their own service and characteristic pair.
     */
    public boolean onCharacteristicChanged(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        return false;
    }

    public boolean onCharacteristicRead(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        return false;
    }

    public boolean onCharacteristicWrite(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        return false;
    }

    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, int aStatus) {
        return false;
    }

    /**
     * @return このサービスの指定キャラクタリスティック。ウォッチが持っていない場合は null
     */
    protected BluetoothGattCharacteristic getCharacteristic(GattUuid aCharacteristic) {
        // The service is looked up on each call instead of being kept, so the result follows the
        // wrapper's current service list. A missing service gives null, just like a missing
        // characteristic.
        final BluetoothGattService service = mBluetoothGatt.getService(mServiceUuid.getUuid());
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(aCharacteristic.getUuid());
    }

    protected boolean readCharacteristic(GattUuid aCharacteristic) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristic);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "readCharacteristic() not found " + mServiceUuid + "/" + aCharacteristic);
            return false;
        }
        // True only means the read was handed to the wrapper. The value and status arrive later
        // through onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
        return true;
    }

    /**
     * @param aWriteType BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT(2) か WRITE_TYPE_NO_RESPONSE(1)
     */
    protected boolean writeCharacteristic(GattUuid aCharacteristic, byte[] aValue, int aWriteType) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristic);
        // A null value also returns false before the write type is touched or anything is sent.
        if (characteristic == null || aValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "writeCharacteristic() not found " + mServiceUuid + "/" + aCharacteristic);
            return false;
        }
        // The write type is set on the characteristic object just before the write so that it
        // applies to this request.
        characteristic.setWriteType(aWriteType);
        mBluetoothGatt.writeCharacteristic(characteristic, aValue);
        return true;
    }

    /**
     * @param aReserveIdIndex 書き込み値のうち、要求を識別する1バイトの位置(ログに出す)
     */
    protected boolean writeCharacteristic(GattUuid aCharacteristic, byte[] aValue, int aWriteType, byte aReserveIdIndex) {
        // The bounds check keeps the log from throwing. For example, with a 3-byte value, index 2
        // logs aValue[2], while index 3 or a negative index skips the log but still writes.
        // Because the index is a byte, positions above 127 are never logged.
        if (aValue != null && 0 <= aReserveIdIndex && aReserveIdIndex < aValue.length) {
            Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() " + aCharacteristic + " reserveId=" + aValue[aReserveIdIndex]);
        }
        return writeCharacteristic(aCharacteristic, aValue, aWriteType);
    }

    /**
     * CCC ディスクリプタを書き込む
     * @param aValue BleConstants の ENABLE_NOTIFICATION_VALUE / ENABLE_INDICATION_VALUE / DISABLE_NOTIFICATION_VALUE
     */
    protected boolean writeCccDescriptor(GattUuid aCharacteristic, byte[] aValue) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristic);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "writeCccDescriptor() not found " + mServiceUuid + "/" + aCharacteristic);
            return false;
        }
        // The descriptor is found by the standard CCC UUID. A characteristic without it cannot
        // have notifications switched, so the method returns false.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuid.CCC.getUuid());
        if (descriptor == null) {
            Log.w(Log.Tag.BLUETOOTH, "writeCccDescriptor() no CCC on " + aCharacteristic);
            return false;
        }
        mBluetoothGatt.writeDescriptor(descriptor, aValue);
        return true;
    }

    /**
     * (false, any) gives DISABLE, (true, true) gives ENABLE_INDICATION, and (true, false) gives
     * ENABLE_NOTIFICATION. The arrays returned are the shared public constants, so a caller that
     * changes one changes it for every user.
     */
    protected static byte[] cccValue(boolean aEnable, boolean aIndication) {
        if (!aEnable) {
            return BleConstants.DISABLE_NOTIFICATION_VALUE;
        }
        return aIndication ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.ENABLE_NOTIFICATION_VALUE;
    }
}

/*
 * Base class for one service hosted on the shared GATT server. GattServerService offers each read
 * or write request to the four on…Request methods, which return false here, so a request no
 * subclass claims falls through to its NOT_SUPPORTED reply. Subclasses override the requests they
 * serve, reply through sendResponse, and register their service in requestRegisterService through
 * addService. Each call into the server first checks the BLUETOOTH_CONNECT permission and only
 * logs a warning when it is missing.
 */
package com.dradania.casiolib.ble.server;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static com.dradania.casiolib.util.Log.Tag.BLUETOOTH;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public abstract class GattServiceBase {
    protected final int NOTIFICATION_MARGIN = 100;

    protected final int INDICATION_MARGIN = 300;

    private final BluetoothGattServer mBluetoothGattServer;

    public GattServiceBase(BluetoothGattServer bluetoothGattServer) {
        mBluetoothGattServer = bluetoothGattServer;
    }

    /**
     * Returning true means the request is fully handled, response included; the dispatcher then
     * stops asking other handlers.
     */
    public boolean onCharacteristicReadRequest(
            GattUuid serviceUuid,
            GattUuid characteristicUuid,
            BluetoothDevice device,
            int requestId) {
        return false;
    }

    public boolean onCharacteristicWriteRequest(
            GattUuid serviceUuid,
            GattUuid characteristicUuid,
            BluetoothDevice device,
            int requestId,
            boolean responseNeeded,
            int offset,
            byte[] value) {
        return false;
    }

    public boolean onDescriptorReadRequest(
            GattUuid serviceUuid,
            GattUuid characteristicUuid,
            GattUuid descriptorUuid,
            BluetoothDevice device,
            int requestId) {
        return false;
    }

    public boolean onDescriptorWriteRequest(
            GattUuid serviceUuid,
            GattUuid characteristicUuid,
            GattUuid descriptorUuid,
            BluetoothDevice device,
            int requestId,
            boolean responseNeeded,
            int offset,
            byte[] value) {
        return false;
    }

    /**
     * Called once per handler by GattServerService after its handler map is filled and the server
     * is open.
     */
    public abstract void requestRegisterService();


    /**
     * When permission is missing this only logs, so the service is not added and no error reaches
     * the caller.
     */
    protected final void addService(Context context, BluetoothGattService service) {
        if (context.checkSelfPermission(BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mBluetoothGattServer.addService(service);
        } else {
            Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }
    }

    /**
     * Looks the service up on the live server by its UUID; returns null when no service with that
     * UUID has been added.
     */
    protected final BluetoothGattService getService(GattUuid serviceUuid) {
        return mBluetoothGattServer.getService(serviceUuid.getUuid());
    }

    protected final void sendResponse(Context context, BluetoothDevice device, int requestId, int status, int offset, byte[] responseValue) {
        Log.d(BLUETOOTH, "sendResponse() requestId=" + requestId + ", status=" + status + ", offset=" + offset + ", responseValue=" + Arrays.toString(responseValue));
        if (context.checkSelfPermission(BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mBluetoothGattServer.sendResponse(device, requestId, status, offset, responseValue);
        } else {
            Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }
    }

    /**
     * Returns true only when the platform accepted the notification or indication. Below TIRAMISU
     * the deprecated path is used; from TIRAMISU on, the value goes straight into the call, and
     * the int status must equal BluetoothStatusCodes.SUCCESS.
     */
    protected final boolean notifyCharacteristicChanged(Context context, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean indication, byte[] value) {
        Log.d(BLUETOOTH, "notifyCharacteristicChanged() UUID=" + characteristic.getUuid() + ", indication=" + indication + ", value=" + Arrays.toString(value));
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result = notifyCharacteristicChangedBefore32(context, device, characteristic, indication, value);
        } else {
            if (context.checkSelfPermission(BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                int status = mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, indication, value);
                Log.d(BLUETOOTH, "notifyCharacteristicChanged() statusCode=" + status);
                result = status == BluetoothStatusCodes.SUCCESS ? true : false;
            } else {
                Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns false without touching the characteristic when permission is missing; otherwise the
     * result is the platform's boolean from the deprecated call.
     */
    private final boolean notifyCharacteristicChangedBefore32(Context context, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean indication, byte[] value) {
        Log.d(BLUETOOTH, "notifyCharacteristicChangedBefore32() UUID=" + characteristic.getUuid() + ", indication=" + indication + ", value=" + Arrays.toString(value));
        boolean result = false;
        if (context.checkSelfPermission(BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // Before the SDK32, the Value must be set in advance
            //noinspection deprecation
            characteristic.setValue(value);
            //noinspection deprecation
            result = mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, indication);
        } else {
            Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }

        return result;
    }


    /**
     * Called by GattServerService.closeServices before the server itself is closed; this default
     * does nothing, and subclasses can override it to release their own state.
     */
    protected void close() {

    }
}

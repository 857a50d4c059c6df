/*
 * Publishes a GATT server service with two characteristics, each with its own CCC descriptor: a
 * data-request characteristic that is written and indicated, and a convoy characteristic that is
 * notified. Writes to the data-request characteristic are parsed into command, category, length
 * and unit fields and handed to registered listeners. A convoy transfer indicates a start record
 * carrying the total byte count, notifies each chunk on the service handler, indicates an end
 * record, and then waits for the peer to write the data-request characteristic or for a timeout.
 * The CCC values are static, so every instance shares them, and the listener list is shared
 * between incoming writes and pending transfers.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.RequiresApi;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for Watch Feature Service.
 */
public class WatchFeaturesService extends GattServiceBase {

    //--------------------------------------------------------------------------------------------------
    // definition.
    //--------------------------------------------------------------------------------------------------
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;

    /**
     * Data-request records are seven bytes: byte 0 is the command, byte 1 the category, bytes 2 to
     * 4 the length and bytes 5 and 6 the unit, with the multi-byte fields stored low byte first.
     */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;
    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0;
    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 4;

    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;

    /**
     * Length spans three bytes, low byte first, so 0x012345 is stored as 0x45, 0x23, 0x01 and
     * values above 24 bits lose their top byte.
     */
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xff;
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;

    /**
     * Unit spans two bytes, low byte first, so only its lower 16 bits are kept.
     */
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xff;
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;

    // Maximum length of data contained in one CONVOY request data
    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20;

    /**
     * Milliseconds to wait for the peer's write after the end-transaction indication before the
     * transfer is reported as failed.
     */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5000;

    //--------------------------------------------------------------------------------------------------
    // data members for GATT CCCD.
    //--------------------------------------------------------------------------------------------------
    private static volatile byte[] sDataRequestSPCccDescVal = new byte[]{0x00, 0x00};
    /**
     * Static and volatile, so a new array assigned on one thread is seen by the others and by
     * every instance; reads and writes replace the whole array rather than editing it.
     */
    private static volatile byte[] sConvoyCccDescVal = new byte[]{0x00, 0x00};

    //--------------------------------------------------------------------------------------------------
    // data members.
    //--------------------------------------------------------------------------------------------------
    private final GattServerService mGattServerService;
    private final Handler mServiceHandler;

    /**
     * A copy-on-write list lets the transfer callback remove itself while a notification is being
     * delivered, without disturbing the loop in progress.
     */
    private final List<IWatchFeatureServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * One object serves both as the timeout task posted to the handler and as the listener for the
     * peer's reply, so whichever fires first can cancel the other by identity.
     */
    private interface IDataRequestSPCallback extends Runnable, IWatchFeatureServiceListener {
    }

    //--------------------------------------------------------------------------------------------------
    // inner class.
    //--------------------------------------------------------------------------------------------------
    public interface IWatchFeatureServiceListener {
        /**
         * Missing fields arrive as -1 for command and category and 0 for length and unit,
         * depending on how many bytes were written.
         */
        void onWriteRequestDataRequestSP(byte aCommands, byte aCategories, int aLength, int aUnit);
    }

    //--------------------------------------------------------------------------------------------------
    // public methods.
    //--------------------------------------------------------------------------------------------------
    public WatchFeaturesService(final BluetoothGattServer aGattServer, GattServerService aGattServerService,
                                Handler aServiceHandler) {
        super(aGattServer);
        mGattServerService = aGattServerService;
        mServiceHandler = aServiceHandler;
    }

    /**
     * Builds the whole service tree locally and hands it to the server in one call; the CCC values
     * are reset as part of the build.
     */
    @Override
    public void requestRegisterService() {
        // create WFS service
        BluetoothGattService service = new BluetoothGattService(
                GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // create WFS/Data request SP charc
        BluetoothGattCharacteristic dataRequestSPCharc = new BluetoothGattCharacteristic(
                GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // create WFS/Data request SP CCC desc
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Resetting here means a subscription left from an earlier registration is not reported to
        // the next reader.
        sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        // add CCC to WFS/Data request SP charc
        dataRequestSPCharc.addDescriptor(ccc);
        // create WFS/Convoy charc
        BluetoothGattCharacteristic convoyCharocteristic = new BluetoothGattCharacteristic(
                GattUuid.CASIO_CONVOY.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        // create WFS/Convoy charc CCC desc
        BluetoothGattDescriptor ccc2 = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        // add CCC to Convoy charc
        convoyCharocteristic.addDescriptor(ccc2);
        // add charc to service
        service.addCharacteristic(dataRequestSPCharc);
        // The data-request characteristic is added before the convoy characteristic; both are
        // later looked up by UUID, not by position.
        service.addCharacteristic(convoyCharocteristic);
        // request add WFS to GATT database server.
        addService(mGattServerService.getGattClientService(), service);
    }

    /**
     * On API 33 and later the value is written through BluetoothGatt.writeDescriptor with the
     * value passed in; on older releases it is only stored on the descriptor object.
     */
    private void setValueToDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setValueToDescriptorSince33(gatt, descriptor, value);
        } else {
            setValueToDescriptor(descriptor, value);
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private void setValueToDescriptorSince33(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        gatt.writeDescriptor(descriptor, value);
    }

    private void setValueToDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        descriptor.setValue(value);
    }

    /**
     * Returns true only for writes to the data-request characteristic of this service, so any
     * other request is left unhandled here.
     */
    @Override
    public boolean onCharacteristicWriteRequest(
            GattUuid aServiceUuid,
            GattUuid aCharUuid,
            BluetoothDevice aDevice,
            int aRequestId,
            boolean aResponseNeeded,
            int aOffset,
            byte[] aValue) {
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
            // Listeners run before the response is sent, so a listener that blocks delays the
            // reply to the peer.
            onWriteRequestDataRequestSP(aValue);

            // The response echoes the offset and value that were written.
            if (aResponseNeeded) {
                sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
                        aOffset, aValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Answers reads of either CCC descriptor with its stored value; for any other descriptor it
     * sends nothing and returns false.
     */
    @Override
    public boolean onDescriptorReadRequest(
            GattUuid aServiceUuid,
            GattUuid aCharUuid,
            GattUuid aDescUuid,
            BluetoothDevice aDevice,
            int aRequestId) {
        byte[] value = null;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescUuid == GattUuid.CCC) {
            value = sDataRequestSPCccDescVal;
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharUuid == GattUuid.CASIO_CONVOY
                && aDescUuid == GattUuid.CCC) {
            value = sConvoyCccDescVal;
        }
        if (value == null) {
            return false;
        }
        // The offset is always 0, so the whole stored value is returned in one response.
        sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
                0, value);
        return true;
    }

    /**
     * Stores a write to either CCC descriptor in its matching static field, keeping the part
     * CasioLibUtil.getSubByteArray returns for the given offset.
     */
    @Override
    public boolean onDescriptorWriteRequest(
            GattUuid aServiceUuid,
            GattUuid aCharUuid,
            GattUuid aDescUuid,
            BluetoothDevice aDevice,
            int aRequestId,
            boolean aResponseNeeded,
            int aOffset,
            byte[] aValue) {

        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescUuid == GattUuid.CCC) {
            sDataRequestSPCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharUuid == GattUuid.CASIO_CONVOY
                && aDescUuid == GattUuid.CCC) {
            sConvoyCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else {
            return false;
        }

        // The response echoes the request's own offset and value rather than the stored result.
        if (aResponseNeeded) {
            sendResponse(mGattServerService.getGattClientService(), aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS,
                    aOffset, aValue);
        }
        return true;
    }

    /**
     * Nothing to release: the CCC values are static and pending transfer callbacks stay on the
     * handler.
     */
    @Override
    protected void close() {
    }

    /**
     * Add a listener for WFS service.
     *
     * @param aListener Listener for WFS service.
     */
    @AnyThread
    public void addListener(IWatchFeatureServiceListener aListener) {
        // No duplicate check is made, so a listener added twice is called twice per write.
        mListeners.add(aListener);
    }

    /**
     * Remove a listener for WFS service.
     *
     * @param aListener Listener for WFS service.
     */
    @AnyThread
    public void removeListener(IWatchFeatureServiceListener aListener) {
        // List.remove drops only the first matching entry.
        mListeners.remove(aListener);
    }

    //--------------------------------------------------------------------------------------------------
    // private/package local methods.
    //--------------------------------------------------------------------------------------------------
    private void notifyOnWriteRequestDataRequestSP(byte aCommands, byte aCategories, int aLength, int aUnit) {
        // Iterating a snapshot keeps delivery stable even if a listener adds or removes listeners
        // during the call.
        for (IWatchFeatureServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteRequestDataRequestSP(aCommands, aCategories, aLength, aUnit);
        }
    }

    /**
     * Returns false, after logging the reason, when the device is null or the service or
     * characteristic cannot be found; otherwise it returns the result of sending the seven-byte
     * record.
     */
    private boolean indicateDataRequestSP(BluetoothDevice aDevice,
                                          byte aCommands, byte aCategories, int aLength, int aUnit) {
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() commands=" + aCommands
                + ", categories=" + aCategories + ", length=" + aLength + ", unit=" + aUnit);
        if (aDevice == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }

        BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }

        BluetoothGattCharacteristic charc = service.getCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP.getUuid());
        if (charc == null) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Data Request SP is not found.");
            return false;
        }

        // Example: length 300 (0x00012C) and unit 0 give bytes 2 to 6 of 0x2C, 0x01, 0x00, 0x00,
        // 0x00.
        byte[] value = new byte[7];
        value[WFS_DRSP_COMMANDS_OFFSET] = aCommands;
        value[WFS_DRSP_CATEGORIES_OFFSET] = aCategories;
        value[WFS_DRSP_LENGTH_FIRST_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_SECOND_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_THIRD_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_UNIT_FIRST_OFFSET] = (byte) ((aUnit >>> WFS_DRSP_UNIT_FIRST_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK);
        value[WFS_DRSP_UNIT_SECOND_OFFSET] = (byte) ((aUnit >>> WFS_DRSP_UNIT_SECOND_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK);
        // The true flag requests an indication, which the peer must confirm; the convoy path
        // passes false and sends plain notifications.
        boolean ret = notifyCharacteristicChanged(mGattServerService.getGattClientService(), aDevice, charc, true, value);
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() ret=" + ret);
        return ret;
    }

    /**
     * Null or empty writes are dropped without notifying any listener.
     */
    private void onWriteRequestDataRequestSP(byte[] aValue) {
        if (aValue == null || aValue.length == 0) {
            return;
        }
        // The command byte is always present after the empty check; the category falls back to -1
        // when only one byte was written.
        byte commands = aValue.length > WFS_DRSP_COMMANDS_OFFSET ? aValue[WFS_DRSP_COMMANDS_OFFSET] : -1;
        byte categories = aValue.length > WFS_DRSP_CATEGORIES_OFFSET ? aValue[WFS_DRSP_CATEGORIES_OFFSET] : -1;
        int length = 0;
        // Length is decoded only when all three of its bytes are present, so a five-byte write
        // with 0x2C, 0x01, 0x00 at bytes 2 to 4 yields 300.
        if (aValue.length > WFS_DRSP_LENGTH_THIRD_OFFSET) {
            length = aValue[WFS_DRSP_LENGTH_FIRST_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK
                    | (aValue[WFS_DRSP_LENGTH_SECOND_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT
                    | (aValue[WFS_DRSP_LENGTH_THIRD_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT;
        }
        int unit = 0;
        // Unit needs the full seven bytes; shorter writes leave it 0.
        if (aValue.length > WFS_DRSP_UNIT_SECOND_OFFSET) {
            unit = aValue[WFS_DRSP_UNIT_FIRST_OFFSET] & WFS_DRSP_UNIT_BIT_MASK
                    | (aValue[WFS_DRSP_UNIT_SECOND_OFFSET] & WFS_DRSP_UNIT_BIT_MASK) << WFS_DRSP_UNIT_SECOND_BIT_SHIFT;
        }
        notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);
    }

    /**
     * Performs the same lookups as the data-request indication, but sends the caller's bytes
     * unchanged as an unconfirmed notification.
     */
    private boolean notificationConvoy(BluetoothDevice aDevice, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() value=" + Arrays.toString(aValue));
        if (aDevice == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }

        BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }

        BluetoothGattCharacteristic charc = service.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());
        if (charc == null) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Convoy is not found.");
            return false;
        }

        boolean ret = notifyCharacteristicChanged(mGattServerService.getGattClientService(), aDevice, charc, false, aValue);
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() ret=" + ret);
        return ret;
    }

    public interface ISendConvoyDataListener {
        /**
         * Receives false on any send failure or on timeout, and true once the peer writes the
         * data-request characteristic after the end record.
         */
        void onSendConvoyData(boolean aSuccess);
    }

    /**
     * aData and each of its arrays must be non-null; the chunk size is not checked here. For
     * chunks of 20 and 5 bytes the start and end records both carry length 25 and unit 0.
     */
    public void sendConvoyData(final BluetoothDevice aDevice, byte aCategories, final List<byte[]> aData,
                               final ISendConvoyDataListener aListener) {
        // calculate total length.
        int totalLength = 0;
        for (byte[] data : aData) {
            totalLength += data.length;
        }
        // A final copy is needed so the anonymous runnable can send the same total in the end
        // record.
        final int fLength = totalLength;

        // indicatie Data Request SP notifications.
        if (!indicateDataRequestSP(aDevice, WFS_DRSP_COMMANDS_START_TRANSACTION,
                aCategories, totalLength, 0)) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            // On this failure nothing has been posted, so no further callback follows.
            aListener.onSendConvoyData(false);
            return;
        }

        // The first chunk goes out 300 ms after the start record and later chunks 100 ms apart, so
        // three chunks are sent at 300, 400 and 500 ms and the end record at 600 ms.
        mServiceHandler.postDelayed(new Runnable() {
            // The index lives in the runnable because the same instance is reposted for every
            // chunk.
            private int mDataIndex = 0;

            @Override
            public void run() {
                if (mDataIndex < aData.size()) {
                    // notificate data.
                    if (!notificationConvoy(aDevice, aData.get(mDataIndex))) {
                        Log.w(Log.Tag.BLUETOOTH, "Failed to notification Convoy.");
                        // A failed chunk stops the transfer: no end record is sent and no reply
                        // listener is registered.
                        aListener.onSendConvoyData(false);
                        return;
                    }
                    // next data index.
                    mDataIndex++;
                    // Reposting the same instance continues with the next chunk; the end record is
                    // sent on the run after the last chunk.
                    mServiceHandler.postDelayed(this, 100);
                    return;
                }

                // callback for the watch's write request to Data Request SP, or its timeout.
                final IDataRequestSPCallback callback = new IDataRequestSPCallback() {
                    @Override
                    public void onWriteRequestDataRequestSP(byte aCommands, byte aCategories, int aLength, int aUnit) {
                        // Any write to the data-request characteristic completes the transfer,
                        // whatever its fields; this cancels the pending timeout and unregisters,
                        // since "this" is the combined callback.
                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);
                        Log.d(Log.Tag.BLUETOOTH, "onWriteRequestDataRequestSP. commands=" + aCommands
                                + ", categories=" + aCategories + ", length=" + aLength + ", aUnit=" + aUnit);
                        aListener.onSendConvoyData(true);
                    }

                    @Override
                    public void run() {
                        Log.w(Log.Tag.BLUETOOTH, "Timeout from write request Data Request SP.");
                        // Unregistering on timeout ensures a late reply from the peer does not
                        // report success after failure was already reported.
                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);
                        aListener.onSendConvoyData(false);
                    }
                };
                // The listener is registered before the end record is sent, so a reply that
                // arrives quickly is not missed.
                addListener(callback);

                // send when the transmission was completed.
                if (!indicateDataRequestSP(aDevice, WFS_DRSP_COMMANDS_END_TRANSACTION,
                        aCategories, fLength, 0)) {
                    Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
                    // The timeout has not been posted yet, so removing the listener is all the
                    // cleanup needed.
                    removeListener(callback);
                    aListener.onSendConvoyData(false);
                    return;
                }
                // wait for Write Request Data Request SP
                mServiceHandler.postDelayed(callback, WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
            }
        }, 300);
    }
}

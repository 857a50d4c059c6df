/*
 * Runs a local Bluetooth GATT server alongside the watch client connection and routes incoming
 * read and write requests to per-service handler objects. onCreate registers a listener with the
 * client service and opens the server at once if the adapter is already on. Later STATE_ON events
 * reopen the server after a configured delay, and STATE_OFF cancels a pending reopen.
 * readyGattServer closes any previous server, opens a new one, builds handlers for the configured
 * services and asks each to register itself. The server callbacks offer each request to the
 * handlers until one claims it and answer unclaimed requests with GATT_REQUEST_NOT_SUPPORTED,
 * while a client-side disconnect also cancels the server connection to that device.
 */
package com.dradania.casiolib.ble.server;

import static com.dradania.casiolib.util.Log.Tag.BLUETOOTH;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GattServerService {

    /**
     * Keys of mGattServicesMap and the values read from the config's mUseGattService array to
     * decide which handlers readyGattServer builds.
     */
    public enum GattService {
        KEY_COMMANDER_SERVICE,
        WATCH_FEATURES_SERVICE
    }

    private final GattClientService mGattClientService;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGattServer mBluetoothGattServer = null;
    /**
     * Main-thread handler passed to each service handler; it is created only in onCreate when an
     * adapter exists, so it stays null otherwise.
     */
    private Handler mServiceHandler;

    /**
     * Guarded by mGattServerServiceLock; filled by readyGattServer, emptied by closeServices, and
     * only ever read through a copy or a locked get.
     */
    private final Map<GattService, GattServiceBase> mGattServicesMap;

    public GattServerService(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        mGattServicesMap = new HashMap<>();
    }

    /**
     * Without an adapter nothing is registered and the server never opens; with the adapter off,
     * opening waits for a STATE_ON event delivered to the listener.
     */
    public void onCreate() {
        Log.d(BLUETOOTH, "onCreate() GattServerService");
        mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
        if (mBluetoothAdapter != null) {
            mServiceHandler = new Handler(Looper.getMainLooper());
            mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

            if (mBluetoothAdapter.isEnabled()) {
                readyGattServer();
            }
        }
    }

    /**
     * Unregisters the listener so no further state events reach this object, then tears down the
     * handlers and the server.
     */
    public void onDestroy() {
        Log.d(BLUETOOTH, "onDestroy() GattServerService");
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        closeServices();
    }

    /**
     * Handlers are closed before the map is cleared and before the server is closed, so their
     * cleanup still sees a live server; the server reference is dropped even when a missing
     * permission kept clearServices and close from running.
     */
    private void closeServices() {
        synchronized (mGattServerServiceLock) {
            Log.d(BLUETOOTH, "closeServices()");
            for (Map.Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet()) {
                entry.getValue().close();
            }
            mGattServicesMap.clear();
            if (mBluetoothGattServer != null) {
                if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    mBluetoothGattServer.clearServices();
                    mBluetoothGattServer.close();
                } else {
                    Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
                mBluetoothGattServer = null;
            }
        }
    }

    /**
     * Holds the lock across close and reopen so the callbacks' map copy never sees a half-built
     * map; Java monitors are reentrant, so the nested lock taken in closeServices does not block.
     */
    private void readyGattServer() {
        synchronized (mGattServerServiceLock) {
            closeServices();
            List<GattService> enabledServices = Arrays.asList(CasioLib.getInstance().getConfig().mUseGattService);
            // An empty configuration leaves the server closed, because closeServices has already
            // run above.
            if (enabledServices.isEmpty()) {
                return;
            }
            Log.d(BLUETOOTH, "readyGattServer()");
            BluetoothManager bluetoothManager = (BluetoothManager) mGattClientService.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                mBluetoothGattServer = bluetoothManager.openGattServer(mGattClientService, mGattServerCallbacks);
            } else {
                Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                mBluetoothGattServer = null;
            }
            // Covers both a missing permission and openGattServer returning null; the handler map
            // stays empty in either case.
            if (mBluetoothGattServer == null) {
                Log.w(BLUETOOTH, "BluetoothGattServer is null.");
                return;
            }
            Log.d(BLUETOOTH, "open Gatt Server.");

            // A handler is built only when WATCH_FEATURES_SERVICE is listed; it gets the open
            // server, this object and the main-thread handler.
            if (enabledServices.contains(GattService.WATCH_FEATURES_SERVICE)) {
                mGattServicesMap.put(GattService.WATCH_FEATURES_SERVICE, new WatchFeaturesService(mBluetoothGattServer, this, mServiceHandler));
            }

            // Registration runs after the map is filled and still under the lock, so a request for
            // a newly added service waits for the lock and then finds its handler in the copy.
            for (Map.Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet()) {
                entry.getValue().requestRegisterService();
            }
        }
    }

    public GattClientService getGattClientService() {
        return mGattClientService;
    }

    /**
     * Bridges client-side Bluetooth and connection events to the server; the last three callbacks
     * do nothing here.
     */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onBluetoothStateChange(int state) {
            if (state == BluetoothAdapter.STATE_ON) {
                // The reopen is keyed by name so STATE_OFF can cancel it, and delayed by
                // mOpenGattServerDelay; the task re-checks isEnabled because the adapter may turn
                // off before it runs. mBluetoothAdapter is non-null here because the listener is
                // only registered after onCreate found an adapter.
                mGattClientService.schedule("private/open_gatt_server", new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothAdapter.isEnabled()) {
                            readyGattServer();
                        }
                    }
                }, CasioLib.getInstance().getConfig().mOpenGattServerDelay);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                mGattClientService.cancel("private/open_gatt_server");
            }
        }

        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs args) {
            // Mirrors a client disconnect onto the server side by cancelling the server's link to
            // the same device; nothing happens while the server is closed.
            if (mBluetoothGattServer != null && args.mConnectionState == ConnectionState.DISCONNECTED) {
                Log.d(BLUETOOTH, "disconnect from server.");
                if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    mBluetoothGattServer.cancelConnection(args.mDevice);
                } else {
                    Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
            }
        }

        @Override
        public void onFinishedReadAirVersion(boolean result) {
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
        }

        @Override
        public void onScanCallBackFailed() {
        }
    };

    /**
     * Guards mBluetoothGattServer and mGattServicesMap across the server callbacks, the scheduled
     * reopen, teardown and getWatchFeaturesService.
     */
    private final Object mGattServerServiceLock = new Object();

    /**
     * Each request callback maps the raw UUIDs to GattUuid values, copies the handler map under
     * the lock, then offers the request to each handler until one returns true. Working on the
     * copy lets handlers run without holding the lock while closeServices may clear the real map.
     */
    private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {

        // Server-side connection changes are only logged; disconnect handling comes from the
        // client listener above.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(BLUETOOTH, "onConnectionStateChange - server device=" + device + ", status=" + status + ", newState=" + newState);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.d(BLUETOOTH, "onCharacteristicReadRequest UUID=" + characteristic.getUuid());
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            Map<GattService, GattServiceBase> gattServicesMap;
            synchronized (mGattServerServiceLock) {
                gattServicesMap = new HashMap<>(mGattServicesMap);
            }
            // HashMap order is unspecified, so no handler can count on being asked first; a
            // handler returning true must already have replied, since the dispatcher returns
            // without sending anything.
            for (Map.Entry<GattService, GattServiceBase> entry : gattServicesMap.entrySet()) {
                boolean result = entry.getValue().onCharacteristicReadRequest(serviceUuid, characteristicUuid, device, requestId);
                if (result) {
                    return;
                }
            }
            // No handler claimed the read, so the remote still gets a reply:
            // GATT_REQUEST_NOT_SUPPORTED with offset 0 and an empty value. The server reference is
            // read under the lock because it may have been closed meanwhile.
            Log.w(BLUETOOTH, "unknown characteristic read request. UUID=" + characteristic.getUuid());
            BluetoothGattServer tmpBluetoothGattServer;
            synchronized (mGattServerServiceLock) {
                tmpBluetoothGattServer = mBluetoothGattServer;
            }
            if (tmpBluetoothGattServer != null) {
                if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    tmpBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[]{});
                } else {
                    Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(BLUETOOTH, "onCharacteristicWriteRequest UUID=" + characteristic.getUuid() + ", responseNeeded=" + responseNeeded + ", value=" + Arrays.toString(value));
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            Map<GattService, GattServiceBase> gattServicesMap;
            synchronized (mGattServerServiceLock) {
                gattServicesMap = new HashMap<>(mGattServicesMap);
            }
            for (Map.Entry<GattService, GattServiceBase> entry : gattServicesMap.entrySet()) {
                boolean result = entry.getValue().onCharacteristicWriteRequest(serviceUuid, characteristicUuid, device, requestId, responseNeeded, offset, value);
                if (result) {
                    return;
                }
            }
            Log.w(BLUETOOTH, "unknown characteristic write request. UUID=" + characteristic.getUuid());
            // A rejected write is answered only when the remote asked for a response, and the
            // reply echoes the received offset and value.
            if (responseNeeded) {
                BluetoothGattServer tmpBluetoothGattServer;
                synchronized (mGattServerServiceLock) {
                    tmpBluetoothGattServer = mBluetoothGattServer;
                }
                if (tmpBluetoothGattServer != null) {
                    if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        tmpBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, value);
                    } else {
                        Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    }
                }
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.d(BLUETOOTH, "onDescriptorReadRequest UUID=" + descriptor.getUuid());
            // Descriptor requests are matched by the owning characteristic and its service as well
            // as by the descriptor UUID.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            Map<GattService, GattServiceBase> gattServicesMap;
            synchronized (mGattServerServiceLock) {
                gattServicesMap = new HashMap<>(mGattServicesMap);
            }
            for (Map.Entry<GattService, GattServiceBase> entry : gattServicesMap.entrySet()) {
                boolean result = entry.getValue().onDescriptorReadRequest(serviceUuid, characteristicUuid, descriptorUuid, device, requestId);
                if (result) {
                    return;
                }
            }
            // Same fallback as an unclaimed characteristic read: NOT_SUPPORTED, offset 0, empty
            // value.
            Log.w(BLUETOOTH, "unknown descriptor read request. UUID=" + descriptor.getUuid());
            BluetoothGattServer tmpBluetoothGattServer;
            synchronized (mGattServerServiceLock) {
                tmpBluetoothGattServer = mBluetoothGattServer;
            }
            if (tmpBluetoothGattServer != null) {
                if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    tmpBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[]{});
                } else {
                    Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(BLUETOOTH, "onDescriptorWriteRequest UUID=" + descriptor.getUuid() + ", responseNeeded=" + responseNeeded + ", value=" + Arrays.toString(value));
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid());
            GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(descriptor.getUuid());
            Map<GattService, GattServiceBase> gattServicesMap;
            synchronized (mGattServerServiceLock) {
                gattServicesMap = new HashMap<>(mGattServicesMap);
            }
            for (Map.Entry<GattService, GattServiceBase> entry : gattServicesMap.entrySet()) {
                boolean result = entry.getValue().onDescriptorWriteRequest(serviceUuid, characteristicUuid, descriptorUuid, device, requestId, responseNeeded, offset, value);
                if (result) {
                    return;
                }
            }
            Log.w(BLUETOOTH, "unknown descriptor write request. UUID=" + descriptor.getUuid());
            // Same rule as for characteristic writes: reply only when responseNeeded, echoing
            // offset and value.
            if (responseNeeded) {
                BluetoothGattServer tmpBluetoothGattServer;
                synchronized (mGattServerServiceLock) {
                    tmpBluetoothGattServer = mBluetoothGattServer;
                }
                if (tmpBluetoothGattServer != null) {
                    if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        tmpBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, value);
                    } else {
                        Log.w(BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    }
                }
            }
        }
    };

    /**
     * Returns null when no watch-features handler is in the map: before readyGattServer built one,
     * after closeServices, or when the service is not configured. The cast holds because only a
     * WatchFeaturesService is stored under this key.
     */
    public WatchFeaturesService getWatchFeaturesService() {
        synchronized (mGattServerServiceLock) {
            return (WatchFeaturesService)mGattServicesMap.get(GattService.WATCH_FEATURES_SERVICE);
        }
    }
}

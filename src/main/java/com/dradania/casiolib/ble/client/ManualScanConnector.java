/*
 * Runs the phone's own BLE scan when the companion device service is not used. setMode stores the
 * mode and the reconnect list under mLock, then starts or stops scanning. Each scan result reaches
 * onLeScan, which reads both values through the locked getters and connects a device only in a
 * reconnect mode.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.List;

/**
 * 自動接続を使わないときのスキャン。STOP 以外のモードではスキャンを続け、
 * 再接続のモードでは見つかった登録済みの時計 (再接続対象のリストがあればその中の) に接続する。
 */
public class ManualScanConnector extends ScanConnectorBase {
    private final Object mLock = new Object();
    private Mode mMode = Mode.STOP;
    /**
     * Null means no restriction, so any paired watch with an accepted name may be reconnected.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList;

    public ManualScanConnector(GattClientService gattClientService, IScanCallback iScanCallback, Handler callScanHandler) {
        super(gattClientService, iScanCallback, callScanHandler);
    }

    @Override
    public String getScheduledTaskType() {
        return "private/scan";
    }

    @Override
    public void setMode(Mode mode, List<BluetoothDevice> enableReconnectDeviceList) {
        synchronized (mLock) {
            mMode = mode;
            mEnableReconnectDeviceList = enableReconnectDeviceList;
            Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector setMode " + mode);
            if (mode == Mode.STOP || CasioLibUtil.isUseCompanion()) {
                // With the companion device service the system reports the watch; no scan runs.
                stopScan();
                return;
            }
            // Pairing is flagged only for plain SCAN; SCAN_AND_RECONNECT and RECONNECT scan with
            // the flag cleared.
            onScanCallBackResultListener.setIsPairing(mode == Mode.SCAN);
            startScan();
        }
    }

    @Override
    protected void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
        // Each value is read once under the lock, so the checks below keep using the same mode and
        // list even if setMode runs meanwhile.
        final Mode mode = getMode();
        final List<BluetoothDevice> reconnectDevices = getReconnectDeviceList();
        // every scan result comes here (ScanConnectorBase), a watch's name or not
        if ((mode == Mode.RECONNECT || mode == Mode.SCAN_AND_RECONNECT) && mGattClientService.isEnabledDeviceName(deviceName)
                && (reconnectDevices == null || reconnectDevices.contains(device))
                && mGattClientService.getWatchInfo(device).isPaired()
                && mGattClientService.getConnectWatchClient(device).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
            // Reached only for a watch name the service accepts, in the reconnect list if one is
            // set, already paired and currently DISCONNECTED. The checks short-circuit, so
            // getWatchInfo and getConnectWatchClient are never consulted for devices with other
            // names.
            mGattClientService.connect(device);
        }
    }

    @Override
    public Mode getMode() {
        synchronized (mLock) {
            return mMode;
        }
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        synchronized (mLock) {
            return mEnableReconnectDeviceList;
        }
    }
}

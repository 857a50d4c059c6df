/*
 * Scans for the firmware-update counterpart of one watch. Given a single device, it derives a
 * target whose Bluetooth address is the original's plus one, starts a scan, and forwards to the
 * callback only advertisements from that exact address that carry the update name. setMode is the
 * entry point: it starts or stops the scan together with a Bluetooth-state listener and a
 * 60-second scheduled timeout, and every stop path clears both devices. A Bluetooth state change
 * and the timeout both route back through setMode(STOP), and the timeout then also calls
 * onTimeout.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * GSR-H1000 Firmware update用。
 * Firmware updateのScanのみ担当。
 */
public class NordicBleFirmScanConnector extends ScanConnectorBase {

    /**
     * Starts at STOP and is set only by setMode, which forces it back to STOP when the device list
     * is rejected.
     */
    private Mode mMode = Mode.STOP;

    /**
     * {@link #setMode(Mode, List)} の引数に指定されたデバイス
     */
    private BluetoothDevice mOriginDevice = null;

    /**
     * mOriginDevice のアドレスに1を加えたアドレスを持つファームウェア更新用デバイス
     */
    private BluetoothDevice mFwUpdateDevice = null;

    /**
     * May be null; every use is guarded, so scan results and timeouts are then dropped silently.
     */
    private final INordicScanCallback mCallback;

    public interface INordicScanCallback extends IScanCallback {
        void onTimeout();
    }

    public NordicBleFirmScanConnector(GattClientService service, INordicScanCallback callback) {
        // The base gets a null listener and the service's scan-connect handler.
        super(service, null/*listener*/, service.getCallScanConnectHandler());
        mCallback = callback;
    }

    @Override
    public String getScheduledTaskType() {
        return "private/scan_for_nordic_ble_firm";
    }

    @Override
    public void setMode(Mode mode, List<BluetoothDevice> devices) {
        // The mode is stored before the device list is checked; a rejected list resets it to
        // STOP, since no scan runs.
        mMode = mode;

        if (mMode == Mode.STOP) {
            resetFwUpdateDevice(null/*device*/);
            stopScan();
            removeStopScanListener();
        } else {
            // Exactly one device is accepted; null, empty or multi-device lists fall to the reject
            // branch. The scan starts before the listener and timeout are added, so the 60-second
            // window counts from scan start.
            if (devices != null && devices.size() == 1) {
                resetFwUpdateDevice(devices.get(0)/*device*/);
                startScan();
                addStopScanListener();
            } else {
                // 1つ以外はrejectする
                Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - reconnect device is only one.");
                mMode = Mode.STOP;
                resetFwUpdateDevice(null/*device*/);
                stopScan();
                removeStopScanListener();
            }
        }
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        // Builds a new list on each call, holding the original device (not the +1 target) while
        // scanning, and empty after any stop.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        if (mOriginDevice != null) {
            devices.add(mOriginDevice);
        }
        return devices;
    }

    @Override
    protected void onLeScan(BluetoothDevice device, String name, int rssi,
            byte[] scanRecord) {
        // Calling equals with a null mFwUpdateDevice gives false, so nothing is forwarded when no
        // target was derived, for example when the adapter was null. Both the exact address and
        // the exact advertised name must match.
        if (device.equals(mFwUpdateDevice)) {
            if (name != null && name.equals("GSR-H1000-FWUP")) {
                if (mCallback != null) {
                    mCallback.onLeScan(device, name, rssi, scanRecord);
                }
            }
        }
    }

    /// ------------------------------------------------------
    /// スキャンを続ける一定時間と、BLEの切断(接続)時の処理

    /**
     * スキャン継続時間(ミリ秒)
     * この時間内にデバイスが見つからなければスキャンを停止し、onTimeoutをコールバックする。
     */
    private static final int SCAN_TIMEOUT_FOR_RECONNECT = 60 * 1000;

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onBluetoothStateChange(int currState) {
            Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - onBluetoothStateChange() state=" + currState);
            // Any adapter state change stops the scan and removes this listener and the timeout;
            // onTimeout is not called on this path.
            setMode(Mode.STOP, null/*devices*/);
        }

        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs args) {
        }

        @Override
        public void onFinishedReadAirVersion(boolean available) {
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
        }

        @Override
        public void onScanCallBackFailed() {
        }
    };

    private void addStopScanListener() {
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // 一定時間後にスキャンを停止し、タイムアウトを通知する
        mGattClientService.schedule("private/scan_timeout_for_nordic_ble_firm", new Runnable() {
            @Override
            public void run() {
                Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - addStopScanListener() timeout");
                // Stopping first removes the listener and cancels the task under the same key, and
                // only then is the callback told.
                setMode(Mode.STOP, null/*devices*/);
                if (mCallback != null) {
                    mCallback.onTimeout();
                }
            }
        }, (long)SCAN_TIMEOUT_FOR_RECONNECT);
    }

    private void removeStopScanListener() {
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // Cancel uses the same key that addStopScanListener passes to schedule; the two strings
        // must stay in step.
        mGattClientService.cancel("private/scan_timeout_for_nordic_ble_firm");
    }

    private void resetFwUpdateDevice(BluetoothDevice device) {
        // Cleared first so that a null device or a null adapter leaves no target.
        mFwUpdateDevice = null;
        mOriginDevice = device;

        if (device != null) {
            String[] addressParts = device.getAddress().split(":");
            Integer[] addressElements = new Integer[addressParts.length];
            for (int i = 0; i < addressParts.length; ++i) {
                // Each colon-separated part is parsed as hex; a part that is not hex makes
                // Integer.decode throw.
                addressElements[i] = Integer.decode("0x" + addressParts[i]);
            }
            // Example: AA:BB:CC:DD:EE:FF gives a last byte of 0xFF+1, which exceeds 0xFF and
            // becomes 00. The carry turns EE into EF, giving AA:BB:CC:DD:EF:00, and the loop stops
            // at the first byte that does not overflow.
            int i = addressElements.length - 1;
            // 末尾のバイトに1を加え、0xFFを超えたら0にして上位へ繰り上げる
            for (; i >= 0 && (addressElements[i] = addressElements[i] + 1) > 0xFF; --i) {
                addressElements[i] = 0;
            }
            StringBuilder addressBuilder = new StringBuilder();
            for (int j = 0; j < addressParts.length; ++j) {
                if (j != 0) {
                    addressBuilder.append(":");
                }
                // Rebuilt as upper-case two-digit hex joined by colons.
                addressBuilder.append(String.format("%02X", addressElements[j]));
            }
            BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
            if (adapter == null) {
                Log.w(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - resetFwUpdateDevice() BluetoothAdapter is null.");
            } else {
                mFwUpdateDevice = adapter.getRemoteDevice(addressBuilder.toString());
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "NordicBleFirmScanConnector - resetFwUpdateDevice()"
                + " device=" + device
                + ", fwUpdateDevice=" + mFwUpdateDevice);
    }
}

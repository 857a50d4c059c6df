/*
 * Keeps automatic reconnection to paired watches running in the background alongside BLE scanning.
 * setMode stores the mode and optional device list under mLock, closes every pending GATT handle,
 * starts or stops the scan, and (when background connection is enabled) posts mReconnectTask one
 * second later. That task opens an autoConnect GATT connection for each paired, disconnected watch
 * and keeps the handles in mBluetoothGattList. getNewConnection hands a handle over to the caller
 * and cancelReconnect closes one. The task can also schedule a job shortly before the earliest
 * watch auto-connect time that reloads the scan connector, which restarts the cycle.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoScanConnector extends ScanConnectorBase {

    /**
     * Fixed address used only by requestConnectToDummy to build a remote device, and only when
     * CasioLibUtil asks for a dummy connection.
     */
    private static final String DUMMY_DEVICE_ADDRESS = "FF:FF:FF:FF:FF:FF";
    /**
     * Key for the scheduled reload job; closeAllBluetoothGatt cancels it, so dropping the handles
     * also drops any pending reload.
     */
    private static final String RESET_CONNECT_AUTO_TASK_TYPE = "private/reset_connect_auto_for_auto_connect_time";

    /**
     * Pending handles from connectGatt, including the dummy one; the shown code reads and changes
     * this list only while holding mLock.
     */
    private final List<BluetoothGatt> mBluetoothGattList = new ArrayList<>();
    private final BluetoothGattCallback mGattCallback;
    private final Object mLock = new Object();
    private Mode mMode = Mode.STOP;
    /**
     * Null means reconnect to every watch from getAndUpdateWatchInfoList; otherwise only these
     * devices are tried.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;

    public AutoScanConnector(
            GattClientService gattClientService,
            IScanCallback iScanCallback,
            Handler callScanHandler,
            BluetoothGattCallback gattCallback) {
        super(gattClientService, iScanCallback, callScanHandler);
        mGattCallback = gattCallback;
    }

    @Override
    public String getScheduledTaskType() {
        return "private/scan";
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    @Override
    public void setMode(@NonNull Mode mode, @Nullable List<BluetoothDevice> enableReconnectDeviceList) {
        synchronized (mLock) {
            mMode = mode;
            mEnableReconnectDeviceList = enableReconnectDeviceList;

            // Handles from the previous mode are closed before the new mode takes effect, so stale
            // pending connections never outlive a mode change.
            closeAllBluetoothGatt();

            if (mode == Mode.STOP || mode == Mode.RECONNECT) {
                stopScan();
            } else if (mode == Mode.SCAN) {
                // The pairing flag tells the scan result listener whether results are for a new
                // pairing (SCAN) or for known watches (SCAN_AND_RECONNECT).
                onScanCallBackResultListener.setIsPairing(true);
                Log.w(Log.Tag.BLUETOOTH, "AutoScanConnector setMode Mode.SCAN");
                startScan();
            } else if (mode == Mode.SCAN_AND_RECONNECT) {
                onScanCallBackResultListener.setIsPairing(false);
                Log.w(Log.Tag.BLUETOOTH, "AutoScanConnector setMode Mode.SCAN_AND_RECONNECT");
                startScan();
            }

            // This check runs after the scan was started above, so in companion mode the scan is
            // stopped again; the early return skips reconnect scheduling, but mode and list stay
            // stored.
            if (CasioLibUtil.isUseCompanion()) {
                //コンパニオン使用時はスキャンを止め、自動再接続も行わない
                stopScan();
                return;
            }

            if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {

                // Removing first means repeated setMode calls leave at most one pending task, and
                // switching to STOP or SCAN cancels one already posted.
                mCallScanHandler.removeCallbacks(mReconnectTask);
                if (mode == Mode.RECONNECT || mode == Mode.SCAN_AND_RECONNECT) {
                    mCallScanHandler.postDelayed(mReconnectTask, 1000);
                }
            }
        }
    }

    @NonNull
    @Override
    public Mode getMode() {
        synchronized (mLock) {
            return mMode;
        }
    }

    @Nullable
    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        synchronized (mLock) {
            return mEnableReconnectDeviceList;
        }
    }

    @Nullable
    @Override
    public BluetoothGatt getNewConnection(@NonNull BluetoothDevice device) {
        synchronized (mLock) {
            // Removing the handle hands its ownership to the caller, so a later
            // closeAllBluetoothGatt will not disconnect or close it; null means no pending
            // connection for this device.
            BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
            if (bluetoothGatt != null) {
                mBluetoothGattList.remove(bluetoothGatt);
            }
            return bluetoothGatt;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public void cancelReconnect(@NonNull BluetoothDevice device) {
        synchronized (mLock) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
            if (bluetoothGatt == null) {
                return;
            }

            // Without the permission the handle is still dropped from the list, only left
            // unclosed.
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } else {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            }
            mBluetoothGattList.remove(bluetoothGatt);
        }
    }

    @Nullable
    private BluetoothGatt getBluetoothGatt(@NonNull BluetoothDevice device) {
        // Linear search by device equality; the first matching handle wins.
        for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
            if (bluetoothGatt.getDevice().equals(device)) {
                return bluetoothGatt;
            }
        }
        return null;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void closeAllBluetoothGatt() {
        // On an empty list the method returns before cancelling the reload job, so that job
        // survives in this case. Callers hold mLock.
        if (mBluetoothGattList.isEmpty()) {
            return;
        }

        boolean isBluetoothEnabled = isBluetoothAdapterEnabled();

        if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
                // disconnect is skipped when the adapter is off, but close still runs to release
                // each handle.
                if (isBluetoothEnabled) {
                    bluetoothGatt.disconnect();
                }
                bluetoothGatt.close();
            }
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }

        mBluetoothGattList.clear();
        mGattClientService.cancel(RESET_CONNECT_AUTO_TASK_TYPE);
    }

    /**
     * Runs on mCallScanHandler about one second after setMode.
     */
    private final Runnable mReconnectTask = new Runnable() {
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void run() {
            synchronized (mLock) {
                Mode mode = getMode();
                // The mode is read again because setMode may have changed it between posting and
                // running; with the adapter off no connection is tried.
                if (mode == Mode.STOP || mode == Mode.SCAN || !isBluetoothAdapterEnabled()) {
                    return;
                }

                // Handles from the previous run are closed before new ones are opened, so each run
                // owns only its own connections.
                closeAllBluetoothGatt();

                List<WatchInfo> watchInfoList;
                if (mEnableReconnectDeviceList == null) {
                    watchInfoList = mGattClientService.getAndUpdateWatchInfoList();
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "AutoScanConnector - reconnect enable device list. enableReconnectDeviceList=" + mEnableReconnectDeviceList);
                    watchInfoList = new ArrayList<>();
                    for (BluetoothDevice device : mEnableReconnectDeviceList) {
                        // One WatchInfo per listed device, in list order.
                        watchInfoList.add(mGattClientService.getWatchInfo(device));
                    }
                }

                // The dummy connection is requested before any watch connection and only when
                // there is at least one watch to handle.
                if (CasioLibUtil.isNeedConnectToDummyOnConnectAuto() && !watchInfoList.isEmpty()) {
                    requestConnectToDummy();
                }

                for (WatchInfo watchInfo : watchInfoList) {
                    // Only paired watches whose client reports DISCONNECTED get a new connectGatt;
                    // the autoConnect flag true lets the system connect whenever the watch comes
                    // into range.
                    if (watchInfo.isPaired() && mGattClientService.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
                        if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device=" + watchInfo.getDevice());
                            // mGattCallback receives the events for these connections; the handle
                            // stays in the list until getNewConnection, cancelReconnect or the
                            // next close.
                            BluetoothGatt gatt = watchInfo.getDevice().connectGatt(mGattClientService, true, mGattCallback);
                            if (gatt != null) {
                                mBluetoothGattList.add(gatt);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        }
                    }
                }

                // Only paired entries in the list count when the reload time is worked out.
                if (CasioLibUtil.isNeedResetConnectAutoForAutoConnectTime() && !watchInfoList.isEmpty()) {
                    resetConnectAutoForAutoConnectTimeTask(watchInfoList);
                }
            }
        }

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        private void requestConnectToDummy() {
            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [in]");

            BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);
            if (bluetoothAdapter == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() adapter is null.");
                return;
            }
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(DUMMY_DEVICE_ADDRESS);
            if (device == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() device is null.");
                return;
            }

            BluetoothGatt bluetoothGatt = null;
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // This callback only logs state changes; nothing else uses the dummy connection.
                bluetoothGatt = device.connectGatt(mGattClientService, true, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy - onConnectionStateChange()"
                                + " device=" + gatt.getDevice() + ", status=" + status + ", newState=" + newState);
                    }
                });
            } else {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            }

            if (bluetoothGatt == null) {
                Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() bluetoothGatt is null.");
                return;
            }
            mBluetoothGattList.add(bluetoothGatt);

            Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [out]");
        }
    };

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    private void resetConnectAutoForAutoConnectTimeTask(List<WatchInfo> watchInfoList) {
        Calendar currCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // temporaryCal is reused for every candidate time and only its fields are overwritten.
        Calendar temporaryCal = TimeCorrectInfo.getCommonCalendarUTC();

        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() current=" + CasioLibUtil.toString(currCal));

        // -1 marks that no candidate time has been found yet; it stays -1 if no paired watch has a
        // usable home-time city.
        long resetTime = -1;
        for (WatchInfo watchInfo : watchInfoList) {
            if (watchInfo.isPaired()) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                DSTCityInfo htDstCityInfo = CityReaderWriter.getHTCity(watchInfo);
                if (htDstCityInfo == null) {
                    Log.e(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() htDstCityInfo=null");
                    continue;
                }
                if (htDstCityInfo.getCityInfo() == null) {
                    Log.e(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() htDstCityInfo.getCityInfo()=null");
                    continue;
                }

                // Offset in minutes for the watch's home-time city; the DST difference is added
                // when the current instant falls in summer time.
                long tzMin = htDstCityInfo.getCityInfo().getTimeZone(deviceType);
                if (htDstCityInfo.isSummerTime(currCal.getTimeInMillis(), deviceType)) {
                    tzMin += htDstCityInfo.getCityInfo().getDstDiff(deviceType);
                }

                // Auto-connect times are minutes of the watch's local day, converted to UTC below.
                int[] autoConnectArray = RemoteCasioWatchFeaturesService.getAllAutoConnectTime(deviceType, watchInfo.getAutoConnectTime());
                for (int autoConnectTimeMin : autoConnectArray) {
                    // Example: a 600 (10:00 local) setting with tzMin 540 gives 600 - 540 - 10 =
                    // 50, so 00:50 UTC, ten minutes before the watch connects.
                    long time = autoConnectTimeMin - tzMin - 10;      //自動接続設定時間は時計内部が持つ時刻が使われる。
                    // Example: 1500 becomes 1500 % 1440 = 60, so 01:00.
                    time %= TimeUnit.DAYS.toMinutes(1);     //24時間を超えあると、24時間引いた時間が時計にセットされる。
                    int hour = (int) (time / 60);
                    int min = (int) (time % 60);

                    temporaryCal.set(currCal.get(Calendar.YEAR), currCal.get(Calendar.MONTH), currCal.get(Calendar.DATE), hour, min, 0);
                    // Days are added until the time is not before now, so 00:50 today turns into
                    // 00:50 tomorrow if that has already passed.
                    while (temporaryCal.before(currCal)) {      //過去の場合は+1日
                        temporaryCal.add(Calendar.DATE, 1);
                    }

                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask()"
                            + " device=" + watchInfo.getDevice() + ", autoConnectBefore10MinTime=" + CasioLibUtil.toString(temporaryCal));

                    // Keeps the earliest candidate over all paired watches and all their
                    // auto-connect times.
                    if (resetTime < 0 || temporaryCal.getTimeInMillis() < resetTime) {
                        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() update resetTime.");
                        resetTime = temporaryCal.getTimeInMillis();
                    }
                }
            }
        }

        if (resetTime >= 0) {
            // The delay is the time left until resetTime plus one extra second, so the job runs
            // just after that moment.
            mGattClientService.schedule(RESET_CONNECT_AUTO_TASK_TYPE, new Runnable() {
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask - run()");
                    //スキャンコネクタを再読み込みして再接続処理を動かす
                    mGattClientService.reloadScanConnector();
                }
            }, resetTime - TimeCorrectInfo.getDeviceCurrentTimeMillis() + 1000L);
        }
    }

}

/*
 * Runs a watch's Nordic DFU firmware update in stages, with the current stage (step) stored per
 * watch in preferences. loadData picks the image for that step (1 SoftDevice, 2 bootloader, 3
 * application, 4 an oldapp image chosen by the watch's stored SoftDevice version), and
 * getDfuScopeFromNordicBleFirmStep maps the same step to a DFU scope. start writes the image to a
 * temporary zip, records a RunningTaskInfo and launches DfuService. One progress listener and one
 * AirData interface are registered when the first task is added and dropped with the last. They
 * route DFU events to the task's listener and GattClientService, and when a run ends they advance
 * or reset the step.
 */
package com.dradania.casiolib.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * 無線(BLE)製品ファームアップデート(DfuService使用)Adapter
 */
public class DfuAdapter {

    /**
     * Single shared instance; the private constructor makes every caller share one task list and
     * one listener registration.
     */
    private static final DfuAdapter INSTANCE = new DfuAdapter();

    // スコープを指定しない場合の値
    private static final int SCOPE_NOT_SET = -1;

    /**
     * Monitor for mRunningTaskInfoList and mGattClientService; Java monitors are reentrant, so the
     * lookup and removal helpers can lock again while start already holds it.
     */
    final private Object mLockObject = new Object();

    /**
     * One entry per DFU in progress; start drops an older entry for the same DFU address first, so
     * each DFU address has at most one entry.
     */
    final private List<RunningTaskInfo> mRunningTaskInfoList = new ArrayList<>();

    /**
     * Set when the first task is added and cleared when the last is removed, so callbacks may only
     * use it while the list is non-empty.
     */
    private GattClientService mGattClientService = null;

    public static DfuAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * プリファレンスに記録されたstepに応じたバイナリデータをロードして返す。
     *
     * @param context
     * @param bluetoothDevice
     * @param deviceType
     * @return stepに応じたbinaryデータ。該当データがない場合はnull
     */
    public static byte[] loadData(final Context context, final BluetoothDevice bluetoothDevice,
                                  final CasioLibUtil.DeviceType deviceType) {

        // The setting load depends on version.isUsePreset(), so it is only tried once a version
        // exists; if either is missing nothing is loaded.
        NordicBleFirmVersion version = NordicBleFirmVersion.load(context, deviceType);
        NordicBleFirmSetting setting;
        if (version == null) {
            setting = null;
        } else {
            setting = NordicBleFirmSetting.load(context, version.isUsePreset(), deviceType);
        }
        if ((version == null) || (setting == null)) {
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() version or setting is null.");
            return null;
        }

        // The step is stored per watch address, so each watch keeps its own update stage.
        final CasioLibWatchPrefs casioLibWatchPrefs = CasioLibWatchPrefs.getInstance(context, bluetoothDevice.getAddress());

        final int step = casioLibWatchPrefs.getNordicBleFirmStep();

        NordicBleFirmVersion.DataType versionDataType = null;
        // Steps 1 to 3 name a firmware part whose file comes from the setting, e.g. step 2 gives
        // BOOTLOADER and then the bootloader file name; any other step leaves versionDataType
        // null, so only step 4 loads anything after this.
        switch (step) {
            case 1:
                versionDataType = NordicBleFirmVersion.DataType.SOFT_DEVICE;
                break;
            case 2:
                versionDataType = NordicBleFirmVersion.DataType.BOOTLOADER;
                break;
            case 3:
                versionDataType = NordicBleFirmVersion.DataType.APPLICATION;
                break;
        }

        byte[] data = null;
        if (versionDataType != null) {
            NordicBleFirmSetting.DataType settingDataType = versionDataType.getSettingDataType();
            NordicBleFirmData nordicBleFirmData = NordicBleFirmData.load(context, version.isUsePreset(), deviceType, setting.getFileName(settingDataType));
            if (nordicBleFirmData == null) {
                Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() data is null. step=" + step + ", settingDataType=" + settingDataType + ", fileName=" + setting.getFileName(settingDataType));
            } else {
                data = nordicBleFirmData.getData();
            }
        } else if (step == 4) {
            // 時計のSoftDeviceバージョンに応じたoldapp用データをロードする。
            NordicBleFirmOldapSetting nordicBleFirmOldapSetting = NordicBleFirmOldapSetting.load(
                    context, version.isUsePreset(), deviceType);
            if (nordicBleFirmOldapSetting != null) {
                // At step 4 the file is chosen by the watch's SoftDevice version kept in
                // preferences, not by a firmware part.
                final int watchSoftdeviceVer = casioLibWatchPrefs.getNordicBleFirmWatchSoftDeviceVerForOldapp();
                NordicBleFirmData nordicBleFirmData = NordicBleFirmData.load(context, version.isUsePreset(), deviceType, nordicBleFirmOldapSetting.getFileName(watchSoftdeviceVer));
                if (nordicBleFirmData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() oldapData is null. step=" + step + ", watchSoftdeviceVer=" + watchSoftdeviceVer + ", fileName=" + nordicBleFirmOldapSetting.getFileName(watchSoftdeviceVer));
                } else {
                    data = nordicBleFirmData.getData();
                }
            }
        }

        // A length of -1 in the log means no data was found.
        Log.d(Log.Tag.BLUETOOTH, "DfuAdapter loadData()" + " step=" + step + ", return data len=" + (data == null ? -1 : data.length));

        return data;
    }

    /**
     * プリファレンスに記録されたstepに応じたScopeを返す。
     *
     * @param context
     * @param bluetoothDevice
     * @return Scope。指定しない場合は SCOPE_NOT_SET、該当stepがない場合は0
     */
    public static int getDfuScopeFromNordicBleFirmStep(final Context context,
                                                       final BluetoothDevice bluetoothDevice) {

        final CasioLibWatchPrefs casioLibWatchPrefs = CasioLibWatchPrefs.getInstance(context, bluetoothDevice.getAddress());

        final int step = casioLibWatchPrefs.getNordicBleFirmStep();

        // Step 0 and any unlisted step return 0. Step 1 gives 1 and step 3 gives 2, both passed to
        // setScope as they are; steps 2 and 4 give SCOPE_NOT_SET, so start sets no scope.
        int scope = 0;
        switch (step) {
            case 0:
                break;
            case 1:
                scope = 1;
                break;
            case 2:
                scope = SCOPE_NOT_SET;
                break;
            case 3:
                scope = 2;
                break;
            case 4:
                scope = SCOPE_NOT_SET;
                break;
        }

        return scope;
    }

    /**
     * データを一時zipファイルに書き出し、DFUサービスを開始する。
     *
     * @param gattClientService
     * @param bluetoothDevice
     * @param dfuDevice
     * @param filename
     * @param data
     * @param scope             SCOPE_NOT_SET の場合はスコープを指定しない。
     * @param listener
     */
    public void start(final GattClientService gattClientService,
                      final BluetoothDevice bluetoothDevice,
                      final BluetoothDevice dfuDevice,
                      final String filename,
                      final byte[] data,
                      final int scope,
                      final IDfuListener listener) {

        // The lock covers the whole start, so removing a stale entry, adding the new one and
        // registering callbacks cannot interleave with other starts or with lookups from
        // callbacks.
        synchronized (mLockObject) {

            // Lookups return the first match, so an old entry for this DFU address would otherwise
            // catch the new run's callbacks.
            if (hasRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress()) == true) {
                // 同じDFUデバイスの古いタスク情報は破棄する。
                removeRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress());
            }

            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter start() dfuDevice=" + dfuDevice + ", dataLen=" + data.length + ", scope=" + scope);

            // The task is recorded before the service starts so callbacks for this address can
            // find it; adding the first entry also registers the callbacks.
            final RunningTaskInfo runningTaskInfo = addRunningTaskInfo(gattClientService, bluetoothDevice, dfuDevice, listener);

            // The filename argument is passed as the device name the DFU library uses.
            DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(dfuDevice.getAddress())
                    .setDeviceName(filename);
            // Sets a 300 ms delay the library waits before preparing each data object.
            dfuServiceInitiator.setPrepareDataObjectDelay(300L);

            try {
                // The name comes from the DFU address with colons removed, e.g.
                // "AA:BB:CC:DD:EE:FF" gives prefix "dfu_tmp_AABBCCDDEEFF", and createTempFile adds
                // generated characters and ".zip" in the service's cache directory.
                final File tempFile = File.createTempFile(TEMP_ZIP_FILE_NAME_PREFIX + dfuDevice.getAddress().replace(":", ""), ".zip", gattClientService.getCacheDir());
                tempFile.deleteOnExit();
                final FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                // The finally closes the stream even when write throws; the IOException still
                // reaches the catch below.
                try {
                    fileOutputStream.write(data);
                } finally {
                    fileOutputStream.close();
                }
                // The library reads the image from this path, so the file has to exist while the
                // update runs.
                dfuServiceInitiator.setZip(tempFile.getPath());
                if (scope != SCOPE_NOT_SET) {
                    dfuServiceInitiator.setScope(scope);
                }
                // The returned controller is stored so a cancel request can abort this run.
                final DfuServiceController dfuServiceController = dfuServiceInitiator.start(gattClientService, DfuService.class);
                runningTaskInfo.setDfuServiceController(dfuServiceController);
            } catch (IOException e) {
                // Reached if creating, writing or closing the temporary file fails, before the
                // service is started.
                Log.w(Log.Tag.BLUETOOTH, "catch:", e);
                // On a write failure the task is dropped, and the failure is reported with code 0.
                gattClientService.notifyAirDataCannotUpdated(bluetoothDevice, AirData.Type.NORDIC_BLE_FIRM, 0);
                // If this was the only task, removing it also unregisters the callbacks and clears
                // mGattClientService.
                removeRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress());
            }
        }
    }

    // ------------------------------------------ Inner Class

    public interface IDfuListener {
        /**
         * needNextUpdate can be true only with DISCONNECTED, for a task started at step 1;
         * CONNECTING always passes false.
         */
        void onConnectionStateChange(ConnectWatchClient.ConnectionState connectionState, boolean needNextUpdate);
    }

    // ------------------------------------------ Inner Class

    private static class RunningTaskInfo {
        /**
         * The watch itself; cancel requests, progress notices and preferences use its address.
         */
        final BluetoothDevice mDevice;
        /**
         * The device the DFU library talks to; progress callbacks find tasks by its address.
         */
        final BluetoothDevice mDfuDevice;
        final IDfuListener mListener;
        /**
         * Fixed when the task is made, so the step change in onFinishDfuUpdate does not change it.
         */
        final boolean mNeedNextUpdate;
        /**
         * Null until the DFU service has started; a cancel request before then does nothing.
         */
        DfuServiceController mController = null;

        RunningTaskInfo(final BluetoothDevice bluetoothDevice, final BluetoothDevice dfuDevice, final IDfuListener listener, final boolean needNextUpdate) {
            this.mDevice = bluetoothDevice;
            this.mDfuDevice = dfuDevice;
            this.mListener = listener;
            this.mNeedNextUpdate = needNextUpdate;
        }

        void setDfuServiceController(final DfuServiceController dfuServiceController) {
            this.mController = dfuServiceController;
        }
    }

    // ------------------------------------------ private method

    private RunningTaskInfo addRunningTaskInfo(final GattClientService gattClientService,
                                               final BluetoothDevice bluetoothDevice,
                                               final BluetoothDevice dfuDevice,
                                               final IDfuListener listener) {

        // stepが1の場合は、この更新の後に次の更新が必要となる。
        final CasioLibWatchPrefs nordicBleFirmWatchPrefs = CasioLibWatchPrefs.getInstance(gattClientService, bluetoothDevice.getAddress());
        final boolean needNextUpdate = ((nordicBleFirmWatchPrefs.getNordicBleFirmStep()) == 1);

        RunningTaskInfo runningTaskInfo = new RunningTaskInfo(bluetoothDevice, dfuDevice, listener, needNextUpdate);
        mRunningTaskInfoList.add(runningTaskInfo);
        // Registration happens only when the list goes from empty to one entry, and the service
        // from that first start is kept for later tasks too.
        if (mRunningTaskInfoList.size() == 1) {
            mGattClientService = gattClientService;
            DfuServiceListenerHelper.registerProgressListener(gattClientService, mDfuProgressListener);

            mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
        }
        return runningTaskInfo;
    }

    /**
     * An unknown address only logs a warning. When the last entry goes, the callbacks are
     * unregistered with the stored service before it is cleared.
     */
    private void removeRunningTaskInfoFromDufDeviceAddress(final String dfuDeviceAddress) {
        synchronized (mLockObject) {
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDufDeviceAddress(dfuDeviceAddress);
            if (runningTaskInfo != null) {
                mRunningTaskInfoList.remove(runningTaskInfo);
                if (mRunningTaskInfoList.size() == 0) {
                    DfuServiceListenerHelper.unregisterProgressListener(mGattClientService, mDfuProgressListener);
                    mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
                    mGattClientService = null;
                }
            }
        }
    }

    /**
     * Matches the watch address, not the DFU address; only the cancel path uses it.
     */
    private RunningTaskInfo getRunningTaskInfoFromDeviceAddress(final String deviceAddress) {
        synchronized (mLockObject) {
            for (RunningTaskInfo runningTaskInfo : mRunningTaskInfoList) {
                if (runningTaskInfo.mDevice.getAddress().equals(deviceAddress)) {
                    return runningTaskInfo;
                }
            }
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter - getRunningTaskInfoFromDeviceAddress() not found. address=" + deviceAddress);
            return null;
        }
    }

    /**
     * Same search as the getter below, but it logs nothing when there is no match, so start can
     * check without a warning.
     */
    private boolean hasRunningTaskInfoFromDufDeviceAddress(final String dfuDeviceAddress) {
        synchronized (mLockObject) {
            for (RunningTaskInfo runningTaskInfo : mRunningTaskInfoList) {
                if (runningTaskInfo.mDfuDevice.getAddress().equals(dfuDeviceAddress)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first entry whose DFU device address matches, or null with a warning.
     */
    private RunningTaskInfo getRunningTaskInfoFromDufDeviceAddress(final String dfuDeviceAddress) {
        synchronized (mLockObject) {
            for (RunningTaskInfo runningTaskInfo : mRunningTaskInfoList) {
                if (runningTaskInfo.mDfuDevice.getAddress().equals(dfuDeviceAddress)) {
                    return runningTaskInfo;
                }
            }
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter - getRunningTaskInfoFromDufDeviceAddress() not found. address=" + dfuDeviceAddress);
            return null;
        }
    }

    // ------------------------------------------ Constructor

    private DfuAdapter() {
        // empty
    }

    // ------------------------------------------ Callback

    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        // Only NORDIC_BLE_FIRM requests are handled. The entry is kept here; it is removed only
        // when onFinishDfuUpdate runs for it.
        @Override
        public void onAirDataUpdateCancelRequest(final BluetoothDevice bluetoothDevice, final AirData.Type airDataType) {

            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onAirDataUpdateCancelRequest() device=" + bluetoothDevice + ", type=" + airDataType);

            if (airDataType == AirData.Type.NORDIC_BLE_FIRM) {
                RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDeviceAddress(bluetoothDevice.getAddress());
                if ((runningTaskInfo != null) && (runningTaskInfo.mController != null)) {
                    Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onAirDataUpdateCancelRequest() abort request.");
                    runningTaskInfo.mController.abort();
                }
            }
        }
    };

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceConnecting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceConnected() deviceAddress=" + deviceAddress);

            // The library's "connected" is passed on as CONNECTING, with no next update.
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            if (runningTaskInfo != null) {
                runningTaskInfo.mListener.onConnectionStateChange(ConnectWatchClient.ConnectionState.CONNECTING, false);
            }
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuProcessStarting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuProcessStarted() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onEnablingDfuMode() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onProgressChanged()"
                    + " deviceAddress=" + deviceAddress
                    + ", percent=" + percent
                    + ", speed=" + speed
                    + ", avgSpeed=" + avgSpeed
                    + ", currentPart=" + currentPart
                    + ", partsTotal=" + partsTotal);
            // Progress is capped so 100 is sent only on success in onFinishDfuUpdate, e.g. 98 from
            // the library is reported as 95.
            if (percent > 95) {
                percent = 95;
            }
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            if (runningTaskInfo != null) {
                // Progress is reported for the watch device, not for the DFU device address.
                mGattClientService.notifyAirDataProgressUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, percent, false);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onFirmwareValidating() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceDisconnecting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceDisconnected() deviceAddress=" + deviceAddress);

            RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            if (runningTaskInfo != null) {
                // Passes the flag fixed when the task was created, true only for runs started at
                // step 1.
                runningTaskInfo.mListener.onConnectionStateChange(ConnectWatchClient.ConnectionState.DISCONNECTED, runningTaskInfo.mNeedNextUpdate);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuCompleted() deviceAddress=" + deviceAddress);
            onFinishDfuUpdate(deviceAddress, true);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuAborted() deviceAddress=" + deviceAddress);
            // Aborts and errors both count as failure.
            onFinishDfuUpdate(deviceAddress, false);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onError() deviceAddress=" + deviceAddress);
            // The error, errorType and message values are not passed on.
            onFinishDfuUpdate(deviceAddress, false);
        }

        // The entry is removed here once the result has been reported.
        private void onFinishDfuUpdate(String deviceAddress, boolean success) {
            // A run with no entry, e.g. one already removed, is ignored.
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            if (runningTaskInfo != null) {
                final CasioLibWatchPrefs casioLibWatchPrefs = CasioLibWatchPrefs.getInstance(mGattClientService, runningTaskInfo.mDevice.getAddress());
                // step1の後は結果に応じて3(成功)か4(失敗)へ進め、それ以外は0に戻す。
                if (casioLibWatchPrefs.getNordicBleFirmStep() != 1) {
                    // E.g. a run at step 3 resets to 0. After step 1 the next loadData gets the
                    // application image at step 3 or the oldapp image at step 4.
                    casioLibWatchPrefs.setNordicBleFirmStep(0);
                } else {
                    casioLibWatchPrefs.setNordicBleFirmStep(success ? 3 : 4);
                }
                if (success) {
                    // This is the only place that reports 100 percent.
                    mGattClientService.notifyAirDataProgressUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, 100, false);
                } else {
                    mGattClientService.notifyAirDataCannotUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, 0);
                }
                // Removal comes last because it can clear mGattClientService, which the lines
                // above still use.
                removeRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            }
        }

    };

    // ------------------------------------------ Global Const Value

    private static final String TEMP_ZIP_FILE_NAME_PREFIX = "dfu_tmp_";

}

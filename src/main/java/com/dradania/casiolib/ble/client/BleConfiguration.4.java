package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs each BLE configuration step as a request plus a one-shot callback that posts a result code
 * to mHandler. Code 999 marks a failure or timeout. Each other code marks its step as done. When a
 * remote service is missing, most steps post their own completion code at once, so the step is
 * skipped rather than failed.
 */
public class BleConfiguration
{
    /**
     * 20 seconds, i.e. 20000 ms, before a pending step is answered with 999.
     */
    private final static long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * One object is both the service listener and the handler Runnable, so the same instance can
     * be removed from the service and from the handler queue.
     */
    private interface WriteCctsCtNoWaitResponseCallbackTask extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable
    {
    }
    private final ConnectWatchClient            mConnectWatchClient;
    private final GattClientService             mGattClientService;
    private ConfigurationHandlerBase mHandler;
    public void requestReadCwfsSBasic(final boolean isMustSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBasic()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing service posts 32 with no payload, as a skip rather than as 999.
            mHandler.sendEmptyMessage(32);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(int aStatus, byte[] aValues) {
                // The listener is removed before anything is posted, so a later callback from the
                // shared service cannot finish this step twice.
                Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBasic value=" + Arrays.toString(aValues));

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                // On success the message carries a copy of aValues, so the handler does not share
                // the callback's array.
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    Message aMsg = mHandler.obtainMessage(32, Arrays.copyOf(aValues, aValues.length));
                    mHandler.sendMessage(aMsg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBasic()");
                    // With isMustSuccess true, a failed read still posts 32, with no payload.
                    // Otherwise the step fails with 999.
                    mHandler.sendEmptyMessage(isMustSuccess ? 32 : 999);
                }
            }
        });

        // 読み込み処理
        aService.readCasioSettingForBasic();
        // The callback may already have run inside the read call. Arming the timeout after the 32
        // is queued would leave a stray 999 behind a success.
        if (!mHandler.hasMessages(32)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCwfsSBasic(byte[] bleValues) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(33);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // On success 33 carries no payload.
                    mHandler.sendEmptyMessage(33);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // 書き込み処理
        aService.writeCasioSettingForBasic(bleValues);
        if (!mHandler.hasMessages(33)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");

        final RemoteCasioVirtualServerService aService = mConnectWatchClient.getCasioVirtualServerService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            // A missing service posts 16, so this step is skipped.
            mHandler.sendEmptyMessage(16);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aIsComplete) {
            }
            @Override
            public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aIsComplete) {
            }
            @Override
            public void onWriteCasioVirtualServerFeature(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(16);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                    mHandler.sendEmptyMessage(999);
                }
            }
            @Override
            public void onChangedCasioANotWReqNot(int aStatus, byte aWaitingByte) {
            }
        });

        // 書き込み処理
        aService.writeCasioVirtualServerFeature();
        // The timeout is armed only when the callback has not already queued 16.
        if (!mHandler.hasMessages(16)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCctsLti()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            // A missing service posts 17, so this step is skipped.
            mHandler.sendEmptyMessage(17);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
            }
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                if(aStatus == BluetoothGatt.GATT_SUCCESS) { mHandler.sendEmptyMessage(17); }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // 書き込み処理
        aService.writeLocalTimeInformation();
        if (!mHandler.hasMessages(17)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCctsCt()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            // A missing service or server posts 200, so this step is skipped.
            mHandler.sendEmptyMessage(200);
            return;
        }

        // Bleコンフィグレーションの取得
        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (aConfigurationServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            // This listener only cancels the timeout. It posts neither 200 nor 999, and a failed
            // status is only logged.
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
                Log.d(Log.Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus="+aStatus);

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                if(aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                }
            }
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
            }
        });

        // 書き込み処理
        aConfigurationServer.requestWriteCctsCt();
        if (!mHandler.hasMessages(200)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCctsCtNoWaitResponse() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // Bleコンフィグレーションの取得
        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (aConfigurationServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // リスナー追加
        final WriteCctsCtNoWaitResponseCallbackTask aCallbackTask = new WriteCctsCtNoWaitResponseCallbackTask() {
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
            }
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
                Log.d(Log.Tag.BLUETOOTH, "WAC-11630 BleConfiguration.WriteCctsCtNoWaitResponseCallbackTask#onWriteCurrentTime() aStatus="+aStatus);

                // Callback 削除
                aService.removeListener(this);
                // Once the write response arrives, the pending 1-second fallback is removed so it
                // does not report a second time.
                mHandler.removeCallbacks(this);
            }

            @Override
            public void run() {
                // Callback 削除
                aService.removeListener(this);
                // The GATT wait for WRITE_CHARACTERISTIC is opened here because no response
                // released it.
                BluetoothGattWrapper aGattWrapper = mConnectWatchClient.getBluetoothGatt();
                if (aGattWrapper != null) {
                    aGattWrapper.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                }
                // The missing response is reported as a success with aWasBack set to true.
                mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
            }
        };
        aService.addListener(aCallbackTask);

        // 書き込み処理
        aConfigurationServer.requestWriteCctsCt();
        // The fallback is posted only when 200 is not already queued.
        if (!mHandler.hasMessages(200)) {
            // 応答を待たずに1秒後に書き込み完了として扱う
            mHandler.postDelayed(aCallbackTask, 1000);
        }
    }

    public void requestReadCwfsDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(34);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstWatchState(int aStatus, byte[] aValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aValues));

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(999);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // On success 34 carries a copy of the read bytes.
                    Message aMsg = mHandler.obtainMessage(34, Arrays.copyOf(aValues, aValues.length));
                    mHandler.sendMessage(aMsg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // 読み込み処理
        aService.readCasioDstWatchState();
        if (!mHandler.hasMessages(34)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * No service lookup happens here; the reader gets the client and does its own reads. On
     * success 35 carries the reader itself, and the handler takes the values from it.
     */
    public void requestReadCwfsDstWatchStateReader() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchStateReader()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + state);

                mHandler.removeMessages(999);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReader()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // The timeout is armed only when the reader has not already queued 35.
        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow as requestReadCwfsDstWatchStateReader, but with the WT2City reader. It also posts
     * 35, so the handler cannot tell the readers apart by message code.
     */
    public void requestReadCwfsDstWatchStateReaderOnWT2City() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnWT2City()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader =
            new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchStateValues status=" + state);

                mHandler.removeMessages(999);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnWT2City()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow again with the QW3599 reader, also posting 35.
     */
    public void requestReadCwfsDstWatchStateReaderOnQW3599() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnQW3599()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader =
            new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.requestReadCwfsDstWatchStateReaderOnQW3599 status=" + state);

                mHandler.removeMessages(999);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnQW3599()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestWriteCwfsDstWatchStateValues(final DstWatchStateValuesCreator.DstWatchStateValues aValues) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");

        // A null value set fails at once with 999 and writes nothing.
        if (aValues == null) {
            Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        // The server's DST flags are updated before the watch write is sent, so they change even
        // if the write later fails.
        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if(aConfigurationServer != null) {
            // DST_StateHT_AUTOがfalseの場合のみ更新する
            if(!aValues.isDstStateHTAuto()) {
                // The current-time DST flag follows the new value only when HT auto is off.
                aConfigurationServer.setCurrentTimeDst(aValues.isDstStateHTDstOn());
            }
            // The HT DST-on flag is stored whether or not HT auto is set.
            aConfigurationServer.setDstStateHTDstOn(aValues.isDstStateHTDstOn());
        }
        else {
            Log.w(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        // 書き込み
        aValues.requestWriteWfs(mConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int aStatus) {
                mHandler.removeMessages(999);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // On success 36 carries the written DST-on flag as a Boolean.
                    Message msg = mHandler.obtainMessage(36, Boolean.valueOf(aValues.isDstStateHTDstOn()));
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        mHandler.hasMessages(36);
    }

    /**
     * Reads the current time manager, then waits for the always-connect time adjustment to report
     * its final result. SUCCESS and CANNOT_UPDATE both finish with 203. Any other result fails
     * with 999.
     */
    public void requestWriteCurrentTimeManagerTimeUpdate(final boolean updateSetTimeOnCannotUpdate) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCurrentTimeManagerTimeUpdate()");

        final RemoteCasioWatchFeaturesService service =
            mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing features service posts 203, so the step is skipped. A missing
            // always-connect server fails with 999 instead.
            mHandler.sendEmptyMessage(203);
            return;
        }

        final TimeAdjustmentServerForAlwaysConnect alwaysConnect =
            mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (alwaysConnect == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found TimeAdjustmentServerForAlwaysConnect.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        // リスナー追加
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            // This listener handles only a failed read. A successful read is finished by the
            // onUpdateTime listener below.
            @Override
            public void onReadCurrentTimeManager(int aStatus, byte aValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCurrentTimeManager command=" + (int) aValues);

                // Callback 削除
                service.removeListener(this);

                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // コールバック登録
        alwaysConnect.addOnUpdateTimeListener(new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {

            @Override
            public void onUpdateTime(boolean isSentRequest,
                                     TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult updateTimeResult) {
                // A true isSentRequest marks the request stage only. The listener stays registered
                // until the final result arrives.
                if (isSentRequest) { return; }

                Log.d(Log.Tag.BLUETOOTH, "requestWriteCurrentTimeManagerTimeUpdate() onUpdateTime result=" +
                                         updateTimeResult +
                                         ", updateSetTimeOnCannotUpdate=" + updateSetTimeOnCannotUpdate);

                // コールバック解除
                alwaysConnect.removeOnUpdateTimeListener(this);

                // 補正できなかった場合、SetTimeを更新する
                if (updateSetTimeOnCannotUpdate &&
                    (updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE)) {
                    // When the flag is set and the time could not be corrected, SET_TIME_LATEST
                    // becomes the corrected current time. The watch info is then pushed back
                    // through the GATT client service.
                    WatchInfo watchInfo = getWatchInfo();
                    watchInfo.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());
                    mGattClientService.updateWatchInfo(watchInfo);
                }

                // CANNOT_UPDATE counts as completion, so the configuration carries on without a
                // corrected time.
                if (updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.SUCCESS ||
                    updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE) {
                    mHandler.sendEmptyMessage(203);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    mHandler.sendEmptyMessage(999);
                }
            }
            @Override
            public void onReadWatchConditionAfterUpdateTime() {
            }
            @Override
            public void onModifiedWatchStatus(boolean setTime,
                    boolean afterUpdate) {
            }
            
        });

        // 読み込み処理
        service.readCasioCurrentTimeManager();
        mHandler.hasMessages(203);
    }
}

package com.dradania.casiolib.ble.client;
import android.os.Message;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * (en)Configuration is done with this class's request method.
 * (en)It is necessary to use it after connecting watch by BLE.
 * (en)
 * (en)When completed, each request method is reported as Message from callback, so implement Handler and set it.
 * (en)Message.what is corresponding to the ID of the request method.
 * (en)Message.obj corresponds to data received.
 * (en)
 * (ja)時計との各種設定は、このクラスのrequest系メソッドで実行します。
 * (ja)BLE経由で時計と接続後に利用してください。
 * (ja)
 * (ja)完了時には、各request系メソッドのIDをMessage.whatに持つ、Messageとしてコールバックで通知されます。
 * (ja)受け取ったデータはMessage.objに挿入されます。
 * @see BleConfiguration.ConfigurationHandlerBase
 */
public class BleConfiguration {

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * This is 20 s, or 20,000 ms: how long a Cwfs read or write waits before what=999 is posted.
     * The convoy transfers and the writer-based requests get no timer from this class.
     */
    private final static long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20L);

    /**
     * Every result is delivered here. Each path dereferences it, including the early returns, so
     * it must be set before any request method is called.
     */
    private ConfigurationHandlerBase mHandler;

    /**
     * (en)It is to transmit activity data.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=103".
     * (en)Callback obj are activity data.
     * (en)
     * (ja)活動データを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=103"でコールバックされます。
     * (ja)obj に活動データが返ります。
     * @param dataType
     *      (en)Type of data to transfer.
     *      (ja)転送するデータの種類。
     * @see com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase
     */
    public void requestTransExerciseData(final ConvoyDataReceiveServer.DataType dataType) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransExerciseData() dataType=" + dataType);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            // A missing server is reported with the same what as a finished transfer, but obj is
            // null. Handlers must check obj for null before using it as data.
            mHandler.sendEmptyMessage(103);
            return;
        }

        // The listener is registered before startDataTransfer so that a finish reported straight
        // away is not missed. It removes itself on the first finish, so later transfers do not
        // post what=103 again through it.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(103, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)It is to transmit split data.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=213".
     * (en)Callback obj are split data.
     * (en)
     * (ja)スプリットデータを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=213"でコールバックされます。
     * (ja)obj にスプリットデータが返ります。
     * @param dataType
     *      (en)Type of data to transfer.
     *      (ja)転送するデータの種類。
     * @see com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase
     */
    public void requestTransSplitData(final ConvoyDataReceiveServer.DataType dataType) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransSplitData() dataType=" + dataType);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            // Sent with obj null, so what=213 alone does not mean split data arrived.
            mHandler.sendEmptyMessage(213);
            return;
        }

        // Registered before the transfer starts and removed on the first finish, as in
        // requestTransExerciseData(), so what=213 is posted once per call.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishSplitDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(213, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)CEP data transmit
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=104".
     * (en)
     * (ja)CEPデータを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=104"でコールバックされます。
     */
    public void requestTransCEPData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() start.");

        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() finish.");
                // This is sent whether or not the write succeeded; the flag is dropped, so
                // what=104 only means the writer has finished.
                mHandler.sendEmptyMessage(104);
            }
        }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
    }

    /**
     * (en)Transmission of log data and point memory data.
     * (en)With "force" == false, nothing is transmitted when auto transmission setting is disabled
     *    or when it was already done on the same day.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=105".
     * (en)
     * (ja)ログデータ・ポイントメモリーデータ送信を行います。
     * (ja)force == false 時は、自動送信の設定が無効な場合、または同じ日に既に実行済みの場合は送信されません。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=105"でコールバックされます。
     *
     * @param force (en) - true to transmit regardless of the setting and the last transmission date.
     *              (ja) - trueの場合、設定と前回送信日に関係なく送信します。
     */
    public void requestTransLogAndPointMemoryData(final boolean force) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransLogAndPointMemoryData() start. force=" + force);

        // A forced request skips both checks below and always starts a transfer.
        if (!force) {
            // Only when automatic transmission setting is enabled.
            if (!CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService)) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, setting is disable.");
                // A skip reports 105 exactly like a completed transfer, and the success flag is
                // never passed on. The handler cannot tell a skip, a success and a failure apart.
                mHandler.sendEmptyMessage(105); // notify request is already done
                return;
            }

            // Skip if already requested today
            WatchInfo watchInfo = getWatchInfo();
            // This compares against the time stored only after a successful automatic run. A
            // failed or forced run leaves it unchanged, so an automatic run can try again the same
            // day.
            if (isToday(watchInfo.getTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO))) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, requested on same day.");
                mHandler.sendEmptyMessage(105); // notify request is already done
                return;
            }
        }

        new WatchDataForLogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForLogReceiver.IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter() finish. success=" + success);

                // A forced transfer does not record the date, so a manual transfer does not
                // suppress the day's automatic one. A failed transfer records nothing, so the next
                // non-forced call tries again.
                if (success && !force) {
                    // record the date on which the request was made
                    WatchInfo watchInfo = getWatchInfo();
                    // The time comes from TimeCorrectInfo rather than the device clock, and it is
                    // handed back through updateWatchInfo before 105 is sent.
                    watchInfo.setTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
                    mGattClientService.updateWatchInfo(watchInfo);
                }

                mHandler.sendEmptyMessage(105);
            }
        }, true).loadLogAndPointMemory();
    }

    /**
     * (en)TK altitude data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=106".
     * (en)Callback obj are altitude data.
     * (en)
     * (ja)TK高度データ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=106"でコールバックされます。
     * (ja)obj にTK高度データが返ります。
     */
    public void requestTransAltitudeData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransAltitudeData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(106);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishAltitudeDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(106, data);
                mHandler.sendMessage(message);
            }
        });

        // The data type is fixed here, unlike the exercise and split transfers, which take it as a
        // parameter.
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)FISH data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=301".
     * (en)Callback obj are FISH data.
     * (en)
     * (ja)FISHデータ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=301"でコールバックされます。
     * (ja)obj にFISHデータが返ります。
     */
    public void requestTransFishData() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransFishData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(301);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishFishDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(301, data);
                mHandler.sendMessage(message);
            }
        });

        // The type is fixed to FISH, and the listener removes itself on the first finish so
        // what=301 is posted once.
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.FISH, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)DIVE V2 data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=302".
     * (en)Callback obj are DIVE V2 data.
     * (en)
     * (ja)DIVE V2データ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=302"でコールバックされます。
     * (ja)obj にDIVE V2データが返ります。
     */
    public void requestTransDiveV2Data() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransDiveV2Data()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(302);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishDiveDataV2Trans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(302, data);
                mHandler.sendMessage(message);
            }
        });

        // The type is fixed to DIVE_V2, and the listener removes itself on the first finish so
        // what=302 is posted once.
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE_V2, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)Write configuration parameters.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=303".
     * (ja)設定パラメータを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=303"でコールバックされます。
     */
    public void requestWriteConfigParameter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
        ConfigParameterWriter.write(mGattClientService, mConnectWatchClient,
                new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
                    @Override
                    public void onWriteConvoyData(boolean success) {
                        // The success flag is not forwarded; what=303 is posted after both a
                        // successful and a failed write.
                        mHandler.sendEmptyMessage(303);
                    }
                });
    }

    /**
     * (en)It is to write air information to watches.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=108".
     * (ja)watchにエアー情報などを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=108"でコールバックされます。
     * @param kindsOfAirData (en) - kinds of air data to write.
     *                        (ja) - 書き込むエアー情報の種類。
     */
    public void requestWriteAirData(final int kindsOfAirData) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteAirData() kindsOfConnection=" + kindsOfAirData);

        new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, mDeviceType,
                kindsOfAirData, new BleConfigurationAirDataSequence.ISequenceCallback() {
            @Override
            public void onFinish(boolean success) {
                // The success flag is dropped; what=108 only marks the end of the air data
                // sequence.
                mHandler.sendEmptyMessage(108);
            }
        }).updateAirData();
    }

    /**
     * (en)Write Normal RAM Data
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=109".
     * (en)
     * (ja)watchの通常RAMデータを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=109"でコールバックされます。
     * @param dataType (en) - RAM data type
     *                 (ja) - RAMデータ種類
     * @see com.dradania.casiolib.ble.client.WatchRamDataWriter.RamDataType
     * @see ConfigurationHandlerBase
     */
    public void requestWriteWatchRamData(final WatchRamDataWriter.RamDataType dataType) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType=" + dataType);

        new WatchRamDataWriter(mConnectWatchClient, new WatchRamDataWriter.IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                // What=109 is posted whatever the outcome of the RAM write.
                mHandler.sendEmptyMessage(109);
            }
        }).writeRamData(dataType);
    }

    /**
     * (en)Write Watch setting
     * (en)
     * (en)When completed, the given callback is notified.
     * (en)
     * (ja)watch機能設定情報を書き込みます。
     * (ja)
     * (ja)完了時、指定したコールバックに通知されます。
     * @param airDataKey (en) - kinds of settings to write.
     *                   (ja) - 書き込む設定の種類。
     * @param callback (en) - completion callback.
     *                 (ja) - 完了時のコールバック。
     */
    public void requestWriteWatchSettingOnAirData(int airDataKey, BleConfigurationAirDataSequence.ISequenceCallback callback) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection=" + airDataKey);

        // The result goes only to the given callback; nothing is posted to mHandler for this
        // request.
        new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, mDeviceType, airDataKey, callback).writeWatchSetting();
    }

    /**
     * (en)Read the module ID of the watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=43".
     * (en)Callback obj is the module ID (Type:byte[]).
     * (ja)watchのモジュールIDを取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=43"でコールバックされます。
     * (ja)obj にモジュールIDが返ります(型：byte[])。
     */
    public void requestReadCwfsModuleId() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsModuleId()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(43);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadModuleId(int config_result, byte[] moduleId) {
                Log.d(Log.Tag.BLUETOOTH, "onReadModuleId value=" + Arrays.toString(moduleId));
                service.removeListener(this);
                // This clears every pending what=999 on the handler, not only the one this request
                // scheduled. Timeout and failure share what=999, so the handler cannot tell from
                // what alone which request produced it or why.
                mHandler.removeMessages(999);
                // A config_result of 0 means success. Any other value posts what=999 with no obj,
                // which is the same message a timeout produces.
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(43, Arrays.copyOf(moduleId, moduleId.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadModuleId()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioModuleId();

        // Set timeout
        if (!mHandler.hasMessages(43)) {
            // The timer is scheduled only when no what=43 reply is already queued. A reply that
            // was posted while readCasioModuleId() ran is then not followed by a timeout 20 s
            // later.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the kisyu data information of the watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=44".
     * (en)Callback obj is the kisyu data information (Type:byte[]).
     * (ja)watchの機種データ情報を取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=44"でコールバックされます。
     * (ja)obj に機種データ情報が返ります(型：byte[])。
     */
    public void requestReadCwfsKisyuDataInformation() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsKisyuDataInformation()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(44);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadKisyuDataInformation(int config_result, byte[] serviceInformation) {
                Log.d(Log.Tag.BLUETOOTH, "onReadKisyuDataInformation value=" + Arrays.toString(serviceInformation));
                service.removeListener(this);
                // As with the module ID read, this cancels every pending 999. What=999 then stands
                // for both a failure and a timeout.
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(44, Arrays.copyOf(serviceInformation, serviceInformation.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsKisyuDataInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioKisyuDataInformation();

        // Set timeout
        if (!mHandler.hasMessages(44)) {
            // Skipped when what=44 is already queued, so a reply that came during the read call is
            // not followed by a timeout.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Set the leap second information in the remote device.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=45".
     * (ja)閏秒情報をリモートデバイスに設定します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=45"でコールバックされます。
     */
    public void requestWriteCwfsLeapSecondInformation() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsLeapSecondInformation()");
        {
            // In case of devices that do not require settings, the process ends normally
            if ((mDeviceType != null) && !mDeviceType.isUseLeapSecond()) {
                Log.d(Log.Tag.BLUETOOTH, "setting of leap second is unnecessary on this device.");
                mHandler.sendEmptyMessage(45); // notify request is already done
                return;
            }
        }
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(45);
            return;
        }

        // currently leap second
        LeapSecond leapSecond = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLeapSecondInformation(int config_result) {
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // cache update
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // send success message
                    mHandler.sendEmptyMessage(45);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Setting request
        service.writeLeapSecondInformation(leapSecond.getCurrentLeapSecond(), leapSecond.getNextLeapSecond(),
                leapSecond.getNextUpdateYear(), leapSecond.getNextUpdateMonth(), leapSecond.getNextUpdateDay());

        // Set timeout
        if (!mHandler.hasMessages(45)) {
            // Scheduled only if what=45 is not already queued, as in requestReadCwfsModuleId().
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Get status of watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=46".
     * (en)Callback obj are byte array of watch status (Type:byte[]).
     *  (ja)時計の状態を読み取ります。
     *  (ja)
     *  (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=46"でコールバックされます。
     *  (ja)obj に時計データの状態がbyte配列（型：byte[]）で返ります。
     */
    public void requestReadCwfsWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWatchCondition()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(46);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(int config_result, byte[] status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchCondition value=" + Arrays.toString(status));
                service.removeListener(this);
                // This cancels every pending 999, including timers set by other Cwfs requests
                // still waiting.
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(46, Arrays.copyOf(status, status.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadWatchCondition()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioWatchCondition();

        // Set timeout
        if (!mHandler.hasMessages(46)) {
            // Scheduled only when no what=46 reply is queued yet.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the information of the QXcode (byte array).
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=58".
     * (en)Callback obj are information of QXcode (Type:byte[]).
     * (ja)QXcodeの情報を読み取ります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=58"でコールバックされます。
     * (ja)obj にQXcodeの情報がbyte配列（型：byte[]）で返ります。
     */
    public void requestReadCwfsQxCode() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsQxCode()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(58);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadQxCode(int config_result, byte[] qxCodeData) {
                Log.d(Log.Tag.BLUETOOTH, "onReadQxCode value=" + Arrays.toString(qxCodeData));
                service.removeListener(this);
                // This clears all pending what=999 messages, not only this request's timer.
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(58, Arrays.copyOf(qxCodeData, qxCodeData.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadQxCode()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioQxCode();

        // Set timeout
        if (!mHandler.hasMessages(58)) {
            // Skipped if what=58 is already queued from a reply during readCasioQxCode().
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read STW control.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=47".
     * (en)Callback obj are byte array of STW control (Type:byte[]).
     * (ja)STW制御情報を取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=47"でコールバックされます。
     * (ja)obj にSTW制御情報が返ります（型：byte[]）。
     */
    public void requestReadCwfsSTWControl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSTWControl()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(47);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSTWControl(int config_result, byte[] status) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSTWControl value=" + Arrays.toString(status));
                service.removeListener(this);
                // This clears all pending what=999 messages; a non-zero result posts 999 with no
                // obj.
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(47, Arrays.copyOf(status, status.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSTWControl()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioSTWControl();

        // Set timeout
        if (!mHandler.hasMessages(47)) {
            // Scheduled only if what=47 is not already queued.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the STW connection parameters.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=48".
     * (en)Callback obj are connection parameters (Type:byte[]).
     * (ja)STWの接続パラメータを取得します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=48"でコールバックされます。
     * (ja)obj に接続パラメータが返ります（型：byte[]）。
     */
    public void requestReadCwfsSSTWConnectionParameter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSSTWConnectionParameter()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(48);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTWConnectionParameter(int config_result, byte[] parameter) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSSTWConnectionParameter value=" + Arrays.toString(parameter));
                service.removeListener(this);
                // This clears every pending what=999; a failure is then reported with the same
                // what as a timeout.
                mHandler.removeMessages(999);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(48, Arrays.copyOf(parameter, parameter.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Read request
        service.readCasioSettingForSTWConnectionParameter();

        // Set timeout
        if (!mHandler.hasMessages(48)) {
            // Scheduled only if what=48 is not already queued.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Write the STW connection parameters.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=49".
     * (ja)STWの接続パラメータを設定します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=49"でコールバックされます。
     * @param connectionParameter connection parameters to write
     */
    public void requestWriteCwfsSSTWConnectionParameter(byte[] connectionParameter) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSSTWConnectionParameter() value=" + Arrays.toString(connectionParameter));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(49);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForSTWConnectionParameter(int config_result) {
                service.removeListener(this);
                // This clears all pending what=999 messages, including timers from other requests.
                mHandler.removeMessages(999);
                // On success the WatchInfo cache is refreshed before what=49 is posted, as after
                // the leap second write.
                if (config_result == 0) { // success
                    // cache update
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // send success message
                    mHandler.sendEmptyMessage(49);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // Setting request
        service.writeCasioSettingForSTWConnectionParameter(connectionParameter);

        // Set timeout
        if (!mHandler.hasMessages(49)) {
            // Skipped when what=49 is already queued from a reply during the write call.
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

}

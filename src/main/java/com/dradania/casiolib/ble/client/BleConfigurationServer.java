/*
 * Reacts to events from the watch's remote GATT services and, once connection configuration
 * finishes, starts per-device chains that receive data from the watch or write data to it. The
 * constructor registers two listener fields, one on the virtual server service and one on the
 * watch features service. Their notifications become write requests (current time, local time
 * information, virtual server feature, alert level, connection check) or a bond request.
 * onFinishedConfiguration sets mIsFinishedConfiguration and picks one chain by checking
 * device-type flags in a fixed order. Later watch-condition changes restart a chain only after
 * that flag is set. Each chain continues from asynchronous callbacks, and most stages check the
 * connection is still CONNECTED before moving on; close() unregisters the constructor's listeners.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * This class executes the configurations of starting notification, sending data to watch and receiving data to watch
 * by the setting.
 */
public class BleConfigurationServer implements ICasioLibServer {
    // ***********************************************************************************************************
    // Private field
    // ***********************************************************************************************************

    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        // Dispatches first on the service handle, then on the request byte. Handle 2 with data 1
        // writes the current time, but only when the device type is known and its
        // isWriteCurrentTimeOnChangedCasioANotWReqNot flag is set. Handle 2 with data 2 writes the
        // local time information. Handle 7 writes the virtual server feature whatever the data
        // byte is. Every other pair is only logged: for example, handle 2 with data 3, or handle 5
        // with any data.
        @Override
        public void onChangedCasioANotWReqNot(int aServiceHandle, byte aData) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer#onChangedCasioANotWReqNot() serviceId=" + aServiceHandle + ", requestType=" + aData);
            switch (aServiceHandle) {
                case 2:
                    switch (aData) {
                        case 1:
                            // getDeviceType can return null here, so the check on the next line
                            // skips the time write instead of calling a method on a missing type.
                            CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();

                            if ((null != deviceType) && (deviceType.isWriteCurrentTimeOnChangedCasioANotWReqNot())) {
                                requestWriteCctsCt();
                            }
                            break;

                        case 2:
                            requestWriteCctsLti();
                            break;

                        default:
                            break;
                    }
                    break;

                case 7:
                    requestWriteCvssCvsf();
                    break;

                default:
                    break;
            }
        }

        // The three write-result callbacks below do nothing; they exist only because the listener
        // interface declares them.
        @Override
        public void onWriteCasioANotWReqNotCcc(int aServiceHandle, boolean aSucceed) {
            // nop
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(int aServiceHandle, boolean aSucceed) {
            // nop
        }

        @Override
        public void onWriteCasioVirtualServerFeature(int aFeature) {
            // nop
        }
    };

    /**
     * Listener on the watch features service. It keeps the latest watch condition, restarts a
     * receive chain when the condition changes after configuration, and answers service-discovery
     * and connection-check notifications.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mCasioWatchFeaturesServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onReadWatchCondition(int aServiceHandle, byte[] aValue) {
            // Only reads from service handle 0 replace the stored condition; reads reported for
            // other handles are ignored.
            if (aServiceHandle == 0) {
                setWatchConditionValue(aValue);
            }
        }

        @Override
        public void onChangedWatchCondition(byte[] aValue) {
            // Stored before the chain is chosen, because the receive methods below call
            // isWatchConditionHasLogDataStatus and must see this new value.
            setWatchConditionValue(aValue);

            // Before onFinishedConfiguration runs, a change is only recorded, and the first chain
            // is started there. The order here differs from onFinishedConfiguration: QW3475 is
            // checked first and QW3515 last, and the QW3599 flag is not consulted at all.
            if (mIsFinishedConfiguration) {
                CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();

                if (deviceType.isStartQW3475LogReceiveOnConnected()) {
                    // Passing false means no CEP write follows the log receive; the kinds value -1
                    // is then never read.
                    startReceiveWatchDataForQW3475(false, -1);
                } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
                    startReceiveLapDataForQW5618();
                } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
                    startDiveDataReceive(false);
                } else if (deviceType.isStartQW5641LogReceiveOnConnected()) {
                    startReceiveLapDataForQW5641();
                } else if (deviceType.isStartQW3515LogReceiveOnConnected()) {
                    // With kinds -1, startWriteLLEDataForQW3515 never enters its 13/14 branch, so
                    // no LLE write happens. Trace: log receive, then
                    // startWriteLLEDataForQW3515(true, -1, false), then lifelog receive or
                    // broadcast.
                    startReceiveLogDataForQW3515(true, true, -1, false);
                }
            }
        }

        @Override
        public void onChangedServiceDiscoveryManager(byte aState) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer.onChangedServiceDiscoveryManager() command=" + aState);
            // Only state 2 acts, and other states are only logged. For state 2 the device type
            // chooses between asking the client to create a bond and writing the link-loss alert
            // level. A null type is logged and nothing is written.
            if (aState == 2) {
                CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "ConnectWatchClient.bondStateChanged() deviceType=null");
                    return;
                } else if (deviceType.isPairingInsteadOfLlsAl()) {
                    //LLSを挟まずALNALになる機種は、こちらを通る
                    mConnectWatchClient.createBond();
                } else {
                    requestWriteLlsAl();
                }
            }
        }

        @Override
        public void onChangedConnectionCheck(byte aCommand) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer onChangedConnectionCheck() command=" + aCommand);
            // Command 0 is answered by writing connection-check command 1; any other command is
            // only logged.
            if (aCommand == 0) {
                requestWriteCc((byte) 1);
            }
        }
    };

    private final GattClientService mGattClientService;
    /**
     * Supplies the device type and connection state, and every remote service or server this class
     * uses. The request methods look their service up here on each call instead of using the two
     * service fields.
     */
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * The remote service for communicate with the watch.
     */
    private final RemoteCasioVirtualServerService mCasioVirtualServerService;
    /**
     * The remote service for communicate with the watch.
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /**
     * The CASIO current time type for a rewrite.
     */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;
    /**
     * The flag for DST state of HT client.
     */
    private boolean mDstStateHTDstOn;

    /**
     * The watch condition value of the connected watch.
     */
    private byte[] mWatchConditionValue = null;

    /**
     * Set to true only in onFinishedConfiguration and never reset in this class; it gates the
     * chain restart in onChangedWatchCondition.
     */
    private boolean mIsFinishedConfiguration = false;

    /**
     * The BluetoothService of arguments is linked.
     */
    public BleConfigurationServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient) {
        // Either service may be null. In that case its listener is not registered and close()
        // skips it. The services are kept in final fields so close() removes each listener from
        // the same instance it was added to.
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer");
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;

        RemoteCasioVirtualServerService casioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
        mCasioVirtualServerService = casioVirtualServerService;
        if (casioVirtualServerService == null) {
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
        } else {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }

        RemoteCasioWatchFeaturesService casioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioWatchFeaturesService = casioWatchFeaturesService;
        if (casioWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioWatchFeaturesService is null.");
        } else {
            mCasioWatchFeaturesService.addListener(mCasioWatchFeaturesServiceListener);
        }
    }

    @Override
    public void close() {
        // Removes only the two listeners added in the constructor. Listeners added by the chain
        // methods remove themselves from their own completion callbacks.
        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }

        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mCasioWatchFeaturesServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aType, int aConnectionKinds) {
        // The first matching flag wins, in the order QW3515, QW3475, QW5618, Dive, QW5641, QW3599.
        // QW3515 runs for any kind, and QW3475 always runs its Basic-setting step. QW5618, Dive
        // and QW5641 act only for kinds 9, 10, 13 or 14, and QW3599 only for kinds 0 or 1.
        // Example: a QW5618 device with kinds 13 sends the schedule timer and then receives laps;
        // with kinds 0 it does nothing.
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer onFinishedConfiguration() kinds of connection=" + aConnectionKinds);
        mIsFinishedConfiguration = true;
        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();

        // The real kinds value is passed so the LLE stage can choose the satellite-data write for
        // 13 or 14. aOnConfiguration true is forwarded to every WatchDataWriter in the chain.
        if (deviceType.isStartQW3515LogReceiveOnConnected()) {
            // QW3515のログデータを受信する
            startReceiveLogDataForQW3515(true, true, aConnectionKinds, true);
        } else if (deviceType.isStartQW3475LogReceiveOnConnected()) {
            boolean isNeedCallStartReceiveExerciseDataForQW3475;
            // The boolean only decides whether exercise receiving follows the Basic-setting step,
            // which runs for any kind. Example: kinds 128 rewrites and then receives, while kinds
            // 11 rewrites and stops.
            if ((aConnectionKinds == 9) ||
                    (aConnectionKinds == 10) ||
                    (aConnectionKinds == 13) ||
                    (aConnectionKinds == 14) ||
                    (aConnectionKinds == 128)) {
                isNeedCallStartReceiveExerciseDataForQW3475 = true;
            } else {
                isNeedCallStartReceiveExerciseDataForQW3475 = false;
            }
            // QW3475のデータを受信する（アクティビティ／GPS／コンボイ）
            startRewriteSettingForBasicForQW3475(aConnectionKinds, isNeedCallStartReceiveExerciseDataForQW3475);
        } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
            if ((aConnectionKinds == 9) ||
                    (aConnectionKinds == 10) ||
                    (aConnectionKinds == 13) ||
                    (aConnectionKinds == 14)) {
                // QW5618のログデータを受信する( スケジュールタイマー)
                startSendScheduleTimerForQW5618();
            }
        } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
            if ((aConnectionKinds == 9) ||
                    (aConnectionKinds == 10) ||
                    (aConnectionKinds == 13) ||
                    (aConnectionKinds == 14)) {
                // ダイブログデータを受信する
                startDiveDataReceive(true);
            }
        } else if (deviceType.isStartQW5641LogReceiveOnConnected()) {
            if ((aConnectionKinds == 9) ||
                    (aConnectionKinds == 10) ||
                    (aConnectionKinds == 13) ||
                    (aConnectionKinds == 14)) {
                // QW5641のデータを受信する（アクティビティ／トレーニング）
                startReceiveExerciseDataForQW5641();
            }
        } else if (deviceType.isStartQW3599LogReceiveOnConnected()) {
            if ((aConnectionKinds == 0) ||
                    (aConnectionKinds == 1)) {
                // QW3599のデータを受信する（アクティビティ／ダイブ）
                startReceiveDiveDataDataForQW3599();
            }
        }
    }

    private void setWatchConditionValue(byte[] aValue) {
        // Keeps a copy made with Arrays.copyOf, so later changes to the caller's array do not
        // alter the stored condition.
        mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
    }

    /**
     * The watch has log data status.
     */
    public boolean isWatchConditionHasLogDataStatus() {
        // The stored array goes to the static helper unchanged, so it is still null if no
        // condition has been read or notified yet.
        boolean ret = RemoteCasioWatchFeaturesService.isWatchConditionHasLogDataStatus(mWatchConditionValue);
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer isWatchConditionHasLogDataStatus() ret=" + ret + ", value=" + CasioLibUtil.toHexString(mWatchConditionValue));
        return ret;
    }

    /**
     * The watch has lifelog data status.
     */
    private boolean isWatchConditionHasLifelogDataStatus() {
        // Used only by startReceiveLifelogDataForQW3515 to decide between lifelog receiving and
        // the notification broadcast.
        boolean ret = RemoteCasioWatchFeaturesService.isWatchConditionHasLifelogDataStatus(mWatchConditionValue);
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer isWatchConditionHasLifeLogDataStatus() ret=" + ret + ", value=" + CasioLibUtil.toHexString(mWatchConditionValue));
        return ret;
    }

    /**
     * Set type of CASIO current time.
     */
    public void setCurrentTimeDst(boolean aIsCurrentTimeDst) {
        // Replaces the initial AUTO type with DST_ON or DST_OFF; nothing in this class sets AUTO
        // again. The value takes effect on the next requestWriteCctsCt.
        mCurrentTimeType = aIsCurrentTimeDst ? RemoteCasioCurrentTimeService.CurrentTimeType.DST_ON : RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF;
    }

    /**
     * Set type DST state.
     */
    public void setDstStateHTDstOn(boolean aDstState) {
        // Read only by requestWriteCctsCt, which passes it with the time type to writeCurrentTime.
        mDstStateHTDstOn = aDstState;
    }

    /**
     * Sends a request to rewrite the CASIO Virtual Server Feature.
     */
    private void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        // Fetched from the client on every call rather than taken from mCasioVirtualServerService.
        // A missing service is logged and the request is dropped.
        RemoteCasioVirtualServerService casioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();

        if (casioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }

        casioVirtualServerService.writeCasioVirtualServerFeature();
    }

    /**
     * Sends a request to rewrite the local time information.
     */
    private void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        // A missing current time service is logged at debug level and no write is made.
        RemoteCasioCurrentTimeService casioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();

        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        casioCurrentTimeService.writeLocalTimeInformation();
    }

    /**
     * Sends a request to rewrite current time.
     */
    public void requestWriteCctsCt() {
        // Public, so code outside this class can also force a time write with the stored type and
        // DST flag.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt() CurrentTimeType=" + mCurrentTimeType + ", mDstStateHTDstOn=" + mDstStateHTDstOn);
        RemoteCasioCurrentTimeService casioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();

        if (casioCurrentTimeService == null) {
            Log.e(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        // The byte 1 and int 2 are fixed for every call; only the time type and DST flag vary.
        casioCurrentTimeService.writeCurrentTime((byte) 1, 2, mCurrentTimeType, mDstStateHTDstOn);
    }

    /**
     * Sends a request to rewrite the alert level.
     */
    private void requestWriteLlsAl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAl()");
        // Called from onChangedServiceDiscoveryManager for devices that do not pair in place of
        // this write.
        RemoteLinkLossService linkLossService = mConnectWatchClient.getLinkLossService();

        if (linkLossService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
            return;
        }

        // Always writes MILD_ALERT; no other level is written from this class.
        linkLossService.writeAlertLevel(BleConstants.AlertLevel.MILD_ALERT);
    }

    /**
     * Sends a request to rewrite the CASIO Connection Check.
     */
    private void requestWriteCc(byte aConnectionCheckCommand) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCc() command=" + aConnectionCheckCommand);
        // The only caller passes command 1 in reply to connection-check command 0.
        RemoteCasioWatchFeaturesService casioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();

        if (casioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            return;
        }

        casioWatchFeaturesService.writeCasioConnectionCheck(aConnectionCheckCommand);
    }

    // ***********************************************************************************************************
    // QW3515用
    // ***********************************************************************************************************

    /**
     * QW3515のログデータを受信する。
     */
    private void startReceiveLogDataForQW3515(boolean aStartWriteLLEData, boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // ログデータを受信する
        if (isWatchConditionHasLogDataStatus()) {
            // Read once into a final local, so the finish callback stops SD-card output only when
            // this call started it, even if the config changes meanwhile.
            final boolean outputSdcard = CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog;
            if (outputSdcard) {
                Log.startSdcardOutput(mGattClientService, "qw3515_log_data_");
            }

            // The receiver's onFinish decides the next step, and aSucceed is only logged. LLE
            // writing follows when it was requested and the link is still CONNECTED; otherwise the
            // notification broadcast is sent.
            new WatchDataForQW3515LogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForQW3515LogReceiver.IOnFinishListener() {
                @Override
                public void onFinish(boolean aSucceed) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveWatchDataForQW3475() onFinish success=" + aSucceed);
                    if (outputSdcard) {
                        Log.stopSdcardOutput(mGattClientService);
                    }
                    if (aStartWriteLLEData && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                        startWriteLLEDataForQW3515(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
                    } else {
                        sendNotificationBroadcast();
                    }
                }
            }, true).loadActAndGpsLog();
        } else if (aStartWriteLLEData) {
            // With no log data the receive is skipped and the LLE stage starts at once. When
            // aStartWriteLLEData is false and there is no log data, the method does nothing, not
            // even the broadcast.
            startWriteLLEDataForQW3515(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
        }
    }

    private void startWriteLLEDataForQW3515(boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // Satellite data is written only when the device flag is set and the kinds value is 13 or
        // 14. Example: kinds 9 on a flagged device goes straight to lifelog receiving or the
        // broadcast.
        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        if (deviceType.isStartQW3515WriteLLEDataOnConnected()) {
            // LLEデータの優先順位に従って書き込む
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startWriteLLEDataForQW3515() aWfsBlefKindsOfConnection=" + aWfsBlefKindsOfConnection);
            if ((aWfsBlefKindsOfConnection == 13) ||
                    (aWfsBlefKindsOfConnection == 14)) {
                writeGPSLLEData(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
            } else {
                if (aStartReceiveLifeLogData) {
                    startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                } else {
                    sendNotificationBroadcast();
                }
            }
        } else {
            if (aStartReceiveLifeLogData) {
                startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
            } else {
                sendNotificationBroadcast();
            }
        }
    }

    private void writeGPSLLEData(boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // First step of a five-step write chain: GPS, QZSS, GALILEO, GLONASS, then BeiDou. On
        // success each step starts the next. On failure the rest is skipped and the chain moves to
        // lifelog receiving or the broadcast. If the link is no longer CONNECTED, the chain ends
        // with no further call.
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer writeGPSLLEData() onFinish aSucceed=" + aSucceed);
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    if (aSucceed) {
                        writeQZSSLLEData(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
                    } else {
                        if (aStartReceiveLifeLogData) {
                            startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                        } else {
                            sendNotificationBroadcast();
                        }
                    }
                }
            }

        }, aOnConfiguration).writeGPSLLEData();
    }

    private void writeQZSSLLEData(boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // Same pattern as writeGPSLLEData: on success writeGALILEOLLEData runs, and on failure the
        // chain moves to lifelog receiving or the broadcast.
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer writeQZSSLLEData() onFinish aSucceed=" + aSucceed);
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    if (aSucceed) {
                        writeGALILEOLLEData(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
                    } else {
                        if (aStartReceiveLifeLogData) {
                            startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                        } else {
                            sendNotificationBroadcast();
                        }
                    }
                }
            }

        }, aOnConfiguration).writeQZSSLLEData();
    }

    private void writeGALILEOLLEData(boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // Same pattern: on success writeGLONASSLLEData runs, and on failure the chain moves to
        // lifelog receiving or the broadcast.
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer writeGALILEOLLEData() onFinish aSucceed=" + aSucceed);
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    if (aSucceed) {
                        writeGLONASSLLEData(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
                    } else {
                        if (aStartReceiveLifeLogData) {
                            startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                        } else {
                            sendNotificationBroadcast();
                        }
                    }
                }
            }

        }, aOnConfiguration).writeGALILEOLLEData();
    }

    private void writeGLONASSLLEData(boolean aStartReceiveLifeLogData, int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // Same pattern: on success the final BeiDou write runs, and on failure the chain moves to
        // lifelog receiving or the broadcast.
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer writeGLONASSLLEData() onFinish aSucceed=" + aSucceed);
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    if (aSucceed) {
                        writeBeiDouLLEData(aStartReceiveLifeLogData, aWfsBlefKindsOfConnection, aOnConfiguration);
                    } else {
                        if (aStartReceiveLifeLogData) {
                            startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                        } else {
                            sendNotificationBroadcast();
                        }
                    }
                }
            }

        }, aOnConfiguration).writeGLONASSLLEData();
    }

    private void writeBeiDouLLEData(final boolean aStartReceiveLifeLogData, final int aWfsBlefKindsOfConnection, boolean aOnConfiguration) {
        // Last write step, and its aSucceed is only logged. Unlike the earlier steps, a lost
        // connection here still leads to sendNotificationBroadcast, because the CONNECTED check is
        // part of the lifelog condition.
        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer writeBeiDouLLEData() onFinish aSucceed=" + aSucceed);
                if (aStartReceiveLifeLogData && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    startReceiveLifelogDataForQW3515(aWfsBlefKindsOfConnection);
                } else {
                    sendNotificationBroadcast();
                }
            }

        }, aOnConfiguration).writeBeiDouLLEData();
    }

    private void startReceiveLifelogDataForQW3515(final int aWfsBlefKindsOfConnection) {
        // The broadcast is sent only when the watch reports no lifelog data. When lifelog is
        // received, its onFinish only logs the result and sends nothing.
        if (isWatchConditionHasLifelogDataStatus()) {
            new WatchDataForQW3515LifelogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForQW3515LifelogReceiver.IOnFinishListener() {
                @Override
                public void onFinish(boolean aSucceed) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLifelogDataForQW3515() onFinish success=" + aSucceed);
                }
            }).loadLifelog();
        } else {
            sendNotificationBroadcast();
        }
    }

    // ***********************************************************************************************************
    // QW3475用
    // ***********************************************************************************************************

    /**
     * Bスタ系でActivity/GPSのBasic設定書き換えor無効区間フラグ書き換えを行う。
     */
    private void startRewriteSettingForBasicForQW3475(int aKinds, final boolean isNeedCallStartReceiveExerciseDataForQW3475) {
        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // Only the five listed device types read and possibly rewrite the Basic setting. Any other
        // type goes straight to exercise receiving when that was requested.
        if ((deviceType == CasioLibUtil.DeviceType.GBD_100) ||
                (deviceType == CasioLibUtil.DeviceType.GBX_100) ||
                (deviceType == CasioLibUtil.DeviceType.GBD_200) ||
                (deviceType == CasioLibUtil.DeviceType.GBD_300) ||
                (deviceType == CasioLibUtil.DeviceType.GDG_B100)) {
            final int connectionKinds = aKinds;
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            // Without the features service the method returns, and exercise receiving is skipped
            // even when requested.
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startRewriteSettingForBasicForQW3475() not found CASIO Watch Features Service.");
                return;
            }
            // One-shot listener, registered before the read so the read result cannot arrive
            // unheard. When handle 0 and updateBasicInvalidSleepStartTime returns true, the same
            // array given to the helper is written back, and the listener waits for the write
            // callback. Otherwise it removes itself and continues straight away.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadSettingForBasic(int aServiceHandle, byte[] aData) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startRewriteSettingForBasicForQW3475() onReadSettingForBasic value=" + CasioLibUtil.toHexString(aData));
                    boolean ret = (aServiceHandle == 0) ? RemoteCasioWatchFeaturesService.updateBasicInvalidSleepStartTime(aData) : false;
                    if (ret) {
                        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startRewriteSettingForBasicForQW3475() onReadSettingForBasic rewrite value=" + CasioLibUtil.toHexString(aData));
                        service.writeCasioSettingForBasic(aData);
                    } else {
                        service.removeListener(this);
                        if (isNeedCallStartReceiveExerciseDataForQW3475) {
                            startReceiveExerciseDataForQW3475(connectionKinds);
                        }
                    }
                }

                @Override
                public void onWriteSettingForBasic(int aServiceHandle) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startRewriteSettingForBasicForQW3475() onWriteSettingForBasic status=" + aServiceHandle);
                    // The write status is only logged; the chain continues whatever it was.
                    service.removeListener(this);
                    if (isNeedCallStartReceiveExerciseDataForQW3475) {
                        startReceiveExerciseDataForQW3475(connectionKinds);
                    }
                }
            });

            service.readCasioSettingForBasic();
        } else {
            if (isNeedCallStartReceiveExerciseDataForQW3475) {
                startReceiveExerciseDataForQW3475(aKinds);
            }
        }
    }

    /**
     * QW3475のデータを受信する（アクティビティ／GPS／コンボイ）。
     */
    private void startReceiveExerciseDataForQW3475(final int aKinds) {
        // Runs a convoy exercise transfer first, then the act-and-GPS log receive with CEP writing
        // enabled. A missing convoy server ends the chain here.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW3475() not found ConvoyDataReceiveServer.");
            return;
        }

        // The listener removes itself on the first exercise-finish callback. The log stage starts
        // only if the link is still CONNECTED.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String aWatchDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW3475() onFinish watchDataName=" + aWatchDataName);
                server.removeListener(this);
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    startReceiveWatchDataForQW3475(true, aKinds);
                }
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.EXERCISE_QW3475, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Same shape as the QW3515 log stage, but the follow-up is the CEP write. When
     * aStartWriteCEPData is false, only the log receive can happen.
     */
    private void startReceiveWatchDataForQW3475(boolean aStartWriteCEPData, int aKinds) {
        // ログデータを受信する
        if (isWatchConditionHasLogDataStatus()) {
            final boolean outputSdcard = CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog;
            if (outputSdcard) {
                Log.startSdcardOutput(mGattClientService, "qw3475_act_and_gps_");
            }

            final int connectionKinds = aKinds;
            new WatchDataForQW3475LogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForQW3475LogReceiver.IOnFinishListener() {
                @Override
                public void onFinish(boolean aSucceed) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveWatchDataForQW3475() onFinish success=" + aSucceed);
                    if (outputSdcard) {
                        Log.stopSdcardOutput(mGattClientService);
                    }
                    // aSucceed is only logged; the CEP write depends only on the request flag and
                    // the connection state.
                    if (aStartWriteCEPData && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                        startWriteCEPDataForQW3475(connectionKinds);
                    }
                }
            }, true).loadActAndGpsLog();
        } else if (aStartWriteCEPData) {
            startWriteCEPDataForQW3475(aKinds);
        }
    }

    private void startWriteCEPDataForQW3475(int aKinds) {
        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // CEP is written only when the device flag is set and the kinds value is 9, 10 or 128, or
        // 13 or 14 with isUpdateTimeAtOnce true. Example: kinds 13 with isUpdateTimeAtOnce false
        // writes nothing.
        if (deviceType.isStartQW3475WriteCEPDataOnConnected()) {
            boolean isUpdateTimeAtOnce = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect().isUpdateTimeAtOnce();
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startWriteCEPDataForQW3475() aWfsBlefKindsOfConnection=" + aKinds + ", isUpdateTimeAtOnce=" + isUpdateTimeAtOnce);
            if ((aKinds == 9) ||
                    (aKinds == 10) ||
                    (aKinds == 128) ||
                    (isUpdateTimeAtOnce && ((aKinds == 13) ||
                            (aKinds == 14)))) {
                // End of the QW3475 chain; the write result is only logged.
                new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
                    @Override
                    public void onFinish(boolean aSucceed) {
                        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startWriteCEPDataForQW3475() onFinish");
                    }

                }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
            }
        }
    }

    // ***********************************************************************************************************
    // QW5618用
    // ***********************************************************************************************************

    /**
     * Send Schedule timer data for QW5618.
     */
    private void startSendScheduleTimerForQW5618() {
        ScheduleTimerServer scheduleTimerServer = mConnectWatchClient.getScheduleTimerServer();
        // Without a schedule timer server the lap receive still runs, so the QW5618 chain is not
        // cut short.
        if (scheduleTimerServer == null) {
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startSendScheduleTimerForQW5618() not found ScheduleTimerServer.");

            // Without the timer server, go on with receiving lap data.
            startReceiveLapDataForQW5618();
            return;
        }

        // Registered before the request so the update event is not missed. It removes itself on
        // the first event, and the lap receive follows whether aResult is true or false.
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aResult) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() success=" + aResult);
                mGattClientService.removeOnExtraBleEventListener(this);
                startReceiveLapDataForQW5618();
            }
        });

        scheduleTimerServer.requestSendScheduleTimerData((byte) 1);
    }

    /**
     * Receive Lap data once for QW5618.
     */
    private void startReceiveLapDataForQW5618() {
        // Runs only when the watch condition reports log data; otherwise no listener is added and
        // no transfer starts.
        if (isWatchConditionHasLogDataStatus()) {
            final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
            if (server == null) {
                Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() not found ConvoyDataReceiveServer.");
                return;
            }

            // The finish listener only removes itself; nothing follows the lap transfer.
            server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
                @Override
                public void onFinishExerciseDataTrans(String watchDataName) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() onFinish watchDataName=" + watchDataName);
                    server.removeListener(this);
                }
            });

            server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP, ConvoyDataReceiveServer.TimeOutType.ABORT);
        }
    }

    // ***********************************************************************************************************
    // Dive用
    // ***********************************************************************************************************

    /**
     * Receive Dive data once.
     *
     * @param forceReceive Receive dive data regardless of state of watch condition value.
     */
    private void startDiveDataReceive(boolean forceReceive) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceived! forceReceive=" + forceReceive + " isWatchConditionHasLogDataStatus=" + isWatchConditionHasLogDataStatus());
        // forceReceive is true from onFinishedConfiguration and false from watch-condition
        // changes, so only the configuration path ignores the stored condition.
        if (forceReceive || isWatchConditionHasLogDataStatus()) {
            final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
            if (server == null) {
                Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() not found ConvoyDataReceiveServer.");
                return;
            }

            // Waits on the dive-specific finish callback rather than the exercise one used by the
            // other transfers.
            server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
                @Override
                public void onFinishDiveDataTrans(String watchDataName) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() onFinish watchDataName=" + watchDataName);
                    server.removeListener(this);
                }
            });

            server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE, ConvoyDataReceiveServer.TimeOutType.ABORT);
        }
    }

    // ***********************************************************************************************************
    // QW5641用
    // ***********************************************************************************************************

    /**
     * QW5641のデータを受信する（アクティビティ／トレーニング）。
     */
    private void startReceiveExerciseDataForQW5641() {
        // The exercise transfer starts without checking the watch condition; only the split stage
        // that follows checks it.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW5641() not found ConvoyDataReceiveServer.");
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String aWatchDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW5641() onFinish watchDataName=" + aWatchDataName);
                server.removeListener(this);
                // The split transfer follows only if the link is still CONNECTED when the exercise
                // transfer finishes.
                if (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    startReceiveLapDataForQW5641();
                }
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.EXERCISE_QW5641, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * QW5641のスプリットデータを受信する。
     */
    private void startReceiveLapDataForQW5641() {
        if (isWatchConditionHasLogDataStatus()) {
            final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
            if (server == null) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5641() not found ConvoyDataReceiveServer.");
                return;
            }

            // Waits on the split-finish callback and only removes itself; nothing follows.
            server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
                @Override
                public void onFinishSplitDataTrans(String aWatchDataName) {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5641() onFinish watchDataName=" + aWatchDataName);
                    server.removeListener(this);
                }
            });

            server.startDataTransfer(ConvoyDataReceiveServer.DataType.SPLIT_QW5641, ConvoyDataReceiveServer.TimeOutType.ABORT);
        }
    }

    // ***********************************************************************************************************
    // QW3599用
    // ***********************************************************************************************************

    /**
     * QW3599のデータを受信する（アクティビティ／ダイブ）。
     */
    private void startReceiveDiveDataDataForQW3599() {
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveDiveDataDataForQW3599() not found ConvoyDataReceiveServer.");
            return;
        }

        // Requests a DIVE_V2 transfer, and the listener removes itself on the exercise-finish
        // callback.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String aWatchDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveDiveDataDataForQW3599() onFinish watchDataName=" + aWatchDataName);
                server.removeListener(this);
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE_V2, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    private void sendNotificationBroadcast() {
        // Acts only while the client reports isDuringLLE; otherwise the method does nothing. It
        // marks notifications as pending and sets the start command status before broadcasting, so
        // these are in place when the broadcast is handled.
        if (mConnectWatchClient.isDuringLLE()) {
            // 通知を保留状態にし、通知の更新をbroadcastで要求する
            mConnectWatchClient.setPendingNotification(ConnectWatchClient.PendingNotificationType.ENABLE);
            NotificationManagerServer.setStartCommandStatus(NotificationManagerServer.StartCommandStatus.START);
            Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS");
            // setPackage limits delivery to receivers in this service's own package.
            intent.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(intent);
        }
    }
}

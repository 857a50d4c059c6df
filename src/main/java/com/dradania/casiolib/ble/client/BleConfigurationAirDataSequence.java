package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * エアデータ更新処理
 */
public class BleConfigurationAirDataSequence {
    /**
     * エアデータ転送処理が完了した際のコールバック I/F です。
     */
    public interface ISequenceCallback {
        /**
         * 情報転送完了時
         * @param success 処理結果
         */
        void onFinish(boolean success);
    }

    /**
     * エアデータが最新の状態か否かを確認した結果のコールバック I/F です。
     */
    public interface ICheckUpdateCallback {
        /**
         * エアデータ最新状態確認結果コールバック
         * @param result 要アップデートのエアデータ種別
         */
        void onFinish(final Set<AirData.Type> result);
    }

    /**
     * デバッグ用フラグ
     */
    static final boolean DEBUG = false;

    /**
     * SOTBとSTMの時間差
     */
    public static final long DIFF_SOTB_AND_STM_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * エアデータ送信前の待ち時間
     */
    private static final long WAIT_TIME_BEFORE_SEND_AIR_DATA = TimeUnit.SECONDS.toMillis(15);

    /**
     * 処理結果タイムアウト時間
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);

    /**
     * ユーザーへの問い合わせのタイムアウト時間
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * STMトランザクション開始前の待ち時間
     */
    private static final long WAIT_TIME_BEFORE_START_STM_TRANSACTION = TimeUnit.SECONDS.toMillis(5);

    /**
     * ウオッチの応答待ちの時間
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);

    /**
     * セクター完了確認でのウオッチの応答待ちの時間
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15);

    private static final long DEBUG_CALLBACK_DELAY = 10;

    /**
     * Message codes are shared by every group below and must stay unique, since one handler tells
     * them apart by value alone. They are not listed in numeric order.
     */
    private static final int MSG_FINISH_READ_VERSION_INFORMATION = 1;
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
    private static final int MSG_FINISH_WRITE_VERSION_INFORMATION = 14;
    private static final int MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION = 19;
    private static final int MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION = 36;
    private static final int MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION = 37;
    private static final int MSG_FINISH_READ_SETTING_FOR_BASIC = 38;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_BASIC = 39;
    private static final int MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR = 66;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR = 67;

    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;

    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;

    /**
     * Kept at 998 and 999, far above the other codes, so adding new codes will not collide with
     * the interrupt messages.
     */
    private static final int MSG_INTERRUPT_NORMAL = 998;
    private static final int MSG_INTERRUPT_ABNORMAL = 999;

    /*********************/
    /* DST　関係　*/
    /*********************/

    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 30;
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE = 31;
    private static final int MSG_FINISH_READ_DST_SETTING = 32;
    private static final int MSG_FINISH_WRITE_DST_SETTING = 33;
    private static final int MSG_FINISH_READ_CITY_NAME = 34;
    private static final int MSG_FINISH_WRITE_CITY_NAME = 35;

    /*********************/
    /* 設定 関係　*/
    /*********************/

    private static final int MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR = 48;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR = 49;
    private static final int MSG_FINISH_READ_TIMER_NAME = 50;
    private static final int MSG_FINISH_WRITE_TIMER_NAME = 51;
    private static final int MSG_FINISH_READ_SETTING_FOR_EXERCISE = 52;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_EXERCISE = 53;
    private static final int MSG_FINISH_READ_TIDE_DATA = 54;
    private static final int MSG_FINISH_WRITE_TIDE_DATA = 55;
    private static final int MSG_FINISH_READ_REMINDER_NAME = 56;
    private static final int MSG_FINISH_WRITE_REMINDER_NAME = 57;
    private static final int MSG_FINISH_READ_SETTING_FOR_REMINDER = 58;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_REMINDER = 59;
    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE = 60;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE = 61;
    private static final int MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT = 62;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT = 63;
    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT = 64;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT = 65;
    private static final int MSG_FINISH_READ_NOTIFICATION_MANAGER = 70;
    private static final int MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD = 68;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD = 69;
    private static final int MSG_FINISH_WRITE_NOTIFICATION_MANAGER = 71;
    private static final int MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE = 72;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE = 73;
    private static final int MSG_FINISH_READ_SETTING_FOR_USER_PROFILE = 74;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE = 75;
    private static final int MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT = 76;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT = 77;
    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2 = 78;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2 = 79;
    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_3 = 80;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_3 = 81;
    private static final int MSG_FINISH_READ_SETTING_FOR_TMR = 44;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_TMR = 45;
    private static final int MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME = 46;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME = 47;
    private static final int MSG_FINISH_READ_SETTING_FOR_ALM = 42;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_ALM = 43;
    private static final int MSG_FINISH_READ_SETTING_FOR_SENSOR = 40;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_SENSOR = 41;

    /*********************/
    /* DRSP 関係　*/
    /*********************/
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 100;

    /*********************/
    /* Convoy 関係　*/
    /*********************/
    private static final int MSG_CHANGED_CONVOY_START_STATE = 107;
    /**
     * The Convoy change notifications occupy 107 to 111.
     */
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 108;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 109;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 110;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 111;

    /*********************/
    /* User相手の関係　*/
    /*********************/
    /**
     * ユーザーへの問い合わせのタイムアウト
     */
    private static final int MSG_USER_REQUEST_TIMEOUT = 112;
    /**
     * ユーザーがエアデータ更新を選択
     */
    private static final int MSG_USER_AIR_DATA_UPDATE = 113;
    /**
     * ユーザーがエアデータ更新をしないを選択
     */
    private static final int MSG_USER_AIR_DATA_NOT_UPDATE = 114;
    /**
     * ユーザーからのエアデータ更新キャンセル要求
     */
    private static final int MSG_USER_AIR_DATA_CANCEL_REQUEST = 115;

    /**
     * 116 to 118 continue the sequence after the user messages 112 to 115.
     */
    private static final int MSG_GET_REWRITE_STEP_COUNT_DATA = 116;
    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE = 117;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE = 118;
    /**
     * DRSP書込要求
     */
    private static final int MSG_REQUEST_WRITE_DRSP = 119;
    /**
     * STMのトランザクション開始リクエスト要求
     */
    private static final int MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION = 120;

    /**
     * The DRSP change notifications use 100 to 106, with 120 defined separately above.
     */
    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 101;
    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 103;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 105;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 104;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 106;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 102;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final ISequenceCallback mCallback;
    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateAskResult(BluetoothDevice aDevice, AirData.Type aAirDataType, boolean aResult) {
            logAirUpdate(LogKind.DEBUG, null, aAirDataType, "onAirDataUpdateAskResult() device=" + aDevice + ", type=" + aAirDataType + ", update=" + aResult);
            // Answers for any other device are dropped, so one watch's answer never drives this
            // watch's sequence.
            if (mWatchInfo.getDevice().equals(aDevice)) {
                // The volatile handler is copied once, so the null check and the send act on the
                // same instance even if another thread clears the field in between.
                Handler lHandler = mCurrentHandler;
                if (lHandler != null) {
                    // The air data type travels as the message's obj, so the handler can tell
                    // which type the user answered for.
                    lHandler.sendMessage(lHandler.obtainMessage(aResult ? MSG_USER_AIR_DATA_UPDATE : MSG_USER_AIR_DATA_NOT_UPDATE, aAirDataType));
                }
            }
        }

        @Override
        public void onAirDataUpdateForSTMAskResult(final BluetoothDevice aDevice, final boolean aResult) {
            logAirUpdate(LogKind.DEBUG, null, null, "onAirDataUpdateForSTMAskResult() device=" + aDevice + ", update=" + aResult);
            // Answers for any other device are dropped here as well.
            if (mWatchInfo.getDevice().equals(aDevice)) {
                Handler lHandler = mCurrentHandler;
                if (lHandler != null) {
                    if(aResult){
                        // Accepting the STM update delays MSG_REQUEST_WRITE_DRSP by
                        // WAIT_TIME_BEFORE_START_STM_TRANSACTION (5 s, 5000 ms). Declining sends
                        // the same message at once, so both answers reach the DRSP write step and
                        // differ only in timing.
                        lHandler.sendEmptyMessageDelayed(MSG_REQUEST_WRITE_DRSP, WAIT_TIME_BEFORE_START_STM_TRANSACTION);
                    }else{
                        lHandler.sendEmptyMessage(MSG_REQUEST_WRITE_DRSP);
                    }
                }
            }
        }

        @Override
        public void onAirDataUpdateCancelRequest(final BluetoothDevice aDevice, final AirData.Type aAirDataType) {
            logAirUpdate(LogKind.DEBUG, null, aAirDataType, "onAirDataUpdateCancelRequest() device=" + aDevice + ", type=" + aAirDataType);
            // Cancel requests for other devices are ignored.
            if (mWatchInfo.getDevice().equals(aDevice)) {
                Handler lHandler = mCurrentHandler;
                if (lHandler != null) {
                    // The air data type is attached as obj so the handler knows which transfer to
                    // cancel.
                    lHandler.sendMessage(lHandler.obtainMessage(MSG_USER_AIR_DATA_CANCEL_REQUEST, aAirDataType));
                }
            }
        }
    };

    private final AirData mAirData;
    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;
    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
    private StmWatchSoftVersion mStmWatchSoftVersion = null;
    private StmWatchSoftSetting mStmWatchSoftSetting = null;
    private StmWatchSoftData mStmWatchSoftData = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;
    /**
     * Volatile, so a new reference written on one thread is seen by readers on another thread
     * without locking.
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;
    private NordicBleFirmVersion mNordicBleFirmVersion = null;
    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    private SwimFirmVersion mSwimFirmVersion = null;
    private SwimFirmSetting mSwimFirmSetting = null;
    private SwimFirmData mSwimFirmData = null;

    /**
     * Null whenever no sequence handler is active; user answers that arrive then are discarded.
     */
    private volatile Handler mCurrentHandler = null;
    /**
     * Volatile because the looper is stored on the calling thread and read again inside the load
     * callback.
     */
    private volatile Looper mHandlerThreadLooper;
    private final WatchDataSequenceResultInfo mResultInfo;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /**
     * -1 when the sequence was not started by a connection process, as in both check paths.
     */
    private final int mKindsOfConnection;
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Built without a connection: mConnectWatchClient and mWatchFeaturesService are null and the
     * kind is -1. Only paths that never touch the feature service may run on such an instance. The
     * result info is new and not registered with the analytics server.
     */
    public BleConfigurationAirDataSequence(GattClientService aBleService, WatchInfo aWatchInfo, ISequenceCallback aCallback) {
        mGattClientService = aBleService;
        mAirData = CasioLib.getInstance().getAirData();
        mConnectWatchClient = null;
        mWatchFeaturesService = null;
        mWatchInfo = aWatchInfo;
        mDeviceType = aWatchInfo.getDeviceType();
        mKindsOfConnection = -1;
        mCallback = aCallback;
        mResultInfo = new WatchDataSequenceResultInfo(aBleService, mDeviceType);
    }

    /**
     * Builds a sequence bound to a live connection; the watch info is looked up from the service
     * by the client's device.
     */
    public BleConfigurationAirDataSequence(GattClientService aBleService, ConnectWatchClient aClient, CasioLibUtil.DeviceType aDeviceType, int aKindsOfConnection, ISequenceCallback aCallback) {
        mGattClientService = aBleService;
        mAirData = CasioLib.getInstance().getAirData();
        mConnectWatchClient = aClient;
        mWatchFeaturesService = aClient.getCasioWatchFeaturesService();
        mWatchInfo = aBleService.getWatchInfo(aClient.getDevice());
        mDeviceType = aDeviceType;
        mKindsOfConnection = aKindsOfConnection;
        mCallback = aCallback;

        // Sequence results are kept on the analytics server per device.
        AnalyticsServer lAnalyticsServer = aBleService.getAnalyticsServer();

        // 既存の結果情報が無い場合は新規作成して登録する
        WatchDataSequenceResultInfo lResultInfo = lAnalyticsServer.getAirDataSequenceResultInfo(aClient.getDevice());
        // An existing result info for this device is reused, so results from several sequences on
        // the same watch collect in one object.
        if (lResultInfo == null) {
            lResultInfo = new WatchDataSequenceResultInfo(aBleService, mDeviceType);
            // Registered so that later sequences for this device find the same object.
            lAnalyticsServer.setAirDataSequenceResultInfo(aClient.getDevice(), lResultInfo);
        }
        mResultInfo = lResultInfo;
    }

    /**
     * エアデータ更新全体の結果を成功に設定
     */
    private void setAirDataUpdateCompletedAllResultSucceed() {
        logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultSucceed()");
        mAirDataUpdateCompletedAllResult = true;
    }

    /**
     * エアデータ更新全体の結果を失敗に設定
     */
    private void setAirDataUpdateCompletedAllResultFailed() {
        logAirUpdate(LogKind.DEBUG, null, null, "setAirDataUpdateCompletedAllResultFailed()");
        mAirDataUpdateCompletedAllResult = false;

    }

    /**
     * エアデータ更新全体の結果の取得
     * @return 成功の場合true、失敗の場合false
     */
    private boolean getAirDataUpdateCompletedAllResult() {
        return mAirDataUpdateCompletedAllResult;
    }
    /**
     * Starts as false, so the overall result counts as failed until
     * setAirDataUpdateCompletedAllResultSucceed() is called.
     */
    private boolean mAirDataUpdateCompletedAllResult = false;


    /**
     * エアデータの最新状態を確認
     * @param aGattClientService GattClientService
     * @param aDevice 確認対象のBluetoothDevice
     * @param aCallback 結果通知先
     */
    public static void checkUpdate(GattClientService aGattClientService, final BluetoothDevice aDevice, final ICheckUpdateCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, "1", null, "checkUpdate() aDevice=" + aDevice);
        ConnectWatchClient lClient = aGattClientService.getConnectWatchClient(aDevice);
        // The device must already have a ConnectWatchClient, because its device type is read
        // straight from it. No ISequenceCallback is passed and the connection kind is -1, since
        // only the version check runs.
        new BleConfigurationAirDataSequence(aGattClientService, lClient, lClient.getDeviceType(), -1, null).checkUpdate(aCallback);
    }

    /**
     * Each check gets its own handler thread, which onLoad stops again.
     */
    private void checkUpdate(final ICheckUpdateCallback aCallback) {
        // 起動
        HandlerThread lNewThread = new HandlerThread("configuration-airdata-checkupdate-handler");
        lNewThread.start();
        // getLooper() blocks until the new thread has prepared its looper, so the field is set
        // before loading starts.
        mHandlerThreadLooper = lNewThread.getLooper();
        // The listener is registered before the version read starts, so no feature-service event
        // from that read is missed.
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        loadOnlyVersionInformation(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aResult) {
                // Quitting the looper ends the thread started above; without this every check
                // would leave one thread running.
                mHandlerThreadLooper.quit();
                mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
                // aCallback must not be null. It receives the set of types that need updating,
                // possibly empty.
                aCallback.onFinish(checkUpdateAirDataTarget(aResult));
            }
        });
    }

    /**
     * 最新のエアデータかを確認
     * @param aGattClientService GattClientService
     * @param aWatchInfo 確認対象となるウオッチ情報
     * @param aCallback 結果通知先
     */
    public static void checkUpdateLatest(GattClientService aGattClientService, WatchInfo aWatchInfo, final ICheckUpdateCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, null, "checkUpdateLatest() aWatchInfo=" + aWatchInfo);
        new BleConfigurationAirDataSequence(aGattClientService, aWatchInfo, null).checkUpdateLatestInternal(aWatchInfo, aCallback);
    }

    private enum LogKind {
        DEBUG, WARNING;
    }

    /**
     * Receives the condition data gathered by a load, here used for the version-only check.
     */
    private interface IOnLoadConditionDataCallback {
        /**
         * @param aResult 読み込んだ状態情報
         */
        void onLoad(final ConditionDataInfo aResult);
    }

}

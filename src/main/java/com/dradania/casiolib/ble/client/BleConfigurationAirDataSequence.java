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
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import java.util.HashSet;
import com.dradania.casiolib.airdata.AirDataConfig;
import java.io.File;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import java.util.Arrays;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import android.content.Context;
import android.os.Message;
import com.dradania.casiolib.R;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import java.util.Calendar;
import android.os.SystemClock;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import java.util.List;
import android.text.TextUtils;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import jp.co.dradania.crc.CalcCrcApi;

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

    /**
     * callback interface.
     */
    private interface IOnWriteCallback {
        /**
         * Callback when completion of write process.
         *
         * @param aState Write state
         */
        void onWrite(WriteState aState);
    }

    /**
     * write state.
     * For check result finish.
     */
    private enum WriteState {

        /**
         * Write in progress
         */
        WRITING,

        /**
         * Completed
         */
        COMPLETED,

        /**
         * Canceled normally
         */
        CANCEL_NORMAL,

        /**
         * Canceled abnormally
         */
        CANCEL_ABNORMAL,

    }

    /**
     * Builds the update target set from the watch's remote value cache, so nothing is read from
     * the watch here. The callback fires before this method returns.
     */
    private void checkUpdateLatestInternal(final WatchInfo aInfo,
                                           final ICheckUpdateCallback aCallback) {

        final ConditionDataInfo conditionDataInfo = new ConditionDataInfo();
        conditionDataInfo.setVersionInformation(
                aInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        , BleConstants.GattUuid.CASIO_VERSION_INFORMATION));
        conditionDataInfo.setWatchCondition(
                aInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        , BleConstants.GattUuid.CASIO_WATCH_CONDITION));

        Set<AirData.Type> checkResult = checkUpdateAirDataTarget(conditionDataInfo);
        aCallback.onFinish(checkResult);
    }

    /**
     * Returns the set of AirData types that need an update; the set may be empty but is never
     * null. Each enabled type loads its files into the member fields, checks them, then nulls
     * those fields, so no loaded file is held after its check.
     */
    private Set<AirData.Type> checkUpdateAirDataTarget(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "1", null
                , "checkUpdateAirDataTarget() aInfo=" + aInfo + " mDeviceType=" + mDeviceType);

        Set<AirData.Type> result = new HashSet<>();
        // The result stays empty when the condition info or the device type is missing. It also
        // stays empty when the device type requires the watch soft flash check and the flash
        // reports not-erased. No files are loaded in these cases.
        if (aInfo == null || mDeviceType == null) {
            // no-op
        } else if (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT)) {
            // no-op
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                loadDstDataFiles();

                if (checkUpdateDstData(aInfo)) {
                    result.add(AirData.Type.DST_INFO);
                }
                // clear files
                mDstIdVersion = null;
                mDstIdSetting = null;
                mDstIdData = null;
            }

            // SOTB watch soft and regular watch soft exclude each other, so only one of them is
            // checked for a device type.
            if (mDeviceType.isUseSotbWatchSoft()) {
                if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                    loadSotbWatchSoftFiles();

                    if (checkUpdateSotbWatchSoft(aInfo)) {
                        result.add(AirData.Type.SOTB_WATCH_SOFT);
                    }
                    // clear files
                    mSotbWatchSoftVersion = null;
                    mSotbWatchSoftSetting = null;
                }
            } else {
                if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                    loadWatchSoftFiles(aInfo);

                    if (checkUpdateWatchSoft(aInfo)) {
                        result.add(AirData.Type.WATCH_SOFT);
                    }
                    // clear files
                    mWatchSoftVersion = null;
                    mWatchSoftSetting = null;
                    mWatchSoftData = null;
                }
            }

            // STM watch soft is checked apart from the watch soft branch above, so one device type
            // can report both.
            if (mDeviceType.isUseStmWatchSoft()) {
                if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
                    loadStmWatchSoftFiles();

                    if (checkUpdateStmWatchSoft(aInfo)) {
                        result.add(AirData.Type.STM_WATCH_SOFT);
                    }
                    // clear files
                    mStmWatchSoftVersion = null;
                    mStmWatchSoftSetting = null;
                }
            }

            // Nordic BLE firmware takes the place of the regular BLE firmware check, so only one
            // of the two is ever checked.
            if (mDeviceType.isUseNordicBleFirmAirData()) {
                if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                    loadNordicBleFirmFiles();

                    // This check returns an object rather than a boolean, and any non-null result
                    // counts as an update.
                    if (checkUpdateNordicBleFirm(aInfo) != null) {
                        result.add(AirData.Type.NORDIC_BLE_FIRM);
                    }
                    // clear files
                    mNordicBleFirmVersion = null;
                    mNordicBleFirmSetting = null;
                }
            } else {
                if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                    loadBleFirmFiles();

                    // This stays false when the BLE firm setting file did not load, and the check
                    // then runs as if the flag were not set.
                    boolean isWriteBeforeWatchSoft = false;
                    if (mBleFirmSetting != null) {
                        isWriteBeforeWatchSoft = mBleFirmSetting.isWriteBeforeWatchSoft();
                    }
                    if (checkUpdateBleFirm(aInfo, isWriteBeforeWatchSoft)) {
                        result.add(AirData.Type.BLE_FIRM);
                    }
                    // clear files
                    mBleFirmVersion = null;
                    mBleFirmSetting = null;
                    mBleFirmData = null;
                }
            }

            // Map, Sony, Casio and swim firmware are gated only by the per-device-type enable
            // check.
            if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                loadGpsMapFiles();

                if (checkUpdateGpsMap(aInfo)) {
                    result.add(AirData.Type.MAP);
                }

                // clear files
                mMapVersion = null;
                mMapSetting = null;
                mMapData = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
                loadSonyFirmFiles();

                if (checkUpdateSonyFirm(aInfo)) {
                    result.add(AirData.Type.SONY_FIRM);
                }

                // clear files
                mSonyFirmVersion = null;
                mSonyFirmSetting = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
                loadCasioFirmFiles();

                if (checkUpdateCasioFirm(aInfo)) {
                    result.add(AirData.Type.CASIO_FIRM);
                }

                // clear files
                mCasioFirmVersion = null;
                mCasioFirmSetting = null;
                mCasioFirmData = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
                loadSwimFirmFiles();

                if (checkUpdateSwimFirm(aInfo)) {
                    result.add(AirData.Type.SWIM_FIRM);
                }

                // clear files
                mSwimFirmVersion = null;
                mSwimFirmSetting = null;
                mSwimFirmData = null;
            }
        }
        return result;
    }

    /**
     * Starts the update Air Data process.
     * Calls onFinish(false) if CASIO Watch Features Service is not found.
     */
    public void updateAirData() {
        // Both public entry points end with onFinish(false) before requesting a token. For a watch
        // without this service, no token, thread or listener is created.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null
                    , "updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }
        logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() post");
        // The work runs only once the connection client hands over a process token. The token is
        // stored so the later steps run under it.
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() run");
                        mConnectionProcessToken = aToken;
                        setAirDataUpdateCompletedAllResultSucceed();

                        // start() must come before getLooper(). HandlerThread.getLooper returns
                        // null for a thread that has not started, and otherwise blocks until the
                        // looper is ready.
                        HandlerThread handlerThread =
                                new HandlerThread("configuration-airdata-handler");
                        handlerThread.start();
                        mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                        // Both listeners are registered before the first condition data load, so
                        // the responses to that load reach this instance.
                        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                        // Connection kind 128 first runs the reconnect-after-BLE-update process.
                        // Only a COMPLETED state goes on to load condition data; any other state
                        // ends with finish(false).
                        if (mKindsOfConnection == 128) {
                            // データ情報更新処理実行
                            logAirUpdate(LogKind.DEBUG, "24-2", AirData.Type.NORDIC_BLE_FIRM, "Reconnect after ble update");
                            runReconnectAfterBleUpdateFinishProcess(new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    if (aState == WriteState.COMPLETED) {
                                        loadConditionData(new IOnLoadConditionDataCallback() {
                                            @Override
                                            public void onLoad(ConditionDataInfo aInfo) {
                                                // This is the same guard as in
                                                // checkUpdateAirDataTarget: stop without writing if
                                                // the load failed or the flash reports not-erased on
                                                // a device type that needs that check.
                                                if (aInfo == null
                                                        || (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                                                        && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT))) {
                                                    // no-op.
                                                    finish(false);
                                                } else {
                                                    // updateDstData loads condition data again itself,
                                                    // so the info loaded here only feeds the guard
                                                    // above.
                                                    updateDstData();
                                                }
                                            }
                                        });
                                    } else {
                                        finish(false);
                                    }
                                }
                            });
                        } else {
                            // データ情報更新処理実行
                            loadConditionData(new IOnLoadConditionDataCallback() {
                                @Override
                                public void onLoad(ConditionDataInfo aInfo) {
                                    // This is the same guard as on the kind-128 path.
                                    if (aInfo == null
                                            || (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                                            && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT))) {
                                        // no-op.
                                        finish(false);
                                    } else {
                                        updateDstData();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * run foreground only task of the update Air Data process.
     */
    private void setRunUpdateAirDataOnForegroundTask(ConditionDataInfo aBeforeInfo) {
        // Continues the sequence after the DST stage in a fresh instance, under the
        // foreground-only token type.
        logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() post");
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() run");
                        // new instance.
                        BleConfigurationAirDataSequence mClone = new BleConfigurationAirDataSequence(
                                mGattClientService
                                , mConnectWatchClient
                                , mDeviceType
                                , mKindsOfConnection
                                , new ISequenceCallback() {
                            // The clone's result is dropped here. This instance's mCallback is
                            // never called from the clone.
                            @Override
                            public void onFinish(boolean aNotify) {
                                // nop
                            }
                        });
                        mClone.mConnectionProcessToken = aToken;

                        HandlerThread handlerThread = new HandlerThread(
                                "configuration-airdata-handler");
                        handlerThread.start();
                        // The clone gets its own worker thread and listener registrations,
                        // separate from those of this instance.
                        mClone.mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mClone.mGattClientService.addAirDataUserInterface(mClone.mAirDataUserInterface);
                        // The listeners are registered before nextFromDstData, which continues
                        // with aBeforeInfo.
                        mClone.mWatchFeaturesService.addListener(mClone.mWatchFeatureServiceListener);

                        // データ情報更新処理実行
                        mClone.nextFromDstData(aBeforeInfo);
                    }
                });
    }

    /**
     * Write Watch setting data set on App.
     */
    public void writeWatchSetting() {
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null
                    , "writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // Only connection kind 5 writes the watch setting. Any other kind resets the stored limit
        // to 0, so a later kind-5 connection finds a 0 limit and does not write.
        if (mKindsOfConnection != 5) {
            logAirUpdate(LogKind.DEBUG, null, null
                    , "writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }

        long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
        long current = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The stored limit is cleared before it is compared, so each stored limit allows at most
        // one write attempt, whether or not that attempt goes ahead.
        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() writeLimitTime="
                + writeLimitTime + ", current=" + current);

        // A limit earlier than now has expired, while a limit equal to now still allows the write.
        // For example, with a limit of 10000, a current time of 10000 goes on to the write, but
        // 10001 ends with onFinish(false). A cleared limit of 0 ends here for any positive current
        // time.
        if (writeLimitTime < current) {
            logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() no update.");
            mCallback.onFinish(false);
            return;
        }

        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() post");
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() run");

                        mConnectionProcessToken = aToken;

                        setAirDataUpdateCompletedAllResultSucceed();

                        HandlerThread handlerThread =
                                new HandlerThread("configuration-airdata-handler");
                        handlerThread.start();
                        mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                        writeWatchSetting(new IOnWriteCallback() {
                            @Override
                            public void onWrite(WriteState aState) {
                                // Only COMPLETED is reported as true; both cancel states and
                                // WRITING end as false.
                                finish(aState == WriteState.COMPLETED);
                            }
                        });
                    }
                });
    }

    /**
     * Kinds 0, 1, 5, 9, 10 and 128 count as manual. 128 is the same kind that updateAirData sends
     * through the reconnect path.
     */
    private boolean isManualConnection() {
        return mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5
                || mKindsOfConnection == 9
                || mKindsOfConnection == 10
                || mKindsOfConnection == 128;
    }

    /**
     * Kinds 13 and 14 are also in isAutoTimeConnection, so both checks hold for them.
     */
    private boolean isAutoConnectOnNotPartime() {
        return mKindsOfConnection == 14
                || mKindsOfConnection == 13;
    }

    /**
     * Both conditions must hold: the app is in the foreground, and the connection client reports
     * no token taken from app settings.
     */
    private boolean isEnableUpdateForAutoConnectOnNotParttime() {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean isGetConnectionProcessTokenFromAppSetting = mConnectWatchClient.isGetConnectionProcessTokenFromAppSetting();
        logAirUpdate(LogKind.DEBUG, null, null
                , "isEnableUpdateForNotPartTime() isApplicationInForeground=" + isApplicationInForeground + ", lockFromAppSetting=" + isGetConnectionProcessTokenFromAppSetting);
        return isApplicationInForeground && !isGetConnectionProcessTokenFromAppSetting;
    }

    private boolean isAutoTimeConnection() {
        return mKindsOfConnection == 3
                || mKindsOfConnection == 14
                || mKindsOfConnection == 13;
    }

    /**
     * Loads condition data again before deciding, and a failed load ends the sequence with
     * finish(false). A pending DST update leads to writeDstData. No update, or a device type
     * without DST support, goes straight to nextFromDstData with the same info.
     */
    private void updateDstData() {
        logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData()");
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-2", null, "updateDstData() failed load condition data.");
                    finish(false);
                } else {
                    // 対象機種のみ更新
                    if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                        // Unlike checkUpdateAirDataTarget, this does not clear the DST files after
                        // the check.
                        loadDstDataFiles();

                        boolean result = checkUpdateDstData(aInfo);
                        logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData() update=" + result);
                        if (result) {
                            // has update data
                            writeDstData(aInfo);
                        } else {
                            // No need update DST Info
                            nextFromDstData(aInfo);
                        }
                    } else {
                        // No need update DST Info
                        nextFromDstData(aInfo);
                    }
                }
            }
        });
    }

    /**
     * Continues the sequence after the DST step. It decides whether the watch soft needs writing,
     * choosing the SOTB or plain kind by device type, and how to write it, by connection kind. A
     * non-null aBeforeInfo is used as is instead of loading the condition data again.
     */
    private void nextFromDstData(final ConditionDataInfo aBeforeInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData()");
        // Cleared on every entry, including the early exit below, so no DST values from an earlier
        // pass remain.
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        final boolean isConnecting = (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING);
        // For such device types a connection that is still connecting skips the update entirely.
        // The sequence ends as successful, not failed.
        if (mDeviceType.isNotUpdateAirDataWhileConnecting() && isConnecting) {
            logAirUpdate(LogKind.DEBUG, "2-1", null, "isNotUpdateAirDataWhileConnecting && isConnecting");
            finish(true);
            return;
        }

        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aInfo) {
                // A failed load ends the sequence as failed and nothing is written.
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-3", null, "nextFromDstData() failed load condition data.");
                    finish(false);
                    return;
                }
                // Shared by every path that may update firmware first. It picks the SOTB or plain
                // writer by the same device-type flag as the branch below.
                final Runnable writeTask = new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceType.isUseSotbWatchSoft()) {
                            writeSotbWatchSoft(aInfo);
                            return;
                        }
                        writeWatchSoft(aInfo);
                    }
                };

                if (mDeviceType.isUseSotbWatchSoft()) {
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=true");
                    if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                        loadSotbWatchSoftFiles();
                        // check SOTB watch-soft
                        final boolean updateSotbWatchSoft = checkUpdateSotbWatchSoft(aInfo);
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateSotbWatchSoft=" + updateSotbWatchSoft);
                        // A manual connection writes now. Under isAutoConnectOnNotPartime, it
                        // writes only if isEnableUpdateForAutoConnectOnNotParttime holds.
                        // Otherwise it schedules a foreground run and asks for a reconnect. Any
                        // other connection only asks for a reconnect. Every path that does not
                        // write finishes with false.
                        if (updateSotbWatchSoft) {
                            if (isManualConnection()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                                updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                return;
                            }
                            if (isAutoConnectOnNotPartime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                                if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                    updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                    return;
                                }
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, aInfo);
                                finish(false);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, aInfo);
                            finish(false);
                            return;
                        }
                        // No watch-soft update is needed, so the sequence moves on without
                        // touching any firmware.
                        nextFromWatchSoft(aInfo);
                        return;
                    }
                    // The type is not enabled for this device, so no update check is made and the
                    // sequence moves on.
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                    nextFromWatchSoft(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=false");
                if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    // Unlike the SOTB files, loading the watch-soft files takes the condition
                    // data.
                    loadWatchSoftFiles(aInfo);
                    // check watch-soft
                    final boolean updateWatchSoft = checkUpdateWatchSoft(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateWatchSoft=" + updateWatchSoft);
                    // Same decision rule as the SOTB branch above, reported as WATCH_SOFT.
                    if (updateWatchSoft) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromWatchSoft(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                nextFromWatchSoft(aInfo);
            }
        };

        // A null value means the condition data is not loaded yet. Otherwise the callback runs
        // directly on the caller's thread with the given info.
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * Writes the BLE firmware before the watch soft when it needs an update. NORDIC_BLE_FIRM is
     * checked first. When that type is enabled for the device, BLE_FIRM is never checked, even if
     * no Nordic update is needed. If neither type is enabled, or no update is needed, the watch
     * soft is written at once.
     */
    private void updateBleFirmBeforeWriteWatchSoft(final ConditionDataInfo aInfo, final Runnable writeWatchSoftTask) {
        logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft()");
        if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
            // load nordic-blefirm files
            loadNordicBleFirmFiles();
            // check nordic-blefirm
            final NordicBleFirmVersion.DataType nordicBleFirmVersion = checkUpdateNordicBleFirm(aInfo);
            if (nordicBleFirmVersion != null) {
                if (isManualConnection()) {
                    writeNordicBleFirm(aInfo, nordicBleFirmVersion, new IOnWriteCallback() {
                        @Override
                        public void onWrite(final WriteState aWriteState) {
                            logAirUpdate(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aWriteState);
                            // Only COMPLETED goes on to the watch soft. CANCEL_NORMAL and
                            // CANCEL_ABNORMAL both end the sequence as failed, so the watch soft
                            // is not written after a firmware write that did not complete.
                            if (aWriteState == WriteState.COMPLETED) {
                                writeWatchSoftTask.run();
                            } else {
                                finish(false);
                            }
                        }
                    });
                    return;
                }
                if (isAutoConnectOnNotPartime()) {
                    if (isEnableUpdateForAutoConnectOnNotParttime()) {
                        writeNordicBleFirm(aInfo, nordicBleFirmVersion, new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState aWriteState) {
                                logAirUpdate(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aWriteState);
                                if (aWriteState == WriteState.COMPLETED) {
                                    writeWatchSoftTask.run();
                                } else {
                                    finish(false);
                                }
                            }
                        });
                        return;
                    }
                    // This auto-connect branch is the only one that schedules a foreground run.
                    // The other non-manual connections only post the reconnect notification.
                    setRunUpdateAirDataOnForegroundTask(aInfo);
                    sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                    finish(false);
                    return;
                }
                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                finish(false);
                return;
            }
            // No Nordic update is needed, so the watch soft is written now and BLE_FIRM is not
            // looked at.
            writeWatchSoftTask.run();
            return;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
            // load BLEfirm files
            loadBleFirmFiles();
            // check BLEfirm
            final boolean updateBleFirm = checkUpdateBleFirm(aInfo, true);
            if (updateBleFirm) {
                if (isManualConnection()) {
                    writeBleFirm(aInfo, new IOnWriteCallback() {
                        @Override
                        public void onWrite(final WriteState aWriteState) {
                            logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aWriteState);
                            if (aWriteState == WriteState.COMPLETED) {
                                writeWatchSoftTask.run();
                            } else {
                                finish(false);
                            }
                        }
                    });
                    return;
                }
                if (isAutoConnectOnNotPartime()) {
                    if (isEnableUpdateForAutoConnectOnNotParttime()) {
                        writeBleFirm(aInfo, new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState aWriteState) {
                                logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aWriteState);
                                if (aWriteState == WriteState.COMPLETED) {
                                    writeWatchSoftTask.run();
                                } else {
                                    finish(false);
                                }
                            }
                        });
                        return;
                    }
                    setRunUpdateAirDataOnForegroundTask(aInfo);
                    sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                    finish(false);
                    return;
                }
                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                finish(false);
                return;
            }
            // No BLE firmware update is needed, so the watch soft is written straight away.
            writeWatchSoftTask.run();
            return;
        }
        // Neither firmware type is enabled for this device type, so only the watch soft is
        // written.
        writeWatchSoftTask.run();
    }

	/**
	 * Checks the STM watch software and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromWatchSoft(final ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft()");

		// Drops the BLE and Nordic firmware objects from earlier steps so their loaded file data
		// can be released. The STM fields are not cleared here because this step loads them.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;

		mWatchSoftVersion = null;
		mWatchSoftSetting = null;
		mWatchSoftData = null;
		mSotbWatchSoftVersion = null;
		mSotbWatchSoftSetting = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(final ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-4", null, "nextFromWatchSoft() failed load condition data.");
					finish(false);
					return;
				}

				// Built before any branch is chosen so it can be deferred.
				// updateBleFirmBeforeWriteWatchSoft gets it as a continuation to run after the BLE
				// firmware is handled. It repeats the isUseStmWatchSoft check so running it never
				// writes STM software for other devices.
				final Runnable runnableWriteWatchSoft = new Runnable() {
					@Override
					public void run() {
						if (mDeviceType.isUseStmWatchSoft()) {
							writeStmWatchSoft(aInfo);
						}
					}
				};

				// ===========================================
				// Process for STM watch software.
				// ===========================================
				if (mDeviceType.isUseStmWatchSoft()) {
					logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=true");
					if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=true");
						// Load information from files to variables.
						loadStmWatchSoftFiles();

						// Check updating.
						final boolean updateStmWatchSoft = checkUpdateStmWatchSoft(aInfo);
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() updateStmWatchSoft="+updateStmWatchSoft);
						// Each step follows the same policy when an update is due. A manual
						// connection writes at once. An auto connection outside part-time writes
						// only if that is enabled. Otherwise the step marks the update to run from
						// the foreground task, asks the user to reconnect, and ends the sequence
						// with finish(false). Any other connection gets the reconnect request and
						// finish(false) without the foreground mark.
						if (updateStmWatchSoft) {
							if (isManualConnection()) {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isManualConnection=true");
								// Some devices need the BLE firmware current before watch software
								// can be written. In that case the write is passed on as
								// runnableWriteWatchSoft instead of run directly.
								if (mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
									updateBleFirmBeforeWriteWatchSoft(aInfo, runnableWriteWatchSoft);
								} else {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
									runnableWriteWatchSoft.run();
								}
							} else if (isAutoConnectOnNotPartime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isAutoConnectOnNotPartime=true");
								if (isEnableUpdateForAutoConnectOnNotParttime()) {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
									if (mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
										logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
										updateBleFirmBeforeWriteWatchSoft(aInfo, runnableWriteWatchSoft);
									} else {
										logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
										runnableWriteWatchSoft.run();
									}
								} else {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
									setRunUpdateAirDataOnForegroundTask(aInfo);
									sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aInfo);
									finish(false);
								}
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() else");
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aInfo);
								finish(false);
							}
						} else {
							// No update is needed, so move on to the GPS map step with the same
							// condition data.
							nextFromSubWatchSoft(aInfo);
						}
					} else {
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=false");
						nextFromSubWatchSoft(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=false");
					nextFromSubWatchSoft(aInfo);
				}
			}
		};

		// A null aInfo means no caller has loaded the condition data yet. It is loaded once
		// through the callback, and each later step receives the non-null result, so the data is
		// not reloaded.
		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the GPS map data and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromSubWatchSoft(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft()");

		// Frees the BLE, Nordic and STM watch software objects now that the watch software step is
		// over.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;
		mStmWatchSoftVersion = null;
		mStmWatchSoftSetting = null;
		mStmWatchSoftData = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-5", null, "nextFromSubWatchSoft() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for GPS map data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadGpsMapFiles();

					// Check updating.
					final boolean updateGpsMap = checkUpdateGpsMap(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() updateGpsMap="+updateGpsMap);
					if (updateGpsMap) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isManualConnection=true");
							writeGpsMap(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeGpsMap(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
							finish(false);
						}
					} else {
						nextFromGpsMap(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=false");
					nextFromGpsMap(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the GPS (SONY) firmware and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromGpsMap(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap()");

		// Frees the map objects loaded by the previous step before loading the SONY firmware
		// files.
		mMapVersion = null;
		mMapSetting = null;
		mMapData = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, null, null, "nextFromGpsMap() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for SONY firm data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadSonyFirmFiles();

					// Check updating.
					final boolean updateSonyFirm = checkUpdateSonyFirm(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() updateSonyFirm"+updateSonyFirm);
					if (updateSonyFirm) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isManualConnection=true");
							writeSonyFirm(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeSonyFirm(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
							finish(false);
						}
					} else {
						nextFromSonyFirm(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=false");
					nextFromSonyFirm(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the CASIO firmware and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromSonyFirm(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm()");

		// Frees the SONY firmware objects loaded by the previous step before loading the CASIO
		// firmware files.
		mSonyFirmVersion = null;
		mSonyFirmSetting = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-7", null, "nextFromSonyFirm() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for CASIO firm data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadCasioFirmFiles();

					// Check updating.
					final boolean updateCasioFirm = checkUpdateCasioFirm(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() updateCasioFirm="+updateCasioFirm);
					if (updateCasioFirm) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isManualConnection=true");
							writeCasioFirm(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeCasioFirm(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
							finish(false);
						}
					} else {
						// No CASIO firmware update is needed, or the device does not support it,
						// so the chain continues with the step that follows the CASIO firmware.
						nextFromCasioFirm(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=false");
					nextFromCasioFirm(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

    // Casio Firmの処理後、Swim Firmのアップデート要否を判定して書き込む
    private void nextFromCasioFirm(ConditionDataInfo aConditionDataInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm()");
        // The Casio firm data is dropped as soon as that stage ends, so only the current stage's
        // files stay referenced.
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;
        IOnLoadConditionDataCallback wCallback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-8", null,
                            "nextFromCasioFirm() failed load condition data.");
                    finish(false);
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                            "nextFromCasioFirm() isEnableAirDataForDeviceType=true");
                    loadSwimFirmFiles();
                    boolean wUpdateSwimFirm = checkUpdateSwimFirm(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                            "nextFromCasioFirm() updateSwimFirm=" + wUpdateSwimFirm);
                    // The update is written now on a manual connection, or on an automatic
                    // connection outside part-time when updates are enabled for it. With updates
                    // disabled there, a foreground run is queued and the user is asked to
                    // reconnect. Any other connection only asks to reconnect. Both of those end
                    // the sequence with false.
                    if (wUpdateSwimFirm) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isManualConnection=true");
                            writeSwimFirm(aInfo);
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                        "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeSwimFirm(aInfo);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // Only the automatic-connection case marks the update to run later as
                            // a foreground task. The plain reconnect case further down does not.
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromSwimFirm(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                        "nextFromCasioFirm() isEnableAirDataForDeviceType=false");
                nextFromSwimFirm(aInfo);
            }
        };
        // 条件データが無い場合は時計から読み込む
        if (aConditionDataInfo == null) {
            loadConditionData(wCallback);
            return;
        }
        wCallback.onLoad(aConditionDataInfo);
    }

    // Swim Firmの処理後、Nordic Bluetooth Firm または Bluetooth Firmのアップデート要否を判定して書き込む
    private void nextFromSwimFirm(ConditionDataInfo aConditionDataInfo) {
        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm()");
        mSwimFirmVersion = null;
        mSwimFirmSetting = null;
        mSwimFirmData = null;
        IOnLoadConditionDataCallback wCallback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-2", null,
                            "nextFromSwimFirm() failed load condition data.");
                    finish(false);
                    return;
                }
                // The Nordic firm takes precedence. When it is enabled for the device type, the
                // plain BLE firm branch below is never reached, even if that type is also enabled.
                if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-3", AirData.Type.NORDIC_BLE_FIRM,
                            "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    loadNordicBleFirmFiles();
                    NordicBleFirmVersion.DataType wDataType = checkUpdateNordicBleFirm(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-3", null,
                            "nextFromSwimFirm() updateNordicBleFirmDataType=" + wDataType);
                    // A null data type means no Nordic update is needed. A non-null one is passed
                    // to the write, so the written content follows the check result.
                    if (wDataType != null) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isManualConnection=true");
                            writeNordicBleFirm(aInfo, wDataType, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aWriteState) {
                                    logAirUpdate(LogKind.DEBUG, "2-3", null,
                                            "nextFromSwimFirm() writeNordicBleFirm completed state=" + aWriteState);
                                    // Only COMPLETED moves on to the final stage. WRITING and both
                                    // cancel states end the sequence with false.
                                    if (aWriteState == WriteState.COMPLETED) {
                                        nextFromBleFirm();
                                        return;
                                    }
                                    finish(false);
                                }
                            });
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-3", null,
                                        "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeNordicBleFirm(aInfo, wDataType, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aWriteState) {
                                        logAirUpdate(LogKind.DEBUG, "2-3", null,
                                                "nextFromSwimFirm() writeNordicBleFirm completed state=" + aWriteState);
                                        if (aWriteState == WriteState.COMPLETED) {
                                            nextFromBleFirm();
                                            return;
                                        }
                                        finish(false);
                                    }
                                });
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-3", null,
                                "nextFromSwimFirm() isAutoConnectOnNotPartime=false");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromBleFirm();
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM,
                            "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    loadBleFirmFiles();
                    // A false result means the BLE firm needs no update and the sequence moves to
                    // its final stage.
                    boolean wUpdateBleFirm = checkUpdateBleFirm(aInfo, false);
                    logAirUpdate(LogKind.DEBUG, "2-2", null,
                            "nextFromSwimFirm() updateBleFirm=" + wUpdateBleFirm);
                    if (wUpdateBleFirm) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isManualConnection=true");
                            writeBleFirm(aInfo, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aWriteState) {
                                    logAirUpdate(LogKind.DEBUG, "2-2", null,
                                            "nextFromSwimFirm() writeBleFirm completed state=" + aWriteState);
                                    if (aWriteState == WriteState.COMPLETED) {
                                        nextFromBleFirm();
                                        return;
                                    }
                                    finish(false);
                                }
                            });
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-2", null,
                                        "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeBleFirm(aInfo, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aWriteState) {
                                        logAirUpdate(LogKind.DEBUG, "2-2", null,
                                                "nextFromSwimFirm() writeBleFirm completed state=" + aWriteState);
                                        if (aWriteState == WriteState.COMPLETED) {
                                            nextFromBleFirm();
                                            return;
                                        }
                                        finish(false);
                                    }
                                });
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromBleFirm();
                    return;
                }
                // Neither BLE firm kind applies to this device type, so the sequence goes straight
                // to its successful end.
                nextFromBleFirm();
            }
        };
        // 条件データが無い場合は時計から読み込む
        if (aConditionDataInfo == null) {
            loadConditionData(wCallback);
            return;
        }
        wCallback.onLoad(aConditionDataInfo);
    }

    // This is the only path shown that ends the sequence with true. It releases the BLE and Nordic
    // file data held from the previous stage before finishing.
    private void nextFromBleFirm() {
        logAirUpdate(LogKind.DEBUG, null, null, "nextFromBleFirm()");
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        finish(true);
    }

    // シーケンス終了処理：リスナー・トークンを解放して結果を通知する
    private void finish(boolean aResult) {
        logAirUpdate(LogKind.DEBUG, null, null, "finish()");
        // Looper.quit drops any handler messages still queued, so this comes first. Nothing posted
        // for this sequence runs after the teardown below, while the rest of this method still
        // runs on the current thread.
        mHandlerThreadLooper.quit();
        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        // The token is read once into a local and the field is cleared after release, so a
        // repeated call to finish does not release it twice.
        ConnectWatchClient.ConnectionProcessToken wToken = mConnectionProcessToken;
        if (wToken != null) {
            wToken.releaseToken();
            mConnectionProcessToken = null;
        }
        mCallback.onFinish(aResult);
        // Completion is announced in two forms: first without a result, then with the overall
        // result from getAirDataUpdateCompletedAllResult. Both go out only after the caller's
        // callback has heard the result.
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice(),
                getAirDataUpdateCompletedAllResult());
    }

    // Returns the AirData check unchanged and only adds a debug log when the type is not enabled
    // for the device.
    private static boolean isEnableAirDataForDeviceType(AirData.Type aAirDataType, CasioLibUtil.DeviceType aDeviceType) {
        if (AirData.isEnableAirDataForDeviceType(aAirDataType, aDeviceType)) {
            return true;
        }
        logAirUpdate(LogKind.DEBUG, null, aAirDataType,
                "isEnableAirDataForDeviceType() return false. airDataType=" + aAirDataType + ", deviceType=" + aDeviceType);
        return false;
    }

    private void loadDstDataFiles() {
        // ファイルデータ取得
        GattClientService wService = mGattClientService;
        CasioLibUtil.DeviceType wDeviceType = mDeviceType;
        DstIdVersion wVersion = DstIdVersion.load(wService, wDeviceType);
        if (null == wVersion) {
            return;
        }
        // The version's isUsePreset flag is passed to each later load, so setting, directory and
        // data all come from the same source.
        DstIdSetting wSetting = DstIdSetting.load(wService, wVersion.isUsePreset(), wDeviceType);
        if (null == wSetting) {
            return;
        }
        // This directory is used only for the log line. DstIdData.load receives the same flag and
        // file name and resolves the file itself.
        File wLocalDir = AirDataConfig.DstInfoFiles.DstId.getLocalDir(wService, wVersion.isUsePreset(),
                wDeviceType);
        logAirUpdate(LogKind.DEBUG, null, null,
                "loadDstDataFiles() usePreset=" + wVersion.isUsePreset() + ", path=" + wLocalDir.getPath() + "/"
                + wSetting.getFileName());
        DstIdData wData = DstIdData.load(wService, wVersion.isUsePreset(), wDeviceType,
                wSetting.getFileName());
        if (null == wData) {
            return;
        }
        // The fields are set only after all three files have loaded. On any failure the earlier
        // values stay as they were and are not cleared.
        mDstIdVersion = wVersion;
        mDstIdSetting = wSetting;
        mDstIdData = wData;
    }

    /**
     * Everything one write needs: the type, the version block to send, the declared total length,
     * the two acceptor values and the payload.
     */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public ConditionDataInfo mConditionDataInfo;
        public byte[] mVersionInformation;
        public long mTotalDataLength;
        public int mAcceptor1;
        public int mAcceptor2;
        public byte[] mData;
    }

    /**
     * Returns true only when DST data is loaded and either forced, or enabled and newer than the
     * watch's copy.
     */
    private boolean checkUpdateDstData(ConditionDataInfo aConditionDataInfo) {
        if ((mDstIdVersion == null) || (mDstIdSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() nothing data.");
            return false;
        }

        // Forcing skips the enable flag and all version checks. It cannot override missing version
        // or setting data, which is checked first.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.DST_INFO)) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is force update.");
            return true;
        }

        if (mDstIdSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is disable.");
            return false;
        }

        if ((mDeviceType == CasioLibUtil.DeviceType.GD_B500) ||
                (mDeviceType == CasioLibUtil.DeviceType.WS_B1000) ||
                (mDeviceType == CasioLibUtil.DeviceType.GMD_B300) ||
                (mDeviceType == CasioLibUtil.DeviceType.F_B100W)) {
            int rewritableVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
            int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

            // For these four device types, a watch reporting rewritable and protect versions both
            // equal to 1 never gets a DST update, even when its versions are behind.
            if ((rewritableVersion == 1) && (protectVersion == 1)) {
                {
                    StringBuilder log = new StringBuilder();
                    log.append("checkUpdateDstData() return false. ");
                    log.append("deviceType=").append(mDeviceType);
                    log.append(", protectVersion=").append(protectVersion);
                    log.append(", watchVer=").append(rewritableVersion);
                    logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, log.toString());
                }
                return false;
            }
        }

        // When set, the DST ID versions are neither validated nor compared. Only the DST version
        // decides.
        boolean noCheckDstId = mDeviceType.isNoCheckAirDataVersionDstId();

        int watchDstVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(aConditionDataInfo.getVersionInformation());
        int appDstVersion = mAirData.getDstInfo().getDstVersion().getWatchVersion();

        int watchDstIdVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aConditionDataInfo.getVersionInformation());
        int appDstIdVersion = mDstIdVersion.getAppVersion();

        {
            StringBuilder log = new StringBuilder();
            log.append("checkUpdateDstData() ");
            log.append("checkDstId=").append(!noCheckDstId);
            log.append(", dst-ver watch=").append(watchDstVersion).append(", app=").append(appDstVersion);
            log.append(", dst-id watch=").append(watchDstIdVersion).append(", app=").append(appDstIdVersion);
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, log.toString());
        }

        // A negative version on either side counts as invalid and blocks the update rather than
        // forcing it.
        if ((watchDstVersion < 0) || (appDstVersion < 0) ||
                (!noCheckDstId && ((watchDstIdVersion < 0) || (appDstIdVersion < 0)))) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() invalid version data.");
            return false;
        }

        // An update is needed when the watch is behind on either version. Watch DST 4 with app 4
        // and watch ID 2 with app 3 updates, unless ID checking is off.
        if ((watchDstVersion >= appDstVersion) &&
                (noCheckDstId || ((watchDstIdVersion >= appDstIdVersion)))) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }

    private void writeDstData(ConditionDataInfo aConditionDataInfo) {
        // The level is narrowed to a signed byte, and the check below compares that signed value.
        // A reported level of 200 becomes -56.
        byte batteryLevel = (byte) aConditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.DST_INFO, "writeDstData() battery level=" + CasioLibUtil.toHexString(batteryLevel));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // The battery check runs before any file is read or data built. A low level is reported
        // with code 1, and the sequence ends as failed.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (batteryLevel < mDeviceType.getBatteryM1Level())) {
            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                    writeDataInfo.mDataType.getGlobalType(),
                    1);

            finish(false);
            return;
        }

        {
            // setVersion below writes into this copy. The array returned by
            // getVersionInformation() is not changed here.
            byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);

            if (true) {
                // The version block sent with the data carries the app's DST version and DST ID
                // version in place of the watch's values.
                RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
                RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.setVersion(versionInformation, mDstIdVersion.getAppVersion());
            }

            writeDataInfo.mVersionInformation = versionInformation;

            // The declared total is the 512-byte rule area plus the length from the DST ID
            // setting. For example, a setting length of 1000 gives 1512. The byte array built
            // below is sized from the loaded DST ID data instead.
            writeDataInfo.mTotalDataLength = 512 + mDstIdSetting.getDataLength();
        }
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();

        // The first 512 bytes hold the DST rules (padded with 0xFF), the DST ID data follows.
        byte[] dstData = mDstIdData.getData();
        byte[] allData = new byte[512 + dstData.length];
        Arrays.fill(allData, 0, 512, (byte) 0xFF);

        DstRules dstRules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        // An empty rule set ends the sequence as failed before anything is written.
        if (dstRules.getSize() == 0) {
            logAirUpdate(LogKind.WARNING, null, null, "failed load dst_rule_2 file.");

            finish(false);
            return;
        }

        int idx = 0;
        // Rules are packed back to back from offset 0. Bytes after the last rule keep the 0xFF
        // fill.
        for (int i = 0; i < dstRules.getSize(); i++) {
            byte[] data = dstRules.getData(i);

            System.arraycopy(data, 0, allData, idx, data.length);
            idx += data.length;
        }
        // The DST ID data is copied after the rules, so from offset 512 onward it always holds the
        // ID data. Any rule bytes that ran past 512 are overwritten here.
        System.arraycopy(dstData, 0, allData, 512, dstData.length);

        writeDataInfo.mData = allData;

        writeData(writeDataInfo, new IOnWriteCallback() {
            public void onWrite(WriteState aState) {
                logAirUpdate(LogKind.DEBUG, "2-1-2", writeDataInfo.mDataType.getGlobalType(), "writeData#writeDstData() state=" + aState);

                // On completion, the client's remote value cache is stored into the watch info and
                // saved before the next step starts.
                if (aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }

                // Every state other than COMPLETED ends the whole sequence as failed.
                if (aState == WriteState.COMPLETED) {
                    nextFromDstData(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * The fields are assigned only when version, setting and data all load. Any failure returns
     * early and leaves the fields as they were.
     */
    private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {
        int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

        // The protect version reported by the watch selects which set of files is loaded.
        WatchSoftVersion version = WatchSoftVersion.load(mGattClientService, mDeviceType, protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() version=" + version);
        if (version == null) {
            return;
        }

        WatchSoftSetting setting = WatchSoftSetting.load(mGattClientService, version.isUsePreset(), mDeviceType, protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() setting=" + setting);
        if (setting == null) {
            return;
        }

        {
            File file = AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(mGattClientService, version.isUsePreset(), mDeviceType, protectVersion);
            StringBuilder log = new StringBuilder();
            log.append("loadWatchSoftFiles() usePreset=").append(version.isUsePreset());
            log.append(", path=").append(file.getPath()).append("/").append(setting.getFileName());
            log.append(", protectVersion=").append(protectVersion);
            logAirUpdate(LogKind.DEBUG, null, null, log.toString());
        }

        WatchSoftData data = WatchSoftData.load(mGattClientService, version.isUsePreset(), mDeviceType, setting.getFileName(), protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() data=" + data);
        if (data == null) {
            return;
        }

        mWatchSoftVersion = version;
        mWatchSoftSetting = setting;
        mWatchSoftData = data;
    }

    private boolean checkUpdateWatchSoft(ConditionDataInfo aConditionDataInfo) {
        if ((mWatchSoftVersion == null) || (mWatchSoftSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.WATCH_SOFT)) {
            // When the connection kind is 5, the force flag is ignored and the normal enable and
            // version checks decide.
            if (mKindsOfConnection != 5) {
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update.");
                return true;
            }
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update, kind-of-connection is reconnect return setting.");

        }

        if (mWatchSoftSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is disable.");
            return false;
        }

        int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
        int appVersion = mWatchSoftVersion.getAppVersion();

        {
            // The assets version is only logged and does not affect the decision.
            String assetsVersion = AirDataConfig.WatchSoftFiles.WatchSoft.getAssetsVersion(mGattClientService, true, mDeviceType);

            StringBuilder log = new StringBuilder();
            log.append("checkUpdateWatchSoft() ");
            log.append("protect-ver=").append(protectVersion);
            log.append(", ver watch=").append(watchVersion).append(", app=").append(appVersion);
            log.append(", assets=").append(assetsVersion);
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, log.toString());
        }

        // A watch version of 0 is invalid, while an app version of 0 is accepted. Only a strictly
        // higher app version triggers an update.
        if ((watchVersion <= 0) || (appVersion < 0)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() invalid version data.");
            return false;
        }

        if (watchVersion >= appVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() no update.");
            return false;
        }

        return true;
    }

    private void writeWatchSoft(ConditionDataInfo aConditionDataInfo) {

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        {
            byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);

            if (true) {
                // Only the rewritable watch soft version is replaced. The other fields are sent as
                // the watch reported them.
                RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(versionInformation, mWatchSoftVersion.getAppVersion());
            }

            writeDataInfo.mVersionInformation = versionInformation;

            // The total length comes from the setting, not from the length of the loaded data.
            writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        }
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();

        writeDataInfo.mData = mWatchSoftData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            public void onWrite(WriteState aState) {
                logAirUpdate(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeWatchSoft() state=" + aState);

                if (aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }

                if (aState == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Both fields are set together, and only when version and setting both load.
     */
    private void loadSotbWatchSoftFiles() {
        SotbWatchSoftVersion version = SotbWatchSoftVersion.load(mGattClientService, mDeviceType);
        if (version == null) {
            return;
        }
        {
            File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(mGattClientService, version.isUsePreset(), mDeviceType);
            logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftFiles() usePreset=" + version.isUsePreset() + ", path=" + file.getPath());
        }

        SotbWatchSoftSetting setting = SotbWatchSoftSetting.load(mGattClientService, version.isUsePreset(), mDeviceType);
        if (setting == null) {
            return;
        }

        mSotbWatchSoftVersion = version;
        mSotbWatchSoftSetting = setting;
    }

    /**
     * Only area numbers 0 and 1 are known. Any other value, or a null file name from the setting,
     * returns null.
     */
    private byte[] loadSotbWatchSoftData(byte aAreaNumber) {
        SotbWatchSoftVersion version = mSotbWatchSoftVersion;
        SotbWatchSoftSetting setting = mSotbWatchSoftSetting;
        // Returns null when the SOTB version or setting has not been loaded, so callers must
        // handle null.
        if ((version == null) || (setting == null)) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() version or setting is null.");
            return null;
        }

        String fileName = null;
        if (aAreaNumber == 0) {
            fileName = setting.getFileNameArea0();
        } else if (aAreaNumber == 1) {
            fileName = setting.getFileNameArea1();
        }
        if (fileName == null) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() unknown area number. num=" + aAreaNumber);
            return null;
        }
        {
            File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(mGattClientService, version.isUsePreset(), mDeviceType);
            logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftData() usePreset=" + version.isUsePreset() + ", path=" + file.getPath() + "/" + fileName);
        }

        SotbWatchSoftData data = SotbWatchSoftData.load(mGattClientService, version.isUsePreset(), mDeviceType, fileName);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() load data failed.");
            return null;
        }

        return data.getData();
    }

    private boolean checkUpdateSotbWatchSoft(ConditionDataInfo aConditionDataInfo) {
        if ((mSotbWatchSoftVersion == null) || (mSotbWatchSoftSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() nothing data.");
            return false;
        }

        // Unlike watch soft, the SOTB force flag is honoured for every connection kind.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SOTB_WATCH_SOFT)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is force update.");
            return true;
        }

        if (mSotbWatchSoftSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is disable.");
            return false;
        }

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
        int appVersion = mSotbWatchSoftVersion.getAppVersion();

        logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() ver watch=" + watchVersion + ", app=" + appVersion);

        // The rules match checkUpdateWatchSoft: a watch version of 0 or less is invalid, and equal
        // versions mean no update.
        if ((watchVersion <= 0) || (appVersion < 0)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() invalid version data.");
            return false;
        }

        if (watchVersion >= appVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() no update.");
            return false;
        }

        return true;
    }

	private void writeSotbWatchSoft(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SOTB_WATCH_SOFT, "writeSotbWatchSoft() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		// The battery level is narrowed to a byte and compared signed against the device's M1
		// level. Only device types that require the check can be refused here.
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (bat < mDeviceType.getBatteryM1Level())) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
					1);
			finish(false);
			return;
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		// Copies the watch's version block before patching it, so the array held by the
		// ConditionDataInfo stays as reported. The patched copy is what gets sent with the write.
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(verInfo, mSotbWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
		// No data bytes are attached for this type. Only the length and acceptors from the setting
		// describe the write.
		writeDataInfo.mData = null;

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeSotbWatchSoft() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					// Refreshes the stored remote value cache before persisting WatchInfo, so the
					// saved info reflects this write before the next step runs.
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				// Only COMPLETED continues the chain. Any other state reported to the callback,
				// including WRITING, ends the sequence as failed.
				if (aWriteState == WriteState.COMPLETED) {
					nextFromWatchSoft(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Loads version, then setting, then data, each step only if the previous one loaded. The
	 * fields are assigned only when all three loaded. Otherwise they keep whatever they held
	 * before.
	 */
	private void loadStmWatchSoftFiles() {
		StmWatchSoftVersion stmWatchSoftVersion = StmWatchSoftVersion.load(mGattClientService, mDeviceType);
		StmWatchSoftSetting stmWatchSoftSetting = null;
		StmWatchSoftData stmWatchSoftData = null;
		if (stmWatchSoftVersion != null) {
			stmWatchSoftSetting = StmWatchSoftSetting.load(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType);
		}
		if (stmWatchSoftSetting != null) {
			File dir = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadStmWatchSoftFiles() usePreset=" + stmWatchSoftVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + stmWatchSoftSetting.getFileName());

			stmWatchSoftData = StmWatchSoftData.load(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType, stmWatchSoftSetting.getFileName());
		}
		if (stmWatchSoftData != null) {
			mStmWatchSoftVersion = stmWatchSoftVersion;
			mStmWatchSoftSetting = stmWatchSoftSetting;
			mStmWatchSoftData = stmWatchSoftData;
		}
	}

	/**
	 * Order matters here. Missing data refuses the update, and the force-update list overrides
	 * both the enable flag and the version comparison.
	 */
	private boolean checkUpdateStmWatchSoft(ConditionDataInfo aConditionDataInfo) {
		if ((mStmWatchSoftVersion == null) || (mStmWatchSoftSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.STM_WATCH_SOFT)) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is force update.");
				return true;
			}
			if ( ! mStmWatchSoftSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is disable.");
				return false;
			}
			int verUsingBle = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verApp = mStmWatchSoftVersion.getAppVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() ver watch=" + verUsingBle + ", app=" + verApp);

			// A watch version of 0 is treated as invalid, but an app version of 0 is accepted.
			// Example: watch 3, app 5 updates; watch 5, app 5 does not.
			if ((verUsingBle <= 0) || (verApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() invalid version data.");
				return false;
			} else if (verUsingBle >= verApp) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

	private void writeStmWatchSoft(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.STM_WATCH_SOFT;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
			// Example with the 20 s window: the SOTB soft was written 5 s ago, so 5000 < 20000 and
			// the battery check is skipped. At 25 s, or with no recorded write (0), a battery
			// below the M1 level stops the update.
			long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
			long airDataWriteSucceedTime = mWatchInfo.getAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT);
			logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() airDataWriteSucceedTime=" + airDataWriteSucceedTime);
			logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() currentTime - airDataWriteSucceedTime=" + (currentTime - airDataWriteSucceedTime));
			// The battery check is skipped shortly after a successful watch soft write.
			if (((airDataWriteSucceedTime == 0) || ((currentTime - airDataWriteSucceedTime) >= DIFF_SOTB_AND_STM_TIME))
					&& (bat < mDeviceType.getBatteryM1Level())) {
				mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
						1);
				finish(false);
				return;
			}
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		// Only the sub watch soft entry of the copied block is changed. All other version entries
		// are sent back as the watch reported them.
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.setVersion(verInfo, mStmWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mStmWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mStmWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mStmWatchSoftSetting.getAcceptor2();
		writeDataInfo.mData = mStmWatchSoftData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", writeDataInfo.mDataType.getGlobalType(), "writeData#writeStmWatchSoft() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				if (aWriteState == WriteState.COMPLETED) {
					nextFromSubWatchSoft(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Same all-or-nothing load as the STM files. The map fields change only when version, setting
	 * and data all loaded.
	 */
	private void loadGpsMapFiles() {
		MapVersion mapVersion = MapVersion.load(mGattClientService, mDeviceType);
		MapSetting mapSetting = null;
		MapData mapData = null;
		if (mapVersion != null) {
			mapSetting = MapSetting.load(mGattClientService, mapVersion.isUsePreset(), mDeviceType);
		}
		if (mapSetting != null) {
			File dir = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(mGattClientService, mapVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadGpsMapFiles() usePreset=" + mapVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + mapSetting.getFileName());

			mapData = MapData.load(mGattClientService, mapVersion.isUsePreset(), mDeviceType, mapSetting.getFileName());
		}
		if (mapData != null) {
			mMapVersion = mapVersion;
			mMapSetting = mapSetting;
			mMapData = mapData;
		}
	}

	/**
	 * The map and the TZ/DST table are versioned separately but written together.
	 */
	private boolean checkUpdateGpsMap(ConditionDataInfo aConditionDataInfo) {
		if ((mMapVersion == null) || (mMapSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.MAP)) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is force update.");
				return true;
			}
			if ( ! mMapSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is disable.");
				return false;
			}
			int verMapUsingBle = RemoteCasioWatchFeaturesService.VersionInformation.MAP
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verMapApp = mMapVersion.getMapVersion();
			int verTzDstTblUsingBle = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verTzDstTblApp = mMapVersion.getTzDstTblVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() map-ver watch=" + verMapUsingBle + ", app=" + verMapApp
					+ ", tz-dst-tbl-ver watch=" + verTzDstTblUsingBle + ", app=" + verTzDstTblApp);

			// Unlike the watch soft checks, a version of 0 from the watch is valid here. Only
			// negative values reject the data.
			if ((verMapUsingBle < 0) || (verMapApp < 0)
					|| (verTzDstTblUsingBle < 0) || (verTzDstTblApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() invalid version data.");
				return false;
			} else if (((verMapUsingBle >= verMapApp) && (verTzDstTblUsingBle >= verTzDstTblApp))) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

	private void writeGpsMap(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.MAP, "writeGpsMap() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.MAP;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (bat < mDeviceType.getBatteryM1Level())) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
					1);
			finish(false);
			return;
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		// Both versions are patched, because one map write carries the map and the TZ/DST table
		// together.
		RemoteCasioWatchFeaturesService.VersionInformation.MAP.setVersion(verInfo, mMapVersion.getMapVersion());
		RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.setVersion(verInfo, mMapVersion.getTzDstTblVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
		writeDataInfo.mData = mMapData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", writeDataInfo.mDataType.getGlobalType(), "writeData#writeGpsMap() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				if (aWriteState == WriteState.COMPLETED) {
					nextFromGpsMap(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Only version and setting are kept here. The firmware bytes are read per area later by
	 * loadSonyFirmData. The pair is assigned only when both loaded.
	 */
	private void loadSonyFirmFiles() {
		SonyFirmVersion sonyFirmVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
		SonyFirmSetting sonyFirmSetting = null;
		if (sonyFirmVersion != null) {
			sonyFirmSetting = SonyFirmSetting.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);
		}
		if ((sonyFirmVersion != null) && (sonyFirmSetting != null)) {
			mSonyFirmVersion = sonyFirmVersion;
			mSonyFirmSetting = sonyFirmSetting;
		}
	}

	/**
	 *
	 * @param areaNumber 0 or 1
	 * @return null if error
	 */
	private byte[] loadSonyFirmData(byte areaNumber) {
		// Reads each volatile field once into a local, so the null check and later use see the
		// same objects.
		SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
		SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;
		if ((sonyFirmVersion == null) || (sonyFirmSetting == null)) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() version or setting is null.");
			return null;
		}

		String fileName;
		// Only area 0 and area 1 map to a file name. Any other number, or a setting without that
		// file name, returns null.
		if (areaNumber == 0) {
			fileName = sonyFirmSetting.getFileNameArea0();
		} else if (areaNumber == 1) {
			fileName = sonyFirmSetting.getFileNameArea1();
		} else {
			fileName = null;
		}
		if (fileName == null) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() unknown area number. num=" + areaNumber);
			return null;
		}

		File dir = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSonyFirmData() usePreset=" + sonyFirmVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + fileName);

		SonyFirmData sonyFirmData = SonyFirmData.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType, fileName);
		if (sonyFirmData == null) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() load data failed.");
			return null;
		} else {
			return sonyFirmData.getData();
		}
	}

	/**
	 * Same order as the other checks: missing data, then force update, then the enable flag, then
	 * a watch version that must be above 0.
	 */
	private boolean checkUpdateSonyFirm(ConditionDataInfo aConditionDataInfo) {
		if ((mSonyFirmVersion == null) || (mSonyFirmSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SONY_FIRM)) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is force update.");
				return true;
			}
			if ( ! mSonyFirmSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is disable.");
				return false;
			}
			int verUsingBle = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verApp = mSonyFirmVersion.getAppVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() ver watch=" + verUsingBle + ", app=" + verApp);

			if ((verUsingBle <= 0) || (verApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() invalid version data.");
				return false;
			} else if (verUsingBle >= verApp) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

    private void writeSonyFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        // The cast keeps only the low 8 bits as a signed value, so a level of 200 becomes -56 in
        // this comparison and in the log.
        byte sonyBatteryLevel = (byte) aConditionDataInfo.getBatteryLevel();
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "3-3", AirData.Type
                .SONY_FIRM, "writeSonyFirm() battery level=" + CasioLibUtil.toHexString(sonyBatteryLevel));

        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.SONY_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // The battery check applies only to device types that require it. Below the M1 level the
        // watch is told the data cannot be updated (reason 1), nothing is written and the sequence
        // ends as failed.
        if (this.mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && sonyBatteryLevel < this.mDeviceType
                .getBatteryM1Level()) {
            this.mGattClientService.notifyAirDataCannotUpdated(this.mWatchInfo.getDevice(), writeDataInfo
                    .mDataType.getGlobalType(), 1);
            this.finish(false);
            return;
        }

        // setVersion writes into this copy, so the array returned by getVersionInformation keeps
        // the version the watch reported. Only the copy carries the new application version.
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        // mSonyFirmVersion and mSonyFirmSetting must already be set, as they are dereferenced
        // here.
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.setVersion(versionInformation, this
                .mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mSonyFirmSetting.getAcceptor2();
        // Sony firmware carries no payload in this write. Only the length and the acceptors
        // describe it.
        writeDataInfo.mData = null;

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-6",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeSonyFirm() state=" + aWriteState);

                // The remote value cache is copied into the watch info and published before the
                // sequence moves on, so later steps see the values written.
                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                // Only COMPLETED continues the sequence. Every other reported state ends it as
                // failed.
                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    BleConfigurationAirDataSequence.this.nextFromSonyFirm(null);
                } else {
                    BleConfigurationAirDataSequence.this.finish(false);
                }
            }

        });
    }

    /**
     * All or nothing: the fields are set only when version, setting and data all load. Otherwise
     * they keep their earlier values, null until a load succeeds. isUsePreset of the loaded
     * version picks the directory for the setting and the data.
     */
    private void loadCasioFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        CasioFirmVersion version = CasioFirmVersion.load(gattClientService, type);
        if (version == null) {
            return;
        }

        // Load setting.
        CasioFirmSetting setting = CasioFirmSetting.load(gattClientService, version.isUsePreset(), type);
        if (setting == null) {
            return;
        }

        // Load data.
        final File familyDir = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(gattClientService, version
                .isUsePreset(), type);
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "loadCasioFirmFiles() " +
                "usePreset=" + version
                .isUsePreset() + ", path=" + familyDir.getPath() + "/" + setting.getFileName());
        CasioFirmData data = CasioFirmData.load(gattClientService, version.isUsePreset(), type, setting
                .getFileName());
        if (data == null) {
            return;
        }

        // Save.
        this.mCasioFirmVersion = version;
        this.mCasioFirmSetting = setting;
        this.mCasioFirmData = data;
    }

    /**
     * The order matters: missing files, then the force flag, then the enable flag, then the
     * versions. A forced update therefore ignores both the enable flag and the version numbers.
     * mCasioFirmData is not checked because the loader sets all three fields together.
     */
    private boolean checkUpdateCasioFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        if (this.mCasioFirmVersion == null || this.mCasioFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "nothing data.");
            return false;
        }

        // Read from the global config on every call, so a change takes effect on the next check.
        final boolean forceUpdate = CasioLib.getInstance().getConfig()
                .mForceUpdateAirDataTypes.contains(AirData.Type.CASIO_FIRM);

        if (forceUpdate) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "setting is force update.");
            return true;
        }

        if (!this.mCasioFirmSetting.isEnable()) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "setting is disable.");
            return false;
        }

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion
                (aConditionDataInfo.getVersionInformation());
        int appVersion = this.mCasioFirmVersion.getAppVersion();
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() ver watch=" + watchVersion + ", app="
                + appVersion);

        // A watch version of 0 or less, or a negative app version, is treated as unknown and never
        // triggers an update.
        if (watchVersion <= 0 || appVersion < 0) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        // Check version.
        if (watchVersion >= appVersion) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Requires loadCasioFirmFiles to have set version, setting and data. Each is dereferenced
     * without a null check.
     */
    private void writeCasioFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.CASIO_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(versionInformation, this
                .mCasioFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mCasioFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mCasioFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mCasioFirmSetting.getAcceptor2();
        writeDataInfo.mData = this.mCasioFirmData.getData();

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeCasioFirm() state=" + aWriteState);

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    BleConfigurationAirDataSequence.this.nextFromCasioFirm(null);
                } else {
                    BleConfigurationAirDataSequence.this.finish(false);
                }
            }

        });
    }

    /**
     * All or nothing, like loadCasioFirmFiles: the three BLE fields are assigned together only
     * after every load succeeds.
     */
    private void loadBleFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        BleFirmVersion version = BleFirmVersion.load(gattClientService, type);
        if (version == null) {
            return;
        }

        // Load setting.
        BleFirmSetting setting = BleFirmSetting.load(gattClientService, version.isUsePreset(), type);
        if (setting == null) {
            return;
        }

        // Load data.
        final File familyDir = AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(gattClientService, version
                .isUsePreset(), type);
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "loadBleFirmFiles() " +
                "usePreset=" + version
                .isUsePreset() + ", path=" + familyDir.getPath() + "/" + setting.getFileName());
        BleFirmData data = BleFirmData.load(gattClientService, version.isUsePreset(), type, setting.getFileName());
        if (data == null) {
            return;
        }

        // Save.
        this.mBleFirmVersion = version;
        this.mBleFirmSetting = setting;
        this.mBleFirmData = data;
    }

    private boolean checkUpdateBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, boolean aIsBeforeWatchSoft) {
        if (this.mBleFirmVersion == null || this.mBleFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "nothing data.");
            return false;
        }

        final boolean forceUpdate = CasioLib.getInstance().getConfig()
                .mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM);

        if (forceUpdate) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "setting is force update.");
            return true;
        }

        // The BLE firmware is checked in two phases, and the setting's flag selects which phase it
        // belongs to. The result is false in the other phase, so the same firmware is never chosen
        // twice.
        if (this.mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "isBeforeWatchSoft setting=" + this.mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        // In the before-watch-soft phase the version comparison is skipped entirely, so only the
        // enable flag below can reject the update.
        if (!aIsBeforeWatchSoft) {
            int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion
                    (aConditionDataInfo.getVersionInformation());
            int appVersion = this.mBleFirmVersion.getAppVersion();
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                    .BLE_FIRM, "checkUpdateBleFirm() ver watch=" + watchVersion + ", " + "app=" + appVersion);

            if (watchVersion <= 0 || appVersion < 0) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                        .BLE_FIRM, "checkUpdateBleFirm() invalid version data.");
                return false;
            }

            // Check version.
            if (watchVersion >= appVersion) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                        .BLE_FIRM, "checkUpdateBleFirm() no update.");
                return false;
            }
        }

        // The enable flag is checked after the version, unlike the Casio firmware check, but a
        // forced update has already returned.
        if (!this.mBleFirmSetting.isEnable()) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "setting is disable.");
            return false;
        }

        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() return true.");
        return true;
    }

    /**
     * Requires loadBleFirmFiles to have set version, setting and data. Each is dereferenced
     * without a null check.
     */
    private void writeBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, final BleConfigurationAirDataSequence.IOnWriteCallback aCallback) {
        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.BLE_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(versionInformation, this
                .mBleFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mBleFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mBleFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mBleFirmSetting.getAcceptor2();
        writeDataInfo.mData = this.mBleFirmData.getData();

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeBleFirm() state=" + aWriteState);

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                // The caller decides what follows the BLE firmware write. The watch info is
                // already refreshed by the time it is called back.
                aCallback.onWrite(aWriteState);
            }

        });
    }

    /**
     * Only version and setting are kept here. Nordic data files are loaded per data type while
     * checking for updates.
     */
    private void loadNordicBleFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        NordicBleFirmVersion version = NordicBleFirmVersion.load(gattClientService, type);
        NordicBleFirmSetting setting = null;

        if (version != null) {
            // Load setting.
            setting = NordicBleFirmSetting.load(gattClientService, version.isUsePreset(), type);
        }

        if (version == null || setting == null) {
            return;
        }

        // Save.
        this.mNordicBleFirmVersion = version;
        this.mNordicBleFirmSetting = setting;
    }

    /**
     * Returns the first Nordic BLE firmware data type that needs an update, or null if none does.
     */
    private NordicBleFirmVersion.DataType checkUpdateNordicBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.SOFT_DEVICE)) {
            return NordicBleFirmVersion.DataType.SOFT_DEVICE;
        }

        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.BOOTLOADER)) {
            return NordicBleFirmVersion.DataType.BOOTLOADER;
        }

        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.APPLICATION)) {
            return NordicBleFirmVersion.DataType.APPLICATION;
        }

        return null;
    }

    /**
     * Decides one Nordic data type. A forced update skips the enable flag and both version checks,
     * but the data file must still load, and for SOFT_DEVICE the OLDAP setting and OLDAP file must
     * load too, or the result is false.
     */
    private boolean checkUpdateNordicBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, NordicBleFirmVersion
            .DataType aNordicBleFirmDataType) {
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                "dataType=" + aNordicBleFirmDataType);

        if (this.mNordicBleFirmVersion == null || this.mNordicBleFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "nothing data.");
            return false;
        }

        boolean forceUpdate;
        NordicBleFirmSetting.DataType settingDataType;
        RemoteCasioWatchFeaturesService.VersionInformation versionInformation;
        boolean isEnable;
        {
            forceUpdate = CasioLib.getInstance().getConfig()
                    .mForceUpdateAirDataTypes.contains(AirData.Type.NORDIC_BLE_FIRM);
            settingDataType = aNordicBleFirmDataType.getSettingDataType();
            versionInformation = aNordicBleFirmDataType.getVersionInformation();
            // The enable flag is kept per setting data type, so each Nordic part can be switched
            // on or off separately.
            isEnable = this.mNordicBleFirmSetting.isEnable(settingDataType);

            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "forceUpdate=" + forceUpdate + ", settingEnable=" + isEnable);

            if (!forceUpdate && !isEnable) {
                return false;
            }
        }

        {
            // The watch version for this part is read from its own field of the version block sent
            // by the watch.
            int watchVersion = versionInformation.getVersion(aConditionDataInfo.getVersionInformation());
            int appVersion = this.mNordicBleFirmVersion.getVersion(aNordicBleFirmDataType);
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "ver watch=" + watchVersion + ", app=" + appVersion);

            // When forced, a zero or negative watch version or a negative app version does not
            // block the update.
            if (!forceUpdate && (watchVersion <= 0 || appVersion < 0)) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() invalid version data.");
                return false;
            }

            // Check version.
            if (!forceUpdate && watchVersion >= appVersion) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() no update.");
                return false;
            }
        }

        // Load data.
        {
            final File familyDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir
                    (this.mGattClientService, this.mNordicBleFirmVersion.isUsePreset(), this.mDeviceType);
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "checkUpdateNordicBleFirm() " +
                    "usePreset=" + this.mNordicBleFirmVersion.isUsePreset() + ", path=" + familyDir.getPath
                    () + "/" + this.mNordicBleFirmSetting.getFileName(settingDataType));

            // The loaded data is used only to prove the file exists and is discarded. The write
            // loads it again.
            NordicBleFirmData data = NordicBleFirmData.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType, this.mNordicBleFirmSetting
                    .getFileName(settingDataType));

            if (data == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() data is null.");
                return false;
            }
        }

        // A SOFT_DEVICE update also needs OLDAP data chosen by the watch's BLE_ADDITIONAL_INFO2
        // version. A missing setting or file blocks the update even when it is forced.
        if (aNordicBleFirmDataType == NordicBleFirmVersion.DataType.SOFT_DEVICE) {
            // Check OLDAP setting.
            NordicBleFirmOldapSetting setting = NordicBleFirmOldapSetting.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType);
            if (setting == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() setting is null.");
                return false;
            }

            int venderOldapVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(aConditionDataInfo
                    .getVersionInformation());
            if (!forceUpdate && !setting.isEnable(venderOldapVersion)) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() setting is disable.");
                return false;
            }

            // Check OLDAP data.
            NordicBleFirmData data = NordicBleFirmData.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType, setting.getFileName
                    (venderOldapVersion));
            if (data == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() oldap data is null.");
                return false;
            }
        }

        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", AirData.Type
                .NORDIC_BLE_FIRM, "checkUpdateNordicBleFirm() return true.");
        return true;
    }

	private void writeNordicBleFirm(final ConditionDataInfo conditionDataInfo,
			final NordicBleFirmVersion.DataType nordicBleFirmVersionDataType,
			final IOnWriteCallback callback) {

		// Narrowed to a byte for the hex log and the battery threshold check below.
		final byte batteryData = (byte)conditionDataInfo.getBatteryLevel();

		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.NORDIC_BLE_FIRM, "writeNordicBleFirm() battery level=" + CasioLibUtil.toHexString(batteryData));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.NORDIC_BLE_FIRM;
		writeDataInfo.mConditionDataInfo = conditionDataInfo;

		//電池残量チェックを行う場合、チェックを行う
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() &&
				batteryData < mDeviceType.getBatteryM1Level() ) {
			// Reason code 1 is reported and the sequence finishes as failed, with no write
			// attempted.
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
			finish(false);
			return;
		}

		/* VersionInformation設定 */ {
			// The copy keeps the watch's own version bytes unchanged. Only the copy gets the
			// target component's new version written into it.
			final byte[] versionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
			nordicBleFirmVersionDataType.getVersionInformation().setVersion(versionInformation, mNordicBleFirmVersion.getVersion(nordicBleFirmVersionDataType));
			writeDataInfo.mVersionInformation = versionInformation;
		}

		// A Nordic BLE firmware write carries no payload: zero length, zero acceptors and an empty
		// data array.
		writeDataInfo.mTotalDataLength = 0;
		writeDataInfo.mAcceptor1 = 0;
		writeDataInfo.mAcceptor2 = 0;
		writeDataInfo.mData = new byte[0];

		logAirUpdate(LogKind.DEBUG, "2-3",null, "writeNordicBleFirm() nordicBleFirmVersion.DataType=" + nordicBleFirmVersionDataType);

		CasioLibWatchPrefs casioLibWatchPrefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());
		// Stores which component is being written: 1 for SOFT_DEVICE, 2 for BOOTLOADER, 3 for
		// APPLICATION. Other types leave the stored step unchanged.
		switch( nordicBleFirmVersionDataType ) {
			case SOFT_DEVICE:
				casioLibWatchPrefs.setNordicBleFirmStep(1);
				casioLibWatchPrefs.setNordicBleFirmWatchSoftDeviceVerForOldapp(
						RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(
								conditionDataInfo.getVersionInformation()));
				break;
			case BOOTLOADER:
				casioLibWatchPrefs.setNordicBleFirmStep(2);
				break;
			case APPLICATION:
				casioLibWatchPrefs.setNordicBleFirmStep(3);
				break;
		}
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(final WriteState state) {
				logAirUpdate(LogKind.DEBUG, "2-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeNordicBleFirm() state=" + state);

				if (state == WriteState.COMPLETED) {
					// On completion, the watch's remote values are copied into the watch info and
					// saved before the state is passed on.
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}

				callback.onWrite(state);
			}

		});
	}

	/**
	 * The three fields are assigned only when version, setting and data all load. A partial load
	 * leaves the previous values in place rather than clearing them.
	 */
	private void loadSwimFirmFiles() {
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		final SwimFirmVersion swimFirmVersion = SwimFirmVersion.load(mGattClientService, deviceType);
		if (swimFirmVersion != null) {
			final SwimFirmSetting swimFirmSetting = SwimFirmSetting.load(mGattClientService, swimFirmVersion.isUsePreset(), deviceType);
			if (swimFirmSetting != null) {
				File swimFirmDir = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(mGattClientService, swimFirmVersion.isUsePreset(), deviceType);
				logAirUpdate(LogKind.DEBUG, null, null,
						"loadSwimFirmFiles() usePreset=" + swimFirmVersion.isUsePreset() + ", path=" + swimFirmDir.getPath() + "/" + swimFirmSetting.getFileName());
				final SwimFirmData swimFirmData = SwimFirmData.load(mGattClientService, swimFirmVersion.isUsePreset(), deviceType, swimFirmSetting.getFileName());
				if (swimFirmData != null) {
					mSwimFirmVersion = swimFirmVersion;
					mSwimFirmSetting = swimFirmSetting;
					mSwimFirmData = swimFirmData;
				}
			}
		}
	}

	/**
	 * Checks run in order. Missing version or setting data gives false. A forced update then
	 * overrides both a disabled setting and the version comparison. Any negative version counts as
	 * invalid. An update happens only when the watch is strictly older: watch 3 and app 4 give
	 * true, while 4 and 4 give false.
	 */
	private boolean checkUpdateSwimFirm(final ConditionDataInfo conditionDataInfo) {
		final SwimFirmVersion swimFirmVersion = mSwimFirmVersion;
		final SwimFirmSetting swimFirmSetting = mSwimFirmSetting;
		if (swimFirmVersion == null || swimFirmSetting == null) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() nothing data.");
			return false;
		}

		if( CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SWIM_FIRM)) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is force update.");
			return true;
		}

		if (! swimFirmSetting.isEnable()) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is disable.");
			return false;
		}

		final int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.getVersion(conditionDataInfo.getVersionInformation());
		final int verApp = swimFirmVersion.getAppVersion();
		logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() ver watch=" + verWatch + ", app=" + verApp);
		if (verWatch < 0 || verApp < 0) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() invalid version data.");
			return false;
		}

		if (verWatch >= verApp) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() no update.");
			return false;
		}

		return true;

	}

	private void writeSwimFirm(final ConditionDataInfo conditionDataInfo) {
		final byte batteryData = (byte)conditionDataInfo.getBatteryLevel();

		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SWIM_FIRM, "writeSwimFirm() battery level=" + CasioLibUtil.toHexString(batteryData));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.SWIM_FIRM;
		writeDataInfo.mConditionDataInfo = conditionDataInfo;

		//電池残量チェックを行う場合、チェックを行う
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() &&
				batteryData < mDeviceType.getBatteryM1Level() ) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
			finish(false);
			return;
		}


		/* VersionInformation設定 */ {
			final byte[] versionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
			// Relies on loadSwimFirmFiles having set all three SwimFirm fields. It fills them
			// together, so a non-null version implies non-null setting and data.
			RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.setVersion(versionInformation, mSwimFirmVersion.getAppVersion());
			writeDataInfo.mVersionInformation = versionInformation;

		}

		writeDataInfo.mTotalDataLength = mSwimFirmSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mSwimFirmSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mSwimFirmSetting.getAcceptor2();
		writeDataInfo.mData = mSwimFirmData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(final WriteState state) {
				logAirUpdate(LogKind.DEBUG, "2-1-8", writeDataInfo.mDataType.getGlobalType(), "writeData#writeSwimFirm() state=" + state);

				if (state == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}

				// Only COMPLETED moves on to the next step. CANCEL_NORMAL ends the sequence as a
				// failure just like an abnormal cancel.
				if (state == WriteState.COMPLETED) {
					nextFromSwimFirm(null);
					return;
				}

				finish(false);
			}

		});
	}

	/**
	 * Local hours 9 through 20 count as daytime. 9:00 is included and 21:00 is not.
	 */
	private boolean isNoonTimeOnLocalTime() {
		boolean result;
		final int hourOfDayOnLocalTime = TimeCorrectInfo.getInstance().currentCalendar().get(Calendar.HOUR_OF_DAY);
		result = (9 <= hourOfDayOnLocalTime) && (hourOfDayOnLocalTime < 21);
		return result;
	}

	/**
	 * Posts at most one reconnect prompt per day. It requires an auto-time connection, no prompt
	 * yet today, daytime, and a flash status that is not "not erase". The timestamp is saved only
	 * when a message is actually posted, so types outside both lists never use up the day.
	 */
	private void sendPleaseReconnectForAirDataUpdateNotification(final WriteAirDataType writeAirDataType, final ConditionDataInfo conditionDataInfo) {
		final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
		final boolean isNoonTime = isNoonTimeOnLocalTime();
		final boolean isFlashStatusNotErase = conditionDataInfo.isFlashStatusNotErase(writeAirDataType);

		logAirUpdate(LogKind.DEBUG, "3-2", writeAirDataType.getGlobalType(), "sendPleaseReconnectForAirDataUpdateNotification() type=" + writeAirDataType + ", kindOfConnection=" + mKindsOfConnection + ", isToday=" + isToday + ", isNoonTime=" + isNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

		if (isAutoTimeConnection() && (! isToday) && isNoonTime && (! isFlashStatusNotErase)) {
			final Context context = mGattClientService;
			String message = null;

			if (writeAirDataType == WriteAirDataType.WATCH_SOFT
					|| writeAirDataType == WriteAirDataType.BLE_FIRM
					|| writeAirDataType == WriteAirDataType.NORDIC_BLE_FIRM) {

				// The battery-and-temperature wording is used when the device checks battery on
				// ROM update and either the battery is below its ROM-update level or the
				// temperature is below 15. The temperature-only wording is used when temperature
				// is below 15 and the device does check temperature.
				if ( mDeviceType.isCheckBatteryLevelOnUpdateROM() &&
						(conditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryLevelOnUpdateROM() ||
								conditionDataInfo.getTemperature() < 15)) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
				} else if( mDeviceType.isNoCheckTemperatureOnAirDataSequence() || (conditionDataInfo.getTemperature() >= 15)) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
				} else {
					message = context.getString(R.string.lib_a_new_watch_software_update) +
							context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
				}
			} else if (writeAirDataType == WriteAirDataType.MAP
					|| writeAirDataType == WriteAirDataType.SONY_FIRM
					|| writeAirDataType == WriteAirDataType.CASIO_FIRM
					|| writeAirDataType == WriteAirDataType.SOTB_WATCH_SOFT
					|| writeAirDataType == WriteAirDataType.SWIM_FIRM
					) {

				// The plain prompt needs both battery at or above the M1 level and temperature at
				// or above 15. Primary-battery devices otherwise get the temperature-only wording.
				if (conditionDataInfo.getBatteryLevel() >= mDeviceType.getBatteryM1Level() && conditionDataInfo.getTemperature() >= 15) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
				} else if( mDeviceType.isUsePrimaryBattery() ) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
				} else {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
				}
			}

			if (message != null) {
				mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM, TimeCorrectInfo.getInstance().currentTimeMillis());
				mGattClientService.updateWatchInfo(mWatchInfo);
				CasioLibUtil.notifyMessage(mGattClientService, message, 5);
			}
		}
	}

	/**
	 * Handler protocol for the step after a Nordic BLE update. 3 enables the convoy CCC, 8
	 * disables it, and 6 disables the DataRequestSP CCC. 102 marks success, notifies it and
	 * disables the convoy CCC. 110 marks CANCEL_NORMAL and writes DataRequestSP with 3. 4 closes
	 * and reports the recorded state, and 999 closes as abnormal.
	 */
	private void runReconnectAfterBleUpdateFinishProcess(final IOnWriteCallback callback) {
		final WriteAirDataType writeAirDataType = WriteAirDataType.NORDIC_BLE_FIRM;
		logAirUpdate(LogKind.DEBUG, "24-2", writeAirDataType.getGlobalType(), "runReconnectAfterBleUpdateFinishProcess()");
		mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			private boolean mClose = false;
			// Stays CANCEL_ABNORMAL unless 102 or 110 arrives first, so a 4 with neither before it
			// reports a failed update.
			private WriteState mWriteState = WriteState.CANCEL_ABNORMAL;

			@Override
			public void handleMessage(final Message message) {
				logAirUpdate(LogKind.DEBUG, "24-2 or 25", writeAirDataType.getGlobalType(),
						"runReconnectAfterBleUpdateFinishProcess() > handleMessage() mClose=" + mClose + ", what=" + message.what);
				// Set by 4 and 999. Later messages are ignored, so the callback fires at most
				// once.
				if (mClose) {
					return;
				}

				final Object obj = message.obj;
				switch (message.what) {
					case 3:
						requestWriteConvoyCcc(true);
						return;
					case 4:
						mClose = true;
						// After a 102, success was already notified. Failure is notified, and all
						// results marked failed, only when the state is not COMPLETED.
						if (mWriteState != WriteState.COMPLETED) {
							mGattClientService.notifyAirDataUpdateCompleted(mConnectWatchClient.getDevice(), writeAirDataType.getGlobalType(), false);
							setAirDataUpdateCompletedAllResultFailed();
						}
						callback.onWrite(mWriteState);
						return;
					case 6:
						requestWriteDataRequestSPCcc(false);
						return;
					case 8:
						requestWriteConvoyCcc(false);
						return;
					case 102: // 更新が正常に完了
						mWriteState = WriteState.COMPLETED;

						mGattClientService.notifyAirDataUpdateCompleted(mConnectWatchClient.getDevice(), writeAirDataType.getGlobalType(), true);

						requestWriteConvoyCcc(false);

						return;
					case 110: // 更新を完了できなかった場合
						RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (convoyData != null) {
							// Only a convoy record of kind 3 whose fail reason is "no issue" turns
							// the sequence result into ABORT. The write state is still
							// CANCEL_NORMAL.
							if (convoyData.getKindOfData() == 3) {
								if (convoyData.isFailReasonNoIssue()) {
									mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
								}
							}
						}
						mWriteState = WriteState.CANCEL_NORMAL;
						requestWriteDataRequestSP((byte) 3, writeAirDataType.getDrspCategories());
						return;
					case 999:
						mClose = true;
						callback.onWrite(WriteState.CANCEL_ABNORMAL);
						return;
				}
			}
		};

		// Enabling the DataRequestSP CCC is the first request. The handler above must already be
		// installed so it can receive the replies.
		requestWriteDataRequestSPCcc(true);
	}

	/**
	 * The listener is registered before the read request so the reply cannot be missed. If the
	 * version read fails, the callback gets null. On both ending paths the listener is removed
	 * before the callback runs.
	 */
	private void loadOnlyVersionInformation(final IOnLoadConditionDataCallback callback) {
		logAirUpdate(LogKind.DEBUG, null, null, "loadOnlyVersionInformation()");
		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

			ConditionDataInfo mConditionData;

			@Override
			public void onReadVersionInformation(int result, byte[] data) {
				//コマンド実行に問題ない場合は、処理を進める
				if (result == 0) {
					mConditionData = new ConditionDataInfo();
					mConditionData.setVersionInformation(data);
					mWatchFeaturesService
							.readCasioWatchCondition();
				} else {
					mWatchFeaturesService.removeListener(this);
					callback.onLoad(mConditionData);
				}
			}

			@Override
			public void onReadWatchCondition(int result, byte[] watchCondition) {
				mWatchFeaturesService.removeListener(this);

				// A condition-read failure discards the version data already read, so the callback
				// gets null instead of partial data.
				if (result == 0 && mConditionData != null) {
					mConditionData.setWatchCondition(watchCondition);
				} else {
					mConditionData = null;
				}

				callback.onLoad(mConditionData);
			}

		});
		mWatchFeaturesService.readCasioVersionInformation();

	}

	/**
	 * Reads version information (message 1), then watch condition (message 2). A missing payload
	 * on either leads to 999, and the callback gets null. Result info is updated only when both
	 * reads succeed.
	 */
	private void loadConditionData(final IOnLoadConditionDataCallback callback) {
		logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData()");
		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			private boolean mClose = false;
			private final ConditionDataInfo mCallbackData = new ConditionDataInfo();

			@Override
			public void handleMessage(final Message msg) {
				logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

				if (mClose) {
					return;
				}

				final Object obj = msg.obj;
				switch (msg.what) {
					case 1: {
						final byte[] data = (obj instanceof byte[]) ? (byte[]) obj : null;
						if (data == null) {
							// Failures go through 999 so that closing and the null callback happen
							// in one place.
							sendEmptyMessage(999);
							return;
						}

						mCallbackData.setVersionInformation(data);
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_VERSION_INFORMATION");
						requestReadWatchCondition();
						return;
					}
					case 2: {
						final byte[] data = (obj instanceof byte[]) ? (byte[]) obj : null;
						if (data == null) {
							sendEmptyMessage(999);
							return;
						}
						mCallbackData.setWatchCondition(data);
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_WATCH_CONDITION");
						// Closed before the callback so any late message, including 999, cannot
						// call back a second time.
						mClose = true;

						// resultInfoに設定
						mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(),
								mCallbackData.getTemperature(),
								mCallbackData.getFlashStatus(),
								mCallbackData.getVersionInformation());

						callback.onLoad(mCallbackData);
						return;
					}
					case 999: {
						mClose = true;
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_INTERRUPT_ABNORMAL");
						callback.onLoad(null);
						return;
					}
				}
			}
		};

		requestReadVersionInformation();

	}

    /**
     * Starts writing aWriteDataInfo. Progress runs entirely through the handler built below, and
     * the outcome is reported through aCallback.
     */
    private void writeData(WriteDataInfo aWriteDataInfo, IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                "writeData(). dataType=" + aWriteDataInfo.mDataType);

        int airDataWriteConvoyDataInterval;
        int airDataSleepAfterCrcInterval;

        // Intervals default to the General foreground values. SOTB and STM override them only when
        // their own setting says not to share the General values. The background state is never
        // read here.
        airDataWriteConvoyDataInterval = CasioLibPrefs
                .getAirDataWriteConvoyDataInterval(mGattClientService,
                        CasioLibPrefs.AirDataIntervalTarget.General,
                        CasioLibPrefs.AirDataIntervalAppState.Foreground);
        airDataSleepAfterCrcInterval = CasioLibPrefs
                .getAirDataSleepAfterCrcInterval(mGattClientService,
                        CasioLibPrefs.AirDataIntervalTarget.General,
                        CasioLibPrefs.AirDataIntervalAppState.Foreground);

        if (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
            if (!CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB)) {
                airDataWriteConvoyDataInterval = CasioLibPrefs
                        .getAirDataWriteConvoyDataInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.SOTB,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
                airDataSleepAfterCrcInterval = CasioLibPrefs
                        .getAirDataSleepAfterCrcInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.SOTB,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
            }
        }
        if (aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
            if (!CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM)) {
                airDataWriteConvoyDataInterval = CasioLibPrefs
                        .getAirDataWriteConvoyDataInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.STM,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
                airDataSleepAfterCrcInterval = CasioLibPrefs
                        .getAirDataSleepAfterCrcInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.STM,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
            }
        }
        // Final copies are needed because the delayed runnables in 18 capture them.
        final int writeConvoyDataInterval = airDataWriteConvoyDataInterval;
        final int sleepAfterCrcInterval = airDataSleepAfterCrcInterval;

        logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                "writeData() > writeConvoyDataInterval=" + writeConvoyDataInterval
                + ", sleepAfterCrcInterval=" + sleepAfterCrcInterval);

        final boolean isWatchVersion =
                (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                || (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT);

        // WATCH_SOFT and SOTB_WATCH_SOFT report the fixed category 0x0c to the result instead of
        // their DRSP categories. The listener below still uses their own categories.
        mResultInfo.startWriteAirData(isWatchVersion ? 0x0c : aWriteDataInfo.mDataType
                .getDrspCategories());

        mWatchFeatureServiceListener
                .setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        // All mutable fields below are only touched from handleMessage and from runnables posted
        // to this handler, all on the same looper, so they need no locking.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);

            // Set only by 115 for the matching type. Checked at sector end (11) and at close (4).
            private boolean mCancelRequest = false;

            /** true の場合、close 後のメッセージは無視する. */
            private boolean mClose = false;

            /** 書き込み状態. */
            private WriteState mWriteState = WriteState.WRITING;

            // True between a restart-sector request (104) and the restart that follows it (10 or
            // 101). It keeps 18 from sending the next chunk of the abandoned position.
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            // Counts 999 messages; the third one closes the sequence.
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(final Message msg) {
                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                        "writeData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

                // Once closed, every message is ignored, including late watchdogs.
                if (!mClose) {
                    Object obj = msg.obj;
                    // While a normal cancel is in progress, only the messages of the teardown path
                    // get through: 999, 16 (send DRSP 0x03), 8 (disable convoy CCC), 6 (disable
                    // DRSP CCC) and 4 (close). Every other watch event is dropped so a late data
                    // notification cannot restart chunk writes after 998 has written the fail
                    // reason. CANCEL_ABNORMAL does not filter anything.
                    if (mWriteState == WriteState.CANCEL_NORMAL) {
                        switch (msg.what) {
                            case 999:
                            case 16:
                            case 8:
                            case 6:
                            case 4:
                                break;
                            default:
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo
                                        .mDataType.getGlobalType(),
                                        "writeData() ignore message because run abort sequence. "
                                                + "message=" + msg.what);
                                return;
                        }
                    }

                    switch (msg.what) {
                        // Transaction ended successfully. SOTB records the success time first. For
                        // WATCH_SOFT and SOTB_WATCH_SOFT, the watch settings are read back unless
                        // the device needs nothing rewritten. Other types mark COMPLETED, report,
                        // and start the teardown by disabling convoy CCC.
                        case 102: {
                            logAirUpdate(LogKind.DEBUG, "15-1 or 15-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                            if (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                                long time = TimeCorrectInfo.getInstance().currentTimeMillis();
                                mWatchInfo.setAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT, time);
                                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() setAirDataWriteSucceedTime="
                                        + time);
                            }
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                    || (aWriteDataInfo.mDataType == WriteAirDataType
                                            .SOTB_WATCH_SOFT)) {
                                if (!mDeviceType.isNothingToRewriteOnUpdateROM()) {
                                    // Inside the anonymous callback, `this` is the callback, so
                                    // the handler is captured here.
                                    final Handler handler = this;
                                    readWatchSetting(new IOnWriteCallback() {
                                        @Override
                                        public void onWrite(WriteState aWriteState) {
                                            if (aWriteState != WriteState.COMPLETED) {
                                                mWatchFeatureServiceListener
                                                        .setTargetDataRequestSPCategories(
                                                                aWriteDataInfo.mDataType
                                                                        .getDrspCategories());
                                                // On failure, mCurrentHandler is pointed back at
                                                // this handler so that later watch events reach the
                                                // write sequence again.
                                                mCurrentHandler = handler;
                                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo
                                                        .mDataType.getGlobalType(),
                                                        "handleMessage() readWatchSetting "
                                                        + "is failed.");
                                                // This call resolves to the enclosing Handler, so
                                                // 999 is posted to this write handler.
                                                sendEmptyMessage(999);
                                            }
                                        }
                                    });
                                    // When the read succeeds, completion is not reported from this
                                    // handler.
                                    break;
                                }

                                mWriteState = WriteState.COMPLETED;
                                notifyProgressAndCompleted();
                                break;
                            }
                            mWriteState = WriteState.COMPLETED;
                            notifyProgressAndCompleted();
                            requestWriteConvoyCcc(false);
                            break;
                        }

                        // The user timeout armed by 5 or 107 is removed before DRSP 0x00 is
                        // written. The watch then has 5 s to answer before 998.
                        case 119: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_REQUEST_WRITE_DRSP");
                            removeMessages(112);
                            requestWriteDataRequestSP((byte) 0x00,
                                    aWriteDataInfo.mDataType.getDrspCategories());
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }

                        case 120: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION");
                            // STM and SOTB wait 15 s before the first data chunk. Other types
                            // start at once.
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT)
                                    || (aWriteDataInfo
                                            .mDataType == WriteAirDataType.SOTB_WATCH_SOFT)) {
                                sendEmptyMessageDelayed(100,
                                        WAIT_TIME_BEFORE_SEND_AIR_DATA);
                            } else {
                                sendEmptyMessage(100);
                            }
                            break;
                        }

                        // DRSP CCC enabled (started at the end of writeData); convoy CCC is
                        // enabled next.
                        case 3: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_CCC_ENABLE");
                            requestWriteConvoyCcc(true);
                            break;
                        }
                        // Terminal step. mClose is set first so that nothing queued afterwards
                        // runs. COMPLETED maps to SUCCESS. CANCEL_NORMAL maps to USER_STOP if the
                        // user asked to cancel, else ABORT. Other states keep whatever result was
                        // already set (for example ABORT from 110).
                        case 4: {
                            mClose = true;
                            WriteState writeState = mWriteState;
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_CCC_DISABLE, mWriteState=" + writeState);

                            if (writeState == WriteState.COMPLETED) {
                                mResultInfo.setSequenceResult(
                                        WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            } else if (writeState == WriteState.CANCEL_NORMAL) {
                                mResultInfo.setSequenceResult(mCancelRequest
                                        ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP
                                        : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(writeState);
                            break;
                        }

                        // Convoy CCC enabled. STM asks the user first and waits up to 30 s. Other
                        // types go straight to the DRSP write.
                        case 5: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CCC_ENABLE");
                            if (aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
                                logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                        "notifyAirDataUpdateForSTMAsked()");
                                mGattClientService.notifyAirDataUpdateForSTMAsked(
                                        BleConfigurationAirDataSequence.this.mWatchInfo.getDevice());
                                sendEmptyMessageDelayed(
                                        112, USER_REQUEST_TIMEOUT_TIME);
                                break;
                            }
                            sendEmptyMessage(119);
                            break;
                        }
                        // Second teardown step; disabling DRSP CCC completes as 4.
                        case 6: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CCC_DISABLE");
                            requestWriteDataRequestSPCcc(false);
                            break;
                        }
                        case 7: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_START_TRANSACTION");
                            break;
                        }
                        // Restart-sector write finished. The flag is cleared so that 18 may
                        // continue, and data is resent from the restart position. No data goes to
                        // 999.
                        case 10: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_RESTART_SECTOR");
                            mWaitWriteConvoyForRestartTransaction = false;
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() "
                                        + "restart sector data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // First teardown step after abort: disable convoy CCC, which completes as
                        // 6.
                        case 8: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION");
                            requestWriteConvoyCcc(false);
                            break;
                        }

                        // Only the watchdog is removed; the watch drives the next step.
                        case 12: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL");
                            removeMessages(998);
                            break;
                        }
                        // Sector-end confirmation written. A pending user cancel is acted on only
                        // here, by a normal interrupt. The 998 watchdog is removed first, so only
                        // one is queued. Further sectors start directly; after the last one, 5 s
                        // are allowed for the all-data confirmation.
                        case 11: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END");
                            removeMessages(998);
                            if (mCancelRequest) {
                                logAirUpdate(LogKind.DEBUG, "21", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() Canceled from user request.");
                                sendEmptyMessage(998);
                                break;
                            }
                            if (mWriteData.hasSectorData()) {
                                mWriteData.onRestartTransaction();

                                byte[] nextSectorData = mWriteData.getWriteDataInMtu();
                                if (nextSectorData == null) {
                                    logAirUpdate(LogKind.WARNING, null,
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "handleMessage() next sector data is null.");
                                    sendEmptyMessage(999);

                                    break;
                                }
                                logAirUpdate(LogKind.DEBUG, "11", aWriteDataInfo
                                        .mDataType.getGlobalType(),
                                        "handleMessage() next sector data for no notification.");
                                requestWriteConvoy(ConvoyData.createFromAirData(nextSectorData));
                                break;
                            }
                            // wait MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA.
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo
                                    .mDataType.getGlobalType(), "waiting for "
                                    + "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                            break;
                        }
                        // Only the watchdog is removed; success arrives as 102.
                        case 13: {
                            logAirUpdate(LogKind.DEBUG, "15-1 or 15-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA");
                            removeMessages(998);
                            break;
                        }

                        case 14: {
                            logAirUpdate(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_VERSION_INFORMATION");
                            break;
                        }
                        case 15: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION");
                            break;
                        }
                        case 17: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER");
                            break;
                        }
                        // Runs after each convoy chunk is written. If a restart-sector request is
                        // pending, nothing is sent and the 10/101 path resumes. Otherwise the next
                        // MTU chunk goes out after writeConvoyDataInterval. When no chunk is left
                        // in the current transaction, it restarts the transaction and waits
                        // writeConvoyDataInterval + sleepAfterCrcInterval (20 ms and 100 ms give
                        // 120 ms). When that also yields nothing, it waits up to 15 s for the
                        // sector-end confirmation.
                        case 18: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_AIR_DATA");
                            if (!mWaitWriteConvoyForRestartTransaction) {
                                final byte[] writeData = mWriteData.getWriteDataInMtu();
                                if (writeData != null) {
                                    // The runnable can fire after the sequence has closed, so it
                                    // checks mClose itself; the mClose test in handleMessage does
                                    // not cover posted runnables.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mClose) {
                                                logAirUpdate(LogKind.DEBUG, "11",
                                                        aWriteDataInfo.mDataType.getGlobalType(), "");
                                                requestWriteConvoy(
                                                        ConvoyData.createFromAirData(writeData));
                                            }
                                        }
                                    }, writeConvoyDataInterval);
                                    break;
                                }
                                mWriteData.onRestartTransaction();

                                final byte[] nextWriteData = mWriteData.getWriteDataInMtu();
                                if (nextWriteData != null) {
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mClose) {
                                                logAirUpdate(LogKind.DEBUG, null,
                                                        aWriteDataInfo.mDataType.getGlobalType(),
                                                        "handleMessage() restart transaction "
                                                                + "for no notification.");
                                                requestWriteConvoy(
                                                        ConvoyData.createFromAirData(
                                                                nextWriteData));
                                            }
                                        }
                                    }, writeConvoyDataInterval + sleepAfterCrcInterval);
                                    break;
                                }
                                sendEmptyMessageDelayed(998,
                                        WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() wait write convoy for restart transaction.");
                            break;
                        }
                        // Fail reason written; DRSP 0x03 is sent next, leading to the teardown.
                        case 16: {
                            logAirUpdate(LogKind.DEBUG, "16 or 17", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_CONVOY_FAIL_REASON");
                            requestWriteDataRequestSP((byte) 0x03,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }

                        // First chunk of a transaction. With no data it cannot start, so 999.
                        case 100: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_START_TRANSACTION");
                            mWriteData.onStartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null,
                                        aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, "10-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "");
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // Same as 10, but triggered by the watch changing DRSP.
                        case 101: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_RESTART_TRANSACTION");
                            mWaitWriteConvoyForRestartTransaction = false;
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() onRestartTransaction data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // The restart is counted in the result even if WriteData refuses it. When
                        // allowed, chunk writes from 18 are held back by the flag, and DRSP 0x06
                        // is sent 1 s later. The flag is cleared again only by 10 or 101.
                        case 104: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_RESTART_SECTOR");
                            mResultInfo.incrementRestartSectorCount();
                            if (!mWriteData.onRestartSector()) {
                                logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRestartSector is not allow.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, "18-1 and 18-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "handleMessage() onRestartSector is allow.");
                            mWaitWriteConvoyForRestartTransaction = true;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteDataRequestSP((byte) 0x06,
                                            aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            }, 1000);
                            break;
                        }
                        // onSectorEnd decides the reply: 0x07 when true, 0x08 otherwise. Progress
                        // is reported only in the true case.
                        case 105: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END");
                            removeMessages(998);
                            boolean isOneSector = mWriteData.onSectorEnd();
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "Data Size of 1Sector ?=" + isOneSector);
                            byte drsp_2c = (byte) (isOneSector ? 0x07 : 0x08);
                            requestWriteDataRequestSP(drsp_2c,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            if (isOneSector) {
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                        mWriteData.getWriteFinishedDataSize(),
                                        mWriteData.getWriteAllDataSize(), false);
                            }
                            break;
                        }
                        // For DST_INFO on devices flagged as sending no last sector-end
                        // confirmation, the last sector is closed here with onSectorEnd before the
                        // total is checked. Without it, onConfirmationAllData would see one sector
                        // short.
                        case 106: {
                            logAirUpdate(LogKind.DEBUG, "14-1 or 14-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                            removeMessages(998);
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO)
                                    && (mDeviceType
                                            .isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo())) {
                                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() call onSectorEnd before "
                                        + "onConfirmationAllData.");
                                mWriteData.onSectorEnd();
                            }
                            boolean writeDataSize = mWriteData.onConfirmationAllData();
                            logAirUpdate(LogKind.DEBUG, "14-1 or 14-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "Write Data Length ?=" + writeDataSize);
                            if (writeDataSize) {
                                requestWriteDataRequestSP((byte) 0x09,
                                        aWriteDataInfo.mDataType.mDrspCategories);
                            } else {
                                logAirUpdate(LogKind.WARNING, "14-1 or 14-2", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onConfirmationAllData is failed.");
                                sendEmptyMessage(999);
                            }
                            break;
                        }
                        case 103: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA");
                            // The watch asked for the same data again. If WriteData refuses the
                            // repeat or returns no chunk, it goes to 999.
                            boolean requestForSameData = mWriteData.onRequestForSameData();
                            if (!requestForSameData) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRequestForSameData is not allow.");
                                sendEmptyMessage(999);
                                break;
                            }

                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRequestForSameData "
                                        + "data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }

                        // Current parameters from the watch. Only kind 2 or 6 is accepted, and
                        // anything else goes to 999. Kind 2 uses setCurrentParameter and kind 6
                        // uses setCurrentParameter2 with the extra CRC size.
                        case 108:
                        case 109: {
                            logAirUpdate(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_CURRENT_PARAMETER");
                            removeMessages(998);
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && ((convoyData.getKindOfData() == 2)
                                            || (convoyData.getKindOfData() == 6))) {
                                // NORDIC_BLE_FIRM uses none of the parameters and continues by
                                // reading the update information, which ends in 19.
                                if (aWriteDataInfo.mDataType == WriteAirDataType.NORDIC_BLE_FIRM) {
                                    requestReadNordicBleFwUpdateInformation();
                                    break;
                                }
                                int mtuSize = convoyData.getCurrentParameterMtuSize();
                                long size1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                                long offsetSector = convoyData.getCurrentParameterOffsetSector();
                                byte dataType = convoyData.getCurrentParameterAreaNumber();
                                // The MTU and the sector size must both be positive.
                                if ((mtuSize > 0) && (size1Sector > 0)) {
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                            .getGlobalType(), "handleMessage() current "
                                            + "parameter data. mtuSize=" + mtuSize + ", "
                                            + "dataSizeOf1Sector=" + size1Sector + ", offsetSector="
                                            + offsetSector + ", areaNumber=" + dataType);

                                    // SONY_FIRM and SOTB_WATCH_SOFT replace the payload with the
                                    // data for the area number the watch reports, before the
                                    // parameters are applied to it.
                                    if (aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                        byte[] sonyFirmData = loadSonyFirmData(dataType);
                                        if (sonyFirmData == null) {
                                            logAirUpdate(LogKind.WARNING, null,
                                                    aWriteDataInfo.mDataType.getGlobalType(),
                                                    "handleMessage() load sony firm data failed.");
                                            sendEmptyMessage(999);
                                            break;
                                        }
                                        mWriteData.setData(sonyFirmData);
                                    } else if (aWriteDataInfo.mDataType
                                            == WriteAirDataType.SOTB_WATCH_SOFT) {
                                        byte[] sotbData = loadSotbWatchSoftData(dataType);
                                        if (sotbData == null) {
                                            logAirUpdate(LogKind.WARNING, null,
                                                    aWriteDataInfo.mDataType.getGlobalType(),
                                                    "handleMessage() load sotb watch soft "
                                                    + "data failed.");
                                            sendEmptyMessage(999);
                                            break;
                                        }
                                        mWriteData.setData(sotbData);
                                    }
                                    // The possibly reduced MTU is stored in both the result and
                                    // mWriteData so that chunking and reporting agree.
                                    mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(mtuSize);
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo
                                            .mDataType.getGlobalType(), "MTUSize=" + mtuSize);
                                    mResultInfo.setMtuSize(mtuSize);
                                    if (convoyData.getKindOfData() == 2) {
                                        mWriteData.setCurrentParameter(
                                                mtuSize, size1Sector, offsetSector);
                                    } else {
                                        mWriteData.setCurrentParameter2(mtuSize, size1Sector,
                                                offsetSector,
                                                convoyData.getCurrentParameter2DataSizeForCrcCalc());
                                    }
                                    long totalDataLength = aWriteDataInfo.mTotalDataLength;
                                    // The watch resumes from offsetSector whole sectors, so only
                                    // the rest is announced. For example, total 100000, sector
                                    // 4096 and offset 10 give 40960 already written and 59040 to
                                    // write. Zero or less (the offset is at or past the end)
                                    // aborts with 999.
                                    long rewrittenDataSize = size1Sector * offsetSector;
                                    long writeDataSize = aWriteDataInfo.mTotalDataLength
                                            - rewrittenDataSize;
                                    if (writeDataSize <= 0) {
                                        logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo
                                                .mDataType.getGlobalType(), "handleMessage() "
                                                + "writeDataSize <= 0. size=" + writeDataSize);
                                        sendEmptyMessage(999);
                                        break;
                                    }
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                            .getGlobalType(), "handleMessage() totalDataLength="
                                            + totalDataLength + ", rewrittenDataSize="
                                            + rewrittenDataSize + ", writeDataSize=" + writeDataSize);
                                    requestWriteConvoy(ConvoyData.createFromAirDataInformation(
                                            totalDataLength, writeDataSize,
                                            aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2,
                                            aWriteDataInfo.mDataType.getTimeoutMinute()));
                                    break;
                                }
                                logAirUpdate(LogKind.WARNING, null,
                                        aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() invalid current parameter data.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.WARNING, null,
                                    aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                            break;
                        }

                        // Fail reason from the watch. The result becomes ABORT only for kind 3
                        // reporting no issue; otherwise it stays as marked failed. The state
                        // becomes CANCEL_ABNORMAL, so a later 999 waits 3 s before retrying.
                        case 110: {
                            logAirUpdate(LogKind.DEBUG, "19 or 20", aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_FAIL_REASON");

                            setAirDataUpdateCompletedAllResultFailed();
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && (convoyData.getKindOfData() == 3)
                                    && convoyData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(
                                        WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;
                            requestWriteDataRequestSP((byte) 0x03,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }
                        // Normal interrupt, used for timeouts, refusals and user cancel. After
                        // this, the CANCEL_NORMAL filter lets only teardown messages through.
                        case 998: {
                            logAirUpdate(LogKind.DEBUG, "16", aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() interrupt normal.");
                            setAirDataUpdateCompletedAllResultFailed();
                            mWriteState = WriteState.CANCEL_NORMAL;
                            ConvoyData convoyData = ConvoyData.createFromFailReason(true);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // Abnormal interrupt. The third one closes the sequence at once and
                        // reports CANCEL_ABNORMAL without writing anything more to the watch, so
                        // repeated failures cannot loop forever.
                        case 999: {
                            mInterruptAbnormalCount++;
                            logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo.mDataType
                                    .getGlobalType(), "handleMessage() interrupt "
                                    + "abnormal. count=" + mInterruptAbnormalCount);
                            setAirDataUpdateCompletedAllResultFailed();
                            if (mInterruptAbnormalCount >= 3) {
                                mClose = true;
                                mResultInfo.finishWriteAirData();
                                aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                                break;
                            }
                            if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo
                                        .mDataType.getGlobalType(), "on interrupted abnormal "
                                        + "more than once. waiting...");
                                // This sleeps on the handler thread, so every message and delayed
                                // runnable of this looper is held back for 3 s.
                                SystemClock.sleep(3000);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;
                            ConvoyData convoyData = ConvoyData
                                    .createFromFailReason(false);
                            requestWriteConvoy(convoyData);
                            break;
                        }

                        case 111: {
                            logAirUpdate(LogKind.DEBUG, "10-1", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_CONVOY_CONNECTION_PARAMETER");
                            ConvoyData convoyData = ConvoyData
                                    .createFromConnectionParameterForAndroid(6000);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // Start state from the watch. Only kind 0 is accepted; anything else goes
                        // to 999. A start state of 0 means the update may go ahead.
                        case 107: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_START_STATE");
                            removeMessages(998);
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && (convoyData.getKindOfData() == 0)) {
                                mResultInfo.setStartStateReason(convoyData.getStartReason());
                                boolean canUpdate =
                                        (convoyData.getStartState() == 0);
                                boolean batteryLevelCheckNeed = false;
                                // WATCH_SOFT on a device that checks battery level is refused when
                                // the condition's battery level is below the device threshold, and
                                // the reported reason is forced to 1.
                                if (canUpdate
                                        && (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                        && mDeviceType.isCheckBatteryLevelOnUpdateROM()
                                        && (aWriteDataInfo.mConditionDataInfo.getBatteryLevel() < mDeviceType
                                                .getBatteryLevelOnUpdateROM())) {
                                    canUpdate = false;
                                    batteryLevelCheckNeed = true;
                                }
                                if (canUpdate) {
                                    // DST_INFO skips the user prompt and writes the version
                                    // information straight away. Other types ask the user and wait
                                    // up to 30 s for 113/114 before 112 fires.
                                    if (aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                        logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                                .getGlobalType(), "");
                                        notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                                0, false);
                                        requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                        sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                                        break;
                                    }
                                    logAirUpdate(LogKind.DEBUG, "6",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataUpdateAsked()");
                                    mGattClientService.notifyAirDataUpdateAsked(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType());
                                    sendEmptyMessageDelayed(112, USER_REQUEST_TIMEOUT_TIME);
                                    break;
                                }
                                byte reason = convoyData.getStartReason();
                                if (batteryLevelCheckNeed) {
                                    reason = 1;
                                }

                                // Devices flagged this way are told every refusal. Otherwise only
                                // reasons 1 and 2 are reported, at most once per GTS day unless
                                // the device checks battery level. The time is stored before
                                // notifying, so further refusals that day stay silent.
                                if (mDeviceType.isAlwaysNotifyAirDataStartReason()) {
                                    logAirUpdate(LogKind.DEBUG, "5",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataCannotUpdated() reason=" + reason);
                                    mGattClientService.notifyAirDataCannotUpdated(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType(), reason);
                                } else if ((reason == 1)
                                        || (reason == 2)) {
                                    boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo
                                            .getTime(WatchInfo.TimeDataType
                                                    .NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                    logAirUpdate(LogKind.DEBUG, "5",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataCannotUpdated() reason=" + reason
                                                    + ", isToday=" + isToday);
                                    if (mDeviceType
                                        .isCheckBatteryLevelOnUpdateROM() || (!isToday)) {
                                        mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP,
                                                TimeCorrectInfo.getInstance().currentTimeMillis());
                                        mGattClientService.notifyAirDataCannotUpdated(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType(), reason);
                                    }
                                }
                                // A refused start always ends through the normal interrupt.
                                sendEmptyMessage(998);
                                break;
                            }
                            logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() invalid start state data.");
                            sendEmptyMessage(999);
                            break;
                        }
                        // The user accepted. This is honoured only while the 30 s timeout (112) is
                        // pending and the type matches, so late or foreign answers are ignored.
                        // Watch-soft types on devices that need the step count rewritten fetch it
                        // first; others continue with 116.
                        case 113: {
                            logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_USER_AIR_DATA_UPDATE");
                            if (hasMessages(112)) {
                                AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                        : null;
                                if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                    removeMessages(112);
                                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                            0, false);
                                    if (((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                            || (aWriteDataInfo
                                                    .mDataType == WriteAirDataType.SOTB_WATCH_SOFT))
                                            && mDeviceType
                                                    .isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
                                        requestGetRewriteStepCountData();
                                    } else {
                                        sendEmptyMessage(116);
                                    }
                                }
                            }
                            break;
                        }
                        // The user declined. This has the same guards as 113 and then takes the
                        // normal interrupt path.
                        case 114: {
                            logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_USER_AIR_DATA_NOT_UPDATE");
                            if (hasMessages(112)) {
                                AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                        : null;
                                if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                    removeMessages(112);
                                    mResultInfo.setSequenceResult(
                                            WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                    sendEmptyMessage(998);
                                }
                            }
                            break;
                        }
                        // Only records the cancel. It takes effect at the next sector-end
                        // confirmation (11) and selects USER_STOP when the sequence closes.
                        case 115: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                            AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                    : null;
                            if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                mCancelRequest = true;
                            }
                            break;
                        }
                        // Writes the version information with a 5 s watchdog. Both the DST_INFO
                        // path and the path after user acceptance come here.
                        case 116: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_GET_REWRITE_STEP_COUNT_DATA");
                            requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        // The user did not answer within 30 s. The watch is told with reason -1
                        // and the sequence takes the normal interrupt path.
                        case 112: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "notifyAirDataCannotUpdated() user_request_timeout");
                            mGattClientService.notifyAirDataCannotUpdated(
                                    BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                    aWriteDataInfo.mDataType.getGlobalType(), -1);
                            sendEmptyMessage(998);
                            break;
                        }
                        // Nordic firmware: an all-zero air data information is written, and the
                        // sequence closes as SUCCESS immediately, without waiting for that write
                        // to finish. The next disconnect is marked as the Nordic update.
                        case 19: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION");
                            ConvoyData convoyData = ConvoyData.createFromAirDataInformation(0, 0, 0, 0,
                                    0);
                            requestWriteConvoy(convoyData);
                            mClose = true;
                            mResultInfo.setSequenceResult(
                                    WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            mResultInfo.finishWriteAirData();
                            mConnectWatchClient.setNextDisconnectedIsUpdateNordicBleFirm();
                            mGattClientService.saveWatchInfo(mWatchInfo);
                            mGattClientService.updateWatchInfoConnectedTime(mWatchInfo,
                                    mKindsOfConnection);
                            break;
                        }
                    }
                }
            }

            // COMPLETED reports 100; any other state reports the bytes written so far with the
            // failure flag set.
            private void notifyProgressAndCompleted() {
                WriteState writeState = mWriteState;
                if (writeState == WriteState.COMPLETED) {
                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                            100, false);
                } else {
                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                            mWriteData.getWriteFinishedDataSize(),
                            mWriteData.getWriteAllDataSize(), true);
                }
                if (writeState == WriteState.COMPLETED) {
                    logAirUpdate(LogKind.DEBUG, null,
                            aWriteDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() success");
                    mGattClientService.notifyAirDataUpdateCompleted(
                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                            aWriteDataInfo.mDataType.getGlobalType(), true);
                } else if (writeState == WriteState.CANCEL_ABNORMAL) {
                    logAirUpdate(LogKind.DEBUG, null,
                            aWriteDataInfo.mDataType.getGlobalType(),
                            "notifyAirDataUpdateCompleted() failed");
                    mGattClientService.notifyAirDataUpdateCompleted(
                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                            aWriteDataInfo.mDataType.getGlobalType(), false);
                    setAirDataUpdateCompletedAllResultFailed();
                } else if ((writeState == WriteState.CANCEL_NORMAL)
                        && mCancelRequest) {
                    logAirUpdate(LogKind.DEBUG, "21",
                            aWriteDataInfo.mDataType.getGlobalType(),
                            "notifyAirDataCannotUpdated() user_canceled");
                }
            }
        };
        // The handler is assigned before this, so it is in place for the first response. The
        // completion arrives as 3.
        requestWriteDataRequestSPCcc(true);
    }

    private void readWatchSetting(final IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting()");

        // Category 12 matches the second argument of both requestWriteDataRequestSP calls in this
        // method.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);

        // The device flags are read once, so every count limit stays fixed for the whole sequence.
        final boolean isUseWT5City = mDeviceType.isUseWT5City();
        final boolean isUseWT2City = mDeviceType.isUseWT2City();
        final boolean isUseCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();

        // Each call builds a new handler, so all counters and mClose start at zero or false for
        // every run. The handler must be assigned before the first request at the end of this
        // method, so that the replies arrive here.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private boolean mReadCityNameThreeLetterCode = false;
            private int mReadCityNameThreeLetterCodeCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message aMessage) {
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
                // Once 9 or 999 has been handled, every later message is dropped. This stops the
                // sequence from running twice.
                if (mClose) {
                    return;
                }
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstWatchStateCount=" + mReadDstWatchStateCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstSettingCount=" + mReadDstSettingCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameCount=" + mReadCityNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameThreeLetterCodeCount=" + mReadCityNameThreeLetterCodeCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadLocationAndRadioInformationCount=" + mReadLocationAndRadioInformationCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTimerNameCount=" + mReadTimerNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTideDataCount=" + mReadTideDataCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadReminderNameCount=" + mReadReminderNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadSettingForReminderCount=" + mReadSettingForReminderCount);

                switch (aMessage.what) {
                    case 30:
                        // 必要な回数だけ DST の状態を読み込んだら DST 設定を読み込む
                        mReadDstWatchStateCount++;
                        // Counts DST watch-state replies. The first read comes from message 7. WT5
                        // devices read 3 times and WT2 devices 2 times, and all others once. WT5
                        // is checked first, so a device with both flags reads 3 times.
                        if (isUseWT5City && mReadDstWatchStateCount < 3) {
                            requestReadDstWatchState();
                            return;
                        } else if (isUseWT2City && mReadDstWatchStateCount < 2) {
                            requestReadDstWatchState();
                            return;
                        } else {
                            requestReadDstSetting();
                            return;
                        }

                    case 32:
                        // 全てのサマータイム設定を読み込んだら都市を読み込むようにする
                        mReadDstSettingCount++;
                        // Read count N is at least 2, 3 for WT2 and 6 for WT5, with the larger
                        // applying when both are set. The first read is requested from case 30, so
                        // exactly N reads are made before moving on.
                        if (mReadDstSettingCount >= 2 && (!isUseWT5City || mReadDstSettingCount >= 6) && (!isUseWT2City || mReadDstSettingCount >= 3)) {
                            requestReadCityName((byte) 0);
                            return;
                        } else {
                            requestReadDstSetting();
                            return;
                        }

                    // City-name and three-letter-code reads both reply with 34.
                    // mReadCityNameThreeLetterCode marks which phase a reply belongs to; once set,
                    // it stays set for this handler.
                    case 34:
                        // 全ての都市名と 3文字都市名を読み込んだら位置・電波情報を読み込むようにする
                        if (!mReadCityNameThreeLetterCode) {
                            mReadCityNameCount++;

                            // Indices follow the reply count, so the reads are index 0 (from case
                            // 32) up to N-1. For WT5 that is indices 0 to 5.
                            if (mReadCityNameCount >= 2 && (!isUseWT5City || mReadCityNameCount >= 6) && (!isUseWT2City || mReadCityNameCount >= 3)) {
                                if (isUseCityNameThreeLetterCode) {
                                    mReadCityNameThreeLetterCode = true;
                                    // Three-letter codes use indices offset by 6. For WT5 that is
                                    // 6 to 11, and by default 6 and 7.
                                    requestReadCityName((byte) 6);
                                } else {
                                    requestReadLocationAndRadioInformation((byte) 0);
                                }
                            } else {
                                requestReadCityName((byte) mReadCityNameCount);
                            }

                            return;
                        } else {
                            mReadCityNameThreeLetterCodeCount++;

                            if (mReadCityNameThreeLetterCodeCount >= 2 && (!isUseWT5City || mReadCityNameThreeLetterCodeCount >= 6) && (!isUseWT2City || mReadCityNameThreeLetterCodeCount >= 3)) {
                                requestReadLocationAndRadioInformation((byte) 0);
                            } else {
                                requestReadCityName((byte) (mReadCityNameThreeLetterCodeCount + 6));
                            }

                            return;
                        }

                    case 36:
                        // 全ての位置・電波情報を読み込んだら basic 設定を読み込むようにする
                        mReadLocationAndRadioInformationCount++;

                        // Same N rule as the city names. Indices run from 0 (requested by case 34)
                        // to N-1.
                        if (mReadLocationAndRadioInformationCount >= 2 && (!isUseWT5City || mReadLocationAndRadioInformationCount >= 6) && (!isUseWT2City || mReadLocationAndRadioInformationCount >= 3)) {
                            requestReadSettingForBasic();
                        } else {
                            requestReadLocationAndRadioInformation((byte) mReadLocationAndRadioInformationCount);
                        }

                        return;

                    case 38:
                        requestReadSettingForSensor();
                        return;

                    case 40:
                        requestReadSettingForALM();
                        return;

                    case 42:
                        requestReadSettingForTMR();
                        return;

                    case 44:
                        requestReadSettingForSTWTargetTime();
                        return;

                    case 46:
                        requestReadSettingForProgramTMR();
                        return;

                    case 48:
                        requestReadTimerName((byte) 1);
                        return;

                    case 50:
                        // 全てのタイマー名を読んでから Exercise 設定を読み込むようにする
                        mReadTimerNameCount++;

                        // The first read, index 1, comes from case 48. After k replies index k+1
                        // is read, so indices 1 to 5 are read, five reads in all.
                        if (mReadTimerNameCount < 5) {
                            requestReadTimerName((byte) (mReadTimerNameCount + 1));
                        } else {
                            requestReadSettingForExercise();
                        }

                        return;

                    case 52:
                        requestReadTideData((byte) 2);
                        return;

                    case 54:
                        // 潮汐データは 4種類読むようにする
                        mReadTideDataCount++;

                        // Starts at index 2 from case 52 and reads indices 2 to 5, four reads.
                        if (mReadTideDataCount < 4) {
                            requestReadTideData((byte) (mReadTideDataCount + 2));
                        } else {
                            requestReadReminderName((byte) 1);
                        }

                        return;

                    case 56:
                        // 全てのリマインダー名を読んでから リマインダー設定を読み込むようにする
                        mReadReminderNameCount++;

                        // Reads indices 1 to 5, with the first requested by case 56's predecessor
                        // (case 54).
                        if (mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                        } else {
                            requestReadSettingForReminder((byte) 1);
                        }

                        return;

                    case 58:
                        // 全てのリマインダー設定を読んでから Run モードの画面設定を読み込むようにする
                        mReadSettingForReminderCount++;

                        // Reads indices 1 to 5 before moving on.
                        if (mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                        } else {
                            requestReadSettingForRunModeFace();
                        }

                        return;

                    case 60:
                        requestReadSettingForCustomAlert();
                        return;

                    case 62:
                        requestReadSettingForRunMeasurement();
                        return;

                    case 64:
                        requestReadSettingForHeartRateMonitor();
                        return;

                    case 66:
                        requestReadSettingForNotificationMethod();
                        return;

                    case 68:
                        requestReadNotificationManager();
                        return;

                    case 70:
                        requestReadSettingForTargetValue();
                        return;

                    case 72:
                        requestReadSettingForUserProfile();
                        return;

                    case 74:
                        requestReadSettingForMarkingNaviPoint();
                        return;

                    case 76:
                        requestReadSettingForModeCustomize();
                        return;

                    case 78:
                        requestReadSettingForModeCustomize3();
                        return;

                    // This code is out of numeric order but sits in the same chain. It requests
                    // ModeCustomize2.
                    case 117:
                        requestReadSettingForModeCustomize2();
                        return;

                    case 80:
                        // 1時間後までの write 不可を設定
                        mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                        mWatchInfo.getRemoteValueCache().dump();
                        final long timeWritingLimitMillis = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, timeWritingLimitMillis);
                        mGattClientService.saveWatchInfo(mWatchInfo);
                        mGattClientService.updateWatchInfoConnectedTime(mWatchInfo, mKindsOfConnection);

                        // Sent only after the watch info is saved. It uses the same category value
                        // 12 as the opening request and the listener target.
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        return;

                    case 7:
                        requestReadDstWatchState();
                        return;

                    case 9:
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        mConnectWatchClient.setNextDisconnectedIsUpdateWatchSoft();
                        break;

                    case 999:
                        mClose = true;
                        // This is the only path that calls aCallback. Success (message 9) reports
                        // through mResultInfo instead.
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                }
            }
        };
        // This opening write starts the chain that message 7 continues. It is sent after
        // mCurrentHandler is set.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

	private void writeWatchSetting(final IOnWriteCallback aCallback) {
		final WriteAirDataType writeAirDataType = mDeviceType.isUseSotbWatchSoft() ? WriteAirDataType.SOTB_WATCH_SOFT : WriteAirDataType.WATCH_SOFT;
		logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting()");
		mResultInfo.startWriteAirData((byte) 13);
		mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
		// The device flags are read once, so the whole sequence follows the capabilities as they
		// were at its start.
		final boolean useWT5City = mDeviceType.isUseWT5City();
		final boolean useWT2City = mDeviceType.isUseWT2City();
		final boolean useCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();
		// Each call builds a new handler, so every counter below starts at zero for each sequence.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private int mWriteDstWatchStateCount = 0;
			private int mWriteDstSettingCount = 0;
			private int mWriteCityNameCount = 0;
			private boolean mWriteCityNameThreeLetterCode = false;
			private int mWriteCityNameThreeLetterCodeCount = 0;
			private int mWriteLocationAndRadioInformationCount = 0;
			private int mWriteTimerNameCount = 0;
			private int mWriteTideDataCount = 0;
			private int mWriteReminderNameCount = 0;
			private int mWriteSettingForReminderCount = 0;
			private boolean mWriteWatchSoftEndTransaction = false;
			private boolean mClose = false;
			@Override
			public void handleMessage(Message msg) {
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
				// After finish, the handler stays on the looper, so late replies are dropped here
				// instead of restarting steps.
				if (mClose) {
					return;
				}
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstWatchStateCount=" + mWriteDstWatchStateCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstSettingCount=" + mWriteDstSettingCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameCount=" + mWriteCityNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameThreeLetterCodeCount=" + mWriteCityNameThreeLetterCodeCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteLocationAndRadioInformationCount=" + mWriteLocationAndRadioInformationCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTimerNameCount=" + mWriteTimerNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTideDataCount=" + mWriteTideDataCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteReminderNameCount=" + mWriteReminderNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteSettingForReminderCount=" + mWriteSettingForReminderCount);
				switch (msg.what) {
					case 7:
						if (useWT5City || useWT2City) {
							requestWriteDstWatchState((byte) 0);
						} else {
							requestWriteDstWatchState((byte) -1);
						}
						break;
					case 31:
						mWriteDstWatchStateCount++;
						if (useWT5City && mWriteDstWatchStateCount < 3) {
							if (mWriteDstWatchStateCount == 1) {
								requestWriteDstWatchState((byte) 2);
							} else {
								requestWriteDstWatchState((byte) 4);
							}
						} else if (useWT2City && mWriteDstWatchStateCount < 2) {
							if (mWriteDstWatchStateCount == 1) {
								requestWriteDstWatchState((byte) 2);
							}
						} else {
							requestWriteDstSetting((byte) 0);
						}
						break;
					case 33:
						// DST settings use indexes 0 to 1 by default, 0 to 5 for WT5 and 0 to 2
						// for WT2. WT5 is checked first, so it wins when both flags are set.
						mWriteDstSettingCount++;
						if (mWriteDstSettingCount < 2) {
							requestWriteDstSetting((byte) mWriteDstSettingCount);
							break;
						} else if (useWT5City) {
							if (mWriteDstSettingCount < 6) {
								requestWriteDstSetting((byte) mWriteDstSettingCount);
								break;
							}
						} else if (useWT2City) {
							if (mWriteDstSettingCount < 3) {
								requestWriteDstSetting((byte) mWriteDstSettingCount);
								break;
							}
						}
						requestWriteCityName((byte) 0);
						break;
					case 35:
						// City names follow the same index ranges as the DST settings. When
						// three-letter codes are used, a second pass writes the same number of
						// entries offset by 6: 6 to 7, 6 to 11 or 6 to 8.
						if (!mWriteCityNameThreeLetterCode) {
							mWriteCityNameCount++;
							if (mWriteCityNameCount < 2) {
								requestWriteCityName((byte) mWriteCityNameCount);
								break;
							} else if (useWT5City) {
								if (mWriteCityNameCount < 6) {
									requestWriteCityName((byte) mWriteCityNameCount);
									break;
								}
							} else if (useWT2City) {
								if (mWriteCityNameCount < 3) {
									requestWriteCityName((byte) mWriteCityNameCount);
									break;
								}
							}
							if (useCityNameThreeLetterCode) {
								mWriteCityNameThreeLetterCode = true;
								requestWriteCityName((byte) 6);
							} else {
								requestWriteLocationAndRadioInformation((byte) 0);
							}
						} else {
							mWriteCityNameThreeLetterCodeCount++;
							if (mWriteCityNameThreeLetterCodeCount < 2) {
								requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
								break;
							} else if (useWT5City) {
								if (mWriteCityNameThreeLetterCodeCount < 6) {
									requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
									break;
								}
							} else if (useWT2City) {
								if (mWriteCityNameThreeLetterCodeCount < 3) {
									requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
									break;
								}
							}
							requestWriteLocationAndRadioInformation((byte) 0);
						}
						break;
					case 37:
						mWriteLocationAndRadioInformationCount++;
						if (mWriteLocationAndRadioInformationCount < 2) {
							requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
							break;
						} else if (useWT5City) {
							if (mWriteLocationAndRadioInformationCount < 6) {
								requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
								break;
							}
						} else if (useWT2City) {
							if (mWriteLocationAndRadioInformationCount < 3) {
								requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
								break;
							}
						}
						requestWriteSettingForBasic();
						break;
					case 39:
						requestWriteSettingForSensor();
						break;
					case 41:
						requestWriteSettingForALM();
						break;
					case 43:
						requestWriteSettingForTMR();
						break;
					case 45:
						requestWriteSettingForSTWTargetTime();
						break;
					case 47:
						requestWriteSettingForProgramTMR();
						break;
					case 49:
						requestWriteTimerName((byte) 1);
						break;
					case 51:
						// Timer names use indexes 1 to 5. Case 49 writes 1, and counts 1 to 4
						// write 2 to 5.
						mWriteTimerNameCount++;
						if (mWriteTimerNameCount < 5) {
							requestWriteTimerName((byte) (1 + mWriteTimerNameCount));
						} else {
							requestWriteSettingForExercise();
						}
						break;
					case 53:
						requestWriteTideData((byte) 2);
						break;
					case 55:
						// Tide data uses indexes 2 to 5. Case 53 writes 2, and counts 1 to 3 write
						// 3 to 5.
						mWriteTideDataCount++;
						if (mWriteTideDataCount < 4) {
							requestWriteTideData((byte) (2 + mWriteTideDataCount));
						} else {
							requestWriteReminderName((byte) 1);
						}
						break;
					case 57:
						// Reminder names, and then reminder settings, each use indexes 1 to 5.
						mWriteReminderNameCount++;
						if (mWriteReminderNameCount < 5) {
							requestWriteReminderName((byte) (1 + mWriteReminderNameCount));
						} else {
							requestWriteSettingForReminder((byte) 1);
						}
						break;
					case 59:
						mWriteSettingForReminderCount++;
						if (mWriteSettingForReminderCount < 5) {
							requestWriteSettingForReminder((byte) (1 + mWriteSettingForReminderCount));
						} else {
							requestWriteSettingForRunModeFace();
						}
						break;
					case 61:
						requestWriteSettingForCustomAlert();
						break;
					case 63:
						requestWriteSettingForRunMeasurement();
						break;
					case 65:
						requestWriteSettingForHeartRateMonitor();
						break;
					case 67:
						requestWriteSettingForNotificationMethod();
						break;
					case 69:
						requestWriteNotificationManager();
						break;
					case 71:
						requestWriteSettingForTargetValue();
						break;
					case 73:
						requestWriteSettingForUserProfile();
						break;
					case 75:
						requestWriteSettingForMarkingNaviPoint();
						break;
					case 77:
						requestWriteSettingForModeCustomize();
						break;
					case 79:
						requestWriteSettingForModeCustomize3();
						break;
					case 81:
						requestWriteDataRequestSP((byte) 4, (byte) 13);
						break;
					// Mode customize 2 replies with message 118, outside the odd sequence of the
					// other steps.
					case 118:
						requestWriteSettingForModeCustomize2();
						break;
					case 9:
						// Message 9 arrives twice. The first comes from the end command for
						// category 13 (case 81) and issues a second end command for this type's
						// own categories. The second ends the sequence with success.
						if (mWriteWatchSoftEndTransaction) {
							mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), 100, false);
							mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
							finish(true);
						} else {
							mWriteWatchSoftEndTransaction = true;
							mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
							requestWriteDataRequestSP((byte) 4, writeAirDataType.getDrspCategories());
						}
						break;
					// Posted when a request gets an unknown command or data kind. It ends the
					// sequence as a failure.
					case 999:
						finish(false);
						break;
					default:
						break;
				}
			}
			// The progress is marked canceled only on failure, and SUCCESS is only recorded on
			// success. Both paths close the result info, close the handler and call the callback
			// exactly once.
			private void finish(final boolean success) {
				notifyAirDataProgress(writeAirDataType.getGlobalType(), 100, !success);
				if (success) {
					mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
				}
				mResultInfo.finishWriteAirData();
				mClose = true;
				aCallback.onWrite(success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
			}
		};

		// Sent only after the handler above is in place, because its reply arrives as message 7 on
		// that handler. Category 13 here must match the one given to the result info and the
		// listener.
		requestWriteDataRequestSP((byte) 0, (byte) 13);
	}

	private void notifyAirDataProgress(AirData.Type airDataType, long airDataSize, long totalSize, boolean isCancel) {
		// A zero or negative total reports nothing, which also avoids dividing by zero.
		if (totalSize <= 0L) {
			return;
		}
		// Scales to a percent, then holds it between 0 and 95 so that 100 is only reported on
		// completion. For example, 50 of 200 gives 25, shown as 20; 10 of 200 gives 5, shown as 0;
		// 200 of 200 gives 100, shown as 95.
		final int progress = (int) (airDataSize * 100L / totalSize);
		final int pb = Math.max(0, progress - 5);
		final int p = Math.min(pb, 95);
		notifyAirDataProgress(airDataType, p, isCancel);
	}

	private void notifyAirDataProgress(AirData.Type airDataType, int progress, boolean canceled) {
		logAirUpdate(LogKind.DEBUG, null, airDataType, "notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
		// DST info progress is never passed on to listeners.
		if (airDataType != AirData.Type.DST_INFO) {
			mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), airDataType, progress, canceled);
		}
	}

	private void requestReadVersionInformation() {
		logAirUpdate(LogKind.DEBUG, "1", null, "requestReadVersionInformation()");
		mWatchFeaturesService.readCasioVersionInformation();
	}

	private void requestReadWatchCondition() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadWatchCondition()");
		mWatchFeaturesService.readCasioWatchCondition();
	}

	private void requestWriteDataRequestSPCcc(boolean enabled) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteDataRequestSPCcc() enable=" + enabled);
		// The callback message tells enable (3) from disable (4) when the descriptor write
		// completes.
		int cccName = enabled ? 3 : 4;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(cccName);
		mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);
	}

	private void requestWriteConvoyCcc(boolean enabled) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteConvoyCcc() enable=" + enabled);
		// The callback message tells enable (5) from disable (6) when the descriptor write
		// completes.
		int cccName = enabled ? 5 : 6;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(cccName);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
	}

	/**
	 * Each command maps to the handler message its reply will bring. The mapping is registered
	 * before the write so the reply cannot arrive first. An unknown command writes nothing and
	 * posts 999 instead.
	 */
	private void requestWriteDataRequestSP(byte cmd, byte category) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteWFSDataRequestSP() commands=" + cmd);
		// The volatile field is read once so the whole call uses the same handler.
		Handler currentHandler = mCurrentHandler;
		int handlerName;
		if (cmd == 0) {
			handlerName = 7;
		} else if (cmd == 3) {
			handlerName = 8;
		} else if (cmd == 4) {
			handlerName = 9;
		} else if (cmd == 6) {
			handlerName = 10;
		} else if (cmd == 7) {
			handlerName = 11;
		} else if (cmd == 8) {
			handlerName = 12;
		} else if (cmd == 9) {
			handlerName = 13;
		} else {
			// unknown commands.
			logAirUpdate(LogKind.WARNING, null, null, "unknown commands. commands=" + cmd);
			currentHandler.sendEmptyMessage(999);
			return;
		}
		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(handlerName);
		mWatchFeaturesService.writeCasioDataRequestSP(cmd, category, (byte) 0);
	}

	private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
		logAirUpdate(LogKind.DEBUG, null, null, "requestWriteConvoy() data=" + CasioLibUtil.toHexString(convoyData.getData()));
		Handler currentHandler = mCurrentHandler;
		int handlerName;
		// Each convoy kind maps to its reply message. Any other kind writes nothing and posts 999.
		final byte kindOfData = convoyData.getKindOfData();
		if (kindOfData == 1) {
			handlerName = 15;
		} else if (kindOfData == 3) {
			handlerName = 16;
		} else if (kindOfData == 4) {
			handlerName = 17;
		} else if (kindOfData == 5) {
			handlerName = 18;
		} else {
			// unknown kindOfData.
			logAirUpdate(LogKind.WARNING, null, null, "unknown kindOfData. kindOfData=" + kindOfData);
			currentHandler.sendEmptyMessage(999);
			return;
		}
		mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(handlerName);

		mWatchFeaturesService.writeCasioConvoy(convoyData.getData());
	}

	private void requestGetRewriteStepCountData() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData()");
		// The handler is captured now, so the reply goes to the sequence that asked even if a new
		// one has replaced it since.
		final Handler handler = mCurrentHandler;
		// The listener is added before the request is sent so that an immediate answer is not
		// missed.
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
			@Override
			public void onSetRewriteStepCountData(long timeInMillis, List<Integer> stepCountDataList) {
				logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() dataTimeInMillis=" + timeInMillis + ", stepCountData=" + stepCountDataList);
				// The listener removes itself on the first answer, so it serves one request only.
				mGattClientService.removeOnExtraBleEventListener(this);
				// A zero or negative time, or an empty list, saves nothing. The sequence still
				// moves on through message 116.
				if (timeInMillis <= 0 || stepCountDataList.isEmpty()) {
					logAirUpdate(LogKind.WARNING, null, null, "requestGetRewriteStepCountData() step count data is nothing.");
				} else {
					// set dataTime.
					mWatchInfo.setTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME, timeInMillis);
					// make rewriteData.
					final byte[] rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(stepCountDataList);
					// save rewriteData(to RemoteValueCache & WatchInfo).
					mConnectWatchClient.getRemoteValueCache().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA, rewriteStepCountDataValue);
					// The value is stored in both the connection cache and the watch info cache,
					// and the watch info is then pushed back to the service.
					mWatchInfo.getRemoteValueCache().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA, rewriteStepCountDataValue);
					mGattClientService.updateWatchInfo(mWatchInfo);
					logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() save rewrite data. value=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
				}
				handler.sendEmptyMessage(116);
			}
		});
		mGattClientService.notifyOnRewriteStepCountDataRequest();
	}

	public void requestWriteVersionInformation(byte[] data) {
		logAirUpdate(LogKind.DEBUG, "7-1", null, "requestWriteVersionInformation() value=" + CasioLibUtil.toHexString(data));
		mWatchFeaturesService.writeCasioVersionInformation(data);
	}

	private void requestReadNordicBleFwUpdateInformation() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadNordicBleFwUpdateInformation()");
		mWatchFeaturesService.readCasioNordicBleFwUpdateInformation();
	}

	private void requestReadDstWatchState() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstWatchState()");
		mWatchFeaturesService.readCasioDstWatchState();
	}

    /**
     * DST ウォッチ状態書き込み
     *
     * @param watchNo 負の値のときはキャッシュ済みの DST Watch State をそのまま書き込む
     */
    private void requestWriteDstWatchState(final byte watchNo) {
        // The watch number is logged so each request in the log shows which slot it targets,
        // including a negative value that selects the whole cached characteristic.
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteDstWatchState()"
        + " watchNo=" + watchNo
        );

        // Read the volatile handler once into a local, so every message this call posts goes to
        // the same handler even if mCurrentHandler is reassigned on another thread meanwhile.
        final Handler handler = mCurrentHandler;

        // A negative watchNo writes the whole cached DST Watch State characteristic unchanged. A
        // watchNo of zero or more asks the cache for the value for that watch number instead.
        final byte[] data =
                (watchNo < 0)
                ? mWatchInfo.getRemoteValueCache().get(
                        BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_DST_WATCH_STATE
                  )
                : mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);

        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no DST Watch State data");
            // 999 is the one code every write step posts when its cached value is missing. No GATT
            // write is issued and the method returns, so the handler sees 999 instead of a write
            // result.
            handler.sendEmptyMessage(999);
            return;
        }

        // Like DST Setting, the DST Watch State write is not gated by device type. Only a missing
        // cache value stops it.
        mWatchFeaturesService.writeCasioDstWatchState(data);
    }

    /**
     * DST セッティング取得
     */
    private void requestReadDstSetting() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadDstSetting()"
        );

        // Posted for every model, with no device-type check and no handler message on this path.
        mWatchFeaturesService.readCasioDstSetting();
    }

    /**
     * DST セッティング書き込み
     */
    private void requestWriteDstSetting(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteDstSetting()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // DST Setting has no device-type gate, so it is written for every model whenever the cache
        // holds a value for this watchNo.
        final byte[] data =
                mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);

        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no DST Setting data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioDstSetting(data);
    }

    /**
     * City Name の読み取り
     */
    private void requestReadCityName(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadCityName()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // A null device type counts as supporting every optional characteristic, so with no known
        // model every gated step goes over the air.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            mWatchFeaturesService.readCasioCityName(watchNo);
        }
        else {
            // When the model lacks this characteristic no GATT read is made, and the step's own
            // code is posted instead. Skip codes come in pairs: the read code is even and its
            // write is the next odd number. Examples are City Name 34/35, Location & Radio
            // Information 36/37 and Reminder 58/59, with Run Mode Face read at 60. A new pair
            // should follow the same numbering.
            handler.sendEmptyMessage(34);
        }
    }

    /**
     * City Name の書き込み
     */
    private void requestWriteCityName(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteCityName()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // Read and write of City Name test the same predicate, so for a given model both steps are
        // performed or both are skipped.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            // City Name is cached per watch number, one entry per watchNo.
            final byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);

            // Missing per-watch City Name posts 999 rather than the skip code 35, so a supported
            // but uncached value is reported differently from an unsupported one.
            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no City Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioCityName(data);
        }
        else {
            handler.sendEmptyMessage(35);
        }
    }

    /**
     * Location & Radio Information を読み取る
     */
    private void requestReadLocationAndRadioInformation(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadLocationAndRadioInformation()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // Location & Radio Information has its own predicate, independent of City Name, so a model
        // can skip one pair and still exchange the other.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            mWatchFeaturesService.readLocationAndRadioInformation(watchNo);
        }
        else {
            handler.sendEmptyMessage(36);
        }
    }

    /**
     * Location & Radio Information を書き込む
     */
    private void requestWriteLocationAndRadioInformation(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteLocationAndRadioInformation()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            // Cached per watch number, like City Name.
            final byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(watchNo);

            // Same distinction: 999 for a missing value, 37 only when the model does not support
            // the characteristic.
            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Location & Radio Information data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeLocationAndRadioInformation(data);
        }
        else {
            handler.sendEmptyMessage(37);
        }
    }

    /**
     * Setting for Basic の読み取り
     */
    private void requestReadSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForBasic()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            mWatchFeaturesService.readCasioSettingForBasic();
        }
        else {
            handler.sendEmptyMessage(38);
        }
    }

    /**
     * Setting for Basic の書き込み
     */
    private void requestWriteSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForBasic()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            // Settings with no index are looked up in the cache by service and characteristic
            // UUID.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Basic data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForBasic(data);
        }
        else {
            handler.sendEmptyMessage(39);
        }
    }

    /**
     * Setting for Sensor の読み取り
     */
    private void requestReadSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForSensor()"
        );

        final Handler handler = mCurrentHandler;

        // Sensor, ALM, TMR, STW Target Time, Program TMR, Timer Name, Exercise and Tide Data each
        // gate their read and write with one shared predicate per pair.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForSensor()) {
            mWatchFeaturesService.readCasioSettingForSensor();
        }
        else {
            handler.sendEmptyMessage(40);
        }
    }

    /**
     * Setting for Sensor の書き込み
     */
    private void requestWriteSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForSensor()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForSensor()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Sensor data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForSensor(data);
        }
        else {
            handler.sendEmptyMessage(41);
        }
    }

    /**
     * Setting for ALM の読み取り
     */
    private void requestReadSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForALM()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableAlmSetting()) {
            mWatchFeaturesService.readCasioSettingForALM();
        }
        else {
            handler.sendEmptyMessage(42);
        }
    }

    /**
     * Setting for ALM の書き込み
     */
    private void requestWriteSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForALM()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableAlmSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_ALM
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for ALM data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForALM(data);
        }
        else {
            handler.sendEmptyMessage(43);
        }
    }

    /**
     * Setting for TMR の読み取り
     */
    private void requestReadSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTmrSetting()) {
            mWatchFeaturesService.readCasioSettingForTMR();
        }
        else {
            handler.sendEmptyMessage(44);
        }
    }

    /**
     * Setting for TMR の書き込み
     */
    private void requestWriteSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTmrSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_TMR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for TMR data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForTMR(data);
        }
        else {
            handler.sendEmptyMessage(45);
        }
    }

    /**
     * Setting for STW - Target Time の読み取り
     */
    private void requestReadSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForSTWTargetTime()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableStwTargetTimeSetting()) {
            mWatchFeaturesService.readCasioSettingForSTWTargetTime();
        }
        else {
            handler.sendEmptyMessage(46);
        }
    }

    /**
     * Setting for STW - Target Time の書き込み
     */
    private void requestWriteSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForSTWTargetTime()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableStwTargetTimeSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no STW TargetTime data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForSTWTargetTime(data);
        }
        else {
            handler.sendEmptyMessage(47);
        }
    }

    /**
     * Setting for Program TMR の読み取り
     */
    private void requestReadSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForProgramTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableProgramTmrSetting()) {
            mWatchFeaturesService.readCasioSettingForProgramTMR();
        }
        else {
            handler.sendEmptyMessage(48);
        }
    }

    /**
     * Setting for Program TMR の書き込み
     */
    private void requestWriteSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForProgramTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableProgramTmrSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Program TMR data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForProgramTMR(data);
        }
        else {
            handler.sendEmptyMessage(49);
        }
    }

    /**
     * Timer Name の読み取り
     * @param unit Timer 番号
     */
    private void requestReadTimerName(final byte unit) {
        // unit is passed straight to the read with no range check here.
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadTimerName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTimerNameSetting()) {
            mWatchFeaturesService.readCasioTimerName(unit);
        }
        else {
            handler.sendEmptyMessage(50);
        }
    }

    /**
     * Timer Name の書き込み
     * @param unit Timer 番号
     */
    private void requestWriteTimerName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteTimerName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTimerNameSetting()) {
            // Timer Name is cached per unit, and the whole cached array is written as is.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Timer Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioTimerName(data);
        }
        else {
            handler.sendEmptyMessage(51);
        }
    }

    /**
     * Setting for Exercise の読み取り
     */
    private void requestReadSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForExercise()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableExerciseSetting()) {
            mWatchFeaturesService.readCasioSettingForExercise();
        }
        else {
            handler.sendEmptyMessage(52);
        }
    }

    /**
     * Setting for Exercise の書き込み
     */
    private void requestWriteSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForExercise()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableExerciseSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Exercise data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForExercise(data);
        }
        else {
            handler.sendEmptyMessage(53);
        }
    }

    /**
     * Tide Data の読み取り
     * @param unit 読み取り先インデックス
     */
    private void requestReadTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadTideData()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTideData()) {
            // unit selects which Tide Data entry is read. The matching write takes its target from
            // the first cached byte, not from a separate argument.
            mWatchFeaturesService.readCasioTideData(unit);
        }
        else {
            handler.sendEmptyMessage(54);
        }
    }

    /**
     * Tide Data の書き込み
     * @param unit 書き込み先インデックス
     */
    private void requestWriteTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteTideData()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTideData()) {
            // Cached per unit. The first byte of this array becomes the first argument of the
            // write below.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getTideDataValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Tide Data data");
                handler.sendEmptyMessage(999);
                return;
            }

            // Unlike the other writes, the cached Tide Data value is split before sending. data[0]
            // goes as a separate first argument and the remaining bytes go as the payload, so a
            // cached {u, a, b} is written as (u, {a, b}). The cached value must hold at least one
            // byte. A one-byte value is written with an empty payload.
            mWatchFeaturesService.writeCasioTideData(data[0], Arrays.copyOfRange(data, 1, data.length));
        }
        else {
            handler.sendEmptyMessage(55);
        }
    }

    /**
     * Reminder Name の読み取り
     * @param unit Reminder Name 番号
     */
    private void requestReadReminderName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadReminderName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        // Reminder Name and Setting for Reminder both use isEnableReminderSetting. All four
        // reminder steps are therefore performed or skipped together for a given model.
        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioReminderName(unit);
        }
        else {
            handler.sendEmptyMessage(56);
        }
    }

    /**
     * Reminder Name の書き込み
     * @param unit Reminder Name 番号
     */
    private void requestWriteReminderName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteReminderName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getReminderNameValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Reminder Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioReminderName(data);
        }
        else {
            handler.sendEmptyMessage(57);
        }
    }

    /**
     * Setting for Reminder の読み取り
     * @param unit 読み取り先インデックス
     */
    private void requestReadSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForReminder()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioSettingForReminder(unit);
        }
        else {
            handler.sendEmptyMessage(58);
        }
    }

    /**
     * Setting for Reminder の書き込み
     * @param unit 書き込み先インデックス
     */
    private void requestWriteSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForReminder()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Reminder data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForReminder(data);
        }
        else {
            handler.sendEmptyMessage(59);
        }
    }

    /**
     * Setting for Run Mode Face の読み取り
     */
    private void requestReadSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForRunModeFace()"
        );

        final Handler handler = mCurrentHandler;

        // Only the read of Run Mode Face exists in this class. Its skip code 60 follows the
        // even-read numbering of the other pairs.
        if (mDeviceType == null || mDeviceType.isEnableRunModeFaceSetting()) {
            mWatchFeaturesService.readCasioSettingForRunModeFace();
        }
        else {
            handler.sendEmptyMessage(60);
        }
    }

    /**
     * Sends back the RunModeFace value held in the remote value cache rather than building a new
     * one. Nothing is written unless the cache already holds a value for that characteristic. The
     * other write methods below follow the same pattern.
     */
    private void requestWriteSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunModeFace()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunModeFaceSetting()) {
            // A null deviceType does not count as unsupported, so the request goes ahead. Only a
            // known type that lacks the feature takes this early exit. Each method posts its own
            // skip code (61 to 81, plus 117 and 118 for ModeCustomize), and the handler has to
            // tell them apart, so a new step needs a code not used here.
            currentHandler.sendEmptyMessage(61);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunModeFace data");
            // Every write posts the same code 999 when the cache has nothing for its
            // characteristic. The handler cannot tell from the code which setting was missing;
            // only the warning log names it.
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
    }

    /**
     * Reads carry no payload, so the only early exit is the skip for a model without the feature.
     */
    private void requestReadSettingForCustomAlert() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForCustomAlert()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(62);
            return;
        }
        mWatchFeaturesService.readCasioSettingForCustomAlert();
    }

    private void requestWriteSettingForCustomAlert() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForCustomAlert()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(63);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no CustomAlert data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForCustomAlert(value);
    }

    private void requestReadSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(64);
            return;
        }
        mWatchFeaturesService.readCasioSettingForRunMeasurement();
    }

    private void requestWriteSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(65);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunMeasurement data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
    }

    private void requestReadSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(66);
            return;
        }
        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();
    }

    private void requestWriteSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(67);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no HeartRateMonitor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
    }

    private void requestReadSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(68);
            return;
        }
        mWatchFeaturesService.readCasioSettingForNotificationMethod();
    }

    private void requestWriteSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(69);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
    }

    private void requestReadNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNotificationManager()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(70);
            return;
        }
        mWatchFeaturesService.readCasioNotificationManager();
    }

    private void requestWriteNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteNotificationManager()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(71);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        // Set the command byte before writing the cached value back
        RemoteCasioWatchFeaturesService.setNotificationManagerCommand(value, (byte) '1');
        // The command byte is set on the array taken from the cache just before it is sent. This
        // call has to stay after the null check and before the write.
        mWatchFeaturesService.writeCasioNotificationManager(value);
    }

    private void requestReadSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(72);
            return;
        }
        mWatchFeaturesService.readCasioSettingForTargetValue();
    }

    private void requestWriteSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(73);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no TargetValue data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTargetValue(value);
    }

    private void requestReadSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(74);
            return;
        }
        mWatchFeaturesService.readCasioSettingForUserProfile();
    }

    private void requestWriteSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(75);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no UserProfile data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForUserProfile(value);
    }

    private void requestReadSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(76);
            return;
        }
        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();
    }

    private void requestWriteSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(77);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no MarkingNaviPoint data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
    }

    private void requestReadSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            // ModeCustomize uses 117 and 118, outside the 61 to 81 run used by the other steps.
            // The handler has to match these numbers.
            currentHandler.sendEmptyMessage(117);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize();
    }

    private void requestWriteSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            currentHandler.sendEmptyMessage(118);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize(value);
    }

    private void requestReadSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(78);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize2();
    }

    private void requestWriteSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(79);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize2 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
    }

    private void requestReadSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(80);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize3();
    }

    private void requestWriteSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(81);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize3 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize3(value);
    }

    /**
     * Builds one log line with optional tags. A null or empty seq drops the "Seq:" tag, and a null
     * type drops the "DataType:" tag. For seq "A", type null and msg "done" the line is
     * "[AirUpdate] Seq:A done". Any kind other than DEBUG is logged as a warning.
     */
    private static void logAirUpdate(LogKind log, String seq, AirData.Type type, String msg) {
        final String sequenceTag = TextUtils.isEmpty(seq) ? "" : ("Seq:" + seq + " ");
        final String dataTypeTag = type == null ? "" : ("DataType:" + type + " ");
        if (log == LogKind.DEBUG) {
            Log.d(Log.Tag.BLUETOOTH, "[AirUpdate] " + sequenceTag + dataTypeTag + msg);
        } else {
            Log.w(Log.Tag.BLUETOOTH, "[AirUpdate] " + sequenceTag + dataTypeTag + msg);
        }
    }

    /**
     * Holds copies of the version information and watch condition bytes. It decodes battery level,
     * temperature and flash status from the condition bytes through
     * RemoteCasioWatchFeaturesService.
     */
    public static class ConditionDataInfo {
        private byte[] mVersionInformationValue;
        private byte[] mWatchConditionValue;

        /**
         * Stores a copy, so later changes to the caller's array do not show here. value must not
         * be null, because value.length is read to size the copy.
         */
        public void setVersionInformation(byte[] value) {
            mVersionInformationValue = Arrays.copyOf(value, value.length);
        }

        /**
         * Returns the stored array itself, not a copy, so changes made by the caller alter the
         * value held here. It is null until setVersionInformation has been called.
         */
        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }

        public void setWatchCondition(byte[] value) {
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }

        /**
         * mWatchConditionValue stays null until setWatchCondition is called. This getter and the
         * two after it pass the field on unchanged.
         */
        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        /**
         * 引数で渡されたビットが"NotErase"のビットか判定する．
         * @return そのビットは"NotErase"ならtrue．それ以外はfalse．
         */
        public boolean isFlashStatusNotErase(WriteAirDataType writeWatchDataType) {
            // The bit to test comes from the data type, so each WriteAirDataType checks its own
            // flag within the same watch condition bytes.
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(mWatchConditionValue,
                    writeWatchDataType.getWatchConditionBit());
        }
    }

    /** DataRequest SP notification data */
    private static class DataRequestSPData {
        /**
         * Immutable pair of the notification's command and category bytes. It is passed with the
         * message so the handler can inspect the raw values even when the message is 999.
         */
        private final byte mCommands;
        private final byte mCategories;

        /**
         * Constructor of DataRequest SP data
         * 
         * @param commands DataRequest SP commands
         * @param categories DataRequest SP event category
         */
        public DataRequestSPData(final byte commands, final byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        public byte getCommands() {
            return mCommands;
        }

        public byte getCategories() {
            return mCategories;
        }
    }

    /** Write AirData TYpe */
    private enum WriteAirDataType {
        /**
         * Every entry here carries a timeout of 0 minutes.
         */
        DST_INFO(AirData.Type.DST_INFO, (byte) 11, 0, 0),
        WATCH_SOFT(AirData.Type.WATCH_SOFT, (byte) 1, 1, 0),
        SOTB_WATCH_SOFT(AirData.Type.SOTB_WATCH_SOFT, (byte) 27, 1, 0),
        STM_WATCH_SOFT(AirData.Type.STM_WATCH_SOFT, (byte) 47, 1, 0),
        MAP(AirData.Type.MAP, (byte) 7, 2, 0),
        SONY_FIRM(AirData.Type.SONY_FIRM, (byte) 9, 3, 0),
        CASIO_FIRM(AirData.Type.CASIO_FIRM, (byte) 10, 4, 0),
        BLE_FIRM(AirData.Type.BLE_FIRM, (byte) 26, 5, 0),
        /**
         * BLE_FIRM and NORDIC_BLE_FIRM share category 26 and condition bit 5. A DataRequest SP
         * notification or condition bit alone cannot tell these two apart. WATCH_SOFT,
         * SOTB_WATCH_SOFT and STM_WATCH_SOFT share condition bit 1 but each has its own category.
         */
        NORDIC_BLE_FIRM(AirData.Type.NORDIC_BLE_FIRM, (byte) 26, 5, 0),
        SWIM_FIRM(AirData.Type.SWIM_FIRM, (byte) 49, 6, 0);

        private final AirData.Type mType;
        private final byte mDrspCategories;
        private final int mWatchConditionBit;
        private final int mTimeoutMinute;

        /**
         * Constructor of write AirData type
         * 
         * @param type Air Data type
         * @param drspCategories DataRequest SP event category
         * @param watchConditionBit WATCH_CONDITION of bit
         * @param timeoutMinute Timeout minute
         */
        WriteAirDataType(final AirData.Type type, final byte drspCategories, final int watchConditionBit,
                final int timeoutMinute) {
            mType = type;
            mDrspCategories = drspCategories;
            mWatchConditionBit = watchConditionBit;
            mTimeoutMinute = timeoutMinute;
        }

        /**
         * Global message type for handler.
         * 
         * @return Acquire global message type for handler.
         */
        public AirData.Type getGlobalType() {
            return mType;
        }

        /**
         * Category in case of DRSP event.
         * 
         * @return Acquire category in case of DRSP event.
         */
        public byte getDrspCategories() {
            return mDrspCategories;
        }

        /**
         * Bit of WATCH_CONDITION.
         * 
         * @return Acquire bit of WATCH_CONDITION.
         */
        public int getWatchConditionBit() {
            return mWatchConditionBit;
        }

        /**
         * Timeout minute.
         * 
         * @return Acquire timeout minute.
         */
        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }
    }

    /**
     * Listener of the watch features service.<br>
     * Handler message codes are passed as plain values; 999 means no message.
     */
    private class WatchFeatureServiceListener
            extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /** Target category of DataRequest SP notifications */
        private volatile byte mTargetDataRequestSPCategories = -1;
        /** One-time message for the next CCC write callback */
        private volatile int mOneTimeWriteCccCallbackMsg = 999;
        /**
         * Write-completion messages for DataRequest SP and Convoy are kept in FIFO lists. Each
         * queued value pairs with the next completion callback in order. So exactly one value must
         * be queued per write, in the order the writes are issued. A missing or extra entry shifts
         * every later completion onto the wrong message. Both lists and the single CCC slot are
         * guarded by mCallbackMsgLock.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object();

        /**
         * Set the target DRSP category.
         */
        public void setTargetDataRequestSPCategories(final byte drspCategories) {
            // Written without the lock. Because the field is volatile, the notification thread
            // sees the new value, and it applies from the next notification on. Set it before
            // enabling notifications, or early notifications are compared against the old
            // category.
            mTargetDataRequestSPCategories = drspCategories;
        }

        /**
         * Set the one-time CCC callback message value.
         */
        public void setOneTimeWriteCccCallbackMsg(final int msg) {
            // Overwrites any value not yet consumed by a CCC completion.
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * Acquire and reset the one-time CCC callback message value.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            // The CCC message is a single slot, not a queue. A second set before the callback
            // arrives overwrites the first value. Reading and resetting to 999 happen under one
            // lock, so only one callback can consume a given value.
            int msg = 999;
            synchronized (mCallbackMsgLock) {
                msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 999;
            }
            return msg;
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            // onWriteDataRequestSPCcc and onWriteConvoyCcc read the same slot. Whichever CCC
            // completion arrives first takes the pending value, and the other sees 999.
            final int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteDataRequestSPCcc state=" + status + ", msg=" + msg);
            // A CCC completion with no pending message (999) reaches no handler at all, so its
            // status is only logged.
            if (msg != 999) {
                callHandler(status, msg);
            }
        }

        /**
         * Queue a one-time DataRequest SP callback message value.
         * 
         * @param msg Message value
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(final int msg) {
            // Call once per DataRequest SP write, before issuing it, so the completion callback
            // finds its value at the head of the list.
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        /**
         * Acquire the next one-time DataRequest SP callback message value.
         * 
         * @return Message value
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    // Removes from the head, so the oldest queued value pairs with the earliest
                    // completion.
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            // Unlike the CCC callbacks, this always calls the handler. With an empty queue the
            // handler gets message 999 together with the write status.
            final int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteDataRequestSP state=" + status + ", msg=" + msg);
            // The map write status message (8) is always reported as success
            callHandler(msg == 8 ? 0 : status, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int batteryLevel, int chargingState) {
            logAirUpdate(LogKind.DEBUG, null, null, "onChangedDataRequestSP commands=" + commands
                    + ", categories=" + CasioLibUtil.toHexString(categories) + ", target-categories="
                    + mTargetDataRequestSPCategories);

            final DataRequestSPData data = new DataRequestSPData(commands, categories);
            int msg = 999;
            // The target starts at -1, which as a byte equals category 0xFF. A notification with
            // that category therefore matches before any target is set. Non-matching categories
            // are still dispatched below with message 999 and the raw data.
            if (data.getCategories() == mTargetDataRequestSPCategories) {
                // Commands map 2→101, 4→102, 5→103, 6→104, 7→105, 9→106 and 0→120. Any other
                // command leaves 999, but the notification is still passed on with its data.
                switch (data.getCommands()) {
                    case 2: {
                        msg = 101;
                        break;
                    }
                    case 4: {
                        msg = 102;
                        break;
                    }
                    case 5: {
                        msg = 103;
                        break;
                    }
                    case 6: {
                        msg = 104;
                        break;
                    }
                    case 7: {
                        msg = 105;
                        break;
                    }
                    case 9: {
                        msg = 106;
                        break;
                    }
                    case 0: {
                        msg = 120;
                        break;
                    }
                    default: {
                        // nothing
                    }
                }
            }
            // Success is reported even when the category did not match or the command was not
            // mapped.
            callHandler(0, msg, data); /* Changed notification, set to success */
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteConvoyCcc state=" + status + ", msg=" + msg);
            if (msg != 999) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onChangedConvoy(final byte[] data) {
            logAirUpdate(LogKind.DEBUG, null, null, "onChangedConvoy value=" + CasioLibUtil.toHexString(data));
            final RemoteCasioWatchFeaturesService.ConvoyData convoyData =
                    new RemoteCasioWatchFeaturesService.ConvoyData(data);
            int msg = 999;
            // Kinds map 0→107, 2→108, 6→109, 3→110 and 4→111. Any other kind leaves 999, yet the
            // parsed ConvoyData is still handed to the handler.
            switch (convoyData.getKindOfData()) {
                case 0:
                    msg = 107;
                    break;
                case 3:
                    msg = 110;
                    break;
                case 2:
                    msg = 108;
                    break;
                case 6:
                    msg = 109;
                    break;
                case 4:
                    msg = 111;
                    break;
            }
            callHandler(0, msg, convoyData); /* Changed notification, set to success */
        }

        /**
         * Queue a one-time Convoy callback message value.
         * 
         * @param msg
         *            Message value
         */
        public void setOneTimeWriteConvoyCallbackMsg(final int msg) {
            // Call once per Convoy write, before issuing it. The value is consumed in order by
            // onWriteConvoy.
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        /**
         * Acquire the next one-time Convoy callback message value.
         * 
         * @return Message value
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            final int msg = getOneTimeWriteConvoyCallbackMsg();
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteConvoy state=" + status + ", msg=" + msg);
            // The status is passed through unchanged for every queued Convoy message. Only the
            // DataRequest SP write path overrides it, and only for message 8.
            callHandler(status, msg);
        }

        /**
         * Acquire version information.
         */
        @Override
        public void onReadVersionInformation(final int status, final byte[] data) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadVersionInformation state=" + status + ", value=" + CasioLibUtil.toHexString(data));
            // On success the connection's remote value cache is copied into mWatchInfo and pushed
            // to the service before the handler runs. The handler therefore sees the refreshed
            // watch info. On failure mWatchInfo is left as it was, but the handler still gets
            // message 1 with the status and raw bytes.
            if (status == 0) {
                mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                mGattClientService.updateWatchInfo(mWatchInfo);
            }
            callHandler(status, 1, data);
        }

        /**
         * Complete writing status of the version information.
         */
        @Override
        public void onWriteVersionInformation(final int status) {
            logAirUpdate(LogKind.DEBUG, "7-1", null, "onWriteVersionInformation state=" + status);
            // Version information write completion is reported as code 14 whatever the status. The
            // "7-1" tag is passed only to the log.
            callHandler(status, 14);
        }

        /**
         * Acquire Condition of watch.
         */
        @Override
        public void onReadWatchCondition(final int status, final byte[] data) {

            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadWatchCondition state=" + status + ", value=" + CasioLibUtil.toHexString(data));

            // Unlike the setting reads, the raw condition bytes are forwarded to the handler with
            // code 2.
            callHandler(status, 2, data);
        }

        /**
         * Complete reading status of the DST watch state
         */
        @Override
        public void onReadDstWatchState(final int status, final byte[] value) {
            // The read value is only logged; the handler receives just the status and code 30. All
            // setting reads below follow this pattern with even codes from 30 to 68. Each matching
            // write uses the next odd code, for example DST setting read 32 and write 33.
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadDstWatchState state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 30);
        }

        /**
         * Complete writing status of the DST watch state
         */
        @Override
        public void onWriteDstWatchState(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteDstWatchState state=" + status);
            callHandler(status, 31);
        }

        /**
         * Complete reading status of the DST setting
         */
        @Override
        public void onReadDstSetting(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadDstSetting state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 32);
        }

        /**
         * Complete writing status of the DST setting
         */
        @Override
        public void onWriteDstSetting(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteDstSetting state=" + status);
            callHandler(status, 33);
        }

        /**
         * Complete reading status of the CITY_NAME
         */
        @Override
        public void onReadCityName(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadCityName state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 34);
        }

        /**
         * Complete writing status of the CITY_NAME
         */
        @Override
        public void onWriteCityName(final int status, final byte targetAirData) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteCityName state=" + status);
            callHandler(status, 35);
        }

        /**
         * Complete reading status of the location and radio information
         */
        @Override
        public void onReadLocationAndRadioInformation(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadLocationAndRadioInformation state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 36);
        }

        /**
         * Complete writing status of the location and radio information
         */
        @Override
        public void onWriteLocationAndRadioInformation(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteLocationAndRadioInformation state=" + status);
            callHandler(status, 37);
        }

        /**
         * Complete reading status of the SETTING_FOR_BASIC
         */
        @Override
        public void onReadSettingForBasic(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForBasic state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 38);
        }

        /**
         * Complete writing status of the SETTING_FOR_BASIC
         */
        @Override
        public void onWriteSettingForBasic(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForBasic state=" + status);
            callHandler(status, 39);
        }

        /**
         * Complete reading status of the SETTING_FOR_SENSOR
         */
        @Override
        public void onReadSettingForSensor(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForSensor state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 40);
        }

        /**
         * Complete writing status of the SETTING_FOR_SENSOR
         */
        @Override
        public void onWriteSettingForSensor(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForSensor state=" + status);
            callHandler(status, 41);
        }

        /**
         * Complete reading status of the SETTING_FOR_ALM
         */
        @Override
        public void onReadSettingForALM(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForALM state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 42);
        }

        /**
         * Complete writing status of the SETTING_FOR_ALM
         */
        @Override
        public void onWriteSettingForALM(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForALM state=" + status);
            callHandler(status, 43);
        }

        /**
         * Complete reading status of the SETTING_FOR_TMR
         */
        @Override
        public void onReadSettingForTMR(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForTMR state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 44);
        }

        /**
         * Complete writing status of the SETTING_FOR_TMR
         */
        @Override
        public void onWriteSettingForTMR(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForTMR state=" + status);
            callHandler(status, 45);
        }

        /**
         * Complete reading status of the SETTING_FOR_STW_TARGET_TIME
         */
        @Override
        public void onReadSettingForSTWTargetTime(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForSTWTargetTime state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 46);
        }

        /**
         * Complete writing status of the SETTING_FOR_STW_TARGET_TIME
         */
        @Override
        public void onWriteSettingForSTWTargetTime(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForSTWTargetTime state=" + status);
            callHandler(status, 47);
        }

        /**
         * Complete reading status of the SETTING_FOR_PROGRAM_TMR
         */
        @Override
        public void onReadSettingForProgramTMR(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForProgramTMR state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 48);
        }

        /**
         * Complete writing status of the SETTING_FOR_PROGRAM_TMR
         */
        @Override
        public void onWriteSettingForProgramTMR(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForProgramTMR state=" + status);
            callHandler(status, 49);
        }

        /**
         * Complete reading status of the TIMER_NAME
         */
        @Override
        public void onReadTimerName(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadTimerName state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 50);
        }

        /**
         * Complete writing status of the TIMER_NAME
         */
        @Override
        public void onWriteTimerName(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteTimerName state=" + status);
            callHandler(status, 51);
        }

        /**
         * Complete reading status of the SETTING_FOR_EXERCISE
         */
        @Override
        public void onReadSettingForExercise(int status, byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForExercise state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 52);
        }

        /**
         * Complete writing status of the SETTING_FOR_EXERCISE
         */
        @Override
        public void onWriteSettingForExercise(int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForExercise state=" + status);
            callHandler(status, 53);
        }

        /**
         * Complete reading status of the TIDE_COEF_DATA
         */
        @Override
        public void onReadTideData(int status, byte targetAirData, byte[] data) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadTideData state=" + status + ", value=" + CasioLibUtil.toHexString(data));

            callHandler(status, 54);
        }

        /**
         * Complete writing status of the TIDE_COEF_DATA
         */
        @Override
        public void onWriteTideData(int status, byte targetAirData) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteTideData state=" + status);
            callHandler(status, 55);
        }

        /**
         * Complete reading status of the REMINDER_NAME
         */
        @Override
        public void onReadReminderName(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadReminderName state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 56);
        }

        /**
         * Complete writing status of the REMINDER_NAME
         */
        @Override
        public void onWriteReminderName(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteReminderName state=" + status);
            callHandler(status, 57);
        }

        /**
         * Complete reading status of the SETTING_FOR_REMINDER
         */
        @Override
        public void onReadSettingForReminder(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForReminder state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 58);
        }

        /**
         * Complete writing status of the SETTING_FOR_REMINDER
         */
        @Override
        public void onWriteSettingForReminder(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForReminder state=" + status);
            callHandler(status, 59);
        }

        /**
         * Complete reading status of the SETTING_FOR_RUN_MODE_FACE
         */
        @Override
        public void onReadSettingForRunModeFace(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForRunModeFace state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 60);
        }

        /**
         * Complete writing status of the SETTING_FOR_RUN_MODE_FACE
         */
        @Override
        public void onWriteSettingForRunModeFace(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForRunModeFace state=" + status);
            callHandler(status, 61);
        }

        /**
         * Complete reading status of the SETTING_FOR_CUSTOM_ALERT
         */
        @Override
        public void onReadSettingForCustomAlert(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForCustomAlert state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 62);
        }

        /**
         * Complete writing status of the SETTING_FOR_CUSTOM_ALERT
         */
        @Override
        public void onWriteSettingForCustomAlert(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForCustomAlert state=" + status);
            callHandler(status, 63);
        }

        /**
         * Complete reading status of the SETTING_FOR_RUN_MEASUREMENT
         */
        @Override
        public void onReadSettingForRunMeasurement(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForRunMeasurement state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 64);
        }

        /**
         * Complete writing status of the SETTING_FOR_RUN_MEASUREMENT
         */
        @Override
        public void onWriteSettingForRunMeasurement(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForRunMeasurement state=" + status);
            callHandler(status, 65);
        }

        /**
         * Complete reading status of the SETTING_FOR_HEART_RATE_MONITOR
         */
        @Override
        public void onReadSettingForHeartRateMonitor(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForHeartRateMonitor state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 66);
        }

        /**
         * Complete writing status of the SETTING_FOR_HEART_RATE_MONITOR
         */
        @Override
        public void onWriteSettingForHeartRateMonitor(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForHeartRateMonitor state=" + status);
            callHandler(status, 67);
        }

        /**
         * Complete reading status of the SETTING_FOR_NOTIFICATION_METHOD
         */
        @Override
        public void onReadSettingForNotificationMethod(final int status, final byte[] value) {
            logAirUpdate(LogKind.DEBUG, null, null,
                    "onReadSettingForNotificationMethod state=" + status + ", value=" + CasioLibUtil.toHexString(value));

            callHandler(status, 68);
        }

        /**
         * Complete writing status of the SETTING_FOR_NOTIFICATION_METHOD
         */
        @Override
        public void onWriteSettingForNotificationMethod(final int status) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForNotificationMethod state=" + status);
            callHandler(status, 69);
        }

        @Override
        public void onReadNotificationManager(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadNotificationManager state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 70);
        }

        @Override
        public void onWriteNotificationManager(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteNotificationManager state=" + returnCode);
            callHandler(returnCode, 71);
        }

        @Override
        public void onReadSettingForTargetValue(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForTargetValue state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 72);
        }

        @Override
        public void onWriteSettingForTargetValue(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForTargetValue state=" + returnCode);
            callHandler(returnCode, 73);
        }

        @Override
        public void onReadSettingForUserProfile(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForUserProfile state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 74);
        }

        @Override
        public void onWriteSettingForUserProfile(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForUserProfile state=" + returnCode);
            callHandler(returnCode, 75);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForMarkingNaviPoint state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 76);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForMarkingNaviPoint state=" + returnCode);
            callHandler(returnCode, 77);
        }

        @Override
        public void onReadSettingForModeCustomize(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 117);
        }

        @Override
        public void onWriteSettingForModeCustomize(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize state=" + returnCode);
            callHandler(returnCode, 118);
        }

        @Override
        public void onReadSettingForModeCustomize2(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize2 state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 78);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize2 state=" + returnCode);
            callHandler(returnCode, 79);
        }

        @Override
        public void onReadSettingForModeCustomize3(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize3 state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 80);
        }

        @Override
        public void onWriteSettingForModeCustomize3(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize3 state=" + returnCode);
            callHandler(returnCode, 81);
        }

        @Override
        public void onReadNordicBleFwUpdateInformation(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadNordicBleFwUpdateInformation state=" + returnCode);
            // This always reports success with what 19, whatever returnCode was received.
            callHandler(0, 19);
        }

        private void callHandler(int returnCode, int what) {
            callHandler(returnCode, what, null);
        }

        private void callHandler(int returnCode, int what, Object obj) {
            if (what == 999) {
                logAirUpdate(LogKind.WARNING, null, null, "callHandler interrupt abnormal.");
            }

            // Reading the volatile field once keeps the null check and the posts on the same
            // handler.
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // 何かを受信したので、タイマーは破棄する。
                handler.removeMessages(999);

                // A nonzero return code posts 999 instead of the expected step, which routes every
                // failure through the same path as a timeout. If there is no current handler, the
                // event is dropped.
                if (returnCode == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(what);
                    } else {
                        handler.sendMessage(handler.obtainMessage(what, obj));
                    }
                } else {
                    logAirUpdate(LogKind.WARNING, null, null, "AirDataSequence is failed. what=" + what);
                    handler.sendEmptyMessage(999);
                }
            }
        }
    }

    /**
     * Holds the data to write, split into sectors, each sector into CRC blocks of
     * mDataSizeForCrcCalc bytes, and each block into MTU-sized chunks. Only the first entry of
     * mSectorDataList is ever being sent.
     */
    private static class WriteData {
        /**
         * Default CRC block size, used when setCurrentParameter is called without an explicit
         * size.
         */
        private final static int DEFAULT_MAX_WRITE_DATA_SIZE = 256;

        // 一度に書き込むデータのサイズ
        private int mMtuSize;

        // セクター : 書き込むデータの単位
        private final List<byte[]> mSectorDataList;

        // (current) 現在のセクター内の位置
        private int mCountInSector;

        // CRCを計算するデータの単位
        private int mDataSizeForCrcCalc;

        // 書き込みデータ : CRCを付加した現在送信しているデータ
        private byte[] mWriteData;

        // 送信したデータの数、データをMTUサイズに分割したときの単位とする
        private int mCountInWriteData;
        private int mRequestForSameDataCount;
        private int mRestartSectorCount;

        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        private static final int MAX_RESTART_SECTOR_COUNT = 1;

        // 全書き込みデータサイズ
        private long mWriteAllDataSize;

        private byte[] mAllData;

        public WriteData(final byte[] allData) {
            mSectorDataList = new ArrayList<byte[]>();
            mCountInSector = 0;
            mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;
            mWriteData = null;
            // This stays 1 until setCurrentParameter sets the real chunk size.
            mMtuSize = 1; // 0割りを防ぐ
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;
            mRestartSectorCount = 0;
            mWriteAllDataSize = 0;
            // Null becomes an empty array, so setCurrentParameter produces no sectors.
            if (allData != null) {
                mAllData = allData;
            } else {
                mAllData = new byte[0];
            }
        }

        /**
         * セットデータ.
         * 
         * @param allData 
         */
        public void setData(final byte[] allData) {
            // Unlike the constructor, this does not replace null. The array must be non-null
            // before setCurrentParameter, which reads its length.
            mAllData = allData;
        }

        /**
         * 現在のパラメータをセットする.
         * 
         * @param mtuSize 
         * @param sizeOfSector 
         * @param sectorCount 
         */
        public void setCurrentParameter(final int mtuSize, final long sizeOfSector, final long sectorCount) {
            // The MTU is capped at the air-data maximum, reduced by 4 and floored at 1. With an
            // MTU of 23 below the cap, chunks carry 19 bytes. A floor of 1 matters because a size
            // of 0 would make getWriteDataInMtu return empty chunks forever.
            final int validMtuSize = Math.max(Math.min(mtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1); // 0割りを防ぐ
            setCurrentParameter(validMtuSize, sizeOfSector, sectorCount, DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        /**
         * 現在のパラメータをCRC計算単位を指定してセットする.
         * 
         * @param mtuSize 
         * @param sizeOfSector 
         * @param sectorCount 
         * @param dataSizeForCrcCalc 
         */
        public void setCurrentParameter2(final int mtuSize, final long sizeOfSector, final long sectorCount, final int dataSizeForCrcCalc) {
            // The same 4-byte reduction and floor of 1 apply, but the caller chooses the CRC block
            // size instead of 256.
            final int validMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(mtuSize) - 4, 1); // 0割りを防ぐ
            setCurrentParameter(validMtuSize, sizeOfSector, sectorCount, dataSizeForCrcCalc);
        }

        private void setCurrentParameter(final int mtuSize,
                                         final long sizeOfSector,
                                         final long sectorCount,
                                         final int dataSizeForCrcCalc) {

            mMtuSize = mtuSize;
            mDataSizeForCrcCalc = dataSizeForCrcCalc;
            // Rebuilding replaces all sectors, but the position and current block are kept.
            // onStartTransaction must follow to load the first block.
            mSectorDataList.clear();
            byte[] sectorData;

            // Sectors are cut starting at index sectorCount, so sectors already written are
            // skipped. For example, with 1000 bytes, sizeOfSector 256 and sectorCount 2, this
            // yields two sectors: bytes 512..767 (256 bytes) and bytes 768..999 (232 bytes).
            for (long current = sectorCount; 0 < (mAllData.length - (sizeOfSector * current)); current++) {
                sectorData = new byte[(int) Math.min(sizeOfSector, mAllData.length - (sizeOfSector * current))];
                System.arraycopy(mAllData, (int) (sizeOfSector * current), sectorData, 0, sectorData.length);
                mSectorDataList.add(sectorData);
            }
            // Total to write counts only the data from sector sectorCount onward. In the example
            // above that is 1000 - 512 = 488.
            mWriteAllDataSize = mAllData.length - (sizeOfSector * sectorCount);

            logAirUpdate(LogKind.DEBUG, null, null, "WriteData#setCurrentParameter()"
                                + " allData.length=" + mAllData.length + ", mtuSize=" + mtuSize + ", sizeOfSector=" + sizeOfSector + ", sectorCount=" + sectorCount
                                + ", dataSizeForCrcCalc=" + dataSizeForCrcCalc);
        }

        public int getDataSizeForCrcCalc() {
            return mDataSizeForCrcCalc;
        }

        /**
         * 現在の状態をログに出す.
         * 
         * @param methodName 
         * @param start 
         */
        private void log(final String methodName, final boolean start) {
            StringBuilder builder = new StringBuilder();
            builder.append("WriteData#");
            builder.append(methodName);
            builder.append(start ?  "() [in]" : "() [out]");
            builder.append(" sectorDataList.size=");
            builder.append(mSectorDataList.size());
            builder.append(", countInSector=");
            builder.append(mCountInSector);
            builder.append(", writeData.length=");
            builder.append(mWriteData == null? -1 : mWriteData.length);
            builder.append(", countInWriteData=");
            builder.append(mCountInWriteData);
            logAirUpdate(LogKind.DEBUG, null, null, builder.toString());
        }

        /**
         * 送信するセクターがあるか.
         * 
         * @return true: 送信するセクターあり
         */
        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }

        /**
         * データ送信の開始：先頭セクターの先頭から送信データをセットする
         */
        public void onStartTransaction() {
            log("onStartTransaction", true);
            mCountInSector = 0;
            setWriteData();
            log("onStartTransaction", false);
        }

        /**
         * セクター内の次のデータを送信データにセットする.
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            mCountInSector++;
            setWriteData();
            log("onRestartTransaction", false);
        }

        /**
         * 同じデータの再送信要求.
         * 
         * @return true: 同じデータを先頭から再送信する (回数以内), false: 回数オーバー
         */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            this.mRequestForSameDataCount++;
            // With a limit of 1, one resend of the current block is allowed and the second request
            // fails. The count resets only when setWriteData loads a new block.
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < this.mRequestForSameDataCount) {
                return false;
            }
            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * セクター終了.
         * 
         * @return true: 正常に次のセクターへ移れた, false: 未送信のデータが残っている
         */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) {
                return false;
            }
            byte[] dataOfSector = mSectorDataList.get(0); // 先頭のセクターデータ

            // セクター内に未送信のデータが残っていれば終了しない
            int ignoreEndLength = dataOfSector.length - (mDataSizeForCrcCalc * mCountInSector);
            // The sector is unfinished only if bytes remain from the current block start onward
            // and one of these holds: no block is loaded, the loaded block's payload (length minus
            // 2 CRC bytes) is shorter than what remains, or not all of its chunks have been handed
            // out. For example, with a 600-byte sector, block size 256 and block index 2, 88 bytes
            // remain and the 90-byte block covers them.
            if ((0 < ignoreEndLength)
                    && ((mWriteData == null)
                            || ((mWriteData.length - 2) < ignoreEndLength)
                            || (0 < (mWriteData.length - (mMtuSize * mCountInWriteData))))) {
                return false;
            }

            mSectorDataList.remove(0); // 送信済みのセクターを削除
            // Set to -1 so that the following onRestartTransaction increments it to 0, the first
            // block of the next sector.
            mCountInSector = -1;       // 1セクター分終了したので、先頭へ
            mWriteData = null;
            mRestartSectorCount = 0;

            log("onSectorEnd", false);
            return true;
        }

        /**
         * セクター再送信.
         * 
         * @return true: セクターを再送信する, false: 再送信の回数を超えている
         */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            this.mRestartSectorCount++;
            // One restart is allowed per sector. onSectorEnd resets the count when a sector
            // completes.
            if (MAX_RESTART_SECTOR_COUNT < this.mRestartSectorCount) {
                return false;
            }
            // Set to -1 so that the following onRestartTransaction increments it to 0 and resends
            // this same sector from its first block.
            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /**
         * すべてのセクターの送信が終了しているか.
         * 
         * @return true: すべてのセクター終了, false: 送信していないデータが残っている
         */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            // If a block is in progress, its sector must be completable. onSectorEnd then removes
            // it from the list as a side effect.
            if ((mWriteData != null) && !onSectorEnd()) {
                return false;
            }
            if (!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * 書き込みデータをセットする.
         * 先頭セクターの現在位置からデータを取り出し、反転してCRCを付加する (sectorDataListの操作はなし)
         */
        private void setWriteData() {
            // Loading a block, or finding none, resets the chunk index and the resend count.
            // mWriteData stays null when the position is past the end of the sector or no sector
            // remains.
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;

            if (mSectorDataList.isEmpty() == false) {
                byte[] dataOfSector = mSectorDataList.get(0);
                // Example: block index 2 with 256-byte blocks starts at byte 512 of the first
                // sector.
                int beginIndex = mDataSizeForCrcCalc * mCountInSector;
                int dataLength = dataOfSector.length - beginIndex;
                if (0 < dataLength) {
                    dataLength = Math.min(mDataSizeForCrcCalc, dataLength);
                    // Layout is the inverted payload followed by a 2-byte CRC. The CRC covers only
                    // the dataLength inverted bytes, never the CRC slot itself.
                    byte[] writeDataWithCrc = new byte[dataLength + 2]; // crcのために2バイト分足す
                    System.arraycopy(dataOfSector, beginIndex, writeDataWithCrc, 0, dataLength);
                    // 反転処理
                    for (int i = 0; i < dataLength; i++) {
                        writeDataWithCrc[i] = (byte) ~writeDataWithCrc[i];
                    }
                    // CRCの計算
                    final int crc = CalcCrcApi.crc(dataLength, writeDataWithCrc);
                    // The CRC is stored low byte first. For example, 0x1234 is written as 0x34,
                    // 0x12.
                    writeDataWithCrc[dataLength] = (byte) (crc & 0xff);
                    writeDataWithCrc[dataLength + 1] = (byte) ((crc >>> 8) & 0xff);
                    mWriteData = writeDataWithCrc;
                }
            }
        }

        /**
         * 書き込みデータを取得 (取得する毎にmCountInWriteDataはインクリメントされる).
         * @return MTUサイズに分けられたデータ (nullの場合は、書き込みデータの終了)
         */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) {
                return null;
            }
            int offset = (mMtuSize * mCountInWriteData);
            if ((mWriteData.length - offset) <= 0) {
                return null;
            }
            // A block of 256 + 2 bytes with mMtuSize 181 goes out as 181 bytes, then 77 bytes,
            // then null.
            byte[] chunk = new byte[Math.min(mMtuSize, mWriteData.length - offset)];
            System.arraycopy(mWriteData, offset, chunk, 0, chunk.length);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return chunk;
        }

        /**
         * 全データの合計サイズを取得.
         * @return 全データの合計サイズ
         */
        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }
        
        /**
         * 書き込みが完了しているデータのサイズを取得.
         * @return 書き込みが完了しているデータのサイズ
         */
        public long getWriteFinishedDataSize() {
            long sectorDataSize = 0;
            for (byte[] sectorData : mSectorDataList) {
                sectorDataSize += sectorData.length;
            }
            // A sector counts as written only after onSectorEnd removes it. Partially sent sectors
            // add nothing.
            return mWriteAllDataSize - sectorDataSize;
        }
    }

}

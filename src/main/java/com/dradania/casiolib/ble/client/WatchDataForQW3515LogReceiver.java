/*
 * Downloads activity logs from a connected watch over BLE, with their lap, one-minute walk lap and
 * optional GPS parts. Each finished log is saved as a linked group of database rows, as binary
 * files, and passed to GattClientService listeners, which also get progress and completion events.
 * Control moves through a chain of phases: live check, ready-to-transfer handshake, a 1024-byte
 * group header, up to 101 per-log headers, then the chained 4096-byte blocks of each kind for
 * every log. Each phase installs its own Handler as mCurrentHandler on a private HandlerThread.
 * WatchFeatureServiceListener turns BLE write results and watch notifications into messages for
 * that handler, and every write arms a 10-second timeout that the next callback clears. Each block
 * is also stored as an interruption row under the module id, so a later run can resume that log.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * Holds the state of one transfer run. mUserCanceled and mNotifyCompleteEvent are set during a run
 * and never cleared, so after one run has finished, a second call to loadActAndGpsLog on the same
 * instance would start with those values still set.
 */
public class WatchDataForQW3515LogReceiver {

    /**
     * Plain holder that convertReceivedActivityAndGpsLogInfo fills from a chain of linked database
     * rows. Any field may be null when its row is absent from the chain or has no data.
     */
    public static final class ActivityAndGpsLogInfo {
        public byte[] mActLogHeaderData;
        public byte[] mActLogData;
        public byte[] mActLapData;
        public byte[] mActWalkOneMinuteLapData;
        public byte[] mGpsLogHeaderData;
        public byte[] mGpsLogData;
    }

    /**
     * Stored as WatchDataForInterruptionInfo.mDataType on every interruption row.
     * InterruptWatchData uses this value to route each row to the right list when a later run
     * resumes, so these numbers are persisted and must stay distinct and unchanged.
     */
    private static final int DATA_TYPE_ACT_LOG_HEADER       = 1;
    private static final int DATA_TYPE_ACT_LOG_DATA         = 2;
    private static final int DATA_TYPE_ACT_LAP_DATA         = 3;
    private static final int DATA_TYPE_GPS_LOG_HEADER       = 4;
    private static final int DATA_TYPE_GPS_LOG_DATA         = 5;
    private static final int DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA = 6;

    /**
     * File-type parts of the saved binary file names. In the %d patterns the code passes bit + 1,
     * so header bit 0 is saved under "act_log1header" and bit 2 under "act_log3data".
     */
    private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
    private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
    private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
    private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
    private static final String NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D = "act_log%dtimelap";
    private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
    private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";
    /**
     * Last part of every file name, chosen by getFileNameSuffix from the success flag and then
     * from mUserCanceled.
     */
    private static final String NAME_STATE_SUCCESS = "success";
    private static final String NAME_STATE_CANCEL = "cancel";
    private static final String NAME_STATE_FAIL = "fail";

    /**
     * Used for two waits: the start-state answer after a start transaction, and the all-data
     * confirmation after the last data unit. On expiry MSG_INTERRUPT_NORMAL is posted and the
     * phase closes.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Armed after every write by the requestWrite methods as a MSG_INTERRUPT_ABNORMAL tagged with
     * BLE_RESULT_TIMEOUT_TOKEN. callHandler removes only messages that carry this token, so an
     * interrupt posted without the token is never cancelled by a callback.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    /** BLE結果待ちの時間切れメッセージを識別する */
    private static final Object BLE_RESULT_TIMEOUT_TOKEN = new Object();
    /**
     * The user has this long to answer the transfer prompt. MSG_USER_TRANS_START and
     * MSG_USER_TRANS_NOT_START are ignored once this timeout has fired or been removed.
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * Minute-precision start time taken once per run. Every file saved in the run shares this
     * stamp through getFileNamePrefix.
     */
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    /**
     * Compared against a fixed list of six device types in startReceiveInterruptData, which
     * decides whether a resumed log may continue into its GPS part.
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataManager.WatchDataType mWatchDataType;
    /**
     * Read from the watch info at construction. It keys all interruption rows, so a resume picks
     * up only data stored for the same module.
     */
    private final String mModuleId;
    private final IOnFinishListener mCallback;
    /**
     * When true, the handshake skips the user prompt and goes straight to the connection-parameter
     * writes.
     */
    private final boolean mOnConfiguration;
    /**
     * Loaded once from preferences. It turns off resuming and lets ReceiveData accept units whose
     * two CRC bytes are both zero without a CRC check.
     */
    private final boolean mDebugMode;

    /**
     * Both are set inside the connection-token task before any file is saved. getFileNamePrefix
     * concatenates them, so calling it earlier would yield "null_null".
     */
    private String mWatchName;
    private String mStartTimeStr;

    /**
     * Routes the user's answers from the service into the current phase. Events for another device
     * or another data type are dropped by the type and device check.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType type, boolean transmit) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + device + ", type=" + type + ", transmit=" + transmit);
            if (type == mWatchDataType && mDevice.equals(device)) {
                // The volatile field is read once into a local, so the null check and the send use
                // the same handler even if a phase swaps mCurrentHandler between them.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    // Only the ready-to-transfer handler has cases for these two messages, and it
                    // acts on them only while MSG_USER_REQUEST_TIMEOUT is still pending. An answer
                    // arriving in any other phase is ignored.
                    handler.sendEmptyMessage(transmit ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                }
            }
        }
        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType type) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + type);
            if (type == mWatchDataType && mDevice.equals(device)) {
                // Takes effect at the next air-data packet in startReceiveData, which then closes
                // normally. The flag also selects the "cancel" file suffix, the USER_STOP result
                // and the -2 completion reason.
                mUserCanceled = true;
            }
        }
    };

    /**
     * Handler of the phase now running. Every phase replaces it with a new Handler on the same
     * looper. The BLE callbacks, which run on other threads, read it to deliver messages, hence
     * volatile.
     */
    private volatile Handler mCurrentHandler = null;
    /**
     * One listener for the whole run. It is registered in the token task and removed in finish.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Looper of the HandlerThread created per run. finish quits it, after which no phase handler
     * runs again.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * The watch's answer to the current-parameter exchange, stored when the handshake succeeds.
     * Every later read takes its MTU and, in sector mode, its sector size from here, so the
     * handshake must finish before any startReceiveData or GPS ready sequence.
     */
    private ConvoyData mCurrentParameterData = null;
    /**
     * Parsed 1024-byte group header. Its enable and finished bits drive which headers are read,
     * and it is updated as logs finish. finish sets it to null.
     */
    private ActLogGroupHeaderParser mActLogGroupHeaderParser = null;
    /**
     * Headers read successfully in this run. startReceiveActLogData sorts them by start time and
     * downloads them in that order.
     */
    private final List<ActLogHeaderParser> mActLogHeaderParserList = new ArrayList<>();

    /**
     * Blocks of the log being downloaded. They are cleared at the start of each log, and
     * onActivityAndGpsLogReceived concatenates their payloads.
     */
    private final List<BlockDataParser> mCurrentActLogBlockDataParserList = new ArrayList<>();
    private final List<BlockDataParser> mCurrentActLapBlockDataParserList = new ArrayList<>();
    private final List<BlockDataParser> mCurrentActWalkOneMinuteLapBlockDataParserList = new ArrayList<>();

    /**
     * GPS header and blocks of the current log. They stay null or empty when the log has no GPS
     * part.
     */
    private GpsLogHeaderParser mCurrentGpsLogHeaderParser = null;
    private final List<BlockDataParser> mCurrentGpsLogBlockDataParserList = new ArrayList<>();

    /**
     * Progress counters. mTotalDataLength is the expected payload bytes of all logs and
     * mTransDataLength the bytes received so far. For example, 3000 of 12000 is reported as 25
     * percent.
     */
    private long mTotalDataLength = 0;
    private long mTransDataLength = 0;
    /**
     * Last percentage sent. The user-cancel path in the close sequence sends it again with
     * canceled set to true.
     */
    private int mLastNotifyProgress = 0;

    /**
     * mUserCanceled is written from the service callback thread and read on the handler thread,
     * hence volatile.
     */
    private volatile boolean mUserCanceled = false;
    private volatile boolean mNotifyCompleteEvent = false;
    /**
     * Set once the handshake has changed the connection parameters. The close sequence then
     * restores them before ending the transaction.
     */
    private boolean mIsNeedChangeConnectionParameterOnCloseSequence = false;

    /**
     * Analytics record of the sequences. A new one is made per handshake, and each read adds its
     * category and MTU to it.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;
    /**
     * Held from the token task until finish releases it. It is null when loadActAndGpsLog returned
     * before requesting one.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Final result callback of a whole run. Inside the class the same type also links the inner
     * phases.
     */
    public interface IOnFinishListener {
        void onFinish(boolean success);
    }

    /**
     * The bit identifies the log header a step worked on. The resume path reports -1 when nothing
     * was resumed, and -1 matches no real bit.
     */
    private interface IOnFinishReceiveSingleBitCallback {
        void onFinish(int bit, boolean success);
    }

    /**
     * Passed to startReceiveData. onFinish gets the bytes received so far, even on failure.
     * hasNextBlock decides after each confirmed sector whether to finish without an end
     * transaction; the default false always ends the transaction, as the non-sector reads need.
     */
    private abstract static class OnFinishReceiveDataListener {
        boolean hasNextBlock(byte[] data) {
            return false;
        }

        abstract void onFinish(boolean success, byte[] data);
    }

    /**
     * Reads the module id from the watch info, so the watch must already be known to the service.
     * Passing true for onConfiguration skips the user prompt during the handshake.
     */
    WatchDataForQW3515LogReceiver(@NonNull GattClientService gattClientService,
                             @NonNull ConnectWatchClient connectWatchClient,
                             @NonNull IOnFinishListener callback,
                             boolean onConfiguration) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mDevice = connectWatchClient.getDevice();
        mDeviceType = connectWatchClient.getDeviceType();
        mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3515;
        WatchInfo info = mGattClientService.getWatchInfo(mDevice);
        mModuleId = info.getModuleId();
        mCallback = callback;
        mOnConfiguration = onConfiguration;
        mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(mGattClientService, mWatchDataType);
    }


    /**
     * Public entry that always shows the user prompt during the handshake.
     */
    public WatchDataForQW3515LogReceiver(@NonNull GattClientService gattClientService,
                             @NonNull ConnectWatchClient connectWatchClient,
                             @NonNull IOnFinishListener callback) {
        this(gattClientService, connectWatchClient, callback, false);
    }

    /**
     * Gets the wrist watch information which is connecting.
     *
     * @return the wrist watch information.
     */
    @CheckResult
    @NonNull
    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * Update the wrist watch inforamtion which is connecting.
     *
     * @param info the wrist watch information.
     */
    private void updateWatchInfo(@NonNull WatchInfo info) {
        mGattClientService.updateWatchInfo(info);
    }

    /**
     * Gets DBHelper.
     *
     * @return DBHelper.
     */
    @CheckResult
    @NonNull
    private CasioLibDBHelper getDBHelper() {
        return CasioLib.getInstance().getDBHelper();
    }

    /**
     * Forms a prefix such as the watch name plus "_" plus the twelve-digit start stamp, shared by
     * every file of the run.
     */
    @CheckResult
    @NonNull
    private String getFileNamePrefix() {
        return mWatchName + "_" + mStartTimeStr;
    }

    @CheckResult
    @NonNull
    private String getFileNameSuffix(@NonNull String fileType, boolean success) {
        // Builds "_" + type + "_" + state. For example, a failed, not-canceled header read for bit
        // 2 gives "_act_log3header_fail"; a user cancel gives "cancel" only when success is false.
        StringBuilder sb = new StringBuilder();
        sb.append("_").append(fileType);
        sb.append("_").append(success ? NAME_STATE_SUCCESS : mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
        return sb.toString();
    }

    /**
     * Starts a whole run. The work runs only after the connection token is granted, and the result
     * always reaches mCallback, either directly here or through finish.
     */
    public void loadActAndGpsLog() {
        // Without the features service the run fails at once. No token, thread or listener exists
        // yet, so finish is not needed and is not called.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() post");
        // The token task serializes this run with other connection processes of the same client.
        // Everything from here on runs only once the token is granted.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LOG_RECEIVER
                , new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken token) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - loadActAndGpsLog() run");
                mConnectionProcessToken = token;

                // A new HandlerThread per run. getLooper blocks until the thread has started its
                // looper, so mHandlerThreadLooper is ready before any Handler is created on it.
                HandlerThread sendDataThread = new HandlerThread("watchdata-qw3515-receiver-handler");
                sendDataThread.start();
                mHandlerThreadLooper = sendDataThread.getLooper();

                // Both listeners are registered before the first write, so no result or
                // notification of the run can be missed.
                mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                mWatchName = getWatchInfo().getName();
                // Taken once, so every file of the run carries the same start stamp.
                mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();

                // The watch must answer the live check before anything is written to it.
                requestLiveCheck();
            }
        });

    }

    //----------------------------------------------------------------------------------------
    // Live Check
    //----------------------------------------------------------------------------------------

    private void requestLiveCheck() {
        // One-shot listener that removes itself on the first result, so a later live check
        // elsewhere does not restart this transfer.
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSetLiveCheckResult(boolean isAlive) {
                Log.d(Log.Tag.OTHER, "WatchDataForQW3515LogReceiver onSetLiveCheckResult() alive=" + isAlive);
                mGattClientService.removeOnExtraBleEventListener(this);
                if (isAlive) {
                    startActAndGpsLog();
                } else {
                    // finish also quits the HandlerThread started in the token task and releases
                    // the token.
                    finish(false);
                }
            }
        });
        // The request goes out only after the listener is in place.
        mGattClientService.notifyOnLiveCheckRequest();
    }


    //----------------------------------------------------------------------------------------
    // Air Data Start
    //----------------------------------------------------------------------------------------

    private void startActAndGpsLog() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startActAndGpsLog() debug=" + mDebugMode);
        // Listeners learn that a transfer began before the handshake, which may still end with the
        // user declining.
        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType);
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                // Closes the analytics entry of the handshake on both outcomes, before the first
                // read opens a new one.
                mResultInfo.finishWriteAirData();
                if (success) {
                    startReceiveActLogGroupHeaderData();
                } else {
                    finish(false);
                }
            }
        });
    }


    //----------------------------------------------------------------------------------------
    // Air Data Receive Callback
    //----------------------------------------------------------------------------------------

    private boolean onActivityAndGpsLogReceived(@NonNull ActLogHeaderParser parser) {
        // Packs the current log into byte arrays, stores them in the database, then notifies
        // listeners. It returns false only when the database insert throws SQLException; the
        // end-of-log handler then aborts abnormally.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onActivityAndGpsLogReceived() bit=" + parser.getBit());
        byte[] actLogHeaderData = parser.getData();
        byte[] actLogData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
        // Empty concatenations become null, so the database rows and the listeners see a missing
        // part instead of a zero-length array. The same is done for each block kind below.
        actLogData = (actLogData.length == 0) ? null : actLogData;
        byte[] actLapData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
        actLapData = (actLapData.length == 0) ? null : actLapData;
        byte[] actOneWalkMinuteLapData = BlockDataParser.getAllEnabledData(mCurrentActWalkOneMinuteLapBlockDataParserList);
        actOneWalkMinuteLapData = (actOneWalkMinuteLapData.length == 0) ? null : actOneWalkMinuteLapData;
        // Null unless this log's GPS header was read or restored by the resume path.
        byte[] gpsLogHeaderData = (mCurrentGpsLogHeaderParser == null) ? null : mCurrentGpsLogHeaderParser.getData();
        byte[] gpsLogData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
        gpsLogData = (gpsLogData.length == 0) ? null : gpsLogData;

        // Listeners are notified only after the rows are saved, so a failed insert leaves them
        // uninformed and ends the run.
        try {
            saveReceivedWatchDataInfo(actLogHeaderData, actLogData, actLapData, actOneWalkMinuteLapData, gpsLogHeaderData, gpsLogData);
            notifyActivityAndGpsLogReceived(actLogHeaderData, actLogData, actLapData, actOneWalkMinuteLapData, gpsLogHeaderData, gpsLogData);
            return true;
        } catch (SQLException e) {
            Log.e(Log.Tag.FILE, "WatchDataForQW3515LogReceiver - onActivityAndGpsLogReceived() saveReceivedWatchDataInfo", e);
            return false;
        }
    }


    /**
     * Stores one log as six rows chained through mLinkedDataInfo. The order is header, log, lap,
     * walk lap, GPS header, GPS log, which convertReceivedActivityAndGpsLogInfo follows when
     * reading back. Returns the head row's mDataNo as it stands after the insert.
     */
    private long saveReceivedWatchDataInfo(@NonNull byte[] actLogHeaderData, @Nullable byte[] actLogData,
                                          @Nullable byte[] actLapData, @Nullable byte[] actWalkOneMinuteLapData,
                                          @Nullable byte[] gpsLogHeaderData, @Nullable byte[] gpsLogData) throws SQLException {
        // Watch Data Info
        String deviceAddress = mDevice.getAddress();
        // Only the head row carries mDataType. The other rows are reached through the links from
        // the head.
        CasioLibDBHelper.ReceivedWatchDataInfo actLogHeaderInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLogHeaderInfo.mDeviceAddress = deviceAddress;
        actLogHeaderInfo.mDataType = mWatchDataType;
        actLogHeaderInfo.mData = actLogHeaderData;

        CasioLibDBHelper.ReceivedWatchDataInfo actLogDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLogDataInfo.mDeviceAddress = deviceAddress;
        actLogDataInfo.mData = actLogData;

        CasioLibDBHelper.ReceivedWatchDataInfo actLapDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actLapDataInfo.mDeviceAddress = deviceAddress;
        actLapDataInfo.mData = actLapData;

        CasioLibDBHelper.ReceivedWatchDataInfo actWalkOneMinuteLapDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        actWalkOneMinuteLapDataInfo.mDeviceAddress = deviceAddress;
        actWalkOneMinuteLapDataInfo.mData = actWalkOneMinuteLapData;

        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        gpsLogHeaderDataInfo.mDeviceAddress = deviceAddress;
        gpsLogHeaderDataInfo.mData = gpsLogHeaderData;

        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        gpsLogDataInfo.mDeviceAddress = deviceAddress;
        gpsLogDataInfo.mData = gpsLogData;

        // The link order here must match the reading order in
        // convertReceivedActivityAndGpsLogInfo, or the parts would be returned in the wrong
        // fields.
        actLogHeaderInfo.mLinkedDataInfo = actLogDataInfo;
        actLogDataInfo.mLinkedDataInfo = actLapDataInfo;
        actLapDataInfo.mLinkedDataInfo = actWalkOneMinuteLapDataInfo;
        actWalkOneMinuteLapDataInfo.mLinkedDataInfo = gpsLogHeaderDataInfo;
        gpsLogHeaderDataInfo.mLinkedDataInfo = gpsLogDataInfo;
        // Insert new watch data info row to DB.
        CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(actLogHeaderInfo);
        // Whatever mDataNo holds on the head after insertReceivedWatchDataInfo.
        return actLogHeaderInfo.mDataNo;
    }


    //----------------------------------------------------------------------------------------
    // Convert Received Air Data to Activity and Gps Log Data
    //----------------------------------------------------------------------------------------

    @NonNull
    public static ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(@Nullable CasioLibDBHelper.ReceivedWatchDataInfo actLogHeaderInfo) {
        // Linked chain: act log header -> act log -> act lap -> walk lap -> gps log header -> gps log.
        CasioLibDBHelper.ReceivedWatchDataInfo actLogInfo = (actLogHeaderInfo == null) ? null : actLogHeaderInfo.mLinkedDataInfo;
        // A null at any link makes every later part null as well, and a null argument gives an
        // info with all six fields null.
        CasioLibDBHelper.ReceivedWatchDataInfo actLapInfo = (actLogInfo == null) ? null : actLogInfo.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo actWalkOneMinuteLapInfo = (actLapInfo == null) ? null : actLapInfo.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderInfo = (actWalkOneMinuteLapInfo == null) ? null : actWalkOneMinuteLapInfo.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogInfo = (gpsLogHeaderInfo == null) ? null : gpsLogHeaderInfo.mLinkedDataInfo;

        ActivityAndGpsLogInfo readInfo = new ActivityAndGpsLogInfo();
        readInfo.mActLogHeaderData = (null == actLogHeaderInfo) ? null : actLogHeaderInfo.mData;
        readInfo.mActLogData = (null == actLogInfo) ? null : actLogInfo.mData;
        readInfo.mActLapData = (null == actLapInfo) ? null : actLapInfo.mData;
        readInfo.mActWalkOneMinuteLapData= (null == actWalkOneMinuteLapInfo) ? null : actWalkOneMinuteLapInfo.mData;
        readInfo.mGpsLogHeaderData = (null == gpsLogHeaderInfo) ? null : gpsLogHeaderInfo.mData;
        readInfo.mGpsLogData = (null == gpsLogInfo) ? null : gpsLogInfo.mData;
        return readInfo;
    }


    //----------------------------------------------------------------------------------------
    // Receive Act Log Group Header and next proc.
    //----------------------------------------------------------------------------------------

    private void startReceiveActLogGroupHeaderData() {
        // Reads the group header as four 256-byte reads in category 29 at addresses 0, 256, 512
        // and 768. Each read starts only after the previous one succeeded, and any failure ends
        // the run through finish(false).
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData()");
        // Get 256 Byte (address 0)
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(final boolean success, final byte[] data1) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 1/4 finished success=" + success);
                if (success) {
                    // Get 256 Byte (address 256)
                    startReceiveData(new OnFinishReceiveDataListener() {
                        @Override
                        void onFinish(boolean success, final byte[] data2) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 2/4 finished success=" + success);
                            if (success) {
                                // Get 256 Byte (address 512)
                                startReceiveData(new OnFinishReceiveDataListener() {
                                    @Override
                                    void onFinish(boolean success, final byte[] data3) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 3/4 finished success=" + success);
                                        if (success) {
                                            // Get 256 Byte (address 768)
                                            startReceiveData(new OnFinishReceiveDataListener() {
                                                @Override
                                                void onFinish(boolean success, byte[] data4) {
                                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogGroupHeaderData() > startReceiveData() 4/4 finished success=" + success);
                                                    // Closes the analytics entry once, after the fourth
                                                    // read, whatever its outcome.
                                                    mResultInfo.finishWriteAirData();
                                                    if (success) {
                                                        // The four parts are joined in address order into
                                                        // 1024 bytes. The parser's enable bytes from offset
                                                        // 0 and its finished bytes from 0x020D both fall
                                                        // inside this array.
                                                        byte[] groupHeaderData = CasioLibUtil.concatArray(new byte[][]{data1, data2, data3, data4});
                                                        // The raw header is saved to a file before parsing.
                                                        // Later setFinishedForAppTrans calls change the
                                                        // array in memory but not this file.
                                                        WatchDataManager.saveNewBinaryData(mGattClientService, groupHeaderData, mDeviceType,
                                                                mWatchDataType, getFileNamePrefix(), getFileNameSuffix(NAME_DATA_ACT_GROUP_HEADER, true));
                                                        // The parser keeps this array itself, so marking
                                                        // logs finished later changes the bytes sent back in
                                                        // the log status writes.
                                                        mActLogGroupHeaderParser = new ActLogGroupHeaderParser(groupHeaderData);
                                                        startReceiveActLogHeader();
                                                    } else {
                                                        finish(false);
                                                    }
                                                }
                                            }, (byte) 29, 768, 256, 256, false);
                                        } else {
                                            finish(false);
                                        }
                                    }
                                }, (byte) 29, 512, 256, 256, false);
                            } else {
                                finish(false);
                            }
                        }
                    }, (byte) 29, 256, 256, 256, false);
                } else {
                    finish(false);
                }

            }
        }, (byte) 29, 0, 256, 256, false);

    }


    //----------------------------------------------------------------------------------------
    // Receive Act Log Header
    //----------------------------------------------------------------------------------------

    private void startReceiveActLogHeader() {

        // Walks bits 0 to 100, 101 checks in all. The callback passes itself on to the next bit,
        // and after bit 100 data download starts; a failure at any bit ends the run.
        startReceiveActLogHeader(0, new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(int bit, boolean success) {
                if (success) {
                    if (bit < 100) {
                        // Skipped bits call back synchronously, so a run where most bits are
                        // skipped recurses here on the handler thread instead of waiting for BLE.
                        startReceiveActLogHeader(bit + 1, this);
                    } else {
                        startReceiveActLogData();
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Reads one 256-byte per-log header for aBit, or reports success without reading when that log
     * needs no transfer.
     */
    private void startReceiveActLogHeader(final int aBit, final IOnFinishReceiveSingleBitCallback aCallback) {
        // After finish has nulled the parser, any further step fails instead of reading.
        if (mActLogGroupHeaderParser == null) {
            aCallback.onFinish(aBit, false);
            return;
        }
        boolean isEnableLog = mActLogGroupHeaderParser.isEnableLog(aBit);
        boolean isFinishedForAppTrans = mActLogGroupHeaderParser.isFinishedForAppTrans(aBit);
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogHeader() bit=" + aBit + ", isEnableLog=" + isEnableLog + ", isFinishedForAppTrans=" + isFinishedForAppTrans);
        // Only logs whose enable bit is set and whose finished bit is not set are read. For
        // example, a log already finished for the app is skipped with success.
        if (isEnableLog && !isFinishedForAppTrans) {
            startReceiveData(new OnFinishReceiveDataListener() {
                @Override
                void onFinish(boolean success, final byte[] data) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogHeader() finished bit=" + aBit + ", success=" + success);

                    // The header is saved to a file on success and on failure, with the state
                    // suffix telling which.
                    WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType,
                            mWatchDataType, getFileNamePrefix(),
                            getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_HEADER_D, aBit + 1), success));
                    if (success) {
                        // Only headers read successfully are kept. Their address comes from
                        // ActLogHeaderParser.getHeaderAddress, 4096 + 256 × bit.
                        mActLogHeaderParserList.add(new ActLogHeaderParser(aBit, data));
                    }
                    aCallback.onFinish(aBit, success);
                }
            }, (byte) 30, ActLogHeaderParser.getHeaderAddress(aBit), 256, 256, false);
        } else {
            aCallback.onFinish(aBit, true);
        }
    }


    //----------------------------------------------------------------------------------------
    // Receive Act Log Data.
    //----------------------------------------------------------------------------------------

    private void startReceiveActLogData() {
        // Orders logs by start time. A header too short for a calendar compares equal to anything,
        // and Collections.sort is stable, so such headers keep their place relative to each other.
        Collections.sort(mActLogHeaderParserList, new Comparator<ActLogHeaderParser>() {
            @Override
            public int compare(ActLogHeaderParser lhs, ActLogHeaderParser rhs) {
                Calendar leftCalendar = lhs.getStartCalendar();
                Calendar rightCalendar = rhs.getStartCalendar();
                if (leftCalendar == null || rightCalendar == null) {
                    return 0;
                }
                return leftCalendar.compareTo(rightCalendar);
            }
        });
        // Sums the expected payload of every log. Example: log 8000, lap 500, walk lap 300 with no
        // GPS gives 8800; a GPS log would count its log size three times.
        mTotalDataLength = 0;
        for (ActLogHeaderParser actLogHeaderParser : mActLogHeaderParserList) {
            long totalLogDataSize = actLogHeaderParser.getTotalLogDataSize();
            boolean hasGpsData = actLogHeaderParser.hasGpsData();
            long totalLapDataSize = actLogHeaderParser.getTotalLapDataSize();
            long totalWalkOneMinuteLapDataSize = actLogHeaderParser.getTotalWalkOneMinuteLapDataSize();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData()"
                    + " totalLogDataSize=" + totalLogDataSize + ", hasGpsData=" + hasGpsData
                    + ", totalLapDataSize=" + totalLapDataSize +", totalWalkOneMinuteLapDataSize=" + totalWalkOneMinuteLapDataSize);
            mTotalDataLength += totalLogDataSize * (hasGpsData ? 3 : 1) + totalLapDataSize + totalWalkOneMinuteLapDataSize;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() mTotalDataLength=" + mTotalDataLength);
        // Progress restarts from zero here. The resume path then credits the bytes it already
        // holds.
        mTransDataLength = 0;
        mLastNotifyProgress = 0;
        // Resumes an interrupted log first. aInterruptedBit is the bit of the log the resume
        // completed, or -1 when nothing was resumed.
        startReceiveInterruptData(new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(int aInterruptedBit, boolean success) {
                if (!success) {
                    finish(false);
                    return;
                }

                // No header needs transfer, so the run closes as NO_DATA. That reports completion
                // with reason -3, and the callback receives false.
                if (mActLogHeaderParserList.isEmpty()) {
                    startCloseSequence(new IOnFinishListener() {
                        @Override
                        public void onFinish(boolean success) {
                            finish(success);
                        }
                    }, CloseType.NO_DATA, false);
                    return;
                }

                // A Runnable driven by the iterator downloads one log per call and re-runs itself
                // from that log's completion callback. Because the reads are asynchronous, the
                // stack grows only across skipped entries.
                final Iterator<ActLogHeaderParser> actLogHeaderParserIter = mActLogHeaderParserList.iterator();
                new Runnable() {
                    @Override
                    public void run() {
                        final CasioLibDBHelper dbHelper = getDBHelper();
                        // Clears the checkpoint rows of the previous log before each log and once
                        // more before the final close. The database so holds at most the current
                        // log's rows, and a fully finished run leaves nothing to resume.
                        dbHelper.deleteWatchDataForInterruptionInfo(mModuleId);
                        if (actLogHeaderParserIter.hasNext()) {
                            final Runnable receiveOneDataTaskF = this;
                            final ActLogHeaderParser actLogHeaderParser = actLogHeaderParserIter.next();
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData()"
                                    + " data bit=" + actLogHeaderParser.getBit() + ", start=" + actLogHeaderParser.getStartCalendar());

                            // The resume already saved and closed this log, so it is not
                            // downloaded again.
                            if (actLogHeaderParser.getBit() == aInterruptedBit) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData()"
                                        + " skip this data for interrupted data.");
                                run();
                                return;
                            }
                            // Per-log lists are cleared so onActivityAndGpsLogReceived sees only
                            // this log's blocks.
                            mCurrentActLogBlockDataParserList.clear();
                            mCurrentActLapBlockDataParserList.clear();
                            mCurrentActWalkOneMinuteLapBlockDataParserList.clear();
                            mCurrentGpsLogHeaderParser = null;
                            mCurrentGpsLogBlockDataParserList.clear();
                            // The header row is written first, so a run cut off mid-log can later
                            // find this log again by its start time.
                            CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                            info.mModuleId = mModuleId;
                            info.mDataType = DATA_TYPE_ACT_LOG_HEADER;
                            info.mDataNum = actLogHeaderParser.getBit();
                            info.mData = actLogHeaderParser.getData();
                            dbHelper.insertWatchDataForInterruptionInfo(info);
                            // Chains log data, then lap, walk lap, GPS, and the end-of-log
                            // exchange. Any failure along the chain reports false here and ends
                            // the run.
                            startReceiveActLogData(actLogHeaderParser, new IOnFinishReceiveSingleBitCallback() {
                                @Override
                                public void onFinish(int bit, boolean success) {
                                    if (success) {
                                        receiveOneDataTaskF.run();
                                    } else {
                                        finish(false);
                                    }
                                }
                            }, actLogHeaderParser.getFirstLogDataAddress());
                        } else {
                            // After the last log the run closes as SUCCESS, the only close type
                            // whose callback reports true.
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(boolean success) {
                                    finish(success);
                                }
                            }, CloseType.SUCCESS, false);
                        }
                    }
                }.run();
            }
        });
    }

    /**
     * Rebuilds the last interrupted log from the checkpoint rows and continues it at the first
     * incomplete part. It reports -1 when there is nothing to resume, or that log's bit once the
     * resumed log is closed.
     */
    private void startReceiveInterruptData(final IOnFinishReceiveSingleBitCallback aCallback) {
        // Debug mode never resumes, so every log is downloaded from its start.
        if (mDebugMode) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData() debug mode is on.");
            aCallback.onFinish(-1, true);
            return;
        }
        List<CasioLibDBHelper.WatchDataForInterruptionInfo> dataInfoList = getDBHelper().getWatchDataForInterruptionInfoList(mModuleId);
        final InterruptWatchData interruptWatchData = new InterruptWatchData(dataInfoList);
        if (interruptWatchData.mActLogHeaderParser == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " nothing interrupt watch data.");
            aCallback.onFinish(-1, true);
            return;
        }
        ActLogHeaderParser tmpActLogHeaderParser = null;
        // The saved header is matched against this run's headers by the raw start-time bytes, and
        // the first match is used. A log no longer offered by the watch is therefore not resumed.
        for (ActLogHeaderParser actLogHeaderParser : mActLogHeaderParserList) {
            if (actLogHeaderParser.isEqualsStartCalendar(interruptWatchData.mActLogHeaderParser)) {
                tmpActLogHeaderParser = actLogHeaderParser;
                break;
            }
        }
        final ActLogHeaderParser actLogHeaderParserOnSameStartCalendarF = tmpActLogHeaderParser;
        if (actLogHeaderParserOnSameStartCalendarF == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " nothing same start calendar data.");
            aCallback.onFinish(-1, true);
            return;
        }

        // A log with zero size or no stored log blocks is treated as having nothing to resume,
        // even when lap rows exist.
        if (interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() == 0
                || interruptWatchData.mActLogBlockDataParserList.isEmpty()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " total log data size is 0.");
            aCallback.onFinish(-1, true);
            return;
        }
        // Bytes already held are added to progress, so the percentage continues from where the
        // earlier run stopped.
        int enableDataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLogBlockDataParserList);
        // Continues at the pointer in the last stored block. The list cannot be empty here, so the
        // zero fallback is never taken.
        final int nextActLogBlockAddress = interruptWatchData.mActLogBlockDataParserList.isEmpty() ? 0
                : interruptWatchData.mActLogBlockDataParserList.get(interruptWatchData.mActLogBlockDataParserList.size() - 1).getNextBlockAddress();
        notifyWatchDataTransmitProgress(mTransDataLength += enableDataSize, mTotalDataLength);
        // Stored blocks go into the current lists, so the final concatenation includes the data
        // received before the interruption.
        mCurrentActLogBlockDataParserList.addAll(interruptWatchData.mActLogBlockDataParserList);
        // Log data resumes only when it is short of the header's total and the last block points
        // onward. A zero pointer moves on to the lap stage.
        if (enableDataSize < interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() && nextActLogBlockAddress != 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " restart from interrupted Act Log data.");
            startReceiveActLogData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextActLogBlockAddress);
            return;
        }

        enableDataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLapBlockDataParserList);
        // With no lap blocks stored, the lap read starts at the header's first lap address.
        // Example: log complete at 8160 of 8160 and lap total 500 resumes laps from that address.
        final int nextActLapBlockAddress = interruptWatchData.mActLapBlockDataParserList.isEmpty() ? interruptWatchData.mActLogHeaderParser.getFirstLapDataAddress()
                : interruptWatchData.mActLapBlockDataParserList.get(interruptWatchData.mActLapBlockDataParserList.size() - 1).getNextBlockAddress();
        notifyWatchDataTransmitProgress(mTransDataLength += enableDataSize, mTotalDataLength);
        mCurrentActLapBlockDataParserList.addAll(interruptWatchData.mActLapBlockDataParserList);
        // A zero lap total never triggers a lap resume, since 0 < 0 is false.
        if (enableDataSize < interruptWatchData.mActLogHeaderParser.getTotalLapDataSize()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " restart from interrupted Act Lap data.");
            startReceiveActLapData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextActLapBlockAddress);
            return;
        }

        enableDataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActWalkOneMinuteLapBlockDataParserList);
        // With no walk lap blocks stored, the walk lap chain starts from the header's walk lap address.
        final int nextActWalkOneMinuteLapBlockAddress = interruptWatchData.mActWalkOneMinuteLapBlockDataParserList.isEmpty() ? interruptWatchData.mActLogHeaderParser.getWalkOneMinuteLapStartAddress()
                : interruptWatchData.mActWalkOneMinuteLapBlockDataParserList.get(interruptWatchData.mActWalkOneMinuteLapBlockDataParserList.size() - 1).getNextBlockAddress();
        // Credits stored walk-lap bytes the same way the log and lap stages do.
        notifyWatchDataTransmitProgress(mTransDataLength += enableDataSize, mTotalDataLength);
        mCurrentActWalkOneMinuteLapBlockDataParserList.addAll(interruptWatchData.mActWalkOneMinuteLapBlockDataParserList);
        if (enableDataSize < interruptWatchData.mActLogHeaderParser.getTotalWalkOneMinuteLapDataSize()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                    + " restart from interrupted Act Walk One Minute Lap data.");
            startReceiveActWalkOneMinuteLapData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextActWalkOneMinuteLapBlockAddress);
            return;
        }

        // GPS resume happens only for device types outside this list of six and only when the
        // header reports GPS data.
        if (mDeviceType != DeviceType.GBD_H2000 && mDeviceType != DeviceType.DW_H5600
                && mDeviceType != DeviceType.GM_H5600 && mDeviceType != DeviceType.GPR_H1000
                && mDeviceType != DeviceType.GBX_H5600 && mDeviceType != DeviceType.DW_GH5600
                && interruptWatchData.mActLogHeaderParser.hasGpsData()) {
            // No GPS header was stored, so the GPS part restarts from its header, including the
            // GPS ready sequence.
            if (interruptWatchData.mGpsLogHeaderParser == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                        + " restart from GPS Log header.");
                startReceiveGpsData(actLogHeaderParserOnSameStartCalendarF, aCallback);
                return;
            }

            mCurrentGpsLogHeaderParser = interruptWatchData.mGpsLogHeaderParser;
            enableDataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mGpsLogBlockDataParserList);
            // With no GPS blocks stored, reading starts at the first block address in the stored
            // GPS header.
            final int nextGpsLogBlockDataAddressF = interruptWatchData.mGpsLogBlockDataParserList.isEmpty() ? interruptWatchData.mGpsLogHeaderParser.getFirstBlockAddress()
                    : interruptWatchData.mGpsLogBlockDataParserList.get(interruptWatchData.mGpsLogBlockDataParserList.size() - 1).getNextBlockAddress();
            notifyWatchDataTransmitProgress(mTransDataLength += enableDataSize, mTotalDataLength);
            mCurrentGpsLogBlockDataParserList.addAll(interruptWatchData.mGpsLogBlockDataParserList);
            // Resumed GPS reads need the GPS transaction opened again first, so the ready sequence
            // runs before continuing.
            if (enableDataSize < interruptWatchData.mGpsLogHeaderParser.getTotalLogDataSize()) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                        + " restart from interrupted GPS Log data.");
                startReadyToGpsTransDataSequence(new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                                + " ready to gps onFinish success=" + success);
                        if (success) {
                            startReceiveGpsLogData(actLogHeaderParserOnSameStartCalendarF,
                                    interruptWatchData.mGpsLogHeaderParser,
                                    aCallback, nextGpsLogBlockDataAddressF);
                        } else {
                            finish(false);
                        }
                    }
                });
                return;
            }
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveInterruptData()"
                + " completed interrupted watch data.");
        // Everything was already held. The log is marked finished in the group header, saved, and
        // reported, and its bit is returned so the main loop skips it.
        final int bit = actLogHeaderParserOnSameStartCalendarF.getBit();
        mActLogGroupHeaderParser.setFinishedForAppTrans(bit);
        startEndOneLogDataCloseSequence(actLogHeaderParserOnSameStartCalendarF, new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                aCallback.onFinish(bit, success);
            }
        }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
    }

    /**
     * Reads the log-data blocks of one log in category 31, 4096 bytes each in sector mode with
     * 512-byte units, starting at address and following each block's next pointer.
     */
    private void startReceiveActLogData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                        @NonNull final IOnFinishReceiveSingleBitCallback aCallback,
                                        final int address) {
        // A log with no data goes straight to its laps at the header's first lap address.
        if (aActLogHeaderParser.getTotalLogDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData()"
                    + " total log data size is 0.");
            startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
            return;
        }
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLogData() onFinish success=" + success);
                if (success) {
                    // Each block is parsed, added to the list, credited to progress, and
                    // checkpointed. indexOf compares by identity here, so mDataNum is the block's
                    // position in the list.
                    BlockDataParser blockDataParser = new BlockDataParser(data, false);
                    mCurrentActLogBlockDataParserList.add(blockDataParser);
                    mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_ACT_LOG_DATA;
                    info.mDataNum = mCurrentActLogBlockDataParserList.indexOf(blockDataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    // Reading continues while the payload gathered so far is below the header's
                    // total and the block points onward. Example: total 10000 with 4080-byte
                    // payloads stops after the third block.
                    if (BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) < aActLogHeaderParser.getTotalLogDataSize()
                            && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 31, blockDataParser.getNextBlockAddress(), 4096, 512, true);
                    } else {
                        // The concatenated payload is saved as one file, then the lap stage
                        // starts.
                        byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                                mWatchDataType, getFileNamePrefix(),
                                getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), true));
                        startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
                    }
                } else {
                    // On failure the partial payload is saved with a fail or cancel suffix, and
                    // false is reported, which ends the run.
                    byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                            mWatchDataType, getFileNamePrefix(),
                            getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), false));
                    aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                }
            }

            // Called from startReceiveData before the block is added to the list. It adds the
            // candidate's payload to the stored total, so it gives the same answer onFinish will.
            // True finishes without an end transaction.
            @Override
            boolean hasNextBlock(byte[] data) {
                BlockDataParser blockDataParser = new BlockDataParser(data, false);
                return BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList)
                        + blockDataParser.getEnabledData().length < aActLogHeaderParser.getTotalLogDataSize()
                        && blockDataParser.hasNextBlock();
            }
        }, (byte) 31, address, 4096, 512, true);
    }

    /**
     * Same chaining pattern as the log data, using the header's lap total and category 32. A zero
     * lap total goes straight to the walk laps.
     */
    private void startReceiveActLapData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                        @NonNull final IOnFinishReceiveSingleBitCallback aCallback, final int address) {
        if (aActLogHeaderParser.getTotalLapDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData()"
                    + " total lap data size is 0.");
            startReceiveActWalkOneMinuteLapData(aActLogHeaderParser, aCallback,
                    aActLogHeaderParser.getWalkOneMinuteLapStartAddress());
            return;
        }
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData() onFinish success=" + success);
                if (success) {
                    BlockDataParser blockDataParser = new BlockDataParser(data, false);
                    mCurrentActLapBlockDataParserList.add(blockDataParser);
                    mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_ACT_LAP_DATA;
                    info.mDataNum = mCurrentActLapBlockDataParserList.indexOf(blockDataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    if (BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) < aActLogHeaderParser.getTotalLapDataSize()
                            && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 32, blockDataParser.getNextBlockAddress(), 4096, 512, true);
                    } else {
                        byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                                mWatchDataType, getFileNamePrefix(),
                                getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), true));
                        startReceiveActWalkOneMinuteLapData(aActLogHeaderParser, aCallback,
                                aActLogHeaderParser.getWalkOneMinuteLapStartAddress());
                    }
                } else {
                    byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                            mWatchDataType, getFileNamePrefix(),
                            getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), false));
                    aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                }
            }

            @Override
            boolean hasNextBlock(byte[] data) {
                BlockDataParser blockDataParser = new BlockDataParser(data, false);
                return BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList)
                        + blockDataParser.getEnabledData().length < aActLogHeaderParser.getTotalLapDataSize()
                        && blockDataParser.hasNextBlock();
            }
        }, (byte) 32, address, 4096, 512, true);
    }

    /**
     * Same pattern for the one-minute walk laps, also read in category 32. A zero total goes
     * straight to the GPS stage.
     */
    private void startReceiveActWalkOneMinuteLapData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                                     @NonNull final IOnFinishReceiveSingleBitCallback aCallback,
                                                     final int address) {
        if (aActLogHeaderParser.getTotalWalkOneMinuteLapDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActWalkOneMinuteLapData() getTotalWalkOneMinuteLapDataSize is 0.");
            startReceiveGpsData(aActLogHeaderParser, aCallback);
            return;
        }
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveActLapData() onFinish success=" + success);
                if (success) {
                    BlockDataParser blockDataParser = new BlockDataParser(data, false);
                    mCurrentActWalkOneMinuteLapBlockDataParserList.add(blockDataParser);
                    mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA;
                    info.mDataNum = mCurrentActWalkOneMinuteLapBlockDataParserList.indexOf(blockDataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    if (BlockDataParser.getAllEnabledDataSize(mCurrentActWalkOneMinuteLapBlockDataParserList) < aActLogHeaderParser.getTotalWalkOneMinuteLapDataSize()
                            && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 32, blockDataParser.getNextBlockAddress(), 4096, 512, true);
                    } else {
                        byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActWalkOneMinuteLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                                mWatchDataType, getFileNamePrefix(),
                                getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), true));
                        startReceiveGpsData(aActLogHeaderParser, aCallback);
                    }
                } else {
                    byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentActWalkOneMinuteLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                            mWatchDataType, getFileNamePrefix(),
                            getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_ONE_WALK_MINUTE_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), false));
                    aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                }
            }

            @Override
            boolean hasNextBlock(byte[] data) {
                BlockDataParser blockDataParser = new BlockDataParser(data, false);
                return BlockDataParser.getAllEnabledDataSize(mCurrentActWalkOneMinuteLapBlockDataParserList)
                        + blockDataParser.getEnabledData().length < aActLogHeaderParser.getTotalWalkOneMinuteLapDataSize()
                        && blockDataParser.hasNextBlock();
            }
        }, (byte) 32, address, 4096, 512, true);
    }

    /**
     * A log without GPS is marked finished and closed without an end transaction. Otherwise the
     * GPS transaction is opened, then the GPS header is read.
     */
    private void startReceiveGpsData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                     @NonNull final IOnFinishReceiveSingleBitCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData()"
                + " aActLogHeaderParser=" + aActLogHeaderParser);
        if (!aActLogHeaderParser.hasGpsData()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData()"
                    + " GPS data is nothing.");
            // Marked before the close so that hasNeedTransData and getAppTransValues below already
            // count this log as finished.
            mActLogGroupHeaderParser.setFinishedForAppTrans(aActLogHeaderParser.getBit());
            startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    aCallback.onFinish(aActLogHeaderParser.getBit(), success);
                }
            }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
            return;
        }

        startReadyToGpsTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsData()"
                        + " onFinish success=" + success);
                if (success) {
                    startReceiveGpsLogHeaderData(aActLogHeaderParser, aCallback);
                } else {
                    finish(false);
                }
            }
        });
    }


    //----------------------------------------------------------------------------------------
    // Receive GPS Log Header Data
    //----------------------------------------------------------------------------------------

    private void startReceiveGpsLogHeaderData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                                   @NonNull final IOnFinishReceiveSingleBitCallback aCallback) {
        // Reads the 512-byte GPS header in category 33 at 0x2000 + 0x200 × bit. For example, bit 2
        // is read at 0x2400.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogHeaderData() onFinish success=" + success);

                // Saved to a file on success and on failure, like the activity headers.
                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType,
                        mWatchDataType, getFileNamePrefix(),
                        getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_HEADER_D, aActLogHeaderParser.getBit() + 1), success));
                if (success) {
                    // Kept in the field so the log's saved rows and the listener event include the
                    // GPS header bytes.
                    mCurrentGpsLogHeaderParser = new GpsLogHeaderParser(aActLogHeaderParser.getBit(), data);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_GPS_LOG_HEADER;
                    info.mDataNum = aActLogHeaderParser.getBit();
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    startReceiveGpsLogData(aActLogHeaderParser, mCurrentGpsLogHeaderParser,
                            aCallback, mCurrentGpsLogHeaderParser.getFirstBlockAddress());
                } else {
                    aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 33, GpsLogHeaderParser.getHeaderAddress(aActLogHeaderParser.getBit()), 512, 512, false);
    }


    /**
     * Reads the GPS blocks in category 16 from aAddress, bounded by the GPS header's total size.
     * The log then closes with an end transaction, which closes the GPS transaction opened by the
     * GPS ready sequence.
     */
    private void startReceiveGpsLogData(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                        @NonNull final GpsLogHeaderParser aGpsLogHeaderParser,
                                        @NonNull final IOnFinishReceiveSingleBitCallback aCallback,
                                        final int aAddress) {
        // Shared end step for the empty and the completed cases. It marks the bit finished, then
        // closes with sendEndTransaction true.
        final Runnable endTransactionSequence = new Runnable() {
            @Override
            public void run() {
                mActLogGroupHeaderParser.setFinishedForAppTrans(aGpsLogHeaderParser.getBit());
                startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        aCallback.onFinish(aGpsLogHeaderParser.getBit(), success);
                    }
                }, true, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
            }
        };

        // A GPS log with zero entries skips the block reads entirely.
        if (aGpsLogHeaderParser.getTotalLogDataCount() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogData()"
                    + " gps log data count is 0.");
            endTransactionSequence.run();
            return;
        }

        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveGpsLogData() onFinish success=" + success);
                if (success) {
                    // Parsed as a GPS block. The field offsets used here are the same as for
                    // activity blocks.
                    BlockDataParser blockDataParser = new BlockDataParser(data, true);
                    mCurrentGpsLogBlockDataParserList.add(blockDataParser);
                    mTransDataLength += blockDataParser.getEnabledData().length;
                    notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_GPS_LOG_DATA;
                    info.mDataNum = mCurrentGpsLogBlockDataParserList.indexOf(blockDataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    if (BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) < aGpsLogHeaderParser.getTotalLogDataSize()
                            && blockDataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 16, blockDataParser.getNextBlockAddress(), 4096, 512, true);
                    } else {
                        byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                                mWatchDataType, getFileNamePrefix(),
                                getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), true));
                        endTransactionSequence.run();
                    }
                } else {
                    byte[] allEnableData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allEnableData, mDeviceType,
                            mWatchDataType, getFileNamePrefix(),
                            getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), false));
                    aCallback.onFinish(aGpsLogHeaderParser.getBit(), false);
                }
            }

            @Override
            boolean hasNextBlock(byte[] data) {
                BlockDataParser blockDataParser = new BlockDataParser(data, true);
                return BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList)
                        + blockDataParser.getEnabledData().length < aGpsLogHeaderParser.getTotalLogDataSize()
                        && blockDataParser.hasNextBlock();
            }
        }, (byte) 16, aAddress, 4096, 512, true);
    }


    //----------------------------------------------------------------------------------------
    // Finish from Receiving Receive data sequence
    //----------------------------------------------------------------------------------------

    private void finish(boolean success) {
        // Ends the run: reports failure if no completion was sent yet, stops the thread,
        // unregisters both listeners, releases the token, and finally calls mCallback.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - finish() success=" + success);
        // Has no effect when an earlier step already sent a completion, which is the case after
        // every close sequence that reported one.
        notifyWatchDataTransmitCompleted(success, false, -1);
        // Any step that runs after this point finds no parser and fails.
        mActLogGroupHeaderParser = null;
        // Quitting the looper discards messages still queued, such as pending timeouts, so no
        // phase handler runs after this.
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        // Released once. The field is cleared so a second finish would not release the token
        // again.
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        // The caller is told last, after all resources are released.
        mCallback.onFinish(success);
    }

    //----------------------------------------------------------------------------------------
    // Ready to Receive data sequence.
    //----------------------------------------------------------------------------------------

    private void startReadyToTransDataSequence(@NonNull final IOnFinishListener aCallback) {
        // Prepares the watch for transfer. It enables both notifications, starts a category 28
        // transaction, checks the start state, asks the user, adjusts connection parameters and
        // reads the current parameters. Success stores those parameters and calls aCallback with
        // true.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence().");
        // A new record per handshake, replacing any previous one.
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        mResultInfo.startWriteAirData((byte) 28);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            // Set when this phase ends. Any message that reaches this handler afterwards,
            // including an old timeout, is ignored.
            private boolean mClose = false;
            private boolean mWriteConvoyConnectionParameterNotChange;
            private boolean mWriteConvoyCurrentParameter2All0;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Order of the opening steps: data-request notification enabled, then convoy
                    // notification enabled, then a start-transaction request in category 28.
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, (byte) 28);
                        break;
                    // Once the start request is written, the start state is requested. If no
                    // answer arrives within 5 s, the phase closes normally.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        requestWriteConvoy(ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    // The watch accepted the transaction. With mOnConfiguration the prompt is
                    // skipped; otherwise listeners are asked and the user has 30 s.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        if (mOnConfiguration) {
                            notifyWatchDataTransmitProgress(0, false);
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                            return;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataUpdateAsked()");
                        mGattClientService.notifyWatchDataTransmitAsked(mDevice, mWatchDataType);
                        sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
                        break;

                    // The watch's start state arrived, so the 5 s wait is cancelled. Anything but
                    // a kind-0 convoy is an abnormal interrupt.
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        // State 0 means go on. The next step comes from the watch's own
                        // start-transaction notification.
                        if (convoyData.getStartState() == 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                        } else {
                            int startReason = convoyData.getStartReason();
                            // For reasons 1 and 2 the warning time is stored at most once per day.
                            // If the last warning was not today, it is updated and the completion
                            // carries the popup flag; a second attempt the same day reports it
                            // without the popup.
                            if (startReason == 1 || startReason == 2) {
                                // full memory
                                WatchInfo watchInfo = getWatchInfo();
                                boolean isTodayReceive = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(
                                        WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                if (!isTodayReceive) {
                                    watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP,
                                            TimeCorrectInfo.getInstance().currentTimeMillis());
                                    updateWatchInfo(watchInfo);
                                }
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataCannotUpdated() isToday=" + isTodayReceive);
                                // The start reason is sent as the completion reason. Since only
                                // the first completion is reported, the close that follows sends
                                // nothing more.
                                notifyWatchDataTransmitCompleted(false, !isTodayReceive, startReason);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }
                    // First arrival, after the "not change" write: the Android parameters are
                    // written, passing 15000, and the close is told to restore them. Second
                    // arrival: current parameter 2 is requested.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        if (mWriteConvoyConnectionParameterNotChange) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            mIsNeedChangeConnectionParameterOnCloseSequence = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid(15000));
                        } else {
                            mWriteConvoyCurrentParameter2All0 = true;
                            requestWriteConvoy(ConvoyData.createFromCurrentParameter2());
                        }
                        break;

                    // Requires a kind-6 convoy with an MTU above zero and a sector size of zero or
                    // more. Anything else is an abnormal interrupt.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null
                                || convoyData.getKindOfData() != 6
                                || convoyData.getCurrentParameterMtuSize() <= 0
                                || convoyData.getCurrentParameterDataSizeOf1Sector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSize());

                        // The first answer is written back unchanged. The watch's next answer is
                        // stored as mCurrentParameterData and ends the handshake with success.
                        if (mWriteConvoyCurrentParameter2All0) {
                            mWriteConvoyCurrentParameter2All0 = false;
                            requestWriteConvoy(convoyData);
                        } else {
                            mCurrentParameterData = convoyData;
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            aCallback.onFinish(true);
                        }
                        break;
                    }
                    case MSG_USER_TRANS_START:
                        // An answer after the 30 s timeout has already closed the phase is
                        // dropped, since the timeout message is no longer pending.
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            break;
                        }
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        notifyWatchDataTransmitProgress(0, false);
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        break;

                    // A refusal is recorded as USER_CANCEL and closes normally. The callback then
                    // gets false, so the run ends.
                    case MSG_USER_TRANS_NOT_START:
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            break;
                        }
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        mClose = true;
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    // No answer in 30 s: failure is reported without a popup, and the phase then
                    // closes normally.
                    case MSG_USER_REQUEST_TIMEOUT:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                        WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, false, -1);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;

                    // A no-issue fail reason closes normally with an ABORT result; any other
                    // reason closes abnormally. The fail reason is not written back to the watch.
                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mClose = true;
                        startCloseSequence(aCallback, convoyData.isFailReasonNoIssue()
                                ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    }
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                }
            }
        };
        // The handler must be installed before this first write so that its result and timeout
        // reach this phase.
        requestWriteDataRequestSPCcc(true);
    }


    //----------------------------------------------------------------------------------------
    // Ready to Receive GPS Log data sequence.
    //----------------------------------------------------------------------------------------

    private void startReadyToGpsTransDataSequence(@NonNull final IOnFinishListener aCallback) {
        // Opens the transaction for GPS reads in category 14. There is no notification enabling,
        // user prompt or parameter exchange; the watch's start-transaction notification ends the
        // phase with success.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence().");
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }

        mResultInfo.startWriteAirData((byte) 14);
        // Needs mCurrentParameterData from the main handshake.
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver"
                        + " - startReadyToGpsTransDataSequence() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Start request written, so the start state is requested. The 5 s wait applies
                    // as in the main handshake.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        requestWriteConvoy(ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        if (convoyData.getStartState() == 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
                        } else {
                            int startReason = convoyData.getStartReason();
                            if (startReason == 1 || startReason == 2) {
                                // full memory
                                WatchInfo watchInfo = getWatchInfo();
                                boolean isTodayReceive = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(
                                        WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                if (!isTodayReceive) {
                                    watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP,
                                            TimeCorrectInfo.getInstance().currentTimeMillis());
                                    updateWatchInfo(watchInfo);
                                }
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyAirDataCannotUpdated() isToday=" + isTodayReceive);
                                notifyWatchDataTransmitCompleted(false, !isTodayReceive, startReason);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mClose = true;
                        startCloseSequence(aCallback, convoyData.isFailReasonNoIssue()
                                ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    }
                    // The watch opened the GPS transaction. The phase is closed and the caller
                    // goes on to the GPS header read.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        mClose = true;
                        aCallback.onFinish(true);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver"
                                + " - startReadyToGpsTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver"
                                + " - startReadyToGpsTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                }
            }
        };
        requestWriteDataRequestSP((byte) 0, (byte) 14);
    }

    //----------------------------------------------------------------------------------------
    // Receive data sequence.
    //----------------------------------------------------------------------------------------

    private void startReceiveData(@NonNull final OnFinishReceiveDataListener aCallback,
                                  final byte aCategories, final int aAddress, final int aLength,
                                  final int aDecodeOneDataSize, final boolean aUseSector) {
        // Runs one read request of aLength bytes at aAddress in aCategories. It gathers and checks
        // the incoming units and confirms sectors and the full data. It always ends by calling
        // aCallback.onFinish with the bytes committed so far.
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }

        // Each read opens its own analytics entry for its category. The MTU comes from the stored
        // current parameters.
        mResultInfo.startWriteAirData(aCategories);
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());
        // Counters and the receive buffer live in this handler, so each request starts fresh.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private ReceiveData mReceiveData = null;
            private int mMismatchCrcCount = 0;
            private int mMismatchSectorSizeCount = 0;
            private int mMismatchDataSizeCount = 0;
            private boolean mCancelReceiveDataForWaitRestart = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {

                    // The watch began sending, so a buffer is created. In sector mode the sector
                    // size comes from the current parameters; otherwise the whole length is one
                    // sector.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        mCancelReceiveDataForWaitRestart = false;
                        if (aUseSector) {
                            mReceiveData = new ReceiveData(aLength, (int) mCurrentParameterData.getCurrentParameterDataSizeOf1Sector()
                                    , aDecodeOneDataSize);
                        } else {
                            mReceiveData = new ReceiveData(aLength, aDecodeOneDataSize);
                        }
                        break;

                    // Air data must be a kind-5 convoy that arrives after the start notification.
                    // Otherwise the phase closes abnormally.
                    case MSG_CHANGED_CONVOY_AIR_DATA: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 5) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() invalid air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on receive air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        // The user cancel is checked per packet and closes normally. The listener
                        // then receives the partial data with a failure.
                        if (mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() canceled from user.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            return;
                        }
                        // After a CRC error, packets are ignored until the watch restarts the
                        // sector or a new transaction starts.
                        if (mCancelReceiveDataForWaitRestart) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() cancel receive data for wait restart.");
                            return;
                        }
                        // One CRC error is retried, by restarting the sector in sector mode or by
                        // aborting in non-sector mode; a second one ends abnormally. Example: two
                        // errors within the same sector, with no successful sector end between
                        // them, abort.
                        if (!mReceiveData.onReceive(convoyData.getAirData())) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                            mCancelReceiveDataForWaitRestart = true;
                            if (++mMismatchCrcCount < 2) {
                                if (aUseSector) {
                                    requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
                                } else {
                                    requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
                                }
                            } else {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                            return;
                        }

                        // All bytes are in. The watch must confirm within 5 s, or the phase closes
                        // normally.
                        if (mReceiveData.isReceivedAllData()) {
                            // Receive all data.
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;
                    }
                    // The watch restarts the sector, so the partial sector is dropped and incoming
                    // packets are accepted again.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR:
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.incrementRestartSectorCount();
                        mCancelReceiveDataForWaitRestart = false;
                        // Cancel receive data of the sector.
                        mReceiveData.onRestartSector();
                        break;

                    // sector ends
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END:
                        // Cancels the 5 s wait armed when all bytes arrived.
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        // A valid sector is confirmed and resets both mismatch counters. An
                        // invalid one is reported with the sector-fail command.
                        if (mReceiveData.onSectorEnd()) {
                            mMismatchCrcCount = 0;
                            mMismatchSectorSizeCount = 0;
                            requestWriteDataRequestSP((byte) 7, aCategories, 0, 0);
                        } else {
                            requestWriteDataRequestSP((byte) 8, aCategories, 0, 0);
                        }
                        break;
                     // After the sector confirmation, the listener decides from the bytes so far.
                     // No next block means the transaction is ended; otherwise the data is handed
                     // over at once.
                     case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END:
                        if (!aCallback.hasNextBlock(mReceiveData == null ? null : mReceiveData.getAllData())) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() on sector end. end transaction.");
                            requestWriteDataRequestSP((byte) 4, aCategories);
                            return;
                        }

                        // The transaction stays open, and the listener's next request follows
                        // directly.
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() on sector end. has next block.");
                        mClose = true;
                        if (mReceiveData != null) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        aCallback.onFinish(mReceiveData != null, (mReceiveData == null) ? null : mReceiveData.getAllData());
                        break;

                    // mismatch sector size
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                        // A sector-size mismatch gets one restart; the second ends abnormally. The
                        // counter resets at each valid sector end.
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                        if (++mMismatchSectorSizeCount < 2) {
                            requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
                        } else {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    
                    // The watch confirms all data. An open sector is flushed first. A shortfall
                    // ends abnormally in sector mode, while non-sector reads are aborted and
                    // retried once.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (!mReceiveData.isSectorEnd()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() end sector on confirmation all data.");
                            mReceiveData.onSectorEnd();
                        }
                        if (!mReceiveData.isReceivedAllData()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() mismatch data size count: " + mMismatchCrcCount);
                            if (aUseSector) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                if (++mMismatchDataSizeCount < 2) {
                                    requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
                                } else {
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                }
                            }
                            return;
                        }
                        // Confirms all data. The write result then leads to the end-transaction
                        // write below.
                        requestWriteDataRequestSP((byte) 9, aCategories, 0, 0);
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        requestWriteDataRequestSP((byte) 4, aCategories);
                        break;

                    // The transaction ended. Success is reported only if a buffer exists, together
                    // with the committed bytes.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        mClose = true;
                        if (mReceiveData != null) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        aCallback.onFinish(mReceiveData != null, (mReceiveData == null) ? null : mReceiveData.getAllData());
                        break;

                    // After an abort, the same range is requested again with a fresh buffer. This
                    // is the retry path of non-sector reads.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        mReceiveData = null;
                        requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
                        break;
                        
                    // A fail reason from the watch closes the link, and the listener gets failure
                    // with the partial bytes.
                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mClose = true;
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, convoyData.isFailReasonNoIssue()
                                ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    }
                    // Writes a fail reason and closes. The result is USER_STOP if the user
                    // canceled, otherwise ABORT, and the listener gets the partial bytes.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                mResultInfo.setSequenceResult(mUserCanceled
                                        ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP
                                        : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;
                        
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                }
            }
        };
        // Sends the start request with the address and length. The handler above takes over from
        // the watch's answer.
        requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
    }

    //----------------------------------------------------------------------------------------
    // End of one log data sequence
    //----------------------------------------------------------------------------------------

    private void startEndOneLogDataCloseSequence(@NonNull final ActLogHeaderParser aActLogHeaderParser,
                                                 @NonNull final IOnFinishListener aCallback,
                                                 final boolean sendEndTransaction,
                                                 final boolean aHasNeedTransData,
                                                 final byte[] aLogGroupHeaderAppTransValues) {

        // Finishes one log: stores and reports it, then sends the watch the log status so it can
        // record which logs the app now holds.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startEndOneLogDataCloseSequence() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {

                    // The end-transaction result arrives here either after a real write or as a
                    // message posted directly. A database failure interrupts abnormally.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        if (onActivityAndGpsLogReceived(aActLogHeaderParser)) {
                            // Sends whether other logs still need transfer, plus the 13
                            // finished-bit bytes from the group header.
                            requestWriteConvoy(ConvoyData.createFromLogStatusManager(aHasNeedTransData, aLogGroupHeaderAppTransValues));
                        } else {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;

                    // The watch answered with kind 7, so the log is done and the caller moves on
                    // to the next log.
                    case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER:
                        mClose = true;
                        aCallback.onFinish(true);
                        break;

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                        if (convoyData == null || convoyData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mClose = true;
                        if (convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false);
                            }
                        }, convoyData.isFailReasonNoIssue()
                                ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    }
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                mResultInfo.setSequenceResult(mUserCanceled
                                        ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP
                                        : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                aCallback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                }
            }
        };
        // Only the GPS path writes an end transaction, closing category 0x0E. Other paths post the
        // message so the same handling runs without a write.
        if (sendEndTransaction) {
            requestWriteDataRequestSP((byte) 4, (byte) 0x0E);
        } else {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
        }
    }


    //----------------------------------------------------------------------------------------
    // Close Sequence
    //----------------------------------------------------------------------------------------

    private enum CloseType {
        /**
         * SUCCESS and NO_DATA end with command 4; the two interrupt types abort with command 3.
         * The type also chooses the completion report and whether the callback gets true.
         */
        SUCCESS,
        NO_DATA,
        INTERRUPT_NORMAL,
        INTERRUPT_ABNORMAL,
    }

    /**
     * Shuts the link down in order: optional fail-reason write, restore of connection parameters,
     * end or abort of the category 28 transaction, then both notifications turned off. Completion
     * is reported last.
     */
    private void startCloseSequence(@NonNull final IOnFinishListener aCallback, @NonNull final CloseType aCloseType, final boolean aWriteFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence()."
                + " type=" + aCloseType + ", writeFailReason=" + aWriteFailReason
                + ", isNeedChangeConnectionParameter=" + mIsNeedChangeConnectionParameterOnCloseSequence);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private boolean mWriteConvoyConnectionParameterNotChange;

            @Override
            public void handleMessage(Message msg) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Whether the transaction was ended or aborted, the convoy notification is
                    // turned off next, then the data-request notification.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;

                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;

                    // Final step. Checks run in order: abnormal reports -1 with popup, NO_DATA
                    // reports -3, a user cancel before all data resends progress and reports -2,
                    // and full delivery reports success. An unreported normal interrupt is left
                    // for finish.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                            WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, true, -1);
                        } else if (aCloseType == CloseType.NO_DATA) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() no data.");
                            WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, true, -3);
                        } else if (mTransDataLength < mTotalDataLength && mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                            notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
                            WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(false, false, -2);
                        } else if ((aCloseType == CloseType.SUCCESS || mTotalDataLength > 0) && mTotalDataLength <= mTransDataLength) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
                            WatchDataForQW3515LogReceiver.this.notifyWatchDataTransmitCompleted(true, true, -1);
                        }
                        // Only SUCCESS reports true. NO_DATA therefore ends the run with false
                        // even though nothing failed.
                        aCallback.onFinish(aCloseType == CloseType.SUCCESS);
                        break;

                    // Reached after the fail-reason write or by a direct post. The 3 s sleep
                    // blocks this handler thread and applies only when a fail reason was written.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        if (aWriteFailReason) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                            SystemClock.sleep(3000);
                        }
                        // If the handshake changed the parameters, they are restored in two
                        // writes. Otherwise a posted message without data goes straight to ending
                        // the transaction.
                        if (mIsNeedChangeConnectionParameterOnCloseSequence) {
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                        } else {
                            mWriteConvoyConnectionParameterNotChange = false;
                            sendEmptyMessage(MSG_CHANGED_CONVOY_CONNECTION_PARAMETER);
                        }
                        break;

                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        if (mWriteConvoyConnectionParameterNotChange) {
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj : null;
                            // During the restore, the watch's answer must be a kind-4 convoy.
                            // Anything else ends abnormally.
                            if (convoyData == null || convoyData.getKindOfData() != 4) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() invalid connection parameter data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            mWriteConvoyConnectionParameterNotChange = false;
                            // Writes the end-of-transfer connection parameters. The watch's next
                            // answer arrives with the flag now false, which moves on to end or
                            // abort.
                            requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData(
                                    380
                                    , 400
                                    , 15000));
                        } else if (aCloseType == CloseType.SUCCESS || aCloseType == CloseType.NO_DATA) {
                            requestWriteDataRequestSP((byte) 4, (byte) 28);
                        } else {
                            requestWriteDataRequestSP((byte) 3, (byte) 28);
                        }
                        break;

                    // An interrupt during the close reports false at once, leaving the
                    // notifications as they are.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() interrupt normal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - startCloseSequence() interrupt abnormal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;
                }
            }
        };

        // SUCCESS never writes a fail reason. Other types write one only when aWriteFailReason is
        // set; otherwise they skip straight to the parameter step.
        if (aCloseType == CloseType.SUCCESS) {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            if (aWriteFailReason) {
                requestWriteConvoy(ConvoyData.createFromFailReason(aCloseType == CloseType.INTERRUPT_NORMAL));
            } else {
                mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
            }
        }
    }


    //----------------------------------------------------------------------------------------
    // Notify
    //----------------------------------------------------------------------------------------

    private void notifyWatchDataTransmitProgress(long progress, long maxProgress) {
        // Converts bytes to a percentage. A zero total reports nothing, which avoids a division by
        // zero. Example: 3000 of 12000 gives 25, and an overshoot is capped at 100.
        if (maxProgress <= 0) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitProgress() write=" + progress + ", totalSize=" + maxProgress);
        notifyWatchDataTransmitProgress(Math.min(Math.max(0, (int) (progress * 100 / maxProgress)), 100), false);
    }

    /**
     * Remembers the percentage so the cancel path can resend it with canceled true.
     */
    private void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitProgress() progress=" + progress + ", canceled=" + canceled);
        mLastNotifyProgress = progress;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, progress, canceled);
    }

    // Only the first call is notified.
    private void notifyWatchDataTransmitCompleted(boolean success, boolean notifyPopup, int cancelReason) {
        // The flag is never cleared, so whichever of the start-state, user-timeout, close or
        // finish paths reports first decides what the service sees.
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyWatchDataTransmitCompleted()"
                + " success=" + success + ", showPopup=" + notifyPopup + ", reason=" + cancelReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, success, notifyPopup, cancelReason, null);
    }

    /**
     * Forwards one saved log to the service, with missing parts passed as null.
     */
    private void notifyActivityAndGpsLogReceived(@NonNull byte[] actLogHeaderData, @Nullable byte[] actLogData, @Nullable byte[] actLapData, @Nullable byte[] actWalkOneMinuteLapData,
                                                 @Nullable byte[] gpsLogHeaderData, @Nullable byte[] gpsLogData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - notifyActivityAndGpsLogReceived() actLogHeaderData=" + CasioLibUtil.toHexString(actLogHeaderData));
        mGattClientService.notifyActivityAndGpsLogReceived(mDevice, actLogHeaderData, actLogData, actLapData, actWalkOneMinuteLapData, gpsLogHeaderData, gpsLogData);
    }


    //----------------------------------------------------------------------------------------
    // Request to Watch
    //----------------------------------------------------------------------------------------

    private void requestWriteDataRequestSPCcc(boolean enable) {
        // Switches the data-request notification on or off. The expected result message is
        // registered before the write, and a 10 s timeout is armed unless that message is already
        // queued.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteDataRequestSPCcc() enable=" + enable);
        // The handler is captured before the write, so the result and the timeout go to the phase
        // that asked even if mCurrentHandler changes meanwhile.
        final Handler currentHandler = mCurrentHandler;

        final int msg = enable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        // Registered before the write, so a result that arrives at once still finds its message.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
        // The result may already have been queued during the write call, in which case no timeout
        // is armed.
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern for the convoy notification. Both kinds of notification share the single
     * notification-result slot in the listener.
     */
    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteConvoyCcc() enable=" + enable);
        final Handler currentHandler = mCurrentHandler;
        final int msg = enable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
        requestWriteDataRequestSP(aCommands, aCategories, 0, 0);
    }

    /**
     * Maps each command to the message posted when its write completes: 0 start, 3 abort, 4 end, 6
     * restart sector, 7 sector end, 8 sector fail, 9 all data.
     */
    private void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteWFSDataRequestSP() commands=" + aCommands);
        final Handler currentHandler = mCurrentHandler;
        final int msg;
        switch (aCommands) {
            case 0:
                msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;
            case 3:
                msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                // Aborts in categories 31, 32, 14 and 16 are sent as category 28. The non-sector
                // read categories are sent unchanged.
                if (aCategories == 31
                        || aCategories == 32
                        || aCategories == 14
                        || aCategories == 16) {
                    aCategories = (byte) 28;
                }
                break;
            case 4:
                msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;
            case 6:
                msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
                break;
            case 7:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                break;
            case 8:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
                break;
            case 9:
                msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
                break;

            // An unmapped command writes nothing and interrupts the current phase abnormally.
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + aCommands);
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        // Results of data-request writes are queued first in, first out, so several writes in
        // flight are matched in order.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aAddress, aLength);
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Writes a convoy value. Its kind chooses the result message: 0 start state, 4 connection
     * parameter, 6 current parameter 2, 7 log status, 3 fail reason. Any other kind interrupts
     * abnormally.
     */
    private void requestWriteConvoy(@NonNull ConvoyData aConvoyData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aConvoyData.getData()));
        final Handler currentHandler = mCurrentHandler;
        final byte kindOfData = aConvoyData.getKindOfData();
        final int msg;
        if (kindOfData == 0) {
            msg = MSG_FINISH_WRITE_CONVOY_START_STATE;
        } else if (kindOfData == 4) {
            msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
        } else if (kindOfData == 6) {
            msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;
        } else if (kindOfData == 7) {
            msg = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;
        } else if (kindOfData == 3) {
            msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
            currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        mWatchFeaturesService.writeCasioConvoy(aConvoyData.getData());
        if (!currentHandler.hasMessages(msg)) {
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }


    //----------------------------------------------------------------------------------------
    // CASIO Watch Features Callback
    //----------------------------------------------------------------------------------------

    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 99 is the "nothing expected" value. It equals MSG_INTERRUPT_ABNORMAL (0x63), so passing
         * it to callHandler aborts the current phase, while the notification callbacks check for
         * it and return early.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = 99;
        /**
         * Expected result messages for the two kinds of write, matched in the order the writes
         * were issued.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        /**
         * Guards the slot and both queues, which are set on the handler thread and read on BLE
         * callback threads.
         */
        private final Object mCallbackMsgLock = new Object();
        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }
        /**
         * Reads and resets in one step, so each notification result is matched to at most one
         * request.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int result = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 99;
                return result;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteDataRequestSPCcc state=" + status + ", msg=" + msg);
            // A notification result with nothing expected is ignored instead of aborting.
            if (msg == 99) {
                return;
            }
            callHandler(status, msg);
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) ? 99 : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
            }
        }


        @Override
        public void onWriteDataRequestSP(int status) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteDataRequestSP state=" + status + ", msg=" + msg);
            // An abort write is always treated as a success, so the retry or close that follows
            // proceeds even if the write reported an error.
            if (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
                // The write result of an abort transaction is treated as success.
                status = 0;
            }
            callHandler(status, msg);
        }

        /**
         * Watch-side data-request commands 9, 7, 6 and 0 become messages. Any other command maps
         * to 99 and so aborts the current phase abnormally.
         */
        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver"
                    + " - onChangedDataRequestSP commands=" + CasioLibUtil.toHexString(aCommands)
                    + ", categories=" + CasioLibUtil.toHexString(aCategories));
            Object obj = null;
            final int msg;
            if (aCommands == 9) {
                msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;

            } else if (aCommands == 7) {
                msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;

            } else if (aCommands == 6) {
                msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
            } else if (aCommands == 0) {
                msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                // The address is attached as a boxed Integer. No handler in this class reads it.
                obj = aAddress;
            } else {
                msg = 99;
            }
            callHandler(0, msg, obj);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteConvoyCcc state=" + status + ", msg=" + msg);
            if (msg == 99) {
                return;
            }
            callHandler(status, msg);
        }

        /**
         * Convoy kinds 0, 5, 3, 4, 6 and 7 become messages. Any other kind maps to 99, which
         * interrupts abnormally.
         */
        @Override
        public void onChangedConvoy(@NonNull byte[] data) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHexString(data));
            ConvoyData convoyData = new ConvoyData(data);
            int msg;
            switch (convoyData.getKindOfData()) {
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 5:
                    msg = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 6:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 7:
                    msg = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
                    break;
                default:
                    msg = 99;
            }
            callHandler(0, msg, convoyData);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) ? 99 : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - onWriteConvoy state=" + status + ", msg=" + msg);
            // There is no check for 99 here, so a write result with no expected message interrupts
            // abnormally.
            callHandler(status, msg);
        }

        private void callHandler(int status, int msg) {
            callHandler(status, msg, null);
        }

        /**
         * Delivers a message to the current phase. A non-zero status becomes an abnormal
         * interrupt, and a null handler drops the event.
         */
        private void callHandler(int status, int msg, @Nullable Object obj) {
            if (msg == 99) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver - callHandler interrupt abnormal.");
            }
            Handler currentHandler = mCurrentHandler;
            if (currentHandler != null) {
                // Any callback counts as an answer, so the pending 10 s timeout is removed even
                // when the message itself matches no case in the phase.
                currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN);
                if (status == 0) {
                    if (obj == null) {
                        currentHandler.sendEmptyMessage(msg);
                    } else {
                        Message sendMessage = currentHandler.obtainMessage(msg, obj);
                        currentHandler.sendMessage(sendMessage);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver is failed. what=" + msg);
                    currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------
    // Values
    //----------------------------------------------------------------------------------------

    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 0x01;
    /**
     * MSG_FINISH_ values are posted when a write completes. The same message may also be posted
     * directly to skip a write, as the close and end-of-log sequences do.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 0x02;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 0x03;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 0x04;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 0x05;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 0x06;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 0x07;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 0x08;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 0x09;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 0x0A;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 0x0B;

    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 0x0C;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 0x0D;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 0x0E;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 0x0F;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 0x10;

    /**
     * MSG_CHANGED_ values come from notifications sent by the watch.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 0x32;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 0x33;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 0x34;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 0x35;

    private static final int MSG_CHANGED_CONVOY_START_STATE = 0x36;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 0x37;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 0x38;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 0x39;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 0x3A;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 0x3B;

    /**
     * Messages from the user prompt and its timeout. Only the ready-to-transfer handler acts on
     * them.
     */
    private static final int MSG_USER_REQUEST_TIMEOUT = 0x5A;
    private static final int MSG_USER_TRANS_START = 0x5B;
    private static final int MSG_USER_TRANS_NOT_START = 0x5C;
    /**
     * Normal interrupt: closes with INTERRUPT_NORMAL, used for the user cancel, watch timeouts and
     * start states other than 0.
     */
    private static final int MSG_INTERRUPT_NORMAL = 0x62;
    /**
     * Same value as the 99 sentinel, so unknown notifications, unexpected write results and BLE
     * timeouts all end in this case.
     */
    private static final int MSG_INTERRUPT_ABNORMAL = 0x63;

    /**
     * Gathers one read's bytes: packets form CRC-checked units, units fill sectors, and sectors
     * fill the whole buffer. It is an inner class because it reads mDebugMode.
     */
    class ReceiveData {
        private static final int DECODE_ONE_DATA_SIZE_256 = 256;
        private static final int DECODE_ONE_DATA_SIZE_512 = 512;

        /**
         * Write position inside the open sector. The sector buffer is null when no sector is open.
         */
        private int mSectorDataIndex;
        private byte[] mSectorData = null;
        private byte[] mReceivingData = null;
        private final byte[] mAllReceiveData;
        private int mAllReceiveDataIndex;
        private final int mSectorSize;
        private final int mOneDataSize;
        private final boolean mUseSector;

        /**
         * In non-sector mode the sector size equals the whole length, so the read forms a single
         * sector that closes itself when full.
         */
        private ReceiveData(int aAllDataSize, int aSectorSize, int aOneDataSize, boolean aUseSector) {
            mAllReceiveData = new byte[aAllDataSize];
            mAllReceiveDataIndex = 0;
            mSectorSize = aSectorSize;
            mOneDataSize = aOneDataSize;
            mUseSector = aUseSector;
        }

        public ReceiveData(int aAllDataSize, int aOneDataSize) {
            this(aAllDataSize, aAllDataSize, aOneDataSize, false);
        }

        public ReceiveData(int aAllDataSize, int aSectorSize, int aOneDataSize) {
            this(aAllDataSize, aSectorSize, aOneDataSize, true);
        }

        /**
         * Appends a packet and checks a unit once payload plus two CRC bytes are present. Returns
         * false only on a CRC mismatch, so an incomplete unit also returns true.
         */
        public boolean onReceive(byte[] aData) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData onReceive() data length: " + aData.length);
            if (mReceivingData == null) {
                // The first packet is copied, so the caller's array is never written to.
                mReceivingData = Arrays.copyOf(aData, aData.length);
            } else {
                int currentLength = mReceivingData.length;
                mReceivingData = Arrays.copyOf(mReceivingData, currentLength + aData.length);
                System.arraycopy(aData, 0, mReceivingData, currentLength, aData.length);
            }
            int length = mReceivingData.length;
            // The last 2 bytes are CRC.
            int dataLength = length - 2;
            // Example: with 512-byte units, 300 bytes so far gives a payload of 298, so it waits
            // for more.
            if (dataLength < mOneDataSize) {
                return true;
            }
            // A longer unit is still checked and stored as a whole; only a warning is logged.
            if (dataLength > mOneDataSize) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData invalid data length: " + dataLength);
            }
            // In debug mode, a unit whose two CRC bytes are both zero is accepted without a check.
            if (mDebugMode && mReceivingData[dataLength] == 0 && mReceivingData[length - 1] == 0) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData no check crc on debug mode.");
                for (int i = 0; i < dataLength; i++) {
                    mReceivingData[i] ^= 0xFF;
                }
                registerReceivingData(dataLength);
                mReceivingData = null;
                return true;
            }
            // The CRC covers the payload. Its low byte must equal the first trailing byte and its
            // high byte the last. For a result of 0x1A2B those bytes are 0x2B then 0x1A.
            int crc = CalcCrcApi.crc(dataLength, mReceivingData);
            if ((byte) (crc & 0xFF) == mReceivingData[dataLength]
                    && (byte) ((crc >>> 8) & 0xFF) == mReceivingData[length - 1]) {
                // Every payload byte is inverted with XOR 0xFF before it is stored.
                for (int i = 0; i < dataLength; i++) {
                    mReceivingData[i] ^= 0xFF;
                }
                registerReceivingData(dataLength);
                mReceivingData = null;
                return true;
            }
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData mismatch CRC. crc=" + crc
                    + ", receive=" + CasioLibUtil.toHexString(mReceivingData));
            // The failed unit stays buffered. The handler ignores further packets until
            // onRestartSector clears it or a new ReceiveData replaces this one.
            return false;
        }

        /**
         * Copies a checked unit into the open sector, opening one if needed. A unit larger than
         * the space left is truncated. Example: sector 1024 at index 896 takes only 128 bytes of a
         * 256-byte unit.
         */
        private void registerReceivingData(int aLength) {
            if (mSectorData == null) {
                mSectorData = new byte[mSectorSize];
                mSectorDataIndex = 0;
            }
            if (mSectorDataIndex + aLength > mSectorData.length) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData over data length."
                        + " sectorIndex=" + mSectorDataIndex + ", dataLength=" + aLength);
                aLength = mSectorData.length - mSectorDataIndex;
            }
            System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, aLength);
            mSectorDataIndex += aLength;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);
            // Only non-sector reads close their sector here. In sector mode the watch's sector-end
            // notification closes it.
            if (!mUseSector && mSectorData.length <= mSectorDataIndex) {
                onSectorEnd();
            }
        }

        /**
         * Drops the open sector and any partial unit, so the watch can resend the sector from its
         * start.
         */
        public void onRestartSector() {
            mSectorData = null;
            mSectorDataIndex = 0;
            mReceivingData = null;
        }

        /**
         * True when no sector is open, including before the first unit arrives.
         */
        public boolean isSectorEnd() {
            return mSectorData == null;
        }

        /**
         * Commits the open sector. A short sector is rejected unless it reaches the total length.
         * Example: total 4096, 3072 committed, 512 of a 1024 sector gives 3584, which is less than
         * 4096, so false.
         */
        public boolean onSectorEnd() {
            if (mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }
            if (mSectorData.length > mSectorDataIndex && mAllReceiveData.length > mAllReceiveDataIndex + mSectorDataIndex) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.ReceiveData invalid sector size."
                        + " sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex
                        + ", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
                return false;
            }
            // Copies the whole sector buffer, limited to the room left in the total.
            int copyLength = Math.min(mSectorData.length, mAllReceiveData.length - mAllReceiveDataIndex);
            System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, copyLength);
            mAllReceiveDataIndex += copyLength;
            mSectorData = null;
            mSectorDataIndex = 0;
            return true;
        }

        public boolean isReceivedAllData() {
            return mAllReceiveData.length <= mAllReceiveDataIndex;
        }

        /**
         * Returns a copy of the committed bytes only. A sector still open is not included.
         */
        public byte[] getAllData() {
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }
    }

    /**
     * Reads per-log flags from the 1024-byte group header. A log's bit lies in bytes from offset 0
     * for the enable flag and from 0x020D for the finished-for-app flag. A cleared bit means set.
     */
    static class ActLogGroupHeaderParser {
        private static final int REQ_HEADER_LENGTH = 256;
        private static final int REQ_HEADER_ADDRESS1 = 0;   //    0 B
        private static final int REQ_HEADER_ADDRESS2 = 256; //  256 B
        private static final int REQ_HEADER_ADDRESS3 = 512; //  512 B
        private static final int REQ_HEADER_ADDRESS4 = 768; //  768 B

        private final byte[] mData;
        public ActLogGroupHeaderParser(byte[] aData) {
            mData = aData;
        }


        /**
         * Check Bit data
         */
        public boolean isEnableLog(int aBit) {
            // Example: bit 10 is byte 1, mask 0x04. The log counts as enabled when that bit is 0,
            // and a header shorter than byteIndex + 1 gives false.
            int byteIndex = 0 + aBit / 8;
            int bitIndex = aBit % 8;
            return mData != null && mData.length > byteIndex && (0x01 << bitIndex & mData[byteIndex]) == 0;
        }

        /**
         * Finished when the bit at 0x020D + bit / 8 is 0. For example, bit 10 is tested in byte
         * 0x020E.
         */
        public boolean isFinishedForAppTrans(int aBit) {
            int byteIndex = 0x020D + aBit / 8;
            int bitIndex = aBit % 8;
            return mData != null && mData.length > byteIndex && (0x01 << bitIndex & mData[byteIndex]) == 0;
        }

        /**
         * Clears the bit in the shared array. Later calls to hasNeedTransData and
         * getAppTransValues see this log as finished.
         */
        public void setFinishedForAppTrans(int aBit) {
            int byteIndex = 0x020D + aBit / 8;
            int bitIndex = aBit % 8;
            if (mData != null && mData.length > byteIndex) {
                mData[byteIndex] = (byte) (~(1 << bitIndex) & mData[byteIndex]);
            }
        }

        /**
         * True if any of bits 0 to 99 is enabled and not yet finished. The result is sent to the
         * watch in the log status write.
         */
        public boolean hasNeedTransData() {
            for (int aBit = 0; aBit < 100; aBit++) {
                boolean isEnableLog = isEnableLog(aBit);
                boolean isFinishedForAppTrans = isFinishedForAppTrans(aBit);
                if (isEnableLog && !isFinishedForAppTrans) {
                    return true;
                }
            }
            return false;
        }

        private static final int AppTrans_Values_BYTE = 13;
        /**
         * Builds 13 bytes, enough for 104 bits. They start as 0xFF and each finished bit is
         * cleared. Example: only bit 10 finished gives 0xFB in byte 1 and 0xFF elsewhere.
         */
        public byte[] getAppTransValues() {
            byte[] appTransValues = new byte[AppTrans_Values_BYTE];
            Arrays.fill(appTransValues, (byte) 0xFF);
            for (int aBit = 0; aBit < 100; aBit++) {
                if (!isFinishedForAppTrans(aBit)) continue;
                int byteIndex = aBit / 8;
                appTransValues[byteIndex] = (byte) (~(1 << (aBit % 8)) & appTransValues[byteIndex]);
            }
            return appTransValues;
        }
    }

    /**
     * Reads one 256-byte log header. Multi-byte fields are little-endian. Sizes are read as
     * unsigned into a long; addresses are read into an int.
     */
    static class ActLogHeaderParser {
        private static final int HEADER_LENGTH = 256;
        private static final int HEADER_FIRST_ADDRESS = 4096;

        private final int mBit;
        private final byte[] mData;
        public ActLogHeaderParser(int aBit, byte[] aData) {
            mBit = aBit;
            mData = aData;
        }
        /**
         * Headers are 256 bytes apart from 4096, so bit 3 is at 4096 + 768 = 4864.
         */
        public static int getHeaderAddress(int bit) {
            return HEADER_FIRST_ADDRESS + HEADER_LENGTH * bit;
        }
        public int getBit() {
            return mBit;
        }
        public byte[] getData() {
            return mData;
        }
        /**
         * Bytes 10 to 13, low byte first. The top byte is widened to long before shifting, so
         * sizes of 2^31 or more stay positive. A header of 13 bytes or fewer gives 0.
         */
        public long getTotalLogDataSize() {
            if (mData == null || mData.length <= 13) {
                return 0;
            }
            long aTotalLogDataSize =
                    (0xFF & mData[10])
                    | (0xFF & mData[11]) << 8
                    | (0xFF & mData[12]) << 16
                    | (long) (0xFF & mData[13]) << 24;
            return aTotalLogDataSize;
        }
        /**
         * Returns false for every header. The GPS stages and the threefold size in the progress
         * total are therefore not used for these logs.
         */
        public boolean hasGpsData() {
            return false;
        }
        public long getTotalLapDataSize() {
            if (mData == null || mData.length <= 19) {
                return 0;
            }
            return (0xFF & mData[18])
                    | (0xFF & mData[19]) << 8
                    | (0xFF & mData[20]) << 16
                    | (long)(0xFF & mData[21]) << 24;
        }
        public long getTotalWalkOneMinuteLapDataSize() {
            if (mData == null || mData.length <= 27) {
                return 0;
            }
            return (0xFF & mData[26])
                    | (0xFF & mData[27]) << 8
                    | (0xFF & mData[28]) << 16
                    | (long)(0xFF & mData[29]) << 24;
        }
        /**
         * Built in an int, so a top byte of 0x80 or more gives a negative address. A short header
         * gives 0.
         */
        public int getFirstLogDataAddress() {
            if (mData == null || mData.length <= 50) {
                return 0;
            }
            int aFirstAddress =
                    (0xFF & mData[47])
                            | (0xFF & mData[48]) << 8
                            | (0xFF & mData[49]) << 16
                            | (0xFF & mData[50]) << 24;
            return aFirstAddress;
        }
        public int getFirstLapDataAddress() {
            if (mData == null || mData.length <= 54) {
                return 0;
            }
            int aFirstLapDataAddress =
                    (0xFF & mData[51])
                            | (0xFF & mData[52]) << 8
                            | (0xFF & mData[53]) << 16
                            | (0xFF & mData[54]) << 24;
            return aFirstLapDataAddress;
        }
        public int getWalkOneMinuteLapStartAddress() {
            if (mData == null || mData.length <= 58) {
                return 0;
            }
            int aFirstLapDataAddress =
                    (0xFF & mData[55])
                            | (0xFF & mData[56]) << 8
                            | (0xFF & mData[57]) << 16
                            | (0xFF & mData[58]) << 24;
            return aFirstLapDataAddress;
        }
        /**
         * The year is little-endian in bytes 33 and 34; then month (1-based), day, hour, minute
         * and second follow. The time is set on a UTC calendar. Example: bytes E8 07 gives year
         * 2024, and month 3 becomes index 2.
         */
        public Calendar getStartCalendar() {
            if (mData == null || mData.length <= 39) {
                return null;
            }

            int year = (0xFF & mData[33]) | (0xFF & mData[34]) << 8;
            int month = 0xFF & mData[35];
            int day = 0xFF & mData[36];
            int hour = 0xFF & mData[37];
            int minute = 0xFF & mData[38];
            int second = 0xFF & mData[39];
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0);
            calendar.set(year, month - 1, day, hour, minute, second);
            return calendar;
        }
        /**
         * Compares the seven raw time bytes, 33 to 39, instead of Calendar values. Either header
         * too short gives false.
         */
        public boolean isEqualsStartCalendar(ActLogHeaderParser aOtherParser) {
            if (mData == null || mData.length <= 39 || aOtherParser.mData == null || aOtherParser.mData.length <= 39) {
                return false;
            }
            for (int i = 33; i <= 39; i++) {
                if (mData[i] != aOtherParser.mData[i]) {
                    return false;
                }
            }
            return true;
        }


        @Override
        public String toString() {
            return "ActLogHeaderParser{" +
                    "mBit=" + mBit +
                    ", mData=" + CasioLibUtil.toHexString(mData) +
                    '}';
        }
    }

    /**
     * Reads one data block. A 16-byte header carries the payload size and the next block's
     * address, and the payload follows from offset 16.
     */
    private static class BlockDataParser {
        /**
         * 0x1000 / 256 is 16, the header size that getEnabledData subtracts.
         */
        private static final int BLOCK_DATA_LENGTH = 0x1000;
        private static final int INDEX_DATA_SIZE_ON_ACT = 2;
        private static final int INDEX_DATA_SIZE_ON_GPS = 2;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 7;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 7;
        /**
         * Scratch buffer size for concatenation: 15 × 1024 × 1024 bytes.
         */
        private static final int MEMORY_SIZE_OF_15MB = 15728640;

        private final byte[] mData;
        private final int mIndexDataSize;
        private final int mIndexNextBlockFirst;
        public BlockDataParser(byte[] aData, boolean isGpsLog) {
            mData = aData;
            mIndexDataSize = isGpsLog ? INDEX_DATA_SIZE_ON_GPS : INDEX_DATA_SIZE_ON_ACT;
            mIndexNextBlockFirst = isGpsLog ? INDEX_NEXT_BLOCK_FIRST_ON_GPS : INDEX_NEXT_BLOCK_FIRST_ON_ACT;
        }

        /**
         * Payload size is in bytes 2 and 3, low byte first, and is capped at the length minus 16.
         * Example: a 4096-byte block with size 0x0FF0 gives all 4080 bytes.
         */
        public byte[] getEnabledData() {
            if (mData == null || mData.length <= mIndexDataSize + 1) {
                return new byte[0];
            }
            int aDataSize =
                    (0xFF & mData[mIndexDataSize])
                    | (0xFF & mData[mIndexDataSize + 1]) << 8;
            int enableDataSize = mData.length - BLOCK_DATA_LENGTH / 256;
            if (enableDataSize < aDataSize) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver BlockDataParser"
                        + " - getEnabledData() warning data len."
                        + " enableDataSize=" + aDataSize
                        + ", dataSize=" + enableDataSize);
                aDataSize = Math.max(0, enableDataSize);
            }
            return Arrays.copyOfRange(mData, 16, 16 + aDataSize);
        }
        /**
         * Bytes 7 to 10 hold the next address. Any of them equal to 0xFF (-1 as a signed byte)
         * means there is no next block.
         */
        public boolean hasNextBlock() {
            return mData != null && mData.length > mIndexNextBlockFirst+3
                    && mData[mIndexNextBlockFirst] != -1 && mData[mIndexNextBlockFirst+1] != -1 && mData[mIndexNextBlockFirst+2] != -1 && mData[mIndexNextBlockFirst+3] != -1;
        }
        /**
         * Little-endian address, or 0 when there is no next block.
         */
        public int getNextBlockAddress() {
            if (!hasNextBlock()) {
                return 0;
            }
            int aDataSize =
                    (0xFF & mData[mIndexNextBlockFirst])
                    | (0xFF & mData[mIndexNextBlockFirst + 1]) << 8
                    | (0xFF & mData[mIndexNextBlockFirst + 2]) << 16
                    | (0xFF & mData[mIndexNextBlockFirst + 3]) << 24;
            return aDataSize;
        }

        /**
         * Joins the payloads in list order into a 15 MiB buffer. It stops before the first one
         * that would overflow, then returns a copy trimmed to the bytes actually written.
         */
        public static byte[] getAllEnabledData(List<BlockDataParser> aBlockDataParserList) {
            byte allEnable[] = new byte[MEMORY_SIZE_OF_15MB];
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData Start!"
                    + " aBlockDataParserList.size=" + aBlockDataParserList.size()
                    + " hashCode=" + aBlockDataParserList.hashCode());
            int position = 0;
            for (BlockDataParser durabilityLogBlockDataParser : aBlockDataParserList) {
                byte[] enableData = durabilityLogBlockDataParser.getEnabledData();
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData"
                        + " enableData.length=" + enableData.length);
                if (allEnable.length < position + enableData.length) {
                    Log.e(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData Out Of Memory!");
                    break;
                }
                System.arraycopy(enableData, 0, allEnable, position, enableData.length);
                position += enableData.length;
            }
            byte[] data = Arrays.copyOf(allEnable, position);
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledData End!"
                    + " data.length=" + data.length);
            return data;
        }

        /**
         * Adds up payload lengths without copying them into one array. Each block's payload is
         * still extracted once.
         */
        public static int getAllEnabledDataSize(List<BlockDataParser> aBlockDataParserList) {
            int dataSize = 0;
            for (BlockDataParser durabilityLogBlockDataParser : aBlockDataParserList) {
                byte[] enableData = durabilityLogBlockDataParser.getEnabledData();
                dataSize += enableData.length;
            }
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver.BlockDataParser getAllEnabledDataSize dataSize=" + dataSize);
            return dataSize;
        }

        /**
         * Concatenates whole blocks, headers included, skipping blocks without data.
         */
        public static byte[] getAllConnectedData(List<BlockDataParser> aBlockDataParserList) {
            byte allData[] = new byte[0];
            for (BlockDataParser durabilityLogBlockDataParser : aBlockDataParserList) {
                if (durabilityLogBlockDataParser.mData == null) {
                    continue;
                }
                int currentLength = allData.length;
                allData = Arrays.copyOf(allData, currentLength + durabilityLogBlockDataParser.mData.length);
                System.arraycopy(durabilityLogBlockDataParser.mData, 0, allData, currentLength, durabilityLogBlockDataParser.mData.length);
            }
            return allData;
        }
    }

    /**
     * Reads one 512-byte GPS header at 0x2000 + 0x200 × bit. Total size, entry count and first
     * block address are little-endian fields from 0x0104.
     */
    private static class GpsLogHeaderParser {
        private static final int HEADER_LENGTH = 0x200;
        private static final int HEADER_FIRST_ADDRESS = 0x2000;

        private final int mBit;
        private final byte[] mData;

        public GpsLogHeaderParser(int aBit, byte[] aData) {
            mBit = aBit;
            mData = aData;
        }

        public int getBit() {
            return mBit;
        }

        public byte[] getData() {
            return mData;
        }

        public static int getHeaderAddress(int bit) {
            return HEADER_FIRST_ADDRESS + HEADER_LENGTH * bit;
        }

        /**
         * Bytes 0x0104 to 0x0107, with the top byte widened to long. A header of 0x0107 bytes or
         * fewer gives 0.
         */
        public long getTotalLogDataSize() {
            if (mData == null || mData.length <= 0x0107) {
                return 0;
            }
            long aGPSLogDataSize =
                    (0xFF & mData[0x0104])
                            | (0xFF & mData[0x0105]) << 8
                            | (0xFF & mData[0x0106]) << 16
                            | (long) (0xFF & mData[0x0107]) << 24;
            return aGPSLogDataSize;
        }

        /**
         * Entry count from 0x0108 to 0x010B. Zero makes startReceiveGpsLogData skip the block
         * reads.
         */
        public int getTotalLogDataCount() {
            if (mData == null || mData.length <= 0x010B) {
                return 0;
            }
            int aGPSLogDataCount =
                    (0xFF & mData[0x0108])
                            | (0xFF & mData[0x0109]) << 8
                            | (0xFF & mData[0x010A]) << 16
                            | (0xFF & mData[0x010B]) << 24;
            return aGPSLogDataCount;
        }

        /**
         * Address of the first GPS block from 0x0113 to 0x0116, used when no GPS blocks were
         * stored.
         */
        public int getFirstBlockAddress() {
            if (mData == null || mData.length <= 0x0116) {
                return 0;
            }
            int aBlockIndex =
                    (0xFF & mData[0x0113])
                            | (0xFF & mData[0x0114]) << 8
                            | (0xFF & mData[0x0115]) << 16
                            | (0xFF & mData[0x0116]) << 24;
            return aBlockIndex;
        }

    }

    /**
     * Rebuilds the parsers of one interrupted log from its checkpoint rows, one list per block
     * kind.
     */
    private static class InterruptWatchData {
        private ActLogHeaderParser mActLogHeaderParser = null;
        private final List<BlockDataParser> mActLogBlockDataParserList = new ArrayList<>();
        private final List<BlockDataParser> mActLapBlockDataParserList = new ArrayList<>();
        private final List<BlockDataParser> mActWalkOneMinuteLapBlockDataParserList = new ArrayList<>();
        private GpsLogHeaderParser mGpsLogHeaderParser = null;
        private final List<BlockDataParser> mGpsLogBlockDataParserList = new ArrayList<>();

        public InterruptWatchData(@NonNull List<CasioLibDBHelper.WatchDataForInterruptionInfo> aInterruptDataInfoList) {
            // Sorts in place by type, then by number, so each list is filled in the order its
            // blocks were received.
            Collections.sort(aInterruptDataInfoList, new Comparator<CasioLibDBHelper.WatchDataForInterruptionInfo>() {
                @Override
                public int compare(CasioLibDBHelper.WatchDataForInterruptionInfo lhs, CasioLibDBHelper.WatchDataForInterruptionInfo rhs) {
                    return (lhs.mDataType != rhs.mDataType) ? lhs.mDataType - rhs.mDataType : lhs.mDataNum - rhs.mDataNum;
                }
            });

            // A gap or duplicate in the numbers is only logged. The block is still appended in
            // sorted order.
            for (CasioLibDBHelper.WatchDataForInterruptionInfo dataInfo : aInterruptDataInfoList) {
                if (dataInfo.mDataType == DATA_TYPE_ACT_LOG_HEADER) {
                    if (mActLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " ActLogHeaderParser is not null.");
                    }
                    // If more than one header row exists, the last one in sorted order is used.
                    mActLogHeaderParser = new ActLogHeaderParser(dataInfo.mDataNum, dataInfo.mData);
                } else if (dataInfo.mDataType == DATA_TYPE_ACT_LOG_DATA) {
                    if (mActLogBlockDataParserList.size() != dataInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " mismatch Act Log Block Data list size and data num."
                                + " list=" + mActLogBlockDataParserList.size() + ", data-num=" + dataInfo.mDataNum);
                    }
                    mActLogBlockDataParserList.add(new BlockDataParser(dataInfo.mData, false));
                } else if (dataInfo.mDataType == DATA_TYPE_ACT_LAP_DATA) {
                    if (mActLapBlockDataParserList.size() != dataInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " mismatch Act Lap Block Data list size and data num."
                                + " list=" + mActLapBlockDataParserList.size() + ", data-num=" + dataInfo.mDataNum);
                    }
                    mActLapBlockDataParserList.add(new BlockDataParser(dataInfo.mData, false));
                } else if (dataInfo.mDataType == DATA_TYPE_ACT_WALK_ONE_MINUTE_LAP_DATA) {
                    if (mActWalkOneMinuteLapBlockDataParserList.size() != dataInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " mismatch Act Walk One Minute Lap Block Data list size and data num."
                                + " list=" + mActWalkOneMinuteLapBlockDataParserList.size() + ", data-num=" + dataInfo.mDataNum);
                    }
                    mActWalkOneMinuteLapBlockDataParserList.add(new BlockDataParser(dataInfo.mData, false));
                } else if (dataInfo.mDataType == DATA_TYPE_GPS_LOG_HEADER) {
                    if (mGpsLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " GpsLogHeaderParser is not null.");
                    }
                    mGpsLogHeaderParser = new GpsLogHeaderParser(dataInfo.mDataNum, dataInfo.mData);
                } else if (dataInfo.mDataType == DATA_TYPE_GPS_LOG_DATA) {
                    if (mGpsLogBlockDataParserList.size() != dataInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LogReceiver InterruptWatchData()"
                                + " mismatch GPS Log Block Data list size and data num."
                                + " list=" + mGpsLogBlockDataParserList.size() + ", data-num=" + dataInfo.mDataNum);
                    }
                    mGpsLogBlockDataParserList.add(new BlockDataParser(dataInfo.mData, true));
                }
            }
        }

    }

}

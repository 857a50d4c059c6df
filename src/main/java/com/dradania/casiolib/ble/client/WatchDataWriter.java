/*
 * Drives multi-step sequences that push byte payloads to a connected watch, and one that deletes
 * course data, through the watch features service's DRSP and Convoy characteristics. The payloads
 * are course, POI, CEP, LLE, tide, DEX and other data. Each public entry point checks its inputs,
 * then waits for a connection process token; inside the token task init() starts a private
 * HandlerThread and registers listeners, and a Handler stored in mCurrentHandler becomes the state
 * machine for the current phase. The request methods write a characteristic and arm a 10 s
 * abnormal-interrupt message, while WatchFeatureServiceListener turns write results and watch
 * notifications into numbered messages on that handler. Token-scoped sequences end in finish(),
 * which sends a fallback completion event, quits the thread, unregisters the listeners, releases
 * the token and reports to the writer callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;
import android.text.format.DateFormat;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.airdata.lle.LLEData.LLEDataType;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ScheduledTaskLog;
import com.dradania.casiolib.util.Log.Tag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import android.os.SystemClock;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import jp.co.dradania.crc.CalcCrcApi;

/**
 * 時計に対してデータを書き込むクラス
 * <pre>
 * API
 * ・writeWatchData() : 対応データを書き込む
 * ・writeCourseData() : コースデータを書き込む
 * ・deleteCourseData() : コースデータを削除する
 * ・writeGPSLLEData() / writeQZSSLLEData() / writeGALILEOLLEData() / writeGLONASSLLEData() : LLE データを書き込む
 * </pre>
 */
public class WatchDataWriter {

    /** Writeの結果 */
    private enum WriteState {
        /** 書き込み中 */
        WRITING,
        /** 書き込み完了 */
        COMPLETED,
        /** 書き込み完完了(正常終了)(Watch側からキャンセル) */
        CANCEL_NORMAL,
        /** 書き込み完完了(異常終了)(Watch側からキャンセル) */
        CANCEL_ABNORMAL,
        /** ユーザからのキャンセルリクエストされた場合 */
        USER_CANCEL,
    }

    /**
     * Message codes for the per-operation Handler; the handlers below switch on the same numeric
     * literals, so these names are the key to reading them. 50–56 come from DRSP notifications,
     * 57–61 from Convoy notifications, 2–19 are read and write completions, 93 is a user cancel
     * request, and 98/99 are the normal and abnormal interrupts that also serve as timeouts.
     */
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 61;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 58;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 59;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 60;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 57;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 56;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 55;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 52;
    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 53;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 54;
    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 51;
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;
    /**
     * 19 is produced by onWriteTideData in the listener; only the tide handler reacts to it.
     */
    private static final int MSG_FINISH_WRITE_TD = 19;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_USER_WATCH_DATA_CANCEL_REQUEST = 93;

    /**
     * These match the literal delays used between chunk writes: 50 ms in both writeData variants
     * and writeDataSimple, 400 ms in the tide and DEX handlers.
     */
    private static final int WRITE_CONVOY_DATA_INTERVAL = 50;
    private static final int WRITE_CONVOY_DATA_INTERVAL_ON_LONG = 400;

    /** 応答待ち時間(msec) */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /** 応答待ち時間(msec) */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_LONG = TimeUnit.SECONDS.toMillis(70);
    /** ブロック終了の応答待ち時間(msec) */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(30);
    /** BLE の結果待ち時間(msec) */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);

    /** 書き込みコールバック */
    public interface IWriteCallback {
        /**
         * 完了・コールバック
         * @param aResult true=正常終了、false=異常終了
         */
        void onFinish(boolean aResult);
    }

    /** 内部で利用する書き込みコールバック */
    private interface IOnWriteCallback {
        /**
         * Receives the final WriteState of a sequence handler; every caller treats only COMPLETED
         * as success, so CANCEL_NORMAL, CANCEL_ABNORMAL and USER_CANCEL all end as failure.
         */
        void onWrite(WriteState aState);
    }

    /** Gatt クライアントService  */
    private final GattClientService mGattClientService;
    /** BLE 接続 Watch Client */
    private final ConnectWatchClient mConnectWatchClient;
    /** BLE デバイス */
    private final BluetoothDevice mDevice;
    /** デバイスタイプ */
    private final CasioLibUtil.DeviceType mDeviceType;
    /** コールバック */
    private final IWriteCallback mCallback;
    /** Looperをもつハンドルスレッド */
    private volatile Looper mHandlerThreadLooper;
    /** CASIO Watch Features Service */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** GattClientService Watch Data Interface */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        // Runs on the GATT client service's callback thread and only forwards message 93 with the
        // requested data type; the single-item writeData acts on it when the type matches, the
        // list-based writeData acts on any type, and the simpler handlers ignore 93.
        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice,
                                                     WatchDataManager.WatchDataType aDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aDataType);
            if (mDevice.equals(aDevice)) {// このデバイスに対する操作のみ
                // The volatile field is read once so the null check and the send target the same
                // handler even if a new phase replaces it in between.
                final Handler currentHandler = mCurrentHandler;
                if (currentHandler != null) {
                    currentHandler.sendMessage(currentHandler.obtainMessage(MSG_USER_WATCH_DATA_CANCEL_REQUEST, aDataType));
                }
            }
        }
    };

    /** 現在の状態を扱う Handler(Cancel処理を実施するときに利用) */
    private volatile Handler mCurrentHandler = null;

    /** CASIO Watch Features Service Listener */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /** 完了通知 */
    private volatile boolean mNotifyCompleteEvent = false;
    /** 完了イベントを通知するときのデータタイプ */
    private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;

    /** 結果情報 */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /** 接続プロセストークン */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /** 設定画面用かどうか */
    private final boolean mOnConfiguration;

    /**
     * コンストラクタ
     * @param aGattClientService BLE GATT Client Service
     * @param aConnectWatchClient BLE 接続 Watch Client
     * @param aCallback コールバック
     */
    WatchDataWriter(
        GattClientService aGattClientService,
        ConnectWatchClient aConnectWatchClient,
        IWriteCallback aCallback,
        boolean aOnConfiguration) {
        // The features service, device and device type are captured once from the connect client;
        // a null service or device is accepted here and rejected later by checkClassVariable()
        // before any token is requested.
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = aConnectWatchClient.getDevice();
        mDeviceType = aConnectWatchClient.getDeviceType();
        mCallback = aCallback;
        mOnConfiguration = aOnConfiguration;
    }

    /** コンストラクタ */
    public WatchDataWriter(
            GattClientService aGattClientService,
            ConnectWatchClient aConnectWatchClient,
            IWriteCallback aCallback) {
        // Public callers get mOnConfiguration false; the flag only matters when the single-item
        // writeData chooses which connection parameters to write back at the end of a transfer.
        this(aGattClientService, aConnectWatchClient, aCallback, false);
    }

    /**
     * クラス変数の確認
     * @return true=問題なし、false=問題あり
     */
    private boolean checkClassVariable() {
        // Called by the write entry points before a token is requested, so a missing service or
        // device fails at once through the callback instead of inside the handler thread.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() not found CASIO Watch Features Service.");
            return false;
        }
        if (mDevice == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() BluetoothDevice is null.");
            return false;
        }
        return true;
    }

    /**
     * Must run inside the token task before any request method: it creates a fresh HandlerThread
     * whose looper every phase Handler is built on, registers the cancel interface and the feature
     * listener, and builds the result info that the handlers update. finish() quits this looper
     * and removes both listeners, so each operation runs on its own thread.
     */
    private void init(){
        final String handlerTreadName = "watchdata-writer-handler";
        final HandlerThread handlerThread = new HandlerThread(handlerTreadName);
        handlerThread.start();
        // HandlerThread.getLooper() waits until the started thread has prepared its looper, so the
        // Handlers created later can attach to it right away.
        mHandlerThreadLooper = handlerThread.getLooper();

        // Add Listener
        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        // Registered before any characteristic write, so no result or notification is missed
        // between the first request and the listener being in place.
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // A new result info per operation; the handlers record MTU, start reason, restart counts
        // and the final sequence result in it.
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
    }

    /**
     * データを書き込む
     * @param aType 書き込み可能なデータ種別
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aType) {
        // Delegates with a null group; for a COURSE request that means the group branch is skipped
        // and the token task ends with finish(false), because only CEP is handled without a group.
        writeWatchData(aType, (String)null);
    }

    /**
     * データを書き込む
     * @param aType 書き込み可能なデータ種別
     * @param aGroup 対象データ種別のグループ(コースデータので利用する)
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aType, final String aGroup) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + aType + ", group=" + aGroup);

        // 対応Typeか確認
        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aType);
        // getWriteWatchDataTypeFrom returns the first enum constant whose global type matches,
        // e.g. COURSE for a course request and BEIDOU_LLE for an LLE request; null means the data
        // type has no entry and the caller hears false immediately, with no token requested.
        if (writeType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aType);
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }
        // クラス変数のチェック
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");
        // The sequence does not start here: run() executes later, when the connect client hands
        // over the token, and from then on finish() has to be reached so the token is released.
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");
                    mConnectionProcessToken = aToken;
                    // init() must come first because the course and CEP paths create handlers on
                    // its looper and rely on the listener and result info it sets up.
                    init();

                    // Only COURSE with a group loads stored course data; the POI part is optional
                    // and is passed as null and 0 when absent, which makes writeCourseData leave
                    // out both POI items.
                    if (writeType == WriteWatchDataType.COURSE && aGroup != null) {
                        // コースデータ
                        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;

                        // コースデータの取得
                        final CourseData.DataInfo courseDataInfo = CourseData.getCourseDataInfo(aGroup);
                        // Without course data the operation ends through finish(false); since the
                        // completion type is already COURSE, finish() also sends the failed course
                        // completion event.
                        if (courseDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "failed load course data.");
                            finish(false);
                            return;
                        }
                        // POI データの取得
                        final CourseData.DataInfo poiDataInfo = CourseData.getPOIDataInfo(aGroup);

                        // The CEP data refresh runs first, and the course data is written only
                        // when that work has finished.
                        preWriteCourseData(
                                courseDataInfo.mHeaderData, courseDataInfo.mHeaderDataLength, courseDataInfo.mData, courseDataInfo.mDataLength,
                                (poiDataInfo == null ? null : poiDataInfo.mHeaderData), (poiDataInfo == null ? 0 : poiDataInfo.mHeaderDataLength),
                                (poiDataInfo != null ? poiDataInfo.mData : null), (poiDataInfo != null ? poiDataInfo.mDataLength : 0));
                    } else  if (writeType == WriteWatchDataType.CEP) {
                        // 地図更新情報 CEPの書き込み
                        mNotifyCompleteEventDataType = WriteWatchDataType.CEP;
                        // A CEP-only write skips the course step; writeCEPData then reports
                        // failure if no CEP data exists.
                        writeCEPData(WriteWatchDataType.CEP);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data.");
                        finish(false);
                    }
                }
            });
    }

    /**
     * データを書き込む(Course以外の場合はこの関数を利用して書き込みを行う)
     * @param aType 書き込み可能なデータ種別
     * @param aWriteData 書き込み対象データ
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aType, final byte[] aWriteData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + aType
                + ", data-len=" + ((aWriteData == null) ? "null" : aWriteData.length));

        // 対応Typeか確認
        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aType);
        // Same first-match lookup as the group variant; an unknown type is rejected before any
        // token is requested.
        if (writeType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aType);
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");
                    mConnectionProcessToken = aToken;
                    init();

                    // The completion type is set before the handler starts so that finish() can
                    // send its fallback event for this type if the handler never sent one.
                    mNotifyCompleteEventDataType = writeType;
                    // writeDataSimple sends aWriteData as one stream with no sectors or CRC, and
                    // its outcome goes straight to finish().
                    writeDataSimple(writeType, aWriteData, new IOnFinishListener() {
                        @Override
                        public void onFinish(boolean aSuccess) {
                            finish(aSuccess);
                        }
                    });
                }
            });
    }


    /**
     * コースデータを書き込む
     * @param aCourseHeaderData コースヘッダーデータ
     * @param aCourseData コースデータ
     */
    public void writeCourseData(final byte[] aCourseHeaderData, final byte[] aCourseData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() headerData.Len="
                + (aCourseHeaderData == null ? -1 : aCourseHeaderData.length) + ", data.Len=" + (aCourseData != null ? aCourseData.length : -1));
        // Both arrays are required; the header and data lengths are taken from the arrays
        // themselves rather than passed separately.
        if (aCourseHeaderData != null && aCourseData != null) {
            // クラス変数のチェック
            if (!checkClassVariable()) {
                if (mCallback != null) {
                    mCallback.onFinish(false);
                }
                return;
            }

            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() post");
            mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() run");
                        mConnectionProcessToken = aToken;
                        init();

                        // コースデータ
                        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                        // Unlike the group path of writeWatchData, this path announces the start
                        // of the transfer before the CEP refresh begins.
                        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
                        // No POI pieces here, so only COURSE and COURSE_HEADER are written,
                        // followed by the CEP step.
                        preWriteCourseData(
                                aCourseHeaderData, aCourseHeaderData.length,
                                aCourseData, aCourseData.length,
                                null, 0, null, 0);
                    }
                });
        } else {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() data is null");
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
        }
    }

    /**
     * コース情報の削除
     */
    public void deleteCourseData() {
        // The course delete is posted straight to the token queue; there is no data to check.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() post");

        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() run");
                    mConnectionProcessToken = aToken;
                    // Sets up the thread and listeners as init() does but builds no result info;
                    // the delete handler never reads mResultInfo.
                    final String handlerTreadName = "watchdata-writer-handler";
                    final HandlerThread handlerThread = new HandlerThread(handlerTreadName);
                    handlerThread.start();
                    mHandlerThreadLooper = handlerThread.getLooper();

                    // Add Listener
                    mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                    mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                    // With completion type COURSE, finish() also sends a course transmit-completed
                    // fallback after the delete, because the delete handler reports through
                    // notifyWatchDataDeleteCompleted and never sets the one-shot event flag.
                    mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                    mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
                    // Only COMPLETED counts as success; normal and abnormal interrupts both finish
                    // with false.
                    deleteCourseData(new IOnWriteCallback() {
                        @Override
                        public void onWrite(WriteState aState) {
                            finish(aState == WriteState.COMPLETED);
                        }
                    });
                }
            });
    }

    /**
     * GPS の LLE データを書き込む
     */
    public void writeGPSLLEData(){
        // Every LLE entry point follows this pattern; only the WriteWatchDataType differs, and it
        // selects the DRSP category, the LLE source type and the LLE type shown in progress
        // events.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeLLEData()");

        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() run");
                    mConnectionProcessToken = aToken;
                    init();

                    mNotifyCompleteEventDataType = WriteWatchDataType.GPS_LLE;
                    // GPS_LLE reaches the default branch of getLLEDataType, which yields
                    // LLEDataType.GPS.
                    writeLLEData(WriteWatchDataType.GPS_LLE);
                }
            });
    }

    /**
     * Token-scoped QZSS_LLE write; it differs from writeGPSLLEData only in the type passed on.
     */
    public void writeQZSSLLEData(){
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData()");

        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeQZSSLLEData() run");
                    mConnectionProcessToken = aToken;
                    init();

                    // QZSS_LLE uses DRSP category 45 and maps to LLEDataType.QZSS.
                    mNotifyCompleteEventDataType = WriteWatchDataType.QZSS_LLE;
                    writeLLEData(WriteWatchDataType.QZSS_LLE);
                }
            });
    }

    /**
     * Token-scoped write for the GAILIEO_LLE constant, which getLLEDataType maps to
     * LLEDataType.GALILEO.
     */
    public void writeGALILEOLLEData(){
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData()");

        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGALILEOLLEData() run");
                    mConnectionProcessToken = aToken;
                    init();

                    // GAILIEO_LLE uses DRSP category 42.
                    mNotifyCompleteEventDataType = WriteWatchDataType.GAILIEO_LLE;
                    writeLLEData(WriteWatchDataType.GAILIEO_LLE);
                }
            });
    }

    /**
     * Token-scoped GLONASS_LLE write using DRSP category 43.
     */
    public void writeGLONASSLLEData(){
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData()");

        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData() post");
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeGLONASSLLEData() run");
                    mConnectionProcessToken = aToken;
                    init();

                    mNotifyCompleteEventDataType = WriteWatchDataType.GLONASS_LLE;
                    writeLLEData(WriteWatchDataType.GLONASS_LLE);
                }
            });
    }

    /**
     * Receives the parsed watch condition, or null when the read failed or timed out; the
     * condition handler calls it at most once, guarded by its mClose flag.
     */
    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo aConditionDataInfo);
    }

    /**
     * One item to send: its type, whether it reports progress, the payload, and the length
     * compared against what the watch already holds when the remaining size is computed. The two
     * acceptor values are passed unchanged into the air-data information write.
     */
    private static class WriteDataInfo {
        public WriteWatchDataType mDataType;
        public boolean mUpdateProgress;
        public byte[] mData;
        public long mTotalDataLength;

        /**
         * Fixed defaults; nothing in this class assigns other values, so every air-data
         * information write carries these two numbers.
         */
        public int mAcceptor1 = 250;
        public int mAcceptor2 = 245;
    }

    /**
     * Holds a copy of the raw watch-condition value and reads individual fields from it through
     * the features service's static parsers.
     */
    private static class ConditionDataInfo {
        private byte[] mWatchConditionValue;

        public void setWatchCondition(byte[] aWatchConditionValue) {
            // Arrays.copyOf keeps a private copy, so later changes to the notification buffer do
            // not alter the parsed values.
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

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
         * Decides in writeCEPData and writeLLEData whether any transfer happens at all.
         */
        public boolean isWatchConditionNeedEphemerisData() {
            return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
        }
    }

    // ------------------------------------------------------------
    // Edit Data
    // ------------------------------------------------------------

    public void writeBeiDouLLEData() {
        // Same flow as the other LLE writers; BEIDOU_LLE is the only type whose successful write
        // also records an LLE transfer time (see writeLLEData).
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData()");
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() post");

        mConnectWatchClient.requestConnectionProcessToken(
                ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectionProcessToken aToken) {
                        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() run");

                        // 制御トークンを保持し、書き込み処理を開始する。
                        mConnectionProcessToken = aToken;
                        // Qualified with WatchDataWriter.this because the call is made from inside
                        // the anonymous token task.
                        WatchDataWriter.this.init();

                        mNotifyCompleteEventDataType = WriteWatchDataType.BEIDOU_LLE;
                        writeLLEData(WriteWatchDataType.BEIDOU_LLE);
                    }
                });
    }

    /**
     * The eight course and POI arguments are captured by the observer and used only once the CEP
     * download work reaches a terminal state.
     */
    private void preWriteCourseData(byte[] aCourseHeaderData, int aCourseHeaderDataLength,
                                    byte[] aCourseData, int aCourseDataLength,
                                    byte[] aPOIHeaderData, int aPOIHeaderDataLength,
                                    byte[] aPOIData, int aPOIDataLength) {
        // CEP有効データの最新化
        UUID workId = CEPDownloadWorker.enqueueOneShotWork(mGattClientService);

        // workerの完了通知(LiveData)を監視しておく。
        Observer<WorkInfo> observer = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // A null WorkInfo is skipped; the observer stays registered until a non-null
                // finished state arrives.
                if (workInfo != null) {

                    Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() => onChanged() workInfo.getState()=" + workInfo.getState());

                    // WorkInfo.State.isFinished() is true for succeeded, failed and cancelled
                    // work, so course writing proceeds even when the CEP refresh failed.
                    if (workInfo.getState().isFinished()) {
                        // 監視を削除
                        WorkManager.getInstance(mGattClientService)
                                .getWorkInfoByIdLiveData(workId)
                                .removeObserver(this);

                        // courseデータ転送処理を実行する。
                        writeCourseData(aCourseHeaderData, aCourseHeaderDataLength,
                                aCourseData, aCourseDataLength,
                                aPOIHeaderData, aPOIHeaderDataLength,
                                aPOIData, aPOIDataLength);
                    }
                }
            }
        };

        // observeForever has no lifecycle owner to end the observation, which is why the observer
        // removes itself inside onChanged.
        WorkManager.getInstance(mGattClientService)
                .getWorkInfoByIdLiveData(workId)
                .observeForever(observer);
        Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() observeForever called.");
    }

    /**
     * Builds the item list in write order: COURSE data, COURSE_HEADER, then POI data and
     * POI_HEADER when both POI parts are present. The lengths come from the caller, not from the
     * arrays, and drive the remaining-size check when the watch reports its current parameters.
     */
    private void writeCourseData(byte[] aCourseHeaderData, int aCourseHeaderDataLength,
                                 byte[] aCourseData, int aCourseDataLength,
                                 byte[] aPOIHeaderData, int aPOIHeaderDataLength,
                                 byte[] aPOIData, int aPOIDataLength) {
        // The list is then written in one session opened under start category 18, with
        // sendCompletedEvent false so that the success event is left to the CEP step.
        List<WriteDataInfo> writeDataInfoList = new ArrayList<>();

        {
            WriteDataInfo writeDataInfo = new WriteDataInfo();
            writeDataInfo.mDataType = WriteWatchDataType.COURSE;
            // COURSE is the only item with progress, so every progress and completion notice from
            // the list handler carries COURSE.
            writeDataInfo.mUpdateProgress = true;
            writeDataInfo.mData = aCourseData;
            writeDataInfo.mTotalDataLength = aCourseDataLength;

            writeDataInfoList.add(writeDataInfo);
        }

        {
            WriteDataInfo writeDataInfo = new WriteDataInfo();
            writeDataInfo.mDataType = WriteWatchDataType.COURSE_HEADER;
            writeDataInfo.mUpdateProgress = false;
            writeDataInfo.mData = aCourseHeaderData;
            writeDataInfo.mTotalDataLength = aCourseHeaderDataLength;

            writeDataInfoList.add(writeDataInfo);
        }

        // Both POI parts must be non-null; if only one is present, neither is written.
        if (aPOIHeaderData != null && aPOIData != null) {
            {
                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.POI;
                writeDataInfo.mUpdateProgress = false;
                writeDataInfo.mData = aPOIData;
                writeDataInfo.mTotalDataLength = aPOIDataLength;

                writeDataInfoList.add(writeDataInfo);
            }

            {
                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.POI_HEADER;
                writeDataInfo.mUpdateProgress = false;
                writeDataInfo.mData = aPOIHeaderData;
                writeDataInfo.mTotalDataLength = aPOIHeaderDataLength;

                writeDataInfoList.add(writeDataInfo);
            }
        }

        // course/poi書き込み処理へ
        writeData((byte) 18,
                writeDataInfoList, false, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {

                        // courseの処理が完了したら
                        // CEPデータの処理へ
                        if (aWriteState == WriteState.COMPLETED) {
                            // Only COMPLETED continues to the CEP step, passing COURSE so that a
                            // missing CEP payload still counts as success for the course write.
                            writeCEPData(WriteWatchDataType.COURSE);
                        } else {
                            finish(false);
                        }
                    }
                });
    }

    /**
     * aCompleteEventDataType is COURSE after a course write and CEP for a CEP-only write; it sets
     * the data type of completion events and decides whether missing CEP data counts as failure.
     */
    private void writeCEPData(final WriteWatchDataType aCompleteEventDataType) {
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aConditionDataInfo) {
                // The condition read failed or timed out; nothing is written and the operation
                // fails.
                if (aConditionDataInfo == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() failed load condition data.");
                    insertWriteCEPDataLog(false, "writeCEPData() failed load condition data.");
                    finish(false);
                    return;
                }

                // エフェメリスデータが必要なwatchかチェック
                if (!aConditionDataInfo.isWatchConditionNeedEphemerisData()) {
                    // エフェメリスデータが不要なので転送不要。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() watch condition not need ephemeris data.");
                    // When the watch does not need the data, nothing is sent, yet success is
                    // reported with reason -1 and logged as success.
                    insertWriteCEPDataLog(true, "writeCEPData() watch condition not need ephemeris data.");
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                    // 処理完了
                    finish(true);
                    return;
                }

                // CEP always reports progress, whichever operation triggered it.
                final WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.CEP;
                writeDataInfo.mUpdateProgress = true;

                // CEP有効データを取得する。
                // - nullの場合もある。
                writeDataInfo.mData = CEPData.getCEPData(mGattClientService);
                // getCEPData may return null. The outcome then depends on the caller: a CEP-only
                // write fails with reason -3, while after a course write the whole operation still
                // reports success.
                if (writeDataInfo.mData == null) {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() write data is null. cmpleteEventDataType=" + aCompleteEventDataType);
                    // The history records CANCEL_NORMAL, which saveCEPLogHistory prints as
                    // Failure.
                    saveCEPLogHistory(WriteState.CANCEL_NORMAL);
                    insertWriteCEPDataLog(false, "writeCEPData() write data is null.");
                    // CEPのみの転送は失敗、それ以外は完了として通知する
                    if (aCompleteEventDataType == WriteWatchDataType.CEP) {
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);
                        finish(false);
                    } else {
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                        finish(true);
                    }

                    return;
                }
                // The length is taken from the array so the remaining-size check uses the real
                // payload size.
                writeDataInfo.mTotalDataLength = writeDataInfo.mData.length;

                // The single-item writeData sends completion events itself; finish() then only
                // adds its fallback if none went out.
                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {

                        // Both log stores are written before finish(), so the records exist by the
                        // time the writer callback runs.
                        saveCEPLogHistory(aWriteState);
                        insertWriteCEPDataLog(aWriteState == WriteState.COMPLETED, "");
                        // 完了処理
                        finish(aWriteState == WriteState.COMPLETED);
                    }
                });

            }
        });
    }

    /**
     * Formats the corrected current time in the corrected default time zone as yyyy/MM/dd/HH:mm
     * and appends a result word. Only COMPLETED (Success) and USER_CANCEL (Cancel) avoid Failure;
     * CANCEL_NORMAL and CANCEL_ABNORMAL both print Failure.
     */
    private void saveCEPLogHistory(WriteState aResult) {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeZone timeZone = timeCorrectInfo.getDefaultTimeZone();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, currentTimeMillis);

        String currentTime = DateFormat.format("yyyy/MM/dd/HH:mm", cal).toString();

        // Failure is the default and the switch overrides it for two states only; WRITING would
        // also print Failure.
        String result = "Failure";
        switch (aResult) {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
        }

        String cepLog = currentTime + " " + result;
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        // Stored under numeric log kind 3 with mDevice's address; the LLE history uses kind 5 with
        // the same format.
        casioLibDBHelper.insertLog(3, mDevice.getAddress(), cepLog);
    }

    /**
     * Resolves the device address through the current GATT connection rather than mDevice, falling
     * back to an empty string at each missing link. It then inserts one CEP TRANS_TO_WATCH row and
     * prunes old rows.
     */
    private void insertWriteCEPDataLog(boolean aResult, String aMessage) {
        // Log DBインサート
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        // The empty string is kept when the client, its GATT object or its device is missing, so
        // the row is still inserted.
        String deviceAddress = "";
        if (mConnectWatchClient == null) {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() mConnectWatchClient is null.");
        } else {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (bluetoothGatt == null) {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothGatt is null.");
            } else {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (bluetoothDevice == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothDevice is null.");
                } else {
                    deviceAddress = bluetoothDevice.getAddress();
                    if (deviceAddress == null) {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() deviceAddress is null.");
                        deviceAddress = "";
                    }
                }
            }
        }
        // The timestamp is UTC milliseconds from the common calendar, unlike the local-time
        // history string.
        ScheduledTaskLog log = new ScheduledTaskLog(
                TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                ScheduledTaskLog.DataType.CEP.toString(),
                ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                "",
                String.valueOf(mConnectWatchClient.getDeviceType()),
                deviceAddress,
                aResult ? "Succeed" : "Failed",
                aMessage,
                this.getClass().getSimpleName()
        );
        casioLibDBHelper.insertScheduledTaskLog(log);
        // Pruning runs after every insert, so the table is trimmed each time a row is added.
        casioLibDBHelper.deleteOldScheduledTaskLog();
    }

    /**
     * Same format and state-to-word mapping as saveCEPLogHistory, stored under log kind 5; the
     * text does not record which LLE type was written.
     */
    private void saveLLELogHistory(WriteState aResult) {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeZone timeZone = timeCorrectInfo.getDefaultTimeZone();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, currentTimeMillis);

        String currentTime = DateFormat.format("yyyy/MM/dd/HH:mm", cal).toString();

        String result = "Failure";
        switch (aResult) {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
        }

        String lleLog = currentTime + " " + result;
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        // Keyed by mDevice's address, not the GATT connection's address that the scheduled-task
        // log uses.
        casioLibDBHelper.insertLog(5, mDevice.getAddress(), lleLog);
    }

    /**
     * Mirrors insertWriteCEPDataLog with DataType.LLE; callers put the LLE write type into
     * aMessage because the row has no field for it.
     */
    private void insertWriteLLEDataLog(boolean aResult, String aMessage) {
        // Log DBインサート
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        String deviceAddress = "";
        if (mConnectWatchClient == null) {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() mConnectWatchClient is null.");
        } else {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (bluetoothGatt == null) {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothGatt is null.");
            } else {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (bluetoothDevice == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothDevice is null.");
                } else {
                    deviceAddress = bluetoothDevice.getAddress();
                    if (deviceAddress == null) {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() deviceAddress is null.");
                        deviceAddress = "";
                    }
                }
            }
        }
        // Result text is Succeed or Failed; aMessage carries the detail, such as the WriteState
        // reached.
        ScheduledTaskLog log = new ScheduledTaskLog(
                TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                ScheduledTaskLog.DataType.LLE.toString(),
                ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                "",
                String.valueOf(mConnectWatchClient.getDeviceType()),
                deviceAddress,
                aResult ? "Succeed" : "Failed",
                aMessage,
                this.getClass().getSimpleName()
        );
        casioLibDBHelper.insertScheduledTaskLog(log);
        casioLibDBHelper.deleteOldScheduledTaskLog();
    }

    /**
     * Reads the watch condition first. The transfer is skipped when the watch does not need the
     * data. It fails when the condition read fails or no LLE data of the matching type exists
     * (reason -3). Otherwise the data is sent through the single-item writeData.
     */
    private void writeLLEData(final WriteWatchDataType aCompleteEventDataType) {
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aConditionDataInfo) {
                if (aConditionDataInfo == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() failed load condition data.");
                    insertWriteLLEDataLog(false, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") failed load condition data.");
                    finish(false);
                    return;
                }

                // エフェメリスデータが必要なwatchかチェック
                if (!aConditionDataInfo.isWatchConditionNeedEphemerisData()) {
                    // エフェメリスデータが不要なので転送不要。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() watch condition not need ephemeris data.");
                    // Unlike the CEP path, the event is sent before the log row, but both send
                    // success with reason -1 and no transfer.
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                    insertWriteLLEDataLog(true, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") watch condition not need ephemeris data.");
                    // 処理完了
                    finish(true);
                    return;
                }

                final WriteDataInfo writeDataInfo = new WriteDataInfo();
                // The write type doubles as the item type, so the DRSP category comes from the
                // specific LLE constant, e.g. QZSS_LLE uses category 45.
                writeDataInfo.mDataType = aCompleteEventDataType;
                writeDataInfo.mUpdateProgress = true;

                // LLEデータを取得する。
                writeDataInfo.mData = LLEData.getLLEData(mGattClientService, getLLEDataType(aCompleteEventDataType));
                // getLLEData receives the LLE source type derived from the write type; a null
                // result ends the operation without any BLE traffic.
                if (writeDataInfo.mData == null) {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() write data is null. aCompleteEventDataType=" + aCompleteEventDataType);
                    // Missing LLE data is recorded as CANCEL_ABNORMAL, while the CEP counterpart
                    // records CANCEL_NORMAL; both print Failure.
                    saveLLELogHistory(WriteState.CANCEL_ABNORMAL);
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);
                    insertWriteLLEDataLog(false, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") write data is null.");
                    finish(false);
                    return;
                }
                writeDataInfo.mTotalDataLength = writeDataInfo.mData.length;

                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {
                        saveLLELogHistory(aWriteState);
                        // Only a completed BEIDOU_LLE write stores a transfer time for this device
                        // address; the other LLE types store none.
                        if (aCompleteEventDataType == WriteWatchDataType.BEIDOU_LLE &&
                                aWriteState == WriteState.COMPLETED) {
                            LLEData.setLLEDataTransferTime(mGattClientService, mDevice.getAddress());
                        }

                        insertWriteLLEDataLog(aWriteState == WriteState.COMPLETED,
                                "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") => onWrite() aWriteState=" + aWriteState);
                        // 完了処理
                        finish(aWriteState == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    /**
     * Maps a write type to the LLE source type; any constant other than the four named here,
     * including GPS_LLE, falls to GPS.
     */
    private LLEDataType getLLEDataType(WriteWatchDataType aCompleteEventDataType) {
        LLEDataType lleDataType;
        switch (aCompleteEventDataType) {
            case BEIDOU_LLE:
                lleDataType = LLEDataType.BEIDOU;
                break;
            case GAILIEO_LLE:
                lleDataType = LLEDataType.GALILEO;
                break;
            case GLONASS_LLE:
                lleDataType = LLEDataType.GLONASS;
                break;
            case QZSS_LLE:
                lleDataType = LLEDataType.QZSS;
                break;
            // The default also covers non-LLE types, which never reach this method because only
            // writeLLEData calls it.
            default:
                lleDataType = LLEDataType.GPS;
                break;
        }

        return lleDataType;
    }

    /**
     * Tide Updateデータの転送処理を実行する。
     */
    public void writeTideData(int aTideIndex, byte[] aTideDataValue, IOnFinishListener aCallback) {
        // Without the reset fallback, an unknown port id just reports false to aCallback.
        writeTideData(aTideIndex, aTideDataValue, false, aCallback);
    }

  /**
   * Looks up the port's write payload by id, first among the port-4 and then the port-60 component
   * tide infos, taking the first matching id. The payload is sent as chunks and aTideDataValue is
   * written separately afterwards. Results reach both the writer callback through finish() and
   * aCallback.
   */
  public void writeTideData(int aId, final byte[] aTideDataValue, final boolean aWriteResetTideData, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() portId=" + aId + ", TideDataValue=" + CasioLibUtil.toHexString(aTideDataValue) + ", aWriteResetTideData=" + aWriteResetTideData);
    byte[] fWriteData = null;
    for (Port4ComponentTideInfo aPortInfo : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
      if (aPortInfo.getId() != aId) {
        continue;
      }

      fWriteData = aPortInfo.getWriteData(mGattClientService, mDeviceType);
      break;
    }
    // Port-60 entries are searched only when no port-4 entry matched or the matching one returned
    // a null payload.
    if (fWriteData == null) {
      for (Port60ComponentTideInfo aPortInfo : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
        if (aPortInfo.getId() != aId) {
          continue;
        }

        fWriteData = aPortInfo.getWriteData(mGattClientService, mDeviceType);
        break;
      }
    }

    // The lookup above has already used mDeviceType; this check guards the BLE objects needed
    // below, and its failure goes only to aCallback, not to mCallback.
    if (!checkClassVariable()) {
      aCallback.onFinish(false);
      return;
    }

    if (fWriteData == null) {
      Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() not found port id=" + aId);
      // With aWriteResetTideData, an unknown port still writes aTideDataValue through
      // writeResetTideData, which runs without a token, a thread or a handler.
      if (aWriteResetTideData) {
        writeResetTideData(aTideDataValue, aCallback);
      } else {
        aCallback.onFinish(false);
      }
      return;
    }

    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() post");
    // Copied into a final local so the anonymous task can capture it.
    final byte[] fFWriteData = fWriteData;
    // Tide uses its own token type; no completion data type is set, so finish() sends no
    // transmit-completed event for tide.
    mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE, new ConnectWatchClient.ConnectionProcessTokenTask() {
      @Override
      protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() run");
        mConnectionProcessToken = aToken;

        init();

        writeTideData(fFWriteData, aTideDataValue, new IOnFinishListener() {
          @Override
          public void onFinish(boolean aSuccess) {
            // finish() runs first, so the token is released and mCallback has been told before
            // aCallback sees the result.
            finish(aSuccess);
            aCallback.onFinish(aSuccess);
          }
        });
      }
    });
  }
  /**
   * Sends aDEXDataValue as one unsectored stream under DRSP category 40 with a dedicated token
   * type; as with tide, no completion event is sent and both mCallback and aCallback receive the
   * result.
   */
  public void writeDEXData(final byte[] aDEXDataValue, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() DEXDataValue=" + CasioLibUtil.toHexString(aDEXDataValue));
    if (!checkClassVariable()) {
      aCallback.onFinish(false);
      return;
    }
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() post");
    // Its own token type, WATCH_DATA_WRITER_FOR_DEX, keeps DEX separate from the general writer in
    // the token queue.
    mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_DEX, new ConnectWatchClient.ConnectionProcessTokenTask() {
      @Override
      protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() run");
        mConnectionProcessToken = aToken;

        init();

        writeDexDataSequence(aDEXDataValue, new IOnFinishListener() {
          @Override
          public void onFinish(boolean aSuccess) {
            // Same order as tide: finish() releases the token before aCallback runs.
            finish(aSuccess);
            aCallback.onFinish(aSuccess);
          }
        });
      }
    });
  }

  /**
   * Passes the value to the static reset helper, then writes it as tide data index 2 and waits for
   * the first onWriteTideData callback, reporting GATT_SUCCESS as true. Nothing here times out, so
   * aCallback runs only when that result arrives.
   */
  private void writeResetTideData(final byte[] aTideDataValue, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeResetTideData() tideDataValue=" + CasioLibUtil.toHexString(aTideDataValue));
    RemoteCasioWatchFeaturesService.updateTideDataForResetOnTideSettingsWithoutUnit(aTideDataValue);
    mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
      @Override
      public void onWriteTideData(int aStatus, byte aNotificationId) {
        // The one-shot listener removes itself first, so a later tide write result cannot reach
        // this callback again.
        mWatchFeaturesService.removeListener(this);
        aCallback.onFinish(aStatus == BluetoothGatt.GATT_SUCCESS);
      }
    });
    // Uses the features service directly with no token or handler, unlike the token-scoped tide
    // write.
    mWatchFeaturesService.writeCasioTideData((byte) 2, aTideDataValue);
  }

  /**
   * Ends every token-scoped operation. It sends a failed, no-popup completion with reason -1 only
   * if no completion event went out yet, clears the one-shot flag, quits the handler thread,
   * unregisters both listeners, releases the token and reports to mCallback.
   */
  private void finish(boolean aSuccess) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - finish()");

    // notifyWatchDataTransmitCompleted drops this call when a handler already sent an event, so
    // each operation produces at most one completion event.
    if (mNotifyCompleteEventDataType != null) {
      notifyWatchDataTransmitCompleted(mNotifyCompleteEventDataType, false, false, -1, null);
    }
    // The flag is reset after the fallback, so the guard blocks duplicates within this operation
    // yet allows the next operation's event.
    mNotifyCompleteEvent = false;
    mNotifyCompleteEventDataType = null;

    // After quit, pending messages on the old handler, such as armed timeouts, are discarded, and
    // late BLE callbacks posting to it are not delivered.
    mHandlerThreadLooper.quit();
    mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
    mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

    // The token is released once and cleared, so the next operation starts with no token held.
    if (mConnectionProcessToken != null) {
      mConnectionProcessToken.releaseToken();
      mConnectionProcessToken = null;
    }

    if (mCallback != null) {
      mCallback.onFinish(aSuccess);
    }
  }
  /**
   * Installs a short-lived handler that waits for the condition read result (2) or a failure or
   * timeout (99), then calls aCallback at most once. The callback usually replaces mCurrentHandler
   * with a write handler on the same looper.
   */
  private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData()");

    mCurrentHandler = new Handler(mHandlerThreadLooper) {
      @Override
      public void handleMessage(Message aMsg) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData() handleMessage() aMsg.what=" + aMsg.what);
        // Once closed, a leftover timeout or a duplicate result is ignored.
        if (mClose) {
          return;
        }

        Object aMsgObj = aMsg.obj;

        switch (aMsg.what) {
        // Case 2 is MSG_FINISH_READ_WATCH_CONDITION; a payload that is not a byte[] or is null is
        // turned into the failure path.
        case 2:
          // コンディションデータ取得成功
          byte[] aWatchCondition = null;
          if (aMsgObj instanceof byte[]) {
            aWatchCondition = (byte[])aMsgObj;
          }
          if (aWatchCondition == null) {
            // Reroutes into case 99 on this same handler, so all failures share one exit.
            sendEmptyMessage(99);
            return;
          }

          mCallbackData.setWatchCondition(aWatchCondition);

          // Closed before calling back, so nothing queued later can trigger a second onLoad.
          mClose = true;

          // Battery, temperature and flash status go into the result info created by init().
          mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), null);
          aCallback.onLoad(mCallbackData);
          break;

        case 99:
          // コンディションデータ取得失敗
          mClose = true;
          // Null tells the caller that the condition is unknown; both writeCEPData and
          // writeLLEData then fail the operation.
          aCallback.onLoad(null);
          break;
        }
      }

      private boolean mClose = false;
      private final ConditionDataInfo mCallbackData = new ConditionDataInfo();
    };

    // The handler has to exist before the read is requested, because requestReadWatchCondition
    // arms its timeout on mCurrentHandler.
    requestReadWatchCondition();
  }

    // Setting state of write connection parameter
    private enum WriteConnectionParameterState {
        // Start connection parameter write
        START,
        // End connection parameter write
        END,
        // Failure it by watch request
        FAIL,
    }


    /*************************************************************************
     *  Private functions
     *************************************************************************/
    // Set the specified data to be written to the data structure
    private void writeData(final WriteDataInfo aWriteDataInfo, final WriteWatchDataType aCompleteEventDataType, final IOnWriteCallback aCallback) {
        // Sends one item through the sectored DRSP and Convoy protocol. The chain is: DRSP
        // notifications on (3), Convoy notifications on (5), DRSP command 0, then the start state
        // (57), the current parameters (58/59), the air-data information, the connection
        // parameters (61), the start command (50), and chunks per CRC block and sector. It ends
        // with the all-data confirmation (56), the end command (52), and notifications off (6,
        // then 4).
        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - writeData(). dataType=" + aWriteDataInfo.mDataType + ", completeDataType=" + aCompleteEventDataType + ", writeConvoyDataInterval=50");

        // The result info is started with the item's category and handed to the analytics server,
        // so the server sees the same object the handler later updates.
        mResultInfo.startWriteAirData(aWriteDataInfo.mDataType.getDrspCategories());
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        // Restricts DRSP notices to this item's category; notices for any other category arrive as
        // 99.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        // Message codes: 98 = interrupt normal, 99 = interrupt abnormal
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // WriteData holds no sectors until the current parameters arrive, so chunk requests
            // before that return null.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            // Set by message 93 when the cancel type matches; it is acted on at the next
            // sector-end confirmation (11) and turns a CANCEL_NORMAL result into USER_CANCEL.
            private boolean mCancelRequest = false;
            // Set when the result is reported (4 or the third 99); afterwards every message and
            // every delayed runnable does nothing.
            private boolean mClose = false;

            private WriteState mWriteState = WriteState.WRITING;
            // True between a restart-sector command (54) and the completion of its DRSP write
            // (10); chunk completions (18) arriving in between send nothing.
            private boolean mWaitWriteConvoyForRestartTransaction = false;
            // Counts abnormal interrupts for this item and is never reset, so the third one ends
            // the sequence even if transfers succeeded in between.
            private int mInterruptAbnormalCount = 0;

            // Set the state of write connection parameter
            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            @Override
            public void handleMessage(Message msg) {
                // Late messages after the result was reported are dropped here.
                if (mClose) {
                    return;
                }

                final Object msgObj = msg.obj;

                final int what = msg.what;
                // 3 means DRSP notifications are on, so Convoy notifications are enabled next
                // (completion 5). Completion 5 then writes DRSP command 0 with a 5 s timeout. 6
                // disables DRSP notifications and 8 (abort written) disables Convoy notifications.
                if (what == 3) {
                    requestWriteConvoyCcc(true);
                } else if (what == 4) {
                    // 4 means DRSP notifications are off, the final step of the normal and
                    // interrupted paths; the outcome is reported only here, except for the third
                    // abnormal interrupt.
                    mClose = true;

                    WriteState tempWriteState = mWriteState;

                    // On completion progress jumps to 100; otherwise the clamped percentage of
                    // finished sectors is sent with canceled set to true.
                    if (aWriteDataInfo.mUpdateProgress) {
                        if (tempWriteState == WriteState.COMPLETED) {
                            // Completed
                            notifyWatchDataProgress(aWriteDataInfo.mDataType, 100, false);
                        } else {
                            // Interrupted
                            notifyWatchDataProgress(aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }
                    }

                    // A timeout or watch-side normal stop becomes USER_CANCEL only if the user
                    // asked to cancel.
                    if (tempWriteState == WriteState.CANCEL_NORMAL) {
                        if (mCancelRequest) {
                            tempWriteState = WriteState.USER_CANCEL;
                        }
                    }

                    // Transfer completed notification.
                    if (tempWriteState == WriteState.COMPLETED) {
                        // Transfer successful.
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() success");
                        // Reason 0 means success; -1 means failure with a popup; -2 means user
                        // cancel without a popup. CANCEL_NORMAL without a user request sends
                        // nothing here, leaving the event to an earlier start-state notice or to
                        // finish()'s fallback.
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, 0, null);
                    } else if (tempWriteState == WriteState.CANCEL_ABNORMAL) {
                        // Transmission failed.
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, -1, null);
                    } else if (tempWriteState == WriteState.USER_CANCEL) {
                        // Cancel transmission (By User request)
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -2, null);
                    }

                    // USER_CANCEL and CANCEL_NORMAL both count as USER_STOP. CANCEL_ABNORMAL
                    // leaves the sequence result untouched, e.g. ABORT if a fail notice set it.
                    if (tempWriteState == WriteState.COMPLETED) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    } else if (tempWriteState == WriteState.USER_CANCEL) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                    } else if (tempWriteState == WriteState.CANCEL_NORMAL) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                    }
                    mResultInfo.finishWriteAirData();

                    // close writer
                    aCallback.onWrite(tempWriteState);
                } else if (what == 5) {
                    // Execute sending of data to get current information
                    requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories());

                    // Set interrupt timeout
                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                } else if (what == 6) {
                    // Notification permission setting
                    requestWriteDataRequestSPCcc(false);
                } else if (what == 8) {
                    // Notification permission setting
                    requestWriteConvoyCcc(false);
                } else if (what == 93) {
                    // Canceled from user request
                    final WatchDataManager.WatchDataType cancelType = (msgObj instanceof WatchDataManager.WatchDataType)
                            ? (WatchDataManager.WatchDataType) msgObj : null;
                    // Only a cancel for this item's global type counts; a null or different type
                    // is ignored.
                    if (aWriteDataInfo.mDataType.getGlobalType() == cancelType) {
                        mCancelRequest = true;
                    }
                } else if (what == 98) {
                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt normal.");

                    // 98 is a normal interrupt, from a timeout or a requested stop. The state
                    // becomes CANCEL_NORMAL and a fail-reason Convoy write follows. Its completion
                    // (16) sets FAIL, and the DRSP abort is written once a later
                    // connection-parameter write completes (17).
                    mWriteState = WriteState.CANCEL_NORMAL;

                    final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true);
                    requestWriteConvoy(convoyData);
                } else if (what == 99) {
                    // 99 covers timeouts, failed GATT writes, unexpected notices and bad data. The
                    // first two attempts write a fail-reason Convoy; the third reports
                    // CANCEL_ABNORMAL at once, without turning notifications off.
                    ++mInterruptAbnormalCount;
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);

                    if (mInterruptAbnormalCount >= 3) {
                        mClose = true;

                        // error
                        mResultInfo.finishWriteAirData();

                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                    } else {
                        // When interrupting twice or more in succession
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            // The sleep blocks this handler thread, so every message and runnable
                            // of the writer waits the 3 s as well.
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;

                        final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false);
                        requestWriteConvoy(convoyData);
                    }
                } else {
                    switch (what) {
                        // 10 means the restart-sector DRSP write finished: the wait flag is
                        // cleared and the sector is sent again from its first block.
                        // onRestartSector had set the block index to -1, so onRestartTransaction
                        // moves it to 0.
                        case 10:
                        {
                            mWaitWriteConvoyForRestartTransaction = false;

                            // restart sector
                            mWriteData.onRestartTransaction();

                            // Get data in MTU size from the position of the current offset
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart sector data is null.");
                                sendEmptyMessage(99);
                                break;
                            } else {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart sector data for no notification.");
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // 11 means the sector-end confirmation write finished. A pending user
                        // cancel becomes a normal interrupt. Otherwise the next sector starts at
                        // block 0, because onSectorEnd left the index at -1. With no sectors left,
                        // the handler waits 5 s for the all-data confirmation.
                        case 11:
                        {
                            removeMessages(98);

                            if (mCancelRequest) {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() Canceled from user request.");
                                sendEmptyMessage(98);
                                break;
                            }

                            // hasSectorData is checked after onSectorEnd removed the finished
                            // sector, so true means another sector is waiting.
                            if (mWriteData.hasSectorData()) {
                                // restart sector
                                mWriteData.onRestartTransaction();

                                // Get data in MTU size from the position of the current offset
                                final byte[] writeData = mWriteData.getWriteDataInMtu();
                                if (writeData == null) {
                                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data is null.");
                                    sendEmptyMessage(99);
                                    break;
                                } else {
                                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data for no notification.");
                                }

                                final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                                requestWriteConvoy(convoyData);
                            } else {
                                // Start timeout.
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            }
                            break;
                        }
                        // The sector-fail DRSP write only stops the timeout; nothing further is
                        // sent from here.
                        case 12:
                        {
                            // write current information result
                            removeMessages(98);

                            break;
                        }
                        case 13:
                        {
                            // set notification result
                            removeMessages(98);

                            break;
                        }
                        // 15 means the air-data information write finished. The state moves to
                        // START unless a fail notice already set FAIL, so the next
                        // connection-parameter notice writes the transfer parameters.
                        case 15:
                        {
                            if (mWriteConnectionParameterState != WriteConnectionParameterState.FAIL) {
                                mWriteConnectionParameterState = WriteConnectionParameterState.START;
                            }
                            break;
                        }
                        case 16:
                        {
                            mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                            break;
                        }
                        // 17 means a connection-parameter write finished. START and END keep
                        // waiting for the watch, while FAIL writes DRSP command 3 (abort). A null
                        // state means no air-data information was written first, so it is treated
                        // as an abnormal interrupt.
                        case 17:
                        {
                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);

                            if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                                break;
                            }
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.END) {
                                break;
                            }
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
                                requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                                break;
                            }

                            Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(99);
                            break;
                        }
                        // 18 means a Convoy air-data chunk finished. The next MTU chunk of the
                        // current block is sent after 50 ms; when the block is exhausted the next
                        // CRC block of the sector starts. When the sector has no blocks left, the
                        // handler waits up to 30 s for the sector-end notice.
                        case 18:
                        {
                            if (mWaitWriteConvoyForRestartTransaction) {
                                // Now stopping to write Convoy for the restart transaction.
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                                break;
                            }

                            // A null chunk means every chunk of the current CRC block has been
                            // written.
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                // write current block
                                mWriteData.onRestartTransaction();

                                // Get data in MTU size from the position of the current offset
                                final byte[] writeDataForStartTransaction = mWriteData.getWriteDataInMtu();
                                if (writeDataForStartTransaction != null) {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mClose) {
                                                return;
                                            }

                                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart transaction for no notification.");

                                            // It writes only the number of MTU required for restart transaction.
                                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataForStartTransaction);
                                            requestWriteConvoy(convoyData);
                                        }
                                    };
                                    postDelayed(runnable, 50L);
                                } else {
                                    // Start timeout.
                                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                }
                            } else {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }

                                        final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                                        requestWriteConvoy(convoyData);
                                    }
                                };
                                postDelayed(runnable, 50L);
                            }
                            break;
                        }
                        // 57 is the start-state notice and must be kind 0. State 0 means accepted,
                        // so the handler waits 5 s for the current parameters. Any other state
                        // stops normally, first reporting a failed popup completion with the start
                        // reason when that reason is 1 or 2.
                        case 57:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid start state data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            // A notice with a different kind is treated as malformed rather than
                            // ignored.
                            if (convoyData.getKindOfData() != 0) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid start state data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            mResultInfo.setStartStateReason(convoyData.getStartReason());

                            if (convoyData.getStartState() == 0) {
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                                break;
                            }

                            final byte status = convoyData.getStartReason();
                            if ((status == 1) || (status == 2)) {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted()");

                                notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, status, null);
                            }
                            sendEmptyMessage(98);
                            break;
                        }
                        // 58/59 carry the current parameters. Kind 2 uses the fixed 256-byte CRC
                        // block, while kind 6 also supplies its own block size. The MTU may be
                        // reduced by getSmallMtuSizeIfNeed before WriteData subtracts 4 and builds
                        // the remaining sectors.
                        case 58:
                        case 59:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            if (((convoyData.getKindOfData() == 2) || (convoyData.getKindOfData() == 6)) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;

                            } else if ((convoyData.getCurrentParameterMtuSize() <= 0) || (convoyData.getCurrentParameterDataSizeOf1Sector() < 0L) || (convoyData.getCurrentParameterOffsetSector() < 0L)) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSize() + ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector() + ", offsetSector=" + convoyData.getCurrentParameterOffsetSector() + ", areaNumber=" + (int) convoyData.getCurrentParameterAreaNumber());

                            // The possibly reduced MTU is also what the result info records, so
                            // analytics show the size actually used.
                            final int convoyMtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSize());
                            mResultInfo.setMtuSize(convoyMtuSize);

                            if (convoyData.getKindOfData() == 2) {
                                mWriteData.setCurrentParameter(convoyMtuSize, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector());
                            } else {
                                mWriteData.setCurrentParameter2(convoyMtuSize, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector(), convoyData.getCurrentParameter2DataSizeForCrcCalc());
                            }

                            // Get the current total size and remaining size for send air data
                            final long totalDataSize = aWriteDataInfo.mTotalDataLength;
                            // Sector size times sector offset is what the watch already holds. For
                            // example, a 10000-byte payload with 2048-byte sectors at offset 3
                            // gives 6144 held and 3856 left; zero or less left is an abnormal
                            // interrupt.
                            long currentDataSize = (convoyData.getCurrentParameterDataSizeOf1Sector() * convoyData.getCurrentParameterOffsetSector());
                            long writeDataSize = aWriteDataInfo.mTotalDataLength - currentDataSize;

                            if (writeDataSize <= 0L) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                                sendEmptyMessage(99);
                                break;
                            }

                            // Start transmission of data to be converted
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(totalDataSize, writeDataSize, aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2, aWriteDataInfo.mDataType.getTimeoutMinute()));

                            // Start timeout.
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        // 60 is a fail-reason notice from the watch. It only marks CANCEL_ABNORMAL
                        // and FAIL, recording ABORT for kind 3 with the no-issue flag; the abort
                        // follows when the next connection-parameter write completes (17).
                        case 60:
                        {
                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData)
                                    && (((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).getKindOfData() == 3)
                                    && ((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }

                            // Set output state for timeout
                            mWriteState = WriteState.CANCEL_ABNORMAL;

                            mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                            break;
                        }
                        // 61 is a connection-parameter notice (kind 4). In START the transfer
                        // parameters are written for the data phase. Otherwise the end-of-transfer
                        // parameters are written, chosen by device type and, for other devices, by
                        // mOnConfiguration.
                        case 61:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if (((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) || (((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).getKindOfData() != 4)) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid connection parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            // At start of the connection parameter reading for write
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                                RemoteCasioWatchFeaturesService.ConvoyData newConvoyData =
                                        RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000);
                                requestWriteConvoy(newConvoyData);

                                break;
                            }

                            // Reset connection parameter at end of data writing
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyNewData;
                            // Part-time-link devices always get their own fixed finish values,
                            // whatever mOnConfiguration says.
                            if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                                // Update the connection interval
                                convoyNewData =
                                        RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(
                                                380, 400, 15000);
                            } else {
                                // In configuration mode the watch's received notice bytes are
                                // written back unchanged instead of the fixed finish values.
                                if (mOnConfiguration) {
                                    // Execute connection parameter recovery
                                    convoyNewData = convoyData;
                                } else {
                                    // update connection interval
                                    convoyNewData =
                                            RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(
                                                    90, 100, 6000);
                                }
                            }

                            requestWriteConvoy(convoyNewData);

                            break;
                        }
                        // 56 is the all-data confirmation. WriteData must have no sector left
                        // after closing the one in progress; then the state becomes END and DRSP
                        // command 9 is written, so the next connection-parameter notice writes the
                        // finish values.
                        case 56:
                        {
                            removeMessages(98);

                            // confirmation
                            boolean confirmationResult = mWriteData.onConfirmationAllData();
                            if (confirmationResult) {
                                // success to confirmation.
                                mWriteConnectionParameterState = WriteConnectionParameterState.END;

                                requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.mDrspCategories);
                            } else {
                                // failed to confirmation.
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                                sendEmptyMessage(99);
                            }
                            break;
                        }
                        // 51 is a restart-transaction command: the block index moves one forward
                        // within the current sector, and the first chunk of that block is sent.
                        case 51:
                        {
                            mWaitWriteConvoyForRestartTransaction = false;

                            // restart transaction
                            mWriteData.onRestartTransaction();

                            // Get data in MTU size from the position of the current offset
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartTransaction data is null.");

                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData
                                    .createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // 50 is the start-transaction command: sending begins at block 0 of the
                        // first remaining sector, and message 18 drives the remaining chunks.
                        case 50:
                        // Execution permission of data transaction
                        {
                            mWriteData.onStartTransaction();

                            // write data
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onStartTransaction data is null.");

                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // 52 is the end-transaction command and the only way to reach COMPLETED;
                        // disabling Convoy notifications then leads through 6 and 4 to the result.
                        case 52:
                        {
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                            break;
                        }
                        // 55 is a sector-end command. onSectorEnd succeeds only when every block
                        // of the sector was sent or the block index is past its end. Success
                        // answers DRSP 7 and updates progress; failure answers 8 and keeps the
                        // sector.
                        case 55:
                        {
                            // Stop the interrupt timer for error corresponding check
                            removeMessages(98);

                            // send next sector
                            boolean result = mWriteData.onSectorEnd();
                            byte ssub;
                            if (result) {
                                ssub = 7;
                            } else {
                                ssub = 8;
                            }

                            requestWriteDataRequestSP(ssub, aWriteDataInfo.mDataType.mDrspCategories);

                            // Update progress notification.
                            if (result && aWriteDataInfo.mUpdateProgress) {
                                notifyWatchDataProgress(aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                            break;
                        }
                        // 53 requests the same data again: the current block is resent from its
                        // first chunk, at most once per block, and a second request is an abnormal
                        // interrupt.
                        case 53:
                        // Request for same data
                        {
                            // send same sector
                            boolean result = mWriteData.onRequestForSameData();
                            if (result == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // 54 is a restart-sector command, allowed once per sector. Chunk writes
                        // pause, and after 1 s DRSP command 6 is written; its completion (10)
                        // resends the sector from its first block.
                        case 54:
                        // restart sector
                        {
                            // Count up restart sector
                            mResultInfo.incrementRestartSectorCount();

                            boolean moveResult = mWriteData.onRestartSector();
                            if (moveResult == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartSector is not allow.");
                                sendEmptyMessage(99);
                                break;
                            }

                            // Set before the delayed write, so chunk completions still in flight
                            // do not send data from the reset position.
                            mWaitWriteConvoyForRestartTransaction = true;

                            // start transmit after a delay
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }

                                    requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            };
                            // The runnable checks mClose, because the sequence may have ended
                            // during the 1 s delay.
                            postDelayed(runnable, 1000);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };

        // Enabling DRSP notifications starts the chain; mCurrentHandler has to be the new handler
        // already, because the request arms its timeout there.
        requestWriteDataRequestSPCcc(true);
    }	

	/** DRSP request parameter */
	private static class DataRequestSPData {
		/**
		 * Carries a DRSP notice's command and category to the handler; the list-based writeData
		 * compares the category to tell the session's start category from the current item's.
		 */
		private final byte mCommands;
		private final byte mCategories;

		public DataRequestSPData(byte commands, byte categories) {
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

	/**
	 * Writes several items in one DRSP session opened under startDrspCategories. Each item is
	 * opened with command 0 in its own category, sent sector by sector like the single-item
	 * version, and closed by the watch's end command. After the last item, command 4 under the
	 * start category ends the session, and sendCompletedEvent decides whether success is announced
	 * here.
	 */
	private void writeData(byte startDrspCategories, List<WriteDataInfo> writeDataInfo, boolean sendCompletedEvent, IOnWriteCallback callback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeConvoyDataInterval=50");
		for (WriteDataInfo info : writeDataInfo) {
			Log.d(Log.Tag.BLUETOOTH, "    write data type=" + info.mDataType);
		}

		// 分析データのセットアップ
		mResultInfo.startWriteAirData(startDrspCategories);
		// -1 turns category filtering off, so notices for the start category and for each item's
		// category all reach the handler.
		mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) -1);
		mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			// Index into writeDataInfo of the item being sent; it only moves forward, in
			// nextWriteDataInfo.
			private int mWriteDataInfoIndex = 0;
			// Rebuilt for each item when the session's start is answered or the previous item
			// ends; it stays null until then.
			private WriteData mWriteData = null;
			private boolean mCancelRequest = false;
			private boolean mClose = false;
			private WriteState mWriteState = WriteState.WRITING;
			private boolean mWaitWriteConvoyForRestartTransaction = false;
			private int mInterruptAbnormalCount = 0;
			private WriteConnectionParameterState mWriteConnectionParameterState = null;
			// The last item that reported progress; only if one did does case 4 send progress and
			// completion events.
			private WriteWatchDataType mLastUpdateProgresDataType = null;

			// Returns null once the index has passed the last item, which the callers treat as an
			// abnormal interrupt.
			private WriteDataInfo getWriteDataInfo() {
				if (mWriteDataInfoIndex < writeDataInfo.size()) {
					return writeDataInfo.get(mWriteDataInfoIndex);
				}
				return null;
			}

			// Advances and returns whether another item remains; for a two-item list the second
			// call returns false.
			private boolean nextWriteDataInfo() {
				mWriteDataInfoIndex++;
				return mWriteDataInfoIndex < writeDataInfo.size();
			}

			@Override
			public void handleMessage(final Message msg) {
				if (mClose) {
					return;
				}

				Object obj = msg.obj;
				switch (msg.what) {
					case 3: {
						//Convoy CCC有効化要求
						requestWriteConvoyCcc(true);
						break;
					}

					// 4 means DRSP notifications are off and the result is final. Events go out
					// only for the last progress item, and with sendCompletedEvent false a success
					// stays silent, leaving it to the caller.
					case 4: {
						//完了

						//写込結果通知
						mClose = true;

						WriteState resultState = mWriteState;
						// As in the single-item writer, a normal stop becomes USER_CANCEL only
						// after a cancel request.
						if (resultState == WriteState.CANCEL_NORMAL && mCancelRequest) {
							resultState = WriteState.USER_CANCEL;
						}

						// For a course list this is COURSE once its information write or a sector
						// end reported progress.
						if (mLastUpdateProgresDataType != null) {
							if (resultState == WriteState.COMPLETED) {
								notifyWatchDataProgress(mLastUpdateProgresDataType, 100, false);
							} else {
								notifyWatchDataProgress(mLastUpdateProgresDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
							}

							if (resultState == WriteState.COMPLETED) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success. call=" + sendCompletedEvent);
								// Failure and user-cancel events are sent regardless of
								// sendCompletedEvent; only the success event depends on it.
								if (sendCompletedEvent) {
									notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, true, true, 0x00, null);
								}
							} else if (resultState == WriteState.CANCEL_ABNORMAL) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
								notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, true, -1, null);
							} else if (resultState == WriteState.USER_CANCEL) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
								notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, false, -2, null);
							}
						}

						// 分析データのセットアップ
						if (resultState == WriteState.COMPLETED) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						} else if (resultState == WriteState.USER_CANCEL) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
						} else if (resultState == WriteState.CANCEL_NORMAL) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
						}
						mResultInfo.finishWriteAirData();

						//完了
						callback.onWrite(resultState);
						break;
					}

					case 5: {
						//DRSP要求 (開始)
						requestWriteDataRequestSP((byte) 0x00, startDrspCategories);

						//開始タイムアウト
						sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
						break;
					}

					case 6: {
						//DRSP CCC無効化要求
						requestWriteDataRequestSPCcc(false);
						break;
					}

					case 8: {
						//Convoy CCC無効化要求
						requestWriteConvoyCcc(false);
						break;
					}

					// Any cancel type counts here, unlike the single-item writer; it takes effect
					// at the next sector-end confirmation (11).
					case 93: {
						//転送キャンセル
						mCancelRequest = true;
						break;
					}

					// A fail notice marks CANCEL_ABNORMAL and FAIL; ABORT is recorded only for
					// kind 3 with the no-issue flag.
					case 60: {
						//転送中断

						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							RemoteCasioWatchFeaturesService.ConvoyData data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;

							if ((data != null) && (data.getKindOfData() == 3) && (data.isFailReasonNoIssue())) {
								// 分析データのセットアップ
								mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
							}
						}

						//転送中断異常
						mWriteState = WriteState.CANCEL_ABNORMAL;
						//失敗
						mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
						break;
					}

					// Unlike the single-item version, the finish parameters here are always the
					// same fixed values, whatever the device type or mOnConfiguration.
					case 61: {
						//接続パラメータ受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (data != null && data.getKindOfData() == 0x04) {
							if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
							} else {
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					// Resends the current sector from block 0 after a restart-sector DRSP write;
					// the block index is -1 at this point.
					case 10: {
						//処理再開 (転送リトライ)
						mWaitWriteConvoyForRestartTransaction = false;
						mWriteData.onRestartTransaction();
						byte[] data = mWriteData.getWriteDataInMtu();
						if (data == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
							sendEmptyMessage(99);
						} else {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
							//Wait Convoy要求
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
						}
						break;
					}

					// After the sector-end confirmation write, a pending cancel becomes a normal
					// interrupt; otherwise the next sector starts, or the handler waits 5 s when
					// none is left.
					case 11: {
						//次のデータを書込
						removeMessages(98);
						if (mCancelRequest) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
							//ユーザーキャンセルの場合
							sendEmptyMessage(98);
						} else if (mWriteData.hasSectorData()) {
							//処理再開 (次のセクタ転送)
							mWriteData.onRestartTransaction();
							byte[] data = mWriteData.getWriteDataInMtu();
							if (data == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
								sendEmptyMessage(99);
							} else {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
								//Wait Convoy要求
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
							}
						} else {
							//次のセクタを待つタイムアウトを設定
							sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
						}
						break;
					}

					// The sector-fail and all-data confirmation writes only clear the timeout.
					case 12:
					case 13: {
						//キャンセルタイマーを解除
						removeMessages(98);
						break;
					}

					// The information write finished, so the state is START, and the current
					// item's progress is announced if it reports progress; at this point nothing
					// is finished, so it reports 0.
					case 15: {
						//接続パラメータ書込開始
						mWriteConnectionParameterState = WriteConnectionParameterState.START;
						WriteDataInfo info = getWriteDataInfo();
						if (info != null && info.mUpdateProgress) {
							mLastUpdateProgresDataType = info.mDataType;
							notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
						}
						break;
					}

					case 16: {
						//接続パラメータ書込失敗
						mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
						break;
					}

					// 50 is a start command. For the start category the current item is opened: a
					// new WriteData, DRSP 0 in the item's category and a 5 s timeout. For the
					// item's own category its first sector starts sending; any other category is
					// abnormal.
					case 50: {
						//処理開始

						DataRequestSPData data = null;
						if (obj instanceof DataRequestSPData) {
							data = (DataRequestSPData) obj;
						}

						if (data != null) {
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								// The first start notice names the session's start category; the
								// second names the item category after its DRSP 0 was accepted.
								if (data.getCategories() == startDrspCategories) {
									mWriteData = new WriteData(info.mData);
									//DRSP要求
									requestWriteDataRequestSP((byte) 0x00, info.mDataType.mDrspCategories);

									//開始タイムアウト
									sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
								} else if (data.getCategories() == info.mDataType.getDrspCategories()) {
									mWriteData.onStartTransaction();
									//Wait Convoy要求
									byte[] sendData = mWriteData.getWriteDataInMtu();
									if (sendData == null) {
										Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
										sendEmptyMessage(99);
									} else {
										requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(sendData));
									}
								} else {
									Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction mismatch data request sp categories.");
									sendEmptyMessage(99);
								}
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction write data is null.");
								sendEmptyMessage(99);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 51: {
						//途中再開
						mWaitWriteConvoyForRestartTransaction = false;
						mWriteData.onRestartTransaction();
						byte[] data = mWriteData.getWriteDataInMtu();
						if (data == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
							sendEmptyMessage(99);
						} else {
							//Wait Convoy要求
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
						}
						break;
					}

					// 52 is an end command. For an item category the handler moves to the next
					// item or, after the last, marks COMPLETED and END and closes the session with
					// command 4 in the start category. The end notice for the start category
					// itself disables Convoy notifications.
					case 52: {
						//処理終了

						DataRequestSPData data = null;
						if (obj instanceof DataRequestSPData) {
							data = (DataRequestSPData) obj;
						}

						if (data != null) {
							if (data.getCategories() != startDrspCategories) {
								// For a four-item course list, the fourth end notice finds no next
								// item and closes the session.
								if (!nextWriteDataInfo()) {
									//全データの書込完了
									mWriteState = WriteState.COMPLETED;
									mWriteConnectionParameterState = WriteConnectionParameterState.END;
									requestWriteDataRequestSP((byte) 0x04, startDrspCategories);
								} else {
									WriteDataInfo info = getWriteDataInfo();
									if (info == null) {
										Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onEndTransaction write data is null.");
										sendEmptyMessage(99);
									} else {
										//次のデータの書込開始
										mWriteData = new WriteData(info.mData);
										requestWriteDataRequestSP((byte) 0x00, info.mDataType.mDrspCategories);
									}
								}
							} else {
								//Convoy CCC無効化要求
								requestWriteConvoyCcc(false);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					// A same-data request resends the current block from its first chunk, at most
					// once per block.
					case 53: {
						//処理再開 (同一データの送信要求)
						if (mWriteData.onRequestForSameData()) {
							byte[] data = mWriteData.getWriteDataInMtu();
							if (data == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
								sendEmptyMessage(99);
							} else {
								//Wait Convoy要求
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
							sendEmptyMessage(99);
						}
						break;
					}

					// A restart-sector command is allowed once per sector; after 1 s DRSP 6 is
					// written for the current item's category.
					case 54: {
						mResultInfo.incrementRestartSectorCount(); // 分析データのセットアップ

						//セクタ転送
						if (mWriteData.onRestartSector()) {
							//処理再開 (セクタ転送)
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								mWaitWriteConvoyForRestartTransaction = true;
								postDelayed(new Runnable() {
									@Override
									public void run() {
										if (mClose) {
											return;
										}
										//DRSP要求
										requestWriteDataRequestSP((byte) 0x06, info.mDataType.mDrspCategories);
									}
								}, 1000);
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector write data is null.");
								sendEmptyMessage(99);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
							sendEmptyMessage(99);
						}
						break;
					}

					// A sector-end command answers DRSP 7 when the sector could be closed and 8
					// otherwise, and reports progress only on success.
					case 55: {
						//処理再開 (次のセクタあるいは、CRC値の送信)
						//キャンセルタイマーを解除
						removeMessages(98);
						//処理に進む
						boolean hasNext = mWriteData.onSectorEnd();

						WriteDataInfo info = getWriteDataInfo();
						if (info != null) {
							//DRSP要求
							requestWriteDataRequestSP((byte) (hasNext ? 0x07 : 0x08), info.mDataType.mDrspCategories);

							if (hasNext && info.mUpdateProgress) {
								mLastUpdateProgresDataType = info.mDataType;
								notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartEnd write data is null.");
							sendEmptyMessage(99);
						}
						break;
					}

					// The all-data confirmation must leave no sector, and DRSP 9 goes out in the
					// current item's category.
					case 56: {
						//CRC確認完了通知
						removeMessages(98);

						boolean result = mWriteData.onConfirmationAllData();
						if (result) {
							//処理に進む
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								//DRSP要求
								requestWriteDataRequestSP((byte) 0x09, info.mDataType.mDrspCategories);
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData write data is null.");
								sendEmptyMessage(99);
								break;
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
							sendEmptyMessage(99);
						}
						break;
					}

					// Start state 0 sets START here already, before the air-data information
					// write; other states stop normally after reporting reasons 1 and 2.
					case 57: {
						//開始状態受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (data != null && data.getKindOfData() == 0x00) {
							mResultInfo.setStartStateReason(data.getStartReason()); // 分析データのセットアップ
							// Message 98 is re-armed for 5 s while the watch prepares its current
							// parameters.
							if (data.getStartState() == 0x00) {
								mWriteConnectionParameterState = WriteConnectionParameterState.START;

								//タイムアウト再設定
								sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
							} else {
								final byte startReason = data.getStartReason();
								if (startReason == 1 || startReason == 2) {
									Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
									WriteDataInfo info = getWriteDataInfo();
									notifyWatchDataTransmitCompleted(info != null ? info.mDataType : null, false, true, startReason, null);
								}

								//キャンセル処理
								sendEmptyMessage(98);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
							sendEmptyMessage(99);
						}
						break;
					}

					// Only kind 2 is accepted (there is no case 59), so the CRC block size is
					// always 256 bytes. After the information write only requestWriteConvoy's 10 s
					// result timeout is armed.
					case 58: {
						//現在パラメータ受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (data != null && data.getKindOfData() == 0x02
								&& data.getCurrentParameterMtuSize() > 0
								&& data.getCurrentParameterDataSizeOf1Sector() >= 0
								&& data.getCurrentParameterOffsetSector() >= 0) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + data.getCurrentParameterMtuSize()
									+ ", dataSizeOf1Sector=" + data.getCurrentParameterDataSizeOf1Sector()
									+ ", offsetSector=" + data.getCurrentParameterOffsetSector()
									+ ", areaNumber=" + data.getCurrentParameterAreaNumber());
							WriteDataInfo info = getWriteDataInfo();
							if (info == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. write data is null.");
								sendEmptyMessage(99);
								break;
							}

							// The MTU may be reduced before WriteData subtracts 4 for the chunk
							// size.
							int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(data.getCurrentParameterMtuSize());
							mResultInfo.setMtuSize(mtuSize); // 分析データのセットアップ
							mWriteData.setCurrentParameter(mtuSize, data.getCurrentParameterDataSizeOf1Sector(), data.getCurrentParameterOffsetSector());

							//送信済みセクタ分を除いた残りのデータサイズ
							long offsetDataSize = data.getCurrentParameterDataSizeOf1Sector() * data.getCurrentParameterOffsetSector();
							long writeDataSize = info.mTotalDataLength - offsetDataSize;
							if (writeDataSize <= 0) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
								sendEmptyMessage(99);
								break;
							}

							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(info.mTotalDataLength,
									writeDataSize, info.mAcceptor1, info.mAcceptor2, info.mDataType.getTimeoutMinute()));
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					// The same chunk pacing as the single-item version: 50 ms between chunks, the
					// next block when one is exhausted, and a 30 s wait for sector end when the
					// sector is done.
					case 18: {
						//Wait Convoy要求
						if (mWaitWriteConvoyForRestartTransaction) {
							//セクタ転送の再開待ち
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
						} else {
							final byte[] writeData = mWriteData.getWriteDataInMtu();
							if (writeData != null) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!mClose) {
											requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
										}
									}
								}, 50L);
							} else {
								//送信データが無い場合はトランザクションを再開する
								mWriteData.onRestartTransaction();
								final byte[] data = mWriteData.getWriteDataInMtu();
								if (data != null) {
									postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!mClose) {
												Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
												requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
											}
										}
									}, 50L);
								} else {
									//キャンセルタイマーを設定
									sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
								}
							}
						}
						break;
					}

					// START and END continue waiting for the watch, FAIL writes the abort in the
					// start category, and a missing state is abnormal.
					case 17: {
						//接続パラメータ再設定完了
						Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
						if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
							//そのまま続行
						} else if (mWriteConnectionParameterState == WriteConnectionParameterState.END) {
							//そのまま続行
						} else if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
							//DRSP要求
							requestWriteDataRequestSP((byte) 0x03, startDrspCategories);
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
							sendEmptyMessage(99);
						}
						break;
					}

					// A normal interrupt writes a fail-reason Convoy; the abort follows through
					// the connection-parameter exchange (16, 61, 17).
					case 98: {
						//転送中断正常
						Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
						mWriteState = WriteState.CANCEL_NORMAL;
						//転送中止
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
						break;
					}

					// Up to three abnormal interrupts per session in total, not per item; the
					// third reports CANCEL_ABNORMAL immediately.
					case 99: {
						//転送中断異常
						mInterruptAbnormalCount++;
						Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
						if (mInterruptAbnormalCount >= 3) {
							//終了処理
							mClose = true;

							//写込結果通知
							mResultInfo.finishWriteAirData(); // 分析データのセットアップ
							callback.onWrite(WriteState.CANCEL_ABNORMAL);
						} else {
							if (mWriteState == WriteState.CANCEL_ABNORMAL) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
								SystemClock.sleep(3000);
							}
							mWriteState = WriteState.CANCEL_ABNORMAL;
							//転送中止
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
						}
						break;
					}
				}
			}
		};

		//処理実行 (DRSP CCC有効化要求)
		requestWriteDataRequestSPCcc(true);
	}

    /**
     * Sends one payload as plain MTU chunks with no sectors or CRC. DRSP command 0 carries the
     * total length, chunks follow 50 ms apart after the current parameters arrive, and the watch's
     * end command is answered with command 4 only when every byte was sent.
     */
    private void writeDataSimple(final WriteWatchDataType aWriteType, final byte[] aWriteData, final IOnFinishListener aCallback) {
        final byte drspCategories = aWriteType.getDrspCategories();
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeType=" + aWriteType + ", writeConvoyDataInterval=50");
        // Notices for other categories become 99 and count as abnormal interrupts.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(drspCategories);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) return;

                Object msgObj = msg.obj;
                switch (msg.what) {
                    case 3:
                        requestWriteConvoyCcc(true);
                        break;
                    // CANCEL_ABNORMAL sends no event here; finish() supplies the failed fallback
                    // event.
                    case 4:
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            notifyWatchDataTransmitCompleted(aWriteType, true, true, 0, null);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            notifyWatchDataTransmitCompleted(aWriteType, false, true, -1, null);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onFinish(mWriteState == WriteState.COMPLETED);
                        break;
                    case 5:
                        // A null payload is announced with length 0; WriteDataSimple then has
                        // nothing to send, so the first chunk request becomes an abnormal
                        // interrupt.
                        requestWriteDataRequestSP((byte) 0, drspCategories, (aWriteData == null) ? 0 : aWriteData.length);
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case 6:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case 8:
                        requestWriteConvoyCcc(false);
                        break;
                    // 9 means the DRSP end command (4) was written: the write is COMPLETED and
                    // notifications are turned off.
                    case 9:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    // Chunk completions pace the stream: each finished chunk schedules the next
                    // one after 50 ms, until none is left.
                    case 18: {
                        // Send the next chunk after a short interval; wait for the watch once all is sent
                        final byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                        if (writeDataInMtu != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                                    }
                                }
                            }, 50L);
                        } else {
                            // After the last chunk the watch gets up to 70 s to answer with its
                            // end command before a normal interrupt.
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                        }
                        break;
                    }
                    // The end command is accepted only if every byte was sent; otherwise the
                    // handler stops normally.
                    case 52:
                        removeMessages(98);
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, drspCategories);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(98);
                        }
                        break;
                    // Start state 0 waits 5 s for the current parameters; any other state stops
                    // normally, and no reason-specific event is sent here.
                    case 57: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        if (convoyData != null && convoyData.getKindOfData() == 0) {
                            mResultInfo.setStartStateReason(convoyData.getStartReason());
                            if (convoyData.getStartState() == 0) {
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            } else {
                                byte reason = convoyData.getStartReason();
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() cannot write data. start state reason=" + reason);
                                sendEmptyMessage(98);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    // Uses the app-data MTU value from the notice; only the chunk size is taken,
                    // no sector data.
                    case 58:
                    case 59: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        if (convoyData != null
                                && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)
                                && convoyData.getCurrentParameterMtuSizeOnAppData() > 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());
                            int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSizeOnAppData());
                            mResultInfo.setMtuSize(mtuSize);
                            mWriteData.setCurrentParameter(mtuSize);
                            byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                            if (writeDataInMtu == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(99);
                            } else {
                                requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    // A normal interrupt writes DRSP command 3 directly. Its completion (8)
                    // disables Convoy notifications, then DRSP notifications, and the result
                    // follows.
                    case 98:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteDataRequestSP((byte) 3, drspCategories);
                        break;
                    // No retry limit here: each 99 writes the abort again, sleeping 3 s first when
                    // the state is already abnormal.
                    case 99:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, drspCategories);
                        break;
                }
            }

        };
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Deletes course data under category 23 with no payload. After the start state is accepted it
     * waits for the watch's end command; results go out as delete notifications, not transmit
     * events.
     */
    private void deleteCourseData(final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData()");
        final WatchDataManager.WatchDataType watchDataType = WatchDataManager.WatchDataType.COURSE;
        // Only category 23 notices are mapped; anything else arrives as 99.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 23);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) return;

                Object msgObj = msg.obj;
                switch (msg.what) {
                    case 3:
                        requestWriteConvoyCcc(true);
                        break;
                    // CANCEL_NORMAL sends no delete notification; the callback still receives the
                    // state.
                    case 4:
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() success");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType , true, 0);
                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() failed");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType , false, -1);
                        }
                        aCallback.onWrite(mWriteState);
                        break;
                    case 5:
                        requestWriteDataRequestSP((byte) 0, (byte) 23);
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case 6:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case 8:
                        requestWriteConvoyCcc(false);
                        break;
                    // 16 here means the fail-reason Convoy write finished, and the abort DRSP
                    // follows at once, without a connection-parameter exchange.
                    case 16:
                        requestWriteDataRequestSP((byte) 3, (byte) 23);
                        break;
                    // The end command alone means success; no payload is ever sent.
                    case 52:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    // Reasons 1 and 2 from a refused start are passed as the delete failure reason
                    // before the normal stop.
                    case 57: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        if (convoyData != null
                                && convoyData.getKindOfData() == 0) {
                            if (convoyData.getStartState() == 0) {
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            } else {
                                byte reason = convoyData.getStartReason();
                                if (reason == 1 || reason == 2) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                                    mGattClientService.notifyWatchDataDeleteCompleted(mDevice, watchDataType , false, reason);
                                }
                                sendEmptyMessage(98);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    // A fail notice marks CANCEL_ABNORMAL and aborts at once with DRSP command 3.
                    case 60:
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 23);
                        break;
                    case 98:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(ConvoyData.createFromFailReason(true));
                        break;
                    // The third abnormal interrupt reports CANCEL_ABNORMAL without turning
                    // notifications off.
                    case 99:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3) {
                            mClose = true;
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            break;
                        }
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(ConvoyData.createFromFailReason(false));
                        break;
                }
            }

        };
        requestWriteDataRequestSPCcc(true);
    }
    /**
     * Tide payload under category 35, sent in chunks 400 ms apart, followed by DRSP command 4 once
     * everything is sent. After that write completes (9), the separate tide value is written as
     * index 2, and its result (19) marks COMPLETED before notifications are turned off.
     */
    private void writeTideData(final byte[] aWriteData, final byte[] aTideDataValue,final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData(). writeData.Len=" + aWriteData.length);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 35);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) return;

                Object msgObj = msg.obj;
                switch (msg.what) {
                    case 3:
                        requestWriteConvoyCcc(true);
                        break;
                    case 8: {
                        requestWriteConvoyCcc(false);
                        break;
                    }
                    // The DRSP start carries the payload length so the watch knows the total size.
                    case 5:
                        requestWriteDataRequestSP((byte) 0, (byte) 35, aWriteData.length);
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case 6:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    // Unlike writeDataSimple, completion of the end command does not finish the
                    // transfer; the tide value still has to be written.
                    case 9: {
                        requestWriteTideData((byte) 2, aTideDataValue);
                        break;
                    }
                    // 400 ms between tide chunks instead of 50 ms.
                    case 18: {
                        // Send the next chunk after a short interval; wait for the watch once all is sent
                        final byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                        if (writeDataInMtu != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                                    }
                                }
                            }, 400L);
                        } else {
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                        }
                        break;
                    }
                    // Only a fully sent payload moves on to the end command; otherwise the handler
                    // stops normally.
                    case 52:
                        removeMessages(98);
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, (byte) 35);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(98);
                        }
                        break;
                    // The tide value's write result is the success condition for the whole
                    // sequence.
                    case 19:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    // CANCEL_NORMAL is recorded as ABORT; CANCEL_ABNORMAL leaves the result
                    // unchanged.
                    case 4:
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onFinish(mWriteState == WriteState.COMPLETED);
                        break;
                    case 57: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        if (convoyData != null
                                && convoyData.getKindOfData() == 0) {
                            mResultInfo.setStartStateReason(convoyData.getStartReason());
                            if (convoyData.getStartState() == 0) {
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            } else {
                                byte reason = convoyData.getStartReason();
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() cannot write data. start state reason=" + reason);
                                sendEmptyMessage(98);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 58:
                    case 59: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        if (convoyData != null
                                && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)
                                && convoyData.getCurrentParameterMtuSizeOnAppData() > 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());
                            // Unlike writeDataSimple, the reported MTU is used as is, without
                            // getSmallMtuSizeIfNeed.
                            mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSizeOnAppData());
                            mWriteData.setCurrentParameter(convoyData.getCurrentParameterMtuSizeOnAppData());
                            byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                            if (writeDataInMtu == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(99);
                            } else {
                                requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    // A normal interrupt writes the abort directly, as in writeDataSimple.
                    case 98:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 35);
                        break;
                    case 99:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 35);
                        break;
                }
            }

        };
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Maps each write item to the public data type used in events, its DRSP category byte and the
     * timeout minutes placed in the air-data information; every timeout here is 0. COURSE,
     * COURSE_HEADER, POI and POI_HEADER share the COURSE global type, and the five LLE items share
     * LLE.
     */
    private enum WriteWatchDataType {
        COURSE(WatchDataManager.WatchDataType.COURSE, (byte) 22, 0),
        COURSE_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 21, 0),
        POI(WatchDataManager.WatchDataType.COURSE, (byte) 20, 0),
        POI_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 19, 0),
        CEP(WatchDataManager.WatchDataType.CEP, (byte) 24, 0),
        QR_CODE(WatchDataManager.WatchDataType.QR_CODE, (byte) 39, 0),
        BEIDOU_LLE(WatchDataManager.WatchDataType.LLE, (byte) 41, 0),
        GAILIEO_LLE(WatchDataManager.WatchDataType.LLE, (byte) 42, 0),
        GLONASS_LLE(WatchDataManager.WatchDataType.LLE, (byte) 43, 0),
        GPS_LLE(WatchDataManager.WatchDataType.LLE, (byte) 44, 0),
        QZSS_LLE(WatchDataManager.WatchDataType.LLE, (byte) 45, 0),
        ;

        private final WatchDataManager.WatchDataType mType;
        private final byte mDrspCategories;
        private final int mTimeoutMinute;

        WriteWatchDataType(WatchDataManager.WatchDataType aType, byte aDrspCategories, int aTimeoutMinute) {
            mType = aType;
            mDrspCategories = aDrspCategories;
            mTimeoutMinute = aTimeoutMinute;
        }

        public WatchDataManager.WatchDataType getGlobalType() { return mType; }
        public byte getDrspCategories() { return mDrspCategories; }
        public int getTimeoutMinute() { return mTimeoutMinute; }

        /**
         * Declaration order matters: the first constant with a matching global type wins, so LLE
         * maps to BEIDOU_LLE and COURSE to COURSE.
         */
        public static WriteWatchDataType getWriteWatchDataTypeFrom(WatchDataManager.WatchDataType aType) {
            for (WriteWatchDataType data : values()) {
                if (data.getGlobalType() == aType) {
                    return data;
                }
            }
            return null;
        }
    }

    /**
     * 時計へデータを書き込むシーケンス処理.
     * @param aWriteData 書き込みデータ
     * @param aCallback 書き込み完了後の結果受け取り
     */
    private void writeDexDataSequence(final byte[] aWriteData, final IOnFinishListener aCallback) {
        // Same plain chunk protocol as writeDataSimple under category 40, with 400 ms between
        // chunks. Success requires the end command after all bytes were sent and the completion of
        // DRSP command 4.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDexDataSequence(). writeData.Len=" + aWriteData.length);

        // Listenerの準備
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 40);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(final Message aMessage) {
                if (mClose) {
                    return;
                }
                final Object obj = aMessage.obj;

                switch (aMessage.what) {
                    /** DataRequestSPの通知ON完了。コンボイデータの通知をONにする */
                    case 3: {
                        requestWriteConvoyCcc(true);
                    } break;
                    /** DataRequestSPの通知OFF完了。結果を通知して終了する */
                    case 4: {
                        // CANCEL_NORMAL is recorded as ABORT; only COMPLETED reports true to the
                        // callback.
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        /** 書き込み処理の終了を告知する */
                        mResultInfo.finishWriteAirData();

                        aCallback.onFinish(mWriteState == WriteState.COMPLETED);
                    } break;
                    /** コンボイデータの通知ON完了。Dex開始要求を書き込む */
                    case 5: {
                        requestWriteDataRequestSP((byte) 0, (byte) 40, aWriteData.length);
                        // 次回の受信イベントを待つ
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                    } break;
                    /** コンボイデータの通知OFF完了。DataRequestSPの通知をOFFにする */
                    case 6: {
                        requestWriteDataRequestSPCcc(false);
                    } break;
                    /** 中断要求の書き込み完了。コンボイデータの通知をOFFにする */
                    case 8: {
                        requestWriteConvoyCcc(false);
                    } break;
                    /** 終了要求の書き込み完了。コンボイデータの通知をOFFにする */
                    case 9: {
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                    } break;
                    /** 時計にエアーデータを書き込んだ */
                    case 18: {
                        // A null chunk means all bytes are out; the handler then waits 70 s for
                        // the end command.
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            // 次のデータを400ms後にWriteする
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        final RemoteCasioWatchFeaturesService.ConvoyData inputData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                                        requestWriteConvoy(inputData);
                                    }
                                }
                            }, 400);
                        } else {
                            // 全データを書き込んだので時計からの通知を待つ
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                        }
                    } break;
                    /** データの書き込み終了 */
                    case 52: {
                        removeMessages(98);

                        // The end command counts only if every byte was sent; a shortfall becomes
                        // a normal interrupt.
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, (byte) 40);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(98);
                        }
                    } break;
                    /** 各時計データを中断する(正常) */
                    case 98: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Reject主機能
                        requestWriteDataRequestSP((byte) 3, (byte) 40);
                    } break;
                    /** 各時計データを中断する(異常) */
                    case 99: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        // Reject主機能
                        requestWriteDataRequestSP((byte) 3, (byte) 40);
                    } break;
                    /** Start要求に対して時計側がデータを返してきた */
                    case 57: {
                        removeMessages(98);

                        final RemoteCasioWatchFeaturesService.ConvoyData data = obj instanceof RemoteCasioWatchFeaturesService.ConvoyData ? (RemoteCasioWatchFeaturesService.ConvoyData) obj : null;

                        // StartStateデータか？
                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(99);
                            break;
                        }
                        mResultInfo.setStartStateReason(data.getStartReason());

                        // A refused start is logged with its reason and ends as a normal
                        // interrupt.
                        if (data.getStartState() != 0) {
                            final byte startReason = data.getStartReason();
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() cannot write data. start state reason=" + startReason);
                            sendEmptyMessage(98);
                            break;
                        }

                        // StartStateがOKなので、時計からCurrentParameterが返ってくるのを待つ
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                    } break;
                    /** CurrentParameterデータを受け取る */
                    case 58:
                    case 59: {
                        removeMessages(98);

                        final RemoteCasioWatchFeaturesService.ConvoyData data = obj instanceof RemoteCasioWatchFeaturesService.ConvoyData ? (RemoteCasioWatchFeaturesService.ConvoyData) obj : null;

                        // CurrentParameterデータか否か判定
                        if (data == null
                                || (data.getKindOfData() != 2 && data.getKindOfData() != 6)
                                || data.getCurrentParameterMtuSizeOnAppData() <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + data.getCurrentParameterMtuSizeOnAppData());

                        mResultInfo.setMtuSize(data.getCurrentParameterMtuSizeOnAppData());
                        mWriteData.setCurrentParameter(data.getCurrentParameterMtuSizeOnAppData());

                        // すべてのパラメータを設定してからデータを取得してください。
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            // 異常とする
                            sendEmptyMessage(99);
                            break;
                        }

                        final RemoteCasioWatchFeaturesService.ConvoyData inputData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                        requestWriteConvoy(inputData);
                    } break;
                    default:
                        break;
                }
            }
        };

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Same mapping as getLLEDataType but to the public LLE type used in progress events;
     * notifyWatchDataProgress calls it only for LLE types.
     */
    private WatchDataManager.LLEType convertDataTypeToLLEType(WriteWatchDataType aType) {
        switch (aType) {
            case BEIDOU_LLE:
                return WatchDataManager.LLEType.BeiDou;
            case GAILIEO_LLE:
                return WatchDataManager.LLEType.Galileo;
            case GLONASS_LLE:
                return WatchDataManager.LLEType.GLONASS;
            case QZSS_LLE:
                return WatchDataManager.LLEType.QZSS;
            default:
                return WatchDataManager.LLEType.GPS;
        }
    }

    /**
     * Converts bytes to a percentage, subtracts 5 and clamps it to 0–95, so 100 is sent only by
     * the explicit completion call. For example, 512 of 1024 gives 45, 40 of 1000 gives 0, and a
     * total of 0 sends nothing.
     */
    private void notifyWatchDataProgress(WriteWatchDataType aType, long aWrittenLength, long aTotalLength, boolean aCanceled) {
        if (aTotalLength <= 0L) {
            return;
        }
        // 進捗率を0～95の範囲に収める
        notifyWatchDataProgress(aType, Math.min(Math.max(0, (int) (aWrittenLength * 100L / aTotalLength) - 5), 95), aCanceled);
    }

    private void notifyWatchDataProgress(WriteWatchDataType aType, int aProgress, boolean aCanceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataProgress() progress=" + aProgress + ", canceled=" + aCanceled);
        // LLE progress also carries the LLE type, so listeners can tell the satellite systems
        // apart.
        if (aType.getGlobalType() == WatchDataManager.WatchDataType.LLE) {
            mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aType.getGlobalType(), aProgress, aCanceled,
                    convertDataTypeToLLEType(aType));
            return;
        }
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aType.getGlobalType(), aProgress, aCanceled);
    }

    /**
     * At most one transmit-completed event per operation: the flag is set on first use and cleared
     * only in finish().
     */
    public void notifyWatchDataTransmitCompleted(WriteWatchDataType aType, boolean aSuccess, boolean aShowPopup, int aReason, byte[] aData) {
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - notifyWatchDataTransmitCompleted() success=" + aSuccess + ", showPopup=" + aShowPopup + ", reason="
                + aReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, aType.getGlobalType(), aSuccess, aShowPopup, aReason, aData);
    }

    /**
     * Arms a 10 s failure timeout unless the result (2) is already queued; when any result
     * arrives, callHandler removes the pending 99s.
     */
    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestReadWatchCondition()");
        Handler currentHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        // The check covers a result that was queued before the timeout is armed; otherwise the
        // timeout would fire after a successful read.
        if (!currentHandler.hasMessages(2)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * CCC results go to one shared one-shot slot: enabling expects 3, disabling 4. The slot is set
     * before the write, so even an immediate callback finds it.
     */
    private void requestWriteDataRequestSPCcc(boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteDataRequestSPCcc() enable=" + aEnable);
        Handler currentHandler = mCurrentHandler;
        int callbackMsg;
        if (aEnable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        // A second CCC request before the first result would overwrite the slot; the chains here
        // issue one CCC write at a time.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aEnable);
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Convoy CCC results use the same single slot: enabling expects 5, disabling 6.
     */
    private void requestWriteConvoyCcc(boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoyCcc() enable=" + aEnable);
        Handler currentHandler = mCurrentHandler;
        int callbackMsg;
        if (aEnable) {
            callbackMsg = 5;
        } else {
            callbackMsg = 6;
        }
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(aEnable);
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
        requestWriteDataRequestSP(aCommands, aCategories, 0);
    }

    /**
     * Maps each DRSP command to the message expected when its write completes. Command 0 gives 7,
     * 3 gives 8, 4 gives 9, 6 gives 10, 7 gives 11, 8 gives 12 and 9 gives 13; any other command
     * raises 99 without writing.
     */
    private void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aLength) {
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - requestWriteWFSDataRequestSP() commands=" + (int) aCommands + ", categories=" + (int) aCategories
                + ", length=" + aLength);
        Handler currentHandler = mCurrentHandler;
        // コマンドに対応する書き込み完了時のメッセージ
        int callbackMsg = 7;
        // Command 0 keeps the default 7, which no handler reacts to, so a completed start write
        // only clears the timeout.
        if (aCommands != 0) {
            if (aCommands == 3) {
                callbackMsg = 8;
            } else if (aCommands == 4) {
                callbackMsg = 9;
            } else if (aCommands == 6) {
                callbackMsg = 10;
            } else if (aCommands == 7) {
                callbackMsg = 11;
            } else if (aCommands == 8) {
                callbackMsg = 12;
            } else {
                if (aCommands != 9) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + (int) aCommands);
                    currentHandler.sendEmptyMessage(99);
                    return;
                }
                callbackMsg = 13;
            }
        }
        // DRSP write results are matched first-in, first-out, so overlapping writes receive their
        // messages in request order.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aLength);
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Maps the Convoy data kind to the message expected when its write completes. Kind 1 gives 15,
     * 3 gives 16, 4 gives 17 and 5 gives 18; any other kind raises 99 without writing.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aData.getData()));
        Handler currentHandler = mCurrentHandler;
        byte kindOfData = aData.getKindOfData();
        // データ種別に対応する書き込み完了時のメッセージ
        int callbackMsg;
        // Kinds 1, 3, 4 and 5 match the information, fail-reason, connection-parameter and
        // air-data finish messages 15, 16, 17 and 18.
        if (kindOfData == 1) {
            callbackMsg = 15;
        } else if (kindOfData == 3) {
            callbackMsg = 16;
        } else if (kindOfData == 4) {
            callbackMsg = 17;
        } else {
            if (kindOfData != 5) {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) kindOfData);
                currentHandler.sendEmptyMessage(99);
                return;
            }
            callbackMsg = 18;
        }
        // Queued like DRSP results, so a chunk write and a fail-reason write in flight together
        // get their own messages.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * The result comes back through onWriteTideData as message 19, so no one-shot slot is needed.
     */
    private void requestWriteTideData(byte aIndex, byte[] aData) {
        Handler currentHandler = mCurrentHandler;
        mWatchFeaturesService.writeCasioTideData(aIndex, aData);
        if (!currentHandler.hasMessages(19)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Splits a payload into consecutive MTU-sized chunks. For example, 10 bytes with chunk size 4
     * give 4, 4, 2 and then null; isSendAllData becomes true once chunks × size ≥ length (3 × 4 =
     * 12 ≥ 10).
     */
    private static class WriteDataSimple {
        private byte[] mAllData;
        /**
         * Starts at 1, so positions are defined even before setCurrentParameter is called.
         */
        private int mMtuSize = 1;
        /**
         * The number of chunks handed out so far; chunk n starts at n × mMtuSize.
         */
        private int mCountInWriteData = 0; // writeData内でのMTUに依存する送信数

        public WriteDataSimple(byte[] data) {
            mAllData = (data != null) ? data : new byte[0];
        }

        public void setData(byte[] data) {
            mAllData = data;
        }

        public void setCurrentParameter(int maxSendPacketAirByteSize) {
            // The air-data maximum for the reported size minus 4 bytes, never below 1.
            mMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxSendPacketAirByteSize) - 4, 1);
        }

        /**
         * Each call hands out the next chunk and advances the count; the chunks are copies, so the
         * payload array is never passed on.
         */
        public byte[] getWriteDataInMtu() {
            if (mAllData == null) {
                return null;
            }
            int position = mCountInWriteData * mMtuSize;
            int remainingSize = mAllData.length - position;
            if (remainingSize <= 0) {
                return null;
            }
            int writeSize = Math.min(mMtuSize, remainingSize);
            byte[] bytes = new byte[writeSize];
            System.arraycopy(mAllData, position, bytes, 0, writeSize);
            mCountInWriteData++;
            return bytes;
        }

        /**
         * A null payload counts as fully sent; otherwise true once the chunks handed out cover
         * every byte.
         */
        public boolean isSendAllData() {
            if (mAllData == null) {
                return true;
            }
            if (mAllData.length - (mMtuSize * mCountInWriteData) <= 0) {
                return true;
            }
            return false;
        }
    }


    /**
     * Holds the payload for the sectored protocol. setCurrentParameter cuts the unsent part into
     * sectors; each sector is sent as CRC blocks (inverted bytes plus 2 CRC bytes), and each block
     * as MTU chunks. mCountInSector indexes the block and mCountInWriteData the chunk; the first
     * sector in the list stays current until onSectorEnd removes it.
     */
    private static class WriteData {
        /** 同一データの最大再送要求数. */
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        /** 最大セクター再開数. */
        private static final int MAX_RESTART_SECTOR_COUNT = 1;
        /** 書き込みMAXデータサイズ. */
        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;
        /** CRC計算用サイズ<br>
         * このサイズ毎にCRCを付与 */
        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;

        private byte[] mAllData;
        private final List<byte[]> mSectorDataList = new ArrayList<>();
        /**
         * Set to -1 after a sector switch or restart, so the next onRestartTransaction lands on
         * block 0.
         */
        private int mCountInSector = 0;
        private byte[] mWriteData = null;
        private int mMtuSize = 1;
        private int mCountInWriteData = 0;
        /** 同一データの再送要求数カウンタ.<br>
         * 0始まり. 書き込みデータ設定時にリセット
         */
        private int mRequestForSameDataCount = 0;
        /** セクター単位の再開要求数カウンタ.<br>
         * セクター切り替え時にリセット
         */
        private int mRestartSectorCount = 0;
        /**
         * Bytes still to be sent when the parameters arrived; the basis for the progress
         * percentage.
         */
        private long mWriteAllDataSize = 0L;

        public WriteData(byte[] data) {
            mAllData = (data != null) ? data : new byte[0];
        }

        public void setData(byte[] data) {
            mAllData = data;
        }

        /**
         * Kind 2 parameters: the chunk size is the smaller of the reported size and the air-data
         * maximum, minus 4, at least 1, and blocks are 256 bytes.
         */
        public void setCurrentParameter(int maxSendPacketAirByteSize, long totalSize, long countToSend) {
            setCurrentParameter(
                    Math.max(Math.min(maxSendPacketAirByteSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1),
                    totalSize,
                    countToSend,
                    DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        /**
         * MTUの最大値とCRC計算用サイズを指定して設定する
         * @param maxSendPacketAirByteSize
         * @param totalSize
         * @param countToSend
         * @param sizeForCrcCalc
         */
        public void setCurrentParameter2(int maxSendPacketAirByteSize, long totalSize, long countToSend, int sizeForCrcCalc) {
            // Kind 6 parameters: the chunk size comes from the air-data maximum for the reported
            // size minus 4, and the block size comes from the watch.
            setCurrentParameter(
                    Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxSendPacketAirByteSize) - 4, 1),
                    totalSize,
                    countToSend,
                    sizeForCrcCalc);
        }

        /**
         * Cuts the payload into sectors from sectorSize × offset onward. For example, 1000 bytes
         * with 256-byte sectors at offset 1 give sectors of 256, 256 and 232 bytes starting at
         * 256, and mWriteAllDataSize becomes 744.
         */
        private void setCurrentParameter(int maxSendPacketAirByteSize, long totalSize, long countToSend, int sizeForCrcCalc) {
            mMtuSize = maxSendPacketAirByteSize;
            mDataSizeForCrcCalc = sizeForCrcCalc;

            mSectorDataList.clear();
            long start = totalSize * countToSend;
            long remaining = mAllData.length - start;

            int index = 0;
            // The loop ends after the first position at or past the end of the payload; that
            // position adds no sector.
            while ((remaining > 0L)) {
                long pos = start + index * totalSize;
                remaining = mAllData.length - pos;
                if (0 < remaining) {
                    int size = (int)Math.min(totalSize, remaining);
                    byte[] sectorData = new byte[size];
                    System.arraycopy(mAllData, (int) (pos), sectorData, 0, size);
                    mSectorDataList.add(sectorData);
                }
                index++;
            }
            // 先頭セクターを含めた全体データサイズを算出
            mWriteAllDataSize = mAllData.length - start;
        }

        /**
         * Logs list size, first-sector length and both counters on entry and exit of each step.
         */
        private void log(String methodName, boolean startStatus) {
            final String functionStatus = !startStatus ? "() [out]" : "() [in]";
            StringBuilder builder = new StringBuilder();
            builder.append("WatchDataWriter - WriteData#").append(methodName).append(functionStatus)
                    .append(" sectorDataList.size=").append(mSectorDataList.size());
            if (!mSectorDataList.isEmpty()) {
                builder.append(", sectorData.length=").append(mSectorDataList.get(0).length);
            }
            builder.append(", countInSector=").append(mCountInSector)
                    .append(", writeData.length=").append(mWriteData == null ? -1 : mWriteData.length)
                    .append(", countInWriteData=").append(mCountInWriteData)
            ;
            Log.d(Log.Tag.BLUETOOTH, builder.toString());
        }

        /**
         * True while the current or a later sector is still in the list.
         */
        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }

        /**
         * セクター内の先頭から書き込みデータを設定する
         */
        public void onStartTransaction() {
            // Starts the current sector at block 0 and prepares that block.
            log("onStartTransaction", true);

            mCountInSector = 0;
            setWriteData();

            log("onStartTransaction", false);
        }

        /**
         * セクター内の次の書き込みデータを設定する
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);

            // Moves to the next block of the current sector, and a -1 index becomes 0; past the
            // last block, mWriteData becomes null.
            mCountInSector ++;
            setWriteData();

            log("onRestartTransaction", false);
        }

        /**
         * 同一データの再送要求数をカウントする
         * @return 再送可否
         */
        public boolean onRequestForSameData() {
            // Allows one resend per block. The counter is reset by setWriteData, so the second
            // request for the same block returns false.
            log("onRequestForSameData", true);
            mRequestForSameDataCount++;
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount) {
                //MAX_REQUEST_FOR_SAME_DATA_COUNT回を超えた場合は再試行をやめる
                return false;
            }
            // The resend starts at the block's first chunk; the block bytes and the CRC are not
            // rebuilt.
            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * セクター単位で書き込んだことを通知し、次のセクターに切り替える
         * @return セクター切り替えの可否
         */
        public boolean onSectorEnd() {
            // Closes the current sector only when it is fully sent. For example, with a 600-byte
            // sector and 256-byte blocks, at block 1 the 344 bytes left exceed the 256-byte block,
            // so the result is false; at block 2 the 90-byte block covers the 88 left and succeeds
            // once all its chunks are out.
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) {
                return false;
            }
            byte[] sectorData = mSectorDataList.get(0);
            int size = sectorData.length - (mDataSizeForCrcCalc * mCountInSector);

            if (0 < size) {
                // The current block, minus its 2 CRC bytes, has to cover everything left in the
                // sector, i.e. it must be the last block.
                if (mWriteData == null || (mWriteData.length - 2) < size) {
                    return false;
                }
                final int start = mMtuSize * mCountInWriteData;
                int remaining = mWriteData.length - start;
                if (0 < remaining) {
                    return false;
                }
            }
            // セクター切り替え
            mSectorDataList.remove(0);
            // -1 so that the next onRestartTransaction starts the new sector at block 0; the
            // restart allowance is renewed per sector.
            mCountInSector = -1;
            mWriteData = null;
            mRestartSectorCount = 0;

            log("onSectorEnd", false);
            return true;
        }

        /**
         * セクターの先頭から書き込みをやり直す
         * @return 再開可否
         */
        public boolean onRestartSector() {
            // The restart allowance counts per sector and is renewed by onSectorEnd.
            log("onRestartSector", true);
            mRestartSectorCount++;
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount) {
                return false;
            }
            mCountInSector = -1;
            mWriteData = null;

            log("onRestartSector", false);
            return true;
        }

        /**
         * セクターの書き込み完了か、もしくは1セクター書き込み途中か確認を行う.<br>
         * 最終データの確認チェックで利用する.
         * @return
         */
        public boolean onConfirmationAllData() {
            // Succeeds only if no sector remains after closing the one in progress; one full
            // unsent sector or several remaining sectors make it fail.
            log("onConfirmationAllData", true);
            if (mWriteData != null && !onSectorEnd()) {
                return false;
            }
            // 1セクターの途中の場合
            if (mSectorDataList.size() == 1 && !onSectorEnd()) {
                return false;
            }
            if (!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * Builds the current block. For example, a 600-byte sector with 256-byte blocks gives
         * 258-byte arrays for blocks 0 and 1 and a 90-byte array for block 2; block 3 finds
         * nothing left and leaves mWriteData null.
         */
        private void setWriteData() {
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;
            if (mSectorDataList.isEmpty()) {
                return;
            }
            byte[] sectorData = mSectorDataList.get(0);
            int position = mDataSizeForCrcCalc * mCountInSector;
            int remainingSize = sectorData.length - position;

            if (remainingSize <= 0) {
                return;
            }
            int writeSize = Math.min(mDataSizeForCrcCalc, remainingSize);

            byte[] bytes = new byte[writeSize + 2];
            System.arraycopy(sectorData, position, bytes, 0, writeSize);

            for (int i = 0; i < writeSize; i++) {
                // XOR with all ones flips every bit of each byte, e.g. 0x0F becomes 0xF0; the CRC
                // is computed over the inverted bytes.
                bytes[i] ^= 0xFFFFFFFF;
            }
            // 末尾使用 CRCは2byte
            final int crc = CalcCrcApi.crc(writeSize, bytes);
            // Low byte first, then high byte, into the two bytes reserved after the data.
            bytes[writeSize] = (byte) (crc & 0xFF);
            bytes[writeSize + 1] = (byte) ((crc >>> 8) & 0xFF);
            mWriteData = bytes;
        }

        /**
         * Chunks of the current block; null when no block is prepared or all its chunks are handed
         * out.
         */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) {
                return null;
            }
            int position = mCountInWriteData * mMtuSize;
            int remainingSize = mWriteData.length - position;
            if (remainingSize <= 0) {
                return null;
            }
            int writeSize = Math.min(mMtuSize, remainingSize);
            byte[] bytes = new byte[writeSize];
            System.arraycopy(mWriteData, position, bytes, 0, writeSize);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return bytes;
        }

        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        /**
         * Only whole sectors count as finished, because the current one stays in the list until it
         * is closed. For example, 744 bytes with 488 still listed gives 256.
         */
        public long getWriteFinishedDataSize() {
            long remaining = 0L;
            for(byte[] sectorData : mSectorDataList) {
                remaining += sectorData.length;
            }
            return mWriteAllDataSize - remaining;
        }
    }

    /**
     * Bridges the features service's callbacks to the current handler. CCC write results are
     * matched through one slot, and DRSP and Convoy write results through FIFO lists filled by the
     * request methods. Notifications are mapped by command or data kind; 99 means no expected
     * message.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * -1 accepts every category; otherwise DRSP notices for other categories become 99.
         */
        private volatile byte mTargetDataRequestSPCategories = -1;
        // 99: 通知先メッセージなし
        private volatile int mOneTimeWriteCccCallbackMsg = 99;
        /**
         * Filled by requestWriteDataRequestSP and requestWriteConvoy and drained by the matching
         * write results, under mCallbackMsgLock.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        /**
         * A single lock guards the slot and both lists, because the requests and the BLE callbacks
         * run on different threads.
         */
        private final Object mCallbackMsgLock = new Object();

        public void setTargetDataRequestSPCategories(byte categories) {
            mTargetDataRequestSPCategories = categories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * Reads and clears the slot, so each CCC result is delivered once; a second result finds
         * 99.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 99;
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSPCcc state=" + status + ", msg=" + msg);
            // An unexpected CCC result is dropped instead of raising an interrupt.
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) ? mOneTimeWriteDataRequestSPCallbackMsgList.remove(0) : 99;
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            // An unexpected DRSP write result (99) still reaches callHandler and becomes an
            // abnormal interrupt. A completed abort write (8) counts as success even with a failed
            // status, so the shutdown chain continues.
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSP state=" + status + ", msg=" + msg);
            // メッセージ8の場合は書き込み結果によらず成功扱い
            callHandler(msg != 8 ? status : BluetoothGatt.GATT_SUCCESS, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int categoryIndex, int commandIndex) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedDataRequestSP commands=" + commands
                    + ", categories=" + CasioLibUtil.toHexString(categories)
                    + ", target-categories=" + mTargetDataRequestSPCategories);
            // DRSP commands map to 50 (0), 51 (2), 52 (4), 53 (5), 54 (6), 55 (7) and 56 (9);
            // unknown commands or filtered categories give 99. The notice is always passed on as
            // successful.
            DataRequestSPData data = new DataRequestSPData(commands, categories);
            int msg;
            if ((mTargetDataRequestSPCategories < 0) || (data.getCategories() == mTargetDataRequestSPCategories)) {
                byte command = data.getCommands();
                if (command == 0) {
                    msg = 50;
                } else if (command == 2) {
                    msg = 51;
                } else if (command == 9) {
                    msg = 56;
                } else if (command == 4) {
                    msg = 52;
                } else if (command == 5) {
                    msg = 53;
                } else if (command == 6) {
                    msg = 54;
                } else if (command == 7) {
                    msg = 55;
                } else {
                    msg = 99;
                }
            } else {
                msg = 99;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoyCcc state=" + status + ", msg=" + msg);
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedConvoy value=" + CasioLibUtil.toHexString(value));
            // Convoy kinds map to 57 (0), 58 (2), 60 (3), 61 (4) and 59 (6); any other kind gives
            // 99 with the data attached.
            RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            byte categoryCode = data.getKindOfData();
            int msg;
            if (categoryCode == 0) {
                msg = 57;
            } else if (categoryCode == 6) {
                msg = 59;
            } else if (categoryCode == 2) {
                msg = 58;
            } else if (categoryCode == 3) {
                msg = 60;
            } else if (categoryCode == 4) {
                msg = 61;
            } else {
                msg = 99;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) ? mOneTimeWriteConvoyCallbackMsgMsgList.remove(0) : 99;
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            // Unexpected Convoy write results become abnormal interrupts, like DRSP ones.
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoy state=" + status + ", msg=" + msg);
            callHandler(status, msg);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onReadWatchCondition state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            // The condition bytes travel as the message object to case 2 of the condition handler.
            callHandler(status, 2, value);
        }

        @Override
        public void onWriteTideData(int status, byte unit) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteTideData state=" + status + ", unit=" + unit);
            // Every tide write result becomes 19 while this listener is registered, whichever
            // handler is current.
            callHandler(status, 19);
        }

        private void callHandler(int status, int msg) {
            callHandler(status, msg, null);
        }

        /**
         * Every result or notice first clears all pending 99 messages, which cancels the 10 s
         * timeout armed by the request methods. A failed status then sends a fresh 99 instead of
         * the expected message; with no current handler nothing happens.
         */
        private void callHandler(int status, int msg, Object data) {
            if (msg == 99) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - callHandler interrupt abnormal.");
            }
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // Clearing 99 also drops an immediate abnormal-interrupt message queued just
                // before, so only failures that arrive afterwards count.
                handler.removeMessages(99); // 異常ステータスのメッセージは全消去
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (data == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, data));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter is failed. what=" + msg);
                    handler.sendEmptyMessage(99);
                }
            }
        }
    }
}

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
     * These are Message.what codes for the writer's handler. They must stay unique, because the
     * user cancel request, for example, is sent with MSG_USER_WATCH_DATA_CANCEL_REQUEST as its
     * code.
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
    private static final int MSG_FINISH_WRITE_TD = 19;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_USER_WATCH_DATA_CANCEL_REQUEST = 93;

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
         * Receives the final state of a sequence. Callers decide which states count as success.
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
        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice,
                                                     WatchDataManager.WatchDataType aDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aDataType);
            // Cancel requests arrive for every connected device. Only those for this writer's
            // device are forwarded, and they are dropped if no handler is currently set.
            if (mDevice.equals(aDevice)) {// このデバイスに対する操作のみ
                // Read the volatile field once so the null check and the send use the same
                // handler, even if another thread clears or replaces it in between.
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
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        // These values come from the client as they are at construction time. Null results are not
        // rejected here but by checkClassVariable() before each write.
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
        // The public constructor always sets aOnConfiguration to false. Only package code can
        // create a writer for the configuration screen.
        this(aGattClientService, aConnectWatchClient, aCallback, false);
    }

    /**
     * クラス変数の確認
     * @return true=問題なし、false=問題あり
     */
    private boolean checkClassVariable() {
        // Every public write path runs this check, so the log text names writeWatchData() even
        // when another method failed it.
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
     * Every write request calls this again. Each call starts a fresh handler thread, registers
     * both listeners and replaces mResultInfo.
     */
    private void init(){
        final String handlerTreadName = "watchdata-writer-handler";
        final HandlerThread handlerThread = new HandlerThread(handlerTreadName);
        handlerThread.start();
        // getLooper() waits until the new thread has prepared its Looper, so the value published
        // here is never null.
        mHandlerThreadLooper = handlerThread.getLooper();

        // Add Listener
        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // A new result object is created for each sequence, so results from an earlier write do
        // not carry over.
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
    }

    /**
     * データを書き込む
     * @param aType 書き込み可能なデータ種別
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aType) {
        // The cast is needed because a bare null would match both the String and the byte[]
        // overloads. It selects the group variant, so a COURSE type written through this overload
        // has no group and ends in finish(false).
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
        // An unsupported type is reported synchronously on the caller's thread, before any
        // connection token is requested, so no handler thread or listener exists yet.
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
        // The write itself starts only when the token is granted. Everything in run() happens
        // later, possibly on another thread, and the method returns at once.
        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");
                    // The token is stored before init() so that the whole sequence, including an
                    // early finish(false), runs while it is held.
                    mConnectionProcessToken = aToken;
                    init();

                    // COURSE is written here only when a group is given. With a null group it
                    // falls through to the final else branch and fails.
                    if (writeType == WriteWatchDataType.COURSE && aGroup != null) {
                        // コースデータ
                        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;

                        // コースデータの取得
                        final CourseData.DataInfo courseDataInfo = CourseData.getCourseDataInfo(aGroup);
                        // The course is required, so its absence ends the sequence with failure.
                        // By this point init() has already run and the listeners are registered.
                        if (courseDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "failed load course data.");
                            finish(false);
                            return;
                        }
                        // POI データの取得
                        final CourseData.DataInfo poiDataInfo = CourseData.getPOIDataInfo(aGroup);

                        // POI data is optional. When none is found for the group, null arrays with
                        // length 0 are passed, the same as writeCourseData() does.
                        preWriteCourseData(
                                courseDataInfo.mHeaderData, courseDataInfo.mHeaderDataLength, courseDataInfo.mData, courseDataInfo.mDataLength,
                                (poiDataInfo == null ? null : poiDataInfo.mHeaderData), (poiDataInfo == null ? 0 : poiDataInfo.mHeaderDataLength),
                                (poiDataInfo != null ? poiDataInfo.mData : null), (poiDataInfo != null ? poiDataInfo.mDataLength : 0));
                    } else  if (writeType == WriteWatchDataType.CEP) {
                        // 地図更新情報 CEPの書き込み
                        mNotifyCompleteEventDataType = WriteWatchDataType.CEP;
                        writeCEPData(WriteWatchDataType.CEP);
                    } else {
                        // Types accepted by getWriteWatchDataTypeFrom other than COURSE and CEP
                        // are rejected on this path. They are written through the byte[] overload
                        // instead.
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

                    // aWriteData is passed on as given, including null. Only the type is checked
                    // beforehand.
                    mNotifyCompleteEventDataType = writeType;
                    // The result of the simple write is mapped straight onto finish(), so success
                    // or failure comes only from writeDataSimple.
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
        // Both arrays are required. Their full lengths are used, so partial buffers cannot be sent
        // through this method.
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
                        // This entry point announces the transmit start to GattClientService
                        // itself, before the course write begins. The group-based path in
                        // writeWatchData() does not.
                        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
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
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() post");

        mConnectWatchClient.requestConnectionProcessToken(
            ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
            new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() run");
                    mConnectionProcessToken = aToken;
                    // This sets up the same handler thread and listeners as init(), but leaves
                    // mResultInfo as it already was instead of creating a new one.
                    final String handlerTreadName = "watchdata-writer-handler";
                    final HandlerThread handlerThread = new HandlerThread(handlerTreadName);
                    handlerThread.start();
                    mHandlerThreadLooper = handlerThread.getLooper();

                    // Add Listener
                    mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                    mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                    mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;
                    mGattClientService.notifyWatchDataTransmitStarted(mDevice, mNotifyCompleteEventDataType.getGlobalType());
                    deleteCourseData(new IOnWriteCallback() {
                        @Override
                        public void onWrite(WriteState aState) {
                            // Only COMPLETED counts as success. Watch-side cancels, even
                            // CANCEL_NORMAL, and user cancels are all reported as false.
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
        // The log text says writeLLEData() although this is the GPS entry point.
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

                    // The completion data type is set before the write starts, so the completion
                    // event refers to this LLE type.
                    mNotifyCompleteEventDataType = WriteWatchDataType.GPS_LLE;
                    writeLLEData(WriteWatchDataType.GPS_LLE);
                }
            });
    }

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

                    mNotifyCompleteEventDataType = WriteWatchDataType.QZSS_LLE;
                    writeLLEData(WriteWatchDataType.QZSS_LLE);
                }
            });
    }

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

                    mNotifyCompleteEventDataType = WriteWatchDataType.GAILIEO_LLE;
                    writeLLEData(WriteWatchDataType.GAILIEO_LLE);
                }
            });
    }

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
}

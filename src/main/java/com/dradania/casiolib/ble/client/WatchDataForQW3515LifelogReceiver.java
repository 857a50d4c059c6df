/*
 * Runs one lifelog download from a connected watch as a chain of steps, each a Handler posted on a
 * private HandlerThread looper: read the user profile and physical settings, negotiate the
 * transfer over the data-request and convoy characteristics, receive CRC-checked sectors, then
 * close. WatchFeatureServiceListener turns every BLE callback into a message for whichever Handler
 * sits in mCurrentHandler at that moment. Each step replaces that field before sending its first
 * request, so replies reach the active step. Sectors are saved and reported as they arrive, and
 * finish() tears down, reports through IOnFinishListener and may start another run.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * 時計からセンサーライフログを受信する.
 */
public class WatchDataForQW3515LifelogReceiver {
    // Start Reasonが準備中のとき、Start Stateを再送するためのメッセージ
    private static final int MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE = 6;

    /**
     * Told the outcome of a run by finish(), or told false directly by loadLifelog when the
     * features service is absent.
     */
    private final IOnFinishListener mCallback;
    // デバッグモードかどうか.
    private final boolean mDebugMode;

    /**
     * Set to LIFELOG by the constructor; it selects the debug preference, filters cancel requests
     * and tags every progress event, completion event and database record.
     */
    private final WatchDataManager.WatchDataType mWatchDataType;

    public WatchDataForQW3515LifelogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback) {
        this(aGattClientService, aConnectWatchClient, aCallback, false);
    }

    /**
     * Caches the service, device and device type from the connection client so the steps need no
     * lookups. mWatchFeaturesService may be null, which loadLifelog checks before doing any work.
     * Debug mode is read from preferences for the LIFELOG data type.
     */
    WatchDataForQW3515LifelogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback, boolean aForceDebugMode) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = aConnectWatchClient.getDevice();
        mDeviceType = mConnectWatchClient.getDeviceType();
        mWatchDataType = WatchDataManager.WatchDataType.LIFELOG;
        mCallback = aCallback;
        mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(aGattClientService, mWatchDataType);
    }

    /**
     * Reads the per-device record whose warning time the Start State branch for reasons 1 and 2
     * uses to limit the popup to once per day.
     */
    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    private void updateWatchInfo(WatchInfo aWatchInfo) {
        mGattClientService.updateWatchInfo(aWatchInfo);
    }

    /**
     * ログ取得と完了時のコールバックを受けとる.
     */
    public interface IOnFinishListener {
        /**
         * 時計同期の結果通知.
         * @param aResult true:成功, false:失敗
         */
        void onFinish(boolean aResult);
    }

    /** データ同期処理のクローズのパターン. */
    private enum CloseType {
        /** 正常. */
        SUCCESS,
        /** データ無し. */
        NO_DATA,
        /** 中断(正常). */
        INTERRUPT_NORMAL,
        /** 中断(異常). */
        INTERRUPT_ABNORMAL
    }

    /**
     * DataRequestSPで通知されたIDとTotal Length.
     */
    private static final class DRSPLifelogData {
        /**
         * Sector id as sent by the watch; the sector with id 0 carries the header from which the
         * overall size is taken at Sector End.
         */
        public final byte id;
        /**
         * Byte count the watch announced; a negative value makes step 3 stop abnormally, and at
         * Sector End it must equal the bytes actually confirmed.
         */
        public final int totalLength;
        public DRSPLifelogData(byte aId, int aTotalLength) {
            id = aId;
            totalLength = aTotalLength;
        }

        @Override
        public String toString() {
            return "DRSPLifelogData{" +
                    "id=" + CasioLibUtil.toHexString(id) +
                    ", totalLength=" + totalLength +
                    '}';
        }
    }

    /**
     * 全データと、受信データの保持と更新を行う.
     */
    private static final class ReceiveData {
        /** 1送信単位の最大データサイズ. */
        private static final int DECODE_ONE_DATA_SIZE_512 = 512;
        /** 全体のデータの長さ. */
        private final int mTotalLength;
        /** 全体のデータ(送り先). 受信済みの分だけ保持する. */
        private byte[] mAllReceiveData;
        /** 全体のデータの更新インデックス. */
        private int mAllReceiveDataIndex;
        /** 一時的に受取っている途中の状態のデータ. */
        private byte[] mReceivingData = null;

        /**
         * Starts with an empty buffer; mAllReceiveData grows only when a CRC-checked block is
         * appended, so after each append its length equals mAllReceiveDataIndex.
         */
        public ReceiveData(int aTotalLength) {
            mTotalLength = aTotalLength;
            mAllReceiveData = new byte[0];
            mAllReceiveDataIndex = 0;
        }

        @Override
        public String toString() {
            return "ReceiveData{" +
                    "mAllReceiveData=" + CasioLibUtil.byteArrayLengthOrNull(mAllReceiveData) +
                    ", mAllReceiveDataIndex=" + mAllReceiveDataIndex +
                    ", mReceivingData=" + CasioLibUtil.byteArrayLengthOrNull(mReceivingData) +
                    '}';
        }

        /**
         * 時計から受信したデータを渡す.
         *
         * 一時保持データ(mReceivingData)に連結後、期待する長さのデータとCRCデータが揃ったら一時保持データをCRCチェックする.
         * 引数aData側に入っている値をチェックするのではない. (CRCデータは分割されて届くためである.)
         * CRCチェック後はビット反転する(マスク処理).
         *
         * @param aData 受信データ
         * @return 受信結果
         */
        @SuppressWarnings("ConstantConditions")
        public ReceiveResult onReceive(byte[] aData) {
            // Chunks are gathered until the buffer holds exactly one block plus its two CRC bytes;
            // only then is anything checked or copied to the confirmed data.
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive() aData.length: " + aData.length);

            ReceiveResult ret = ReceiveResult.NEED_MORE_DATA;

            // 連結
            if(null == mReceivingData) {
                // Copies the first chunk so later growth never writes into the caller's array.
                mReceivingData = Arrays.copyOf(aData, aData.length);

            } else {
                // Grows the buffer with Arrays.copyOf and appends the new chunk after the old
                // bytes.
                final int oldLength = mReceivingData.length;
                mReceivingData = Arrays.copyOf(mReceivingData, oldLength + aData.length);
                System.arraycopy(aData, 0, mReceivingData, oldLength, aData.length);
            }
            // 一時データのCRCチェック
            final int dataLength = mReceivingData.length - 2;
            // The last two buffered bytes are always treated as the CRC, so dataLength is the
            // payload length if this chunk completes a block.
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive() dataLength=" + dataLength
                    + ", mAllReceiveData.length=" + mAllReceiveData.length
                    + ", mAllReceiveDataIndex=" + mAllReceiveDataIndex );
            // A block never holds more than 512 payload bytes; a 200-byte chunk added to 400
            // buffered bytes gives dataLength 598 and OVERFLOW, which step 3 treats as an abnormal
            // stop.
            if(dataLength > DECODE_ONE_DATA_SIZE_512) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData invalid data length: " + dataLength);
                ret = ReceiveResult.OVERFLOW;

            } else if(dataLength == java.lang.Math.min(DECODE_ONE_DATA_SIZE_512, mTotalLength - mAllReceiveDataIndex)) {
                // Reached only when the buffer holds exactly the expected payload, 512 bytes or
                // whatever is left of mTotalLength. With a total of 1200 the blocks are 512, 512
                // and 176 payload bytes, so buffers of 514, 514 and 178 bytes are checked; any
                // shorter buffer returns NEED_MORE_DATA and waits for more.
                final int crc = CalcCrcApi.crc(dataLength, mReceivingData);
                // The CRC covers the payload only and is compared low byte first: the byte at
                // dataLength must equal the low 8 bits and the next byte the high 8 bits.
                if(((byte) (crc & 0xff)) == mReceivingData[dataLength]
                        && ((byte) (crc >>> 8 & 0xff)) == mReceivingData[dataLength + 1]) {
                    // OK
                    // マスク処理を行う
                    for(int i = 0; i < dataLength; i++) {
                        // Each payload byte is inverted only after the CRC passes, so the CRC is
                        // checked on the bytes as received; 0x0F becomes 0xF0.
                        mReceivingData[i] = (byte) ~mReceivingData[i];
                    }
                    // 確定データへ転写
                    registerReceivingData(dataLength);
                    // 一時データは初期化. 次のデータを待つ
                    mReceivingData = null;
                    ret = ReceiveResult.CRC_OK;

                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData mismatch CRC. crc=" + crc
                            + ", receive=" + CasioLibUtil.toHexString(mReceivingData));
                    // The buffer is kept as is; step 3 answers CRC_NG with an abnormal stop.
                    ret = ReceiveResult.CRC_NG;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData onReceive() ret=" + ret);
            return ret;
        }

        /**
         * CRCチェックを受けたデータを、確定データへ連結する.
         */
        private void registerReceivingData(int aDataLength) {
            // Appends aDataLength bytes of the checked buffer to the confirmed data and advances
            // the index; an exception is only logged and the index stays where it was, so the
            // block does not count as received.
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData registerReceivingData() aDataLength=" + aDataLength
                    + ", mReceivingData.length=" + mReceivingData.length
                    + ", mAllReceiveData.length=" + mAllReceiveData.length
                    + ", mAllReceiveDataIndex=" + mAllReceiveDataIndex);
            try {
                mAllReceiveData = Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex + aDataLength);
                System.arraycopy(mReceivingData, 0, mAllReceiveData, mAllReceiveDataIndex, aDataLength);
                mAllReceiveDataIndex += aDataLength;
            } catch(Exception e) {
                Log.e(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver.ReceiveData registerReceivingData() arraycopy.", e);
            }
        }

        public boolean isReceivedAllData() {
            // True once the index reaches the announced length; with a total of 0 it is true
            // before any data arrives.
            return mTotalLength <= mAllReceiveDataIndex;
        }

        public byte[] getAllData() {
            // Returns a copy trimmed to the confirmed bytes, so callers can keep it after this
            // ReceiveData is dropped.
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }

        public int getAllDataLength() {
            return mAllReceiveDataIndex;
        }

        /**
         * 一時データの完全度合いを示す状態を返す.
         */
        public enum ReceiveResult {
            /** まだデータを全て受取っていない. さらに受け取る必要がある. */
            NEED_MORE_DATA,
            /** CRCデータを受信し、受取ったCRCデータと計算したCRCと一致した. */
            CRC_OK,
            /** CRCデータを受信し、受取ったCRCデータと計算したCRCが一致しない. */
            CRC_NG,
            /** データが長すぎる. */
            OVERFLOW,
        }
    }

    // 時計からの応答の待ち時間
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    // 時計への送信後、CBを受領する迄の時間
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    // 応答待ちの時間切れメッセージを識別する
    private static final Object TIMEOUT_TOKEN = new Object();
    // Log Status Managerの通知を受けた後、Log Status Managerを書き込むまでに待つ時間
    private static final long WAIT_AFTER_LOG_STATUS_MANAGER_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(3);
    // Start Reasonが準備中で返ってきたときに、
    // Start Stateを再送するまでの待ち時間
    private static final long WAIT_RESTART_CONVOY_START_STATE_TIME = TimeUnit.SECONDS.toMillis(2);

    /** ライフログ再取得を開始するまでの遅延時間. */
    private static final long RESTART_LOAD_LIFELOG_DELAY = 0L;
    /** 前回のEnd Transactionからこの秒数を超えていたらライフログを再取得する. */
    private static final long RESTART_LOAD_LIFELOG_DISTANCE = 5 * 60;

    // Log Status Managerの書き込みを開始するメッセージ
    private static final int MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER = 80;
    /**
     * Codes 50 to 62 are what WatchFeatureServiceListener posts for read results and watch
     * notifications, keyed by DataRequestSP command or convoy kind of data.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 52;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 53;
    private static final int MSG_CHANGED_DRSP_ABORT_TRANSACTION = 54;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 55;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL = 56;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 58;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 59;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 60;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 61;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 62;

    /**
     * Codes 1 to 14, apart from 6, mark completion of this object's own writes; the request
     * methods queue the code they expect before each write.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 8;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID = 9;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 10;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 11;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 12;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 14;

    /**
     * Results of the two reads made in step 1.
     */
    private static final int MSG_CHANGED_AF_USER_PROFILE = 50;
    private static final int MSG_CHANGED_AF_PHYSICAL_SETTINGS = 51;

    /**
     * Step-ending messages: 98 ends a step as a normal stop, 99 as a failure. 99 also serves as
     * every write timeout, tagged with TIMEOUT_TOKEN, and as the "nothing expected" value in
     * WatchFeatureServiceListener.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * The cast keeps only the low 8 bits, giving 0xFF; requestWriteDataRequestSP compares against
     * it to tell a bare Start Transaction from one that echoes a watch id.
     */
    private static final byte INVALID_ID = (byte) 0xffffffff;
    /**
     * Sent together with INVALID_ID when no watch-announced length is echoed.
     */
    private static final int INVALID_TOTAL_LENGTH = -1;

    /** 接続管理上のクライアント. 接続中のデバイス情報等がわかる. */
    private final ConnectWatchClient mConnectWatchClient;
    /** 対象デバイス. nullは想定しない. */
    private final BluetoothDevice mDevice;
    /** GattClientService. */
    private final GattClientService mGattClientService;

    /**
     * May be null when the connection has no such service; loadLifelog then reports failure at
     * once, and finish() checks it before removing the listener.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /** デバイス種別. */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * Registered only while a run is active, from the token task until finish(). A cancel request
     * just sets mUserCanceled, which the steps read when their next relevant message arrives
     * instead of stopping at once.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataManager.WatchDataType aWatchDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWatchDataTransmitCancelRequest()"
                    + " device=" + aDevice + ", type=" + aWatchDataType);
            // Cancels for other devices or other data types are ignored.
            if(aWatchDataType == mWatchDataType
                    && mDevice.equals(aDevice) ) {
                // 対象のデバイスとデータ種別へのキャンセル要求
                mUserCanceled = true;
            }
        }
    };

    /**
     * One listener for the object's lifetime; its queues of expected completion codes therefore
     * carry over from one run to the next.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /** 取得したデータサイズ. 1 sectorデータがくる毎に加算される. */
    private long mTransDataLength = 0;
    /** ユーザーによるキャンセル要求があったかどうか. */
    private boolean mUserCanceled = false;
    /** ユーザープロファイル保持. */
    private byte[] mUserProfile = null;
    /** フィジカルセッティング情報保持. */
    private byte[] mPhysicalSettings = null;
    /**
     * Looper of the HandlerThread created for each run; every step Handler is built on it and
     * finish() quits it. It is null from loadLifelog until the connection token task runs.
     */
    private volatile Looper mHandlerThreadLooper;
    // 現在の手順のメッセージを処理するHandler.
    private volatile Handler mCurrentHandler = null;
    /**
     * Holds the current-parameter convoy data accepted at the end of step 2.
     */
    private RemoteCasioWatchFeaturesService.ConvoyData mCurrentParameterData = null;
    /**
     * Overall size in bytes taken from the header of the id-0 sector; while it stays 0 no
     * percentage is sent.
     */
    private long mTotalDataLength = 0;
    /**
     * Last percentage sent, repeated when a user cancel is reported during close.
     */
    private int mLastNotifyProgress = 0;
    /**
     * True means the completion event has been sent or the run has not started; startLifelog
     * clears it and notifyWatchDataTransmitCompleted sets it, so each run sends at most one
     * completion event.
     */
    private volatile boolean mNotifyCompleteEvent = true;
    /**
     * Created fresh in step 1 and handed to the analytics server; later steps record MTU size,
     * start reason and the sequence result in it.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;
    /**
     * Held from the token task until finish() releases it.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;
    /**
     * Set only in the End Transaction branch of step 3; finish() schedules another run when it is
     * true.
     */
    private boolean mIsRestartLoadLifelog = false;
    /** データ同期を行った回数. */
    private int mRestartLoadLifelogCount = 1;

    /**
     * 時計からセンサーライフログを受信する.
     * 結果はIOnFinishListenerに通知される.
     */
    public void loadLifelog() {
        // A run started from outside resets the restart counter to 1.
        loadLifelog(false);
    }

    public void loadLifelog(boolean aRestart) {
        // Without the features service nothing can be exchanged, so failure is reported before any
        // state is reset or any thread is started.
        if(null == mWatchFeaturesService) {
            Log.w(Log.Tag.BLUETOOTH,"WatchDataForQW3515LifelogReceiver - loadLifelog()"
                    + " not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // 初期化
        mTransDataLength = 0;
        // Every per-run field is reset because finish() reuses this same object for restarts;
        // values left from a previous run would skew progress and completion reporting.
        mUserCanceled = false;
        mUserProfile = null;
        mPhysicalSettings = null;
        mHandlerThreadLooper = null;
        mCurrentHandler = null;
        mCurrentParameterData = null;
        mTotalDataLength = 0;
        mLastNotifyProgress = 0;
        mNotifyCompleteEvent = true;
        mResultInfo = null;
        mConnectionProcessToken = null;
        mIsRestartLoadLifelog = false;
        // Counts consecutive runs: 1 for a caller's run, then 2, 3 and so on for each restart
        // scheduled by finish(); the count goes with every progress and completion event.
        if(aRestart) {
            ++mRestartLoadLifelogCount;
        } else {
            mRestartLoadLifelogCount = 1;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - loadLifelog() post");

        // Nothing below runs until the connection process token is granted; the token is released
        // in finish().
        mConnectWatchClient.requestConnectionProcessToken( ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER
                , new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - loadLifelog() run");
                mConnectionProcessToken = aToken;
                // A new HandlerThread for each run, since finish() quits the previous looper and a
                // quit looper cannot be restarted.
                final HandlerThread thread = new HandlerThread("watchdata-qw3515-lifelog-receiver-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();
                // Listeners are added only once the token is granted, and the live check then
                // decides whether step 1 starts.
                mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                requestLiveCheck();
            }
        });

    }

    /**
     * Registers a one-shot listener that removes itself on the first live-check result, then asks
     * the service to check; a failed check goes straight to finish(false) without sending any
     * watch command.
     */
    private void requestLiveCheck() {
        // 接続確認を行い、成功したらライフログの取得を開始する.
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSetLiveCheckResult(boolean aIsOk) {
                Log.d(Log.Tag.OTHER, "WatchDataForQW3515LifelogReceiver onSetLiveCheckResult() alive=" + aIsOk);
                mGattClientService.removeOnExtraBleEventListener(this);
                if(aIsOk) {
                    startLifelog();
                } else {
                    finish(false);
                }
            }
        });
        mGattClientService.notifyOnLiveCheckRequest();
    }

    /***
     * データ通知先へライフログ受信開始を通知
     */
    private void startLifelog() {
        // Announces the start to data listeners and clears mNotifyCompleteEvent, so the completion
        // event can be sent once from here on.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startLifelog() debug=" + mDebugMode);
        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType, mRestartLoadLifelogCount);
        mNotifyCompleteEvent = false;

        // 1. 最初の手順を実行
        startSyncSettings(new IOnFinishListener() {
            @Override
            public void onFinish(boolean aIsSuccess) {
                // Step 1 success leads to step 2; on failure the air-data record is closed here,
                // since the step 2 callback that would close it never runs.
                if(aIsSuccess) {
                    // 1から次の手順へ
                    startReadyToTransData();
                } else {
                    mResultInfo.finishWriteAirData();
                    // 失敗
                    finish(/*aIsSuccess*/false);
                }
            }
        });
    }

    /**
     * 2. 次の手順.
     */
    private void startReadyToTransData() {
        // Whatever step 2 returns, the air-data record is closed before moving to step 3 or
        // finishing with failure.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransData() debug=" + mDebugMode);
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean aIsSuccess) {
                mResultInfo.finishWriteAirData();
                if(aIsSuccess) {
                    // 2から次の手順へ
                    startTransData();
                } else {
                    // 失敗
                    finish(/*aIsSuccess*/false);
                }
            }
        });
    }

    /**
     * 3. 最後の手順.
     */
    private void startTransData() {
        // The last step hands its result straight to finish(), which also tears down and may start
        // another run.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransData() debug=" + mDebugMode);
        startTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean aIsSuccess) {
                mResultInfo.finishWriteAirData();
                finish(aIsSuccess);
            }
        });
    }

    // 1. ユーザープロファイルとフィジカルセッティングの読み出し.
    private void startSyncSettings(IOnFinishListener aCallback) {
        // Creates the per-run result record and registers it with analytics before any command is
        // sent, so a step 1 failure is recorded too. The reads are ordered: the user profile
        // first, then the physical settings only after a valid profile arrives.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings().");
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        mResultInfo.startWriteAirData((byte) 46);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        // Each step installs its own Handler in mCurrentHandler; messages already queued for an
        // earlier Handler still run there, but are dropped once its mClose is set.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() > handleMessage what=" + aMsg.what);
                final Object obj = aMsg.obj;
                switch(aMsg.what) {
                    case MSG_CHANGED_AF_USER_PROFILE:
                        // callHandler passes the read value as obj and turns a failed status into
                        // MSG_INTERRUPT_ABNORMAL, so null here means a successful read that
                        // carried no value.
                        byte[] value = (obj instanceof byte[]) ?
                                (byte[]) obj : null;
                        if(null == value) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() invalid user profile.");
                            // 戻り値が異常.
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mUserProfile = value;
                        // The second read is issued from the Handler thread only after the profile
                        // is stored.
                        requestReadPhysicalSettings();
                        break;

                    case MSG_CHANGED_AF_PHYSICAL_SETTINGS:
                        // This handler closes as soon as valid physical settings arrive, so a
                        // still-pending timeout can no longer interrupt step 1.
                        value = (obj instanceof byte[]) ?
                                (byte[]) obj : null;
                        if(null == value) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() invalid physical settings.");
                            // 戻り値が異常.
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mPhysicalSettings = value;
                        mClose = true;
                        // 成功
                        aCallback.onFinish(true);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() interrupt normal.");
                        mClose = true;
                        // A normal stop in step 1 goes straight to the close sequence, without the
                        // fail-reason and abort writes used for an abnormal stop.
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startSyncSettings() interrupt abnormal.");
                        mClose = true;
                        // データ同期の実行に失敗した.
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
                        break;

                    default:
                        break;
                }
            }
        };

        // 最初の1つ目の要求
        requestReadUserProfile();
    }

    //////////////////////////////////////////
    // 2. 転送準備の手順(Start Transactionから接続パラメータ設定まで)
    //////////////////////////////////////////
    private void startReadyToTransDataSequence(IOnFinishListener aCallback) {
        // Step 2 runs in order: enable DataRequestSP notifications, enable convoy notifications,
        // write a bare Start Transaction, write Start State, then, once the watch starts a
        // transaction, two connection-parameter writes and a current-parameter round. Each write
        // completion or watch answer triggers the next write from handleMessage.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence().");

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            // Toggle between the two connection-parameter answers: true while the next answer
            // follows the "not change" write, false once the 15000 write is sent.
            private boolean mWriteConvoyConnectionParameterNotChange;
            // True while the next current-parameter answer follows the request written from the
            // second connection-parameter answer; that first answer is written back once before
            // the final one is accepted.
            private boolean mWriteConvoyCurrentParameter2All0;
            /**
             * ログ受信準備確認.
             */
            @SuppressWarnings("ConstantConditions")
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() > handleMessage what=" + aMsg.what);
                final Object obj = aMsg.obj;
                switch(aMsg.what) {
                    // The CCC completions chain: DataRequestSP enabled, then convoy enabled, then
                    // the bare Start Transaction write.
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        // The two-argument form carries INVALID_ID, so this write completes as
                        // MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID.
                        requestWriteDataRequestSP((byte) 0, (byte) 46);
                        break;

                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        // The watch's Start Transaction marks it ready; its id and length are not
                        // kept here, since step 3 asks for the transaction again.
                        if(!(obj instanceof DRSPLifelogData)) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() > handleMessage. not DRSPLifelogData");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // Cancels the 5-second normal stop armed after the Start State write,
                            // reports 0 % progress and begins the connection-parameter exchange.
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            notifyWatchDataTransmitProgress(0, /*isCanceled*/false, mRestartLoadLifelogCount);
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        }
                        break;

                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID:
                        // After the bare Start Transaction completes, Start State is written and a
                        // 5-second normal stop is armed; a Start State or Start Transaction answer
                        // cancels it.
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // First answer: write the Android connection parameter with 15000; second
                        // answer: request the current parameters. The order is: not-change write,
                        // answer, 15000 write, answer, current-parameter write.
                        if(mWriteConvoyConnectionParameterNotChange) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(15000));
                        } else {
                            mWriteConvoyCurrentParameter2All0 = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromCurrentParameter2());
                        }
                        break;

                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:
                        RemoteCasioWatchFeaturesService.ConvoyData data = (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData)?
                                (RemoteCasioWatchFeaturesService.ConvoyData) obj : null;
                        // Accepts only convoy kind 6 with a positive MTU and a non-negative sector
                        // size; anything else ends step 2 abnormally.
                        if(null == data || data.getKindOfData() != 6
                                || data.getCurrentParameterMtuSize() <= 0 || data.getCurrentParameterDataSizeOf1Sector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            // 戻り値が異常.
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
                        // The first valid answer is written back as is; the answer to that write
                        // is stored in mCurrentParameterData and ends step 2 with success.
                        if(mWriteConvoyCurrentParameter2All0) {
                            mWriteConvoyCurrentParameter2All0 = false;
                            requestWriteConvoy(data);
                        } else {
                            mCurrentParameterData = data;
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            aCallback.onFinish(true);
                        }
                        break;

                    case MSG_CHANGED_CONVOY_START_STATE:
                        // Every Start State answer cancels the pending 5-second normal stop, even
                        // one that leads to a retry.
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        data = (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData)?
                                (RemoteCasioWatchFeaturesService.ConvoyData) obj : null;
                        if(null == data || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            // 戻り値が異常.
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        mResultInfo.setStartStateReason(data.getStartReason());

                        // Start state 0 means proceed; the step then waits for the watch's Start
                        // Transaction.
                        if(data.getStartState() == 0) {
                            // OK
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence()"
                                    + " start state ok. wait for start transaction.");
                        } else {
                            final byte reason = data.getStartReason();
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() Start State != 0x01. reason=" + CasioLibUtil.toHexString(reason));
                            switch(reason) {
                                // Reason 7: Start State is written again after 2 seconds through
                                // MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE, repeating until
                                // another answer arrives or the user cancels.
                                case 7:
                                    // 準備中. 一定時間待ってからStart Stateを再送する
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() in preparation.");
                                    sendEmptyMessageDelayed(MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE, WAIT_RESTART_CONVOY_START_STATE_TIME);
                                    break;
                                case 1:
                                case 2:
                                    // Reasons 1 and 2: the saved warning time decides the popup.
                                    // If it is not today on the watch time base, it is set to now
                                    // and the completion goes out with a popup; a second
                                    // occurrence on the same day goes out without one. The reason
                                    // byte is passed as the completion reason, then the step stops
                                    // normally.
                                    WatchInfo watchInfo = getWatchInfo();
                                    boolean isTodayData = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                    if(!isTodayData) {
                                        watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP,
                                                TimeCorrectInfo.getInstance().currentTimeMillis());
                                        updateWatchInfo(watchInfo);
                                    }

                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() isToday=" + isTodayData);

                                    // 当日まだ通知していなければポップアップを表示させる
                                    notifyWatchDataTransmitCompleted(/*aIsSuccess*/false, /*aShowPopup*/!isTodayData, reason, mRestartLoadLifelogCount);

                                    sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                                    break;
                                // Any other reason ends step 2 with a normal stop.
                                default:
                                    sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                                    break;
                            }
                        }
                        break;

                    case MGS_FINISH_WAIT_TO_RESTART_CONVOY_START_STATE:
                        // The user cancel is checked when the retry delay expires and turns the
                        // retry into an abnormal stop.
                        if(mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() canceled from user.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    // Even after a watch abort, a fail reason and an abort are still written from
                    // the app side before closing.
                    case MSG_CHANGED_DRSP_ABORT_TRANSACTION:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() abort.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    // Failures arrive here, including write timeouts and failed statuses relayed
                    // by callHandler; mClose is set first so nothing queued later can resume the
                    // exchange.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        // データ同期の実行に失敗した.
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
                        break;

                    // A normal stop, from a missing Start State answer within 5 seconds or a
                    // non-zero state with a reason other than 7, is recorded as ABORT and still
                    // sends fail reason and abort before closing.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    default:
                        break;
                }
            }
        };

        // 最初の1つ目の要求
        requestWriteDataRequestSPCcc(true);
    }

    ////////////////////////////////
    // 3.同期手順(受信開始からTransaction Endのところまでの処理)
    ///////////////////////////////
    private void startTransDataSequence(IOnFinishListener aCallback) {
        // Step 3 loops over sectors: the app writes a bare Start Transaction, the watch answers
        // with an id and length, the app echoes them, air-data chunks fill a ReceiveData, the
        // watch sends Sector End, the app saves and confirms the sector, then writes an all-zero
        // log status until the watch starts the next sector or ends the transaction.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence().");

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            /** Start Transactionで通知されたデータの情報. */
            private DRSPLifelogData mDRSPLifelogData = null;
            /** 受け取るデータの受信情報. */
            private ReceiveData mReceiveData = null;
            // True between the log-status write completing and the next Start or End Transaction;
            // only then does a log-status notification schedule another write.
            private boolean isWaitingForReceiveStartEndTransaction = false;
            /**
             * ログ受信.
             */
            @SuppressWarnings("ConstantConditions")
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage what=" + aMsg.what
                        + ", mDRSPLifelogData=" + mDRSPLifelogData
                        + ", mReceiveData=" + mReceiveData
                        + ", isWaitingForReceiveStartEndTransaction=" + isWaitingForReceiveStartEndTransaction);
                final Object obj = aMsg.obj;
                switch(aMsg.what) {
                    case MSG_CHANGED_DRSP_START_TRANSACTION://52
                        // A new sector cancels the log-status loop, any pending normal stop and
                        // any Sector End confirmation completion still queued.
                        removeMessages(MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END);
                        removeMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        isWaitingForReceiveStartEndTransaction = false;
                        if(!(obj instanceof DRSPLifelogData)) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. not DRSPLifelogData");
                        } else if(((DRSPLifelogData) obj).totalLength < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() invalid total length. " + obj);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            mDRSPLifelogData = (DRSPLifelogData) obj;
                            // Each sector gets a fresh ReceiveData sized by the announced length;
                            // echoing the id and length makes the write complete as
                            // MSG_FINISH_WRITE_DRSP_START_TRANSACTION, which this step leaves to
                            // its default branch.
                            mReceiveData = new ReceiveData(mDRSPLifelogData.totalLength);
                            requestWriteDataRequestSP((byte) 0, (byte) 46, mDRSPLifelogData.id, mDRSPLifelogData.totalLength);
                        }
                        break;

                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END://55
                        // A Sector End with no sector open is an abnormal stop.
                        if(null == mReceiveData) {
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            // 受信準備が出来ていない状況でデータを受け取った.
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() not start transaction on sector end.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            if(!(obj instanceof DRSPLifelogData)) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. not DRSPLifelogData");
                            } else {
                                removeMessages(MSG_INTERRUPT_NORMAL);
                                final DRSPLifelogData endData = (DRSPLifelogData) obj;
                                final int length = mReceiveData.getAllDataLength();
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() data.totalLength=" + endData.totalLength
                                        + ", mReceiveData.getAllDataLength=" + length );
                                // The length in the Sector End must match the confirmed bytes;
                                // 1200 announced with only 1024 confirmed ends the step
                                // abnormally.
                                if(endData.totalLength != length) {
                                    // 異常. 転送途中の中断とする.
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                } else {
                                    final byte[] receiveData = mReceiveData.getAllData();
                                    // Only the id-0 sector sets mTotalDataLength: 14 header bytes
                                    // plus the 4-byte value at offset 10, so a value of 2000 gives
                                    // 2014. A sector of 14 bytes or fewer leaves it unchanged.
                                    if(mDRSPLifelogData.id == 0) {
                                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage."
                                                + " ID=0x00 receivedData=" + CasioLibUtil.toHexString(receiveData));
                                        // ID=0x00のデータのオフセット10からの4byteと14byteのヘッダーを全体サイズとする.
                                        if(receiveData.length > 14){
                                            mTotalDataLength = 14 + CasioLibUtil.get4bytesToLong(receiveData, 10);
                                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage."
                                                    + " ID=0x00 mTotalDataLength=" + mTotalDataLength);
                                        }
                                    }
                                    // The sector is stored twice: as text data through
                                    // WatchDataManager and as a database row with the profile and
                                    // physical settings read in step 1.
                                    WatchDataManager.saveNewTextData(mGattClientService, receiveData, mDeviceType, mWatchDataType);

                                    final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
                                    final CasioLibDBHelper.ReceivedWatchDataInfo info = new CasioLibDBHelper.ReceivedWatchDataInfo();
                                    info.mDeviceAddress = mConnectWatchClient.getDevice().getAddress();
                                    info.mDataType = mWatchDataType;
                                    info.mData = receiveData;
                                    info.mUserProfile = mUserProfile;
                                    info.mPhysicalSettings = mPhysicalSettings;
                                    try{
                                        // Only a successful insert notifies listeners and counts
                                        // the bytes toward progress.
                                        dbHelper.insertReceivedWatchDataInfo(info);
                                        mGattClientService.notifyLifelogReceived(mDevice, receiveData, mUserProfile, mPhysicalSettings);

                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() > handleMessage. mTransDataLength=" + mTransDataLength);

                                        // Progress is cumulative over all sectors: with a total of
                                        // 2014, reaching 1007 bytes sends 50. The product is taken
                                        // in long before the cast to int.
                                        mTransDataLength += receiveData.length;
                                        if(mTotalDataLength > 0) {
                                            notifyWatchDataTransmitProgress((int)(mTransDataLength*100/mTotalDataLength), mUserCanceled, mRestartLoadLifelogCount);
                                        }

                                        // 次のデータ受信のためNullを入れておく.
                                        mReceiveData = null;
                                    } catch(SQLException e) {
                                        Log.e(Log.Tag.FILE, "WatchDataForQW3515LifelogReceiver.startTransDataSequence() insertReceivedWatchDataInfo", e);
                                        sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                    }

                                    // DB保存の成否に関わらずSector Endの確認を返す.
                                    requestWriteDataRequestSP((byte) 7, (byte) 46, endData.id, endData.totalLength);
                                }
                            }
                        }
                        break;

                    case MSG_CHANGED_DRSP_ABORT_TRANSACTION://54
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() abort.");
                        // A watch abort during transfer writes fail reason and abort from the app
                        // side, recorded as ABORT with a normal close type.
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL://56
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() sector fail.");
                        // A Sector Fail from the watch skips the fail-reason write; only an abort
                        // is written before closing.
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startAbortSequenceFromWatch(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    case MSG_CHANGED_CONVOY_AIR_DATA://57
                        final RemoteCasioWatchFeaturesService.ConvoyData data = (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData)?
                                (RemoteCasioWatchFeaturesService.ConvoyData) obj : null;

                        // Air data must be convoy kind 5, arrive inside an open sector, and come
                        // before any user cancel; each failed check ends the step abnormally.
                        if(null == data || data.getKindOfData() != 5) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() invalid air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        if(null == mReceiveData) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() not start transaction on receive air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        // Cancellation takes effect at the next air-data chunk, so a cancel
                        // between sectors waits for the next sector's data.
                        if(mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() canceled from user.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        // ログデータを受信
                        final ReceiveData.ReceiveResult result = mReceiveData.onReceive(data.getAirData());
                        // NEED_MORE_DATA just waits for the next chunk; CRC_NG and OVERFLOW stop
                        // abnormally.
                        switch(result) {
                            case NEED_MORE_DATA:
                                break;

                            case CRC_OK:
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
                                        + " mDRSPLifelogData.totalLength=" + mDRSPLifelogData.totalLength
                                        + ", mReceiveData.mAllReceiveDataIndex=" + mReceiveData.mAllReceiveDataIndex);
                                if(mDRSPLifelogData.totalLength - mReceiveData.mAllReceiveDataIndex < 0) {
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                }
                                // Once all announced bytes are confirmed, the watch has 5 seconds
                                // to send Sector End before the step stops normally.
                                if(mReceiveData.isReceivedAllData()) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence()"
                                            + " all data received. wait for confirmation all data.");
                                    sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                                }
                                break;

                            case CRC_NG:
                            case OVERFLOW:
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;

                            default:
                                break;
                        }
                        break;

                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END://8
                        // Once the Sector End confirmation is written, the log-status loop starts
                        // at once.
                        sendEmptyMessage(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
                        break;

                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID://9
                        // If the watch does not answer the bare Start Transaction within 5
                        // seconds, the step stops normally, which ends the run.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER://14
                        // Clears all pending abnormal stops, tagged or not, then arms a new
                        // 5-second tagged timeout that any watch callback cancels through
                        // callHandler.
                        removeMessages(MSG_INTERRUPT_ABNORMAL);
                        sendMessageDelayed(obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), WAIT_WATCH_TIMEOUT_TIME);
                        isWaitingForReceiveStartEndTransaction = true;
                        break;

                    case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER://62
                        // A log-status notification between sectors schedules the next all-zero
                        // write after 3 seconds, so the app keeps writing until the watch sends
                        // Start or End Transaction; during a sector it is ignored.
                        if(null == mReceiveData) {
                            removeMessages(MSG_INTERRUPT_ABNORMAL);
                            if(isWaitingForReceiveStartEndTransaction) {
                                sendEmptyMessageDelayed(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER, WAIT_AFTER_LOG_STATUS_MANAGER_TIMEOUT_TIME);
                            }
                        }
                        break;

                    case MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER://80
                        // Writes the all-zero log status with argument 14; its completion drives
                        // the 5-second wait above.
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromLogStatusManagerAllZero(14));
                        break;

                    case MSG_CHANGED_DRSP_END_TRANSACTION://53
                        // End Transaction ends the log-status loop and closes the step as SUCCESS.
                        if(hasMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER)) {
                            removeMessages(MSG_START_WRITE_CONVOY_LOG_STATUS_MANAGER);
                        }
                        isWaitingForReceiveStartEndTransaction = false;
                        // すべてのログを取得し終わった
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);

                        // If more than RESTART_LOAD_LIFELOG_DISTANCE (300) seconds have passed
                        // since this watch's previous End Transaction, finish() starts another
                        // run. A previous end 600 s ago gives diffSec 600 and a restart; 120 s
                        // gives none. The new end time is saved either way.
                        final long nextTime = TimeCorrectInfo.getInstance().currentTimeMillis();
                        final long prevTime = CasioLibPrefs.getLifelogLastEndTransactionTime(mGattClientService, mConnectWatchClient.getDevice().getAddress());
                        final long diffSec = TimeUnit.MILLISECONDS.toSeconds(nextTime - prevTime);
                        mIsRestartLoadLifelog = (diffSec > RESTART_LOAD_LIFELOG_DISTANCE);
                        CasioLibPrefs.setLifelogLastEndTransactionTime(mGattClientService, mConnectWatchClient.getDevice().getAddress(), nextTime);
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() MSG_CHANGED_DRSP_END_TRANSACTION:"
                                + " now=" + nextTime
                                + ", prev=" + prevTime
                                + ", min(sec)=" + diffSec
                                + " => mIsRestartLoadLifelog=" + mIsRestartLoadLifelog);

                        startCloseSequence(aCallback, CloseType.SUCCESS);
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() interrupt abnormal.");
                        // Any failure sends the fail-reason and abort writes and passes
                        // INTERRUPT_ABNORMAL on to the close sequence.
                        isWaitingForReceiveStartEndTransaction = false;
                        mClose = true;
                        // データ同期の実行に失敗した.
                        startAbortSequenceFromApp(aCallback, CloseType.INTERRUPT_ABNORMAL);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        // A normal stop skips the abort writes and goes straight to close,
                        // recorded as ABORT.
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL);
                        break;

                    default:
                        // 特に何もしない
                        break;
                }
            }
        };

        // 最初の1つ目の要求
        requestWriteDataRequestSP((byte) 0, (byte) 46);
    }

    /***
     * データ取得完了通知をアプリへ
     * @param isSuccess データ取得成功時true
     */
    private void finish(boolean isSuccess) {
        // Reports completion first, which does nothing if the close sequence already did, then
        // tears down in order: quit the looper so no step Handler runs again, drop listeners,
        // release the token, tell the caller. Only after that may a restart be scheduled, which
        // reuses this object and asks for a new token.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - finish() success=" + isSuccess +
                ", mIsRestartLoadLifelog=" + mIsRestartLoadLifelog);
        // 現在のセッション終了を通知
        notifyWatchDataTransmitCompleted(isSuccess, false, -1, mRestartLoadLifelogCount);
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        if(null != mWatchFeaturesService) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        if(null != mConnectionProcessToken) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        // 呼び出し元の終了通知
        mCallback.onFinish(isSuccess);

        // A restart returns early, leaving the notification handling below to the last run of the
        // chain.
        if (mIsRestartLoadLifelog) {
            // ライフログを再取得する
            mGattClientService.schedule("private/restart_load_lifelog", new Runnable() {
                @Override
                public void run() {
                    loadLifelog(true);
                }
            }, RESTART_LOAD_LIFELOG_DELAY);
            return;
        }

        // With no restart, and only while mConnectWatchClient.isDuringLLE() returns true, watch
        // notifications are turned back on: the pending flag is set, the start command status set
        // to START, and an update broadcast sent to this app's own package.
        if(mConnectWatchClient.isDuringLLE()) {
            mConnectWatchClient.setPendingNotification(ConnectWatchClient.PendingNotificationType.ENABLE);
            NotificationManagerServer.setStartCommandStatus(NotificationManagerServer.StartCommandStatus.START);
            final Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS");
            intent.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * クローズ手順を実行.
     * @param aClearWatchCallback 完了時のコールバック
     * @param aCloseType クローズの種類
     */
    private void startCloseSequence(IOnFinishListener aClearWatchCallback, CloseType aCloseType) {
        // Close order: write connection parameter "not change", get a kind-4 answer, write the
        // finish-transfer parameters, get a second answer, disable convoy notifications, disable
        // DataRequestSP notifications, then report. Each connection-parameter write completion
        // arms a 10-second abnormal timeout that the watch's answer cancels.
        Log.d(Log.Tag.BLUETOOTH,"WatchDataForQW3515LifelogReceiver - startCloseSequence()." + " type=" + aCloseType
                + " mUserCanceled=" + mUserCanceled
                + " mTransDataLength=" + mTransDataLength
                + " mTotalDataLength=" + mTotalDataLength);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            // True until the first kind-4 answer; the second answer moves on to disabling
            // notifications.
            private boolean mWriteConvoyConnectionParameterNotChange = true;
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }

                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() > handleMessage what=" + aMsg.what);
                final Object obj = aMsg.obj;
                switch(aMsg.what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence()"
                                + " MSG_FINISH_WRITE_DRSP_CCC_DISABLE " + (mTransDataLength < mTotalDataLength && mUserCanceled));
                        // Outcomes in order: a user cancel with bytes missing reports a cancel,
                        // repeating the last progress, with reason -2; an abnormal close reports
                        // failure with a popup; a byte count other than the header total reports
                        // failure; otherwise success. Total 2014 with 1007 received and a cancel
                        // takes the first branch; 2014 received takes the last.
                        if(mTransDataLength < mTotalDataLength && mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() user cancel");
                            // キャンセル通知
                            notifyWatchDataTransmitProgress(mLastNotifyProgress, /*isCanceled*/true, mRestartLoadLifelogCount);
                            notifyWatchDataTransmitCompleted(/*aIsSuccess*/false, false, -2, mRestartLoadLifelogCount);
                        } else if(aCloseType == CloseType.INTERRUPT_ABNORMAL) {
                            // 異常.
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() abnormal");
                            notifyWatchDataTransmitCompleted(/*aIsSuccess*/false, true, -1, mRestartLoadLifelogCount);
                        } else if(mTotalDataLength != mTransDataLength) {
                            // 全データを受信できなかった.
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() mTotalDataLength != mTransDataLength");
                            notifyWatchDataTransmitCompleted(/*aIsSuccess*/false, true, -1, mRestartLoadLifelogCount);
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence()"
                                    + " finish all data transmit.");
                            notifyWatchDataTransmitCompleted(/*aIsSuccess*/true, true, -1, mRestartLoadLifelogCount);
                        }

                        // The caller hears success only for a SUCCESS close, whatever was reported
                        // to listeners above.
                        aClearWatchCallback.onFinish(aCloseType == CloseType.SUCCESS);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER:
                        // Waits up to 10 seconds for the watch to answer the connection-parameter
                        // write.
                        sendMessageDelayed(obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
                        break;

                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        // The first answer must be convoy kind 4; the finish-transfer parameters
                        // 380, 400 and 15000 are then written.
                        if(mWriteConvoyConnectionParameterNotChange) {
                            if(obj instanceof RemoteCasioWatchFeaturesService.ConvoyData
                                    && ((RemoteCasioWatchFeaturesService.ConvoyData) obj).getKindOfData() == 4) {
                                mWriteConvoyConnectionParameterNotChange = false;
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence()"
                                        + " invalid connection parameter data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                        } else {
                            requestWriteConvoyCcc(false);
                        }
                        break;

                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startCloseSequence() MSG_INTERRUPT_ABNORMAL");
                        // A close failure reports failure without a popup and still calls back, so
                        // the run goes on to its step callback.
                        notifyWatchDataTransmitCompleted(false, false, -1, mRestartLoadLifelogCount);
                        aClearWatchCallback.onFinish(aCloseType == CloseType.SUCCESS);
                        break;

                    default:
                        break;
                }
            }
        };

        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
    }

    /**
     * アプリ側からの中断手順を実行.
     * @param aCallback コールバック
     * @param aCloseType クローズの種類
     */
    private void startAbortSequenceFromApp(final IOnFinishListener aCallback, final CloseType aCloseType) {
        // Writes a fail reason to the convoy, then Abort Transaction to DataRequestSP, then runs
        // the close sequence; the step callback gets false in every case, so a stop never counts
        // as success.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromApp()."
                + " type=" + aCloseType + ", mUserCanceled=" + mUserCanceled);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }

                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromApp() > handleMessage what=" + aMsg.what);
                switch(aMsg.what) {
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        // The fail-reason write completed; Abort Transaction, command 3, follows.
                        requestWriteDataRequestSP((byte) 3, (byte) 46);
                        break;

                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        // onWriteDataRequestSP forces status 0 for an abort completion, so this
                        // branch runs even when the abort write fails.
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean aIsSuccess) {
                                aCallback.onFinish(/*aIsSuccess*/false);
                            }
                        }, aCloseType);
                        break;

                    default:
                        break;
                }
            }
        };

        // The fail-reason flag is true for a user cancel or a normal stop, and false only for an
        // abnormal stop with no cancel.
        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(mUserCanceled || aCloseType == CloseType.INTERRUPT_NORMAL));
    }

    /**
     * 時計側からの中断後の手順を実行.
     * @param aCallback コールバック
     * @param aCloseType クローズの種類
     */
    private void startAbortSequenceFromWatch(final IOnFinishListener aCallback, final CloseType aCloseType) {
        // Used after a watch Sector Fail: only Abort Transaction is written, then the close
        // sequence runs and the step reports false.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromWatch(). type=" + aCloseType);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            @Override
            public void handleMessage(Message aMsg) {
                // クローズ処理が行われたHandlerにはそれ以後のメッセージを処理させない.
                if(mClose) {
                    return;
                }
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - startAbortSequenceFromWatch() > handleMessage what=" + aMsg.what);
                switch(aMsg.what) {
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean aIsSuccess) {
                                aCallback.onFinish(/*aIsSuccess*/false);
                            }
                        }, aCloseType);
                        break;

                    default:
                        break;
                }
            }
        };

        requestWriteDataRequestSP((byte) 3, (byte) 46);
    }

    /**
     * 途中経過通知を行う.
     * @param aProgress 進捗率
     * @param aIsCanceled キャンセルフラグ
     * @param aRestartCount データ同期を実行した回数
     */
    private void notifyWatchDataTransmitProgress(int aProgress, boolean aIsCanceled, int aRestartCount) {
        // Keeps the percentage so a later cancel report can repeat it.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - notifyWatchDataTransmitProgress() progress=" + aProgress + ", canceled=" + aIsCanceled
                + ", mRestartLoadLifelogCount=" + aRestartCount);
        mLastNotifyProgress = aProgress;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, aProgress, aIsCanceled, aRestartCount);
    }

    /**
     * Only the first call of a run after startLifelog reaches the service; later calls, such as
     * finish() after the close sequence already reported, return at once. The reason is the
     * watch's start reason, -1, or -2 in the cancel branch.
     */
    private void notifyWatchDataTransmitCompleted(boolean aIsSuccess, boolean aShowPopup, int aReason, int aRestartCount) {
        if( mNotifyCompleteEvent ) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - notifyWatchDataTransmitCompleted()" +
                " success=" + aIsSuccess + ", showPopup=" + aShowPopup + ", reason=" + aReason + ", mRestartLoadLifelogCount=" + aRestartCount);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, aIsSuccess, aShowPopup, aReason, /*updateInfo*/null, aRestartCount);
    }

    // 時計とのコマンドのやり取り.
    private void requestReadUserProfile() {
        // Each request method follows one pattern: capture the current Handler, send the command,
        // then arm a 10-second tagged abnormal timeout unless the expected message is already
        // queued; the reply, through callHandler, removes the timeout.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestReadUserProfile()");
        // 読み出し. 返り値はonReadSettingForUserProfile()に
        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioSettingForUserProfile();
        // The reply may already be queued if the read finished before this check, and then no
        // timeout is armed.
        if(!handler.hasMessages(MSG_CHANGED_AF_USER_PROFILE)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestReadPhysicalSettings() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestReadPhysicalSettings()");
        // 読み出し. 返り値はonReadPhysicalSettings()に
        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioPhysicalSettings();
        if(!handler.hasMessages(MSG_CHANGED_AF_PHYSICAL_SETTINGS)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Only one CCC completion can be expected at a time: the slot is overwritten before the write
     * and cleared when the completion arrives.
     */
    private void requestWriteDataRequestSPCcc(boolean aIsEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteDataRequestSPCcc() enable=" + aIsEnable);
        final Handler handler = mCurrentHandler;
        final int message = aIsEnable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(message);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aIsEnable);
        if(!handler.hasMessages(message)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoyCcc(boolean aIsEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteConvoyCcc() enable=" + aIsEnable);
        final Handler handler = mCurrentHandler;
        final int message = aIsEnable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(message);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(aIsEnable);
        if(!handler.hasMessages(message)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Short form for commands that echo nothing; with INVALID_ID, command 0 completes as the
     * INVALID_ID message.
     */
    private void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
        requestWriteDataRequestSP(aCommands, aCategories, INVALID_ID, INVALID_TOTAL_LENGTH);
    }

    private void requestWriteDataRequestSP(byte aCommands, byte aCategories, byte aId, int aTotalLength) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteWFSDataRequestSP()"
                + " commands=" + aCommands + " aId=" + CasioLibUtil.toHexString(aId) + " aTotalLength=" + aTotalLength);
        final Handler handler = mCurrentHandler;
        int message;
        // The expected completion code depends on the command; an unknown command ends the current
        // step abnormally without writing.
        switch(aCommands) {
            case 0:
                message = (aId == INVALID_ID) ? MSG_FINISH_WRITE_DRSP_START_TRANSACTION_INVALID_ID
                        : MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;
            case 3:
                message = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                break;
            case 7:
                message = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - requestWriteDataRequestSP()"
                        + " unknown commands. commands=" + aCommands);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        // The code is queued before the write so the completion callback finds it; completions are
        // matched in the order the writes were queued.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(message);
        mWatchFeaturesService.writeCasioDataRequestSPForQW3515Lifelog(aCommands, aCategories, aId, aTotalLength);
        if(!handler.hasMessages(message)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Maps the convoy kind of data to its completion code in the same way; a kind with no mapping
     * ends the current step abnormally without writing.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - " + "requestWriteConvoy()" + " data=" + CasioLibUtil.toHexString(aData.getData()));

        final Handler handler = mCurrentHandler;
        int message;
        final byte kindOfData = aData.getKindOfData();
        switch(kindOfData) {
            case 3:
                message = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;
            case 0:
                message = MSG_FINISH_WRITE_CONVOY_START_STATE;
                break;
            case 4:
                message = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;
            case 6:
                message = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;
                break;
            case 7:
                message = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(message);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if(!handler.hasMessages(message)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * 各コマンドの受信に対するコールバックの実行.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * Queues of expected completion codes for DataRequestSP and convoy writes; every access
         * holds mCallbackMsgLock.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();
        private final Object mCallbackMsgLock = new Object();
        /**
         * Single slot for the next CCC completion; MSG_INTERRUPT_ABNORMAL means nothing is
         * expected.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

        @Override
        public void onReadSettingForUserProfile(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onReadSettingForUserProfile() aStatus=" + aStatus + " value=" + CasioLibUtil.toHexString(aValue));
            // Read results are posted with their value; a non-zero status becomes an abnormal stop
            // in callHandler.
            callHandler(aStatus, MSG_CHANGED_AF_USER_PROFILE, aValue);
        }

        @Override
        public void onReadPhysicalSettings(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onReadPhysicalSettings() aStatus=" + aStatus + " value=" + CasioLibUtil.toHexString(aValue));
            callHandler(aStatus, MSG_CHANGED_AF_PHYSICAL_SETTINGS, aValue);
        }

        private int getOneTimeWriteCccCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                // Reading the slot also clears it, so a second CCC completion for the same write
                // is ignored.
                final int ret = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return ret;
            }
        }

        public void setOneTimeWriteCccCallbackMsg(int aMessage) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = aMessage;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int aStatus) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteDataRequestSPCcc() state=" + aStatus + ", msg=" + msg);
            // A CCC completion nobody asked for is dropped rather than stopping the step.
            if(msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aStatus, msg);
            }
        }

        private int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                // An empty queue yields MSG_INTERRUPT_ABNORMAL, so a completion nobody asked for
                // stops the current step abnormally.
                return mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ?
                        MSG_INTERRUPT_ABNORMAL : mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int aMessage) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(aMessage);
            }
        }

        @Override
        public void onWriteDataRequestSP(int aStatus) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteDataRequestSP() state=" + aStatus + ", msg=" + msg);

            // Abort Transactionの書き込み結果は常に成功として扱う
            aStatus = (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) ?
                    0 : aStatus;

            callHandler(aStatus, msg);
        }

        @Override
        public void onChangedDataRequestSPForQW3515Lifelog(byte aCommands, byte aCategories, byte aId, int aTotalLength) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onChangedDataRequestSP()"
                    + " commands=" + CasioLibUtil.toHexString(aCommands)
                    + ", categories=" + CasioLibUtil.toHexString(aCategories)
                    + ", aId=" + CasioLibUtil.toHexString(aId)
                    + ", aTotalLength=" + aTotalLength);

            // Commands map as 0 Start, 3 Abort, 7 Sector End, 8 Sector Fail and 4 End Transaction;
            // any other command keeps MSG_INTERRUPT_ABNORMAL and stops the current step.
            // Notifications are posted with status 0 and carry the id and length.
            int msg = MSG_INTERRUPT_ABNORMAL;
            switch(aCommands) {
                case 0:
                    msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                    break;

                case 3:
                    // 時計からのキャンセル
                    msg = MSG_CHANGED_DRSP_ABORT_TRANSACTION;
                    break;

                case 7:
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                    break;

                case 8:
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_FAIL;
                    break;

                case 4:
                    msg = MSG_CHANGED_DRSP_END_TRANSACTION;
                    break;
            }
            callHandler(0, msg, new DRSPLifelogData(aId, aTotalLength));
        }

        @Override
        public void onWriteConvoyCcc(int aStatus) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteConvoyCcc() state=" + aStatus + ", msg=" + msg);
            if(msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aStatus, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onChangedConvoy() value=" + CasioLibUtil.toHexString(aValue));
            // Every convoy notification is parsed and routed by its kind of data; an unknown kind
            // stops the current step abnormally.
            final RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(aValue);
            final byte kindOfData = data.getKindOfData();
            int msg = MSG_INTERRUPT_ABNORMAL;
            switch(kindOfData) {
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 6:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 5:
                    msg = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 7:
                    msg = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
                    break;
            }
            callHandler(0, msg, data);
        }

        private int getOneTimeWriteConvoyCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                return mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ?
                        MSG_INTERRUPT_ABNORMAL : mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
            }
        }

        public void setOneTimeWriteConvoyCallbackMsg(int aMessage) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(aMessage);
            }
        }

        @Override
        public void onWriteConvoy(int aStatus) {
            // Convoy completions are matched in write order; the status is passed on, so a failed
            // write becomes an abnormal stop.
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver - onWriteConvoy() state=" + aStatus + ", msg=" + msg);
            callHandler(aStatus, msg);
        }

        /**
         * 時計からの受信結果を Handler に中継する.
         * @param aStatus Status
         * @param aWhat メッセージ
         */
        private void callHandler(int aStatus, int aWhat) {
            callHandler(aStatus, aWhat, /*aObj*/null);
        }

        /**
         * 時計からの受信結果を Handler に中継する.
         * @param aStatus Status
         * @param aWhat メッセージ
         * @param aObj 時計から受け取った値
         */
        private void callHandler(int aStatus, int aWhat, Object aObj) {
            // Reads mCurrentHandler when the callback arrives, so results go to whichever step is
            // active then; while the field is null, as loadLifelog leaves it until step 1,
            // callbacks are dropped.
            final Handler handler = mCurrentHandler;
            if ( null != handler ) {
                // Any callback first cancels that Handler's pending write timeout; only messages
                // tagged with TIMEOUT_TOKEN are removed, so abnormal stops posted directly still
                // run.
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL, TIMEOUT_TOKEN);
                if (aStatus == 0) {
                    if (aObj == null) {
                        handler.sendEmptyMessage(aWhat);
                    } else {
                        handler.sendMessage(handler.obtainMessage(aWhat, aObj));
                    }
                } else {
                    // A non-zero status is posted as an abnormal stop in place of aWhat, whatever
                    // message was expected.
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3515LifelogReceiver is failed. what=" + aWhat);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    }
}

/*
 * Writes one fixed value into the watch's RAM over BLE as a chain of GATT writes and
 * notifications, all run as messages on a dedicated HandlerThread. The public writeRamData starts
 * the thread, registers a WatchFeatureServiceListener and builds a Handler state machine. That
 * machine enables convoy notifications, opens a transaction, waits for the watch's RAM version,
 * writes the address/length/data and checks the watch's echo, then closes the transaction and
 * disables notifications. Each service callback is mapped by the listener to a queued "one-time"
 * message code. Every outgoing request also arms a 10-second MSG_INTERRUPT_ABNORMAL timeout that
 * the next callback cancels.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dradania.casiolib.util.Log.Tag.BLUETOOTH;

/**
 * 時計のRAMに値を書き込むクラス
 * {@link ConnectWatchClient}上で動作する。
 */
public class WatchRamDataWriter {
    /** 時計からの通知の最大待ち時間 */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);

    /** bleの通信待ちタイムアウト時間 */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    /** bleの通信待ちタイムアウトのメッセージを識別する */
    private static final Object BLE_RESULT_TIMEOUT_TOKEN = new Object();

    /** 処理終了Callback */
    private final IOnFinishListener mCallback;

    /** 書き込み時に時計に接続されている {@link ConnectWatchClient} */
    private final ConnectWatchClient mConnectWatchClient;

    /** 時計のFeatureService */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** writerが動作しているスレッドのLooper */
    private volatile Looper mHandlerThreadLooper;

    /** 現在実行中のハンドラ */
    private volatile Handler mCurrentHandler = null;

    /**
     * The same listener instance is added in writeRamData and removed in finish, so its one-time
     * message slots live across the whole write sequence.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Receives the overall outcome: true only when the sequence reached the notification-disable
     * step without passing through the abnormal path.
     */
    public interface IOnFinishListener {
        void onFinish(boolean result);
    }

    /**
     * Handler "what" codes: 1 to 5 report completion of our own writes, 50 and 51 carry convoy
     * notifications from the watch, and 98 and 99 start the normal or abnormal shutdown.
     */
    private static final int MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION = 51;
    private static final int MSG_CHANGED_CONVOY_WRITE = 50;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 3;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_WRITE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 2;

    /**
     * Each constant names a RAM address, a byte length and the value to write there, and decides
     * which RAM versions reported by the watch accept that write.
     */
    public enum RamDataType {
        /**
         * Writes value 23 into 2 bytes at address 0xe714, but only when the watch reports RAM
         * version 0x01 or 0x02; any other version ends the sequence normally without writing.
         */
        MTU_SIZE(0xe714, 2, 23) {
            @Override
            public boolean isTargetVersion(int ramVer) {
                return ramVer == 0x01 || ramVer == 0x02;
            }
        };

        RamDataType(int address, int length, long data) {
            mAddress = address;
            mLength = length;
            mData = data;
        }

        private final int mAddress;
        private final int mLength;
        private final long mData;

        public int getAddress() {
            return mAddress;
        }

        public int getLength() {
            return mLength;
        }

        public long getData() {
            return mData;
        }

        public abstract boolean isTargetVersion(int ramVer);
    }

    /**
     * コンストラクタ
     *
     * @param connectWatchClient 書き込み対象のClient
     * @param callback           処理終了コールバック
     */
    public WatchRamDataWriter(ConnectWatchClient connectWatchClient, IOnFinishListener callback) {
        mConnectWatchClient = connectWatchClient;
        // Looked up once here and may be null; writeRamData checks it before starting a thread.
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mCallback = callback;
    }

    /**
     * RAMデータの書き込み
     */
    public void writeRamData(RamDataType type) {
        // サービスが存在するかチェック
        if (mWatchFeaturesService == null) {
            Log.w(BLUETOOTH, "WatchRamDataWriter - writeRamData() not found CASIO Watch Features Service.");
            // Without the service no thread is started and no listener is added, so the callback
            // runs synchronously on the caller's thread with false.
            mCallback.onFinish(false);
            return;
        }

        // 書き込みスレッド立ち上げ
        HandlerThread handlerThread = new HandlerThread("watch-ramdata-writer-handler");
        // The thread must be started before getLooper, which waits until the looper exists; the
        // handler built in the private writeRamData runs on this looper.
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();
        // Registered before any request is sent, so callbacks for the first write are not missed.
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        // Wraps the user callback so that thread shutdown and listener removal in finish happen
        // before the caller is told the result.
        writeRamData(type, new IOnFinishListener() {
            @Override
            public void onFinish(boolean result) {
                finish(result);
            }
        });
    }

    /**
     * スレッドの終了
     *
     * @param result 処理結果
     */
    private void finish(boolean result) {
        Log.d(BLUETOOTH, "WatchRamDataWriter - finish() success=" + result);
        // Quitting the looper drops messages still queued, for example pending timeouts; later
        // posts to this handler are not delivered.
        mHandlerThreadLooper.quit();
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        mCallback.onFinish(result);
    }

    /**
     * 書き込み
     *
     * @param aRamDataType 書き込むRAM情報
     * @param aCallback    処理終了コールバック
     */
    private void writeRamData(final RamDataType aRamDataType, IOnFinishListener aCallback) {
        Log.d(BLUETOOTH, "WatchRamDataWriter - writeRamData() type=" + aRamDataType);
        // Every step below runs on the writer thread; requests are sent from there and their
        // results come back as messages to the same handler.
        final IOnFinishListener callback = aCallback;
        // 処理開始
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // State of this one sequence: how many convoy-write completions arrived, whether the
            // result was already reported, and whether the abnormal path was entered.
            private int mConvoyWriteCount = 0;
            private boolean mClose = false;
            private boolean mAbnormal = false;

            @Override
            public void handleMessage(Message msg) {
                // After the result is reported, late callbacks and timeouts are ignored, so the
                // callback fires at most once per sequence.
                if (mClose) {
                    // すでに処理が終わっているので何もしない
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Notifications are enabled, so command 0x00 opens the transaction; the watch
                    // is then expected to announce its RAM version.
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        // 書き込む準備が終わったのでトランザクション開始
                        requestWriteDataRequestSP((byte) 0x00, (byte) 0x03);
                        // If no RAM-version notification arrives within 5 seconds, the sequence
                        // ends normally by closing the transaction; case 51 cancels this timer.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    // Last step of every path that closes the transaction: the result is success
                    // unless the abnormal path was taken on the way.
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        // 終了処理が終わったので後始末
                        mClose = true;
                        callback.onFinish(!mAbnormal);
                        break;
                    // Transaction closed: disable notifications, whose completion lands in case 2.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // The first write completion sends the same write once more (count 1 < 2); the
                    // second and any later completion do nothing.
                    case MSG_FINISH_WRITE_CONVOY_WRITE:
                        mConvoyWriteCount++;
                        if (mConvoyWriteCount < 2) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData.createFromWrite(aRamDataType.getAddress(), aRamDataType.getLength(), aRamDataType.getData()));
                        }
                        break;
                    case MSG_CHANGED_CONVOY_WRITE:
                        RemoteCasioWatchFeaturesService.ConvoyRamData writeConvoyRamData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
                            writeConvoyRamData = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
                        }
                        // A command 0x00 notification is the watch echoing the write; address,
                        // length and data must all equal the enum's values.
                        if (writeConvoyRamData != null && writeConvoyRamData.getCommand() == 0x00) {
                            if (!(writeConvoyRamData.getWriteAddress() == aRamDataType.getAddress() &&
                                    writeConvoyRamData.getWriteLength() == aRamDataType.getLength() &&
                                    writeConvoyRamData.getWriteData() == aRamDataType.getData())) {
                                // 書き込みデータが書き込んだものと一致しない
                                Log.w(BLUETOOTH, "WatchRamDataWriter - writeRamData() mismatch write data. write=[" +
                                        aRamDataType.getAddress() + ", " + aRamDataType.getLength() + ", " + aRamDataType.getData() + "] " +
                                        "receive=[" + writeConvoyRamData.getWriteAddress() + ", " + writeConvoyRamData.getWriteLength() + ", " + writeConvoyRamData.getWriteData() + "]"
                                );

                                // 書き込みに失敗しているので接続を切る
                                mConnectWatchClient.disconnectCompatible();
                                // Here the result is reported directly, without closing the
                                // transaction or disabling notifications.
                                mClose = true;
                                callback.onFinish(false);
                                return;
                            }
                            Log.d(BLUETOOTH, "WatchRamDataWriter - writeRamData() completed write.");
                            // 完了!
                            requestWriteDataRequestSP((byte) 0x04, (byte) 0x03);
                        } else {
                            // 途中で他のデータがきた
                            Log.w(BLUETOOTH, "WatchRamDataWriter - writeRamData() invalid write data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    case MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION:
                        // convoyが送られてきたら成功なのでconvoy通知タイムアウトの削除
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        // Only a command 0x02 notification carries the RAM version; anything else,
                        // including a null object, goes to the abnormal path.
                        RemoteCasioWatchFeaturesService.ConvoyRamData convoyRamData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
                            convoyRamData = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
                        }
                        if (convoyRamData != null && convoyRamData.getCommand() == 0x02) {
                            int ramver = convoyRamData.getRamVer();
                            // Example: MTU_SIZE with ramver 0x02 sends the write; with ramver 0x03
                            // it skips to the normal shutdown.
                            if (aRamDataType.isTargetVersion(ramver)) {
                                // RAMVERが正しいと判断できた
                                RemoteCasioWatchFeaturesService.ConvoyRamData requestConvoyRamData = RemoteCasioWatchFeaturesService.ConvoyRamData.createFromWrite(aRamDataType.getAddress(), aRamDataType.getLength(), aRamDataType.getData());
                                requestWriteConvoy(requestConvoyRamData);
                            } else {
                                // 書き込み対象となるRAM VERではないので終了
                                Log.d(BLUETOOTH, "WatchRamDataWriter - writeRamData() no target. ramver=" + ramver);
                                sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            }

                        } else {
                            // 途中で他のデータがきた
                            Log.w(BLUETOOTH, "WatchRamDataWriter - writeRamData() invalid ramver notification data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    // Reached on the 5-second wait timeout or when the RAM version does not apply;
                    // closes the transaction without marking failure.
                    case MSG_INTERRUPT_NORMAL:
                        // 終了処理
                        Log.d(BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt normal.");
                        requestWriteDataRequestSP((byte) 0x04, (byte) 0x03);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        // 何か失敗したのでログを出力して閉じる
                        Log.w(BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt abnormal.");
                        // A second failure, for example a timeout while already closing, gives up
                        // at once instead of retrying the close.
                        if (mAbnormal) {
                            // 終了処理中にも失敗したのでそのまま閉じる
                            mClose = true;
                            callback.onFinish(false);
                            break;
                        }
                        // The first failure still tries to close the transaction and disable
                        // notifications, but the final result will be false.
                        mAbnormal = true;
                        requestWriteDataRequestSP((byte) 0x04, (byte) 0x03);
                        break;
                }
            }
        };

        // やっとここでRAM書き込み開始
        requestWriteConvoyCcc(true);
    }

    /**
     * Enables or disables convoy notifications and routes the completion to case 1 or case 2.
     */
    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(BLUETOOTH, "WatchRamDataWriter - requestWriteConvoyCcc() enable=" + enable);
        final Handler currentHandler = mCurrentHandler;
        final int msg = enable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        // The message slot is filled before the write, because the completion callback can arrive
        // on another thread as soon as the write is issued.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        // The timeout is armed only if the completion message is not already queued, which happens
        // when the callback arrived before this check.
        if (!currentHandler.hasMessages(msg)) {
            // タイマー開始
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * 時計に書き込みリクエストを出す
     *
     * @param commands 対象となるコマンド
     * @param type     対象となるデータタイプ
     */
    private void requestWriteDataRequestSP(byte commands, byte type) {
        // Transaction requests carry no image data, so size and step are sent as 0.
        requestWriteDataRequestSP(commands, type, 0, 0);
    }

    /**
     * 時計に書き込みリクエストを出す
     *
     * @param commands  対象となるコマンド
     * @param type      対象となるデータタイプ
     * @param imageSize イメージデータサイズ
     * @param imageStap 書き込んだイメージステップ
     */
    private void requestWriteDataRequestSP(byte commands, byte type, int imageSize, int imageStap) {
        Log.d(BLUETOOTH, "WatchRamDataWriter - requestWriteWFSDataRequestSP() commands=" + commands);
        final Handler currentHandler = mCurrentHandler;
        final int msg;
        // Only 0x00 (open) and 0x04 (close) are mapped; any other command sends nothing and
        // triggers the abnormal path.
        switch (commands) {
            case 0x00:
                msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;
            case 0x04:
                msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;
            default:
                Log.w(BLUETOOTH, "unknown commands. commands=" + commands);
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        // Same order as for notifications: register the expected message, send the request, then
        // arm the 10-second timeout unless the result is already queued.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, type, imageSize, imageStap);
        if (!currentHandler.hasMessages(msg)) {
            // タイマー開始
            currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * 時計に書き込み命令を出す
     *
     * @param data 書き込むデータ
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData data) {
        Log.d(BLUETOOTH, "WatchRamDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHexString(data.getData()));
        final Handler currentHandler = mCurrentHandler;
        // Only write commands (0x00) are sent; data built by createFromWrite is expected to carry
        // that command.
        switch (data.getCommand()) {
            case 0x00:
                // The completion arrives as case 5, where the first completion triggers one repeat
                // of this write.
                mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(MSG_FINISH_WRITE_CONVOY_WRITE);
                mWatchFeaturesService.writeCasioConvoy(data.getData());
                if (!currentHandler.hasMessages(MSG_FINISH_WRITE_CONVOY_WRITE)) {
                    // タイマー開始
                    currentHandler.sendMessageDelayed(currentHandler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
                }
                break;
            default:
                Log.w(BLUETOOTH, "unknown command. command=" + data.getCommand());
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
        }
    }

    /**
     * {@link RemoteCasioWatchFeaturesService}からのコールバックを受け取る
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        // 以下処理前に設定されるので同期必須
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /**
         * Transaction and convoy results are matched first in, first out; every request adds one
         * entry and every callback removes one.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

        /**
         * One lock guards all three slots, because the setters run on the writer thread and the
         * getters run on the BLE callback thread.
         */
        private final Object mCallbackMsgLock = new Object();

        /**
         * Holds a single pending message; a second call before the callback overwrites the first.
         */
        public void setOneTimeWriteCccCallbackMsg(int callbackMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = callbackMsg;
            }
        }

        /**
         * 結果通知を必要とするメッセージを返す このメッセージを読み出した時点でリセットされる。
         *
         * @return 通知を必要とするメッセージ
         */
        public int getOneTimeWriteCccCallbackMsg() {
            // Reading resets the slot to MSG_INTERRUPT_ABNORMAL, so a second callback for the same
            // request is treated as not requested.
            synchronized (mCallbackMsgLock) {
                final int msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return msg;
            }
        }

        /**
         * Each pending transaction request appends its expected message; the results are assumed
         * to come back in request order.
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(int callbackMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(callbackMsg);
            }
        }

        /**
         * 結果通知を必要とするメッセージを返す このメッセージを読み出した時点でリストから削除される。
         *
         * @return 通知を必要とするメッセージ
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            // A callback without a matching request returns MSG_INTERRUPT_ABNORMAL, and
            // callHandler then posts the abnormal shutdown.
            synchronized (mCallbackMsgLock) {
                if (mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return MSG_INTERRUPT_ABNORMAL;
                } else {
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
            }
        }

        @Override
        public void onWriteDataRequestSP(int onWriteDataRequestSP) {
            // Takes the oldest pending transaction message, for example 3 after an open request
            // followed by 4 after a close request.
            final int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(BLUETOOTH, "WatchRamDataWriter - onWriteDataRequestSP state=" + onWriteDataRequestSP + ", msg=" + msg);
            callHandler(onWriteDataRequestSP, msg);
        }

        @Override
        public void onWriteConvoyCcc(int onWriteConvoyCcc) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(BLUETOOTH, "WatchRamDataWriter - onWriteConvoyCcc state=" + onWriteConvoyCcc + ", msg=" + msg);
            // 通知を使うときは要求した時のみ
            if (msg == MSG_INTERRUPT_ABNORMAL) {
                return;
            }
            callHandler(onWriteConvoyCcc, msg);
        }

        @Override
        public void onChangedConvoy(byte[] data) {
            Log.d(BLUETOOTH, "WatchRamDataWriter - onChangedConvoy value=" + CasioLibUtil.toHexString(data));
            RemoteCasioWatchFeaturesService.ConvoyRamData recvData = new RemoteCasioWatchFeaturesService.ConvoyRamData(data);
            int msg;
            // Notifications are routed by their command byte: 0x02 is the RAM-version report, 0x00
            // is the write echo, and any other command aborts.
            switch (recvData.getCommand()) {
                case 0x02:
                    msg = MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION;
                    break;
                case 0x00:
                    msg = MSG_CHANGED_CONVOY_WRITE;
                    break;
                default:
                    // 処理対象のコマンドではないので異常終了とする
                    msg = MSG_INTERRUPT_ABNORMAL;
            }
            // Notifications have no GATT status, so they are always passed on as successful and
            // carry the parsed data to the handler.
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, recvData);
        }

        /**
         * The convoy write queue follows the same first-in, first-out rule as the transaction
         * queue.
         */
        public void setOneTimeWriteConvoyCallbackMsg(int callbackMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(callbackMsg);
            }
        }

        /**
         * 結果通知を必要とするメッセージを返す このメッセージを読み出した時点でリストから削除される。
         *
         * @return 通知を必要とするメッセージ
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return MSG_INTERRUPT_ABNORMAL;
                } else {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
            }
        }

        @Override
        public void onWriteConvoy(int onWriteConvoy) {
            // An unexpected write completion, with no pending entry, yields
            // MSG_INTERRUPT_ABNORMAL.
            final int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(BLUETOOTH, "WatchRamDataWriter - onWriteConvoy state=" + onWriteConvoy + ", msg=" + msg);
            callHandler(onWriteConvoy, msg);
        }

        /**
         * Forwards with no payload; the parameter is the GATT status of any callback, not only
         * transaction results.
         */
        private void callHandler(int onWriteDataRequestSP, int msg) {
            callHandler(onWriteDataRequestSP, msg, null);
        }

        /**
         * Handlerを呼び出す
         *
         * @param response 実行結果 {@link BluetoothGatt#GATT_SUCCESS}以外の場合は失敗とする
         * @param msg      Handlerで呼び出すメッセージ
         * @param obj      Handlerのメッセージで利用するオブジェクト
         */
        private void callHandler(int response, int msg, Object obj) {
            // Only logged here; the message code itself is still posted below, so the handler runs
            // its abnormal case.
            if (msg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(BLUETOOTH, "WatchRamDataWriter - callHandler interrupt abnormal.");
            }

            // Read into a local because the field is volatile and written on the writer thread; it
            // is null before the first write sequence assigns it.
            Handler currentHandler = mCurrentHandler;
            if (currentHandler == null) {
                // 終了しているので何もしない
                return;
            }
            // タイムアウト用のメッセージを削除
            currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN);
            // 正常に処理が終わっていれば次に進む
            if (response == BluetoothGatt.GATT_SUCCESS) {
                // 失敗しなかったので次のメッセージを送信
                if (obj == null) {
                    // Any result cancels every pending 10-second timeout that carries the token,
                    // including one armed by an earlier request.
                    currentHandler.sendEmptyMessage(msg);
                } else {
                    currentHandler.sendMessage(currentHandler.obtainMessage(msg, obj));
                }
                return;
            } else {
                // 失敗したので終了処理
                Log.w(BLUETOOTH, "WatchRamDataWriter is failed. what=" + msg);
                // A non-success GATT status replaces the expected step with the abnormal shutdown,
                // so the handler never sees the intended message.
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            }

        }
    }
}

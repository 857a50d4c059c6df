package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * 時計データを時計に書き込むクラス
 */
public class WatchDataWriter {
    /**
     * This is the wait for a reply from the watch after the start command or start state.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5L);
    /**
     * This is the wait for the end notice after the last chunk has been written.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_LONG = TimeUnit.SECONDS.toMillis(70L);
    /**
     * This is the wait for a BLE write or CCC result before an abnormal abort.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    private volatile Looper mHandlerThreadLooper;
    private volatile Handler mCurrentHandler = null;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private volatile boolean mNotifyCompleteEvent = false;
    private volatile WatchDataSequenceResultInfo mResultInfo = null;
    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
        USER_CANCEL,
    }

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
        /**
         * Every entry in this file passes 0.
         */
        private final int mTimeoutMinute;

        WriteWatchDataType(WatchDataManager.WatchDataType aType, byte aDrspCategories, int aTimeoutMinute) {
            mType = aType;
            mDrspCategories = aDrspCategories;
            mTimeoutMinute = aTimeoutMinute;
        }

        public WatchDataManager.WatchDataType getGlobalType() { return mType; }
        public byte getDrspCategories() { return mDrspCategories; }
        public int getTimeoutMinute() { return mTimeoutMinute; }

        public static WriteWatchDataType getWriteWatchDataTypeFrom(WatchDataManager.WatchDataType aType) {
            // The first match in declaration order wins. COURSE therefore maps to COURSE, not to
            // its header or POI entries, and LLE maps to BEIDOU_LLE. A type with no entry gives
            // null.
            for (WriteWatchDataType data : values()) {
                if (data.getGlobalType() == aType) {
                    return data;
                }
            }
            return null;
        }
    }

    private interface IOnWriteCallback {
         void onWrite(WriteState aState);
    }

    private static class WriteDataInfo {
        public WriteWatchDataType mDataType;
        public byte[] mData;
        public boolean mUpdateProgress;
        public long mTotalDataLength;
        public int mAcceptor1 = 250;
        public int mAcceptor2 = 245;
    }

    /**
     * 時計へデータを書き込むシーケンス処理.
     * @param aWriteData 書き込みデータ
     * @param aCallback 書き込み完了後の結果受け取り
     */
    private void writeDexDataSequence(final byte[] aWriteData, final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDexDataSequence(). writeData.Len=" + aWriteData.length);

        // Listenerの準備
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 40);

        // A new handler per sequence holds all write state, and it runs on mHandlerThreadLooper.
        // The order is: DataRequestSP notify on (3), convoy notify on (5), start command 0 (7),
        // start state (57), current parameter (58/59), chunk writes (18 each), end notice (52),
        // end command 4 (9), convoy notify off (6), DataRequestSP notify off (4).
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(final Message aMessage) {
                // After message 4 has reported the result, any leftover timeouts or late callbacks
                // are ignored.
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
                        mClose = true;
                        // CANCEL_ABNORMAL leaves the sequence result as already set; only success
                        // and normal abort are written here. The listener gets true only for
                        // COMPLETED.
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
                        // The start command carries the total data length. The 5 s timeout fires a
                        // normal abort if no start state arrives.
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
                        // The state is marked completed before notifications are turned off, so
                        // message 4 reports success.
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                    } break;
                    /** 時計にエアーデータを書き込んだ */
                    case 18: {
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            // 次のデータを400ms後にWriteする
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The chunk was captured when posted. It is dropped if the
                                    // sequence closed during the 400 ms wait.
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

                        // An end notice before every chunk was sent is treated as a normal abort,
                        // not as success.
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
                        // A normal abort sends reject command 3. Its completion (8) then turns the
                        // notifications off in the usual order.
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Reject主機能
                        requestWriteDataRequestSP((byte) 3, (byte) 40);
                    } break;
                    /** 各時計データを中断する(異常) */
                    case 99: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            // A repeated abnormal abort blocks this handler thread for 3 seconds
                            // before sending the reject again. No other message is handled
                            // meanwhile.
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
                        // The reason is stored before the state check, so it is also available
                        // when the watch refuses the start.
                        mResultInfo.setStartStateReason(data.getStartReason());

                        // A non-zero start state is a refusal by the watch. It ends as a normal
                        // abort, not an abnormal one.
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
                        // The MTU must be set before the first getWriteDataInMtu call, since chunk
                        // size depends on it.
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

        // This starts the chain. It must run after mCurrentHandler is assigned, because every
        // request method reads that field for its callback and timeout.
        requestWriteDataRequestSPCcc(true);
    }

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
            // Every other value falls back to GPS, including entries that are not LLE.
            default:
                return WatchDataManager.LLEType.GPS;
        }
    }

    private void notifyWatchDataProgress(WriteWatchDataType aType, long aWrittenLength, long aTotalLength, boolean aCanceled) {
        // A zero or negative total reports nothing, which also avoids dividing by zero.
        if (aTotalLength <= 0L) {
            return;
        }
        // 進捗率を0～95の範囲に収める
        notifyWatchDataProgress(aType, Math.min(Math.max(0, (int) (aWrittenLength * 100L / aTotalLength) - 5), 95), aCanceled);
    }

    private void notifyWatchDataProgress(WriteWatchDataType aType, int aProgress, boolean aCanceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataProgress() progress=" + aProgress + ", canceled=" + aCanceled);
        // Several entries share the LLE global type, so the LLE variant also passes which
        // constellation is being written.
        if (aType.getGlobalType() == WatchDataManager.WatchDataType.LLE) {
            mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aType.getGlobalType(), aProgress, aCanceled,
                    convertDataTypeToLLEType(aType));
            return;
        }
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, aType.getGlobalType(), aProgress, aCanceled);
    }

    public void notifyWatchDataTransmitCompleted(WriteWatchDataType aType, boolean aSuccess, boolean aShowPopup, int aReason, byte[] aData) {
        // Only the first call reaches the service while the flag stays set. Later calls return
        // silently.
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - notifyWatchDataTransmitCompleted() success=" + aSuccess + ", showPopup=" + aShowPopup + ", reason="
                + aReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, aType.getGlobalType(), aSuccess, aShowPopup, aReason, aData);
    }

    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestReadWatchCondition()");
        // The handler is read once, so the timeout goes to the same handler even if the field is
        // replaced meanwhile.
        Handler currentHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        // The condition result is expected as message 2. Without it the 10 s timeout aborts
        // abnormally.
        if (!currentHandler.hasMessages(2)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSPCcc(boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteDataRequestSPCcc() enable=" + aEnable);
        Handler currentHandler = mCurrentHandler;
        int callbackMsg;
        if (aEnable) {
            callbackMsg = 3;
        } else {
            callbackMsg = 4;
        }
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aEnable);
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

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

    private void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aLength) {
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - requestWriteWFSDataRequestSP() commands=" + (int) aCommands + ", categories=" + (int) aCategories
                + ", length=" + aLength);
        Handler currentHandler = mCurrentHandler;
        // コマンドに対応する書き込み完了時のメッセージ
        int callbackMsg = 7;
        // Command 0 maps to message 7, and commands 3, 4, 6, 7, 8 and 9 map to 8..13. Any other
        // command aborts abnormally without writing.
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
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aLength);
        // The timeout is armed only if the completion message is not already queued. This covers a
        // listener that posts the callback during the write call itself. On timeout the sequence
        // aborts abnormally through message 99.
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
        Log.d(Log.Tag.BLUETOOTH,
                "WatchDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aData.getData()));
        Handler currentHandler = mCurrentHandler;
        byte kindOfData = aData.getKindOfData();
        // データ種別に対応する書き込み完了時のメッセージ
        int callbackMsg;
        // Only kinds 1, 3, 4 and 5 are written. The chunk loop in the handler advances only on
        // message 18, the one mapped from kind 5.
        if (kindOfData == 1) {
            callbackMsg = 15;
        } else if (kindOfData == 3) {
            callbackMsg = 16;
        } else if (kindOfData == 4) {
            callbackMsg = 17;
        } else {
            if (kindOfData != 5) {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + (int) kindOfData);
                // An unknown kind aborts immediately, and nothing is sent to the watch.
                currentHandler.sendEmptyMessage(99);
                return;
            }
            callbackMsg = 18;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(callbackMsg);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if (!currentHandler.hasMessages(callbackMsg)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteTideData(byte aIndex, byte[] aData) {
        Handler currentHandler = mCurrentHandler;
        mWatchFeaturesService.writeCasioTideData(aIndex, aData);
        // Tide data completion is expected as message 19.
        if (!currentHandler.hasMessages(19)) {
            currentHandler.sendEmptyMessageDelayed(99, BLE_RESULT_TIMEOUT_TIME);
        }
    }
}

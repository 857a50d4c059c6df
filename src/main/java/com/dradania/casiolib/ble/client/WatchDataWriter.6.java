package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * Each method runs one transfer as a message-driven sequence. It points the feature listener at a
 * category, replaces mCurrentHandler with a fresh handler, then starts by enabling the
 * data-request CCC. The handler advances on message codes until case 4 closes it.
 */
public class WatchDataWriter {
    private volatile Looper mHandlerThreadLooper;

    private final BluetoothDevice mDevice;
    private volatile Handler mCurrentHandler = null;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final GattClientService mGattClientService;
    /**
     * 5000 ms wait for the watch's next reply. When it expires, case 98 aborts the sequence
     * normally.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * 70000 ms wait after the last chunk, so the watch has time to confirm the whole payload.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_LONG = TimeUnit.SECONDS.toMillis(70);

    /**
     * The write and tide handlers dereference this without a null check, so it must be set before
     * either sequence starts.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Outcome of the current sequence. Case 4 reads it to decide what to report.
     */
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
        USER_CANCEL
    }

    /**
     * Receives the final state of a delete sequence.
     */
    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    /**
     * Sends aWriteData in MTU-sized chunks, 50 ms apart, under the type's data-request category.
     * The listener gets true only when the sequence ends COMPLETED.
     */
    private void writeDataSimple(final WriteWatchDataType aWriteType, final byte[] aWriteData, final IOnFinishListener aCallback) {
        final byte drspCategories = aWriteType.getDrspCategories();
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeType=" + aWriteType + ", writeConvoyDataInterval=50");
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(drspCategories);
        // mClose, mWriteState and the chunk cursor are only touched in handleMessage and in
        // runnables posted to this handler. That keeps them on the looper thread, so they need no
        // locking.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(Message msg) {
                // After case 4 closes the sequence, late timeouts and replies are dropped, so the
                // outcome is reported only once.
                if (mClose) return;

                Object msgObj = msg.obj;
                switch (msg.what) {
                    case 3:
                        requestWriteConvoyCcc(true);
                        break;
                    case 4:
                        mClose = true;
                        // Only COMPLETED and CANCEL_NORMAL set a sequence result and send a
                        // transmit notification. Any other state goes straight to finishing.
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
                        // Announces the total byte length. The 5 s timer below falls into case 98
                        // if no start state arrives.
                        requestWriteDataRequestSP((byte) 0, drspCategories, aWriteData.length);
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case 6:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case 8:
                        requestWriteConvoyCcc(false);
                        break;
                    case 9:
                        // Set before disabling the convoy CCC so that case 4 reports success.
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    case 18: {
                        // Send the next chunk after a short interval; wait for the watch once all is sent
                        final byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                        if (writeDataInMtu != null) {
                            // The runnable can still fire after case 4 has closed the sequence,
                            // which is why it checks mClose.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                                    }
                                }
                            }, 50L);
                        } else {
                            // Every chunk has been handed out, so wait up to 70 s for the
                            // confirmation in case 52.
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                        }
                        break;
                    }
                    case 52:
                        // Cancels the pending timeout, so it cannot abort a sequence whose reply
                        // has already arrived.
                        removeMessages(98);
                        // The confirmation only counts once every chunk was handed out. Otherwise
                        // the sequence is interrupted normally.
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, drspCategories);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(98);
                        }
                        break;
                    case 57: {
                        removeMessages(98);
                        ConvoyData convoyData = null;
                        if (msgObj instanceof ConvoyData) {
                            convoyData = (ConvoyData) msgObj;
                        }
                        // Only a payload of kind 0 is taken as a start state. Anything else, null
                        // included, is an abnormal interrupt.
                        if (convoyData != null && convoyData.getKindOfData() == 0) {
                            mResultInfo.setStartStateReason(convoyData.getStartReason());
                            // A start state of 0 continues the sequence and re-arms the 5 s wait
                            // for the parameter reply. Any other value aborts normally.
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
                        // Needs kind 2 or 6 and an MTU above 0. An MTU of 0 or below aborts
                        // abnormally.
                        if (convoyData != null
                                && (convoyData.getKindOfData() == 2 || convoyData.getKindOfData() == 6)
                                && convoyData.getCurrentParameterMtuSizeOnAppData() > 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());
                            // The size may be reduced here. The reduced value is both recorded and
                            // used for chunking.
                            int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSizeOnAppData());
                            mResultInfo.setMtuSize(mtuSize);
                            mWriteData.setCurrentParameter(mtuSize);
                            byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                            // Having no first chunk counts as an abnormal interrupt, not as
                            // completion.
                            if (writeDataInMtu == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(99);
                            } else {
                                // The first chunk goes out at once. Later chunks follow through
                                // case 18 after the interval.
                                requestWriteConvoy(ConvoyData.createFromAirData(writeDataInMtu));
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(99);
                        }
                        break;
                    }
                    case 98:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        // Marked before sending code 3, so that case 4 reports ABORT.
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteDataRequestSP((byte) 3, drspCategories);
                        break;
                    case 99:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        // A repeated abnormal interrupt sleeps 3000 ms on the looper thread. That
                        // stalls every queued message for the same time, including timeouts and
                        // chunk runnables.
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
     * Deletes course data under category 23. There is no data phase: case 52 alone marks
     * completion.
     */
    private void deleteCourseData(final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData()");
        final WatchDataManager.WatchDataType watchDataType = WatchDataManager.WatchDataType.COURSE;
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 23);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;
            // The third abnormal interrupt ends the sequence without sending anything further.
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) return;

                Object msgObj = msg.obj;
                switch (msg.what) {
                    case 3:
                        requestWriteConvoyCcc(true);
                        break;
                    case 4:
                        mClose = true;
                        // A normal cancel sends no delete notification here. Case 57 reports start
                        // reasons 1 and 2 itself, and other normal cancels, timeouts included,
                        // stay unreported.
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
                    case 16:
                        requestWriteDataRequestSP((byte) 3, (byte) 23);
                        break;
                    case 52:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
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
                                // Reasons 1 and 2 are reported, with the reason as the code,
                                // before the normal interrupt. Other reasons are not reported.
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
                    case 60:
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 23);
                        break;
                    case 98:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // In this sequence, interrupts answer with a convoy fail-reason packet
                        // (true when normal, false when abnormal) instead of request code 3.
                        requestWriteConvoy(ConvoyData.createFromFailReason(true));
                        break;
                    case 99:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        // Counts 1 and 2 retry; count 3 closes. The callback gets CANCEL_ABNORMAL,
                        // and case 4 never runs afterwards, so no delete notification is sent.
                        if (mInterruptAbnormalCount >= 3) {
                            mClose = true;
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            break;
                        }
                        // As in the write sequence, this blocks the looper for 3000 ms.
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
     * Writes tide data under category 35 with chunks 400 ms apart. After case 9, the tide value is
     * written, and completion waits for case 19.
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
                    case 5:
                        requestWriteDataRequestSP((byte) 0, (byte) 35, aWriteData.length);
                        sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case 6:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case 9: {
                        // Unlike the simple write, case 9 does not complete the sequence. It
                        // writes aTideDataValue with code 2 first.
                        requestWriteTideData((byte) 2, aTideDataValue);
                        break;
                    }
                    case 18: {
                        // Send the next chunk after a short interval; wait for the watch once all is sent
                        final byte[] writeDataInMtu = mWriteData.getWriteDataInMtu();
                        if (writeDataInMtu != null) {
                            // Chunks go out 400 ms apart here, against 50 ms in writeDataSimple.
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
                    case 52:
                        removeMessages(98);
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, (byte) 35);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(98);
                        }
                        break;
                    case 19:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    case 4:
                        mClose = true;
                        // This path sets the sequence result but sends no transmit notification.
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
                            // The MTU is used exactly as reported, without the size reduction
                            // applied in writeDataSimple.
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

}

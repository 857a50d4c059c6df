/*
 * Keeps a connected watch's clock in step with the phone by reacting to current-time-manager
 * commands from the watch and to the OS clock-tick, time-change and time-zone broadcasts. An
 * update runs on a main-looper Handler as a chain of messages: write leap-second information, read
 * the DST watch state (through a raw read or a multi-part reader), write DST state values, write
 * the current time, then read the watch condition. Each GATT step registers a one-shot listener
 * that removes itself and posts either the next message or a failure message; failures end with a
 * fail write and a FAIL notification. Registered IOnUpdateTimeListener objects receive start, end
 * and modified-status events. onFinishedConfiguration registers the broadcast receiver, and close
 * removes it together with the listener added in the constructor.
 */
package com.dradania.casiolib.timeadjustment;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReader;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supports the always-connect.
 */
public class TimeAdjustmentServerForAlwaysConnect implements ICasioLibServer {

    /**
     * Update time result.
     */
    public enum UpdateTimeResult {
        /**
         * Update time successfully.
         */
        SUCCESS,
        /**
         * Update time failed.
         */
        FAIL,
        /**
         * Cannot update time because of the watch status not permitted.
         */
        CANNOT_UPDATE
    }

    //OS時刻変化基準処理のタイムアウト値(30秒とする)
    private static final long NO_RESPONSE_TIMEOUT = 30000; 
    /**
     * Passed as the token name when an update is triggered by an OS time or zone change;
     * watch-triggered and forced updates pass null instead.
     */
    private static final String TOKEN_NAME_TRIGGER_OS = "Trigger_OS";

    private final GattClientService mService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * Non-null only between onFinishedConfiguration and close; close checks it so that a second
     * close, or a close without configuration, does not unregister anything.
     */
    private BroadcastReceiver mTzDstBroadcastReceiver = null;
    /**
     * Held for the whole of isChangedTimeZoneOrDst, so two comparisons of the watch's and the
     * phone's city and DST state never interleave.
     */
    private final Object mIsDaylightTimeLock = new Object();
    /**
     * Gates the modified-status notification sent from onReadWatchCondition. It starts false and
     * is set to true by onFinishedConfiguration and by commands 2 and 4; the shown code never sets
     * it back to false.
     */
    private volatile boolean mIsEnableNotifyModifiedWatchStatusOnRead = false;

    /**
     * Registers mWatchFeatureServiceListener right away, so current-time-manager commands from the
     * watch are handled even before onFinishedConfiguration runs; close removes it.
     */
    public TimeAdjustmentServerForAlwaysConnect(GattClientService service, ConnectWatchClient connectWatchClient) {
        mService = service;
        mConnectWatchClient = connectWatchClient;
        mDeviceType = connectWatchClient.getDeviceType();
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
    }

    @Override
    public void onFinishedConfiguration(ConnectType connectType, int localTimeUnit) {
        // ACTION_TIME_TICK fires every minute, so the time-zone/DST comparison is repeated each
        // minute as well as on explicit time or zone changes.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTzDstBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(Tag.OTHER, "TimeAdjustmentServerForAlwaysConnect TzDstBroadcastReceiver onReceive()");

                // Every broadcast is turned into MSG_CHECK_TASK so the check runs on the handler's
                // looper, where it is deferred while an update sequence is running.
                mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_CHECK_TASK);
            }
        };
        ContextCompat.registerReceiver(mService, mTzDstBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        // Only after configuration do plain watch-condition reads report modified watch status to
        // listeners.
        mIsEnableNotifyModifiedWatchStatusOnRead = true;
    }

    @Override
    public void close() {
        // The permanent listener is removed first, so no command from the watch can start new work
        // while the receiver is being torn down.
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        if (mTzDstBroadcastReceiver != null) {
            mService.unregisterReceiver(mTzDstBroadcastReceiver);
            mTzDstBroadcastReceiver = null;
        }
    }

    /**
     * IOnUpdateTimeListener listener.
     */
    public interface IOnUpdateTimeListener {

        /**
         * onUpdateTime.
         * 
         * @param start
         *            true when the update time starts, false when it has ended.
         * @param result
         *            result of the update time.
         */
        void onUpdateTime(boolean start, UpdateTimeResult result);

        /**
         * onModifiedWatchStatus.
         * 
         * @param isModifiedBt
         *            true is modified Bluetooth of the watch, otherwise false.
         * @param isModifiedHtCityDst
         *            true is modified home time city or daylight saving time, otherwise false.
         */
        void onModifiedWatchStatus(boolean isModifiedBt, boolean isModifiedHtCityDst);

        /**
         * onReadWatchConditionAfterUpdateTime. Exec after update time.
         */
        void onReadWatchConditionAfterUpdateTime();
    }

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a notification
     * loop iterates, and adding the same listener twice keeps one entry. A null listener is
     * rejected, because ConcurrentHashMap does not accept null keys.
     */
    private final Set<IOnUpdateTimeListener> mOnUpdateTimeListenerSet = Collections.newSetFromMap(new ConcurrentHashMap<IOnUpdateTimeListener, Boolean>());

    /**
     * Adds listener of an {@link TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener}. When adding it twice, it is skipped.
     * 
     * @param listener
     *            listener.
     */
    public void addOnUpdateTimeListener(IOnUpdateTimeListener listener) {
        mOnUpdateTimeListenerSet.add(listener);
    }

    /**
     * Removes listener of an {@link TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener}.
     * 
     * @param listener
     *            listener.
     */
    public void removeOnUpdateTimeListener(IOnUpdateTimeListener listener) {
        mOnUpdateTimeListenerSet.remove(listener);
    }

    /**
     * Listeners always hear the event first. On an end event (start false) the token taken in
     * postRunUpdateTime is released and cleared, so a second end event finds null and releases
     * nothing. The pending 30-second timeout is also cancelled. Example: when the timeout fires,
     * its runnable calls this with CANNOT_UPDATE, which releases the token and cancels the timeout
     * that is already running.
     */
    private void notifyOnUpdateTime(boolean start, UpdateTimeResult result) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onUpdateTime(start, result);
        }
        if (!start) {
            // The token is assigned only inside postRunUpdateTime's token task, so end events from
            // other paths, such as the handler's MSG_FAILED, may find it null.
            if (mConnectionProcessTokenForTimeUpdated != null) {
                mConnectionProcessTokenForTimeUpdated.releaseToken();
                mConnectionProcessTokenForTimeUpdated = null;
            }
        }

        if (!start) {
            //終了した場合内部のOS時刻変化のタイムアウト処理もキャンセルを行う
           mService.cancel(getTimeoutTaskType());
        }
    }

    /**
     * Called only from the handler's MSG_FINISH_READ_CWFS_WC stage, after the current time was
     * written and the watch condition read back.
     */
    private void notifyOnReadWatchConditionAfterUpdateTime() {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onReadWatchConditionAfterUpdateTime();
        }
    }

    /**
     * Whether the time has been updated at once by this server.
     * 
     * @return update time is executed at once
     */
    public boolean isUpdateTimeAtOnce() {
        // Set to true once the handler writes the current time successfully. Nothing in the shown
        // code resets it, so it stays true for the life of this object.
        return mIsUpdateTimeAtOnce;
    }

    /**
     * Held from the moment postRunUpdateTime's token task runs until notifyOnUpdateTime reports an
     * end.
     */
    private ConnectionProcessToken mConnectionProcessTokenForTimeUpdated = null;

    /**
     * Set by the timeout runnable and cleared each time a new token is granted. Late
     * watch-condition replies and late command 2 messages check it and are ignored after a
     * timeout.
     */
    private boolean mCanceledCurrentTimeAdjust = false;
    private boolean mIsUpdateTimeAtOnce = false;

    /**
     * The type key is built from the device, so schedule and cancel refer to the same task for one
     * watch, and timeouts for different watches stay separate.
     */
    private String getTimeoutTaskType() {
        return ScheduledTaskService.getType("private/time_adjustment_always_connect_timeout", mConnectWatchClient.getDevice());
    }

    /**
     * Runs one update sequence at a time. mRunning marks an active sequence, and
     * mNeedCheckOnFinish records a time-zone check that arrived during a run so that the check is
     * re-posted when the run ends. Both fields are touched only in handleMessage, on the looper
     * passed in.
     */
    private final class RunUpdateTimeHandler extends Handler {
        private static final int MSG_START = 1;
        private static final int MSG_FINISH_WRITE_CWFS_LSI = 2;
        private static final int MSG_FINISH_READ_CWFS_DWS = 3;
        private static final int MSG_FINISH_READ_CWFS_DWSR = 4;
        private static final int MSG_FINISH_WRITE_CWFS_DWSV = 5;
        private static final int MSG_FINISH_WRITE_CTS_CT = 6;
        private static final int MSG_FINISH_READ_CWFS_WC = 7;
        private static final int MSG_FINISH_WRITE_CWFS_CTM_FAIL = 8;
        private static final int MSG_FAILED_FROM_APP = 998;
        private static final int MSG_FAILED = 999;
        private static final int MSG_CHECK_TASK = 1000;
        private static final int MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK = 1001;
        private boolean mRunning = false;
        private boolean mNeedCheckOnFinish = false;

        RunUpdateTimeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler handleMessage() what=" + msg.what);

            // Only MSG_START, MSG_CHECK_TASK and the post-check watch-condition result are
            // accepted while idle. Stale completion or failure messages that arrive after a
            // sequence has ended are dropped. Example: a MSG_FAILED_FROM_APP posted after
            // MSG_FINISH_READ_CWFS_WC has cleared mRunning is ignored.
            if (!mRunning && msg.what != MSG_START && msg.what != MSG_CHECK_TASK && msg.what != MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK) {
                // 他の処理が開始されていないのに、終了処理がきた場合は無視する。
                Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler handler is stopping. cancel request what=" + msg.what);
                return;
            }

            Object obj = msg.obj;
            switch (msg.what) {
            case MSG_START:
                // A second start during a run is dropped, not queued. The watch's later command or
                // the next check has to trigger the update again.
                if (mRunning) {
                    Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler cancel second start request.");
                    return;
                }
                mRunning = true;
                requestWriteCwfsLeapSecondInformation();
                break;
            case MSG_FINISH_WRITE_CWFS_LSI:
                // On multiple-connection setups the state is read through
                // DstWatchStateValuesReader, which returns a reader object. Otherwise the raw
                // characteristic bytes are read. The next two cases expect these object types
                // respectively.
                if (mConnectWatchClient.isEnableMultiple()) {
                    requestReadCwfsDstWatchStateReader();
                } else {
                    requestReadCwfsDstWatchState();
                }
                break;
            case MSG_FINISH_READ_CWFS_DWS:
                // The raw-read listener always posts a copied byte array, so only a message sent
                // without an object reaches the else branch.
                if ((obj instanceof byte[])) {
                    DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValues(mService, mConnectWatchClient, (byte[]) obj);
                    requestWriteCwfsDstWatchStateValues(values);
                } else {
                    // Invalid case (msg.obj is not specified) => MSG_FINISH_WRITE_CWFS_CTM_FAIL
                    sendEmptyMessage(MSG_FAILED_FROM_APP);
                }
                break;
            case MSG_FINISH_READ_CWFS_DWSR:
                if ((obj instanceof DstWatchStateValuesReader)) {
                    DstWatchStateValuesReader reader = (DstWatchStateValuesReader) obj;
                    DstWatchStateValues values = DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(mService, mConnectWatchClient, reader);
                    requestWriteCwfsDstWatchStateValues(values);
                } else {
                    // Invalid case (msg.obj is not specified) => MSG_FINISH_WRITE_CWFS_CTM_FAIL
                    sendEmptyMessage(MSG_FAILED_FROM_APP);
                }
                break;
            case MSG_FINISH_WRITE_CWFS_DWSV:
                // The DST values were written first, so the current time is written to a watch
                // whose DST state is already set.
                requestWriteCctsCt();
                break;
            // SUCCESS is reported before the watch condition is read back. mRunning stays true
            // until that read completes, so a check arriving in between is deferred.
            case MSG_FINISH_WRITE_CTS_CT:
                // Update Timeを行うWatch情報に対しリモートデータキャッシュをイベントなしに書き込む。
                mService.getWatchInfo(mConnectWatchClient.getDevice()).setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                //UpdateTimeが即座に実施されたことを通知する。
                mIsUpdateTimeAtOnce = true;
                notifyOnUpdateTime(false, UpdateTimeResult.SUCCESS);
                
                requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC);
                break;
            case MSG_FINISH_READ_CWFS_WC:
                // This is the normal end of a sequence. A check that was deferred while running is
                // re-posted, not run inline.
                mRunning = false;
                notifyOnReadWatchConditionAfterUpdateTime();
                if (mNeedCheckOnFinish) {
                    sendEmptyMessage(MSG_CHECK_TASK);
                }
                break;
            // This case does not end the run itself. It writes the fail command, and the reply
            // leads to MSG_FINISH_WRITE_CWFS_CTM_FAIL or MSG_FAILED, both of which clear mRunning.
            case MSG_FAILED_FROM_APP:
                requestWriteCwfsCurrentTimeManagerFail();
                break;
            case MSG_FINISH_WRITE_CWFS_CTM_FAIL:
                mRunning = false;
                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                if (mNeedCheckOnFinish) {
                    sendEmptyMessage(MSG_CHECK_TASK);
                }
                break;
            // Reached when the fail write cannot be sent or fails, and also when the watch sends
            // command 5.
            case MSG_FAILED:
                mRunning = false;
                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                if (mNeedCheckOnFinish) {
                    sendEmptyMessage(MSG_CHECK_TASK);
                }
                break;
            // While a sequence runs, the check is only remembered. When idle, a detected change
            // reads the watch condition without setting mRunning, which is why the reply message
            // is let through the idle filter above.
            case MSG_CHECK_TASK:
                if (mRunning) {
                    mNeedCheckOnFinish = true;
                    break;
                }
                // Clearing the flag before the comparison means a deferred check is consumed
                // exactly once, whether or not a change is found.
                mNeedCheckOnFinish = false;

                if (isChangedTimeZoneOrDst()) {
                    requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK);
                }
                break;

            // A non-array object is ignored silently. When the status flag is set, command 7 is
            // written without a callback, so only a failed write reaches listeners, as FAIL
            // through the permanent listener. Otherwise an OS-triggered update is requested
            // through a connection token.
            case MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK:
                {
                    if (obj instanceof byte[]) {
                        boolean isModifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted((byte[]) obj);
                        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler isModifiedWatchStatus=" + isModifiedWatchStatus);
                        if (isModifiedWatchStatus) {
                            // MSG_FAIL,write CWFS:CTM-fail
                            writeRequestCurrentTimeManager((byte) 7, null);
                        } else {
                            // “OS”トリガ
                            postRunUpdateTime(true);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        /**
         * The leap-second values come from the library's shared air data. The listener is added
         * before the write so that a quick reply is not missed, and it removes itself on the first
         * leap-second write result.
         */
        private void requestWriteCwfsLeapSecondInformation() {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCwfsLeapSecondInformation()");
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                // Invalid case
                Log.d(Tag.BLUETOOTH, "not found " + "CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            final LeapSecond leapSecond = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteLeapSecondInformation(int aStatus) {
                    service.removeListener(this);

                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_LSI);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsLeapSecondInformation()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

            });
            service.writeLeapSecondInformation(leapSecond.getCurrentLeapSecond(), leapSecond.getNextLeapSecond(), leapSecond.getNextUpdateYear(),
                    leapSecond.getNextUpdateMonth(), leapSecond.getNextUpdateDay());
        }

        /**
         * Used when multiple connections are disabled. The listener removes itself after the first
         * DST-state read result.
         */
        private void requestReadCwfsDstWatchState() {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsDstWatchState()");

            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();

            if (service == null) {
                // Invalid case
                Log.d(Tag.BLUETOOTH, "not found " + "CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            service.addListener(new RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aValue));
                    // 1回読んだら削除
                    service.removeListener(this);

                    if (aStatus == GATT_SUCCESS) {
                        // Copying gives the message its own array, independent of the buffer
                        // passed to the callback, because the handler reads it later on its own
                        // looper.
                        Message msg = obtainMessage(RunUpdateTimeHandler.MSG_FINISH_READ_CWFS_DWS, Arrays.copyOf(aValue, aValue.length));
                        sendMessage(msg);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsDstWatchState()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

            });

            service.readCasioDstWatchState();
        }

        /**
         * The reader itself travels as the message object, so the handler builds the values from
         * the reader's collected state.
         */
        private void requestReadCwfsDstWatchStateReader() {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsDstWatchStateReader()");

            final DstWatchStateValuesReader reader = new DstWatchStateValuesReader(mConnectWatchClient);
            reader.requestReadWfs(new IOnReadDstWatchStateValuesListener() {

                @Override
                public void onReadDstWatchStateValues(int status) {
                    Log.d(Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + status);
                    if (status == GATT_SUCCESS) {
                        Message msg = obtainMessage(RunUpdateTimeHandler.MSG_FINISH_READ_CWFS_DWSR, reader);
                        sendMessage(msg);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsDstWatchStateReader()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

            });
        }

        /**
         * A null value from either creator method ends the sequence through the fail write.
         */
        private void requestWriteCwfsDstWatchStateValues(final DstWatchStateValues aValues) {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler - requestWriteCwfsDstWatchStateValues()");

            // DSTWatchStateValuesがうまく作成されない場合
            if (aValues == null) {
                Log.w(Tag.BLUETOOTH, "DstWatchStateValues is null.");
                // Invalid case
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // When the home-time DST state is not automatic, the watch's manual DST on/off is
            // pushed into the configuration server before anything is written. In automatic mode
            // the configuration server is left unchanged.
            if (!aValues.isDstStateHTAuto()) {
                BleConfigurationServer configurationServer = mConnectWatchClient.getBleConfigurationServer();
                if (configurationServer != null) {
                    configurationServer.setCurrentTimeDst(aValues.isDstStateHTDstOn());
                }
            }

            aValues.requestWriteWfs(mConnectWatchClient, new IOnWriteDstWatchStateValuesListener() {

                @Override
                public void onWriteDstWatchStateValues(int status) {
                    if (status == GATT_SUCCESS) {
                        Message msg = obtainMessage(RunUpdateTimeHandler.MSG_FINISH_WRITE_CWFS_DWSV, aValues.isDstStateHTDstOn());
                        sendMessage(msg);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsDstWatchStateValues()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }

                }
            });
        }

        /**
         * Both the current-time service and the configuration server must exist. The result
         * listener is registered on the service, but the write itself is issued through
         * configurationServer.requestWriteCctsCt.
         */
        private void requestWriteCctsCt() {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCctsCt()");

            final RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
            if (service == null) {
                // Invalid case
                Log.d(Tag.BLUETOOTH, "not found " + "CASIO Current Time Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            BleConfigurationServer configurationServer = mConnectWatchClient.getBleConfigurationServer();

            if (configurationServer == null) {
                // Invalid case
                Log.d(Tag.BLUETOOTH, "not found " + "BleConfigurationServer.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {

                @Override
                public void onWriteCurrentTime(int aStatus, boolean aIsAuto) {
                    Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus=" + aStatus);
                    // 1回読んだら削除
                    service.removeListener(this);

                    if (aStatus == GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CTS_CT);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCctsCt()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

                // Left empty, so a local-time-information result does not remove the listener;
                // only onWriteCurrentTime does.
                @Override
                public void onWriteLocalTimeInformation(int aStatus) {
                }
            });

            configurationServer.requestWriteCctsCt();
        }

        /**
         * aFinishMsg selects the stage that receives the bytes: MSG_FINISH_READ_CWFS_WC after an
         * update, or MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK after a time-zone check. A failed
         * read always goes to MSG_FAILED_FROM_APP, which the idle filter drops after a check.
         */
        private void requestReadCwfsWatchCondition(final int aFinishMsg) {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsWatchCondition()");
            
            TimeAdjustmentServerForAlwaysConnect.this.requestReadCwfsWatchCondition(new RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onReadWatchCondition(int aStatus, byte[] aValue) {
                    if (aStatus == GATT_SUCCESS) {
                        Message msg = obtainMessage(aFinishMsg, Arrays.copyOf(aValue, aValue.length));
                        sendMessage(msg);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsWatchCondition()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

            });
        }
        
        /**
         * This step reports its own failures as MSG_FAILED instead of MSG_FAILED_FROM_APP. Posting
         * MSG_FAILED_FROM_APP here would start this same fail write again and could repeat without
         * end.
         */
        private void requestWriteCwfsCurrentTimeManagerFail() {
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCwfsCurrentTimeManagerFail()");
            
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                // Invalid case
                Log.d(Tag.BLUETOOTH, "not found " + "CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED);
                return;
            }
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteCurrentTimeManager(int aStatus) {
                    service.removeListener(this);

                    if (aStatus == GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_CTM_FAIL);
                    } else {
                        Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsCurrentTimeManagerFail()");
                        sendEmptyMessage(MSG_FAILED);
                    }
                }

            });

            service.writeCasioCurrentTimeManager((byte) 0x05);
        }
    }

    /**
     * Forwards both flags unchanged to every registered listener. Callers decide whether an event
     * with both flags false is sent.
     */
    private void notifyOnModifiedWatchStatus(boolean isModifiedBt, boolean isModifiedHtCityDst) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
        }
    }

    /**
     * Bound to the main looper, so handleMessage, all request methods and every message they post
     * run on the main thread.
     */
    private final RunUpdateTimeHandler mRunUpdateTimeHandler = new RunUpdateTimeHandler(Looper.getMainLooper());

    /**
     * Whether the cached watch condition reports that Bluetooth of the watch was modified.
     * 
     * @return true is different, otherwise false.
     */
    public boolean isDifferentWatchStatusBaseTime() {
        // Reads the cached watch-condition value, not a fresh value from the watch, so the result
        // reflects the last read or notification.
        byte[] value = mConnectWatchClient.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_WATCH_CONDITION);
        return RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(value);
    }

    /**
     * Dispatches the command byte. 0 starts a watch-triggered update, 2 starts the write sequence
     * unless the timeout has already fired, 4 compares the phone with the watch and either updates
     * or refuses, and 5 ends a running sequence as failed. Any other value is ignored.
     */
    private void onReceiveCurrentTimeManagerCommand(byte aCommand) {
        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand() command=" + aCommand);
        if (aCommand == 0) {
            postRunUpdateTime(false);
        } else if (aCommand == 2) {

            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            // The watch's reply arrived, so the 30-second timeout scheduled in postRunUpdateTime
            // is no longer needed.
            mService.cancel(getTimeoutTaskType());
            // After a timeout the listeners have already received CANNOT_UPDATE and the token was
            // released, so a late command does not start the sequence.
            if (mCanceledCurrentTimeAdjust) {
                Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand() receive write command after canceled.");
                return;
            }

            requestRunUpdateTime();
        } else if (aCommand == 4) {

            // Decides from the cached watch condition, without reading it again. Example: zone
            // changed and status flag clear starts the sequence; zone changed and flag set reports
            // any modified flags and writes 7; no change reports modified flags and writes 4 back.
            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            boolean isChangedTimeZoneOrDst = isChangedTimeZoneOrDst();
            byte[] value = mConnectWatchClient.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_WATCH_CONDITION);
            boolean isModifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(value);

            boolean isModifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(value);
            boolean isModifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(value);

            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand()" +
                    " not need change. isChangedTimeZoneOrDst=" + isChangedTimeZoneOrDst +
                    ", isModifiedWatchStatus=" + isModifiedWatchStatus +
                    ", isModifiedBtOfTheWatch=" + isModifiedBt +
                    ", isModifiedHtCityDst=" + isModifiedHtCityDst);

            if (isChangedTimeZoneOrDst) {
                if (isModifiedWatchStatus) {
                    // Listeners are told about the modified status only when at least one of the
                    // two flags is set.
                    if (isModifiedBt || isModifiedHtCityDst) {
                        notifyOnModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
                    }

                    // Update Time not permitted.
                    writeRequestCurrentTimeManager((byte) 7,
                            new RemoteWatchFeatureServiceListenerBase() {

                                @Override
                                public void onWriteCurrentTimeManager(int status) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        // Only a successful write reports CANNOT_UPDATE; a failed
                                        // write reaches listeners as FAIL through
                                        // mWatchFeatureServiceListener.
                                        notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                    }
                                }

                            });
                } else {
                    requestRunUpdateTime();
                }
            } else {
                if (isModifiedBt || isModifiedHtCityDst) {
                    notifyOnModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
                }

                writeRequestCurrentTimeManager((byte) 4,
                        new RemoteWatchFeatureServiceListenerBase() {

                            @Override
                            public void onWriteCurrentTimeManager(int status) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                }
                            }

                        });
            }
        } else if (aCommand == 5) {
            // MSG_FAILED is dropped by the idle filter unless a sequence is running, so command 5
            // only ends a sequence that is in progress.
            mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_FAILED);
        }
    }

    /**
     * Run update time forcedly.
     */
    public void runUpdateTimeForced() {
        // Writes command 6 first, and only after that write succeeds is a non-OS update requested.
        // A failed write is reported as FAIL through the permanent listener.
        writeRequestCurrentTimeManager((byte) 6,
                new RemoteWatchFeatureServiceListenerBase() {

                    @Override
                    public void onWriteCurrentTimeManager(int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            postRunUpdateTime(false);
                        }
                    }

                });
    }

    /**
     * Asks the connect client for a connection-process token; the rest runs in the task that
     * receives it. The task stores the token, clears the timeout flag, schedules the timeout and
     * reads the watch condition. A clear status flag reports start and writes 3, and the write
     * sequence itself begins only when command 2 arrives.
     */
    private void postRunUpdateTime(boolean aTriggerOs) {
        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() post triggerOs=" + aTriggerOs);
        mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT, aTriggerOs ? TOKEN_NAME_TRIGGER_OS : null,
                new ConnectionProcessTokenTask() {

                    @Override
                    public void run(ConnectionProcessToken aConnectionProcessToken) {
                        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() run triggerOs=" + aTriggerOs);
                        //トークンの保持
                        mConnectionProcessTokenForTimeUpdated = aConnectionProcessToken;
                        mCanceledCurrentTimeAdjust = false;
                        //OS時刻変化によるタイムアウト処理
                        mService.schedule(getTimeoutTaskType(), new Runnable() {

                            @Override
                            public void run() {
                                Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() on canceled.");
                                // Marking the attempt as cancelled before notifying makes the
                                // later watch-condition reply and a late command 2 return early.
                                mCanceledCurrentTimeAdjust = true;
                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                            }

                        }, NO_RESPONSE_TIMEOUT);

                        requestReadCwfsWatchCondition(new RemoteWatchFeatureServiceListenerBase() {

                            @Override
                            public void onReadWatchCondition(int aStatus, byte[] aValue) {
                                //時間切れ後は何もしない
                                if (mCanceledCurrentTimeAdjust) {
                                    Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() read watch condition after canceled.");
                                    return;
                                }

                                if (aStatus == GATT_SUCCESS) {
                                    boolean isModifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(aValue);
                                    Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() isModifiedWatchStatus=" + isModifiedWatchStatus);
                                    if (isModifiedWatchStatus) {
                                        // OS-triggered attempts write 7 and report CANNOT_UPDATE
                                        // only when the write succeeds. Other attempts write 5 and
                                        // report CANNOT_UPDATE whatever the write status is.
                                        if (aTriggerOs) {
                                            // Update Time not permitted.
                                            writeRequestCurrentTimeManager((byte) 7,
                                                    new RemoteWatchFeatureServiceListenerBase() {
        
                                                        @Override
                                                        public void onWriteCurrentTimeManager(int status) {
                                                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                                            }
                                                        }
        
                                                    });
                                        } else {
                                            writeRequestCurrentTimeManager((byte) 5,
                                                    new RemoteWatchFeatureServiceListenerBase() {
        
                                                        @Override
                                                        public void onWriteCurrentTimeManager(int status) {
                                                            notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                                        }
        
                                                    });
                                        }
                                    } else {
                                        // The start event is sent here, but the token and timeout
                                        // stay in place until an end event is reported.
                                        notifyOnUpdateTime(true, UpdateTimeResult.SUCCESS);

                                        writeRequestCurrentTimeManager((byte) 3, null);
                                    }
                                } else {
                                    Log.w(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() read watch condition is failed.");
                                    // A failed read reports an end, which releases the token and
                                    // cancels the timeout.
                                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                                }
                            }
                        });
                    }

                });

    }

    /**
     * Prefers the home-time city from the connect client and falls back to the one stored in the
     * service's watch info for the same device. Null is returned only when both lookups give null.
     */
    private DSTCityInfo getWatchHTDSTCityInfo() {
        DSTCityInfo watchDSTCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);

        if (watchDSTCityInfo == null) {
            watchDSTCityInfo = CityReaderWriter.getHTCity(mService.getWatchInfo(mConnectWatchClient.getDevice()));
        }
        return watchDSTCityInfo;
    }

    /**
     * Returns true when the time zones differ, when the watch's DST setting is AUTO and its stored
     * DST flag disagrees with the phone's current summer-time state, or when both cities are known
     * and differ. Example: AUTO with the stored flag true after the phone's city has left summer
     * time gives true. With no city info it returns false, so nothing is triggered.
     */
    private boolean isChangedTimeZoneOrDst() {

        synchronized (mIsDaylightTimeLock) {
            boolean isChangedTimeZoneOrDst = false;

            DSTCityInfo cityInfo = getWatchHTDSTCityInfo();

            if (cityInfo == null) {
                return false;
            }

            //WatchIFの情報を取得
            CityInfo watchCityInfo = cityInfo.getCityInfo();
            boolean watchIsDaylightTime = mConnectWatchClient.getWatchPrefs().isWriteWatchHTDstOn();

            //端末の情報を取得
            CityInfo androidCityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, mConnectWatchClient.getDeviceType());

            // Uses the time source from TimeCorrectInfo, so the summer-time test follows the
            // library's view of the current time.
            long current = TimeCorrectInfo.getInstance().currentTimeMillis();
            boolean currentIsDaylightTime = androidCityInfo.isSummerTime(current, mDeviceType);


            //TimeZoneまたは自動DST設定に変更があればtrueを返す
            if (watchCityInfo.getTimeZone(mDeviceType) != androidCityInfo.getTimeZone(mDeviceType)
                    || (cityInfo.getDSTSetting() == DSTCityInfo.DSTSetting.AUTO && watchIsDaylightTime != currentIsDaylightTime)
                    || (watchCityInfo.getCity() != null && androidCityInfo.getCity() != null && !watchCityInfo.getCity().equals(androidCityInfo.getCity()))) {
                isChangedTimeZoneOrDst = true;
            }
            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect isChangedTimeZoneOrDst() watchIsDaylightTime=" + watchIsDaylightTime
                    + ", currentIsDaylightTime=" + currentIsDaylightTime
                    + ", changed=" + isChangedTimeZoneOrDst);

            return isChangedTimeZoneOrDst;
        }
    }

    /**
     * The one-shot wrapper is added before the write so a quick reply is not missed, and it
     * removes itself on the first write result. A null callback sends the command without waiting.
     * In both cases mWatchFeatureServiceListener also sees the result and reports FAIL when the
     * write does not succeed.
     */
    private void writeRequestCurrentTimeManager(final byte aCommand, final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect writeRequestCurrentTimeManager() command=" + aCommand);
        if (aCallback != null) {
            mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteCurrentTimeManager(int status) {
                    Log.d(Tag.BLUETOOTH, "onWriteCurrentTimeManager status=" + status);
                    mWatchFeaturesService.removeListener(this);

                    aCallback.onWriteCurrentTimeManager(status);
                }

            });
        }

        mWatchFeaturesService.writeCasioCurrentTimeManager(aCommand);
    }

    /**
     * Registered for the lifetime of this object. Any failed current-time-manager write ends the
     * update as FAIL, and commands from the watch, whether notified or read successfully, go to
     * onReceiveCurrentTimeManagerCommand.
     */
    private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteCurrentTimeManager(int aStatus) {
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
            }
        }

        @Override
        public void onChangedCurrentTimeManager(byte aValue) {
            onReceiveCurrentTimeManagerCommand(aValue);
        }

        @Override
        public void onReadCurrentTimeManager(int aStatus, byte aValue) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                onReceiveCurrentTimeManagerCommand(aValue);
            }
        }

        @Override
        public void onChangedWatchCondition(byte[] aValue) {
            // Change notifications reach listeners only when at least one flag is set.
            boolean isModifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(aValue);
            boolean isModifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(aValue);

            Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onChangedWatchCondition() isModifiedBtOfTheWatch=" +
                    isModifiedBt + ", isModifiedHtCityDst=" + isModifiedHtCityDst);

            if (isModifiedBt || isModifiedHtCityDst) {
                notifyOnModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
            }
        }

        @Override
        public void onReadWatchCondition(int aStatus, byte[] aValue) {
            // Once enabled, each watch-condition read notifies listeners, even when both flags are
            // false and whatever aStatus is. This includes the reads made by this class.
            if (mIsEnableNotifyModifiedWatchStatusOnRead) {
                boolean isModifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(aValue);
                boolean isModifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(aValue);

                Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReadWatchCondition() isModifiedBtOfTheWatch=" +
                        isModifiedBt + ", isModifiedHtCityDst=" + isModifiedHtCityDst);

                notifyOnModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
            }
        }
    };

    /**
     * Posts the start message instead of calling the handler directly, so the start runs on the
     * main looper and a start during a running sequence is dropped there.
     */
    private void requestRunUpdateTime() {
        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestRunUpdateTime()");
        mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_START);
    }

    /**
     * Uses the features service captured in the constructor, with a one-shot listener that is
     * added before the read and removed on the first watch-condition read result.
     */
    private void requestReadCwfsWatchCondition(final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestReadCwfsWatchCondition()");

        mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onReadWatchCondition(int aStatus, byte[] aValue) {
                Log.d(Tag.BLUETOOTH, "onReadWatchCondition value=" + Arrays.toString(aValue));
                // 1回読んだら削除
                mWatchFeaturesService.removeListener(this);

                aCallback.onReadWatchCondition(aStatus, aValue);
            }

        });

        mWatchFeaturesService.readCasioWatchCondition();
    }

}

/*
 * Receives one block of data at a time from a connected watch over BLE and passes it on to storage
 * and to listeners. startDataTransfer takes a connection-process token, runs a live check, enters
 * TRANS by enabling notifications, and writes data-request command 0x00. The inner listener then
 * gathers convoy fragments into a buffer until command 0x04 closes the block. finishDataTrans then
 * saves or parses the bytes by DataType and returns to WAIT. Most steps run as tasks posted to
 * mServiceHandler and share mDataType, mLastReadData and the token, and close() moves to CLOSED,
 * after which no state change happens.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer1;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer2;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer3;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer4;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5HasWatchStatusData;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer6;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer7;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer8;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer9;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer10;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer11;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer12;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer13;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer14;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer15;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer16;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer17;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer18;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer19;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer20;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ReceivedWatchDataInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance serves the device of the given client. A start is refused, with a failure report,
 * unless the state is WAIT when its token task runs. The WAIT transition clears all per-transfer
 * fields before the next start.
 */
public class ConvoyDataReceiveServer implements ICasioLibServer {

    /**
     * Inactivity limit in milliseconds for the transfer timer armed by resetTimeoutTask. Types
     * whose isExtendTimeout is true re-arm it on each incomplete fragment. Other types re-arm it
     * only at the first start and when a chained type starts.
     */
    private static final int TRANS_TIMEOUT = 5000;

    /**
     * Limit in milliseconds for each single GATT step (CCCD write, data-request write, setting
     * read). If the step's result has not arrived in time, its handler calls failAndChangeState,
     * and a result arriving later is dropped by the hasMessages check.
     */
    private static final int REQUEST_TIMEOUT = (20 * 1000);

    /**
     * WAIT is idle and is the only state from which a start proceeds. TRANS means the CCCDs are
     * being enabled, or have been, for mDataType. CLOSED is terminal because changeState returns
     * at once when already CLOSED.
     */
    public static enum State {
        WAIT,
        TRANS,
        CLOSED
    }

    /**
     * Every callback is invoked from a task posted to mServiceHandler, and subclasses override
     * only what they need. On failure, the finish callback that matches the type receives null,
     * and false for the laptime flag.
     */
    public static abstract class OnStateChangedListener  {
        public void onStateChanged(State aNextState) {}
        /**
         * aSavedDB is the value returned by insertLaptimeInfo for this record.
         */
        public void onFinishLaptimeDataTrans(LaptimeInfo aData, boolean aSavedDB) {}
        public void onFinishSplitDataTrans(String aWatchDataName) {}
        public void onFinishExerciseDataTrans(String aWatchDataName) {}
        public void onFinishAltitudeDataTrans(String aWatchDataName) {}
        public void onFinishDiveDataTrans(String aWatchDataName) {}
        public void onFinishFishDataTrans(String aWatchDataName) {}
        public void onFinishOperationLogTrans(String aWatchDataName) {}
        public void onFinishDiveDataV2Trans(String aWatchDataName) {}
        /**
         * Receives the info object that finishDataTrans builds from the capture time and the
         * accumulated bytes, or null on failure.
         */
        public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aWatchDataName) {}
    }

    /**
     * Chosen per start call. The timer task writes 0x03 for ABORT and 0x04 for END. NONE leaves
     * mTimeoutTask null, so resetTimeoutTask then only cancels.
     */
    public static enum TimeOutType {
        /** Timeout, but no process */
        NONE,
        /** Timeout, then abort transaction */
        ABORT,
        /** Timeout, then end transaction */
        END,
    }

    /**
     * Each constant fixes the category byte sent with data-request writes, how the block length is
     * learned and how completion is judged. A positive size means the phone knows the length: only
     * the convoy CCCD is enabled, and every successful data-request write is processed locally. A
     * size of 0 means the watch reports the length through its data-request characteristic.
     * Several constants share a category and differ only in how the saved data is typed or parsed.
     */
    public static enum DataType {
        /** Command 0x00 Stopwatch data format */
        LAPTIME((byte) 0x00) {
            // LAPTIME is the only type that enables the data-request CCCD as an indication rather
            // than a notification.
            @Override
            public boolean isUseRemoteDrspNotification() {
                return false;
            }
            // Returning true for every command means a successful phone write never triggers local
            // processing. Start, end and abort for this type therefore come only from the watch's
            // data-request updates.
            @Override
            public boolean receiveRemoteDrspIndCommand(byte aCommands) {
                // 0x00のみでも受信する
                return true;
            }
        },
        /** Command 0x00 Timekeeping Mode データ形式 （Step Timerデータ） */
        SPLIT_SINGLE((byte) 0x00),
        /** Command 0x00 Timekeeping Mode データ形式 （Step Timerデータ） */
        SPLIT((byte) 0x00) {
            // Types returning true re-arm the transfer timer on each convoy fragment that does not
            // complete the buffer. A long transfer then times out only after a gap of
            // TRANS_TIMEOUT between fragments.
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x00 Timekeeping Mode データ形式 (split data (QW-5641)) */
        SPLIT_QW5641((byte) 0x00) {
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x00 Timekeeping Mode データ形式 （Lap Timerデータ） */
        LAP_SINGLE((byte) 0x00),
        /** Command 0x00 Timekeeping Mode データ形式 （Lap Timerデータ） */
        LAP((byte) 0x00) {
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x11 Exercise Log データ形式 */
        EXERCISE((byte) 0x11),
        /** Command 0x11 Exercise Log データ形式 */
        EXERCISE_QW5594((byte) 0x11),
        /** Command 0x11 Exercise Log データ形式 (QW-3475) */
        EXERCISE_QW3475((byte) 0x11, true) {
            // This constant is also the only one built with the size-prefixed flag, so addData
            // inverts its fragments and sizes its buffer from the first one. Like the other
            // extended types, it re-arms the timer on every fragment.
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x19 Altitude Log データ形式 */
        ALTITUDE((byte) 0x19),
        /** Command 0x22 Dive データ形式 */
        DIVE((byte) 0x22),
        /** Command 0x25 Fish Log データ形式 */
        FISH((byte) 0x25) {
            // After the FISH block completes, finishDataTrans stays in TRANS and starts FISH_SAVE
            // with category 0x26. The two blocks are concatenated in mLastReadData and saved once,
            // as FISH data.
            @Override
            public DataType getNextReceiveDataType() {
                return FISH_SAVE;
            }
        },
        /** Command 0x26 Fish Log (保存済みカウント数) データ形式 */
        FISH_SAVE((byte) 0x26),
        /** Command 0x11 Exercise Log データ形式 */
        EXERCISE_QW5602((byte) 0x11),
        /** Command 0x11 Exercise Log データ形式 (QW-5641) */
        EXERCISE_QW5641((byte) 0x11) {
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x11 Exercise Log データ形式 (QW-3552) */
        EXERCISE_QW3552((byte) 0x11),
        /** Command 0x11 Lifelog データ形式 (QW-5736) */
        LIFELOG_QW5736((byte) 0x11),
        /** Command 0x32 Operation log データ形式 */
        OPERATION_LOG((byte) 0x32) {
            @Override
            public boolean isExtendTimeout() {
                return true;
            }
        },
        /** Command 0x38 Dive Data V2 データ形式 */
        DIVE_V2((byte) 0x38),
        /** Command 0x05 Google analytics format ver1 データ形式 */
        GOOGLE_ANALYTICS_VER_1((byte) 0x05, 102),
        /** Command 0x05 Google analytics format ver2 データ形式 */
        GOOGLE_ANALYTICS_VER_2((byte) 0x05, 242, 241),
        /** Command 0x05 Google analytics format ver3 データ形式 */
        GOOGLE_ANALYTICS_VER_3((byte) 0x05, 272),
        /** Command 0x05 Google analytics format ver4 データ形式 */
        GOOGLE_ANALYTICS_VER_4((byte) 0x05, 28),
        /** Command 0x05 Google analytics format ver5 データ形式 */
        GOOGLE_ANALYTICS_VER_5((byte) 0x05, 171),
        /** Command 0x05 Google analytics format ver5 データ形式 */
        GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA((byte) 0x05, 171),
        /** Command 0x05 Google analytics format ver6データ形式 */
        GOOGLE_ANALYTICS_VER_6((byte) 0x05, 241),

        /** Command 0x05 Google analytics format ver7 データ形式 */
        GOOGLE_ANALYTICS_VER_7((byte) 0x05, 34),
        /** Command 0x05 Google analytics format ver8 データ形式 */
        GOOGLE_ANALYTICS_VER_8((byte) 0x05, 452),
        /** Command 0x05 Google analytics format ver9 データ形式 */
        GOOGLE_ANALYTICS_VER_9((byte) 0x05, 172),
        /** Command 0x05 Google analytics format ver10 データ形式 */
        GOOGLE_ANALYTICS_VER_10((byte) 0x05, 102),
        /** Command 0x05 Google analytics format ver11 データ形式 */
        GOOGLE_ANALYTICS_VER_11((byte) 0x05, 462),
        /** Command 0x05 Google analytics format ver12 データ形式 */
        GOOGLE_ANALYTICS_VER_12((byte) 0x05, 76),
        /** Command 0x05 Google analytics format ver13 データ形式 */
        GOOGLE_ANALYTICS_VER_13((byte) 0x05, 414),
        /** Command 0x05 Google analytics format ver14 データ形式 */
        GOOGLE_ANALYTICS_VER_14((byte) 0x05, 476),
        /** Command 0x05 Google analytics format ver15 データ形式 */
        GOOGLE_ANALYTICS_VER_15((byte) 0x05, 112),
        /** Command 0x05 Google analytics format ver16 データ形式 */
        GOOGLE_ANALYTICS_VER_16((byte) 0x05, 220),
        /** Command 0x05 Google analytics format ver17 データ形式 */
        GOOGLE_ANALYTICS_VER_17((byte) 0x05, 116),
        /** Command 0x05 Google analytics format ver18 データ形式 */
        GOOGLE_ANALYTICS_VER_18((byte) 0x05, 216),
        /** Command 0x05 Google analytics format ver19 データ形式 */
        GOOGLE_ANALYTICS_VER_19((byte) 0x05, 314),
        /** Command 0x05 Google analytics format ver20 データ形式 */
        GOOGLE_ANALYTICS_VER_20((byte) 0x05, 216),
        ;

        /**
         * Category byte sent with every data-request write for this type. The value 0x32 also
         * switches the start write to the form that carries length and unit.
         */
        private final byte mDrspCategory;

        /**
         * Expected byte count when positive. The analytics constants use fixed counts, and some
         * share one (102 for versions 1 and 10, 171 for both version-5 constants). The chosen
         * constant alone therefore decides which info class parses the bytes.
         */
        private final int mDataSize;

        /**
         * Second accepted completion count, or -1 when unused. Only the version-2 analytics
         * constant sets it: its buffer is max(242, 241) = 242 bytes, and the block counts as
         * complete after either 241 or 242 bytes.
         */
        private final int mAllowDataSize;

        /**
         * True only for the constant built with the boolean constructor. For that type, addData
         * inverts every fragment and sizes the buffer from the first two bytes.
         */
        private final boolean mUseDataSizeOnReceiveData;

        private final boolean mSendLengthAndUnitForStartTransaction;

        /**
         * Defaults are: size 0 (the length is reported by the watch), no alternate size and no
         * size prefix.
         */
        private DataType(byte aDrspCategory) {
            this(aDrspCategory, 0, -1, false);
        }
        private DataType(byte aDrspCategory, int aSize) {
            this(aDrspCategory, aSize, -1, false);
        }
        private DataType(byte aDrspCategory, int aSize, int aAllowDataSize) {
            this(aDrspCategory, aSize, aAllowDataSize, false);
        }
        private DataType(byte aDrspCategory, boolean aUseDataSizeOnReceiveData) {
            this(aDrspCategory, 0, -1, aUseDataSizeOnReceiveData);
        }
        /**
         * Every constructor ends here. The length-and-unit flag is derived from the category, so
         * only category 0x32 (OPERATION_LOG) gets it.
         */
        private DataType(byte aDrspCategory, int aSize, int aAllowDataSize, boolean aUseDataSizeOnReceiveData) {
            this.mDrspCategory = aDrspCategory;
            this.mDataSize = aSize;
            this.mAllowDataSize = aAllowDataSize;
            this.mUseDataSizeOnReceiveData = aUseDataSizeOnReceiveData;
            this.mSendLengthAndUnitForStartTransaction = (aDrspCategory == (byte) 0x32);
        }

        public byte getDataRequestSPCategory() {
            return mDrspCategory;
        }

        /**
         * 0以下は、Write Datarequest 0x01 Transaction Start にて取得
         * @return
         */
        public int getDataSize() {
            return mDataSize;
        }

        /**
         * A size of 0 or less selects the path where the watch announces start and length through
         * its data-request characteristic. Otherwise the phone drives each step itself.
         */
        public boolean isUseRemoteDrsp() {
            return mDataSize <= 0;
        }

        /**
         * Chooses notification over indication when the data-request CCCD is enabled.
         */
        public boolean isUseRemoteDrspNotification() {
            return true;
        }

        /**
         * Remote CasioによるData Request Indicationの受信に使用可能かを判定
         * @param aCommands
         * @return
         */
        public boolean receiveRemoteDrspIndCommand(byte aCommands) {
            // For watch-reported types, only the start command 0x00 is left to the watch's reply,
            // so the phone waits for the reported length. End 0x04 and abort 0x03 are processed
            // locally as soon as their write succeeds. Fixed-size types return false for every
            // command, so every successful write is processed locally.
            return isUseRemoteDrsp() && (aCommands == (byte) 0x00);
        }

        /**
         * 許容できるサイズ。
         * -1の場合、何もチェックしない
         * Transaction Start 0x01で取得して使用する場合のみ指定。
         * @return
         */
        public int getAllowDataSize() {
            return mAllowDataSize;
        }

        /**
         * DataをNotificationするたびに、データ先頭にサイズを示す2byteがあるとき、true を指定。<br/>
         * 例えば、0x29 0x00 00 01 02 ...と送られてくるときがあるが、この場合、0x0029がデータサイズとなり、上記の3バイト目から順にデータを合計0x2byte分受け取る。
         * @return
         */
        public boolean isUseDataSizeOnReceiveData() {
            return mUseDataSizeOnReceiveData;
        }

        /**
         * TRANSACTION START 0x01時に、Length, Unit も送信するか
         * @return
         */
        public boolean isSendLengthAndUnitForStartTransaction() {
            return mSendLengthAndUnitForStartTransaction;
        }

        /**
         * 次にデータを取得するDataTypeを取得する。<br/>
         * 次はない場合、nullを返す
         * @return
         */
        public DataType getNextReceiveDataType() {
            // Only FISH overrides this, chaining to FISH_SAVE. A null ends the chain and lets
            // finishDataTrans dispatch the block.
            return null;
        }

        /**
         * Timeoutを延長するか
         * @return
         */
        public boolean isExtendTimeout() {
            return false;
        }
    }

    private final ConnectWatchClient mConnectWatchClient;

    private final CasioLibUtil.DeviceType mDeviceType;
    private final GattClientService mGattClientService;
    /**
     * Listener dispatch, state-change tasks and GATT result handling are posted here, which orders
     * them on one looper.
     */
    private final Handler mServiceHandler;

    /**
     * Copy-on-write, so add and remove may be called from any thread. Dispatch loops also iterate
     * a snapshot copy.
     */
    private final List<OnStateChangedListener> mListeners = new CopyOnWriteArrayList<OnStateChangedListener>();

    /**
     * Volatile because it is read from BLE callback threads and written from posted tasks.
     * changeState sets it before the CCCD writes finish, so TRANS is visible while the enable is
     * still in flight.
     */
    private volatile State mState = State.WAIT;

    /**
     * Type of the block in progress, or null outside a transfer. Only the WAIT cleanup task nulls
     * it, and startNextDataTransfer replaces it when a chain continues.
     */
    private volatile DataType mDataType = null;
    /**
     * Length and unit from the four-argument startDataTransfer. They are used for the
     * category-0x32 start write and, for the unit, in the saved row. The WAIT cleanup does not
     * reset them.
     */
    private volatile int mLengthForStartTransaction = 0;
    private volatile int mUnitForStartTransaction = 0;


    /**
     * Timer body, built when the TRANS callback runs with a timeout type other than NONE. The WAIT
     * cleanup nulls it, so a later reset only cancels.
     */
    private volatile Runnable mTimeoutTask = null;

    /** トランザクションごとに受信したデータを連結して保持 */
    private byte[] mLastReadData = null;

    /**
     * Read by the split branch of finishDataTrans as a fallback name. It is cleared at each start
     * and by the WAIT cleanup.
     */
    private String mWatchDataName = null;

    /** エアログラフィ用の書き込み結果情報 */
    private WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Token held for the length of an accepted transfer and released by the WAIT cleanup task.
     */
    private ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Registers the inner listener at once, so convoy and data-request updates reach this object
     * from construction until close. mWatchFeatureServiceListener, declared further down, is
     * already built because field initializers run before the constructor body. If the client has
     * no such service, every later request fails at its null check.
     */
    public ConvoyDataReceiveServer(GattClientService aGattClientService,
            ConnectWatchClient aConnectWatchClient,
            DeviceType aDeviceType, Handler aServiceHandler) {
        Log.d(Tag.BLUETOOTH, "ConvoyDataReceiveServer.ConvoyDataReceiveServer() aDeviceType=" + aDeviceType);

        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mServiceHandler = aServiceHandler;
        mDeviceType = aDeviceType;

        // WatchFeatureServiceに対するリスナ設定
        mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    /**
     * Unregisters first so no more updates arrive, then moves to CLOSED, reporting a transfer in
     * TRANS as failed. Since CLOSED is terminal, later requests find the service null and their
     * failAndChangeState calls are ignored.
     */
    @Override
    public void close() {
        // 状態変更
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
        changeState(State.CLOSED, null);
    }

    @Override
    public void onFinishedConfiguration(ConnectType ct, int result) {
        // do nothing
        // ここではConnectionProcessTokenの開放処理を行わない。
    }

    public void addListener(OnStateChangedListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(OnStateChangedListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Captures mDataType before the state change because the WAIT cleanup nulls it. The failure
     * callbacks then run after the CCCDs are disabled and the token released. If the state is
     * already WAIT or CLOSED, changeState returns early and nothing is reported.
     */
    private void failAndChangeState() {
        final DataType dataType = mDataType;
        changeState(State.WAIT, new Runnable() {
            @Override
            public void run() {
                notifyOnFinishForFailed(dataType);
            }
        });
    }

    /**
     * Sets mState synchronously, then completes the transition asynchronously. To TRANS, listeners
     * are told first, and changeStateTask, which then only runs aCallback, waits for the CCCDs to
     * be enabled. To WAIT, the cleanup and aCallback wait for the CCCDs to be disabled. To CLOSED,
     * everything runs at once.
     */
    private void changeState(final State aState, final Runnable aCallback) {
        // Repeated transitions are dropped. A second failure while already back in WAIT therefore
        // reports nothing, and nothing leaves CLOSED.
        if (mState == State.CLOSED || mState == aState) {
            return;
        }

        final State prevState = mState;
        mState = aState;

        final Runnable changeStateTask = new Runnable() {
            @Override
            public void run() {
                // Only the WAIT transition clears per-transfer fields. The token is released last,
                // after the state change has been posted to listeners.
                if (aState == State.WAIT) {
                    Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer.changeState() => changeStateTask.run()");

                    // With mDataType null, late data-request results and updates find no current
                    // type and do nothing.
                    mDataType = null;
                    mLastReadData = null;
                    mWatchDataName = null;

                    mTimeoutTask = null;

                    notifyOnStateChanged();

                    if (mConnectionProcessToken != null) {
                        mConnectionProcessToken.releaseToken();
                        mConnectionProcessToken = null;
                    }
                }
                if (aCallback != null) {
                    aCallback.run();
                }
            }
        };

        if (aState == State.TRANS) {
            notifyOnStateChanged();
            // Listeners hear TRANS before the CCCD writes finish. The start write and the timer
            // wait for aCallback.
            requestWriteEnabledCCCD(true, changeStateTask);

        } else if (aState == State.WAIT) {
            requestWriteEnabledCCCD(false, changeStateTask);
            // The timer is cancelled immediately rather than after the CCCD disable, so it cannot
            // fire during the transition.
            cancelTimeoutTask();
        } else {
            // Closing during a transfer reports it failed using the type still in mDataType, since
            // CLOSED skips the cleanup that would null it.
            if (prevState == State.TRANS) {
                notifyOnFinishForFailed(mDataType);
            }
            notifyOnStateChanged();
            changeStateTask.run();
        }
    }

    /**
     * Reads mState when the posted task runs, not when it is posted, so two quick transitions can
     * both deliver the later state.
     */
    private void notifyOnStateChanged() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final State state = mState;
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    public State getState() {
        return mState;
    }

    /**
     * Maps a DataType to its storage type. FISH and FISH_SAVE both map to FISH. LAPTIME and every
     * analytics constant map to null, so no transmit-started or transmit-completed event is sent
     * for them.
     */
    private static WatchDataType getNotifyDataType(DataType aDataType) {
        switch (aDataType) {
        case SPLIT_SINGLE:
            return WatchDataType.SPLIT_SINGLE;

        case SPLIT:
            return WatchDataType.SPLIT;

        case SPLIT_QW5641:
            return WatchDataType.SPLIT_QW5641;

        case LAP_SINGLE:
            return WatchDataType.LAP_SINGLE;

        case LAP:
            return WatchDataType.LAP;

        case EXERCISE:
            return WatchDataType.EXERCISE;

        case EXERCISE_QW5594:
            return WatchDataType.EXERCISE_QW5594;

        case EXERCISE_QW3475:
            return WatchDataType.EXERCISE_QW3475;

        case EXERCISE_QW5602:
            return WatchDataType.EXERCISE_QW5602;

        case EXERCISE_QW5641:
            return WatchDataType.EXERCISE_QW5641;

        case EXERCISE_QW3552:
            return WatchDataType.EXERCISE_QW3552;

        case ALTITUDE:
            return WatchDataType.ALTITUDE;

        case DIVE:
            return WatchDataType.DIVE;

        case FISH:
            // No break
        case FISH_SAVE:
            return WatchDataType.FISH;

        case LIFELOG_QW5736:
            return WatchDataType.LIFELOG_QW5736;

        case OPERATION_LOG:
            return WatchDataType.OPERATION_LOG;

        case DIVE_V2:
            return WatchDataType.DIVE_V2;

        default:
            return null;
        }
    }

    /**
     * Runs on the service handler. It closes any pending write-result info, sends a failed
     * completion event for mapped types, then calls the finish callback that matches the type with
     * null.
     */
    private void notifyOnFinishForFailed(final DataType aDataType) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResultInfo != null) {
                    // FISH以外でも、エアログラフィの書き込みを開始した場合、ここで終了を通知する
                    mResultInfo.finishWriteAirData();
                    mResultInfo = null;
                }

                WatchDataType wdt = getNotifyDataType(aDataType);
                // Laptime and analytics types map to null here, so they get only the listener
                // callback and no failed completion event.
                if (wdt != null) {
                    // 失敗通知
                    mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(), wdt, false, false, -1, null);
                }

                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    if (aDataType == DataType.LAPTIME) {
                        listener.onFinishLaptimeDataTrans(null, false);
                    } else if (aDataType == DataType.SPLIT_SINGLE
                            || aDataType == DataType.SPLIT
                            || aDataType == DataType.LAP_SINGLE
                            || aDataType == DataType.LAP
                            || aDataType == DataType.SPLIT_QW5641) {
                        listener.onFinishSplitDataTrans(null);

                    } else if (aDataType == DataType.EXERCISE
                            || aDataType == DataType.EXERCISE_QW5594
                            || aDataType == DataType.EXERCISE_QW3475
                            || aDataType == DataType.EXERCISE_QW5602
                            || aDataType == DataType.EXERCISE_QW5641
                            || aDataType == DataType.EXERCISE_QW3552
                            || aDataType == DataType.LIFELOG_QW5736) {
                        listener.onFinishExerciseDataTrans(null);

                    } else if (aDataType == DataType.ALTITUDE) {
                        listener.onFinishAltitudeDataTrans(null);

                    } else if (aDataType == DataType.DIVE) {
                        listener.onFinishDiveDataTrans(null);

                    } else if (aDataType == DataType.FISH || aDataType == DataType.FISH_SAVE) {
                        listener.onFinishFishDataTrans(null);
                    } else if (aDataType == DataType.OPERATION_LOG) {
                        listener.onFinishOperationLogTrans(null);
                    } else if (aDataType == DataType.DIVE_V2) {
                        listener.onFinishDiveDataV2Trans(null);
                    } else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_1 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_2 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_3 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_4 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_5 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_6 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_7 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_8 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_9 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_10 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_11 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_12 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_13 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_14 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_15 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_16 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_17 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_18 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_19 ||
                            aDataType == DataType.GOOGLE_ANALYTICS_VER_20) {
                        listener.onFinishGoogleAnalyticsDataTrans(null);
                    }
                }
            }
        });
    }

    /**
     * Each notify helper posts one loop over a snapshot of the listeners, so callbacks run on the
     * service thread. A listener removed while the task is pending may still receive the event.
     */
    private void notifyOnFinishForLaptime(final LaptimeInfo aData, final boolean aSaveDB) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishLaptimeDataTrans(aData, aSaveDB);
                }
            }
        });
    }

    private void notifyOnFinishSplit(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishSplitDataTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishExercise(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishExerciseDataTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishAltitude(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishAltitudeDataTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishDive(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishDiveDataTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishFish(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishFishDataTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishOperationLog(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishOperationLogTrans(aWatchDataName);
                }
            }
        });
    }

    private void notifyOnFinishDiveV2(final String aWatchDataName) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishDiveDataV2Trans(aWatchDataName);
                }
            }
        });
    }

    /**
     * Analytics blocks reach listeners only through this helper; no file or database row is
     * written for them in this class.
     */
    private void notifyOnFinishForGoogleAnalytics(final WatchGoogleAnalyticsInfo aData) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnStateChangedListener listener : new ArrayList<OnStateChangedListener>(mListeners)) {
                    listener.onFinishGoogleAnalyticsDataTrans(aData);
                }
            }
        });
    }

    /**
     * データ転送を開始する
     *
     * @param aDataType
     */
    public void startDataTransfer(final DataType aDataType, TimeOutType aTimeOutType) {
        // A null type returns silently, with no callback. Otherwise the work waits for a
        // connection-process token named after the type.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer startDataTransfer type=" + aDataType
                + ", timeout=" + aTimeOutType
                + ", state=" + mState);

        if (aDataType == null) {
            return;
        }

        // The WAIT check runs when the token is granted, not when requested. If a transfer is
        // still active then, the token goes back and failure is reported for the requested type.
        mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER,
                aDataType.name(),
                new ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectionProcessToken aToken) {
                        if (mState != State.WAIT) {
                            aToken.releaseToken();
                            notifyOnFinishForFailed(aDataType);
                            return;
                        }
                        requestLiveCheck(aToken, aDataType, aTimeOutType);
                    }
                });
    }

    /**
     * Adds a one-shot listener before asking for the live check, so the result cannot be missed;
     * the listener removes itself on the first result. On success it stores the per-transfer
     * fields and enters TRANS, and once the CCCDs are enabled it writes the start command and arms
     * the timer. On a negative result the token is released and failure is reported without
     * touching the state.
     */
    private void requestLiveCheck(final ConnectionProcessToken aToken, final DataType aDataType, final TimeOutType aTimeOutType) {
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSetLiveCheckResult(boolean aResult) {
                Log.d(Log.Tag.OTHER, "ConvoyDataReceiveServer onSetLiveCheckResult() alive=" + aResult);

                mGattClientService.removeOnExtraBleEventListener(this);

                if (aResult) {
                    // Set before changeState because requestWriteEnabledCCCD reads mDataType to
                    // choose which CCCDs to write.
                    mDataType = aDataType;
                    mLastReadData = null;
                    mWatchDataName = null;
                    mConnectionProcessToken = aToken;

                    WatchDataType wdt = getNotifyDataType(aDataType);
                    if (wdt != null) {
                        mGattClientService.notifyWatchDataTransmitStarted(mConnectWatchClient.getDevice(), wdt);
                    }

                    changeState(State.TRANS, new Runnable() {
                        @Override
                        public void run() {
                            // When the schedule-timer log preference is set, the 0x00 start write
                            // is skipped, but the timer is still armed.
                            if (!CasioLibPrefs.isScheduleTimerLogMode(mGattClientService)) {
                                requestWriteWFSDataRequestSP((byte) 0x00);
                            }

                            if (aTimeOutType != TimeOutType.NONE) {
                                // The timer task only writes the abort or end command. The result
                                // of that write then goes through the normal data-request
                                // handling, where a 0x04 whose byte count does not match fails the
                                // transfer.
                                mTimeoutTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");
                                        if (aTimeOutType == TimeOutType.ABORT) {
                                            requestWriteWFSDataRequestSP((byte) 0x03);
                                        } else if (aTimeOutType == TimeOutType.END){
                                            requestWriteWFSDataRequestSP((byte) 0x04);
                                        }
                                    }
                                };
                                resetTimeoutTask();
                            }
                        }
                    });
                } else {
                    aToken.releaseToken();
                    notifyOnFinishForFailed(aDataType);
                }
            }

        });
        mGattClientService.notifyOnLiveCheckRequest();
    }

    public void startDataTransfer(final DataType aDataType, final int aLength, final int aUnit, TimeOutType aTimeOutType) {
        // Same flow as the two-argument form, plus a length and unit. requestWriteWFSDataRequestSP
        // sends these with the 0x00 write when the type's category is 0x32.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer startDataTransfer type=" + aDataType + ", aLength=" + aLength + ", aUnit=" + aUnit
                + ", timeout=" + aTimeOutType + ", state=" + mState);

        if (aDataType == null) {
            return;
        }

        mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER,
                aDataType.name(),
                new ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectionProcessToken aToken) {
                        if (mState != State.WAIT) {
                            aToken.releaseToken();
                            notifyOnFinishForFailed(aDataType);
                            return;
                        }
                        requestLiveCheck(aToken, aDataType, aLength, aUnit, aTimeOutType);
                    }
                });
    }

    /**
     * Matches the other requestLiveCheck step for step, except that it also stores aLength and
     * aUnit before entering TRANS. The two start paths stay consistent only if both are changed
     * together.
     */
    private void requestLiveCheck(final ConnectionProcessToken aToken, final DataType aDataType, final int aLength, final int aUnit, final TimeOutType aTimeOutType) {
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
                @Override
                public void onSetLiveCheckResult(boolean aResult) {
                    Log.d(Log.Tag.OTHER, "ConvoyDataReceiveServer onSetLiveCheckResult() alive=" + aResult);
                    mGattClientService.removeOnExtraBleEventListener(this);

                    if (aResult) {
                        mDataType = aDataType;
                        mLengthForStartTransaction = aLength;
                        mUnitForStartTransaction = aUnit;
                        mLastReadData = null;
                        mWatchDataName = null;
                        mConnectionProcessToken = aToken;

                        WatchDataType wdt = getNotifyDataType(aDataType);
                        if (wdt != null) {
                            mGattClientService.notifyWatchDataTransmitStarted(mConnectWatchClient.getDevice(), wdt);
                        }

                        changeState(State.TRANS, new Runnable() {
                            @Override
                            public void run() {
                                if (!CasioLibPrefs.isScheduleTimerLogMode(mGattClientService)) {
                                    requestWriteWFSDataRequestSP((byte) 0x00);
                                }

                                if (aTimeOutType != TimeOutType.NONE) {
                                    mTimeoutTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");
                                            if (aTimeOutType == TimeOutType.ABORT) {
                                                requestWriteWFSDataRequestSP((byte) 0x03);
                                            } else if (aTimeOutType == TimeOutType.END){
                                                requestWriteWFSDataRequestSP((byte) 0x04);
                                            }
                                        }
                                    };
                                    resetTimeoutTask();
                                }
                            }
                        });
                    } else {
                        aToken.releaseToken();
                        notifyOnFinishForFailed(aDataType);
                    }
                }
        });
        mGattClientService.notifyOnLiveCheckRequest();
    }

    /**
     * Continues within the same TRANS session: the CCCDs, the token and mLastReadData are kept,
     * and only mDataType changes. The start write is then sent for the new category and the timer
     * re-armed, without the schedule-timer check made at the first start.
     */
    private void startNextDataTransfer(DataType aDataType) {
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer startNextDataTransfer() prev=" + mDataType + ", next=" + aDataType);
        mDataType = aDataType;

        requestWriteWFSDataRequestSP((byte) 0x00);
        resetTimeoutTask();
    }

    /**
     * Cancels any pending timer for this device, then schedules mTimeoutTask under the same
     * per-device key for TRANS_TIMEOUT ms. With NONE the field is null, so this only cancels.
     */
    private void resetTimeoutTask() {
        cancelTimeoutTask();

        final Runnable timeoutTask = mTimeoutTask;
        if (timeoutTask != null) {
            mGattClientService.schedule(ScheduledTaskService.getType("private/convoy_data_receive", mConnectWatchClient.getDevice()),
                    timeoutTask, TRANS_TIMEOUT);
        }
    }

    /**
     * The key combines a fixed name with the device, so at most one transfer timer is pending per
     * device.
     */
    private void cancelTimeoutTask() {
        mGattClientService.cancel(ScheduledTaskService.getType("private/convoy_data_receive", mConnectWatchClient.getDevice()));
    }

    /**
     * Built during field initialization, before the constructor registers it with the service.
     */
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

    /**
     * Not final because close() nulls it. Every request method copies it into a local first and
     * fails the transfer when it is null.
     */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    /**
     * SPから通知された Data データを保存 & 通知
     *
     * @param aDataType
     * @param aData
     */
    private String saveAndNotifyForGattClientService(DataType aDataType, boolean aIsBeforeWriteEndTransaction, byte[] aData) {
        // Called twice per finished block: with true from requestWriteEndTransaction before 0x04
        // is written, and with false from finishDataTrans after the return to WAIT. Only the call
        // whose flag matches the category does anything; the other returns null. Example: DIVE has
        // category 0x22, so willWriteEndTransaction is false. The first call returns null and the
        // second saves the file and the row.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer saveAndNotifyForGattClientService aDataType=" + aDataType
                + ", beforeWriteEndTransaction=" + aIsBeforeWriteEndTransaction);

        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer saveAndNotifyForGattClientService mDataType=" + mDataType);

        // Command 0x00, 0x11, 0x32 でのデータ受信では、Write DRSPの前にデータを取得する。
        // それ以外だと、データ取得後にWrite DRSPを行うため。
        final byte drspCategory = aDataType.getDataRequestSPCategory();
        boolean willWriteEndTransaction = (drspCategory == (byte) 0x00)
                || (drspCategory == (byte) 0x11)
                || (drspCategory == (byte) 0x32);

        // 対象外
        if (willWriteEndTransaction != aIsBeforeWriteEndTransaction) {
            return null;
        }

        final WatchDataType dataType = getNotifyDataType(aDataType);

        // Saves the bytes as a text file. The returned file name is what this method hands back
        // for the finish callbacks.
        String watchDataName = WatchDataManager.saveNewTextData(mGattClientService, aData, mDeviceType, dataType);

        // DBに保存
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        ReceivedWatchDataInfo watchDataInfo = new ReceivedWatchDataInfo();
        // The row is keyed by the device address. The unit is stored only when the current type
        // sends length and unit at start, which means category 0x32.
        watchDataInfo.mDeviceAddress = mConnectWatchClient.getDevice().getAddress();
        watchDataInfo.mDataType = dataType;
        final DataType currentDataType = mDataType;
        if (currentDataType != null && currentDataType.isSendLengthAndUnitForStartTransaction()) {
            watchDataInfo.mUnit = mUnitForStartTransaction;
        }
        watchDataInfo.mData = aData;
        // Only a return of -1 from the insert counts as not saved. The completion event still goes
        // out with the bytes either way.
        long dummyId = dbHelper.insertReceivedWatchDataInfo(watchDataInfo);

        // GattClientServiceに、データが取得できたことを通知する
        boolean dbSaved = dummyId != -1;

        mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(), dataType, dbSaved, false, 0, aData);

        return watchDataName;
    }

    private void finishDataTrans(final byte[] aData) {
        // Receives a completed block from processDataRequestCommand and appends it to
        // mLastReadData. If the type chains, the next type starts; otherwise the state moves to
        // WAIT and the accumulated bytes are saved or parsed in the transition callback. CCCDs are
        // therefore disabled and the token released before listeners hear of success. The capture
        // time is taken first, so analytics info carries the time the block ended.
        final long current = TimeCorrectInfo.getInstance().currentTimeMillis();


        // エアログラフィによる自動書き込みを行った場合、通知する
        if (mResultInfo != null) {
            // Any pending write-result info is closed as successful before the bytes are examined.
            // A laptime record that later proves invalid still leaves it marked successful.
            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
            mResultInfo.finishWriteAirData();
            mResultInfo = null;
        }

        // Transaction 毎に受信したデータを追加 & データを受信
        if (mLastReadData == null) {
            mLastReadData = aData;
        } else if (aData != null) {
            byte[] tmpData = Arrays.copyOf(mLastReadData, mLastReadData.length + aData.length);
            System.arraycopy(aData, 0, tmpData, mLastReadData.length, aData.length);
            mLastReadData = tmpData;
        }

        // 次に取得するDataTypeがあれば、続けて取得
        DataType dt = mDataType;

        // Returning here keeps the state in TRANS. The next block's completion comes back through
        // this method.
        if (dt != null) {
            DataType nextDt = dt.getNextReceiveDataType();
            if (nextDt != null) {
                startNextDataTransfer(nextDt);
                return;
            }
        }

        final byte[] data = mLastReadData;

        // Laptime is not saved here. It first reads the stopwatch setting, and
        // onReadWFSSettingForSTW builds and stores the record.
        if (dt == DataType.LAPTIME) {
            requestReadWFSSettingForSTW();

        } else if (dt == DataType.SPLIT_SINGLE
                || dt == DataType.SPLIT
                || dt == DataType.LAP_SINGLE
                || dt == DataType.LAP
                || dt == DataType.SPLIT_QW5641) {

            final WatchDataType wdt = getNotifyDataType(dt);
            // Captured before the transition because the WAIT cleanup nulls mWatchDataName. It is
            // used when the save call returns null, as it does for category-0x00 types, whose save
            // runs before the end write.
            final String beforeSaveWatchDataName = mWatchDataName;

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (watchDataName == null) {
                        watchDataName = beforeSaveWatchDataName;
                    }
                    if (wdt == WatchDataType.SPLIT
                            || wdt == WatchDataType.SPLIT_SINGLE
                            || wdt == WatchDataType.LAP_SINGLE
                            || dt == DataType.LAP
                            || dt == DataType.SPLIT_QW5641) {

                        notifyOnFinishSplit(watchDataName);
                    }
                }
            });

        } else if (dt == DataType.EXERCISE
        || dt == DataType.EXERCISE_QW5594
        || dt == DataType.EXERCISE_QW3475
        || dt == DataType.EXERCISE_QW5602
        || dt == DataType.EXERCISE_QW5641
        || dt == DataType.EXERCISE_QW3552
        || dt == DataType.LIFELOG_QW5736) {

            // These types have category 0x11, so the save call below returns null, and the
            // callback receives whatever name that yields.
            final WatchDataType wdt = getNotifyDataType(dt);

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.EXERCISE
                            || wdt == WatchDataType.EXERCISE_QW5594
                            || wdt == WatchDataType.EXERCISE_QW3475
                            || wdt == WatchDataType.EXERCISE_QW5602
                            || wdt == WatchDataType.EXERCISE_QW5641
                            || wdt == WatchDataType.EXERCISE_QW3552
                            || wdt == WatchDataType.LIFELOG_QW5736) {
                        notifyOnFinishExercise(watchDataName);
                    }
                }
            });

        } else if (dt == DataType.ALTITUDE) {
            // Category 0x19 is saved here, after the return to WAIT, so the callback gets the file
            // name.
            final WatchDataType wdt = getNotifyDataType(dt);

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.ALTITUDE) {
                        notifyOnFinishAltitude(watchDataName);
                    }
                }
            });
        } else if (dt == DataType.DIVE) {
            final WatchDataType wdt = getNotifyDataType(dt);

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.DIVE) {
                        notifyOnFinishDive(watchDataName);
                    }
                }
            });

        } else if (dt == DataType.FISH || dt == DataType.FISH_SAVE) {
            final WatchDataType wdt = getNotifyDataType(dt);

            // FISHについては、Write End Transaction 0x04を2回実行する。
            // 一回目はデータの交換用で、2回目は保存済みデータ数の取得用。
            // このため、State.WAIT移行前のデータを通知し、同時に取得失敗のデータも出力されてしまうため、
            // State.WAIT移行後にデータを保存＆通知する。
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.FISH) {
                        notifyOnFinishFish(watchDataName);
                    }
                }
            });
        } else if (dt == DataType.OPERATION_LOG) {
            final WatchDataType wdt = getNotifyDataType(dt);

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.OPERATION_LOG) {
                        notifyOnFinishOperationLog(watchDataName);
                    }
                }
            });
        } else if (dt == DataType.DIVE_V2) {
            final WatchDataType wdt = getNotifyDataType(dt);

            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    String watchDataName = saveAndNotifyForGattClientService(dt, false, data);
                    if (wdt == WatchDataType.DIVE_V2) {
                        notifyOnFinishDiveV2(watchDataName);
                    }
                }
            });

        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_1) {
            // Analytics blocks are not written to a file or the database here. Each version
            // constant builds its own info class from the capture time and the accumulated bytes.
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer1(current, data));
                }
            });
        }  else if (dt == DataType.GOOGLE_ANALYTICS_VER_2) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer2(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_3) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer3(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_4) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer4(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_5) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer5(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer5HasWatchStatusData(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_6) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer6(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_7) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer7(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_8) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer8(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_9) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer9(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_10) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer10(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_11) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer11(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_12) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer12(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_13) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer13(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_14) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer14(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_15) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer15(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_16) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer16(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_17) {
            changeState(State.WAIT, new Runnable() {
            @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer17(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_18) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer18(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_19) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer19(current, data));
                }
            });
        } else if (dt == DataType.GOOGLE_ANALYTICS_VER_20) {
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfoVer20(current, data));
                }
            });
        } else {
            // Any type not matched above ends the transfer through failAndChangeState.
            failAndChangeState();
        }
    }

    /**
     * {@link #requestReadWFSSettingForSTW()}にて受信した、ストップウォッチの単位を受け取る.<br/>
     *
     * @param aLength
     */
    private void onReadWFSSettingForSTW(final int aLength) {
        // Ignores the result unless a laptime transfer is still current, so a late read after a
        // failure does nothing. The read value becomes the record's length, and the unit comes
        // from preferences rather than from the watch.
        if (mDataType == DataType.LAPTIME) {
            if (mLastReadData == null) {
                failAndChangeState();
                return;
            }

            // A record whose isInvalid() is true fails the transfer before anything is saved.
            final LaptimeInfo data = new LaptimeInfo(mDeviceType, mLastReadData, true);
            if (data.isInvalid()) {
                failAndChangeState();
                return;
            }
            data.setLength(aLength);
            data.setLengthUnit(CasioLibPrefs.getStopwatchUnit(mGattClientService));

            // 取得したデータの永続化
            changeState(State.WAIT, new Runnable() {
                @Override
                public void run() {
                    CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
                    boolean dbSaved = dbHelper.insertLaptimeInfo(data);
                    notifyOnFinishForLaptime(data, dbSaved);
                }
            });
        }
    }

    private void requestWriteEnabledCCCD(final boolean aEnable, final Runnable aCallback) {
        // For watch-reported types the notifications change in two steps: the data-request CCCD
        // first, then, from its result, the convoy CCCD. Fixed-size types write only the convoy
        // CCCD. aCallback runs on the convoy CCCD result, if the timeout has not fired first.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer requestWriteEnabledCCCD enable=" + aEnable);

        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        final DataType dataType = mDataType;
        // With no current type there is no choice of CCCDs, so it returns without running
        // aCallback.
        if (dataType == null) {
            Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiver requestWriteEnabledCCCD() dataType is null. enable=" + aEnable);
            return;
        }

        // Timeout handler on the service looper. Message 1 is queued for REQUEST_TIMEOUT and
        // removed by the convoy CCCD result; if it fires first, the transfer fails.
        final Handler handler = new Handler(mServiceHandler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDataRequestSPCcc(final int aStatus) {
                // When enabling fails at the first CCCD, the listener is removed here. The convoy
                // CCCD will not be written, so onWriteConvoyCcc would never remove it.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aEnable) {
                    service.removeListener(this);
                }
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While disabling, the chain moves on to the convoy CCCD even after a
                        // failed first write.
                        if (aStatus == BluetoothGatt.GATT_SUCCESS || !aEnable) {
                            service.writeEnabledCasioConvoyNotification(aEnable);
                        } else {
                            failAndChangeState();
                        }
                    }
                });
            }
            @Override
            public void onWriteConvoyCcc(final int aStatus) {
                service.removeListener(this);

                // hasMessages shows whether this result arrived before the timeout. Only then is
                // its outcome acted on.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);

                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // While disabling, aCallback runs whatever the status, so the WAIT
                            // cleanup follows any result.
                            if (aStatus == BluetoothGatt.GATT_SUCCESS || !aEnable) {
                                if (aCallback != null) {
                                    aCallback.run();
                                }
                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        });

        // DataRequest IndicationのCCC書き込み
        if (dataType.isUseRemoteDrsp()) {
            // The first write chosen here decides which callback continues the chain:
            // onWriteDataRequestSPCcc for watch-reported types, onWriteConvoyCcc directly for
            // fixed-size ones.
            if (dataType.isUseRemoteDrspNotification()) {
                service.writeEnabledCasioDataRequestSPNotification(aEnable);
            } else {
                service.writeEnabledCasioDataRequestSPIndication(aEnable);
            }
        } else {
            service.writeEnabledCasioConvoyNotification(aEnable);
        }
    }

    private void requestWriteWFSDataRequestSP(byte aCommands) {
        // Writes a data-request command for the current category, with a REQUEST_TIMEOUT limit.
        // This class uses 0x00 to start, 0x03 to abort and 0x04 to end. On success the command is
        // fed to processDataRequestCommand locally, unless the type leaves it to the watch's
        // reply; a failed write fails the transfer.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer requestWriteWFSDataRequestSP commands=" + aCommands);
        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        final DataType dataType = mDataType;
        if (dataType == null) {
            Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiver requestWriteWFSDataRequestSP() dataType is null. commands=" + aCommands);
            return;
        }

        // This timeout runs on the main looper, unlike the CCCD one, and its only action is
        // failAndChangeState.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // Captured now, so local processing uses the size of the type that was current at write
        // time. For watch-reported types it is 0.
        final int length = dataType.getDataSize();

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDataRequestSP(final int aStatus) {
                service.removeListener(this);

                if (handler.hasMessages(1)) {
                    // The timeout message is removed before posting, so a timeout cannot also fail
                    // the transfer once the result is in.
                    handler.removeMessages(1);
                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                final DataType currentDataType = mDataType;
                                // The type is read again at result time. If the cleanup has
                                // already nulled it, the result is dropped.
                                if (currentDataType != null && !currentDataType.receiveRemoteDrspIndCommand(aCommands)) {
                                    mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length, -1);
                                }
                            } else {
                                // 書き込みに失敗した場合
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        });

        // Only the start command of a category-0x32 type carries length and unit. Abort and end
        // use the plain form with the type's size.
        if (dataType.isSendLengthAndUnitForStartTransaction() && aCommands == (byte) 0x00) {
            service.writeCasioDataRequestSPWithLengthUnit(aCommands, dataType.getDataRequestSPCategory(), mLengthForStartTransaction, mUnitForStartTransaction);
        } else {
            service.writeCasioDataRequestSP(aCommands, dataType.getDataRequestSPCategory(), length);
        }
    }

    /**
     * ストップウォッチの時間の単位を読み出す。<br/>
     * 結果は{@link #onReadWFSSettingForSTW(int)}で処理する。
     */
    private void requestReadWFSSettingForSTW() {
        // Uses the same timeout and one-shot listener pattern as the data-request write. The
        // read's integer value goes to onReadWFSSettingForSTW, and a failed status or a timeout
        // fails the laptime transfer.
        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer start requestReadWFSSettingForSTW");

        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
            failAndChangeState();
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    failAndChangeState();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTW(final int aStatus, final int aValue, byte[] aData) {
                // aDataの内容は、ストップウォッチの情報ではないので無視

                service.removeListener(this);

                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);

                    mServiceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                onReadWFSSettingForSTW(aValue);
                            } else {
                                failAndChangeState();
                            }
                        }
                    });
                }
            }
        });
        service.readCasioSettingForSTW();
    }

    /**
     * CasioWatchFeaturesの機能に対するリスナ
     */
    private final class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Buffer for the block in progress, sized by command 0x00, or by the first fragment for
         * size-prefixed types. It is null between blocks, so fragments arriving then are logged
         * and dropped.
         */
        private byte[] mData = null;

        /**
         * Count of bytes received so far. It keeps growing past the buffer on overflow, so the
         * completion checks fail rather than match.
         */
        private int mDataIndex = 0;

        /**
         * Set when the watch sends the cancel value. Fragments are then ignored until the next
         * 0x00, 0x03 or 0x04 handling resets it.
         */
        private boolean mIsCanceled = false;

        /**
         * Handles watch-side data-request updates, only during TRANS and only for watch-reported
         * types, so fixed-size types ignore them. The unit value is logged but plays no part in
         * processing.
         */
        @Override
        public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer onChangedDataRequestSP() commands=" + CasioLibUtil.toHexString(aCommands)
                            + ", categories=" + CasioLibUtil.toHexString(aCategories) + ", length=" + aLength + ", unit=" + aUnit);

                    final DataType dataType = mDataType;
                    if (mState == State.TRANS && dataType != null && dataType.isUseRemoteDrsp()) {
                        processDataRequestCommand(aCommands, aLength, aUnit);
                    }
                }
            });
        }

        /**
         * Receives data fragments. All handling is posted to the service handler, so it is ordered
         * with data-request processing, and fragments outside TRANS are ignored.
         */
        @Override
        public void onChangedConvoy(final byte[] aValue) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == State.TRANS) {
                        // The cancel test runs on the raw bytes before addData. Any two-byte
                        // fragment equal to 0x03 0x00 is therefore treated as a cancel and never
                        // stored.
                        if (isCanceled(aValue)) {
                            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer receive canceled. value=" + CasioLibUtil.toHexString(aValue));
                            // Abort is written at most once per block, and not at all when the
                            // block is already complete.
                            if (!isFinished() && !mIsCanceled) {
                                mIsCanceled = true;
                                requestWriteWFSDataRequestSP((byte) 0x03);
                            }
                            cancelTimeoutTask();

                        } else if (!mIsCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer add data. size=" + (aValue == null ? 0 : aValue.length));
                            addData(aValue);

                            DataType dataType = mDataType;
                            // Timeout延長対象のDataTypeは、受信するたびにTimeoutを再セットする。
                            if (dataType != null) {
                                if (isFinished()) {
                                    cancelTimeoutTask();

                                    // Fixed-size types, and watch-reported types on devices that
                                    // use all features, save and write end command 0x04
                                    // themselves. Otherwise the block waits for a 0x04
                                    // data-request update.
                                    if (!dataType.isUseRemoteDrsp() || mDeviceType.isUseAllFeatures()) {
                                        // リモートFeatureを使用しないDataTypeの場合、特殊対応
                                        requestWriteEndTransaction();
                                    }
                                } else if (dataType.isExtendTimeout()) {
                                    resetTimeoutTask();
                                }
                            }
                        }
                    }
                }
            });
        }

        private boolean isCanceled(byte[] aValue) {
            return aValue != null && aValue.length == 2 && aValue[0] == (byte) 0x03 && aValue[1] == (byte) 0x00;
        }

        /**
         * A block is complete when the count equals the buffer length or the alternate size.
         * Example: the version-2 analytics buffer is 242 bytes, so a count of 241 or 242 finishes
         * it, while 243 after an overflow finishes nothing.
         */
        private boolean isFinished() {
            final DataType dataType = mDataType;

            if (dataType == null || mData == null) {
                return false;
            }

            return (mData.length == mDataIndex) || (dataType.getAllowDataSize() == mDataIndex);
        }

        /**
         * Saves before the end write only for categories 0x00, 0x11 and 0x32, as
         * saveAndNotifyForGattClientService decides, and it passes the buffer itself rather than
         * mLastReadData. The 0x04 write is sent in every case.
         */
        private void requestWriteEndTransaction() {
            DataType dataType = mDataType;
            if (dataType != null) {
                saveAndNotifyForGattClientService(dataType, true, mData);
            } else {
                Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer.RemoteWatchFeatureServiceListener.requestWriteEndTransaction()"
                        + " mDataType=" + mDataType);
            }

            requestWriteWFSDataRequestSP((byte) 0x04);
        }

        /**
         * Applies a data-request command to the buffer, whether it came from the watch's update or
         * from a successful local write. 0x00 resets and allocates, 0x04 checks the count and
         * hands the buffer to finishDataTrans, and 0x03 fails the transfer. Both 0x04 and 0x03
         * then clear the buffer, and other commands or a null type are ignored.
         */
        public void processDataRequestCommand(byte aCommands, int aLength, int aUnit) {
            DataType dataType = mDataType;
            if (dataType != null) {
                if (aCommands == (byte) 0x00) {
                    // 初期化
                    mDataIndex = 0;
                    // Clearing the cancel flag here lets a restarted block accept fragments again.
                    mIsCanceled = false;

                    if (dataType.isUseDataSizeOnReceiveData()) {
                        // データごとにデータ長のオフセットを含むため、データを特定のサイズで確保できない。
                        mData = new byte[0];
                    } else {
                        // Example: a watch-reported type with aLength 120 and no alternate size
                        // gets max(120, -1) = 120 bytes. For fixed-size types, aLength is the
                        // type's own size.
                        mData = new byte[Math.max(aLength, dataType.getAllowDataSize())];
                        if (mData.length == 0) {
                            Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer end data transfer, because data length is 0.");
                            requestWriteEndTransaction();
                            return;
                        }
                    }
                } else if (aCommands == (byte) 0x04) {

                    // A 0x04 with no preceding 0x00 finds no buffer and fails. The buffer is
                    // cleared after every 0x04, and this runs before any chained type's 0x00 is
                    // processed, since that arrives as a later task on the same handler.
                    if (mData == null) {
                        Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer No Data!!!");
                        failAndChangeState();

                    } else if (!(mData.length == mDataIndex) && !(dataType.getAllowDataSize() == mDataIndex)) {
                        Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Data size dose not match!!!"
                                + " Expect data size " + mData.length + ", but it's " + mDataIndex + ".");
                        failAndChangeState();

                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer finish data transfer. size=" + mData.length);

                        // for debug.
                        log(mData);

                        // 終了
                        finishDataTrans(mData);
                    }

                    // 初期化
                    mData = null;
                    mDataIndex = 0;
                    mIsCanceled = false;

                } else if (aCommands == (byte) 0x03) {
                    Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Abort transaction!!!");

                    // エアログラフィ用：中断のため、WriteResultを通知
                    if (mResultInfo != null) {
                        // Records the abort on any pending write-result info before failing, so
                        // notifyOnFinishForFailed closes it as aborted.
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                    }

                    failAndChangeState();

                    // 初期化
                    mData = null;
                    mDataIndex = 0;
                    mIsCanceled = false;

                }
            }
        }

        /**
         * Copies a fragment at mDataIndex. For the size-prefixed type it first inverts every byte
         * in place, modifying the caller's array. On the first fragment it replaces the empty
         * buffer with one sized from the two little-endian header bytes plus 2, keeping the header
         * in the data. Example: an inverted header of 0x10 0x01 gives 0x0110 = 272, so the buffer
         * is 274 bytes.
         */
        private void addData(byte[] aValue) {
            DataType dataType = mDataType;

            if (dataType != null
                    && dataType.isUseDataSizeOnReceiveData()) {
                // 0x29 は 0xFFFF - 0xFFD6 で計算したもの
                // リトルエンディアンなので、0x0029なので、データサイズは41byte

                // 裏返し
                for (int i = 0, size = aValue.length; i < size; i++) {
                    aValue[i] = (byte) ~aValue[i];
                }

                if (mData != null && mData.length == 0) {
                    if ((aValue.length < 2)) {
                        Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Invalid receive data on UseDataSizeOnReceiveData!!!"
                                + " data=" + CasioLibUtil.toHexString(aValue));

                    } else {
                        // 先頭2byteのサイズ + ヘッダ分で確保
                        int offset = (aValue[0] & 0xFF) | ((aValue[1] & 0xFF) << 8);
                        offset += 2; // header
                        mData = new byte[offset];
                    }
                }
            }

            if (mData == null) {
                Log.w(Log.Tag.BLUETOOTH, "Not Start Transaction!!!");

            } else if (mDataIndex + aValue.length > mData.length) {
                // Overflow example: with a 20-byte buffer holding 16 bytes, an 8-byte fragment
                // makes 24. Nothing is copied and the count becomes 24, which later fails the 0x04
                // size check unless it equals the alternate size.
                Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Out of Data!!! Expect data size " + mData.length + ", but it's " + (mDataIndex + aValue.length) + ".");
                // インデックスだけ更新
                mDataIndex += aValue.length;

            } else {
                System.arraycopy(aValue, 0, mData, mDataIndex, aValue.length);
                // インデックスの更新
                mDataIndex += aValue.length;
            }
        }

        /**
         * Formats the block as space-separated two-digit lowercase hex. For example, bytes 10 and
         * 255 give DATA [0a ff].
         */
        private void log(byte[] aData) {
            StringBuilder sb = new StringBuilder();
            sb.append("DATA [");
            boolean firstFlg = true;
            for (byte data : aData) {
                if (firstFlg == false) {
                    sb.append(" ");
                }
                int i = data & 0xFF;
                if (i < 0x10) {
                    sb.append(0);
                }
                sb.append(Integer.toHexString(i));
                firstFlg = false;
            }
            sb.append("]");

            Log.d(Tag.OTHER, sb.toString());
        }
    }
}

package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for Air Data BLE Configuration.<br>
 * 
 * BLE ConfigurationにおけるAir Data用のクラスです。<br>
 */
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;
    /**
     * Used only on a successful version read, to refresh the watch info held by the service.
     */
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final WatchInfo mWatchInfo;

    /** Kind of log output */
    private enum LogKind {
        /**
         * Selects the log level used by logAirUpdate.
         */
        DEBUG,
        WARNING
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

    private interface IOnLoadConditionDataCallback {
        void onLoad(final ConditionDataInfo conditionDataInfo);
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
    }
}

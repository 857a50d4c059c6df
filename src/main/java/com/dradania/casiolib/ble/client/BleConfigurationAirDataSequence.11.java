package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.concurrent.TimeUnit;

/*
 * Drives the sequence of reading and writing watch air data.
 * readWatchSetting() starts reading the watch settings; its message handler steps through
 * each read request in order.
 */
public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;

    private enum LogKind {
        DEBUG,
        WARNING
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    private final WatchInfo mWatchInfo;

    private final CasioLibUtil.DeviceType mDeviceType;

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private final WatchDataSequenceResultInfo mResultInfo;

    private final int mKindsOfConnection;

    private void readWatchSetting(final IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting()");

        // Category 12 matches the second argument of both requestWriteDataRequestSP calls in this
        // method.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);

        // The device flags are read once, so every count limit stays fixed for the whole sequence.
        final boolean isUseWT5City = mDeviceType.isUseWT5City();
        final boolean isUseWT2City = mDeviceType.isUseWT2City();
        final boolean isUseCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();

        // Each call builds a new handler, so all counters and mClose start at zero or false for
        // every run. The handler must be assigned before the first request at the end of this
        // method, so that the replies arrive here.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private boolean mReadCityNameThreeLetterCode = false;
            private int mReadCityNameThreeLetterCodeCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message aMessage) {
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
                // Once 9 or 999 has been handled, every later message is dropped. This stops the
                // sequence from running twice.
                if (mClose) {
                    return;
                }
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstWatchStateCount=" + mReadDstWatchStateCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstSettingCount=" + mReadDstSettingCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameCount=" + mReadCityNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameThreeLetterCodeCount=" + mReadCityNameThreeLetterCodeCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadLocationAndRadioInformationCount=" + mReadLocationAndRadioInformationCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTimerNameCount=" + mReadTimerNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTideDataCount=" + mReadTideDataCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadReminderNameCount=" + mReadReminderNameCount);
                logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadSettingForReminderCount=" + mReadSettingForReminderCount);

                switch (aMessage.what) {
                    case 30:
                        // 必要な回数だけ DST の状態を読み込んだら DST 設定を読み込む
                        mReadDstWatchStateCount++;
                        // Counts DST watch-state replies. The first read comes from message 7. WT5
                        // devices read 3 times and WT2 devices 2 times, and all others once. WT5
                        // is checked first, so a device with both flags reads 3 times.
                        if (isUseWT5City && mReadDstWatchStateCount < 3) {
                            requestReadDstWatchState();
                            return;
                        } else if (isUseWT2City && mReadDstWatchStateCount < 2) {
                            requestReadDstWatchState();
                            return;
                        } else {
                            requestReadDstSetting();
                            return;
                        }

                    case 32:
                        // 全てのサマータイム設定を読み込んだら都市を読み込むようにする
                        mReadDstSettingCount++;
                        // Read count N is at least 2, 3 for WT2 and 6 for WT5, with the larger
                        // applying when both are set. The first read is requested from case 30, so
                        // exactly N reads are made before moving on.
                        if (mReadDstSettingCount >= 2 && (!isUseWT5City || mReadDstSettingCount >= 6) && (!isUseWT2City || mReadDstSettingCount >= 3)) {
                            requestReadCityName((byte) 0);
                            return;
                        } else {
                            requestReadDstSetting();
                            return;
                        }

                    // City-name and three-letter-code reads both reply with 34.
                    // mReadCityNameThreeLetterCode marks which phase a reply belongs to; once set,
                    // it stays set for this handler.
                    case 34:
                        // 全ての都市名と 3文字都市名を読み込んだら位置・電波情報を読み込むようにする
                        if (!mReadCityNameThreeLetterCode) {
                            mReadCityNameCount++;

                            // Indices follow the reply count, so the reads are index 0 (from case
                            // 32) up to N-1. For WT5 that is indices 0 to 5.
                            if (mReadCityNameCount >= 2 && (!isUseWT5City || mReadCityNameCount >= 6) && (!isUseWT2City || mReadCityNameCount >= 3)) {
                                if (isUseCityNameThreeLetterCode) {
                                    mReadCityNameThreeLetterCode = true;
                                    // Three-letter codes use indices offset by 6. For WT5 that is
                                    // 6 to 11, and by default 6 and 7.
                                    requestReadCityName((byte) 6);
                                } else {
                                    requestReadLocationAndRadioInformation((byte) 0);
                                }
                            } else {
                                requestReadCityName((byte) mReadCityNameCount);
                            }

                            return;
                        } else {
                            mReadCityNameThreeLetterCodeCount++;

                            if (mReadCityNameThreeLetterCodeCount >= 2 && (!isUseWT5City || mReadCityNameThreeLetterCodeCount >= 6) && (!isUseWT2City || mReadCityNameThreeLetterCodeCount >= 3)) {
                                requestReadLocationAndRadioInformation((byte) 0);
                            } else {
                                requestReadCityName((byte) (mReadCityNameThreeLetterCodeCount + 6));
                            }

                            return;
                        }

                    case 36:
                        // 全ての位置・電波情報を読み込んだら basic 設定を読み込むようにする
                        mReadLocationAndRadioInformationCount++;

                        // Same N rule as the city names. Indices run from 0 (requested by case 34)
                        // to N-1.
                        if (mReadLocationAndRadioInformationCount >= 2 && (!isUseWT5City || mReadLocationAndRadioInformationCount >= 6) && (!isUseWT2City || mReadLocationAndRadioInformationCount >= 3)) {
                            requestReadSettingForBasic();
                        } else {
                            requestReadLocationAndRadioInformation((byte) mReadLocationAndRadioInformationCount);
                        }

                        return;

                    case 38:
                        requestReadSettingForSensor();
                        return;

                    case 40:
                        requestReadSettingForALM();
                        return;

                    case 42:
                        requestReadSettingForTMR();
                        return;

                    case 44:
                        requestReadSettingForSTWTargetTime();
                        return;

                    case 46:
                        requestReadSettingForProgramTMR();
                        return;

                    case 48:
                        requestReadTimerName((byte) 1);
                        return;

                    case 50:
                        // 全てのタイマー名を読んでから Exercise 設定を読み込むようにする
                        mReadTimerNameCount++;

                        // The first read, index 1, comes from case 48. After k replies index k+1
                        // is read, so indices 1 to 5 are read, five reads in all.
                        if (mReadTimerNameCount < 5) {
                            requestReadTimerName((byte) (mReadTimerNameCount + 1));
                        } else {
                            requestReadSettingForExercise();
                        }

                        return;

                    case 52:
                        requestReadTideData((byte) 2);
                        return;

                    case 54:
                        // 潮汐データは 4種類読むようにする
                        mReadTideDataCount++;

                        // Starts at index 2 from case 52 and reads indices 2 to 5, four reads.
                        if (mReadTideDataCount < 4) {
                            requestReadTideData((byte) (mReadTideDataCount + 2));
                        } else {
                            requestReadReminderName((byte) 1);
                        }

                        return;

                    case 56:
                        // 全てのリマインダー名を読んでから リマインダー設定を読み込むようにする
                        mReadReminderNameCount++;

                        // Reads indices 1 to 5, with the first requested by case 56's predecessor
                        // (case 54).
                        if (mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                        } else {
                            requestReadSettingForReminder((byte) 1);
                        }

                        return;

                    case 58:
                        // 全てのリマインダー設定を読んでから Run モードの画面設定を読み込むようにする
                        mReadSettingForReminderCount++;

                        // Reads indices 1 to 5 before moving on.
                        if (mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                        } else {
                            requestReadSettingForRunModeFace();
                        }

                        return;

                    case 60:
                        requestReadSettingForCustomAlert();
                        return;

                    case 62:
                        requestReadSettingForRunMeasurement();
                        return;

                    case 64:
                        requestReadSettingForHeartRateMonitor();
                        return;

                    case 66:
                        requestReadSettingForNotificationMethod();
                        return;

                    case 68:
                        requestReadNotificationManager();
                        return;

                    case 70:
                        requestReadSettingForTargetValue();
                        return;

                    case 72:
                        requestReadSettingForUserProfile();
                        return;

                    case 74:
                        requestReadSettingForMarkingNaviPoint();
                        return;

                    case 76:
                        requestReadSettingForModeCustomize();
                        return;

                    case 78:
                        requestReadSettingForModeCustomize3();
                        return;

                    // This code is out of numeric order but sits in the same chain. It requests
                    // ModeCustomize2.
                    case 117:
                        requestReadSettingForModeCustomize2();
                        return;

                    case 80:
                        // 1時間後までの write 不可を設定
                        mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                        mWatchInfo.getRemoteValueCache().dump();
                        final long timeWritingLimitMillis = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, timeWritingLimitMillis);
                        mGattClientService.saveWatchInfo(mWatchInfo);
                        mGattClientService.updateWatchInfoConnectedTime(mWatchInfo, mKindsOfConnection);

                        // Sent only after the watch info is saved. It uses the same category value
                        // 12 as the opening request and the listener target.
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        return;

                    case 7:
                        requestReadDstWatchState();
                        return;

                    case 9:
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        mConnectWatchClient.setNextDisconnectedIsUpdateWatchSoft();
                        break;

                    case 999:
                        mClose = true;
                        // This is the only path that calls aCallback. Success (message 9) reports
                        // through mResultInfo instead.
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                }
            }
        };
        // This opening write starts the chain that message 7 continues. It is sent after
        // mCurrentHandler is set.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    /**
     * volatile makes a newly assigned handler or looper visible to other threads without locking.
     */
    private volatile Handler mCurrentHandler = null;
    private volatile Looper mHandlerThreadLooper;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
}

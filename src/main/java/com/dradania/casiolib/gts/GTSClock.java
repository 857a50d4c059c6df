/*
 * Keeps a shared time-correction record (TimeCorrectInfo) up to date while global time sync is on,
 * and tells the Bluetooth service when an update finishes or the time zone changes. Timer alarms,
 * system broadcasts, cellular callbacks and cell-info callbacks are each turned into a command
 * intent for GattClientService, which hands it back to onCommand. onCommand decides from the watch
 * connection state whether to run an update now or hold it back. At most one update runs at a
 * time, guarded by isProcessingUpdateTimeCorrectInfo. Its listener clears the guard, sends time
 * zone notices and reports success through notifyOnGtsUpdated. setGlobalTimeSyncEnabled and
 * terminate register and release every receiver, callback and alarm in a fixed order.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GTSClock implements IOnConnectionStateChangeListener {

    public static final String ACTION_DEVICE_TIMEZONE_CHANGED = "com.dradania.casiolib.action.DEVICE_TIMEZONE_CHANGED";

    private static final String ACTION_CELLULAR_AVAILABLE = "com.dradania.casiolib.action.ACTION_CELLULAR_AVAILABLE";
    private static final String ACTION_CELLULAR_LOST = "com.dradania.casiolib.action.ACTION_CELLULAR_LOST";
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO = "com.dradania.casiolib.action.UPDATE_TIME_CORRECT_INFO";
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED = "com.dradania.casiolib.action.TIMEZONE_CHANGED_WHILE_CONNECTED";
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    public static final String EXTRA_TIMEZONE_AFTER = "timezone_after";
    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";

    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * Bounds in seconds of the randomized interval timer; getNtpInterval picks a value between
     * them, both ends included.
     */
    private static final int NtpInterval_MIN = 1801;

    private static final int NtpInterval_MAX = 2700;

    // 更新理由(トレース用)
    public enum UpdateReason {
        /**
         * Each constant carries a short label written into the flow log and the debug log, such as
         * "Update (Timer) finished."; convertUpdateReasonToString gives the separate numeric
         * codes.
         */
        INITIALIZE("Init"),
        DEMO_MODE("DemoMode"),
        INTERVAL_TIMER("Timer"),
        NETWORK_OPERATOR_CHANGED("Operator"),
        AIRPLANE_MODE_OFF("Airplane"),
        INSIDE_SERVICE_AREA_DETECTED("Inside"),
        DEVICE_TIME_CHANGED("TimeChange"),
        DEVICE_TIMEZONE_CHANGED("Timezone");

        private final String mUpdateReason;

        UpdateReason(String aReason) {
            mUpdateReason = aReason;
        }

        public String getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * 時刻補正情報の更新が完了した後の処理.
     */
    private class UpdateTimeCorrectInfoOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {

        /**
         * Listener for every update reason except a time zone change: it clears the in-progress
         * flag, reports an unknown or changed time zone and logs the outcome. It then signals
         * completion, passing true when the update loaded and false when it was skipped.
         */
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
        }

        /**
         * DST情報 の更新が完了したタイミングで呼び出される.
         *
         * @param aResult 結果情報
         */
        @Override
        public void onLoad(Result aResult) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");
            // Clearing the guard here is what lets the next updateTimeCorrectInfo call start a new
            // update; until it runs, later requests are skipped.
            isProcessingUpdateTimeCorrectInfo = false;
            // タイムゾーンが異常かチェック
            if (aResult.isUnknownTimeZone()) {
                // 異常なら通知
                notifyUnknownTimezone();
            } else {
                // タイムゾーンが変更されたかチェック
                if (aResult.isTimezoneChanged()) {
                    // 通知
                    notifyTimezoneChanged(null, TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());
                }
            }

            // The finish line and the "----------" separator close the block that
            // updateTimeCorrectInfo opened with "Update (...) Started."
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            // 更新が完了したらイベントを通知
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            // updateTimeCorrectInfo calls this when another update is still running, so the
            // in-progress flag stays set for that earlier update.
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }

        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * タイムゾーン変更時のDST情報 の更新が完了した後の処理.
     */
    private class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {

        /**
         * Listener for an update caused by a device time zone change; it keeps the before and
         * after IDs and the auto-zone setting that onDeviceTimezoneChanged saw.
         */
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent, UpdateReason aUpdateReason,
                                                                    boolean aIsAutoTimeZone, String aTimezoneBefore, String aTimezoneAfter
        ) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
            mTimezoneAuto = aIsAutoTimeZone;
            mTimezoneBefore = aTimezoneBefore;
            mTimezoneAfter = aTimezoneAfter;
        }

        /**
         * DST情報 の更新が完了したタイミングで呼び出される.
         *
         * @param aResult 結果情報
         */
        @Override
        public void onLoad(Result aResult) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");
            // The in-progress guard is cleared first, so a request sent by one of the notices
            // below is not skipped.
            isProcessingUpdateTimeCorrectInfo = false;

            // DST情報の更新に失敗した場合は、変更後のタイムゾーンIDをそのまま使う.
            boolean isTzDSTUpdateFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
            CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            // With a failed DST update or no city, the ID from the broadcast is kept: after
            // "Asia/Tokyo", a failed update still yields "Asia/Tokyo" even if the city holds
            // another ID.
            String timezoneAfter = (isTzDSTUpdateFailed || cityInfo == null) ? mTimezoneAfter : cityInfo.getTimeZoneId();

            if (aResult.isUnknownTimeZone()) {
                // タイムゾーンが異常かチェック
                notifyUnknownTimezone();
            } else {
                // タイムゾーンが変更されたかチェック
                if (aResult.isTimezoneChanged()) {
                    // 通知
                    GTSClock.this.mTimezoneAuto = mTimezoneAuto;
                    // The outer auto-zone flag is copied only when the zone really changed; an
                    // unchanged or unknown result leaves the earlier value in place.
                    notifyTimezoneChanged(mTimezoneBefore, timezoneAfter);
                }
            }

            // Recorded whatever the result, so the next time zone change reports this ID as its
            // "before" value.
            mTimezone = timezoneAfter;

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            // 更新が完了したらイベントを通知
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            notifyOnGtsUpdated(false);
        }

        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Does the actual update work; it is built once in the constructor and closed only by
     * terminate.
     */
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;

    private boolean mGlobalTimeSyncTestEnabled;

    /**
     * Cached auto time zone setting, read in resume; TimezoneChangedReceiver falls back to it when
     * the system setting cannot be read.
     */
    private boolean mTimezoneAuto = true;

    /**
     * True from the start of updateTimeCorrectInfo until a listener's onLoad runs or suspend
     * resets it.
     */
    private boolean isProcessingUpdateTimeCorrectInfo = false;

    private final Random mRandom = new Random();

    /**
     * Battery percent from 0 to 100, or -1 when unknown; the charging field below is 1, 0, or -1
     * when unknown.
     */
    private int mBatteryLevel;
    private int mIsBatteryCharging;

    /**
     * Setting up the service, telephony manager and updater does not start any work; nothing is
     * registered until setGlobalTimeSyncEnabled(true).
     */
    public GTSClock(GattClientService aService) {

        TimeCorrectInfo.getInstance().addFlowLog("Constructor");

        mGattClientService = aService;
        mTelephonyManager = (TelephonyManager) mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);

        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(aService);

        // Seeding with the current time gives the interval timer a different random sequence on
        // each start.
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * IOnConnectionStateChangeListener
     */
    @Override
    public void onConnectionStateChange(final IOnConnectionStateChangeListener.ConnectionStateChangeArgs aArgs) {
        // The flag pairs with onCommand: a time zone change seen while a watch is linked marks
        // that device, and on disconnect the change is replayed.
        Log.d(Log.Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState=" + aArgs.mConnectionState.name());
        switch (aArgs.mConnectionState) {
            case DISCONNECTED: {
                // Only a device flagged since its last CONNECTED event triggers the replay
                // broadcast; CONNECTED clears the flag below.
                if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected(aArgs.mDevice)) {
                    reportTimezoneChangedWhileConnected(aArgs.mDevice);
                }
                break;
            }
            case CONNECTED: {
                // 接続時にタイムゾーン変更判定用のフラグを初期化する.
                TimeCorrectInfo.getInstance().resetTimeZoneChangedWhileConnected(aArgs.mDevice);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Bluetooth, air-version, scan and advertise events need no handling here; only connection
     * state matters to time sync.
     */
    @Override
    public void onBluetoothStateChange(int aBluetoothStateChangeType) {
    }

    @Override
    public void onFinishedReadAirVersion(boolean aIsUpdate) {
    }

    @Override
    public void onScanCallBackFailed() {
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
    }

    /**
     * Formats a system time as local time of the stored city, or returns null when there is no
     * city.
     */
    private String getLocalTimeString(long aSystemTime) {
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo == null) {
            return null;
        }
        int timeZone = cityInfo.getTimeZone(null);
        int dstDiff = cityInfo.getDstDiff(null);
        // The city's DST difference is added only when that exact instant falls in summer time.
        if (cityInfo.isSummerTime(aSystemTime, null)) {
            timeZone += dstDiff;
        }
        // The offset is split with /60 and %60, so it is read as minutes: 540 gives "+9:00", and
        // -330 gives -5 and 30, or "-5:30".
        Calendar commonLocalTime = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getCommonTimeZoneGMT(
                String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, timeZone / 60, Math.abs(timeZone % 60))));

        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
        formatter.setCalendar(commonLocalTime);
        return formatter.format(new Date(aSystemTime));
    }

    /**
     * Each comma-separated field goes to its own numbered line: "a,b" logs "1) a" then "2) b".
     */
    private void dumpAccurateTimeLog(String aLogText) {
        final String[] split = aLogText.split(",");
        for (int i = 0; i < split.length; i++) {
            Log.d(Log.Tag.GTS, String.valueOf((i + 1)) + ") " + split[i]);
        }
    }

    /**
     * Strips every comma, so "1,234" becomes "1234" and dumpAccurateTimeLog keeps it as one field.
     */
    private static String trimComma(String str) {
        return str.replace(",", "");
    }

    private static String convertBooleanToString(boolean aFlg) {
        return aFlg ? "1" : "0";
    }

    /**
     * Numeric codes for each reason, "1" for INITIALIZE through "8" for DEVICE_TIMEZONE_CHANGED.
     */
    private static String convertUpdateReasonToString(UpdateReason aReason) {
        switch (aReason) {
            case INITIALIZE:
                return "1";
            case DEMO_MODE:
                return "2";
            case INTERVAL_TIMER:
                return "3";
            case NETWORK_OPERATOR_CHANGED:
                return "4";
            case AIRPLANE_MODE_OFF:
                return "5";
            case INSIDE_SERVICE_AREA_DETECTED:
                return "6";
            case DEVICE_TIME_CHANGED:
                return "7";
            case DEVICE_TIMEZONE_CHANGED:
                return "8";
        }
        return "0";
    }

    /**
     * NaN or infinite values become an empty string; otherwise two decimals with an explicit sign,
     * so 139.767 gives "+139.77".
     */
    private static String convertLngLatToString(double aLngLat) {
        if (Double.isNaN(aLngLat) || Double.isInfinite(aLngLat)) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%+.2f", aLngLat);
    }

    /**
     * Network gives "1", GPS "2", fused "3"; null or any other provider gives "0".
     */
    private static String convertLocationProviderToString(String aProvider) {
        if (LocationManager.NETWORK_PROVIDER.equals(aProvider)) {
            return "1";
        } else if (LocationManager.GPS_PROVIDER.equals(aProvider)) {
            return "2";
        } else if (LocationManager.FUSED_PROVIDER.equals(aProvider)) {
            return "3";
        }
        return "0";
    }

    /**
     * Packs the two results as a two-bit value with GNSS as the high bit: both true gives "3",
     * only GNSS "2", only Wi-Fi "1", neither "0".
     */
    private static String convertResultToString(boolean aGNSSResult, boolean aWiFiResult) {
        if (aGNSSResult) {
            return aWiFiResult ? "3" : "2";
        } else {
            return aWiFiResult ? "1" : "0";
        }
    }

    /**
     * The sign is flipped and the value split into seconds and milliseconds: -1500 becomes offset
     * 1500, giving "+1.500".
     */
    private static String convertOSTimeOffsetToString(long aTzDSTSystemTimeOffset) {
        long offset = aTzDSTSystemTimeOffset * -1;
        long absValue = Math.abs(offset);
        // Any magnitude above 99999999 returns the fixed cap "99999.999".
        if (absValue > 99999999) {
            return "99999.999";
        }
        return String.format(Locale.ENGLISH, "%+d.%03d", offset / 1000, absValue % 1000);
    }

    /**
     * Every GTS command arrives here, with the "action" extra naming its source and the caller's
     * connection state deciding whether an update may run now.
     */
    public void onCommand(Intent aIntent, ConnectWatchClient.ConnectionState aConnectionState) {
        String extraAction = aIntent.getStringExtra("action");
        Log.d(Log.Tag.GTS, "GTSClock.onCommand() extraAction=" + extraAction);

        // True when at least one watch with the part-time-link, always-connect device type is
        // connected. Such a connection does not hold back updates the way other connected watches
        // do.
        boolean isPartTimeLinkAndAlwaysConnect = false;
        for (ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
            if (connectWatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect() &&
                    connectWatchClient.getConnectionState()
                            == ConnectWatchClient.ConnectionState.CONNECTED) {
                isPartTimeLinkAndAlwaysConnect = true;
            }
        }
        // Device time zone changes are always written into TimeCorrectInfo while enabled; only the
        // update itself depends on the connection state.
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(extraAction)) {
            if (mEnabled) {
                // A missing "isAutoTimeZone" extra counts as automatic, which selects the path
                // that also stores the update time.
                boolean auto = aIntent.getBooleanExtra("isAutoTimeZone", true);
                boolean isTimeZoneManually = !auto;
                String newTimezoneId;
                TimeZone timezone;
                // The system broadcast carries the new ID in "time-zone"; without it, the process
                // default zone is used.
                if (aIntent.hasExtra("time-zone")) {
                    newTimezoneId = aIntent.getStringExtra("time-zone");
                    timezone = TimeZone.getTimeZone(newTimezoneId);
                } else {
                    timezone = TimeZone.getDefault();
                    newTimezoneId = timezone.getID();
                }

                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
                TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + isTimeZoneManually);
                TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + isTimeZoneManually);
                TimeCorrectInfo.getInstance().setTimeZoneManually(isTimeZoneManually);

                // A manual change only overwrites the OS zone, while an automatic one also records
                // the update time in the same call.
                if (!auto) {
                    // ユーザによるタイムゾーン変更の場合上書き
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + newTimezoneId);
                    TimeCorrectInfo.getInstance().setOSTimeZone(timezone);
                } else {
                    // 上記以外の場合、日時を同期する
                    TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + newTimezoneId);
                    TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timezone);
                }
                TimeCorrectInfo.getInstance().addFlowLog("-----");


                // With no watch linked, or with a part-time-link watch connected, the update
                // starts now and mTimezone is passed as the "before" ID.
                if (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ||
                        isPartTimeLinkAndAlwaysConnect) {
                    onDeviceTimezoneChanged(aIntent, auto, mTimezone, newTimezoneId);
                } else {
                    // switch接続中の場合、切断するまではGTSDST更新を行わなくする。ここではその状態へとしておく
                    for (ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
                        // Otherwise every client is flagged so its next DISCONNECTED event replays
                        // the change, except disconnected part-time-link clients, which are
                        // skipped.
                        if (connectWatchClient.getConnectionState() ==
                                ConnectWatchClient.ConnectionState.DISCONNECTED) {
                            // 切断中のパートタイムリンク常時接続機種は対象外とする
                            if (connectWatchClient.getDeviceType()
                                    .isPartTimeLinkAndAlwaysConnect()) {
                                continue;
                            }
                        }
                        // Connected clients of any type are flagged here, even part-time-link
                        // ones.
                        TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(connectWatchClient.getDevice());
                    }
                }

            }
        } else if (ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED.equals(extraAction)) {
            if (mEnabled) {
                // This branch is the replay that reportTimezoneChangedWhileConnected starts once a
                // flagged watch disconnects.
                boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
                String timezoneBefore;
                // The "before" ID is required; reportTimezoneChangedWhileConnected always sets it,
                // using "" when the watch's home city is unknown.
                if (aIntent.hasExtra("time-zone-before")) {
                    timezoneBefore = aIntent.getStringExtra("time-zone-before");
                } else {
                    throw new IllegalArgumentException("No time-zone-before extra");
                }
                // The "after" ID is the OS zone already stored in TimeCorrectInfo by the earlier
                // TIMEZONE_CHANGED command.
                String timezoneAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();

                TimeCorrectInfo.getInstance().addFlowLog("-----");
                TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
                TimeCorrectInfo.getInstance().addFlowLog(timezoneBefore + " -> " + timezoneAfter);
                TimeCorrectInfo.getInstance().addFlowLog("-----");

                // Unlike the other branches, this replay runs only when the caller reports
                // DISCONNECTED, not while a part-time-link watch is connected.
                if (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ) {
                    onDeviceTimezoneChanged(aIntent, isAutoTimeZone, timezoneBefore, timezoneAfter);
                }
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(extraAction)) {
            // The "state" extra, copied from the system broadcast by AirplaneModeChangedReceiver,
            // is true when airplane mode was switched on. Only switching it off starts an update.
            if (mEnabled && (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ||
                    isPartTimeLinkAndAlwaysConnect)) {
                if (aIntent.getBooleanExtra("state", false)) {
                    onAirplaneModeOn(aIntent);
                } else {
                    onAirplaneModeOff(aIntent);
                }
            }
        } else if (ACTION_CELLULAR_AVAILABLE.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ||
                    isPartTimeLinkAndAlwaysConnect)) {
                // The inside or outside flag is updated only when the command passes the enabled
                // and connection check.
                onInsideServiceAreaDetected(aIntent);
                mMobileNetworkAreaInside = true;
            }
        } else if (ACTION_CELLULAR_LOST.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ||
                    isPartTimeLinkAndAlwaysConnect)) {
                onOutsideServiceAreaDetected(aIntent);
                mMobileNetworkAreaInside = false;
            }
        } else if (Intent.ACTION_TIME_CHANGED.equals(extraAction)) {
            if (mEnabled && (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED ||
                    isPartTimeLinkAndAlwaysConnect)) {
                onDeviceTimeChanged(aIntent);
            }
        } else {
            // Reached for ACTION_UPDATE_TIME_CORRECT_INFO, sent by the interval alarm and by
            // requestUpdateTimeCorrectInfo, which both put an UpdateReason name in "reason".
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "  extraReason=" + extraReason);
            // Enum.valueOf throws for a null or unknown name, so every sender must put an exact
            // constant name in "reason".
            final UpdateReason reason = UpdateReason.valueOf(extraReason);
            switch (reason) {
                case INITIALIZE:
                case INTERVAL_TIMER: {
                    // 有効状態で且つ、ウォッチが未接続の時だけ実行する.
                    if (mEnabled &&
                            (aConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED
                                    || isPartTimeLinkAndAlwaysConnect)) {
                        // After this, setNextTask runs even when the update was not started, so
                        // the interval alarm keeps firing while a watch is connected.
                        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
                    }
                    // 次のタイマをセットする.
                    setNextTask();
                    break;
                }
                case DEMO_MODE: {
                    if (mEnabled) {
                        // The pending alarm is cancelled and then rearmed, so the next interval
                        // update counts from this request, not from the old schedule.
                        cancelNextTask();

                        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
                        setNextTask();
                    } else {
                        // 無効状態なら更新されなかったことを通知する
                        if (reason == UpdateReason.DEMO_MODE) {
                            notifyOnGtsUpdated(false);
                        }
                    }
                    break;
                }
                case NETWORK_OPERATOR_CHANGED: {
                    if (mEnabled) {
                        // A SIM operator change updates at once whatever the connection state, and
                        // restarts the interval the same way.
                        cancelNextTask();

                        updateTimeCorrectInfo(reason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, reason));
                        setNextTask();
                    }
                    break;
                }
                case AIRPLANE_MODE_OFF:
                case INSIDE_SERVICE_AREA_DETECTED:
                case DEVICE_TIME_CHANGED:
                case DEVICE_TIMEZONE_CHANGED:
                    // These reasons start only through their own action branches above; arriving
                    // as a "reason" extra is rejected.
                    throw new IllegalArgumentException("");
                default:
                    break;
            }
        }
    }

    /**
     * Every result, loaded or skipped, reaches the service through this one call.
     */
    private void notifyOnGtsUpdated(boolean aRet) {
        mGattClientService.notifyOnGtsUpdated(aRet);
    }

    /**
     * DSTデータを更新する.
     */
    public void requestUpdateTimeCorrectInfoForDemoMode() {
        // Goes through the broadcast path, so the demo update ends in onCommand's DEMO_MODE case.
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * 更新要求 のイベントを発火する.
     *
     * @param aUpdateReason トレース用の更新理由
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason aUpdateReason) {
        // Sends a broadcast that TimeCorrectInfoUpdateRequestReceiver receives and forwards to the
        // service as a GTS command, which ends in onCommand.
        Log.d(Log.Tag.GTS, "requestUpdateTimeCorrectInfo() aUpdateReason=" + aUpdateReason);
        if (mEnabled) {
            // The package restriction, together with the not-exported receiver, keeps this request
            // within this app.
            Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            intent.setPackage(mGattClientService.getPackageName());
            intent.putExtra("reason", aUpdateReason.name());
            mGattClientService.sendBroadcast(intent);
        } else {
            // When disabled, a demo-mode caller still gets a false result; other reasons are
            // dropped silently.
            if (aUpdateReason == UpdateReason.DEMO_MODE) {
                notifyOnGtsUpdated(false);
            }
        }
    }

    /**
     * Builds the replay broadcast for a change that happened while aDevice was linked; the replay
     * is handled by TimezoneChangedReceiver.
     */
    private void reportTimezoneChangedWhileConnected(BluetoothDevice aDevice) {
        Log.d(Log.Tag.GTS, "reportTimezoneChangedWhileConnected() aDevice=" + aDevice);
        if (mEnabled) {
            Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());
            // The watch's home city time zone becomes the "before" ID, since that is what the
            // watch last showed.
            DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(mGattClientService.getWatchInfo(aDevice));
            CityInfo cityInfo = (dstCityInfo == null) ? null : dstCityInfo.getCityInfo();
            // An empty string stands in when the watch info has no city or no ID, so the extra is
            // always present.
            intent.putExtra("time-zone-before", (cityInfo == null || cityInfo.getTimeZoneId() == null) ? "" : cityInfo.getTimeZoneId());
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * Reads the system auto time zone setting, taking false when it is missing, and resets
     * TimeCorrectInfo with it.
     */
    private void resetTimeCorrectInfo() {
        boolean timezoneAuto = false;
        try {
            timezoneAuto = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().reset(timezoneAuto);
    }

    /**
     * Changed only in setGlobalTimeSyncEnabled and terminate, and checked by nearly every entry
     * point before work is done.
     */
    private boolean mEnabled = false;

    /**
     * グローバルタイムシンクの有効、無効を切り替える.
     *
     * @param aEnabled グローバルタイムシンクの有効、無効
     */
    public void setGlobalTimeSyncEnabled(boolean aEnabled) {
        // Only an off-to-on or on-to-off change does anything; repeating the current state is just
        // logged as a warning.
        Log.d(Log.Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);
        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);

        if (!mEnabled && aEnabled) {
            // 無効状態から有効状態へ遷移した時
            resetTimeCorrectInfo();
            // The flag must be true before resume, because registerReceiver sends the INITIALIZE
            // request and requestUpdateTimeCorrectInfo drops it while disabled.
            mEnabled = true;
            resume();
        } else if (mEnabled && !aEnabled) {
            // 有効状態から無効状態へと遷移した時
            suspend();
            // The flag is cleared only after suspend has unregistered receivers and callbacks.
            mEnabled = false;
        } else {
            Log.w(Log.Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    /**
     * Passed on to the updater; here it also makes getNtpInterval use the fixed 300-second test
     * interval.
     */
    public void setGlobalTimeSyncTestEnabled(boolean aEnabled) {
        mGlobalTimeSyncTestEnabled = aEnabled;

        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(aEnabled);
    }

    /**
     * Starts one full update with the given listener, or reports it as skipped when another update
     * is still running.
     */
    private void updateTimeCorrectInfo(UpdateReason aUpdateReason, TimeCorrectInfoUpdater.IOnLoadListener aLoadListener) {
        TimeCorrectInfo.getInstance().addFlowLog("----------");
        // A missing or shut-down executor is only logged; the update below still proceeds.
        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.e(Log.Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }
        // A second request made while an update runs is not queued: its listener gets onSkipped
        // and the request is dropped.
        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.", aUpdateReason.getUpdateReason()));
            aLoadListener.onSkipped();
            return;
        }
        Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s)", aUpdateReason.getUpdateReason()));
        TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", aUpdateReason.getUpdateReason()));
        // Set before the request so any trigger that arrives while the updater works is skipped; a
        // listener's onLoad clears it.
        isProcessingUpdateTimeCorrectInfo = true;

        // 時刻補正情報の一括更新を開始する.
        mTimeCorrectInfoUpdater.requestUpdateAll(aLoadListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Turns on every trigger: executor, cellular callback, broadcast receivers and cell-info
     * listening, in that order.
     */
    private void resume() {
        Log.d(Log.Tag.GTS, "resume()");

        // Marks the start time of this enabled period in TimeCorrectInfo.
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();

        // Must exist before registerListenPhoneState, which hands it to registerTelephonyCallback
        // to run cell-info callbacks.
        mExecutor = Executors.newSingleThreadExecutor();

        try {
            mTimezoneAuto = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }

        // The cellular callback is created before registerReceiver, which reads its availability
        // to seed mMobileNetworkAreaInside.
        registerCellularNetworkCallback();
        registerReceiver();
        registerListenPhoneState();
    }

    /**
     * Undoes resume and also cancels the interval alarm and resets TimeCorrectInfo, so the next
     * enable starts fresh.
     */
    private void suspend() {
        Log.d(Log.Tag.GTS, "suspend()");

        unregisterReceiver();
        unregisterListenPhoneState();
        unregisterCellularNetworkCallback();
        releaseTimer();
        resetTimeCorrectInfo();

        // shutdownNow interrupts any running cell-info callback; resume creates a new executor
        // next time.
        mExecutor.shutdownNow();
        // Reset here because an update cut off by suspend may never reach onLoad.
        isProcessingUpdateTimeCorrectInfo = false;

        mGattClientService.cancel("private/gts_log");
    }

    /**
     * Suspends only when enabled, but always closes the updater, so this object must not be
     * enabled again afterwards.
     */
    public void terminate() {
        Log.d(Log.Tag.GTS, "terminate()");
        TimeCorrectInfo.getInstance().addFlowLog("Terminate");

        if (mEnabled) {
            suspend();
            mEnabled = false;
        }

        mTimeCorrectInfoUpdater.close();
    }

    /**
     * Watches cellular-transport networks and forwards availability changes to the service as GTS
     * commands; mIsAvailable also answers isAvailable.
     */
    private static final class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final Context mContext;
        /**
         * Starts false and follows the last onAvailable or onLost call.
         */
        private boolean mIsAvailable;

        private MyNetworkCallback(Context aContext) {
            mContext = aContext;
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            // The command carries ACTION_CELLULAR_AVAILABLE, and onCommand then starts the
            // inside-service-area update.
            Log.d(Log.Tag.OTHER, "GTSClock.MyNetworkCallback.onAvailable() network=" + network);
            mIsAvailable = true;
            Intent intent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
            intent.setClass(mContext, GattClientService.class);
            intent.putExtra("action", ACTION_CELLULAR_AVAILABLE);
            CasioLibUtil.sendCommandToGattClientService(mContext, intent);
        }

        @Override
        public void onLost(@NonNull Network network) {
            Log.d(Log.Tag.OTHER, "GTSClock.MyNetworkCallback.onLost() network=" + network);
            mIsAvailable = false;
            Intent intent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
            intent.setClass(mContext, GattClientService.class);
            intent.putExtra("action", ACTION_CELLULAR_LOST);
            CasioLibUtil.sendCommandToGattClientService(mContext, intent);
        }

        public boolean isAvailable() {
            Log.d(Log.Tag.OTHER, "GTSClock.MyNetworkCallback.isAvailable() ret=" + mIsAvailable);
            return mIsAvailable;
        }
    }

    /**
     * Cell-info callback for API 31 and later. It requests a NETWORK_OPERATOR_CHANGED update
     * whenever the SIM operator differs from the one saved in TimeCorrectInfo.
     */
    private static final class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CellInfoListener {
        private final GTSClock mGTSClock;
        private final Context mContext;
        private final TelephonyManager mTelephonyManager;

        private MyTelephonyCallback(Context aContext, TelephonyManager aTelephonyManager, GTSClock aGTSClock) {
            mContext = aContext;
            mTelephonyManager = aTelephonyManager;
            mGTSClock = aGTSClock;
        }

        @Override
        public void onCellInfoChanged(@NonNull List<CellInfo> list) {
            Log.d(Log.Tag.GTS, "onCellInfoChanged()");
            // Both permission checks repeat on every callback, because either permission can be
            // revoked after registration.
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.GTS, "Need ACCESS_FINE_LOCATION.");
                return;
            }
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.GTS, "Need READ_PHONE_STATE permission.");
                return;
            }
            // Only a ready SIM has an operator to compare; other SIM states are ignored.
            if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                final String nowSimOperator = mTelephonyManager.getSimOperator();
                final String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();

                Log.d(Log.Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                Log.d(Log.Tag.GTS, "  savedSimOperator=" + savedSimOperator);

                // The new operator is saved right after the request, so the same operator does not
                // trigger another update on the next callback.
                if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                    mGTSClock.requestUpdateTimeCorrectInfo(GTSClock.UpdateReason.NETWORK_OPERATOR_CHANGED);
                    TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                }
            }
        }
    }

    private final GattClientService mGattClientService;
    private final TelephonyManager mTelephonyManager;

    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;
    private BroadcastReceiver mAirplaneModeChangedReceiver;
    private BroadcastReceiver mTimeChangedReceiver;
    private BroadcastReceiver mTimezoneChangedReceiver;
    private BroadcastReceiver mConnectivityChangedReceiver;
    private BroadcastReceiver mBatteryChangedReceiver;

    /**
     * Last known device time zone ID; set in registerReceiver and in the time zone listener, and
     * passed as "before" on the next change.
     */
    private String mTimezone;

    private PhoneStateListener mPhoneStateListener;
    private MyTelephonyCallback mTelephonyCallback;

    private ExecutorService mExecutor;
    private MyNetworkCallback mCellularNetworkCallback;
    /**
     * Whether a cellular network is available, seeded in registerReceiver and updated by the
     * cellular commands in onCommand.
     */
    private boolean mMobileNetworkAreaInside;

    /**
     * Registers the receivers and sets the starting time zone, city and battery state. It also
     * seeds mMobileNetworkAreaInside from the cellular callback, so
     * registerCellularNetworkCallback must run first.
     */
    private void registerReceiver() {
        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        // The update receiver is registered before the INITIALIZE request below is sent, so that
        // first request reaches it.
        ContextCompat.registerReceiver(mGattClientService, mUpdateRequestReceiver, new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO), ContextCompat.RECEIVER_NOT_EXPORTED);
        // 有効化直後の初回更新要求
        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        // System broadcasts such as airplane mode and time set come from outside the app, so these
        // receivers are registered as exported.
        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mAirplaneModeChangedReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), ContextCompat.RECEIVER_EXPORTED);

        mTimeChangedReceiver = new TimeChangedReceiver();
        ContextCompat.registerReceiver(mGattClientService, mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED), ContextCompat.RECEIVER_EXPORTED);

        mTimezoneChangedReceiver = new TimezoneChangedReceiver();

        // The current default zone seeds mTimezone, which the first time zone change reports as
        // its "before" value.
        TimeZone timeZone = TimeZone.getDefault();
        mTimezone = timeZone.getID();
        TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz=" + mTimezone);

        // OSのタイムゾーンから都市情報を設定する
        CityInfo cityInfoByOsTimezone = DstWatchStateValuesCreator.getHTCityInfo(timeZone);
        // The city is set from the OS time zone, so TimeCorrectInfo has a city before any update
        // finishes.
        TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfoByOsTimezone);

        // One receiver object gets two registrations: the exported one for the system change, and
        // the not-exported one for the app's replay broadcast.
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(mGattClientService, mTimezoneChangedReceiver, new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);

        // 現在のモバイル通信状態を保持しておく
        mMobileNetworkAreaInside = mCellularNetworkCallback.isAvailable();

        // バッテリー情報を取得
        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras come back as -1, which the checks below treat as unknown.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if (level >= 0 && scale >= 0) {
                    // A scale other than 100 is converted to percent: level 50 with scale 200
                    // gives 100*50/200 = 25.
                    mBatteryLevel = (scale != 100) ? (100 * level / scale) : level;
                } else {
                    mBatteryLevel = -1;
                }

                if (status >= 0) {
                    mIsBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
                } else {
                    mIsBatteryCharging = -1;
                }
            }
        };
        // Both values are -1 until the first battery broadcast reaches the receiver.
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
        ContextCompat.registerReceiver(mGattClientService, mBatteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_EXPORTED);

    }

    /**
     * Unregisters the update, airplane, time, time zone and battery receivers, and puts the
     * battery values back to unknown.
     */
    private void unregisterReceiver() {
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);

        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
    }

    private void registerListenPhoneState() {
        // API 31 and later use TelephonyCallback; older releases use the PhoneStateListener path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerListenPhoneStateSince31();
        } else {
            //noinspection deprecation
            registerListenPhoneStateBefore30();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void registerListenPhoneStateSince31() {
        // Without either permission, nothing is registered and mTelephonyCallback stays as it was.
        if (mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.GTS, "Need ACCESS_FINE_LOCATION permission.");
            return;
        }
        if (mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.GTS, "Need  READ_PHONE_STATE permission.");
            return;
        }
        // Callbacks run on mExecutor, so resume must create the executor before calling this.
        mTelephonyCallback = new MyTelephonyCallback(mGattClientService, mTelephonyManager, this);
        mTelephonyManager.registerTelephonyCallback(mExecutor, mTelephonyCallback);
    }

    @Deprecated
    private void registerListenPhoneStateBefore30() {
        // Compares the SIM operator with the saved one on each cell-info change, the same check as
        // MyTelephonyCallback.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                Log.d(Log.Tag.GTS, "onCellInfoChanged()");
                if (mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                        mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.GTS, "Need ACCESS_FINE_LOCATION and READ_PHONE_STATE permission.");
                } else {
                    // The permission result only decides whether the base handler runs; the
                    // operator check below runs either way.
                    super.onCellInfoChanged(cellInfo);
                }
                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    final String nowSimOperator = mTelephonyManager.getSimOperator();
                    final String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();

                    Log.d(Log.Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                    Log.d(Log.Tag.GTS, "  savedSimOperator=" + savedSimOperator);

                    if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                        requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                        TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                    }
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }

        };

        // Saving the current operator at registration means the first callback requests an update
        // only if the operator has changed since then.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            TimeCorrectInfo.getInstance().setSimOperator(mTelephonyManager.getSimOperator());
        }

        try {
            // Listening starts only with both permissions; a SecurityException thrown anyway is
            // caught and logged.
            if (mGattClientService.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED &&
                    mGattClientService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } else {
                Log.w(Log.Tag.OTHER, "Need READ_PHONE_STATE and ACCESS_FINE_LOCATION permission.");
            }
        } catch (SecurityException e) {
            Log.e(Log.Tag.GTS, "mTelephonyManager.listen", e);
        }
    }

    private void unregisterListenPhoneState() {
        // The unregister path is chosen by the same API check that picked the register path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterListenPhoneStateSince31();
        } else {
            //noinspection deprecation
            unregisterListenPhoneStateBefore30();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void unregisterListenPhoneStateSince31() {
        // The null check covers the case where registration was skipped for missing permissions.
        if (mTelephonyCallback != null) {
            mTelephonyManager.unregisterTelephonyCallback(mTelephonyCallback);
        }
    }

    @Deprecated
    private void unregisterListenPhoneStateBefore30() {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void registerCellularNetworkCallback() {
        Log.d(Log.Tag.OTHER, "GTSClock.registerCellularNetworkCallback()");
        mCellularNetworkCallback = new MyNetworkCallback(mGattClientService);
        ConnectivityManager connectivityManager = mGattClientService.getSystemService(ConnectivityManager.class);
        // Only networks with cellular transport are reported, and the callbacks run on the main
        // thread.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(),
                mCellularNetworkCallback, new Handler(Looper.getMainLooper()));
    }

    private void unregisterCellularNetworkCallback() {
        Log.d(Log.Tag.OTHER, "GTSClock.unregisterCellularNetworkCallback()");
        ConnectivityManager connectivityManager = mGattClientService.getSystemService(ConnectivityManager.class);
        // The field is cleared after unregistering; registerReceiver needs a new callback from
        // registerCellularNetworkCallback before it reads isAvailable.
        connectivityManager.unregisterNetworkCallback(mCellularNetworkCallback);
        mCellularNetworkCallback = null;
    }


    /**
     * The interval alarm is the only timer to release.
     */
    private void releaseTimer() {
        cancelNextTask();
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());
        // Setting and cancelling both build the PendingIntent with the same action, package and
        // request code. Extras do not count when Android matches PendingIntents, so cancelNextTask
        // hits the alarm set by setNextTask.
        return PendingIntentCompat.getBroadcast(mGattClientService, NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    /**
     * A single request code for every interval alarm, so there is never more than one pending
     * alarm of this kind.
     */
    private static final int NOTIFICATION_REQUEST_CODE = -1;

    /**
     * NTP問い合わせ間隔(秒)
     */
    private long getNtpInterval() {
        // In normal mode, nextInt(2700 - 1801 + 1) gives 0 to 899, and adding 1801 gives 1801 to
        // 2700 seconds.
        return mGlobalTimeSyncTestEnabled
                ? 300     // テスト時は5分間隔
                : mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1) + NtpInterval_MIN;
    }

    private void setNextTask() {
        Log.d(Log.Tag.GTS, "setNextTask()");
        long delay = getNtpInterval();
        Log.d(Log.Tag.GTS, "  delay=" + delay);
        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay=" + delay);
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock target: with delay 1801 the alarm is due 1,801,000 ms after now.
        long setTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        // From API 31, without exact-alarm permission the alarm is set inexact and may fire late;
        // otherwise it is exact. Both wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, setTime, createPendingIntent());
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, setTime, createPendingIntent());
        }
    }

    private void cancelNextTask() {
        // Cancels through an equal PendingIntent; this does nothing when no alarm is set.
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    /**
     * Switching airplane mode on only logs; the off case starts the update.
     */
    private void onAirplaneModeOn(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOn()");
    }

    private void onAirplaneModeOff(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOff()");

        // The update is needed when the phone regains its radio after airplane mode.
        updateTimeCorrectInfo(UpdateReason.AIRPLANE_MODE_OFF, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.AIRPLANE_MODE_OFF));
    }

    private void onOutsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onOutsideServiceAreaDetected()");

        // Leaving the service area only writes a marker to the flow log; no update starts.
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
    }

    private void onInsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onInsideServiceAreaDetected()");

        // Regaining cellular service starts an update with the common listener.
        updateTimeCorrectInfo(UpdateReason.INSIDE_SERVICE_AREA_DETECTED, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.INSIDE_SERVICE_AREA_DETECTED));
    }

    private void onDeviceTimeChanged(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onDeviceTimeChanged()");

        // A manual change of the device clock starts an update with the common listener.
        updateTimeCorrectInfo(UpdateReason.DEVICE_TIME_CHANGED, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.DEVICE_TIME_CHANGED));
    }

    private void onDeviceTimezoneChanged(Intent aIntent, final boolean aIsAutoTimeZone, String aTimezoneBefore, String aTimezoneAfter) {
        Log.d(Log.Tag.GTS, "onDeviceTimezoneChanged() aIsAutoTimeZone=" + aIsAutoTimeZone + ", aTimezoneBefore=" + aTimezoneBefore + ", aTimezoneAfter=" + aTimezoneAfter);

        // Uses the time zone listener, which carries the before and after IDs and the auto-zone
        // flag to its onLoad.
        updateTimeCorrectInfo(UpdateReason.DEVICE_TIMEZONE_CHANGED, new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(aIntent, UpdateReason.DEVICE_TIMEZONE_CHANGED, aIsAutoTimeZone, aTimezoneBefore, aTimezoneAfter));
    }

    private void notifyTimezoneChanged(String aTimezoneBefore, String aTimezoneAfter) {

        Log.d(Log.Tag.GTS, "notifyTimezoneChanged() tz-before=" + aTimezoneBefore + ", tz-after=" + aTimezoneAfter);

        // Listeners get the city from the GTS city info in TimeCorrectInfo; the before and after
        // IDs only go to the log.
        final DSTCityInfo dstCityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo();
        final CityInfo cityInfo = dstCityInfo.getCityInfo();

        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE, cityInfo);
    }

    private void notifyUnknownTimezone() {

        Log.d(Log.Tag.GTS, "notifyUnknownTimezone() unknown");

        // Same as notifyTimezoneChanged, but with the CHANGE_UNKNOWN type.
        final DSTCityInfo dstCityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo();
        final CityInfo cityInfo = dstCityInfo.getCityInfo();

        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE_UNKNOWN, cityInfo);
    }

    /**
     * Forwards a broadcast to GattClientService as a GTS command, which hands it to onCommand.
     */
    private void sendGtsCommand(Context aContext, String aAction, Intent aExtras) {
        Intent intent = new Intent(GattClientService.ACTION_GTS_COMMAND);
        intent.setClass(aContext, GattClientService.class);
        // The source broadcast's extras are copied first, so values such as "state", "reason" or
        // "time-zone" reach onCommand.
        if (aExtras != null && aExtras.getExtras() != null) {
            intent.putExtras(aExtras.getExtras());
        }
        // Put last, so this action overrides any "action" extra copied above.
        intent.putExtra("action", aAction);
        CasioLibUtil.sendCommandToGattClientService(aContext, intent);
    }

    /** The update requests of the interval timer and of requestUpdateTimeCorrectInfo. */
    private class TimeCorrectInfoUpdateRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards with the broadcast's own action, ACTION_UPDATE_TIME_CORRECT_INFO, which
            // sends onCommand to its "reason" branch.
            Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver reason=" + intent.getStringExtra("reason"));
            sendGtsCommand(context, intent.getAction(), intent);
        }
    }

    private class AirplaneModeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole intent is passed, so the "state" extra reaches onCommand.
            sendGtsCommand(context, intent.getAction(), intent);
        }
    }

    private class TimeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The time-set broadcast is forwarded without extras, since onCommand only needs the
            // action.
            sendGtsCommand(context, intent.getAction(), null);
        }
    }

    /** The OS time zone change, and the change that waited for a watch to disconnect. */
    private class TimezoneChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current system setting is read on each change; the cached mTimezoneAuto is used
            // only when the setting cannot be read.
            boolean auto = mTimezoneAuto;
            try {
                auto = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
            } catch (Settings.SettingNotFoundException e) {
                Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
            }
            Intent extras = new Intent();
            extras.putExtra("isAutoTimeZone", auto);
            // "time-zone" comes from the system broadcast, and "time-zone-before" from the app's
            // replay broadcast; each is copied only when present.
            if (intent.hasExtra("time-zone")) {
                extras.putExtra("time-zone", intent.getStringExtra("time-zone"));
            }
            if (intent.hasExtra("time-zone-before")) {
                extras.putExtra("time-zone-before", intent.getStringExtra("time-zone-before"));
            }
            // The action stays the received one, so onCommand can tell a direct change from a
            // replayed one.
            sendGtsCommand(context, intent.getAction(), extras);
        }
    }
}

/*
 * Decides when the phone's GPS is listened to for three features: a step tracker started by the
 * app, and mission log and run mode states that watches report per device address through the GATT
 * client service callbacks. One shared location subscription stays open while any of these
 * features needs it. The watch callbacks and the stop methods change state under mLock and then
 * call updateLoggingLocationsStatus, which starts or stops updates and notifies the service. Each
 * fix may be converted to gcj02, is tagged with coordinate type and age extras, and is stored in
 * the location cache. When the fix is accurate and recent, it is also used to send run distance
 * segments to watches in run mode. The step tracker can be ended by an alarm broadcast, whose
 * receiver is registered in the constructor and unregistered in close().
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 位置情報を使用するバックグラウンド処理を管理して、まとめて位置情報を拾うようにする
 */
public class LocationBackground {
    /** 位置情報更新時の最小間隔 */
    private static final long LOCATION_UPDATE_MIN_TIME_MS = 0;
    /** 位置情報更新時の最小距離 */
    private static final float LOCATION_UPDATE_MIN_DISTANCE_M = 10;

    /**
     * Action of the auto-stop broadcast, built from the class's string form, so it carries the
     * "class " prefix. The receiver's filter and the PendingIntent both use it, so delivery and
     * cancellation depend on the two matching.
     */
    private static final String ACTION_STOP_STEP_TRACKER = String.valueOf(LocationBackground.class) + ".action.STOP_STEP_TRACKER";

    /**
     * Command ids handled in onMissionLogReceived; each maps to one MissionLogState, and any other
     * byte is ignored without touching the logging status.
     */
    private static final byte MISSION_LOG_COMMAND_ID_NO_FUNCTION = 0x00;
    private static final byte MISSION_LOG_COMMAND_ID_START = 0x01;
    private static final byte MISSION_LOG_COMMAND_ID_CONTINUE = 0x02;
    private static final byte MISSION_LOG_COMMAND_ID_STOP = 0x03;

    /**
     * アクティブ距離をWFSアプリ側で算出する場合に、距離算出の対象とするGPSの有効な測位精度の上限は30m
     */
    private static final float ACCURACY_LIMIT = 30f;
    /** GPSの有効期限は10秒 */
    private static final double AGE_OF_GPS_LIMIT = 10d;

    /**
     * Location の extras 項目で、座標の種別。
     * "gcj02" or "wgs84"
     */
    public static final String LOCATION_EXTRA_COORDINATE_TYPE = "coordinateType";
    /**
     * Location の extras 項目で、GPS の有効期間。
     * elapsed realtime を基準とした time と現在時間との差
     * 単位: [s]
     */
    public static final String LOCATION_EXTRA_AGE_OF_GPS = "ageOfGPS";

    /**
     * Values written to the coordinateType extra; mCoordinateType holds one of them, and only
     * gcj02 makes the listener convert fixes.
     */
    private static final String COORDINATE_TYPE_WGS84 = "wgs84";
    private static final String COORDINATE_TYPE_GCJ02 = "gcj02";

    /**
     * Single monitor for all mutable state here. Java monitors are reentrant, so the public
     * queries can be called from inside other synchronized blocks, as shouldLogLocations and
     * isCalculating do.
     */
    private final Object mLock = new Object();
    private final GattClientService mGattClientService;
    private final LocationManager mLocationManager;
    /**
     * True while this object holds a GPS subscription. It makes start and stop idempotent, so
     * repeated status recomputes never register the listener twice or remove it when absent.
     */
    private boolean isLoggingLocations = false;

    private boolean isStepTrackerRunning = false;
    /**
     * Keyed by Bluetooth device address. Entries stay until stopMissionLog removes them, so an
     * address in STOP or NO_FUNCTION is still present but counts as not running.
     */
    private final Map<String, MissionLogState> mMissionLogStateMap = new HashMap<>();
    /**
     * Keyed by device address; an entry is created on the first run mode state callback and
     * removed by stopRunMode or by a fresh bond.
     */
    private final Map<String, RunModeState> mRunModeStateMap = new HashMap<>();

    /**
     * Chosen in startLoggingLocations and read by the listener on every fix, so it stays the same
     * for the whole life of one subscription.
     */
    private String mCoordinateType = COORDINATE_TYPE_WGS84;
    private final CoordinateConverter mCoordinateConverter;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handles the alarm-fired auto-stop broadcast. Listeners are told only on this path, not when
     * stopStepTracker is called directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Log.Tag.OTHER, "LocationBackground#onReceive()");

            // Clears the step tracker flag and lets the shared status decide whether a mission log
            // or run mode still needs GPS.
            stopStepTrackerInner();

            for (IOnStepTrackerAutoStoppedListener listener : mListeners) {
                listener.onStepTrackerAutoStopped();
            }
        }
    };

    /**
     * 位置情報更新イベントリスナ
     */
    private final LocationListener mLocationListener = new LocationListener() {
        // Runs on the main looper passed in requestLocationUpdates. For gcj02 a converted copy is
        // made. If the converter returns the same coordinates, for example 35.0, 139.0 in and
        // 35.0, 139.0 out, both objects are tagged wgs84, so the cache never claims a conversion
        // that did not happen. Extras are also set on the original, because the accuracy and age
        // check and the distance writer read that object.
        @Override
        public void onLocationChanged(Location location) {
            Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onLocationChanged() mCoordinateType=" + mCoordinateType);
            final Location updatedLocation;

            if (COORDINATE_TYPE_GCJ02.equals(mCoordinateType)) {
                try {
                    updatedLocation = convertToGcj02(location);
                    if (Double.compare(updatedLocation.getLatitude(), location.getLatitude()) == 0 &&
                            Double.compare(updatedLocation.getLongitude(), location.getLongitude()) == 0) {
                        Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onLocationChanged() not converted.");
                        // 変換できていないため、変換前の座標を扱う
                        setLocationExtras(updatedLocation, COORDINATE_TYPE_WGS84);
                        setLocationExtras(location, COORDINATE_TYPE_WGS84);
                    } else {
                        Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onLocationChanged() converted.");
                        // 変換後の座標を扱う
                        setLocationExtras(updatedLocation, COORDINATE_TYPE_GCJ02);
                        setLocationExtras(location, COORDINATE_TYPE_GCJ02);
                    }
                } catch (Exception e) {
                    // A conversion failure drops this fix entirely: nothing is cached, no distance
                    // is written and no permission notice is posted.
                    Log.w(Log.Tag.OTHER, "LocationBackground.mLocationListener.onLocationChanged() catch", e);
                    return;
                }
            } else {
                // 変換する必要が無いため、Location オブジェクトをそのまま使う
                setLocationExtras(location, mCoordinateType);
                updatedLocation = location;
            }

            // The cache receives the converted copy when conversion ran, otherwise the provider's
            // own object.
            CasioLib.getInstance().getDBHelper().insertLocationCache(updatedLocation);

            // Validity is judged on the unconverted fix, which carries the same accuracy and the
            // same age extra, so run distances are sent in provider coordinates.
            if (isValidLocationForAdjustment(location)) {
                writeRunningDistance(location);
            }

            // When the service reports location access as not permitted, each running feature gets
            // a fallback notice posted with id 14. Only the step tracker is stopped here; mission
            // log and run mode states are kept.
            if (!mGattClientService.isLocationAccessPermitted()) {
                if (isStepTrackerRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_step_tracker),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);

                    // Stopping the tracker recomputes the status and may end the GPS subscription
                    // if no mission log or run mode still needs it.
                    stopStepTracker();
                }

                if (isMissionLogRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_mission_log),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }

                if (isRunModeRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_running),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }
            }
        }

        @Override
        @Deprecated
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onStatusChanged() provider=" + provider + ", status=" + status + ", extras=" + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onProviderEnabled() provider=" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(Log.Tag.OTHER, "LocationBackground.mLocationListener.onProviderDisabled() provider=" + provider);
        }
    };

    /**
     * Receives watch events from the GATT client service; it is added in the constructor and
     * removed in close().
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface =
            new GattClientService.WatchDataUserInterfaceBase() {
                @Override
                public void onWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
                    CasioLibUtil.DeviceType deviceType = mGattClientService.getWatchInfo(device).getDeviceType();
                    // Only the two device types checked here, when sending SPLIT_QW5641 data, end
                    // run mode in this callback. Every other combination returns at once.
                    if ((deviceType != CasioLibUtil.DeviceType.GBA_900 && deviceType != CasioLibUtil.DeviceType.GBA_950) ||
                            watchDataType != WatchDataManager.WatchDataType.SPLIT_QW5641) {
                        // 対象デバイスの SPLIT_QW5641 以外の場合
                        return;
                    }

                    Log.d(Log.Tag.OTHER, "LocationBackground#onWatchDataTransmitStarted() device=" + device.getAddress() +
                            ", watchDataType=" + watchDataType);

                    RunModeState runModeState;
                    synchronized (mLock) {
                        runModeState = mRunModeStateMap.get(device.getAddress());

                        // With no entry for the address nothing is created. Leaving CANNOT_STARTED
                        // and STOPPED alone skips the status recompute when the state would not
                        // change.
                        if (runModeState != null) {
                            if (runModeState.state != RunModeLocationServer.State.CANNOT_STARTED &&
                                    runModeState.state != RunModeLocationServer.State.STOPPED) {
                                runModeState.state = RunModeLocationServer.State.STOPPED;
                                updateLoggingLocationsStatus();
                            }
                        }
                    }
                }

                @Override
                public void onMissionLogReceived(BluetoothDevice device, byte commandId, Calendar time) {
                    // The time argument is not used; only the command id decides the new state.
                    Log.d(Log.Tag.OTHER, "LocationBackground#onMissionLogReceived() device=" + device.getAddress() +
                            ", commandId=" + commandId);

                    synchronized (mLock) {
                        switch (commandId) {
                            case MISSION_LOG_COMMAND_ID_START:
                                mMissionLogStateMap.put(device.getAddress(), MissionLogState.START);
                                // Only START warns when location access is not permitted; CONTINUE
                                // updates the state without a new notice.
                                if (!mGattClientService.isLocationAccessPermitted()) {
                                    CasioLibUtil.notifyMessage(mGattClientService,
                                            mGattClientService.getString(R.string.lib_location_access_fallback_title_mission_log),
                                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                                            14);
                                }
                                break;

                            case MISSION_LOG_COMMAND_ID_CONTINUE:
                                mMissionLogStateMap.put(device.getAddress(), MissionLogState.CONTINUE);
                                break;

                            case MISSION_LOG_COMMAND_ID_STOP:
                                mMissionLogStateMap.put(device.getAddress(), MissionLogState.STOP);
                                break;

                            case MISSION_LOG_COMMAND_ID_NO_FUNCTION:
                                mMissionLogStateMap.put(device.getAddress(), MissionLogState.NO_FUNCTION);
                                break;

                            // Unknown ids return before updateLoggingLocationsStatus, leaving both
                            // the map and the subscription unchanged.
                            default:
                                return;
                        }

                        updateLoggingLocationsStatus();
                    }
                }

                @Override
                public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State state) {
                    Log.d(Log.Tag.OTHER, "LocationBackground#onRunModeLocationServerStateUpdated() device=" + device.getAddress() +
                            ", state=" + state);

                    // Every reported state is stored, including ones not named in the switch, and
                    // the status is recomputed afterwards in all cases.
                    synchronized (mLock) {
                        RunModeState runModeState = mRunModeStateMap.get(device.getAddress());
                        if (runModeState == null) {
                            runModeState = new RunModeState();
                            mRunModeStateMap.put(device.getAddress(), runModeState);
                        }

                        runModeState.state = state;

                        switch (state) {
                        case STARTED:
                        case STARTED_RESUMED:
                            // A start or resume drops the remembered fix. The first fix afterwards
                            // then only seeds previousLocation, so no distance segment spans the
                            // gap.
                            runModeState.previousLocation = null;
                            if (!mGattClientService.isLocationAccessPermitted()) {
                                CasioLibUtil.notifyMessage(mGattClientService,
                                        mGattClientService.getString(R.string.lib_location_access_fallback_title_running),
                                        mGattClientService.getString(R.string.lib_location_access_fallback_text),
                                        14);
                            }
                            break;

                        default:
                            break;
                        }

                        updateLoggingLocationsStatus();
                    }
                }
            };

    /**
     * Copy-on-write, so the receiver can iterate while other threads add or remove listeners
     * without holding mLock.
     */
    private final List<IOnStepTrackerAutoStoppedListener> mListeners;

    public interface IOnStepTrackerAutoStoppedListener {
        /**
         * ステップトラッカー記録自動停止時に呼ばれる
         */
        void onStepTrackerAutoStopped();
    }

    /**
     * Duplicates are allowed and would be notified once per occurrence; remove drops only the
     * first matching occurrence.
     */
    public void addListener(IOnStepTrackerAutoStoppedListener l) {
        mListeners.add(l);
    }

    public void removeListener(IOnStepTrackerAutoStoppedListener l) {
        mListeners.remove(l);
    }

    /**
     * コンストラクタ
     *
     * @param gattClientService GATT Client サービス
     */
    public LocationBackground(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mLocationManager = (LocationManager) gattClientService.getSystemService(Context.LOCATION_SERVICE);
        // The converter is fixed to GPS input once here; each later conversion supplies only the
        // point.
        mCoordinateConverter = new CoordinateConverter(gattClientService).from(CoordinateConverter.CoordType.GPS);
        // Registered as not exported, so it takes broadcasts from inside the app, such as the
        // package-bound PendingIntent built below.
        ContextCompat.registerReceiver(
                gattClientService, mReceiver, new IntentFilter(ACTION_STOP_STEP_TRACKER),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        mListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * 本オブジェクトを閉じる
     */
    public void close() {
        // Unregisters the receiver, so close() is meant to be called once; a second unregister of
        // the same receiver throws IllegalArgumentException.
        mGattClientService.unregisterReceiver(mReceiver);
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        stopLoggingLocations();
    }

    /**
     * ステップトラッカーが動作しているかどうか返す
     *
     * @return ステップトラッカーが動作しているかどうか
     */
    public boolean isStepTrackerRunning() {
        synchronized (mLock) {
            return isStepTrackerRunning;
        }
    }

    /**
     * ステップトラッカーを開始する
     *
     * @param duration
     *         最大動作時間(時)。指定可能な最大値は25h
     * @return ステップトラッカーの開始操作が正常に終了したかどうか
     */
    public boolean startStepTracker(int duration) {
        Log.d(Log.Tag.OTHER, "LocationBackground#startStepTracker() duration=" + duration);

        synchronized (mLock) {
            // Any earlier auto-stop alarm is cancelled first, so a restart replaces the old
            // deadline instead of keeping it.
            cancelStopStepTracker();

            isStepTrackerRunning = true;

            // Durations under 25 hours schedule a stop: 3 gives 3 * 60 * 60 * 1000 = 10,800,000
            // ms. With 25 or more nothing is scheduled, and the tracker runs until it is stopped.
            if (duration < 25) {
                scheduleStopStepTracker(duration * 60 * 60 * 1000L);
            }

            // The result only says whether GPS updates are active. A false caused by a missing
            // permission still leaves isStepTrackerRunning true.
            boolean ret = startLoggingLocations();
            notifyLocationBackgroundStateUpdated();
            return ret;
        }
    }

    /**
     * ステップトラッカーを停止する
     */
    public void stopStepTracker() {
        Log.d(Log.Tag.OTHER, "LocationBackground#stopStepTracker()");
        stopStepTrackerInner();
    }

    /**
     * ミッションログが動作しているかどうか返す
     *
     * @param address 対象デバイスのアドレス
     * @return ミッションログが動作しているかどうか。<br>
     *         START 又は CONTINUE なら true、それ以外なら false
     */
    public boolean isMissionLogRunning(String address) {
        synchronized (mLock) {
            // An address never reported, or removed by stopMissionLog, yields null and therefore
            // false.
            MissionLogState state = mMissionLogStateMap.get(address);
            return (state == MissionLogState.START) || (state == MissionLogState.CONTINUE);
        }
    }

    /**
     * ミッションログが動作しているかどうか返す (全ての GATT Client)
     *
     * @return ミッションログが動作しているかどうか。<br>
     *         START 又は CONTINUE なら true、それ以外なら false
     */
    public boolean isMissionLogRunning() {
        synchronized (mLock) {
            // Any single address in START or CONTINUE makes this true, whatever that address's
            // location log preference is.
            return mMissionLogStateMap.containsValue(MissionLogState.START) ||
                    mMissionLogStateMap.containsValue(MissionLogState.CONTINUE);
        }
    }

    /**
     * ミッションログを停止する
     *
     * @param address 対象デバイスのアドレス
     */
    public void stopMissionLog(String address) {
        Log.d(Log.Tag.OTHER, "LocationBackground#stopMissionLog()");

        synchronized (mLock) {
            // Removes the entry rather than marking it STOP, so the address drops out of every
            // check until the watch reports again.
            mMissionLogStateMap.remove(address);
            updateLoggingLocationsStatus();
        }
    }

    /**
     * ランモードが動作しているかどうか返す
     *
     * @param address 対象デバイスのアドレス
     * @return ランモードが動作しているかどうか。<br>
     *         STARTED, STARTED_RESUMED 又は SUSPENDED なら true、それ以外なら false
     */
    public boolean isRunModeRunning(String address) {
        synchronized (mLock) {
            RunModeState state = mRunModeStateMap.get(address);
            // SUSPENDED counts as running, and in shouldLogLocations it keeps GPS on, even though
            // writeRunningDistance sends nothing while suspended.
            return (state != null) && ((state.state == RunModeLocationServer.State.STARTED) ||
                    (state.state == RunModeLocationServer.State.STARTED_RESUMED) ||
                    (state.state == RunModeLocationServer.State.SUSPENDED));
        }
    }

    /**
     * ランモードが動作しているかどうか返す (全ての GATT Client)
     *
     * @return ランモードが動作しているかどうか。<br>
     *         STARTED, STARTED_RESUMED 又は SUSPENDED なら true、それ以外なら false
     */
    public boolean isRunModeRunning() {
        synchronized (mLock) {
            for (RunModeState runModeState : mRunModeStateMap.values()) {
                if ((runModeState != null) && ((runModeState.state == RunModeLocationServer.State.STARTED) ||
                        (runModeState.state == RunModeLocationServer.State.STARTED_RESUMED) ||
                        (runModeState.state == RunModeLocationServer.State.SUSPENDED))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * ランモードを停止する
     *
     * @param address 対象デバイスのアドレス
     */
    public void stopRunMode(String address) {
        Log.d(Log.Tag.OTHER, "LocationBackground#stopRunMode()");

        synchronized (mLock) {
            // Removes the address's state and remembered fix; the next run mode callback starts a
            // fresh entry.
            mRunModeStateMap.remove(address);
            updateLoggingLocationsStatus();
        }
    }

    /**
     * 位置情報記録設定が変更されたことを通知する
     */
    public void notifyLocationLogPreferenceChanged() {
        Log.d(Log.Tag.OTHER, "LocationBackground#notifyLocationLogPreferenceChanged()");
        // Re-reads the per-address location log preferences through shouldLogLocations. Turning
        // the setting off for every active watch therefore stops GPS, unless the step tracker is
        // running.
        updateLoggingLocationsStatus();
    }

    private void stopStepTrackerInner() {
        Log.d(Log.Tag.OTHER, "LocationBackground#stopStepTrackerInner()");

        synchronized (mLock) {
            // Shared by the public stop and the alarm receiver; cancelling when no alarm matches
            // has no effect.
            cancelStopStepTracker();

            isStepTrackerRunning = false;
            updateLoggingLocationsStatus();
        }
    }

    private void updateLoggingLocationsStatus() {
        synchronized (mLock) {
            // Central recompute after a state change. It starts or stops the subscription and then
            // notifies the service, even when nothing changed.
            if (shouldLogLocations()) {
                startLoggingLocations();
            } else {
                stopLoggingLocations();
            }
            notifyLocationBackgroundStateUpdated();
        }
    }

    private boolean shouldLogLocations() {
        synchronized (mLock) {
            // The step tracker needs GPS on its own. Mission log and run mode need it only for
            // addresses whose location log preference is on. For example, one watch in START with
            // the preference off and another in run mode STOPPED with it on gives false.
            if (isStepTrackerRunning()) {
                return true;
            }

            for (Map.Entry<String, MissionLogState> entry : mMissionLogStateMap.entrySet()) {
                if (CasioLibPrefs.getLocationLogEnabled(mGattClientService, entry.getKey()) &&
                        (entry.getValue() == MissionLogState.START || entry.getValue() == MissionLogState.CONTINUE)) {
                    return true;
                }
            }

            for (Map.Entry<String, RunModeState> entry : mRunModeStateMap.entrySet()) {
                if (CasioLibPrefs.getLocationLogEnabled(mGattClientService, entry.getKey()) &&
                        (entry.getValue().state == RunModeLocationServer.State.STARTED ||
                                entry.getValue().state == RunModeLocationServer.State.STARTED_RESUMED ||
                                entry.getValue().state == RunModeLocationServer.State.SUSPENDED)) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean startLoggingLocations() {
        synchronized (mLock) {
            // Returns true when already subscribed, without re-checking permission or coordinate
            // type.
            if (isLoggingLocations) {
                return true;
            }

            Log.d(Log.Tag.OTHER, "LocationBackground#startLoggingLocations()");

            // With neither fine nor coarse permission it returns false and leaves
            // isLoggingLocations false, so the next recompute tries again.
            if (!checkSelfPermission()) {
                Log.d(Log.Tag.OTHER, "LocationBackground#startLoggingLocations() permission denied.");
                return false;
            }

            isLoggingLocations = true;

            // Posts the recording notice under id 13, the id that stopLoggingLocations cancels.
            CasioLibUtil.notifyMessage(mGattClientService,
                    mGattClientService.getString(R.string.lib_log_recording_message_no_gps),
                    13);

            // The coordinate type is fixed per subscription. A change of country judged while
            // subscribed is not picked up until updates stop and start again.
            if (isInChina()) {
                mCoordinateType = COORDINATE_TYPE_GCJ02;
            } else {
                mCoordinateType = COORDINATE_TYPE_WGS84;
            }

            requestLocationUpdates();
            return true;
        }
    }

    private void requestLocationUpdates() {
        // Uses the GPS provider only, with no minimum interval but a 10 m minimum move, so a still
        // phone gets few callbacks. Callbacks arrive on the main thread whatever thread makes this
        // call.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_MIN_TIME_MS,
                LOCATION_UPDATE_MIN_DISTANCE_M,
                mLocationListener,
                Looper.getMainLooper());
    }

    private void stopLoggingLocations() {
        synchronized (mLock) {
            if (!isLoggingLocations) {
                return;
            }

            Log.d(Log.Tag.OTHER, "LocationBackground#stopLoggingLocations()");

            // Removes the listener first, then clears the flag and cancels notice 13.
            mLocationManager.removeUpdates(mLocationListener);
            isLoggingLocations = false;

            CasioLibUtil.cancelNotifyMessage(mGattClientService, 13);
        }
    }

    private void writeRunningDistance(Location location) {
        synchronized (mLock) {
            // Walks the service's connected watches, not the map, so states kept for disconnected
            // addresses are skipped. A watch needs an entry, its preference on and STARTED or
            // STARTED_RESUMED before a segment from previousLocation to this fix is sent.
            for (ConnectWatchClient watchClient : mGattClientService.getConnectWatchClientList()) {
                String address = watchClient.getDevice().getAddress();
                RunModeState state = mRunModeStateMap.get(address);
                if (state == null) {
                    continue;
                }
                if (!CasioLibPrefs.getLocationLogEnabled(mGattClientService, address)) {
                    continue;
                }
                if (state.state == RunModeLocationServer.State.STARTED ||
                        state.state == RunModeLocationServer.State.STARTED_RESUMED) {
                    if (state.previousLocation != null) {
                        RunModeLocationServer runModeLocationServer = watchClient.getRunModeLocationServer();
                        if (runModeLocationServer == null) {
                            // With no run mode server the segment is skipped and previousLocation
                            // is not advanced. The next send then covers the longer span from the
                            // older fix.
                            continue;
                        }

                        Log.d(Log.Tag.OTHER, "LocationBackground#writeRunningDistance() identifier=" + address);
                        runModeLocationServer.requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(
                                location.getLatitude(),
                                location.getLongitude(),
                                state.previousLocation.getLatitude(),
                                state.previousLocation.getLongitude());
                    }
                    // On the first valid fix after a start, previousLocation is null, so nothing
                    // is sent and only the starting point is stored.
                    state.previousLocation = location;
                }
            }
        }
    }

    private void scheduleStopStepTracker(long delay) {
        Log.d(Log.Tag.OTHER, "LocationBackground#scheduleStopStepTracker() delayMillis=" + delay);

        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm uses RTC wall-clock time, so the delay is added to the current time
        // taken from TimeCorrectInfo.
        long alarmTime = TimeCorrectInfo.getDeviceCurrentTimeMillis() + delay;
        PendingIntent pendingIntent = createStopStepTrackerPendingIntent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, without exact alarm permission an inexact alarm is set, which
            // the system may deliver later than requested.
            if (!alarmManager.canScheduleExactAlarms()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    private void cancelStopStepTracker() {
        Log.d(Log.Tag.OTHER, "LocationBackground#cancelStopStepTracker()");

        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createStopStepTrackerPendingIntent());
    }

    private PendingIntent createStopStepTrackerPendingIntent() {
        // Same action, package, request code and flags on every call, so the PendingIntent built
        // for cancel matches the one scheduled. FLAG_UPDATE_CURRENT reuses an existing one, and
        // the final false makes it immutable.
        Intent intent = new Intent(ACTION_STOP_STEP_TRACKER);
        intent.setPackage(mGattClientService.getPackageName());
        PendingIntent pendingIntent =
                PendingIntentCompat.getBroadcast(mGattClientService, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);
        return pendingIntent;
    }

    private boolean checkSelfPermission() {
        // Either fine or coarse location permission is enough to pass.
        return (ContextCompat.checkSelfPermission(mGattClientService,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(mGattClientService,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isInChina() {
        // スマートフォンが中国内にあるか否かで判定を行う
        CountryJudgmentServer countryJudgmentServer = mGattClientService.getCountryJudgmentServer();
        return countryJudgmentServer.getCountryType() == CountryJudgmentServer.CountryType.CN;
    }

    private void setLocationExtras(Location location, String coordinateType) {
        // ナノ秒単位 -> 秒単位
        double ageOfGps = ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000d) / 1000d / 1000d;

        // A new bundle replaces any extras the provider set, leaving only these two keys.
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_EXTRA_COORDINATE_TYPE, coordinateType);
        bundle.putDouble(LOCATION_EXTRA_AGE_OF_GPS, ageOfGps);
        location.setExtras(bundle);
    }

    private Location convertToGcj02(Location location) throws Exception {
        // Copies the fix, so time, accuracy and elapsed realtime are kept and only latitude and
        // longitude change; the input object is not modified. Converter exceptions propagate to
        // the listener, which drops the fix.
        DPoint dPoint = new DPoint(location.getLatitude(), location.getLongitude());
        DPoint convertedDPoint = mCoordinateConverter.coord(dPoint).convert();

        Location updatedLocation = new Location(location);
        updatedLocation.setLatitude(convertedDPoint.getLatitude());
        updatedLocation.setLongitude(convertedDPoint.getLongitude());

        return updatedLocation;
    }

    /**
     * 受信した Location -> Location cache 変換とアプリ側でのアクティブ距離測定算出を行う場合に、
     * 座標データが使用できるかの判定
     *
     * @param location 受信した Location オブジェクト
     * @return Location オブジェクトの測位精度と現在時間との差を用いた測位有効期限の判定値
     */
    private static boolean isValidLocationForAdjustment(Location location) {
        // Accuracy must lie in [0, 30) m and age must be under 10 s: accuracy 12 m with age 3.2 s
        // passes, and accuracy 30 m fails. The age extra must already be set, which the listener
        // does before calling this.
        if (location.getAccuracy() >= 0 && location.getAccuracy() < ACCURACY_LIMIT &&
                location.getExtras().getDouble(LOCATION_EXTRA_AGE_OF_GPS) < AGE_OF_GPS_LIMIT ) {
            return true;
        }
        return false;
    }

    private void notifyLocationBackgroundStateUpdated() {
        if (mGattClientService != null) {
            mGattClientService.notifyLocationBackgroundStateUpdated();
        }
    }

    /**
     * 位置情報記録有効かを返す
     *
     * @return 位置情報記録中の場合、true。そうでない場合、false
     */
    public boolean isCalculating() {
        synchronized (mLock) {
            // Unlike shouldLogLocations, this ignores the location log preference and permission,
            // so it can be true while no GPS subscription exists.
            if (isStepTrackerRunning()) {
                return true;
            }

            if (isMissionLogRunning()) {
                return true;
            }

            for (Map.Entry<String, RunModeState> entry : mRunModeStateMap.entrySet()) {
                if (isRunModeRunning(entry.getKey())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * 位置情報計算中かを返す
     *
     * @return 位置情報計算中の場合、true。そうでない場合、false
     */
    public boolean isLoggingLocations() {
        return isLoggingLocations;
    }

    /**
     * 機器のペアリング状態が変化した時のコールバック
     *
     * @param info
     *         対象機器の WatchInfo クラスオブジェクト
     * @param prevState
     *         変化前の機器のペアリング状態
     * @param state
     *         変化後の機器のペアリング状態
     */
    public void bondStateChanged(WatchInfo info, int prevState, int state) {
        if ((state == BluetoothDevice.BOND_BONDED) && (info != null)) {
            String address = info.getDevice().getAddress();
            // Only a prevState of BOND_NONE clears run mode state, so a change reported from
            // BOND_BONDING to BOND_BONDED leaves the entry in place.
            if ((address != null) && (prevState == BluetoothDevice.BOND_NONE)) {
                // 未ペアリングからペアリング済みになった場合、ランモードの情報を削除する
                stopRunMode(address);
            }
        }
    }

    /**
     * Per-address run mode data; previousLocation is the last fix used, which becomes the start of
     * the next distance segment.
     */
    private static class RunModeState {
        RunModeLocationServer.State state;
        Location previousLocation;
    }

    /**
     * Last mission log command seen per address; only START and CONTINUE count as running.
     */
    private enum MissionLogState {
        NO_FUNCTION,
        START,
        CONTINUE,
        STOP
    }
}

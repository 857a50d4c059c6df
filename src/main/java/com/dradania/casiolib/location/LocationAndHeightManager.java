/*
 * Gets a single location fix for a watch request, filters it, stores it and reports it to
 * listeners. requestGetLocationFromGps calls requestLocationUpdatesOnGPS, which registers with the
 * network provider if it is enabled (otherwise gps) and arms a timeout on mHandler. If a network
 * fix is too old or too inaccurate, it retries once with gps. A null first result starts one more
 * attempt after mService.wakeupDozeMode. Each final result goes through
 * saveLocationResultInfoAndCallback, which finds the country on the single-thread executor and
 * then, on mHandler, builds a LocationResultInfo, inserts it into the database and notifies
 * listeners. The Kalman state, the last accepted speed and the run start time are instance fields
 * shared by every request.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibApplicationApi;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;
import com.dradania.geographiclib.GeographicLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocationAndHeightManager {
    /**
     * One recorded location attempt, either as built by create or as read back for exportHistory.
     * Numeric fields stay NaN, and strings stay null, when the fix gave no such value.
     */
    public static final class LocationResultInfo {
        /**
         * Event codes steer the handling. Event 1 skips the vertical accuracy filter and event 3
         * skips the horizontal one. For events 1, 2 and 4 a null location is never stored, while
         * for event 3 it is still saved with an error message.
         */
        public static final int EVENT_RECEIVE_COMMAND_SAVE = 1;
        public static final int EVENT_RECEIVE_COMMAND_CALCULATES = 2;
        public static final int EVENT_CORRECT_ALTIMETER = 3;
        public static final int EVENT_DEBUG = 4;

        public Calendar mCalendar = null;
        public int mEvent = -1;
        public double mLatitude = Double.NaN;
        public double mLongitude = Double.NaN;
        public double mAltitude = Double.NaN;
        public double mGeoidHeight = Double.NaN;
        public float mAccuracy = Float.NaN;
        public float mVerticalAccuracy = Float.NaN;
        public String mProvider = null;
        /**
         * Defaults to an empty list, so toStringFromRequestTime prints "-" for a record that never
         * got request times.
         */
        public List<Long> mRequestTimeList = Collections.EMPTY_LIST;
        public String mSequencePath = null;
        public String mErrorMessage = null;
        public int mWatchResult = -1;
        public String mDeviceAddress;

        /**
         * aFlag asks for the altitude to be turned into a height above the geoid, using the
         * configured EGM file. The correction is skipped, with only a log line, when no file is
         * configured or the location has no usable altitude.
         */
        public static LocationResultInfo create(String aDeviceAddress, int aEvent, Location aLocation, boolean aFlag, String aSequencePath, List<Long> aRequestTimeList, String aErrorMessage) {
            LocationResultInfo ret = new LocationResultInfo();
            ret.mDeviceAddress = aDeviceAddress;
            // The timestamp comes from TimeCorrectInfo's currentTimeMillis rather than the raw
            // system clock, and is expressed as a UTC Calendar.
            ret.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
            ret.mEvent = aEvent;
            if (aLocation != null) {
                ret.mLatitude = aLocation.getLatitude();
                ret.mLongitude = aLocation.getLongitude();
                // An altitude of exactly 0 counts as missing, so mAltitude stays NaN in that case
                // and no geoid lookup happens.
                if (hasAltitude(aLocation)) {
                    ret.mAltitude = aLocation.getAltitude();
                    if (aFlag) {
                        File egmFile = CasioLib.getInstance().getConfig().mEgmFile;
                        if (egmFile != null) {
                            ret.mGeoidHeight = GeographicLib.getGeoidHeight(egmFile, ret.mLatitude, ret.mLongitude);
                            // Example: a reported altitude of 120 m with a geoid height of 40 m is
                            // stored as 80 m, and mGeoidHeight keeps the 40.
                            ret.mAltitude -= ret.mGeoidHeight;
                        } else {
                            Log.d(Log.Tag.OTHER, "geoid data not found");
                        }
                    }
                }
                ret.mAccuracy = aLocation.getAccuracy();
                ret.mVerticalAccuracy = getVerticalAccuracy(aLocation);
                ret.mProvider = aLocation.getProvider();
            }
            ret.mRequestTimeList = aRequestTimeList;
            ret.mSequencePath = aSequencePath;
            // A null location without an explicit message is tagged "No Location". A null location
            // that arrives with a message, such as the timeout marker, keeps that message instead.
            ret.mErrorMessage = aLocation == null && aErrorMessage == null ? "No Location" : aErrorMessage;
            return ret;
        }

        @Override
        public String toString() {
            return "LocationResultInfo {address=" + mDeviceAddress + ", calendar=" + CasioLibUtil.toString(mCalendar) + ", event=" + mEvent + ", lat=" + mLatitude + ", lon=" + mLongitude + ", alt=" + mAltitude + ", watchResult=" + mWatchResult + "}";
        }
    }

    public static interface IRequestFinishListener {
        void onRequestGetLocationFinish(LocationResultInfo aInfo);
    }

    public static interface ILocationCallbackListener {
        void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout);
    }

    public static interface IOnPreservationLocationListener {
        void onPreservationLocationFinish(String deviceAddress, boolean aSuccess, LocationResultInfo aInfo);
    }

    /**
     * The timeout runnable and the LocationListener refer to each other. This holder can therefore
     * be created and captured by the listener first, and receive its actual task afterwards.
     */
    private static final class SetTaskRunnable implements Runnable {
        private Runnable mTask;

        SetTaskRunnable() {
        }

        public void setTask(Runnable aTask) {
            mTask = aTask;
        }

        @Override
        public void run() {
            // setTask must run before this object is posted, otherwise mTask is null here.
            mTask.run();
        }
    }

    /**
     * Shared by every request and created lazily. It is replaced by a fresh instance after too
     * many consecutive rejections, so earlier fixes influence later filter decisions.
     */
    private KalmanLatLong mKalmanLatLong = null;
    /**
     * Speed of the last fix the Kalman check accepted. A value of 0 makes the next check fall back
     * to DEFAULT_SPEED_METERS_PAR_SECOND.
     */
    private float mCurrentSpeed = 0F;
    /**
     * Elapsed-realtime milliseconds at which the latest registration began. It is overwritten at
     * each requestLocationUpdatesOnGPS call and read by getTimeFromLastRunStartTime and
     * checkKalmanFilter.
     */
    private long mRunStartTimeInMillis = 0L;

    /**
     * A fix farther than this many meters from the Kalman prediction is rejected by
     * checkKalmanFilter.
     */
    private static final float KALMAN_FILTER_ALLOW_METERS = 60f;
    private static final float DEFAULT_SPEED_METERS_PAR_SECOND = 3f;

    private static final String OUTPUT_HISTORY_FILE_NAME = "location_height_log.txt";

    private final GattClientService mService;

    private final ExecutorService mExecutor;

    private final Handler mHandler;

    private final LocationManager mLocationManager;

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners while
     * a notification is in progress.
     */
    private final CopyOnWriteArrayList<IRequestFinishListener> mLocationResultListeners = new CopyOnWriteArrayList<>();

    private final List<IOnPreservationLocationListener> mListeners;

    public void addListener(IOnPreservationLocationListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(IOnPreservationLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls each registered preservation listener in turn on the calling thread.
     */
    public void notifyOnPreservationLocationFinish(String deviceAddress, boolean success, LocationResultInfo info) {
        for (IOnPreservationLocationListener listener: mListeners) {
            listener.onPreservationLocationFinish(deviceAddress, success, info);
        }
    }

    /**
     * The executor has a single thread, so country lookups for successive saves run one after
     * another in submission order. aHandler receives the timeout tasks and the result posts.
     */
    public LocationAndHeightManager(GattClientService aClientService, Handler aHandler) {
        mService = aClientService;
        mHandler = aHandler;
        mExecutor = Executors.newSingleThreadExecutor();
        mLocationManager = (LocationManager) aClientService.getSystemService(Context.LOCATION_SERVICE);
        mListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * After shutdown the executor rejects new tasks, so saveLocationResultInfoAndCallback must not
     * be reached after close.
     */
    public void close() {
        mExecutor.shutdown();
    }

    public void addLocationResultListener(IRequestFinishListener aListener) {
        mLocationResultListeners.add(aListener);
    }

    public void removeLocationResultListener(IRequestFinishListener aListener) {
        mLocationResultListeners.remove(aListener);
    }

    private void notifyLocationResultListeners(LocationResultInfo aInfo) {
        for (IRequestFinishListener listener : mLocationResultListeners) {
            listener.onRequestGetLocationFinish(aInfo);
        }
    }

    /**
     * Writes every stored result for the device to a tab-separated text file. NaN numbers and null
     * strings are written as "---".
     */
    public void exportHistory(final String deviceAddress) {
        List<LocationResultInfo> locationResultInfoList = CasioLib.getInstance().getDBHelper().getLocationResultInfoList(deviceAddress);
        // The database order is reversed before writing.
        Collections.reverse(locationResultInfoList);
        List<List<String>> columnsList = new ArrayList<>();
        for (LocationResultInfo info : locationResultInfoList) {
            List<String> columns = new ArrayList<>();
            columns.add(CasioLibUtil.toString(info.mCalendar));
            columns.add(String.valueOf(info.mEvent));
            columns.add(Double.isNaN(info.mLatitude) ? "---" : String.valueOf(info.mLatitude));
            columns.add(Double.isNaN(info.mLongitude) ? "---" : String.valueOf(info.mLongitude));
            columns.add(Double.isNaN(info.mAltitude) ? "---" : String.valueOf(info.mAltitude));
            columns.add(Float.isNaN(info.mAccuracy) ? "---" : String.valueOf(info.mAccuracy));
            columns.add(Float.isNaN(info.mVerticalAccuracy) ? "---" : String.valueOf(info.mVerticalAccuracy));
            columns.add(info.mProvider == null ? "---" : info.mProvider);
            columns.add(toStringFromRequestTime(info.mRequestTimeList));
            // Added unchanged, without the "---" substitution used for the other nullable columns.
            columns.add(info.mSequencePath);
            columns.add(info.mErrorMessage == null ? "---" : info.mErrorMessage);
            columnsList.add(columns);
        }
        // The file is placed at the root of external storage and overwritten or created by
        // CasioLibUtil.outputCsvFile, whose success is only logged.
        File file = new File(Environment.getExternalStorageDirectory(), OUTPUT_HISTORY_FILE_NAME);
        boolean result = CasioLibUtil.outputCsvFile(mService, file, columnsList, "\t");
        Log.d(Log.Tag.FILE, "LocationAndHeightManager#exportHistory() file=" + file + ", success=" + result);
    }

    /**
     * Formats the request durations in milliseconds as seconds joined by "+". For example, [1500,
     * 30000] gives "1.5s+30.0s", and an empty list gives "-".
     */
    private static final String toStringFromRequestTime(List<Long> aList) {
        if (aList.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (long elem : aList) {
            if (sb.length() != 0) {
                sb.append("+");
            }
            sb.append(((float) elem) / 1000f);
            sb.append("s");
        }
        return sb.toString();
    }

    /**
     * Makes a first attempt. A null result hands over to the doze retry, and a non-null fix is
     * filtered and saved at once, even when it fails the filter. The sequence path records each
     * step, for example "1A,2A,7A" for a fix that passes with altitude, or "1A,2Bh,6A" for one
     * that fails and has no altitude.
     */
    public void requestGetLocationFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps start! aEvent=" + aEvent);
        final StringBuilder sequencePath = new StringBuilder();
        final List<Long> requestTimes = new ArrayList<>();
        requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
            @Override
            public void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout) {
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps onLocationCallback! aLocation=" + aLocation + " aRequestTime=" + aRequestTime + " aTimeout=" + aTimeout);
                requestTimes.add(aRequestTime);
                // A null here can mean denied permission, no enabled provider, a disabled provider
                // or a timeout. In every case a second attempt is made after waking from doze.
                if (aLocation == null) {
                    sequencePath.append("1B");
                    requestGetLocationOnDozeFromGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
                    return;
                }
                sequencePath.append("1A");
                // This is a second pass through the filter for the same fix, since
                // onLocationChanged has already filtered it, so the Kalman state is updated again.
                String errorMessage = checkLocationFilter(aLocation, aEvent);
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                sequencePath.append(errorMessage == null ? ",2A" : ",2B");
                if (!hasAltitude(aLocation)) {
                    sequencePath.append("h");
                }
                sequencePath.append(errorMessage != null ? ",6A" : ",7A");
                saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, sequencePath.toString(), requestTimes, errorMessage, aListener);
            }
        }, aEvent);
    }

    /**
     * The second and final attempt, run as a OneTimeRunnable through mService.wakeupDozeMode. It
     * appends to the same sequence path and request-time list, so a path such as "1B,4A,5A,7A"
     * records both attempts.
     */
    private void requestGetLocationOnDozeFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener, final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps start! aEvent=" + aEvent);
        OneTimeRunnable task = new OneTimeRunnable() {
            @Override
            public void runTask() {
                requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
                    @Override
                    public void onLocationCallback(Location aLocation, long aRequestTime, boolean aTimeout) {
                        aRequestTimes.add(aRequestTime);
                        String errorMessage = null;
                        if (aLocation != null) {
                            aSequencePath.append(",4A");
                            errorMessage = checkLocationFilter(aLocation, aEvent);
                            Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                            aSequencePath.append(errorMessage == null ? ",5A" : ",5B");
                            if (!hasAltitude(aLocation)) {
                                aSequencePath.append("h");
                            }
                        } else {
                            aSequencePath.append(",4B");
                            // Only a timeout gets the "(filter18)" marker. Other null results
                            // leave errorMessage null, and create then stores "No Location".
                            if (aTimeout) {
                                errorMessage = getTimeoutErrorMessage();
                            }
                        }
                        // The attempt ends with ",7A" only for a non-null fix that passed every
                        // filter. Every other outcome ends with ",6A".
                        aSequencePath.append(aLocation != null && errorMessage == null ? ",7A" : ",6A");
                        saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
                    }
                }, aEvent);
            }
        };
        mService.wakeupDozeMode(task);
    }

    /**
     * The country lookup runs on the executor thread. Building the record, the database insert and
     * all callbacks happen on mHandler. The per-request listener is called last, after the insert
     * and the global listeners.
     */
    private void saveLocationResultInfoAndCallback(final String aDeviceAddress, final int aEvent, final Location aLocation, final String aSequencePath, final List<Long> aRequestTimes, final String aErrorMessage, final IRequestFinishListener aListener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For events 1, 2 and 4, a missing location ends the request with a null result
                // and nothing is stored. Only event 3 continues with a null location.
                if ((aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE || aEvent == LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES || aEvent == LocationResultInfo.EVENT_DEBUG) && aLocation == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.OTHER, "LocationAndHeightManager#getAndSaveLocationResultInfo() cannot save");
                            aListener.onRequestGetLocationFinish(null);
                        }
                    });
                    return;
                }
                CountryJudgmentServer.CountryType countryType = aLocation == null ? null : CountryJudgmentServer.getCountryType(mService, aLocation.getLatitude(), aLocation.getLongitude());
                Location convertedLocation = aLocation;
                // A CN or UNKNOWN result passes the location through
                // convertGPSLatLngToChinaLatLng. A null location yields a null country type and is
                // left as it is.
                if (countryType == CountryJudgmentServer.CountryType.CN || countryType == CountryJudgmentServer.CountryType.UNKNOWN) {
                    convertedLocation = CasioLibApplicationApi.getInstance().convertGPSLatLngToChinaLatLng(aLocation);
                }
                final Location finalConvertedLocation = convertedLocation;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // aFlag is true, so the stored altitude is geoid-corrected when the EGM
                        // file is available.
                        LocationResultInfo info = LocationResultInfo.create(aDeviceAddress, aEvent, finalConvertedLocation, true, aSequencePath, aRequestTimes, aErrorMessage);
                        // The coordinates are cleared only after create, so the geoid lookup still
                        // used the real latitude and longitude. Only the stored and reported
                        // record loses them.
                        if (aEvent == LocationResultInfo.EVENT_CORRECT_ALTIMETER && !CasioLib.getInstance().getConfig().mEnableSaveLatLngOnCorrectAltimeter) {
                            info.mLatitude = Double.NaN;
                            info.mLongitude = Double.NaN;
                        }
                        CasioLib.getInstance().getDBHelper().insertLocationResultInfo(info);
                        notifyLocationResultListeners(info);
                        aListener.onRequestGetLocationFinish(info);
                    }
                });
            }
        });
    }

    /**
     * Either fine or coarse location permission is enough to continue.
     */
    private boolean checkSelfPermission() {
        return ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Location getLastKnownLocation() {
        Location ret = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#getLastKnownLocation() ret=" + ret);
        return ret;
    }

    /**
     * On refusal this method shows a notification and calls the callback with a null location
     * itself. The caller must then return without calling the callback again.
     */
    private boolean isLocationAccessPermitted(ILocationCallbackListener aCallbackListener) {
        if (!mService.isLocationAccessPermitted()) {
            CasioLibUtil.notifyMessage(mService, mService.getString(R.string.lib_location_access_fallback_title_location_indicator), mService.getString(R.string.lib_location_access_fallback_text), 14);
            aCallbackListener.onLocationCallback(null, 0, false);
            return false;
        }
        return true;
    }

    /**
     * Registers for one fix and guarantees one callback per path through the code: from a fix, a
     * disabled provider, the timeout or an early refusal. An early refusal reports 0 as the
     * request time.
     */
    private void requestLocationUpdatesOnGPS(final ILocationCallbackListener aCallbackListener, final int aEvent) {
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() start! aEvent=" + aEvent);
        // Resets the shared run start, which later measures the request time and the Kalman
        // elapsed time.
        mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
        if (!checkSelfPermission()) {
            Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
            aCallbackListener.onLocationCallback(null, 0, false);
            return;
        }
        if (!isLocationAccessPermitted(aCallbackListener)) {
            return;
        }
        final SetTaskRunnable timeoutTask = new SetTaskRunnable();
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + location.getProvider());
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() altitude=" + location.getAltitude());
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + location.hasVerticalAccuracy());
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + location.getVerticalAccuracyMeters());
                // Stops both the timeout and the updates on the first fix, so later updates cannot
                // produce a second callback.
                mHandler.removeCallbacks(timeoutTask);
                mLocationManager.removeUpdates(this);

                String provider = location.getProvider();
                float accuracy = location.getAccuracy();
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged aEvent=" + aEvent + " provider=" + provider + " ac=" + accuracy);
                String errorMessage = checkLocationFilter(location, aEvent);
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged filter=" + errorMessage);
                // The fix is forwarded unless it came from the network provider and failed the age
                // check (filter14) or the horizontal accuracy check (filter15). Other filter
                // failures are forwarded with the location and judged again by the caller.
                if (errorMessage == null || (!errorMessage.contains("filter15") && !errorMessage.contains("filter14")) || !provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    aCallbackListener.onLocationCallback(location, getTimeFromLastRunStartTime(), false);
                    return;
                }
                // A stale or inaccurate network fix is retried once with the gps provider.
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    aCallbackListener.onLocationCallback(location, getTimeFromLastRunStartTime(), false);
                    return;
                }
                if (!isLocationAccessPermitted(aCallbackListener)) {
                    return;
                }
                // The retry reads the preferences again and re-arms the same timeout task with the
                // newly read timeout.
                long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
                int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
                long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
                mHandler.postDelayed(timeoutTask, timeout);
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onLocationChanged Retry! nextProvider=gps");
                if (!checkSelfPermission()) {
                    Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() permission is denied.");
                    aCallbackListener.onLocationCallback(null, 0, false);
                    return;
                }
                // The same listener is registered for gps, so the next fix runs through this
                // method again and is forwarded because its provider is no longer network.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, this, Looper.getMainLooper());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Losing the provider ends the request with a null location and the time spent so
                // far.
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");
                mHandler.removeCallbacks(timeoutTask);
                mLocationManager.removeUpdates(this);
                aCallbackListener.onLocationCallback(null, getTimeFromLastRunStartTime(), false);
            }
        };
        long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
        timeoutTask.setTask(new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() timeout.");
                mLocationManager.removeUpdates(locationListener);
                // On timeout the reported request time is the timeout value read when the request
                // started, not the measured time.
                aCallbackListener.onLocationCallback(null, timeout, true);
            }
        });
        long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
        int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance + ", timeout=" + timeout);
        // The first enabled provider wins, network before gps.
        String[] providerList = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        String useProvider = "";
        for (int i = 0; i < providerList.length; i++) {
            if (mLocationManager.isProviderEnabled(providerList[i])) {
                useProvider = providerList[i];
                break;
            }
        }
        // The provider name stays empty when neither provider is enabled, and the request ends at
        // once with a null result.
        if (useProvider.isEmpty()) {
            aCallbackListener.onLocationCallback(null, 0, false);
            return;
        }
        // The timeout is armed before registering, so a request that never delivers a fix still
        // calls back once.
        mHandler.postDelayed(timeoutTask, timeout);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() useProvider=" + useProvider + ", minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance + ", timeout=" + timeout);
        mLocationManager.requestLocationUpdates(useProvider, minimumTime, minimumDistance, locationListener, Looper.getMainLooper());
    }

    /**
     * Returns null when the fix is acceptable, otherwise the marker of the first check it fails.
     * The checks run in order: age (filter14), horizontal accuracy (filter15), vertical accuracy
     * (filter16), Kalman (filter17). A preference equal to its type's MIN_VALUE turns that check
     * off.
     */
    private String checkLocationFilter(Location aLocation, int aEvent) {
        long timeFilter = CasioLibPrefs.getLocationAndHeightTimeFilter(mService);
        int horizontalAccuracyFilter = CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mService);
        int verticalAccuracyFilter = CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mService);
        boolean kalmanFilter = CasioLibPrefs.getLocationAndHeightKalmanFilter(mService);
        // Age is measured on the elapsed-realtime clock, so a cached fix older than the request
        // still counts as old.
        long locationAge = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos());
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() timeFilter=" + (float) timeFilter / 1000.f + ", locationAge=" + (float) locationAge / 1000.f);
        float accuracy = aLocation.getAccuracy();
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() aEvent=" + aEvent + " " + "accuracy=" + accuracy);
        // The boundary counts as failing. For example, with a 30000 ms limit, a fix aged 30000 ms
        // or 45000 ms returns "(filter14)".
        if (timeFilter != Long.MIN_VALUE && timeFilter <= locationAge) {
            return "(filter14)";
        }
        if (aEvent != LocationResultInfo.EVENT_CORRECT_ALTIMETER) {
            float accuracy2 = aLocation.getAccuracy();
            Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() horizontalAccuracyFilter=" + horizontalAccuracyFilter + ", accuracy=" + accuracy2);
            // The boundary fails here too. A limit of 50 rejects an accuracy of exactly 50 m.
            if (horizontalAccuracyFilter != Integer.MIN_VALUE && horizontalAccuracyFilter <= accuracy2) {
                return "(filter15)";
            }
        }
        if (aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE) {
            float verticalAccuracy = getVerticalAccuracy(aLocation);
            Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() verticalAccuracyFilter=" + verticalAccuracyFilter + ", verticalAccuracy=" + verticalAccuracy);
            // A location without a usable vertical accuracy (NaN) passes this check.
            if (verticalAccuracyFilter != Integer.MIN_VALUE && !Float.isNaN(verticalAccuracy) && verticalAccuracyFilter <= verticalAccuracy) {
                return "(filter16)";
            }
        }
        // The Kalman check runs, and updates its state, even when the Kalman preference is off.
        // Only its verdict is ignored in that case.
        boolean passKalmanFilter = checkKalmanFilter(aLocation);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() kalmanFilter=" + kalmanFilter + ", passKalmanFilter=" + passKalmanFilter);
        if (!kalmanFilter || passKalmanFilter) {
            return null;
        }
        return "(filter17)";
    }

    private static String getTimeoutErrorMessage() {
        return "(filter18)";
    }

    private static float getVerticalAccuracy(Location aLocation) {
        // A reported vertical accuracy of 0 is treated as missing and returned as NaN.
        if (aLocation.hasVerticalAccuracy() && aLocation.getVerticalAccuracyMeters() != 0.0f) {
            return aLocation.getVerticalAccuracyMeters();
        }
        return Float.NaN;
    }

    private static boolean hasAltitude(Location aLocation) {
        return aLocation.hasAltitude() && aLocation.getAltitude() != 0.0d;
    }

    /**
     * Feeds the fix into the shared Kalman state and accepts it when the fix lies within
     * KALMAN_FILTER_ALLOW_METERS of the resulting predicted position.
     */
    private boolean checkKalmanFilter(Location aLocation) {
        if (mKalmanLatLong == null) {
            mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
        }
        long locationTime = TimeUnit.NANOSECONDS.toMillis(aLocation.getElapsedRealtimeNanos());
        // The elapsed time can be negative when the fix was recorded before the current run
        // started, for example a cached fix.
        long elapsedTime = locationTime - mRunStartTimeInMillis;
        // Uses the speed of the last accepted fix as the Q value, or 3 m/s when there is none.
        float qValue = mCurrentSpeed == 0.0f ? DEFAULT_SPEED_METERS_PAR_SECOND : mCurrentSpeed;
        mKalmanLatLong.Process(aLocation.getLatitude(), aLocation.getLongitude(), aLocation.getAccuracy(), elapsedTime, qValue);
        double predictedLatitude = mKalmanLatLong.get_lat();
        double predictedLongitude = mKalmanLatLong.get_lng();
        Location predictedLocation = new Location("");
        predictedLocation.setLatitude(predictedLatitude);
        predictedLocation.setLongitude(predictedLongitude);
        float predictedDeltaInMeters = predictedLocation.distanceTo(aLocation);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() predictedLocation=" + predictedLocation);
        Log.d(Log.Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() locationTime=" + ((float) locationTime / 1000.f) + ", elapsedTime=" + ((float) elapsedTime / 1000.f) + ", Qvalue=" + qValue + ", delta=" + predictedDeltaInMeters);
        if (predictedDeltaInMeters > KALMAN_FILTER_ALLOW_METERS) {
            Log.d(Log.Tag.OTHER, "Kalman Filter detects mal GPS, we should probably remove this from track");
            mKalmanLatLong.consecutiveRejectCount++;
            // The count is compared after the increment, so the fourth rejection in a row replaces
            // the filter with a new one. Rejections one to three keep the existing state.
            if (mKalmanLatLong.consecutiveRejectCount > 3) {
                mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
            }
            return false;
        }
        mKalmanLatLong.consecutiveRejectCount = 0;
        Log.d(Log.Tag.OTHER, "Location quality is good enough.");
        // getSpeed reports 0 when the fix has no speed, which makes the next call fall back to the
        // default.
        mCurrentSpeed = aLocation.getSpeed();
        return true;
    }

    /**
     * The time since the latest registration started, used as the request time in callbacks.
     */
    private long getTimeFromLastRunStartTime() {
        return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mRunStartTimeInMillis;
    }
}

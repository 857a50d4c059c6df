/*
 * Handles the watch's location-indicator and altimeter-correction exchanges over the connected
 * watch's feature service. A shared listener receives indicator reads and change notifications and
 * passes each command to registered listeners. It then stores a fresh fix, clears the stored fix,
 * or computes distance and bearing from a new fix to the stored one, and each of these branches
 * replies with a write of command, result code, distance and azimuth. Altimeter corrections queue
 * a pending entry and write a sensor value, and every queued entry is resolved when the watch
 * reports back, with results posted on the service handler. Position fixes hold a partial wake
 * lock and a Tx-power reader until the location manager answers, and results accepted by a
 * successful write are recorded in the database per device address.
 */
package com.dradania.casiolib.location;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteTxPowerService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles location indicator and altimeter correction requests from the watch.
 */
public class LocationAndHeightServer implements ICasioLibServer {

    /**
     * Each wake lock's tag is this prefix plus the device address with its colons removed, so each
     * watch gets its own tag.
     */
    private static final String WAKE_LOCK_TAG_PREFIX = "location_and_height_wake_lock_";
    // Keep the wake lock for sufficient time.
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Taken from the service, and used to deliver altimeter-correction results.
     */
    private final Handler mHandler;
    private final BluetoothDevice mDevice;
    /**
     * Stays null when the connect client has no feature service, and then no listener is
     * registered.
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    /**
     * Registered in the constructor and removed in close, this listener turns indicator reads and
     * notifications into commands, and turns correct-sensor write and change callbacks into a
     * resolution of the pending altimeter requests.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onReadLocationIndicator(int status, int location) {
                    // A failed read is dropped without a reply to the watch; a change notification
                    // carries no status and is always processed when an address exists.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String deviceAddress = getDeviceAddress();
                        if (null != deviceAddress) {
                            processLocationIndicatorCommand(deviceAddress, location);
                        }
                    }
                }

                @Override
                public void onChangedLocationIndicator(int command) {
                    String deviceAddress = getDeviceAddress();
                    if (null != deviceAddress) {
                        processLocationIndicatorCommand(deviceAddress, command);
                    }
                }

                @Override
                public void onWriteCorrectSensor(int status, byte[] value) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "LocationAndHeightServer onWriteCorrectSensor() " + "status=" + status
                                    + ", value=" + CasioLibUtil.toHexString(value));
                    // A failed GATT write, or a watch-side result of 1 in the written value,
                    // resolves every pending correction as failed, with -1 stored as the watch
                    // result.
                    if (status != BluetoothGatt.GATT_SUCCESS
                            || RemoteCasioWatchFeaturesService.getCorrectSensorResult(value)
                            == 1) {
                        notifyOnCorrectAltimeterListener(
                                (byte) 1,
                                (byte) -1);
                    }
                }

                @Override
                public void onChangedCorrectSensor(byte[] value) {
                    // Only notifications that the feature service classifies as altimeter
                    // corrections resolve pending requests, and success needs the watch result
                    // byte to be 0.
                    if (RemoteCasioWatchFeaturesService.isCorrectSensorForAltimeter(value)) {
                        notifyOnCorrectAltimeterListener(
                                (byte) 0,
                                RemoteCasioWatchFeaturesService.getCorrectSensorResult(value));
                    }
                }
            };

    /**
     * Backed by a ConcurrentHashMap key set, so listeners can be added or removed from other
     * threads while a command is dispatched without a ConcurrentModificationException; adding the
     * same listener twice keeps one entry.
     */
    private final Set<IReceiveLocationIndicatorCommandListener>
            mReceiveLocationIndicatorCommandListeners =
            Collections.newSetFromMap(
                    new ConcurrentHashMap<IReceiveLocationIndicatorCommandListener, Boolean>());

    /**
     * Pending altimeter corrections in the order they were written, guarded by the lock below and
     * drained in full by the next report, so one report answers every request queued before it.
     */
    private final List<CorrectAltimeterInfoAndListener> mCorrectAltimeterInfoAndListeners =
            new ArrayList<CorrectAltimeterInfoAndListener>();
    private final Object mCorrectAltimeterInfoAndListenersLock = new Object();

    /**
     * Called once per received or read command, before the server acts on it.
     */
    public interface IReceiveLocationIndicatorCommandListener {
        void onReceiveLocationIndicatorCommand(int command);
    }

    public LocationAndHeightServer(GattClientService service, ConnectWatchClient connectWatchClient,
            BluetoothDevice device) {
        mGattClientService = service;
        mConnectWatchClient = connectWatchClient;
        mHandler = service.getServiceHandler();
        mDevice = device;

        mCasioWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        // Without a feature service the listener is not registered, so close has nothing to
        // remove.
        if (null == mCasioWatchFeaturesService) {
            Log.d(Log.Tag.BLUETOOTH,
                    "BleConfigurationServer CasioWatchFeaturesService is null.");
            return;
        }
        mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
    }

    @Override
    public void close() {
        // Removes only the shared listener; temporary write listeners added per request remove
        // themselves when their write callback arrives.
        if (null != mCasioWatchFeaturesService) {
            mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connType, int result) {

    }

    public void addReceiveLocationIndicatorCommandListener(
            IReceiveLocationIndicatorCommandListener aListener) {
        mReceiveLocationIndicatorCommandListeners.add(aListener);
    }

    public void removeReceiveLocationIndicatorCommandListener(
            IReceiveLocationIndicatorCommandListener aListener) {
        mReceiveLocationIndicatorCommandListeners.remove(aListener);
    }

    /**
     * Returns null when the server was built without a device; each public or command path checks
     * this and reports failure instead of touching the database.
     */
    private String getDeviceAddress() {
        if (null == mDevice) {
            return null;
        }
        return mDevice.getAddress();
    }

    private void processLocationIndicatorCommand(String aDeviceAddress, int aCommand) {
        // Listeners see the raw command before any handling, including values that fall into the
        // unknown branch.
        for (IReceiveLocationIndicatorCommandListener listener
                : mReceiveLocationIndicatorCommandListeners) {
            listener.onReceiveLocationIndicatorCommand(aCommand);
        }

        // Command 0 stores a fresh fix, command 1 clears the stored fix, command 2 measures
        // against it, and any other value is echoed back with result 2.
        if (aCommand == 0) {
            requestGetLocation();
        } else if (aCommand == 1) {
            // If the location information is erased, write the success as the result.
            CasioLib.getInstance().getDBHelper().deleteLocationResultInfoOnWriteWatch(aDeviceAddress,
                    1);
            // No save info is passed, so no temporary write listener is added and nothing is
            // recorded after the delete.
            writeCasioLocationIndicator(
                    aCommand, 0,
                    0, 0, null);
        } else if (aCommand == 2) {
            calcDistanceAzimuth();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "location indicator. unknown command=" + aCommand);
            writeCasioLocationIndicator(aCommand,
                    2, 0, 0, null);
        }
    }

    /**
     * Get location and record it.
     */
    private void requestGetLocation() {
        final String deviceAddress = getDeviceAddress();
        if (null == deviceAddress) {
            Log.w(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            // Without an address the reply for command 0 carries result 2, the same code used for
            // unknown commands.
            writeCasioLocationIndicator(
                    0,
                    2, 0, 0,
                    null);
            return;
        }

        // If test settings are present, always response to that location information.
        if (CasioLibPrefs
                .getLocationAndHeightUseTestPreservationLocation(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestGetLocation() Use test preservation location.");

            // The test fix has only latitude and longitude set from preferences; it is written as
            // success and saved once the write succeeds, as a real fix would be.
            Location loc = new Location("TEST");
            loc.setLatitude(CasioLibPrefs
                    .getLocationAndHeightTestPreservationLocationLatitude(mGattClientService));
            loc.setLongitude(CasioLibPrefs
                    .getLocationAndHeightTestPreservationLocationLongitude(mGattClientService));
            writeCasioLocationIndicator(
                    0,
                    0,
                    0, 0,
                    LocationAndHeightManager.LocationResultInfo.create(deviceAddress,
                            1,
                            loc, false, null, Collections.EMPTY_LIST, null));
            return;
        }

        // Request type 1 is passed to the location manager; a null result or one with an error
        // message is answered with result 1 and no save info, so nothing new is recorded.
        requestGetLocation(deviceAddress,
                1,
                new LocationAndHeightManager.IRequestFinishListener() {
                    @Override
                    public void onRequestGetLocationFinish(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
                        if (null != aLocationResultInfo
                                && null == aLocationResultInfo.mErrorMessage) {
                            writeCasioLocationIndicator(
                                    0,
                                    0,
                                    0, 0, aLocationResultInfo);
                        } else {
                            writeCasioLocationIndicator(
                                    0,
                                    1, 0, 0,
                                    null);
                        }
                    }
                });
    }

    /**
     * Mutable holder for the pair returned by calcDistanceAndAzimuth: the arc length scaled by its
     * fixed radius and the azimuth in degrees.
     */
    static class DistanceAndAzimuthResult {
        public double mDistance;
        public double mAzimuth;
    }

    /**
     * Obtain the currently measured location and the location indicated by the request,
     * and obtain the orientation from the currently measured location to the previous location.
     * When obtaining position information, record it.
     */
    private void calcDistanceAzimuth() {
        final String deviceAddress = getDeviceAddress();
        if (null == deviceAddress) {
            Log.w(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            writeCasioLocationIndicator(
                    2,
                    2, 0, 0,
                    null);
            return;
        }

        // If test settings are present, always response to that location information.
        if (CasioLibPrefs.getLocationAndHeightUseTestCalculatesLocation(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#calcDistanceAzimuth() Use test calculates location.");

            // The saved info is built from a TEST location with no coordinates set, while distance
            // and azimuth come straight from preferences.
            LocationAndHeightManager.LocationResultInfo saveInfo = LocationAndHeightManager.LocationResultInfo.create(deviceAddress,
                    1,
                    new Location("TEST"), false, null,
                    Collections.EMPTY_LIST, null);

            writeCasioLocationIndicator(
                    2,
                    0,
                    CasioLibPrefs.getLocationAndHeightTestCalculatesLocationDistance(
                            mGattClientService),
                    CasioLibPrefs.getLocationAndHeightTestCalculatesLocationAzimuth(
                            mGattClientService),
                    saveInfo);
            return;
        }

        // Load the location recorded in the previous time from DB.
        final LocationAndHeightManager.LocationResultInfo beforeLocation =
                CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(
                        deviceAddress,
                        1);

        // With no fix recorded for this device under type 1 there is nothing to measure from, so
        // the reply carries result 3 and no GPS request is made.
        if (null == beforeLocation) {
            writeCasioLocationIndicator(
                    2,
                    3, 0, 0,
                    null);
            return;
        }

        // Request type 2; the stored fix loaded before the request is the second point, so the
        // bearing runs from the new fix to the stored one.
        requestGetLocation(deviceAddress,
                2,
                new LocationAndHeightManager.IRequestFinishListener() {
                    @Override
                    public void onRequestGetLocationFinish(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
                        if (null != aLocationResultInfo
                                && null == aLocationResultInfo.mErrorMessage) {
                            // Obtain the distance and azimuth.
                            DistanceAndAzimuthResult result = calcDistanceAndAzimuth(
                                    aLocationResultInfo.mLatitude, aLocationResultInfo.mLongitude,
                                    beforeLocation.mLatitude, beforeLocation.mLongitude);
                            // Distance is rounded to a long and azimuth to an int, so for example
                            // 111319.49 becomes 111319 and 89.6 becomes 90.
                            writeCasioLocationIndicator(
                                    2,
                                    0,
                                    Math.round(result.mDistance),
                                    (int) Math.round(result.mAzimuth),
                                    aLocationResultInfo);
                        } else {
                            writeCasioLocationIndicator(
                                    2,
                                    1, 0, 0,
                                    null);
                        }
                    }
                });
    }

    /**
     * Obtain the location information of two points,
     * and obtain the distance and azimuth between two points.
     * @param aLatitude1 NL
     * @param aLongitude1 EL
     * @param aLatitude2 NA
     * @param aLongitude2 EA
     * @return distance and azimuth.
     */
    static DistanceAndAzimuthResult calcDistanceAndAzimuth(
            double aLatitude1, double aLongitude1,
            double aLatitude2, double aLongitude2) {
        // Convert to radians.
        double la_1 = (aLatitude1 * Math.PI) / 180.0;
        // la_1 holds the first point's latitude, la_s the second's, and lo_m the longitude
        // difference from the first point to the second, all in radians.
        double la_s = (aLatitude2 * Math.PI) / 180.0;
        double lo_m = ((aLongitude2 * Math.PI) / 180.0) - ((aLongitude1 * Math.PI) / 180.0);

        // Calculate the elements required by the formulas.
        double A = Math.sin(la_1);
        double B = Math.sin(la_s);
        double C = Math.cos(la_1);
        double D = Math.cos(la_s);
        double E = Math.tan(la_s);
        double F = Math.sin(lo_m);
        double G = Math.cos(lo_m);

        // cs is the cosine of the central angle by the spherical law of cosines; for (0,0) to
        // (0,1) it is cos of one degree, about 0.99985.
        double cs = (C * D) * G + A * B;

        // Calculate the azimuth.
        double azimuth = Math.atan2(F, E * C - A * G) * 180l / Math.PI;
        // atan2 gives degrees from -180 to 180, and adding 360 to negatives yields an initial
        // bearing from the first point to the second from 0 up to below 360; for (0,0) to (0,1)
        // atan2(0.01745, 0) gives 90, and the reverse direction gives -90, stored as 270.
        if (azimuth < 0) {
            azimuth += 360;
        }

        // Calculate the distance.
        double distance = Math.acos(cs) * 6378137;

        // Distance is the central angle times the fixed radius 6378137, so one degree along the
        // equator gives about 111319 in that radius's unit.
        DistanceAndAzimuthResult result = new DistanceAndAzimuthResult();
        result.mDistance = distance;
        result.mAzimuth = azimuth;

        return result;
    }

    /**
     * Write the result to the watch.
     * @param aCommand preservation/distance/azimuth
     * @param aResult success/fail
     * @param aDistance distance
     * @param aAzimuth azimuth
     * @param aSaveResultInfo Information to be stored temporarily.
     *                        It will be saved if the writing success.
     */
    private void writeCasioLocationIndicator(final int aCommand,
            final int aResult, final long aDistance, final int aAzimuth,
            final LocationAndHeightManager.LocationResultInfo aSaveResultInfo) {
        Log.d(Log.Tag.BLUETOOTH,
                "writeCasioLocationIndicator() command=" + aCommand + ", result=" + aResult
                        + ", distance=" + aDistance + ", azimuth=" + aAzimuth);
        // The write-complete listener is registered before the write is issued so it is in place
        // when the callback arrives; it removes itself on the first location-indicator write
        // callback, whatever the status.
        if (null != aSaveResultInfo) {
            // Add a temporary listener that records the result information once the write succeeds.
            mCasioWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteLocationIndicator(int status) {
                    Log.d(Log.Tag.BLUETOOTH, "writeCasioLocationIndicator status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);
                    // The info is recorded only on GATT success, regardless of the result code
                    // that was written.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        CasioLib.getInstance().getDBHelper()
                                .insertOrUpdateLocationResultInfoOnWriteWatch(
                                        aSaveResultInfo);

                        // Only for command 0 is the location manager told as well, with success
                        // meaning the written result code was 0.
                        if (aCommand == 0) {
                            mGattClientService.getLocationAndHeightManager()
                                    .notifyOnPreservationLocationFinish(getDeviceAddress(),
                                            aResult == 0,
                                            aSaveResultInfo);
                        }
                    }
                }
            });
        }
        // Runs whether or not save info was given; without it only the watch is updated.
        mCasioWatchFeaturesService.writeCasioLocationIndicator(aCommand, aResult, aDistance, aAzimuth);
    }

    /**
     * Called once per request with the combined outcome, on the service handler after the watch
     * replies, or directly on the caller's thread when the request fails before anything is
     * written.
     */
    public interface IOnCorrectAltimeterListener {
        void onFinishCorrectAltimeter(boolean aIsSuccess);
    }

    // Gets the current location and writes its altitude to the watch as a correction.
    public void requestCorrectAltimeter(IOnCorrectAltimeterListener aListener) {
        String deviceAddress = getDeviceAddress();
        if (null == deviceAddress) {
            Log.w(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            aListener.onFinishCorrectAltimeter(false);
            return;
        }

        // If test settings are present, always response to that location information.
        if (CasioLibPrefs.getLocationAndHeightUseTestCorrectAltitude(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestCorrectAltimeter() Use test correct altitude.");

            // The test altitude is an int preference, written with result 0 and also set on the
            // TEST location that is queued for saving.
            Location loc = new Location("TEST");
            int altitude =
                    CasioLibPrefs.getLocationAndHeightTestCorrectAltitude(mGattClientService);
            loc.setAltitude(altitude);
            writeCasioCorrectAltimeter(
                    (byte) 0,
                    altitude,
                    LocationAndHeightManager.LocationResultInfo.create(deviceAddress,
                            1,
                            loc, false, null, Collections.EMPTY_LIST, null),
                    aListener);
            return;
        }

        // Location access must be permitted.
        if (!mGattClientService.isLocationAccessPermitted()) {
            // Without location access the listener fails at once and nothing is written to the
            // watch.
            Log.w(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestCorrectAltimeter() FGS is not running.");
            aListener.onFinishCorrectAltimeter(false);
            return;
        }

        // Get location and write a correction to the watch.
        requestGetLocation(deviceAddress,
                3,
                new LocationAndHeightManager.IRequestFinishListener() {
                    @Override
                    public void onRequestGetLocationFinish(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
                        // A failed fix is still written to the watch with result 1 and altitude 0,
                        // and the listener hears back only when the watch reports on that write.
                        byte result = (byte) 0;
                        int altitude = 0;

                        if (null == aLocationResultInfo) {
                            Log.d(Log.Tag.BLUETOOTH, "requestCorrectAltimeter() location is null.");
                            result = (byte) 1;

                        } else if (Double.isNaN(aLocationResultInfo.mAltitude)) {
                            Log.d(Log.Tag.BLUETOOTH,
                                    "requestCorrectAltimeter() location altitude no data.");
                            result = (byte) 1;

                        } else if (null == aLocationResultInfo.mErrorMessage) {
                            // The NaN check runs before the error check, so a fix without altitude
                            // fails even with no error message; rounding goes half up, so 123.5
                            // becomes 124 and -0.5 becomes 0.
                            altitude = (int) Math.round(aLocationResultInfo.mAltitude);

                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "requestCorrectAltimeter() "
                                    + "requestGetLocation is error. msg=" + aLocationResultInfo.mErrorMessage);
                            result = (byte) 1;
                        }

                        // The info is passed even on failure, so its watch result is updated
                        // later, but it is recorded as written to the watch only on success.
                        writeCasioCorrectAltimeter(result, altitude, aLocationResultInfo, aListener);
                    }
                });
    }

    // Writes the given altitude to the watch as a correction.
    public void requestCorrectAltimeter(IOnCorrectAltimeterListener aListener, int aAltitude) {
        String deviceAddress = getDeviceAddress();
        if (null == deviceAddress) {
            Log.w(Log.Tag.BLUETOOTH,
                    "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            aListener.onFinishCorrectAltimeter(false);
            return;
        }

        // No save info is given, so a manual altitude only queues the listener and leaves the
        // database untouched when the watch replies.
        writeCasioCorrectAltimeter(
                (byte) 0, aAltitude,
                null,
                aListener);
    }

    private void writeCasioCorrectAltimeter(final byte aResult, int aAltitude,
            final LocationAndHeightManager.LocationResultInfo aSaveResultInfo,
            IOnCorrectAltimeterListener aListener) {
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectAltimeter() " + "result=" + aResult
                + ", altitude=" + aAltitude);
        // The temporary listener removes itself on the first correct-sensor write callback and
        // records the info only when the GATT write succeeded and the written result was 0.
        if (null != aSaveResultInfo) {
            // Add a temporary listener that records the result information once the write succeeds.
            mCasioWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCorrectSensor(int status, byte[] value) {
                    Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectAltimeter status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);
                    if (status == BluetoothGatt.GATT_SUCCESS && aResult == 0) {
                        CasioLib.getInstance().getDBHelper()
                                .insertOrUpdateLocationResultInfoOnWriteWatch(
                                        aSaveResultInfo);
                    }
                }
            });
        }
        // The pending entry is queued before the write is issued, so both the write-failure
        // callback and the later change notification find it.
        synchronized (mCorrectAltimeterInfoAndListenersLock) {
            CorrectAltimeterInfoAndListener infoAndListener =
                    new CorrectAltimeterInfoAndListener();
            infoAndListener.mResultInfo = aSaveResultInfo;
            infoAndListener.mListener = aListener;
            mCorrectAltimeterInfoAndListeners.add(infoAndListener);
        }
        // The feature service packs the result and altitude into the sensor value, which is
        // written as returned.
        byte[] value = RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(aResult, aAltitude);
        mCasioWatchFeaturesService.writeCasioCorrectSensor(value);
    }

    // Notifies the pending correct altimeter listeners of the result.
    private void notifyOnCorrectAltimeterListener(final byte aResult, final byte aWatchResult) {
        List<CorrectAltimeterInfoAndListener> listeners = null;
        final boolean isSuccess;
        // The pending list is copied and cleared under the lock, so each entry is answered once
        // and entries queued afterwards wait for the next report.
        synchronized (mCorrectAltimeterInfoAndListenersLock) {
            listeners = new ArrayList<CorrectAltimeterInfoAndListener>(
                    mCorrectAltimeterInfoAndListeners);
            mCorrectAltimeterInfoAndListeners.clear();
            // Success needs both a zero local result and a zero watch result; the write-failure
            // path passes 1 and -1, so it always reports failure.
            isSuccess = aResult == 0
                    && aWatchResult == 0;
        }
        final List<CorrectAltimeterInfoAndListener> listeners_ = listeners;
        // Reply on the service handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // For each entry the watch result is stored and the record updated first, then on
                // success it is also recorded as written to the watch, and finally any listener is
                // called with the shared outcome.
                for (CorrectAltimeterInfoAndListener infoAndListener : listeners_) {
                    if (null != infoAndListener.mResultInfo) {
                        infoAndListener.mResultInfo.mWatchResult = aWatchResult;
                        // DB update.
                        CasioLib.getInstance().getDBHelper()
                                .updateLocationResultInfo(infoAndListener.mResultInfo);
                        if (isSuccess) {
                            // If the write is successful to watch, record to DB.
                            CasioLib.getInstance().getDBHelper()
                                    .insertOrUpdateLocationResultInfoOnWriteWatch(
                                            infoAndListener.mResultInfo);
                        }
                    }
                    if (null != infoAndListener.mListener) {
                        infoAndListener.mListener.onFinishCorrectAltimeter(isSuccess);
                    }
                }
            }
        });
    }

    private void requestGetLocation(String aDeviceAddress, int aRequestType,
            final LocationAndHeightManager.IRequestFinishListener aListener) {
        final RemoteTxPowerService.TxPowerReader txPowerReader;
        // Request type 4 uses the reader that only manages a timeout task, and every other type
        // gets the base reader built with the connect client; both get a 3000 timeout and 9999
        // retries.
        if (aRequestType == 4) {
            txPowerReader =
                    new TxPowerReaderForDisconnected(mGattClientService, 3000, 9999);
        } else {
            txPowerReader = new RemoteTxPowerService.TxPowerReader(mGattClientService, mConnectWatchClient, 3000, 9999);
        }
        // Colons are stripped from the address, so AA:BB:CC:DD:EE:FF gives the prefix followed by
        // AABBCCDDEEFF.
        final PowerManager.WakeLock wakeLock = ((PowerManager) mGattClientService.getSystemService(
                Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG_PREFIX + aDeviceAddress.replace(":", "")
                );
        // The timeout lets the lock lapse after a minute even if the location manager never calls
        // back.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        // No timeout task is given, so the disconnected reader schedules nothing here.
        txPowerReader.startReadTxPower(null);

        mGattClientService.getLocationAndHeightManager().requestGetLocationFromGps(
                aDeviceAddress, aRequestType, new LocationAndHeightManager.IRequestFinishListener() {
                    @Override
                    public void onRequestGetLocationFinish(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
                        // The lock may already have lapsed through its timeout, so it is released
                        // only while still held, and the reader is stopped before the caller's
                        // listener runs.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        txPowerReader.stopReadTxPower();
                        aListener.onRequestGetLocationFinish(aLocationResultInfo);
                    }
                });
    }

    /**
     * Reader used while disconnected; it only schedules the timeout task.
     */
    private final static class TxPowerReaderForDisconnected extends RemoteTxPowerService.TxPowerReader {

        private final Handler mHandler;
        private final long mTimeout;
        private Runnable mTimeoutTask = null;
        private final Object mTimeoutTaskLock = new Object();

        public TxPowerReaderForDisconnected(GattClientService aService, long aTimeout, int aRetryCount) {
            // The base reader receives no connect client.
            super(aService, null, aTimeout, aRetryCount);
            mHandler = aService.getServiceHandler();
            // The delay covers every retry, so 3000 and 9999 give 29,997,000 ms.
            mTimeout = aTimeout * aRetryCount;
        }

        @Override
        public void startReadTxPower(Runnable aTimeoutTask) {
            // The stored task is replaced by the given one, and only a non-null task is posted,
            // delayed by the total timeout.
            synchronized (mTimeoutTaskLock) {
                mTimeoutTask = aTimeoutTask;
                if (null != aTimeoutTask) {
                    mHandler.postDelayed(aTimeoutTask, mTimeout);
                }
            }
        }

        @Override
        public void stopReadTxPower() {
            // Cancels only the task last passed to startReadTxPower and clears it, so a second
            // stop does nothing.
            synchronized (mTimeoutTaskLock) {
                if (null != mTimeoutTask) {
                    mHandler.removeCallbacks(mTimeoutTask);
                    mTimeoutTask = null;
                }
            }
        }
    }

    /**
     * Pairs a pending correction's record, which is null for a manually given altitude, with the
     * caller's listener until the watch reports back.
     */
    private static class CorrectAltimeterInfoAndListener {
        LocationAndHeightManager.LocationResultInfo mResultInfo;
        IOnCorrectAltimeterListener mListener;
    }
}

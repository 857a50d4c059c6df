/*
 * Bridges location and height features between the Flutter method channel and the watch library.
 * receiveMethod dispatches each call by name to the library's history database, GPS requests,
 * altimeter correction, preferences or run-mode location server, and replies through
 * MethodChannel.Result. Asynchronous outcomes come back through the listener and watch-data
 * callbacks this singleton registers in its constructor, and invokeEvent forwards them to Dart.
 * Run-mode state is saved per device address in preferences so that later callbacks can compare
 * against it. Preservation-location results are also serialized to JSON in a stamp cache, which
 * GetEventCache reads and then deletes.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置測位・高度補正管理
 */
public class LocationAndHeightManager extends GattClientService.WatchDataUserInterfaceBase implements com.dradania.casiolib.location.LocationAndHeightManager.IOnPreservationLocationListener {

    /**
     * Service taken from Library at construction and used as the Context for preference reads and
     * writes.
     */
    GattClientService mService;
    /**
     * Set by getInstance on its first call; later calls return the same object.
     */
    private static LocationAndHeightManager instance = null;
    /**
     * Plugin-side database helper used only for the stamp cache, reassigned at each construction;
     * location history goes through CasioLib's own DB helper instead.
     */
    private static CWLDBHelper mDBHelper;

    public static LocationAndHeightManager getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightManager();
        }
        return instance;
    }

    /**
     * Library's service must already exist, because it is dereferenced at once. Registering as a
     * watch-data user and as a preservation-location listener is what makes the callbacks below
     * fire at all.
     */
    public LocationAndHeightManager() {
        mService = Library.getInstance().mService;
        mService.addWatchDataUserInterface(this);
        BleManager.getInstance().mService.getLocationAndHeightManager().addListener(this);
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
    }

    /**
     * params is usually a map with the device address under Identifier, but
     * SetRunLocationDemoSwitch passes a bare Boolean. Synchronous branches reply with data.
     * Asynchronous ones reply null at once and report later through invokeEvent, and unknown names
     * get notImplemented.
     */
    public void receiveMethod(String methodName, Object params, MethodChannel.Result result) {
        GattClientService mService = Library.getInstance().mService;

        if (methodName.equals("GetLocationAndHeightHistory")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            List<Map> list = new ArrayList<Map>();
            for (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info : CasioLib.getInstance().getDBHelper().getLocationResultInfoList(deviceAddress)) {
                // No is 1-based by position, because list.size()+1 is read before the add: the
                // first row gets 1, the second 2.
                list.add(createLocationResultInfoMap(info, list.size() + 1));
            }
            result.success(list);
        } else if (methodName.equals("ClearLocationAndHeightHistory")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            // A missing EventNo clears all history for the device; a number limits the deletion to
            // that event.
            Integer no = (Integer) argument.get("EventNo");
            if (no == null) {
                CasioLib.getInstance().getDBHelper().deleteAllLocationResultInfo(deviceAddress);
            } else {
                CasioLib.getInstance().getDBHelper().deleteAllLocationResultInfo(deviceAddress, no);
            }
            result.success(null);
        } else if (methodName.equals("StartGetLocation")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");

            // The 4 is passed to the library unchanged; the call returns at once and the outcome
            // arrives through the listener.
            BleManager.getInstance().mService.getLocationAndHeightManager().requestGetLocationFromGps(deviceAddress, 4, new com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener() {

                @Override
                public void onRequestGetLocationFinish(com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info) {
                    HashMap argument = new HashMap();
                    // info is null when no fix came (this event keeps no failed attempts).
                    argument.put("Reason", info == null ? null : info.mSequencePath);
                    // Success also needs a real altitude, so a result whose mAltitude is NaN
                    // reports false even though info exists.
                    argument.put("Success", info != null && !Double.isNaN(info.mAltitude));
                    invokeEvent("OnGetLocationCompleted", argument);
                }
            });
            result.success(null);
        } else if (methodName.equals("SetLocation")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            // The record gets event 1 and the current corrected UTC time, whatever the params say,
            // and is stored as the value written to the watch.
            com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info = setLocationResultInfo((HashMap<String, Object>) argument);
            CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(info);
            result.success(null);
        } else if (methodName.equals("GetLocationAndHeightInfoOnPreservationLocation")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            // Record 1 of the written-to-watch store is read here and removed by the Delete branch
            // below; the auto-correct query reads record 3.
            com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo watchInfo = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(deviceAddress, 1);
            result.success(watchInfo != null ? createLocationResultInfoMap(watchInfo, 1) : null);
        } else if (methodName.equals("DeleteLocationAndHeightInfoOnPreservationLocation")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            CasioLib.getInstance().getDBHelper().deleteLocationResultInfoOnWriteWatch(deviceAddress, 1);
            result.success(null);
        } else if (methodName.equals("GetLocationAndHeightInfoOnAutoCorrectAltimeter")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo watchInfo = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(deviceAddress, 3);
            result.success(watchInfo != null ? createLocationResultInfoMap(watchInfo, 1) : null);
        } else if (methodName.equals("GetAutoCorrectAltimeter")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            // The auto-correct flag is kept per device address.
            boolean enable = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mService, deviceAddress);
            result.success(enable);
        } else if (methodName.equals("SetAutoCorrectAltimeter")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            // Auto is required, because a missing value fails the unboxing cast.
            boolean enable = (Boolean) argument.get("Auto");
            CasioLibPrefs.setLocationAndHeightUseAutoCorrectAltitude(mService, deviceAddress, enable);
            result.success(null);
        } else if (methodName.equals("StartCorrectAltimeter")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            Integer altitude = (Integer) argument.get("Altitude");
            ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(deviceAddress);
            // Both early exits send OnCorrectAltimeterCompleted with an empty Identifier and
            // Success false, so Dart gets a completion event even when no request is made.
            if (watch == null) {
                altimeterCompleted(null, false);
                result.success(null);
                return;
            }
            LocationAndHeightServer locationServer = watch.mConnectWatchClient.getLocationAndHeightServer();
            if (locationServer == null) {
                altimeterCompleted(null, false);
                result.success(null);
                return;
            }
            LocationAndHeightServer.IOnCorrectAltimeterListener listener = new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean b) {
                    Log.d(Log.Tag.OTHER, "StartCorrectAltimeter success=" + b);
                    altimeterCompleted(deviceAddress, b);
                }
            };
            // With no Altitude the library's plain correction request is used; otherwise the
            // integer is passed along with it.
            if (altitude == null) {
                locationServer.requestCorrectAltimeter(listener);
            } else {
                locationServer.requestCorrectAltimeter(listener, altitude);
            }
            result.success(null);
        } else if (methodName.equals("GetLocationAndHeightInfoOnAutoCorrectAltimeter")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            result.success(getLocationAndHeightInfo(deviceAddress));
        } else if (methodName.equals("ExportLocationAndHeightHistory")) {
            Map<String, Object> argument = (Map<String, Object>) params;
            String deviceAddress = (String) argument.get("Identifier");
            BleManager.getInstance().mService.getLocationAndHeightManager().exportHistory(deviceAddress);
            result.success(null);
        } else if (methodName.equals("GetEventCache")) {
            result.success(getEventCache((HashMap<String, Object>) params));
        } else if (methodName.equals("SetRunLocationDemoSwitch")) {
            // Here params itself is the Boolean, not a map.
            setRunLocationDemo((Boolean) params);
            result.success(null);
        } else if (methodName.equals("GetRunLocationDemoSwitch")) {
            result.success(getRunLocationDemo());
        } else if (methodName.equals("WriteRunningDistance")) {
            writeRunningDistance((HashMap) params);
            result.success(getRunLocationDemo());
        } else {
            result.notImplemented();
        }
    }

    /**
     * A null address becomes an empty string, so the event's Identifier is never null.
     */
    private void altimeterCompleted(String deviceAddress, boolean success) {
        HashMap argument = new HashMap();
        argument.put("Identifier", (deviceAddress == null) ? "" : deviceAddress);
        argument.put("Success", success);
        invokeEvent("OnCorrectAltimeterCompleted", argument);
    }

    /**
     * Returns the same record 3 as the auto-correct query, but numbered -1 in the map.
     */
    private HashMap getLocationAndHeightInfo(String deviceAddress) {
        com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(deviceAddress, 3);
        if (info == null) return null;
        return createLocationResultInfoMap(info, -1);
    }

    public boolean getRunLocationDemo() {
        return CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
    }

    public void setRunLocationDemo(boolean enable) {
        CasioLibPrefs.setUseDemoRunLocation(mService.getApplicationContext(), enable);
    }

    /**
     * All four coordinates in RunLocationLatLng must be present, since unboxing a missing one
     * throws before the watch lookup. With no connected watch or no run-mode server, a failed
     * WriteRunningDistanceResponse is sent at once. Otherwise the result arrives later through
     * onRunModeLocationServerWriteRunningDistance.
     */
    private void writeRunningDistance(HashMap params) {
        String deviceAddress = (String) params.get("Identifier");
        HashMap runLocationLatLng = (HashMap) params.get("RunLocationLatLng");
        double latitudeThisTime = (double) runLocationLatLng.get("LatitudeThisTime");
        double longitudeThisTime = (double) runLocationLatLng.get("LongitudeThisTime");
        double latitudeLastTime = (double) runLocationLatLng.get("LatitudeLastTime");
        double longitudeLastTime = (double) runLocationLatLng.get("LongitudeLastTime");
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(deviceAddress);
        if (watch == null) {
            // With no connection, the WatchInfo for the event payload is looked up in BleManager
            // by address.
            notifyWriteRunningDistanceResponse(BleManager.getInstance().getWatchInfo(deviceAddress), false);
            return;
        }
        RunModeLocationServer runModeLocationServer = watch.mConnectWatchClient.getRunModeLocationServer();
        if (runModeLocationServer == null) {
            notifyWriteRunningDistanceResponse(watch.mWatchInfo, false);
            return;
        }
        runModeLocationServer.requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(latitudeThisTime, longitudeThisTime, latitudeLastTime, longitudeLastTime);
    }



    /**
     * For one device type, when a transfer of one data type begins, a run mode saved as active
     * (neither CANNOT_STARTED nor STOPPED) is forced to STOPPED, saved and announced. States that
     * are already idle are left alone, so no repeat event fires.
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice bluetoothDevice, WatchDataManager.WatchDataType watchDataType) {
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(bluetoothDevice.getAddress());
        if (watchInfo.getDeviceType() == CasioLibUtil.DeviceType.GBA_900) {
            if (watchDataType == WatchDataManager.WatchDataType.SPLIT_QW5641) {
                RunModeLocationServer.State state = CWLPrefs.getRunModeState(mService, bluetoothDevice.getAddress());
                if (state != RunModeLocationServer.State.CANNOT_STARTED && state != RunModeLocationServer.State.STOPPED) {
                    CWLPrefs.setRunModeState(mService, bluetoothDevice.getAddress(), RunModeLocationServer.State.STOPPED);
                    notifyRunModeStateUpdated(watchInfo, RunModeLocationServer.State.STOPPED);
                }
            }
        }
    }

    @Override
    public void onRunModeLocationServerWriteRunningDistance(BluetoothDevice bluetoothDevice, boolean success) {
        notifyWriteRunningDistanceResponse(BleManager.getInstance().getWatchInfo(bluetoothDevice.getAddress()), success);
    }

    @Override
    public void onRunModeLocationServerStateUpdated(BluetoothDevice bluetoothDevice, RunModeLocationServer.State state) {
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(bluetoothDevice.getAddress());
        // The saved state is read before it is overwritten so that a resume can be judged against
        // it.
        RunModeLocationServer.State saveState = CWLPrefs.getRunModeState(mService, bluetoothDevice.getAddress());
        // A resume reported while the saved state is idle is treated as a fresh start. For
        // example, saved STOPPED plus incoming STARTED_RESUMED stores and emits Started, while
        // saved SUSPENDED keeps Resumed.
        if (state == RunModeLocationServer.State.STARTED_RESUMED && (saveState == RunModeLocationServer.State.CANNOT_STARTED || saveState == RunModeLocationServer.State.STOPPED)) {
            state = RunModeLocationServer.State.STARTED;
        }
        CWLPrefs.setRunModeState(mService, bluetoothDevice.getAddress(), state);
        notifyRunModeStateUpdated(watchInfo, state);
    }

    private void notifyRunModeStateUpdated(WatchInfo watchInfo, RunModeLocationServer.State state) {
        HashMap argument = new HashMap();
        argument.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        argument.put("RunModeState", convertRunModeState(state));
        invokeEvent("RunModeStateUpdated", argument);
    }

    /**
     * STOPPED and any state not listed both map to Stopped.
     */
    private String convertRunModeState(RunModeLocationServer.State state) {
        switch (state) {
            case STARTED:
                return "Started";
            case CANNOT_STARTED:
                return "CannotStarted";
            case STARTED_RESUMED:
                return "Resumed";
            case SUSPENDED:
                return "Suspended";
            case STOPPED:
            default:
                return "Stopped";
        }
    }

    private void notifyWriteRunningDistanceResponse(WatchInfo watchInfo, boolean success) {
        HashMap argument = new HashMap();
        argument.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        argument.put("Success", success);
        invokeEvent("WriteRunningDistanceResponse", argument);
    }

    /**
     * The class's simple name is prefixed to the event, giving for example
     * LocationAndHeightManager.OnCorrectAltimeterCompleted.
     */
    private void invokeEvent(String eventName, HashMap argument) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, argument);
    }

    /**
     * Keys that are absent or null leave the new record's defaults in place. Numbers must arrive
     * as Double, and the two accuracies are narrowed to float.
     */
    private com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo setLocationResultInfo(HashMap<String, Object> param) {
        com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info = new com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo();
        info.mDeviceAddress = (String) param.get("Identifier");
        info.mEvent = 1;
        info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
        if (param.get("Latitude") != null) {
            info.mLatitude = (Double) param.get("Latitude");
        }
        if (param.get("Longitude") != null) {
            info.mLongitude = (Double) param.get("Longitude");
        }
        if (param.get("Altitude") != null) {
            info.mAltitude = (Double) param.get("Altitude");
        }
        if (param.get("GeoidHeight") != null) {
            info.mGeoidHeight = (Double) param.get("GeoidHeight");
        }
        if (param.get("HorizontalAccuracy") != null) {
            info.mAccuracy = ((Double) param.get("HorizontalAccuracy")).floatValue();
        }
        if (param.get("VerticalAccuracy") != null) {
            info.mVerticalAccuracy = ((Double) param.get("VerticalAccuracy")).floatValue();
        }
        if (param.get("Provider") != null) {
            info.mProvider = (String) param.get("Provider");
        }
        if (param.get("Sequence") != null) {
            info.mSequencePath = (String) param.get("Sequence");
        }
        if (param.get("FailReason") != null) {
            info.mErrorMessage = (String) param.get("FailReason");
        }
        if (param.get("WatchResult") != null) {
            info.mWatchResult = (Integer) param.get("WatchResult");
        }
        return info;
    }

    /**
     * Builds the map shape shared by the history list, single-record queries and events. The
     * caller picks no (position from 1, or 1, -1 or 0), and the calendar is formatted as a
     * local-time string.
     */
    private HashMap<String, Object> createLocationResultInfoMap(com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info, int no) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("No", no);
        map.put("Event", info.mEvent);
        map.put("DateTime", CasioWatchLibUtil.getStringForInvokeInLocal(info.mCalendar));
        map.put("Latitude", info.mLatitude);
        map.put("Longitude", info.mLongitude);
        map.put("Altitude", info.mAltitude);
        map.put("GeoidHeight", info.mGeoidHeight);
        map.put("HorizontalAccuracy", info.mAccuracy);
        map.put("VerticalAccuracy", info.mVerticalAccuracy);
        map.put("Provider", info.mProvider);
        map.put("Sequence", info.mSequencePath);
        map.put("FailReason", info.mErrorMessage);
        map.put("WatchResult", info.mWatchResult);
        map.put("TimeStampList", putTimeStampList(info.mRequestTimeList));
        return map;
    }

    /**
     * The list becomes a Length key plus Stamp0 to StampN-1: for example, [100, 200] gives
     * {Length:2, Stamp0:100, Stamp1:200}. A null list gives null and an empty one gives
     * {Length:0}.
     */
    private HashMap putTimeStampList(List<Long> list) {
        if (list == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        int length = list.size();
        map.put("Length", length);
        for (int i = 0; i < length; i++) {
            map.put("Stamp" + i, list.get(i));
        }
        return map;
    }

    /**
     * Each time bound may come over the channel as Long or Integer; any other type, or an absent
     * key, becomes 0. EventKind is required. Each cached row's stored JSON string is turned back
     * into a map.
     */
    private List<Map> getEventCache(HashMap<String, Object> param) {
        long fromEventTime = (param.get("FromEventTime") instanceof Long) ? (long) param.get("FromEventTime") : (param.get("FromEventTime") instanceof Integer) ? (int) param.get("FromEventTime") : 0;
        long toEventTime = (param.get("ToEventTime") instanceof Long) ? (long) param.get("ToEventTime") : (param.get("ToEventTime") instanceof Integer) ? (int) param.get("ToEventTime") : 0;
        int eventKind = (int) param.get("EventKind");
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);
        List<StampCacheRecord> records = new ArrayList<>();
        try {
            // If the query throws, an empty list is returned and nothing is deleted.
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        List<Map> stamps = new ArrayList<>();
        for (StampCacheRecord r : records) {
            stamps.add(CasioWatchLibUtil.jsonStringToMap(r.mOriginalData));
        }
        // Reading consumes the cache: rows in the range are deleted after the fetch.
        int ret = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + ret);
        return stamps;
    }

    /**
     * 位置・高度情報の保存完了イベント通知。
     * @param deviceAddress BLEデバイスアドレス
     */
    @Override
    public void onPreservationLocationFinish(String deviceAddress, boolean success, com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info) {
        // The result goes to Dart with No 0. The same payload is then stored in the stamp cache
        // under kind 7 and the full event name, so getEventCache can hand it out later.
        HashMap argument = new HashMap();
        HashMap<String, Object> infoMap = createLocationResultInfoMap(info, 0);
        argument.put("Identifier", deviceAddress);
        argument.put("Info", infoMap);
        argument.put("Success", success);
        invokeEvent("OnPreservationLocationCompleted", argument);
        // The cache uses wall-clock time, not TimeCorrectInfo, and FromEventTime and ToEventTime
        // are matched against it.
        long timeMillis = System.currentTimeMillis();
        CasioWatchLibUtil.mapToJsonString(argument);
        JSONObject param = new JSONObject();
        JSONObject args = new JSONObject();
        JSONObject timeStampList = new JSONObject();
        try {
            for (String key : infoMap.keySet()) {
                Object value = infoMap.get(key);
                // NaN doubles and floats are stored as the string NaN, because JSONObject.put
                // rejects NaN numbers with a JSONException.
                if (((value instanceof Double) && ((Double) value).isNaN()) ||
                        ((value instanceof Float) && ((Float) value).isNaN())) {
                    args.put(key, "NaN");
                } else {
                    args.put(key, value);
                }
            }
            // The nested timestamp map is rebuilt as a JSONObject and stored as a string,
            // replacing the HashMap the loop put under the same key.
            HashMap stamps = (HashMap) infoMap.get("TimeStampList");
            if (stamps != null) {
                for (Object key : stamps.keySet()) {
                    timeStampList.put((String) key, stamps.get(key));
                }
            }
            args.put("TimeStampList", timeStampList.toString());
            param.put("Identifier", deviceAddress);
            // Info is nested as a JSON string rather than an object, so a reader must decode
            // twice.
            param.put("Info", args.toString());
            param.put("Success", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a JSON error stops the block early, whatever part of param was built is still cached.
        String eventParams = param.toString();
        mDBHelper.insertStampCache(timeMillis,
                7,
                "LocationAndHeightManager.OnPreservationLocationCompleted",
                eventParams,
                null);
    }
}

/*
 * Exposes background location features to Flutter: the step tracker, per-identifier location
 * logging, mission-log and run-mode state, the cached-location table and a stamp cache of past
 * events. A single lazily created instance registers itself as the auto-stop listener of the
 * service's LocationBackground and looks up the CWLDBHelper on creation, so Library's service and
 * the plugin's application context must exist first. receiveMethod dispatches each name to a
 * helper that forwards to LocationBackground, CasioLibPrefs or one of the two database helpers.
 * When the step tracker stops on its own, the listener sends a Flutter event and also writes a
 * stamp row of kind 6, which GetEventCache later returns and deletes.
 */
package com.dradania.casio_watch_lib;

import android.location.Location;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationBackground
        implements com.dradania.casiolib.location.LocationBackground.IOnStepTrackerAutoStoppedListener {
    private static LocationBackground instance;
    /**
     * Static but assigned in the constructor; getEventCache and onStepTrackerAutoStopped both rely
     * on it having been set.
     */
    private static CWLDBHelper mDBHelper;

    /**
     * Because the instance is built once, the auto-stop listener is registered with
     * LocationBackground only once.
     */
    public static LocationBackground getInstance() {
        if (instance == null) {
            instance = new LocationBackground();
        }
        return instance;
    }

    private LocationBackground() {
        Library.getInstance().mService.getLocationBackground().addListener(this);
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
    }

    public void receiveMethod(String method, Object value, MethodChannel.Result result) {
        // Looked up on each call; here it is used only for the location-log preference read.
        GattClientService service = Library.getInstance().mService;

        if (method.equals("IsStepTrackerRunning")) {
            result.success(isStepTrackerRunning());
        } else if (method.equals("StartStepTracker")) {
            // The (int) cast needs an Integer; a Long argument throws ClassCastException before
            // result is answered.
            result.success(startStepTracker((int) value));
        } else if (method.equals("StopStepTracker")) {
            stopStepTracker();
            result.success(null);
        } else if (method.equals("GetLocationLogEnabled")) {
            result.success(CasioLibPrefs.getLocationLogEnabled(service, (String) value));
        } else if (method.equals("SetLocationLogEnabled")) {
            setLocationLogEnabled((Map<String, Object>) value);
            result.success(null);
        } else if (method.equals("IsMissionLogRunning")) {
            result.success(isMissionLogRunning((String) value));
        } else if (method.equals("StopMissionLog")) {
            stopMissionLog((String) value);
            result.success(null);
        } else if (method.equals("IsRunModeRunning")) {
            result.success(isRunModeRunning((String) value));
        } else if (method.equals("StopRunMode")) {
            stopRunMode((String) value);
            result.success(null);
        } else if (method.equals("QueryCachedLocations")) {
            result.success(queryCachedLocations((Map<String, Object>) value));
        } else if (method.equals("PurgeCachedLocations")) {
            purgeCachedLocations(toLongValue(value));
            result.success(null);
        } else if (method.equals("ClearCachedLocations")) {
            clearCachedLocations();
            result.success(null);
        } else if (method.equals("GetEventCache")) {
            // The Flutter standard codec decodes maps as HashMap, which is what makes this cast
            // hold.
            result.success(getEventCache((HashMap<String, Object>) value));
        } else {
            result.notImplemented();
        }
    }

    private boolean isStepTrackerRunning() {
        return Library.getInstance().mService.getLocationBackground().isStepTrackerRunning();
    }

    private boolean startStepTracker(int intervalSeconds) {
        return Library.getInstance().mService.getLocationBackground().startStepTracker(intervalSeconds);
    }

    private void stopStepTracker() {
        Library.getInstance().mService.getLocationBackground().stopStepTracker();
    }

    /**
     * Expects keys Identifier and Enabled; a missing Enabled throws NullPointerException when
     * unboxed.
     */
    private void setLocationLogEnabled(Map<String, Object> data) {
        String identifier = (String) data.get("Identifier");
        boolean enabled = (Boolean) data.get("Enabled");
        CasioLibPrefs.setLocationLogEnabled(Library.getInstance().mService, identifier, enabled);
        // Notified after the preference is written so LocationBackground sees the new value when
        // it reacts.
        Library.getInstance().mService.getLocationBackground().notifyLocationLogPreferenceChanged();
    }

    private boolean isMissionLogRunning(String missionId) {
        return Library.getInstance().mService.getLocationBackground().isMissionLogRunning(missionId);
    }

    private void stopMissionLog(String missionId) {
        Library.getInstance().mService.getLocationBackground().stopMissionLog(missionId);
    }

    private boolean isRunModeRunning(String runMode) {
        return Library.getInstance().mService.getLocationBackground().isRunModeRunning(runMode);
    }

    private void stopRunMode(String runMode) {
        Library.getInstance().mService.getLocationBackground().stopRunMode(runMode);
    }

    /**
     * Start and End must each be Long or Integer, otherwise toLongValue throws
     * IllegalArgumentException; every cached Location in the range becomes one map in the returned
     * list.
     */
    private List<Map<String, Object>> queryCachedLocations(Map<String, Object> value) {
        long start = toLongValue(value.get("Start"));
        long end = toLongValue(value.get("End"));
        List<Location> list = CasioLib.getInstance().getDBHelper().getLocationCacheList(start, end);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Location l : list) {
            result.add(locationToMap(l));
        }
        return result;
    }

    private void purgeCachedLocations(long startTime) {
        CasioLib.getInstance().getDBHelper().deleteLocationCache(startTime);
    }

    private void clearCachedLocations() {
        CasioLib.getInstance().getDBHelper().deleteAllLocationCache();
    }

    /**
     * Returns the stamp times for one event kind in a time range and then deletes those rows, so
     * each stamp is handed out only once; missing or non-integer bounds default to 0, while a
     * missing EventKind throws NullPointerException. For example {FromEventTime: 1000,
     * ToEventTime: 2000, EventKind: 6} returns the matching stop times and removes them.
     */
    private List<Long> getEventCache(HashMap<String, Object> keyMap) {
        long fromEventTime = 0;
        if (keyMap.get("FromEventTime") instanceof Long) {
            fromEventTime = (Long) keyMap.get("FromEventTime");
        } else if (keyMap.get("FromEventTime") instanceof Integer) {
            fromEventTime = (int) keyMap.get("FromEventTime");
        }
        long toEventTime = 0;
        if (keyMap.get("ToEventTime") instanceof Long) {
            toEventTime = (Long) keyMap.get("ToEventTime");
        } else if (keyMap.get("ToEventTime") instanceof Integer) {
            toEventTime = (int) keyMap.get("ToEventTime");
        }
        int eventKind = (int) keyMap.get("EventKind");
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);
        List<StampCacheRecord> records = new ArrayList<>();
        List<Long> dateLongList = new ArrayList<Long>();

        try {
            // If the query throws, an empty list is returned and nothing is deleted.
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
            return dateLongList;
        }
        for (StampCacheRecord record : records) {
            dateLongList.add(record.mDateTime);
        }

        // The delete runs only after the times are copied out; its count is logged but does not
        // change the result, and it sits outside the try, so an exception here reaches the caller.
        int ret = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + ret);

        return dateLongList;
    }

    /**
     * Accepts the two integer types the Flutter codec produces; anything else, including null,
     * throws IllegalArgumentException.
     */
    private static long toLongValue(Object value) {
        if (value instanceof Long) {
            return (long) value;
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each cached Location must carry extras, since coordinateType is read from them; Time is
     * Location.getTime in milliseconds since the epoch and Accuracy is in meters.
     */
    private static Map<String, Object> locationToMap(Location location) {
        Map<String, Object> map = new HashMap<>();
        map.put("Time", location.getTime());
        map.put("CoordinateType", location.getExtras().getString("coordinateType"));
        map.put("Latitude", location.getLatitude());
        map.put("Longitude", location.getLongitude());
        map.put("Accuracy", location.getAccuracy());
        return map;
    }


    /**
     * Event names are prefixed, so "OnStepTrackerAutoStopped" reaches Flutter as
     * "LocationBackground.OnStepTrackerAutoStopped".
     */
    private void invokeEvent(String eventName) {
        CasioWatchLibPlugin.invokeEvent("LocationBackground." + eventName, null);
    }

    private void invokeEvent(String eventName, HashMap data) {
        CasioWatchLibPlugin.invokeEvent("LocationBackground." + eventName, data);
    }

    /**
     * Besides the live event, the stop time is stored with kind 6, so a later GetEventCache call
     * with EventKind 6 can still return it.
     */
    @Override
    public void onStepTrackerAutoStopped() {
        invokeEvent("OnStepTrackerAutoStopped");
        long currentTime = System.currentTimeMillis();
        mDBHelper.insertStampCache(currentTime, 6, "LocationBackground.OnStepTrackerAutoStopped", null, null);
    }

}

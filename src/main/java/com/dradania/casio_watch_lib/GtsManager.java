/*
 * Exposes global time sync settings to Flutter over the method channel and forwards some library
 * BLE events back as GtsManager events. receiveMethod reads and writes the enabled and test-mode
 * flags. Each setter writes both to CasioLibPrefs and to the GATT service, so the stored value and
 * the running service agree. The single instance joins the service's extra BLE event listeners
 * when it is first created. Of the callbacks it implements, only onGtsUpdated and
 * onAppTimeZoneChanged send anything, and both send OnTimeUpdated.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class GtsManager implements IOnExtraBleEventListener {
    private static GtsManager instance;
    public static GtsManager getInstance() {
        if (instance == null) {
            instance = new GtsManager();
        }
        return instance;
    }

    /**
     * Library.getInstance().mService must already be set before the first getInstance call,
     * because registration happens here.
     */
    private GtsManager() {
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    /**
     * An unmatched method name is answered with notImplemented.
     */
    public void receiveMethod(String name, Object param, MethodChannel.Result result) {
        if (name.equals("Enabled")) {
            result.success(CasioLibPrefs.isGlobalTimeSyncEnabled(CasioWatchLibPlugin.getApplicationContext()));
        } else if (name.equals("SetEnabled")) {
            // param is expected to be a Boolean. The preference and the service are updated in
            // that order.
            Context applicationContext = CasioWatchLibPlugin.getApplicationContext();
            CasioLibPrefs.setGlobalTimeSyncEnabled(applicationContext, (Boolean)param);
            Library.getInstance().mService.setGlobalTimeSyncEnabled((Boolean)param);
            result.success(null);
        } else if (name.equals("EnabledTestMode")) {
            result.success(CasioLibPrefs.isGlobalTimeSyncTestEnabled(CasioWatchLibPlugin.getApplicationContext()));
        } else if (name.equals("SetEnabledTestMode")) {
            Context applicationContext = CasioWatchLibPlugin.getApplicationContext();
            CasioLibPrefs.setGlobalTimeSyncTestEnabled(applicationContext, (Boolean)param);
            Library.getInstance().mService.setGlobalTimeSyncTestEnabled((Boolean)param);
            result.success(null);
        } else if (name.equals("EnabledLocationNotification")) {
            // Location notification always reports false, and its setter accepts the call but
            // changes nothing.
            result.success(false);
        } else if (name.equals("SetEnabledLocationNotification")) {
            result.success(null);
        } else if (name.equals("DumpLogs")) {
            result.success(dumpLogs());
        } else if (name.equals("StartUpdate")) {
          // Success is sent right after the request is made, without waiting for an update.
          // Completion arrives later through onGtsUpdated.
          Library.getInstance().mService.requestUpdateTimeCorrectInfoForDemoMode();
          result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Appends a fixed block of literal setting lines to the library's dump text, using the
     * platform line separator. These values are constants and are not read from the stored
     * preferences.
     */
    private String dumpLogs() {
        String n = System.getProperty("line.separator");
        String str = "";
        str += TimeCorrectInfo.getInstance().getDumpText();
        str += n + "--- Accurate Time Logs ---" + n;
        str += "Enabled=true" + n;
        str += "Delay=180" + n;
        str += "Hold=20160" + n;
        str += "Period=180" + n;
        str += "Send=10080" + n;
        return str;
    }

    /**
     * This overload sends the event with a null payload.
     */
    private void invokeEvent(String name) {
        CasioWatchLibPlugin.invokeEvent("GtsManager." + name, null);
    }

    private void invokeEvent(String name, HashMap hash) {
        CasioWatchLibPlugin.invokeEvent("GtsManager." + name, hash);
    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice device, Calendar calendar, int kind, boolean success) {
    }

    @Override
    public void onGtsUpdated(boolean updated) {
        // The updated flag is ignored, so Flutter receives OnTimeUpdated with a null payload
        // whether or not anything changed.
        invokeEvent("OnTimeUpdated");
    }

    @Override
    public void onLiveCheckRequest() {
    }

    @Override
    public void onNotificationChanged() {
    }

    @Override
    public void onRewriteStepCountDataRequest() {
    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean updated) {
    }

    @Override
    public void onSetLiveCheckResult(boolean result) {
    }

    @Override
    public void onSetRewriteStepCountData(long time, List<Integer> steps) {
    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean enabled, byte state) {
    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> history, int count, boolean success) {
    }

    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo cityInfo) {
        HashMap hash = new HashMap();
        String value;
        // CHANGE and CHANGE_CITY have their own strings, and any other type is reported as
        // ChangeUnknown.
        switch (type) {
            case CHANGE:
                value = "Change";
                break;
            case CHANGE_CITY:
                value = "ChangeCity";
                break;
            default:
                value = "ChangeUnknown";
                break;
        }
        hash.put("Type", value);
        hash.put("CityNo", cityInfo.getCityNo());
        // Uses the same event name as onGtsUpdated, so Flutter can only tell the two apart by this
        // map payload versus null.
        invokeEvent("OnTimeUpdated", hash);
    }
}

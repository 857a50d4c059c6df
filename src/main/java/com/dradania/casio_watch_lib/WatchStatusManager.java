/*
 * Answers the Flutter "getWatchStatus" call by reporting one watch's stored status record for one
 * day. receiveMethod takes an identifier and a yearMonthDate string and hands them to
 * getWatchStatus. That method resolves the identifier to a BluetoothDevice through BleManager,
 * parses the date as an int and queries the database. The StatusInfo it gets back is flattened
 * into a map of counts, charge and battery values, and hand-detection results. A null reply means
 * the watch or device is unknown, the date does not parse or is 0, or the database has no record.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WatchStatusManager {
    private static WatchStatusManager instance;
    public static WatchStatusManager getInstance() {
        if (instance == null) {
            instance = new WatchStatusManager();
        }
        return instance;
    }

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        switch (method) {
            case "getWatchStatus": {
                // Both entries are read as strings; a missing key yields null, which later
                // resolves to no device or a 0 date and so a null reply.
                HashMap<String, String> argMap = (HashMap<String, String>) arguments;
                WatchInfo.StatusInfo statusInfo = getWatchStatus(argMap.get("identifier"), argMap.get("yearMonthDate"));
                if (statusInfo == null) {
                    result.success(null);
                    break;
                }
                HashMap<String, Object> ev = new HashMap<>();
                // Map keys are the names the Flutter side reads, so renaming any of them breaks
                // that side.
                ev.put("date", statusInfo.getDate());
                ev.put("setTimeCount", statusInfo.getSetTimeCount());
                ev.put("setTimeOtherBleCount", statusInfo.getSetTimeOtherBLECount());
                ev.put("chargePower", statusInfo.getChargePower());
                ev.put("chargePowerDa", statusInfo.getChargePowerDa());
                ev.put("batteryPeak", statusInfo.getBatteryPeak());
                ev.put("sleepTime", statusInfo.getSleepTime());
                ev.put("gpsTimePlaceGetCount", statusInfo.getGpsTimePlaceGetCount());
                ev.put("autoHandSetHands", statusInfo.getAutoHandSetHands());
                ev.put("lightCount", statusInfo.getLightCount());
                ev.put("buzzerCount", statusInfo.getBuzzerCount());
                ev.put("tideCalcCount", statusInfo.getTideCalcCount());
                ev.put("secondHandPositionAutoDetectionMaxValue", statusInfo.getSecondHandPositionAutoDetectionMaxValue());
                ev.put("secondHandPositionAutoDetectionPolarityError", statusInfo.isSecondHandPositionAutoDetectionPolarityError());
                ev.put("secondHandPositionAutoDetectionGearError", statusInfo.isSecondHandPositionAutoDetectionGearError());
                ev.put("minuteHandPositionAutoDetectionMaxValue", statusInfo.getMinuteHandPositionAutoDetectionMaxValue());
                ev.put("minuteHandPositionAutoDetectionGearError", statusInfo.isMinuteHandPositionAutoDetectionGearError());
                ev.put("pulseControllerError", statusInfo.isPulseControllerError());

                result.success(ev);
                break;
            }
            // Other method names are answered with notImplemented.
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Event names are prefixed with the runtime class's simple name, giving for example
     * "WatchStatusManager.<name>".
     */
    private void invokeEvent(String name, HashMap<String, Object> params) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + name, params);
    }

    private WatchInfo.StatusInfo getWatchStatus(String watchIdentifier, String yearMonthDate) {
        // Returns null when BleManager has no WatchInfo for the identifier or that info carries no
        // device.
        BluetoothDevice targetDevice = getBluetoothDevice(watchIdentifier);
        if (targetDevice == null) {
            return null;
        }

        int date = getIntYearMonthDate(yearMonthDate);
        // A parsed value of exactly 0 is treated the same as unparsable input.
        if (date == 0) {
            return null;
        }

        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        WatchInfo.StatusInfo statusInfo = dbHelper.getWatchStatus(targetDevice, date);
        return statusInfo;
    }



    private BluetoothDevice getBluetoothDevice(String watchIdentifier) {
        BluetoothDevice result = null;

        BleManager bleManager = BleManager.getInstance();
        WatchInfo watchInfo = bleManager.getWatchInfo(watchIdentifier);
        if (watchInfo == null) {
            return result;
        }

        result = watchInfo.getDevice();
        if (result == null) {
            return null;
        }

        return result;
    }

    // Returns 0 when the value is not a number
    private int getIntYearMonthDate(String yearMonthDate) {
        int result = 0;

        try {
            result = Integer.parseInt(yearMonthDate);
        } catch (NumberFormatException e) {
            return 0;
        }

        return result;
    }
}

/*
 * Answers Flutter method-channel calls about per-day status records of a watch that is addressed
 * by a string identifier. Each handler first turns the identifier into a BluetoothDevice through
 * BleManager, then asks GattClientService for that device's WatchInfo, and acts only when a
 * WatchInfo exists and is paired. The two read paths compute a date range ending today, fetch
 * StatusInfo rows from the library's database helper, and convert each row into a HashMap. The
 * other paths load test data, or read and write one update flag on the WatchInfo. An unknown or
 * unpaired watch yields an empty map or a default Result instead of an error.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.analytics.DigitalAttentionTestDataLoader;
import com.dradania.casiolib.analytics.SelfCheckTestDataLoader;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DigitalAttention {
    private static DigitalAttention instance;
    /**
     * Read once, when the singleton is built, so Library's service must already be set before the
     * first getInstance call.
     */
    GattClientService mService = Library.getInstance().mService;

    public static DigitalAttention getInstance() {
        if (instance == null) {
            instance = new DigitalAttention();
        }
        return instance;
    }

    /**
     * Only the six names below are handled. Any other name is answered with notImplemented.
     */
    public void receiveMethod(final String method, final Object arguments, final MethodChannel.Result result) {
        // Each branch casts arguments to the type its handler needs: a String identifier for four
        // of the calls, and a HashMap for GetDigitalAttentionDataFromDays and SetEnableUpdateData.
        // A mismatched type throws ClassCastException out of this method instead of reaching
        // result.
        if (method.equals("GetDigitalAttention30DaysData")) {
            result.success(getDigitalAttention30DaysData((String)arguments));
        } else if (method.equals("GetDigitalAttentionDataFromDays")) {
            result.success(getDigitalAttentionDataFromDays((HashMap)arguments));
        } else if (method.equals("ReplaceTestData")) {
            result.success(replaceTestData((String)arguments));
        } else if (method.equals("IsEnableUpdateData")) {
            result.success(isEnableUpdateData((String)arguments));
        } else if (method.equals("SetEnableUpdateData")) {
            result.success(setEnableUpdateData((HashMap)arguments));
        } else if (method.equals("ReplaceSelfCheckTestData")) {
            result.success(replaceSelfCheckTestData((String)arguments));
        } else {
            result.notImplemented();
        }
    }

    /**
     * Returns a map with a DigitalAttentionDataList entry holding one map per stored day. When the
     * watch is unknown or unpaired, the map is empty and has no list key, so the caller must treat
     * a missing key as no data.
     */
    private HashMap getDigitalAttention30DaysData(String identifier) {
        HashMap watchStatus = new HashMap();
        List digitalAttentionDataList = new ArrayList();
        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        if (watch != null && watch.isPaired()) {
            // Both ends of the range come from one calendar built from TimeCorrectInfo's current
            // time, so they follow that clock.
            Calendar lastCalendar = TimeCorrectInfo.getCommonCalendarUTC(
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            int todayDate = WatchInfo.StatusInfo.getDateFromTime(lastCalendar.getTimeInMillis());
            // Moving back 29 days gives a 30-day window that includes today. For example, when
            // today is the 30th of a month, the start is the 1st of that month.
            lastCalendar.add(Calendar.DATE, -29);   // 29日前
            int beforeDaysDate = WatchInfo.StatusInfo.getDateFromTime(lastCalendar.getTimeInMillis());
            CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
            // The start date is passed first and todayDate second. The reply keeps the list order
            // returned by getWatchStatusList.
            List<WatchInfo.StatusInfo> statusInfoList = casioLibDBHelper.getWatchStatusList(watch.getDevice(), beforeDaysDate, todayDate);
            for (WatchInfo.StatusInfo statusInfo : statusInfoList) {
                List autoHandSetHands = new ArrayList();
                // Bits 0, 1 and 2 of the mask each add one hand, always in second, minute, hour
                // order. A mask of 5 gives HomeTimeSecond then HomeTimeHour12, a mask of 0 gives
                // an empty list, and higher bits are ignored.
                if ((statusInfo.getAutoHandSetHands() & 1) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeSecond.getValue());   // 秒針
                }
                if ((statusInfo.getAutoHandSetHands() & 2) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeMinute.getValue());   // 分針
                }
                if ((statusInfo.getAutoHandSetHands() & 4) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeHour12.getValue());   // 時針
                }
                // tideCalcCount, lightCount and buzzerCount start lower-case, unlike the other
                // keys. getDigitalAttentionDataFromDays builds the same keys, so a renamed key
                // must be changed in both places.
                HashMap status = new HashMap();
                status.put("Date", statusInfo.getDate());
                status.put("SelfCharge", statusInfo.getChargePowerDa());
                status.put("ChargePower", statusInfo.getChargePower());
                status.put("BatteryPeak", statusInfo.getBatteryPeak());
                status.put("SleepInMinute", statusInfo.getSleepTime());
                status.put("GpsTimePlaceGetCount", statusInfo.getGpsTimePlaceGetCount());
                status.put("AutoHandSetHands", autoHandSetHands);
                status.put("tideCalcCount", statusInfo.getTideCalcCount());
                status.put("lightCount", statusInfo.getLightCount());
                status.put("buzzerCount", statusInfo.getBuzzerCount());
                status.put("SecondHandPositionAutoDetectionMaxValue", statusInfo.getSecondHandPositionAutoDetectionMaxValue());
                status.put("MinuteHandPositionAutoDetectionMaxValue", statusInfo.getMinuteHandPositionAutoDetectionMaxValue());
                status.put("SecondHandPositionAutoDetectionPolarityError", statusInfo.isSecondHandPositionAutoDetectionPolarityError());
                status.put("SecondHandPositionAutoDetectionGearError", statusInfo.isSecondHandPositionAutoDetectionGearError());
                status.put("MinuteHandPositionAutoDetectionGearError", statusInfo.isMinuteHandPositionAutoDetectionGearError());
                status.put("PulseControllerError", statusInfo.isPulseControllerError());
                digitalAttentionDataList.add(status);
            }
            watchStatus.put("DigitalAttentionDataList", digitalAttentionDataList);
        }
        return watchStatus;
    }

    /**
     * Same reply shape as getDigitalAttention30DaysData, but the window length comes from
     * BeforeDays. params must hold Identifier as a String and BeforeDays as an int; a missing
     * BeforeDays unboxes null and throws NullPointerException.
     */
    private HashMap getDigitalAttentionDataFromDays(HashMap params) {
        String identifier = (String)params.get("Identifier");
        int beforeDays = (int)params.get("BeforeDays");
        HashMap watchStatus = new HashMap();
        List digitalAttentionDataList = new ArrayList();
        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        if (watch != null && watch.isPaired()) {
            Calendar lastCalendar = TimeCorrectInfo.getCommonCalendarUTC(
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            int todayDate = WatchInfo.StatusInfo.getDateFromTime(lastCalendar.getTimeInMillis());
            // BeforeDays counts today. A value of 7 moves back 6 days for a 7-day window, 30
            // matches the 30-day call, 1 covers only today, and 0 puts the start one day after
            // todayDate.
            lastCalendar.add(Calendar.DATE, (beforeDays - 1) * -1);   // (beforeDays - 1)日前
            int beforeDaysDate = WatchInfo.StatusInfo.getDateFromTime(lastCalendar.getTimeInMillis());
            CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
            Log.d(Log.Tag.OTHER,"getDigitalAttentionDataFromDays identifier="+identifier+" beforeDays="+beforeDays);
            Log.d(Log.Tag.OTHER,"getDigitalAttentionDataFromDays beforeDaysDate="+beforeDaysDate+" todayDate="+todayDate);
            List<WatchInfo.StatusInfo> statusInfoList = casioLibDBHelper.getWatchStatusList(watch.getDevice(), beforeDaysDate, todayDate);
            for (WatchInfo.StatusInfo statusInfo : statusInfoList) {
                List autoHandSetHands = new ArrayList();
                if ((statusInfo.getAutoHandSetHands() & 1) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeSecond.getValue());   // 秒針
                }
                if ((statusInfo.getAutoHandSetHands() & 2) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeMinute.getValue());   // 分針
                }
                if ((statusInfo.getAutoHandSetHands() & 4) != 0) {
                    autoHandSetHands.add(HandType.HomeTimeHour12.getValue());   // 時針
                }
                HashMap status = new HashMap();
                status.put("Date", statusInfo.getDate());
                status.put("SelfCharge", statusInfo.getChargePowerDa());
                status.put("ChargePower", statusInfo.getChargePower());
                status.put("BatteryPeak", statusInfo.getBatteryPeak());
                status.put("SleepInMinute", statusInfo.getSleepTime());
                status.put("GpsTimePlaceGetCount", statusInfo.getGpsTimePlaceGetCount());
                status.put("AutoHandSetHands", autoHandSetHands);
                status.put("tideCalcCount", statusInfo.getTideCalcCount());
                status.put("lightCount", statusInfo.getLightCount());
                status.put("buzzerCount", statusInfo.getBuzzerCount());
                status.put("SecondHandPositionAutoDetectionMaxValue", statusInfo.getSecondHandPositionAutoDetectionMaxValue());
                status.put("MinuteHandPositionAutoDetectionMaxValue", statusInfo.getMinuteHandPositionAutoDetectionMaxValue());
                status.put("SecondHandPositionAutoDetectionPolarityError", statusInfo.isSecondHandPositionAutoDetectionPolarityError());
                status.put("SecondHandPositionAutoDetectionGearError", statusInfo.isSecondHandPositionAutoDetectionGearError());
                status.put("MinuteHandPositionAutoDetectionGearError", statusInfo.isMinuteHandPositionAutoDetectionGearError());
                status.put("PulseControllerError", statusInfo.isPulseControllerError());
                digitalAttentionDataList.add(status);
            }
            watchStatus.put("DigitalAttentionDataList", digitalAttentionDataList);
        }
        return watchStatus;
    }

    /**
     * Result is the value SelfCheckTestDataLoader.load returns for the paired watch's device. It
     * is false, and the loader is not called, when the watch is unknown or unpaired.
     */
    private HashMap replaceSelfCheckTestData(String identifier){
        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        boolean result = false;
        if (watch != null && watch.isPaired()) {
            Context context = mService.getApplicationContext();
            result = SelfCheckTestDataLoader.load(context, watch.getDevice());
        }
        HashMap resultHash = new HashMap();
        resultHash.put("Result", result);
        return resultHash;
    }

    // テストデータ登録
    private HashMap replaceTestData(String identifier){
        // Same guard and reply shape as replaceSelfCheckTestData, but loads through
        // DigitalAttentionTestDataLoader.
        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        boolean result = false;
        if (watch != null && watch.isPaired()) {
            Context context = mService.getApplicationContext();
            result = DigitalAttentionTestDataLoader.load(context, watch.getDevice());
        }
        HashMap resultHash = new HashMap();
        resultHash.put("Result", result);
        return resultHash;
        }

    /**
     * Reports false when the watch is unknown or unpaired, so the caller cannot tell a cleared
     * flag from a missing watch.
     */
    private HashMap isEnableUpdateData(String identifier){
        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        boolean enableUpdateData = false;
        if (watch != null && watch.isPaired()) {
            enableUpdateData = watch.isEnableUpdateDigitalAttentionData();
        }
        HashMap resultHash = new HashMap();
        resultHash.put("Result", enableUpdateData);
        return resultHash;
    }

    private HashMap setEnableUpdateData(HashMap params) {
        String identifier = (String)params.get("Identifier");
        // Enable is unboxed to boolean, so a missing or null value throws NullPointerException
        // before any lookup.
        boolean enable = (boolean)params.get("Enable");

        BluetoothDevice device = getBluetoothDevice(identifier);
        WatchInfo watch = mService.getWatchInfo(device);
        if (watch != null && watch.isPaired()) {
            // The flag is set before saveWatchInfo, so the WatchInfo that is saved carries the new
            // value.
            watch.setEnableUpdateDigitalAttentionData(enable);
            mService.saveWatchInfo(watch);
        }
        HashMap result = new HashMap();
        // Result is true on every return, including when no paired watch was found and nothing
        // changed.
        result.put("Result", true);
        return result;
    }

    /**
     * Returns null when BleManager has no WatchInfo for the identifier, and otherwise the device
     * that WatchInfo holds, which may itself be null. Callers pass the result straight to
     * mService.getWatchInfo.
     */
    private BluetoothDevice getBluetoothDevice(String identifier) {
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        if (watchInfo == null) {
            return null;
        }
        BluetoothDevice device = watchInfo.getDevice();
        if (device == null) {
            return null;
        }
        return device;
    }

}

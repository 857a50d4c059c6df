/*
 * Answers Flutter method-channel queries about one watch's status. receiveMethod requires an
 * "Identifier" entry, which getWatchInfo matches against each known watch's Bluetooth address,
 * then dispatches to helpers that read recorded times, daily status rows or DST update history, or
 * load test data. The time queries return -1 when the watch is missing, unpaired or has no
 * recorded time. selfUpdateStatusList ignores the identifier and groups DST history rows into
 * blocks by version.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.analytics.WatchStatusTestDataLoader;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class StatusData {
    private static StatusData instance_;
    GattClientService mService = Library.getInstance().mService;

    public static StatusData getInstance() {
        if (instance_ == null) {
            instance_ = new StatusData();
        }
        return instance_;
    }


    /**
     * A missing argument map or identifier yields notImplemented, even for method names listed
     * below.
     */
    public void receiveMethod(String name, Object arguments , MethodChannel.Result result) {

        HashMap args = (HashMap) arguments;
        String identifier = null;
        if (args != null) {
            identifier = (String) args.get("Identifier");
        }
        if (identifier == null) {
            result.notImplemented();
            return;
        }

        if (name.equals("LastAdjustDate")) {
            long lastAdjustDate = lastAdjustDate(identifier);
            result.success(lastAdjustDate);
        } else if (name.equals("LastChargeDate")) {
            long lastChargeDate = lastChargeDate(identifier);
            result.success(lastChargeDate);
        } else if (name.equals("WatchStatusList")) {
            HashMap map = watchStatusList(identifier);
            result.success(map);
        } else if (name.equals("SelfUpdateStatusList")) {
            HashMap map = selfUpdateStatusList(identifier);
            result.success(map);
        } else if (name.equals("ReplaceTestData")) {
            boolean success = replaceTestData(identifier);
            result.success(success);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Returns milliseconds read back from the UTC calendar, or -1 when the watch is not found, not
     * paired, or has no positive latest set-time value.
     */
    private long lastAdjustDate(String identifier) {
        long date = -1;

        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo != null && watchInfo.isPaired()) {
            long latestTime = watchInfo.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST);
            if (latestTime <= 0) {
                return -1;
            }

            Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(latestTime);
            date = cal.getTime().getTime();
        }

        return date;
    }

    /**
     * Reads the GET_GOOGLE_ANALYTICS_DATA_LATEST time and applies the same -1 rules as
     * lastAdjustDate.
     */
    private long lastChargeDate(String identifier) {
        long date = -1;

        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo != null && watchInfo.isPaired()) {
            long latestTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_GOOGLE_ANALYTICS_DATA_LATEST);
            if (latestTime <= 0) {
                return -1;
            }

            Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(latestTime);
            date = cal.getTime().getTime();
        }

        return date;
    }

    /**
     * When the watch is not found or not paired, the map has no "WatchStatusList" key at all, not
     * an empty list.
     */
    private HashMap watchStatusList(String identifier) {
        HashMap result = new HashMap();
        List<HashMap> list = new ArrayList<>();

        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo != null && watchInfo.isPaired()) {
            Calendar todayCal = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
            int todayDate = WatchInfo.StatusInfo.getDateFromTime(todayCal.getTimeInMillis());
            // Requests status rows from date 0 through today's date value, so all stored rows up
            // to today are included.
            List<WatchInfo.StatusInfo> tempList = CasioLib.getInstance().getDBHelper().getWatchStatusList(watchInfo.getDevice(), 0, todayDate);

            for (WatchInfo.StatusInfo statusInfo : tempList) {
                int selfAdjust = statusInfo.getSetTimeCount();
                int selfAdjustOtherBLE = statusInfo.getSetTimeOtherBLECount();
                // A negative count means no measurement. For example, -1 plus 3 phone adjustments
                // gives 3, and 2 plus 3 gives 5. With 0 phone adjustments the value is left as is,
                // so -1 still reaches the caller.
                if (selfAdjustOtherBLE > 0) {
                    // スマホからの時刻合わせ数を加算
                    if (selfAdjust < 0) {
                        // 　未計測の場合、上書き
                        selfAdjust = selfAdjustOtherBLE;
                    } else {
                        // 計測済の場合、加算
                        selfAdjust += selfAdjustOtherBLE;
                    }
                }
                WatchStatus watchStatus = new WatchStatus();
                watchStatus.date = statusInfo.getDate();
                watchStatus.selfAdjust = selfAdjust;
                watchStatus.selfCharge = statusInfo.getChargePower();

                list.add(watchStatus.toHashMap());
            }
            result.put("WatchStatusList", list);
        }
        return result;
    }

    /**
     * Each row with a non-empty first column starts a new version block; later rows with an empty
     * first column add cities to it. For example, rows ("v1", cityA), ("", cityB), ("v2", cityC)
     * give v1 with two cities and v2 with one. Rows before the first version are collected but
     * never emitted, because a block is output only once its version is set.
     */
    public HashMap selfUpdateStatusList(String identifier) {
        HashMap result = new HashMap();
        List<HashMap> list = new ArrayList<>();
        DstHistory history = DstHistory.loadDstHistory(mService.getApplicationContext());

        // 1行のデータを [0]:バージョン, [1..5]:都市データ として扱う
        SelfUpdateStatus status = new SelfUpdateStatus();
        for (int i = 0; i < history.getSize(); i++) {
            String[] rowData = history.getData(i);
            // A null version cell counts as empty, so that row continues the current block.
            String version = rowData[0] == null ? "" : rowData[0].trim();
            if (version.length() > 0) {
                if (status.version != null){
                    list.add(status.toHashMap());
                }
                status = new SelfUpdateStatus();
                status.version = version;
            }

            // A row shorter than six columns adds no city, though its version cell can still open
            // a block.
            if (rowData.length >= 6) {
                SelfUpdateContent content = new SelfUpdateContent();
                content.cityName = rowData[1].trim();
                content.countryName = rowData[2].trim();
                content.timeZoneBefore = rowData[3].trim();
                content.timeZoneAfter = rowData[4].trim();
                content.summerTime = rowData[5].trim();

                status.contents.add(content.toHashMap());
            }
        }

        // Emits the last block, which the loop itself never adds because no later version row
        // follows it.
        if (status.version != null){
            list.add(status.toHashMap());
        }
        result.put("SelfUpdateStatusList", list);
        return result;
    }

    /**
     * Returns the loader's result for a paired watch, which can be false, and false when the watch
     * is missing or unpaired.
     */
    private boolean replaceTestData(String identifier) {
        WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo != null && watchInfo.isPaired()) {
            // 必ず成功するとは限らない
            return WatchStatusTestDataLoader.load(mService.getApplicationContext(), watchInfo.getDevice());
        }
        return false;
    }

    /**
     * Scans a freshly updated watch list and returns the first watch whose address equals the
     * identifier, or null if none match.
     */
    private WatchInfo getWatchInfo(String identifier) {
        List<WatchInfo> list = mService.getAndUpdateWatchInfoList();
        for (WatchInfo info : list) {
            BluetoothDevice device = info.getDevice();
            if (!device.getAddress().equals(identifier)) {
                continue;
            }

            return info;
        }
        return null;
    }

    /**
     * One day's status row as sent to the channel; selfAdjust already includes the phone
     * adjustments added in watchStatusList.
     */
    private class WatchStatus {
        HashMap toHashMap() {
            HashMap map = new HashMap();
            map.put("Date", date);
            map.put("SelfAdjust", selfAdjust);
            map.put("SelfCharge", selfCharge);
            return map;
        }

        // 計測日
        int date;
        // 自動時刻合わせ結果
        int selfAdjust;
        // 自動充電結果
        int selfCharge;
    }

    private class SelfUpdateStatus {
        SelfUpdateStatus() {
            contents = new ArrayList<SelfUpdateContent>();
        }

        HashMap toHashMap() {
            HashMap map = new HashMap();
            map.put("Version", version);
            // Contents already holds maps built by SelfUpdateContent.toHashMap, so the list can go
            // to the channel unchanged.
            map.put("Contents", contents);
            return map;
        }

        String version;
        List contents;
    }

    private class SelfUpdateContent {
        HashMap toHashMap() {
            HashMap map = new HashMap();
            map.put("CityName", cityName);
            map.put("CountryName", countryName);
            map.put("TimeZoneBefore", timeZoneBefore);
            // This key is spelled "TimezoneAfter", with a lowercase z, unlike "TimeZoneBefore", so
            // readers must use this exact spelling.
            map.put("TimezoneAfter", timeZoneAfter);
            map.put("SummerTime", summerTime);
            return map;
        }

        String cityName;
        String countryName;
        String timeZoneBefore;
        String timeZoneAfter;
        String summerTime;
    }
}

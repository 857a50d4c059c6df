/*
 * Bridges Flutter method-channel calls for the watch schedule timer to the underlying library.
 * receiveMethod dispatches by method name to private helpers that read or write preferences, list
 * calendar accounts and events, or read logs, then answers through the channel result. Events move
 * between EventInfo, which holds millisecond times, and a map form whose start and end are
 * "yyMMddHHmm" strings in UTC, through the two ConvertFrom overloads. Sending schedules to a watch
 * is asynchronous: updateWatchSchedule starts the send, and the outcome arrives later through
 * onScheduleTimerScheduleUpdated, which raises a "ScheduleTimerManager.ScheduleUpdated" event just
 * as the early failure paths do.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.calendar.ScheduleTimerServer.AccountInfo;
import com.dradania.casiolib.calendar.ScheduleTimerServer.EventInfo;
import com.dradania.casiolib.calendar.ScheduleTimerServer.ScheduleTimerSendLog;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as an extra BLE event listener, so it both serves channel requests and receives
 * completion callbacks from the service.
 */
public class ScheduleTimerManager implements IOnExtraBleEventListener {
    /**
     * Created on the first getInstance call and kept for the life of the process, so the listener
     * registration in the constructor happens once per instance.
     */
    private static ScheduleTimerManager instance_;
    /**
     * Field initializers run before the constructor body, so this reads the same service the
     * constructor registers with.
     */
    GattClientService mService = Library.getInstance().mService;

    public static ScheduleTimerManager getInstance() {
        if (instance_ == null) {
            instance_ = new ScheduleTimerManager();
        }
        return instance_;
    }

    private ScheduleTimerManager() {
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    /**
     * Each branch casts arguments to the type that method expects, so a caller sending another
     * type gets a ClassCastException instead of a channel error. Any name not listed falls through
     * to notImplemented.
     */
    public void receiveMethod(String name, Object arguments, MethodChannel.Result result) {

        if (name.equals("IsCurrentAllAccounts")) {
            Boolean value = CasioLibPrefs.isScheduleTimerUseAllAccounts(mService);
            result.success(value);
        } else if (name.equals("SetIsCurrentAllAccounts")) {
            Boolean value = (Boolean) arguments;
            // A null argument fails when setIsCurrentAllAccounts unboxes it to a primitive
            // boolean.
            setIsCurrentAllAccounts(value);
            result.success(null);
        } else if (name.equals("GetAllAccounts")) {
            List<HashMap> ret = getAllAccounts();
            result.success(ret);
        } else if (name.equals("GetCurrentAccounts")) {
            List<HashMap> ret = getCurrentAccounts();
            result.success(ret);
        } else if (name.equals("UpdateCurrentAccounts")) {
            List<String> accountNameList = (List<String>) arguments;
            updateCurrentAccounts(accountNameList);
            result.success(null);
        } else if (name.equals("GetLastUpdatedSchedules")) {
            String identifier = (String) arguments;
            HashMap ret = getLastUpdatedSchedules(identifier);
            result.success(ret);
        } else if (name.equals("GetSchedules")) {
            List<HashMap> ret = getSchedules();
            result.success(ret);
        } else if (name.equals("UpdateWatchSchedule")) {
            HashMap param = (HashMap) arguments;
            updateWatchSchedule(param);
            result.success(null);

        } else if (name.equals("GetScheduleTimerLogs")) {
            String identifier = (String) arguments;
            List<String> ret = getScheduleTimerLogs(identifier);
            result.success(ret);

        } else if (name.equals("SetLogMode")) {
            Boolean enable = (Boolean) arguments;
            setLogMode(enable);
            result.success(null);

        } else if (name.equals("IsLogMode")) {
            Boolean ret = isLogMode();
            result.success(ret);

        } else if (name.equals("SetSaveDozeLog")) {
            Boolean enable = (Boolean) arguments;
            setSaveDozeLog(enable);
            result.success(null);

        } else if (name.equals("IsSaveDozeLog")) {
            Boolean ret = isSaveDozeLog();
            result.success(ret);
        } else {
            result.notImplemented();
        }
    }

    private void setIsCurrentAllAccounts(Boolean value) {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        CasioLibPrefs.setScheduleTimerUseAllAccounts(context, (boolean) value);
    }

    /**
     * Each account's name is used as both its ID and its display name, so the two map entries
     * always match.
     */
    private List<HashMap> getAllAccounts() {
        List<HashMap> ret = new ArrayList<>();

        List<AccountInfo> accountList = ScheduleTimerServer.getAccountInfoList(mService);
        for (AccountInfo account : accountList) {
            ScheduleTimerAccountInfo info = new ScheduleTimerAccountInfo(account.getAccountName(), account.getAccountName());
            HashMap temp = info.toHashMap();
            ret.add(temp);
        }

        return ret;
    }

    private List<HashMap> getCurrentAccounts() {
        List<HashMap> ret = new ArrayList<>();

        List<AccountInfo> accountList = ScheduleTimerServer.getCurrentAccountInfoList(mService);
        for (AccountInfo account : accountList) {
            ScheduleTimerAccountInfo info = new ScheduleTimerAccountInfo(account.getAccountName(), account.getAccountName());
            HashMap temp = info.toHashMap();
            ret.add(temp);
        }
        return ret;
    }

    /**
     * Choosing explicit accounts also clears the all-accounts flag, so this selection takes
     * effect. Duplicate names collapse in the set, and an empty list stores an empty selection.
     */
    private void updateCurrentAccounts(List<String> accountNameList) {
        CasioLibPrefs.setScheduleTimerUseAllAccounts(mService, false);
        CasioLibPrefs.setScheduleTimerAccountNameSet(mService, new HashSet<>(accountNameList));
    }

    /**
     * Returns null, which reaches the channel as a null result, when no send log is stored for
     * this identifier. Otherwise each logged event is converted back to the map form and paired
     * with the send timestamp.
     */
    private HashMap getLastUpdatedSchedules(String identifier) {
        ScheduleTimerSendLog sendLog = CasioLib.getInstance().getDBHelper().getScheduleTimerSendLog(identifier);
        if (sendLog == null) {
            return null;
        }

        List<ScheduleTimerInfo> scheduleTimerInfoList = new ArrayList<>();
        for (EventInfo eventInfo : sendLog.getEventInfoList()) {
            scheduleTimerInfoList.add(ConvertFrom(eventInfo));
        }

        LastUpdateScheduleTimerInfo info = new LastUpdateScheduleTimerInfo(TimeCorrectInfo.getCommonCalendarUTC(sendLog.getTimestamp()), scheduleTimerInfoList);
        return info.toHashMap();
    }


    private List<HashMap> getSchedules() {
        // Uses the corrected clock from TimeCorrectInfo rather than the device clock as the
        // reference time for choosing current events.
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        List<EventInfo> events = ScheduleTimerServer.getCurrentSettingEventInfoList(mService, now);

        List<HashMap> ret = new ArrayList<>();
        for (EventInfo event : events) {
            ScheduleTimerInfo p = ConvertFrom(event);
            // Skips null entries so that one missing event does not stop the rest of the list.
            if (p == null) {
                continue;
            }
            HashMap temp = p.toHashMap();
            ret.add(temp);
        }

        return ret;
    }

    /**
     * Expects a map with "Identifier", matched against connected watches, and "ScheduleList", a
     * list of maps in the ScheduleTimerInfo map form.
     */
    private void updateWatchSchedule(HashMap args) {
        String identifier = (String) args.get("Identifier");
        List<HashMap> scheduleList = (List<HashMap>) args.get("ScheduleList");

        ConnectingWatch connectWatch = BleManager.getInstance().getConnectingWatch(identifier);
        // Reports failure with no watch entry, because no connected watch matches the identifier.
        if (connectWatch == null) {
            // 見つからない: 失敗しました。
            notifyOnScheduleUpdated(null, false);
            return;
        }

        ScheduleTimerServer server = connectWatch.mConnectWatchClient.getScheduleTimerServer();
        // A connected watch whose client offers no schedule timer server gets a failure event that
        // still names the watch.
        if (server == null) {
            // スケジュールタイマー機能無し: 失敗しました。
            notifyOnScheduleUpdated(connectWatch, false);
            return;
        }

        // 正常: スケジュールタイマーの更新
        long nowUTC = TimeCorrectInfo.getInstance().currentTimeMillis();
        List<EventInfo> sendSchduleInfoList = new ArrayList<>();
        // Entries with a missing or unparsable start or end convert to null and are dropped, so
        // the watch receives only the entries that parsed. If every entry is dropped, an empty
        // list is still sent.
        for (HashMap p : scheduleList) {
            ScheduleTimerInfo data = new ScheduleTimerInfo(p);
            EventInfo event = ConvertFrom(data);
            if (event == null) {
                continue;
            }
            sendSchduleInfoList.add(event);
        }

        // No event is raised here on success; the result comes back through
        // onScheduleTimerScheduleUpdated once the send finishes.
        server.requestSendScheduleTimerData((byte) 2, nowUTC, sendSchduleInfoList);
    }

    /**
     * The identifier is ignored, so every watch gets the same log list. The list is copied before
     * being reversed, which leaves the helper's list in its original order.
     */
    public List<String> getScheduleTimerLogs(String unuse_identifier) {
        List<String> tempData = CasioLib.getInstance().getDBHelper().getLogList(2);
        List<String> ret = new ArrayList<>(tempData);
        Collections.reverse(ret);
        return ret;
    }

    private void setLogMode(Boolean enable) {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        CasioLibPrefs.setScheduleTimerLogMode(context, enable);
    }

    private boolean isLogMode() {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        return CasioLibPrefs.isScheduleTimerLogMode(context);
    }

    private void setSaveDozeLog(Boolean enable) {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        CasioLibPrefs.setScheduleTimerSaveDozeLog(context, enable);
    }

    private boolean isSaveDozeLog() {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        return CasioLibPrefs.isScheduleTimerSaveDozeLog(context);
    }

    /**
     * Formats both times as ten digits, two each for year, month, day, hour and minute, in UTC, so
     * the inverse ConvertFrom parses them back to the same minute. Seconds and milliseconds are
     * dropped. A new formatter is built on each call.
     */
    private static ScheduleTimerInfo ConvertFrom(EventInfo info) {
        if (info == null) {
            return null;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        fmt.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());

        Calendar start = TimeCorrectInfo.getCommonCalendarUTC();
        Calendar end = TimeCorrectInfo.getCommonCalendarUTC();
        start.setTimeInMillis(info.getStartTime());
        end.setTimeInMillis(info.getEndTime());

        ScheduleTimerInfo ret = new ScheduleTimerInfo(info.getTitle(),
                info.getOtherSameScheduleCount(),
                fmt.format(start.getTime()),
                fmt.format(end.getTime()),
                info.getTimeZone());
        return ret;
    }

    /**
     * Returns null when either time string is missing or fails to parse, for example "abc".
     * SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls into
     * the next year instead of failing. A two-digit year is placed within the window from eighty
     * years before to twenty years after the formatter's creation.
     */
    private static EventInfo ConvertFrom(ScheduleTimerInfo info) {
        if (info == null) return null;
        if (info.startYYMMDDHHMM == null || info.endYYMMDDHHMM == null) {
            return null;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        fmt.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());

        Date start = null;
        Date end = null;
        try {
            start = fmt.parse(info.startYYMMDDHHMM);
            end = fmt.parse(info.endYYMMDDHHMM);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return new EventInfo(info.name, start.getTime(), end.getTime(), info.otherSameScheduleCount, info.timeZone);
    }

    /**
     * The "Watch" entry is null when the watch is unknown, so listeners must handle a failure
     * without watch details.
     */
    private void notifyOnScheduleUpdated(ConnectingWatch connectWatch, Boolean success) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("Watch", connectWatch == null ? null : BleManager.getInstance().watchMap(connectWatch.mWatchInfo));
        result.put("Success", success);
        invokeEvent("ScheduleUpdated", result);
    }

    private void invokeEvent(String name, HashMap result) {
        // The event name is prefixed with the class's simple name, which here gives
        // "ScheduleTimerManager.ScheduleUpdated".
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + name, result);
    }

    private static class ScheduleTimerAccountInfo {
        ScheduleTimerAccountInfo(String accountID, String accountName) {
            this.accountID = accountID;
            this.accountName = accountName;
        }

        String accountID;
        String accountName;

        HashMap toHashMap() {
            HashMap<String, String> map = new HashMap<>();
            map.put("AccountID", accountID);
            map.put("AccountName", accountName);
            return map;
        }
    }

    /**
     * Mirrors one schedule entry in the map form exchanged over the channel. The map constructor
     * leaves the count and time zone at 0 when those values are not Integers, and it leaves the
     * strings null when their keys are absent.
     */
    private static class ScheduleTimerInfo {
        ScheduleTimerInfo(String name, int otherSameScheduleCount, String startYYMMDDHHMM, String endYYMMDDHHMM, int timeZone) {
            this.name = name;
            this.otherSameScheduleCount = otherSameScheduleCount;
            this.startYYMMDDHHMM = startYYMMDDHHMM;
            this.endYYMMDDHHMM = endYYMMDDHHMM;
            this.timeZone = timeZone;
        }

        ScheduleTimerInfo(HashMap info) {
            name = (String) info.get("Name");
            if (info.get("OtherSameScheduleCount") instanceof Integer)
                otherSameScheduleCount = (Integer) info.get("OtherSameScheduleCount");
            startYYMMDDHHMM = (String) info.get("StartYYMMDDHHMM");
            endYYMMDDHHMM = (String) info.get("EndYYMMDDHHMM");
            if (info.get("TimeZone") instanceof Integer)
                timeZone = (Integer) info.get("TimeZone");
        }

        String name;
        int otherSameScheduleCount;
        String startYYMMDDHHMM;
        String endYYMMDDHHMM;
        int timeZone;

        HashMap toHashMap() {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Name", name);
            map.put("OtherSameScheduleCount", otherSameScheduleCount);
            map.put("StartYYMMDDHHMM", startYYMMDDHHMM);
            map.put("EndYYMMDDHHMM", endYYMMDDHHMM);
            map.put("TimeZone", timeZone);
            return map;
        }
    }

    /**
     * Pairs the send timestamp with the schedules sent at that time; toHashMap turns the timestamp
     * into a string through CasioWatchLibUtil.getStringForInvoke.
     */
    private static class LastUpdateScheduleTimerInfo {
        LastUpdateScheduleTimerInfo(Calendar lastUpdate, List<ScheduleTimerInfo> lastScheduleInfoList) {
            this.lastUpdate = lastUpdate;
            this.lastScheduleInfoList = lastScheduleInfoList;
        }

        Calendar lastUpdate;
        List<ScheduleTimerInfo> lastScheduleInfoList;

        HashMap toHashMap() {
            HashMap<String, Object> map = new HashMap<>();
            map.put("LastUpdate", CasioWatchLibUtil.getStringForInvoke(lastUpdate));
            List<HashMap> temp = new ArrayList<>();
            for (ScheduleTimerInfo schedule : lastScheduleInfoList) {
                temp.add(schedule.toHashMap());
            }
            map.put("LastScheduleInfoList", temp);
            return map;
        }
    }

    /**
     * Looks up the watch by its Bluetooth address; if it is no longer in the connecting list the
     * event still fires, with a null watch.
     */
    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success) {
        ConnectingWatch connectWatch = BleManager.getInstance().getConnectingWatch(device.getAddress());
        notifyOnScheduleUpdated(connectWatch, success);
    }

    /**
     * This and every callback below it have empty bodies, so only schedule-update completion
     * produces a channel event.
     */
    @Override
    public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType type, CityInfo city) {
    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean enabled, byte alertKind) {
    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice device, Calendar fixedLocalCal, int appTimeZoneId, boolean isNearTime) {
    }

    @Override
    public void onLiveCheckRequest() {
    }

    @Override
    public void onSetLiveCheckResult(boolean success) {
    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> connectedTimeLogList, int numOfReminder, boolean isPowerOn) {
    }

    @Override
    public void onRewriteStepCountDataRequest() {
    }

    @Override
    public void onSetRewriteStepCountData(long localTimeInMillis, List<Integer> rewriteSensorDataList) {
    }

    @Override
    public void onGtsUpdated(boolean success) {
    }

    @Override
    public void onNotificationChanged() {
    }
}

/*
 * Bridges a Flutter method channel to the watch library's data-transfer services: receiveMethod
 * matches each Dart call by name, reads its String or HashMap argument, and dispatches to
 * preference stores, WorkManager download jobs, database helpers or Bluetooth transfer objects for
 * the watch named by its identifier. The single instance registers itself with GattClientService
 * in its constructor, so the service's transfer callbacks reach the on* overrides, which turn them
 * into maps and forward them as events named WatchDataManager.<name> through the plugin.
 * Successful transfers of some types are first cached in a database table, dive and fish logs with
 * a device location that may arrive later, and Dart drains that cache through
 * GetWatchDataTRCompEventCache. The static mGPSStatus and mKeyBuff coordinate that location
 * loading across overlapping transfers, and the WatchData constant names are the strings exchanged
 * with Dart.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.WatchDataForLogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3515LifelogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3515LogReceiver;
import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationClient;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WatchDataManager extends GattClientService.WatchDataUserInterfaceBase {

    /**
     * Location-loading round shared by every writeCache call: 0 before any request, 1 while a
     * LocationClient load is running, 2 once its onLoad has filled the pending cache rows. It is
     * volatile, and writeCache changes it only while holding the mKeyBuff lock.
     */
    private static volatile int mGPSStatus;
    /**
     * Timestamps (the timeMil keys) of cache rows inserted with 0.0 coordinates while a location
     * load is pending; onLoad rewrites each row's delayed data and then clears the list. Iteration
     * in onLoad also holds the list's own lock, which the synchronizedList contract requires for
     * iterating.
     */
    private static List<Long> mKeyBuff;

    /**
     * Service taken from Library at construction; it serves as the Android Context for preferences
     * and WorkManager and as the channel for commands to, and info about, connected watches.
     */
    GattClientService mService;
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static WatchDataManager instance;
    /**
     * Plugin-side database holding the transfer-completion cache that writeCache fills and
     * getWatchDataTRCompEventCache reads and empties; static, but assigned in the constructor.
     */
    private static CWLDBHelper mDBHelper;
    private class WatchDataWriterListener implements WatchDataWriter.IWriteCallback {

        @Override
        public void onFinish(boolean succeed) {
        }
    }

    /**
     * Finish listener passed to WatchDataForQW3475LogReceiver by
     * startActivityAndGpsLogDataTransmit; it ignores the result.
     */
    private class LogReceiverFinishListenerForQW3475 implements WatchDataForQW3475LogReceiver.IOnFinishListener {
        @Override
        public void onFinish(boolean succeed) {
        }
    }

    /**
     * Finish listener for WatchDataForLogReceiver, used by startLogAndPointMemoryDataTransmit; it
     * ignores the result.
     */
    private class LogReceiverFinishListener implements WatchDataForLogReceiver.IOnFinishListener {
        @Override
        public void onFinish(boolean succeed) {
        }
    }

    /**
     * Finish listener for the QW3515 activity and GPS log receiver started by
     * startActivityAndGpsLog3515DataTransmit; the result is ignored.
     */
    private  class WatchDataForQW3515LogReceiverFinishListener implements WatchDataForQW3515LogReceiver.IOnFinishListener{

        @Override
        public void onFinish(boolean succeed) {

        }
    }
    /**
     * Finish listener for the QW3515 lifelog receiver started by startLifeLogDataTransmit; the
     * result is ignored.
     */
    private class WatchDataForQW3515LifelogReceiverFinishListener implements WatchDataForQW3515LifelogReceiver.IOnFinishListener{

        @Override
        public void onFinish(boolean succeed) {

        }
    }

    /**
     * Creates the manager on first use and returns the same object afterwards. The first call
     * needs Library's service and the plugin's application context to exist already, because the
     * constructor reads both.
     */
    public static WatchDataManager getInstance() {

        if (instance == null) {
            instance = new WatchDataManager();
        }
        return instance;
    }

    private WatchDataManager() {

        // mService is assigned before registration because every callback override below reads it;
        // registering makes this object receive the service's watch-data callbacks.
        mService = Library.getInstance().mService;
        mService.addWatchDataUserInterface(this);
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
        // Starts empty on construction; writeCache adds keys and onLoad clears them, both under
        // the list's lock.
        mKeyBuff = Collections.synchronizedList(new ArrayList<Long>());
        mGPSStatus = 0;
    }

    /**
     * Handles one Dart call by its exact method name and replies once through aResult. The
     * argument type follows the method: a plain String holding a WatchData constant name, or a
     * HashMap with keys such as Identifier and WatchData. Any exception, including
     * IllegalArgumentException from WatchData.valueOf on an unknown name, NullPointerException for
     * a missing key or ClassCastException for a wrong type, becomes aResult.error with an empty
     * code and the exception message; unknown method names get notImplemented.
     */
    public void receiveMethod(String aMethod, Object aArguments, MethodChannel.Result aResult) {
        try {
            if (aMethod.equals("IsEnabledAutoDownload")) {
                aResult.success(isEnabledAutoDownload((String) aArguments));

            } else if (aMethod.equals("SetEnabledAutoDownload")) {
                setEnabledAutoDownload((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("GetAutoDownloadBaseTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // Only LLE and CEP keep a base time. Integer.max turns the -1 written by
                    // ClearAutoDownloadBaseTime into 0, so Dart reads 0 both before any setting
                    // and after a clear.
                    int baseHour = Integer.max(0, CasioLibPrefs.getLLEDataServerAccessTime(mService));
                    aResult.success(baseHour);
                } else if (watchData == WatchData.CEP) {
                    int baseHour = Integer.max(0, CasioLibPrefs.getCEPDataServerAccessTime(mService));
                    aResult.success(baseHour);
                } else {
                    // Other types have no base time; the reply is an error naming the type.
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("SetAutoDownloadBaseTime")) {
                HashMap arguments = (HashMap) aArguments;
                // The HashMap carries WatchData and Value; Value is cast to Integer, and a missing
                // one is rejected as an error before anything is stored.
                WatchData watchData = WatchData.valueOf((String) arguments.get("WatchData"));
                if (watchData == WatchData.LLE) {
                    Integer value = (Integer) arguments.get("Value");
                    Log.d(Log.Tag.OTHER, "lledata SetAutoDownloadBaseTime value=" + value);
                    if (value == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    // Reduces Value modulo 86 400 000, the number of milliseconds in a day, so the
                    // stored value lies within one day in the same units; 90 000 000 becomes 3 600
                    // 000. A negative Value stays negative, because Java's remainder takes the
                    // sign of the dividend.
                    int baseHour = value % (1000 * 60 * 60 * 24);
                    CasioLibPrefs.setLLEDataServerAccessTime(mService, baseHour);

                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    Integer value = (Integer) arguments.get("Value");
                    Log.d(Log.Tag.OTHER, "lledata SetAutoDownloadBaseTime value=" + value);
                    if (value == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    // Same reduction as the LLE branch, stored in the CEP preference instead.
                    int baseHour = value % (1000 * 60 * 60 * 24);
                    CasioLibPrefs.setCEPDataServerAccessTime(mService, baseHour);

                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("ClearAutoDownloadBaseTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // -1 marks the base time as unset; the getter branch above reads it back as 0.
                    CasioLibPrefs.setLLEDataServerAccessTime(mService, -1);
                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    CasioLibPrefs.setCEPDataServerAccessTime(mService, -1);
                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("GetAutoDownloadNextAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // The tag is the one setEnabledAutoDownload cancels LLE work by. get() blocks
                    // the calling thread until WorkManager has answered the query.
                    ListenableFuture<List<WorkInfo>> workInfosFut = WorkManager.getInstance(mService).getWorkInfosByTag("LLEDownload");
                    List<WorkInfo> workInfos = workInfosFut.get();
                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) workInfos=" + workInfos);
                    // With no work under the tag the reply is 0 rather than an error.
                    if (workInfos == null || workInfos.isEmpty()) {
                        aResult.success(0);
                        return;
                    }
                    boolean found = false;
                    for (WorkInfo workInfo : workInfos) {
                        Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) workInfo=" + workInfo);
                        // Only an ENQUEUED entry has a pending run, so running, finished or
                        // cancelled entries are skipped; the first enqueued one is reported as its
                        // next schedule time in epoch milliseconds, and break keeps the reply
                        // single. If none is enqueued, the check after the loop replies 0.
                        if (workInfo.getState() == WorkInfo.State.ENQUEUED) {
                            found = true;
                            long nextScheduleTimeMillis = workInfo.getNextScheduleTimeMillis();
                            Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) nextScheduleTimeMillis=" + nextScheduleTimeMillis);
                            aResult.success(nextScheduleTimeMillis);
                            break;
                        }
                    }
                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) found=" + found);
                    if (!found) {
                        aResult.success(0);
                    }
                } else if (watchData == WatchData.CEP) {
                    // CEP counterpart of the LLE branch, querying the CEPDownload tag that
                    // setEnabledAutoDownload cancels for CEP.
                    ListenableFuture<List<WorkInfo>> workInfosFut = WorkManager.getInstance(mService).getWorkInfosByTag("CEPDownload");
                    List<WorkInfo> workInfos = workInfosFut.get();
                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) workInfos=" + workInfos);
                    if (workInfos == null || workInfos.isEmpty()) {
                        aResult.success(0);
                        return;
                    }
                    boolean found = false;
                    for (WorkInfo workInfo : workInfos) {
                        Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) workInfo=" + workInfo);
                        if (workInfo.getState() == WorkInfo.State.ENQUEUED) {
                            found = true;
                            long nextScheduleTimeMillis = workInfo.getNextScheduleTimeMillis();
                            Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) nextScheduleTimeMillis=" + nextScheduleTimeMillis);
                            aResult.success(nextScheduleTimeMillis);
                            break;
                        }
                    }
                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime(" + watchData + ")) found=" + found);
                    if (!found) {
                        aResult.success(0);
                    }
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("GetServerLastAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // Long.max clamps the -1 written by ClearServerLastAccessTime to 0 before
                    // replying.
                    long dataUpdateTime = Long.max(0, CasioLibPrefs.getLLEDataServerLastAccessTime(mService));
                    aResult.success(dataUpdateTime);
                } else if (watchData == WatchData.CEP) {
                    long dataUpdateTime = Long.max(0, CasioLibPrefs.getCEPDataServerLastAccessTime(mService));
                    aResult.success(dataUpdateTime);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("SetServerLastAccessTime")) {
                HashMap arguments = (HashMap) aArguments;
                WatchData watchData = WatchData.valueOf((String) arguments.get("WatchData"));
                if (watchData == WatchData.LLE) {
                    // Value is cast to Long; a missing value is rejected before the preference is
                    // written.
                    Long dataUpdateTime = (Long) arguments.get("Value");
                    if (dataUpdateTime == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    CasioLibPrefs.setLLEDataServerLastAccessTime(mService, dataUpdateTime);
                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    Long dataUpdateTime = (Long) arguments.get("Value");
                    if (dataUpdateTime == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    CasioLibPrefs.setCEPDataServerLastAccessTime(mService, dataUpdateTime);
                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("ClearServerLastAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // -1 marks the last access time as cleared; the getter reads it as 0.
                    CasioLibPrefs.setLLEDataServerLastAccessTime(mService, -1);
                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    CasioLibPrefs.setCEPDataServerLastAccessTime(mService, -1);
                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("GetExpirationTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // Expiration times follow the same rule: a stored -1 reads back as 0.
                    long dataUpdateTime = Long.max(0, CasioLibPrefs.getLLEDataExpirationTime(mService));
                    aResult.success(dataUpdateTime);
                } else if (watchData == WatchData.CEP) {
                    long dataUpdateTime = Long.max(0, CasioLibPrefs.getCEPDataExpirationTime(mService));
                    aResult.success(dataUpdateTime);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }

            } else if (aMethod.equals("SetExpirationTime")) {
                HashMap arguments = (HashMap) aArguments;
                WatchData watchData = WatchData.valueOf((String) arguments.get("WatchData"));
                if (watchData == WatchData.LLE) {
                    // Value is cast to Long and must be present; the stored time is returned as
                    // given by GetExpirationTime.
                    Long dataUpdateTime = (Long) arguments.get("Value");
                    if (dataUpdateTime == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    CasioLibPrefs.setLLEDataExpirationTime(mService, dataUpdateTime);
                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    Long dataUpdateTime = (Long) arguments.get("Value");
                    if (dataUpdateTime == null) {
                        aResult.error("", "Value is null.", "");
                        return;
                    }
                    CasioLibPrefs.setCEPDataExpirationTime(mService, dataUpdateTime);
                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }
            } else if (aMethod.equals("ClearExpirationTime")) {
                WatchData watchData = WatchData.valueOf((String) aArguments);
                if (watchData == WatchData.LLE) {
                    // -1 clears the expiration time, which GetExpirationTime then reports as 0.
                    CasioLibPrefs.setLLEDataExpirationTime(mService, -1);
                    aResult.success(null);
                } else if (watchData == WatchData.CEP) {
                    CasioLibPrefs.setCEPDataExpirationTime(mService, -1);
                    aResult.success(null);
                } else {
                    aResult.error("", watchData + " is not supported.", "");
                }
            } else if (aMethod.equals("StartWatchDataTransmit")) {
                // Success here only means the transfer was started; progress and outcome arrive
                // later as WatchDataTransmit* events, and a failure found while starting is also
                // sent as WatchDataTransmitCompleted.
                startWatchDataTransmit((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("SetWatchDataTransmitAskResult")) {
                setWatchDataTransmitAskResult((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("CancelWatchDataTransmit")) {
                cancelWatchDataTransmit((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("GetTransmittedDataList")) {
                List<String> ret = getTransmittedDataList((HashMap) aArguments);
                aResult.success(ret);

            } else if (aMethod.equals("GetLLETransmittedDataList")) {
                List<HashMap> ret = getLLETransmittedDataList((HashMap) aArguments);
                aResult.success(ret);

            } else if (aMethod.equals("DeleteTransmittedData")) {
                deleteTransmittedData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("DeleteAllTransmittedData")) {
                deleteAllTransmittedData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("StartDownloadWatchData")) {
                // Replies as soon as the download work is enqueued; the outcome arrives later as
                // the WatchDataDownloaded event.
                startDownloadWatchData((String) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("StartDeleteWatchData")) {
                startDeleteWatchData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("SendRouteData")) {
                sendRouteData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("IsDebugMode")) {
                aResult.success(isDebugMode((String) aArguments));

            } else if (aMethod.equals("SetDebugMode")) {
                setDebugMode((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("CEPAccessHistories")) {
                List<String> ret = cepAccessHistories();
                aResult.success(ret);

            } else if (aMethod.equals("GetReceivedWatchDataList")) {
                List<HashMap> ret = getReceivedWatchDataList((HashMap) aArguments);
                aResult.success(ret);
            } else if (aMethod.equals("GetReceivedActivityAndGpsLogDataList")) {
                List<HashMap> ret = getReceivedActivityAndGpsLogDataList((String) aArguments);
                aResult.success(ret);
            } else if (aMethod.equals("DeleteReceivedWatchData")) {
                deleteReceivedWatchData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("GetWatchDataTRCompEventCache")) {
                // Reading the cache also deletes the range that was read, so the returned events
                // are gone from the table afterwards.
                List<HashMap> ret = getWatchDataTRCompEventCache((HashMap) aArguments);
                aResult.success(ret);

            } else if (aMethod.equals("SetDEXData")) {
                setDEXData((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("SelectLogHeaderAndTransmit")) {
                selectLogHeaderAndTransmit((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("IsEnabledAutoTransmit")) {
                aResult.success(isEnabledAutoTransmit((String) aArguments));

            } else if (aMethod.equals("SetEnabledAutoTransmit")) {
                setEnabledAutoTransmit((HashMap) aArguments);
                aResult.success(null);

            } else if (aMethod.equals("GetLLEDataTime")) {
                HashMap ret = getLLEDataTime((HashMap) aArguments);
                aResult.success(ret);
            } else if (aMethod.equals("GetWatchDataInfo")) {
                HashMap ret = getWatchDataInfo((HashMap) aArguments);
                aResult.success(ret);
            } else if (aMethod.equals("UpdateWatchDataInfo")) {
                updateWatchDataInfo((HashMap) aArguments);
                aResult.success(null);
            } else if (aMethod.equals("SaveWatchData")) {
                saveWatchData((HashMap) aArguments);
                aResult.success(null);
            } else {
                Log.d(Log.Tag.OTHER, "Unknown method:" + aMethod);
                aResult.notImplemented();
            }
        } catch (Exception e) {
            aResult.error("", e.getMessage(), null);
        }
    }

    /**
     * Deletes one received-data row chosen by identifier, type and DataNo. DataNo is read as
     * Number because the channel decodes small integers as Integer and larger ones as Long, and
     * longValue accepts either.
     */
    public void deleteReceivedWatchData(HashMap aArguments) {
        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        Number dataNo = (Number) aArguments.get("DataNo");
        CasioLib.getInstance().getDBHelper().deleteReceivedWatchDataInfo(identifier, convertWatchData(watchData), dataNo.longValue());
    }

    /**
     * Lists stored activity-and-GPS logs of one of the three ActivityAndGpsLog types; any other
     * type throws IllegalArgumentException, which receiveMethod turns into an error reply. Rows
     * whose device address gives no WatchInfo are logged and left out of the result.
     */
    public List<HashMap> getReceivedActivityAndGpsLogDataList(String aWatchData) {
        Log.d(Log.Tag.OTHER, "getReceivedActivityAndGpsLogDataList " + aWatchData);
        WatchData watchData = WatchData.valueOf(aWatchData);
        List<HashMap> ret = new ArrayList<>();
        if (watchData != WatchData.ActivityAndGpsLogQW3475 && watchData != WatchData.ActivityAndGpsLogQW3481 && watchData != WatchData.ActivityAndGpsLogQW3515) {
            throw new IllegalArgumentException(aWatchData);
        }
        // Unlike getReceivedWatchDataList, this query takes no identifier, so rows of every watch
        // are included.
        List<CasioLibDBHelper.ReceivedWatchDataInfo> receivedWatchDataInfoList = CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList(convertWatchData(watchData));

        for (CasioLibDBHelper.ReceivedWatchDataInfo info : receivedWatchDataInfoList) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(info.mDeviceAddress);
            if (watchInfo == null) {
                Log.w(Log.Tag.OTHER, "getReceivedActivityAndGpsLogDataList watchInfo == null. DeviceAddress=" + info.mDeviceAddress);
            } else {
                HashMap data = new HashMap();
                data.put("DataNo", info.mDataNo);
                data.put("Watch", BleManager.getInstance().watchMap(watchInfo));
                data.put("WatchData", watchData.toString());
                // QW3475 and QW3481 rows share the QW3475 decoder, which has no walk one-minute
                // lap data, so that key is sent as null; QW3515 rows are decoded by their own
                // converter and carry it.
                if (watchData == WatchData.ActivityAndGpsLogQW3475 || watchData == WatchData.ActivityAndGpsLogQW3481) {
                    WatchDataForQW3475LogReceiver.ActivityAndGpsLogInfo activityAndGpsLogInfo = WatchDataForQW3475LogReceiver.convertReceivedActivityAndGpsLogInfo(info);
                    data.put("ACTLogHeaderData", activityAndGpsLogInfo.mActLogHeaderData);
                    data.put("ACTLogData", activityAndGpsLogInfo.mActLogData);
                    data.put("ACTLapData", activityAndGpsLogInfo.mActLapData);
                    data.put("ActWalkOneMinuteLapData", null);
                    data.put("GPSLogHeaderData", activityAndGpsLogInfo.mGpsLogHeaderData);
                    data.put("GPSLogData", activityAndGpsLogInfo.mGpsLogData);
                } else {
                    WatchDataForQW3515LogReceiver.ActivityAndGpsLogInfo activityAndGpsLogInfo = WatchDataForQW3515LogReceiver.convertReceivedActivityAndGpsLogInfo(info);
                    data.put("ACTLogHeaderData", activityAndGpsLogInfo.mActLogHeaderData);
                    data.put("ACTLogData", activityAndGpsLogInfo.mActLogData);
                    data.put("ACTLapData", activityAndGpsLogInfo.mActLapData);
                    data.put("ActWalkOneMinuteLapData", activityAndGpsLogInfo.mActWalkOneMinuteLapData);
                    data.put("GPSLogHeaderData", activityAndGpsLogInfo.mGpsLogHeaderData);
                    data.put("GPSLogData", activityAndGpsLogInfo.mGpsLogData);
                }
                ret.add(data);
            }
        }

        return ret;
    }

    /**
     * Unit arguments of the operation-log transfer request: startOperationLogDataTransmit always
     * sends the first as the second argument and picks one of the two for the third from
     * IsReceiveAllData.
     */
    private static final int DRSP_UNIT_RECEIVE_ALL_DATA = 0x00;
    private static final int DRSP_UNIT_RECEIVE_UNTRANSMITTED_DATA = 0x01;

    /**
     * Returns received rows of one non-activity type for the given identifier, one map per row.
     * The three ActivityAndGpsLog types throw here because their rows need the decoders used in
     * getReceivedActivityAndGpsLogDataList. Rows whose device gives no WatchInfo are skipped
     * without a log line.
     */
    public List<HashMap> getReceivedWatchDataList(HashMap<String, Object> aArguments) {
        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));

        List<HashMap> ret = new ArrayList<HashMap>();
        if (watchData == WatchData.ActivityAndGpsLogQW3475 || watchData == WatchData.ActivityAndGpsLogQW3481 || watchData == WatchData.ActivityAndGpsLogQW3515) {
            throw new IllegalArgumentException(watchData.toString());
        }
        List<CasioLibDBHelper.ReceivedWatchDataInfo> receivedWatchDataInfoList = CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList(identifier, convertWatchData(watchData));

        for (CasioLibDBHelper.ReceivedWatchDataInfo info : receivedWatchDataInfoList) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(info.mDeviceAddress);
            if (watchInfo == null) {
                continue;
            }
            HashMap data = new HashMap();
            data.put("DataNo", info.mDataNo);
            data.put("Watch", BleManager.getInstance().watchMap(watchInfo));
            data.put("WatchData", watchData.toString());
            // A negative stored unit is sent as null, so Dart sees no unit; 0 and above pass
            // through unchanged.
            data.put("Unit", info.mUnit < 0 ? null : info.mUnit);
            data.put("Value", info.mData);
            data.put("UserProfile", info.mUserProfile);
            data.put("PhysicalSettings", info.mPhysicalSettings);

            ret.add(data);
        }

        return ret;
    }

    /**
     * Returns the completion events writeCache cached between FromEventTime and ToEventTime and
     * then deletes that same range, so repeating the call over the range returns only events
     * cached since. Both bounds default to 0 when missing or not numeric; whether they are
     * inclusive is decided by the database helper.
     */
    private List<HashMap> getWatchDataTRCompEventCache(HashMap<String, Object> aArguments) {
        long fromEventTime = 0;

        // The channel decodes a number that fits in 32 bits as Integer and a larger one as Long,
        // so both are accepted; epoch milliseconds normally arrive as Long.
        if (aArguments.get("FromEventTime") instanceof Long) {
            fromEventTime = (Long) aArguments.get("FromEventTime");
        } else if (aArguments.get("FromEventTime") instanceof Integer) {
            fromEventTime = (Integer) aArguments.get("FromEventTime");
        }

        long toEventTime = 0;

        if (aArguments.get("ToEventTime") instanceof Long) {
            toEventTime = (Long) aArguments.get("ToEventTime");
        } else if (aArguments.get("ToEventTime") instanceof Integer) {
            toEventTime = (Integer) aArguments.get("ToEventTime");
        }
        // 3 is the event kind writeCache passes to insertWatchDataTRCompCache, so only those
        // entries are read and deleted.
        int eventKind = 3;

        Log.d(Log.Tag.OTHER, "getWatchDataTRCompEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);

        List<WatchDataTRCompCacheRecord> records = new java.util.ArrayList<>();

        // If the read throws, records keeps the empty list created above, the stack trace is
        // printed and processing continues to the delete.
        try {
            records = mDBHelper.getWatchDataTRCompCacheList(fromEventTime, toEventTime, eventKind);

            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
            // Logging only: each record's fields are joined into one line.
            for (WatchDataTRCompCacheRecord record : records) {
                String recordStr = "";
                recordStr += "mId=" + record.mId;
                recordStr += " mEventName=" + record.mEventName;
                recordStr += " mDateTime=" + record.mDateTime;
                recordStr += " mTextData=" + record.mTextData;
                recordStr += " mDelayedData=" + record.mDelayedData;
                recordStr += " mBinData=" + record.mBinData;
                Log.d(Log.Tag.OTHER, "record=" + recordStr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        List<HashMap> ret = new ArrayList<>();
        for (WatchDataTRCompCacheRecord record : records) {
            HashMap map = new HashMap();
            map.put("Id", record.mId);
            map.put("DateTime", record.mDateTime);
            map.put("EventName", record.mEventName);
            // TextData and DelayedData were stored by writeCache as JSON text and are turned back
            // into maps here: TextData holds the completion event's arguments, DelayedData the
            // Latitude and Longitude.
            map.put("TextData", CasioWatchLibUtil.jsonStringToMap(record.mTextData));
            map.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record.mDelayedData));
            map.put("BinData", record.mBinData);
            ret.add(map);
        }

        // The delete uses the same range and kind as the read; the deleted row count is only
        // logged.
        int ret2 = mDBHelper.deleteWatchDataTRCompCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteWatchDataTRCompCache ret=" + ret2);
        return ret;
    }

    /**
     * Passes bytes supplied by Dart to the service for the watch with this identifier; this is the
     * reply path after onDEXDataRequested raises DEXDataRequested.
     */
    private void setDEXData(HashMap aArguments) {
        String aIdentifier = (String) aArguments.get("Identifier");
        byte[] data = (byte[]) aArguments.get("Data");
        mService.setDEXData(aIdentifier, data);
    }

    private List<String> cepAccessHistories() {
        return CasioLib.getInstance().getDBHelper().getLogList(1);
    }

    /**
     * Stores a debug flag per data type; Debug must be present, since unboxing a missing Boolean
     * throws and receiveMethod then replies with an error.
     */
    private void setDebugMode(HashMap aArguments) {
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        boolean debug = (Boolean) aArguments.get("Debug");
        CasioLibPrefs.setWatchDataTransmitDebugMode(this.mService, convertWatchData(watchData), debug);
    }

    /**
     * Reads the flag written by setDebugMode for the type named by the string.
     */
    private boolean isDebugMode(String aArguments) {
        WatchData watchData = WatchData.valueOf(aArguments);
        return CasioLibPrefs.isWatchDataTransmitDebugMode(this.mService, convertWatchData(watchData));
    }

    /**
     * Only CourseDataAndPOI is deleted, through a writer with no callback. A watch that is not
     * connected, or any other type, raises WatchDataDeleteCompleted with success false, type
     * COURSE and reason code 0, which getWatchDataCannotTransmitReason maps to Unknown, so that
     * event names CourseDataAndPOI whatever type was requested.
     */
    private void startDeleteWatchData(HashMap aArguments) {
        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));

        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            onWatchDataDeleteCompleted(null, com.dradania.casiolib.application.WatchDataManager.WatchDataType.COURSE, false, 0);
            return;
        }

        if (watchData == WatchData.CourseDataAndPOI) {
            Log.e(Log.Tag.OTHER, "deleteCourseData 1");
            new WatchDataWriter(BleManager.getInstance().mService, watch.mConnectWatchClient, null)
                    .deleteCourseData();
            Log.e(Log.Tag.OTHER, "deleteCourseData 2");
        } else {
            onWatchDataDeleteCompleted(null, com.dradania.casiolib.application.WatchDataManager.WatchDataType.COURSE, false, 0);
        }
    }

    /**
     * Writes the route header and route bytes to the connected watch with no write callback; when
     * the watch is not connected a failed CourseDataAndPOI transfer is reported with reason
     * Unknown and a null Watch.
     */
    private void sendRouteData(HashMap aArguments) {
        String identifier = (String) aArguments.get("Identifier");
        byte[] routeHeaderData = (byte[]) aArguments.get("RouteHeaderData");
        byte[] routeData = (byte[]) aArguments.get("RouteData");

        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            notifyOnWatchDataTransmitCompleted(null, WatchData.CourseDataAndPOI, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        new WatchDataWriter(BleManager.getInstance().mService, watch.mConnectWatchClient, null)
                .writeCourseData(routeHeaderData, routeData);
    }

    /**
     * Formats bytes for logs as a length prefix followed by space-separated two-digit uppercase
     * hex. For {0x0A, -1} the result is "[Hex length=2]0A FF": %02X on a Byte adds 256 to negative
     * values, so -1 prints as FF. A null array gives "null" and an empty one "[Hex length=0]".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[Hex length=").append(bytes.length).append("]");
        boolean isFirst = true;
        for (byte b : bytes) {
            if (isFirst) {
                sb.append(String.format("%02X", b));
                isFirst = false;
            } else {
                sb.append(String.format(" %02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * Runs one immediate CEP or LLE download through WorkManager and reports its end as
     * WatchDataDownloaded; every other type reports failure at once. Success comes from the
     * worker's output key Succeed with a default of false, so a worker that ends without setting
     * it counts as failed.
     */
    private void startDownloadWatchData(String aArguments) {
        WatchData watchData = WatchData.valueOf(aArguments);
        if (watchData == WatchData.CEP) {
            UUID uuid = CEPDownloadWorker.enqueueOneShotWork(mService);

            // The observer removes itself once the work reaches a finished state (succeeded,
            // failed or cancelled); an observer added with observeForever otherwise stays
            // registered.
            Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                @Override
                public void onChanged(@Nullable WorkInfo workInfo) {
                    if (workInfo != null) {
                        Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") => onChanged() workInfo.getState()=" + workInfo.getState());
                        if (workInfo.getState().isFinished()) {
                            boolean succeed = workInfo.getOutputData().getBoolean("Succeed", false);
                            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).removeObserver(this);
                            WatchDataManager.this.OnWatchDataDownloaded(watchData, succeed);
                        }
                    }
                }
            };
            // observeForever has no lifecycle owner and, by the LiveData contract, must be called
            // on the main thread, where Flutter delivers method-channel calls.
            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).observeForever(observer);
            Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") observeForever called.");
        } else if (watchData == WatchData.LLE) {
            // Same flow as the CEP branch, using the LLE worker.
            UUID uuid = LLEDownloadWorker.enqueueOneShotWork(mService);

            Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                @Override
                public void onChanged(@Nullable WorkInfo workInfo) {
                    if (workInfo != null) {
                        Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") => onChanged() workInfo.getState()=" + workInfo.getState());
                        if (workInfo.getState().isFinished()) {
                            boolean succeed = workInfo.getOutputData().getBoolean("Succeed", false);
                            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).removeObserver(this);
                            WatchDataManager.this.OnWatchDataDownloaded(watchData, succeed);
                        }
                    }
                }
            };
            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).observeForever(observer);
            Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") observeForever called.");
        } else {
            OnWatchDataDownloaded(watchData, false);
        }
    }

    /**
     * Forwards a cancel request for this type to the service for the watch. If getWatchInfo
     * returns null the dereference throws and receiveMethod replies with an error.
     */
    private void cancelWatchDataTransmit(HashMap aArguments) {

        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        mService.notifyWatchDataTransmitCancelRequest(watchInfo.getDevice(), convertWatchData(watchData));
    }

    /**
     * Lists names of data prepared for sending to watches, read from a different store per type:
     * CEP file names, course and POI files of the given Group, LLE files paired with time stamps,
     * or names from the library database for every other type.
     */
    private List<String> getTransmittedDataList(HashMap aArguments) {

        List<String> ret = new ArrayList<>();
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        String group = (String) aArguments.get("Group");
        Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchData=" + watchData);

        if (watchData == WatchData.CEP) {
            ret.addAll(CEPData.getCEPFileNames(mService));

        } else if (watchData == WatchData.CourseDataAndPOI) {
            List<File> files = CourseData.getCourseAndPOIFiles(group);
            for (File aFile : files) {
                ret.add(aFile.getName());
            }
        } else if (watchData == WatchData.LLE) {
            List<String> fileNameList = LLEData.getLLEFileName(mService);
            List<String> timeStampList = LLEData.getLLEFileTimeStamps(mService);
            // The two LLE lists are paired by index and cut to the shorter: three names with two
            // stamps give two entries of the form "name, stamp".
            for (int i = 0; i < Math.min(fileNameList.size(), timeStampList.size()); i++) {
                ret.add(fileNameList.get(i) + ", " + timeStampList.get(i));
            }
        } else {
            com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType = convertWatchData(watchData);
            Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchDataType=" + watchDataType);
            if (watchDataType != null) {
                List<String> watchDataNameList = CasioLib.getInstance().getDBHelper().getWatchDataNameList(watchDataType);
                Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchDataNameList.size()=" + watchDataNameList.size());
                ret.addAll(watchDataNameList);
            }
        }

        Log.d(Log.Tag.OTHER, "getTransmittedDataList() ret.size()=" + ret.size());
        return ret;
    }

    /**
     * FileName matters only for course data and database types; for CEP and LLE every stored file
     * is deleted, whatever name was passed.
     */
    private void deleteTransmittedData(HashMap aArguments) {

        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        String aTransmittedDataName = (String) aArguments.get("FileName");
        String group = (String) aArguments.get("Group");
        if (watchData == WatchData.CEP) {
            CEPData.deleteAllData(mService);
        } else if (watchData == WatchData.CourseDataAndPOI) {
            // The course file is resolved by name inside CourseData.getDir().
            CourseData.deleteData(new File(CourseData.getDir(), aTransmittedDataName));
        } else if (watchData == WatchData.LLE) {
            LLEData.deleteAllData(mService);
        } else {
            com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType = convertWatchData(watchData);
            Log.d(Log.Tag.OTHER, "deleteTransmittedData() watchDataType=" + watchDataType);
            if (watchDataType != null) {
                // Database types are deleted by name and type; a type that converts to null is
                // skipped after the log line.
                CasioLib.getInstance().getDBHelper().deleteWatchData(aTransmittedDataName, watchDataType);
            }
        }
    }

    /**
     * Uses the same stores as deleteTransmittedData; course data is deleted for the given Group,
     * database types one name at a time from getWatchDataNameList.
     */
    private void deleteAllTransmittedData(HashMap aArguments) {

        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        String group = (String) aArguments.get("Group");
        if (watchData == WatchData.CEP) {
            CEPData.deleteAllData(mService);
        } else if (watchData == WatchData.CourseDataAndPOI) {
            CourseData.deleteAllData(group);
        } else if (watchData == WatchData.LLE) {
            LLEData.deleteAllData(mService);
        } else {
            com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType = convertWatchData(watchData);
            Log.d(Log.Tag.OTHER, "deleteAllTransmittedData() watchDataType=" + watchDataType);
            if (watchDataType != null) {
                for (String watchDataName : CasioLib.getInstance().getDBHelper().getWatchDataNameList(watchDataType)) {
                    CasioLib.getInstance().getDBHelper().deleteWatchData(watchDataName, watchDataType);
                }
            }
        }
    }

    /**
     * Map form of the LLE pairing in getTransmittedDataList, with keys Filename and TimestampStr
     * and the same cut to the shorter list.
     */
    private List<HashMap> getLLETransmittedDataList(HashMap aArguments) {

        List<HashMap> ret = new ArrayList<>();

        List<String> fileNameList = LLEData.getLLEFileName(mService);
        List<String> timeStampList = LLEData.getLLEFileTimeStamps(mService);

        for (int i = 0; i < Math.min(fileNameList.size(), timeStampList.size()); i++) {
            HashMap map = new HashMap();
            map.put("Filename", fileNameList.get(i));
            map.put("TimestampStr", timeStampList.get(i));
            ret.add(map);
        }

        Log.d(Log.Tag.OTHER, "getLLETransmittedDataList() ret.size()=" + ret.size());
        return ret;
    }

    /**
     * Relays Dart's answer to a WatchDataTransmitAsked event back to the service; an identifier
     * with no WatchInfo is ignored, so the service receives no answer in that case.
     */
    private void setWatchDataTransmitAskResult(HashMap aArguments) {

        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        boolean transmit = (Boolean) aArguments.get("Transmit");
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        if (watchInfo != null) {
            mService.notifyWatchDataTransmitAskResult(watchInfo.getDevice(), convertWatchData(watchData), transmit);
        }
    }

    /**
     * Picks the transfer mechanism by type for the connected watch: activity logs, lifelog and
     * log-and-point-memory use dedicated receivers, LLE and CEP are written to the watch, and the
     * remaining supported types go through the watch's ConvoyDataReceiveServer. Types without a
     * branch, such as Altitude, Fish, QRCode or CourseDataAndPOI, and a watch that is not
     * connected produce an immediate failed WatchDataTransmitCompleted event with reason Unknown.
     */
    private void startWatchDataTransmit(HashMap aArguments) {

        String identifier = (String) aArguments.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));

        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            notifyOnWatchDataTransmitCompleted(null, watchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        // QW3481 logs are loaded through the QW3475 receiver as well.
        if (watchData == WatchData.ActivityAndGpsLogQW3475 || watchData == WatchData.ActivityAndGpsLogQW3481) {
            startActivityAndGpsLogDataTransmit(watch.mConnectWatchClient);
        } else if (watchData == WatchData.ExerciseQW3475 || watchData == WatchData.SplitQW5641 || watchData == WatchData.ExerciseQW5641) {
            startDataTransmitOnConvoyDataReceiveServer(watch.mConnectWatchClient, watchData);
        } else if (watchData == WatchData.Lap) {
            startDataTransmitOnLapDataReceiveServer(watch.mConnectWatchClient);
        } else if (watchData == WatchData.LapSingle) {
            startDataTransmitOnLapSingleDataReceiveServer(watch.mConnectWatchClient);
        } else if (watchData == WatchData.Split) {
            startDataTransmitOnSplitDataReceiveServer(watch.mConnectWatchClient);
        } else if (watchData == WatchData.SplitSingle) {
            startDataTransmitOnSplitSingleDataReceiveServer(watch.mConnectWatchClient);
        } else if (watchData == WatchData.ActivityAndGpsLogQW3515) {
            startActivityAndGpsLog3515DataTransmit(watch.mConnectWatchClient);
        } else if (watchData == WatchData.LifeLog) {
            startLifeLogDataTransmit(watch.mConnectWatchClient);
        } else if (watchData == WatchData.LogAndPointMemory) {
            startLogAndPointMemoryDataTransmit(watch.mConnectWatchClient);
        } else if (watchData == WatchData.LLE) {
            startLLEDataTransmit(watch.mConnectWatchClient);
        } else if (watchData == WatchData.ExerciseQW3552 || watchData == WatchData.Exercise || watchData == WatchData.ExerciseQW5594 || watchData == WatchData.ExerciseQW5602) {
            startExerciseDataTransmit(watch.mConnectWatchClient, watchData);
        } else if (watchData == WatchData.LifelogQW5736) {
            startExerciseDataTransmit(watch.mConnectWatchClient, watchData);
        } else if (watchData == WatchData.OperationLog) {
            // IsReceiveAllData is optional: absent or false asks only for data not yet
            // transmitted, true asks for all data.
            Boolean isReceiveAllData = (Boolean) aArguments.get("IsReceiveAllData");
            if (isReceiveAllData == null || !isReceiveAllData) {
                startOperationLogDataTransmit(watch.mConnectWatchClient, false);
            } else {
                startOperationLogDataTransmit(watch.mConnectWatchClient, true);
            }
        } else if (watchData == WatchData.Dive) {
            startExerciseDataTransmit(watch.mConnectWatchClient, watchData);
        } else if (watchData == WatchData.DiveV2) {
            startExerciseDataTransmit(watch.mConnectWatchClient, watchData);
        } else if(watchData == WatchData.CEP){
            startCEPDataTransmit(watch.mConnectWatchClient);
        } else {
            notifyOnWatchDataTransmitCompleted(watch.mWatchInfo.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
            return ;
        }
    }

    /**
     * Stores the auto-download flag and keeps WorkManager in step: enabling enqueues repeating
     * work starting from the current UTC time, disabling cancels all work carrying the type's tag.
     * A missing Enable key, a null Enable or a type other than CEP or LLE is only logged, and
     * receiveMethod still replies success.
     */
    private void setEnabledAutoDownload(HashMap aArguments) {

        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));

        if (aArguments.containsKey("Enable")) {
            Boolean enable = (Boolean) aArguments.get("Enable");
            if (enable != null) {
                if (WatchData.CEP == watchData) {
                    CasioLibPrefs.setCEPDataAutoDownloadEnabled(mService, enable);
                    if (enable) {
                        Calendar currentTime = TimeCorrectInfo.getCommonCalendarUTC();
                        CEPDownloadWorker.enqueueRepeatWork(mService, currentTime, "setEnabledAutoDownload");
                    } else {
                        WorkManager.getInstance(mService).cancelAllWorkByTag("CEPDownload");
                    }
                } else if (WatchData.LLE == watchData) {
                    CasioLibPrefs.setLLEDataAutoDownloadEnabled(mService, enable);
                    if (enable) {
                        Calendar currentTime = TimeCorrectInfo.getCommonCalendarUTC();
                        LLEDownloadWorker.enqueueRepeatWork(mService, currentTime, "setEnabledAutoDownload");
                    } else {
                        WorkManager.getInstance(mService).cancelAllWorkByTag("LLEDownload");
                    }
                } else {
                    Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() incorrect watchData=" + watchData);
                }

            } else {
                Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() `Enable` is null");
            }
        } else {
            Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() `Enable` arg is not found.");
        }
    }

    /**
     * Compares the raw string with the constant names instead of calling valueOf, so an unknown
     * name returns false rather than causing an error reply.
     */
    private Boolean isEnabledAutoDownload(String aArguments) {

        if (WatchData.CEP.toString().equals(aArguments)) {
            return CasioLibPrefs.isCEPDataAutoDownloadEnabled(mService);
        } else if (WatchData.LLE.toString().equals(aArguments)) {
            return CasioLibPrefs.isLLEDataAutoDownloadEnabled(mService);
        }
        return false;
    }

    /**
     * Only LogAndPointMemory has an auto-transmit flag; other types are accepted and ignored.
     */
    private void setEnabledAutoTransmit(HashMap aArguments) {

        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        Boolean enable = (Boolean) aArguments.get("Enable");

        if (WatchData.LogAndPointMemory == watchData) {
            CasioLibPrefs.setWatchDataLogAutoTransmitEnabled(mService, enable);
        }
    }

    /**
     * Matches the string against the constant name, so any other or unknown name returns false.
     */
    private Boolean isEnabledAutoTransmit(String aArguments) {

        if (WatchData.LogAndPointMemory.toString().equals(aArguments)) {
            return CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mService);
        }

        return false;
    }

    /**
     * Starts loading activity and GPS logs through the QW3475 receiver, which also serves QW3481
     * watches.
     */
    private void startActivityAndGpsLogDataTransmit(ConnectWatchClient aConnectWatchClient) {

        new WatchDataForQW3475LogReceiver(mService, aConnectWatchClient, new LogReceiverFinishListenerForQW3475()).loadActAndGpsLog();
    }

    /**
     * Requests a convoy transfer for ExerciseQW3475, SplitQW5641 or ExerciseQW5641, and reports
     * failure with reason Unknown instead when a precondition is missing.
     */
    private void startDataTransmitOnConvoyDataReceiveServer(ConnectWatchClient aConnectWatchClient, WatchData watchData) {

        BleConfigurationServer server = aConnectWatchClient.getBleConfigurationServer();
        // For SplitQW5641 the watch's configuration server must report log data; when the client
        // has no configuration server the check is skipped and the transfer is attempted.
        if (server != null && watchData == WatchData.SplitQW5641) {
            if (!server.isWatchConditionHasLogDataStatus()) {
                Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() not found WatchConditionHasLogData.");
                notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
                return;
            }
        }

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        // Maps the three accepted types to the server's data types; any other type leaves null and
        // is reported as a failure below.
        ConvoyDataReceiveServer.DataType dataType = null;
        switch (watchData) {
            case SplitQW5641:
                dataType = ConvoyDataReceiveServer.DataType.SPLIT_QW5641;
                break;
            case ExerciseQW3475:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3475;
                break;
            case ExerciseQW5641:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5641;
                break;
            default:
                break;
        }
        if (dataType == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() unsupported WatchData type. type=" + watchData);
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        // ABORT is the time-out mode used by every convoy transfer started in this class.
        receiveServer.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Starts a convoy transfer for the exercise, dive and QW5736 lifelog types; a missing server
     * or an unlisted type reports failure with reason Unknown instead of starting anything.
     */
    private void startExerciseDataTransmit(ConnectWatchClient aConnectWatchClient, WatchData watchData) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "startExerciseDataTransmit() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        ConvoyDataReceiveServer.DataType dataType = null;
        switch (watchData) {
            case ExerciseQW3475:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3475;
                break;
            case ExerciseQW5641:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5641;
                break;
            case Exercise:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE;
                break;
            case ExerciseQW5594:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5594;
                break;
            case ExerciseQW5602:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5602;
                break;
            case ExerciseQW3552:
                dataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3552;
                break;
            case LifelogQW5736:
                dataType = ConvoyDataReceiveServer.DataType.LIFELOG_QW5736;
                break;
            case Dive:
                dataType = ConvoyDataReceiveServer.DataType.DIVE;
                break;
            case DiveV2:
                dataType = ConvoyDataReceiveServer.DataType.DIVE_V2;
                break;
            default:
                Log.e(Log.Tag.OTHER, "startExerciseDataTransmit() unsupported data type=" + watchData);
                notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), watchData, false, WatchDataCannotTransmitReason.Unknown);
                return;
        }
        receiveServer.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Lap, LapSingle, Split and SplitSingle each have a helper of this shape; they differ only in
     * the server data type and the type named in the failure event.
     */
    private void startDataTransmitOnLapDataReceiveServer(ConnectWatchClient aConnectWatchClient) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnLapDataReceiveServer() not found LapDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), WatchData.Lap, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * LapSingle variant of the helper above.
     */
    private void startDataTransmitOnLapSingleDataReceiveServer(ConnectWatchClient aConnectWatchClient) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnLapSingleDataReceiveServer() not found LapSingleDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), WatchData.LapSingle, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP_SINGLE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Split variant of the lap helper.
     */
    private void startDataTransmitOnSplitDataReceiveServer(ConnectWatchClient aConnectWatchClient) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnSplitDataReceiveServer() not found SplitDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), WatchData.Split, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.SPLIT, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * SplitSingle variant of the lap helper.
     */
    private void startDataTransmitOnSplitSingleDataReceiveServer(ConnectWatchClient aConnectWatchClient) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnSplitSingleDataReceiveServer() not found SplitSingleDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), WatchData.SplitSingle, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.SPLIT_SINGLE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Starts loading activity and GPS logs through the QW3515 receiver.
     */
    private void startActivityAndGpsLog3515DataTransmit(ConnectWatchClient aConnectWatchClient) {

        new WatchDataForQW3515LogReceiver(mService, aConnectWatchClient, new WatchDataForQW3515LogReceiverFinishListener()).loadActAndGpsLog();
    }

    /**
     * Starts loading lifelog data through the QW3515 lifelog receiver.
     */
    private void startLifeLogDataTransmit(ConnectWatchClient aConnectWatchClient) {
        new WatchDataForQW3515LifelogReceiver(mService, aConnectWatchClient, new WatchDataForQW3515LifelogReceiverFinishListener()).loadLifelog();
    }

    /**
     * Starts loading log and point-memory data through the log receiver.
     */
    private void startLogAndPointMemoryDataTransmit(ConnectWatchClient aConnectWatchClient) {

        new WatchDataForLogReceiver(mService, aConnectWatchClient, new LogReceiverFinishListener()).loadLogAndPointMemory();
    }

    /**
     * Starts the chained LLE writes to a connected watch; the nested callbacks capture
     * connectWatchClient so every writer in the chain targets the same watch.
     */
    private void startLLEDataTransmit(ConnectWatchClient aConnectWatchClient) {
        final ConnectWatchClient connectWatchClient = aConnectWatchClient;
        // Writes the LLE data one satellite system after another, stopping at the first failure.
        new WatchDataWriter(mService, aConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean succeed) {
                // Each callback creates the next writer only after the previous write reported
                // success, so the writes never overlap on the connection.
                Log.d(Log.Tag.OTHER, "WatchDataWriter(GPS LLE) onFinish. succeed=" + succeed);
                if (!succeed) {
                    return;
                }
                new WatchDataWriter(mService, connectWatchClient, new WatchDataWriter.IWriteCallback() {
                    @Override
                    public void onFinish(boolean succeed) {
                        Log.d(Log.Tag.OTHER, "WatchDataWriter(QZSS LLE) onFinish. succeed=" + succeed);
                        if (!succeed) {
                            return;
                        }
                        new WatchDataWriter(mService, connectWatchClient, new WatchDataWriter.IWriteCallback() {
                            @Override
                            public void onFinish(boolean succeed) {
                                Log.d(Log.Tag.OTHER, "WatchDataWriter(GALILEO LLE) onFinish. succeed=" + succeed);
                                if (!succeed) {
                                    return;
                                }
                                new WatchDataWriter(mService, connectWatchClient, new WatchDataWriter.IWriteCallback() {
                                    @Override
                                    public void onFinish(boolean succeed) {
                                        Log.d(Log.Tag.OTHER, "WatchDataWriter(GLONASS LLE) onFinish. succeed=" + succeed);
                                        if (!succeed) {
                                            return;
                                        }
                                        new WatchDataWriter(mService, connectWatchClient, new WatchDataWriter.IWriteCallback() {
                                            @Override
                                            public void onFinish(boolean succeed) {
                                                // Last link of the chain; its result is only logged.
                                                Log.d(Log.Tag.OTHER, "WatchDataWriter(BeiDou LLE) onFinish. succeed=" + succeed);
                                            }
                                        }).writeBeiDouLLEData();
                                    }
                                }).writeGLONASSLLEData();
                            }
                        }).writeGALILEOLLEData();
                    }
                }).writeQZSSLLEData();
            }
        }).writeGPSLLEData();
    }

    /**
     * The second argument is always DRSP_UNIT_RECEIVE_ALL_DATA; the third is
     * DRSP_UNIT_RECEIVE_ALL_DATA when all data is wanted and DRSP_UNIT_RECEIVE_UNTRANSMITTED_DATA
     * otherwise. A missing server reports a failed OperationLog transfer.
     */
    private void startOperationLogDataTransmit(ConnectWatchClient aConnectWatchClient, boolean isReceiveAllData) {

        ConvoyDataReceiveServer receiveServer = aConnectWatchClient.getConvoyDataReceiveServer();
        if (receiveServer == null) {
            Log.w(Log.Tag.OTHER, "startOperationLogDataTransmit() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(aConnectWatchClient.getDevice(), WatchData.OperationLog, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        receiveServer.startDataTransfer(
                ConvoyDataReceiveServer.DataType.OPERATION_LOG,
                DRSP_UNIT_RECEIVE_ALL_DATA,
                isReceiveAllData ? DRSP_UNIT_RECEIVE_ALL_DATA : DRSP_UNIT_RECEIVE_UNTRANSMITTED_DATA,
                ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Writes the stored CEP data to the watch; the lambda is the write callback and only logs the
     * result.
     */
    private void startCEPDataTransmit(ConnectWatchClient aConnectWatchClient) {

        new WatchDataWriter(mService, aConnectWatchClient,
                succeed -> Log.d(Log.Tag.OTHER, "startCEPDataTransmit onFinish. succeed=" + succeed)
        ).writeWatchData(com.dradania.casiolib.application.WatchDataManager.WatchDataType.CEP);

    }

    /**
     * Converts each LogHeaderDataList entry's ISO 8601 DateTime back to a Calendar, keeping list
     * order, and passes the dates to the service as the chosen headers. The strings have the form
     * onLogHeaderDataReceived sends, so Dart can return the headers it picked. If getWatchInfo
     * returns null the call throws and receiveMethod replies with an error.
     */
    public void selectLogHeaderAndTransmit(HashMap aArguments) {

        String identifier = (String) aArguments.get("Identifier");
        List<Map> logHeaderDataList = (List<Map>) aArguments.get("LogHeaderDataList");
        List<Calendar> dateList = new ArrayList<>();
        for (Map logHeaderData : logHeaderDataList) {
            Calendar date = CasioWatchLibUtil.getCalendarFromIso8601String((String) logHeaderData.get("DateTime"));
            dateList.add(date);
        }
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        mService.notifySelectLogHeaderAndTransmit(watchInfo.getDevice(), dateList);
    }

    /**
     * Both convertWatchData overloads translate between this class's WatchData and the library's
     * WatchDataType through the enum's table; the reverse direction returns null for a type with
     * no WatchData constant.
     */
    private com.dradania.casiolib.application.WatchDataManager.WatchDataType convertWatchData(WatchData aWatchData) {
        return aWatchData.getWatchDataType();
    }

    private WatchData convertWatchData(com.dradania.casiolib.application.WatchDataManager.WatchDataType aType) {
        return WatchData.getWatchData(aType);
    }

    /**
     * Reverse lookup for LLE types; returns null when no constant matches.
     */
    private LLEDataType convertLLEType(com.dradania.casiolib.application.WatchDataManager.LLEType aType) {
        return LLEDataType.getLLEData(aType);
    }

    /**
     * Constant names are the strings exchanged with Dart: valueOf parses incoming names and
     * toString produces outgoing ones, so renaming a constant changes what Dart must send and
     * receive. Each constant wraps one library WatchDataType.
     */
    enum WatchData {
        LogAndPointMemory(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LOG_AND_POINT_MEMORY),
        CEP(com.dradania.casiolib.application.WatchDataManager.WatchDataType.CEP),
        CourseDataAndPOI(com.dradania.casiolib.application.WatchDataManager.WatchDataType.COURSE),
        Split(com.dradania.casiolib.application.WatchDataManager.WatchDataType.SPLIT),
        SplitSingle(com.dradania.casiolib.application.WatchDataManager.WatchDataType.SPLIT_SINGLE),
        Lap(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LAP),
        LapSingle(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LAP_SINGLE),
        SplitQW5641(com.dradania.casiolib.application.WatchDataManager.WatchDataType.SPLIT_QW5641),
        Exercise(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE),
        ExerciseQW5594(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE_QW5594),
        ExerciseQW3475(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE_QW3475),
        ExerciseQW5602(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE_QW5602),
        Altitude(com.dradania.casiolib.application.WatchDataManager.WatchDataType.ALTITUDE),
        ActivityAndGpsLogQW3475(com.dradania.casiolib.application.WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475),
        ActivityAndGpsLogQW3481(com.dradania.casiolib.application.WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481),
        Dive(com.dradania.casiolib.application.WatchDataManager.WatchDataType.DIVE),
        Fish(com.dradania.casiolib.application.WatchDataManager.WatchDataType.FISH),
        ExerciseQW5641(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE_QW5641),
        QRCode(com.dradania.casiolib.application.WatchDataManager.WatchDataType.QR_CODE),
        LLE(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LLE),
        ActivityAndGpsLogQW3515(com.dradania.casiolib.application.WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3515),
        LifeLog(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LIFELOG),
        ExerciseQW3552(com.dradania.casiolib.application.WatchDataManager.WatchDataType.EXERCISE_QW3552),
        LifelogQW5736(com.dradania.casiolib.application.WatchDataManager.WatchDataType.LIFELOG_QW5736),
        OperationLog(com.dradania.casiolib.application.WatchDataManager.WatchDataType.OPERATION_LOG),
        DiveV2(com.dradania.casiolib.application.WatchDataManager.WatchDataType.DIVE_V2);

        private com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType;

        WatchData(com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchType) {
            watchDataType = aWatchType;
        }

        public com.dradania.casiolib.application.WatchDataManager.WatchDataType getWatchDataType() {
            return watchDataType;
        }

        /**
         * Linear search over all constants; returns null for a type with no matching constant.
         */
        static WatchData getWatchData(com.dradania.casiolib.application.WatchDataManager.WatchDataType aType) {
            for (WatchData data : WatchData.values()) {
                if (data.watchDataType == aType) {
                    return data;
                }
            }
            return null;
        }
    }

    /**
     * Names sent as the LLEType key of LLE progress events; each constant wraps the library's
     * LLEType.
     */
    public enum LLEDataType {
        GPS(com.dradania.casiolib.application.WatchDataManager.LLEType.GPS),
        QZSS(com.dradania.casiolib.application.WatchDataManager.LLEType.QZSS),
        Galileo(com.dradania.casiolib.application.WatchDataManager.LLEType.Galileo),
        GLONASS(com.dradania.casiolib.application.WatchDataManager.LLEType.GLONASS),
        BeiDou(com.dradania.casiolib.application.WatchDataManager.LLEType.BeiDou);

        private com.dradania.casiolib.application.WatchDataManager.LLEType lleType;

        LLEDataType(com.dradania.casiolib.application.WatchDataManager.LLEType aType) {
            lleType = aType;
        }

        public com.dradania.casiolib.application.WatchDataManager.LLEType getLLEType() {
            return lleType;
        }

        static LLEDataType getLLEData(com.dradania.casiolib.application.WatchDataManager.LLEType aType) {
            for (LLEDataType data : LLEDataType.values()) {
                if (data.lleType == aType) {
                    return data;
                }
            }
            return null;
        }
    }

    /**
     * Decoded from the mission log command byte by getMissionLogCommand and sent as its name.
     */
    enum MissionLogCommand {
        NoFunction,
        Start,
        Continue,
        Stop
    }

    /**
     * ProgressState names sent with progress events; chosen from the cancel flag and the
     * percentage.
     */
    enum WatchDataTransmitProgressState {

        Transmitting, // 0

        Completed, // 1

        Canceled // 2

    }

    /**
     * Reason names sent in completion and deletion events; decoded from the service's integer
     * codes by getWatchDataCannotTransmitReason.
     */
    enum WatchDataCannotTransmitReason {

        Unknown, // 0

        LowBattery, // 1

        LowTemperature, // 2

        CancelRequest, // 3

        NoData // 4
        ;
    }

    /**
     * Maps service reason codes: -1 Unknown, -2 CancelRequest, -3 NoData, 1 LowBattery, 2
     * LowTemperature; any other code, 0 included, is Unknown. The codes differ from the ordinals
     * noted in the enum: code 3, for example, gives Unknown.
     */
    public static WatchDataCannotTransmitReason getWatchDataCannotTransmitReason(
            int aReason) {
        if (aReason == -1) {
            return WatchDataCannotTransmitReason.Unknown;
        } else if (aReason == -2) {
            return WatchDataCannotTransmitReason.CancelRequest;
        } else if (aReason == -3) {
            return WatchDataCannotTransmitReason.NoData;
        } else if (aReason == 1) {
            return WatchDataCannotTransmitReason.LowBattery;
        } else if (aReason == 2) {
            return WatchDataCannotTransmitReason.LowTemperature;
        }
        return WatchDataCannotTransmitReason.Unknown;
    }

    /**
     * The command arrives as a byte and widens to int: 1 Start, 2 Continue, 3 Stop, anything else
     * NoFunction. A byte above 127 arrives negative and so also gives NoFunction.
     */
    public static MissionLogCommand getMissionLogCommand(int aCommand) {
        if (aCommand == 1) {
            return MissionLogCommand.Start;
        } else if (aCommand == 2) {
            return MissionLogCommand.Continue;
        } else if (aCommand == 3) {
            return MissionLogCommand.Stop;
        }
        return MissionLogCommand.NoFunction;
    }

    /**
     * Prefixes the event with the class's simple name, so "WatchDataDownloaded" reaches Dart as
     * "WatchDataManager.WatchDataDownloaded"; renaming the class changes every event name.
     */
    private void invokeEvent(String splitMethodName, HashMap data) {
        String eventName = getClass().getSimpleName() + "." + splitMethodName;
        CasioWatchLibPlugin.invokeEvent(eventName, data);
    }

    /**
     * Event for startDownloadWatchData, carrying the type name and the worker's Succeed flag.
     */
    private void OnWatchDataDownloaded(WatchData watchData, boolean success) {
        HashMap args = new HashMap();
        args.put("WatchData", watchData.toString());
        args.put("Success", success);
        invokeEvent("WatchDataDownloaded", args);
    }

    /**
     * Failure event raised when a transfer cannot start. It shares its name with the
     * service-driven event of onWatchDataTransmitCompleted but carries only Watch, WatchData,
     * Success and Reason, and Watch is null when no device is given.
     */
    private void notifyOnWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchData aWatchData, boolean aSuccess, WatchDataCannotTransmitReason aReason) {
        HashMap args = new HashMap();
        args.put("Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", aWatchData.toString());
        args.put("Success", aSuccess);
        args.put("Reason", aReason.toString());
        invokeEvent("WatchDataTransmitCompleted", args);
    }

    /**
     * The overload without a count sends WatchDataLifeLogCount 1, so the key is present in every
     * started event.
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType) {
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("WatchDataLifeLogCount", 1);
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitStarted aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitStarted", args);
    }

    /**
     * Same event with the lifelog count supplied by the service.
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, int aLifeLogCount) {
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("WatchDataLifeLogCount", aLifeLogCount);
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitStarted aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitStarted", args);
    }

    /**
     * Asks Dart whether to transmit; the answer comes back through SetWatchDataTransmitAskResult.
     */
    @Override
    public void onWatchDataTransmitAsked(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType) {
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitAsked aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitAsked", args);
    }

    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, int aProgress, boolean isCanceled) {
        // Cancellation wins over the percentage; otherwise below 100 is Transmitting and 100 or
        // more Completed. For example (40, false) gives Transmitting, (100, false) Completed and
        // (40, true) Canceled.
        WatchDataTransmitProgressState progressState = isCanceled ? WatchDataTransmitProgressState.Canceled : aProgress < 100 ? WatchDataTransmitProgressState.Transmitting : WatchDataTransmitProgressState.Completed;
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("ProgressState", progressState.toString());
        args.put("Progress", aProgress);
        args.put("WatchDataLifeLogCount", 1);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitProgressUpdated", args);
    }

    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, int aProgress, boolean isCanceled, com.dradania.casiolib.application.WatchDataManager.LLEType lleType) {
        // Same state rule; this overload also sends the LLE system name from convertLLEType.
        WatchDataTransmitProgressState progressState = isCanceled ? WatchDataTransmitProgressState.Canceled : aProgress < 100 ? WatchDataTransmitProgressState.Transmitting : WatchDataTransmitProgressState.Completed;
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("LLEType", convertLLEType(lleType).toString());
        args.put("ProgressState", progressState.toString());
        args.put("Progress", aProgress);
        args.put("WatchDataLifeLogCount", 1);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitProgressUpdated", args);
    }

    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, int aProgress, boolean isCanceled, int aLifeLogCount) {
        // Same state rule with the lifelog count supplied by the service.
        WatchDataTransmitProgressState progressState = isCanceled ? WatchDataTransmitProgressState.Canceled : aProgress < 100 ? WatchDataTransmitProgressState.Transmitting : WatchDataTransmitProgressState.Completed;
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("ProgressState", progressState.toString());
        args.put("Progress", aProgress);
        args.put("WatchDataLifeLogCount", aLifeLogCount);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);
        invokeEvent("WatchDataTransmitProgressUpdated", args);
    }

    @Override
    public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, boolean aSuccess, boolean aShowPopup, int aReason, byte[] aValue) {
        HashMap args = new HashMap();
        WatchDataCannotTransmitReason watchDataCannotTransmitReason = getWatchDataCannotTransmitReason(aReason);
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("Success", aSuccess);
        args.put("ShowPopup", aShowPopup);
        args.put("Reason", watchDataCannotTransmitReason.toString());
        args.put("WatchDataLifeLogCount", 1);
        args.put("Value", aValue);

        if (aSuccess) {
            // args are turned into JSON before writeCache runs, so the cached TextData lacks the
            // Latitude and Longitude that callWatchDataTransmitCompleted later adds to the event;
            // the coordinates are cached separately as DelayedData.
            writeCache(aDevice, aWatchDataType, CasioWatchLibUtil.mapToJsonString(args), aValue, args);
        } else {
            invokeEvent("WatchDataTransmitCompleted", args);
        }
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitCompleted aDevice=" + aDevice + " args=" + args);
    }

    @Override
    public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, boolean aSuccess, boolean aShowPopup, int aReason, byte[] aValue, int aLifeLogCount) {
        HashMap args = new HashMap();
        WatchDataCannotTransmitReason watchDataCannotTransmitReason = getWatchDataCannotTransmitReason(aReason);
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("Success", aSuccess);
        args.put("ShowPopup", aShowPopup);
        args.put("Reason", watchDataCannotTransmitReason.toString());
        args.put("WatchDataLifeLogCount", aLifeLogCount);
        args.put("Value", aValue);

        if (aSuccess) {
            writeCache(aDevice, aWatchDataType, CasioWatchLibUtil.mapToJsonString(args), aValue, args);
        } else {
            invokeEvent("WatchDataTransmitCompleted", args);
        }
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitCompleted aDevice=" + aDevice + " args=" + args);
    }

    /**
     * Caches successful completions of the listed types under event kind 3, keyed by the receive
     * time in milliseconds with the type name as event name, then raises
     * WatchDataTransmitCompleted with Latitude and Longitude. Only Dive, DiveV2 and Fish get a
     * device location; the other listed types store 0.0, and unlisted types are not cached. A
     * location comes from the last known fix when available, otherwise from one load shared by all
     * requests arriving while it runs.
     */
    private void writeCache(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, String jsonData, byte[] binData, HashMap args) {
        Log.d(Log.Tag.OTHER, "writeCache aDevice=" + aDevice + " jsonData=" + jsonData);

        long timeMil = System.currentTimeMillis();
        WatchData watchData = convertWatchData(aWatchDataType);
        HashMap<String, String> watchMap = BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice));
        // delayDataMap starts at 0.0 and 0.0 and is what every path stores as DelayedData; the
        // location paths overwrite it, and onLoad changes it after the row has been inserted.
        Map delayDataMap = new HashMap<>();
        delayDataMap.put("Latitude", 0.0);
        delayDataMap.put("Longitude", 0.0);

        Log.d(Log.Tag.OTHER, "writeCache watchData=" + watchData);
        if (watchData == WatchData.Lap ||
                watchData == WatchData.Dive ||
                watchData == WatchData.Altitude ||
                watchData == WatchData.ExerciseQW5594 ||
                watchData == WatchData.Exercise ||
                watchData == WatchData.LapSingle ||
                watchData == WatchData.Split ||
                watchData == WatchData.SplitSingle ||
                watchData == WatchData.Fish ||
                watchData == WatchData.ExerciseQW5602 ||
                watchData == WatchData.ExerciseQW3552 ||
                watchData == WatchData.LifelogQW5736||
                watchData == WatchData.DiveV2) {

            // Check Watch model.
            String watchModel = watchMap.get("WatchModel");
            Log.d(Log.Tag.OTHER, "writeCache!! watchModel=" + watchModel);

            // The type name becomes the event name of the cache row and so the EventName returned
            // by getWatchDataTRCompEventCache.
            String key = watchData.toString();

            // Only dive and fish logs carry a location.
            if (watchData != WatchData.Dive && watchData != WatchData.Fish && watchData != WatchData.DiveV2) {
                delayDataMap.put("Latitude", 0.0);
                delayDataMap.put("Longitude", 0.0);
                String delayjson = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, key, jsonData, delayjson, binData);
                callWatchDataTransmitCompleted(delayDataMap, args);
                return;
            }

            Context context = CasioWatchLibPlugin.getApplicationContext();

            // The notice title depends on whether the log is a dive log or a fish log; both
            // notices below use it.
            final int titleId = (watchData == WatchData.Dive || watchData == WatchData.DiveV2)
                    ? R.string.cwl_location_access_fallback_title_diving
                    : R.string.cwl_location_access_fallback_title_fish_log;
            // Without location permission a notice is shown and the row is stored with 0.0
            // coordinates.
            if (!mService.isLocationAccessPermitted()) {
                // Location service is prohibited.
                CasioLibUtil.notifyMessage(mService, mService.getString(titleId), mService.getString(com.dradania.casiolib.R.string.lib_location_access_fallback_text), 14);
                String delayjson = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, key, jsonData, delayjson, binData);
                callWatchDataTransmitCompleted(delayDataMap, args);
                return;
            }

            // Asks LocationClient for a known fix, passing five minutes in milliseconds (300 000);
            // a non-null result is used at once in the else branch below.
            Location location = LocationClient.getLastKnownLocation(context, TimeUnit.SECONDS.toMillis(5 * 60));
            if (location == null) {

                Log.d(Log.Tag.OTHER, "writeCache No GPS Cache! mGPSStatus=" + mGPSStatus);
                String delayjson = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                // The row is inserted first with 0.0 coordinates and rewritten by key in onLoad,
                // so the completion data is stored even if no location ever arrives.
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, key, jsonData, delayjson, binData);

                synchronized (mKeyBuff) {
                    // Remember the cache key so it can be updated once the location arrives.
                    mKeyBuff.add(timeMil);
                    if (mGPSStatus != 1) {// First request of this round: start loading the location.
                        mGPSStatus = 1;
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // The partial wake lock keeps the CPU running while the location loads;
                        // its 60 000 ms timeout lets it lapse even if onLoad never releases it.
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WatchDataManager:ReceivingGPS");
                        wakeLock.acquire(1000 * 60);/* 60 seconds */

                        Handler handler = new Handler(Looper.getMainLooper());
                        Log.d(Log.Tag.OTHER, "writeCache getting GPS!");

                        // loadLocation receives 30 000 and 300 000 ms; onLoad treats a null
                        // location as 0.0 coordinates.
                        LocationClient locationClient = new LocationClient(context, handler);
                        locationClient.loadLocation(new LocationClient.IOnGpsLoadListener() {
                            @Override
                            public void onLoad(Location aLocation) {
                                synchronized (mKeyBuff) {
                                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddhhmmss");
                                    String tt = fmt.format(timeMil);

                                    Log.d(Log.Tag.OTHER, "writeCache onLoad timeMil=" + tt + " mGPSStatus=" + mGPSStatus + " Location=" + aLocation);
                                    if (mGPSStatus == 2) {// Location loading already finished.
                                        return;
                                    }
                                    mGPSStatus = 2;// Mark location loading as finished.
                                    final double lat = aLocation != null ? aLocation.getLatitude() : 0.0;
                                    final double lng = aLocation != null ? aLocation.getLongitude() : 0.0;
                                    delayDataMap.put("Latitude", lat);
                                    delayDataMap.put("Longitude", lng);
                                    // If location settings are turned off, a notice is shown and
                                    // the coordinates are reset to 0.0, even when a fix was
                                    // delivered.
                                    if (!mService.getLocationSettings().isEnabled()) {
                                        CasioLibUtil.notifyMessage(mService, mService.getString(titleId), mService.getString(R.string.cwl_about_location_information_text), 14);
                                        delayDataMap.put("Latitude", 0.0);
                                        delayDataMap.put("Longitude", 0.0);
                                    }
                                    Log.d(Log.Tag.OTHER, "writeCache onLoad lat=" + lat + " lng=" + lng);
                                    String delayjson = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                                    // Update the cached entries.
                                    for (Long key : mKeyBuff) {
                                        mDBHelper.updateWatchDataTRCompCache(key, delayjson);
                                    }
                                    // Clearing ends the round; the next writeCache with no known
                                    // fix starts a new load because mGPSStatus is now 2, not 1.
                                    mKeyBuff.clear();
                                    wakeLock.release();// Release the lock so the device may sleep.

                                    // The event of the request that started the load goes out only
                                    // now, with the loaded coordinates. Requests that joined the
                                    // round while it ran have already had their events with 0.0;
                                    // only their rows are rewritten here.
                                    callWatchDataTransmitCompleted(delayDataMap, args);

                                }
                            }
                        }, TimeUnit.SECONDS.toMillis(30), TimeUnit.SECONDS.toMillis(5 * 60));
                    } else {
                        // A load is already running: this row's key is queued for the later
                        // rewrite, but its event is sent now with 0.0 coordinates.
                        callWatchDataTransmitCompleted(delayDataMap, args);
                    }

                }
            } else {

                // A known fix is used directly: the row is inserted with its coordinates and the
                // event is sent at once.
                delayDataMap.put("Latitude", location.getLatitude());
                delayDataMap.put("Longitude", location.getLongitude());
                Log.d(Log.Tag.OTHER, "writeCache Location cache lat=" + location.getLatitude() + " lng=" + location.getLongitude());
                String delayjson = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, key, jsonData, delayjson, binData);
                callWatchDataTransmitCompleted(delayDataMap, args);
            }

        } else {
            // Types outside the list are not cached; the event still gets Latitude and Longitude
            // of 0.0.
            callWatchDataTransmitCompleted(delayDataMap, args);

        }
    }

    @Override
    public void onWatchDataDeleteCompleted(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, boolean aSuccess, int aReason) {
        HashMap args = new HashMap();
        WatchDataCannotTransmitReason watchDataCannotTransmitReason = getWatchDataCannotTransmitReason(aReason);
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("WatchData", convertWatchData(aWatchDataType).toString());
        args.put("Success", aSuccess);
        args.put("Reason", watchDataCannotTransmitReason.toString());
        invokeEvent("WatchDataDeleteCompleted", args);
    }

    @Override
    public void onLogHeaderDataReceived(BluetoothDevice aDevice, List<GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo> aLogHeaderDataList) {
        List dataList = new ArrayList();
        for (GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo info : aLogHeaderDataList) {
            HashMap map = new HashMap();
            map.put("DataCount", info.mDataCount);
            map.put("DataSize", info.mDataSize);
            map.put("DateTime", CasioWatchLibUtil.getIso8601StringForInvoke(info.mDate));
            dataList.add(map);
        }
        HashMap args = new HashMap();
        args.put("Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        args.put("LogHeaderDataList", dataList);
        invokeEvent("LogHeaderDataReceived", args);
    }

    @Override
    public void onLogAndPointMemoryDataReceived(BluetoothDevice aDevice, List<GattClientService.WatchDataUserInterfaceBase.LogDataInfo> aLogDataList, List<GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo> aPointMemoryDataList) {
        HashMap args = new HashMap();
        args.put("Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));

        // LogDataList and PointMemoryDataList are added only when non-empty, so Dart sees a
        // missing key rather than an empty list.
        if (aLogDataList != null && !aLogDataList.isEmpty()) {
            List dataList = new ArrayList();
            for (GattClientService.WatchDataUserInterfaceBase.LogDataInfo info : aLogDataList) {
                HashMap map = new HashMap();
                map.put("LogHeaderDateTime", CasioWatchLibUtil.getIso8601StringForInvoke(info.mLogHeaderDate));
                map.put("DateTime", CasioWatchLibUtil.getIso8601StringForInvoke(info.mDate));
                map.put("Latitude", info.mLatitude);
                map.put("Longitude", info.mLongitude);
                map.put("Altitude", info.mAltitude);
                map.put("Pressure", info.mPressure);
                map.put("Temperature", info.mTemperature);
                dataList.add(map);
            }
            args.put("LogDataList", dataList);
        }

        if (aPointMemoryDataList != null && !aPointMemoryDataList.isEmpty()) {
            List dataList = new ArrayList();
            for (GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo info : aPointMemoryDataList) {
                HashMap map = new HashMap();
                map.put("DateTime", CasioWatchLibUtil.getIso8601StringForInvoke(info.mDate));
                map.put("Latitude", info.mLatitude);
                map.put("Longitude", info.mLongitude);
                map.put("Altitude", info.mAltitude);
                map.put("Pressure", info.mPressure);
                map.put("Temperature", info.mTemperature);
                map.put("IconID", info.mIconID);
                dataList.add(map);
            }
            args.put("PointMemoryDataList", dataList);
        }

        invokeEvent("LogAndPointMemoryDataReceived", args);
    }

    @Override
    public void onMissionLogReceived(BluetoothDevice aDevice, byte aCommandId, Calendar aEndDateAndTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH:mm:sss.sss");
        String ymdhms = "";
        if (aEndDateAndTime != null) {
            ymdhms = sdf.format(aEndDateAndTime.getTime());
        }
        Log.d(Log.Tag.OTHER, "onMissionLogReceived aDevice=" + aDevice + " aCommandId=" + aCommandId + " ymdhms=" + ymdhms + " aEndDateAndTime=" + aEndDateAndTime);

        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)));
        MissionLogCommand logCmd = getMissionLogCommand(aCommandId);
        args.put("MissionLogCommand", logCmd.toString());
        args.put("EndDateAndTime", CasioWatchLibUtil.getStringForInvoke(aEndDateAndTime));

        BleManager.getInstance().onMissionLogUpdated(args);
    }

    @Override
    public void onActivityAndGpsLogReceived(BluetoothDevice aDevice, byte[] aActLogHeaderData, byte[] aActLogData,
                                            byte[] aActLapData, byte[] aActWalkOneMinuteLapData,
                                            byte[] aGpsLogHeaderData, byte[] aGpsLogData) {
        // The WatchData label depends on the device type: the first case group reports QW3475, the
        // second QW3481 and the third QW3515. For any other device type the WatchData key is left
        // out of the event.
        WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();

        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        switch (deviceType) {
            case GBD_H1000:
                args.put("WatchData", WatchData.ActivityAndGpsLogQW3475.toString());
                break;
            case GBD_100:
            case GBA_900:
            case GDG_B100:
            case GBX_100:
            case GBD_200:
            case GBD_300:
                args.put("WatchData", WatchData.ActivityAndGpsLogQW3481.toString());
                break;
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                args.put("WatchData", WatchData.ActivityAndGpsLogQW3515.toString());
                break;
            default:
                break;

        }

        args.put("ACTLogHeaderData", aActLogHeaderData);
        args.put("ACTLogData", aActLogData);
        args.put("ACTLapData", aActLapData);
        args.put("ActWalkOneMinuteLapData", aActWalkOneMinuteLapData);
        args.put("GPSLogHeaderData", aGpsLogHeaderData);
        args.put("GPSLogData", aGpsLogData);
        invokeEvent("ActivityAndGpsLogReceived", args);
    }

    /**
     * These overrides do nothing, so these callbacks are not forwarded to Dart.
     */
    @Override
    public void onSelectLogHeaderAndTransmit(BluetoothDevice aDevice,
                                             List<Calendar> aDateTimeList) {
    }

    @Override
    public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType) {

    }

    @Override
    public void onWatchDataTransmitAskResult(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType, boolean aTransmit) {

    }

    @Override
    public void onWatchDataTransmitNoData(BluetoothDevice aDevice, com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType) {

    }

    @Override
    public void onAnalyticsDEXDataReceived(BluetoothDevice aDevice) {

        Log.d(Log.Tag.OTHER, "onAnalyticsDEXDataReceived aDevice=" + aDevice);
    }

    @Override
    public void onDEXDataRequested(BluetoothDevice aDevice) {
        WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));

        String identifier = watchInfo.getDevice().getAddress();
        Log.d(Log.Tag.OTHER, "onDEXDataRequested aDevice=" + aDevice + " identifier=" + identifier + " watchInfo=" + watchInfo);

        String packageName = CasioWatchLibPlugin.getApplicationContext().getPackageName();
        Log.d(Log.Tag.OTHER, "onDEXDataRequested packageName=" + packageName);
        if ("com.dradania.casio_watch_lib_example".equals(packageName)) {
            invokeEvent("DEXDataRequested", args);
            return;
        } else {
            byte[] dexData = DexServiceManager.getInstance().getDexData();
            Log.d(Log.Tag.OTHER, "onDEXDataRequested dexData.length=" + dexData.length);
            if (dexData.length > 0) {
                mService.setDEXData(identifier, dexData);
            } else {
                mService.setDEXData(identifier, new byte[0]);
            }
        }
    }

    @Override
    public void onLifeLogReceived(BluetoothDevice aAddress, byte[] aData, byte[] userProfile, byte[] physicalSettings) {
        WatchInfo watchInfo = mService.getWatchInfo(aAddress);
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        args.put("Value", aData);
        args.put("UserProfileData", userProfile);
        args.put("PhysicalSettingsData", physicalSettings);
        invokeEvent("LifeLogReceived", args);
    }

    /**
     * Returns LatestTime from the stored LLE data and UpdateTime from the last transfer to the
     * given watch, both as UTC strings from toUTCTime; each stays "" when mService is null,
     * Identifier is missing or the stored text cannot be converted.
     */
    private HashMap getLLEDataTime(HashMap aArguments) {

        String latestTime = "";
        String updateTime = "";

        if (mService != null) {
            latestTime = toUTCTime(LLEData.getLLEDataTime(mService));

            if (aArguments != null) {
                String identifier = (String) aArguments.get("Identifier");
                if (identifier != null) {
                    updateTime = toUTCTime(LLEData.getLLEDataTransferTime(mService, identifier));
                }
            }
        }
        HashMap ret = new HashMap();

        ret.put("LatestTime", latestTime);
        ret.put("UpdateTime", updateTime);
        return ret;
    }

    /**
     * Parses text shaped like Date.toString output, six space-separated tokens: weekday, month
     * name, day, HH:mm:ss, zone abbreviation and year. Fewer tokens, an unparsable month or an
     * unknown zone give ""; otherwise the local time is moved to UTC and formatted as yyyy-MM-dd
     * HH:mm:ss followed by Z.
     */
    private String toUTCTime(String aOrgTime) {
        String ret = "";
        if (aOrgTime != null) {
            String[] orgTimeStr = aOrgTime.split(" ");
            if (orgTimeStr.length < 6) {
                // error
                return ret;
            } else {
                // Drops the weekday and zone so format1 can parse month, day, time and year in
                // English; the parse only turns the month name into two digits, such as Mar into
                // 03.
                String orgTimeStr2 = String.format("%s %s %s %s", orgTimeStr[1], orgTimeStr[2], orgTimeStr[3], orgTimeStr[5]);
                SimpleDateFormat format1 = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
                SimpleDateFormat format2 = new SimpleDateFormat("MM dd HH:mm:ss yyy");
                String timeStr2;
                try {
                    Date date = format1.parse(orgTimeStr2);
                    timeStr2 = format2.format(date);
                } catch (Exception e) {
                    return ret;
                }
                String[] timeStr2Tmp = timeStr2.split(" ");
                if (timeStr2Tmp.length < 4) {
                    // error
                    return ret;
                }
                // Builds an ISO local date-time yyyy-MM-ddTHH:mm:ss.00 from the year token, the
                // two-digit month from format2, and the original day and time tokens.
                String timeStr4 = String.format("%s-%s-%sT%s.00", orgTimeStr[5], timeStr2Tmp[0], orgTimeStr[2], orgTimeStr[3]);
                LocalDateTime ldt = LocalDateTime.parse(timeStr4);
                // The zone abbreviation is resolved through ZoneId.SHORT_IDS. For example, JST
                // maps to Asia/Tokyo, so a time of 14:30:00 becomes 05:30:00Z. An id that does not
                // resolve returns "".
                ZonedDateTime orgTimeZoneDt;
                try {
                    orgTimeZoneDt = ldt.atZone(java.time.ZoneId.of(java.time.ZoneId.of(orgTimeStr[4], ZoneId.SHORT_IDS).getId()));
                } catch (java.time.DateTimeException e) {
                    return ret;
                }
                ZonedDateTime utcTimeZoneDt = orgTimeZoneDt.withZoneSameInstant(java.time.ZoneId.of("UTC"));
                ret = utcTimeZoneDt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'"));

            }
        }
        return ret;
    }

    /**
     * Returns the stored bytes of one named item as a map with the single key Value; FileName and
     * the type select the row.
     */
    private HashMap getWatchDataInfo(HashMap aArguments) {
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        String aTransmittedDataName = (String) aArguments.get("FileName");
        String group = (String) aArguments.get("Group");
        Log.d(Log.Tag.OTHER, "getWatchDataInfo() watchData=" + watchData);

        com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType = convertWatchData(watchData);

        com.dradania.casiolib.application.WatchDataManager.WatchDataInfo watchDataInfo = CasioLib.getInstance().getDBHelper().getWatchDataInfo(aTransmittedDataName, watchDataType);
        _WatchDataInfo ret = new _WatchDataInfo(watchDataInfo.getData());
        return ret.toHashMap();
    }

    /**
     * Replaces the data of an existing named item and writes it back; when the item does not exist
     * nothing is created.
     */
    private void updateWatchDataInfo(HashMap aArguments) {

        byte[] data = (byte[]) aArguments.get("Value");
        String aTransmittedDataName = (String) aArguments.get("FileName");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        String group = (String) aArguments.get("Group");
        Log.d(Log.Tag.OTHER, "updateWatchDataInfo() watchData=" + watchData);

        com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType = convertWatchData(watchData);

        com.dradania.casiolib.application.WatchDataManager.WatchDataInfo watchDataInfo = CasioLib.getInstance().getDBHelper().getWatchDataInfo(aTransmittedDataName, watchDataType);
        if (watchDataInfo != null) {
            watchDataInfo.setData(data);
            CasioLib.getInstance().getDBHelper().insertOrUpdateWatchDataInfo(watchDataInfo);
        }
    }

    /**
     * Wraps the bytes so getWatchDataInfo replies with a single-key map, under the same Value key
     * that updateWatchDataInfo reads.
     */
    private class _WatchDataInfo {

        private byte[] mValue;

        _WatchDataInfo(byte[] aValue) {

            mValue = aValue;
        }

        HashMap toHashMap() {

            HashMap hashMap = new HashMap();
            hashMap.put("Value", mValue);
            return hashMap;
        }
    }

    /**
     * Final step of every writeCache path: adds the coordinates to the keys
     * onWatchDataTransmitCompleted already set and raises the event.
     */
    private void callWatchDataTransmitCompleted(Map delayDataMap, HashMap args) {
        args.put("Latitude", delayDataMap.get("Latitude"));
        args.put("Longitude", delayDataMap.get("Longitude"));
        invokeEvent("WatchDataTransmitCompleted", args);
    }

    /**
     * Stores bytes supplied by Dart: WatchModel is parsed to a device type, and the data is
     * written both as a text-data item and as a received-data row.
     */
    private void saveWatchData(HashMap aArguments) {

        String aIdentifier = (String) aArguments.get("Identifier");
        String aWatchModel = (String) aArguments.get("WatchModel");
        WatchData watchData = WatchData.valueOf((String) aArguments.get("WatchData"));
        byte[] aData = (byte[]) aArguments.get("Value");

        saveWatchData(aIdentifier, BleManager.deviceTypeFromString(aWatchModel), convertWatchData(watchData), aData);
    }

    /**
     * The generated name and row id are only logged; nothing is returned to Dart.
     */
    private void saveWatchData(String aIdentifier, CasioLibUtil.DeviceType aDeviceType,
                               com.dradania.casiolib.application.WatchDataManager.WatchDataType aWatchDataType,
                               byte[] aData) {
        String name = com.dradania.casiolib.application.WatchDataManager.saveNewTextData(mService, aData, aDeviceType, aWatchDataType);
        long rowId = CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(aIdentifier, aWatchDataType, aData);
        Log.d(Log.Tag.OTHER, "WatchDataManager.saveWatchData()" +
                " aIdentifier=" + aIdentifier +
                ", aDeviceType=" + aDeviceType +
                ", aWatchDataType=" + aWatchDataType +
                ", aData(len)=" + aData.length +
                " => name=" + name +
                ", rowId=" + rowId);
    }

}

/*
 * Answers per-watch queries that arrive on a Flutter method channel. Each call carries a map with
 * an "Identifier" and optional "Arguments". The identifier is matched against the device address
 * of each registered watch known to the GATT client service, and the method name picks a helper
 * that turns that watch's stored data into channel-friendly values: strings, ints, byte arrays,
 * lists and maps. One lazily created instance holds the service taken from the library singleton.
 * Every branch answers at once through the result, but "ReadAirDataVersionBinaryData" also starts
 * a Bluetooth read whose outcome arrives later through the service's
 * notifyOnFinishedReadAirVersion.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RegisteredWatch {

    /**
     * Taken from Library's singleton once, in the constructor, and used by every helper to list,
     * save, delete or connect to watches.
     */
    GattClientService mService;
    private static RegisteredWatch instance;

    /**
     * The first call builds the instance, so it captures whatever service Library holds at that
     * moment; later calls reuse it.
     */
    public static RegisteredWatch getInstance() {
        if (instance == null) {
            instance = new RegisteredWatch();
        }
        return instance;
    }

    private RegisteredWatch() {
        mService = Library.getInstance().mService;
    }

    /**
     * _arguments must be a HashMap, or the cast throws. Branches that use watchInfo need the
     * identifier to match a registered watch; CEPWatchTransferHistories and FirstPairingDate work
     * from the identifier alone.
     */
    public void receiveMethod(String _method, Object _arguments, MethodChannel.Result _result)
    {
        HashMap args = (HashMap)_arguments;
        String identifier = (String)args.get("Identifier");
        Object arguments = args.get("Arguments");
        // The lookup runs before dispatch for every method, including those that ignore it, and
        // each lookup calls getAndUpdateWatchInfoList.
        WatchInfo watchInfo = getWatchInfo(identifier);
        if(_method.equals("NickName"))
        {
            _result.success(watchInfo.getName());
        }
        else if(_method.equals("SetNickName"))
        {
            // For this method, Arguments is the new nickname as a plain string.
            String nickName = (String)arguments;
            watchInfo.setName(nickName);
            // The name is persisted straight away, not only changed in memory.
            mService.saveWatchInfo(watchInfo);
            _result.success(null);
        }
        else if(_method.equals("HTCity"))
        {
            _result.success(htCity(watchInfo));
        }
        else if(_method.equals("WTCity"))
        {
            _result.success(wtCity(watchInfo));
        }
        else if(_method.equals("WT5CityInfo"))
        {
            _result.success(wt5CityInfo(watchInfo));
        }
        else if(_method.equals("BatteryLogLatest"))
        {
            // The stored latest battery value is cast to int before it goes over the channel.
            _result.success((int)watchInfo.getBatteryLogLatest());
        }
        else if(_method.equals("BatteryLogHistories"))
        {
            _result.success(batteryLogHistories(watchInfo));
        }
        else if (_method.equals("TimeAdjustmentTime"))
        {
            // The time-adjustment query is answered with the watch's auto-connect time.
            _result.success(watchInfo.getAutoConnectTime());
        } else if (_method.equals("ConnectionHistories"))
        {
            _result.success(connectionHistories(watchInfo));
        } else if (_method.equals("TimeAdjustmentHistories"))
        {
            _result.success(timeAdjustmentHistories(watchInfo));
        }
        else if (_method.equals("LastAdjustmentTime"))
        {
            _result.success(lastAdjustmentTime(watchInfo));
        }
        else if (_method.equals("ConnectedOrder"))
        {
            _result.success(watchInfo.getConnectedOrder());
        }
        else if(_method.equals("Delete"))
        {
            // The watch is removed by its device, and the reply carries no value.
            mService.deleteWatchInfo(watchInfo.getDevice());
            _result.success(null);
        }
        else if(_method.equals("LastestWatchSettingForSensorData"))
        {
            _result.success(getLastestWatchSettingForSensorData(watchInfo));
        }
        else if(_method.equals("GetDisplayBinaryData"))
        {
            String displayDataTypeString = (String)arguments;
            // valueOf is case-sensitive and throws IllegalArgumentException unless the string
            // exactly matches one of the four DisplayDataType constant names.
            DisplayDataType displayDataType = DisplayDataType.valueOf(displayDataTypeString);
            _result.success(getDisplayBinaryData(watchInfo, displayDataType));

        }
        else if(_method.equals("CityTimeHistories"))
        {
            // This always replies with an empty list, whatever the watch holds.
            _result.success(new ArrayList<String>());
        }
        else if(_method.equals("CEPWatchTransferHistories"))
        {
            ArrayList<String> ret = cepWatchTransferHistories(identifier);
            _result.success(ret);
        }
        else if(_method.equals("FirstPairingDate"))
        {
            _result.success(getFirstPairingDate(identifier));
        }
        else if(_method.equals("ReadAirDataVersionBinaryData"))
        {
            // The reply is sent at once, before the read completes; the read's success comes later
            // via the service notification.
            readAirDataVersionBinaryData(watchInfo);
            _result.success(null);
        }
        else
        {
            // Unknown method names are reported back as not implemented.
            _result.notImplemented();
        }
    }

    private ArrayList<String> cepWatchTransferHistories(String identifier)
    {
        ArrayList<String> ret = new ArrayList<String>();

        CasioLib lib = CasioLib.getInstance();
        // Fetches log entries of kind 3 for this identifier from the library's database helper and
        // copies them into an ArrayList for the channel.
        List<String> transferHistories = lib.getDBHelper().getLogList(3, identifier);
        for(String log : transferHistories)
        {
            ret.add(log);
        }

        return  ret;
    }

    /**
     * The constant names double as the wire strings that GetDisplayBinaryData receives.
     */
    private enum DisplayDataType {
        GoogleAnalytics,
        AirDataVersionInformation,
        ModuleID,
        QxCode
    }

    /**
     * GoogleAnalytics bytes come straight from watchInfo. The other types are read from the
     * display value cache under the watch-features service, keyed by the matching characteristic.
     */
    private byte[] getDisplayBinaryData(WatchInfo watchInfo, DisplayDataType type) {

        if(type == DisplayDataType.GoogleAnalytics)
        {
            return watchInfo.getTransGoogleAnalyticsData();
        }
        else
        {
            RemoteValueCache cache = watchInfo.getRemoteValueCacheForDisplay();
            switch (type)
            {
                case AirDataVersionInformation:
                    return cache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION);
                case ModuleID:
                    return cache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,BleConstants.GattUuid.CASIO_MODULE_ID);
                case QxCode:
                    return cache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,BleConstants.GattUuid.CASIO_QX_CODE);
            }

            // Every constant other than GoogleAnalytics returns inside the switch, so this line
            // only satisfies the compiler; a constant added without a case would land here.
            return null;
        }
    }

    /**
     * This does nothing, and sends no notification, unless a live client and its features service
     * exist for the watch.
     */
    private void readAirDataVersionBinaryData(WatchInfo watchInfo) {

        ConnectWatchClient client = mService.getConnectWatchClient(watchInfo.getDevice());
        if (client != null) {

            final RemoteCasioWatchFeaturesService service = client.getCasioWatchFeaturesService();
            if(service != null) {

                // Points watchInfo at the client's live cache so later cache lookups for this
                // watch see what the read brings in.
                watchInfo.setRemoteValueCache(client.getRemoteValueCache());

                RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                    @Override
                    public void onReadVersionInformation(int status, byte[] value) {
                        Log.d(Log.Tag.BLUETOOTH, "onReadVersionInformation value=" + Arrays.toString(value));
                        // The listener removes itself on its first callback, so each request
                        // produces one notification.
                        service.removeListener(this);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mService.notifyOnFinishedReadAirVersion(true);
                        } else {
                            mService.notifyOnFinishedReadAirVersion(false);
                        }
                    }
                };
                // The listener is added before the read starts so the callback cannot be missed.
                service.addListener(listener);

                service.readCasioVersionInformation();
            }
        }

    }

    private byte[] getLastestWatchSettingForSensorData(WatchInfo watchInfo) {
        // Uses the live value cache, not the display cache used by GetDisplayBinaryData.
        RemoteValueCache remoteValueCache = watchInfo.getRemoteValueCache();
        return remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
    }

    private ArrayList<Integer> batteryLogHistories(WatchInfo watchInfo)
    {
        ArrayList<Integer> ret = new ArrayList<>();
        byte[] battery = watchInfo.getBatteryLogHistory();
        // Java bytes are signed, so stored values above 127 come out negative; for example, byte
        // 0xC8 becomes -56.
        for(int i=0;i<battery.length;i++) {
            ret.add((int)battery[i]);
        }
        return ret;
    }

    private ArrayList<String> timeAdjustmentHistories(WatchInfo watchInfo)
    {
        Log.d(Log.Tag.OTHER, "timeAdjustmentHistories:");
        ArrayList<String> ret = new ArrayList<>();
        // Copies the auto-connect history into an ArrayList and logs each entry.
        List<String> history = watchInfo.getAutoConnectHistory();
        for (String value : history) {
            Log.d(Log.Tag.OTHER, "history:" + value);
            ret.add(value);
        }
        return ret;
    }

    private ArrayList<HashMap> connectionHistories(WatchInfo watchInfo)
    {
        ArrayList<HashMap> results = new ArrayList<>();

        List<WatchInfo.ConnectionHistory> histories = watchInfo.getConnectionHistory();
        for(WatchInfo.ConnectionHistory history : histories)
        {
            HashMap dic = new HashMap();
            // Each history entry is sent as its toString text under the single key "DumpLogs".
            dic.put("DumpLogs", history.toString());
            results.add(dic);
        }
        // Reverse the order
        Collections.reverse(results);
        return results;
    }

    private String lastAdjustmentTime(WatchInfo watchInfo)
    {
        String str = "";
        long time = TimeAdjustmentStatusManager.getLastAdjustmentTime(watchInfo);
        // A time of 0 means no adjustment is recorded, and the method then returns an empty
        // string; otherwise the milliseconds are formatted through a Calendar.
        if (time != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            str = CasioWatchLibUtil.getStringForInvoke(calendar);
        }
        Log.d(Log.Tag.OTHER, "lastAdjustmentTime ret=" + str);
        return str;
    }

    private HashMap wtCity(WatchInfo watchInfo)
    {
        DSTCityInfo cityInfo = CityReaderWriter.getWTCity(watchInfo);
        // With no world-time city stored, this falls back to the air data's UTC city, and the map
        // then has no "DstSetting" key.
        if(cityInfo == null)
        {
            CityInfo ci = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
            return CityData.getInstance().createCityMap(ci);
        }
        DSTCityInfo.DSTSetting dstSetting = cityInfo.getDSTSetting();
        HashMap ret = CityData.getInstance().createCityMap(cityInfo.getCityInfo());
        ret.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());

        return ret;
    }
    private HashMap wt5CityInfo(WatchInfo watchInfo)
    {
        DSTCityInfo cityInfo1 = CityReaderWriter.getWTCity(watchInfo, 1);
        DSTCityInfo cityInfo2 = CityReaderWriter.getWTCity(watchInfo, 2);
        DSTCityInfo cityInfo3 = null;
        DSTCityInfo cityInfo4 = null;
        DSTCityInfo cityInfo5 = null;
        // Watches whose type uses only two world-time cities query slots 1 and 2; slots 3 to 5
        // stay null, so their keys are left out.
        if(!watchInfo.getDeviceType().isUseWT2City())
        {
            cityInfo3 = CityReaderWriter.getWTCity(watchInfo, 3);
            cityInfo4 = CityReaderWriter.getWTCity(watchInfo, 4);
            cityInfo5 = CityReaderWriter.getWTCity(watchInfo, 5);
        }

        HashMap ret = new HashMap();
        // Each slot is added only when its city exists, so the map holds between 0 and 5 entries
        // keyed "WTCity1" to "WTCity5", each carrying its DstSetting string.
        if(cityInfo1 != null)
        {
            DSTCityInfo.DSTSetting dstSetting = cityInfo1.getDSTSetting();
            HashMap ci = CityData.getInstance().createCityMap(cityInfo1.getCityInfo());
            ci.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            ret.put("WTCity1", ci);
        }
        if(cityInfo2 != null)
        {
            DSTCityInfo.DSTSetting dstSetting = cityInfo2.getDSTSetting();
            HashMap ci = CityData.getInstance().createCityMap(cityInfo2.getCityInfo());
            ci.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            ret.put("WTCity2", ci);
        }
        if(cityInfo3 != null)
        {
            DSTCityInfo.DSTSetting dstSetting = cityInfo3.getDSTSetting();
            HashMap ci = CityData.getInstance().createCityMap(cityInfo3.getCityInfo());
            ci.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            ret.put("WTCity3", ci);
        }
        if(cityInfo4 != null)
        {
            DSTCityInfo.DSTSetting dstSetting = cityInfo4.getDSTSetting();
            HashMap ci = CityData.getInstance().createCityMap(cityInfo4.getCityInfo());
            ci.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            ret.put("WTCity4", ci);
        }
        if(cityInfo5 != null)
        {
            DSTCityInfo.DSTSetting dstSetting = cityInfo5.getDSTSetting();
            HashMap ci = CityData.getInstance().createCityMap(cityInfo5.getCityInfo());
            ci.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            ret.put("WTCity5", ci);
        }

        return ret;
    }

    private HashMap htCity(WatchInfo watchInfo)
    {
        DSTCityInfo cityInfo = CityReaderWriter.getHTCity(watchInfo);
        // With no home-time city stored, the city is derived from the service and the device type,
        // and that map has no "DstSetting" key.
        if(cityInfo == null)
        {
            CityInfo ci = DstWatchStateValuesCreator.getHTCityInfo(mService, watchInfo.getDeviceType());
            return CityData.getInstance().createCityMap(ci);
        }
        else {
            DSTCityInfo.DSTSetting dstSetting = cityInfo.getDSTSetting();
            HashMap ret = CityData.getInstance().createCityMap(cityInfo.getCityInfo());
            ret.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            return ret;
        }
    }

    /**
     * A linear scan returns the first watch whose device address equals the identifier exactly
     * (case-sensitive), or null if none matches.
     */
    private WatchInfo getWatchInfo(String identifier){
        List<WatchInfo> watchList = mService.getAndUpdateWatchInfoList();

        for(int i = 0; i < watchList.size(); i++){
            if (watchList.get(i).getDevice().getAddress().equals(identifier))
            {
                return watchList.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the same address match as getWatchInfo but returns the pairing time, or -1 when no
     * registered watch matches.
     */
    private long getFirstPairingDate(String identifier)
    {
        List<WatchInfo> watchList = mService.getAndUpdateWatchInfoList();

        for(int i = 0; i < watchList.size(); i++){
            if(watchList.get(i).getDevice().getAddress().equals(identifier))
            {
                return watchList.get(i).getPairingTime();
            }
        }
        return -1;
    }
}

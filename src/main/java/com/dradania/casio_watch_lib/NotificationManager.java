/*
 * Connects Flutter method-channel calls to notification settings: the all-apps and telephony
 * filter flags and per-model write intervals kept in CasioLibPrefs, the allowed-app list in the
 * library's database helper, and a per-watch notification manager byte value. Reading or writing
 * that value goes to the watch over BLE when it is connected and to per-watch stored prefs
 * otherwise. Either way the outcome comes back as a later event, not in the method result. The
 * lazily created singleton captures the Library service once, in its constructor, and uses it for
 * every prefs call.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationManager {
    /**
     * Creates the shared instance on the first call, so the service it captures is whatever
     * Library holds at that moment.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }
    public void receiveMethod(String methodName, Object args, MethodChannel.Result result) {
        // A method name not matched by any branch below is answered with notImplemented.
        if (methodName.equals("WriteNotificationManager")) {
            // Write arguments are a map with an "Identifier" string and a "Value" byte array; any
            // other types make these casts throw ClassCastException.
            HashMap map = (HashMap)args;
            String watchId = (String) map.get("Identifier");
            byte[] value = (byte[]) map.get("Value");
            writeNotificationManager(watchId, value);
            // Success here only acknowledges the request; the real result arrives later through
            // the WriteNotificationManagerResponse event.
            result.success(null);
        } else if (methodName.equals("ReadNotificationManager")) {
            // Unlike the write call, a read passes the watch identifier string itself as args, not
            // a map.
            String watchId = (String)args;
            readNotificationManager(watchId);
            result.success(null);
        } else if (methodName.equals("IsFilterSettingAllApps")) {
            result.success(CasioLibPrefs.getNotificationFilterAllAppsOn(mService));
        } else if (methodName.equals("GetFilterSettingOtherApps")) {
            // Copies the database list into a new ArrayList before handing it to the channel.
            result.success(new ArrayList(CasioLib.getInstance().getDBHelper().getNotificationFilterApplicationOnList()));
        } else if (methodName.equals("IsFilterSettingTelephony")) {
            result.success(CasioLibPrefs.getNotificationFilterTelephonyOn(mService));
        } else if (methodName.equals("SetFilterSettingAllApps")) {
            HashMap map = (HashMap)args;
            // The cast Boolean is unboxed for valueOf, so a missing "IsOn" key throws
            // NullPointerException instead of storing false.
            boolean isOn = Boolean.valueOf((Boolean)map.get("IsOn"));
            CasioLibPrefs.setNotificationFilterAllAppsOn(mService, isOn);
            result.success(null);
        } else if (methodName.equals("SetFilterSettingOtherApps")) {
            HashMap map = (HashMap)args;
            List<String> appList = (List<String>) map.get("Apps");
            CasioLib.getInstance().getDBHelper().replaceNotificationFilterApplicationOnList(appList);
            result.success(null);
        } else if (methodName.equals("SetFilterSettingTelephony")) {
            HashMap map = (HashMap)args;
            boolean isOn = Boolean.valueOf((Boolean)map.get("IsOn"));
            CasioLibPrefs.setNotificationFilterTelephonyOn(mService, isOn);
            result.success(null);
        } else if (methodName.equals("GetWriteNotificationDataInterval")) {
            HashMap map = (HashMap)args;
            // The model string is turned into a device type, so each watch model keeps its own
            // interval.
            CasioLibUtil.DeviceType type = BleManager.deviceTypeFromString((String)map.get("WatchModel"));
            result.success(CasioLibPrefs.getNotificationWriteDataInterval(mService, type));
        } else if (methodName.equals("SetWriteNotificationDataInterval")) {
            HashMap map = (HashMap)args;
            CasioLibUtil.DeviceType type = BleManager.deviceTypeFromString((String)map.get("WatchModel"));
            Integer saveInt = (Integer) map.get("Interval");
            CasioLibPrefs.setNotificationWriteDataInterval(mService, type, saveInt);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private static NotificationManager instance = null;
    /**
     * Service used as the context for every CasioLibPrefs and CasioLibWatchPrefs call.
     */
    GattClientService mService = null;

    public
    NotificationManager() {
        mService = Library.getInstance().mService;
    }

    private
    void writeNotificationManager(String watchId, byte[] value) {
        BleManager bleManager = BleManager.getInstance();
        ConnectingWatch connectingWatch = bleManager.getConnectingWatch(watchId);
        WatchInfo watch = bleManager.getWatchInfo(watchId);
        // An unknown or not-connected watch is handled offline: the value goes to that watch's
        // prefs and success is reported at once.
        if (connectingWatch == null || connectingWatch.mConnectionState != BleManager.ConnectionState.Connected) {
            CasioLibWatchPrefs watchPrefs = CasioLibWatchPrefs.getInstance(mService, watchId);
            watchPrefs.setNotificationManagerValue(value);
            notifyWriteNotificationManagerResponse(watch, true);
        } else {
            // Each write gets its own one-shot listener, which reports the watch's answer when it
            // arrives.
            new ConnectingWatchWriter(watch, connectingWatch.mWatchFeatureService).write(value);
        }
    }

    private class ConnectingWatchWriter extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        WatchInfo mWatchInfo;
        RemoteCasioWatchFeaturesService mWatchFeatureService;

        ConnectingWatchWriter(WatchInfo watchInfo, RemoteCasioWatchFeaturesService watchFeatureService) {
            mWatchInfo = watchInfo;
            mWatchFeatureService = watchFeatureService;
        }

        void write(byte[] value) {
            // The listener is registered before the write is issued, so the completion callback
            // cannot arrive unheard.
            mWatchFeatureService.addListener(this);
            mWatchFeatureService.writeCasioNotificationManager(value);
        }

        @Override
        public void onWriteNotificationManager(int status) {
            // Unregistering first keeps this writer one-shot, so it stops receiving callbacks from
            // later writes.
            mWatchFeatureService.removeListener(this);
            // Status 0 counts as success and any other value as failure.
            notifyWriteNotificationManagerResponse(mWatchInfo, status == 0);
        }
    }

    private
    void readNotificationManager(String watchId) {
        BleManager bleManager = BleManager.getInstance();
        ConnectingWatch connectingWatch = bleManager.getConnectingWatch(watchId);
        WatchInfo watch = bleManager.getWatchInfo(watchId);
        if (connectingWatch == null || connectingWatch.mConnectionState != BleManager.ConnectionState.Connected) {
            CasioLibWatchPrefs watchPrefs = CasioLibWatchPrefs.getInstance(mService, watchId);
            byte[] value = watchPrefs.getNotificationManagerValue();
            // Offline reads return the stored value with success true, whatever that stored value
            // is.
            notifyUpdateNotificationManagerResponse(watch, true, value);
        } else {
            new ConnectingWatchReader(watch, connectingWatch.mWatchFeatureService).read();
        }
    }

    private class ConnectingWatchReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        WatchInfo mWatchInfo;
        RemoteCasioWatchFeaturesService mWatchFeatureService;

        ConnectingWatchReader(WatchInfo watchInfo, RemoteCasioWatchFeaturesService watchFeatureService) {
            mWatchInfo = watchInfo;
            mWatchFeatureService = watchFeatureService;
        }

        void read() {
            mWatchFeatureService.addListener(this);
            mWatchFeatureService.readCasioNotificationManager();
        }
        @Override
        public void onReadNotificationManager(int status, byte[] value) {
            mWatchFeatureService.removeListener(this);
            // The value read is forwarded even when the status reports failure.
            notifyUpdateNotificationManagerResponse(mWatchInfo, status == 0, value);
        }
    }

    private
    void invokeEvent(String eventName, HashMap args) {
        // Prefixes the event with the class's simple name, for example
        // "NotificationManager.WriteNotificationManagerResponse".
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, args);
    }

    private
    void notifyUpdateNotificationManagerResponse(WatchInfo watchInfo, boolean isSuccess, byte[] value) {
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        args.put("Success", isSuccess);
        args.put("Value", value);
        invokeEvent("UpdateNotificationManagerResponse", args);
    }

    private
    void notifyWriteNotificationManagerResponse(WatchInfo watchInfo, boolean isSuccess) {
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        args.put("Success", isSuccess);
        invokeEvent("WriteNotificationManagerResponse", args);
    }
}
